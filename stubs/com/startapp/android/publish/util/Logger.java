// Plain stand-in for the StartApp ad SDK (not rebuilt here): only the members AppWallActivity calls.
package com.startapp.android.publish.util;

import android.util.Log;

/** Hands the SDK's log lines on to android.util.Log. */
public final class Logger {
	private static final String TAG = "StartApp";

	public static void log(int priority, String message, Throwable error) {
		Log.println(priority, TAG, error == null ? message : message + "\n" + Log.getStackTraceString(error));
	}
}
