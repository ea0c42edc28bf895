// Stand-in (stubs/): the SlidingMenu library's sliding activity as the app's fork uses it; no registry serves it.
package com.slidingmenu.lib.app;

import android.os.Bundle;

import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import roboguice.activity.RoboFragmentActivity;

/**
 * Stand-in for the SlidingMenu library's sliding FragmentActivity, merged with RoboGuice's
 * RoboFragmentActivity and page tracking, with only the members the app calls. The content view
 * and the behind view (setBehindContentView) both go into one SlidingMenu.
 */
public class TrackedRoboSlidingFragmentActivity extends RoboFragmentActivity {
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, null));
		super.setContentView(slidingMenu);
	}

	public void setBehindContentView(int layoutResID) {
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void toggle() {
		slidingMenu.toggle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
