/*
 * Toggles the login user's like on an article and updates the article screen to match. While the
 * request runs, the like control plays a fade animation that onFinally clears. The activity passed
 * in must be an ArticleActivity, because context is cast back to that type.
 */
package com.qualeto.android.activity.task;

import android.view.animation.Animation;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.ArticleActivity;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.ArticlePage;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

import roboguice.inject.InjectResource;

public class LikeItemTask extends QualetoAsyncTask<Void> {

	@Inject
	private HttpHelper httpHelper;

	@InjectResource(R.anim.fade_in_fade_out)
	private Animation fadeInFadeOut;

	private ArticlePage page;

	private ArticleInfo info;

	public LikeItemTask(ArticleActivity activity, ArticlePage page,
			ArticleInfo info) {
		super(activity);
		this.page = page;
		this.info = info;
	}

	@Override
	protected void onPreExecute() throws Exception {
		((ArticleActivity) context).getLike().startAnimation(fadeInFadeOut);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", info.getItemId());
		httpParams.put("action", "LIKED");
		// The current state picks the endpoint: a liked article is sent to delete and an unliked
		// one to record, both with the LIKED action.
		httpHelper.post(info.isLikedByLoginUser() ? "delete" : "record",
				httpParams);
		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		// Example: an unliked article with 10 likes becomes liked with 11. A liked one with 10
		// drops to 9, because toInteger maps true to 1 and false to -1.
		boolean like = !info.isLikedByLoginUser();

		page.updateLikeState(like);

		((ArticleActivity) context).updateArticleInfoAndDisplay(like,
				info.getNumUsersLikeIt()
						+ BooleanUtils.toInteger(like, 1, -1), info
						.getNumUsersCommentIt(), info.getNumWeiboCommentIt());

		if (like) {
			ToastUtil.show(context, R.string.like_article_hint,
					Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_like_article_error,
				Toast.LENGTH_SHORT);
	}

	@Override
	protected void onFinally() throws RuntimeException {
		((ArticleActivity) context).getLike().clearAnimation();
		// The references are dropped only after the animation is cleared, since clearing it still
		// needs the context.
		this.context = null;
		this.page = null;
		this.info = null;
	}

}
