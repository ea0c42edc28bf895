package com.qualeto.android.activity.domain;

/**
 * Icon and name resources of one entry in the share grid.
 */
public class ShareItemResource {
	private int iconResId;
	private int titleResId;

	public ShareItemResource(int iconResId, int titleResId) {
		this.iconResId = iconResId;
		this.titleResId = titleResId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getTitleResId() {
		return titleResId;
	}
}
