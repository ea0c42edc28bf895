/*
 * Runs the sign-up screen: it checks the screen name and email with the server when either field
 * loses focus, and submits all three fields when the register button is pressed. A single
 * ValidationTask, built in onCreate, is reused by OnLostFocusListener for every blur check.
 * clickOnRegisterBtn validates locally first and starts RegistrationTask only when nothing fails.
 * A successful registration stores the returned cookie and then hands off to GetUserInfoTask.
 * startFrom writes the two extras that the @InjectExtra fields read, and subclasses supply the top
 * bar through initTopBar.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.task.GetUserInfoTask;
import com.qualeto.android.activity.task.ProgressAsyncTask;
import com.qualeto.android.activity.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ValidatorHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectExtra;

public abstract class BaseRegistrationActivity extends TrackedRoboActivity {

	private EditText screenName;
	private EditText email;
	private EditText password;
	/**
	 * Created once in onCreate and shared by both focus listeners; each execute(tag, value)
	 * overwrites its tag and value fields before the request runs.
	 */
	private ValidationTask validationTask;

	@Inject
	private HttpHelper httpHelper;

	@Inject
	private JacksonMapper jacksonMapper;

	@Inject
	private ActivityService activityService;

	/**
	 * Optional, so it stays null when startFrom received no email; onCreate prefills the field
	 * only when it is set.
	 */
	@InjectExtra(value = "defaultEmail", optional = true)
	private String defaultEmail;

	/**
	 * Not optional, which is why startFrom always puts this extra; its value is passed on to
	 * GetUserInfoTask after registering.
	 */
	@InjectExtra("remainInCurrentActivity")
	private boolean remainInCurrentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		this.screenName = (EditText) this.findViewById(R.id.screen_name);
		this.email = (EditText) this.findViewById(R.id.email);
		this.password = (EditText) this.findViewById(R.id.password);

		activityService.add(this, true);

		initTopBar();

		if (defaultEmail != null) {
			email.setText(defaultEmail);
		}

		// Blur checks are attached only to screen name and email, so the password is checked only
		// locally in clickOnRegisterBtn.
		validationTask = new ValidationTask(this.getApplication());
		OnLostFocusListener onLostFocusListener = new OnLostFocusListener();
		screenName.setOnFocusChangeListener(onLostFocusListener);
		email.setOnFocusChangeListener(onLostFocusListener);
	}

	protected abstract void initTopBar();

	@Override
	public void updateSkins(SkinMode currentSkinMode) {
		Utils.coverTranslucentEffect(this, currentSkinMode);

		findViewById(R.id.container).setBackgroundResource(R.color.color_6);

		// Backgrounds get the night drawable whatever the mode, while text and hint colours pass a
		// pair of colour ids plus currentSkinMode to Utils.
		Utils.updateViewBackgroundResource(screenName, R.drawable.form_input_bg_night);
		Utils.updateViewBackgroundResource(email, R.drawable.form_input_bg_night);
		Utils.updateViewBackgroundResource(password, R.drawable.form_input_bg_night);

		Utils.updateTextColor((TextView) findViewById(R.id.description), R.color.color_1, R.color.color_20,
				currentSkinMode);

		Utils.updateTextColor(screenName, R.color.color_14, R.color.color_12, currentSkinMode);
		Utils.updateHintTextColor(screenName, R.color.color_23, R.color.color_9, currentSkinMode);

		Utils.updateTextColor(email, R.color.color_14, R.color.color_12, currentSkinMode);
		Utils.updateHintTextColor(email, R.color.color_23, R.color.color_9, currentSkinMode);

		Utils.updateTextColor(password, R.color.color_14, R.color.color_12, currentSkinMode);
		Utils.updateHintTextColor(password, R.color.color_23, R.color.color_9, currentSkinMode);
	}

	public static void startFrom(Context context, boolean remainInCurrentActivity, String defaultEmail) {
		Bundle extras = new Bundle();
		extras.putBoolean("remainInCurrentActivity", remainInCurrentActivity);
		if (defaultEmail != null) {
			extras.putString("defaultEmail", defaultEmail);
		}
		Utils.startActivity(context, R.string.uri_register_component, extras);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity, but the event is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void clickOnRegisterBtn(View v) {
		ValidatorHelper validatorHelper = new ValidatorHelper();

		// All three fields are run through the helper; if any fails, only getFirstError is shown
		// as a toast and no request is sent.
		validatorHelper
				.validate(ValidatorHelper.SCREEN_NAME_VALIDATOR, screenName.getText().toString())
				.validate(ValidatorHelper.EMAIL_VALIDATOR, email.getText().toString())
				.validate(ValidatorHelper.PASSWORD_VALIDATOR, password.getText().toString());

		if (validatorHelper.hasError()) {
			ToastUtil.show(this, validatorHelper.getFirstError(), Toast.LENGTH_SHORT);
		} else {
			new RegistrationTask(this).execute();
		}
	}

	private class RegistrationTask extends ProgressAsyncTask<JsonNode> {

		protected RegistrationTask(Context context) {
			super(context);
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("screenName", screenName.getText().toString());
			params.put("email", email.getText().toString());
			params.put("password", password.getText().toString());
			// Posts the raw field text to "reg"; the JSON reply is inspected in onSuccess rather
			// than here.
			return httpHelper.post("reg", params);
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			logger.e(e);
			ToastUtil.show(context, R.string.toast_register_failed, Toast.LENGTH_SHORT);
		}

		@Override
		protected void onSuccess(JsonNode result) throws Exception {
			// A missing "errors" array (null) is what signals success; any array means
			// registration was refused.
			List<JsonNode> errors = jacksonMapper
					.fromJson(result, new TypeReference<ArrayList<JsonNode>>() {
					}, "errors");

			// 注册没有发生错误,设置cookie并获取用户信息,进一步登录
			if (errors == null) {
				String cookie = jacksonMapper.fromJson(result, String.class, "cookie");
				// Order matters: the cookie goes onto HttpHelper first, then GetUserInfoTask
				// starts with the launching remainInCurrentActivity flag.
				httpHelper.setCookie(cookie);

				new GetUserInfoTask(context, remainInCurrentActivity).execute();
			} else {
				// Only the first error's defaultMessage text is shown, even when the server
				// returns several.
				String firstErrorMessage = errors.get(0).get("defaultMessage").asText();
				ToastUtil.show(context, firstErrorMessage, Toast.LENGTH_SHORT);
			}

		}
	}

	private class ValidationTask extends QualetoAsyncTask<String> {

		private String tag;
		private String value;

		protected ValidationTask(Context context) {
			super(context);
			setBackgroudWork(true);
		}

		@Override
		public String call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("tag", this.tag);
			httpParams.put("value", this.value);
			return httpHelper.postAsString("reg/validate", httpParams);
		}

		@Override
		protected void onSuccess(String result) throws Exception {
			// An empty or null reply from "reg/validate" means the value passed; any other text is
			// shown as the message.
			if (!StringUtils.isEmpty(result)) {
				ToastUtil.show(context, result, Toast.LENGTH_SHORT);
			}
		}

		public void execute(String tag, String value) {
			this.tag = tag;
			this.value = value;
			this.execute();
		}

	}

	private class OnLostFocusListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				// The field's view tag is sent as the validation tag and its current text as the
				// value, e.g. leaving the email field sends its tag plus the typed address.
				validationTask.execute((String) v.getTag(), ((EditText) v).getText().toString());
			}
		}

	}

}
