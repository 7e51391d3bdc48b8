/*
 * Runs the connect flow end to end against served JSON: connecting downloads and plays a group's
 * slides and restarts the app, mistakes show their messages, the minute poll downloads only
 * changed content, an apk entry is installed, and Exit closes or disconnects. Downloads complete
 * only when a test calls device.runDownloads, so each test can check the state between queueing
 * and completion.
 */
package com.solravo.ad;

import android.content.Context;
import android.net.ConnectivityManager;

import com.solravo.ad.banners.adapter.BannerAdapter;
import com.solravo.ad.utils.DownloadTracker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.TimerTask;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends AppTest {

    /**
     * Group lobby has two slides with three files, a.png, b.png and v.mp4, hence the three pending
     * downloads in connectLobby; group empty has none. The closing brace is left off so a test can
     * append an apk entry.
     */
    private static final String LOBBY = "{'groups': {'lobby': [{'name': 'one', 'image': ['a.png'], 'duration': [1]},"
            + " {'name': 'two', 'image': ['b.png'], 'video': 'v.mp4', 'duration': [2]}], 'empty': []}";

    private BannerAdapter slides() {
        return (BannerAdapter) ((android.support.v7.widget.RecyclerView) controller.get()
                .findViewById(com.solravo.ad.banners.R.id.slide_pager)).getAdapter();
    }

    private boolean logged(String text) {
        // Searches every message logged in the test so far, so a line logged before the call also
        // matches.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    /** The minute poll, as the Timer runs it. */
    private void poll() {
        ((TimerTask) ReflectionHelpers.getField(controller.get(), "updateTask")).run();
    }

    /** Connects to lobby from the first start's dialog and runs its downloads. */
    private void connectLobby(String content) throws Exception {
        serve(content);
        launch();
        answer("lobby", BUTTON_POSITIVE);
        assertTrue(device.await(() -> device.pendingDownloads() == 3, 5000));
    }

    @Test
    public void connectDownloadsPlaysSwitchesFolderAndRelaunches() throws Exception {
        File stale = new File(DownloadTracker.RESERVE_DIR, "old.png");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        connectLobby(LOBBY + "}");
        assertEquals("Downloading ... ", info().getText().toString());

        // With one of three files done, the info line counts the rest, and neither the group id
        // nor the content hash is saved until the last file lands.
        device.runDownloads(1);
        assertEquals("Downloading files 2", info().getText().toString());
        assertNull(prefs().getString("prefs.group.id", null));
        assertNull(prefs().getString("prefs.updated.hash", null));
        device.runDownloads(2);
        assertFalse(prefs().getString("prefs.updated.hash", "").isEmpty());

        // Images are stored relative to the external root and the video absolute, both in Buho,
        // while BuhoReserve is saved as the folder for the next download.
        assertEquals(2, slides().getCount());
        assertTrue(new File(DownloadTracker.FOLDER_DOWNLOAD_DIR, "v.mp4").isFile());
        assertEquals(DownloadTracker.FOLDER_DOWNLOAD_DIR + "/v.mp4", slides().getItem(1).getVideo());
        assertEquals("/Download/Buho/a.png", slides().getItem(0).getImages().get(0));
        assertFalse(stale.exists());
        assertEquals("BuhoReserve", prefs().getString("prefs.current_folder", null));
        assertEquals("lobby", prefs().getString("prefs.group.id", null));

        // relaunch gives null unless the activity finished with an alarm set, so this also checks
        // that the connect ended in a restart.
        controller = device.relaunch(controller);
        device.idle(0);
        assertTrue(device.await(() -> slides().getCount() == 2, 5000));
        assertEquals("two", slides().getItem(1).getName());
        assertNull(dialog());
    }

    @Test
    public void connectMistakesShowTheirMessages() throws Exception {
        serve(LOBBY + "}");
        launch();
        // Each mistake goes through the dialog reopened by the hidden button: empty id, unknown
        // group, group without slides, server down, then no active network.
        answer("", BUTTON_POSITIVE);
        assertTrue(awaitToast("Invalid Group ID"));

        openDialog();
        answer("nowhere", BUTTON_POSITIVE);
        assertTrue(awaitToast("Group not found"));

        openDialog();
        answer("empty", BUTTON_POSITIVE);
        assertTrue(awaitToast("Group is empty"));

        server.stop();
        server = null;
        openDialog();
        answer("lobby", BUTTON_POSITIVE);
        assertTrue(device.await(() -> info().getText().toString().startsWith("Connection fail error -> "), 5000));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openDialog();
        answer("lobby", BUTTON_POSITIVE);
        assertTrue(awaitToast("No Network Connection"));
    }

    @Test
    public void theMinutePollKeepsSameContentAndDownloadsNewContent() throws Exception {
        connectLobby(LOBBY + "}");
        device.runDownloads(3);
        controller = device.relaunch(controller);

        poll();
        // Unchanged content gets a 304, which queues nothing and keeps both slides.
        assertTrue(device.await(() -> logged("response code : 304"), 5000));
        assertEquals(0, device.pendingDownloads());
        assertEquals(2, slides().getCount());

        serve("{'groups': {'lobby': [{'name': 'three', 'image': ['c.png', 'a.png'], 'duration': [1, 1]}]}}");
        poll();
        // The new content's two images are queued; a poll while one is pending is logged as still
        // downloading.
        assertTrue(device.await(() -> device.pendingDownloads() == 2, 5000));
        device.runDownloads(1);
        poll();
        assertTrue(logged("UpdateDataTask still downloading"));
        device.runDownloads(1);
        assertEquals(1, slides().getCount());
        assertEquals("three", slides().getItem(0).getName());
        // These files went to BuhoReserve, the folder the first connect switched to.
        assertEquals("/Download/BuhoReserve/c.png", slides().getItem(0).getImages().get(0));
    }

    @Test
    public void aNewApkIsDownloadedInstalledAndTheAppRestarted() throws Exception {
        connectLobby(LOBBY + ", 'apk': {'file': 'b.png', 'hash': 'v324'}}");
        assertTrue(device.await(() -> device.pendingDownloads() == 4, 5000));
        device.runDownloads(4);
        assertEquals("v324", prefs().getString("prefs.apk.hash", null));
        assertTrue(controller.get().isFinishing());

        // the installed version is not fetched again
        controller = device.relaunch(controller);
        poll();
        // The saved hash goes with the next check, whose logged reply says no update, so nothing
        // is queued.
        assertTrue(device.await(() -> logged("updated : false"), 5000));
        assertEquals(0, device.pendingDownloads());
    }

    @Test
    public void exitClosesOrReportsTheDisconnect() throws Exception {
        launch();
        answer("", BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());

        serve(LOBBY + "}");
        store(slide("one", null, "/Download/Buho/a.png", "5"));
        // A stored slide and a saved group id make this start a connected one.
        prefs().edit().putString("prefs.group.id", "lobby").apply();
        launch();
        // no dialog at this start: the stored slides play
        assertNull(dialog());
        openDialog();
        answer("lobby", BUTTON_POSITIVE);
        assertTrue(awaitToast("Already connected to this group"));
        openDialog();
        // Exit with another id is refused as invalid and keeps the app open, while Exit with the
        // saved id finishes it and the server logs the disconnect.
        answer("other", BUTTON_NEGATIVE);
        assertTrue(awaitToast("Invalid Group ID"));
        assertFalse(controller.get().isFinishing());
        openDialog();
        answer("lobby", BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());
        assertTrue(device.await(() -> logged("Disconnection successful : GROUP_ID -> lobby"), 5000));
    }
}
