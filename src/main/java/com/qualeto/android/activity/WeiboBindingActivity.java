/*
 * Account binding screen whose behaviour lives in BaseWeiboBindingActivity; this subclass only
 * sets the TopBar title.
 */
package com.qualeto.android.activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class WeiboBindingActivity extends BaseWeiboBindingActivity {
    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.account_binding));
    }
}
