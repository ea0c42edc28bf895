/*
 * Provides an editor for posting an item's share text to a social app. onCreate builds the top bar
 * and edit box, then GetShareContentTask loads suggested text and an optional image for itemId and
 * appToShare. The top bar button is "share" when the user has appToShare bound, otherwise
 * "authorize". Authorizing uses SinaSSOHelper for SINA, falls back to a web view on cancel, and
 * then binds the account or logs in. onActivityResult routes web-view OAuth results and the SSO
 * callback. numRemain is refreshed on every text change and gates ShareArticleTask. Subclasses
 * render the button via updateTopBarButton and updateBtnState.
 */
package com.qualeto.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ShareInfo;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.domain.UserDetailInfo;
import com.qualeto.android.activity.task.BindBySSOTask;
import com.qualeto.android.activity.task.LoadAuthorizeUrlTask;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.activity.task.LoginBySSOTask;
import com.qualeto.android.activity.task.ProgressAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.SinaSSOAuthListener;
import com.qualeto.android.model.helper.SinaSSOHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.inject.InjectExtra;

public abstract class BaseShareActivity extends EditActivity {

	/**
	 * Limit on display length, not raw char count; numRemain is measured against it.
	 */
	private static final int CONTENT_MAX_LENGTH = 140;

	@Inject
	private HttpHelper httpHelper;

	@Inject
	private BaseUserService userService;

	@Inject
	private JacksonMapper jacksonMapper;

	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;

	@InjectExtra("itemId")
	private String itemId;

	/**
	 * Read by both the binding check and the share request; GetShareContentTask keeps its own copy
	 * in a field that shadows this one.
	 */
	@InjectExtra("appToShare")
	protected MobileSocialConnectApp appToShare;

	/**
	 * Set only when SINA SSO starts; onActivityResult relies on it being non-null to forward the
	 * SSO callback.
	 */
	private SinaSSOHelper ssoHelper;

	/**
	 * Remaining characters, negative when over the limit, e.g. display length 150 gives 140 - 150
	 * = -10.
	 */
	private int numRemain;

	/**
	 * Empty string means no image; both the flag icon and the "img" parameter depend on that.
	 */
	private String shareImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initTopBar();
		initEditLayout();

