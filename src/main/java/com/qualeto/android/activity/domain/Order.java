/*
 * Sort orders by time or by popularity, each carrying icon resource ids for day and for night
 * display.
 */
package com.qualeto.android.activity.domain;

import com.qualeto.android.R;

public enum Order {
	TIME_DESC(R.drawable.ic_sort_by_time, R.drawable.ic_sort_by_time_night),
	HOT_DESC(R.drawable.ic_sort_by_hot, R.drawable.ic_sort_by_hot_night);

	private int imageResId;
	private int imageNightResId;

	private Order(int imageResId, int imageNightResId) {
		this.imageResId = imageResId;
		this.imageNightResId = imageNightResId;
	}

	public int getImageResId() {
		return imageResId;
	}

	public int getImageNightResId() {
		return imageNightResId;
	}
}
