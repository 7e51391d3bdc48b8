/*
 * Runs a full-screen, always-on slideshow of banner slides, each with optional images and an
 * optional video, for a device linked to a server group. onCreate restores the folder, device id,
 * group id and hash from shared preferences and builds the connect dialog. Once storage and
 * phone-state permissions are held, initSlides either plays slides already on disk or opens the
 * dialog. connectToGroup polls the server every minute; a 200 reply goes to DownloadTracker, and
 * when nothing is left pending the download receiver plays the new slides, switches download
 * folders, saves group and hash, and restarts the activity. A slide advances either on a one-shot
 * timer or when its video completes, depending on videoLonger.
 */
package com.solravo.ad.banners;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solravo.ad.SlideMarker;
import com.solravo.ad.api.ApiClient;
import com.solravo.ad.banners.adapter.BannerAdapter;
import com.solravo.ad.model.AdItem;
import com.solravo.ad.model.AdResponse;
import com.solravo.ad.utils.BannerListTask;
import com.solravo.ad.utils.ConnectDialog;
import com.solravo.ad.utils.CountTask;
import com.solravo.ad.utils.CrashRestartHandler;
import com.solravo.ad.utils.DownloadTracker;
import com.solravo.ad.utils.NetworkUtils;
import com.solravo.ad.utils.RootShell;
import com.solravo.ad.utils.ScreenUtils;
import com.solravo.ad.utils.UpdateChecker;
import com.solravo.ad.utils.WifiMacReader;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import io.fabric.sdk.android.Fabric;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import vendor.support.files.cache.core.CacheManager;

/**
 * As a SurfaceHolder.Callback it learns when the video surface exists or goes away. showNextSlide
 * is the SlideMarker method, reached from the slide timer, the video completion listener and
 * startVideo.
 */
public class MainActivity extends AppCompatActivity implements SlideMarker, SurfaceHolder.Callback {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Holds the last level from the battery broadcast, or -1 when the extra is missing. It stays 0
     * until the first broadcast arrives, and is sent as a string with every connect request.
     */
    private int batteryLevel;
    private TimerTask updateTask;
    private Timer updateTimer;
    private RecyclerView slidePager;

    /**
     * The committed group. An empty value means no group is connected, which makes onExit simply
     * finish and lets onConnect accept any non-empty id.
     */
    private String groupId = "";
    /**
     * Set to the group of the latest 200 reply, and copied into groupId and preferences only when
     * its downloads have all finished.
     */
    private String pendingGroupId = "";
    /**
     * Set from timeHash of the latest reply that has slides, and sent with every request.
     * Preferences get it only after the downloads finish.
     */
    private String hash;
    private String deviceId;
    /**
     * Alternates between "Buho" and "BuhoReserve" after each completed download set, and is kept
     * in preferences across restarts.
     */
    private String currentFolder = "Buho";

    private Handler handler;
    private BannerAdapter slideAdapter;
    /**
     * Index of the slide on screen, wrapped to 0 after the last slide.
     */
    private int slideIndex;
    private TimerTask slideTask;
    private Timer slideTimer;
    private Runnable slideRunnable;
    /**
     * True when the current slide's video is longer than the slide's duration. In that case the
     * video's completion advances the slide instead of the slide timer.
     */
    private boolean videoLonger;

    private MediaPlayer mediaPlayer;
    private View videosContainer;
    private SurfaceView videoSurface;
    private TextView infoText;

    /**
     * True while the tracker still has pending download ids. While it is set, the update task
     * skips polling and onResponse skips the app-update check.
     */
    private boolean downloading;
    private DownloadTracker downloadTracker;
    private SurfaceHolder surfaceHolder;
    private UpdateChecker updateChecker;
    private AlertDialog dialog;
    private SharedPreferences prefs;

