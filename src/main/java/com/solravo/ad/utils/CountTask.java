/*
 * Counts CacheManager keys on a background thread and reports the number on the main thread. Every
 * key counts, whether or not its entry would read back as an AdItem.
 */
package com.solravo.ad.utils;

import android.os.AsyncTask;

import vendor.support.files.cache.core.CacheManager;

/**
 * Counts the slides stored in CacheManager, off the main thread.
 */
public class CountTask extends AsyncTask<Void, Void, Integer> {

    public interface CountListener {
        void onCounted(int counter);
    }

    private final CountListener listener;

    public CountTask(CountListener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        return CacheManager.getInstance().keys().size();
    }

    @Override
    protected void onPostExecute(Integer counter) {
        listener.onCounted(counter);
    }
}
