/*
 * Holds the shared steps tests use to run the app under Robolectric: starting both servers, taking
 * IntroScene through permission, consent and page load to the intent it starts, and polling for
 * background work. runIntro builds on answerPermission, latestDialog, click and waitFor.
 * MediaStoreHost and mediaOrientation answer for the media provider at MediaStore.AUTHORITY.
 */
package com.renlavel.mcgl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.drataro.stub.PushApiServer;
import com.renlavel.mcgl.permission.Permission_Check_Activity;
import com.renlavel.mcgl.scene.IntroScene;
import com.renlavel.mcgl.scene.MainScene;
import com.renlavel.stub.ShopServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host's part (permission prompts, dialogs, the web view's page events, time) around the app's own classes. */
public final class AppHost {

	/**
	 * Static, so it holds the IntroScene from the latest runIntro until the next call replaces it.
	 */
	public static IntroScene intro;

	public static void startServers() throws Exception {
		ShopServer.start();
		PushApiServer.start();
	}

	/** Starts the launcher activity and plays the host until MainScene opens; returns the intent IntroScene started. */
	public static Intent runIntro(boolean allowPush, StringBuilder log) throws Exception {
		startServers();
		MCGLApplication.preferences = null; // a new process
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Registered before IntroScene is created, so its media calls reach MediaStoreHost.
		Robolectric.setupContentProvider(MediaStoreHost.class, android.provider.MediaStore.AUTHORITY);
		intro = Robolectric.buildActivity(IntroScene.class, launch).setup().get();
		// IntroScene must already have started Permission_Check_Activity for a result, because
		// answerPermission reads that started intent.
		answerPermission(intro, true);
		com.drataro.sdk.common.util.Prefs prefs = new com.drataro.sdk.common.util.Prefs(intro);
		// Waits until background work has stored the last tab name and VER_CODE; if neither
		// appears, waitFor fails the run.
		waitFor(() -> !prefs.getString(AppConfig.tabNames[AppConfig.tabNames.length - 1]).isEmpty() && !prefs.getString("VER_CODE").isEmpty());
		if (log != null) log.append("IntroScene: Seoul time ").append(text(intro, R.id.txt_kor_time)).append(", background ")
				.append(intro.getResources().getResourceEntryName(shadowOf(intro.findViewById(R.id.layout_intro_bg).getBackground()).getCreatedFromResId()))
				.append(", menu version ").append(prefs.getString("LINK_VERSION")).append(" stored\n");
		AlertDialog consent = latestDialog();
		// The consent dialog may be absent or already closed, and either case skips the click.
		if (consent != null && consent.isShowing()) {
			if (log != null) log.append("IntroScene: push consent asked\n");
			click(consent, allowPush ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
		}
		WebView introPage = ReflectionHelpers.getField(intro, "webView");
		// Robolectric's WebView loads nothing, so onPageFinished is called by hand with the last
		// URL the scene loaded.
		shadowOf(introPage).getWebViewClient().onPageFinished(introPage, shadowOf(introPage).getLastLoadedUrl());
		// Moves the looper clock five seconds so delayed posts from the page handling run before
		// the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return shadowOf(intro).getNextStartedActivity();
	}

	public static MainScene startMain() throws Exception {
		return Robolectric.buildActivity(MainScene.class, runIntro(true, null)).setup().get();
	}

	/** Answers the Permission_Check_Activity that the requester started, and hands its result back. */
	public static void answerPermission(Activity requester, Boolean grant) {
		ShadowActivity.IntentForResult started = shadowOf(requester).getNextStartedActivityForResult();
		Permission_Check_Activity check = Robolectric.buildActivity(Permission_Check_Activity.class, started.intent).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(check).getLastRequestedPermission();
		if (request != null) {
			// This compares references, and autoboxed true is the cached Boolean.TRUE, so passing
			// true works.
			if (grant == Boolean.TRUE) shadowOf(check.getApplication()).grantPermissions(request.requestedPermissions);
			// null: the request is interrupted and both arrays come back empty
			int[] results = new int[grant == null ? 0 : request.requestedPermissions.length];
			Arrays.fill(results, grant == Boolean.TRUE ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
			check.onRequestPermissionsResult(request.requestCode, grant == null ? new String[0] : request.requestedPermissions, results);
			// If the check activity does not finish on the result, the dialog it shows is
			// dismissed with its negative button.
			if (!check.isFinishing()) click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		}
		// Clears activities started during the check, so a later getNextStartedActivity sees only
		// what follows.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Hands the check's result code and data back to the requester, as if the check had
		// finished.
		shadowOf(requester).receiveResult(started.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Orientation, in degrees, that the media store keeps for its entries. */
	public static int mediaOrientation;

	/** The OS media store's part: scanning a file given to the camera app as EXTRA_OUTPUT, and its entries' orientation. */
	public static class MediaStoreHost extends android.content.ContentProvider {
		@Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			// Every call gets the same fixed image URI, whatever its method, arg or extras.
			out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/images/media/1"));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(p);
			Object[] row = new Object[p.length];
			// Only the orientation column is filled and other projected columns stay null; a null
			// projection fails at p.length.
			for (int i = 0; i < p.length; i++) if (android.provider.MediaStore.Images.ImageColumns.ORIENTATION.equals(p[i])) row[i] = mediaOrientation;
			cursor.addRow(row);
			return cursor;
		}
		@Override public String getType(android.net.Uri u) { return null; }
		@Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	public static AlertDialog latestDialog() {
		// Idles first so dialogs posted to the main looper are shown; the cast fails if the latest
		// dialog is not an AlertDialog.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idles so work posted by the button's listener runs before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	/** Polls (idling the main looper) until the condition holds, for the app's background threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of idling plus a 25 ms sleep, about five seconds of real time.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// Checked once more after the loop, so a condition that became true in the last round
		// still passes.
		if (!condition.call()) throw new AssertionError("timed out");
	}
}
