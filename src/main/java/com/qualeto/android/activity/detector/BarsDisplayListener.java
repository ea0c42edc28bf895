/*
 * Shows or hides bars in response to vertical scrolls and flings, and leaves the boundary check
 * and bar changes to three abstract methods. onScroll acts once the finger moves about 20 dp
 * between scroll callbacks. onFling acts on vertical speed alone and always shows the bars at a
 * boundary. onDown and onFling clear the stored first event, so each gesture starts again from its
 * own position.
 */
package com.qualeto.android.activity.detector;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 根据上下滑动手势隐藏/显示导航栏
 * 
 */
public abstract class BarsDisplayListener extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Only tested for null, marking whether the current gesture has started; its Y seeds
	 * preMotionEventY.
	 */
	private MotionEvent theFirstMotionEvent;
	private float preMotionEventY;
	// 触发隐藏和显示的最小滑动距离
	private int minFlingDistanceVertical;
	// 触发隐藏和显示的最小速度
	private int minVelocityVertical;

	/**
	 * On a screen of density 2.0 the distance threshold is 40 px, and the speed threshold is
	 * sixteen times the platform minimum fling velocity.
	 */
	public BarsDisplayListener(Context context) {
		// 20dp作为默认的最小滑动距离
		minFlingDistanceVertical = (int) (20 * context.getResources().getDisplayMetrics().density);
		minVelocityVertical = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 16;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// If e1 is null, the method returns while state is still null, so the next scroll tries
		// again to start the gesture.
		if (theFirstMotionEvent == null) {
			theFirstMotionEvent = e1;

			if (e1 == null) {
				return false;
			}

			preMotionEventY = theFirstMotionEvent.getY();
		}

		// 1.未滑动到WebView上下边界时，才根据滑动方向处理
		boolean reachBoundary = isViewReachBoundary();
		// With preMotionEventY at 300 and a 40 px threshold, a Y of 350 shows the bars, 250 hides
		// them, and anything within 40 px does nothing. preMotionEventY is replaced on every call,
		// so the threshold applies to movement since the previous callback.
		if (!reachBoundary) {
			// 2.根据滑动方向，上下滑动应用全屏
			if (e2.getY() - preMotionEventY > minFlingDistanceVertical) {
				// 3.向下滑动超过滑动门限值，则退出全屏
				showBars();
			} else if (e2.getY() - preMotionEventY < -minFlingDistanceVertical) {
				// 4.向上滑动超过滑动门限值，则应用全屏
				hideBars();
			}

		}
		// 5.一个滑动结束，此时e2.getY() == preMotionEventY
		if (e2.getY() - preMotionEventY == 0) {
			// 重置theFirstMotionEvent
			theFirstMotionEvent = null;
		}
		// 6.更新preMotionEventY
		preMotionEventY = e2.getY();

		// The superclass result is returned, so this listener never reports the scroll as
		// consumed.
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 1.如果滑动到WebView上下边界，提示栏显示出来
		boolean reachBoundary = isViewReachBoundary();
		// Android's Y axis grows downward, so a positive velocity is a downward fling and shows
		// the bars, and a fast upward fling hides them.
		if (reachBoundary) {
			showBars();
		} else {
			if (velocityY > minVelocityVertical) {
				// 2.手指离开屏幕，如果滑动速度较快，应该显示提示栏
				showBars();
			} else if (velocityY < -minVelocityVertical) {
				// 3.手指离开屏幕，如果滑动速度较快，应该隐藏提示栏
				hideBars();
			}
		}

		// 4.最终要重置theFirstMotionEvent
		theFirstMotionEvent = null;
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// A new touch discards any half-tracked gesture.
		theFirstMotionEvent = null;
		return super.onDown(e);
	}

	public abstract boolean isViewReachBoundary();

	public abstract void hideBars();

	public abstract void showBars();
}
