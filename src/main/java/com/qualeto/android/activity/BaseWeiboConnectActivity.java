/*
 * Completes a weibo login after OAuth authorization. The activity registers itself with
 * ActivityService on creation. startAuthorize then runs AuthorizeTask and turns the returned user,
 * email and cookie into the stored login. The remainInCurrentActivity extra decides whether a
 * result code is set for the calling page, and it is also passed on to processAfterLogin.
 */
package com.qualeto.android.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.task.AuthorizeTask;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.inject.InjectExtra;

/**
 * 微博OAuth验证Activity基类，验证成功后完成登录
 * 
 *
 */
public abstract class BaseWeiboConnectActivity extends WebViewOAuthActivity {
	@Inject
	private ActivityService activityService;
	
	@InjectExtra(value = "remainInCurrentActivity", optional = true)
	private boolean remainInCurrentActivity;
	
	@Inject
	private BaseUserService userService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityService.add(this, true);
	}
	
	@Override
	protected void startAuthorize(Map<String, Object> authorizeParams) {
		// A null tokenSecret selects Sina and any other value selects QQ; the same test picks the
		// result code below.
		MobileSocialConnectApp connectApp = tokenSecret == null ? MobileSocialConnectApp.SINA : MobileSocialConnectApp.QQ;
		
		new AuthorizeTask(this, connectApp) {
			@Override
			protected void onSuccess(JsonNode root) throws Exception {
				MobileUser user = BaseWeiboConnectActivity.this.jacksonMapper.fromJson(root, MobileUser.class, "user");
				// If the response has no user, nothing is stored and no result is set.
				if (user != null) {
					String cookie = BaseWeiboConnectActivity.this.jacksonMapper.fromJson(root, String.class, "cookie");
					// The cookie is set on httpHelper first, then kept in LoginUserInfo along with
					// the user, the email and the device id.
					httpHelper.setCookie(cookie);
					
					BaseUserService.LoginUserInfo loginUserInfo = new BaseUserService.LoginUserInfo(user, 
							BaseWeiboConnectActivity.this.jacksonMapper.fromJson(root, String.class, "email"), 
							cookie,
							userService.getDeviceId());
					
					if (remainInCurrentActivity) { //从其他页面跳转至此，应设置结果
						setResult(tokenSecret == null ? R.id.result_code_sina_oauth : R.id.result_code_qq_oauth);
					}
					
					BaseWeiboConnectActivity.this.activityService.processAfterLogin(context, remainInCurrentActivity);
					userService.updateUserInfo(loginUserInfo);
				}
			}
		}.execute(authorizeParams);
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		Utils.coverTranslucentEffect(this, skinMode);
	}

}
