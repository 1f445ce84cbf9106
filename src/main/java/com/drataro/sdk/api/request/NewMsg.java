/*
 * Fetches messages, stores each in PMSDB and raises the stored max_user_msg_id to the highest id
 * seen. All parameters are sent as strings, and rows goes under the key "row". On success the rows
 * are stored before the caller's callback runs, so the callback can read them from the database.
 */
package com.drataro.sdk.api.request;

import android.content.Context;

import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.bean.Msg;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewMsg extends BaseRequest {

	public NewMsg(Context ctx) {
		super(ctx);
	}

	public void request(String type, String reqUserMsgId, String msgGrpCd, String page, String rows, final APIManager.APICallback apiCallback) {
		try {
			JSONObject json = new JSONObject();
			json.put("type", type);
			json.put("reqUserMsgId", reqUserMsgId);
			json.put("msgGrpCd", msgGrpCd);
			json.put("page", page);
			json.put("row", rows);
			apiManager.call("newMsg.m", json, new APIManager.APICallback() {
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

	/** Stores the messages and moves max_user_msg_id to the highest userMsgId received. */
	private void requiredResultProc(JSONObject json) {
		JSONArray list = json.optJSONArray("list");
		// Needs a numeric stored value; DeviceCert seeds "-1", so this runs correctly only after
		// device certification.
		long max = Long.parseLong(mPrefs.getString("max_user_msg_id"));
		// A response without "list" skips the loop and rewrites the maximum unchanged.
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			Msg msg = new Msg();
			msg.msgId = o.optString("msgId");
			msg.userMsgId = o.optString("userMsgId");
			msg.msgGrpCd = o.optString("msgGrpCd");
			msg.pushTitle = o.optString("pushTitle");
			msg.pushMsg = o.optString("pushMsg");
			msg.pushImg = o.optString("pushImg");
			msg.msgText = o.optString("msgText");
			msg.msgType = o.optString("msgType");
			msg.appLink = o.optString("appLink");
			msg.readYn = o.optString("readYn", "N");
			msg.expireDate = o.optString("expireDate");
			// Replaces any stored message with the same msgId, so a repeated fetch adds no
			// duplicate but resets READ_YN to the server value, "N" when absent.
			mDB.insertMsg(msg);
			// Compared as numbers, not text, so ids "9" and "10" give 10.
			max = Math.max(max, Long.parseLong(msg.userMsgId));
		}
		// Stored as decimal text, for example "-1" when nothing arrived.
		mPrefs.putString("max_user_msg_id", "" + max);
	}
}
