/*
 * Lets the logged-in user change their screen name. The edit box is prefilled from
 * BaseUserService. updateScreenName either closes the screen straight away or starts
 * ChangeScreenNameTask. That task's call posts the new name and, when the reply carries no error,
 * saves the returned user and cookie locally before returning. onSuccess then sets RESULT_OK and
 * finishes, or shows the server's error string. Subclasses provide the top bar through initTopbar.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.task.ProgressAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseScreenNameSettingActivity extends TrackedRoboActivity {

	private EditText editText;

	@Inject
	private HttpHelper httpHelper;

	@Inject
	private JacksonMapper jacksonMapper;

	@Inject
	private BaseUserService userService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_name_setting);
		initTopbar();
		editText = (EditText) findViewById(R.id.edit_box);
		// Requires a logged-in user: getLoginUserInfo().getUser() is dereferenced with no null
		// check.
		editText.setText(userService.getLoginUserInfo().getUser().getScreenName());
	}

	protected abstract void initTopbar();

	protected void updateScreenName() {
		// 如果没有修改，不提交请求，直接返回
		if (userService.getLoginUserInfo().getUser().getScreenName().equals(editText.getText().toString())) {
			finish();
		} else {
			new ChangeScreenNameTask(this).execute();
		}
	}

	@Override
	public void updateSkins(SkinMode currentSkinMode) {
		Utils.coverTranslucentEffect(this, currentSkinMode);

		Resources resources = this.getResources();

		Utils.updateViewBackgroundResource(editText, R.drawable.round_corner_item_single_bg_normal_night);

		this.findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		this.editText.setTextColor(resources.getColor(R.color.color_4));
		((TextView) this.findViewById(R.id.notice)).setTextColor(resources.getColor(R.color.color_9));
	}

	private class ChangeScreenNameTask extends ProgressAsyncTask<String> {

		private ChangeScreenNameTask(Context context) {
			super(context);
		}

		@Override
		public String call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("sn", editText.getText().toString());
			JsonNode rootNode = httpHelper.post("setting/screen_name", params);
			// A null "error" means the change was accepted; this same value is returned to
			// onSuccess, which finishes on null and toasts otherwise.
			String error = jacksonMapper.fromJson(rootNode, String.class, "error");
			// 成功的话需要更新内容
			if (error == null) {
				MobileUser user = jacksonMapper.fromJson(rootNode, MobileUser.class, "loginUser");
				// 在回调之前就得更新用户信息到本地
				BaseUserService.LoginUserInfo loginUserInfo = userService.getLoginUserInfo();
				// The cookie from the reply replaces the stored one together with the user, and
				// updateUserInfo persists both while still on the background thread.
				loginUserInfo.setCookie(jacksonMapper.fromJson(rootNode, String.class, "cookie"));
				loginUserInfo.setUser(user);

				userService.updateUserInfo(loginUserInfo);
			}
			return error;
		}

		@Override
		protected void onSuccess(String result) throws Exception {
			if (result == null) {
				// RESULT_OK tells the launching activity the name changed; the unchanged path in
				// updateScreenName finishes without setting a result.
				BaseScreenNameSettingActivity.this.setResult(RESULT_OK);
				BaseScreenNameSettingActivity.this.finish();
			} else {
				ToastUtil.show(context, result, Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// Network or parsing failures reach here and show a generic failure toast; server-side
			// refusals go through onSuccess instead.
			ToastUtil.show(context, R.string.toast_setting_screenname_failed, Toast.LENGTH_SHORT);
		}
	}
}
