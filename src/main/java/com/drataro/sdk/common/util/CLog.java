/*
 * Info and debug output depend on PMS.debugMode, while errors always print. All three use the
 * current PMS.debugTag, and String.valueOf turns null into "null".
 */
package com.drataro.sdk.common.util;

import android.util.Log;

import com.drataro.sdk.PMS;

public class CLog {
	public static void i(String msg) {
		if (PMS.debugMode) Log.i(PMS.debugTag, String.valueOf(msg));
	}

	public static void d(String msg) {
		if (PMS.debugMode) Log.d(PMS.debugTag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(PMS.debugTag, String.valueOf(msg));
	}
}
