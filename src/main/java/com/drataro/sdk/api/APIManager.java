/*
 * Callback used by the request classes, which treat code "000" as success.
 */
package com.drataro.sdk.api;

import org.json.JSONObject;

public interface APIManager {
	interface APICallback {
		void response(String code, JSONObject json);
	}
}
