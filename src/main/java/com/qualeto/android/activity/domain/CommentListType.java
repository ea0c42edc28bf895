package com.qualeto.android.activity.domain;

/**
 * The comment tabs, in tab order. The url is a path prefix that takes the item id.
 */
public enum CommentListType {
	QUALETO("comment/list/", "评论"), WEIBO("comment/weibo/list/", "微博评论");

	private String url;
	private String title;

	private CommentListType(String url, String title) {
		this.url = url;
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}
}
