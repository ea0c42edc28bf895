/*
 * ACRA report sender that posts a chosen set of crash fields to the crash-report endpoint through
 * the shared HttpHelper. It also adds the logged-in user's id and the device identifier when they
 * are known. Its dependencies come from the application's RoboGuice injector, so an instance can
 * only be built after that injector exists.
 */
package com.qualeto.android.config;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import roboguice.RoboGuice;

public class ErrorSender implements ReportSender {
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private BaseUserService userService;
	private Context context;

	public ErrorSender(Context context) {
		this.context = context;
		// The sender is created with new in the application class, so the injector fills
		// httpHelper and userService here.
		RoboGuice.getInjector(context).injectMembers(this);
	}

	@Override
	public void send(CrashReportData errorContent) throws ReportSenderException {
		try {
			Map<String, Object> reportContents = new HashMap<String, Object>();
			reportContents.put("app_name", context.getString(R.string.app_name));
			reportContents.put("android_version", errorContent.get(ReportField.ANDROID_VERSION));
			reportContents.put("app_version_name", errorContent.get(ReportField.APP_VERSION_NAME));
			reportContents.put("app_version_code", errorContent.get(ReportField.APP_VERSION_CODE));
			reportContents.put("model", errorContent.get(ReportField.PHONE_MODEL));
			reportContents.put("brand", errorContent.get(ReportField.BRAND));
			reportContents.put("crash_date", errorContent.get(ReportField.USER_CRASH_DATE));
			reportContents.put("stack_trace",errorContent.get(ReportField.STACK_TRACE));

			// Each user field is added only when its info object is non-null, so a crash before
			// login or before app registration still gets reported.
			BaseUserService.LoginUserInfo loginUserInfo = this.userService.getLoginUserInfo();
			if (loginUserInfo != null) {
				reportContents.put("mobile_user_id", loginUserInfo.getUser().getId());
			}
			BaseUserService.AppUserInfo appUserInfo = this.userService.getAppUserInfo();
			if (appUserInfo != null) {
				reportContents.put("device_id", appUserInfo.getIdentifier());
			}

			// Only an IOException from the post is wrapped into a ReportSenderException. Other
			// exceptions propagate unchanged.
			this.httpHelper.post("android/crash-report", reportContents);

		} catch (IOException e) {
			// Something has gone wrong while trying to send the bug report.
			throw new ReportSenderException("Error while sending report to Http Post Form.", e);
		}
	}

}
