/*
 * Hosts a web page inside an activity and turns the page's navigation, loading and bridge events
 * into native behaviour. The embedded MainWebView reports events to onWebEvent, which updates the
 * title, host label and loading bar, hands non-web schemes to other apps, and starts the QR,
 * settings, image-picking and sign-in flows. Every navigation goes through loadUrl, which, while
 * offline, parks the target in MCGLApplication.notReachableRequestUrl and shows the reachability
 * overlay whose refresh button retries it later. The bottom bars follow the shared flags
 * showBottomBar, isRootPage and isExternal, which updateBarsForUrl and the keyboard watcher set
 * and setBottomBarState applies. Results from started activities come back through
 * onActivityResult and are pushed into the page as JavaScript calls.
 */
package com.renlavel.mcgl.scene;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.renlavel.mcgl.text.AppInfo;
import com.renlavel.mcgl.text.DeviceInfo;
import com.drataro.sdk.PMS;
import com.drataro.sdk.api.request.LoginPms;
import com.drataro.sdk.api.request.LogoutPms;
import com.drataro.sdk.common.util.Prefs;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Serves as the web view's event and download listener and as its own Handler callback, so error
 * messages posted to handler reach handleMessage.
 */
public final class TalkScene
        extends PushBaseActivity
        implements Handler.Callback, View.OnClickListener, DownloadListener, AppConfig, WebEventListener {

    /**
     * Holds whether the soft keyboard was judged visible at the last layout pass, so the bars
     * change only when that state flips and not on every layout.
     */
    private boolean keyboardVisible = false;

    private ProgressBar loadingBar;
    protected MainWebView webView;
    private TextView urlText;
    private TextView titleText;

    /**
     * Shown only while the web view has history; the page-finish event sets it.
     */
    private View backButton;

    /**
     * Created in onCreate on the main thread, so messages posted to it are delivered to
     * handleMessage on the main thread.
     */
    private Handler handler;
    /**
     * Request codes matched in onActivityResult; the file-upload result uses the literal 1 there,
     * and envRequestCode has no case.
     */
    private final int qrRequestCode = 0;
    private final int imageRequestCode = 3;
    private final int envRequestCode = 2;

    /**
     * Message codes for handleMessage: msgErrorFinish shows a non-cancelable error that closes the
     * screen, msgErrorDialog one that only dismisses.
     */
    private final int msgErrorFinish = -1;
    private final int msgErrorDialog = -2;

    /**
     * Maps tab name to ServerEntry; loadMenuItems fills it once from Prefs, and onClick and
     * updateBarsForUrl look it up through tabNames positions.
     */
    private Map<String, ServerEntry> menuItems;
    /**
     * Bar state shared by updateBarsForUrl, the keyboard watcher and onWebEvent case 11, passed to
     * setBottomBarState as its show, main and go-back flags.
     */
    private boolean isRootPage;
    private boolean showBottomBar;

    private boolean isLoadPending = false;
    /**
     * Key the page supplied when it asked for an image; it is sent back with the encoded image and
     * reset to empty after every image result.
     */
    private String pendingImageKey = "";
    private DownloadTask downloadTask = null;
    /**
     * Callback waiting for the request-code-1 result; it is cleared after it is answered once.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * File the camera is told to write to; it becomes the image source when the picker returns no
     * data URI.
     */
    private Uri cameraImageUri;

    /**
     * At most one error dialog is kept; building a new one dismisses the previous one first.
     */
    private AlertDialog errorDialog = null;

    private boolean isExternal = false;
    private volatile boolean isActive = true;

    /**
     * Builds the views, wires the web view to this activity and loads the talkUrl extra. The
     * launching intent must carry extras, because the bundle is read without a null check.
     * loadMenuItems runs before any click handler can look up a tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_talk_layout);

        handler = new Handler(this);
        loadMenuItems();
        loadingBar = (ProgressBar) findViewById(R.id.progress_web_loading);
        webView = (MainWebView) findViewById(R.id.web_main);
        webView.setEventListener(this);
        webView.setDownloadListener(this);
        // The device id, app version, device name and market channel go to the web view's setup
        // before any page loads.
        webView.initSettings(DeviceInfo.getUuid(getApplicationContext()), AppInfo.getAppVersion(getApplicationContext()), DeviceInfo.getDeviceName(), market.getChannelName());
        // Pages are always fetched from the network rather than from the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Replaces the page's JavaScript alert with a native dialog: OK confirms the JsResult and
        // backing out cancels it. Returning true tells WebView that the alert is handled here, so
        // the script waits until the dialog closes.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
                new AlertDialog.Builder(webView.getContext()).setTitle("").setMessage(message).setPositiveButton(TalkScene.this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).create().show();
                return true;
            }
        });

        //Touch Listen 추가
        webView.setOnTouchListener(new View.OnTouchListener() {
            /*
             *  네트워크가 연결되지 않았을때 HitTestResult 값을 이용하여 새 페이지 이동여부를 판단
             */
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The hit test reports what lies under the last touch; only anchor hits
                // (SRC_ANCHOR_TYPE) carry the link target in getExtra.
                WebView.HitTestResult hit = ((WebView) v).getHitTestResult();
                if (v.equals(webView) && hit != null) {
                    int hitType = hit.getType();
                    int action = event.getAction();
                    Log.i("MainScene", "getExtra = " + hit.getExtra() + "\n Type=" + hitType + "\n event=" + action);
                    // When offline and the finger lifts, a tapped link's target is recorded as the
                    // pending URL and the reachability overlay is shown. Returning true consumes
                    // the touch so the WebView does not try to navigate. Every other touch returns
                    // false and reaches the WebView as usual.
                    if (!((MCGLApplication) getApplication()).isNetworkAvailable() && (action == MotionEvent.ACTION_UP)) {
                        if (hitType == WebView.HitTestResult.SRC_ANCHOR_TYPE)
                            MCGLApplication.notReachableRequestUrl = hit.getExtra();
                        findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
                        return true;
                    }

                }
                return false;
            }
        });

        urlText = (TextView) findViewById(R.id.text_top_url);
        titleText = (TextView) findViewById(R.id.text_top_title);
        backButton = findViewById(R.id.btn_top_back);
        backButton.setOnClickListener(this);

        Bundle bd = getIntent().getExtras();

        // A missing talkUrl leaves the page empty until a tab or a new intent loads one.
        if (bd.getString("talkUrl") != null) {
            loadUrl(bd.getString("talkUrl"));
        }


        // go main home

        findViewById(R.id.btn_bottom_main_home).setOnClickListener(this);

        // go main cart

        findViewById(R.id.btn_bottom_main_cart).setOnClickListener(this);

        // go main delivery

        findViewById(R.id.btn_bottom_main_delivery).setOnClickListener(this);

        // go main my

        findViewById(R.id.btn_bottom_main_my).setOnClickListener(this);

        // go main quest

        findViewById(R.id.btn_bottom_main_quest).setOnClickListener(this);

        // go back

        findViewById(R.id.btn_bottom_go_back).setOnClickListener(this);

        // go sub home

        findViewById(R.id.btn_bottom_sub_home).setOnClickListener(this);

        // go sub cart

        findViewById(R.id.btn_bottom_sub_cart).setOnClickListener(this);

        // go sub delivery

        findViewById(R.id.btn_bottom_sub_delivery).setOnClickListener(this);

        // go sub my

        findViewById(R.id.btn_bottom_sub_my).setOnClickListener(this);

        // go sub quest

        findViewById(R.id.btn_bottom_sub_quest).setOnClickListener(this);

        // close
        findViewById(R.id.btn_top_close).setOnClickListener(this);

        // reachability

        findViewById(R.id.btn_reachability_back).setOnClickListener(this);
        // Refresh retries the URL recorded while offline; the overlay's back button only hides it.
        findViewById(R.id.btn_reachability_refresh).setOnClickListener(this);

        final View talkRoot = findViewById(R.id.talk_root);
        talkRoot.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // a large height difference means the soft keyboard is shown
                int heightDiff = talkRoot.getRootView().getHeight() - talkRoot.getHeight();
                // A root view more than 100 pixels taller than talk_root is taken to mean the
                // keyboard is open. For example, 1920 against 1200 gives 720 and hides the bars,
                // while a difference back under the threshold shows them again. setBottomBarState
                // is called only on a change of state.
                if (heightDiff > 100) {
                    if (!keyboardVisible) {
                        keyboardVisible = true;
                        showBottomBar = false;
                        setBottomBarState(showBottomBar, isRootPage, isExternal);
                    }
                } else if (keyboardVisible) {
                    keyboardVisible = false;
                    // Closing the keyboard forces showBottomBar back to true, so a page that had
                    // hidden the bars gets them back until the next page start decides again.
                    showBottomBar = true;
                    setBottomBarState(showBottomBar, isRootPage, isExternal);
                }
            }
        });

    }

    /**
     * A relaunch that reaches this existing instance loads the new intent's talkUrl in the same
     * web view.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Bundle bd = intent.getExtras();
        loadUrl(bd.getString("talkUrl"));
        super.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The sync manager must exist before onResume and onPause call getInstance on it, which is
        // why it is created here.
        CookieSyncManager.createInstance(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Cookie syncing runs only while the activity is in the foreground; onPause stops it.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the reachability overlay if it is on screen. Otherwise the web view
        // handles it, and the activity finishes only when handleBack returns true.
        if (findViewById(R.id.reachability_error).isShown()) {
            findViewById(R.id.reachability_error).setVisibility(View.INVISIBLE);
        } else {
            if (webView.handleBack()) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PMS.clear();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            case msgErrorDialog:
                if (!isFinishing()) {

                    // Dismissing the previous dialog first keeps only one error on screen.
                    if (errorDialog != null) {
                        errorDialog.dismiss();
                        errorDialog = null;
                    }
                    errorDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.title_error)).setMessage(msg.obj.toString()).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            errorDialog = null;
                            return;
                        }
                    }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            errorDialog = null;
                            return;
                        }
                    }).show();
                }
                break;

            case msgErrorFinish:
                if (!isFinishing()) {

                    if (errorDialog != null) {
                        errorDialog.dismiss();
                        errorDialog = null;
                    }
                    // Not cancelable, so OK is the only way out, and OK finishes the activity.
                    errorDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.title_error)).setMessage(msg.obj.toString()).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            errorDialog = null;
                            finish();
                            return;
                        }
                    }).setCancelable(false).show();
                }
                break;
        }
        return false;
    }

    /**
     * Reads the EXIF orientation tag from the URI's path and maps it to degrees. A tag of 0
     * (undefined) or an unreadable file falls back to the MediaStore orientation column. For
     * example, tag 6 (ORIENTATION_ROTATE_90) gives 90, while tag 1 (normal) gives 0 without asking
     * MediaStore.
     */
    public int getImageRotation(Uri imageURI) {
        int degree = 0;
        try {
            ExifInterface exifReader = new ExifInterface(imageURI.getPath());
            degree = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            if (degree == 0)
                degree = readMediaOrientation(imageURI);
            else
                degree = orientationToDegrees(degree);

        } catch (IOException e) {
            degree = readMediaOrientation(imageURI);
        }
        return degree;
    }

    /**
     * Queries the content resolver for the URI's orientation column, already in degrees. It
     * returns 0 when there is no cursor, no first row or no such column.
     */
    public int readMediaOrientation(Uri imageURI) {
        String[] cols = new String[]{MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.ORIENTATION};
        Cursor cursor = getContentResolver().query(imageURI, cols, null, null, null);
        int degree = 0;
        if (cursor != null) {
            int column = cursor.getColumnIndex(cols[1]);
            if (cursor.moveToFirst() && column >= 0)
                degree = cursor.getInt(column);
            cursor.close();
        }
        return degree;
    }


    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Only the three pure rotations map to degrees; mirrored and transposed orientations count as
     * 0, as normal does.
     */
    private static int orientationToDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            // The QR screen returns the scanned text as an extra; it is loaded directly as a URL
            // and also shown in a toast.
            case qrRequestCode:
                if (resultCode == RESULT_OK) {
                    loadUrl(intent.getStringExtra("QR_READ_RESULT"));
                    Toast.makeText(getApplicationContext(), intent.getStringExtra("QR_READ_RESULT"), Toast.LENGTH_LONG).show();
                }

                break;

            case imageRequestCode:

                Logger.logInfo("UPLOAD_IMG", "key : " + pendingImageKey);
                Uri uri;
                if (resultCode == RESULT_OK) {

                    // The camera writes to cameraImageUri and may return no data, while a gallery
                    // pick returns its URI in the intent, which takes precedence.
                    uri = cameraImageUri;
                    if (intent != null && intent.getData() != null)
                        uri = intent.getData();

                    Logger.logInfo("UPLOAD_IMG", "URI : " + uri);
                    if (uri != null) {
                        // Decodes with bounds of 1024 by 1024 and the EXIF or MediaStore rotation
                        // in degrees; a null bitmap means nothing is sent to the page.
                        Bitmap bitmap = BitmapLoader.decodeScaledBitmap(uri, this, 1024, 1024, getImageRotation(uri));
                        if (bitmap != null) {

                            String[] imgData = getWebView().encodeBitmap(bitmap);

                            Logger.logInfo("UPLOAD_IMG", "orientation : " + getImageRotation(uri) + "\nIMGSIZE : " + imgData[0] + "\nIMGDATA : " + imgData[1]);
                            // Calls the page's setImgFile with the escaped key, then
                            // encodeBitmap's first element (logged as the size) and its second
                            // (logged as the data).
                            loadUrl("javascript:setImgFile('" + escapeJsString(String.valueOf(pendingImageKey)) + "','" + imgData[0] + "','" + imgData[1] + "')");
                        } else {
                            Logger.logInfo("UPLOAD_IMG", "MAKE IMG STRING ERROR");
                        }
                    }
                }
                // The key is cleared whether the pick succeeded, was cancelled or failed to
                // decode, so a later result cannot reuse it.
                pendingImageKey = "";
                break;

            case 1:
                // A cancelled or empty result still answers the callback, with null, so the
                // pending request gets a reply; the callback is then dropped.
                if (uploadCallback != null) {
                    Uri result = intent == null || resultCode != RESULT_OK ? null
                            : intent.getData();
                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;
                }
                break;
        }
    }

    /**
     * Each bottom tab has a main and a sub button that share one case; the sub button rewrites
     * _main_ to _sub_ in the tab URL, so page_main_1 becomes page_sub_1. Offline, every tab shows
     * the reachability overlay instead. Any exception, such as a null from a tab missing in
     * menuItems, ends the click with no effect.
     */
    @Override
    public void onClick(View v) {
        try {

            switch (v.getId()) {

                case R.id.btn_bottom_main_home:
                case R.id.btn_bottom_sub_home:
                    if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
                        // Home, cart and quest ignore taps while a page is still loading; delivery
                        // and my load regardless.
                        if (!loadingBar.isShown()) {
                            String url = menuItems.get(tabNames[1]).getUrl();
                            if (v.getId() == R.id.btn_bottom_sub_home) {
                                url = url.replace("_main_", "_sub_");
                            }
                            loadUrl(url);
                        }
                    } else
                        findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
                    break;

                case R.id.btn_bottom_main_cart:
                case R.id.btn_bottom_sub_cart:
                    if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
                        if (!loadingBar.isShown()) {
                            String url = menuItems.get(tabNames[2]).getUrl();
                            if (v.getId() == R.id.btn_bottom_sub_cart) {
                                url = url.replace("_main_", "_sub_");
                            }
                            loadUrl(url);
                        }
                    } else
                        findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
                    break;

                case R.id.btn_bottom_main_delivery:
                case R.id.btn_bottom_sub_delivery:
                    if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
                        String url = menuItems.get(tabNames[3]).getUrl();
                        if (v.getId() == R.id.btn_bottom_sub_delivery) {
                            url = url.replace("_main_", "_sub_");
                        }
                        loadUrl(url);
                    } else
                        findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
                    break;


                case R.id.btn_bottom_main_my:
                case R.id.btn_bottom_sub_my:
                    if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
                        String url = menuItems.get(tabNames[4]).getUrl();
                        if (v.getId() == R.id.btn_bottom_sub_my) {
                            url = url.replace("_main_", "_sub_");
                        }
                        loadUrl(url);
                    } else
                        findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
                    break;

                case R.id.btn_bottom_main_quest:
                case R.id.btn_bottom_sub_quest:
                    if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
                        if (!loadingBar.isShown()) {
                            // Quest hides all bars, then loads defaultPage when one is set and
                            // otherwise the URL of tabNames[5].
                            setBottomBarState(false, false, false);
                            if (defaultPage != null) {
                                loadUrl(defaultPage);
                                // This break leaves the switch, so the tab URL is skipped.
                                break;
                            }
                            String url = menuItems.get(tabNames[5]).getUrl();
                            if (v.getId() == R.id.btn_bottom_sub_quest) {
                                url = url.replace("_main_", "_sub_");
                            }
                            loadUrl(url);
                        }
                    } else
                        findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
                    break;

                case R.id.btn_top_back:
                    if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
                        // Top back only steps back in the web history; unlike the bottom go-back
                        // button, it never finishes the activity.
                        if (webView.canGoBack())
                            webView.goBack();
                    } else
                        findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
                    break;

                case R.id.btn_top_close:
                    finish();
                    break;

                case R.id.btn_bottom_go_back:
                    onBackPressed();
                    break;

                case R.id.btn_reachability_back:
                    findViewById(R.id.reachability_error).setVisibility(View.INVISIBLE);
                    break;

                case R.id.btn_reachability_refresh:
                    if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
                        findViewById(R.id.reachability_error).setVisibility(View.INVISIBLE);
                        // The overlay hides once the network is back; a reload happens only if a
                        // URL was recorded.
                        if (MCGLApplication.notReachableRequestUrl != null)
                            loadUrl(MCGLApplication.notReachableRequestUrl);
                    }

                    break;

            }
        } catch (Exception e) {

        }
    }

    /**
     * Dispatches the web view's numbered events. Only case 0 returns its own verdict, where true
     * means this method took over the URL; every other code ends at return true.
     */
    @Override
    public boolean onWebEvent(int what, final String url, Object obj) {

        switch (what) {

            case 0:
                titleText.setText(webView.getTitle());
                // http, https and javascript URLs return false so the web view loads them itself;
                // any other scheme is handled here.
                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("javascript:")) {

                    if (url.startsWith("uppay://")) {

                        try {
                            // The package lookup checks that the payment app is installed before
                            // the view intent starts. A missing package and an unresolvable intent
                            // both show the download hint, and the URL is consumed either way.
                            ApplicationInfo applicationInfo = getPackageManager().getPackageInfo("com.unionpay.uppay", PackageManager.GET_META_DATA).applicationInfo;
                            Intent uppayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(uppayIntent);
                            } catch (ActivityNotFoundException error) {
                                Toast.makeText(getApplicationContext(), getString(R.string.upmp_need_download), Toast.LENGTH_SHORT).show();
                                Logger.logError("Error", error.getMessage());
                            }

                        } catch (PackageManager.NameNotFoundException error) {
                            Toast.makeText(getApplicationContext(), getString(R.string.upmp_need_download), Toast.LENGTH_SHORT).show();
                            Logger.logError("Error", error.getMessage());
                        }

                        return true;
                    } else if (url.toLowerCase().startsWith("talk")) {
                        // handling talk urls
                        if (url.toLowerCase().contains("http://") || url.toLowerCase().contains("https://")) {
                            // load the embedded URL with the bottom bar hidden
                            String browserUrl = url.substring(7);
                            openUrlHidingBars(browserUrl);
                        } else {
                            // hide bars or open URL in WebView
                            String internalUrl = url.substring(7);
                            if (internalUrl.equals("closeWebView"))
                                hideBars();
                            else if (internalUrl.startsWith("http//"))
                                openUrlHidingBars("http:" + internalUrl.substring(4));
                            else if (internalUrl.startsWith("https//"))
                                openUrlHidingBars("https:" + internalUrl.substring(5));
                        }
                        return true;
                    } else {

                        Intent intent = null;
                        try {
                            // Other schemes are parsed as intent URIs, and only their data URI is
                            // opened with a plain view intent, so the parsed package and extras
                            // are not passed on.
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            Logger.logError("URISyntaxException", "error : " + e.getMessage());
                            return false;
                        }
                        Uri uri = intent.getData();

                        Intent managerUri = new Intent(Intent.ACTION_VIEW, uri);

                        try {

                            startActivity(managerUri);

                        } catch (ActivityNotFoundException error) {

                            // When no app handles the URI, intent URIs offer to install the
                            // package the URI names and then return true; a parse or dialog
                            // failure returns false.
                            if (url.startsWith("intent://")) {
                                try {
                                    buildInstallDialog(Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage()).show();

                                } catch (Exception e1) {
                                    Logger.logError("intent://", "Exception : " + e1.getMessage());
                                    return false;
                                }
                            } else if (url != null && url.startsWith("market://")) {
                                try {
                                    startActivity(managerUri);
                                } catch (Exception e) {
                                    Logger.logError("market://", "Exception : " + e.getMessage());
                                    return false;
                                }

                            } else if (url.startsWith("intent:")) {
                                try {
                                    buildInstallDialog(Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage()).show();

                                } catch (Exception e1) {
                                    Logger.logError("intent: ", "Exception : " + e1.getMessage());
                                    return false;
                                }
                            } else if (managerUri.getDataString().startsWith("droidxantivirusweb")) {
                                Logger.logInfo("droidxantivirusweb", "ActivityNotFoundException, droidxantivirusweb 문자열로 인입될시 마켓으로 이동되는 예외 처리" + ": ");
                                /*
                                 * 마켓으로 이동하여 설치실행
                                 */
                                Intent droidxintent = new Intent();
                                droidxintent.setAction(Intent.ACTION_VIEW);
                                droidxintent.setData(Uri.parse("market://search?q=net.nshc.droidxantivirus"));
                                startActivity(droidxintent);
                                return true;

                            } else if (url.startsWith("ispmobile://")) {
                                try {
                                    // The dialog gets a marker string instead of a package name,
                                    // which installPackage recognises so that it opens a download
                                    // page; a page load also starts behind the dialog.
                                    buildInstallDialog("ispmobile://").show();
                                    loadUrl("http://fx.test.krpdcc.com/applicationTest.jsp");

                                } catch (Exception e1) {
                                    Logger.logError("ispmobile://", "Exception : " + e1.getMessage());
                                    return false;
                                }
                            } else {
                                // An unrecognised scheme that no app handles returns false.
                                return false;
                            }
                        }
                    }

                    // Reaching here means the view intent started or a fallback ran, so the URL is
                    // consumed.
                    return true;
                }
                return false;

            // Page start: shows the host and the loading bar and recomputes the bar state from the
            // new URL.
            case 1:
                urlText.setText(getHostUrl(url));
                loadingBar.setVisibility(View.VISIBLE);
                updateBarsForUrl(url);
                break;

            case 2:
                // obj is expected to be an Integer progress value.
                loadingBar.setProgress((Integer) obj);
                break;

            // Page finish: hides the loading bar, shows the top back button only when there is
            // history, and clears the pending offline URL because a page did load.
            case 3:
                loadingBar.setVisibility(View.GONE);
                titleText.setText(webView.getTitle());
                if (webView.canGoBack()) {
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.GONE);
                }
                MCGLApplication.notReachableRequestUrl = null;
                break;

            // 연결이 되어있지않을때
            case 4:
                // An error becomes a dialog only when the network is actually down; other load
                // errors are ignored here.
                if (!((MCGLApplication) getApplication()).isNetworkAvailable()) {
                    handler.obtainMessage(msgErrorDialog, getString(R.string.error_check_network)).sendToTarget();

                }
                break;

            case 5:

                try {
                    // Opening and releasing the camera at once checks that it can be used.
                    // Camera.open throws a RuntimeException when the camera is busy or cannot be
                    // opened, and then a toast appears instead of the QR screen.
                    Camera cam = Camera.open();
                    if (cam != null) {
                        cam.release();
                    }
                    Intent qrCodeIntent = new Intent(getApplicationContext(), QRScene.class);
                    startActivityForResult(qrCodeIntent, qrRequestCode);
                } catch (RuntimeException e) {
                    Toast.makeText(this, getString(R.string.not_useable_camera), Toast.LENGTH_LONG).show();
                }

                break;

            case 6:
                Intent envIntent = new Intent(getApplicationContext(), EnvScene.class);
                startActivityForResult(envIntent, envRequestCode);

                break;

            // obj must be a String, passed as the first argument of the sign-in request; both
            // requests report through the application's shared pmsCallback.
            case 7:
                // PMS 로그인
                new LoginPms(this).request((String) obj, null, ((MCGLApplication) getApplication()).pmsCallback);
                break;
            case 8:
                // PMS 로그아웃
                new LogoutPms(this).request(((MCGLApplication) getApplication()).pmsCallback);
                break;

            case 10:
                // obj is the page's key for the image, kept so the result can be sent back under
                // it.
                openImageChooser((String) obj);
                break;

            case 11:
                // Forces the non-root state with the go-back button off while keeping the current
                // showBottomBar choice, so a visible bar turns into the sub bar.
                isRootPage = false;
                isExternal = false;

                setBottomBarState(showBottomBar, false, false);
                break;
        }

        return true;
    }

    /**
     * Builds a chooser whose main entry is the camera, writing to a new JPEG in a temp folder on
     * external storage, with every app that answers an image pick added as a labelled extra entry.
     * The key and the camera URI are stored in fields before the activity starts, because
     * onActivityResult reads them when imageRequestCode returns.
     */
    private void openImageChooser(String imageName) {

        File imageStorageDir = new File(Environment.getExternalStorageDirectory().getPath()
                + "/MobileChinaGlobalTemp");
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }
        // The name is IMG_ followed by the current millisecond count, so each call gets a new
        // file.
        cameraImageUri = Uri.fromFile(new File(imageStorageDir + File.separator + "IMG_"
                + String.valueOf(System.currentTimeMillis()) + ".jpg"));

        final PackageManager packageManager = getPackageManager();
        final Intent captureIntent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        captureIntent.putExtra("return-data", "true");

        Intent chooserIntent = Intent.createChooser(captureIntent, "选择图片");

        final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        galleryIntent.setType("vnd.android.cursor.dir/image");

        final List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);

        // One LabeledIntent per gallery activity, tied to that component so the chooser lists it
        // with its own label and icon.
        final Intent[] galleryIntents = new Intent[listGallery.size()];
        int ii = 0;
        for (final ResolveInfo res : listGallery) {
            final String packageName = res.activityInfo.packageName;
            final Intent i = new Intent();
            i.setComponent(new ComponentName(packageName, res.activityInfo.name));
            i.setAction(Intent.ACTION_PICK);
            i.setType("vnd.android.cursor.dir/image");
            galleryIntents[ii] = new LabeledIntent(i, packageName, res.loadLabel(packageManager), res.icon);
            ii++;
        }

