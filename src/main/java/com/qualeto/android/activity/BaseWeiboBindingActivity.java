/*
 * Shows whether the current user has bound a Sina or QQ weibo account, and lets them bind it or
 * open its sync settings. The binding state comes from LoadUserDetailInfoTask. updateBindingState
 * uses it to set each button's text and background. Each click handler uses it to choose between
 * opening the settings screen for a bound account and starting authorization for an unbound one.
 * Sina tries single sign-on through SinaSSOHelper first and falls back to LoadAuthorizeUrlTask on
 * cancel, while QQ always uses LoadAuthorizeUrlTask. A successful bind on either path ends in
 * another updateBindingState.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.domain.UserDetailInfo;
import com.qualeto.android.activity.task.BindBySSOTask;
import com.qualeto.android.activity.task.LoadAuthorizeUrlTask;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.helper.SinaSSOAuthListener;
import com.qualeto.android.model.helper.SinaSSOHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * 微博绑定Activity基类
 * 
 *
 */
public abstract class BaseWeiboBindingActivity extends TrackedRoboActivity {

	@Inject
	private JacksonMapper jacksonMapper;
	
	/**
	 * Created only when a Sina click finds no binding, and null until then, which onActivityResult
	 * checks before forwarding the single sign-on result.
	 */
	private SinaSSOHelper ssoHelper;
	
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;
	
