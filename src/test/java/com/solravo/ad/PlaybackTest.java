/*
 * Checks slide playback in the launched app by reading the screen: the first visible position of
 * the slide RecyclerView, the image pager inside a slide, and the shadow media player. The helpers
 * look the views up on the current activity at every call. Each test stores its slides and
 * launches the app. It then waits with device.await, which reports whether its condition came true
 * in time, or advances with device.idle.
 */
package com.solravo.ad;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.solravo.ad.banners.BannerSlider;
import com.solravo.ad.banners.ImageLoader;
import com.solravo.ad.banners.R;
import com.solravo.ad.banners.adapter.BannerAdapter;
import com.solravo.ad.banners.view.CustomViewPager;
import com.solravo.ad.utils.DownloadTracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlaybackTest extends AppTest {

    /**
     * This path is registered with the retriever's duration metadata and compared with the
     * player's source URI, so both uses need this exact string.
     */
    private static final String VIDEO = DownloadTracker.FOLDER_DOWNLOAD_DIR + "/v.mp4";

    private RecyclerView pager() {
        return controller.get().findViewById(R.id.slide_pager);
    }

    private int position() {
        return ((LinearLayoutManager) pager().getLayoutManager()).findFirstVisibleItemPosition();
    }

    private CustomViewPager images(int position) {
        // findViewByPosition gives null for a slide that is not laid out, so use this only on the
        // visible one.
        return pager().getLayoutManager().findViewByPosition(position).findViewById(R.id.image_pager);
    }

    @Test
    public void storedSlidesPlayAtOnceWithoutTheServer() throws Exception {
        store(slide("one", null, "/Download/Buho/a.png", "5"), slide("two", null, "/Download/Buho/b.png", "5"));
        launch();
        assertTrue(device.await(() -> position() == 0, 5000));
        BannerAdapter adapter = (BannerAdapter) pager().getAdapter();
        assertEquals("one", adapter.getItem(0).getName());
        assertEquals("two", adapter.getItem(1).getName());
        assertFalse(visible(R.id.info_text));
        assertNull(dialog());
        // No connectToGroup line in MainActivity's log means the stored slides played without any
        // call to the server.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().noneMatch(log -> log.msg.startsWith("connectToGroup")));
    }

    @Test
    public void slidesFollowTheirDurationsWrapAndALongerVideoAdvancesAtItsEnd() throws Exception {
        // Slide two lasts 1 s but its video runs 3000 ms, and the shadow player and the retriever
        // are given the same length.
        Device.videoMillis = 3000;
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, METADATA_KEY_DURATION, "3000");
        store(slide("one", null, "/Download/Buho/a.png", "1"), slide("two", VIDEO, "/Download/Buho/b.png", "1"));
        launch();
        assertTrue(device.await(() -> position() == 0, 5000));
        assertFalse(visible(R.id.videos_container));

        assertTrue(device.await(() -> position() == 1, 2500));
        assertTrue(visible(R.id.videos_container));
        assertEquals(VIDEO, device.player.getSourceUri().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, device.player.getState());
        // the slide's second has passed, but its video goes on
        device.await(() -> false, 1500);
        assertEquals(1, position());

        // Slide two began at most 2.5 s in, and 1.5 s more have passed. This idle runs out the
        // rest of the video, and then the two slides wrap to position 0, which has no video.
        device.idle(3000);
        assertTrue(device.await(() -> position() == 0, 1000));
        assertFalse(visible(R.id.videos_container));
    }

    @Test
    public void aVideoPlaysAgainAfterAPauseAndWhenItsSurfaceReturns() throws Exception {
        Device.videoMillis = 1500;
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, METADATA_KEY_DURATION, "1500");
        store(slide("one", VIDEO, "/Download/Buho/a.png", "1"), slide("two", VIDEO, "/Download/Buho/b.png", "1"));
        launch();
        assertTrue(device.await(() -> device.player != null && device.player.getState() == ShadowMediaPlayer.State.STARTED, 5000));
        controller.pause().resume();
        assertTrue(device.await(() -> position() == 1, 2500));

        // in the background the next video waits for its surface
        Device.surface(controller.get(), false);
        // With no surface, slide 0 comes up but device.player is in END rather than started. Once
        // the surface is back, it must reach STARTED within 1 s.
        assertTrue(device.await(() -> position() == 0, 2500));
        assertEquals(ShadowMediaPlayer.State.END, device.player.getState());
        Device.surface(controller.get(), true);
        assertTrue(device.await(() -> device.player.getState() == ShadowMediaPlayer.State.STARTED, 1000));
    }

    @Test
    public void aSingleSlideStaysAndItsVideoLoops() throws Exception {
        // The 500 ms video ends before the 1 s slide does. After 600 ms a different player object
        // is STARTED, so the single slide stays and its video plays again through a new player.
        Device.videoMillis = 500;
        store(slide("one", VIDEO, "", "1"));
        launch();
        assertTrue(device.await(() -> device.player != null, 5000));
        ShadowMediaPlayer first = device.player;
        device.idle(600);
        assertNotSame(first, device.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, device.player.getState());
    }

    @Test
    public void imagesPageByTheirOwnDurationsOnTheVisibleSlideAndAllStopsAtDestroy() throws Exception {
        // Slide one pages two images with durations 1 and 2, so it lasts 3 s in all, and slide two
        // has one image.
        store(slide("one", null, "/Download/Buho/a.png,/Download/Buho/b.png", "1,2"), slide("two", null, "/Download/Buho/c.png", "1"));
        launch();
        assertTrue(device.await(() -> position() == 0, 5000));
        assertEquals(0, images(0).getCurrentItem());
        assertTrue(device.await(() -> images(0).getCurrentItem() == 1, 1500));
        // the second image stays its 2 s, then the slide's 3 s are over
        device.await(() -> false, 1000);
        assertEquals(1, images(0).getCurrentItem());
        assertTrue(device.await(() -> position() == 1, 2000));

        controller.pause().stop().destroy();
        // Log lines under NEXT_SLIDE and BannerSlider count as slide and image changes. The count
        // must not grow in the 1.5 s after destroy, so no timer outlives the activity.
        int changes = ShadowLog.getLogsForTag("NEXT_SLIDE").size() + ShadowLog.getLogsForTag("BannerSlider").size();
        device.await(() -> false, 1500);
        assertEquals(changes, ShadowLog.getLogsForTag("NEXT_SLIDE").size() + ShadowLog.getLogsForTag("BannerSlider").size());
    }

    @Test
    public void aHiddenSliderGoesBackToItsFirstPageAndStops() throws Exception {
        launch();
        View view = LayoutInflater.from(controller.get()).inflate(R.layout.layout_item_slider, null);
        BannerSlider slider = new BannerSlider(slide("one", null, "/Download/Buho/a.png,/Download/Buho/b.png", "1,1"));
        slider.bind(view);
        CustomViewPager pager = view.findViewById(R.id.image_pager);
        pager.setCurrentItem(1, false);
        // Hiding resets the pager to page 0 at once, and no paging happens in 1.3 s, although each
        // image lasts 1 s.
        slider.onVisibilityChanged(false);
        assertEquals(0, pager.getCurrentItem());
        device.await(() -> false, 1300);
        assertEquals(0, pager.getCurrentItem());

        slider.onVisibilityChanged(true);
        assertTrue(device.await(() -> pager.getCurrentItem() == 1, 1500));
        slider.stop();
    }

    @Test
    public void localPathsLoadAsFilesAndNetworkUrisAsThemselves() {
        // An absolute path becomes a file URI, and a relative one gains a leading slash, so
        // img/a.png becomes file:/img/a.png. An https URL is kept as it is, and an empty string
        // gives null.
        assertEquals("file:/sdcard/Download/Buho/a.png", ImageLoader.parseUri("/sdcard/Download/Buho/a.png").toString());
        assertEquals("file:/img/a.png", ImageLoader.parseUri("img/a.png").toString());
        assertEquals("https://api.example/files/a.png", ImageLoader.parseUri("https://api.example/files/a.png").toString());
        assertNull(ImageLoader.parseUri(""));
    }
}
