/*
 * Runs the start-up scene end to end and checks what it leaves behind: the clock images, the day
 * or night background and text colour, the main scene's launch intent, the stored link version,
 * app version and push flag, and the scheduled alarms. AppHost.runIntro returns the intent that
 * would open MainScene, and its first argument picks whether push is accepted. With false,
 * noti_flag is stored as N and the stub push server is told. Time-zone formatting is compared with
 * SimpleDateFormat across daylight-saving changes, and a missing network is shown to end in an
 * error dialog that quits the scene.
 */
package com.renlavel.mcgl.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.drataro.sdk.common.util.Prefs;
import com.drataro.stub.PushApiServer;
import com.renlavel.mcgl.AppHost;
import com.renlavel.mcgl.R;
import com.renlavel.mcgl.text.DeviceInfo;
import com.renlavel.mcgl.text.TimeZoneUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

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
		// The clock is sampled before and after the intro, since a minute can turn over while it
		// runs; the shown digits must equal one of the two samples.
		int[] before = TimeZoneUtils.toDigits("HHmm", System.currentTimeMillis());
		Intent main = AppHost.runIntro(true, null);
		int[] after = TimeZoneUtils.toDigits("HHmm", System.currentTimeMillis());

		int[] images = {R.id.img_hur1, R.id.img_hur2, R.id.img_min1, R.id.img_min2};
		int[] shown = new int[4];
		for (int i = 0; i < 4; i++) {
			AnimationDrawable clock = (AnimationDrawable) ((ImageView) AppHost.intro.findViewById(images[i])).getDrawable();
			// The last animation frame holds the digit; subtracting logo_time_0 turns its resource
			// id into that digit, which relies on logo_time_0 to logo_time_9 having consecutive
			// ids.
			shown[i] = shadowOf(clock.getFrame(clock.getNumberOfFrames() - 1)).getCreatedFromResId() - R.drawable.logo_time_0;
		}
		int[] digits = Arrays.equals(shown, before) ? before : after;
		assertArrayEquals(digits, shown);
		// Hours before 18 count as day: at 17:59 the digits 1 and 7 give 17 and the day
		// background, at 18:00 they give 18 and the night one.
		boolean day = digits[0] * 10 + digits[1] < 18;
		assertEquals(day ? R.drawable.intro_bg0 : R.drawable.intro_bg1,
				shadowOf(AppHost.intro.findViewById(R.id.layout_intro_bg).getBackground()).getCreatedFromResId());
		assertEquals(day ? 0xff666666 : 0xffffffff, ((TextView) AppHost.intro.findViewById(R.id.loadding_txt)).getCurrentTextColor());
		assertEquals(MainScene.class.getName(), main.getComponent().getClassName());
		Prefs prefs = new Prefs(app);
		assertEquals("3", prefs.getString("LINK_VERSION"));
		assertEquals("1.2.0", prefs.getString("VER_NAME"));
		assertEquals("Y", prefs.getString("msg_flag"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("同意"));
		// A run with push accepted leaves exactly two alarms scheduled.
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		// Building MainScene from the returned intent shows that the intent alone is enough to
		// open the start page.
		MainScene scene = Robolectric.buildActivity(MainScene.class, main).setup().get();
		assertEquals("https://m.shop.example/main/index.do", shadowOf(scene.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void zoneTimeFollowsDaylightSavingAtTheInstant() {
		TimeZone device = TimeZone.getDefault();
		// The JVM default zone is changed for each pair and restored in finally, so later tests
		// keep the device zone even when an assertion fails.
		try {
			// device zone, shown zone: daylight saving on the device's side, then on the shown zone's
			for (String[] z : new String[][] {{"America/New_York", "Asia/Seoul"}, {"Asia/Seoul", "America/Los_Angeles"}}) {
				TimeZone.setDefault(TimeZone.getTimeZone(z[0]));
				SimpleDateFormat shown = new SimpleDateFormat("MM-dd HH:mm");
				shown.setTimeZone(TimeZone.getTimeZone(z[1]));
				for (long t : new long[] {1768478400000L, 1784116800000L}) { // mid January and mid July 2026
					// The expected text comes from SimpleDateFormat set to the shown zone, so
					// formatInZone must not depend on the default zone; z[1] names the failing
					// zone in the message.
					assertEquals(z[1], shown.format(new Date(t)), TimeZoneUtils.formatInZone("MM-dd HH:mm", z[1], t));
				}
			}
		} finally {
			TimeZone.setDefault(device);
		}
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
		// With no active network, the granted permission answer below leads to the network error
		// instead of the start going on.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		IntroScene intro = Robolectric.buildActivity(IntroScene.class).setup().get();
		AppHost.answerPermission(intro, true);

		AlertDialog error = AppHost.latestDialog();
		assertEquals(app.getString(R.string.error_check_network), shadowOf(error).getMessage().toString());
		AppHost.click(error, AlertDialog.BUTTON_POSITIVE);
		assertTrue(intro.isFinishing());
	}
}
