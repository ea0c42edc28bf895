/*
 * Weibo sync settings screen that titles the TopBar as the sync-setting label, a hyphen and
 * weiboName before the base class sets up the remaining views.
 */
package com.qualeto.android.activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_weibo_setting)
public class WeiboSettingActivity extends BaseWeiboSettingActivity {

    @Inject
    private TopBar topBar;

    @Override
    protected void initViews() {
        topBar.setTitle(getString(R.string.weibo_sync_setting) + "-" + weiboName);
        super.initViews();
    }
}
