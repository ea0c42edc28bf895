/*
 * Receiver picker that returns the tapped user's screen name to the caller as the "friendName"
 * extra with RESULT_OK, then closes.
 */
package com.qualeto.android.activity;

import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class AtUserListActivity extends AbstractReceiverListActivity {

	@Inject
	private TopBar	topBar;

	@Override
	protected void onReceiverItemClick(String screenName) {
		Intent intent = new Intent();
		intent.putExtra("friendName", screenName);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.select_friend));
	}
}
