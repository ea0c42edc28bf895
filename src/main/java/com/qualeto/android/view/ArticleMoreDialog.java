/*
 * A dialog with two sliders, one for screen brightness and one for article text size. show reads
 * the stored values and positions the sliders; moving a slider applies the value at once,
 * brightness to the dialog's window and text size through updateTextSize; dismiss saves both
 * values to preferences and then calls updateBrightness. Subclasses supply the two update hooks.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

public abstract class ArticleMoreDialog extends FadeDialog {

	private SeekBar screenBrightnessBar;

	private SeekBar textSizeBar;

	/**
	 * The current values live in fields, so dismiss saves whatever the last slider move or show
	 * left in them.
	 */
	private float brightness;

	private float textSize;

	private int screenWidth;

	private PreferencesHelper prefHelper;

	public ArticleMoreDialog(Context context, final int left, final int bottom,
			int screenWidth, PreferencesHelper helper) {
		super(context, left, bottom);
		this.screenWidth = screenWidth;
		prefHelper = helper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	private void initViews() {
		screenBrightnessBar = (SeekBar) findViewById(R.id.seek_screen_brightness);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) screenBrightnessBar
				.getLayoutParams();
		// Both sliders get 55% of the screen width passed in, for example 396px on a 720px screen.
		params.width = (int) (screenWidth * 0.55);
		screenBrightnessBar.setLayoutParams(params);
		// A max of 99 caps brightness at 0.99 + 0.01 = 1.0, and progress 0 gives the 0.01 minimum
		// rather than zero.
		screenBrightnessBar.setMax(99);
		screenBrightnessBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						brightness = (float) progress / 100
								+ Constants.MIN_SCREEN_BRIGHTNESS;
						Utils.changeScreenBrightness(getWindow(), brightness);
					}
				});

		textSizeBar = (SeekBar) findViewById(R.id.seek_text_size);
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) textSizeBar
				.getLayoutParams();
		params2.width = (int) (screenWidth * 0.55);
		textSizeBar.setLayoutParams(params2);
		// Each step adds 0.1sp to the 15sp minimum, so progress 30 gives 18sp and progress 100
		// gives 25sp.
		textSizeBar.setMax(100);
		textSizeBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						textSize = (float) progress / 10
								+ Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP;
						updateTextSize(textSize);
					}
				});
	}

	@Override
	public void show() {
		super.show();

		// Progress is the inverse of the listener mapping, rounded so a float sum just under a step
		// does not drop to the one below; a stored value below the minimum gives negative
		// progress, which the SeekBar clamps to 0.
		brightness = Utils.getScreenBrightness(getWindow(), prefHelper);
		// If setProgress moves the slider, the listener runs and replaces the field with the
		// slider's step value, applying it at the same time.
		screenBrightnessBar
				.setProgress(Math.round((brightness - Constants.MIN_SCREEN_BRIGHTNESS) * 100));

		// Falls back to the default_text_size integer resource when no size has been stored.
		textSize = prefHelper.get(Float.class, R.id.article_text_size,
				(float) getContext().getResources().getInteger(
						R.integer.default_text_size));
		textSizeBar
				.setProgress(Math
						.round((textSize - Constants.ARTICLE_MIN_TEXT_SIZE_IN_SP) * 10));
	}

	@Override
	public void dismiss() {
		super.dismiss();
		prefHelper.save(brightness, R.id.screen_brightness);
		prefHelper.save(textSize, R.id.article_text_size);
		// Called only after both values have been saved.
		updateBrightness();
	}

	protected abstract void updateBrightness();

	protected abstract void updateTextSize(float textSize);
}
