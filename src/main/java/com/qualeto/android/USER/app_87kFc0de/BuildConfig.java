package com.qualeto.android.USER.app_87kFc0de;

public final class BuildConfig {
	public static final boolean	DEBUG	= false;
}
