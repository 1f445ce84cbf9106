/*
 * All SDK settings share the private file "pms_prefs", which every instance opens. Missing strings
 * read as "" and missing ints as 0.
 */
package com.drataro.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
	private final SharedPreferences mPrefs;

	public Prefs(Context ctx) {
		mPrefs = ctx.getSharedPreferences("pms_prefs", Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		return mPrefs.getString(key, "");
	}

	public void putString(String key, String value) {
		// commit writes synchronously, so the value is on disk before the call returns; putBoolean
		// behaves the same way.
		mPrefs.edit().putString(key, value).commit();
	}

	public int getInt(String key) {
		return mPrefs.getInt(key, 0);
	}

	public void putBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}
}
