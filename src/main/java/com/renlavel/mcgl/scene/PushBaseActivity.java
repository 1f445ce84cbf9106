/*
 * Routes push-notification intents. An intent with push=true, a msgType and a usable link l loads
 * that link in MainScene's web view, or, from any other screen, restarts MainScene with the same
 * extras and finishes this one.
 */
package com.renlavel.mcgl.scene;

import android.app.Activity;
import android.content.Intent;

public class PushBaseActivity extends Activity {
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		this.handlePushIntent(intent);
	}

	public void handlePushIntent(Intent intent) {
		if(intent.getBooleanExtra("push", false)) {
			String type = intent.getStringExtra("msgType");
			
			if(type != null) {
				String url = intent.getStringExtra("l");

                // Empty and literal "null" links are ignored, so such an intent changes nothing.
                if(url != null && !url.equals("") && !url.equalsIgnoreCase("null")) {
				    if(this instanceof MainScene) {
				        ((MainScene) this).webView.loadUrl(url);
				    } else {
                        Intent i = new Intent(this, MainScene.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        i.putExtras(intent.getExtras());

                        startActivity(i);
                        finish();
                    }

					return;
				}
			}
		}
	}
}
