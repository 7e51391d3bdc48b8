/*
 * Turns a server reply into AdItems whose file fields point at download destinations, queueing one
 * DownloadManager request per image and video and keeping each request id in pendingIds.
 * Completion ids passed to onDownloadComplete drain that set, and whenFinished writes the slides
 * to CacheManager before running its callback. setFolder changes the target folder for later
 * calls; download replaces the slide list but leaves pendingIds as it is.
 */
package com.solravo.ad.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.solravo.ad.model.AdItem;
import com.solravo.ad.model.AdResponse;
import com.solravo.ad.model.AdSlide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import vendor.support.files.cache.core.CacheManager;

/**
 * Downloads every file of a reply's slides into the current folder on the system DownloadManager,
 * and keeps the reply's slides with the files' local paths until they are stored.
 */
public class DownloadTracker {

    private static final String TAG = DownloadTracker.class.getSimpleName();

    /**
     * Both are built once at class load, e.g. Buho becomes the external storage path followed by
     * /Download/Buho.
     */
    public static final String FOLDER_DOWNLOAD_DIR = folderPath("Buho");
    public static final String RESERVE_DIR = folderPath("BuhoReserve");

    private final Context context;
    private String folder;
    private final Set<Long> pendingIds = new HashSet<>();
    private List<AdItem> slides = new ArrayList<>();

    public DownloadTracker(Context context, String folder) {
        this.context = context;
        this.folder = folder;
    }

    private static String folderPath(String folder) {
        return Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + folder;
    }

    /**
     * Images get paths relative to /sdcard, as ImagePagerAdapter expects, and the video its full
     * path.
     */
    public void download(AdResponse response) {
        // Reset first, so a null reply or slide list leaves an empty list rather than the previous
        // reply's slides.
        slides = new ArrayList<>();
        if (response == null || response.slides == null) {
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        for (AdSlide slide : response.slides) {
            AdItem item = new AdItem();
            item.setName(slide.name);
            List<String> images = new ArrayList<>();
            if (slide.images != null) {
                for (String url : slide.images) {
                    // e.g. folder Buho and a URL ending in a.png give /Download/Buho/a.png.
                    images.add("/" + Environment.DIRECTORY_DOWNLOADS + "/" + folder + "/" + enqueue(downloadManager, url));
                }
            }
            item.setImages(images);
            if (!TextUtils.isEmpty(slide.video)) {
                // A null or empty video leaves the item's video unset.
                item.setVideo(folderPath(folder) + "/" + enqueue(downloadManager, slide.video));
            }
            List<String> durations = new ArrayList<>();
            if (slide.durations != null) {
                for (Integer duration : slide.durations) {
                    durations.add(String.valueOf(duration));
                }
            }
            item.setDurationStrings(durations);
            slides.add(item);
        }
    }

    // returns the file's name in the folder
    private String enqueue(DownloadManager downloadManager, String url) {
        Uri uri = Uri.parse(url);
        // The last path segment names the file, so two URLs ending in the same segment target one
        // destination.
        String name = uri.getLastPathSegment();
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, folder + "/" + name);
        pendingIds.add(downloadManager.enqueue(request));
        return name;
    }

    public void onDownloadComplete(long id) {
        pendingIds.remove(id);
    }

    public Set<Long> getPendingIds() {
        return pendingIds;
    }

    public List<AdItem> getSlides() {
        return slides;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * Stores the slides in CacheManager, in their order, and then runs the callback.
     */
    public void whenFinished(Runnable callback) {
        CacheManager cache = CacheManager.getInstance();
        try {
            for (int i = 0; i < slides.size(); i++) {
                // e.g. index 7 gives slide_0007; the padding keeps string order equal to slide
                // order up to index 9999.
                cache.put(String.format(Locale.US, "slide_%04d", i), slides.get(i));
            }
        } catch (IOException e) {
            // An IOException ends the loop at that slide, earlier ones stay stored, and the
            // callback still runs.
            Log.e(TAG, "slides not stored: " + e.getMessage());
        }
        callback.run();
    }
}
