/*
 * Hosts a WebView that loads the url extra and leaves the top bar and the page-start and
 * page-finish reactions to subclasses. onCreate sets the layout and hands title and url to
 * initTopBar. It then configures the WebView with a transparent background, JavaScript on and a
 * density-based default zoom. Only after that does it start loading, so the client callbacks are
 * in place before the first page event.
 */
package com.qualeto.android.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.util.Utils;

import roboguice.inject.InjectExtra;

/**
 * 内部Web页面容器
 */
public abstract class BaseWebViewActivity extends TrackedRoboActivity {
	@Inject
	private DisplayMetrics displayMetrics;
	
	@InjectExtra("url")
	private String url;
	
	@InjectExtra("title")
	private String title;
	
	private WebView webView;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_web_view);
		initTopBar(title, url);
		
		webView = (WebView) findViewById(R.id.web_view);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		setDefaultZoom();
		// Both callbacks forward to the abstract hooks, so subclasses can show and hide their own
		// progress views without this class knowing about them.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				onLoadFinished();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				onLoadStarted();
			}

		});
		
		webView.loadUrl(url);
	}
	
	/**
	 * 根据屏幕密度设置WebView的默认缩放程度
	 */
	private void setDefaultZoom() {
		int screenDensity = displayMetrics.densityDpi;
		WebSettings.ZoomDensity webViewDefaultZoom = WebSettings.ZoomDensity.FAR;
		// Low density maps to CLOSE, medium to MEDIUM and high to FAR; any other density, such as
		// extra-high, keeps the FAR default set above.
		switch (screenDensity) {
		case DisplayMetrics.DENSITY_LOW:
			webViewDefaultZoom = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			webViewDefaultZoom = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			webViewDefaultZoom = WebSettings.ZoomDensity.FAR;
			break;
		}
		webView.getSettings().setDefaultZoom(webViewDefaultZoom);
	}
	
	protected abstract void initTopBar(String title, String url);
	
	/**
	 * 页面开始载入时的行为。父类不必知道子类引用的View有哪些
	 */
	protected abstract void onLoadStarted();
	
	/**
	 * 页面结束载入时的行为。父类不必知道子类引用的View有哪些
	 */
	protected abstract void onLoadFinished();
	
	@Override
	public void updateSkins(SkinMode skinMode) {
		Utils.coverTranslucentEffect(this, skinMode);
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed once the activity itself is destroyed, so it does not outlive
		// the screen that owns it.
		webView.destroy();
	}
}
