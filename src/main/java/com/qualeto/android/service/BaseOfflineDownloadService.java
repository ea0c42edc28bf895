/*
 * Runs a background download of queued items for offline reading, started by an intent or by a
 * message from a bound client. Each start fills the queue and a progress map, then one thread
 * works the queue from the front. For each item it pages through a reader module with the
 * subclass's request hooks, saves it, loads thumbnails and article bodies, and can also load
 * content images on a three-thread priority pool. Progress for each item is summed on a 0–100
 * scale, averaged into a total, and sent to the client's reply Messenger and to a foreground
 * notification. The service stops itself when the queue empties with no client bound, or when the
 * client unbinds while no run is going.
 */
package com.qualeto.android.service;

import static com.qualeto.android.util.Utils.copyURLToFile;
import static com.qualeto.android.util.Utils.createIntent;
import static com.qualeto.android.util.Utils.extractUnprocessedImageLink;
import static com.qualeto.android.util.Utils.filePath;
import static com.qualeto.android.util.Utils.getPercentage;
import static com.qualeto.android.util.Utils.isComplete;
import static com.qualeto.android.util.Utils.shutdownGracefully;
import static com.qualeto.android.util.Utils.transformList;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.BaseOfflineDownloadSettingActivity;
import com.qualeto.android.activity.domain.OfflineDownloadMode;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.activity.task.BatchLoadArticlesTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.PriorityThreadPoolExecutor;
import com.qualeto.android.util.RunnableWithPriority;
import com.qualeto.android.util.Utils;
import com.qualeto.android.util.Utils.Transformer;
import com.qualeto.model.domain.mobile.MobileItemInfo;
import com.qualeto.model.domain.mobile.MobileReaderModule;
import com.qualeto.model.service.JacksonMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

import roboguice.service.RoboService;

/**
 * Subclasses supply how a page is requested, how the next-page marker is passed on, and how a
 * loaded module is saved; the download flow itself is fixed here.
 */
public abstract class BaseOfflineDownloadService extends RoboService {
	private static final Logger logger = new Logger(BaseOfflineDownloadService.class);
	@Inject
	protected FileHelper fileHelper;
	@Inject
	protected HttpHelper httpHelper;
	@Inject
	protected JacksonMapper jacksonMapper;
	@Inject
	private BaseUserService userService;
	@Inject
	private PreferencesHelper prefHelper;
	@Inject
	private DisplayMetrics displayMetrics;
	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private PowerManager powerManager;
	@Inject
	private WifiManager wifiManager;

	/**
	 * Volatile because it is written on the main thread in onStartCommand and read by the download
	 * thread.
	 */
	private volatile boolean downloadImages;
	private BatchLoadArticlesTask batchLoadArticlesTask;
	private Messenger messenger;
	private String articleCacheFilename;
	private Notification notification;
	private Thread downloadThread;
	private OfflineDownloadRunnable downloadRunnable;
	/**
	 * Holds each queued item still tracked, with its progress from 0 to 100; cancelled and
	 * unfinished items are removed, so they drop out of the total and their later progress updates
	 * are ignored.
	 */
	private Map<ProcessItem, Float> processItemToProgress;
	/**
	 * Last whole percentage shown in the notification, used to limit how often it is updated.
	 */
	private int lastTotalPercentage;
	/**
	 * The head element is the item being downloaded; the download thread removes it when that item
	 * is done.
	 */
	private List<ProcessItem> processItems;
	private List<ProcessItem> canceledProcessItems;
	private List<ProcessItem> unfinishedProcessItems;
	/**
	 * Image tasks from every run share this pool; they are ordered by their submission index.
	 */
	private PriorityThreadPoolExecutor<ImageDownloadRunnable> executor;
	/**
	 * Lets authentication be retried only when the login state changes from logged out to logged
	 * in.
	 */
	private boolean prevIsLoggedIn;

