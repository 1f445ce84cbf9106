/*
 * Gives an install-wide random id kept in the device_info preferences, and the OS release string.
 */
package com.renlavel.mcgl.text;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class DeviceInfo {

    /**
     * A random id made on the first call and kept in the preferences, so it stays the same across starts.
     */
    public static String getUuid(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is saved before it is returned.
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    public static String getDeviceName() {
        // Despite the method name, this returns the OS release version, not a device model.
        return Build.VERSION.RELEASE;
    }

}
