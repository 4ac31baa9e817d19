/*
 * Handles each alarm broadcast by starting PushService and then PushService2, each only when
 * myReceiver.isServiceRunning finds no running service with that class name, so the repeating
 * alarm restarts either one after it stops.
 */
package com.melveren.gj.uc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBrocast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isRun = myReceiver.isServiceRunning(context,"com.melveren.gj.uc.PushService");
        if (!isRun)
        {
            Intent i = new Intent();
            i.setClass(context, PushService.class);
            context.startService(i);
        }

        boolean isRun2 = myReceiver.isServiceRunning(context, "com.melveren.gj.uc.PushService2");
        if (!isRun2) {
            Intent i = new Intent();
            i.setClass(context, PushService2.class);
            context.startService(i);
        }
    }
}
