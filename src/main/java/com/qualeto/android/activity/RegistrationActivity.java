/*
 * Sets the title on the injected top bar; everything else comes from BaseRegistrationActivity.
 */
package com.qualeto.android.activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class RegistrationActivity extends BaseRegistrationActivity {
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.register_account));
	}
}
