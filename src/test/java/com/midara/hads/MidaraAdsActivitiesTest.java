/*
 * Drives MidaraVideoActivity and MidaraBannerActivity as MidaraAds starts them, with the test
 * class itself registered as the MidaraAdsListener. Each callback appends a short word to the
 * events list, so an assertion checks both which callbacks came and in what order. The video and
 * banner helpers ask MidaraAds to start an activity and then build it from the host's next started
 * intent. VideoPlayback stands in for the media player's prepared, completion and error callbacks.
 */
package com.midara.hads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The video and banner ads as MidaraAds starts them, reporting to a listener of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class MidaraAdsActivitiesTest implements MidaraAdsListener {
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Listener calls in arrival order, for example "started" followed by "finished true".
     */
    private final List<String> events = new ArrayList<String>();

    @Override public void onVideoStarted() { events.add("started"); }
    @Override public void onVideoFinished(boolean videoCompleted) { events.add("finished " + videoCompleted); }
    @Override public void onVideoError() { events.add("error"); }
    @Override public void onBannerShown() { events.add("bannerShown"); }
    @Override public void onAction() { events.add("action"); }
    @Override public void onClose() { events.add("close"); }
    @Override public void onError() { events.add("listener error"); }

    @Before
    public void setUp() {
        // Registers this test as the listener before each test; withoutAListenerNothingStarts
        // replaces it with null.
        MidaraAds.init(this);
    }

    /**
     * The third entry of the options array is showX, the number of seconds before the close button
     * appears, as theCloseButtonShowsAfterShowXSeconds checks; the other three entries are 0.
     */
    private ActivityController<MidaraVideoActivity> video(int showX) {
        MidaraAds.playVideo(host, "/data/ad.mp4", "/data/ad.png", MidaraAds.Source.STORAGE, new int[]{0, 0, showX, 0});
        return VideoPlayback.start(host);
    }

    private ActivityController<MidaraBannerActivity> banner() {
        MidaraAds.showBanner(host, "/data/ad.png", MidaraAds.Source.STORAGE);
        // Builds the banner activity from the intent that showBanner asked the host to start,
        // taking it through setup.
        return Robolectric.buildActivity(MidaraBannerActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void aVideoPlayedToItsEndShowsTheImage() throws Exception {
        MidaraVideoActivity activity = video(0).get();
        // Preparing a 30-second video reports "started" and sets the counter to "30"; with showX 0
        // the counter is visible at once.
        MediaPlayer player = VideoPlayback.prepare(activity, 30);
        assertEquals(Arrays.asList("started"), events);
        assertEquals("30", ((TextView) activity.findViewById(R.id.video_counter_text)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.video_counter));

        // Completion reports "finished true", shows the image view and hides the video view.
        VideoPlayback.complete(activity, player);
        assertEquals(Arrays.asList("started", "finished true"), events);
        assertEquals(View.VISIBLE, visibility(activity, R.id.interstitial));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.midara_video_view));
    }

    @Test
    public void theCloseTappedWhilePlayingSwapsToTheImage() throws Exception {
        MidaraVideoActivity activity = video(0).get();
        VideoPlayback.prepare(activity, 30);
        // A close tap before the end reports "finished false" rather than true, and still swaps to
        // the image.
        VideoPlayback.closeTap(activity);
        assertEquals(Arrays.asList("started", "finished false"), events);
        assertEquals(View.VISIBLE, visibility(activity, R.id.interstitial));
    }

    @Test
    public void aTapOnTheImageIsAnActionThenAClose() throws Exception {
        ActivityController<MidaraVideoActivity> controller = video(0);
        VideoPlayback.complete(controller.get(), VideoPlayback.prepare(controller.get(), 30));
        // A touch is an ACTION_DOWN only; it is expected to report "action" and to finish the
        // activity.
        VideoPlayback.touch(controller.get().findViewById(R.id.interstitial));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // The events are checked only after the controller has driven the activity through
        // destroy, and "close" follows "action".
        assertEquals(Arrays.asList("started", "finished true", "action", "close"), events);
    }

    @Test
    public void aMediaErrorReportsErrorAndCloseOnceAndEndsTheVideo() throws Exception {
        ActivityController<MidaraVideoActivity> controller = video(0);
        MediaPlayer player = VideoPlayback.prepare(controller.get(), 30);
        // The error comes through the VideoView's own error listener. The expected events hold
        // "error" and "close" once each and no "finished".
        shadowOf(VideoPlayback.videoView(controller.get())).getOnErrorListener()
                .onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("started", "error", "close"), events);
    }

    @Test
    public void aMediaErrorAfterTheAppComesBackIsStillReported() throws Exception {
        ActivityController<MidaraVideoActivity> controller = video(0);
        MediaPlayer player = VideoPlayback.prepare(controller.get(), 30);
        // The activity is paused, stopped, restarted and resumed before the error is fired, and
        // the error listener must still report.
        controller.pause().stop().restart().resume();
        shadowOf(VideoPlayback.videoView(controller.get())).getOnErrorListener()
                .onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(controller.get().isFinishing());
        assertEquals(Arrays.asList("started", "error", "close"), events);
    }

    @Test
    public void theCloseButtonShowsAfterShowXSeconds() throws Exception {
        // showX is 3, so the close button starts out GONE, even before the video is prepared.
        MidaraVideoActivity activity = video(3).get();
        assertEquals(View.GONE, visibility(activity, R.id.close_button_image));
        VideoPlayback.prepare(activity, 30);
        // Seeking to 2000 ms and idling a second updates the counter to the seconds left: 30 minus
        // 2 gives "28". The button stays hidden because 2 is below showX.
        VideoPlayback.videoView(activity).seekTo(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("28", ((TextView) activity.findViewById(R.id.video_counter_text)).getText().toString());
        assertEquals(View.GONE, visibility(activity, R.id.close_button_image));
        // At 3000 ms the position reaches showX, so after the next tick the button is VISIBLE.
        VideoPlayback.videoView(activity).seekTo(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, visibility(activity, R.id.close_button_image));
    }

    @Test
    public void aTapOnTheBannerIsAnActionThenAClose() {
        ActivityController<MidaraBannerActivity> controller = banner();
        // The banner reports "bannerShown" as soon as it is set up, before any touch.
        assertEquals(Arrays.asList("bannerShown"), events);
        VideoPlayback.touch(controller.get().findViewById(R.id.midara_banner_img));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("bannerShown", "action", "close"), events);
    }

    @Test
    public void backClosesTheBanner() {
        ActivityController<MidaraBannerActivity> controller = banner();
        // Back finishes the banner and, after teardown, reports "close" without "action".
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("bannerShown", "close"), events);
    }

    @Test
    public void withoutAListenerNothingStarts() {
        // With no listener, neither playVideo nor showBanner may start an activity, so the host
        // has no next intent.
        MidaraAds.init(null);
        MidaraAds.playVideo(host, "/data/ad.mp4", "/data/ad.png", MidaraAds.Source.STORAGE, new int[]{0, 0, 0, 0});
        MidaraAds.showBanner(host, "/data/ad.png", MidaraAds.Source.STORAGE);
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
