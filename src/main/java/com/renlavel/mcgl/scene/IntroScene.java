/*
 * Splash activity that holds entry to MainScene until five conditions are met. onCreate sets a
 * time-based background and opens the permission screen. Its result reaches onActivityResult,
 * which calls initialize to start the web view, two HTTP requests, the root check and a rolling
 * clock animation driven by handler message 10. Each asynchronous path sets its own flag and calls
 * startMainIfReady: the web load event, the 2 s timeout in run, the push consent answer and root
 * acceptance. Whichever finishes last opens MainScene. Network failures go through handler message
 * -1 into a single blocking error dialog that exits on OK.
 */
package com.renlavel.mcgl.scene;

import sdk.logging.provider.core.LogProvider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.kit.LogKit;
import com.renlavel.mcgl.AppConfig;
import com.renlavel.mcgl.MCGLApplication;
import com.renlavel.mcgl.R;
import com.renlavel.mcgl.comp.web.MainWebView;
import com.renlavel.mcgl.comp.web.WebEventListener;
import com.renlavel.mcgl.model.ServerEntry;
import com.renlavel.mcgl.net.HttpClient;
import com.renlavel.mcgl.net.ResponseListener;
import com.renlavel.mcgl.permission.Permission_Check_Activity;
import com.renlavel.mcgl.text.AppInfo;
import com.renlavel.mcgl.text.DeviceInfo;
import com.renlavel.mcgl.text.TimeZoneUtils;
import com.renlavel.mcgl.logging.Logger;
import com.renlavel.mcgl.logging.RootChecker;
import com.renlavel.mcgl.logging.XmlParser;
import com.drataro.sdk.PMS;
import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.api.request.DeviceCert;
import com.drataro.sdk.api.request.SetConfig;
import com.drataro.sdk.common.util.Prefs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class IntroScene extends Activity implements Handler.Callback, AppConfig, ResponseListener, Runnable {

    /**
     * Views for the four clock digits, in the H H m m order that TimeZoneUtils.toDigits("HHmm")
     * returns, so index i pairs with frames[i] and timeDigits[i].
     */
    private final static int[] timeImageIds = {
        R.id.img_hur1,
        R.id.img_hur2,
        R.id.img_min1,
        R.id.img_min2
    };
    /**
     * Indexed by digit value, so digitDrawableIds[7] shows a 7; setupFrames relies on the index
     * equalling the digit.
     */
    private final static int[] digitDrawableIds = {
        R.drawable.logo_time_0,
        R.drawable.logo_time_1,
        R.drawable.logo_time_2,
        R.drawable.logo_time_3,
        R.drawable.logo_time_4,
        R.drawable.logo_time_5,
        R.drawable.logo_time_6,
        R.drawable.logo_time_7,
        R.drawable.logo_time_8,
        R.drawable.logo_time_9
    };

    private HttpClient loader;
    private Handler handler;
    /**
     * One rolling animation per clock digit, built in setupFrames.
     */
    private FrameAnimation[] frames;
    /**
     * Index of the next digit animation that animateNextFrame will start; reaching 4 ends the
     * sequence.
     */
    private int frameIndex;
    /**
     * Digits of the time sampled once in setupFrames, e.g. 09:47 gives {0,9,4,7}.
     */
    private int[] timeDigits;

    private PMS pms;

    /**
     * Tags passed to HttpClient.request and echoed back to onResponse, so it can tell the link
     * list response (1) from the market version response (2).
     */
    private final int mainRequestType;
    private final int versionRequestType;

    /**
     * Upper bound for digit values, used to wrap the rolling sequence from 9 back to 0.
     */
    private final int digitCount;
    /**
     * Message code for the error dialog; it must match case -1 in handleMessage.
     */
    private final int errorCode;
    private final int unusedCode;

    /**
     * Kept so that a new error replaces a dialog already showing instead of stacking on it.
     */
    private AlertDialog errorDialog;
    private MainWebView  webView;

    /**
     * Gate flags for startMainIfReady. webLoaded is set by the web view's events 3 or 4,
     * timeoutPassed by run after the animation, and pushChecked once the push consent question is
     * settled.
     */
    private boolean webLoaded;
    private boolean timeoutPassed;
    private boolean pushChecked;
    // true once the root check has passed or the user accepted the rooting warning
    private boolean rooted;

    public IntroScene() {
        super();

        this.mainRequestType    = 1;
        this.versionRequestType = 2;

        this.digitCount = 10;

        this.errorCode  = -1;
        this.unusedCode = 70;

        this.errorDialog = null;
        this.webView     = null;
        this.webLoaded   = false;
        this.timeoutPassed = false;
        this.pushChecked = false;
        this.rooted      = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogProvider.initialize(this, new LogKit());
        setContentView(R.layout.scene_intro_layout);
        handler = new Handler(this);
        loader = HttpClient.getInstance();

        this.setBackgroundByTime();

        // All further work waits for the permission screen, whose result arrives in
        // onActivityResult under request code 9001 and calls initialize.
        startPermissionCheck(1, 9001);
    }

    /**
     * Uses the daytime background before 18:00 and the evening one from 18:00. The hour is rebuilt
     * from the first two HHmm digits, e.g. 17:59 gives 1*10+7 = 17 and intro_bg0.
     */
    private void setBackgroundByTime() {
        int[] timeDigits = TimeZoneUtils.toDigits("HHmm", System.currentTimeMillis());
        int hour = timeDigits[0] * 10 + timeDigits[1];

        View bg = findViewById(R.id.layout_intro_bg);
        bg.setBackgroundResource(hour < 18 ? R.drawable.intro_bg0 : R.drawable.intro_bg1);
    }

    /**
     * Starts all intro work and is called only from onActivityResult. Without a network it skips
     * the web view and both requests and posts the error dialog instead, so webLoaded stays false
     * and MainScene is not opened.
     */
    public void initialize() {
        ((MCGLApplication)this.getApplication()).getAppPreferences();

        if( ((MCGLApplication)this.getApplication()).isNetworkAvailable()){
            loadMainWebView();

            requestVersionInfo();

            requestMarketInfo();

        }else{
            handler.obtainMessage(errorCode, getResources().getString(R.string.error_check_network)).sendToTarget();
        }


        // A detected root keeps the gate closed until the user accepts the warning dialog; if the
        // check itself throws, the device is treated as passing.
        try {
            RootChecker rootChecker = new RootChecker();

            if(rootChecker.isRooted(this)) {
                this.rooted = false;
                this.showRootingDialog();
            } else {
                this.rooted = true;
            }
        } catch(Exception e) {
            this.rooted = true;
            e.printStackTrace();
        }

        setupFrames();
        // Starts the clock animation 200 ms from now via message 10; each digit then schedules the
        // next one when it starts.
        this.handler.sendEmptyMessageDelayed(10, 200);
    }

    @Override
    public void onBackPressed() {
        // Clears PMS and cancels any pending frame message and the delayed run, so no timer can
        // launch MainScene after the user leaves.
        PMS.clear();
        handler.removeMessages(10);
        handler.removeCallbacks(this);

    	super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 9001:
                // A result other than RESULT_OK, or missing data, leaves initialize uncalled, so
                // the screen stays on the intro.
                if(resultCode == RESULT_OK) {
                    if(data != null) {
                        boolean isPermit = data.getBooleanExtra("permission_agree", false);

                        this.initialize();

                        if (isPermit) {
                            // On the first launch after consent the push dialog is shown once and
                            // firstpush is cleared. Later launches register push directly and ask
                            // again only while isClickDialog is still set; showPushSettingDialog
                            // sets it and only its accept button clears it.
                            if(((MCGLApplication)this.getApplication()).getAppPreferences().getBoolean("firstpush", true)){
                                this.pushChecked = false;
                                this.showPushSettingDialog();

                                ((MCGLApplication)this.getApplication()).getAppPreferences().edit().putBoolean("firstpush", false).commit();
                            }else{
                                this.registerPush();

                                if(MCGLApplication.getBoolean("isClickDialog")){
                                    this.showPushSettingDialog();
                                    this.pushChecked = false;
                                }else{
                                    this.pushChecked = true;
                                }
                            }
                        } else {
                            // Without permission consent, push is skipped and the push gate opens
                            // at once.
                            this.pushChecked = true;
                            this.startMainIfReady();
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void run() {
        this.timeoutPassed = true;
        this.startMainIfReady();
    }

    /**
     * Launches only when all five flags are true and the activity is not finishing, so the
     * repeated calls from each callback do nothing until the last one arrives. Extras of the
     * launching intent, such as push data, are forwarded to MainScene.
     */
    private void startMainIfReady() {
        if((!isFinishing()) && (timeoutPassed) && (webLoaded) && (pushChecked) && (rooted)) {
            Intent intent = new Intent(getApplicationContext(), MainScene.class);

            if(getIntent() != null && getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }

            startActivity(intent);
            overridePendingTransition(R.anim.fadin, R.anim.fadout);
            // After finish, isFinishing is true, so a later call cannot launch a second MainScene.
            finish();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch(message.what) {
            case -1:
                if(!isFinishing()) {
                    // A second error dismisses the first dialog before showing its own text, taken
                    // from message.obj.
                    if(errorDialog != null) {
                        errorDialog.dismiss();
                        errorDialog = null;
                    }

                    errorDialog = new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.title_error))
                            .setMessage(message.obj.toString())
                            .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // OK leaves through onBackPressed, so pending timers are
                                    // cancelled as well.
                                    onBackPressed();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                break;

            case 10:
                this.animateNextFrame();
                break;
        }

        return false;
    }

    @Override
    public void onResponse(int requestType, int responseCode, String encoding, InputStream stream) {
        // A non-200 status for either request shows the network error dialog. Parse errors on a
        // 200 response are only printed and leave the stored values unchanged.
        if(responseCode == HttpURLConnection.HTTP_OK) {
            // Reply to requestVersionInfo: the Version text and all Link elements are handed to
            // saveLinkVersion.
            if(requestType == mainRequestType) {
                try {
                    XmlParser parser = new XmlParser(stream, "utf-8");
                    String linkVersion = parser.getText("Version");

                    List<Map<String, Object>> links = new ArrayList<Map<String, Object>>(parser.getElements("Link"));
                    saveLinkVersion(linkVersion, links);
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            } else if(requestType == versionRequestType) {
                try {
                    XmlParser           parser = new XmlParser(stream, "utf-8");
                    List<Map<String, Object>> versions = parser.getElements("app");
                    Map<String, Object> version    = null;

                    // Takes the first app element whose marketname matches this build's channel,
                    // ignoring case. Elements without the attribute are skipped, and with no match
                    // nothing is stored.
                    for(int i=0; i<versions.size(); i++) {
                        Map<String, Object> attributes = (Map<String, Object>) versions.get(i).get("attribute");
                        String market = (String) attributes.get("marketname");

                        if(market != null && market.equalsIgnoreCase(AppConfig.market.getChannelName())) {
                            version = attributes;
                            break;
                        }
                    }

                    if(version != null) {
                        Prefs prefs = new Prefs(this);
                        prefs.putString("VER_NAME", (String) version.get("verion"));
                        prefs.putString("DOWN_URL", (String) version.get("downloadUrl"));
                        prefs.putString("VER_CODE", (String) version.get("versionCode"));
                    }
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            }
        } else {
            handler.obtainMessage(errorCode, getResources().getString(R.string.error_check_network)).sendToTarget();
        }
    }

    /**
     * Cancel is disabled and the key listener consumes the search key, so only the buttons close
     * the dialog. Accepting sets rooted and retries the launch; declining leaves through
     * onBackPressed.
     */
    private void showRootingDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.rooting_title))
                .setMessage(getString(R.string.rooting_msg))
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_SEARCH;
                    }
                })
                .setPositiveButton(getString(R.string.rooting_btn_ok), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        rooted = true;
                        startMainIfReady();
                    }
                })
                .setNegativeButton(getString(R.string.rooting_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                })
                .show();
    }

    /**
     * isClickDialog is set before the dialog shows, so closing the app without choosing means the
     * next launch asks again. Accept stores Y flags and clears isClickDialog; decline stores N but
     * keeps it set, so onActivityResult asks again next time. Both choices register push and open
     * the push gate.
     */
    private void showPushSettingDialog() {
        MCGLApplication.putBoolean("isClickDialog", true);
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.push_setting_noti_msg))
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_SEARCH;
                    }
                })
                .setPositiveButton(getResources().getString(R.string.btn_okay), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        saveMessageFlag(true);
                        MCGLApplication.putBoolean("isClickDialog", false);
                        MCGLApplication.putBoolean("login_mktflag", true);

                        registerPush();
                        pushChecked = true;
                        startMainIfReady();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.btn_do_not_allow), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        saveMessageFlag(false);
                        registerPush();

                        MCGLApplication.putBoolean("isClickDialog", true);
                        MCGLApplication.putBoolean("login_mktflag", false);

                        pushChecked = true;
                        startMainIfReady();
                    }
                })
        .show();
    }

    /**
     * Configures the PMS singleton, starts its MQTT service and sets the device UUID. It then
     * requests device certification, answered in deviceCertCallback, and registers the application
     * alarm for the same UUID.
     */
    private void registerPush() {
        pms = PMS.getInstance(this);
        pms.setNotiReceiver("com.renlavel.mcgl.pms.notification");
        pms.setDebugTAG("MCGL_PMS");
        pms.setDebugMode(false);
        pms.isGCMPush(false);

        pms.setIsPopupActivity(true);

        pms.setRingMode(true);
        pms.setVibeMode(true);
        pms.setScreenWakeup(true);
        pms.setPopupNoti(false);

        pms.startMQTTService(this);

        pms.setUuid(DeviceInfo.getUuid(this));

        new DeviceCert(this).request(deviceCertCallback);
        ((MCGLApplication)getApplication()).registerAlarm(DeviceInfo.getUuid(this));
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    private void requestVersionInfo() {
        // Fetches menuLinkUrl tagged mainRequestType; the result lands in onResponse, which stores
        // the links.
        loader.request(mainRequestType, menuLinkUrl, null, true, 0, this);
    }

    /**
     * Overwrites LINK_VERSION and stores each Link as JSON under its entry name, so two links with
     * the same name leave only the later one. A link that fails JSON conversion is skipped.
     */
    private void saveLinkVersion(String version, List<Map<String, Object>> links) {
        Prefs prefs   = new Prefs(this);
        String stored = prefs.getString("LINK_VERSION");

        prefs.putString("LINK_VERSION", version);

        for(Map<String, Object> link : links) {
            ServerEntry entry = new ServerEntry(link);

            try {
                prefs.putString(entry.getName(), entry.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches updateInfoUrl tagged versionRequestType, for the market version lookup in
     * onResponse.
     */
    private void requestMarketInfo() {
        loader.request(versionRequestType, updateInfoUrl, null, true, 0, this);
    }

    /**
     * Builds the web view with the device and app identity, then loads tclickIntroUrl; the
     * listener opens the web gate.
     */
    private void loadMainWebView() {
        this.webLoaded = false;

        this.webView = new MainWebView(this);
        this.webView.initSettings(
                DeviceInfo.getUuid(this.getApplicationContext()),
                AppInfo.getAppVersion(this.getApplicationContext()),
                DeviceInfo.getDeviceName(),
                market.getChannelName()
        );
        this.webView.setEventListener(new WebEventListener() {
            @Override
            public boolean onWebEvent(int what, String message, Object arg) {
                switch(what) {

                    // Both event codes count as loaded, so whichever arrives first lets
                    // startMainIfReady go ahead.
                    case 3:
                    case 4:
                        webLoaded = true;
                        startMainIfReady();
                        break;
                }

                return false;
            }
        });

        this.webView.loadUrl(tclickIntroUrl);
    }

    /**
     * Handles message 10 by starting the next digit's rolling animation, whose start schedules the
     * next message 10 for when it has played. Once all four digits have started (frameIndex 4), it
     * posts run 2000 ms later instead.
     */
    private void animateNextFrame() {
    	if(frameIndex >= timeDigits.length) {
            handler.postDelayed(this, 2000);
    	} else {
            ImageView image = (ImageView) findViewById(timeImageIds[frameIndex]);

            image.setImageDrawable(frames[frameIndex]);
            frames[frameIndex].start();

            frameIndex++;
    	}
    }

    /**
     * Builds the four digit animations from a single time sample, so the digits and the text
     * colour agree. The loading text is grey before 18:00 and white from 18:00, the same rule as
     * setBackgroundByTime.
     */
    private void setupFrames() {
        long         time      = System.currentTimeMillis();
        Resources    resources = getResources();
        TextView     text;

        frames      = new FrameAnimation[timeImageIds.length];
        timeDigits  = TimeZoneUtils.toDigits("HHmm", time);
        int hour = timeDigits[0]*10 + timeDigits[1];
        text = (TextView) findViewById(R.id.loadding_txt);
        text.setTextColor(hour < 18 ? Color.parseColor("#666666") : Color.parseColor("#ffffff"));

        for(int i=0; i<frames.length; i++) {
            frames[i] = new FrameAnimation(i == frames.length-1);
            frames[i].setOneShot(true);

            // each digit rolls up from five steps before its value, wrapping past 9
            int start = timeDigits[i] - 5;
            if(start < 0) start+=10;

            // Each animation opens on the 0 drawable, then counts from start up to the target,
            // wrapping after 9. Digit 3 starts at 8 and plays 0, 8, 9, 0, 1, 2, 3; digit 7 starts
            // at 2 and plays 0, 2, 3, 4, 5, 6, 7. Every digit therefore has seven 30 ms frames,
            // 210 ms in all.
            frames[i].addFrame(resources.getDrawable(digitDrawableIds[0]), 30);
            for(int digit=start; digit<digitCount; digit++) {
                frames[i].addFrame(resources.getDrawable(digitDrawableIds[digit]), 30);

                if(digit == timeDigits[i]) {
                    break;
                } else if(digit+1 >= digitCount) {
                    // Set to -1 so that the loop's increment resumes at 0 after 9.
                    digit = -1;
                }
            }
        }

        text = (TextView) findViewById(R.id.txt_kor_time);
        // Shows the same instant formatted in the Asia/Seoul zone.
        text.setText(TimeZoneUtils.formatInZone("HH : mm", "Asia/Seoul", time));
    }

    /**
     * AnimationDrawable that sums its frame durations, so that starting it can schedule message 10
     * for the next digit once it has played.
     */
    private class FrameAnimation extends AnimationDrawable {

    	private int totalDuration;
    	private int frameCount;
    	private boolean isLastFrame;
    	
    	FrameAnimation(boolean isLast) {
    		super();
    		
    		this.isLastFrame = isLast;
    	}
    	
        @Override
        public void addFrame(Drawable frame, int duration) {
            super.addFrame(frame, duration);

            totalDuration += duration;
            frameCount++;
        }
        
        @Override
        public void start() {
        	super.start();
        	
        	// the last digit hands over half an average frame early
        	if(isLastFrame) totalDuration -= (totalDuration / frameCount / 2);
        	// With seven 30 ms frames, the other digits schedule after 210 ms and the last after
        	// 210 - 210/7/2 = 195 ms.
        	handler.sendEmptyMessageDelayed(10, totalDuration);
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();

        // Also clears PMS on destroy, covering exits that do not pass through onBackPressed.
        PMS.clear();
    }

    /**
     * After device certification, compares the server's msgFlag with the locally saved msg_flag.
     * When it is absent or different, resends the saved flag for all three consent fields through
     * SetConfig. Any exception, including one from a null response, is caught and dropped.
     */
    public APIManager.APICallback deviceCertCallback = new APIManager.APICallback(){

        @Override
        public void response(String code, JSONObject response) {
            try {
                Prefs prefs = new Prefs(getApplicationContext());

                String savedFlag = prefs.getString("msg_flag");
                String serverFlag = response.optString("msgFlag", null);
                if (serverFlag == null || !serverFlag.equals(savedFlag)) {
                    new SetConfig(getApplicationContext()).request(savedFlag, savedFlag, savedFlag, "Y", pushSetCallback);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Only logs the SetConfig reply and changes no state.
     */
    public APIManager.APICallback pushSetCallback = new APIManager.APICallback(){
        @Override
        public void response(String code, JSONObject response) {
            Logger.logInfo("DEV_LOG", "pushSetCallback Response : "  + String.format("code:%s\n\n%s",code, response.toString()));
        }
    };

    /**
     * Stores Y or N in msg_flag, noti_flag and mktFlag, with infoFlag always Y.
     * applyMarketingConsent runs first and sends the same choice to the server.
     */
    private void saveMessageFlag(boolean isAllow) {
        String flag = "";


        if (isAllow) {
            flag = "Y";
            applyMarketingConsent(true);
        } else {
            flag = "N";
            applyMarketingConsent(false);
        }

        new Prefs(this).putString("msg_flag", flag);
        new Prefs(this).putString("noti_flag", flag);
        new Prefs(this).putString("mktFlag", flag);
        new Prefs(this).putString("infoFlag", "Y");
    }

    /**
     * Saves msg_flag and shows a toast naming today's date and the choice. When logged in, it also
     * mirrors the choice into login_mktflag. It then sends the flag to SetConfig for all three
     * consent fields, with pushSetCallback logging the reply.
     */
    public void applyMarketingConsent(boolean isAllow) {
        String flag = "";
        if (isAllow) {
            flag = "Y";
            new Prefs(this.getApplicationContext()).putString("msg_flag", "Y");
        } else {
            flag = "N";
            new Prefs(this.getApplicationContext()).putString("msg_flag", "N");
        }

        String currentTime = new SimpleDateFormat("yyyy年 MM月 dd日").format(new Date(System.currentTimeMillis()));

        String msg = "[示例商城]" + "您在 " + currentTime + " 申请的" + (isAllow ? "同意" : "拒绝") + "接受营销通知已处理成功.";
        if (MCGLApplication.getBoolean("isLogin_State")) {
            msg += "\n※ 本设置同时反映到本台终端上.";
            MCGLApplication.putBoolean("login_mktflag", isAllow);
        }

        Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();


        new SetConfig(this.getApplicationContext()).request(flag, flag, flag, "Y", pushSetCallback);
    }

    /**
     * Opens the permission screen. The result returns to onActivityResult under requestCode, which
     * must be 9001 to reach initialize.
     */
    public void startPermissionCheck(int permissionType, int requestCode) {
        Intent intent = new Intent(this, Permission_Check_Activity.class);
        intent.putExtra("permission_type", permissionType);
        startActivityForResult(intent, requestCode);
    }
}