	@Override
	public void onCreate() {
		super.onCreate();

		logger.i("Start OfflineDownloadService");
		userService.checkAuthentication();
		prevIsLoggedIn = userService.isLoggedIn();

		articleCacheFilename = getString(R.string.path_article_filename);

		batchLoadArticlesTask = new BatchLoadArticlesTask(httpHelper, fileHelper, jacksonMapper, displayMetrics, articleCacheFilename);

		// These collections are touched from the binder handler, the download thread and pool
		// threads, hence the concurrent and synchronized types.
		processItemToProgress = new ConcurrentHashMap<ProcessItem, Float>();
		canceledProcessItems = Collections.synchronizedList(new ArrayList<ProcessItem>());
		unfinishedProcessItems = Collections.synchronizedList(new ArrayList<ProcessItem>());

		notification = new Notification();
		Intent notifyIntent = createIntent(this, R.string.uri_offline_download_component, null);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Tapping the notification brings back the offline download screen, reusing an open
		// instance rather than stacking a new one.
		notification.contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_offline_download);

		executor = new PriorityThreadPoolExecutor<ImageDownloadRunnable>(3);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a total already at complete starts nothing; an intent that arrives
		// during a run only refreshes downloadImages and leaves the queue alone.
		if (!isComplete(totlePercentage()) && intent != null) {
			downloadImages = OfflineDownloadMode.DOWNLOAD_ALL == prefHelper.get(OfflineDownloadMode.class, BaseOfflineDownloadSettingActivity.DOWNLOAD_MODE, OfflineDownloadMode.DOWNLOAD_ALL);
			Bundle bundle = intent.getExtras();
			if (downloadRunnable == null || !downloadRunnable.isProcessing()) {
				setTags(bundle);
				startDownload(bundle);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IBinder onBind(Intent intent) {
		// Handler created here runs client messages on the thread that called onBind.
		return new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int action = msg.what;
				if (action == R.id.offline_download_msg_register_client) {
					messenger = msg.replyTo;
					// A newly registered client gets the full queue state, so a returning screen
					// can redraw itself.
					if (downloadRunnable != null) {
						Message message = Message.obtain(null, R.id.offline_download_msg_sync);
						Bundle bundle = new Bundle();
						bundle.putParcelableArrayList("processItems", new ArrayList<ProcessItem>(processItems));
						bundle.putParcelableArrayList("canceledProcessItems", new ArrayList<ProcessItem>(canceledProcessItems));
						bundle.putParcelableArrayList("unfinishedProcessItems", new ArrayList<ProcessItem>(unfinishedProcessItems));
						bundle.putFloat("totle", totlePercentage());
						message.setData(bundle);
						sendMsg(message);
					}
				} else if (action == R.id.offline_download_msg_unregister_client) {
					messenger = null;
					// While a run is going the service stays alive; that run stops the service at
					// its end because messenger is now null.
					if (downloadRunnable == null || !downloadRunnable.isProcessing()) {
						stopService();
					}
				} else if (action == R.id.offline_download_msg_cancel_subscription) {
					Bundle bundle = msg.getData();
					bundle.setClassLoader(getClassLoader());
					ProcessItem processItem = bundle.getParcelable("processItem");
					// Read before the removal so the code can tell whether the cancelled item is
					// the one downloading; the queue must be non-empty here or get(0) throws.
					ProcessItem downloadingItem = processItems.get(0);

					processItems.remove(processItem);

					// Cancelling the active item stops that run and starts a fresh one on the rest
					// of the queue, with hideTicker suppressing the start ticker.
					if (downloadingItem.equals(processItem)) {
						stopDownload();
						bundle.putBoolean("hideTicker", true);
						startDownload(bundle);
					}

					// Dropping the item from the map takes it out of the total and makes
					// sendProgress ignore any late updates for it.
					processItemToProgress.remove(processItem);
					canceledProcessItems.add(processItem);
					Message message = Message.obtain(null, R.id.offline_download_msg_update_progress);
					Bundle b = new Bundle();
					b.putFloat("totle", totlePercentage());
					message.setData(b);
					sendMsg(message);
					updateNotification();
				} else if (action == R.id.offline_download_msg_stop_downloading) {
					// Removes the notification but keeps the service running.
					stopDownload();
					stopForeground(true);
				} else if (action == R.id.offline_download_msg_start_to_download) {
					// A run still going (a timed one the client did not know of) stops first, so
					// only one thread works the new queue.
					stopDownload();
					Bundle bundle = msg.getData();
					bundle.setClassLoader(getClassLoader());
					setTags(bundle);
					startDownload(bundle);
				} else {
					super.handleMessage(msg);
				}
			}
		}).getBinder();
	}

	private void setTags(Bundle bundle) {
		// The bundle must carry "processItems"; every item starts at 0 so the total starts at 0.
		processItems = Collections.synchronizedList(bundle.<ProcessItem> getParcelableArrayList("processItems"));
		processItemToProgress.clear();
		for (ProcessItem item : processItems) {
			processItemToProgress.put(item, 0f);
		}
		canceledProcessItems.clear();
		unfinishedProcessItems.clear();
		// Reset so that the next notification update always goes through.
		lastTotalPercentage = 0;
	}

	private void stopDownload() {
		// Only flags the run and interrupts its thread; the loops and image tasks check
		// isProcessing and return, and setProcessing(false) releases the locks.
		if (downloadRunnable != null && downloadRunnable.isProcessing()) {
			downloadRunnable.setProcessing(false);
			downloadThread.interrupt();
		}
	}

	private void startDownload(Bundle bundle) {
		// An empty queue starts no thread and posts no notification.
		if (!processItems.isEmpty()) {
			if (bundle.getBoolean("timingDownload")) {
				sendMsg(Message.obtain(null, R.id.offline_download_msg_start_timing_download));
			}
			boolean isLoggedIn = bundle.getBoolean("isLoggedIn");
			if (!prevIsLoggedIn && isLoggedIn) {
				prevIsLoggedIn = isLoggedIn;
				userService.tryAuthenticate();
			}
			int icResId = bundle.getInt("icResId");
			// Zero means no icon was passed, so the previous icon stays.
			if (icResId != 0) {
				notification.icon = icResId;
				notification.contentView.setImageViewResource(R.id.status_icon, icResId);
			}

			if (!bundle.getBoolean("hideTicker")) {
				notification.tickerText = getText(R.string.offline_download_begin);
			}
			// The total is 0 at this point, so this call always reaches startForeground.
			updateNotification();
			downloadRunnable = new OfflineDownloadRunnable();
			downloadThread = new Thread(downloadRunnable);
			downloadThread.start();
		}
	}

	/**
	 * Shared by every image task of one article: each task rewrites content while holding this
	 * object's lock, and downloadRemains counts the tasks still open, so the last one to finish
	 * writes the file.
	 */
	private final class ArticleContentInfo {
		private String content;
		private AtomicInteger downloadRemains;

		ArticleContentInfo(String content, int imagesRemain) {
			this.content = content;
			this.downloadRemains = new AtomicInteger(imagesRemain);
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public AtomicInteger getDownloadRemains() {
			return downloadRemains;
		}
	}

	private class OfflineDownloadRunnable implements Runnable {
		/** Each run waits for its own image tasks, so a stopped run never clears a newer one's. */
		private final List<Future<?>> imageDownloadFutures = new ArrayList<Future<?>>();
		/**
		 * Last whole progress reported; starting at -1 makes the first sendProgress(0) report,
		 * since 0 - (-1) = 1 is not below 0.99.
		 */
		private int lastItemProgress;
		private float curItemProgress;
		private volatile boolean processing;
		/**
		 * The locks are held only when the run starts while on Wi-Fi.
		 */
		private WakeLock wakeLock;
		private WifiLock wifiLock;

		@Override
		public void run() {
			setProcessing(true);

			work();
		}

		private void work() {
			// Handles the queue head; the finally block moves on to the next item by calling work
			// again.
			final ProcessItem processItem = processItems.get(0);
			try {
				lastItemProgress = -1;
				curItemProgress = 0;
				sendProgress(processItem, 0f);

				// 文字部分占9%
				int perModuleUnit = 100 * 3 / 100;

				int totalDownloadPage = 3;
				int remainDownloadPage = totalDownloadPage;

				MobileReaderModule mobileReaderModule = new MobileReaderModule();
				Map<String, Object> reqParams = createReqParams(processItem);

				// Every attempt counts, even a failed one; after a failure reqParams is unchanged,
				// so the next attempt asks for the same page again. The loop ends after three
				// attempts or when the module has no next page.
				while (true) {
					try {
						MobileReaderModule loadedModule = httpGet(reqParams, processItem);
						mobileReaderModule.append(loadedModule);
						reqParams.put(nextPageMarkParam(processItem), loadedModule.getNextPageMark());
					} catch (IOException e) {
						logger.e("Fail to load reader module for channelId: " + processItem.getChannelId(), e);
					} finally {
						remainDownloadPage--;
						sendProgress(processItem, perModuleUnit);
					}
					if (remainDownloadPage <= 0 || !mobileReaderModule.hasNext()) {
						break;
					}
				}

				// 把没有下载到的文字部分进度补上
				sendProgress(processItem, remainDownloadPage * perModuleUnit);

				// 已完成9%
				int remainProcess = 100 - 9;

				// The finally block still runs, and with the run still processing it removes this
				// item and goes on to the next one.
				if (mobileReaderModule.getItemInfos().isEmpty()) {
					sendUnfinished(processItem);
					return;
				}

				try {
					save(mobileReaderModule, processItem);
				} catch (IOException e) {
					logger.e("Fail to save reader module for channelId: " + processItem.getChannelId(), e);
					sendUnfinished(processItem);
					return;
				}

				// 图文本图片部分占总进度的20%
				float itemImagesUnit = 20.0f / mobileReaderModule.getItemInfos().size();

				for (int i = 0; i < mobileReaderModule.getItemInfos().size(); i++) {
					if (!isProcessing()) {
						return;
					}
					final MobileItemInfo itemInfo = mobileReaderModule.getItemInfos().get(i);
					List<String> itemThumbnailUrls = itemInfo.getThumbnailUrls();
					int itemThumbnailCount;
					// Image-gallery positions take three thumbnails; other items take their first
					// thumbnail if they have one.
					if (mobileReaderModule.getViewPositionToType().get(i) == MobileReaderModule.TYPE_ARTICLE_IMGAES_ITEM) {
						itemThumbnailCount = 3;
					} else {
						if (itemThumbnailUrls.size() > 0) {
							itemThumbnailCount = 1;
						} else {
							itemThumbnailCount = 0;
						}
					}
					if (itemThumbnailCount != 0) {
						final float itemThumbnailUnit = itemImagesUnit / itemThumbnailCount;
						for (int j = 0; j < itemThumbnailCount; j++) {
							if (!isProcessing()) {
								return;
							}
							final String url = itemThumbnailUrls.get(j);
							// The order value is the list's size at submission, so tasks submitted
							// earlier sort first in the pool.
							imageDownloadFutures.add(executor.submit(new ImageDownloadRunnable(imageDownloadFutures.size()) {
								@Override
								public void run() {
									if (!isProcessing()) {
										return;
									}
									try {
										downloadImage(url);
									} catch (IOException e) {
										logger.e("Fail to download item image: " + url + " for itemId: " + itemInfo.getItem().getId(), e);
									} finally {
										sendProgress(processItem, itemThumbnailUnit);
									}
								}
							}));
						}
					} else {
						sendProgress(processItem, itemImagesUnit);
					}
				}

				// Leaves 71 percent for article text and content images.
				remainProcess -= 20;

				List<String> itemIds = transformList(mobileReaderModule.getItemInfos(), new Transformer<MobileItemInfo, String>() {
					@Override
					public String transform(MobileItemInfo input) {
						return input.getItem().getId();
					}
				});

				// 图文本部分占总进度的8%
				try {
					// The batch task writes each article's HTML under articleCacheFilename, and
					// the image step below reads those files back.
					batchLoadArticlesTask.setItemIds(itemIds);
					batchLoadArticlesTask.call();
				} catch (Exception e) {
					logger.e("Fail to load article content for itemIds: " + itemIds, e);
					sendUnfinished(processItem);
					return;
				}

				// With images, text counts 8 and the other 63 is split per article: 9 articles
				// give 7 each, and an article with 2 images gives 3.5 per image. Without images,
				// all 71 is credited at once.
				if (downloadImages) {
					sendProgress(processItem, 8f);
					remainProcess -= 8;
					float contentImagesUnit = (remainProcess * 1.0f) / itemIds.size();

					for (final String itemId : itemIds) {
						if (!isProcessing()) {
							return;
						}
						String htmlContent;
						try {
							htmlContent = fileHelper.readAsString(filePath(articleCacheFilename, itemId));
						} catch (IOException e) {
							logger.e("Can not find content for itemId: " + itemId, e);
							sendProgress(processItem, contentImagesUnit);
							continue;
						}
						Set<String> contentImageUrls = extractUnprocessedImageLink(htmlContent);
						if (contentImageUrls.isEmpty()) {
							sendProgress(processItem, contentImagesUnit);
						} else {
							final ArticleContentInfo contentInfo = new ArticleContentInfo(htmlContent, contentImageUrls.size());
							final float contentImageUnit = contentImagesUnit / contentImageUrls.size();
							for (final String imageUrl : contentImageUrls) {
								if (!isProcessing()) {
									// Writes what has been rewritten so far, so image paths
									// already replaced are kept.
									saveContent(itemId, contentInfo.getContent());
									return;
								}
								final String unescapedImageUrl = StringEscapeUtils.unescapeHtml(imageUrl);
								imageDownloadFutures.add(executor.submit(new ImageDownloadRunnable(imageDownloadFutures.size()) {
									@Override
									public void run() {
										try {
											if (!isProcessing()) {
												return;
											}
											File imageFile = downloadImage(unescapedImageUrl);
											synchronized (contentInfo) {
												// Keeps the paragraph opening up to the link and the
												// src attribute, replaces the src value (the default
												// placeholder or an http URL) with the cached file
												// path, then ends the tag with the screen width,
												// dropping the rest up to the closing span.
												contentInfo.setContent(contentInfo.getContent().
														replaceAll("(<p.+?class=\"wumii-image\">.+?href=\"" + Pattern.quote(imageUrl) + "\").+?(>.+?src=\")(" + Pattern.quote("images/default.png") + "|http.+?)(\").+?/span>",
																"$1$2" + imageFile.getAbsolutePath() + "$4 width=\"" + displayMetrics.widthPixels + "px\"/>"));
											}
										} catch (IOException e) {
											logger.e("Fail to download content image: " + unescapedImageUrl + " for itemId: " + itemId, e);
										} finally {
											// The last task for the article writes the file,
											// whether or not its own download worked.
											if (contentInfo.getDownloadRemains().decrementAndGet() == 0) {
												saveContent(itemId, contentInfo.getContent());
											}
											sendProgress(processItem, contentImageUnit);
										}
									}
								}));
							}
						}
					}
				} else {
					sendProgress(processItem, remainProcess);
				}
			} finally {
				// Waits for every image task of this run, even after a stop, so none of them is
				// still running when the queue moves on; an interrupted wait is logged and the
				// next future is awaited.
				try {
					for (int i = 0; i < imageDownloadFutures.size(); i++) {
						Future<?> f = imageDownloadFutures.get(i);
						try {
							f.get();
						} catch (InterruptedException e) {
							logger.e("Interrupted while waiting for image download tasks completed.", e);
						} catch (ExecutionException e) {
							logger.e("Errro while waiting for image download tasks completed.", e);
						}
					}
				} finally {
					imageDownloadFutures.clear();
				}
				// A stopped run leaves the queue alone, since any newer run now owns it.
				if (!isProcessing()) {
					logger.i("Stopped one of offline download threads.");
					return;
				}

				processItems.remove(0);

				if (processItems.size() > 0) {
					// Recursive, so each further item adds a stack frame.
					work();
				} else {
					setProcessing(false);
					// With no client bound (it left, or the run was timed) nothing else stops it.
					if (messenger == null) {
						stopService();
					}
				}
			}
		}

		private void saveContent(String itemId, final String html) {
			try {
				fileHelper.write(html, Utils.filePath(articleCacheFilename, itemId), false);
			} catch (IOException e) {
				logger.e("Update content error. itemId: " + itemId, e);
			}
		}

		/**
		 * Synchronized with sendProgress, so image tasks still pending can't put the item back.
		 */
		private synchronized void sendUnfinished(ProcessItem processItem) {
			// A stopped run reports nothing.
			if (isProcessing()) {
				processItemToProgress.remove(processItem);
				unfinishedProcessItems.add(processItem);
				Message message = Message.obtain(null, R.id.offline_download_msg_unfinished);
				Bundle bundle = new Bundle();
				bundle.putParcelable("processItem", processItem);
				bundle.putFloat("totle", totlePercentage());
				message.setData(bundle);
				sendMsg(message);
				updateNotification();
			}
		}

		/**
		 * Synchronized because pool threads and the download thread all add to curItemProgress.
		 */
		private synchronized void sendProgress(ProcessItem processItem, float progress) {
			curItemProgress += progress;
			// Messages are sent only when progress has risen by about a whole percent since the
			// last report, or when the item is complete, to limit traffic to the client; an item
			// cancelled or marked unfinished is no longer tracked and stays out.
			if (isProcessing() && processItemToProgress.containsKey(processItem) && (isComplete(curItemProgress) || !(curItemProgress - lastItemProgress < 0.99))) {
				// For example, at 2.6 this stores 3, and the next report needs at least 3.99
				// unless the item completes.
				lastItemProgress = Math.round(curItemProgress);
				processItemToProgress.put(processItem, curItemProgress);
				Message message = Message.obtain(null, R.id.offline_download_msg_update_progress);
				Bundle bundle = new Bundle();
				bundle.putParcelable("processItem", processItem);
				bundle.putFloat("progress", curItemProgress);
				bundle.putFloat("totle", totlePercentage());
				message.setData(bundle);
				sendMsg(message);
				updateNotification();
			}
		}

		public boolean isProcessing() {
			return processing;
		}

		public void setProcessing(boolean processing) {
			this.processing = processing;
			// Each start while on Wi-Fi creates and acquires fresh locks; every other call
			// releases only those still held.
			if (processing && networkHelper.isWifiConnected()) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPUOnly");
				wakeLock.acquire();
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLock");
				wifiLock.acquire();
			} else {
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}
	}

	private void updateNotification() {
		float totlePercentage = totlePercentage();
		int totle = getPercentage(totlePercentage);
		// The first call and completion always pass; otherwise the total must have risen by a
		// whole percent.
		if (totle == 0 || isComplete(totlePercentage) || totle - lastTotalPercentage >= 1) {
			lastTotalPercentage = totle;
			notification.contentView.setTextViewText(R.id.status_text, isComplete(totlePercentage) ? getString(R.string.offline_download_finished) : getString(R.string.offline_downloading, totle));
			notification.contentView.setProgressBar(R.id.status_progress, 100, totle, false);
			if (isComplete(totlePercentage)) {
				notification.tickerText = getText(R.string.offline_download_finished);
			}
			startForeground(R.id.notify_offline_download, notification);
			// Cleared after posting so the ticker text shows only once.
			notification.tickerText = null;
		}
	}

	private void stopService() {
		stopSelf();
		stopForeground(true);
		// Shuts the shared pool down, so it takes no more image tasks after this.
		shutdownGracefully(executor, getClass().getSimpleName());
		logger.i("Stop OfflineDownloadService");
	}

	private float totlePercentage() {
		float f = 0f;
		if (processItemToProgress.size() != 0) {
			for (Entry<ProcessItem, Float> e : processItemToProgress.entrySet()) {
				f += e.getValue();
			}
			// Average of the tracked items: items at 100 and 50 give 150 / 200 * 100 = 75. An
			// empty map gives 0.
			f = f / (processItemToProgress.size() * 100) * 100;
		}
		return f;
	}

	private void sendMsg(Message message) {
		if (messenger != null) {
			try {
				messenger.send(message);
			} catch (RemoteException e) {
				logger.w(e);
				// A failed send drops the client, so later messages are skipped until a client
				// registers again.
				messenger = null;
			}
		}
	}

	/**
	 * The returned map must be mutable, because the next-page marker is put into it after every
	 * page.
	 */
	protected abstract Map<String, Object> createReqParams(ProcessItem processItem);

	/**
	 * Key under which each page's next-page marker is passed to the following request.
	 */
	protected abstract String nextPageMarkParam(ProcessItem processItem);

	protected abstract void save(MobileReaderModule mobileReaderModule, ProcessItem processItem) throws IOException;

	/**
	 * Loads one page; a failure counts as a used attempt in work.
	 */
	protected abstract MobileReaderModule httpGet(Map<String, Object> reqParams, ProcessItem processItem) throws IOException;

	private abstract class ImageDownloadRunnable extends RunnableWithPriority<ImageDownloadRunnable> {
		private int order;

		public ImageDownloadRunnable(int order) {
			super();
			this.order = order;
		}

		protected File downloadImage(String url) throws IOException {
			// The cache file is chosen by URL, so an image already cached is reused without a
			// download.
			File destFile = Utils.getImageCacheFile(getApplicationContext(), url);
			if (!destFile.exists()) {
				copyURLToFile(new URL(url), destFile, 0, 10000);
			}
			return destFile;
		}

		@Override
		public int compareTo(ImageDownloadRunnable another) {
			return order - another.order;
		}
	}
}
