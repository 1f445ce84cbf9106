/*
 * Shows the camera preview on this surface and scans each preview frame for a barcode with zbar,
 * reporting the first decoded symbol to a ResultListener. The SurfaceHolder callbacks drive the
 * camera's life: surfaceCreated opens it, surfaceChanged starts the preview and a one-second
 * autofocus loop, and surfaceDestroyed releases it. The autofocus loop bounces between run and
 * onAutoFocus through the Handler for as long as previewing stays true. stopCamera ends both the
 * loop and frame delivery, and it is also called as soon as a code is found.
 */
package com.renlavel.mcgl.comp.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRReadView extends SurfaceView implements
		Camera.AutoFocusCallback, Camera.PreviewCallback, SurfaceHolder.Callback, Runnable {

	/**
	 * Gates the autofocus loop: set true when the camera is opened and false in stopCamera, so a
	 * pending run or focus callback stops re-posting itself.
	 */
	private boolean previewing;

	private SurfaceHolder holder;
	private ImageScanner scanner;
	private Handler handler;

	private Camera camera;
	private ResultListener resultListener;

	public QRReadView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.holder = this.getHolder();

		this.holder.addCallback(this);
		this.handler = new Handler();

		this.scanner = new ImageScanner();
		// A density of 3 on both axes makes zbar sample every third row and column, which makes
		// each frame faster to scan.
		this.scanner.setConfig(0, Config.X_DENSITY, 3);
		this.scanner.setConfig(0, Config.Y_DENSITY, 3);
	}

	public void setResultListener(ResultListener l) {
		this.resultListener = l;
	}

	/** 카메라를 중지한다. */
	public void stopCamera() {
		if(this.camera != null) {
			this.previewing = false;
			// The preview callback is removed before stopPreview and release, so no frame is
			// delivered for a camera that is being torn down.
			this.camera.setPreviewCallback(null);
			this.camera.stopPreview();
			this.camera.release();
			this.camera = null;
		}
	}

	/** 카메라가 열린다. */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The camera is opened only once; if open throws, camera stays null and surfaceChanged
		// returns early, so no preview or focus loop starts.
		if(this.camera == null) {
			this.previewing = true;

			try {
				this.camera = Camera.open();
				this.camera.setDisplayOrientation(90);
				this.camera.setPreviewCallback(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// The preview display is attached every time a surface is created, including when the
			// camera already existed.
			if(this.camera != null)
				this.camera.setPreviewDisplay(this.holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 미리보기를 생성한다. */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if(this.camera == null)
			return;
		Camera.Parameters p = this.camera.getParameters();

		p.setRotation(90);
		p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

		this.camera.setParameters(p);
		this.camera.startPreview();
		// Starts the autofocus loop one second after the preview starts: run calls autoFocus,
		// whose callback posts run again.
		this.handler.postDelayed(this, 1000);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.stopCamera();
	}

	/** 미리보기 이미지에서 바코드를 스캔한다.  */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			Camera.Parameters p = this.camera.getParameters();
			Camera.Size s = p.getPreviewSize();

			// Y800 is 8-bit grayscale, so zbar reads only the first width*height bytes, which is
			// the luminance plane at the start of the preview buffer.
			Image barcode = new Image(s.width, s.height, "Y800");
			barcode.setData(data);

			int result = this.scanner.scanImage(barcode);

			if (0 != result) {
				// The camera is stopped before the result is handed over, so later frames are not
				// scanned and the listener is called once per session.
				this.stopCamera();

				SymbolSet syms = this.scanner.getResults();

				Symbol[] list = syms.toArray(new Symbol[syms.size()]);

				String scannedData = list[0].getData();
				this.resultListener.onResult(scannedData);
			}

			barcode.destroy();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if(this.previewing) {
			// Re-arms the focus cycle for another second while previewing; after stopCamera this
			// stops posting and the loop ends.
			this.handler.postDelayed(this, 1000);
		}
	}

	@Override
	public void run() {
		if (this.camera != null && this.previewing) {
			this.camera.autoFocus(this);
		}
	}

	/**
	 * 토치(Torch) 플래쉬 상태를 변경한다.
	 * @param flash 토치 플래쉬 상태
	 */
	public void setTorch(boolean flash) {
		// Does nothing until surfaceCreated has opened the camera.
		if(this.camera != null) {
			Camera.Parameters p = this.camera.getParameters();
			p.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			this.camera.setParameters(p);
		}
	}

	static {
		// Runs when the class is initialized, so the native library is loaded before any
		// constructor creates an ImageScanner.
		System.loadLibrary("iconv");
	}

}
