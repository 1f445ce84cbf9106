/*
 * Camera screen that scans a QR code and returns it to the caller. QRReadView reports a decode to
 * onResult, which hands back the text under QR_READ_RESULT with RESULT_OK and closes the screen.
 * The flash area toggles the torch.
 */
package com.renlavel.mcgl.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.renlavel.mcgl.R;
import com.renlavel.mcgl.comp.qrcode.QRReadView;
import com.renlavel.mcgl.comp.qrcode.ResultListener;

public class QRScene extends PushBaseActivity implements View.OnClickListener, ResultListener {
	private QRReadView qrReadView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.scene_qr_layout);
		this.findViewById(R.id.layout_flash).setOnClickListener(this);
		this.findViewById(R.id.btn_qr_prev).setOnClickListener(this);
		
		this.qrReadView = (QRReadView) this.findViewById(R.id.surface_qr_read);
		this.qrReadView.setResultListener(this);

		// Gives the launch intent the same push routing that onNewIntent gives later ones.
		this.handlePushIntent(this.getIntent());
	}
	
	@Override
	public void onResult(String result) {
		Intent i = new Intent();
		i.putExtra("QR_READ_RESULT", result);
		
		this.setResult(RESULT_OK, i);
		this.finish();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus) {
			this.findViewById(R.id.layout_guid_zoom);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.layout_flash:
				// Flips both toggles to the opposite of toggle_qr_flash and sets the torch to
				// match, keeping the two buttons in sync.
				boolean checked = ((ToggleButton) this.findViewById(R.id.toggle_qr_flash)).isChecked();
				((ToggleButton) this.findViewById(R.id.toggle_qr_flash)).setChecked(!checked);
				((ToggleButton) this.findViewById(R.id.toggle_qr_flash_txt)).setChecked(!checked);
				
				qrReadView.setTorch(!checked);
				break;
				
			case R.id.btn_qr_prev:
				finish();
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}	
}
