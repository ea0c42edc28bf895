/*
 * Feeds a list of reader channels to a list view and highlights the one equal to the current
 * channel. Inflated rows are reused through a holder stored under a dedicated tag. The list is
 * swapped in by setChannels and the highlight by setCurrentChannel, and only the latter requests a
 * redraw. getView reads both fields each time a row is bound.
 */
package com.qualeto.android.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ChannelType;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.model.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends BaseAdapter {
	private ImageLoader imageLoader;
	private LayoutInflater factory;
	private List<ReaderChannel> channels;
	private ReaderChannel currentChannel;
	/**
	 * Both text colors are resolved once in the constructor, so binding a row needs no resource
	 * lookups.
	 */
	private int white;
	private int gray;

	public ChannelListAdapter(Context context, ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
		factory = LayoutInflater.from(context);
		channels = new ArrayList<ReaderChannel>();
		white = context.getResources().getColor(android.R.color.white);
		gray = context.getResources().getColor(R.color.gray);
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public ReaderChannel getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays tied to a channel only while the list is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChannelItemViewHoder viewHolder;
		if (convertView == null) {
			convertView = factory.inflate(R.layout.channel_list_item, parent, false);
			viewHolder = new ChannelItemViewHoder(convertView);
			// The holder goes under the keyed tag because the plain tag is overwritten with the
			// bound channel on every bind.
			convertView.setTag(R.id.view_tag, viewHolder);
		} else {
			viewHolder = (ChannelItemViewHoder) convertView.getTag(R.id.view_tag);
		}

		ReaderChannel channel = getItem(position);
		convertView.setTag(channel);
		// User channels always get the fixed default icon. Other channels load from their image
		// URL, passing the like drawable for MY_LIKES and the default icon otherwise.
		if (channel.getType() == ChannelType.USER) {
			viewHolder.image.setImageResource(R.drawable.default_channel_icon);
		} else {
			imageLoader.displayImage(channel.getImageUrl(), viewHolder.image, null,
					(ReaderChannel.MY_LIKES.equals(channel) ? R.drawable.like : R.drawable.default_channel_icon));
		}
		viewHolder.channelName.setText(channel.getName());

		// Both branches set the line, background and text color, so a reused row never keeps the
		// look of the channel it showed before. A null current channel leaves every row
		// unselected.
		if (channel.equals(currentChannel)) {
			viewHolder.line.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.drawable.channel_list_item_bg_selected);
			viewHolder.channelName.setTextColor(white);
		} else {
			// INVISIBLE rather than GONE keeps the line's space, so selected and unselected rows
			// share one layout.
			viewHolder.line.setVisibility(View.INVISIBLE);
			convertView.setBackgroundResource(R.drawable.channel_list_item_bg);
			viewHolder.channelName.setTextColor(gray);
		}
		return convertView;
	}

	public void setChannels(List<ReaderChannel> channels) {
		// The list is kept by reference and no redraw is requested; rows refresh on the next
		// notifyDataSetChanged, such as the one in setCurrentChannel.
		this.channels = channels;
	}

	public void setCurrentChannel(ReaderChannel channel) {
		this.currentChannel = channel;
		notifyDataSetChanged();
	}

	public ReaderChannel getCurrentChannel() {
		return currentChannel;
	}

	/**
	 * Caches a row's three child views, so each inflated row runs findViewById only once.
	 */
	private static final class ChannelItemViewHoder {
		private LinearLayout line;
		private ImageView image;
		private TextView channelName;

		private ChannelItemViewHoder(View view) {
			line = (LinearLayout) view.findViewById(R.id.selected_line);
			image = (ImageView) view.findViewById(R.id.image);
			channelName = (TextView) view.findViewById(R.id.name);
		}
	}
}
