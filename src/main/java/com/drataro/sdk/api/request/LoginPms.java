/*
 * Sends cust_id and optional userData to the login endpoint and saves cust_id only on code "000",
 * so DeviceCert sends it later; the caller's callback runs on every result, after the save.
 */
package com.drataro.sdk.api.request;

import android.content.Context;

import com.drataro.sdk.api.APIManager;

import org.json.JSONObject;

public class LoginPms extends BaseRequest {

	public LoginPms(Context ctx) {
		super(ctx);
	}

	public void request(final String custId, JSONObject userData, final APIManager.APICallback apiCallback) {
		try {
			JSONObject json = new JSONObject();
			json.put("custId", custId);
			// With no userData the key is left out of the body instead of being sent as null.
			if (userData != null) {
				json.put("userData", userData);
			}
			apiManager.call("loginPms.m", json, new APIManager.APICallback() {
				@Override
				public void response(String code, JSONObject json) {
					if ("000".equals(code)) {
						mPrefs.putString("cust_id", custId);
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
