/*
 * Comment screen built on BaseCommentActivity: it sets the top bar title from the reply target,
 * wires the publish button, and manages a check box that syncs comments to a bound weibo account.
 * When the edit layout starts, user detail info is loaded; if any app user name exists, the
 * current setting is fetched from "setting/sync/comment", otherwise the box is cleared. A click
 * re-checks the binding and either posts the new state or reverts the box with a toast.
 * weiboSyncStat holds the state last loaded or sent, and it is what the update posts and rolls
 * back.
 */
package com.qualeto.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.UserDetailInfo;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.activity.task.QualetoAsyncTask;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_comment)
public class CommentActivity extends BaseCommentActivity {

	@Inject
	private TopBar topBar;
	@InjectView(R.id.sync_check_box)
	private CheckBox syncCheck;
	@InjectView(R.id.layout_edit_container)
	private LinearLayout layoutEditContainer;

	/**
	 * Set from the box's new state before an update, and inverted if that update fails.
	 */
	private boolean weiboSyncStat;

	@Override
	protected void initTopBar(String replyToWeiboScreenName, String repliedUserScreenName) {
		if (replyToWeiboScreenName == null) {
			if(repliedUserScreenName == null) {
				topBar.setTitle(getString(R.string.comment));
			} else {
				topBar.setTitle(getString(R.string.reply_to, repliedUserScreenName));
			}
		} else {
			topBar.setTitle(getString(R.string.menu_item_name_repost));
		}
		
		topBar.setRightBtn(getString(R.string.publish),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clickOnPublish();
					}
				});

	}

	@Override
	protected void updateBtnState(boolean enabled) {
		topBar.getRightTextButton().setEnabled(enabled);
	}

	@Override
	protected void initEditLayout() {

		super.initEditLayout();

		loadUserDetailInfoTask.execute(this, true,
				new LoadUserDetailInfoTask.LoadCallback() {
					@Override
					protected void onSuccess(Context context,
							UserDetailInfo userDetailInfo) {
						// Any bound app counts here, whereas a click accepts only SINA or QQ.
						if (userDetailInfo.getUserDetail().getAppUserNames().size() != 0) {
							new LoadCommentSyncSettingTask(
									getApplicationContext()).execute();
						} else {
							syncCheck.setChecked(false);
						}
					}
				});
		// A CheckBox toggles itself before onClick runs, so isChecked() is already the new state
		// and toggle() undoes it.
		syncCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadUserDetailInfoTask.execute(CommentActivity.this, false,
						new LoadUserDetailInfoTask.LoadCallback() {

							@Override
							protected void onSuccess(Context context,
									UserDetailInfo userDetailInfo) {
								Map<MobileSocialConnectApp, String> appNames = userDetailInfo
										.getUserDetail().getAppUserNames();
								if (appNames
										.containsKey(MobileSocialConnectApp.SINA)
										|| appNames
												.containsKey(MobileSocialConnectApp.QQ)) {
									weiboSyncStat = syncCheck.isChecked();
									new UpdateCommentSyncSettingTask(
											getApplicationContext()).execute();
								} else {
									syncCheck.toggle();
									ToastUtil.show(getApplicationContext(),
											R.string.toast_weibo_not_bind, Toast.LENGTH_SHORT);
								}
							}
						});
			}
		});
	}

	/**
	 * fromContext must be an Activity, or the cast throws ClassCastException; the result comes
	 * back under request code 9.
	 */
	public static void startFrom(Context fromContext, String itemId) {
		Intent intent = new Intent(fromContext, CommentActivity.class);
		intent.putExtra("itemId", itemId);
		((Activity) fromContext).startActivityForResult(intent, 9);
	}

	public static void startFrom(Context fromContext, String itemId,
			String replyTo, String repostComment, String replyToWeiboScreenName) {
		Intent intent = new Intent(fromContext, CommentActivity.class);
		intent.putExtra("itemId", itemId);
		// Only replyTo is skipped when null; the other two extras are put even when null.
		if (replyTo != null) {
			intent.putExtra("replyTo", replyTo);
		}
		intent.putExtra("repostComment", repostComment);
		intent.putExtra("replyToWeiboScreenName", replyToWeiboScreenName);
		((Activity) fromContext).startActivityForResult(intent, 9);
	}

	private class LoadCommentSyncSettingTask extends QualetoAsyncTask<Boolean> {
		protected LoadCommentSyncSettingTask(Context context) {
			super(context);
		}

		@Override
		public Boolean call() throws Exception {
			// GET with no parameters, reading the "syncComment" field as a Boolean.
			return httpHelper.get("setting/sync/comment",
					Collections.<String, Object> emptyMap(), Boolean.class,
					"syncComment");
		}

		@Override
		protected void onSuccess(Boolean sync) throws Exception {
			syncCheck.setChecked(sync);
			weiboSyncStat = sync;
		}
	}

	private class UpdateCommentSyncSettingTask extends QualetoAsyncTask<Void> {
		protected UpdateCommentSyncSettingTask(Context context) {
			super(context);
		}

		@Override
		public Void call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("sync", weiboSyncStat);
			httpHelper.postNoResponse("setting/sync/comment", httpParams);
			return null;
		}

		@Override
		protected void onSuccess(Void t) throws Exception {
			// Sets the box to the value just sent, once the post succeeds.
			syncCheck.setChecked(weiboSyncStat);
		}

		@Override
		protected void processOwnException(Exception ex)
				throws RuntimeException {
			ToastUtil.show(context, R.string.toast_sync_comment_setting_error, Toast.LENGTH_SHORT);
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			super.onException(e);
			// The box goes back to the state the server still holds.
			weiboSyncStat = !weiboSyncStat;
			syncCheck.setChecked(weiboSyncStat);
		}
	}

}
