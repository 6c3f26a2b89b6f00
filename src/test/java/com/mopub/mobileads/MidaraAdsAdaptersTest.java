/*
 * Drives the interstitial and rewarded-video adapters through the calls their ad host makes, with
 * MoPubEvents acting as the host's listener and recording callbacks as strings in arrival order.
 * Each test loads an adapter using extras from midaraExtras, shows it, and then steps the video
 * activity by hand through VideoPlayback. Each test ends by comparing the whole recorded event
 * list, so both missing and extra callbacks fail.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;

import com.midara.hads.MidaraVideoActivity;
import com.midara.hads.VideoPlayback;
import com.midara.hads_controller.HadsAndroidInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The Midara adapters as MoPub calls them, with the HadsSDK stand-in behind them. */
@RunWith(RobolectricTestRunner.class)
public class MidaraAdsAdaptersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * JUnit builds a new test object for each test method, so this list starts empty every time.
     */
    private final MoPubEvents mopub = new MoPubEvents();

    @Before
    public void setUp() throws Exception {
        // HadsAndroidInterface's listener outlives a test; without one the adapter sets the engine up.
        HadsAndroidInterface.setListener(null);
        // The placement named "intro" resolves to this file, so every load in these tests finds
        // its video.
        new File(activity.getFilesDir(), "intro.mp4").createNewFile();
    }

    @Test
    public void interstitialMissingAServerExtraIsAConfigurationError() {
        Map<String, String> extras = MoPubEvents.midaraExtras("intro");
        // Only one of the four extras is blanked while the rest stay valid, so the expected
        // failure can be traced to this value.
        extras.put("sku", "");
        new MidaraAdsInterstitial().loadInterstitial(activity, mopub, Collections.<String, Object>emptyMap(), extras);
        assertEquals(Arrays.asList("failed ADAPTER_CONFIGURATION_ERROR"), mopub.events);
    }

    @Test
    public void interstitialLoadsShowsThePlacementsVideoAndReportsItsEvents() throws Exception {
        // With the image present, the show intent carries an imageUri and the end screen gets a
        // drawable to display.
        VideoPlayback.writeImage(new File(activity.getFilesDir(), "intro.png"));
        MidaraAdsInterstitial adapter = new MidaraAdsInterstitial();
        adapter.loadInterstitial(activity, mopub, Collections.<String, Object>emptyMap(), MoPubEvents.midaraExtras("intro"));
        assertEquals(Arrays.asList("loaded"), mopub.events);

        adapter.showInterstitial();
        // The shown interstitial is checked only through the intent it started on the host
        // activity.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertEquals(MidaraVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file://" + activity.getFilesDir() + "/intro.mp4", intent.getStringExtra("videoUri"));
        assertEquals("file://" + activity.getFilesDir() + "/intro.png", intent.getStringExtra("imageUri"));

        ActivityController<MidaraVideoActivity> video = VideoPlayback.start(activity);
        MediaPlayer player = VideoPlayback.prepare(video.get(), 30);
        VideoPlayback.complete(video.get(), player);
        ImageView interstitial = (ImageView) video.get().findViewById(com.midara.hads.R.id.interstitial);
        assertNotNull(interstitial.getDrawable());
        VideoPlayback.touch(interstitial);
        video.pause().stop().destroy();
        // The event order matters here: shown, then clicked on the end image, then dismissed when
        // the activity is destroyed, with no impression event between them.
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "dismissed"), mopub.events);
    }

    @Test
    public void rewardedVideoPlayedToItsEndIsRewarded() throws Exception {
        MidaraAdsRewardedVideo adapter = new MidaraAdsRewardedVideo();
        mopub.loadRewarded(activity, "unit", adapter, MoPubEvents.midaraExtras("intro"));
        // Running the tasks posted to the main looper lets queued rewarded callbacks reach the
        // list before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("load success unit"), mopub.events);

        adapter.show();
        ActivityController<MidaraVideoActivity> video = VideoPlayback.start(activity);
        VideoPlayback.complete(video.get(), VideoPlayback.prepare(video.get(), 30));
        VideoPlayback.closeTap(video.get());
        video.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The reward entry is formatted as the ad unit set, then amount 0, then an empty label,
        // which leaves the trailing space.
        assertEquals(Arrays.asList("load success unit", "started unit", "completed [unit] 0 ", "closed unit"), mopub.events);
    }

    @Test
    public void rewardedVideoClosedEarlyIsNotRewarded() throws Exception {
        MidaraAdsRewardedVideo adapter = new MidaraAdsRewardedVideo();
        mopub.loadRewarded(activity, "unit", adapter, MoPubEvents.midaraExtras("intro"));
        adapter.show();
        ActivityController<MidaraVideoActivity> video = VideoPlayback.start(activity);
        VideoPlayback.prepare(video.get(), 30);
        VideoPlayback.closeTap(video.get());
        VideoPlayback.closeTap(video.get());
        video.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The video is closed without completing, so the list has no completed entry and no reward
        // is granted.
        assertEquals(Arrays.asList("load success unit", "started unit", "closed unit"), mopub.events);
    }
}
