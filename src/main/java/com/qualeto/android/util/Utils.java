package com.qualeto.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.qualeto.android.R;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.activity.domain.ImageDisplayPolicy;
import com.qualeto.android.activity.domain.ImageLoadMode;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class Utils {
	private static final Logger logger = new Logger(Utils.class);

	/**
	 * An article image, on one line: {@code <p class="x-image"><a href="URL" target="_blank"><img
	 * src="images/default.png" width="640" height="480"/><span></span></a></p>}. Once downloaded,
	 * the src is a local path and the span is gone.
	 */
	private static final Pattern IMAGE_PARAGRAPH = Pattern.compile("<p[^>]*class=\"\\w+-image\">(.*?)</p>");
	private static final Pattern IMAGE_LINK = Pattern.compile("href=\"(.+?)\"");
	private static final Pattern UNPROCESSED_IMAGE_SRC = Pattern.compile("src=\"(images/default\\.png|http.+?)\".+?/span>");
	private static final Pattern IMAGE_SIZE = Pattern.compile("(<img[^>]*?)width=\"(\\d+)\"\\s+height=\"(\\d+)\"");

	public interface Transformer<F, T> {
		T transform(F input);
	}

	public static <F, T> List<T> transformList(Collection<? extends F> inputs, Transformer<F, T> transformer) {
		List<T> result = new ArrayList<T>(inputs.size());
		for (F input : inputs) {
			result.add(transformer.transform(input));
		}
		return result;
	}

	/**
	 * Root of every cache file, the image cache included: the external cache folder when
	 * external storage is mounted, so that other apps such as the installer can read it.
	 */
	public static File getStorageDirectory(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? context.getExternalCacheDir() : context.getCacheDir();
	}

	public static String filePath(String folder, String name) {
		return folder + "/" + name;
	}

	/**
	 * The file the image loader caches this image in.
	 */
	public static File getImageCacheFile(Context context, String imageUrl) {
		return AQUtility.getCacheFile(new File(getStorageDirectory(context), "images"), imageUrl);
	}

	public static void copyURLToFile(URL source, File destination, int connectTimeout, int readTimeout)
			throws IOException {
		FileUtils.copyURLToFile(source, destination, connectTimeout, readTimeout);
	}

	/**
	 * The string resource holds the class name of the activity.
	 */
	public static Intent createIntent(Context context, int uriStrResId, Bundle extras) {
		Intent intent = new Intent();
		intent.setClassName(context, context.getString(uriStrResId));
		if (extras != null) {
			intent.putExtras(extras);
		}
		return intent;
	}

	public static void startActivity(Context context, int uriStrResId, Bundle extras) {
		Intent intent = createIntent(context, uriStrResId, extras);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void startActivityForResult(Activity activity, int uriStrResId, Bundle extras, int requestCode) {
		activity.startActivityForResult(createIntent(activity, uriStrResId, extras), requestCode);
	}

	public static void startMainActivity(Context context) {
		MainActivity.startFrom(context);
	}

	public static void reLogin(Context context) {
		if (context != null) {
			startActivity(context, R.string.uri_login_component, null);
		}
	}

	/**
	 * Links of the images not downloaded yet, still HTML-escaped as in the page.
	 */
	public static Set<String> extractUnprocessedImageLink(String html) {
		Set<String> links = new LinkedHashSet<String>();
		Matcher paragraph = IMAGE_PARAGRAPH.matcher(html);
		while (paragraph.find()) {
			Matcher link = IMAGE_LINK.matcher(paragraph.group(1));
			if (UNPROCESSED_IMAGE_SRC.matcher(paragraph.group(1)).find() && link.find()) {
				links.add(link.group(1));
			}
		}
		return links;
	}

	/**
	 * Links of all images of the article, in page order, still HTML-escaped.
	 */
	public static List<String> extractQualetoImageLink(String html) {
		List<String> links = new ArrayList<String>();
		Matcher paragraph = IMAGE_PARAGRAPH.matcher(html);
		while (paragraph.find()) {
			Matcher link = IMAGE_LINK.matcher(paragraph.group(1));
			if (link.find()) {
				links.add(link.group(1));
			}
		}
		return links;
	}

	public static List<String> unescapeHtml(Collection<String> texts) {
		List<String> result = new ArrayList<String>(texts.size());
		for (String text : texts) {
			result.add(StringEscapeUtils.unescapeHtml(text));
		}
		return result;
	}

	/**
	 * Scales each image with a width and height in pixels to the screen width, keeping its
	 * aspect ratio: 640x480 on a 320px screen becomes width="320px" height="240px".
	 */
	public static String convertImageSize(String html, int screenWidthPx) {
		Matcher matcher = IMAGE_SIZE.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			int height = Integer.parseInt(matcher.group(3)) * screenWidthPx / Integer.parseInt(matcher.group(2));
			matcher.appendReplacement(sb, "$1width=\"" + screenWidthPx + "px\" height=\"" + height + "px\"");
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	public static boolean shouldAutoLoadImage(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
		switch (prefHelper.get(ImageLoadMode.class, R.id.image_load_mode, ImageLoadMode.ONLY_WIFI)) {
		case ALL_NETWORK:
			return networkHelper.isConnected();
		case ONLY_WIFI:
			return networkHelper.isWifiConnected();
		default:
			return false;
		}
	}

	/**
	 * Offline, only thumbnails already cached show up.
	 */
	public static ImageDisplayPolicy getLoadThumbnailPolicy(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
		if (!networkHelper.isConnected()) {
			return ImageDisplayPolicy.SHOW_ON_LOADED;
		}
		return shouldAutoLoadImage(prefHelper, networkHelper) ? ImageDisplayPolicy.SHOW : ImageDisplayPolicy.HIDDEN;
	}

	public static String getMD5Hex(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A progress built from fractional units may miss 100 by a little, so complete means within
	 * 0.01 of it.
	 */
	public static boolean isComplete(float percent) {
		return percent > 99.99f;
	}

	public static int getPercentage(float percent) {
		return isComplete(percent) ? 100 : (int) percent;
	}

	public static void shutdownGracefully(ExecutorService executor, String name) {
		executor.shutdown();
		try {
			if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
				logger.w("Forced to shut down executor: " + name);
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	public static Date now() {
		return new Date();
	}

	/**
	 * "刚刚", "5分钟前", "3小时前", else the date; null for null.
	 */
	public static String calcDisplayTime(Date date) {
		if (date == null) {
			return null;
		}
		long elapsed = System.currentTimeMillis() - date.getTime();
		if (elapsed < 60 * 1000L) {
			return "刚刚";
		} else if (elapsed < 60 * 60 * 1000L) {
			return elapsed / (60 * 1000L) + "分钟前";
		} else if (elapsed < 24 * 60 * 60 * 1000L) {
			return elapsed / (60 * 60 * 1000L) + "小时前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/**
	 * Shows the text when visibility is VISIBLE and the text is not blank; hides the view
	 * otherwise.
	 */
	public static void setViewText(TextView view, String text, int visibility) {
		if (visibility == View.VISIBLE && !StringUtils.isBlank(text)) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Like TextUtil.setNum: a count of zero hides the view.
	 */
	public static void setViewNum(TextView view, int num) {
		if (num > 0) {
			view.setText(String.valueOf(num));
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Weibo-style length: two ASCII characters count as one, e.g. "ab中" is 2.
	 */
	public static int getDisplayLength(String text) {
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			length += text.charAt(i) < 128 ? 1 : 2;
		}
		return (length + 1) / 2;
	}

	public static float round(float value, int decimals) {
		float scale = (float) Math.pow(10, decimals);
		return Math.round(value * scale) / scale;
	}

	public static void changeScreenBrightness(Window window, float brightness) {
		WindowManager.LayoutParams params = window.getAttributes();
		params.screenBrightness = brightness;
		window.setAttributes(params);
	}

	/**
	 * The saved brightness, or DEFAULT_BRIGHTNESS (follow the system) when none is saved.
	 */
	public static float getScreenBrightness(Window window, PreferencesHelper prefHelper) {
		return prefHelper.get(Float.class, R.id.screen_brightness, Constants.DEFAULT_BRIGHTNESS);
	}

	/**
	 * At night the window background is painted over with the night page colour.
	 */
	public static void coverTranslucentEffect(Activity activity, SkinMode skinMode) {
		if (skinMode == SkinMode.NIGHT) {
			activity.getWindow().setBackgroundDrawableResource(R.color.color_6);
		}
	}

	public static boolean shouldUpdateSkin(SkinMode oldSkinMode, SkinMode skinMode) {
		return oldSkinMode != skinMode;
	}

	/**
	 * Keeps the view's padding, which a new background would replace.
	 */
	public static void updateViewBackgroundResource(View view, int resId) {
		int left = view.getPaddingLeft();
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();
		view.setBackgroundResource(resId);
		view.setPadding(left, top, right, bottom);
	}

	public static void updateViewBackgroundResource(View view, int dayResId, int nightResId, SkinMode skinMode) {
		updateViewBackgroundResource(view, skinMode == SkinMode.DAY ? dayResId : nightResId);
	}

	public static void updateTextColor(TextView view, int dayColorResId, int nightColorResId, SkinMode skinMode) {
		view.setTextColor(view.getResources().getColorStateList(
				skinMode == SkinMode.DAY ? dayColorResId : nightColorResId));
	}

	public static void updateHintTextColor(TextView view, int dayColorResId, int nightColorResId, SkinMode skinMode) {
		view.setHintTextColor(view.getResources().getColorStateList(
				skinMode == SkinMode.DAY ? dayColorResId : nightColorResId));
	}

	public static void updateCompoundDrawablesWithIntrinsicBounds(TextView view, int leftDay, int leftNight,
			int topDay, int topNight, int rightDay, int rightNight, int bottomDay, int bottomNight, SkinMode skinMode) {
		boolean day = skinMode == SkinMode.DAY;
		view.setCompoundDrawablesWithIntrinsicBounds(day ? leftDay : leftNight, day ? topDay : topNight,
				day ? rightDay : rightNight, day ? bottomDay : bottomNight);
	}

	/**
	 * The view keeps being drawn while the animation runs, even when it is hidden at once.
	 */
	public static void startAnimation(View view, Animation animation, int visibilityAfter) {
		view.startAnimation(animation);
		view.setVisibility(visibilityAfter);
	}

	/**
	 * "【title】" and the article text from the cached article, cut to maxLength characters; null
	 * when the article is not cached.
	 */
	public static String createShareContent(Context context, int maxLength, FileHelper fileHelper,
			ArticleInfo articleInfo) {
		String html;
		try {
			html = fileHelper.readAsString(filePath(context.getString(R.string.path_article_filename),
					articleInfo.getItemId()));
		} catch (IOException e) {
			logger.w(e);
			return null;
		}
		String text = StringEscapeUtils.unescapeHtml(html.replaceAll("<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
		String content = "【" + articleInfo.getTitle() + "】" + text;
		return content.length() > maxLength ? content.substring(0, maxLength - 1) + "…" : content;
	}

	public static void startActionSend(Context context, String itemId, String title, String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
	}

	/**
	 * Sends the share text to WeChat: scene 0 is a chat, 1 the moments.
	 */
	public static void shareToWeixin(Context context, FileHelper fileHelper, ArticleInfo articleInfo, int scene,
			String weixinAppId) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, weixinAppId, true);
		if (!api.isWXAppInstalled()) {
			ToastUtil.show(context, context.getString(R.string.no_app_found, "微信"), Toast.LENGTH_SHORT);
			return;
		}
		String content = createShareContent(context, 280, fileHelper, articleInfo);
		if (content != null) {
			api.registerApp(weixinAppId);
			WXMediaMessage message = new WXMediaMessage(new WXTextObject(content));
			message.title = articleInfo.getTitle();
			message.description = content;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = message;
			req.scene = scene;
			api.sendReq(req);
		}
	}
}
