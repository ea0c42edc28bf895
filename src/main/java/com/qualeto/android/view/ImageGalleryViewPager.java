package com.qualeto.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager of the image gallery.
 */
public class ImageGalleryViewPager extends ViewPager {

	public ImageGalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
