/*
 * Hosts the app's main web view and turns its page events into device actions: tab URLs are read
 * from preferences into urlMap, the first one is loaded, and each page start or finish decides
 * whether the main bar, the sub bar or a go-back button is shown. Media attachment is a two-step
 * round trip: a web event opens a permission screen with a request code, onActivityResult maps
 * that code to a chooser, and the chooser result is encoded and handed back to the page through a
 * javascript: URL in loadPage. Dialogs and the talk page's refresh and away calls go through the
 * Handler so they run later on the main thread. loadPage is the single way to navigate. When
 * offline, it stores the URL in MCGLApplication.notReachableRequestUrl and shows the reachability
 * overlay, and the refresh button replays that URL.
 */
package com.renlavel.mcgl.scene;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renlavel.mcgl.AppConfig;
import com.renlavel.mcgl.MCGLApplication;
import com.renlavel.mcgl.R;
import com.renlavel.mcgl.comp.web.MainWebView;
import com.renlavel.mcgl.comp.web.WebEventListener;
import com.renlavel.mcgl.comp.web.download.DownloadTask;
import com.renlavel.mcgl.logging.BitmapLoader;
import com.renlavel.mcgl.logging.FileNameResolver;
import com.renlavel.mcgl.logging.Logger;
import com.renlavel.mcgl.model.ServerEntry;
import com.renlavel.mcgl.permission.Permission_Check_Activity;
import com.renlavel.mcgl.text.AppInfo;
import com.renlavel.mcgl.text.DeviceInfo;
import com.drataro.sdk.PMS;
import com.drataro.sdk.api.request.LoginPms;
import com.drataro.sdk.api.request.LogoutPms;
import com.drataro.sdk.common.util.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity that is its own Handler.Callback for dialog and talk messages, its own click listener
 * for every bottom and overlay button, the web view's download listener, and the receiver of the
 * web view's numbered events in onWebEvent.
 */
