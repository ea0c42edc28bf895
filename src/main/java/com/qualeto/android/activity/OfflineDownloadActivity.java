/*
 * Offline-download screen for reader channels, filling BaseOfflineDownloadActivity's hooks: a top
 * bar with a settings button, the download list, turning a channel into a ProcessItem, and the
 * service intent. The list runs My Likes, Main, then the given channels, each shown only when its
 * stored state is not FALSE. Backgrounds are picked so that the visible rows form one rounded
 * group.
 */
package com.qualeto.android.activity;

import android.content.Intent;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.view.TopBar;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadActivity extends BaseOfflineDownloadActivity<ReaderChannel> {

	@Inject
	private BaseUserService userService;
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.offline_download));
		// The settings button opens OfflineDownloadSettingActivity with request code 0.
		topBar.setRightBtn("设置", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(OfflineDownloadActivity.this, OfflineDownloadSettingActivity.class),
						0);
			}
		});
	}
	
	

	@Override
	protected void initDownloadList(
			Map<ProcessItem, Boolean> processItemToDownloadState,
			List<ReaderChannel> channels) {
		// Counts the fixed rows already added, so channel rows are placed after them.
		int listIndex = 0;
		
		// 未登陆且未设置离线"我喜欢的"
		if (!userService.isLoggedIn()
				&& !Boolean.FALSE.equals(processItemToDownloadState
						.get(OfflineDownloadSettingActivity.MY_LIKES))) {
			processItemToDownloadState
					.put(OfflineDownloadSettingActivity.MY_LIKES, false);
			prefHelper.save(processItemToDownloadState,
					BaseOfflineDownloadSettingActivity.DOWNLOAD_CHANNEL_STATE);
		}
	
		if (userService.isLoggedIn()
				&& !Boolean.FALSE.equals(processItemToDownloadState
						.get(OfflineDownloadSettingActivity.MY_LIKES))) {
	
			// Alone in the group it gets the single background.
			addItem(listIndex, OfflineDownloadSettingActivity.MY_LIKES,
					channels.isEmpty() && Boolean.FALSE.equals(processItemToDownloadState
							.get(OfflineDownloadSettingActivity.MAIN)) ? R.drawable.round_corner_item_single_bg
							: R.drawable.round_corner_item_above_bg);
			listIndex++;
		}
		
		// Example: with My Likes shown and no channels, listIndex is 1 and the list is empty, so
		// Main gets the below background.
		if (!Boolean.FALSE.equals(processItemToDownloadState
				.get(OfflineDownloadSettingActivity.MAIN))) {

			int bgResId;
			if (listIndex == 0)
				if (channels.size() > 0)
					bgResId = R.drawable.round_corner_item_above_bg;
				else
					bgResId = R.drawable.round_corner_item_single_bg;
			else if (channels.size() > 0)
				bgResId = R.drawable.round_corner_item_middle_bg;
			else
				bgResId = R.drawable.round_corner_item_below_bg;
			addItem(listIndex, OfflineDownloadSettingActivity.MAIN, bgResId);
			listIndex++;
		}
		
		// Stops once getCurrentDownloadChannelCount reaches MAX_DOWNLOAD_CHANNEL. A row is last
		// when it holds the final channel or when the count is one short of the cap.
		for (int i = 0; i < channels.size()
				&& getCurrentDownloadChannelCount() < BaseOfflineDownloadSettingActivity.MAX_DOWNLOAD_CHANNEL; i++) {
			boolean last = i == channels.size() - 1
					|| getCurrentDownloadChannelCount() + 1 == BaseOfflineDownloadSettingActivity.MAX_DOWNLOAD_CHANNEL;

			int bgResId;
			if (listIndex == 0 && i == 0)
				if (last)
					bgResId = R.drawable.round_corner_item_single_bg;
				else
					bgResId = R.drawable.round_corner_item_above_bg;
			else if (last)
				bgResId = R.drawable.round_corner_item_below_bg;
			else
				bgResId = R.drawable.round_corner_item_middle_bg;
			// Offsetting by listIndex puts each channel after My Likes and Main.
			addItem(i + listIndex, create(channels.get(i)), bgResId);
		}
	
	}

	@Override
	protected TypeReference<List<ReaderChannel>> getChannelsTypeRef() {
		return new TypeReference<List<ReaderChannel>>() {};
	}

	@Override
	protected ProcessItem create(ReaderChannel rc) {
		return new ProcessItem(rc.getId(), rc.getName());
	}

	@Override
	protected Intent createDownloadServiceIntent() {
		Intent intent = new Intent(OfflineDownloadActivity.this,
				OfflineDownloadService.class);
		// The icResId extra hands the notification icon resource to the download service.
		intent.putExtra("icResId", R.drawable.ic_notification);
		return intent;
	}

}
