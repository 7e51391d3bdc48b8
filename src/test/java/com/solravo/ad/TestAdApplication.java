/*
 * onCreate puts SoLoader in test mode and shuts Fresco down before AdApplication's own start-up
 * runs, so that start-up always begins from a shut-down Fresco.
 */
package com.solravo.ad;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;

/**
 * The device's part under Robolectric, which picks this class up in place of AdApplication:
 * Robolectric has no native library folder for SoLoader, and Fresco keeps its static state
 * between the tests of one sandbox.
 */
public class TestAdApplication extends AdApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        Fresco.shutDown();
        super.onCreate();
    }
}
