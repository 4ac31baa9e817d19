/*
 * Drives MainActivity through Robolectric and checks only its visible effects. These are:
 * receivers registered and removed with its lifecycle, the launch URI handed to the SDK, an
 * offline dialog, the schedule written to the shared preferences file, and the repeating alarm
 * that restarts both push services. Checks read the "userGJuc" preferences and the notification,
 * alarm and dialog shadows rather than the activity's fields.
 */
package com.melveren.gj.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        // Opens the same file with the same mode the activity uses, so the keys it stores can be
        // read back here.
        return context.getSharedPreferences("userGJuc", Context.MODE_MULTI_PROCESS);
    }

    @Test
    public void launchRecordsPullupAndRegistersReceivers() {
        // The SDK's receiver list belongs to a static singleton shared by every test in the JVM.
        // Counts are therefore compared with its size before launch, not with zero.
        java.util.List<Object> sdkReceivers = cn.uc.gamesdk.UCGameSdk.defaultSdk().receivers;
        int before = sdkReceivers.size();
        Intent launch = new Intent(Intent.ACTION_MAIN, Uri.parse("ucgame://pullup?id=7"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        assertEquals("ucgame://pullup?id=7", cn.uc.gamesdk.unity3d.UCGameSdk.pullupInfo);
        assertEquals(before + 1, sdkReceivers.size());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x"))));
        assertFalse(activity.isFinishing());
        // With Robolectric's default connected network, no offline dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        controller.pause().stop().destroy();
        assertEquals(before, sdkReceivers.size());

        // A relaunch flagged as brought to front is expected to finish itself during create()
        // alone.
        Intent again = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        ActivityController<MainActivity> front = Robolectric.buildActivity(MainActivity.class, again).create();
        assertTrue(front.get().isFinishing());
        front.destroy();
    }

    @Test
    public void offlineLaunchAsksForNetworkSettings() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline when the activity starts.
        shadowOf(cm).setActiveNetworkInfo(null);

        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("网络未连接,请设置网络", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("设置", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void setNotifSettingStoresSchedule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The schedule is four times, then four on/off flags joined by bars. Each time lands in
        // Dnotif1 to Dnotif4 and the flag string lands in DnotifSetting. The per-entry shown
        // markers Time0 to Time3 are reset to "0".
        activity.Set_notifSetting("2026-01-01 08:00:00,2026-01-02 08:00:00,2026-01-03 08:00:00,2026-01-04 08:00:00,1|0|1|0");

        SharedPreferences prefs = prefs();
        assertEquals("2026-01-01 08:00:00", prefs.getString("Dnotif1", null));
        assertEquals("2026-01-02 08:00:00", prefs.getString("Dnotif2", null));
        assertEquals("2026-01-03 08:00:00", prefs.getString("Dnotif3", null));
        assertEquals("2026-01-04 08:00:00", prefs.getString("Dnotif4", null));
        assertEquals("1|0|1|0", prefs.getString("DnotifSetting", null));
        for (int i = 0; i < 4; i++) {
            assertEquals("0", prefs.getString("Time" + i, null));
        }
    }

    @Test
    public void startServiceAMSetsAlarmAndClearsState() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A live notification and a stored key are set up first so that clearing both can be
        // observed.
        nm.notify(101, new Notification());
        prefs().edit().putString("Dnotif1", "2026-01-01 08:00:00").commit();

        activity.Start_ServiceAM("");

        assertEquals(0, shadowOf(nm).size());
        // Start_ServiceAM empties the whole preferences file, not only the key put here. Any
        // schedule therefore has to be stored after calling it.
        assertTrue(prefs().getAll().isEmpty());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // The alarm repeats every 10 * 1000 = 10 000 ms, and its PendingIntent targets the
        // AlarmBrocast receiver.
        assertEquals(10 * 1000, alarm.getIntervalMs());
        assertEquals(AlarmBrocast.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Cleared so that only starts caused by the alarm are seen.
        app.clearStartedServices();
        try {
            // Sending the PendingIntent delivers the broadcast the alarm would. Idling the looper
            // then runs AlarmBrocast, which starts PushService first and PushService2 second.
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(PushService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(PushService2.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cancelNotificationCancelsAll() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(101, new Notification());
        nm.notify(103, new Notification());

        // Cancelling id 101 also removes the notification with id 103, so every notification is
        // cleared, not only the given one.
        activity.cancelNotification(101);

        assertEquals(0, shadowOf(nm).size());
    }
}
