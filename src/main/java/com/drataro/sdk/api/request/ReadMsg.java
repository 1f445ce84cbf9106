/*
 * Sends the optional msgId and the reads array to the read endpoint, and on code "000" marks each
 * listed id as read in PMSDB before calling back.
 */
package com.drataro.sdk.api.request;

import android.content.Context;

import com.drataro.sdk.api.APIManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadMsg extends BaseRequest {

	public ReadMsg(Context ctx) {
		super(ctx);
	}

	public void request(String msgId, final JSONArray reads, final APIManager.APICallback apiCallback) {
		try {
			JSONObject json = new JSONObject();
			// A null or empty msgId is left out of the body.
			if (msgId != null && !"".equals(msgId)) {
				json.put("msgId", msgId);
			}
			json.put("reads", reads);
			apiManager.call("readMsg.m", json, new APIManager.APICallback() {
				@Override
				public void response(String code, JSONObject json) {
					if ("000".equals(code)) {
						// The callback uses the caller's reads array, so changing it before the
						// response arrives changes which rows get marked.
						for (int i = 0; i < reads.length(); i++) {
							mDB.updateReadMsg(reads.optString(i));
						}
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
