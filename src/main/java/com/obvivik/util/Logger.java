/*
 * Holds one shared instance that passes each tag and message to android.util.Log at verbose, debug
 * or info level.
 */
package com.obvivik.util;

import android.util.Log;

public class Logger {
	private static Logger logger = new Logger();

	public static Logger getLogger() {
		return logger;
	}

	public void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
