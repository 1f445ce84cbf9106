/*
 * Sends click reports and collected logs through ClickMsg and CollectLog to PushApiServer, then
 * checks what the server received and what stays in PMSDB. The test certifies the device twice
 * around setLogFlags, then seeds logs for two past days and today before collecting from two days
 * ago.
 */
package com.drataro.sdk.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drataro.sdk.PMS;
import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.bean.Logs;
import com.drataro.sdk.common.util.DateUtil;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.db.PMSDB;
import com.drataro.stub.PushApiServer;
import com.renlavel.mcgl.AppHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Clicks reported (ClickMsg), collected API and private logs uploaded since a date and then deleted (CollectLog). */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AtomicReference<String> code = new AtomicReference<>();
	private final APIManager.APICallback cb = (c, j) -> code.set(c);

	private void await() throws Exception {
		AppHost.waitFor(() -> code.get() != null);
		// Every request here must answer 000, and getAndSet clears code so the next await waits
		// for a new answer.
		assertEquals("000", code.getAndSet(null));
	}

	private static String daysAgo(int n) {
		// n * 86400000L is computed in long; for n = 2 it is 172,800,000 ms before now, formatted
		// yyyyMMdd in the default time zone.
		return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - n * 86400000L));
	}

	private void log(PMSDB db, String date, String flag, String api) {
		Logs l = new Logs();
		l.date = date;
		l.time = "101010";
		l.logFlag = flag;
		l.api = api;
		// privateLog reuses the api name, which is why the private upload's "00" entry reads
		// second.
		l.privateLog = api;
		l.param = "{}";
		l.result = "{\"code\":\"000\"}";
		db.insertLog(l);
	}

	@Test
	public void clicksAndCollectedLogsReachServer() throws Exception {
		PushApiServer.start();
		String uuid = UUID.randomUUID().toString();
		PMS.getInstance(app).setUuid(uuid);
		new DeviceCert(app).request(cb);
		await();
		PushApiServer.setLogFlags(uuid, "Y", "Y");
		// This second DeviceCert runs after both log flags are set to Y on the server.
		new DeviceCert(app).request(cb);
		await();

		new ClickMsg(app).request("M7", new JSONArray().put(new JSONObject().put("linkSeq", "1")), cb);
		await();
		JSONObject click = PushApiServer.device(uuid).clicks.get(0);
		assertEquals("M7", click.getString("msgId"));
		assertEquals("1", click.getJSONArray("clicks").getJSONObject(0).getString("linkSeq"));

		PMSDB db = PMSDB.getInstance(app);
		log(db, daysAgo(2), "A", "newMsg");
		log(db, daysAgo(1), "A", "readMsg");
		log(db, DateUtil.getNowDateMo(), "A", "setConfig");
		log(db, daysAgo(2), "P", "first");
		log(db, daysAgo(1), "P", "second");
		// pref_yesterday starts at the collect start date and must have moved to today after the
		// upload.
		new Prefs(app).putString("pref_yesterday", daysAgo(2));
		new CollectLog(app).request(daysAgo(2), cb);
		await();
		JSONObject api = PushApiServer.device(uuid).logs.get(0).getJSONObject("apiLogs");
		assertEquals("newMsg", api.getJSONArray(daysAgo(2)).getJSONObject(0).getString("api"));
		assertEquals("readMsg", api.getJSONArray(daysAgo(1)).getJSONObject(0).getString("api"));
		// Today's log is left out of the upload, while both past days from the start date are
		// included.
		assertFalse(api.has(DateUtil.getNowDateMo()));
		// each day's private logs are grouped on their own, with that day's summary
		JSONObject second = PushApiServer.device(uuid).logs.get(0).getJSONObject("privateLogs").getJSONObject(daysAgo(1));
		assertEquals("second", second.getString("00"));
		assertTrue(second.has("S"));
		// The uploaded days' A logs are deleted, and today's log is kept.
		assertFalse(db.selectLog("A", daysAgo(2)).moveToFirst());
		assertFalse(db.selectLog("A", daysAgo(1)).moveToFirst());
		assertTrue(db.selectLog("A", DateUtil.getNowDateMo()).moveToFirst());
		assertEquals(DateUtil.getNowDateMo(), new Prefs(app).getString("pref_yesterday"));
	}
}