	/**
	 * 初始化顶栏
	 */
	protected abstract void initTopBar();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_weibo_binding);
		
		initTopBar();
		
		updateBindingState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Two request codes arrive here. The OAuth activity's code, with a Sina or QQ success
		// result, triggers a refresh. The Sina sign-on code is passed back to ssoHelper so its
		// listener fires.
		if (requestCode == R.id.request_code_weibo_oauth_activity) {
			if (resultCode == R.id.result_code_sina_oauth || resultCode == R.id.result_code_qq_oauth) { //某一个平台绑定成功，更新按钮状态
				updateBindingState();
			}
		} else if (requestCode == R.id.request_code_sina_main_tab_activity) {
			if (ssoHelper != null) {
				ssoHelper.authorizeCallback(requestCode, resultCode, data);
			} else {
				// With no ssoHelper, no listener is waiting for this result, so the user is told
				// the weibo login failed.
				ToastUtil.show(getApplicationContext(), R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
			}
		}
	}
	
	private void updateBindingState() {
		// Passes true for the flag, the same value a click passes while the button text is still
		// empty. On success, each button shows the sync-setting label if its app is among the
		// user's app names and the unbinding label otherwise.
		loadUserDetailInfoTask.execute(this, true, new LoadUserDetailInfoTask.LoadCallback() {
			@Override
			protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
				Map<MobileSocialConnectApp, String> connectApps = userDetailInfo.getUserDetail().getAppUserNames();
				
				Button sinaWeiboButton = (Button) findViewById(R.id.sina_weibo);
				Button qqWeiboButton = (Button) findViewById(R.id.qq_weibo);
				
				if (connectApps.containsKey(MobileSocialConnectApp.SINA)) {
					sinaWeiboButton.setText(R.string.weibo_sync_setting);
					sinaWeiboButton.setBackgroundResource(R.drawable.ic_btn_state_2_bg);
				} else {
					sinaWeiboButton.setText(R.string.unbinding_weibo);
					sinaWeiboButton.setBackgroundResource(R.drawable.ic_btn_state_1_bg);
				}
				
				if (connectApps.containsKey(MobileSocialConnectApp.QQ)) {
					qqWeiboButton.setText(R.string.weibo_sync_setting);
					qqWeiboButton.setBackgroundResource(R.drawable.ic_btn_state_2_bg);
				} else {
					qqWeiboButton.setText(R.string.unbinding_weibo);
					qqWeiboButton.setBackgroundResource(R.drawable.ic_btn_state_1_bg);
				}
			}
		});
	}
	
	private void checkAuthResult(JsonNode root) throws JacksonMapper.JacksonException {
		String error = jacksonMapper.fromJson(root, String.class, "error");
		// A missing "error" field means the bind succeeded, so the buttons are refreshed and
		// RESULT_OK is set for the caller; otherwise the server's error text is shown in a long
		// toast.
		if (error == null) {
			updateBindingState();
			setResult(RESULT_OK);
		} else {
			ToastUtil.show(this, error, Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * 点击Sina微博绑定按钮
	 * 
	 * @param view
	 */
	public void clickForSinaAuth(View view) {
		// Empty button text means updateBindingState has not filled it in yet, so the flag passed
		// to the task is true; once a label is shown it is false.
		boolean bindingStateUnknown = ((Button) view).getText().length() == 0;
		
		loadUserDetailInfoTask.execute(this, bindingStateUnknown, new LoadUserDetailInfoTask.LoadCallback() {
			@Override
			protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
				Map<MobileSocialConnectApp, String> connectApps = userDetailInfo.getUserDetail().getAppUserNames();
				
				if (connectApps.containsKey(MobileSocialConnectApp.SINA)) {
					Bundle bundle = new Bundle();
					bundle.putString("app", MobileSocialConnectApp.SINA.name());
					Utils.startActivity(context, R.string.uri_weibo_setting_component, bundle);
				} else {
					// Kept in the field so onActivityResult can hand the single sign-on result
					// back to this helper.
					ssoHelper = new SinaSSOHelper(BaseWeiboBindingActivity.this);
					ssoHelper.authorize(new SinaSSOAuthListener() {
						@Override
						public void onComplete(Map<String, Object> ssoParams) {
							new BindBySSOTask(BaseWeiboBindingActivity.this, "tool/sso?app=SINA") {
								@Override
								protected void onSuccess(JsonNode root) throws Exception {
									checkAuthResult(root);
								}
							}.execute(ssoParams);
						}
						
						@Override
						public void onError(String message) {
							ToastUtil.show(getApplicationContext(), R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
						}
						
						@Override
						public void onCancel() {
							// Cancelling single sign-on falls back to loading the Sina authorize
							// URL.
							new LoadAuthorizeUrlTask(context, MobileSocialConnectApp.SINA).execute();
						}
					});
				}
			}
		});
	}
	
	/**
	 * 点击QQ微博绑定按钮
	 * 
	 * @param view
	 */
	public void clickForQQAuth(View view) {
		boolean bindingStateUnknown = ((Button) view).getText().length() == 0;
		
		loadUserDetailInfoTask.execute(this, bindingStateUnknown, new LoadUserDetailInfoTask.LoadCallback() {
			@Override
			protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
				Map<MobileSocialConnectApp, String> connectApps = userDetailInfo.getUserDetail().getAppUserNames();
				
				if (connectApps.containsKey(MobileSocialConnectApp.QQ)) {
					Bundle bundle = new Bundle();
					bundle.putString("app", MobileSocialConnectApp.QQ.name());
					Utils.startActivity(context, R.string.uri_weibo_setting_component, bundle);
				} else {
					// QQ has no single sign-on path here and goes straight to loading its
					// authorize URL.
					new LoadAuthorizeUrlTask(context, MobileSocialConnectApp.QQ).execute();
				}
			}
		});		
	}
	
	@Override
	public void updateSkins(SkinMode skinMode) {
		Utils.coverTranslucentEffect(this, skinMode);
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		Utils.updateViewBackgroundResource(findViewById(R.id.layout_sina), R.drawable.round_corner_item_single_bg_night);
		Utils.updateViewBackgroundResource(findViewById(R.id.layout_qq), R.drawable.round_corner_item_single_bg_night);
		
		((TextView)findViewById(R.id.sina_weibo_title)).setTextColor(getResources().getColor(R.color.color_4));
		((TextView)findViewById(R.id.qq_weibo_title)).setTextColor(getResources().getColor(R.color.color_4));
	}
	
	
}
