/*
 * Reads every CacheManager entry as an AdItem on a background thread, records each item's key on
 * it, and hands the list to the listener on the main thread. An empty cache gives an empty list,
 * never null.
 */
package com.solravo.ad.utils;

import android.os.AsyncTask;

import com.solravo.ad.model.AdItem;

import java.util.ArrayList;
import java.util.List;

import vendor.support.files.cache.core.CacheManager;

/**
 * Loads the slides stored in CacheManager, in the order they were stored, off the main thread.
 */
public class BannerListTask extends AsyncTask<Void, Void, List<AdItem>> {

    public interface BannerListListener {
        void onLoaded(List<AdItem> slides);
    }

    private final BannerListListener listener;

    public BannerListTask(BannerListListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<AdItem> doInBackground(Void... voids) {
        CacheManager cache = CacheManager.getInstance();
        List<AdItem> slides = new ArrayList<>();
        for (String key : cache.keys()) {
            AdItem item = cache.get(key, AdItem.class);
            // A null read is skipped, so the list can be shorter than the key count CountTask
            // reports.
            if (item != null) {
                item.setCacheKey(key);
                slides.add(item);
            }
        }
        return slides;
    }

    @Override
    protected void onPostExecute(List<AdItem> slides) {
        listener.onLoaded(slides);
    }
}
