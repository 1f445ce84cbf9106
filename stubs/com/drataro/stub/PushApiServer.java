// Stand-in for the push SDK's API server and sender (see the class comment).
package com.drataro.stub;

import com.drataro.sdk.common.security.SA2Dec;
import com.drataro.sdk.common.security.SA2Enc;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.renlavel.stub.ShopServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Stands in for the push SDK's API server (msg-api, named by PMS_SERVER_URL) and its sender: https on 8443, path /msg-api/,
 * the SA2 payload cipher both ways. Keeps devices (certified by uuid), their flags, login, messages, reads, clicks and
 * uploaded logs in memory; sends a push by storing it for newMsg.m and publishing it on the MQTT broker to the device's topic.
 */
public class PushApiServer {
	public static final String DEFAULT_KEY = "YOUR_DEFAULT_ENC_KEY";
	public static final String BROKER = "tcp://127.0.0.1:1883";
	static final List<String> APIS = Arrays.asList("deviceCert.m", "setConfig.m", "newMsg.m", "readMsg.m", "clickMsg.m",
			"collectLog.m", "loginPms.m", "logoutPms.m");

	public static class Device {
		public String uuid, appUserId, encKey, custId;
		public String msgFlag = "Y", notiFlag = "Y", mktFlag = "Y", infoFlag = "Y", apiLogFlag = "N", privateLogFlag = "N";
		public boolean expired;
		public final List<JSONObject> messages = new ArrayList<>(), clicks = new ArrayList<>(), logs = new ArrayList<>();
	}

	public static final Map<String, Device> devices = new ConcurrentHashMap<>();
	static final Map<String, Device> byId = new ConcurrentHashMap<>();
	public static final List<String> requests = new ArrayList<>();
	static int lastUserId, lastUserMsgId;
	private static boolean started;

	/** Binds once per JVM; a port already bound by another start is left to it. */
	public static synchronized void start() throws Exception {
		if (started) return;
		started = true;
		SSLContext ssl = ShopServer.sslContext();
		try {
			HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.createContext("/msg-api/", PushApiServer::handle);
			s.start();
		} catch (BindException e) {
			System.out.println("push api server: " + e.getMessage() + ", using the one already running");
		}
	}

	public static Device device(String uuid) {
		return devices.get(uuid);
	}

	public static synchronized void expire(String uuid) {
		devices.get(uuid).expired = true;
	}

	public static synchronized void setLogFlags(String uuid, String api, String priv) {
		Device d = devices.get(uuid);
		d.apiLogFlag = api;
		d.privateLogFlag = priv;
	}

	/** Stores a message for the device; newMsg.m hands it out. */
	public static synchronized JSONObject addMessage(String uuid, String title, String text, String img, String link) throws JSONException {
		int id = ++lastUserMsgId;
		JSONObject m = new JSONObject().put("msgId", "M" + id).put("userMsgId", "" + id).put("msgGrpCd", "1")
				.put("pushTitle", title).put("pushMsg", text).put("pushImg", img == null ? "" : img).put("msgText", text)
				.put("msgType", "T").put("appLink", link).put("readYn", "N").put("expireDate", "0");
		devices.get(uuid).messages.add(m);
		return m;
	}

	/** Stores the message and publishes it to the device's topic. */
	public static void push(String uuid, String title, String text, String img, String link) throws Exception {
		JSONObject m = addMessage(uuid, title, text, img, link);
		JSONObject payload = new JSONObject().put("i", m.getString("msgId")).put("notiTitle", title).put("notiMsg", text)
				.put("message", text).put("sound", "default").put("t", "T").put("d", new JSONObject().put("l", link).toString());
		if (img != null) payload.put("notiImg", img);
		MqttClient c = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
		c.connect();
		c.publish(uuid, payload.toString().getBytes(StandardCharsets.UTF_8), 1, false);
		c.disconnect();
		c.close();
	}

