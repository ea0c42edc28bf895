package com.qualeto.android.activity;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.view.TopBar;

/**
 * 内部Web页面：标题显示在TopBar上，页面载入时显示进度
 */
public class WebViewActivity extends BaseWebViewActivity {
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar(String title, String url) {
		topBar.setTitle(title);
	}

	@Override
	protected void onLoadStarted() {
		topBar.showProgressing();
	}

	@Override
	protected void onLoadFinished() {
		topBar.hideProgressing();
	}

	public static void startFrom(Context context, String url, String title) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}
}