// Add the galleries
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, galleryIntents);

        pendingImageKey = imageName;
        startActivityForResult(chooserIntent, imageRequestCode);
    }

    /**
     * Sets the bar state from a page URL. Talk pages on the shop host hide the bars and leave
     * showBottomBar alone, while other hosts and goods-detail pages hide them and clear it. Other
     * shop pages get the main bar at a root URL, meaning a prefix of tabNames[6] or equal to
     * tabNames[0]. Elsewhere they get the sub bar if showBottomBar is set and the page is not
     * forward.index.shop, and no bar otherwise.
     */
    private void updateBarsForUrl(final String url) {
        try {
            if ((url.contains("shop.example/talk/")) || (url.contains("shop.example/mobile/talk/"))) {

                setBottomBarState(false, false, false);

            } else if (!url.contains("shop.example")) {
                showBottomBar = false;
                setBottomBarState(showBottomBar, false, false);
            } else {
                if (url.contains("/goods/viewGoodsDetail.shop")) {
                    showBottomBar = false;
                    setBottomBarState(showBottomBar, false, false);
                } else {

                    if (showBottomBar && !(url.equals(httpBaseUrl + "forward.index.shop")
                            || url.equals(httpsBaseUrl + "forward.index.shop"))) {

                        // root 이거나 현재 url 이 root 와 같으면 main
                        if (url.startsWith(menuItems.get(tabNames[6]).getUrl())
                                || url.equals(menuItems.get(tabNames[0]).getUrl())) {
                            // main tab

                            showBottomBar = true;
                            isRootPage = true;
                            isExternal = false;

                            setBottomBarState(showBottomBar, isRootPage, isExternal);
                        } else {
                            isRootPage = false;
                            // isExternal is computed from the base URLs, but both branches pass
                            // false, so the sub bar here never shows the go-back button.
                            isExternal = (!url.startsWith(httpBaseUrl)
                                    && !url.startsWith(httpsBaseUrl)
                                    && !url.startsWith(eximbayUrl));
                            if (!isExternal) {
                                setBottomBarState(showBottomBar, isRootPage, isExternal);
                            } else {
                                isExternal = false;
                                setBottomBarState(showBottomBar, isRootPage, isExternal);
                            }

                            // 서브 메인탭 표시
                        }

                    } else {

                        if (url.startsWith(menuItems.get(tabNames[6]).getUrl())
                                || url.equals(menuItems.get(tabNames[0]).getUrl())) {
                            showBottomBar = true;
                            isRootPage = true;
                            isExternal = false;
                            setBottomBarState(showBottomBar, isRootPage, isExternal);
                        } else {
                            // A non-root page reached with the bar off, or the forward index page,
                            // keeps the bar off; showBottomBar becomes true again only at a root
                            // page or when the keyboard closes.
                            showBottomBar = false;
                            isRootPage = false;
                            isExternal = false;
                            setBottomBarState(showBottomBar, isRootPage, isExternal);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing menu entry, falls back to hiding every bar.
            showBottomBar = false;
            isRootPage = false;
            isExternal = false;
            setBottomBarState(showBottomBar, isRootPage, isExternal);
        }
    }

    /**
     * runOnUiThread runs at once on the main thread and posts otherwise, so callers may be on any
     * thread. showBars false hides everything; otherwise showMain picks the main or sub bar, and
     * showGoBack matters only for the sub bar.
     */
    private void setBottomBarState(final boolean showBars, final boolean showMain, final boolean showGoBack) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showBars) {
                    if (showMain) {
                        findViewById(R.id.layout_main_bottom).setVisibility(View.VISIBLE);
                        findViewById(R.id.layout_sub_bottom).setVisibility(View.GONE);
                        findViewById(R.id.btn_bottom_go_back).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.layout_main_bottom).setVisibility(View.GONE);
                        findViewById(R.id.layout_sub_bottom).setVisibility(View.VISIBLE);
                        if (showGoBack) {

                            findViewById(R.id.btn_bottom_go_back).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.btn_bottom_go_back).setVisibility(View.GONE);
                        }
                    }
                } else {
                    findViewById(R.id.layout_main_bottom).setVisibility(View.GONE);
                    findViewById(R.id.layout_sub_bottom).setVisibility(View.GONE);
                    findViewById(R.id.btn_bottom_go_back).setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

        // The file name is resolved from the URL, the Content-Disposition header and the MIME
        // type.
        String fileName = FileNameResolver.resolveFileName(url, contentDisposition, mimeType);

        try {

            Toast.makeText(getApplication(), getString(R.string.upmp_start_download), Toast.LENGTH_SHORT).show();
            // Each download starts a new DownloadTask with the URL and file name and replaces the
            // previous task in the field; a failure to start is only logged.
            downloadTask = new DownloadTask(this);
            downloadTask.execute(url, fileName);

        } catch (Exception e) {
            Logger.logError("DOWN Error : ", e.getMessage());
        }
    }

    /**
     * Not cancelable, so the user must choose install or cancel; cancel only shows a toast.
     */
    private AlertDialog buildInstallDialog(final String pkgName) {
        Logger.logError("packageName : ", "" + pkgName);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.title_alarm)).setMessage(getString(R.string.error_need_app)).setCancelable(false).setPositiveButton(getString(R.string.btn_install), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                installPackage(pkgName);
            }
        }).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(), getString(R.string.upmp_cancel), Toast.LENGTH_SHORT).show();
            }
        });
        return dialog.create();

    }

    /**
     * 해당 패키지 설치 외부앱에서 오픈시 마켓화면으로 이동한다
     *
     * @param pkgName 패키지명
     */
    private void installPackage(String pkgName) {
        // The marker string from onWebEvent loads a download page in this web view and then closes
        // the activity; any other value is used as the package id in a market details link.
        if (pkgName.equals("ispmobile://")) {
            // ISP 앱은 다운로드 페이지를 직접 연다
            loadUrl("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
            finish();
        } else {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setData(Uri.parse("market://details?id=" + pkgName));
            startActivity(installIntent);
        }
    }

    /**
     * Hides the bottom bar and loads the given URL.
     *
     * @param url The url to attempt to load
     */
    private void openUrlHidingBars(final String url) {
        setBottomBarState(false, false, false);
        loadUrl(url);
    }

    /**
     * Hides the bottom bar.
     */
    private void hideBars() {
        setBottomBarState(false, false, false);
    }

    /**
     * Online, updates the host label, loads the URL and clears the pending URL. Offline, records
     * the URL for the overlay's refresh button and leaves the web view untouched.
     */
    public void loadUrl(String url) {

        if (((MCGLApplication) getApplication()).isNetworkAvailable()) {
            urlText.setText(getHostUrl(url));
            webView.loadUrl(url);
            MCGLApplication.notReachableRequestUrl = null;
        } else {
            MCGLApplication.notReachableRequestUrl = url;
            findViewById(R.id.reachability_error).setVisibility(View.VISIBLE);
        }
    }

    public MainWebView getWebView() {
        return webView;
    }

    /**
     * Each tab's entry is stored in Prefs as JSON under its tab name. If one fails to parse, the
     * loop stops, so that tab and all later tabs are absent and lookups for them return null.
     */
    private void loadMenuItems() {
        Prefs prefs = new Prefs(this);
        menuItems = new HashMap<>();
        try {
            for (String tabName : tabNames) menuItems.put(tabName, new ServerEntry(prefs.getString(tabName)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getHostUrl(String url) {
        int schemeIndex = url.indexOf("://");
        if (schemeIndex > 0) {
            int pathIndex = url.indexOf("/", schemeIndex + 3);
            if (pathIndex > schemeIndex + 3) {
                url = url.substring(0, pathIndex);
            }
        } else {
            int pathIndex = url.indexOf("/");
            if (pathIndex > 0) {
                url = url.substring(0, pathIndex);
            }
        }
        return url;
    }

}
