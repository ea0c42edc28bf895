/*
 * Two display skins, day and night.
 */
package com.qualeto.android.activity.domain;

public enum SkinMode {
	DAY, NIGHT;
}
