/*
 * Opens the talk scene with a talkUrl extra after the intro has run, and checks its loading, top
 * bar, link handling and bottom bars. Unlike MainScene, its bars are checked from onPageStarted,
 * so pageStarted() calls that client method directly. A talk link here loads in the same WebView
 * instead of opening another scene.
 */
package com.renlavel.mcgl.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.renlavel.mcgl.AppHost;
import com.renlavel.mcgl.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalkSceneTest {

	private TalkScene scene;

	@Before
	public void start() throws Exception {
		// The intro runs first, as in the settings test, so the stored menu that the test name
		// refers to is in place before the scene is built.
		AppHost.runIntro(true, null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalkScene.class).putExtra("talkUrl", "https://m.shop.example/talk/talkMain.do?room=1");
		scene = Robolectric.buildActivity(TalkScene.class, intent).setup().get();
	}

	private String loaded() {
		return shadowOf(scene.getWebView()).getLastLoadedUrl();
	}

	private boolean shown(int id) {
		return scene.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void pageStarted(String url) {
		WebView web = scene.getWebView();
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		AppHost.latestDialog();
	}

	@Test
	public void loadsTheTalkUrlShowsItsHostAndTheStoredMenu() {
		assertEquals("https://m.shop.example/talk/talkMain.do?room=1", loaded());
		// Only the scheme and host of the talk URL are shown; path and query are dropped.
		assertEquals("https://m.shop.example", AppHost.text(scene, R.id.text_top_url));

		scene.findViewById(R.id.btn_bottom_sub_cart).performClick();
		assertEquals("https://m.shop.example/order/basket.do?tab=_sub_", loaded());
		WebView web = scene.getWebView();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "talk://https//m.shop.example/event.do");
		assertEquals("https://m.shop.example/event.do", loaded());
		// From here a URL no activity can open makes Robolectric throw, so the need-app dialog is
		// shown.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent:#Intent;package=com.example.scanner;end");
		assertEquals(scene.getString(R.string.error_need_app), shadowOf(AppHost.latestDialog()).getMessage().toString());
		AppHost.mediaOrientation = 90; // a gallery pick that is no file: the media store gives its rotation
		// getImageRotation returns the media store's rotation for a content URI, as MainScene's
		// getExifRotation does.
		assertEquals(90, scene.getImageRotation(android.net.Uri.parse("content://media/external/images/media/1")));
		AppHost.mediaOrientation = 0;

		scene.findViewById(R.id.btn_top_close).performClick();
		assertTrue(scene.isFinishing());
	}

	@Test
	public void barsFollowThePageUrl() {
		pageStarted("https://m.shop.example/main/home.do");
		assertTrue(shown(R.id.layout_main_bottom));
		pageStarted("https://m.shop.example/order/basket.do");
		assertTrue(shown(R.id.layout_sub_bottom) && !shown(R.id.btn_bottom_go_back));
		pageStarted("https://m.shop.example/goods/viewGoodsDetail.shop?no=2");
		assertFalse(shown(R.id.layout_main_bottom) || shown(R.id.layout_sub_bottom));
		pageStarted("https://m.shop.example/main/");
		pageStarted("https://pay.example.com/checkout");
		assertFalse(shown(R.id.layout_main_bottom) || shown(R.id.layout_sub_bottom));
		pageStarted("https://m.shop.example/talk/room.do");
		assertFalse(shown(R.id.layout_main_bottom) || shown(R.id.layout_sub_bottom));
	}
}
