/*
 * An ImageView whose frame grows or shrinks by 5% of its current size on each side per call, with
 * shrinking limited by half the screen size recorded at construction.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 
 * 文章详情页点击图片后显示的ImageView
 * 可伸缩
 * 
 */
public class ArticleImageView extends ImageView {
	private int orginalWidth;// 初始化的宽w
	private int orginalHeight;// 初始化的高h

	public ArticleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		orginalWidth = context.getResources().getDisplayMetrics().widthPixels;
		orginalHeight = getContext().getResources().getDisplayMetrics().heightPixels;

	}

	public void setScale(float scaleRateY) {
		//缩放比率0.05
		if (scaleRateY > 0) {
			// Each side moves outward by 5% of the current size, so a 400px-wide view becomes
			// 440px wide.
			setFrame(getLeft() - (int) (getWidth() * 0.05f), getTop() - (int) (getHeight() * 0.05f), getRight()
					+ (int) (getWidth() * 0.05f), getBottom() + (int) (getHeight() * 0.05f));
		} else if (scaleRateY < 0) {
			// Shrinking stops once width or height is at most half the screen; on a 1080px-wide
			// screen the width must stay above 540.
			if ((getWidth() > orginalWidth / 2) && (getHeight() > orginalHeight / 2)) {
				setFrame(getLeft() + (int) (getWidth() * 0.05f), getTop() + (int) (getHeight() * 0.05f), getRight()
						- (int) (getWidth() * 0.05f), getBottom() - (int) (getHeight() * 0.05f));
			}
		} else {
			// Zero resets the view to the full screen size through new layout params instead of
			// setFrame.
			setLayoutParams(new RelativeLayout.LayoutParams(orginalWidth, orginalHeight));
		}

	}
}
