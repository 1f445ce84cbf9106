/*
 * Reads this app's own package info from the PackageManager, giving its versionName or
 * versionCode.
 */
package com.renlavel.mcgl.text;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    /**
     * Returns "" when the package cannot be found.
     */
    public static String getAppVersion(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Unlike getAppVersion, a missing package reaches the caller as NameNotFoundException.
     */
    public static int getVersionCode(final Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

}
