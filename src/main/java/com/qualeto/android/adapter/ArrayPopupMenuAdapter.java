/*
 * Popup menu adapter over a string-array resource whose entries serve as both the items and their
 * displayed text.
 */
package com.qualeto.android.adapter;

import android.content.Context;

import java.util.Arrays;

public class ArrayPopupMenuAdapter extends PopupMenuAdapter<String> {

	public ArrayPopupMenuAdapter(Context context, int menuArrayResId) {
		super(context, Arrays.asList(context.getResources().getStringArray(
				menuArrayResId)));
	}

	@Override
	protected String displayText(int position) {
		return getItem(position);
	}
}
