/*
 * Settings screen for offline download: lists My Likes (only when logged in), Main, then every
 * given channel as rounded rows. processItems turns the stored per-item states into the list to
 * download, capped at MAX_DOWNLOAD_CHANNEL. The MY_LIKES and MAIN constants are also read by
 * OfflineDownloadActivity as keys of the same state map.
 */
package com.qualeto.android.activity;

import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.view.TopBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadSettingActivity extends
		BaseOfflineDownloadSettingActivity<ReaderChannel> {

	/**
	 * Built from the ReaderChannel constants' id and name, so these fixed rows stand for the same
	 * channels as in MainActivity's list.
	 */
	public final static ProcessItem MY_LIKES = new ProcessItem(
			ReaderChannel.MY_LIKES.getId(), ReaderChannel.MY_LIKES.getName());

	public final static ProcessItem MAIN = new ProcessItem(
			ReaderChannel.MAIN.getId(), ReaderChannel.MAIN.getName());

	@Inject
	private BaseUserService userService;

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.offline_download_settings));
	}

	@Override
	protected void initChannelList(List<ReaderChannel> channels) {
		int index = 0;
		if (userService.isLoggedIn()) {
			addItem(MY_LIKES, R.drawable.round_corner_item_above_bg);
			index++;
		}

		// Main is the top row only when My Likes was skipped for a logged-out user.
		addItem(
				MAIN,
				index == 0 ? R.drawable.round_corner_item_above_bg
						: R.drawable.round_corner_item_middle_bg);
		index++;

		for (int i = 0; i < channels.size(); i++) {
			// The final channel gets the below background that closes the group.
			addItem(create(channels.get(i)),
					i == channels.size() - 1 ? R.drawable.round_corner_item_below_bg
							: R.drawable.round_corner_item_middle_bg);
		}
	}

	@Override
	protected TypeReference<List<ReaderChannel>> getChannelsTypeRef() {
		return new TypeReference<List<ReaderChannel>>() {
		};
	}

	@Override
	protected ProcessItem create(ReaderChannel rc) {
		return new ProcessItem(rc.getId(), rc.getName());
	}

	@Override
	protected Intent createDownloadServiceIntent() {
		Intent intent = new Intent(OfflineDownloadSettingActivity.this,
				OfflineDownloadService.class);
		intent.putExtra("icResId", R.drawable.ic_notification);
		return intent;
	}

	@Override
	protected ArrayList<ProcessItem> processItems(
			Map<ProcessItem, Boolean> processItemToDownloadState,
			List<ReaderChannel> channels) {
		ArrayList<ProcessItem> processItems = new ArrayList<ProcessItem>();
		// A missing state counts as enabled; only an explicit FALSE leaves an item out.
		if (userService.isLoggedIn()
				&& !Boolean.FALSE.equals(processItemToDownloadState
						.get(MY_LIKES))) {
			processItems.add(MY_LIKES);
		}
		if (!Boolean.FALSE.equals(processItemToDownloadState.get(MAIN))) {
			processItems.add(MAIN);
		}
		for (ReaderChannel channel : channels) {
			processItems.add(create(channel));
			// Checked after each add, so the cap counts My Likes and Main too. If the cap were 5
			// with both fixed items present, at most three channels would be added.
			if (processItems.size() >= MAX_DOWNLOAD_CHANNEL)
				break;
		}
		return processItems;
	}

}
