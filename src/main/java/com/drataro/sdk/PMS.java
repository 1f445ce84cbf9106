/*
 * Holds one instance per application context, which owns a Prefs handle; the setters persist
 * settings as strings, with booleans stored as "Y" or "N". Other SDK classes read these keys
 * through Prefs, so the key names here are shared with code such as PMSUtil. The debug tag and
 * mode are static and read directly by CLog, so setting them on any instance affects all logging.
 * Message listing goes to the PMSDB singleton.
 */
package com.drataro.sdk;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.db.PMSDB;
import com.drataro.sdk.push.mqtt.MQTTService;

public class PMS implements IPMSConsts {
	public static String debugTag = "PMS";
	/**
	 * Defaults to on; when false, CLog drops info and debug output but still prints errors.
	 */
	public static boolean debugMode = true;

	private static PMS instance;

	private final Context mContext;
	private final Prefs mPrefs;
	private OnReceivePushListener onReceivePushListener;

	public interface OnReceivePushListener {
		boolean onReceive(Context ctx, Bundle extra);
	}

	private PMS(Context ctx) {
		mContext = ctx;
		mPrefs = new Prefs(ctx);
	}

	public static synchronized PMS getInstance(Context ctx) {
		// Compares the application context by identity and rebuilds when it differs; because an
		// Activity is reduced to its application context, the Activity itself is never held.
		if (instance == null || instance.mContext != ctx.getApplicationContext()) {
			instance = new PMS(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The next getInstance builds a fresh instance with a new Prefs.
	 */
	public static synchronized void clear() {
		instance = null;
	}

	/**
	 * A reader testing for "Y" treats an unset key, which reads as "", as off.
	 */
	private static String yn(boolean b) {
		return b ? "Y" : "N";
	}

	public void setNotiReceiver(String action) {
		mPrefs.putString("noti_receiver", action);
	}

	public void setDebugTAG(String tag) {
		debugTag = tag;
	}

	public void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public void isGCMPush(boolean gcm) {
		mPrefs.putString("gcm_flag", yn(gcm));
	}

	public void setIsPopupActivity(boolean popup) {
		mPrefs.putString("is_popup_activity", yn(popup));
	}

	public void setRingMode(boolean ring) {
		mPrefs.putString("ring_flag", yn(ring));
	}

	public void setVibeMode(boolean vibe) {
		mPrefs.putString("vibe_flag", yn(vibe));
	}

	public void setScreenWakeup(boolean wakeup) {
		mPrefs.putString("screen_wakeup_flag", yn(wakeup));
	}

	public void setPopupNoti(boolean popup) {
		mPrefs.putString("alert_flag", yn(popup));
	}

	public void setUuid(String uuid) {
		mPrefs.putString("uuid", uuid);
	}

	public void startMQTTService(Context ctx) {
		ctx.startService(new Intent(ctx, MQTTService.class));
	}

	/**
	 * Page is 1-based: page 2 with 20 rows skips the first 20 rows.
	 */
	public Cursor selectMsgList(int page, int rows) {
		return PMSDB.getInstance(mContext).selectMsgList(page, rows);
	}

	public OnReceivePushListener getOnReceivePushListener() {
		return onReceivePushListener;
	}
}
