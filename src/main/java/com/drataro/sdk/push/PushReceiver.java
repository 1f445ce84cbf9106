/*
 * Receives push broadcasts and registration results, turns each payload into intent extras, and
 * posts a system notification. Messages come from cloud messaging, a private MQTT service or
 * polling. The path runs from onReceive, through an optional image download, into onMessage, which
 * stores the message id, broadcasts to the host app and calls showNotification to build the text
 * or big-picture notification. mPrefs is set at the start of every onReceive and read by all later
 * methods, so they must run after it. mPushImage is written by the image callback before onMessage
 * reads it, and the wake-lock fields are shared with finishRunnable.
 */
package com.drataro.sdk.push;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;
import com.drataro.sdk.IPMSConsts;
import com.drataro.sdk.PMS;
import com.drataro.sdk.bean.Msg;
import com.drataro.sdk.bean.PushMsg;
import com.drataro.sdk.common.PayloadNullException;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.common.util.PhoneState;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.common.util.StringUtil;
import com.drataro.sdk.db.PMSDB;
import com.drataro.sdk.push.mqtt.SelfSignedSocketFactory;
import com.drataro.sdk.view.BitmapLruCache;

import org.json.JSONObject;

import java.util.List;

public class PushReceiver extends BroadcastReceiver implements IPMSConsts {
	/**
	 * How long, in milliseconds, the screen wake lock is kept before finishRunnable releases it:
	 * 30 * 1000 = 30 seconds.
	 */
	private static final int DEFAULT_SHOWING_TIME = 30 * 1000;
	/**
	 * Preference flags count as enabled when they equal this value or are empty; any other value,
	 * such as "N", disables the feature.
	 */
	private static final String USE = "Y";
	/**
	 * One fixed id is used for every notification, so each new push replaces the one already
	 * shown.
	 */
	public static final int NOTIFICATION_ID = 2438256;

	private final Handler				mFinishHandler = new Handler();
	private PowerManager.WakeLock		wl;
	private PowerManager				pm;
	private Prefs						mPrefs;
	/**
	 * Set to true only by the polling action; while true, onMessage skips the duplicate-id check
	 * and the database insert.
	 */
	private Boolean 					mbPollingState = false;
	/**
	 * Bitmap fetched for an image push; it stays null if the download failed.
	 */
	private Bitmap						mPushImage;
	
