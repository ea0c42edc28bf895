// Stand-in (stubs/): the SlidingMenu library's SlidingMenu, which no registry serves.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Stand-in for the SlidingMenu library's SlidingMenu (com.slidingmenu.lib), with only the members
 * the app calls. The menu (behind view) lies over the content; beside it are its shadow and a
 * strip as wide as the behind offset, where the content shows faded and a click closes the menu.
 * toggle() shows and hides the menu.
 */
public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final LinearLayout behind;
	private final View shadow;
	private final View strip;
	private int touchModeAbove;

	public SlidingMenu(Context context) {
		super(context);
		behind = new LinearLayout(context);
		behind.setVisibility(GONE);
		shadow = new View(context);
		behind.addView(shadow, 0, LayoutParams.MATCH_PARENT);
		strip = new View(context);
		strip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		behind.addView(strip, 0, LayoutParams.MATCH_PARENT);
		addView(behind, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setContent(View content) {
		addView(content, 0);
	}

	public void setMenu(View menu) {
		behind.addView(menu, 0, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	/**
	 * Shows at once, without the library's slide animation.
	 */
	public void toggle() {
		behind.setVisibility(behind.getVisibility() == VISIBLE ? GONE : VISIBLE);
	}

	public void setShadowWidthRes(int resId) {
		shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
		shadow.requestLayout();
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void setBehindOffsetRes(int resId) {
		strip.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
		strip.requestLayout();
	}

	public void setFadeDegree(float degree) {
		strip.setBackgroundColor(Color.argb((int) (degree * 255), 0, 0, 0));
	}

	/**
	 * Only stored; unlike the library, no drag opens the menu.
	 */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}
}
