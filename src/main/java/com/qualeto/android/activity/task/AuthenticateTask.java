/*
 * Registers this device with the server by posting its device id, then stores the returned cookie
 * with that id as the app user info, retrying failed attempts up to a fixed limit. A caller starts
 * it through execute(Context, LoadCallback); a null callback marks background work, which gets no
 * progress dialog and no callback. Success, a network error or an interruption dismisses the
 * dialog and drops the context at once. Any other error re-runs the task until the retry count
 * reaches its limit, and onFinally then releases them.
 */
package com.qualeto.android.activity.task;

import android.content.Context;
import android.widget.Toast;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.ProgressingDialog;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.util.SafeAsyncTask;

public class AuthenticateTask extends SafeAsyncTask<JsonNode> {

	private static final Logger logger = new Logger(AuthenticateTask.class);

	/**
	 * Three attempts in all: the count starts at 0 and a new run starts only while it stays below
	 * 3, so errors on the first and second runs retry and an error on the third ends it.
	 */
	private static final int RETRY_COUNT_LIMIT = 3;

	private int tryCount;

	private String identifier;

	private Context context;

	private ProgressingDialog progressDialog;

	private HttpHelper httpHelper;

	private BaseUserService userService;

	public AuthenticateTask(HttpHelper httpHelper, BaseUserService userService) {
		this.httpHelper = httpHelper;
		this.userService = userService;
	}

	@Override
	protected void onPreExecute() throws Exception {
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// The id is kept in a field because onSuccess needs it, together with the cookie, to build
		// the stored user info.
		identifier = userService.getDeviceId();
		params.put("device", identifier);

		return httpHelper.post("first", params);
	}

	@Override
	protected void onSuccess(JsonNode rootNode) throws Exception {
		userService.updateUserInfo(new BaseUserService.AppUserInfo(rootNode.get("cookie")
				.asText(), identifier));

		if (!isBackgroundWork()) {
			callback.onSuccess();
		}
		release();
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		// Network errors are not retried, since a retry would likely fail the same way; the caller
		// hears of the failure at once.
		if (e instanceof HttpHelper.NetworkErrorException) {
			ToastUtil.show(context, R.string.network_unavailable,
					Toast.LENGTH_LONG);
			if (!isBackgroundWork()) {
				callback.onException();
			}
			release();
		} else {
			logger.e(e);
			tryCount++;
			if (tryCount < RETRY_COUNT_LIMIT) {
				execute();
			} else {
				if (!isBackgroundWork()) {
					ToastUtil.show(context, R.string.toast_fail_authenticate,
							Toast.LENGTH_LONG);
					callback.onException();
				}
			}
		}
	}

	@Override
	protected void onInterrupted(Exception e) {
		logger.w("Authentication interrupted.");
		release();
	}

	private boolean isBackgroundWork() {
		return callback == null;
	}

	@Override
	protected void onFinally() throws RuntimeException {
		// The dialog and context are released here only once retries are used up, so a retry still
		// has them; onSuccess, a network error and onInterrupted release them themselves.
		if (tryCount >= RETRY_COUNT_LIMIT) {
			release();
		}
		super.onFinally();
	}

	private void release() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		this.context = null;
	}

	private LoadCallback callback;

	public void execute(Context context, LoadCallback callback) {
		this.context = context;
		this.callback = callback;

		// Only a foreground caller gets a dialog, which is why onPreExecute and release() check it
		// for null.
		if (!isBackgroundWork()) {
			progressDialog = new ProgressingDialog(context);
		}

		tryCount = 0;
		AuthenticateTask.this.execute();
	}

	public static abstract class LoadCallback {

		protected abstract void onSuccess();

		protected abstract void onException();

	}

}
