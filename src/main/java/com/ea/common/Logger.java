/*
 * Thin static wrappers over android.util.Log: the one-argument forms and e(msg, t) log under the
 * fixed tag EAGame, while v(tag, msg) takes its caller's tag.
 */
package com.ea.common;

import android.util.Log;

public final class Logger
{
	private static final String TAG = "EAGame";

	public static void v(String msg) { Log.v(TAG, msg); }

	public static void v(String tag, String msg) { Log.v(tag, msg); }

	public static void d(String msg) { Log.d(TAG, msg); }

	public static void i(String msg) { Log.i(TAG, msg); }

	public static void e(String msg) { Log.e(TAG, msg); }

	public static void e(String msg, Throwable t) { Log.e(TAG, msg, t); }
}
