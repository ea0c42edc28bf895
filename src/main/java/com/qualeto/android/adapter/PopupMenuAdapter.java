package com.qualeto.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of a PopupMenu: each shows displayText(position) and carries its item as tag.
 */
public abstract class PopupMenuAdapter<T> extends ArrayAdapter<T> {

	public PopupMenuAdapter(Context context, List<T> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(displayText(position));
		row.setTag(getItem(position));
		return row;
	}

	protected abstract String displayText(int position);
}
