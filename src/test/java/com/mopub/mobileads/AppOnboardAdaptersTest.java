/*
 * Checks the AppOnboard interstitial and rewarded adapters through the events a MoPubEvents
 * records. Because initialization persists across tests, the method names are chosen so the name
 * order runs as follows: the rewarded check without a zone list, then the configuration errors,
 * then the first load that succeeds. Rewarded loads go through MoPubEvents.loadRewarded, and
 * pollOnce lets the main looper run for one second so the adapters' checks can report.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * The AppOnboard stand-in keeps its state between tests, so they run in name order: the
 * configuration errors come first, while AppOnboard is not yet initialized.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppOnboardAdaptersTest {
    /**
     * A fresh activity and event recorder for each test; only the AppOnboard state carries over.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MoPubEvents mopub = new MoPubEvents();

    private static void pollOnce() {
        // Advances the main looper's clock by one second and runs whatever falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void interstitialConfigurationErrorsBeforeInit() {
        // An empty app ID, a zone list with an empty entry and a missing zone list each fail with
        // ADAPTER_CONFIGURATION_ERROR, giving three failures in call order.
        new AppOnboardInterstitialCustomEvent().loadInterstitial(activity, mopub, null, MoPubEvents.appOnboardExtras("", "[\"zone\"]", "zone"));
        new AppOnboardInterstitialCustomEvent().loadInterstitial(activity, mopub, null, MoPubEvents.appOnboardExtras("app", "[\"zone\", \"\"]", "zone"));
        new AppOnboardInterstitialCustomEvent().loadInterstitial(activity, mopub, null, MoPubEvents.appOnboardExtras("app", null, "zone"));
        assertEquals(Arrays.asList("failed ADAPTER_CONFIGURATION_ERROR", "failed ADAPTER_CONFIGURATION_ERROR", "failed ADAPTER_CONFIGURATION_ERROR"), mopub.events);
    }

    @Test
    public void aRewardedWithoutAZoneListBeforeInitFailsItsCheck() {
        // A null zone list makes checkAndInitializeSdk return false before any initialization has
        // happened.
        assertFalse(new AppOnboardRewardedVideoCustomEvent().checkAndInitializeSdk(activity, Collections.<String, Object>emptyMap(), MoPubEvents.appOnboardExtras("app", null, "zone")));
    }

    @Test
    public void interstitialLoadsANamedZoneAndShowsIt() {
        AppOnboardInterstitialCustomEvent adapter = new AppOnboardInterstitialCustomEvent();
        // "loaded" is asserted right after the call, with no polling, so this load reports at
        // once.
        adapter.loadInterstitial(activity, mopub, null, MoPubEvents.appOnboardExtras("app", "[\"zone\", \"reward_zone\"]", "zone"));
        assertEquals(Arrays.asList("loaded"), mopub.events);
        adapter.showInterstitial();
        // One show reports "shown" and then "dismissed".
        assertEquals(Arrays.asList("loaded", "shown", "dismissed"), mopub.events);
    }

    @Test
    public void interstitialOfAZoneInitDidNotNameIsNoFill() {
        // The requested zone is not in the given list, and the failure appears only after one
        // poll, as NO_FILL.
        new AppOnboardInterstitialCustomEvent().loadInterstitial(activity, mopub, null, MoPubEvents.appOnboardExtras("app", "[\"zone\"]", "other_zone"));
        pollOnce();
        assertEquals(Arrays.asList("failed NO_FILL"), mopub.events);
    }

    @Test
    public void rewardedLoadsThroughMoPubAndRewardsWhenShown() {
        AppOnboardRewardedVideoCustomEvent adapter = new AppOnboardRewardedVideoCustomEvent();
        mopub.loadRewarded(activity, "unit", adapter, MoPubEvents.appOnboardExtras("app", "[\"zone\", \"reward_zone\"]", "reward_zone"));
        // The load succeeds for the ad unit after one poll.
        pollOnce();
        assertEquals(Arrays.asList("load success unit"), mopub.events);

        adapter.show();
        shadowOf(Looper.getMainLooper()).idle();
        // After the show and an idle: started, completed with the unit list, amount 1 and label
        // "Undefined", and then closed.
        assertEquals(Arrays.asList("load success unit", "started unit", "completed [unit] 1 Undefined", "closed unit"), mopub.events);
    }

    @Test
    public void rewardedHasNoVideoBeforeItLoads() {
        // An adapter that has never loaded reports no video available.
        assertFalse(new AppOnboardRewardedVideoCustomEvent().hasVideoAvailable());
    }
}
