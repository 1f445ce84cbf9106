/*
 * Sends four flag strings to the config endpoint and passes the callback through unchanged; unlike
 * the other requests it stores nothing locally.
 */
package com.drataro.sdk.api.request;

import android.content.Context;

import com.drataro.sdk.api.APIManager;

import org.json.JSONObject;

public class SetConfig extends BaseRequest {

	public SetConfig(Context ctx) {
		super(ctx);
	}

	public void request(String msgFlag, String notiFlag, String mktFlag, String infoFlag, final APIManager.APICallback apiCallback) {
		try {
			JSONObject json = new JSONObject();
			json.put("msgFlag", msgFlag);
			json.put("notiFlag", notiFlag);
			json.put("mktFlag", mktFlag);
			json.put("infoFlag", infoFlag);
			apiManager.call("setConfig.m", json, apiCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
