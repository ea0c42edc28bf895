package com.qualeto.android.activity.domain;

/**
 * 离线下载模式
 */
public enum OfflineDownloadMode {
	/**
	 * 全部下载
	 */
	DOWNLOAD_ALL,
	
	/**
	 * 只下载文本和基本样式
	 */
	ONLY_TEXT
}
