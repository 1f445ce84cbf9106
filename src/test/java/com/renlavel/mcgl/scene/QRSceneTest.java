/*
 * Opens the QR scene, drives its camera surface by hand and feeds preview frames to the camera's
 * callback. A frame with a readable code must finish the scene with RESULT_OK, release the camera
 * and return the text as QR_READ_RESULT. An empty frame must leave the scene open and previewing.
 * The flash row switches both toggle buttons and the camera's flash mode together.
 */
package com.renlavel.mcgl.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renlavel.mcgl.R;
import com.renlavel.mcgl.comp.qrcode.QRReadView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QRSceneTest {
	private QRScene scene;
	private Camera camera;

	@Before
	public void openCamera() {
		scene = Robolectric.buildActivity(QRScene.class).setup().get();
		QRReadView view = scene.findViewById(R.id.surface_qr_read);
		// Robolectric makes no real surface, so the creation and size callbacks are sent by hand;
		// after them the view's private camera field holds the open camera.
		view.surfaceCreated(view.getHolder());
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		camera = ReflectionHelpers.getField(view, "camera");
	}

	// An NV21 preview frame (the camera's default 640x480) with the code's modules in its Y plane.
	private static byte[] frame(String text) throws Exception {
		// A 640x480 NV21 frame is a 307200-byte luma plane followed by 153600 bytes of chroma,
		// 460800 in all; only the luma plane is drawn into.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 255);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 240; x++)
				if (code.get(x, y))
					nv21[(y + 120) * 640 + x + 200] = 0;
		return nv21;
	}

	@Test
	public void previewFrameWithQrCodeReturnsItsText() throws Exception {
		// An all-zero frame holds no code, so the scene stays open and keeps previewing.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertFalse(scene.isFinishing());
		assertTrue(shadowOf(camera).isPreviewing());

		shadowOf(camera).invokePreviewCallback(frame("https://m.shop.example/event?id=42"));
		assertTrue(scene.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(Activity.RESULT_OK, shadowOf(scene).getResultCode());
		assertEquals("https://m.shop.example/event?id=42", shadowOf(scene).getResultIntent().getStringExtra("QR_READ_RESULT"));
	}

	@Test
	public void flashToggleSwitchesTogglesAndTorch() {
		ToggleButton icon = scene.findViewById(R.id.toggle_qr_flash), text = scene.findViewById(R.id.toggle_qr_flash_txt);
		// One tap on the row sets both toggles and torch mode; a second tap clears both and turns
		// the flash off.
		scene.findViewById(R.id.layout_flash).performClick();
		assertTrue(icon.isChecked() && text.isChecked());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

		scene.findViewById(R.id.layout_flash).performClick();
		assertFalse(icon.isChecked() || text.isChecked());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
	}
}
