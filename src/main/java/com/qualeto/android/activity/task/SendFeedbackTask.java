/*
 * Sends user-entered feedback text to the server's "feedback" endpoint while a progress task runs.
 * If nobody is logged in, the first device account name that looks like an email address is
 * attached as a contact. If none matches, no email is sent. On success it shows a toast and closes
 * the hosting Activity. Errors handed to the inherited processOwnException hook show a failure
 * toast.
 */
package com.qualeto.android.activity.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.util.Patterns;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Send feedback.
 */
public class SendFeedbackTask extends ProgressAsyncTask<Void> {

	@Inject
	private HttpHelper httpHelper;

	private String description;

	public SendFeedbackTask(Activity context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		if (!userService.isLoggedIn()) {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccounts();
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					httpParams.put("email", account.name);
					break;
				}
			}
		}
		// description comes from execute(String); it is null if the task is started any other way.
		httpParams.put("description", description);
		httpHelper.post("feedback", httpParams);
		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		ToastUtil.show(context, R.string.toast_feedback_success,
				Toast.LENGTH_SHORT);
		((Activity) context).finish();
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_feedback_failed,
				Toast.LENGTH_SHORT);
	}

	/**
	 * Stores the text before starting, because call() reads the field on the worker thread.
	 */
	public void execute(String description) {
		this.description = description;
		execute();
	}

}
