/*
 * Turns a fast, mostly horizontal fling into a call to onFlingRight or onFlingLeft, and returns
 * the hook's result as the fling's result. Subclasses must supply onFlingRight; left flings return
 * false unless onFlingLeft is overridden.
 */
package com.qualeto.android.activity.detector;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 左右滑动手势检测
 *
 */
public abstract class ActivitySwitchListener extends GestureDetector.SimpleOnGestureListener {
	private int touchSlop;
	private int minVelocityHorizontal;

	public ActivitySwitchListener(Context context) {
		// The minimum horizontal travel in pixels is twice the platform paging slop.
		touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop() * 2;
		minVelocityHorizontal = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float xDiff = Math.abs(e2.getX() - e1.getX());
		// A move of 100 px across and 40 px down gives a ratio of 0.4, which passes if 100 also
		// exceeds touchSlop and the speed is high enough. A move of 100 across and 60 down is
		// rejected.
		float yDiff = Math.abs(e2.getY() - e1.getY());

		/*
		 * 滑动判断依据
		 * 1.X轴的滑动距离大于touchSlop，Y轴的滑动距离小于X轴滑动距离的一定百分比等组合依据；
		 * 2.X轴的滑动速度velocityX大于水平方向最小速度
		 */
		if (xDiff > touchSlop && yDiff/xDiff < 0.5 && Math.abs(velocityX) > minVelocityHorizontal) {
			// Right means the finger ended further right than it started.
			if (e2.getX() > e1.getX()) {
				return onFlingRight();
			} else {
				return onFlingLeft();
			}

		}

		// Short, slow or too diagonal flings are left unconsumed.
		return false;
	}

	protected boolean onFlingLeft() {
		return false;
	}

	protected abstract boolean onFlingRight();

}
