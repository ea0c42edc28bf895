/*
 * Maps each sync style to a pipe-separated format string and back.
 */
package com.qualeto.android.activity.domain;

public enum WeiboSyncStyle {

	TITLE_CONTENT_THUMBNAIL("TITLE|CONTENT|THUMBNAIL"), TITLE_THUMBNAIL("TITLE|THUMBNAIL"), TITLE("TITLE");

	private String format;

	private WeiboSyncStyle(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * The pipe is escaped because replaceAll takes a regex, so "TITLE|THUMBNAIL" becomes
	 * TITLE_THUMBNAIL. An unknown string throws IllegalArgumentException from valueOf.
	 */
	public static WeiboSyncStyle toStyle(String format) {
		return WeiboSyncStyle.valueOf(format.replaceAll("\\|", "_"));
	}
}
