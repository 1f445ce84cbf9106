/*
 * Exercises the main web scene that AppHost.startMain builds: its bottom bars, its offline panel,
 * the URL schemes its WebViewClient handles, the JavaScript bridges it registers and its file
 * download. The helpers reach into Robolectric's WebView shadow. loaded() reads the last URL given
 * to loadUrl, override() and pageFinished() call the registered client directly, and bridge()
 * fetches a registered JavaScript interface by name. Most bridge calls ask for a permission first,
 * so each is followed by AppHost.answerPermission before the started activity or loaded script is
 * checked. Effects on the stub push server arrive later and are polled with AppHost.waitFor.
 */
package com.renlavel.mcgl.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.drataro.sdk.common.util.Prefs;
import com.drataro.stub.PushApiServer;
import com.renlavel.mcgl.AppHost;
import com.renlavel.mcgl.MCGLApplication;
import com.renlavel.mcgl.R;
import com.renlavel.mcgl.comp.web.jsinterface.EventUUID_Interface;
import com.renlavel.mcgl.comp.web.jsinterface.LoginInterface;
import com.renlavel.mcgl.comp.web.jsinterface.SceneInterface;
import com.renlavel.mcgl.text.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainSceneTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private MainScene scene;

	@Before
	public void start() throws Exception {
		scene = AppHost.startMain();
	}

	private String loaded() {
		return shadowOf(scene.getWebView()).getLastLoadedUrl();
	}

	private void click(int id) {
		scene.findViewById(id).performClick();
	}

	private boolean shown(int id) {
		return scene.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * True means the client handled the URL itself and the WebView does not load it.
	 */
	private boolean override(String url) {
		WebView web = scene.getWebView();
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	private void pageFinished(String url) {
		WebView web = scene.getWebView();
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// As after the pause and resume steps further down, the callback is followed by
		// AppHost.latestDialog, whose result is dropped.
		AppHost.latestDialog();
	}

	private Object bridge(String name) {
		return shadowOf(scene.getWebView()).getJavascriptInterface(name);
	}

	/**
	 * Writes size zero bytes into the cache directory; with size 3 the three zero bytes are 24
	 * zero bits, which is AAAA in Base64, the text the video check expects before its newline.
	 */
	private File file(String name, int size) throws Exception {
		File file = new File(app.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	@Test
	public void bottomTabsLoadTheStoredUrlsAndBackTwiceQuits() {
		click(R.id.btn_bottom_main_cart);
		assertEquals("https://m.shop.example/order/basket.do?tab=_main_", loaded());
		click(R.id.btn_bottom_sub_my);
		assertEquals("https://m.shop.example/mypage/myPage.do?tab=_sub_", loaded());

		// A page is loaded first; then the first back only warns with the finish_guide toast and
		// the second finishes the scene.
		scene.getWebView().loadUrl("https://m.shop.example/main/home.do");
		scene.onBackPressed();
		assertEquals(app.getString(R.string.finish_guide), ShadowToast.getTextOfLatestToast());
		scene.onBackPressed();
		assertTrue(scene.isFinishing());
	}

	@Test
	public void barsFollowThePageUrl() {
		// Product detail and talk pages hide both bars, home shows the main bar, the basket shows
		// the sub bar without its back button, and a page on another host shows the sub bar with
		// it.
		pageFinished("https://m.shop.example/goods/viewGoodsDetail.do?no=1");
		assertFalse(shown(R.id.layout_main_bottom) || shown(R.id.layout_sub_bottom));
		pageFinished("https://m.shop.example/main/home.do");
		assertTrue(shown(R.id.layout_main_bottom) && !shown(R.id.layout_sub_bottom));
		pageFinished("https://m.shop.example/order/basket.do");
		assertTrue(shown(R.id.layout_sub_bottom) && !shown(R.id.btn_bottom_go_back));
		pageFinished("https://pay.example.com/checkout");
		assertTrue(shown(R.id.layout_sub_bottom) && shown(R.id.btn_bottom_go_back));
		pageFinished("https://m.shop.example/talk/talkMain.do");
		assertFalse(shown(R.id.layout_main_bottom) || shown(R.id.layout_sub_bottom));
	}

	@Test
	public void offlinePanelHidesOnBackAndRefreshLoadsThePendingUrl() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored before the last refresh.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MainScene offline = Robolectric.buildActivity(MainScene.class).setup().get();
		offline.onBackPressed();
		offline.onBackPressed();
		assertEquals("no page yet: back twice asks once more before quitting", app.getString(R.string.finish_guide), ShadowToast.getTextOfLatestToast());
		// click and shown act on the scene field, not on offline; the network setting belongs to
		// the whole application, so that scene is offline as well.
		click(R.id.btn_bottom_main_home);
		assertTrue(shown(R.id.reachability_error));
		click(R.id.btn_reachability_back);
		assertFalse(shown(R.id.reachability_error));

		// Loading while offline keeps the URL pending and shows the panel; a refresh while still
		// offline leaves it shown, and only after the network returns does refresh hide it and
		// load the pending URL.
		scene.loadPage("https://m.shop.example/order/delivery.do");
		assertTrue(shown(R.id.reachability_error));
		click(R.id.btn_reachability_refresh);
		assertTrue(shown(R.id.reachability_error));
		shadowOf(cm).setActiveNetworkInfo(online);
		click(R.id.btn_reachability_refresh);
		assertFalse(shown(R.id.reachability_error));
		assertEquals("https://m.shop.example/order/delivery.do", loaded());
	}

	@Test
	public void linkSchemes() {
		assertFalse(override("https://m.shop.example/goods/list.do"));
		assertFalse(override("javascript:void(0)"));

		override("talk://http//m.shop.example/talk/room.do");
		Intent talk = shadowOf(scene).getNextStartedActivity();
		assertEquals(TalkScene.class.getName(), talk.getComponent().getClassName());
		assertEquals("http://m.shop.example/talk/room.do", talk.getStringExtra("talkUrl"));
		override("talk://https://m.shop.example/talk/room.do");
		assertEquals("https://m.shop.example/talk/room.do", shadowOf(scene).getNextStartedActivity().getStringExtra("talkUrl"));

		// An unknown scheme is handled by starting a view intent with the whole URL as its data.
		assertTrue(override("myapp://open?id=7"));
		assertEquals(Uri.parse("myapp://open?id=7"), shadowOf(scene).getNextStartedActivity().getData());

		// From here Robolectric throws ActivityNotFoundException when no activity matches, so the
		// not-installed paths run: a toast for uppay and a need-app dialog for intent URLs with or
		// without a host.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		override("uppay://pay?order=1");
		assertEquals(app.getString(R.string.upmp_need_download), ShadowToast.getTextOfLatestToast());
		assertTrue(override("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
		AlertDialog install = AppHost.latestDialog();
		assertEquals(app.getString(R.string.error_need_app), shadowOf(install).getMessage().toString());
		// Declining the install offer only shows the upmp_cancel toast.
		AppHost.click(install, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.upmp_cancel), ShadowToast.getTextOfLatestToast());
		assertTrue(override("intent:#Intent;package=com.example.scanner;end"));
		assertEquals(app.getString(R.string.error_need_app), shadowOf(AppHost.latestDialog()).getMessage().toString());

		assertTrue(override("ispmobile://pay?order=2"));
		// Accepting the ISP dialog loads its download page in the same WebView and leaves the
		// scene open.
		AppHost.click(AppHost.latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp", loaded());
		assertFalse(scene.isFinishing());
	}

	@Test
	public void glMobileBridge() throws Exception {
		SceneInterface glMobile = (SceneInterface) bridge("GLMobile");
		// The QR scene is started for a result only after the permission is granted; a result that
		// is a web address is both loaded and toasted.
		glMobile.readQRCode();
		AppHost.answerPermission(scene, true);
		ShadowActivity.IntentForResult qr = shadowOf(scene).getNextStartedActivityForResult();
		assertEquals(QRScene.class.getName(), qr.intent.getComponent().getClassName());
		shadowOf(scene).receiveResult(qr.intent, Activity.RESULT_OK, new Intent().putExtra("QR_READ_RESULT", "https://m.shop.example/qr.do"));
		assertEquals("https://m.shop.example/qr.do", loaded());
		assertEquals("https://m.shop.example/qr.do", ShadowToast.getTextOfLatestToast());
		glMobile.readQRCode();
		AppHost.answerPermission(scene, true);
		qr = shadowOf(scene).getNextStartedActivityForResult();
		shadowOf(scene).receiveResult(qr.intent, Activity.RESULT_OK, new Intent().putExtra("QR_READ_RESULT", "Table 12"));
		assertEquals("a code that is no web address is shown, not loaded", "https://m.shop.example/qr.do", loaded());
		assertEquals("Table 12", ShadowToast.getTextOfLatestToast());

		glMobile.openSetting();
		assertEquals(EnvScene.class.getName(), shadowOf(scene).getNextStartedActivity().getComponent().getClassName());
		glMobile.openNewWebview("https://news.example.com/a");
		assertEquals(Uri.parse("https://news.example.com/a"), shadowOf(scene).getNextStartedActivity().getData());
		glMobile.needBottomMenu();
		assertFalse(shown(R.id.layout_main_bottom));

		glMobile.openImgFileChooser("photo1");
		AppHost.answerPermission(scene, true);
		ShadowActivity.IntentForResult chooser = shadowOf(scene).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		File image = new File(app.getCacheDir(), "pick.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(scene).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// Only the prefix is checked, since the rest of the script is the encoded picture.
		assertTrue(loaded(), loaded().startsWith("javascript:setImgFile('photo1','"));
		AppHost.mediaOrientation = 90; // a gallery pick that is no file: the media store gives its rotation
		assertEquals(90, scene.getExifRotation(Uri.parse("content://media/external/images/media/1")));
		// mediaOrientation is static, so it is put back to 0 for the tests that follow.
		AppHost.mediaOrientation = 0;

		glMobile.talkVideo();
		AppHost.answerPermission(scene, true);
		chooser = shadowOf(scene).getNextStartedActivityForResult();
		shadowOf(scene).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("clip.mp4", 3))));
		assertEquals("javascript:setTalkVideo('mp4','AAAA\n')", loaded());

		glMobile.talkAudio();
		AppHost.answerPermission(scene, true);
		chooser = shadowOf(scene).getNextStartedActivityForResult();
		// A file of 20480001 bytes is treated as over the size limit and answered with the error
		// dialog.
		shadowOf(scene).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("big.m4a", 20480001))));
		assertEquals(app.getString(R.string.error_size_limit_message), shadowOf(AppHost.latestDialog()).getMessage().toString());
	}

	@Test
	public void loginLogsInToPmsAndAsksConsentForANewId() throws Exception {
		PushApiServer.Device device = PushApiServer.device(DeviceInfo.getUuid(app));
		LoginInterface login = (LoginInterface) bridge("loginCheck");
		// The id is the text after the bar, kim01, which the stub server must end up holding as
		// custId.
		login.callAndroid("loginId/seoul|kim01");
		AlertDialog consent = AppHost.latestDialog();
		assertEquals(app.getString(R.string.push_setting_noti_msg), shadowOf(consent).getMessage().toString());
		AppHost.click(consent, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("拒绝"));
		assertEquals("N", new Prefs(app).getString("msg_flag"));
		AppHost.waitFor(() -> "kim01".equals(device.custId) && "N".equals(device.msgFlag));
		assertEquals("kim01", MCGLApplication.getString("isLogin_ID"));
		assertTrue(MCGLApplication.getBoolean("isLogin_State"));

		// While msg_flag is N a repeated login opens no dialog, so the latest one is still the
		// consent dialog; once msg_flag is Y again, the same login asks again.
		login.callAndroid("loginId/seoul|kim01");
		assertSame(consent, AppHost.latestDialog());
		new Prefs(app).putString("msg_flag", "Y");
		login.callAndroid("loginId/seoul|kim01");
		assertNotSame(consent, AppHost.latestDialog());

		// Logging out clears the login state at once and, later, the customer id on the server.
		login.callAndroid("logout");
		assertFalse(MCGLApplication.getBoolean("isLogin_State"));
		AppHost.waitFor(() -> device.custId == null);
	}

	@Test
	public void talkPageIsLeftOnPauseAndRefreshedOnResume() {
		// The pause and resume scripts depend on the last finished page being a talk page.
		pageFinished("https://m.shop.example/talk/talkMain.do");
		scene.onPause();
		AppHost.latestDialog();
		assertEquals("javascript:awayTalk()", loaded());
		scene.onResume();
		AppHost.latestDialog();
		assertEquals("javascript:refreshTalk()", loaded());
	}

	@Test
	public void checkPermissionReturnsTheDeviceIdOrNothing() {
		EventUUID_Interface bridge = (EventUUID_Interface) bridge("lottebridge");
		bridge.checkPermission();
		AppHost.answerPermission(scene, true);
		assertEquals("javascript:app_Return_Permission('" + DeviceInfo.getUuid(app) + "');", loaded());

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
		bridge.checkPermission();
		AppHost.answerPermission(scene, false);
		assertEquals("javascript:app_Return_Permission('');", loaded());

		// A different URL is loaded first, so the last check cannot pass on the script left by the
		// denied request.
		scene.getWebView().loadUrl("https://m.shop.example/event.do");
		bridge.checkPermission();
		AppHost.answerPermission(scene, null);
		assertEquals("an interrupted request is no grant", "javascript:app_Return_Permission('');", loaded());
	}

	@Test
	public void downloadSavesTheFileAndOpensVideoWithAViewer() throws Exception {
		File saved = new File("/sdcard/sample.mp4");
		// Deleted first, so the length check proves a fresh download of 19 bytes, the length
		// passed to onDownloadStart.
		saved.delete();
		scene.onDownloadStart("https://m.shop.example/files/sample.mp4", "", null, "video/mp4", 19);
		assertEquals(app.getString(R.string.upmp_start_download), ShadowToast.getTextOfLatestToast());
		// The download finishes off the main thread; the viewer intent is the sign that it is
		// done.
		AppHost.waitFor(() -> shadowOf(scene).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(scene).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("video/*", viewer.getType());
		assertEquals(19, saved.length());
		assertEquals(app.getString(R.string.upmp_finish_file_download), ShadowToast.getTextOfLatestToast());

		scene.onDownloadStart("https://m.shop.example/app/update_info.xml", "", null, "text/xml", 0);
		AppHost.waitFor(() -> new File("/sdcard/update_info.xml").length() > 0);
		AppHost.latestDialog();
		// An XML file is saved but opens no viewer.
		assertNull(shadowOf(scene).getNextStartedActivity());

		// a failed download opens no viewer and claims no success
		scene.onDownloadStart("https://m.shop.example/files/missing.mp4", "", null, "video/mp4", 19);
		// Waits until the progress dialog closes; the last toast is still the start toast, so no
		// finish toast was shown.
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(scene).getNextStartedActivity());
		assertEquals(app.getString(R.string.upmp_start_download), ShadowToast.getTextOfLatestToast());
	}
}
