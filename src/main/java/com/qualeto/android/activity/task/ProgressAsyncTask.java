/*
 * Wraps a task in a progress dialog, created once per instance, which is shown before each run and
 * dismissed when the run ends.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.qualeto.android.view.ProgressingDialog;

public abstract class ProgressAsyncTask<T> extends QualetoAsyncTask<T> {
    private ProgressingDialog progressDialog;

    protected ProgressAsyncTask(Context context) {
        super(context);
        progressDialog = new ProgressingDialog(context);
    }

    protected ProgressAsyncTask(Context context, int progressingTextRes) {
        super(context);
        progressDialog = new ProgressingDialog(context, progressingTextRes);
    }

    @Override
    protected void onPreExecute() throws Exception {
        progressDialog.show();
    }

    /**
     * Subclasses that override onFinally must call super, as LoginTask does, or the dialog stays
     * open.
     */
    @Override
    protected void onFinally() throws RuntimeException {
        progressDialog.dismiss();
    }
}
