/*
 * Re-arms the polling alarm when its broadcast arrives. It calls unregisterAlarm and then
 * registerAlarm with this device's UUID, both on the application object.
 */
package com.renlavel.mcgl.pms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlavel.mcgl.MCGLApplication;
import com.renlavel.mcgl.text.DeviceInfo;

public class PollingBootBroadcastReceiver extends BroadcastReceiver {
    private static final String logTag = "[" + PollingBootBroadcastReceiver.class.getName() + "]";

    public PollingBootBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ((MCGLApplication) context.getApplicationContext()).unregisterAlarm();
        ((MCGLApplication) context.getApplicationContext()).registerAlarm(DeviceInfo.getUuid(context) );
    }
}
