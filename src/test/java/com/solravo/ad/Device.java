/*
 * Supplies what the app expects of a device under Robolectric: storage roots, granted permissions,
 * a battery broadcast, a Wi-Fi MAC, video sizes and lengths, and a DownloadManager whose requests
 * only complete on demand. launch builds MainActivity with these in place and creates the video
 * surface before start; runDownloads fetches queued requests and broadcasts each completion;
 * relaunch replays the restart alarm; idle and await move the main looper so posted work runs.
 */
package com.solravo.ad;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solravo.ad.banners.MainActivity;
import com.solravo.ad.banners.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part when Robolectric hosts the app, for the tests and the start: it grants the
 * permissions, has a battery level and a Wi-Fi MAC, creates the video surface, gives videos their
 * length and size, runs the DownloadManager's downloads and fires the relaunch alarm.
 */
public class Device {

    /** The length of every video that the device plays. */
    public static int videoMillis = 10000;

    /**
     * The address WifiMacReader reads back once launch has set it.
     */
    public static final String MAC = "00:11:22:33:44:55";

    /** The player that the app created last. */
    public ShadowMediaPlayer player;

    /**
     * Doubles as the index of the next request to run and the id broadcast when it completes.
     */
    private long downloadsDone;

    // one storage for the whole run, as the app's folder constants are set once
    private static File storage;

    /**
     * Empties the device's storage, whose public folders lie in it as on a device.
     */
    public static void prepareStorage() throws Exception {
        if (storage == null) {
            storage = Files.createTempDirectory("sdcard").toFile();
        }
        try (Stream<Path> paths = Files.walk(storage.toPath())) {
            // Reverse order deletes children before their folders, so each folder is empty when
            // its turn comes; the root is kept since the environment points at it.
            paths.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(storage.toPath())).forEach(path -> path.toFile().delete());
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Public directories share the storage root, so the app's two ways of building a Downloads
        // path meet in one folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
    }

    public ActivityController<MainActivity> launch(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Sticky, so a receiver registered after launch still gets the 80 percent level.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(MAC);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Every source reports videoMillis as its length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(videoMillis, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            // every video is 1280x720; the shadow has no setter for that
            ReflectionHelpers.setField(shadow, "videoWidth", 1280);
            ReflectionHelpers.setField(shadow, "videoHeight", 720);
            player = shadow;
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        // the surface comes with the first layout, before the stored slides are read
        surface(controller.get(), true);
        return controller.start().postCreate(null).resume().visible();
    }

    /** The video surface is created, or destroyed as when the screen goes to the background. */
    public static void surface(MainActivity activity, boolean created) {
        SurfaceView surface = activity.findViewById(R.id.video_player);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** Runs what the main looper has due, moving its clock on by the given time. */
    public void idle(long millis) {
        // Only the main looper is advanced; background threads keep their own pace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles in real time until the condition holds or the time is up; returns the condition. */
    public boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each pass sleeps 20 ms of real time for background threads, then advances the looper 20
        // ms; e.g. 5000 ms allows about 250 passes, and the condition is checked once more at the
        // end.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle(20);
        }
        return condition.getAsBoolean();
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    public long pendingDownloads() {
        // Requests made minus those run here, e.g. 3 made and 1 run gives 2.
        return downloads().getRequestCount() - downloadsDone;
    }

    /**
     * Fetches up to max new requests of the DownloadManager into their destinations and reports
     * each done; returns how many.
     */
    public int runDownloads(int max) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = downloads();
        int count = 0;
        // Starts at downloadsDone, so each call resumes where the last stopped; e.g. with three
        // queued, runDownloads(1) twice completes the first two.
        for (; count < max && downloadsDone < downloads.getRequestCount(); downloadsDone++, count++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(downloadsDone));
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            // The request URI is opened as a plain URL, so the served address must be reachable
            // from the test.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Every file, image or video, is registered with videoMillis as its duration under its
            // path.
            ShadowMediaMetadataRetriever.addMetadata(Uri.parse(file.getPath()).toString(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(videoMillis));
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadsDone));
            // idle(0) lets the app's receiver handle this completion before the next file is
            // fetched.
            idle(0);
        }
        return count;
    }

    /** Launches MainActivity again when the app has set its relaunch alarm and finished. */
    public ActivityController<MainActivity> relaunch(ActivityController<MainActivity> controller) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Null unless the activity is finishing with an alarm pending, so a missing restart shows
        // as a null controller.
        if (!controller.get().isFinishing() || alarms.peekNextScheduledAlarm() == null) {
            return null;
        }
        // getNextScheduledAlarm removes the alarm, and its saved intent starts the new activity as
        // the restart would.
        Intent intent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        controller.pause().stop().destroy();
        return launch(intent);
    }

    /** The user types the group id into the connect dialog and presses one of its buttons. */
    public static void answer(Dialog dialog, String groupId, int button) {
        // Takes the first EditText in the dialog's view tree, the group field ConnectDialog adds.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(groupId);
        ((AlertDialog) dialog).getButton(button).performClick();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first, checking a view before its children; null when no view of the type exists.
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
