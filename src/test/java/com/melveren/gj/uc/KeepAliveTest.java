/*
 * Checks how PushService and PushService2 keep each other going. Creating either one queues a
 * start of the other. A screen-on broadcast queues starts of both, and boot-completed queues none.
 * Every expectation is read from the shadow application's queue of started-service intents.
 */
package com.melveren.gj.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

// PushService's thread never ends: this class runs in a JVM of its own (surefire's reuseForks=false)
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    private String nextStarted() {
        // Pops the next queued start request. Once the queue is empty it returns null, and the
        // assertNull calls use that to prove exactly one start happened.
        Intent started = shadowApp.getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void servicesAndReceiversStartWhatIsNotRunning() {
        Robolectric.buildService(PushService2.class).create();
        assertEquals(PushService.class.getName(), nextStarted());
        assertNull(nextStarted());

        Robolectric.buildService(PushService.class).create();
        assertEquals(PushService2.class.getName(), nextStarted());
        assertNull(nextStarted());

        // Broadcasts are delivered through the main looper, so it has to be idled before the queue
        // is read.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertEquals(PushService.class.getName(), nextStarted());
        assertEquals(PushService2.class.getName(), nextStarted());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(nextStarted());
    }
}
