/*
 * Fetches an article's like, comment and Weibo comment counts over HTTP for the ArticleInfo given
 * to execute. It stores the raw response on the ArticlePage and keeps a parsed copy. The counts
 * reach an ArticleActivity through doUpdateAritlceInfo, triggered by either onSuccess or
 * updateArticleInfoOnSucceed, so the response and the activity can arrive in either order.
 * Authentication failures mark the user invalid and request a re-login; network errors are silent.
 * cancel clears the article, the activity and the parsed response.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.activity.ArticleActivity;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

/**
 * 加载文章内评论用异步处理类 在加载内容完成后执行，只有成功时才有动作
 */
public class LoadArticleInfoTask extends RoboAsyncTask<String> {
    private static final Logger logger = new Logger(LoadArticleInfoTask.class);

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private BaseUserService userService;

    /**
     * Stays null until a response has parsed. Once it is set, the counts are ready to display.
     */
    private JSONObject commentsInfo;
    private ArticlePage page;
    private ArticleInfo articleInfo;
    /**
     * Stays null until updateArticleInfoOnSucceed supplies it, and cancel sets it back to null.
     */
    private ArticleActivity activity;
    private SafeAsyncTask.Task<String> innerTask;

    public LoadArticleInfoTask(Context context, ArticlePage page) {
        super(context);
        this.page = page;
    }

    @Override
    public String call() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", articleInfo.getItemId());
        return httpHelper.getAsString("reader/article/info/v3",
                params);
    }

    @Override
    protected void onSuccess(String t) throws Exception {
        // Parsing comes first, so a malformed response throws here and the page is never updated.
        commentsInfo = new JSONObject(t);
        page.setArticleInfo(articleInfo.getItemId(), t);

        doUpdateAritlceInfo();
    }

    /**
     * If the response arrived first, onSuccess skipped the display because there was no activity.
     * This call stores the activity and shows the held counts.
     */
    public void updateArticleInfoOnSucceed(ArticleActivity activity) {
        this.activity = activity;
        if (commentsInfo != null) {
            doUpdateAritlceInfo();
        }
    }

    private void doUpdateAritlceInfo() {
        // Without an activity the counts stay in commentsInfo until updateArticleInfoOnSucceed
        // provides one.
        if (activity != null) {
            try {
                activity.updateArticleInfoAndDisplay(
                        commentsInfo.getBoolean("isLikedByLoginUser"),
                        commentsInfo.getLong("likeCount"),
                        commentsInfo.getLong("commentCount"),
                        commentsInfo.getLong("weiboCommentCount"));
            } catch (JSONException e) {
                // A missing or mistyped key goes to onException, which logs it because it is
                // neither an authentication nor a network error.
                onException(e);
            }
        }
    }

    public void execute(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
        execute();
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Ignored Interrupted.");
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        if (e instanceof HttpHelper.AuthenticationException) {
            userService.markUserInfoInvalid();
            Utils.reLogin(activity);
        } else if (!(e instanceof HttpHelper.NetworkErrorException)) {
            logger.e(e);
        }
    }

    @Override
    protected SafeAsyncTask.Task<String> newTask() {
        // Caching the first Task from super.newTask means every execute on this object reuses that
        // one Task instance.
        if (innerTask == null) {
            innerTask = super.newTask();
        }
        return innerTask;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        try {
            return super.cancel(mayInterruptIfRunning);
        } finally {
            // Because this runs in finally, all three fields are cleared even if cancelling
            // throws. A later updateArticleInfoOnSucceed then has nothing to display.
            this.articleInfo = null;
            this.activity = null;
            this.commentsInfo = null;
        }
    }
}
