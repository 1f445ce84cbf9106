package com.renlavel.mcgl.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.drataro.sdk.common.util.Prefs;
import com.drataro.stub.PushApiServer;
import com.renlavel.mcgl.AppHost;
import com.renlavel.mcgl.R;
import com.renlavel.mcgl.text.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroSceneTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void startOpensMainSceneWithTheServedStartIndex() throws Exception {
		Intent main = AppHost.runIntro(true, null);

		assertEquals(MainScene.class.getName(), main.getComponent().getClassName());
		Prefs prefs = new Prefs(app);
		assertEquals("3", prefs.getString("LINK_VERSION"));
		assertEquals("1.2.0", prefs.getString("VER_NAME"));
		assertEquals("Y", prefs.getString("msg_flag"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("同意"));
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		MainScene scene = Robolectric.buildActivity(MainScene.class, main).setup().get();
		assertEquals("https://m.shop.example/main/index.do", shadowOf(scene.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void refusedPushIsStoredAndTheStartGoesOn() throws Exception {
		Intent main = AppHost.runIntro(false, null);

		assertEquals(MainScene.class.getName(), main.getComponent().getClassName());
		assertEquals("N", new Prefs(app).getString("noti_flag"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("拒绝"));
		AppHost.waitFor(() -> "N".equals(PushApiServer.device(DeviceInfo.getUuid(app)).msgFlag));
	}

	@Test
	public void noNetworkShowsTheErrorAndOkQuits() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		IntroScene intro = Robolectric.buildActivity(IntroScene.class).setup().get();
		AppHost.answerPermission(intro, true);

		AlertDialog error = AppHost.latestDialog();
		assertEquals(app.getString(R.string.error_check_network), shadowOf(error).getMessage().toString());
		AppHost.click(error, AlertDialog.BUTTON_POSITIVE);
		assertTrue(intro.isFinishing());
	}
}
