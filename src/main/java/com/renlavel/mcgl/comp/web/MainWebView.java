/*
 * Sets up a WebView whose pages talk to the app through three JavaScript bridge objects, each
 * built with a number and this view. handleJsEvent turns each (eventType, eventId) pair into a
 * numbered call on the WebEventListener, and the nested WebView and Chrome clients forward page
 * start, finish, error, progress and URL-override events the same way. The listener is used
 * without a null check, so setEventListener must be called before initSettings loads any page. The
 * push-consent path runs from showPushDialog to setPushControl and saveMarketingConsent. It writes
 * the consent flags to Prefs and sends them to the server. msgFlagCallback then sends them again
 * once if the server's msgFlag differs from the stored one.
 */
package com.renlavel.mcgl.comp.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.renlavel.mcgl.MCGLApplication;
import com.renlavel.mcgl.R;
import com.renlavel.mcgl.comp.web.jsinterface.EventUUID_Interface;
import com.renlavel.mcgl.comp.web.jsinterface.LoginInterface;
import com.renlavel.mcgl.comp.web.jsinterface.SceneInterface;
import com.renlavel.mcgl.logging.Logger;
import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.api.request.SetConfig;
import com.drataro.sdk.common.util.Prefs;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class MainWebView extends WebView implements JsEventHandler {

	/**
	 * Receives every translated code: 0–4 come from the clients and 5–18 from handleJsEvent.
	 */
	private WebEventListener eventListener;

	public MainWebView(Context context) {
		super(context);
		// The sync manager must exist before the pre-Lollipop branches of onPageStarted and
		// onPageFinished call CookieSyncManager.getInstance().sync().
		CookieSyncManager.createInstance(context);
	}

	public MainWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CookieSyncManager.createInstance(context);
	}

	public void setEventListener(WebEventListener listener) {
		this.eventListener = listener;
	}

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	public void initSettings(String udid, String appVer, String osVer, String marketName) {
		final WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		
		//addJavascriptInterface
		this.addJavascriptInterface(new SceneInterface(0,this), "GLMobile");
		this.addJavascriptInterface(new LoginInterface(1,this), "loginCheck");
		this.addJavascriptInterface(new EventUUID_Interface(10,this), "lottebridge");

		settings.setJavaScriptCanOpenWindowsAutomatically( true );
		settings.setSupportMultipleWindows( false );

		settings.setCacheMode(WebSettings.LOAD_NORMAL);
		settings.setSaveFormData(true);
		settings.setUseWideViewPort(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		    settings.setTextZoom(100);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //HC : API 11
		    this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		//**** Remote WebView Debugging For Kitkat and Next, debuggable builds only ****/
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) { //Kitkat, API 19
			this.setWebContentsDebuggingEnabled(true);
		}

		// Appends tokens to the default agent string, for example "<default> UDID/<udid>
		// MBL_APP_VER_VAL/<appVer> MBL_OS_VER_NM/<osVer> MARKET_NAME/<marketName>
		// MACH_KND_CD/android MBL_APP_ID/mcgl002 talk/".
		final String userAgent = new StringBuilder(settings.getUserAgentString()).append(" UDID/").append(udid).append(" MBL_APP_VER_VAL/").append(appVer).append(" MBL_OS_VER_NM/").append(osVer).append(" MARKET_NAME/").append(marketName).append(" MACH_KND_CD/android").append(" MBL_APP_ID/mcgl002").append(" talk/").toString();
		settings.setUserAgentString(userAgent);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Mixed content and third-party cookies can only be set on API 21 and later, so older
            // devices use the WebView defaults.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(this, true);
		}
        this.setNetworkAvailable(true);
        this.setVerticalScrollbarOverlay(true);
		// The clients are installed last, after all settings and bridges are in place.
		this.setWebChromeClient(new AppChromeClient());
		this.setWebViewClient(new AppWebViewClient());
	}


	@Override
	public void clearHistory() {
		// NOTE: clear basic history
		super.clearHistory();
	}

	/**
	 * [백하드웨어 처리]<br>
	 * WebView History가 있으면 이전 페이지로 이동한다.
	 * @return 현재 페이지를 닫음 여부 결과를 반환
	 */
	public boolean handleBack() {
		// Returns true only when there is no history left, so the caller can close the screen;
		// otherwise it goes back one page and returns false.
		boolean closeChk = false;
		if (this.canGoBack()) {
			this.goBack();
		} else {
			closeChk = true;
		}
		return closeChk;
	}

	@Override
	public boolean handleJsEvent(int eventType, int eventId, Object arg) {
		// GLMobile 인터페이스
	    if (eventType == 0) { 
            // For the GLMobile bridge, eventIds 0–9 map to listener codes 5, 6, 17, 10, 11, 12,
            // 13, 14, 15 and 16; ids 3 and 5–9 pass arg through and the others pass null.
            if (eventId == 0) {
            	eventListener.onWebEvent(5, null, null);
            } else if (eventId == 1) {
            	eventListener.onWebEvent(6, null, null);
            } else if (eventId == 2) {
				eventListener.onWebEvent(17, null, null);

				// 전달받은 URL을 외부 앱으로 연다
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// For eventId 2, arg is cast to a String URL and opened in another app after code
				// 17 is reported.
				intent.setData(Uri.parse((String) arg));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Clearing the component and the selector leaves only the action, data and
				// BROWSABLE category to choose the activity. If no activity matches, the exception
				// is printed and nothing opens.
				intent.setComponent(null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					intent.setSelector(null);
				}
				try {
					this.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
            } else if (eventId == 3) {
            	eventListener.onWebEvent(10, null, arg);
            } else if (eventId == 4) {
            	eventListener.onWebEvent(11, null, null);
            } else if (eventId == 5) {
            	eventListener.onWebEvent(12, null, arg);
            } else if (eventId == 6) {
            	eventListener.onWebEvent(13, null, arg);
            } else if (eventId == 7) {
            	eventListener.onWebEvent(14, null, arg);
            } else if (eventId == 8) {
            	eventListener.onWebEvent(15, null, arg);
            } else if (eventId == 9) {
				eventListener.onWebEvent(16, null, arg);
			}
        } 
	    // loginCheck 인터페이스
	    else if (eventType == 1) { 
            // For the loginCheck bridge, ids 0 and 1 report codes 7 (with arg) and 8, id 3 always
            // shows the push dialog, id 4 shows it conditionally, and every other id, including 2,
            // reports code 9.
            if (eventId == 0) {
            	eventListener.onWebEvent(7, null, arg);
            } else if (eventId == 1) {
            	eventListener.onWebEvent(8, null, null);
			} else if (eventId == 3) {
				showPushDialog(this.getContext());
			} else if (eventId == 4) {
				String mktFlag = null;
				
				try {
					mktFlag = new Prefs(this.getContext()).getString("msg_flag");
				} catch (Exception e) {
					
				}
				
				boolean loginFlag = mktFlag.equals("Y");
				
				// The dialog appears only when the stored msg_flag and login_mktflag disagree, for
				// example msg_flag "Y" with login_mktflag false.
				if (loginFlag != MCGLApplication.getBoolean("login_mktflag")) {
					showPushDialog(this.getContext());
				}
			} else {
            	eventListener.onWebEvent(9, null, null);
            }
        }
	    // lottebridge 인터페이스
	    else if (eventType == 10) {
			// For eventType 10, eventId and arg are ignored and only code 18 is reported.
			eventListener.onWebEvent(18, null, null);
        }
		
		return true;
	}

	////////////////////////////////////////////////////////////////////////////
	// Utilities
	////////////////////////////////////////////////////////////////////////////

	
	/**
	 * 이미지를 JPEG 포맷으로 Byte 변환하여 Base64 String (인코딩) 으로 변환한다.
	 * 
	 * @param image 변환할 bitmap 이미지 
	 * @return String[] 길이값과 이미지 인코딩 값 (길이 / 인코딩이미지) 
	 */
	public static String[] encodeBitmap(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Compresses at JPEG quality 100, so the byte count in the first element is the compressed
		// size and not the Base64 length.
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] array = baos.toByteArray();
		// Base64.DEFAULT wraps lines every 76 characters. For 3000 bytes the first log shows the
		// 4000 encoded characters plus the line breaks, and the second shows 4000.
		String bitmapExtra = Base64.encodeToString(array, Base64.DEFAULT);
		Logger.logInfo("getBitmapString", "1.String length : " + bitmapExtra.length());
		bitmapExtra = bitmapExtra.replaceAll("\\n", "");
		Logger.logInfo("getBitmapString", "2.String length : " + bitmapExtra.length());
		
		return new String[] { array.length+"",  bitmapExtra};
	}
	
	/**
	 * API 21 이상에서 쿠키를 저장소에 플러시한다.
	 */
	@TargetApi(21)
	private void flushCookies() {
		// Only called behind an API 21 check; older versions sync through CookieSyncManager
		// instead.
		CookieManager.getInstance().flush();
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Sub classes
	////////////////////////////////////////////////////////////////////////////
	
	private class AppWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL returns false, so the WebView loads it itself; any other URL is
			// left to the listener's code-0 answer.
			if(url == null || url.equals("")) return false;

			return eventListener.onWebEvent(0, url, null);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Cookies are persisted at both page start and page finish, so a session cookie set
			// during the load is stored before the next navigation.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				flushCookies();
			}else{
				CookieSyncManager.getInstance().sync();
			}

			eventListener.onWebEvent(1, url, null);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				flushCookies();
			}else{
				CookieSyncManager.getInstance().sync();
			}
			eventListener.onWebEvent(3, url, null);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The error code is passed boxed as the value, with the failing URL as the param.
			eventListener.onWebEvent(4, failingUrl, errorCode);
		}
		
	}
	
	private class AppChromeClient extends WebChromeClient {
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The progress value is passed boxed as code 2, with no URL.
			eventListener.onWebEvent(2, null, newProgress);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Every dismissal path ends in confirm or cancel, which the WebView needs before the
			// page's JavaScript continues. Returning true tells the WebView not to show its own
			// alert.
			new AlertDialog.Builder(view.getContext())
			.setTitle("")
			.setMessage(message)
			.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			})
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			}) 
			.create()
			.show();
			
			return true;
		}
		
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Push Dialog
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Push받기 Dialog를 처리한다.
	 * @param context context
	 */
	private void showPushDialog(Context context) {
		// isClickDialog stays true until one of the two buttons is pressed.
		MCGLApplication.putBoolean("isClickDialog", true);
		
		new AlertDialog.Builder(context).setMessage(context.getResources().getString(R.string.push_setting_noti_msg))
			.setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// The dialog cannot be cancelled and the search key is swallowed, so only the
					// two buttons close it.
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return false;
				}
			}).setPositiveButton(context.getResources().getString(R.string.btn_okay), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					setPushControl(true);

					MCGLApplication.putBoolean("login_mktflag", true);
					MCGLApplication.putBoolean("isClickDialog", false);
				}

			}).setNegativeButton(context.getResources().getString(R.string.btn_do_not_allow), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					setPushControl(false);

					MCGLApplication.putBoolean("login_mktflag", false);
					MCGLApplication.putBoolean("isClickDialog", false);
				}
			
			}).show();

	}
	
	/**
	 * Push받기 Dialog '수신동의'하기 처리결과를 처리한다.
	 * @param controlFlag 사용자가 선택한 '수신동의' 여부
	 */
	private void setPushControl(boolean controlFlag) {
		String flag;

		if (controlFlag) {
			flag = "Y";
			// saveMarketingConsent runs first, so its server request is sent before the remaining
			// flags below are written; msg_flag is already stored by then.
			saveMarketingConsent(true);
		}
		else {
			flag = "N";
			saveMarketingConsent(false);
		}
		
		new Prefs(getContext()).putString("msg_flag", flag);
		new Prefs(getContext()).putString("noti_flag", flag);
		new Prefs(getContext()).putString("mktFlag", flag);
		// infoFlag is always set to "Y", whatever the user chose.
		new Prefs(getContext()).putString("infoFlag", "Y");
		
	}

	/**
	 * 마케팅푸시 수신동의 여부를 저장하고,<br>
	 * 처리 결과를 안내한 뒤 서버에 설정을 요청한다.
	 */
	public void saveMarketingConsent(boolean controlFlag) {
		String flag;
		if(controlFlag) {
			flag = "Y";
			new Prefs(getContext()).putString("msg_flag", "Y");
		} else {
			flag = "N";
			new Prefs(getContext()).putString("msg_flag", "N");
		}

		// The date and the accept/reject word are built into the toast text for the moment of the
		// choice.
		String lastUpdateDate =
				new SimpleDateFormat("yyyy年 MM月 dd日").format(new Date(System.currentTimeMillis()));

		String marketingMsgBodyString = "[示例商城]您在 "
				+ lastUpdateDate + " 申请的"
				+ ((controlFlag) ? "同意" : "拒绝") + "接受营销通知已处理成功.";		
		// When isLogin_State is true, a second line is added to the message and login_mktflag is
		// updated, so the loginCheck id 4 comparison matches afterwards.
		if(MCGLApplication.getBoolean("isLogin_State")) {
			marketingMsgBodyString += "\n" + "※ 本设置同时反映到本台终端上.";
			
			MCGLApplication.putBoolean("login_mktflag", controlFlag);
		}

		
		/*
		 * 마케팅동의 사후처리 멘트출력
		 */
		Toast.makeText(getContext(), marketingMsgBodyString, Toast.LENGTH_SHORT).show();

		// The same flag is sent for the first three settings and the fourth is always "Y"; the
		// response goes to msgFlagCallback.
		new SetConfig(getContext()).request(flag, flag, flag, "Y", msgFlagCallback);
	}


	/**
	 * 서버의 msgFlag가 저장된 값과 다르면 설정을 다시 요청한다.
	 */
	public APIManager.APICallback msgFlagCallback = new APIManager.APICallback() {

		@Override
		public void response(String code, JSONObject json) {
			try {
				String savedFlag = new Prefs(getContext()).getString("msg_flag");

				String serverFlag = json.getString("msgFlag");

				if (serverFlag == null || !serverFlag.equals(savedFlag)) {
					new SetConfig(getContext()).request(savedFlag, savedFlag, savedFlag, "Y", emptyCallback);
				}
			} catch(Exception e) {

			}
		}

	};

	/**
	 * 응답을 처리하지 않는 API 콜백
	 */
	public APIManager.APICallback emptyCallback = new APIManager.APICallback() {

		@Override
		public void response(String code, JSONObject json) {

		}

	};
}
