/*
 * Downloads the images of cached articles on a two-thread priority executor and, as each image
 * arrives, points the live page and the cached article HTML at the local file. submit records one
 * ProcessArticle per item id, holding its page, its content and the URLs still pending, then
 * queues one runnable per new URL. Each runnable removes its URL when it finishes, and the last
 * one for an item saves the content if needed and drops the entry. The map and each ProcessArticle
 * are the shared state, guarded by synchronizing on them, and clean empties the queue and pending
 * sets to abandon work.
 */
package com.qualeto.android.model.service;

import android.content.Context;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ProcessArticle;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.PriorityThreadPoolExecutor;
import com.qualeto.android.util.RunnableWithPriority;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class ImageDownloadService extends ThreadPoolService {
  private static Logger logger = new Logger(ImageDownloadService.class);
  private FileHelper fileHelper;
  private int articleWebViewWidth;
  private Context context;
  private PriorityThreadPoolExecutor<ImageDownloadRunnable> executor;
  private Map<String, ProcessArticle> itemIdToProcessArticle;
  private String articleCacheFilename;

  public ImageDownloadService(ExecutorManager executorManager, FileHelper fileHelper,
                              int articleWebViewWidth, Context context) {
    super(executorManager);
    this.fileHelper = fileHelper;
    this.articleWebViewWidth = articleWebViewWidth;
    this.context = context;
    this.executor = new PriorityThreadPoolExecutor<ImageDownloadRunnable>(2);
    this.itemIdToProcessArticle = new ConcurrentHashMap<String, ProcessArticle>(new WeakHashMap<String, ProcessArticle>());
    this.articleCacheFilename = context.getString(R.string.path_article_filename);
  }

  @Override
  public ExecutorService getExecutor() {
    return executor;
  }

  /**
   * Drops queued downloads and empties every pending-URL set. Entries are removed here only when
   * no download is running; while one runs, the map is kept so that task's finally block can still
   * find its article.
   */
  public void clean() {
    executor.getQueue().clear();
    synchronized (itemIdToProcessArticle) {
      for (Map.Entry<String, ProcessArticle> e : itemIdToProcessArticle.entrySet()) {
        e.getValue().getImageUrls().clear();
      }
    }
    if (executor.getActiveCount() == 0) {
      itemIdToProcessArticle.clear();
    }
  }

  /**
   * Merges with an existing entry for the item: only URLs not already pending are added and
   * queued, and the page is replaced if a different one is passed. With no entry, content falls
   * back to the cached article file, and a read failure drops the whole request.
   */
  public void submit(String itemId, Set<String> imageUrls, ArticlePage page, String content) {
    synchronized (itemIdToProcessArticle) {
      ProcessArticle processArticle = itemIdToProcessArticle.get(itemId);
      if (null != processArticle) {
        if (!processArticle.getPage().equals(page)) {
          processArticle.setPage(page);
        }
        // This mutates the caller's set so that it keeps only the new URLs, which are exactly the
        // ones queued below.
        imageUrls.removeAll(processArticle.getImageUrls());
        if (processArticle.getImageUrls().addAll(imageUrls)) {
          submit(itemId, imageUrls);
        }
        return;
      }
    }

    try {
      content = (null == content) ? fileHelper.readAsString(Utils.filePath(articleCacheFilename, itemId)) : content;
    } catch (IOException e) {
      logger.e("Ignore process imageUrls: " + imageUrls + " because fail to read item content for itemId: " + itemId);
      return;
    }
    itemIdToProcessArticle.put(itemId, new ProcessArticle(page, content, imageUrls));

    submit(itemId, imageUrls);
  }

  /**
   * Reserves a block of order numbers by advancing the executor's shared index by the batch size,
   * then hands them out downward: with the index at 10 and three URLs, addAndGet yields 13 and the
   * tasks get 12, 11 and 10.
   */
  private void submit(String itemId, Set<String> imageUrls) {
    int currentOrder = executor.getIndex().addAndGet(imageUrls.size());
    for (String url : imageUrls) {
      executor.execute(new ImageDownloadRunnable(itemId, url, --currentOrder));
    }
  }

  private class ImageDownloadRunnable extends RunnableWithPriority<ImageDownloadRunnable> {
    private String itemId;
    private String remoteImageUrl;
    private int order;

    public ImageDownloadRunnable(String itemId, String remoteImageUrl, int order) {
      this.itemId = itemId;
      this.remoteImageUrl = remoteImageUrl;
      this.order = order;
    }

    @Override
    public void run() {
      ProcessArticle processArticle = itemIdToProcessArticle.get(itemId);
      boolean success = false;
      // The unescaped form is used to fetch, to name the cache file and to match the page, while
      // the raw form is quoted into the content regex.
      String unescapedImageUrl = StringEscapeUtils.unescapeHtml(remoteImageUrl);
      try {
        File image = Utils.getImageCacheFile(context, unescapedImageUrl);
        // A file left by an earlier download is reused without fetching again.
        if (!image.exists()) Utils.copyURLToFile(new URL(unescapedImageUrl), image, 0, 10 * 1000);
        synchronized (processArticle) {
          processArticle.getPage().replaceImageSrc(unescapedImageUrl, image.getAbsolutePath());
          // Rewrites the image paragraph whose link href is this URL. It keeps the text up to the
          // href and from the next > up to src=", puts the local path in place of an
          // images/default.png placeholder or an http source, and closes the tag with a fixed
          // width attribute, dropping what stood between the src quote and /span>.
          processArticle.setContent(processArticle.getContent()
              .replaceAll("(<p.+?class=\"wumii-image\">.+?href=\"" + Pattern.quote(remoteImageUrl) + "\").+?(>.+?src=\")(" + Pattern.quote("images/default.png") + "|http.+?)(\").+?/span>",
              "$1$2" + image.getAbsolutePath() + "$4 width=\"" + articleWebViewWidth + "px\"/>"));
          // success reflects only this task's write; the finally block uses it to write the file
          // again when the last pending image ends without a successful write.
          success = fileHelper.tryWrite(processArticle.getContent(),
              Utils.filePath(articleCacheFilename, itemId), false);
        }
      } catch (IOException e) {
        // A failed download or write blanks the image source on the page.
        processArticle.getPage().replaceImageSrc(unescapedImageUrl, "");
        logger.e("Fail to update article content when replacing image url: " + unescapedImageUrl + " for itemId: " + itemId, e);
      } finally {
        synchronized (itemIdToProcessArticle) {
          processArticle.getImageUrls().remove(remoteImageUrl);
          // The equals check skips cleanup when the map holds a different ProcessArticle, or none,
          // for this id.
          if (processArticle.getImageUrls().size() == 0 && processArticle.equals(itemIdToProcessArticle.get(itemId))) {
            if (!success) {
              try {
                fileHelper.write(processArticle.getContent(),
                    Utils.filePath(articleCacheFilename, itemId), false);
              } catch (IOException e) {
                logger.e("Fail to update article content for itemId: " + itemId, e);
              }
            }
            itemIdToProcessArticle.remove(itemId);
            logger.i("Removed itemId: " + itemId + " from itemIdToProcessArticle, current size: " + itemIdToProcessArticle.size() + "."
                + (itemId.equals(processArticle.getPage().getItemId()) ? (" Relative title: " + processArticle.getPage().getTitle()) : ""));
          }
        }
      }
    }

    /**
     * Reverses the order: a higher order compares as smaller, so under natural ordering later
     * batches, and earlier URLs within a batch, come first.
     */
    @Override
    public int compareTo(ImageDownloadRunnable another) {
      return another.order - order;
    }
  }
}
