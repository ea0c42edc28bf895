/*
 * Posts a completed prompt to the server as background work and, once that succeeds, reloads the
 * user's detail info through the injected LoadUserDetailInfoTask.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.util.HashMap;
import java.util.Map;

public class AddPromptTask extends QualetoAsyncTask<Void> {

	@Inject
	private HttpHelper httpHelper;

	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;

	private MobilePrompt prompt;

	public AddPromptTask(Context context) {
		super(context);
		setBackgroudWork(true);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("prompt", prompt);
		httpHelper.postNoResponse("user/prompt/done", httpParams);

		return null;
	}

	/**
	 * The prompt is stored before execute() so call() can read it on the worker thread; calling
	 * the no-argument execute() directly leaves the prompt null.
	 */
	public void execute(MobilePrompt prompt) {
		this.prompt = prompt;
		execute();
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		loadUserDetailInfoTask.execute(context, true, null);
	}

}
