/*
 * Polls the push SDK for new messages on each broadcast and re-broadcasts the newest one as a push
 * intent. It sends a NewMsg request with the stored maximum user message id. In the callback it
 * reads the first row of the local message list, compares its id numerically with that maximum,
 * and builds a JSON payload that sendPushBroadcast sends. The response code and JSON are not used.
 */
package com.renlavel.mcgl.pms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.renlavel.mcgl.logging.Logger;
import com.drataro.sdk.PMS;
import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.api.request.NewMsg;
import com.drataro.sdk.bean.Msg;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.db.PMSDB;

import org.json.JSONException;
import org.json.JSONObject;

public class PollingBroadcastReceiver extends  BroadcastReceiver {
    private static final String logTag = "[" + PollingBroadcastReceiver.class.getName() + "]";

    public PollingBroadcastReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Prefs pref = new Prefs(context);
        // Read once and captured by the callback: it is sent with the request and later used as
        // the comparison baseline.
        final String maxUserMsgId = pref.getString("max_user_msg_id");

        NewMsg newMsg = new NewMsg(context);

        newMsg.request("N", maxUserMsgId, "-1", "1", "30", new APIManager.APICallback() {
            @Override
            public void response(String code, JSONObject json) {
                // Only the cursor's first row is examined; the rest of the list is ignored.
                Cursor cursor = PMS.getInstance(context).selectMsgList(1, 9999);
                PMSDB.getInstance(context).showAllTable("TBL_MSG");
                if(cursor != null && cursor.getCount() > 0){
                    cursor.moveToFirst();
                    Msg msgData = new Msg(cursor);

                    // Both ids must be numeric strings, because they are compared as doubles.
                    double receiveUserMsgIdPosition = Double.parseDouble(msgData.userMsgId);
                    double resultUserMsgIdPosition  = Double.parseDouble(maxUserMsgId);

                    // only the newest message beyond the stored max id is re-broadcast as a push
                    if(!msgData.userMsgId.equalsIgnoreCase(maxUserMsgId) && receiveUserMsgIdPosition > resultUserMsgIdPosition){
                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("i", msgData.msgId);
                            payload.put("notiTitle", msgData.pushTitle);
                            payload.put("notiMsg", msgData.pushMsg);
                            payload.put("notiImg", msgData.pushImg);
                            payload.put("message", msgData.msgText);
                            payload.put("sound", "default");
                            payload.put("t", msgData.msgType);

                            JSONObject data = new JSONObject();
                            data.put("l", msgData.appLink);
                            payload.put("d", data.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendPushBroadcast(context, payload.toString());
                    }
                }
                // The cursor is closed whether or not anything was sent, including when it is
                // empty.
                if(cursor != null) {
                    cursor.close();
                }

            }
        });
    }


    public void sendPushBroadcast(Context context, String message) {
        Logger.trace("broadcastReceivedMessage:"+"message = "+message);

        // Uses the SDK push action, limits delivery by this app's package as category, and carries
        // the payload in the "DATA" extra.
        Intent newIntent = new Intent("com.drataro.sdk.push.RECEIVER");
        newIntent.addCategory(context.getPackageName());
        newIntent.putExtra("DATA", message);
        context.sendBroadcast(newIntent);
    }
}
