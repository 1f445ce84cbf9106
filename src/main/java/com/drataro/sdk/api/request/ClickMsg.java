/*
 * Builds the clickMsg.m request from an optional message id and an array of clicks and forwards
 * the reply to the caller's callback.
 */
package com.drataro.sdk.api.request;

import android.content.Context;

import com.drataro.sdk.api.APIManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClickMsg extends BaseRequest {
	
	public ClickMsg(Context ctx) {
		super(ctx);
	}
	
	/**
	 * msgId is left out when null or empty, and clicks is put as given. Returns null if building
	 * fails, which leaves the null check to apiManager.call.
	 */
	public JSONObject getParam(final String msgId, final JSONArray clicks) {
		JSONObject json = null;
		
		try {
			json = new JSONObject();
			if(msgId != null && !"".equals(msgId)) {
				json.put("msgId", msgId);
			}
			json.put("clicks", clicks);
		} catch(Exception e) {
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}

	/*
	 * only clicks, without msgId
	 */
	public void request(JSONArray clicks, final APIManager.APICallback apiCallback) {
		// Same as the three-argument form with msgId null, so the body carries only clicks.
		request(null, clicks, apiCallback);
	}
	
	public void request(String msgId, final JSONArray clicks, final APIManager.APICallback apiCallback) {

		try {

			// The wrapper runs the success hook on 000 and then always forwards code and json
			// unchanged.
			apiManager.call("clickMsg.m", getParam(msgId, clicks), new APIManager.APICallback() {

				@Override
				public void response(String code, JSONObject json) {
					
					if("000".equals(code)) {
						requiredResultProc(json);
					}

					if(apiCallback != null) {
						apiCallback.response(code, json);
					}

				}
			});
		}  catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing with the reply and always returns true.
	 */
	private boolean requiredResultProc(JSONObject json) {
		
		return true;
	}
}
