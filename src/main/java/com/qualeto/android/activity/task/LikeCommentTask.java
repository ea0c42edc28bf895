/*
 * Toggles the login user's like on a comment. The flag passed to execute says whether the user
 * already likes the comment, and it picks both the endpoint and the success and failure toasts.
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

public class LikeCommentTask extends ProgressWithLoginAccessTask<Void> {

	@Inject
	private HttpHelper httpHelper;

	private String commentId;

	private boolean isLikeByLoginUser;

	public LikeCommentTask(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", commentId);

		// Example: with isLikeByLoginUser true, the request goes to comment/cancelLike and a
		// success shows the dislike toast; with false it goes to comment/like.
		httpHelper.post(isLikeByLoginUser ? "comment/cancelLike"
		    : "comment/like", httpParams);

		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		ToastUtil
		    .show(
		        getContext(),
		        isLikeByLoginUser ? R.string.toast_dislike_comment_successed
		            : R.string.toast_like_comment_successed,
		        Toast.LENGTH_SHORT);
	}

	public void execute(String commentId, boolean isLikeByLoginUser) {
		this.commentId = commentId;
		this.isLikeByLoginUser = isLikeByLoginUser;
		execute();
	}

	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil
		    .show(
		        getContext(),
		        isLikeByLoginUser ? R.string.toast_dislike_comment_failed
		            : R.string.toast_like_comment_failed, Toast.LENGTH_SHORT);
	}

	/**
	 * super.onFinally() runs before the context is cleared, so the base class can still use the
	 * context.
	 */
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		this.context = null;
	}

}
