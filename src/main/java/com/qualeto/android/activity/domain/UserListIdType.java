/*
 * Tells whether the id used to fetch a user list is an item id or a comment id.
 */
package com.qualeto.android.activity.domain;

public enum UserListIdType {
	/**
	 * 根据itemId获取用户列表
	 */
	ITEM_ID,
	/**
	 * 根据commentId获取用户列表
	 */
	COMMENT_ID
}
