package com.qualeto.android.activity;

import com.google.inject.Inject;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.umeng.analytics.MobclickAgent;

import roboguice.activity.RoboFragmentActivity;

/**
 * 统计页面访问的RoboFragmentActivity。每次显示时应用当前皮肤。
 */
public abstract class TrackedRoboFragmentActivity extends RoboFragmentActivity implements ThemeChanger {
	@Inject
	protected ImageLoader imageLoader;

	/**
	 * Layouts are drawn in the day skin.
	 */
	private SkinMode shownSkin = SkinMode.DAY;

	@Override
	protected void onResume() {
		super.onResume();
		SkinMode skinMode = imageLoader.skinMode();
		if (Utils.shouldUpdateSkin(shownSkin, skinMode)) {
			updateSkins(skinMode);
			shownSkin = skinMode;
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
	}
}
