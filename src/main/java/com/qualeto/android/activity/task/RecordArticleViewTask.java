/*
 * Posts a "VIEWED" record to the server's "record" endpoint for each article id, on a background
 * thread. Callers go through one of the execute overloads, which store the ids and start the task.
 * Failures are only logged, never shown.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.util.SafeAsyncTask;

/**
 * 通知server：已读
 */
public class RecordArticleViewTask extends SafeAsyncTask<Void> {

	private final Logger logger = new Logger(RecordArticleViewTask.class);

	private Context context;
	private HttpHelper httpHelper;
	private List<String> itemIds;

	public RecordArticleViewTask(Context context, HttpHelper httpHelper) {
		super();
		this.context = context;
		this.httpHelper = httpHelper;
	}

	@Override
	public Void call() throws Exception {
		// itemIds is set only by execute(List), so the task must be started through an execute
		// overload rather than the no-argument execute.
		for (String itemId : itemIds) {
			// A fresh map per id keeps each request limited to its own id and action; one failed
			// post throws and skips the remaining ids.
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("id", itemId);
			httpParams.put("action", "VIEWED");
			httpHelper.postNoResponse("record", httpParams);
		}
		return null;
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		if (e instanceof HttpHelper.NetworkErrorException) {
			// Network errors become a warning with the localized message, and other errors are
			// logged; nothing reaches the user.
			logger.w(context.getString(R.string.network_unavailable));
		} else {
			logger.e(e);
		}
	}

	public void execute(String itemId) {
		// A single id is wrapped as a one-element list, so both overloads share the same loop.
		execute(Arrays.asList(itemId));
	}

	public void execute(List<String> itemIds) {
		this.itemIds = itemIds;
		execute();
	}

}
