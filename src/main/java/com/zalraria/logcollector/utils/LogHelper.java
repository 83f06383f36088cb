/*
 * Forwards debug, error, info and warning messages to android.util.Log only while the static
 * enableDefaultLog switch is on, returning Log's own result. When the switch is off, each method
 * logs nothing and returns -1. A null message is replaced with an empty string first.
 */
package com.zalraria.logcollector.utils;

import android.util.Log;

public class LogHelper {
	public static boolean enableDefaultLog = false;
	
	private static final int RETURN_NOLOG = -1;
	
	public static int d(String tag, String msg) {
		if (msg == null) {
			msg = "";
		}
		if (enableDefaultLog) {
			return Log.d(tag, msg);
		}
		return RETURN_NOLOG;
	}
	
	public static int e(String tag, String msg) {
		if (msg == null) {
			msg = "";
		}
		if (enableDefaultLog) {
			return Log.e(tag, msg);
		}
		return RETURN_NOLOG;
	}
	
	public static int i(String tag, String msg) {
		if (msg == null) {
			msg = "";
		}
		if (enableDefaultLog) {
			return Log.i(tag, msg);
		}
		return RETURN_NOLOG;
	}
	
	public static int w(String tag, String msg) {
		if (msg == null) {
			msg = "";
		}
		if (enableDefaultLog) {
			return Log.w(tag, msg);
		}
		return RETURN_NOLOG;
	}
}