public final class MainScene extends PushBaseActivity implements Handler.Callback, View.OnClickListener,
			DownloadListener, AppConfig, WebEventListener {

	/**
	 * Stays null when loadUrlMap fails in onCreate, because onCreate returns before finding the
	 * view; loadPage checks for null for that reason.
	 */
	protected MainWebView 	webView;
	private ProgressBar 	progressBar;

	/**
	 * Keyed by each entry of tabNames. Index 0 is the start page, 1 to 5 are the bottom buttons,
	 * and index 6 is the URL prefix that marks the main section.
	 */
	private Map<String, ServerEntry> urlMap;
	private String defaultFlag = "Y";

	/**
	 * Lets the layout listener act only when the keyboard appears or disappears, not on every
	 * layout pass.
	 */
	private boolean keyboardVisible = false; // keyboard visible state
	/**
	 * While true, the bottom bars stay hidden, onResume sends refreshTalk and onPause sends
	 * awayTalk; checkPageUrl and the page-finish event keep it current.
	 */
	private boolean talkPage = false; // 톡 화면 여부

	/**
	 * File URI the camera is told to write to. It is used as the result when the chooser returns a
	 * null intent.
	 */
	private Uri 	captureUri;
	/**
	 * Request codes for activity results; the permission screens use the literal codes 9002 to
	 * 9013 in the same onActivityResult switch, so none of these may equal those.
	 */
	private final int requestQrScan = 0, requestImage = 1, requestEnv = 2; 		// request codes
	private final int requestTalkImage = 10, requestTalkCamera = 20, requestVideo = 30, requestAudio = 40;
	/**
	 * Holds the web page's upload key while the permission screen is open; the 9002 result passes
	 * it to openImageChooser, which copies it into uploadKey.
	 */
	private String 	pendingUploadKey; // file upload key

	/**
	 * Message codes for handleMessage; -1, -2 and -3 carry the dialog text in Message.obj, while
	 * -4 and -5 carry nothing.
	 */
	private final int msgFinishError = -1, msgError = -2, msgSizeLimit = -3;
	private final int msgAwayTalk = -4, msgRefreshTalk = -5;
	private Handler handler;

	/**
	 * True for 1800 ms after the exit toast; a second back press inside that window finishes the
	 * activity.
	 */
	private boolean exitPending = false;

	/**
	 * Key echoed to the page's setImgFile call; it is reset to an empty string after every
	 * requestImage result, whether or not it succeeded.
	 */
	private String uploadKey = "";
    private DownloadTask downloadTask = null;

	/**
	 * At most one of this activity's dialogs is open at once: each new one dismisses the old, and
	 * each dismiss or cancel listener sets this back to null.
	 */
	private AlertDialog dialog = null;
	/**
	 * Bar state remembered between updates: bottomBarEnabled is false while the keyboard shows,
	 * mainBottomBar picks the main or sub bar, and goBackVisible shows the back button on the sub
	 * bar.
	 */
	private boolean bottomBarEnabled = true;
	private boolean mainBottomBar = true;
	private boolean goBackVisible = false;

	private volatile boolean alive = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_main_layout);

		((MCGLApplication) getApplication()).getAppPreferences();

		// Created before loadUrlMap so that its failure path has a handler to post the finishing
		// error dialog to.
		handler = new Handler(this);

		/******** load server urls from preferences ********/
		try { loadUrlMap();	} catch (Exception e) {
			e.printStackTrace();
			// Posted rather than shown directly, so the dialog appears after onCreate has
			// returned.
			handler.obtainMessage(msgFinishError, getString(R.string.error_check_network)).sendToTarget();
			return;
		}

		progressBar = (ProgressBar) findViewById(R.id.progress_web_loading);
		webView = (MainWebView) findViewById(R.id.web_main);
		webView.setEventListener(this);
		webView.setDownloadListener(this);
		// Passes the device UUID, app version, device name and channel name, in that order, to the
		// web view's settings setup.
		webView.initSettings(DeviceInfo.getUuid(getApplicationContext()), AppInfo.getAppVersion(getApplicationContext()), DeviceInfo.getDeviceName(), market.getChannelName());
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// When offline, lifting a finger over the page shows the reachability overlay instead of
		// letting the web view act. A touched link's URL is saved so the refresh button can load
		// it later; returning true consumes the event.
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				WebView.HitTestResult hr = ((WebView)v).getHitTestResult();
				if(hr!=null){
					int  hrType =  hr.getType();//获取节点类型
					int  motion = event.getAction();//获取屏幕行为
					Log.i("MainScene", "getExtra = "+hr.getExtra() + "\n Type="+hrType+"\n event=" + motion);
					if (!((MCGLApplication) getApplication()).isNetworkAvailable() && motion == MotionEvent.ACTION_UP) {
						if(hrType == WebView.HitTestResult.SRC_ANCHOR_TYPE){
							MCGLApplication.notReachableRequestUrl = hr.getExtra();// link url
						}
						findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
						Log.i("MainScene", "MCGLApplication.notReachableRequestUrl = " + MCGLApplication.notReachableRequestUrl);
						return true;
					}
				}
				return false;
			}
		});

		// First page is the tabNames[0] entry; when offline, loadPage records it and shows the
		// overlay instead.
		loadPage(urlMap.get(tabNames[0]).getUrl());

		/******** main bottom buttons ********/
		findViewById(R.id.btn_bottom_main_home).setOnClickListener(this);
		findViewById(R.id.btn_bottom_main_cart).setOnClickListener(this);
		findViewById(R.id.btn_bottom_main_delivery).setOnClickListener(this);
		findViewById(R.id.btn_bottom_main_my).setOnClickListener(this);
		findViewById(R.id.btn_bottom_main_quest).setOnClickListener(this);

		findViewById(R.id.btn_bottom_go_back).setOnClickListener(this);
		/******** sub bottom buttons ********/
		findViewById(R.id.btn_bottom_sub_home).setOnClickListener(this);
		findViewById(R.id.btn_bottom_sub_cart).setOnClickListener(this);
		findViewById(R.id.btn_bottom_sub_delivery).setOnClickListener(this);
		findViewById(R.id.btn_bottom_sub_my).setOnClickListener(this);
		findViewById(R.id.btn_bottom_sub_quest).setOnClickListener(this);

		findViewById(R.id.btn_reachability_back).setOnClickListener(this);
		findViewById(R.id.btn_reachability_refresh).setOnClickListener(this);

		final View mainRoot = findViewById(R.id.main_root);
		// Detects the soft keyboard from how much shorter the content is than the root view. The
		// keyboardVisible flag makes only transitions change the bars.
		mainRoot.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Example: root 1920 px and content 1100 px give a difference of 820, above the
				// 100 px threshold, so the keyboard counts as shown.
				int heightDiff = mainRoot.getRootView().getHeight() - mainRoot.getHeight();
				if (heightDiff > 100) {// if more than 100 pixels, its probably a keyboard...
					if (!keyboardVisible) {
						keyboardVisible = true;
						// Outside the talk page, clearing bottomBarEnabled also makes checkPageUrl
						// keep the bars hidden until the keyboard closes. mainBottomBar and
						// goBackVisible are kept, so the same bar returns afterwards.
						if (!talkPage) {
							bottomBarEnabled = false;
							updateBottomBar(bottomBarEnabled, mainBottomBar, goBackVisible);
						} else updateBottomBar(false, false, false);
					}
				} else {
					if (keyboardVisible) {
						keyboardVisible = false;
						if (!talkPage) {
							bottomBarEnabled = true;
							updateBottomBar(bottomBarEnabled, mainBottomBar, goBackVisible);
						} else updateBottomBar(false, false, false);
					}
				}
			}
		});

		// Runs the start intent through handlePushIntent only after the views exist and the first
		// page has been requested.
		handlePushIntent(getIntent()); // handle start intent
	}

	@Override
	public void onNewIntent(Intent intent) {
		Bundle state = intent.getExtras();
		webView.restoreState(state);
		super.onNewIntent(intent);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The CookieSyncManager instance must exist before onResume and onPause call getInstance,
		// which is why it is created here in onStart.
		CookieSyncManager.createInstance(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// After resuming on the talk page, a refreshTalk call is queued through the handler.
		CookieSyncManager.getInstance().startSync();

		/*****************************************
		 * Talk Refresh
		 ****************************************/
		if (talkPage && handler != null)
			handler.sendEmptyMessage(msgRefreshTalk);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen while on the talk page queues the page's awayTalk call.
		CookieSyncManager.getInstance().stopSync();

		/*****************************************
		 * 핸드폰 버튼 눌렀을 때 톡 연결 종료
		 ****************************************/
		if (talkPage && handler != null)
			handler.sendEmptyMessage(msgAwayTalk);
	}

	/**
	 * Shows the exit hint and opens an 1800 ms window in which a second back press finishes; a
	 * main-thread Handler closes the window.
	 */
	private void showExitGuide() {
		Toast.makeText(this, getString(R.string.finish_guide), Toast.LENGTH_SHORT).show();

		exitPending = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				exitPending = false;
			}
		}, 1800);
	}

	@Override
	public void onBackPressed() {
		// Order of back handling: hide the reachability overlay if it is showing; finish if an
		// exit is pending; outside the main section, let the web view go back and show the exit
		// hint when handleBack returns true; in the main section (URL starting with tabNames[6]),
		// show the exit hint.
		if(findViewById(R.id.reachability_error) != null
				&& findViewById(R.id.reachability_error).isShown()){
			findViewById(R.id.reachability_error).setVisibility(View.INVISIBLE);
		}else if (exitPending) {
			exitPending = false;
			finish();
		} else if (webView != null && webView.getUrl() != null && !webView.getUrl().startsWith(urlMap.get(tabNames[6]).getUrl())) {
			if(webView.handleBack()) {
				showExitGuide();
			}
		} else {
			showExitGuide();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// PMS.clear runs on every destroy, including ones caused by a configuration change.
		PMS.clear();
	}
	
	/**
	 * Always returns false. -5 and -4 call the page's refreshTalk and awayTalk; -3 and -2 show
	 * dismissible dialogs; -1 shows a dialog that can't be cancelled and finishes the activity on
	 * OK.
	 */
	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
			case msgRefreshTalk: {
				loadPage("javascript:refreshTalk()");
				break;
			}
			case msgAwayTalk: {
				loadPage("javascript:awayTalk()");
				break;
			}
			// Unlike the two error cases below, this one builds its dialog without checking
			// isFinishing.
			case msgSizeLimit: {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				// The cancel listener clears the field as well, so a back-press dismissal leaves
				// no stale dialog for the next message to dismiss.
				dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.error_size_limit_title))
						.setMessage(message.obj.toString())
						.setPositiveButton(getString(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										MainScene.this.dialog = null;
									}
								})
						.setCancelable(true)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								MainScene.this.dialog = null;
							}
						}).show();

				break;
			}
			case msgError: {
				// Skipped while finishing, because the activity window is going away.
				if (!isFinishing()) {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					dialog = new AlertDialog.Builder(this)
							.setTitle(getString(R.string.title_error))
							.setMessage(message.obj.toString())
							.setPositiveButton(getString(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
											MainScene.this.dialog = null;
										}
									})
							.setCancelable(true)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
										public void onCancel(DialogInterface dialog) {
									MainScene.this.dialog = null;
								}
							}).show();
				}
				break;
			}
			case msgFinishError: {
				if (!isFinishing()) {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					// Not cancelable, so the only way out is OK, which finishes the activity.
					dialog = new AlertDialog.Builder(this)
							.setTitle(getString(R.string.title_error))
							.setMessage(message.obj.toString())
							.setPositiveButton(getString(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
											MainScene.this.dialog = null;
											finish();
										}
									})
							.setCancelable(false).show();
				}
				break;
			}
		}
	
		return false;
	}

	/**
	 * Uses the EXIF orientation tag when the file at the URI's path has one. A zero tag, or an
	 * IOException opening the file, falls back to the media store's orientation column.
	 */
	public int getExifRotation(Uri imgUri) {  

        try {
            ExifInterface exif = new ExifInterface(imgUri.getPath());  
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);  
            // Example: ORIENTATION_ROTATE_90 gives 90 degrees, while a missing tag (0) goes to
            // getMediaRotation.
            return (orientation == 0) ? getMediaRotation(imgUri) : exifToDegrees(orientation);  
        } catch (IOException e) {  
            return getMediaRotation(imgUri);  
        }  
    }  
  
    // reads the orientation column of the media store entry
    public  int getMediaRotation(Uri imgUri) {  
        String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION };  
        Cursor cursor = getContentResolver().query(imgUri, projection, null, null, null);  
        // Returns 0 when the query gives no cursor, no row, or no orientation column; the cursor
        // is closed on every path that opens one.
        if (cursor == null) return 0;
        int column = cursor.getColumnIndex(projection[1]);
        int degree = (cursor.moveToFirst() && column >= 0) ? cursor.getInt(column) : 0;
        cursor.close();
        return degree;
    }  
  
    /**
     * Only the three pure rotations map to degrees; normal, flipped and transposed orientations
     * all give 0.
     */
    private static int exifToDegrees(int exifOrientation) {  
        return  (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)? 90
                : (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)? 180
                : (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)? 270
                : 0;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case requestImage: { // attach image request
				Logger.logInfo("UPLOAD_IMG", "key : " + uploadKey);
				// A non-null result intent means a gallery app returned a data URI; otherwise the
				// camera wrote to captureUri. uploadKey is cleared after this case for every
				// result code.
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = captureUri;
					if (intent != null) // 갤러리
						uri = intent.getData();
					Logger.logInfo("UPLOAD_IMG", "URI : " + uri);

					if (uri != null) {
						// Decodes with 1024 by 1024 bounds and the rotation in degrees; a null
						// bitmap is only logged, and the page gets no call.
						Bitmap bm = BitmapLoader.decodeScaledBitmap(uri, this, 1024, 1024, getExifRotation(uri));
						if (bm != null) {
							// encodeBitmap returns the size in result[0] and the encoded data in
							// result[1]. The bitmap is recycled right after, since only the
							// encoded string is needed.
							String[] result = getWebView().encodeBitmap(bm);
							bm.recycle();
							Logger.logInfo("UPLOAD_IMG", "orientation : " + getExifRotation(uri) + "\nIMGSIZE : " + result[0] + "\nIMGDATA : " + result[1]);
							// Only the page-supplied key goes through jsString; the size and data
							// from encodeBitmap are inserted unescaped.
							loadPage("javascript:setImgFile('" + jsString(uploadKey) + "','" + result[0] + "','" + result[1] + "')");

						} else Logger.logInfo("UPLOAD_IMG", "MAKE IMG STRING ERROR");
					}
				} uploadKey = ""; break;
			}
			case requestTalkImage: { // attach image request
				if (resultCode == Activity.RESULT_OK) {
					// Same source choice as requestImage. This case and the talk camera case do
					// not clear uploadKey.
					Uri uri = captureUri;
					if (intent != null) // 갤러리
						uri = intent.getData();

					Logger.logInfo("ACTIVITY_CALL_TALK_IMAGE", "URI : " + uri);

					if (uri != null) {
						try {
							Bitmap bm = BitmapLoader.decodeScaledBitmap(uri, this, 1024, 1024, getExifRotation(uri));
							if (bm != null) {
								String[] result = getWebView().encodeBitmap(bm);
								bm.recycle();

								// result[0] must be numeric; a NumberFormatException, like any
								// decode failure, lands in the catch below.
								long imgSize = Long.parseLong(result[0]);
								Logger.logInfo("UPLOAD_IMG", "orientation : " + getExifRotation(uri) + "\nIMGSIZE : " + imgSize + "\nIMGDATA : " + result[1]);

								// Example: a size of 10240001 shows the size-limit dialog, while
								// 10240000 or less is sent to setTalkImage.
								if (imgSize > 10240000) /** 사이즈 제한(SIZE LIMIT) **/
									handler.obtainMessage(msgSizeLimit, getString(R.string.error_size_limit_message)).sendToTarget();
								else
									loadPage("javascript:setTalkImage('jpg','" + result[1] + "')");

							} else Logger.logInfo("UPLOAD_IMG", "MAKE IMG STRING ERROR");
						} catch (Exception e) {
							// Any failure here posts the finishing error, so OK closes the whole
							// activity, not only the attachment.
							handler.obtainMessage(msgFinishError, "file error!").sendToTarget();
						}
					}
				} break;
			}
			// Identical to requestTalkImage except that it calls setTalkCamera on the page.
			case requestTalkCamera: { // attach image request
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = captureUri;
					if (intent != null) // 갤러리
						uri = intent.getData();

					Logger.logInfo("ACTIVITY_CALL_TALK_CAMERA", "URI : " + uri);

					if (uri != null) {
						try {
							Bitmap bm = BitmapLoader.decodeScaledBitmap(uri, this, 1024, 1024, getExifRotation(uri));
							if (bm != null) {
								String[] result = getWebView().encodeBitmap(bm);
								bm.recycle();

								long imgSize = Long.parseLong(result[0]);
								Logger.logInfo("UPLOAD_IMG", "orientation : " + getExifRotation(uri) + "\nIMGSIZE : " + imgSize + "\nIMGDATA : " + result[1]);

								if (imgSize > 10240000) /** 사이즈 제한(SIZE LIMIT) **/
									handler.obtainMessage(msgSizeLimit, getString(R.string.error_size_limit_message)).sendToTarget();
								else
									loadPage("javascript:setTalkCamera('jpg','" + result[1] + "')");

							} else Logger.logInfo("UPLOAD_IMG", "MAKE IMG STRING ERROR");
						} catch (Exception e) {
							handler.obtainMessage(msgFinishError, "file error!").sendToTarget();
						}
					}
				} break;
			}
			// A file URI names the file by its last path segment. A content URI is queried for the
			// DATA and MIME_TYPE columns, and the first value longer than four characters wins.
			case requestVideo: { // attach video request
				if (resultCode == Activity.RESULT_OK) {
					if (intent != null) {
						Uri uri = intent.getData();
						String fileName = null;
						String uriString = uri.getScheme();

						if (uriString.equals("file")) {
							fileName = uri.getLastPathSegment();
						} else if (uriString.equals("content")) {
							String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE };
							Cursor cur = this.getContentResolver().query(uri, projection, null, null, null);
							// The loop reads column i of the first row; if DATA is null or too
							// short it moves on to MIME_TYPE, and the last value read stays in
							// fileName.
							for (int i = 0; cur != null && cur.getCount() != 0 && i < projection.length; i++) {
								cur.moveToFirst();
								fileName = cur.getString(i);
								Logger.logInfo("ACTIVITY_CALL_TALK_VIDEO", "[" + i + "] : " + fileName);

								if(fileName != null) {
									if(fileName.length() > 4) break;
								}
							}
							if(cur != null) cur.close();
						}

						try {
							// Size is checked before the whole video is read into memory. The
							// 20480000 limit matches the EXTRA_SIZE_LIMIT passed in
							// openVideoChooser.
							long videoSize = readUriLength(MainScene.this, uri);
							Logger.logInfo("UPLOAD_VIDEO", "size : " + videoSize);

							if (videoSize > 20480000) /** 사이즈 제한(SIZE LIMIT) **/
								handler.obtainMessage(msgSizeLimit, getString(R.string.error_size_limit_message)).sendToTarget();
							else {
								byte[] mediaInfo = readUriBytes(MainScene.this, uri);
								String fileExt = "";
								// Extension is the text after the last dot, or after the last
								// slash when there is no dot past index 0. Example:
								// "/sdcard/clip.mp4" gives "mp4", and "video/mp4" gives "mp4" too;
								// a null fileName gives an empty string.
								if(fileName != null) {
									int dotIdx = fileName.lastIndexOf('.');
									if(dotIdx > 0) fileExt = fileName.substring(dotIdx + 1);
									else {
										int slcIdx = fileName.lastIndexOf('/');
										if(slcIdx > 0) fileExt = fileName.substring(slcIdx + 1);
										else fileExt = "";
									}
								}

								String videoStr = Base64.encodeToString(mediaInfo, Base64.DEFAULT);

								Logger.logInfo("UPLOAD_VIDEO", "fileExt : " + fileExt + ", data : " + videoStr);
								loadPage("javascript:setTalkVideo('" + jsString(fileExt) + "','" + videoStr + "')");
							}
						} catch (Exception e) {
							handler.obtainMessage(msgFinishError, "file error!").sendToTarget();
						}
					}
				} break;
			}
			// Same flow as video, but the query asks only for DATA, so the loop runs once and
			// keeps whatever that column holds.
			case requestAudio: { // attach audio request
				if (resultCode == Activity.RESULT_OK) {
					if (intent != null) {
						Uri uri = intent.getData();
						String fileName = null;
						String uriString = uri.getScheme();

						if (uriString.equals("file")) {
							fileName = uri.getLastPathSegment();
						} else if (uriString.equals("content")) {
							String[] projection = { MediaStore.Images.ImageColumns.DATA };
							Cursor cur = this.getContentResolver().query(uri, projection, null, null, null);
							for (int i = 0; cur != null && cur.getCount() != 0 && i < projection.length; i++) {
								cur.moveToFirst();
								fileName = cur.getString(i);
								Logger.logInfo("ACTIVITY_CALL_TALK_AUDIO", "[" + i + "] : " + fileName);
							}
							if(cur != null) cur.close();
						}

						try {
							long audioSize = readUriLength(MainScene.this, uri);
							Logger.logInfo("UPLOAD_AUDIO", "size : " + audioSize);

							// Audio uses the same 20480000-byte limit as video.
							if (audioSize > 20480000) /** 사이즈 제한(SIZE LIMIT) **/
								handler.obtainMessage(msgSizeLimit, getString(R.string.error_size_limit_message)).sendToTarget();
							else {
								byte[] mediaInfo = readUriBytes(MainScene.this, uri);
								String fileExt = "";
								if(fileName != null) {
									int dotIdx = fileName.lastIndexOf('.');
									if(dotIdx > 0) fileExt = fileName.substring(dotIdx + 1);
									else {
										int slcIdx = fileName.lastIndexOf('/');
										if(slcIdx > 0) fileExt = fileName.substring(slcIdx + 1);
										else fileExt = "";
									}
								}

								String audioStr = Base64.encodeToString(mediaInfo, Base64.DEFAULT);

								Logger.logInfo("UPLOAD_AUDIO", "fileExt : " + fileExt + ", data : " + audioStr);
								loadPage("javascript:setTalkAudio('" + jsString(fileExt) + "','" + audioStr + "')");
							}
						} catch (Exception e) {
							handler.obtainMessage(msgFinishError, "file error!").sendToTarget();
						}
					}
				} break;
			}
			case requestQrScan: { // QR Scan return data process
				if (resultCode == Activity.RESULT_OK) {
					// Only network URLs are loaded, but the scanned text is always shown in a
					// toast.
					if (URLUtil.isNetworkUrl(intent.getStringExtra("QR_READ_RESULT")))
						loadPage(intent.getStringExtra("QR_READ_RESULT"));
					Toast.makeText(getApplicationContext(), intent.getStringExtra("QR_READ_RESULT"), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case requestEnv: {
				break;
			}
			// If the user did not agree on the permission screen, the READ_PHONE_STATE state is
			// checked directly. A denied permission sends an empty string to
			// app_Return_Permission, and a granted one sends the UUID.
			case 9010: { // device id permission
				if (resultCode == Activity.RESULT_OK) {
					if(intent != null) {
						if (intent.getBooleanExtra("permission_agree", false)) {
							loadPage("javascript:app_Return_Permission('" + DeviceInfo.getUuid(this) + "');");
						} else {
							int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
							if(result == PackageManager.PERMISSION_DENIED) {
								loadPage("javascript:app_Return_Permission('" + "" + "');");
							} else {
								loadPage("javascript:app_Return_Permission('" + DeviceInfo.getUuid(this) + "');");
							}
						}
					}
				}
				break;
			}
			// Camera.open throws a RuntimeException when the camera can't be opened, which shows a
			// toast instead of starting QRScene; a successful open is released right away so the
			// scanner can take the camera.
			case 9013: { // camera permission for QR scan
				if (resultCode == Activity.RESULT_OK) {
					if(intent != null) {
						if (intent.getBooleanExtra("permission_agree", false)) {
							try {
								Camera c = Camera.open();
								if(c != null) {
									c.release();
								}
								startActivityForResult(new Intent(getApplicationContext(), QRScene.class), requestQrScan);
							} catch (RuntimeException e) {
								Toast.makeText(this, getString(R.string.not_useable_camera), Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			// Each permission result below starts the chooser matching the code its web event
			// used, and only when permission_agree is true.
			case 9002: { // gallery permission for file upload
				if (resultCode == Activity.RESULT_OK) {
					if(intent != null) {
						if (intent.getBooleanExtra("permission_agree",false)) {
							// Uses the key saved by the file-upload web event before the
							// permission screen opened.
							openImageChooser(getPendingUploadKey());
						}
					}
				}
				break;
			}
			case 9004: { // talk gallery permission
				if (resultCode == Activity.RESULT_OK) {
					if(intent != null) {
						if (intent.getBooleanExtra("permission_agree",false)) {
							openTalkImagePicker();
						}
					}
				}
				break;
			}
			case 9005: { // talk camera permission
				if (resultCode == Activity.RESULT_OK) {
					if(intent != null) {
						if (intent.getBooleanExtra("permission_agree",false)) {
							openTalkCamera();
						}
					}
				}
				break;
			}
			case 9006: { // talk video permission
				if (resultCode == Activity.RESULT_OK) {
					if(intent != null) {
						if (intent.getBooleanExtra("permission_agree",false)) {
							openVideoChooser();
						}
					}
				}
				break;
			}
			case 9007: { // talk audio permission
				if (resultCode == Activity.RESULT_OK) {
					if(intent != null) {
						if (intent.getBooleanExtra("permission_agree",false)) {
							openAudioChooser();
						}
					}
				}
				break;
			}
		}
	}

	private static String jsString(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == '_' || c == '-') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the whole content into memory; the stream is closed in finally, and a failure to close
	 * is ignored.
	 */
	public static byte[] readUriBytes(Context context, Uri uri)
			throws IOException {
		InputStream inputStream = context.getContentResolver().openInputStream(uri);
		try {
			return readStreamBytes(inputStream);
		} finally {
			// Make sure to always close the stream.
			try {
				inputStream.close();
			} catch (IOException e) {

			}
		}
	}

	// The size the provider states, without loading the content; counted by reading only when it is not stated.
	public static long readUriLength(Context context, Uri uri) throws IOException {
		AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
		try {
			long length = descriptor.getLength();
			// AssetFileDescriptor reports UNKNOWN_LENGTH (-1) when the length is not known.
			// Example: -1 makes this read the full content and return its byte count, while 5000
			// is returned as is.
			return length >= 0 ? length : readUriBytes(context, uri).length;
		} finally {
			descriptor.close();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; the caller owns and closes the input
	 * stream.
	 */
	public static byte[] readStreamBytes(InputStream in) throws IOException {
		final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		try {
			final byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				dataStream.write(buffer, 0, read);
			}
			return dataStream.toByteArray();
		} finally {
			try {
				dataStream.close();
			} catch (IOException e) {

			}
		}
	}

	@Override
	public void onClick(View v) {
		// Home and cart do nothing while the progress bar shows a load in progress; delivery and
		// my load regardless. A sub-bar button replaces every "_main_" in the tab URL with
		// "_sub_".
		switch (v.getId()) {
			/******* bottom buttons *******/
			case R.id.btn_bottom_sub_home: // home
			case R.id.btn_bottom_main_home: // home
			{
				if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
					if (!progressBar.isShown()) {
						String url = urlMap.get(tabNames[1]).getUrl();
						// Example: a stored URL containing "/home_main_list" becomes
						// "/home_sub_list" for the sub-bar home button.
						loadPage((v.getId() == R.id.btn_bottom_sub_home) ? url.replace("_main_", "_sub_") : url);
					}
				} else findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
				break;
			}
			case R.id.btn_bottom_sub_cart: // cart
			case R.id.btn_bottom_main_cart: // cart
			{
				if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
					if (!progressBar.isShown()) {
						String url = urlMap.get(tabNames[2]).getUrl();
						loadPage((v.getId() == R.id.btn_bottom_sub_cart) ? url.replace("_main_", "_sub_") : url);
					}
				} else findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
				break;
			}
			case R.id.btn_bottom_sub_delivery: // delivery
			case R.id.btn_bottom_main_delivery: // delivery
			{
				if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
					String url = urlMap.get(tabNames[3]).getUrl();
					loadPage((v.getId() == R.id.btn_bottom_sub_delivery) ? url.replace("_main_", "_sub_") : url);
				} else findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
				break;
			}
			case R.id.btn_bottom_sub_my: // my
			case R.id.btn_bottom_main_my: // my
			{
				if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
					String url = urlMap.get(tabNames[4]).getUrl();
					loadPage((v.getId() == R.id.btn_bottom_sub_my) ? url.replace("_main_", "_sub_") : url);
				} else findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
				break;
			}
			case R.id.btn_bottom_main_quest: // question
			case R.id.btn_bottom_sub_quest: // question
			{
				if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
					if (!progressBar.isShown()) {
						// Hides all bars first, then loads defaultPage when it is set, otherwise
						// the tabNames[5] URL.
						updateBottomBar(false, false, false);
						if(defaultPage != null) loadPage(defaultPage);
						else {
							String url = urlMap.get(tabNames[5]).getUrl();
							loadPage((v.getId() == R.id.btn_bottom_sub_quest) ? url.replace("_main_", "_sub_") : url);
                        }
					}
				} else findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
				break;
			}
			case R.id.btn_reachability_back: {
				findViewById(R.id.reachability_error).setVisibility(View.INVISIBLE);
				break;
			}
			case R.id.btn_bottom_go_back: // go back
			{
				// Shares the back-press order, so it can also hide the overlay or finish the
				// activity.
				onBackPressed();
				break;
			}
			case R.id.btn_reachability_refresh: {
				// Does nothing while still offline; once online it hides the overlay and replays
				// the URL recorded while offline, if there is one.
				if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
					findViewById(R.id.reachability_error).setVisibility(View.INVISIBLE);
					if (MCGLApplication.notReachableRequestUrl != null)
						loadPage(MCGLApplication.notReachableRequestUrl);
				}
				break;
			}
		}
	}

	@Override
	public boolean onWebEvent(int eventType, final String data, Object eventData) {
		// True means the event was handled here. Event 0 returns false for http, https and
		// javascript URLs and for any URL that no branch handled.
		boolean result = true;
		switch (eventType) {
			case 0: { // url override
				if (data.startsWith("http://") || data.startsWith("https://") || data.startsWith("javascript:")) {
					result = false;
				}
				else if (data.startsWith("uppay://")) { // open unionpay mobile payment app

					try {
						// Checks that the payment package is installed before sending the VIEW
						// intent; a missing package or a missing activity both give the download
						// toast.
						ApplicationInfo info = getPackageManager().getPackageInfo("com.unionpay.uppay", PackageManager.GET_META_DATA).applicationInfo;
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), getString(R.string.upmp_need_download), Toast.LENGTH_SHORT).show();
							Logger.logError("Error", e.getMessage());
						}

					} catch (PackageManager.NameNotFoundException e) {
						Toast.makeText(getApplicationContext(), getString(R.string.upmp_need_download), Toast.LENGTH_SHORT).show();
						Logger.logError("Error", e.getMessage());
					}

					break;
				}

				else if(data.toLowerCase().startsWith("talk")) { // 톡 화면 오픈
					if(!data.toLowerCase().contains("http://") && !data.toLowerCase().contains("https://")) {
						String talkUrl = data.substring(7);
						// closeWebView is accepted and ignored; goBack moves the main web view
						// back when it can.
						if(talkUrl.equals("closeWebView")) {
							// nothing to do on close
						} else if(talkUrl.equals("goBack")) {
							if(webView.canGoBack()) webView.goBack();
						} else if(talkUrl.startsWith("http//")) {
							talkUrl = "http:" + talkUrl.substring(4);
							openTalkScene(talkUrl);
						} else if(talkUrl.startsWith("https//")) {
							talkUrl = "https:" + talkUrl.substring(5);
							openTalkScene(talkUrl);
						}
					} else {
						String talkUrl = data.substring(7);
						openTalkScene(talkUrl);
					}
					return true;
				}

				else { // others ((e.g. intent, market etc...))
					Intent intent;
					try {
						// Any other scheme is parsed as an intent URI; a parse failure reports the
						// event as unhandled.
						intent = Intent.parseUri(data, Intent.URI_INTENT_SCHEME);
					} catch (URISyntaxException e) {
						Logger.logError("URISyntaxException", "error : " + e.getMessage());
						return false;
					}

					Uri uri = intent.getData();
					// The new VIEW intent carries only the parsed data URI, not the parsed
					// intent's package, action or extras.
					Intent callIntent = new Intent(Intent.ACTION_VIEW, uri);

					try {
						startActivity(callIntent);
						return true;
					} catch (ActivityNotFoundException e) {
						if (data.startsWith("intent://")) {
							Intent installIntent;
							try {
								installIntent = Intent.parseUri(data, Intent.URI_INTENT_SCHEME);
								final String packageName = installIntent.getPackage();

								buildInstallDialog(packageName).show();

								return true;
							} catch (Exception ee) {
								Logger.logError("intent://", "Exception : " + ee.getMessage());
							}
						} else if (data != null && data.startsWith("market://")) {
							try {
								startActivity(callIntent);
								return true;
							} catch (Exception ee) {
								Logger.logError("market://", "Exception : " + ee.getMessage());
							}
						} else if (data.startsWith("intent:")) {
							Intent installIntent;
							try {
								installIntent = Intent.parseUri(data, Intent.URI_INTENT_SCHEME);
								final String packageName = installIntent.getPackage();

								buildInstallDialog(packageName).show();

								return true;
							} catch (Exception ee) {
								Logger.logError("intent: ", "Exception : " + ee.getMessage());
							}
						} else if (callIntent.getDataString().startsWith("droidxantivirusweb")) { //Antivirus

							Logger.logInfo("droidxantivirusweb", "ActivityNotFoundException, droidxantivirusweb 문자열로 인입될시 마켓으로 이동되는 예외 처리: ");

							Intent antiWebIntent = new Intent(Intent.ACTION_VIEW);
							antiWebIntent.setData(Uri.parse("market://search?q=net.nshc.droidxantivirus"));
							startActivity(antiWebIntent);

							return true;
						} else if (data.startsWith("ispmobile://")) {
							try {
								buildInstallDialog("ispmobile://").show();

								loadPage("http://fx.test.krpdcc.com/applicationTest.jsp");
								return true;
							} catch (Exception ee) {
								Logger.logError("ispmobile://", "Exception : " + ee.getMessage());
							}
						}
					}
				} result = false; break;
			}
			case 1: { // page start
				// Shows the progress bar and re-evaluates the bars from the new URL.
				progressBar.setVisibility(View.VISIBLE);
				checkPageUrl(data);
				break;
			}
			case 2: { // page progress
				// eventData must be an Integer progress value for this event.
				progressBar.setProgress((Integer) eventData);
				break;
			}
			case 3: { // page finish
				// A finished load clears the stored unreachable URL. The talkMain.do test runs
				// after checkPageUrl and overrides the talkPage value it set.
				MCGLApplication.notReachableRequestUrl = null;
				progressBar.setVisibility(View.GONE);
				checkPageUrl(data);
				if (data.contains("talkMain.do")) talkPage = true;
				else talkPage = false;
				break;
			}
			case 5: { // qr btn click
				// permission_type 2 and type 3 go to the permission screen, and the 9013 result
				// opens the QR scanner.
				Intent intent = new Intent(this, Permission_Check_Activity.class);
				intent.putExtra("permission_type", 2);
				intent.putExtra("type", 3);
				startActivityForResult(intent, 9013);
				break;
			}
			case 6: { // Environment btn click
				startActivityForResult(new Intent(this, EnvScene.class), requestEnv);
				break;
			}
			case 7: { // PUSH LOGIN
				// The login request is skipped entirely without READ_PHONE_STATE; eventData is
				// passed as its String argument.
				if (hasPhoneStatePermission()) {
					new LoginPms(this).request((String) eventData, null, ((MCGLApplication) getApplication()).pmsCallback);
				}
				break;
			}
			case 8: { // PUSH LOGOUT
				new LogoutPms(this).request(((MCGLApplication) getApplication()).pmsCallback);
				// The stored login flag is cleared right after the logout request is started,
				// without waiting for its callback.
				MCGLApplication.putBoolean("isLogin_State", false);
				break;
			}
			case 10: { // file upload
				// The key must be saved before the permission screen opens, because the 9002
				// result reads it back.
				setPendingUploadKey((String) eventData);
				startPermissionCheck(2, 9002);
				break;
			}
			case 11: { // title bar gone
				// Switches to the sub bar with no back button, keeping the current
				// bottomBarEnabled.
				mainBottomBar = false;
				goBackVisible = false;
				updateBottomBar(bottomBarEnabled, mainBottomBar, goBackVisible);
				break;
			}
			case 12: { // title bar back button
				String html = (String) eventData;
				if (html.contains("nav-util")) {
				}
				if (html.contains("nav-move") && html.contains("btn-back")) {
				}
				break;
			}
			case 13: // talk image
			{
				startPermissionCheck(2, 9004);
				break;
			}
			case 14: // talk camera
			{
				startPermissionCheck(2, 9005);
				break;
			}
			case 15: // talk video
			{
				startPermissionCheck(2, 9006);
				break;
			}
			case 16: // talk audio
			{
				// Audio asks for permission type 4, while the image, camera and video attachments
				// use type 2.
				startPermissionCheck(4, 9007);
				break;
			}
			case 17: // leave talk
			{
				// Tells the talk page it is being left, through the same away message as onPause.
				if(handler != null) handler.sendEmptyMessage(msgAwayTalk);
				break;
			}
			case 18: // Device ID 받기
			{
				Intent intent = new Intent(this, Permission_Check_Activity.class);
				// permission_type 1 and type 1 go to the permission screen; the 9010 result
				// returns the UUID or an empty string to the page.
				intent.putExtra("permission_type", 1);
				intent.putExtra("type", 1);
				startActivityForResult(intent, 9010);
				break;
			}
		}
		return result;
	}

	private void openImageChooser(String key) {
		// Creates a temporary folder on external storage and a timestamped JPEG path, e.g.
		// IMG_<current millis>.jpg, for the camera to write to.
		File path = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileChinaGlobalTemp");
		if (!path.exists()) path.mkdirs();
		File file = new File(path + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
		captureUri = Uri.fromFile(file);
		PackageManager packageManager = getPackageManager();
		final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, captureUri);
		captureIntent.putExtra("return-data", "true");

		// The chooser's main target is the camera capture; every activity that answers ACTION_PICK
		// for images is added as a labelled extra entry with its own icon.
		Intent chooserIntent = Intent.createChooser(captureIntent, "选择图片");

		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("vnd.android.cursor.dir/image");
		List<ResolveInfo> listCam = packageManager.queryIntentActivities(i, 0);

		Intent[] intentArray = new Intent[listCam.size()];
		for (int n = 0; n < listCam.size(); n++) {
			ResolveInfo res = listCam.get(n);
			final String packageName = res.activityInfo.packageName;
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/image");
			intentArray[n] = new LabeledIntent(intent, packageName, res.loadLabel(packageManager), res.icon);
		}

		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
		// Set just before launching, because the requestImage result reads uploadKey.
		uploadKey = key;
		startActivityForResult(chooserIntent, requestImage);
	}

	private void openTalkImagePicker() {
		// The talk page is told it is being left before the picker covers it.
		if(handler != null) handler.sendEmptyMessage(msgAwayTalk);

		File path = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileChinaGlobalTemp");
		if (!path.exists()) path.mkdirs();
		File file = new File(path + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
		captureUri = Uri.fromFile(file);

		final Intent firstIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		firstIntent.setType("vnd.android.cursor.dir/image");
		// A gallery pick is the primary choice and GET_CONTENT for images the extra one; both
		// results go through requestTalkImage.
		firstIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, captureUri);
		firstIntent.putExtra("return-data", "true");

		Intent chooserIntent = Intent.createChooser(firstIntent, "选择图片");

		Intent secondIntent = new Intent(Intent.ACTION_GET_CONTENT);
		secondIntent.setType("image/*");
		secondIntent.addCategory(Intent.CATEGORY_OPENABLE);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{secondIntent});

		startActivityForResult(chooserIntent, requestTalkImage);
	}

	private void openTalkCamera() {
		if(handler != null) handler.sendEmptyMessage(msgAwayTalk);

		File path = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileChinaGlobalTemp");
		if (!path.exists()) path.mkdirs();
		File file = new File(path + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
		captureUri = Uri.fromFile(file);

		// A camera capture is the primary choice and an image GET_CONTENT the alternative; both
		// results arrive as requestTalkCamera.
		final Intent firstIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		firstIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, captureUri);
		firstIntent.putExtra("return-data", "true");
		Intent chooserIntent = Intent.createChooser(firstIntent, "选择相机");
		Intent secondIntent = new Intent(Intent.ACTION_GET_CONTENT);
		secondIntent.setType("image/*");
		secondIntent.addCategory(Intent.CATEGORY_OPENABLE);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{secondIntent});

		startActivityForResult(chooserIntent, requestTalkCamera);
	}

	private void openVideoChooser() {
		if(handler != null) handler.sendEmptyMessage(msgAwayTalk);

		File path = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileChinaGlobalTemp");
		if (!path.exists()) path.mkdirs();
		final Intent firstIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Quality 0 asks the recorder for low quality; the size limit matches the check in the
		// requestVideo result.
		firstIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		firstIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long)20480000);
		Intent chooserIntent = Intent.createChooser(firstIntent, "选择视频");

		Intent secondIntent = new Intent(Intent.ACTION_GET_CONTENT);
		secondIntent.setType("video/*");
		secondIntent.addCategory(Intent.CATEGORY_OPENABLE);

		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{secondIntent});
		startActivityForResult(chooserIntent, requestVideo);
	}

	private void openAudioChooser() {
		if(handler != null) handler.sendEmptyMessage(msgAwayTalk);

		File path = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileChinaGlobalTemp");
		if (!path.exists()) path.mkdirs();

		// Sound recording is the primary choice and an audio GET_CONTENT the alternative; the
		// recognizer extras are simply attached to that intent.
		final Intent firstIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		firstIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		firstIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now");

		Intent chooserIntent = Intent.createChooser(firstIntent, "选择语音");
		Intent secondIntent = new Intent(Intent.ACTION_GET_CONTENT);
		secondIntent.setType("audio/*");
		secondIntent.addCategory(Intent.CATEGORY_OPENABLE);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{secondIntent});
		startActivityForResult(chooserIntent, requestAudio);
	}

	/**
	 * set urls
	 */
	private void loadUrlMap() throws Exception {
		// Builds one ServerEntry per tab name from the stored preference string; any exception
		// reaches onCreate, which closes the activity through the finishing error dialog.
		Prefs prefs = new Prefs(this);
		urlMap = new HashMap<>();
		for (String tabName : tabNames) urlMap.put(tabName, new ServerEntry(prefs.getString(tabName)));
	}

	/**
	 * check page
	 */
	private void checkPageUrl(String data) {
		// Decides the bar state from a page URL. Any exception, such as a null URL or a missing
		// urlMap entry, is swallowed and leaves the bars unchanged.
		try {
			if (data.contains("shop.example/talk/") || data.contains("shop.example/mobile/talk/")) {
				talkPage = true;
				updateBottomBar(false, false, false);
			} else {
				talkPage = false;
				// With the keyboard open, or on a goods detail page, every bar is hidden, but
				// mainBottomBar and goBackVisible keep their values.
				if (!bottomBarEnabled || data.contains("/goods/viewGoodsDetail.do")) { // goods detail 화면이면 버튼들 모두 감추기
					updateBottomBar(false, false, false);
				} else if (bottomBarEnabled && !data.equals(AppConfig.httpBaseUrl + "forward.index.do") &&
						!data.equals(AppConfig.httpsBaseUrl + "forward.index.do")) {
					// Example: a URL starting with the tabNames[6] prefix, or exactly equal to
					// tabNames[0], shows the main bar; any other page shows the sub bar.
					if (data.startsWith(urlMap.get(tabNames[6]).getUrl()) || data.equals(urlMap.get(tabNames[0]).getUrl())) {
						mainBottomBar = true;
						goBackVisible = false;
						updateBottomBar(bottomBarEnabled, mainBottomBar, goBackVisible);
					} else {
						mainBottomBar = false;
						goBackVisible = true;
						// Pages on either base URL or the eximbay URL get the sub bar without a
						// back button; other sites get the back button.
						if (data.startsWith(AppConfig.httpBaseUrl) || data.startsWith(AppConfig.httpsBaseUrl) || data.startsWith(AppConfig.eximbayUrl)) {
							goBackVisible = false;
						}
						updateBottomBar(bottomBarEnabled, mainBottomBar, goBackVisible);
					}
				}
			}
		} catch (Exception ignore) {
		}
	}

	private void updateBottomBar(final boolean enabled, final boolean mainBar, final boolean goBack) {
		// Posted to the UI thread because callers include web-event callbacks as well as the
		// layout listener.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Disabled hides everything. Enabled shows either the main bar alone, or the sub
				// bar with the back button only when goBack is true.
				if (!enabled) {
					findViewById(R.id.layout_main_bottom).setVisibility(View.GONE);
					findViewById(R.id.layout_sub_bottom).setVisibility(View.GONE);
					findViewById(R.id.btn_bottom_go_back).setVisibility(View.GONE);
				} else {
					if(mainBar) {
						findViewById(R.id.layout_main_bottom).setVisibility(View.VISIBLE);
						findViewById(R.id.layout_sub_bottom).setVisibility(View.GONE);
						findViewById(R.id.btn_bottom_go_back).setVisibility(View.GONE);
					} else {
						findViewById(R.id.layout_main_bottom).setVisibility(View.GONE);
						findViewById(R.id.layout_sub_bottom).setVisibility(View.VISIBLE);
						if(goBack) {
							findViewById(R.id.btn_bottom_go_back).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.btn_bottom_go_back).setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}

	/* DownloadListener */
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Resolves the file name from the URL, content disposition and MIME type, then starts a
        // new DownloadTask with the URL and name; a new download replaces the field's previous
        // task.
        String fileName = FileNameResolver.resolveFileName(url, contentDisposition, mimetype);
		try {
			Toast.makeText(getApplication(), getString(R.string.upmp_start_download), Toast.LENGTH_SHORT).show();
            downloadTask = new DownloadTask(this);
            downloadTask.execute(url, fileName);

		} catch (Exception e) {
            Logger.logError("DOWN Error : ", e.getMessage());
		}
	}

	/**
	 * Builds but does not show the dialog; callers call show(). It can't be cancelled, so the user
	 * must pick install, which calls openMarket, or cancel, which shows a toast.
	 */
	private AlertDialog buildInstallDialog(final String packageName) {

		Logger.logError("packageName : ", "" + packageName);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.title_alarm)).setMessage(getString(R.string.error_need_app)).setCancelable(false).setPositiveButton(getString(R.string.btn_install), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openMarket(packageName);
					}
				}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getApplicationContext(), getString(R.string.upmp_cancel), Toast.LENGTH_SHORT).show();
					}
				});

		return builder.create();
	}

	/**
	 * send user to google play store to download the specific packageName
	 *
	 * @param packageName
	 *            the name of app that need to be downloaded.
	 */
	private void openMarket(String packageName) {

		// This exact scheme string from onWebEvent loads a download web page instead of opening a
		// market listing.
		if (packageName.equals("ispmobile://")) {

			loadPage("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");

		} else {

			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			// Any other value is treated as a package name and opened in the market app's details
			// view.
			marketIntent.setData(Uri.parse("market://details?id=" + packageName));
			startActivity(marketIntent);
		}
	}

	private void openTalkScene(String talkUrl) {

		// Leaves the current talk connection first, then opens TalkScene with the URL in the
		// "talkUrl" extra.
		if(handler != null) handler.sendEmptyMessage(msgAwayTalk);

		Intent intent = new Intent(getApplicationContext(), TalkScene.class);
		intent.putExtra("talkUrl", talkUrl);
		startActivity(intent);
	}

	/**
	 * load page
	 */
	public void loadPage(String url) {
		// Online, the URL goes to the web view and any recorded unreachable URL is dropped.
		// Offline, a non-null URL is kept for the refresh button and the overlay is shown, so
		// javascript: calls made while offline are kept and run later too.
		if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
			if (webView != null) webView.loadUrl(url);
			MCGLApplication.notReachableRequestUrl = null;
		} else {
			if(url != null) MCGLApplication.notReachableRequestUrl = url;
			findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
		}
	}

	/*
	 * getters & setters
	 */
	public MainWebView getWebView() { // get current web view
		return webView;
	}

	public void startPermissionCheck(int type , int requestCode) {
		// Only the permission type is sent; the answer comes back to onActivityResult under the
		// given request code, with a permission_agree extra.
		Intent intent = new Intent(this, Permission_Check_Activity.class);
		intent.putExtra("permission_type", type);
		startActivityForResult(intent, requestCode);
	}

	public String getPendingUploadKey() {
		return pendingUploadKey;
	}

	public void setPendingUploadKey(String pendingUploadKey) {
		this.pendingUploadKey = pendingUploadKey;
	}

	public boolean hasPhoneStatePermission() {
		// Below API 23 the permission is granted at install, so it counts as held; otherwise any
		// state other than DENIED counts.
		return Build.VERSION.SDK_INT < 23 ||
				(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED);
	}
}
