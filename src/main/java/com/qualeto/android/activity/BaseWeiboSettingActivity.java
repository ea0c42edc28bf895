/*
 * Lets the user view and change how one weibo app, named by the "app" extra, syncs likes, comments
 * and comment likes, and in which format liked articles are posted. onCreate builds the views and
 * starts LoadWeiboSettingTask, which fetches the settings from "tool/apps" and fills the check
 * boxes, syncLike and likeFormat. After that load succeeds, each change from a check box or the
 * style dialog calls the one shared SetWeiboSettingTask, which posts all five values back. After a
 * successful save, the user detail info is reloaded and any MobilePrompt values the user lacks are
 * added one after another.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.domain.UserDetailInfo;
import com.qualeto.android.activity.domain.WeiboSyncStyle;
import com.qualeto.android.activity.task.AddPromptTask;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.activity.task.ProgressWithLoginAccessTask;
import com.qualeto.android.activity.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.inject.InjectExtra;

public class BaseWeiboSettingActivity extends TrackedRoboActivity {

	/**
	 * Mirrors the likeArticle box and is sent as "syncLike"; it is also forced on when a display
	 * style is picked.
	 */
	private boolean syncLike;
	/**
	 * Format string of a WeiboSyncStyle, sent as "likeFormat" and turned back into a style with
	 * WeiboSyncStyle.toStyle.
	 */
	private String likeFormat;
	/**
	 * Display labels indexed by WeiboSyncStyle ordinal: index 0 is shown alongside
	 * TITLE_CONTENT_THUMBNAIL, and label lookups use style.ordinal().
	 */
	private String[] weiboDisplayStyle;

	// 判断读取设置后才能进行对配置的保存。否则可能出现初始值覆盖原始值的情况
	private boolean loadSettingFinished;

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;
	/**
	 * Sent as "app" on both the load and the save; "SINA" and "QQ" are the keys of weiboNames.
	 */
	@InjectExtra("app")
	private String app;
	/**
	 * Stays null when app is missing or is neither "SINA" nor "QQ", because it comes from a plain
	 * map lookup.
	 */
	protected String weiboName;

	protected SettingCheckBox likeArticle;
	protected SettingCheckBox comment;
	protected SettingCheckBox likeComment;
	protected TextView displayStyle;
	protected LinearLayout syncLikeItemDownLayout;

	/**
	 * A single instance is reused for every save, and its execute override ignores calls until
	 * loading has finished.
	 */
	private SetWeiboSettingTask setWeiboSettingTask;
	private Map<String, String> weiboNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weibo_setting);
		weiboDisplayStyle = getResources().getStringArray(
				R.array.weibo_display_style);
		// Created before initViews, because the check box listeners set up there call it.
		setWeiboSettingTask = new SetWeiboSettingTask(BaseWeiboSettingActivity.this);
		// An anonymous HashMap subclass filled by an instance initializer; it declares
		// serialVersionUID because HashMap is Serializable.
		weiboNames = new HashMap<String, String>() {
			private static final long serialVersionUID = -3283716613935327626L;

			{
				put("SINA", getString(R.string.sina_weibo));
				put("QQ", getString(R.string.qq_weibo));
			}
		};
		weiboName = weiboNames.get(app);
		initViews();

		// Started after initViews because its onSuccess writes into the views that initViews looks
		// up.
		new LoadWeiboSettingTask(this).execute();
	}

	protected void initViews() {

		likeArticle = (SettingCheckBox) findViewById(R.id.like_article);
		comment = (SettingCheckBox) findViewById(R.id.comment);
		likeComment = (SettingCheckBox) findViewById(R.id.like_comment);

		displayStyle = (TextView) findViewById(R.id.display_style);
		syncLikeItemDownLayout = (LinearLayout) findViewById(R.id.sync_like_item_down_layout);

		// When checked, the style row below is shown and the box takes the "above" rounded
		// background so the two join. When unchecked, the row is hidden and the box takes the
		// single-item background.
		likeArticle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Turning sync on by hand resets the format to title, content and thumbnail
						// and opens the style picker; the loaded settings keep their format.
						if (isChecked) {
							syncLikeItemDownLayout.setVisibility(View.VISIBLE);
							Utils.updateViewBackgroundResource(likeArticle,
									R.drawable.round_corner_item_above_bg,
									R.drawable.round_corner_item_above_bg_night,
									imageLoader.skinMode());
							syncLike = true;
							if (loadSettingFinished) {
								likeFormat = WeiboSyncStyle.TITLE_CONTENT_THUMBNAIL
										.getFormat();
								displayStyle.setText(weiboDisplayStyle[0]);
								showDisplayStyleSelectionDialog(likeArticle);
							}
						} else {
							syncLikeItemDownLayout.setVisibility(View.GONE);
							Utils.updateViewBackgroundResource(likeArticle,
									R.drawable.round_corner_item_single_bg,
									R.drawable.round_corner_item_single_bg_night,
									imageLoader.skinMode());
							syncLike = false;
						}
						// Runs in both branches; during the initial load it does nothing, because
						// execute checks loadSettingFinished.
						setWeiboSettingTask.execute();
					}
				});

		// Comment and comment-like need no field of their own, since the save reads their
		// isChecked() directly.
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setWeiboSettingTask.execute();
			}
		};
		comment.setOnCheckedChangeListener(onCheckedChangeListener);
		likeComment.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	/**
	 * Opens a radio dialog with the style labels, preselecting the style of the current
	 * likeFormat; a choice turns like sync on, updates the format and label, and saves.
	 */
	public void showDisplayStyleSelectionDialog(View view) {
		new RadioSelectionDialog<WeiboSyncStyle>(BaseWeiboSettingActivity.this,
				getString(R.string.weibo_display_style),
				Arrays.asList(weiboDisplayStyle), WeiboSyncStyle.toStyle(likeFormat),
				new RadioSelectionDialog.EnumConverter<WeiboSyncStyle>(WeiboSyncStyle.class)) {
			@Override
			protected void onSelected(WeiboSyncStyle style) {
				syncLike = true;
				likeFormat = style.getFormat();
				// The label index is the enum ordinal, so the first WeiboSyncStyle constant shows
				// weiboDisplayStyle[0].
				displayStyle.setText(weiboDisplayStyle[style.ordinal()]);
				setWeiboSettingTask.execute();
			}
		}.show();
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		Utils.coverTranslucentEffect(this, skinMode);
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);

		Utils.updateViewBackgroundResource(likeArticle,
				likeArticle.isChecked() ? R.drawable.round_corner_item_above_bg_night
						: R.drawable.round_corner_item_single_bg_night);

		likeArticle.updateSkins(skinMode);
		((TextView) findViewById(R.id.weibo_display_style_title))
				.setTextColor(getResources().getColor(R.color.color_4));

		Utils.updateViewBackgroundResource(syncLikeItemDownLayout,
				R.drawable.round_corner_item_below_bg_night);

		Utils.updateViewBackgroundResource(comment,
				R.drawable.round_corner_item_single_bg_night);

		displayStyle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.triangle_right_night, 0);
		comment.updateSkins(skinMode);

		Utils.updateViewBackgroundResource(likeComment,
				R.drawable.round_corner_item_single_bg_night);
		likeComment.updateSkins(skinMode);
	}

	/**
	 * Fetches "tool/apps" with the app parameter and returns only the "settings" node of the
	 * response.
	 */
	public class LoadWeiboSettingTask extends ProgressWithLoginAccessTask<JsonNode> {
		public LoadWeiboSettingTask(Context context) {
			super(context);
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("app", app);
			return httpHelper.get("tool/apps", params).get("settings");
		}

		@Override
		protected void onSuccess(JsonNode t) throws Exception {
			syncLike = t.get("syncLike").asBoolean();
			// setChecked fires the likeArticle listener, which sets visibility and backgrounds;
			// its format reset and save are skipped because loadSettingFinished is still false.
			likeArticle.setChecked(t.get("syncLike").asBoolean());
			comment.setChecked(t.get("syncComment").asBoolean());
			likeComment.setChecked(t.get("syncCommentLike")
					.asBoolean());
			// Read before the label is set, since the label index is derived from this format.
			likeFormat = t.get("likeFormat").asText();
			displayStyle.setText(weiboDisplayStyle[WeiboSyncStyle.toStyle(
					likeFormat).ordinal()]);
			// Set last, so the check boxes set above neither reset the format nor save; after a
			// failed load nothing is saved, so defaults never overwrite the server's settings.
			loadSettingFinished = true;
		}

		@Override
		protected void processOwnException(Exception ex)
				throws RuntimeException {
			// Only a toast; loadSettingFinished stays false, so later changes are never saved.
			ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
		}

	}

	/**
	 * Posts every sync value at once, so any single change resends the whole setting set.
	 */
	private class SetWeiboSettingTask extends QualetoAsyncTask<Boolean> {
		private SetWeiboSettingTask(Context context) {
			super(context);
		}
		
		@Override
		public Boolean call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("app", app);
			params.put("likeFormat", likeFormat);
			params.put("syncLike", syncLike);
			params.put("syncComment", comment.isChecked());
			params.put("syncCommentLike", likeComment.isChecked());

			// The POST response is read as the Boolean in its "success" field.
			return jacksonMapper.fromJson(httpHelper.post("tool/apps", params),
					Boolean.class, "success");
		}

		@Override
		protected void onSuccess(Boolean success) throws Exception {
			if (success) {
				// Reloads user detail info so that prompts the user is missing can be added.
				loadUserDetailInfoTask.execute(getApplicationContext(), false,
						new LoadUserDetailInfoTask.LoadCallback() {
							@Override
							protected void onSuccess(final Context context,
									UserDetailInfo userDetailInfo) {
								final List<MobilePrompt> prompts = new ArrayList<MobilePrompt>(
										Arrays.asList(MobilePrompt.values()));
								// Keeps the prompts the user lacks; for example, if the values are
								// A, B and C and the user has B, then A and C remain.
								prompts.removeAll(userDetailInfo.getPrompts());
								if (prompts.isEmpty()) return;
								// Adds the prompts one at a time: each success drops the head and
								// executes again with the next one, and after the last it falls
								// through to the base onSuccess.
								new AddPromptTask(context) {
									@Override
									protected void onSuccess(Void t)
											throws Exception {
										prompts.remove(0);
										if (!prompts.isEmpty()) {
											execute(prompts.get(0));
										} else {
											super.onSuccess(t);
										}
									}
								}.execute(prompts.get(0));
							}
						}, false);
			} else {
				ToastUtil.show(context, R.string.toast_save_error, Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void processOwnException(Exception ex)
				throws RuntimeException {
			ToastUtil.show(context, R.string.toast_save_error, Toast.LENGTH_SHORT);
		}

		@Override
		public void execute() {
			// Blocks saves until the load succeeds, so the view defaults are never posted over the
			// stored settings.
			if (loadSettingFinished) {
				try {
					// Tries to cancel a pending run of this instance before starting again; an
					// UnsupportedOperationException from cancel is swallowed so the save still
					// starts.
					cancel(true);
				}catch(UnsupportedOperationException e) {
				}
				super.execute();
			}
		}
	}
}
