/*
 * Pairs share text with an image held as a string, both fixed at construction.
 */
package com.qualeto.android.activity.domain;

/**
 * 分享消息信息
 * 
 */
public class ShareInfo {
	// 分享内容
	private String content;
	// 分享图片
	private String shareImage;

	public ShareInfo(String content, String shareImage) {
		this.content = content;
		this.shareImage = shareImage;
	}

	public String getContent() {
		return content;
	}

	public String getShareImage() {
		return shareImage;
	}

}
