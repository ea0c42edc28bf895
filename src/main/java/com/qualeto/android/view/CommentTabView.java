/*
 * A tab that inflates a layout with a title, a count badge and an underline, and restyles them
 * when the selection changes. When selected, it uses one fixed title color and badge and shows the
 * underline; when not, it picks color and badge from the image loader's day mode and hides the
 * underline.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.ImageLoader;

public class CommentTabView extends TabView {

	private TextView commentTitle;
	private TextView commentCount;
	private ImageView blueLine;
	private ImageLoader imageLoader;

	public CommentTabView(Context context, int index, int maxTabWidth,
			CharSequence text, ImageLoader imageLoader) {
		super(context, index, maxTabWidth);

		// Set the tab layout params
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		View view = LayoutInflater.from(context).inflate(
				R.layout.comment_tab_view, null);
		addView(view, lp);

		// Views are looked up through this tab, since the inflated layout has been added as its
		// child.
		commentTitle = (TextView) findViewById(R.id.commnet_type);
		commentTitle.setText(text);
		commentCount = (TextView) findViewById(R.id.comment_count);
		blueLine = (ImageView) findViewById(R.id.blue_line);
		this.imageLoader = imageLoader;
	}

	public void setCommentCount(String text) {
		commentCount.setText(text);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		Resources res = commentTitle.getResources();
		if (selected) {
			commentTitle.setTextColor(res.getColor(R.color.color_18));
			commentCount
					.setBackgroundResource(R.drawable.comment_num_bg_selected);
			blueLine.setVisibility(View.VISIBLE);
		} else {
			// Day mode is read on every call, so calling setSelected again after a mode change
			// refreshes the unselected colors.
			int color = imageLoader.isDayMode() ? R.color.color_14
					: R.color.color_12;
			commentTitle.setTextColor(res.getColor(color));
			commentCount
					.setBackgroundResource(imageLoader.isDayMode() ? R.drawable.comment_num_bg_normal
							: R.drawable.comment_num_bg_normal_night);
			// INVISIBLE keeps the underline's space, so the layout does not shift between states.
			blueLine.setVisibility(View.INVISIBLE);
		}
	}
}
