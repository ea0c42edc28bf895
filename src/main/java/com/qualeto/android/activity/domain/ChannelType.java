/*
 * Gives each channel source two server path fragments, one for listing its channels and one for
 * its reader items; the channel list adapter also picks a fixed icon for USER.
 */
package com.qualeto.android.activity.domain;

public enum ChannelType {
	SITE("auto/site/categories", "auto/site/items"), USER("collection/folders", "collection/items");

	private String channelUrl;
	private String readerModuleUrl;

	private ChannelType(String channelUrl, String readerModuleUrl) {
		this.channelUrl = channelUrl;
		this.readerModuleUrl = readerModuleUrl;
	}

	public String getChannelUrl() {
		return this.channelUrl;
	}

	public String getReaderModuleUrl() {
		return this.readerModuleUrl;
	}
}
