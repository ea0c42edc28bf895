/*
 * Pairs share text with a thumbnail bitmap. Both are set once in the constructor and have no
 * setters. toString prints the bitmap's own toString.
 */
package com.qualeto.android.activity.domain;

import android.graphics.Bitmap;

public class ShareContents {
	private String description;//请输入分享文字内容
	private Bitmap thumbnail;
	
	public ShareContents(String description, Bitmap thumbnail) {
		this.description = description;
		this.thumbnail = thumbnail;
	}

	public String getDescription() {
		return description;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	@Override
	public String toString() {
		return "ShareContents [description=" + description + ", thumbnail=" + thumbnail + "]";
	}
	
}
