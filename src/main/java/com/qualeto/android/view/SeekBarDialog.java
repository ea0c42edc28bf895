/*
 * Lets the user pick an article text size with a seek bar and previews it by resizing the message
 * text. Progress steps are tenths of an sp above ARTICLE_MIN_TEXT_SIZE_IN_SP, so the range 0–100
 * covers the minimum up to 10 sp more. The ok button passes the current size to onConfirmed(), and
 * both buttons close the dialog.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

public abstract class SeekBarDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private float textSize;
    private TextView messageView;

    public SeekBarDialog(Context context, float textSize) {
        super(context, R.style.CustomDialog);
        this.textSize = textSize;
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seek_bar_dialog);
        Button okBtn = (Button) findViewById(R.id.ok);
        okBtn.setOnClickListener(this);
        okBtn.setText(R.string.confirm);
        Button cancelBtn = (Button) findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(this);
        cancelBtn.setText(R.string.cancel);


        messageView = (TextView) findViewById(R.id.message);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(100);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        params.width = (int) (screenWidth * Constants.DIALOG_WIDTH_RATIO);

        // This is the reverse of the mapping in onProgressChanged. For example, a size of MIN +
        // 1.25 gives 12.5, which rounds to 13. If the progress really changes, the listener fires
        // and snaps textSize to MIN + 1.3. Values above MIN + 10 are clamped to progress 100.
        seekBar.setProgress(Math.round((textSize - Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP) * 10));
        // Called directly because setProgress does not call the listener when the progress value
        // is unchanged, and the preview must still be set.
        updateTextSize();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 37 gives MIN + 3.7 sp. Dividing by 10.0f keeps the tenths, where integer
        // division would drop them.
        textSize = Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP + progress / 10.0f;
        updateTextSize();
    }

    private void updateTextSize() {
        // The label shows the size rounded to one decimal place, while the text itself is drawn at
        // the unrounded value.
        messageView.setText(getContext().getString(R.string.setting_article_text_size, Utils.round(textSize, 1)));
        messageView.setTextSize(textSize);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    protected abstract void onConfirmed(float textSize);

    @Override
    public void onClick(View v) {
        // Only ok reports the chosen size; cancel just closes, so the caller's size stays as it
        // was.
        if (v.getId() == R.id.ok) {
            onConfirmed(textSize);
        }
        dismiss();
    }
}
