/*
 * Asks the server to delete a comment by id, behind the base class's progress dialog, and shows a
 * success or failure toast.
 */
package com.qualeto.android.activity.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class DeleteCommentTask extends ProgressWithLoginAccessTask<Void> {

	@Inject
	private HttpHelper httpHelper;

	private String commentId;

	public DeleteCommentTask(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {

		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", commentId);

		httpHelper.post("comment/delete", httpParams);

		return null;
	}

	/**
	 * The id is stored before execute() so call() can read it off the UI thread; getCommentId
	 * exposes the targeted comment.
	 */
	public void execute(String commentId) {
		this.commentId = commentId;
		execute();
	}

	protected void onSuccess(Void t) throws Exception {
		ToastUtil.show(context, R.string.toast_delete_comment_successed,
		    Toast.LENGTH_SHORT);
	};

	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_delete_comment_failed,
		    Toast.LENGTH_SHORT);
	}

	public String getCommentId() {
		return commentId;
	}

	/**
	 * The base class's finally step runs first, while the context is still set, and only then is
	 * the context dropped.
	 */
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		this.context = null;
	}

}
