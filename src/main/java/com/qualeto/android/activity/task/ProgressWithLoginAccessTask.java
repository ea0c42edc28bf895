/*
 * Runs its task only for a logged-in user.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.qualeto.android.R;
import com.qualeto.android.util.Utils;

public abstract class ProgressWithLoginAccessTask<T> extends ProgressAsyncTask<T> {
    protected ProgressWithLoginAccessTask(Context context) {
        super(context);
    }

    protected ProgressWithLoginAccessTask(Context context, int progressingTextRes) {
        super(context, progressingTextRes);
    }

    /**
     * Without a login it opens the login component instead and never starts the run, so no dialog
     * is shown.
     */
    @Override
    public void execute() {
        if (!userService.isLoggedIn()) {
            Utils.startActivity(context, R.string.uri_login_component, null);
        } else {
            super.execute();
        }
    }

}
