/*
 * Keeps PushService running. On its own creation, on memory trimming and on its own destruction,
 * it asks myReceiver.isServiceRunning about PushService's class name. When that returns false, it
 * starts PushService through the application context.
 */
package com.melveren.gj.uc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService2 extends Service {

    @Override
    public void onCreate() {
        keepService1();

        super.onCreate();
    }

    private void keepService1()
    {
        boolean isRun = myReceiver.isServiceRunning(this,"com.melveren.gj.uc.PushService");
        if(!isRun)
        {
            Intent service = new Intent();
            service.setClass(getApplicationContext(), PushService.class);
            getApplicationContext().startService(service);
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        keepService1();

        super.onTrimMemory(level);
    }

    // 每次启动时触发
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate this service after it is killed, and recreation
        // runs onCreate and its PushService check again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {

        keepService1();

        super.onDestroy();
    }
}
