/*
 * These tests drive BlockApps against a Robolectric activity. Each test registers fake packages
 * with the shadow package manager and starts the blocker. It then advances the paused main looper
 * by simulated time and inspects the latest alert dialog, the listener counter and any started
 * intent. Because the clock is simulated, windows such as 300 ms or 5 s are exact task deadlines,
 * not real waits.
 */
package com.brilenex.blockapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BlockAppsTest {
    /**
     * Kept so tests can later drive the activity through pause, resume and destroy.
     */
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Incremented by the listener in runFor. JUnit builds a fresh instance per test, so it starts
     * at zero each time.
     */
    private int detections;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the blocker always
        // starts on a resumed activity.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /**
     * Only records package metadata with the shadow package manager. Calling it after runFor, as
     * one test does, simulates an app installed while checks are running.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Each call builds a new BlockApps. idleFor runs only main-looper tasks due within the given
     * fake time, and the latest dialog is null when none was shown.
     */
    private AlertDialog runFor(long millis) {
        new BlockApps(activity).setOnDetectedAppListener(() -> detections++).runBlocker();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void listedAppShowsUninstallAndExitDialog() {
        install("com.example.notes");
        install("com.delphicoder.flud");
        // Five seconds allows repeated checks, so one detection and one shown dialog mean an open
        // warning is not shown again.
        AlertDialog dialog = runFor(5000);
        assertEquals(1, detections);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(dialog.isShowing());
        assertEquals("Torrent app detected!", title(dialog));
        assertEquals("Uninstall", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void unlistedTorrentAppShowsExitOnlyDialog() {
        install("org.example.mytorrentapp");
        AlertDialog dialog = runFor(5000);
        assertEquals(1, detections);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Torrent app detected", title(dialog));
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The exit-only dialog hides its negative button rather than leaving it empty.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void uninstallStartsSystemUninstallOfDetectedApp() {
        install("com.utorrent.client");
        // 300 ms of fake time is already enough for the first check to fire and show the dialog.
        AlertDialog dialog = runFor(300);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking Uninstall both dismisses the warning and launches the system uninstaller.
        assertFalse(dialog.isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, started.getAction());
        assertEquals("package:com.utorrent.client", started.getDataString());
    }

    @Test
    public void warnsAgainOnReturnFromCancelledUninstall() {
        install("com.utorrent.client");
        runFor(300).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // While paused, five seconds of checks produce no new detection. The resume below must
        // trigger one within 300 ms.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, detections);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, detections);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void exitOnListedAppDialogFinishesActivity() {
        install("com.delphicoder.flud");
        runFor(300).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs any task posted by the Exit click before checking that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitOnUnlistedAppDialogFinishesActivity() {
        install("org.example.mytorrentapp");
        runFor(300).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepsCheckingUntilTorrentAppIsInstalled() {
        // No matching package is installed, so five seconds pass with no dialog and no callback.
        assertNull(runFor(5000));
        assertEquals(0, detections);
        install("org.example.mytorrentapp");
        // The new package must be found within one second of fake time, which shows checking
        // continued after the empty scans.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, detections);
        assertEquals("Torrent app detected", title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void stopsCheckingOnceActivityIsDestroyed() {
        assertNull(runFor(300));
        // After destroy, no check may fire, even though a matching app appears and five seconds
        // pass.
        controller.pause().stop().destroy();
        install("org.example.mytorrentapp");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, detections);
    }

    @Test
    public void dialogShowsWithoutListener() {
        install("com.delphicoder.flud");
        // No listener is registered, and the dialog must still appear without failing.
        new BlockApps(activity).runBlocker();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
