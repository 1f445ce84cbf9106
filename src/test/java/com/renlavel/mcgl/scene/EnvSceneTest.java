/*
 * Drives the settings scene under Robolectric after the intro has run with push accepted, then
 * checks what it shows and what its taps change. A push toggle tap is checked through three
 * effects together: the stored msg_flag and noti_flag preferences, the toast and toggle image, and
 * the flag the stub push server finally holds for this device's UUID. Permission rows are read
 * through the drawable resource each image was made from. A tap on a row that is off leads through
 * a dialog to the system app-details screen.
 */
package com.renlavel.mcgl.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;
import android.widget.ImageView;

import com.drataro.sdk.common.util.Prefs;
import com.drataro.stub.PushApiServer;
import com.renlavel.mcgl.AppHost;
import com.renlavel.mcgl.R;
import com.renlavel.mcgl.text.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnvSceneTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private EnvScene scene;

	@Before
	public void start() throws Exception {
		// Must run before the scene is built: it leaves push accepted, so the toggle starts on and
		// msg_flag starts as Y, which every test here relies on.
		AppHost.runIntro(true, null);
		scene = Robolectric.buildActivity(EnvScene.class).setup().get();
	}

	private int image(int id) {
		// Compares resource ids, not pixels: Robolectric's shadow records which drawable resource
		// each image was created from.
		return shadowOf(((ImageView) scene.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pushToggleFlipsTheFlagsAndVersionsShow() throws Exception {
		assertEquals("1.2.0", AppHost.text(scene, R.id.txt_env_ver_new));
		assertEquals("1.0.0", AppHost.text(scene, R.id.txt_env_ver_current));
		assertEquals(R.drawable.on, image(R.id.toggle_env_push));

		scene.findViewById(R.id.toggle_env_push).performClick();
		assertEquals("N", new Prefs(app).getString("msg_flag"));
		assertEquals("N", new Prefs(app).getString("noti_flag"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("拒绝"));
		assertEquals(R.drawable.off, image(R.id.toggle_env_push));
		// The server update lands later than the local write, so the test polls the stub server
		// instead of asserting at once.
		AppHost.waitFor(() -> "N".equals(PushApiServer.device(DeviceInfo.getUuid(app)).msgFlag));
	}

	@Test
	public void permissionRowsShowGrantStateAndLeadToTheOsSettings() {
		assertEquals(R.drawable.on, image(R.id.toggle_permission_env_push_1));
		assertEquals(R.drawable.off, image(R.id.toggle_permission_env_push_2));

		scene.findViewById(R.id.toggle_permission_env_push_2).performClick();
		AlertDialog dialog = AppHost.latestDialog();
		assertEquals(app.getString(R.string.strings_permission_go_os_setting), shadowOf(dialog).getMessage().toString());
		AppHost.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(scene).getNextStartedActivity().getAction());
		assertTrue(scene.isFinishing());
	}

	@Test
	public void pushToggleWithoutPhonePermissionOnlyOffersTheSettings() {
		// Taken away after setup, so the toggle is already drawn on; the tap must then open the
		// settings dialog and leave msg_flag at Y.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		scene.findViewById(R.id.toggle_env_push).performClick();

		assertEquals(app.getString(R.string.strings_permission_setting_pushonoff), shadowOf(AppHost.latestDialog()).getMessage().toString());
		assertEquals("Y", new Prefs(app).getString("msg_flag"));
	}
}
