// Stand-in (stubs/): the ViewPagerIndicator fork's TabPageIndicator, which no registry serves.
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.qualeto.android.view.TabView;

/**
 * Stand-in for the ViewPagerIndicator library's TabPageIndicator, in the form the app uses (tabs
 * made by a TabAdapter from the app's own TabView), with only the members the app calls. One tab
 * per page of the ViewPager's adapter; the tab of the current page is selected, and a click on a
 * tab shows its page.
 */
public class TabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

	/**
	 * Makes the tab views; each is added with the layout params given here.
	 */
	public static abstract class TabAdapter {
		protected Context context;
		private LinearLayout.LayoutParams tabLayoutParams;

		public TabAdapter(Context context, LinearLayout.LayoutParams tabLayoutParams) {
			this.context = context;
			this.tabLayoutParams = tabLayoutParams;
		}

		protected abstract TabView getView(int index, CharSequence title, int maxTabWidth);
	}

	private TabAdapter tabAdapter;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;

	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			viewPager.setCurrentItem(((TabView) view).getIndex());
		}
	};

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTabAdapter(TabAdapter tabAdapter) {
		this.tabAdapter = tabAdapter;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void notifyDataSetChanged() {
		removeAllViews();
		// A pager without adapter fails here with NullPointerException; the library's setViewPager
		// throws IllegalStateException.
		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// maxTabWidth is always 0; the library derives it from its measured width.
			TabView tab = tabAdapter.getView(i, adapter.getPageTitle(i), 0);
			tab.setOnClickListener(tabClickListener);
			addView(tab, new LinearLayout.LayoutParams(tabAdapter.tabLayoutParams));
		}
		select(viewPager.getCurrentItem());
	}

	private void select(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
	}

	@Override
	public void onPageSelected(int position) {
		select(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
