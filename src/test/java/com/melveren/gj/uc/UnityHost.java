/*
 * Runs the whole app from the command line. main stores its arguments as system properties and
 * runs this class through JUnit, so Robolectric builds the Android environment for run(). run()
 * launches MainActivity, makes the script calls, fires the alarm, creates the services it asks for
 * and prints the notifications they post. Given an update URL, it also downloads the apk and acts
 * as the installer by registering the package's launcher and broadcasting that the package was
 * added.
 */
package com.melveren.gj.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the game's Unity scripts and Android (Robolectric here) around the app.
 * Arguments: the schedule "t1,t2,t3,t4,f1|f2|f3|f4", then optionally an update URL and a pull-up URI.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    public static void main(String[] args) {
        // The schedule argument is required. The other two default to empty strings, which run()
        // treats as absent.
        System.setProperty("host.schedule", args[0]);
        System.setProperty("host.url", args.length > 1 ? args[1] : "");
        System.setProperty("host.pullup", args.length > 2 ? args[2] : "");
        Result result = JUnitCore.runClasses(UnityHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when run() passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sleeping first gives background threads time to post to the main thread before the looper
     * runs what is queued.
     */
    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (!System.getProperty("host.pullup").isEmpty()) {
            launch.setData(Uri.parse(System.getProperty("host.pullup")));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("pullupInfo: " + cn.uc.gamesdk.unity3d.UCGameSdk.pullupInfo);

        // the game's scripts
        activity.Start_ServiceAM("");
        // Order matters here. Start_ServiceAM clears the whole preferences file, so a schedule
        // written before it would be wiped.
        activity.Set_notifSetting(System.getProperty("host.schedule"));

        // Android: the alarm fires, the services asked for start (each once)
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sending the scheduled alarm's PendingIntent plays its first firing, and idle(0) then
        // runs the receiver.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        idle(0);
        Set<String> created = new HashSet<String>();
        // Creating a service can queue more starts, because PushService and PushService2 ask for
        // each other. The loop drains until the queue is empty, and the set lets each class be
        // created only once, so that back-and-forth cannot repeat forever.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (created.add(name)) {
                System.out.println("service created: " + name);
                Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
            }
        }
        // Waits half a second for the push thread to post its notifications before they are
        // listed.
        idle(500);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : nm.getActiveNotifications()) {
            TextView text = shown.getNotification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.textNo2);
            System.out.println("notification " + shown.getId() + ": " + text.getText());
        }

        String url = System.getProperty("host.url");
        if (url.isEmpty()) {
            return;
        }
        activity.Start_Load_App(url);
        Intent install = null;
        // Polls up to 600 × 50 ms, about 30 s, for the install intent that the finished download
        // starts.
        for (int i = 0; i < 600 && install == null; i++) {
            idle(50);
            install = shadowOf(activity).getNextStartedActivity();
        }
        File saved = new File(install.getData().getPath());
        System.out.println("install: " + install + ", " + saved.length() + " bytes");

        // the installer
        PackageManager pm = app.getPackageManager();
        PackageInfo pkg = pm.getPackageArchiveInfo(saved.getPath(), PackageManager.GET_ACTIVITIES);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The package manager knows nothing of the saved apk. Its first activity is therefore
        // added with a MAIN/LAUNCHER filter, so the package can be launched when the added
        // broadcast arrives.
        shadowOf(pm).addActivityIfNotPresent(new ComponentName(pkg.packageName, pkg.activities[0].name));
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(pkg.packageName, pkg.activities[0].name), launcher);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg.packageName)));
        idle(0);
        System.out.println("opened: " + shadowOf(activity).getNextStartedActivity());
    }
}
