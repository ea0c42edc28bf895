/*
 * Routes taps from an article page's web content to other screens or to image downloading. The
 * constructor reads the cached-article filename resource and injects the download service and file
 * helper. The activity and article info must then be set through the setters before any click
 * method runs, because each one dereferences them; reset clears both again. Opening the gallery
 * rereads the article's cached HTML from disk to collect every image link and to start at the
 * tapped one.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.ArticleActivity;
import com.qualeto.android.activity.ImageGalleryActivity;
import com.qualeto.android.activity.UserListActivity;
import com.qualeto.android.activity.WebViewActivity;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.activity.domain.UserListIdType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import roboguice.RoboGuice;

/**
 * Center to handle user clicks on different web related locations
 */
public class WebLocationHandler {
    private static final Logger logger = new Logger(WebLocationHandler.class);
    @Inject
    private ImageDownloadService imageDownloadService;
    @Inject
    private FileHelper fileHelper;
    private ArticleActivity activity;
    private ArticleInfo articleInfo;
    private ArticlePage page;
    private String articleCacheFilename;

    public WebLocationHandler(Context context, ArticlePage page) {
        this.page = page;
        articleCacheFilename = context.getString(R.string.path_article_filename);
        RoboGuice.injectMembers(context, this);
    }

    /**
     * Reads the cached HTML at the path built from the filename resource and the item id, extracts
     * and unescapes its image links, and opens the gallery at the tapped URL's index; indexOf
     * gives -1 when the URL is not among them. A read failure is logged and shown as a short
     * toast, and the gallery is not opened.
     */
    public void showImageInGallery(String imgUrl) {
        String articleHtml;
        try {
            articleHtml = fileHelper.readAsString(Utils.filePath(articleCacheFilename, articleInfo.getItemId()));
        } catch (IOException e) {
            logger.e(e);
            ToastUtil.show(activity, R.string.toast_show_image_error, Toast.LENGTH_SHORT);
            return;
        }
        List<String> imgUrls = Utils.unescapeHtml(Utils.extractQualetoImageLink(articleHtml));
        ImageGalleryActivity.startFrom(activity, articleInfo, imgUrls, imgUrls.indexOf(imgUrl));
    }

    public void clickOnLink(String link) {
        WebViewActivity.startFrom(activity, link, activity.getString(R.string.source_link));
    }

    public void clickOnUsersLikeIt() {
        UserListActivity.startFrom(activity, articleInfo.getItemId(), UserListIdType.ITEM_ID);
    }

    /**
     * Submits a one-element set holding this URL under the article's item id, passing the page
     * along and null as the last argument.
     */
    public void loadImage(String imgUrl) {
        imageDownloadService.submit(articleInfo.getItemId(), new HashSet<String>(Arrays.asList(imgUrl)), page, null);
    }

    public void setActivity(ArticleActivity activity) {
        this.activity = activity;
    }

    public void setArticleInfo(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
    }

    /**
     * After this, every click method fails until both setters have been called again.
     */
    public void reset() {
        this.activity = null;
        this.articleInfo = null;
    }
}
