/*
 * Checks MainActivity's start-up under Robolectric: its window features and flags, the two
 * download folders, and the receivers for battery and download-complete broadcasts. It also covers
 * the permission request, the device-id dialog, the removal of saved group state on first start,
 * the hidden tap gesture and the crash handler. registered scans every receiver that the shadow
 * application records and matches on the filter's action.
 */
package com.solravo.ad;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solravo.ad.banners.MainActivity;
import com.solravo.ad.utils.DownloadTracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    private static boolean registered(String action) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startComesUpFullScreenReadsPrefsAndAsksPermissions() throws Exception {
        prefs().edit().putString("prefs.device.id", "screen-7").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        int flags = activity.getWindow().getAttributes().flags;
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // Masking with each flag and comparing the result to that flag checks that bit alone,
        // whatever other flags the window has.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(new File(DownloadTracker.FOLDER_DOWNLOAD_DIR).isDirectory());
        assertTrue(new File(DownloadTracker.RESERVE_DIR).isDirectory());
        assertTrue(registered(Intent.ACTION_BATTERY_CHANGED));
        assertTrue(registered(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)));

        // the user grants them, and the saved device id is the one shown
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The system's permission reply is delivered by calling onRequestPermissionsResult
        // directly, with both results granted.
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(device.await(() -> dialog() != null, 5000));
        assertEquals("Device ID : screen-7", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void withTheMacHiddenThePhoneIdGrantedAfterStartIsShown() throws Exception {
        // The phone id is set on the shadow TelephonyManager before start, but READ_PHONE_STATE is
        // granted only afterwards, so the later grant alone must bring that id into the dialog.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(device.await(() -> dialog() != null, 5000));
        assertEquals("Device ID : 356938035643809", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void firstStartClearsTheGroupAndOpensTheDialogWithTheWifiMac() throws Exception {
        // The group id and hash saved before the first start must both be removed. The dialog then
        // shows Device.MAC while the info text stays visible.
        prefs().edit().putString("prefs.group.id", "old").putString("prefs.updated.hash", "h1").apply();
        launch();
        assertTrue(device.await(() -> dialog() != null, 5000));
        assertEquals("Device ID : " + Device.MAC, ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(prefs().contains("prefs.group.id"));
        assertFalse(prefs().contains("prefs.updated.hash"));
        assertTrue(visible(com.solravo.ad.banners.R.id.info_text));
    }

    @Test
    public void fiveQuickTapsOnTheHiddenButtonOpenTheDialog() throws Exception {
        store(slide("one", null, "/Download/Buho/a.png", "5"));
        launch();
        // With a stored slide, no dialog opens on its own within 300 ms, so any dialog that
        // openDialog returns was opened by it.
        device.await(() -> false, 300);
        assertNull(dialog());
        assertNotNull(openDialog());
    }

    @Test
    public void anUncaughtExceptionSchedulesTheRelaunch() throws Exception {
        launch();
        // The exception escapes on a fresh thread so that the default uncaught-exception handler
        // runs. join makes sure the handler has finished before the alarm and the process are
        // checked.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        thread.start();
        thread.join();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm's PendingIntent must target MainActivity, and the shadow
        // process must have been killed.
        Intent relaunch = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