	static void handle(HttpExchange ex) throws IOException {
		String api = ex.getRequestURI().getPath().substring("/msg-api/".length());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String d = "";
		for (String kv : body.split("&")) {
			if (kv.startsWith("d=")) d = URLDecoder.decode(kv.substring(2), "UTF-8");
		}
		String out;
		int status = 200;
		synchronized (PushApiServer.class) {
			requests.add(api);
			try {
				if (!APIS.contains(api)) {
					status = 404;
					out = "not found";
				} else if ("deviceCert.m".equals(api)) {
					out = SA2Enc.encode(deviceCert(new JSONObject(SA2Dec.decrypt(d, DEFAULT_KEY))).toString(), DEFAULT_KEY);
				} else {
					JSONObject w = new JSONObject(SA2Dec.decrypt(d, DEFAULT_KEY));
					Device dev = byId.get(w.getString("id"));
					if (dev == null) {
						out = answer("104", "unknown device").toString(); // no key to encrypt with: plain
					} else {
						JSONObject res = dev.expired ? answer("105", "expired session")
								: call(api, dev, new JSONObject(SA2Dec.decrypt(w.getString("data"), dev.encKey)));
						out = SA2Enc.encode(res.toString(), dev.encKey);
					}
				}
			} catch (Exception e) {
				out = answer("900", "bad request: " + e).toString();
			}
		}
		byte[] b = out.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	static JSONObject answer(String code, String msg) {
		try {
			return new JSONObject().put("code", code).put("msg", msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject deviceCert(JSONObject p) throws JSONException {
		Device dev = devices.get(p.getString("uuid"));
		if (dev == null) {
			dev = new Device();
			dev.uuid = p.getString("uuid");
			dev.appUserId = "U" + (++lastUserId);
			devices.put(dev.uuid, dev);
			byId.put(dev.appUserId, dev);
		}
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		dev.encKey = new java.math.BigInteger(1, key).toString(16);
		dev.expired = false;
		if (!"".equals(p.optString("custId"))) dev.custId = p.getString("custId");
		return ok(dev).put("appUserId", dev.appUserId).put("encKey", dev.encKey).put("notiFlag", dev.notiFlag)
				.put("apiLogFlag", dev.apiLogFlag).put("privateLogFlag", dev.privateLogFlag);
	}

	static JSONObject ok(Device dev) throws JSONException {
		return answer("000", "success").put("msgFlag", dev.msgFlag);
	}

	static JSONObject call(String api, Device dev, JSONObject p) throws JSONException {
		switch (api) {
		case "setConfig.m":
			dev.msgFlag = p.getString("msgFlag");
			dev.notiFlag = p.getString("notiFlag");
			dev.mktFlag = p.getString("mktFlag");
			dev.infoFlag = p.getString("infoFlag");
			break;
		case "newMsg.m": {
			long req = Long.parseLong(p.optString("reqUserMsgId", "-1"));
			int row = Integer.parseInt(p.optString("row", "30")), skip = (Integer.parseInt(p.optString("page", "1")) - 1) * row;
			JSONArray list = new JSONArray();
			for (int i = dev.messages.size() - 1; i >= 0 && list.length() < row; i--) {
				JSONObject m = dev.messages.get(i);
				if (Long.parseLong(m.getString("userMsgId")) > req && skip-- <= 0) list.put(m);
			}
			return ok(dev).put("list", list);
		}
		case "readMsg.m": {
			JSONArray reads = p.optJSONArray("reads");
			for (JSONObject m : dev.messages) {
				for (int i = 0; reads != null && i < reads.length(); i++) {
					if (m.getString("msgId").equals(reads.getString(i))) m.put("readYn", "Y");
				}
				if (m.getString("msgId").equals(p.optString("msgId"))) m.put("readYn", "Y");
			}
			break;
		}
		case "clickMsg.m":
			dev.clicks.add(p);
			break;
		case "collectLog.m":
			dev.logs.add(p);
			break;
		case "loginPms.m":
			dev.custId = p.getString("custId");
			break;
		case "logoutPms.m":
			dev.custId = null;
			break;
		}
		return ok(dev);
	}
}
