/*
 * Base background task that routes failures by type. Authentication failures mark the stored user
 * info invalid and start a re-login. Network failures are logged as a warning or shown as a long
 * toast, depending on the background flag. Any other exception is logged and then passed to
 * processOwnException for subclasses.
 */
package com.qualeto.android.activity.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;

import roboguice.util.RoboAsyncTask;

public abstract class QualetoAsyncTask<T> extends RoboAsyncTask<T> {

	protected final Logger logger = new Logger(this.getClass());

	@Inject
	protected BaseUserService userService;

	/**
	 * Defaults to false, so network errors toast unless a subclass calls setBackgroudWork(true)
	 * before the task fails.
	 */
	private boolean backgroudWork;

	protected QualetoAsyncTask(Context context) {
		super(context);
	}

	protected QualetoAsyncTask(Context context, Handler handler) {
		super(context, handler);
	}

	/**
	 * Does nothing by default; reached only for exceptions that are neither authentication nor
	 * network errors, and only after they are logged.
	 */
	protected void processOwnException(Exception e) throws RuntimeException {
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		if (e instanceof HttpHelper.AuthenticationException) {
			userService.markUserInfoInvalid();
			Utils.reLogin(context);
		} else if (e instanceof HttpHelper.NetworkErrorException) {
			if (backgroudWork) {
				logger.w(context.getString(R.string.network_unavailable));
			} else {
				ToastUtil.show(context, R.string.network_unavailable,
						Toast.LENGTH_LONG);
			}
		} else {
			logger.e(e);
			processOwnException(e);
		}
	}

	protected void setBackgroudWork(boolean backgroudWork) {
		this.backgroudWork = backgroudWork;
	}
}
