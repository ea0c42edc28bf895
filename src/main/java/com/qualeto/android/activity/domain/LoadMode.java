/*
 * Callers pass one constant to choose how a load updates the screen.
 */
package com.qualeto.android.activity.domain;

public enum LoadMode {
	/**
	 * 刷新，锁住UI，弹出加载对话框
	 */
	REFRESH,
	/**
	 * “刷新”，手指上拉时，更新顶部图片等UI
	 */
	RELOAD,
	/**
	 * 加载更多
	 */
	LOADMORE
}
