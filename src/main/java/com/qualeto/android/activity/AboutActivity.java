/*
 * Screen that uses the shared about layout and titles its injected top bar with the about_us
 * string.
 */
package com.qualeto.android.activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class AboutActivity extends BaseAboutActivity {

	@Inject
	private TopBar	topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.about_us));
	}
}
