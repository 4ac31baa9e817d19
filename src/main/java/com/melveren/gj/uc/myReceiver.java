/*
 * Starts PushService and PushService2 when either is missing, on package added or removed, screen
 * on or off and user-present broadcasts; boot completed is matched but does nothing.
 * isServiceRunning is the shared check that AlarmBrocast and PushService also use.
 */
package com.melveren.gj.uc;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class myReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            StartService(context);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            StartService(context);
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            StartService(context);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            StartService(context);
        }  else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            StartService(context);
        }

    }

    public void StartService(Context context)
    {
        // Each service is started only when the check finds it absent, so repeated broadcasts send
        // no extra start requests.
        boolean isRun = isServiceRunning(context,"com.melveren.gj.uc.PushService");
        if (!isRun)
        {
            Intent i = new Intent();
            i.setClass(context, PushService.class);
            context.startService(i);
        }

        boolean isRun2 = isServiceRunning(context,"com.melveren.gj.uc.PushService2");
        if (!isRun2) {
            Intent i = new Intent();
            i.setClass(context, PushService2.class);
            context.startService(i);
        }
    }

    //判断指定服务是否已经启动
    public static boolean isServiceRunning(Context context, String serviceName) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list. The loop does not stop early and returns true
        // if any entry's class name exactly equals serviceName, so callers must pass the fully
        // qualified name.
        List<ActivityManager.RunningServiceInfo> lists = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : lists) {
            String allServiceName = info.service.getClassName();
            if (allServiceName.equals(serviceName)) {
                isRunning = true;
            }
        }
        return isRunning;
    }
}
