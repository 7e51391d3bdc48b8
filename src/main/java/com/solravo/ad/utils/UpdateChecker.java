/*
 * Sends the group id and the last installed APK hash to the server and, when the reply requires an
 * update, replaces any earlier update.apk in Downloads by queueing a new download. getDownloadId
 * exposes the queued id for matching completions, and installUpdate runs pm install through
 * RootShell and saves the new hash so later checks send it.
 */
package com.solravo.ad.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.solravo.ad.api.ApiClient;
import com.solravo.ad.model.UpdateInfo;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the server whether the app needs an update, downloads the new APK and installs it.
 */
public class UpdateChecker {

    private static final String TAG = UpdateChecker.class.getSimpleName();
    private static final String PREFS_APK_HASH = "prefs.apk.hash";
    private static final String APK_NAME = "update.apk";

    private final Context context;
    private final SharedPreferences prefs;
    // no download has this id
    private long downloadId = Long.MIN_VALUE;
    private String newHash;

    public UpdateChecker(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    public void checkForUpdate(String groupId) {
        // Until installUpdate has saved a hash, the empty default is sent.
        ApiClient.getInstance().getApiService().checkForUpdate(groupId, prefs.getString(PREFS_APK_HASH, "")).enqueue(new Callback<UpdateInfo>() {
            @Override
            public void onResponse(Call<UpdateInfo> call, Response<UpdateInfo> response) {
                UpdateInfo info = response.body();
                // Logged before the checks, so failed replies are logged too, with a null body.
                Log.i(TAG, "update " + info);
                if (response.isSuccessful() && info != null && info.isUpdateRequired()) {
                    downloadUpdate(info);
                }
            }

            @Override
            public void onFailure(Call<UpdateInfo> call, Throwable t) {
                Log.i(TAG, "update check failed " + t.getMessage());
            }
        });
    }

    private void downloadUpdate(UpdateInfo info) {
        // Held only in memory until installUpdate saves it.
        newHash = info.getHash();
        // Deleting first keeps the destination name free for the new download.
        apkFile().delete();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(info.getUrl()))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, APK_NAME));
    }

    private File apkFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
    }

    public long getDownloadId() {
        return downloadId;
    }

    /**
     * Installs the downloaded APK and saves its hash, so the same update is not fetched again.
     */
    public void installUpdate(Context context) {
        // execute returns nothing, so the hash is saved whatever the install's exit status.
        RootShell.execute("pm install -r " + apkFile().getPath());
        prefs.edit().putString(PREFS_APK_HASH, newHash).apply();
    }
}
