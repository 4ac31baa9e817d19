/*
 * Tests MainActivity.Start_Load_App against a local HTTP server that serves the build's resource
 * apk at a single path. Each test gets a fresh server on a free port and an activity that is
 * already set up. Because the download completes asynchronously, results are read by polling the
 * activity's started intents while idling the main looper. The tests cover a full download ending
 * in an install intent, two kinds of failure ending with the dialog closed, and the package-added
 * broadcast that opens the app.
 */
package com.melveren.gj.uc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    // the build's own resource apk: its manifest names this app's package and its launcher
    private final byte[] update = readUpdate();
    private HttpServer server;
    private MainActivity activity;

    /**
     * The path is resolved against the working directory. Any read failure becomes an
     * AssertionError while the test instance is built, so every test fails when the apk is absent.
     */
    private static byte[] readUpdate() {
        try {
            return Files.readAllBytes(new File("target/resources.apk").toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void serveUpdate() throws Exception {
        // Port 0 lets the system pick a free port, which download() reads back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path gets an answer. Any other path, such as /files/missing.apk, matches no
        // context and gets a 404 from the server.
        server.createContext("/files/gj-update.apk", exchange -> {
            exchange.sendResponseHeaders(200, update.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(update);
            }
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Intent nextStartedActivity() throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        Intent started = null;
        // Polls up to 200 rounds of 25 ms, about 5 s. It returns null when nothing was started,
        // and the failure test relies on that.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(25);
            // Runs whatever the background download posted back to the main thread before looking
            // for a started activity.
            shadowOf(Looper.getMainLooper()).idle();
            started = shadow.getNextStartedActivity();
        }
        return started;
    }

    private Intent download() throws Exception {
        activity.Start_Load_App("http://127.0.0.1:" + server.getAddress().getPort() + "/files/gj-update.apk");
        return nextStartedActivity();
    }

    @Test
    public void startLoadAppDownloadsAndInstalls() throws Exception {
        Intent install = download();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        File saved = new File(Environment.getExternalStorageDirectory(), "gj-update.apk");
        assertArrayEquals(update, Files.readAllBytes(saved.toPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(saved), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failedDownloadClosesTheDialogWithoutInstalling() throws Exception {
        String files = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        // The server answers 404 here. No install may start, and the progress dialog must end up
        // closed.
        activity.Start_Load_App(files + "missing.apk");
        assertNull(nextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Stopping the server makes the second attempt fail to connect at all, which is the other
        // failure path.
        server.stop(0);
        activity.Start_Load_App(files + "gj-update.apk");
        assertNull(nextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void packageAddedOpensTheDownloadedPackage() throws Exception {
        download();

        // The broadcast names this app's own package, whose launcher is MainActivity, so that is
        // the activity expected to be opened.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.melveren.gj.uc")));
        Intent opened = nextStartedActivity();

        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
