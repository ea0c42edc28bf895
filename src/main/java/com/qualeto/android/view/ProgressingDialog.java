/*
 * A progress dialog with its own layout that an outside touch does not close. It shows a text line
 * only when a non-zero string resource was given to the two-argument constructor.
 */
package com.qualeto.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.R;

public class ProgressingDialog extends ProgressDialog {

    private int progressingTextRes;

    public ProgressingDialog(Context context) {
        super(context, R.style.CommonDialogStyle);
        setCanceledOnTouchOutside(false);
    }

    public ProgressingDialog(Context context, int progressingTextRes) {
        this(context);
        this.progressingTextRes = progressingTextRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progressing_dialog);
        // Zero is the default left by the one-argument constructor and means "no text". The text
        // view is then left with the visibility set in the layout.
        if(progressingTextRes != 0) {
            TextView progressingText = (TextView)findViewById(R.id.progressing_text);
            progressingText.setVisibility(View.VISIBLE);
            progressingText.setText(progressingTextRes);
        }
    }
}
