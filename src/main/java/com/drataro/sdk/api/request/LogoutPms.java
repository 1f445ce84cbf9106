/*
 * Sends an empty body to the logout endpoint; on code "000" it clears cust_id to "", the same
 * value Prefs returns for a missing key. The caller's callback receives every result.
 */
package com.drataro.sdk.api.request;

import android.content.Context;

import com.drataro.sdk.api.APIManager;

import org.json.JSONObject;

public class LogoutPms extends BaseRequest {

	public LogoutPms(Context ctx) {
		super(ctx);
	}

	public void request(final APIManager.APICallback apiCallback) {
		try {
			apiManager.call("logoutPms.m", new JSONObject(), new APIManager.APICallback() {
				@Override
				public void response(String code, JSONObject json) {
					if ("000".equals(code)) {
						mPrefs.putString("cust_id", "");
					}
					if (apiCallback != null) {
						apiCallback.response(code, json);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
