/*
 * Checks PushService's first pass over a stored schedule. Only an entry that is both due and
 * switched on is shown, as notification 101. Its shown marker is then set, and it does not come
 * back once cleared.
 */
package com.melveren.gj.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// PushService's thread never ends: this class runs in a JVM of its own (surefire's reuseForks=false)
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstCheckShowsOnlyDueSwitchedOnEntriesOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // due, in the future, switched off, unreadable
        activity.Set_notifSetting("2000-01-01 12:01:00,2999-01-01 12:01:00,2000-01-01 12:01:00,soon,1|1|0|1");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating the service starts its checking thread. The loop waits up to 100 × 50 ms, about
        // 5 s, idling the main looper until a notification appears.
        Robolectric.buildService(PushService.class).create();
        for (int i = 0; i < 100 && shadowOf(nm).size() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, shadowOf(nm).size());
        Notification shown = shadowOf(nm).getNotification(101);
        // The text lives in the notification's custom RemoteViews, so they are inflated into a
        // throwaway FrameLayout to read textNo2.
        TextView text = shown.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.textNo2);
        assertEquals("您的英雄已经完成了派遣事件！", text.getText().toString());
        SharedPreferences prefs = context.getSharedPreferences("userGJuc", Context.MODE_MULTI_PROCESS);
        // Time0 = "1" records that entry 0 was shown. Time1 stays "0" because the future entry was
        // not shown.
        assertEquals("1", prefs.getString("Time0", null));
        assertEquals("0", prefs.getString("Time1", null));

        nm.cancelAll();
        // After clearing, 5.5 s pass with no notification returning, which shows the Time0 marker
        // keeps entry 0 from repeating.
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
