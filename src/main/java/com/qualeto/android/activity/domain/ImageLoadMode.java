/*
 * Three choices for when images may load: on Wi-Fi only, on any network, or never.
 */
package com.qualeto.android.activity.domain;

public enum ImageLoadMode {
	ONLY_WIFI, ALL_NETWORK, NEVER
}
