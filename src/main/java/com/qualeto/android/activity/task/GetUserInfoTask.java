/*
 * Fetches the logged-in user's details from the server and stores them as the login user info. On
 * success it hands control to ActivityService for the after-login step, passing
 * remainInCurrentActivity through unchanged.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.Collections;

import org.codehaus.jackson.JsonNode;

public class GetUserInfoTask extends QualetoAsyncTask<Void> {

	@Inject
	private HttpHelper httpHelper;

	@Inject
	private JacksonMapper jacksonMapper;

	@Inject
	private BaseUserService userService;

	@Inject
	private ActivityService activityService;

	private boolean remainInCurrentActivity;

	public GetUserInfoTask(Context context, boolean remainInCurrentActivity) {
		super(context);
		this.remainInCurrentActivity = remainInCurrentActivity;
	}

	@Override
	public Void call() throws Exception {
		JsonNode rootNode = httpHelper.get("user/detail",
		    Collections.<String, Object> emptyMap());
		// The stored info combines the loginUser and email fields of the response with the cookie
		// the HTTP helper currently holds and this device's id.
		BaseUserService.LoginUserInfo info = new BaseUserService.LoginUserInfo(jacksonMapper.fromJson(rootNode,
		    MobileUser.class, "loginUser"), jacksonMapper.fromJson(rootNode,
		    String.class, "email"), httpHelper.getCookie(), userService
		    .getDeviceId());

		userService.updateUserInfo(info);

		return null;
	}

	protected void onSuccess(Void t) throws Exception {
		// This runs only after call() has stored the info, so the after-login step sees the
		// updated user.
		activityService.processAfterLogin(context, remainInCurrentActivity);
	};

}
