/*
 * Shows a channel's reader items in a pull-to-refresh list and exposes its adapter, load task and
 * header views to MainActivity. MainActivity drives it: it sets the title and sort controls and
 * runs the load task with a channel or an order. The list's own refresh and load-more gestures run
 * the same task with a LoadMode.
 */
package com.qualeto.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.LoadMode;
import com.qualeto.android.activity.task.LoadReaderItemsTask;
import com.qualeto.android.adapter.ItemInfoListBaseAdapter;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.XListView;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ReaderListFragment extends RoboFragment {

	@Inject
	private ImageLoader imageLoader;

	private ItemInfoListBaseAdapter readerListAdapter;
	private LoadReaderItemsTask loadReaderItemsTask;

	private @InjectView(R.id.reader_list) XListView readerList;
	private @InjectView(R.id.title) TextView title;
	private @InjectView(R.id.triangle) ImageView triangle;
	private @InjectView(R.id.sort_by) ImageView sortBy;
	private @InjectView(R.id.no_like_items_hint) TextView noLikeItemsHint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, before any view exists, so MainActivity can already reach the
		// adapter through getReaderListAdapter.
		readerListAdapter = new ItemInfoListBaseAdapter(getActivity(),
				imageLoader);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_reader_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// RoboFragment fills the @InjectView fields during super.onViewCreated, so readerList and
		// noLikeItemsHint are usable only after this call.
		super.onViewCreated(view, savedInstanceState);
		readerList.setAdapter(readerListAdapter);
		// Stays null until the view is created; getLoadReaderItemsTask returns null before then.
		loadReaderItemsTask = new LoadReaderItemsTask(getActivity(), readerList,
				noLikeItemsHint);
		readerList.setOnRefreshListener(new XListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadReaderItemsTask.execute(LoadMode.REFRESH);
			}
		});

		readerList.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				loadReaderItemsTask.execute(LoadMode.LOADMORE);
			}
		});
	}

	public void setTitle(String name) {
		title.setText(name);
	}

	public LoadReaderItemsTask getLoadReaderItemsTask() {
		return loadReaderItemsTask;
	}


	public ItemInfoListBaseAdapter getReaderListAdapter() {
		return readerListAdapter;
	}

	public void setSortable(boolean sortable) {
		// INVISIBLE rather than GONE keeps the space of the hidden controls in the header.
		triangle.setVisibility(sortable ? View.VISIBLE : View.INVISIBLE);
		sortBy.setVisibility(sortable ? View.VISIBLE : View.INVISIBLE);
	}

	public ImageView getTriangle() {
		return triangle;
	}
	
	public ImageView getSortBy() {
		return sortBy;
	}

}
