/*
 * Builds a prompt with three vertical buttons. Button one is handled by subclasses. Button two
 * starts an activity from the uri_weibo_binding_component string resource. Cancel only closes the
 * dialog.
 */
package com.qualeto.android.view;

import android.content.Context;

import com.qualeto.android.R;
import com.qualeto.android.util.Utils;

public abstract class UserPromptDialogBuilder extends MessageDialog.VerticalButtonLayoutDialog {
    public UserPromptDialogBuilder(Context context, int messageResId) {
        super(context, messageResId, R.string.first_action_know, R.string.weibo_sync_setting, R.string.cancel);
    }

    @Override
    protected void onClickButton2() {
        Utils.startActivity(context, R.string.uri_weibo_binding_component, null);
    }
}
