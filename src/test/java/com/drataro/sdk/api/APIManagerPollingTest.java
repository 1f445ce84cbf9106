/*
 * Drives APIManagerPolling and SetConfig against PushApiServer, checking result codes, the
 * server's device record and the order of requests sent. Each test starts the server and sets a
 * new random uuid on PMS, so server records do not carry over between tests. call and await work
 * as a pair: call clears code and starts a request, and await polls until the callback sets code,
 * then clears it again.
 */
package com.drataro.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.drataro.sdk.PMS;
import com.drataro.sdk.api.request.SetConfig;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.db.PMSDB;
import com.drataro.stub.PushApiServer;
import com.renlavel.mcgl.AppHost;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APIManagerPollingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final String uuid = UUID.randomUUID().toString();
	private final AtomicReference<String> code = new AtomicReference<>();
	private final AtomicReference<JSONObject> json = new AtomicReference<>();
	/**
	 * json is set before code because await watches only code; in the other order, a test could
	 * read the previous answer's json.
	 */
	private final APIManager.APICallback cb = (c, j) -> { json.set(j); code.set(c); };

	@Before
	public void setUp() throws Exception {
		PushApiServer.start();
		PMS.getInstance(app).setUuid(uuid);
	}

	private String await() throws Exception {
		// waitFor throws AssertionError when its polling ends, so a request that never answers
		// fails here.
		AppHost.waitFor(() -> code.get() != null);
		String c = code.getAndSet(null);
		return c;
	}

	private void call(String url, JSONObject params) throws Exception {
		code.set(null);
		new APIManagerPolling(app).call(url, params, cb);
	}

	@Test
	public void setConfigCertifiesFirstThenReachesServer() throws Exception {
		new SetConfig(app).request("N", "N", "Y", "Y", cb);
		assertEquals("000", await());
		PushApiServer.Device dev = PushApiServer.device(uuid);
		assertEquals("N", json.get().getString("msgFlag"));
		assertEquals("N", dev.msgFlag);
		assertEquals("Y", dev.mktFlag);
		// The app user id the client stored must equal the one in the server's device record.
		assertEquals(dev.appUserId, PMSUtil.getAppUserId(app));
		assertEquals("devicecert_complete", PMSUtil.getDeviceCertStatus(app));
	}

	@Test
	public void errorAnswers() throws Exception {
		call("", new JSONObject());
		// These codes come before any server answer: 904 for an empty URL and 905 for null
		// parameters, whatever the URL.
		assertEquals("904", await());
		call("collectLog.m", null);
		assertEquals("905", await());
		call("setConfig.m", null);
		assertEquals("905", await());
		// HTTP error: the client's own plain JSON passes the failed decrypt unchanged
		call("nothere.m", new JSONObject());
		assertEquals("902", await());
		assertEquals("HTTP Response Error 404", json.get().getString("msg"));
		// an unknown device gets a plain answer the server could not encrypt
		new Prefs(app).putString("app_user_id", "nobody");
		call("setConfig.m", new JSONObject());
		assertEquals("104", await());
		assertEquals("unknown device", json.get().getString("msg"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network info of any kind, the request ends with 902, the same code as the HTTP
		// error.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		call("setConfig.m", new JSONObject());
		assertEquals("902", await());
	}

	@Test
	public void expiredSessionCertifiesAgainAndLogsOnlyWhenServerSaysSo() throws Exception {
		call("setConfig.m", new JSONObject().put("msgFlag", "Y").put("notiFlag", "Y").put("mktFlag", "Y").put("infoFlag", "Y"));
		assertEquals("000", await());
		// Before setLogFlags, today's date has no A log.
		assertFalse(PMSDB.getInstance(app).selectLog("A", com.drataro.sdk.common.util.DateUtil.getNowDateMo()).moveToFirst());
		String oldKey = PMSUtil.getEncKey(app);
		PushApiServer.setLogFlags(uuid, "Y", "N");
		PushApiServer.expire(uuid);
		// before marks where this call's requests start in the server's shared request list.
		int before = PushApiServer.requests.size();
		call("loginPms.m", new JSONObject().put("custId", "kim"));
		assertEquals("000", await());
		assertEquals("kim", PushApiServer.device(uuid).custId);
		// The rejected call is followed by deviceCert.m and a repeat of loginPms, and the renewal
		// replaces the stored encryption key.
		assertEquals("[loginPms.m, deviceCert.m, loginPms.m]", PushApiServer.requests.subList(before, before + 3).toString());
		assertFalse(oldKey.equals(PMSUtil.getEncKey(app)));
		android.database.Cursor logs = PMSDB.getInstance(app).selectLog("A", com.drataro.sdk.common.util.DateUtil.getNowDateMo());
		assertTrue(logs.moveToLast());
		assertEquals("loginPms", logs.getString(logs.getColumnIndexOrThrow("API")));

		// 30 minutes since the last answer: the client itself takes the session as expired
		new Prefs(app).putString("pref_last_api_time", "" + (System.currentTimeMillis() - 1900000));
		// 1,900,000 ms is about 31.7 minutes, past the 30, and the expected requests match the
		// server-side expiry case.
		before = PushApiServer.requests.size();
		call("logoutPms.m", new JSONObject());
		assertEquals("000", await());
		assertEquals("[logoutPms.m, deviceCert.m, logoutPms.m]", PushApiServer.requests.subList(before, before + 3).toString());

		// a retry after expiry sends its own request's parameters, though the same manager was called since
		PushApiServer.expire(uuid);
		APIManagerPolling shared = new APIManagerPolling(app);
		shared.call("setConfig.m", new JSONObject().put("msgFlag", "N").put("notiFlag", "Y").put("mktFlag", "Y").put("infoFlag", "Y"), cb);
		// This call has a null callback, so the code awaited next can only come from the setConfig
		// call.
		shared.call("nothere.m", new JSONObject().put("custId", "lee"), null);
		assertEquals("000", await());
		assertEquals("N", PushApiServer.device(uuid).msgFlag);

		// the renewal fails: the caller still hears of it
		PushApiServer.expire(uuid);
		call("loginPms.m", new JSONObject().put("custId", "kim"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile and Wi-Fi info are cleared only after the call has started, and the awaited
		// answer is still 902.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals("902", await());
	}
}
