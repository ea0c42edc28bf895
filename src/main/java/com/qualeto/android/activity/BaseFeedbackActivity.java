/*
 * Collects free-text feedback and passes it to SendFeedbackTask, while subclasses decide how the
 * top bar and send button look. The send button stays enabled only while the edit box holds text.
 */
package com.qualeto.android.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.task.SendFeedbackTask;
import com.qualeto.android.util.Utils;

public abstract class BaseFeedbackActivity extends TrackedRoboActivity {

    private EditText editBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        editBox = (EditText) findViewById(R.id.edit_box);
        editBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateBtnState(editBox.getText().length() > 0);
            }
        });
        // The box starts empty, so the button starts disabled until the first text change.
        updateBtnState(false);
        initTopBar();
    }

    protected void send() {
        // The text is sent as typed, with no length check here.
        new SendFeedbackTask(this).execute(editBox.getText().toString());
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        // Only coverTranslucentEffect receives skinMode. The box and container always get the
        // night-style background and the color_12 and color_9 text colours.
        Utils.coverTranslucentEffect(this, skinMode);
        Resources res = getResources();

        Utils.updateViewBackgroundResource(editBox, R.drawable.round_corner_item_single_bg_normal_night);
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);

        editBox.setTextColor(res.getColor(R.color.color_12));
        editBox.setHintTextColor(res.getColor(R.color.color_9));
    }

    protected abstract void initTopBar();

    protected abstract void updateBtnState(boolean enabled);
}
