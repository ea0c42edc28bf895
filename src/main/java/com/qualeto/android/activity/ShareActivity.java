/*
 * Share screen for a chosen Weibo service that keeps BaseShareActivity's logic but puts its
 * controls in the TopBar. The title names Sina or QQ Weibo from appToShare, the send action
 * becomes the bar's right text button, and the enabled state goes to that button. The @ button
 * from the layout is hidden on creation.
 */
package com.qualeto.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_share)
public class ShareActivity extends BaseShareActivity {

    @Inject
    private TopBar topBar;

    @InjectView(R.id.at)
    private ImageButton at;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.at.setVisibility(View.GONE);
    }

    @Override
    protected void initTopBar() {
        String weiboName = getString(appToShare == MobileSocialConnectApp.SINA ? R.string.sina_weibo : R.string.qq_weibo);
        topBar.setTitle(getString(R.string.share_to, weiboName));
        super.initTopBar();
    }

    @Override
    protected void updateTopBarButton(int shareStringRes, View.OnClickListener onClickListener) {
        topBar.setRightBtn(getString(shareStringRes), onClickListener);
    }

    @Override
    protected void updateBtnState(boolean enabled) {
        topBar.getRightTextButton().setEnabled(enabled);
    }
}
