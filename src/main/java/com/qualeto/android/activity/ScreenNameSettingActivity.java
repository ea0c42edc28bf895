/*
 * Gives the inherited screen-name setting screen its top-bar title and a save button; tapping save
 * calls the base class's updateScreenName.
 */
package com.qualeto.android.activity;

import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class ScreenNameSettingActivity extends BaseScreenNameSettingActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopbar() {
		topBar.setTitle(getString(R.string.title_setting_screenname));
		topBar.setRightBtn(getString(R.string.save),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						updateScreenName();
					}
				});
	}
}
