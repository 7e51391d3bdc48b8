/*
 * Cycles through an ad item's images in a ViewPager, giving each image its own display time. bind
 * sets up the pager and its adapter. It also creates a Handler on the calling thread. A
 * java.util.Timer fires on its own thread, and its task only posts slideRunnable to that handler.
 * advanceSlide therefore changes pages on the handler's thread and then schedules a new timer with
 * the next slide's duration. cancelTimer, reached through stop and on hide, tears down the timer,
 * the task and any pending post.
 */
package com.solravo.ad.banners;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.solravo.ad.banners.adapter.ImagePagerAdapter;
import com.solravo.ad.banners.view.CustomViewPager;
import com.solravo.ad.model.AdItem;

import java.util.Timer;
import java.util.TimerTask;

public class BannerSlider {

    private static final String TAG = BannerSlider.class.getSimpleName();

    /**
     * Created in bind; the same instance backs viewPager for the slider's lifetime.
     */
    private ImagePagerAdapter adapter;
    private TimerTask timerTask;
    private Handler handler;
    /**
     * Replaced by a new Timer on every reschedule, because a cancelled Timer cannot take new
     * tasks.
     */
    private Timer timer;

    // ad item whose images are shown
    private AdItem item;
    private CustomViewPager viewPager;

    /**
     * Set only after bind finishes and never reset, so bind's setup runs at most once per
     * instance.
     */
    private boolean started;

    // delay of the current slide in milliseconds
    private int duration = 5000;
    /**
     * The same object is used for post and removeCallbacks, so cancelTimer only removes posts made
     * with this instance.
     */
    private Runnable slideRunnable;

    public BannerSlider(AdItem item) {
        this.item = item;
    }

    /**
     * Each piece is null-checked and cleared, so repeated calls, or calls before anything was
     * scheduled, do nothing extra.
     */
    private void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // a page change already posted is dropped too
        if (handler != null) {
            handler.removeCallbacks(slideRunnable);
        }
    }

    /**
     * Does nothing when there are no images or the image list is null. Otherwise
     * any running timer is replaced. The first run comes after duration, and later runs come every
     * duration + 2000 ms. Each run reschedules through advanceSlide, so in practice only the first
     * delay is used.
     */
    private void scheduleTimer() {
        if (item.getImages() == null || item.getImages().isEmpty()) {
            return;
        }
        // Cancelling first leaves at most one Timer per slider. A TimerTask cannot be scheduled
        // twice, so both task and timer are created anew.
        cancelTimer();
        createTimerTask();
        timer = new Timer();
        timer.schedule(timerTask, duration, duration + 2000);
    }

    /**
     * Runs on the handler's thread. With 3 images and durations "4","6","5" at page 2, position 3
     * equals the count, so the pager wraps to 0 and duration becomes 4000. From page 0 it moves to
     * 1 with 6000. The durations list needs at least as many entries as there are images.
     */
    private void advanceSlide() {
        int currentPosition = viewPager.getCurrentItem();
        currentPosition++;
        if (currentPosition == adapter.getCount()) {
            viewPager.setCurrentItem(0, false);
            duration = item.getDurations().get(0) * 1000;
            Log.i(TAG, item.getName() + " : slidePager END current position = 0");
        } else if (currentPosition < adapter.getCount()) {
            viewPager.setCurrentItem(
                    currentPosition, false);
            duration = item.getDurations().get(currentPosition) * 1000;
        }
        Log.i(TAG, item.getName()
                + " : slidePager CHANGE TO "
                + viewPager.getCurrentItem());
        Log.i(TAG, item.getName() + " : duration " + duration);
        // Restarting here makes the next delay the new slide's duration instead of the Timer's
        // fixed period.
        scheduleTimer();
        Log.w(TAG, "-----------------------------");
    }

    private void createTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; until bind has created handler and slideRunnable, each
                // run posts nothing.
                if (handler != null && slideRunnable != null) {
                    Log.i(TAG, item.getName()
                            + " : TIMER RUN currentPosition = "
                            + viewPager.getCurrentItem());
                    // Posting moves the page change onto the handler's looper thread, where views
                    // may be touched.
                    handler.post(slideRunnable);
                }
            }
        };
    }

    /**
     * Callers check that the image list is non-null, since addPaths appends it directly.
     */
    private void setupAdapter() {
        adapter.addPaths(item.getImages());
        viewPager.setAdapter(adapter);
    }

    /**
     * new Handler() takes the looper of the thread calling bind.
     */
    public void bind(View view) {
        //prevent setups on slides that are already bound
        if(started)
            return;

        adapter = new ImagePagerAdapter();
        viewPager = view.findViewById(R.id.image_pager);
        // Keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);
        // set initial duration of first slide
        if (item.getDurations() != null && !item.getDurations().isEmpty()) {
            duration = item.getDurations().get(0) * 1000;
        }
        handler = new Handler();
        slideRunnable = () -> advanceSlide();
        if (item.getImages() != null && !item.getImages().isEmpty()) {
            viewPager.setVisibility(View.VISIBLE);
            setupAdapter();
            cancelTimer();
            scheduleTimer();
        } else {
            // A slider with no images hides its pager and never starts a timer.
            viewPager.setVisibility(View.GONE);
        }
        started = true;
    }

    /**
     * When shown, the slider restarts from page 0 without animation if durations exist, then
     * scheduleTimer (a no-op without images) starts the countdown. When hidden, the one-argument
     * setCurrentItem scrolls back to 0 with animation before the timer is cancelled.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (viewPager != null) {
                // go to first position
                if (item.getDurations() != null && !item.getDurations().isEmpty()) {
                    viewPager.setCurrentItem(0, false);
                    duration = item.getDurations().get(0) * 1000;
                }
            }
            scheduleTimer();
        } else {
            if (viewPager != null && viewPager.getCurrentItem() > 0) {
                viewPager.setCurrentItem(0);
                Log.i(TAG, item.getName() + " : setUserVisibleHint currentPosition = " + viewPager
                        .getCurrentItem());
            }
            cancelTimer();
        }
    }

    /**
     * Only cancels timing; pager, adapter and started stay as they are, so
     * onVisibilityChanged(true) can restart it.
     */
    public void stop() {
        cancelTimer();
    }

}
