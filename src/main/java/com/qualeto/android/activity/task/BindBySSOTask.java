/*
 * Posts single sign-on parameters to a URL given by the caller, behind the base class's progress
 * dialog, and returns the parsed JSON response.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class BindBySSOTask extends ProgressAsyncTask<JsonNode> {

	@Inject
	protected HttpHelper httpHelper;
	@Inject
	protected JacksonMapper jacksonMapper;

	private String url;

	private Map<String, Object> ssoParams;

	public BindBySSOTask(Context context, String url) {
		super(context);
		this.url = url;
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.putAll(ssoParams);

		return httpHelper.post(url, ssoParams);
	}

	/**
	 * The parameters are stored before execute() so call() can read them on the worker thread;
	 * they must be set this way before the task runs.
	 */
	public void execute(Map<String, Object> ssoParams) {
		this.ssoParams = ssoParams;
		execute();
	}

}
