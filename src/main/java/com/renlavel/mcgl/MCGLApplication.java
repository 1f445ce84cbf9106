/*
 * Application subclass that schedules two daily polling broadcasts at times derived from an id,
 * sends a stored message flag again when a server response differs, and offers helpers for
 * process, task and network checks. The static preferences field is shared by all the static
 * put/get helpers and is set only by getAppPreferences, which must run before them or they throw
 * NullPointerException.
 */
package com.renlavel.mcgl;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;

import com.renlavel.mcgl.logging.Logger;
import com.renlavel.mcgl.pms.PollingBroadcastReceiver;
import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.api.request.SetConfig;
import com.drataro.sdk.common.util.Prefs;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MCGLApplication extends Application {

	public static String notReachableRequestUrl;

	public static SharedPreferences preferences;

	// Sends the stored message flag again when the server reports a different one.
	public APIManager.APICallback pmsCallback = new APIManager.APICallback() {
		@Override
		public void response(String code, JSONObject json) {
			// A null json throws NullPointerException at the first log line, and the outer handler
			// catches it; a missing msgFlag key throws JSONException, which is caught inside.
			// noopCallback is read when the request is made, not when this field is created, so
			// its later declaration does not leave it null.
			try {
				Logger.logInfo("MCGL_PMS", "ApiCallback Response : " + String.format("code:%s\n\n%s", code, json.toString()));
				try {
					String msgFlag = new Prefs(getApplicationContext()).getString("msg_flag");
					if( !json.getString("msgFlag").equals(msgFlag)) {
						Logger.logInfo("MCGL_PMS", json.getString("msgFlag") + ", " + msgFlag);
						// The stored flag is passed as each of the first three arguments, with "Y"
						// as the fourth; the reply goes to noopCallback and is ignored.
						new SetConfig(getApplicationContext()).request(msgFlag, msgFlag, msgFlag, "Y", noopCallback);
					} else {
						Logger.logInfo("SMCGL_PMS", json.getString("msgFlag") + ", " + msgFlag);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch(NullPointerException npe) {
				npe.printStackTrace();
			}
		}
	};

	public APIManager.APICallback noopCallback = new APIManager.APICallback() {
		@Override
		public void response(String code, JSONObject json) {
		}
	};

	public void registerAlarm(String mMdn) {
		PendingIntent sender1, sender2;

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		long[] alarmTime = computeAlarmTimes(mMdn);

		// Request codes 1004 and 1005 keep the two PendingIntents distinct even though their
		// intents match. unregisterAlarm must build them with the same codes and intent to cancel
		// them.
		sender1 = PendingIntent.getBroadcast(this, 1004, new Intent(this, PollingBroadcastReceiver.class), 0);
		sender2 = PendingIntent.getBroadcast(this, 1005, new Intent(this, PollingBroadcastReceiver.class), 0);

		// The interval is one day. Both times are set for today and may already have passed.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmTime[0], AlarmManager.INTERVAL_DAY, sender1);
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmTime[1], AlarmManager.INTERVAL_DAY, sender2);
	}

	public void unregisterAlarm() {
		Logger.logInfo("MCGL_PMS", "unregisterAlarm");
		PendingIntent sender1, sender2;

		sender1 = PendingIntent.getBroadcast(this, 1004, new Intent(this, PollingBroadcastReceiver.class), 0);
		sender2 = PendingIntent.getBroadcast(this, 1005, new Intent(this, PollingBroadcastReceiver.class), 0);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender1);
		am.cancel(sender2);
	}

	// Derives two daily times (about 9 hours apart) from the last three characters of the id.
	public long[] computeAlarmTimes(String mMdn) {
		int firstHour, firstMin, firstSec;
		int secondHour, secondMin, secondSec;

		float ratio;
		int radix;
		String regex = "^[0-9]*$";

		// The pattern also matches an empty string. Any other id is read in base 36, so a
		// character that is not a digit or letter throws NumberFormatException.
		if (Pattern.matches(regex, mMdn)) {
			ratio = 10;
			radix = 10;
		} else {
			ratio = 36;
			radix = 36;
		}

		int last = mMdn.length();
		// Needs at least three characters, or substring throws StringIndexOutOfBoundsException.
		char[] lastDigits = mMdn.substring(last - 3, last).toCharArray();

		firstHour = Integer.parseInt(Character.toString(lastDigits[0]), radix);
		firstMin = Integer.parseInt(Character.toString(lastDigits[1]), radix);
		firstSec = Integer.parseInt(Character.toString(lastDigits[2]), radix);

		// Each digit is scaled by its base, so the hour lands on 8 or 9 and minutes and seconds on
		// 0 to 58. For a decimal id ending in 358: hour 2*0.3 = 0.6 truncates to 0, giving 8;
		// minute 60*0.5 = 30; second 60*0.8 = 48; so the times are 8:30:48 and 17:30:48.
		firstHour = (int) (2 * (firstHour / ratio)) + 8;
		firstMin = (int) (60 * (firstMin / ratio));
		firstSec = (int) (60 * (firstSec / ratio));

		secondHour = firstHour + 9;
		secondMin = firstMin;
		secondSec = firstSec;

		Logger.logInfo("MCGL_PMS", "firstTime = " + Integer.toString(firstHour) + ":" + Integer.toString(firstMin) + ":" + Integer.toString(firstSec));
		Logger.logInfo("MCGL_PMS", "secondTime = " + Integer.toString(secondHour) + ":" + Integer.toString(secondMin) + ":" + Integer.toString(secondSec));

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		Calendar t1 = Calendar.getInstance();
		// set() leaves the millisecond field from getInstance() unchanged, so both times carry the
		// current milliseconds; both use today's date in the default time zone.
		t1.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), firstHour, firstMin, firstSec);

		Calendar t2 = Calendar.getInstance();
		t2.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), secondHour, secondMin, secondSec);

		return new long[] { t1.getTimeInMillis(), t2.getTimeInMillis() };
	}

	public static boolean isProcessRunning(Context context, String processName) {
		boolean isRunning = false;
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> proList = mActivityManager
				.getRunningAppProcesses();
		// Stops at the first process whose name matches exactly.
		for (ActivityManager.RunningAppProcessInfo pro : proList) {
			if (pro.processName.equals(processName)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	@SuppressWarnings("deprecation")
	public static String getTopActivityName(Context context, String packageName) {
		String strReturn = "";
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			// Above API 19, only the first task is read (if any) and packageName is ignored. Below that, up
			// to 100 tasks are scanned, and tasks that throw are skipped. Returns "" when nothing
			// matches.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
				if (!runningTasks.isEmpty())
					strReturn = runningTasks.get(0).topActivity.getClassName();
			} else {
				List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(100);
				for (ActivityManager.RunningTaskInfo task : runningTasks) {
					try {
						if (task.topActivity.getPackageName().equals(packageName)) {
							strReturn = task.topActivity.getClassName();
							break;
						}
					} catch (Exception e) {

					}
				}
			}
		}

		return strReturn;
	}
	
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when there is an active network that is both available and connected.
		return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo()
				.isAvailable() && cm.getActiveNetworkInfo().isConnected());
	}

	public SharedPreferences getAppPreferences() {
		if (preferences == null) {
			// Created once and kept in the static field, so every instance and the static helpers
			// share it.
			preferences = getSharedPreferences("PrefName", MODE_PRIVATE);
		}
		return preferences;
	}

	public static void putBoolean(String key, boolean value) {
		// commit() writes synchronously; missing keys read back as false or as the empty string.
		preferences.edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	public static void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public static String getString(String key) {
		return preferences.getString(key, "");
	}

}
