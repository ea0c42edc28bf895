/*
 * Holds shared values for screen brightness, article content, popup timing, text size, dialog
 * width and skin preference.
 */
package com.qualeto.android.util;

public class Constants {

	public static final float DEFAULT_BRIGHTNESS = -1;
	/**
	 * ArticleMoreDialog adds this to progress/100, so slider positions 0 to 99 map to 0.01 to 1.0.
	 */
	public static final float MIN_SCREEN_BRIGHTNESS = 0.01f;

	public static final String ARTICLE_CONTENT_ELEMENT_ID = "article";

	public static final int POPUP_WINDOW_DELAY_DISMISS_IN_MS = 50;

	public static final float ARTICLE_MIN_TEXT_SIZE_IN_SP = 15f;

	public static final double DIALOG_WIDTH_RATIO = 0.97;

	public static final String CURRENT_SKIN = "current_skin";
}
