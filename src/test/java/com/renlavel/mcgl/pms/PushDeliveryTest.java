/*
 * Tests how push messages reach the app: by alarms that poll PushApiServer, by the MQTT service,
 * and by direct message broadcasts, and then what opening a notification does. register repeats
 * IntroScene's registration up to DeviceCert, and awaitNotification polls NotificationManager's
 * shadow while advancing the looper clock. Server records are kept per device id, so read flags
 * and sent messages are checked on the server and in PMSDB.
 */
package com.renlavel.mcgl.pms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.drataro.sdk.PMS;
import com.drataro.sdk.api.request.DeviceCert;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.db.PMSDB;
import com.drataro.sdk.push.mqtt.MQTTService;
import com.drataro.stub.PushApiServer;
import com.renlavel.mcgl.AppHost;
import com.renlavel.mcgl.MCGLApplication;
import com.renlavel.mcgl.scene.IntroScene;
import com.renlavel.mcgl.scene.MainScene;
import com.renlavel.mcgl.text.DeviceInfo;
import com.renlavel.stub.ShopServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** Push by polling, through the MQTT broker (mosquitto on 127.0.0.1:1883, started by .ci/run), opening it. */
@RunWith(RobolectricTestRunner.class)
public class PushDeliveryTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		AppHost.startServers();
		// READ_PHONE_STATE is granted to the app before each test's code runs.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/** What IntroScene.registerPush does with the device id, up to a finished DeviceCert. */
	private String register() throws Exception {
		// This is the same persisted id that DeviceInfo gives runIntro's path, so both ways of
		// registering agree.
		String id = DeviceInfo.getUuid(app);
		PMS.getInstance(app).setNotiReceiver("com.renlavel.mcgl.pms.notification");
		PMS.getInstance(app).setUuid(id);
		AtomicReference<String> code = new AtomicReference<>();
		new DeviceCert(app).request((c, j) -> code.set(c));
		// Waits for any answer; the code is not required to be 000.
		AppHost.waitFor(() -> code.get() != null);
		return id;
	}

	/** Waits for the app's threads, moving the host's clock on for Volley's batched image delivery. */
	private Notification awaitNotification() throws Exception {
		for (int i = 0; i < 100 && shadowOf(nm).size() == 0; i++) {
			// Each round advances the looper clock 100 ms and sleeps 50 ms, up to about 10 s of
			// clock and 5 s of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// If nothing was posted, get(0) on the empty list fails the test.
		return shadowOf(nm).getAllNotifications().get(0);
	}

	private static String title(Notification n) {
		// String.valueOf makes a missing title read as "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static String seconds(long... times) {
		// Only the time of day in the default time zone is compared, so alarms set on different
		// dates can still match.
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		for (long t : times) sb.append(f.format(new Date(t))).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void alarmPollsServerAndNotifiesNewest() throws Exception {
		String id = register();
		PushApiServer.addMessage(id, "Old", "Seen before", null, "https://m.shop.example/old");
		JSONObject sale = PushApiServer.addMessage(id, "Sale", "Half price today", null, "https://m.shop.example/sale");
		MCGLApplication a = (MCGLApplication) app;
		a.registerAlarm(id);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		// Boot completion must leave exactly two alarms, at the times of day computeAlarmTimes
		// gives for this id.
		assertEquals(2, set.size());
		assertEquals(seconds(a.computeAlarmTimes(id)), seconds(set.get(0).triggerAtTime, set.get(1).triggerAtTime));

		// Firing the first alarm polls the server: of the two messages, only the newest is
		// notified, but both are stored.
		set.get(0).operation.send();
		Notification n = awaitNotification();
		assertEquals("Sale", title(n));
		assertEquals("Half price today", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(sale.getString("userMsgId"), new Prefs(app).getString("max_user_msg_id"));
		assertEquals(2, PMS.getInstance(app).selectMsgList(1, 10).getCount());

		nm.cancelAll();
		// Snapshot of the live Volley dispatcher threads, checked again at the end.
		Set<Thread> volley = volleyThreads();
		PushApiServer.addMessage(id, "New look", "See the photos", "https://m.shop.example/files/push.png", "https://m.shop.example/look");
		set.get(1).operation.send();
		n = awaitNotification();
		assertEquals("New look", title(n));
		// The picture is ShopServer's push.png, decoded 16 pixels wide.
		assertEquals(16, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
		assertTrue(ShopServer.requests.contains("/files/push.png"));
		// Every dispatcher alive now must be in the snapshot, so any threads started for the image
		// load must have ended.
		AppHost.waitFor(() -> volley.containsAll(volleyThreads()));
	}

	private static Set<Thread> volleyThreads() {
		// NetworkDispatcher is a Thread subclass, so live dispatchers can be picked out of all
		// threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).collect(Collectors.toSet());
	}

	@Test
	public void brokerPushBecomesStoredMessageAndNotification() throws Exception {
		String id = register();
		PMS.getInstance(app).setDebugMode(true);
		PMS.getInstance(app).startMQTTService(app);
		// startMQTTService only records a started service, so the test builds MQTTService from
		// that intent and runs create and startCommand itself.
		ServiceController<MQTTService> svc = Robolectric.buildService(MQTTService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		// The push is sent only after the "MQTT subscribed" log line for this id appears, which
		// needs the debug mode set above.
		AppHost.waitFor(() -> ShadowLog.getLogsForTag(PMS.debugTag).stream().anyMatch(l -> ("MQTT subscribed " + id).equals(l.msg)));
		PushApiServer.push(id, "Flash", "Ends at noon", null, "https://m.shop.example/flash");
		assertEquals("Flash", title(awaitNotification()));
		List<JSONObject> sent = PushApiServer.device(id).messages;
		// The last message the server sent to this device must be in PMSDB under its msgId.
		assertNotNull(PMSDB.getInstance(app).selectMsgWhereMsgId(sent.get(sent.size() - 1).getString("msgId")));
		svc.destroy();
	}

	@Test
	public void openingNotificationReportsReadAndOpensLink() throws Exception {
		AppHost.runIntro(true, null);
		String id = DeviceInfo.getUuid(app);
		String a = PushApiServer.addMessage(id, "A", "first", null, "https://m.shop.example/a").getString("msgId");
		PushApiServer.addMessage(id, "B", "second", null, "https://m.shop.example/b");
		String c = PushApiServer.addMessage(id, "C", "third", null, "https://m.shop.example/c").getString("msgId");
		// An explicit broadcast to PollingBroadcastReceiver polls without an alarm; of A, B and C,
		// only the newest, C, is notified.
		app.sendBroadcast(new Intent(app, PollingBroadcastReceiver.class));
		Notification n = awaitNotification();
		assertEquals("C", title(n));

		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, MainScene.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo();
		proc.processName = app.getPackageName();
		shadowOf(am).setProcesses(Collections.singletonList(proc));
		// The process and task lists put MainScene on top of this app's task, the first of three
		// cases.
		shadowOf(am).setTasks(Collections.singletonList(top));
		while (shadowOf(app).getNextStartedActivity() != null) ;
		n.contentIntent.send();
		List<JSONObject> msgs = PushApiServer.device(id).messages;
		// Opening one notification marks all three messages read on the server, while read_list
		// holds only C's id.
		AppHost.waitFor(() -> msgs.stream().filter(m -> "Y".equals(m.optString("readYn"))).count() == 3);
		assertEquals("[\"" + c + "\"]", new Prefs(app).getString("read_list"));
		AppHost.waitFor(() -> "Y".equals(PMSDB.getInstance(app).selectMsgWhereMsgId(a).readYn));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MainScene.class.getName(), open.getComponent().getClassName());
		MainScene scene = Robolectric.buildActivity(MainScene.class, open).setup().get();
		assertEquals("https://m.shop.example/c", shadowOf(scene.getWebView()).getLastLoadedUrl());

		// With another app on top, the notification opens IntroScene with the link as extra l.
		top.topActivity = new ComponentName("com.other.app", "com.other.app.Home");
		shadowOf(am).setTasks(Collections.singletonList(top));
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		open = shadowOf(app).getNextStartedActivity();
		assertEquals(IntroScene.class.getName(), open.getComponent().getClassName());
		assertEquals("https://m.shop.example/c", open.getStringExtra("l"));

		// With no tasks at all, IntroScene is started with push set to true and the same link.
		shadowOf(am).setTasks(Collections.emptyList());
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		open = shadowOf(app).getNextStartedActivity();
		assertEquals(IntroScene.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("push", false));
		assertEquals("https://m.shop.example/c", open.getStringExtra("l"));
	}

	@Test
	public void computeAlarmTimesFromLastThreeCharacters() {
		MCGLApplication a = (MCGLApplication) app;
		// In both cases the second time is nine hours after the first.
		assertEquals("08:12:18 17:12:18", seconds(a.computeAlarmTimes("0000123")));
		assertEquals("09:56:58 18:56:58", seconds(a.computeAlarmTimes("ab-xyz")));
	}

	private void deliver(String id, String title) throws Exception {
		// Payload with keys i, notiMsg, t and d, where d is a JSON string holding l; notiTitle is
		// added only when given.
		JSONObject p = new JSONObject().put("i", id).put("notiMsg", "text").put("t", "T").put("d", "{\"l\":\"https://m.shop.example/\"}");
		if (title != null) p.put("notiTitle", title);
		// setPackage limits the broadcast to this app's receivers, and idling lets them run before
		// the assertions.
		app.sendBroadcast(new Intent("org.mosquitto.android.mqtt.MSGRECVD").setPackage(app.getPackageName())
				.putExtra("org.mosquitto.android.mqtt.MSG", p.toString()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void receivedPushRules() throws Exception {
		PMSDB db = PMSDB.getInstance(app);
		deliver("P1", "Hello");
		assertEquals(1, shadowOf(nm).size());
		nm.cancelAll();
		deliver("P1", "Hello");
		assertEquals("already stored: not shown twice", 0, shadowOf(nm).size());
		// Without notiTitle, the message is neither shown nor stored.
		deliver("P2", null);
		assertEquals(0, shadowOf(nm).size());
		assertNull(db.selectMsgWhereMsgId("P2"));
		// With noti_flag N, the message is stored but no notification is shown.
		new Prefs(app).putString("noti_flag", "N");
		deliver("P3", "Quiet");
		assertEquals(0, shadowOf(nm).size());
		assertNotNull(db.selectMsgWhereMsgId("P3"));
	}
}
