package com.nortevia.xecure.util;

import android.util.Log;

/**
 * Log of Xecure Smart Sample, under one tag.
 */
public class XSLog {
	private static final String mTag = "XecureSmart";

	public static void d(String aMsg) {
		Log.d(mTag, String.valueOf(aMsg));
	}

	public static void i(String aMsg) {
		Log.i(mTag, String.valueOf(aMsg));
	}

	public static void e(String aMsg) {
		Log.e(mTag, String.valueOf(aMsg));
	}
}
