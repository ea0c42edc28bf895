package com.qualeto.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.ArticleActivity;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.activity.task.LoadArticleContentTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlePage extends RelativeLayout {

	private RelativeLayout message;
	private LinearLayout progressBar;
	private TextView error;
	private PageWebView webView;

	/**
	 * The three JsJob objects are reused: each call overwrites item id and parameter, so a queued
	 * job runs with the latest values, and two calls before loading put the same job in the queue
	 * twice.
	 */
	private JsJob setContentJob;
	private JsJob setArticleInfoJob;
	private JsJob updateCommentsCountJob;

	/**
	 * Holds jobs added before the page finished loading; onPageFinished drains it.
	 */
	private ConcurrentLinkedQueue<AfterLoadedJob> waitingJobs;

	/**
	 * volatile so a thread calling addJob sees the flag that onPageFinished sets on the UI thread.
	 */
	private volatile boolean loadFinished;

	private String itemId;
	private String title;

	private LoadArticleContentTask loadTask;

	private WebLocationHandler webLocationHandler;

	private Handler handler;

	public ArticlePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onFinishInflate() {
		super.onFinishInflate();

		message = (RelativeLayout) findViewById(R.id.message);
		progressBar = (LinearLayout) findViewById(R.id.progress_bar);
		error = (TextView) findViewById(R.id.error);
		webView = (PageWebView) findViewById(R.id.web_view);

		// This turns cookies off for the process-wide CookieManager, not only for this view.
		CookieManager.getInstance().setAcceptCookie(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		webLocationHandler = new WebLocationHandler(getContext(), this);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// The flag is set before draining, so jobs added meanwhile either take the direct
				// path or are caught by the recheck in addJob.
				loadFinished = true;
				while (true) {
					AfterLoadedJob job = waitingJobs.poll();
					if (job == null) {
						break;
					}
					// Queued jobs for another item are thrown away, not put back.
					if (job.itemId.equals(itemId)) {
						job.work();
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result;
				// Everything after the prefix is the payload, JSON like
				// {"action":"loadImage","args":{"url":...}}; URLs without the prefix give an empty
				// string and get default handling.
				String info = StringUtils.substringAfter(url,
						"qualeto://hybrid?info=");
				if (info.length() == 0) {
					result = super.shouldOverrideUrlLoading(view, url);
				} else {
					try {
						info = URLDecoder.decode(info, "UTF-8");

						JSONObject object = new JSONObject(info);
						String action = object.getString("action");
						// args must be present even for actions that ignore it, otherwise
						// getJSONObject throws and the error surfaces as a RuntimeException.
						JSONObject args = object.getJSONObject("args");
						if ("setContentFinish".equals(action)) {
							// setContentFinish scrolls the page to the top and hides the message
							// layout.
							webView.scrollTo(0, 0);
							message.setVisibility(GONE);
						} else if ("showImageInGallery".equals(action)) {
							webLocationHandler.showImageInGallery(args
									.getString("url"));
						} else if ("clickOnLink".equals(action)) {
							webLocationHandler.clickOnLink(args
									.getString("url"));
						} else if ("loadImage".equals(action)) {
							webLocationHandler.loadImage(args.getString("url"));
						} else if ("clickOnUsersLikeIt".equals(action)) {
							webLocationHandler.clickOnUsersLikeIt();
						} else {
							// Unknown actions throw out of the WebView callback.
							throw new IllegalArgumentException(
									"Can not handle action: " + action);
						}
						result = true;
					} catch (JSONException e) {
						throw new RuntimeException(e);
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException(e);
					}
				}

				return result;
			}
		});

		waitingJobs = new ConcurrentLinkedQueue<AfterLoadedJob>();

		handler = new Handler();

		setContentJob = new JsJob("setContent");
		setArticleInfoJob = new JsJob("setArticleInfo");
		updateCommentsCountJob = new JsJob("updateCommentsCount");

		// 创建加载ArticleTask
		webView.loadUrl("file:///android_asset/article.html");
		// The task holds this page and is started by load.
		loadTask = new LoadArticleContentTask(getContext(), this);
	}

	public String getItemId() {
		return itemId;
	}

	public String getTitle() {
		return title;
	}

	public PageWebView getWebView() {
		return webView;
	}

	/**
	 * Content is pasted into the JavaScript call unescaped, so it must already be a valid
	 * JavaScript expression, such as a quoted string.
	 */
	public void setContent(String itemId, String content) {
		setContentJob.setItemId(itemId);
		setContentJob.setParam(content);
		addJob(setContentJob);
	}

	public void setArticleInfo(String itemId, String articleInfo) {
		setArticleInfoJob.setItemId(itemId);
		setArticleInfoJob.setParam(articleInfo);
		addJob(setArticleInfoJob);
	}

	public void updateCommentsCount(String itemId, String commentCount) {
		updateCommentsCountJob.setItemId(itemId);
		updateCommentsCountJob.setParam(commentCount);
		addJob(updateCommentsCountJob);
	}

	public void replaceImageSrc(final String remoteImageUrl,
			final String localImageName) {
		// Posting runs the call on the handler's thread, created in onFinishInflate; both
		// arguments are escaped because they sit inside single quotes, and a null itemId skips
		// pages destroyed before the post runs.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (itemId != null)
					webView.loadUrl("javascript:replaceImageSrc('"
							+ StringEscapeUtils.escapeJavaScript(remoteImageUrl)
							+ "', '"
							+ StringEscapeUtils
									.escapeJavaScript(localImageName) + "')");
			}
		});
	}

	public void updateLikeState(boolean like) {
		// Unlike replaceImageSrc, this and updateFontSize call the WebView directly and do not
		// wait for the page to load.
		webView.loadUrl("javascript:updateLikeState(" + like + ")");
	}

	public void updateFontSize(float fontSize) {
		webView.loadUrl("javascript:setFontSize(" + fontSize + ")");
	}

	public void showError() {
		progressBar.setVisibility(View.GONE);
		error.setVisibility(View.VISIBLE);
	}

	public void load(ArticleInfo articleInfo) {
		// itemId is set before execute so that jobs made for this article match it.
		itemId = articleInfo.getItemId();
		title = articleInfo.getTitle();
		webLocationHandler.setArticleInfo(articleInfo);
		loadTask.execute(articleInfo);
	}

	public void setActivity(ArticleActivity activity) {
		webLocationHandler.setActivity(activity);
		loadTask.updateAritcleInfo(activity);
	}

	public void addJob(final AfterLoadedJob job) {
		/*
		 * Once the page has loaded, the job runs on the UI thread; before that
		 * it is queued and run from onPageFinished. Jobs for an item other than
		 * the current one are skipped.
		 */
		if (loadFinished) {
			// The item id is compared when the Runnable runs, so a page reloaded or destroyed in
			// between skips the job.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (job.itemId.equals(itemId)) {
						job.work();
					}
				}
			});
		} else {
			waitingJobs.add(job);
			// onPageFinished may have drained the queue between the check and the add; whichever
			// of the two takes the job out runs it.
			if (loadFinished && waitingJobs.remove(job)) {
				addJob(job);
			}
		}
	}

	public void destroy() {
		// With itemId null, job.itemId.equals(itemId) is false, so every pending or queued job is
		// skipped.
		itemId = null;
		webLocationHandler.reset();
		webView.setReachBottomListener(null);
		try {
			// An UnsupportedOperationException from cancel is ignored so that the WebView is still
			// destroyed and removed.
			loadTask.cancel(true);
		} catch (UnsupportedOperationException e) {
		}
		webView.destroy();
		removeView(webView);
	}

	private class JsJob extends AfterLoadedJob {

		private String methodName;
		private String param;
		private StringBuilder builder;

		private JsJob(String methodName) {
			this.methodName = methodName;
			builder = new StringBuilder();
		}

		@Override
		protected void work() {
			// The builder is reused, so it is cleared first; method setContent with param "x"
			// yields javascript:setContent("x").
			builder.setLength(0);
			builder.append("javascript:");
			builder.append(methodName);
			builder.append("(");
			builder.append(param);
			builder.append(")");
			webView.loadUrl(builder.toString());
		}

		public void setParam(String param) {
			this.param = param;
		}
	}

	/**
	 * Base for work that needs the loaded page; the item id ties a job to one article so that it
	 * is skipped once the page shows another.
	 */
	public static abstract class AfterLoadedJob {
		private String itemId;

		private AfterLoadedJob() {
		}

		public AfterLoadedJob(String itemId) {
			this.itemId = itemId;
		}

		protected void setItemId(String itemId) {
			this.itemId = itemId;
		}

		protected abstract void work();
	}
}
