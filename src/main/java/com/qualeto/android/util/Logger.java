/*
 * Wraps androlog's Log with a tag fixed to the owning class's full name, offering debug, info,
 * error and warning calls that take a message, a throwable, or both.
 */
package com.qualeto.android.util;

import de.akquinet.android.androlog.Log;

public class Logger {

	private final String tag;

	public Logger(Class<?> clazz) {
		this.tag = clazz.getName();
	}

	/**
	 * Calls toString on the message, so a null message throws NullPointerException in every
	 * overload.
	 */
	public void d(Object message) {
		Log.d(tag, message.toString());
	}

	/**
	 * Overloads that take only a throwable log it with an empty message.
	 */
	public void d(Throwable tr) {
		d("", tr);
	}

	public void d(Object message, Throwable tr) {
		Log.d(tag, message.toString(), tr);
	}

	public void i(Object message) {
		Log.i(tag, message.toString());
	}

	public void i(Throwable tr) {
		i("", tr);
	}

	public void i(Object message, Throwable tr) {
		Log.i(tag, message.toString(), tr);
	}

	public void e(Object message) {
		Log.e(tag, message.toString());
	}

	public void e(Throwable tr) {
		e("", tr);
	}

	public void e(Object message, Throwable tr) {
		Log.e(tag, message.toString(), tr);
	}

	public void w(Object message) {
		Log.w(tag, message.toString());
	}

	public void w(Throwable tr) {
		w("", tr);
	}

	public void w(Object message, Throwable tr) {
		Log.w(tag, message.toString(), tr);
	}
}
