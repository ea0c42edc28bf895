/*
 * Shows a list of channels. The adapter is built in onCreate from the host activity and the
 * injected ImageLoader. The layout is inflated in onCreateView, and the injected ListView is bound
 * to the adapter in onViewCreated. getChannelListAdapter hands the same adapter instance to other
 * code.
 */
package com.qualeto.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.adapter.ChannelListAdapter;
import com.qualeto.android.model.helper.ImageLoader;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ChannelListFragment extends RoboFragment {

	@InjectView(R.id.channel_list)
	private ListView channelList;
	private ChannelListAdapter channelListAdapter;
	@Inject
	private ImageLoader imageLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		channelListAdapter = new ChannelListAdapter(getActivity(), imageLoader);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout_ attributes are not applied against
		// container.
		return inflater.inflate(R.layout.fragment_channel_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// channelList is filled by the @InjectView handling inside super.onViewCreated, so
		// setAdapter must follow that call.
		channelList.setAdapter(channelListAdapter);
	}
	
	public ChannelListAdapter getChannelListAdapter() {
		return channelListAdapter;
	}
}
