/*
 * Runs the server and the app side by side for a set wall-clock time and prints a transcript. In
 * each 100 ms round it sleeps, lets the device idle, completes downloads, follows relaunches and
 * reports new toasts. It also prints the screen when its text changes and answers the connect
 * dialog once. screen turns the activity's visible state into one line, so comparing two strings
 * is enough to notice any change on screen.
 */
package com.solravo.ad;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solravo.ad.banners.MainActivity;
import com.solravo.ad.banners.R;
import com.solravo.ad.banners.adapter.BannerAdapter;
import com.solravo.ad.banners.view.CustomViewPager;
import com.solravo.ad.model.AdItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import adserver.AdServer;

/**
 * Starts the ad server's stand-in and the app in Robolectric, and keeps both running in real time,
 * printing what the screen shows as it changes. The README tells how; its settings:
 * -Dcontent=the server's content file, -Dgroup=the group id typed into the connect dialog,
 * -Dseconds=how long it runs, -Dvideo.ms=the length of every video.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String group = System.getProperty("group", "");
        Device.videoMillis = Integer.getInteger("video.ms", Device.videoMillis);
        // The content path is made absolute because the server resolves file names against its
        // parent folder, which a bare name such as content.json would lack.
        AdServer server = new AdServer(new File(System.getProperty("content", "example/content.json")).getAbsoluteFile(), "api.example");
        server.start();
        Device.prepareStorage();
        Device device = new Device();
        ActivityController<MainActivity> controller = device.launch(new Intent());
        // With the default of 120 s, the loop stops 120000 ms after this point unless the app
        // closes first.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 120L) * 1000;
        String shown = "";
        Toast toast = null;
        boolean typed = group.isEmpty();
        while (System.currentTimeMillis() < end) {
            // Sleeping 100 ms and idling 100 ms in each round keeps the device's clock roughly in
            // step with the server's real threads.
            Thread.sleep(100);
            device.idle(100);
            if (device.runDownloads(Integer.MAX_VALUE) > 0) {
                System.out.println("device: downloads done");
            }
            // A non-null controller replaces the old one. Only when there is none and the activity
            // is finishing does the run end.
            ActivityController<MainActivity> next = device.relaunch(controller);
            if (next != null) {
                System.out.println("device: app relaunched");
                controller = next;
            } else if (controller.get().isFinishing()) {
                System.out.println("device: app closed");
                break;
            }
            // Toasts are compared by identity, so a repeated text still counts as a new toast.
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            String screen = screen(controller.get(), device);
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // typed starts true for an empty group, so nothing is ever typed then; otherwise only
            // the first dialog that shows is answered.
            if (!typed && dialog != null && dialog.isShowing()) {
                System.out.println("user: types " + group + " and presses Connect");
                Device.answer(dialog, group, DialogInterface.BUTTON_POSITIVE);
                typed = true;
            }
        }
        server.stop();
    }

    private static String screen(MainActivity activity, Device device) {
        StringBuilder screen = new StringBuilder("screen:");
        TextView info = activity.findViewById(R.id.info_text);
        if (info.getVisibility() == View.VISIBLE) {
            screen.append(" info \"").append(info.getText()).append('"');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append(" dialog \"").append(((TextView) dialog.findViewById(android.R.id.message)).getText()).append('"');
        }
        RecyclerView pager = activity.findViewById(R.id.slide_pager);
        int position = ((LinearLayoutManager) pager.getLayoutManager()).findFirstVisibleItemPosition();
        // position is -1 while no slide is laid out; otherwise it is printed counting from 1, as
        // in slide 1/2 "one".
        if (position >= 0) {
            AdItem slide = ((BannerAdapter) pager.getAdapter()).getItem(position);
            screen.append(" slide ").append(position + 1).append('/').append(pager.getAdapter().getItemCount())
                    .append(" \"").append(slide.getName()).append('"');
            View item = pager.getLayoutManager().findViewByPosition(position);
            // The image part needs a laid-out item and a slide with images, and the image pager's
            // current page indexes the slide's image list.
            if (pager.getVisibility() == View.VISIBLE && item != null && !slide.getImages().isEmpty()) {
                int page = ((CustomViewPager) item.findViewById(R.id.image_pager)).getCurrentItem();
                screen.append(" image ").append(slide.getImages().get(page));
            }
        }
        if (activity.findViewById(R.id.videos_container).getVisibility() == View.VISIBLE && device.player != null) {
            screen.append(" video ").append(device.player.getSourceUri()).append(' ').append(device.player.getState());
        }
        return screen.toString();
    }
}
