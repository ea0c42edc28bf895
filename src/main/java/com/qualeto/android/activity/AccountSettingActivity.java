/*
 * Screen that uses the shared account settings base and titles its injected top bar
 * personal_profile.
 */
package com.qualeto.android.activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class AccountSettingActivity extends BaseAccountSettingActivity {

	@Inject
	private TopBar	topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.personal_profile));
	}

}
