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
        final String maxUserMsgId = pref.getString("max_user_msg_id");

        NewMsg newMsg = new NewMsg(context);

        newMsg.request("N", maxUserMsgId, "-1", "1", "30", new APIManager.APICallback() {
            @Override
            public void response(String json, JSONObject result) {
                Cursor cursor = PMS.getInstance(context).selectMsgList(1, 9999);
                PMSDB.getInstance(context).showAllTable("TBL_MSG");
                if(cursor != null && cursor.getCount() > 0){
                    cursor.moveToFirst();
                    Msg msgData = new Msg(cursor);

                    double receiveUserMsgIdPosition = Double.parseDouble(msgData.userMsgId);
                    double resultUserMsgIdPosition  = Double.parseDouble(maxUserMsgId);

                    // only the newest message beyond the stored max id is re-broadcast as a push
                    if(!msgData.userMsgId.equalsIgnoreCase(maxUserMsgId) && receiveUserMsgIdPosition > resultUserMsgIdPosition){
                        JSONObject oj = new JSONObject();
                        try {
                            oj.put("i", msgData.msgId);
                            oj.put("notiTitle", msgData.pushTitle);
                            oj.put("notiMsg", msgData.pushMsg);
                            oj.put("notiImg", msgData.pushImg);
                            oj.put("message", msgData.msgText);
                            oj.put("sound", "default");
                            oj.put("t", msgData.msgType);

                            JSONObject ojData = new JSONObject();
                            ojData.put("l", msgData.appLink);
                            oj.put("d", ojData.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendPushBroadcast(context, oj.toString());
                    }
                }
                if(cursor != null) {
                    cursor.close();
                }

            }
        });
    }


    public void sendPushBroadcast(Context context, String message) {
        Logger.trace("broadcastReceivedMessage:"+"message = "+message);

        Intent newIntent = new Intent("com.drataro.sdk.push.RECEIVER");
        newIntent.addCategory(context.getPackageName());
        newIntent.putExtra("DATA", message);
        context.sendBroadcast(newIntent);
    }
}
