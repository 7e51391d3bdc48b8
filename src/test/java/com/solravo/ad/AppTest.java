/*
 * Base for the Robolectric app tests: a fresh external storage per test, a temporary folder
 * holding the served JSON and four small media files, and helpers that launch MainActivity, seed
 * CacheManager, read preferences, drive the connect dialog and wait for toasts. A test serves
 * content, launches, then works the dialog or downloads; the @After method ends the activity and
 * the server so neither outlives the test.
 */
package com.solravo.ad;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.solravo.ad.banners.MainActivity;
import com.solravo.ad.banners.R;
import com.solravo.ad.model.AdItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import adserver.AdServer;
import vendor.support.files.cache.core.CacheManager;

import static org.junit.Assert.assertTrue;

/**
 * What the tests share: the device, the ad server's stand-in with content of the test's own, the
 * user's taps and the app's saved state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * JUnit creates and deletes this folder around each test, so served files do not carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected final Device device = new Device();
    protected AdServer server;
    protected ActivityController<MainActivity> controller;

    /** Writes the server's content and its files a.png, b.png, c.png and v.mp4; starts the server once. */
    protected void serve(String content) throws Exception {
        // Single quotes become double quotes, so tests write JSON in Java strings without escapes.
        Files.write(new File(folder.getRoot(), "content.json").toPath(), content.replace('\'', '"').getBytes());
        for (String name : new String[]{"a.png", "b.png", "c.png", "v.mp4"}) {
            Files.write(new File(folder.getRoot(), name).toPath(), name.getBytes());
        }
        // Later calls only rewrite the files, so a second serve changes what the running server
        // returns, as the poll test relies on.
        if (server == null) {
            server = new AdServer(new File(folder.getRoot(), "content.json"), "api.example");
            server.start();
        }
    }

    @Before
    public void prepareStorage() throws Exception {
        Device.prepareStorage();
    }

    @After
    public void stopServer() {
        // the app's timers stop with its screen, so none runs into the next test
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    protected MainActivity launch() {
        controller = device.launch(new Intent());
        // idle(0) runs what the launch posted to the main looper without moving its clock.
        device.idle(0);
        return controller.get();
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("banners_prefs", Context.MODE_PRIVATE);
    }

    protected static AdItem slide(String name, String video, String images, String durations) {
        AdItem item = new AdItem();
        item.setName(name);
        item.setVideo(video);
        // An empty images string gives an empty list, as splitting it would give one empty entry;
        // durations have no such case, e.g. "1,2" gives [1, 2].
        item.setImages(images.isEmpty() ? Arrays.asList() : Arrays.asList(images.split(",")));
        item.setDurationStrings(Arrays.asList(durations.split(",")));
        return item;
    }

    protected static void store(AdItem... slides) throws Exception {
        for (int i = 0; i < slides.length; i++) {
            // Keys match the slide_%04d form only up to index 9, e.g. index 3 gives slide_0003.
            CacheManager.getInstance().put("slide_000" + i, slides[i]);
        }
    }

    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest, so only a showing one is returned.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the hidden button until the connect dialog opens. */
    protected Dialog openDialog() throws Exception {
        for (int i = 0; i < 10 && dialog() == null; i++) {
            controller.get().findViewById(R.id.btn_dialog_open).performClick();
            Thread.sleep(30);
            device.idle(0);
        }
        return dialog();
    }

    protected void answer(String groupId, int button) throws Exception {
        assertTrue(device.await(() -> dialog() != null, 5000));
        Device.answer(dialog(), groupId, button);
        device.idle(0);
    }

    protected TextView info() {
        return controller.get().findViewById(R.id.info_text);
    }

    protected boolean awaitToast(String text) throws Exception {
        // Only the latest toast is compared, so a matching toast followed by another does not
        // count.
        return device.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    protected boolean visible(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }
}
