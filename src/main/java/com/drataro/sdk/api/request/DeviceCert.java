/*
 * Sends the stored uuid and cust_id with a fixed "A" marker to the device endpoint. On code "000"
 * it stores the returned app user id, enc key and log flags before passing the result on, so the
 * caller's callback already sees the new values. The first successful run also seeds the message
 * cursor and the day marker, and later runs keep them.
 */
package com.drataro.sdk.api.request;

import android.content.Context;

import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.common.util.DateUtil;
import com.drataro.sdk.common.util.PMSUtil;

import org.json.JSONObject;

public class DeviceCert extends BaseRequest {

	public DeviceCert(Context ctx) {
		super(ctx);
	}

	public JSONObject getParam() {
		JSONObject json = new JSONObject();
		try {
			json.put("uuid", mPrefs.getString("uuid"));
			json.put("custId", mPrefs.getString("cust_id"));
			json.put("os", "A");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	public void request(final APIManager.APICallback apiCallback) {
		try {
			apiManager.call("deviceCert.m", getParam(), new APIManager.APICallback() {
				@Override
				public void response(String code, JSONObject json) {
					if ("000".equals(code)) {
						requiredResultProc(json);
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

	private void requiredResultProc(JSONObject json) {
		mPrefs.putString("app_user_id", json.optString("appUserId"));
		mPrefs.putString("enc_key", json.optString("encKey"));
		// Missing flags are stored as "N" rather than "".
		mPrefs.putString("api_log_flag", json.optString("apiLogFlag", "N"));
		mPrefs.putString("private_log_flag", json.optString("privateLogFlag", "N"));
		// Seeded to "-1" only when unset, so NewMsg can parse it as a number before any message
		// arrives and any real id compares higher.
		if ("".equals(mPrefs.getString("max_user_msg_id"))) {
			mPrefs.putString("max_user_msg_id", "-1");
		}
		if ("".equals(mPrefs.getString("pref_yesterday"))) {
			mPrefs.putString("pref_yesterday", DateUtil.getNowDateMo());
		}
		// Written after every other key, so a reader that sees "devicecert_complete" finds them
		// already present.
		PMSUtil.setDeviceCertStatus(mContext, "devicecert_complete");
	}
}
