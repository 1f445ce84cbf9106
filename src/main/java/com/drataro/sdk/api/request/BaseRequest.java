/*
 * Each request gets its own polling API manager and Prefs and shares the process-wide PMSDB
 * singleton, so subclasses only build parameters and handle results.
 */
package com.drataro.sdk.api.request;

import android.content.Context;

import com.drataro.sdk.api.APIManagerPolling;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.db.PMSDB;

public class BaseRequest {
	protected Context mContext;
	protected APIManagerPolling apiManager;
	protected PMSDB mDB;
	protected Prefs mPrefs;

	public BaseRequest(Context ctx) {
		mContext = ctx;
		apiManager = new APIManagerPolling(ctx);
		mDB = PMSDB.getInstance(ctx);
		mPrefs = new Prefs(ctx);
	}
}
