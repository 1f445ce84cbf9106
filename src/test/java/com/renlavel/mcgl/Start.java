/*
 * Runs AppHost.runIntro with push allowed, then builds MainScene from the intent IntroScene
 * started. It prints the intro log, the scene's class, the URL it loads and whether its bottom bar
 * shows.
 */
package com.renlavel.mcgl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.renlavel.mcgl.scene.MainScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start on Robolectric: IntroScene from the launcher intent to MainScene (README: mvn test -Dtest=Start). */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StringBuilder log = new StringBuilder();
		Intent main = AppHost.runIntro(true, log);
		System.out.print(log);
		// main is null if IntroScene started nothing, and this line then fails.
		System.out.println("IntroScene opened " + main.getComponent().getShortClassName());
		MainScene scene = Robolectric.buildActivity(MainScene.class, main).setup().get();
		System.out.println("MainScene loads " + shadowOf(scene.getWebView()).getLastLoadedUrl());
		System.out.println("MainScene main bar visible: " + (scene.findViewById(R.id.layout_main_bottom).getVisibility() == View.VISIBLE));
	}
}
