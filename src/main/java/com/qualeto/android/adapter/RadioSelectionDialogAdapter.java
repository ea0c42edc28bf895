/*
 * ArrayAdapter of strings in which each row is a RadioButton inflated from radio_selection_item.
 * Only the row at initPosition is shown checked. The layout resource passed to super is 0 because
 * getView inflates the rows itself.
 */
package com.qualeto.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.qualeto.android.R;

import java.util.List;

public class RadioSelectionDialogAdapter<T> extends ArrayAdapter<String> {

    private int initPosition;

    public RadioSelectionDialogAdapter(Context context, List<String> items, int initPosition) {
        super(context, 0, items);
        this.initPosition = initPosition;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.radio_selection_item, parent, false);
        }
        // The root view of radio_selection_item must be a RadioButton, or this cast fails.
        RadioButton rb = (RadioButton) convertView;
        rb.setText(getItem(position));
        rb.setChecked(position == initPosition);
        return convertView;
    }
}
