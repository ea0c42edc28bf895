/*
 * Feedback screen with a send button on the top bar: tapping it calls the inherited send(), and
 * updateBtnState enables or disables that same button, so the base class decides when sending is
 * possible.
 */
package com.qualeto.android.activity;

import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class FeedbackActivity extends BaseFeedbackActivity {
    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.feedback));
        topBar.setRightBtn(getString(R.string.send), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void updateBtnState(boolean enable) {
        topBar.getRightTextButton().setEnabled(enable);
    }
}
