/*
 * Posts a request that binds a social app to the account, behind the base class's progress dialog.
 * The endpoint depends on login state: a logged-in user goes to the tool path with the app as a
 * query value, anyone else to the login path with the app in the path.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Binds another social app to the account.
 */
public class AuthorizeTask extends ProgressAsyncTask<JsonNode> {

	@Inject
	protected HttpHelper httpHelper;

	private Map<String, Object> params;

	private MobileSocialConnectApp app;

	public AuthorizeTask(Context context, MobileSocialConnectApp app) {
		super(context);
		this.app = app;
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		// params must be set through execute(Map) first, since putAll throws on a null map.
		httpParams.putAll(params);
		httpParams.put("app", app);

		return httpHelper.post(
				userService.isLoggedIn() ? "tool/bindapp?app=" + app.name()
						: "login/bindapp/" + app.name(), httpParams);
	}

	public void execute(Map<String, Object> params) {
		this.params = params;
		execute();
	}

}
