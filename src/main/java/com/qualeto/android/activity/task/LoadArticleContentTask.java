/*
 * Loads one article's body in the background, reading a cached copy from disk when there is one
 * and otherwise fetching it over HTTP, resizing its images to the screen width and caching the
 * result. call() packs the body with the like and comment counts, a text size and a random style
 * into a JSON string for the ArticlePage. It may also queue an image download to run once the page
 * has loaded. On success it starts the paired LoadArticleInfoTask with the same ArticleInfo, whose
 * counts reach an activity through updateAritcleInfo. cancel stops both tasks and drops the
 * ArticleInfo.
 */
package com.qualeto.android.activity.task;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.ArticleActivity;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

/**
 * 加载文章内容用异步处理类
 */
public class LoadArticleContentTask extends RoboAsyncTask<Void> {
    private static Logger logger = new Logger(LoadArticleContentTask.class);

    /**
     * Utils.filePath combines this with each article's item id to give the cache path for that
     * article's body.
     */
    @InjectResource(R.string.path_article_filename)
    private String articleCacheFilename;

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private PreferencesHelper prefHelper;

    @Inject
    private NetworkHelper networkHelper;

    @Inject
    private FileHelper fileHelper;

    @Inject
    private DisplayMetrics displayMetrics;

    /**
     * Created once in the constructor and reused, so each run overwrites the same keys in one
     * object.
     */
    private JSONObject contentInfo;
    private ArticlePage page;
    private Random random;
    private ArticleInfo articleInfo;
    /**
     * Built with the same page and started from onSuccess, so article info is only fetched after
     * the content has loaded.
     */
    private LoadArticleInfoTask loadArticleInfoTask;
    @Inject
    private ImageDownloadService imageDownloadService;
    private SafeAsyncTask.Task<Void> innerTask;

    public LoadArticleContentTask(Context context, ArticlePage page) {
        super(context);
        this.page = page;
        this.loadArticleInfoTask = new LoadArticleInfoTask(context, page);
        contentInfo = new JSONObject();
        this.random = new Random();
    }

    /**
     * Presets the ArticleInfo so the no-argument execute() can be used instead of
     * execute(ArticleInfo).
     */
    LoadArticleContentTask(Context context, ArticlePage page,
            ArticleInfo articleInfo) {
        this(context, page);
        this.articleInfo = articleInfo;
    }

    @Override
    public Void call() throws Exception {
        // cancel() clears the field while this may still run.
        ArticleInfo articleInfo = this.articleInfo;
        String content = null;
        try {
            // A missing cache file is only logged and leaves content null, which falls through to
            // the network fetch. Any other read error propagates to onException.
            content = fileHelper.readAsString(Utils.filePath(articleCacheFilename, articleInfo.getItemId()));
        } catch (FileNotFoundException e) {
            logger.d("Article of itemId: " + articleInfo.getItemId() + " hasn't been cached.");
        }
        if (content == null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", articleInfo.getItemId());
            content = httpHelper.getAsString("reader/article/v3",
                    params);
            if (content != null) {
                // Images are resized before writing, so the cached copy is already adjusted and
                // later cache reads skip the conversion. A null download is not cached.
                content = Utils.convertImageSize(content, displayMetrics.widthPixels);
                fileHelper.write(content, Utils.filePath(articleCacheFilename, articleInfo.getItemId()), false);
            }
        }
        // The stored preference is in sp, with the integer resource as its default, and
        // applyDimension converts it to pixels. For example, 16 sp with a scaled density of 2
        // gives 32 px.
        float textSize = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        prefHelper.get(Float.class, R.id.article_text_size,
                                Float.valueOf(context.getResources().getInteger(
                                        R.integer.default_text_size))),
                        displayMetrics);
        contentInfo.put("likeCount", articleInfo.getNumUsersLikeIt());
        contentInfo.put("commentCount", articleInfo.getNumUsersCommentIt());
        contentInfo.put("weiboCommentCount",
                articleInfo.getNumWeiboCommentIt());
        contentInfo.put("isLikedByLoginUser",
                articleInfo.isLikedByLoginUser());
        contentInfo.put("content", content);
        contentInfo.put("textSize", textSize);
        // nextInt(3) picks style 0, 1 or 2 on Wi-Fi; otherwise nextInt(2) picks only 0 or 1.
        contentInfo.put("style", random.nextInt(networkHelper
                .isWifiConnected() ? 3 : 2));
        page.setContent(articleInfo.getItemId(),
                contentInfo.toString());
        // Images are queued only when Utils.shouldAutoLoadImage allows it for the current
        // preferences and network.
        if (Utils.shouldAutoLoadImage(prefHelper, networkHelper)) {
            processImage(articleInfo.getItemId(), content);
        }
        return null;
    }

    /**
     * The job waits until the page has loaded this item, then submits only the image links that
     * are still unprocessed, and submits nothing when there are none.
     */
    void processImage(final String itemId, final String content) {
        page.addJob(new ArticlePage.AfterLoadedJob(itemId) {

            @Override
            protected void work() {
                Set<String> unprocessedImageUrls = Utils
                        .extractUnprocessedImageLink(content);
                if (!unprocessedImageUrls.isEmpty())
                    imageDownloadService.submit(itemId, unprocessedImageUrls,
                            page, content);
            }
        });
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        // Reads the field, which cancel sets to null, so the info task gets whatever ArticleInfo
        // is current at this point.
        loadArticleInfoTask.execute(articleInfo);
    }

    /**
     * The info task shows the counts at once if they have already arrived, and otherwise keeps the
     * activity until they do.
     */
    public void updateAritcleInfo(ArticleActivity activity) {
        loadArticleInfoTask.updateArticleInfoOnSucceed(activity);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // Any failure in call, whether reading, downloading, writing the cache or building the
        // JSON, ends up on the page's error view.
        logger.e(e);
        page.showError();
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Ignored Interrupted.");
    }

    public void execute(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
        execute();
    }

    @Override
    protected SafeAsyncTask.Task<Void> newTask() {
        // Caching the first Task from super.newTask means every execute on this object reuses that
        // one Task instance.
        if (innerTask == null) {
            innerTask = super.newTask();
        }
        return innerTask;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The info task is cancelled first. An UnsupportedOperationException from it is ignored so
        // that this task's own cancel still runs.
        try {
            try {
                loadArticleInfoTask
                        .cancel(mayInterruptIfRunning);
            } catch (UnsupportedOperationException e) {
            }
            return super.cancel(mayInterruptIfRunning);
        } finally {
            // This runs in finally, so the ArticleInfo is cleared even if cancelling throws. call
            // keeps its own local copy.
            articleInfo = null;
        }
    }
}
