/*
 * Keeps the running Application reachable through a static field and initializes Fresco once, as
 * the process starts.
 */
package com.solravo.ad;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public class AdApplication extends Application {

    public static AdApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fresco.initialize(this);
    }
}
