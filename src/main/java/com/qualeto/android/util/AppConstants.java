/*
 * Adds metadata key names to the shared constants inherited from Constants.
 */
package com.qualeto.android.util;

public class AppConstants extends Constants {

	public static final String META_QUALETO_ID = "QUALETO_ID";
	public static final String META_QUALETO_TYPE = "QUALETO_TYPE";
}
