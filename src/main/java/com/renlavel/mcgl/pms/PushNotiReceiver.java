/*
 * Handles a tapped or received push message. It extracts the link, marks the message as read along
 * with older unread ones, and opens the app on the right screen. The link is taken from the
 * message's JSON data, the local message list is walked to collect unread ids, and a ReadMsg
 * request is sent without waiting for a reply. The message id is saved in local prefs. MainScene
 * is then brought forward if one of the app's scenes is on top; otherwise IntroScene is started.
 * Each launch carries "push", "l" and "msgType".
 */
package com.renlavel.mcgl.pms;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.renlavel.mcgl.MCGLApplication;
import com.renlavel.mcgl.scene.EnvScene;
import com.renlavel.mcgl.scene.IntroScene;
import com.renlavel.mcgl.scene.MainScene;
import com.renlavel.mcgl.scene.QRScene;
import com.drataro.sdk.IPMSConsts;
import com.drataro.sdk.PMS;
import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.api.request.ReadMsg;
import com.drataro.sdk.bean.Msg;
import com.drataro.sdk.bean.PushMsg;
import com.drataro.sdk.common.util.PMSUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushNotiReceiver extends BroadcastReceiver implements IPMSConsts {
    private static final String logTag = "[" + PushNotiReceiver.class.getName() + "]";

    @Override
    public void onReceive(final Context context, Intent intent) {
        PushMsg msg = new PushMsg(intent.getExtras());

        // Stays empty when the data is missing, is not JSON, or lacks "l", because the exception
        // is swallowed.
        String linkUrl = "";

        try {
            JSONObject data = new JSONObject(msg.data);
            linkUrl = data.getString("l");
        } catch (Exception e) {}

        // The pushed message's own id always goes first.
        JSONArray idx = new JSONArray();
        idx.put(msg.msgId);

        Cursor cursor = PMS.getInstance(context).selectMsgList(1, 1000);
        if(cursor != null){
            // Positioned past the last row so the first moveToPrevious lands on the last row and
            // the walk runs backward.
            cursor.moveToPosition(cursor.getCount());

            while (cursor.moveToPrevious()) {
                Msg msgData = new Msg(cursor);

                // Walking back stops at the pushed id. For rows A, B, C, D with B pushed, D
                // (unread) is added, C (read) is skipped and the walk stops at B, giving [B, D].
                // If B is not in the list, every unread row is added.
                if(msg.msgId.equals(msgData.msgId)){
                    break;
                }else {
                    if( "N".equalsIgnoreCase(msgData.readYn) ) {
                        idx.put(msgData.msgId);
                    }
                }
            }

            cursor.close();
        }

        ReadMsg request = new ReadMsg(context);
        // The response is ignored, so a failed read update is not retried.
        request.request(null, idx, new APIManager.APICallback() {
            @Override
            public void response(String code, JSONObject json) {
            }
        });


        // Recorded locally right away, whatever the server answers later.
        PMSUtil.arrayToPrefs(context, "read_list", msg.msgId);

        try{
            // MainScene is reused only when the app's process is running and its top activity is
            // one of these four scenes; every other case starts IntroScene as a launcher entry.
            if(MCGLApplication.isProcessRunning(context, "com.renlavel.mcgl")) {

                String className = MCGLApplication.getTopActivityName(context,
                        "com.renlavel.mcgl");

                if(className.equalsIgnoreCase(EnvScene.class.getName())
                        || className.equalsIgnoreCase(MainScene.class.getName())
                        || className.equalsIgnoreCase(QRScene.class.getName())
                        || className.equalsIgnoreCase(IntroScene.class.getName())) {

                    Intent launchIntent = new Intent();
                    launchIntent.setComponent(new ComponentName("com.renlavel.mcgl", "com.renlavel.mcgl.scene.MainScene"));
                    // NEW_TASK is required because a receiver's context is not an activity;
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainScene instead of stacking a
                    // new one.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("push", true);
                    launchIntent.putExtra("l", linkUrl);
                    launchIntent.putExtra("msgType", msg.msgType);
                    context.startActivity(launchIntent);

                }else{
                    //IntroScene 실행
                    Intent launchIntent = new Intent();
                    launchIntent.setComponent(new ComponentName("com.renlavel.mcgl", "com.renlavel.mcgl.scene.IntroScene"));
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("push", true);
                    launchIntent.putExtra("l", linkUrl);
                    launchIntent.putExtra("msgType", msg.msgType);
                    context.startActivity(launchIntent);
                }
            }else{
                //IntroScene 실행
                Intent launchIntent = new Intent();
                launchIntent.setComponent(new ComponentName("com.renlavel.mcgl", "com.renlavel.mcgl.scene.IntroScene"));
                launchIntent.setAction(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.putExtra("push", true);
                launchIntent.putExtra("l", linkUrl);
                launchIntent.putExtra("msgType", msg.msgType);
                context.startActivity(launchIntent);
            }
        }catch(Exception e){
            // Failures in the process check, the top-activity lookup or the launch are only
            // logged, so no screen opens.
            e.printStackTrace();
        }
    }
}
