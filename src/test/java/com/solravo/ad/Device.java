package com.solravo.ad;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solravo.ad.banners.MainActivity;
import com.solravo.ad.banners.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part when Robolectric hosts the app, for the tests and the start: it grants the
 * permissions, creates the video surface, gives videos their length, runs the DownloadManager's
 * downloads and fires the relaunch alarm.
 */
public class Device {

    /** The length of every video that the device plays. */
    public static int videoMillis = 10000;

    private long downloadsDone;

    public ActivityController<MainActivity> launch(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(videoMillis, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        SurfaceView surface = controller.get().findViewById(R.id.video_player);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return controller;
    }

    /** Runs what the main looper has due, moving its clock on by the given time. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles in real time until the condition holds or the time is up; returns the condition. */
    public boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle(20);
        }
        return condition.getAsBoolean();
    }

    /** Fetches each new request of the DownloadManager into its destination and reports it done. */
    public int runDownloads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        int count = 0;
        for (; downloadsDone < downloads.getRequestCount(); downloadsDone++, count++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(downloadsDone));
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            ShadowMediaMetadataRetriever.addMetadata(Uri.parse(file.getPath()).toString(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(videoMillis));
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadsDone));
            idle(0);
        }
        return count;
    }

    /** Launches MainActivity again when the app has set its relaunch alarm and finished. */
    public ActivityController<MainActivity> relaunch(ActivityController<MainActivity> controller) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        if (!controller.get().isFinishing() || alarms.peekNextScheduledAlarm() == null) {
            return null;
        }
        Intent intent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        controller.pause().stop().destroy();
        return launch(intent);
    }
}
