package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ViewPager whose glow at the first and last page can be switched off.
 */
public class OptionalPagingViewPager extends ViewPager {

	public OptionalPagingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisabledBoundaryAnimation(boolean disabled) {
		setOverScrollMode(disabled ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
	}
}
