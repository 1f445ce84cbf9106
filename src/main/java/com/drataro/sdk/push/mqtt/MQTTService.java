/*
 * The first onStartCommand creates one Paho client, with its id taken from the stored uuid, and
 * connects on a background thread so the main thread never waits on the network. Later starts find
 * the client and only return START_STICKY. The session persists and reconnects automatically, and
 * it subscribes to the uuid topic at QoS 1. Each payload is decoded as UTF-8 and broadcast inside
 * this app's package. Start and destroy are synchronized on the service, and clearing mClient lets
 * a restart build a new client.
 */
package com.drataro.sdk.push.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.common.util.Prefs;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/** Keeps a connection to the push broker, subscribed to this device's topic (its uuid), and hands each message to PushReceiver. */
public class MQTTService extends Service implements MqttCallback {
	private MqttClient mClient;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		if (mClient == null) {
			// The uuid is read once per client, so changing it later does not affect a running
			// client.
			final String uuid = new Prefs(this).getString("uuid");
			try {
				mClient = new MqttClient(PMSUtil.getMqttServerUrl(this), "pms_" + uuid, new MemoryPersistence());
				mClient.setCallback(this);
				new Thread(new Runnable() {
					public void run() {
						try {
							MqttConnectOptions opts = new MqttConnectOptions();
							// With clean session off and a fixed client id, the broker keeps the
							// subscription and queues QoS 1 messages while the device is offline.
							opts.setCleanSession(false);
							opts.setAutomaticReconnect(true);
							mClient.connect(opts);
							mClient.subscribe(uuid, 1);
							CLog.i("MQTT subscribed " + uuid);
						} catch (MqttException e) {
							CLog.e("MQTT connect:" + e);
						}
					}
				}).start();
			} catch (MqttException e) {
				CLog.e("MQTT client:" + e);
			}
		}
		return START_STICKY;
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		// setPackage limits delivery to receivers in this app.
		sendBroadcast(new Intent("org.mosquitto.android.mqtt.MSGRECVD").setPackage(getPackageName())
				.putExtra("org.mosquitto.android.mqtt.MSG", new String(message.getPayload(), StandardCharsets.UTF_8)));
	}

	@Override
	public void connectionLost(Throwable cause) {
		// Only logged; recovery is left to automatic reconnect.
		CLog.e("MQTT connection lost:" + cause);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	@Override
	public synchronized void onDestroy() {
		try {
			if (mClient != null) {
				// Disconnects without waiting for in-flight work, then close releases the client,
				// which cannot be reused.
				mClient.disconnectForcibly();
				mClient.close();
			}
		} catch (MqttException e) {
			CLog.e("MQTT close:" + e);
		}
		// Cleared even when closing fails, so the next start builds a fresh client.
		mClient = null;
		super.onDestroy();
	}
}
