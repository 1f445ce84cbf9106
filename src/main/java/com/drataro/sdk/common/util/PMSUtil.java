/*
 * Reads SDK settings from the manifest's application meta-data, from drawables looked up by name,
 * and from the Prefs keys written by PMS and DeviceCert. Every call reads its source again, so
 * nothing is cached and changes show at once. Missing meta-data yields null and missing drawables
 * yield 0.
 */
package com.drataro.sdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

public class PMSUtil {
	private static Bundle metaData(Context ctx) {
		try {
			Bundle meta = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// A missing package and absent meta-data both give an empty Bundle, so lookups return
			// null instead of throwing.
			return meta == null ? new Bundle() : meta;
		} catch (PackageManager.NameNotFoundException e) {
			return new Bundle();
		}
	}

	private static String getMetaData(Context ctx, String name) {
		return metaData(ctx).getString(name);
	}

	public static String getServerUrl(Context ctx) {
		return getMetaData(ctx, "PMS_SERVER_URL");
	}

	public static String getMqttServerUrl(Context ctx) {
		return getMetaData(ctx, "PMS_MQTT_SERVER_URL");
	}

	/** aapt turns a "#rrggbb" meta-data value into a color int. */
	public static String getNotiBackColor(Context ctx) {
		Object color = metaData(ctx).get("PMS_NOTI_BACK_COLOR");
		// %08x keeps the alpha byte, so opaque red becomes "#ffff0000".
		return color instanceof Integer ? String.format("#%08x", color) : (String) color;
	}

	public static String getPushPopupActivity(Context ctx) {
		return getMetaData(ctx, "PMS_PUSH_POPUP_ACTIVITY");
	}

	public static boolean getPopupActivity(Context ctx) {
		return "Y".equals(new Prefs(ctx).getString("is_popup_activity"));
	}

	public static int getIconId(Context ctx) {
		// getIdentifier returns 0 when the app has no drawable of that name.
		return ctx.getResources().getIdentifier("noti_icon", "drawable", ctx.getPackageName());
	}

	public static int getLargeIconId(Context ctx) {
		return ctx.getResources().getIdentifier("noti_large_icon", "drawable", ctx.getPackageName());
	}

	public static String getDeviceCertStatus(Context ctx) {
		return new Prefs(ctx).getString("device_cert_status");
	}

	public static void setDeviceCertStatus(Context ctx, String status) {
		new Prefs(ctx).putString("device_cert_status", status);
	}

	public static String getAppUserId(Context ctx) {
		return new Prefs(ctx).getString("app_user_id");
	}

	public static String getEncKey(Context ctx) {
		return new Prefs(ctx).getString("enc_key");
	}

	/** Appends value to the JSON array kept under key. */
	public static void arrayToPrefs(Context ctx, String key, String value) {
		Prefs prefs = new Prefs(ctx);
		try {
			String stored = prefs.getString(key);
			// An unset key reads as "" and starts a new array; duplicates are appended, so adding
			// "7" twice stores ["7","7"], and text that is not an array is only logged.
			JSONArray arr = "".equals(stored) ? new JSONArray() : new JSONArray(stored);
			prefs.putString(key, arr.put(value).toString());
		} catch (JSONException e) {
			CLog.e(e.getMessage());
		}
	}
}
