/*
 * Weibo connect screen whose behaviour lives in BaseWeiboConnectActivity; this subclass only
 * supplies the TopBar title.
 */
package com.qualeto.android.activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class WeiboConnectActivity extends BaseWeiboConnectActivity {

    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.title_weibo_connect));
    }
}
