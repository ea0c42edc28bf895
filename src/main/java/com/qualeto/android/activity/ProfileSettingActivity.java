/*
 * Gives the inherited profile-setting screen its top-bar title and a save button whose tap runs
 * the base class's saveProfile.
 */
package com.qualeto.android.activity;

import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class ProfileSettingActivity extends BaseProfileSettingActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopbar() {
		topBar.setTitle(getString(R.string.modify_profile_setting));
		topBar.setRightBtn(getString(R.string.save), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfile();
			}
		});
	}
}