    /**
     * Empty or null when the current slide has no video. onResume and surfaceCreated use it to
     * restart playback.
     */
    private String currentVideoPath;
    /**
     * Read and written under the activity's monitor, because the surface callbacks and
     * createMediaPlayer both touch it.
     */
    private boolean surfaceReady;

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so a level usually arrives as soon as the
     * receiver is registered.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
    };

    /**
     * Handles two kinds of finished downloads: the app-update package from UpdateChecker and the
     * slide files queued by DownloadTracker.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // A finished update package installs and restarts the app at once, and slide
            // bookkeeping is skipped for it.
            if (downloadId == updateChecker.getDownloadId()) {
                updateChecker.installUpdate(MainActivity.this);
                restartApp();
                Log.i("updateHelper", "apk downloaded");
                return;
            }
            if (downloadTracker == null || prefs == null) {
                return;
            }
            downloadTracker.onDownloadComplete(downloadId);
            // The pending count is read after the tracker has processed the finished id, so both
            // the flag and the text reflect the remaining downloads.
            downloading = !downloadTracker.getPendingIds().isEmpty();
            infoText.setText(String.format(Locale.getDefault(), "Downloading files %s", downloadTracker.getPendingIds().size()));
            if (downloadTracker.getPendingIds().isEmpty()) {
                CacheManager.getInstance().clear();
                infoText.setVisibility(View.GONE);
                onSlidesLoaded(downloadTracker.getSlides());
                // alternate between the two download folders
                String newCurrentFolder = "Buho".equals(currentFolder) ? "BuhoReserve" : "Buho";
                // The folder being switched to is emptied through RootShell before the tracker is
                // pointed at it. Coming from "Buho", the path cleared is "/Download/BuhoReserve".
                // The files just downloaded therefore stay untouched while the next set fills the
                // other folder.
                String dirToClear = "/Download" + File.separator + newCurrentFolder;
                RootShell.clearDirectory(dirToClear);
                prefs.edit().putString("prefs.current_folder", newCurrentFolder).apply();
                downloadTracker.setFolder(newCurrentFolder);
                currentFolder = newCurrentFolder;
                // The group and hash are committed only here, after every pending download has
                // finished. A response that never finishes downloading leaves the previously saved
                // group and hash in effect on the next start.
                prefs.edit().putString("prefs.group.id", pendingGroupId).apply();
                groupId = pendingGroupId;
                prefs.edit().putString("prefs.updated.hash", hash).apply();
                // Restarts the poll timer, so the next connect request comes a full minute after
                // the set completed.
                resetTimers();
                // The restart waits for the tracker's own finish callback rather than happening
                // right away.
                downloadTracker.whenFinished(() -> restartApp());
            }
        }

    };

    /**
     * Must run before setContentView, because requestWindowFeature fails once content has been
     * added. onCreate calls it in that order.
     */
    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Schedules a relaunch of this activity 100 ms from now through AlarmManager, then finishes
     * every activity in the task. FLAG_CANCEL_CURRENT replaces an earlier pending relaunch with
     * the same request code. Without an AlarmManager, nothing happens and the activity keeps
     * running.
     */
    private void restartApp() {
        Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
        int mPendingIntentId = 1234;
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            finishAffinity();
        }
    }

    /**
     * initSlides runs here only when both permissions are already granted. Otherwise it runs from
     * onRequestPermissionsResult after the user answers the request made with code 0.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            initSlides();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 0);
        }
    }

    /**
     * Returns true only when both directories were created by this call. If either one already
     * existed, the result is false.
     */
    private boolean createDirectories() {
        boolean result = false;

        File privateDir = new File(DownloadTracker.FOLDER_DOWNLOAD_DIR);
        if (!privateDir.exists()) {
            result = privateDir.mkdirs();
        }

        File reserveDir = new File(DownloadTracker.RESERVE_DIR);
        boolean reserveCreated = false;
        if (!reserveDir.exists()) {
            reserveCreated = reserveDir.mkdirs();
        }
        return reserveCreated && result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed first, so a crash anywhere later in onCreate already goes to
        // CrashRestartHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashRestartHandler(this));
        Answers answers = new Answers();
        final Fabric fabric = new Fabric.Builder(this)
                .kits(new Crashlytics(), answers)
                .debuggable(false)
                .build();
        Fabric.with(fabric);
        setupWindow();
        prefs = getSharedPreferences("banners_prefs", Context.MODE_PRIVATE);
        currentFolder = prefs.getString("prefs.current_folder", "Buho");
        deviceId = prefs.getString("prefs.device.id", null);
        groupId = prefs.getString("prefs.group.id", "");
        hash = prefs.getString("prefs.updated.hash", "");
        // Needs currentFolder from preferences, so it must come after the preference reads.
        downloadTracker = new DownloadTracker(this, currentFolder);

        createDirectories();
        setContentView(R.layout.activity_main);
        setupSlidePager();
        setupVideoView();
        infoText = findViewById(R.id.info_text);
        updateChecker = new UpdateChecker(this, prefs);
        // Runs before the dialog is built, so the dialog is created with the resolved device id.
        loadDeviceId();
        // The listener's groupId parameter shadows the field, which is why the saved group is read
        // through MainActivity.this.
        dialog = ConnectDialog.createConnectDialog(this, deviceId, new ConnectDialog.ConnectDialogListener() {
            @Override
            public void onConnect(String groupId) {
                dialog.dismiss();
                if (TextUtils.isEmpty(groupId)) {
                    Toast.makeText(MainActivity.this, "Invalid Group ID", Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(MainActivity.this.groupId) && MainActivity.this.groupId.equals(groupId)) {
                    Toast.makeText(MainActivity.this, "Already connected to this group", Toast.LENGTH_SHORT).show();
                } else {
                    connectToGroup(groupId);
                }
            }

            @Override
            public void onExit(String groupId) {
                dialog.dismiss();
                if (TextUtils.isEmpty(MainActivity.this.groupId)) {
                    finish();
                } else {
                    disconnectFromGroup(groupId);
                }
            }
        });
        checkPermissions();
        registerReceivers();
        handler = new Handler();
        // The slide timer fires on its own thread. It posts this runnable to the main-thread
        // handler, so showNextSlide touches views only on the UI thread.
        slideRunnable = () -> {
            Log.i("NEXT_SLIDE", "update task changeToNextSlide");
            showNextSlide();
        };
        setupDialogButton();
    }


    /**
     * A TimerTask cannot be scheduled a second time, so resetTimers builds a new one before each
     * schedule. The task runs on the Timer thread and polls with the committed groupId.
     */
    private void createUpdateTask() {
        updateTask = new TimerTask() {
            @Override
            public void run() {
                if (!downloading) {
                    Log.i(TAG, ">>>>>>>>>>>>>>>> UpdateDataTask schedule");
                    connectToGroup(groupId);
                } else {
                    Log.i(TAG, "UpdateDataTask still downloading");
                }
            }
        };
    }

    /**
     * Tries three sources in order: the id saved in preferences, then the Wi-Fi MAC address, then
     * the phone's device id. An empty MAC, or one equal to the fixed string checked below, falls
     * through to the phone's id, which requires READ_PHONE_STATE. Without that permission, the
     * permission is requested and deviceId keeps the MAC value.
     */
    @SuppressLint("HardwareIds")
    private void loadDeviceId() {
        if (!TextUtils.isEmpty(deviceId)) {
            return;
        }
        deviceId = WifiMacReader.getMacAddress(this);
        if (!TextUtils.isEmpty(deviceId) && !"02:00:00:00:00:00".equals(deviceId)) {
            return;
        }
        int hasReadPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (hasReadPhonePermission == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                deviceId = tm.getDeviceId();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
        }
    }

    /**
     * BannerListTask builds the slide list asynchronously, and its callback hands the list to
     * onSlidesLoaded.
     */
    private void loadSlides() {
        new BannerListTask(slides -> {
            onSlidesLoaded(slides);
            Log.d(TAG, "slides got = " + slideAdapter.getCount());
        }).execute();
    }

    /**
     * The first poll happens 60 s after scheduling, then every 60 s. updateTask must already
     * exist, which resetTimers ensures by calling createUpdateTask first.
     */
    private void startUpdateTimer() {
        updateTimer = new Timer();
        updateTimer.schedule(updateTask, 60000L, 60000L);
    }

    private void registerReceivers() {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        this.registerReceiver(this.batteryReceiver, batteryFilter);

        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        this.registerReceiver(this.downloadReceiver, downloadFilter);
    }

    /**
     * Every cleanup step shares one try block, so an exception in an early step skips the later
     * ones.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(batteryReceiver);
            unregisterReceiver(downloadReceiver);
            releaseMediaPlayer();
            cancelSlideTimer();
            slideAdapter.setVisibleSlider(-1);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }


        super.onDestroy();
    }

    /**
     * Polling and playback stop while the activity is hidden. onResume restarts both.
     */
    @Override
    protected void onPause() {
        cancelUpdateTimer();
        releaseMediaPlayer();
        super.onPause();
    }

    private void releaseMediaPlayer() {
        long st = System.currentTimeMillis();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Log.i("releaseMediaPlayer", " time = " + (System.currentTimeMillis() - st));
    }

    /**
     * Fields that are already null are skipped, so this can run repeatedly. Nulling them lets
     * resetTimers rebuild cleanly.
     */
    private void cancelUpdateTimer() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Cancels only the pending one-shot slide timer. A slide already posted to the handler still
     * runs.
     */
    private void cancelSlideTimer() {
        if (slideTask != null) {
            slideTask.cancel();
            slideTask = null;
        }
        if (slideTimer != null) {
            slideTimer.cancel();
            slideTimer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Both permission requests use code 0, so only the first entry of whichever request
        // returned is checked. The device id is looked up again, as the phone's id needs the
        // permission.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            deviceId = prefs.getString("prefs.device.id", null);
            loadDeviceId();
            // The dialog text is refreshed because the device id may have changed now that the
            // phone's id is readable.
            dialog.setMessage(ConnectDialog.deviceIdMessage(deviceId));
            initSlides();
        }
    }

    @Override
    protected void onResume() {
        // Rebuilds the 60-second poll that onPause cancelled.
        resetTimers();
        // onPause released the player, so the current slide's video starts again.
        if (!TextUtils.isEmpty(currentVideoPath)) {
            startVideo();
        }
        super.onResume();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // createMediaPlayer runs while surfaceReady is still false, so it returns without a
        // player. The player that plays is built by startVideo below, once the flag is set.
        createMediaPlayer();
        synchronized (MainActivity.this) {
            surfaceReady = true;
        }
        // A video that waited for the surface starts now.
        if (!TextUtils.isEmpty(currentVideoPath)) {
            startVideo();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        synchronized (MainActivity.this) {
            surfaceReady = false;
        }
    }


    /**
     * CountTask counts the slides already on disk. With at least one slide, they play and polling
     * starts. With none, the saved group and hash are removed, since putString with null removes
     * the key, and the dialog asks for a group.
     */
    private void initSlides() {
        new CountTask(counter -> {
            if (counter > 0) {
                loadSlides();
                infoText.setVisibility(View.GONE);
                resetTimers();
                Answers.getInstance().logCustom(new CustomEvent("calculationForStart")
                        .putCustomAttribute("deviceID", deviceId)
                        .putCustomAttribute("slide_count", counter));
                Log.d(TAG, "slides already created count = " + counter);
            } else {
                prefs.edit().putString("prefs.group.id", null).apply();
                groupId = "";
                prefs.edit().putString("prefs.updated.hash", null).apply();
                hash = "";
                dialog.show();
                infoText.setVisibility(View.VISIBLE);
                Answers.getInstance().logCustom(new CustomEvent("calculationForStart")
                        .putCustomAttribute("deviceID", deviceId)
                        .putCustomAttribute("slide_count", counter)
                        .putCustomAttribute("dialog_opened", "true"));
                Log.d(TAG, "download slides");
            }
        }).execute();
    }

    /**
     * Each tap starts an AliveCounter that holds one count for 3 s, so the dialog opens after
     * about five taps within three seconds. The check runs right after start, so the current tap's
     * own increment may not be counted yet.
     */
    private void setupDialogButton() {
        // setup dialog open
        View button = findViewById(R.id.btn_dialog_open);
        button.setOnClickListener(v -> {
                    Log.d(TAG, "click ");
                    new AliveCounter().start();
                    if (AliveCounter.aliveCount >= 5 && !dialog.isShowing()) {
                        dialog.show();
                    }
                }
        );
    }

    private void setupVideoView() {
        videosContainer = findViewById(R.id.videos_container);
        // setup video view
        videoSurface = findViewById(R.id.video_player);
        surfaceHolder = videoSurface.getHolder();
        surfaceHolder.addCallback(this);
    }

    /**
     * Both listeners set here drive playback. Completion either replays the same video or advances
     * the slide, and preparation starts playback and sizes the surface.
     */
    private void createMediaPlayer() {
        // With no surface, no player is created. startVideo then sees a null player and leaves
        // the video to surfaceCreated.
        if (!surfaceReady) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        synchronized (MainActivity.this) {
            while (!surfaceReady) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); // set interrupt flag
                    Log.e(TAG, e.getMessage());
                }
            }

            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(mp -> {
                // The video loops when it fits within the slide's duration or when there is only
                // one slide. In those cases the slide timer, not this listener, decides when to
                // move on.
                if (!videoLonger || slideAdapter.getCount() <= 1) {
                    startVideo();
                } else {
                    Log.i("NEXT_SLIDE", "createMediaPlayer changeToNextSlide");
                    showNextSlide();
                }
            });

            mediaPlayer.setOnPreparedListener(mp -> {
                // Sizing waits until preparation, because the video's width and height are known
                // only then.
                mediaPlayer.start();
                resizeVideo();
            });
        }
    }

    /**
     * With the image pager visible, the video height is 35% of the screen width and the width
     * keeps the aspect ratio. For example, a 1920-wide screen gives a height of 672, and a
     * 1280x720 video then gets a width of 672*1280/720 = 1194. Without images, the width takes the
     * screen height and the height is scaled. For example, a 1080 screen height and a 1280x720
     * video give 1080 by 607. All of this uses integer division.
     */
    private void resizeVideo() {
        if (mediaPlayer == null || videoSurface == null) {
            return;
        }

        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        int wid = ScreenUtils.getScreenWidth(this);
        int hei = ScreenUtils.getScreenHeight(this);

        if (slidePager.getVisibility() == View.VISIBLE) {
            int newHeight = (int) (wid * 0.35f);
            videoSurface.getLayoutParams().width = newHeight * videoWidth / videoHeight;
            videoSurface.getLayoutParams().height = newHeight;
        } else {
            videoSurface.getLayoutParams().width = hei;
            videoSurface.getLayoutParams().height = hei * videoHeight / videoWidth;
        }
        videoSurface.requestLayout();
    }

    private void setupSlidePager() {
        slidePager = findViewById(R.id.slide_pager);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        slidePager.setLayoutManager(layoutManager);
        // The snap helper makes the horizontal list stop on whole pages, so scrollToPosition shows
        // one slide at a time.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(slidePager);
        slideAdapter = new BannerAdapter();
        slidePager.setAdapter(slideAdapter);
    }


    /**
     * Cancel, recreate and schedule must stay in this order: a cancelled or already scheduled
     * TimerTask cannot be scheduled again.
     */
    private void resetTimers() {
        cancelUpdateTimer();
        createUpdateTask();
        startUpdateTimer();
    }

    /**
     * Each call throws away the current player and builds a new one, so the video starts again
     * from the beginning. prepareAsync returns at once, and playback begins in the prepared
     * listener.
     */
    private void startVideo() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        createMediaPlayer();

        // A slide without a video skips straight to the next slide. Without a surface there is
        // no player, and the slide's timer or surfaceCreated moves on.
        if (TextUtils.isEmpty(currentVideoPath)) {
            Log.i("NEXT_SLIDE", "startPlayer changeToNextSlide");
            showNextSlide();
            return;
        }
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.setDataSource(MainActivity.this, Uri.parse(currentVideoPath));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void showNextSlide() {
        // The event is logged even when the slide cannot advance.
        Answers.getInstance().logCustom(new CustomEvent("slide_change")
                .putCustomAttribute("slide_count", slideAdapter.getCount()));

        if (slideAdapter.getCount() <= 1) {
            return;
        }

        // The index wraps. With 3 slides, index 2 becomes 3, which exceeds 2, so it resets to 0.
        slideIndex++;
        if (slideIndex > slideAdapter.getCount() - 1) {
            slideIndex = 0;
        }
        slidePager.scrollToPosition(slideIndex);
        AdItem slide = slideAdapter.getItem(slideIndex);
        currentVideoPath = slide.getVideo();
        slideAdapter.setVisibleSlider(slideIndex);
        videosContainer.setVisibility(TextUtils.isEmpty(currentVideoPath) ? View.GONE : View.VISIBLE);
        // Hiding the pager for an image-less slide also switches resizeVideo to its full-screen
        // branch.
        slidePager.setVisibility(slide.getImages() == null || slide.getImages().isEmpty() ? View.GONE : View.VISIBLE);

        if (!TextUtils.isEmpty(currentVideoPath)) {
            // videoLonger is computed right after the player starts. The completion listener reads
            // it only when the video ends, and scheduleSlide below also reads it.
            startVideo();
            checkIfVideoLonger(slide);
        } else {
            // A slide without video clears videoLonger, so its timer always runs.
            releaseMediaPlayer();
            videoLonger = false;
        }
        scheduleSlide(slide);
        Log.d(TAG, "changeToNextSlide ");
    }

    private void scheduleSlide(AdItem slide) {
        // This is a one-shot timer per slide, and it replaces any running one. When the video is
        // longer, the running slide timer is cancelled, and the completion listener in
        // createMediaPlayer advances instead.
        if (!videoLonger) {
            cancelSlideTimer();
            Log.i(TAG, "slide Duration = " + slide.getDurationMillis());
            final long st = System.currentTimeMillis();
            // The task runs on the Timer thread, so it posts slideRunnable to the main handler
            // instead of calling showNextSlide directly.
            slideTask = new TimerTask() {
                @Override
                public void run() {
                    if (handler != null && slideRunnable != null) {
                        Log.w(TAG, " TIMER RUN p = " + slideIndex + "  time = " + (System.currentTimeMillis() - st));
                        handler.post(slideRunnable);
                    }
                }
            };
            slideTimer = new Timer();
            slideTimer.schedule(slideTask, slide.getDurationMillis());
        } else {
            cancelSlideTimer();
        }
    }

    /**
     * Replaces the adapter contents and starts again from index 0. A null or empty list leaves the
     * adapter empty and schedules nothing.
     */
    private void onSlidesLoaded(List<AdItem> slides) {
        slideAdapter.clearAll();
        slideAdapter.addItems(slides);
        slideIndex = 0;
        slidePager.scrollToPosition(slideIndex);

        if (slides != null && !slides.isEmpty()) {
            AdItem firstSlide = slides.get(0);
            // Must run before scheduleSlide, because the scheduling choice depends on videoLonger.
            checkIfVideoLonger(firstSlide);
            currentVideoPath = firstSlide.getVideo();
            if (!TextUtils.isEmpty(currentVideoPath)) {
                startVideo();
            } else {
                videosContainer.setVisibility(View.GONE);
            }
            slidePager.setVisibility(firstSlide.getImages() == null || firstSlide.getImages().isEmpty() ? View.GONE : View.VISIBLE);
            scheduleSlide(slides.get(0));
        }
    }

    /**
     * The response may be null or have no slides. The tracker decides what gets queued, and
     * downloading is set only if something is pending.
     */
    private void startDownload(AdResponse result) {
        downloadTracker.download(result);
        downloading = !downloadTracker.getPendingIds().isEmpty();
        infoText.setText("Downloading ... ");
    }

    /**
     * Reads the video's duration in milliseconds from the file's metadata and compares it with the
     * slide's duration. For example, a 45000 ms video on a 30000 ms slide gives true. A null slide
     * leaves the previous value unchanged, and any failure gives false, so the slide timer takes
     * over.
     */
    private void checkIfVideoLonger(AdItem selectedSlide) {
        if (selectedSlide == null) {
            return;
        }
        if (TextUtils.isEmpty(selectedSlide.getVideo())) {
            videoLonger = false;
            return;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(MainActivity.this, Uri.parse(new File(selectedSlide.getVideo()).getAbsolutePath()));
            long videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            videoLonger = videoDuration > selectedSlide.getDurationMillis();
            Log.i(TAG, " checkIfVideoLonger video duration = " + videoDuration + "   slide Duration = " + selectedSlide.getDurationMillis());
        } catch (Exception e) {
            videoLonger = false;
            Log.e(TAG, " checkIfVideoLonger exception = " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Can be called from the update timer's thread as well as the UI thread, so the status text
     * goes through runOnUiThread. The status text and toasts appear only while no slides are
     * loaded, so a playing screen is never interrupted.
     */
    private void connectToGroup(final String gid) {

        if (slideAdapter.getCount() == 0) {
            runOnUiThread(() -> infoText.setText("Connecting to Group : " + gid));
        }

        Log.i(TAG, "connectToGroup groupID = " + gid + " hash = " + hash);
        // The third argument is "1" here and "0" in disconnectFromGroup. The battery level and the
        // hash travel with every request.
        ApiClient.getInstance().getApiService().connectDevice(gid, deviceId, "1", String.valueOf(batteryLevel), "3.2.3", hash).enqueue(new Callback<AdResponse>() {
                    @Override
                    public void onFailure(Call<AdResponse> call, Throwable t) {
                        Log.i(TAG, "onFailure " + t.getMessage());

                        // Failures are logged as network errors or as server-side errors,
                        // depending on whether a network is available when the failure arrives.
                        if (NetworkUtils.isNetworkAvailable(MainActivity.this)) {
                            Answers.getInstance().logCustom(new CustomEvent("connectToGroup")
                                    .putCustomAttribute("deviceID", deviceId)
                                    .putCustomAttribute("connection", t.getMessage())
                                    .putCustomAttribute("group_id", gid));
                            if (slideAdapter.getCount() == 0) {
                                runOnUiThread(() -> infoText.setText("Connection fail error -> \n " + t.getMessage()));

                                Toast.makeText(MainActivity.this, "Something went wrong \n " + t.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("connectToGroup")
                                    .putCustomAttribute("deviceID", deviceId)
                                    .putCustomAttribute("connection", "no_network")
                                    .putCustomAttribute("group_id", gid));
                            if (slideAdapter.getCount() == 0) {
                                runOnUiThread(() -> infoText.setText("Connection fail no network"));

                                Toast.makeText(MainActivity.this, "No Network Connection", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onResponse(Call<AdResponse> call, Response<AdResponse> response) {
                        if (!downloading) {
                            updateChecker.checkForUpdate(gid);
                        }

                        // isSuccessful covers only 2xx codes. 304 and every other non-2xx code but
                        // 404 are logged here and return, leaving the current slides playing. 404
                        // goes on to "Group not found" below.
                        if (!response.isSuccessful() && response.code() != 404) {
                            Log.i(TAG, "connection fail -> response code : " + response.code());
                            Answers.getInstance().logCustom(new CustomEvent("connectToGroup")
                                    .putCustomAttribute("deviceID", deviceId)
                                    .putCustomAttribute("connection", response.code() == 304 ? " not_modified " : "fail")
                                    .putCustomAttribute("group_id", gid));
                            return;
                        }

                        Log.i(TAG, "connection successful");

                        // Only 200 queues downloads. Other 2xx codes, such as 204, pass the check
                        // above but match neither branch, so they do nothing. The download is
                        // started even when the body is null or the group has no slides.
                        if (response.code() == 200) {
                            pendingGroupId = gid;
                            AdResponse apiResponse = response.body();
                            if (apiResponse != null) {
                                if (apiResponse.slides != null && !apiResponse.slides.isEmpty()) {
                                    // Like the group id, the hash is saved only once every file
                                    // has downloaded, in the download receiver.
                                    hash = apiResponse.timeHash;
                                    Log.i(TAG, "onResponse updateHash = " + hash);
                                    Answers.getInstance().logCustom(new CustomEvent("connectToGroup")
                                            .putCustomAttribute("deviceID", deviceId)
                                            .putCustomAttribute("connection", "success")
                                            .putCustomAttribute("group_id", gid));
                                    if (slideAdapter.getCount() == 0) {
                                        runOnUiThread(() -> infoText.setText("Connection successful "));
                                    }
                                } else {
                                    Toast.makeText(MainActivity.this, "Group is empty", Toast.LENGTH_SHORT).show();
                                }
                            }

                            startDownload(apiResponse);
                        } else if (response.code() == 404) {
                            Answers.getInstance().logCustom(new CustomEvent("connectToGroup")
                                    .putCustomAttribute("deviceID", deviceId)
                                    .putCustomAttribute("connection", "group_not_found")
                                    .putCustomAttribute("group_id", gid));
                            if (slideAdapter.getCount() == 0) {
                                Toast.makeText(MainActivity.this, "Group not found", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

        );
    }

    /**
     * Only the committed group can be left. The disconnect request is sent without waiting for its
     * reply, and the activity finishes right away. A non-matching, non-empty id shows a toast, and
     * an empty id does nothing.
     */
    private void disconnectFromGroup(final String gid) {
        if (groupId.equals(gid)) {

            if (NetworkUtils.isNetworkAvailable(MainActivity.this)) {
                ApiClient.getInstance().getApiService().connectDevice(gid, deviceId, "0", String.valueOf(batteryLevel), "3.2.3", hash).enqueue(new Callback<AdResponse>() {
                            @Override
                            public void onFailure(Call<AdResponse> call, Throwable t) {
                                Log.i(TAG, "Disconnection fail : error -> " + t.getMessage());
                            }

                            @Override
                            public void onResponse(Call<AdResponse> call, Response<AdResponse> response) {
                                if (response.isSuccessful()) {
                                    Log.i(TAG, "Disconnection successful : GROUP_ID -> " + groupId);
                                }
                            }
                        }
                );
            }

            finish();
        } else if (!TextUtils.isEmpty(gid)) {
            Toast.makeText(MainActivity.this, "Invalid Group ID", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * aliveCount is static and shared by every instance. Each thread adds one, sleeps 3 s and then
     * subtracts one, so the value follows the number of taps in roughly the last three seconds.
     */
    static class AliveCounter extends Thread {
        static volatile int aliveCount;

        @Override
        public void run() {
            aliveCount++;
            Log.d(TAG, "sIsAlive ++ = " + aliveCount);
            try {
                sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.e(TAG, e.getMessage());
            }
            // The guard keeps the count from going below zero.
            if (aliveCount > 0) {
                aliveCount--;
                Log.d(TAG, "sIsAlive -- = " + aliveCount);
            }
            super.run();
        }
    }
}
