/*
 * Controls a top bar's title, right text button and right image slot. Its view fields are filled
 * only by RoboGuice @InjectView, so injection must happen before any method is called. The image
 * and the progress spinner share the right slot, and the progress methods switch between them.
 */
package com.qualeto.android.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeto.android.R;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class TopBar {
    @InjectView(R.id.top_bar_title)
    private TextView titleView;
    @InjectView(R.id.top_bar_progress)
    private ProgressBar progress;
    @InjectView(R.id.right_text_btn)
    private Button rightTextButton;
    @InjectView(R.id.top_bar_image)
    private ImageView image;
    @InjectView(R.id.right_image_btn)
    private LinearLayout rightImageBtn;

    public void setRightBtn(String text, View.OnClickListener listener) {
        // StringUtils.isEmpty is true for both null and "", and either one hides the button.
        // INVISIBLE still keeps its space in the bar.
        rightTextButton.setVisibility(StringUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
        rightTextButton.setText(text);
        rightTextButton.setOnClickListener(listener);
    }

    public void setRightBtn(int imageResId, View.OnClickListener listener) {
        // Showing the image slot also hides any running progress, so the image is what appears.
        rightImageBtn.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        image.setImageResource(imageResId);
        image.setVisibility(View.VISIBLE);
        image.setOnClickListener(listener);
    }

    public void showProgressing() {
        progress.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
    }

    public void hideProgressing() {
        progress.setVisibility(View.GONE);
        // The image is shown again even if setRightBtn(int, …) was never called to give it a
        // resource.
        image.setVisibility(View.VISIBLE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public Button getRightTextButton() {
        return rightTextButton;
    }
}