	/**
	 * Posted with a delay after the wake lock is acquired. It checks isHeld so that a lock already
	 * released is not released again.
	 */
	private final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			if (wl != null && wl.isHeld()) {
				wl.release();
			}
		}
	};
	
	/**
	 * Starts a registration request with the system messaging service. The PendingIntent
	 * identifies the calling app and the sender id selects the project. The result comes back as a
	 * REGISTRATION broadcast, which onReceive handles.
	 */
	public static void gcmRegister(Context ctx, String senderId) {
		Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		regIntent.setPackage("com.google.android.gsf");
		regIntent.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), 0));
		regIntent.putExtra("sender", senderId);
		
		ctx.startService(regIntent);
	}

	@Override
	public synchronized void onReceive(final Context ctx, Intent intent) {			
		CLog.i("onReceive() -> " + intent.toString());
		
		// Recreated on every broadcast; every later method reads preferences through this field.
		mPrefs = new Prefs(ctx);
		
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			CLog.i("onReceive:registration");
			// A successful registration stores the id for later use. A failed one only logs the
			// error and unregistered extras, and stores nothing.
			if (intent.getStringExtra("registration_id") != null) {
				CLog.d("handleRegistration:key=" + intent.getStringExtra("registration_id"));
				mPrefs.putString("registration_id", intent.getStringExtra("registration_id"));
			} else {
				CLog.i("handleRegistration:error=" + intent.getStringExtra("error"));
				CLog.i("handleRegistration:unregistered=" + intent.getStringExtra("unregistered"));				
			}
		} else {
			if (intent.getAction().equals("org.mosquitto.android.mqtt.MSGRECVD")) {
				CLog.i("onReceive:receive from private server");
				// MQTT and polling deliver one JSON string. setPutExtra copies its known keys onto
				// the intent as flat extras so that PushMsg can read them the same way as cloud
				// messages.
				intent = setPutExtra(intent , intent.getStringExtra("org.mosquitto.android.mqtt.MSG"));
			} else if (intent.getAction().equals("com.drataro.sdk.push.RECEIVER")) {
				CLog.i("onReceive:receive from PUSH_POLLING");
				intent = setPutExtra(intent , intent.getStringExtra("DATA"));
				mbPollingState = true;
			} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) { 
				CLog.i("onReceive:receive from GCM");
				// Cloud messages already carry flat extras. They are also forwarded as an
				// MQTT.FORCE_START broadcast to this package, then processed below like the other
				// channels.
				ctx.sendBroadcast(new Intent("MQTT.FORCE_START").setPackage(ctx.getPackageName()).putExtras(intent));
			}
			
			// Captured as final so the asynchronous image callbacks can pass the same bundle to
			// onMessage.
			final Bundle extra = intent.getExtras();					
			
			
			if (isImagePush(intent.getExtras())) {
				try {
					// Requests go through a TLS socket factory from SelfSignedSocketFactory.
					// NoCache means every push downloads its image again.
					BasicNetwork nt = new BasicNetwork(new HurlStack(null, SelfSignedSocketFactory.ApiSSLSocketFactory("TLS")));
					
					final RequestQueue requestQueue = new RequestQueue(new NoCache(), nt);
					requestQueue.start();
					
					ImageLoader imageLoader = new ImageLoader(requestQueue, 
							new BitmapLruCache());
					
					imageLoader.get(intent.getStringExtra("notiImg"), new ImageLoader.ImageListener() {
						
						@Override
						public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							// Volley's ImageLoader first reports at once with a null bitmap when
							// the image is not cached. This branch only logs and waits for the
							// later callback, which carries the bitmap.
							if (response == null) {
								CLog.e( "response is null" );
							} else if (response.getBitmap() ==  null) {
								CLog.e( "bitmap is null" );
							} else {
								// The queue is stopped and the bitmap stored before onMessage
								// runs, because showNotificationImageStyle reads mPushImage.
								requestQueue.stop();
								mPushImage = response.getBitmap();
								CLog.i( "imageWidth:" + mPushImage.getWidth() );
								onMessage(ctx, extra);
							}
						}
						
						@Override
						public void onErrorResponse(VolleyError error) {
							CLog.e( "onErrorResponse:" + error.getMessage() );
							// On a download error the message is still delivered. mPushImage keeps
							// its previous value, normally null.
							requestQueue.stop();
							onMessage(ctx, extra);								
						}
					});
				} catch(NullPointerException e) {
					CLog.e( e.getMessage() );
					onMessage(ctx, extra);
				}
			} else {			
				onMessage(ctx, extra);
			}
		}
	}

	private synchronized void onMessage(Context ctx, Bundle extra) {
		// Without READ_PHONE_STATE the message is dropped: nothing is stored, broadcast or shown.
		if(!PhoneState.permissionChecker(ctx, Manifest.permission.READ_PHONE_STATE)) {
			CLog.e("code:908 msg:permission denied phone state");
			return;
		}
		
		PMS pms = PMS.getInstance(ctx);
		
		PushMsg pushMsg = null;
		Msg msg = null;
		
		try {
			pushMsg = new PushMsg(extra);
			// All four fields are required. Any empty one, or a PayloadNullException from the
			// constructor, ends processing silently.
			if (StringUtil.isEmpty(pushMsg.msgId) || StringUtil.isEmpty(pushMsg.notiTitle) || StringUtil.isEmpty(pushMsg.notiMsg) || StringUtil.isEmpty(pushMsg.msgType)) {
				CLog.i("msgId or notiTitle or notiMsg or msgType is null");
				return;
			}
		} catch (PayloadNullException e) {
			CLog.e(e.getMessage());
			return;
		}

		CLog.i("" + pushMsg);
		
		PMSDB pmsdb = PMSDB.getInstance(ctx);
		
		// Polling and GCM MessageId Check
		CLog.i("MsgID Check Process => " + mbPollingState);
		if (!mbPollingState) {
			// Deduplication by message id. A stored row with the same id means this push was seen
			// already, so it returns before the broadcast and notification. Otherwise a new unread
			// row is inserted with group "999999" and expireDate "0".
			msg = pmsdb.selectMsgWhereMsgId(pushMsg.msgId);
			if (msg != null) {
				if (msg.msgId.equals(pushMsg.msgId)) {
					CLog.i("already exist msg");
					return;
				} else {
					msg = new Msg();
					msg.readYn = "N";
					msg.msgGrpCd = "999999";
					msg.expireDate = "0";
					msg.msgId = pushMsg.msgId;

					pmsdb.insertMsg(msg);
				}
			} else {
				msg = new Msg();
				msg.readYn = "N";
				msg.msgGrpCd = "999999";
				msg.expireDate = "0";
				msg.msgId = pushMsg.msgId;

				pmsdb.insertMsg(msg);
			}
		}
		
		// callback Application
		ctx.sendBroadcast(new Intent("com.drataro.sdk.push").setPackage(ctx.getPackageName()).putExtras(extra));
		
		// notification process
		CLog.i("NOTI FLAG : " + mPrefs.getString("noti_flag"));
		// The host-app broadcast above is always sent. Everything below, including the wake lock
		// and the notification, depends on noti_flag being "Y" or empty.
		if(USE.equals(mPrefs.getString("noti_flag")) || StringUtil.isEmpty(mPrefs.getString("noti_flag"))) {
			// wake lock
			if (USE.equals(mPrefs.getString("screen_wakeup_flag")) || StringUtil.isEmpty(mPrefs.getString("screen_wakeup_flag"))) {
				pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");

				// The lock is taken only when the screen is off. It is then released after
				// DEFAULT_SHOWING_TIME even if the notification is never shown.
				if (!pm.isScreenOn()) {
					wl.acquire();
					mFinishHandler.postDelayed(finishRunnable, DEFAULT_SHOWING_TIME);
				}
			}
			
			CLog.i("version code :" + Build.VERSION.SDK_INT);
			
			// push customize
			if (pms.getOnReceivePushListener() != null) {
				// A registered listener decides: a true return shows the standard notification, a
				// false one suppresses it. With no listener the notification is always shown.
				if (pms.getOnReceivePushListener().onReceive(ctx, extra)) {
					showNotification(ctx, extra);
				}
			} else {
				showNotification(ctx, extra);
			}
			
			CLog.i("ALERT FLAG : " + mPrefs.getString("alert_flag"));
		}
	}

	private synchronized void showNotification(Context ctx, Bundle extra) {	
		CLog.i("showNotification");

		// isImagePush is checked again on the bundle, so the big-picture layout is chosen even
		// when the download failed and mPushImage is null.
		if (isImagePush(extra)) {
			showNotificationImageStyle(ctx, extra);
		} else {
			showNotificationTextStyle(ctx, extra);
		}
	}
	
	private synchronized void showNotificationTextStyle(Context ctx, Bundle extra) {
		CLog.i("showNotificationTextStyle");
		PushMsg pushMsg = new PushMsg(extra);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
		
		PMSDB pmsdb = PMSDB.getInstance(ctx);
		// The badge number is the count of new messages from the database, which the insert in
		// onMessage has already updated.
		mBuilder.setNumber(pmsdb.selectNewMsgCnt());
		
		// Tapping the notification sends the broadcast from makePendingIntent; auto-cancel removes
		// the notification on tap.
		mBuilder.setContentIntent(makePendingIntent(ctx, extra));
		mBuilder.setAutoCancel(true);
		mBuilder.setContentText(pushMsg.notiMsg);
		mBuilder.setContentTitle(pushMsg.notiTitle);
		mBuilder.setTicker(pushMsg.notiMsg);
		mBuilder.setLights(Color.GREEN, 1000, 2000);
		// maximum priority
		mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        // for Lollipop
		int largeIcon = 0;
		int smallIcon = 0;
		// On Lollipop and later the dedicated small icon, a large icon and the background color
		// are used. Earlier versions use the large icon id as the small icon and set no large
		// icon. An id of 0 leaves that icon unset.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {			
			smallIcon = PMSUtil.getIconId(ctx);
			largeIcon = PMSUtil.getLargeIconId(ctx);
			mBuilder.setColor(Color.parseColor(PMSUtil.getNotiBackColor(ctx)));
		} else {
			smallIcon = PMSUtil.getLargeIconId(ctx);
		}	
		
		CLog.i("small icon :"+smallIcon);
		if(smallIcon>0) {
			mBuilder.setSmallIcon(smallIcon);
		}
		
		CLog.i("large icon :"+largeIcon);
		if(largeIcon>0) {
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), largeIcon));
		}
	
		// sound	
		AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
	    // Sound plays only in normal ringer mode with ring_flag enabled. Vibrate and silent modes
	    // add no sound here.
	    switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
            	if (USE.equals(mPrefs.getString("ring_flag")) || StringUtil.isEmpty(mPrefs.getString("ring_flag"))) {
    				try {
    					int resId = mPrefs.getInt("noti_sound");
    					if(resId>0) {
    						mBuilder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + resId));
    					} else {
    						throw new Exception("DEFAULT_SOUND");
    					}
    				} catch(Exception e) {
    					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    				}
    			}
                break;
            case AudioManager.RINGER_MODE_SILENT:
                break;
        }
	    
	    // vibration
		if (USE.equals(mPrefs.getString("vibe_flag")) || StringUtil.isEmpty(mPrefs.getString("vibe_flag"))) {
			mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
		}

        ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, mBuilder.build());
	}

	@SuppressLint("NewApi")
	private synchronized void showNotificationImageStyle(Context ctx, Bundle extra) {
		CLog.i("showNotificationImageStyle");
		PushMsg pushMsg = new PushMsg(extra);

		Notification.Builder mBuilder = new Notification.Builder(ctx);

		PMSDB pmsdb = PMSDB.getInstance(ctx);
		mBuilder.setNumber(pmsdb.selectNewMsgCnt());

		mBuilder.setContentIntent(makePendingIntent(ctx, extra));
		mBuilder.setAutoCancel(true);
		mBuilder.setContentText(pushMsg.notiMsg);
		mBuilder.setContentTitle(pushMsg.notiTitle);
		mBuilder.setTicker(pushMsg.notiMsg);
		mBuilder.setLights(Color.GREEN, 1000, 2000);
		// maximum priority
		mBuilder.setPriority(Notification.PRIORITY_MAX);

		// for Lollipop
		int largeIcon = 0;
		int smallIcon = 0;
		// Same icon rule as the text style: on Lollipop and later the small icon, large icon and
		// color come from PMSUtil, before it the large icon id serves as small icon, and a 0 id is
		// skipped.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			smallIcon = PMSUtil.getIconId(ctx);
			largeIcon = PMSUtil.getLargeIconId(ctx);
			mBuilder.setColor(Color.parseColor(PMSUtil.getNotiBackColor(ctx)));
		} else {
			smallIcon = PMSUtil.getLargeIconId(ctx);
		}

		CLog.i("small icon :"+smallIcon);
		if(smallIcon>0) {
			mBuilder.setSmallIcon(smallIcon);
		}

		CLog.i("large icon :"+largeIcon);
		if(largeIcon>0) {
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), largeIcon));
		}

		// sound
		AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// Same sound rule as the text style: normal ringer mode and ring_flag enabled, noti_sound
		// when positive, the default tone otherwise.
		switch (audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_VIBRATE:
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				if (USE.equals(mPrefs.getString("ring_flag")) || StringUtil.isEmpty(mPrefs.getString("ring_flag"))) {
					try {
						int resId = mPrefs.getInt("noti_sound");
						if(resId>0) {
							mBuilder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + resId));
						} else {
							throw new Exception("DEFAULT_SOUND");
						}
					} catch(Exception e) {
						mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}
				}
				break;
			case AudioManager.RINGER_MODE_SILENT:
				break;
		}

		// vibration
		if (USE.equals(mPrefs.getString("vibe_flag")) || StringUtil.isEmpty(mPrefs.getString("vibe_flag"))) {
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		// image
		if (mPushImage == null)
			CLog.e( "mPushImage is null" );

		// The expanded view shows the title again and uses the message as summary text below the
		// picture.
		mBuilder.setStyle(new Notification.BigPictureStyle(mBuilder)
				.bigPicture(mPushImage)
				.setBigContentTitle(pushMsg.notiTitle)
				.setSummaryText(pushMsg.notiMsg));

		((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, mBuilder.build());
	}

	private PendingIntent makePendingIntent(Context ctx, Bundle extra) {
		String notiReceiverName = mPrefs.getString("noti_receiver");
		// Only a null preference falls back to the default action. The intent is limited to this
		// package so only the host app receives the tap.
		String action = (notiReceiverName == null) ? "com.drataro.sdk.notification" : notiReceiverName;
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
		// replaced by the newest push's bundle.
		return PendingIntent.getBroadcast(ctx, 0, new Intent(action).setPackage(ctx.getPackageName()).putExtras(extra), PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	@SuppressLint("DefaultLocale")
	private synchronized void showPopup(Context ctx, Bundle extra) {
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// The first entry of the running-task list is treated as the foreground app; its package
		// decides whether the popup may open.
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(10);
		String topName = runningTasks.get(0).topActivity.getPackageName();

		// A popup activity class name stored in preferences wins. When it is empty or cannot be
		// loaded, the name from PMSUtil is used instead.
		String pushPopupActivity = mPrefs.getString("pref_push_popup_activity");		
		if(StringUtil.isEmpty(pushPopupActivity)) {
			pushPopupActivity = PMSUtil.getPushPopupActivity(ctx);
		}

		Class<?> cls = null;
		try {
			cls = Class.forName(pushPopupActivity);
		} catch(ClassNotFoundException e) {
			CLog.e( e.getMessage() );
			try {
				cls = Class.forName(PMSUtil.getPushPopupActivity(ctx));
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		
		CLog.i("pushPopupActivity :"+pushPopupActivity);
		Intent i = new Intent(ctx, cls);
		// NEW_TASK is needed to start an activity from a receiver context. NO_HISTORY and
		// NO_ANIMATION keep the popup out of the back stack and show it without a transition.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtras(extra);

		CLog.e("TOP Activity : " + topName);
		// When PMSUtil.getPopupActivity is true, the popup opens only over a launcher, a lock
		// screen, one of several fixed home packages or this app itself. When it is false, it
		// always opens.
		if (PMSUtil.getPopupActivity(ctx)) {
			if (topName.toLowerCase().indexOf("launcher") != -1 || topName.toLowerCase().indexOf("locker") != -1 ||
					topName.equals("com.google.android.googlequicksearchbox") ||
					topName.equals("com.cashslide") ||
					topName.equals("com.kakao.home") ||
					topName.equals(ctx.getPackageName())) {
				ctx.startActivity(i);
			}
		} else {
			ctx.startActivity(i);
		}
	}
	
	private boolean isImagePush(Bundle bundle) {
		boolean isImagePush;
		
		// Exceptions serve as the false path. An older OS, a missing or empty notiImg, or a null
		// bundle all end in the catch and return false.
		try{
			if (!PhoneState.isNotificationNewStyle()) {
				throw new Exception("wrong os version");
			}
			
			String notiImg = bundle.getString("notiImg");
			CLog.i( "notiImg:" + notiImg );
			if (notiImg == null || "".equals(notiImg)) {
				throw new Exception("no image type");
			} else {
				isImagePush = true;
			}
		} catch (Exception e) {
			CLog.e("isImagePush:" + e.getMessage());
			isImagePush = false;
		}
		
		return isImagePush;
	}
	
	/**
	 * Only the listed keys are copied, each as a string. Other JSON fields are ignored. Invalid or
	 * null data is logged, and the intent is returned unchanged.
	 */
	private Intent setPutExtra(Intent intent, String data) {
		try {
			JSONObject json = new JSONObject(data);
			
			if (json.has("i")) 
				intent.putExtra("i", json.getString("i"));
			
			if (json.has("notiTitle")) 
				intent.putExtra("notiTitle", json.getString("notiTitle"));
			
			if (json.has("t")) 
				intent.putExtra("t", json.getString("t"));
			
			if (json.has("notiMsg")) 
				intent.putExtra("notiMsg", json.getString("notiMsg"));
			
			if (json.has("message")) 
				intent.putExtra("message", json.getString("message"));
			
			if (json.has("sound")) 
				intent.putExtra("sound", json.getString("sound"));
			
			if (json.has("notiImg")) 
				intent.putExtra("notiImg", json.getString("notiImg"));
			
			if (json.has("d")) 
				intent.putExtra("d", json.getString("d"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intent;
	}
}
