/*
 * Asks ConnectivityManager about one network type and counts it only when it is connected, so a
 * type the device lacks reads as false. Also wraps the support-library permission check and the
 * Jelly Bean check.
 */
package com.drataro.sdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PhoneState {
	private static boolean connected(Context ctx, int type) {
		// getNetworkInfo returns null when the device has no network of that type.
		NetworkInfo ni = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(type);
		return ni != null && ni.isConnected();
	}

	public static boolean getWifiState(Context ctx) {
		return connected(ctx, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean get3GState(Context ctx) {
		return connected(ctx, ConnectivityManager.TYPE_MOBILE);
	}

	public static boolean permissionChecker(Context ctx, String permission) {
		return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Big picture notifications exist from Jelly Bean on. */
	public static boolean isNotificationNewStyle() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