		new GetShareContentTask(this, itemId, appToShare).execute();
	}

	protected void initTopBar() {
		// Without login, or if loading details fails, the app counts as unbound and the button
		// offers authorization.
		if (userService.isLoggedIn()) {
			loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback() {
				@Override
				protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
					// Bound means the user's appUserNames map has appToShare as a key.
					updateTopbar(userDetailInfo.getUserDetail().getAppUserNames().containsKey(appToShare));
				}

				@Override
				protected void onException(Context context, Exception e) {
					updateTopbar(false);
				}
			});
		} else {
			updateTopbar(false);
		}
	}

	public void updateTopbar(boolean isBound) {
		int btnTextRes;
		View.OnClickListener onClickListener;
		if (isBound) {
			btnTextRes = R.string.share;
			onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Over the limit blocks sharing, e.g. numRemain -10 shows the limit toast.
					if (numRemain < 0) {
						ToastUtil.show(BaseShareActivity.this,
								getString(R.string.toast_not_share, CONTENT_MAX_LENGTH),
								Toast.LENGTH_SHORT);
					} else if (numRemain == CONTENT_MAX_LENGTH) {
						ToastUtil.show(BaseShareActivity.this, R.string.toast_empty_share, Toast.LENGTH_SHORT);
					} else {
						new ShareArticleTask(BaseShareActivity.this).execute();
					}
				}
			};
		} else {
			btnTextRes = R.string.authorize;
			onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (appToShare == MobileSocialConnectApp.SINA) {
						ssoHelper = new SinaSSOHelper(BaseShareActivity.this);
						ssoHelper.authorize(new SinaSSOAuthListener() {
							@Override
							public void onComplete(final Map<String, Object> ssoParams) {
								// A logged-in user's SSO result binds the app to the existing
								// account; otherwise it logs the user in through LoginBySSOTask.
								if (userService.isLoggedIn()) {
									new BindBySSOTask(BaseShareActivity.this, "tool/sso?app=SINA") {

										@Override
										protected void onSuccess(JsonNode result) throws Exception {
											String errorMsg = jacksonMapper.fromJson(result, String.class, "error");
											// A null "error" means binding worked, so details are
											// reloaded and the button switches to share.
											if (errorMsg == null) {
												BaseShareActivity.this.loadUserDetailInfoTask.execute(context, true, null);
												BaseShareActivity.this.updateTopbar(true);
											} else {
												ToastUtil.show(BaseShareActivity.this.getApplicationContext(), errorMsg,
														Toast.LENGTH_LONG);
											}
										}
									}.execute(ssoParams);
								} else {
									new LoginBySSOTask(BaseShareActivity.this) {
										@Override
										protected void afterLogin() {
											BaseShareActivity.this.loginSuccessfully();
										}
									}.execute(ssoParams);
								}
							}

							@Override
							public void onCancel() {
								// Cancelling SSO falls back to web-view authorization instead of
								// giving up.
								authorizeByWebView();
							}

							@Override
							public void onError(String message) {
								ToastUtil.show(getApplicationContext(), R.string.toast_login_weibo_failed,
										Toast.LENGTH_SHORT);
							}
						});
					} else {
						authorizeByWebView();
					}
				}
			};
		}
		updateTopBarButton(btnTextRes, onClickListener);
	}

	@Override
	protected void initEditLayout() {
		super.initEditLayout();

		updateShareState();
		editBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateShareState();
			}
		});
	}

	private void updateShareState() {
		String content = editBox.getText().toString();
		// Display length comes from Utils.getDisplayLength, e.g. a display length of 5 leaves 135,
		// which is shown in the delete view.
		numRemain = CONTENT_MAX_LENGTH - Utils.getDisplayLength(content);
		delete.setText(String.valueOf(numRemain));
		// Enables by raw length (any character at all); the length limit is enforced only on
		// click.
		updateBtnState(content.length() > 0);
	}

	@Override
	public void updateSkins(SkinMode currentSkinMode) {
		super.updateSkins(currentSkinMode);

		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		((ImageView) findViewById(R.id.img_flag)).setImageResource(R.drawable.ic_img_flag_night);
		((ImageView) findViewById(R.id.at)).setImageResource(R.drawable.at_button_night);
	}

	protected abstract void updateBtnState(boolean hasContent);

	private void authorizeByWebView() {
		new LoadAuthorizeUrlTask(this, appToShare, true).execute();
	}

	protected abstract void updateTopBarButton(int btnTextRes, View.OnClickListener onClickListener);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is compared against resource ids; either the Sina or the QQ OAuth result
		// counts as logged in.
		if (requestCode == R.id.request_code_weibo_oauth_activity) {
			if (resultCode == R.id.result_code_sina_oauth || resultCode == R.id.result_code_qq_oauth) {
				loginSuccessfully();
			}
		} else if (requestCode == R.id.request_code_sina_main_tab_activity) {
			// The SSO result only means something to the helper that started it; without one, the
			// failure toast is shown.
			if (ssoHelper != null) {
				ssoHelper.authorizeCallback(requestCode, resultCode, data);
			} else {
				ToastUtil.show(getApplicationContext(), R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
			}
		}
	}

	private void loginSuccessfully() {
		// Reloads user details, switches to the share button, and sets RESULT_OK so the caller of
		// startFrom sees that authorization succeeded.
		loadUserDetailInfoTask.execute(this, true, null);
		updateTopbar(true);
		setResult(RESULT_OK);
	}

	private class GetShareContentTask extends ProgressAsyncTask<ShareInfo> {

		private String articleId;
		private MobileSocialConnectApp appToShare;

		protected GetShareContentTask(Context context, String articleId, MobileSocialConnectApp appToShare) {
			super(context, R.string.message_get_share_content);
			this.articleId = articleId;
			this.appToShare = appToShare;
		}

		@Override
		public ShareInfo call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("id", articleId);
			httpParams.put("app", appToShare);

			JsonNode rootNode = httpHelper.get("share/get", httpParams);
			return new ShareInfo(jacksonMapper.fromJson(rootNode, String.class, "content"), jacksonMapper.fromJson(
					rootNode, String.class, "shareImage"));
		}

		@Override
		protected void onSuccess(ShareInfo info) throws Exception {
			editBox.setText(info.getContent());
			shareImage = info.getShareImage();
			final ImageView imgFlag = (ImageView) findViewById(R.id.img_flag);
			// An empty shareImage hides the image flag, so the user sees whether an image will be
			// attached.
			imgFlag.setVisibility(shareImage.length() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	private class ShareArticleTask extends ProgressAsyncTask<Void> {

		protected ShareArticleTask(Context context) {
			super(context, R.string.message_share_to_weibo);
		}

		@Override
		public Void call() throws Exception {

			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("content", editBox.getText().toString());
			// "img" is sent only when the content load returned a non-empty image.
			if (shareImage.length() != 0) {
				httpParams.put("img", shareImage);
			}
			httpParams.put("app", appToShare);
			httpHelper.postNoResponse("share", httpParams);
			return null;
		}

		@Override
		protected void onSuccess(Void t) throws Exception {
			ToastUtil.show(context, R.string.toast_success_share, Toast.LENGTH_SHORT);
			BaseShareActivity.this.finish();
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// Failure keeps the activity open with the text intact so the user can retry.
			ToastUtil.show(context, R.string.toast_fail_share, Toast.LENGTH_SHORT);
		}
	}

	public static void startFrom(Activity context, MobileSocialConnectApp appToShare, String itemId) {
		Bundle extras = new Bundle();
		extras.putSerializable("appToShare", appToShare);
		extras.putString("itemId", itemId);
		// Started for a result with request_code_share_activity, so a RESULT_OK set after login
		// reaches the caller.
		Utils.startActivityForResult(context, R.string.uri_share_component, extras, R.id.request_code_share_activity);
	}

	public void showAtUserListPage(View view) {
		// The result returns under request_code_at_user_list_activity; this class's
		// onActivityResult passes it to super without handling it itself.
		Utils.startActivityForResult(this, R.string.uri_at_user_list_component, null,
				R.id.request_code_at_user_list_activity);
	}
}
