package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells its listener when it is scrolled to the bottom of the page.
 */
public class PageWebView extends WebView {

	public interface OnReachBottomListener {
		void onReach();
	}

	private OnReachBottomListener reachBottomListener;

	public PageWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setReachBottomListener(OnReachBottomListener reachBottomListener) {
		this.reachBottomListener = reachBottomListener;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (reachBottomListener != null && t + getHeight() >= (int) (getContentHeight() * getScale())) {
			reachBottomListener.onReach();
		}
	}
}
