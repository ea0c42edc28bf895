/*
 * Preloads a batch of articles in the background, and only while Wi-Fi is connected. preload hands
 * the item ids to a BatchLoadArticlesTask that runs on this service's own fixed pool. The pool is
 * exposed through getExecutor so that the ExecutorManager given to the superclass can shut it down
 * along with other services.
 */
package com.qualeto.android.model.service;

import android.util.DisplayMetrics;

import com.qualeto.android.activity.task.BatchLoadArticlesTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ArticleBatchDownloadService extends ThreadPoolService {
	private static final Logger logger = new Logger(
			ArticleBatchDownloadService.class);

	private NetworkHelper networkHelper;
	private HttpHelper httpHelper;
	private FileHelper fileHelper;
	private JacksonMapper jacksonMapper;
	private DisplayMetrics displayMetrics;
	private String articleCacheFilename;

	private ExecutorService executor;

	public ArticleBatchDownloadService(ExecutorManager executorManager,
			NetworkHelper networkHelper, HttpHelper httpHelper,
			FileHelper fileHelper, JacksonMapper jacksonMapper,
			DisplayMetrics displayMetrics, String articleCacheFilename) {
		super(executorManager);

		this.networkHelper = networkHelper;
		this.httpHelper = httpHelper;
		this.fileHelper = fileHelper;
		this.jacksonMapper = jacksonMapper;
		this.displayMetrics = displayMetrics;
		this.articleCacheFilename = articleCacheFilename;

		// Each instance owns its pool of three worker threads, so at most three batches load at
		// once.
		this.executor = Executors.newFixedThreadPool(3);
	}

	@Override
	public ExecutorService getExecutor() {
		return executor;
	}

	public void preload(List<String> itemIds) {
		// Off Wi-Fi the request is logged and dropped, not queued for later.
		if (!networkHelper.isWifiConnected()) {
			logger.w("Preload articles only available in wifi network.");
		} else {
			// Every task gets the same constructor-supplied helpers and cache filename; the
			// runnable returned by future() is what runs on the pool.
			executor.execute(new BatchLoadArticlesTask(httpHelper, fileHelper,
					jacksonMapper, displayMetrics, articleCacheFilename,
					itemIds).future());
		}
	}
}
