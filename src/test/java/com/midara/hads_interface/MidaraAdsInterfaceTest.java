/*
 * Checks how HadsAndroidInterface and MidaraAdsInterface show placements, choose video or banner,
 * start and finish activities, and open links, once a MidaraAdsInterstitial has loaded. setUp
 * clears the interface's listener and loads the "offer" placement through the host, so later calls
 * start their activities from that host. HostActivity records the request codes it is asked to
 * finish, which shows which started activity closePlacement targets.
 */
package com.midara.hads_interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.midara.hads.MidaraBannerActivity;
import com.midara.hads.MidaraVideoActivity;
import com.midara.hads_controller.HadsAndroidInterface;
import com.mopub.mobileads.MidaraAdsInterstitial;
import com.mopub.mobileads.MoPubEvents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** MidaraAdsInterface as the HadsSDK stand-in drives it, once a Midara adapter has loaded. */
@RunWith(RobolectricTestRunner.class)
public class MidaraAdsInterfaceTest {
    /** A host activity that records the request codes it is asked to finish. */
    public static class HostActivity extends Activity {
        /**
         * Request codes passed to finishActivity, in call order, instead of finishing anything.
         */
        final List<Integer> finished = new ArrayList<Integer>();

        @Override
        public void finishActivity(int requestCode) {
            finished.add(requestCode);
        }
    }

    private final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    private final ShadowActivity started = shadowOf(activity);

    @Before
    public void setUp() {
        // HadsAndroidInterface's listener outlives a test; without one the adapter sets the engine up.
        HadsAndroidInterface.setListener(null);
        // Loading with the "offer" extras gives the static interface a host activity; no offer.mp4
        // is created here.
        new MidaraAdsInterstitial().loadInterstitial(activity, new MoPubEvents(), Collections.<String, Object>emptyMap(), MoPubEvents.midaraExtras("offer"));
    }

    @Test
    public void aPlacementWithoutVideoShowsItsImageAsABanner() {
        HadsAndroidInterface.showPlacement("offer");
        Intent intent = started.getNextStartedActivity();
        assertEquals(MidaraBannerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file://" + activity.getFilesDir() + "/offer.png", intent.getDataString());
        assertEquals("offer", HadsAndroidInterface.getActivePlacementName());
    }

    @Test
    public void closingThePlacementFinishesTheActivityStartedLast() throws Exception {
        new File(activity.getFilesDir(), "intro.mp4").createNewFile();
        HadsAndroidInterface.showPlacement("offer");
        // intro.mp4 exists, so this second show is a video; it is the second start, and
        // closePlacement finishes only that one, request code 2.
        HadsAndroidInterface.showPlacement("intro");
        HadsAndroidInterface.closePlacement();
        assertEquals(Arrays.asList(2), activity.finished);
    }

    @Test
    public void anAdLoadedFromASecondActivityIsShownAndClosedThroughIt() {
        // The first host is finished, and the ad is loaded and shown through a second host.
        activity.finish();
        HostActivity second = Robolectric.buildActivity(HostActivity.class).setup().get();
        MidaraAdsInterstitial adapter = new MidaraAdsInterstitial();
        adapter.loadInterstitial(second, new MoPubEvents(), Collections.<String, Object>emptyMap(), MoPubEvents.midaraExtras("offer"));
        adapter.showInterstitial();
        HadsAndroidInterface.closePlacement();
        // The second host records request code 1, the code of the first activity started through
        // it.
        assertEquals(Arrays.asList(1), second.finished);
    }

    @Test
    public void theVideoSourceCodeNamesAUrlOrAFile() {
        int[] options = {0, 0, 0, 0};
        // Source code 0 passes the video URI unchanged.
        MidaraAdsInterface.playVideo("https://ads.example/v.mp4", "https://ads.example/i.png", 0, 0, options);
        assertEquals("https://ads.example/v.mp4", started.getNextStartedActivity().getStringExtra("videoUri"));
        MidaraAdsInterface.playVideo("/data/v.mp4", "/data/i.png", 1, 1, options);
        Intent intent = started.getNextStartedActivity();
        assertEquals(MidaraVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file:///data/v.mp4", intent.getStringExtra("videoUri"));
        // Source code 2 starts neither a video nor a banner, so no intent is left after both
        // calls.
        MidaraAdsInterface.playVideo("/data/v.mp4", "/data/i.png", 2, 2, options);
        MidaraAdsInterface.showBanner("/data/i.png", 2);
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void aLinkOpensInTheBrowser() {
        // The URL becomes the data of an ACTION_VIEW intent started from the host.
        MidaraAdsInterface.openLinkInBrowser("https://ads.example/offer");
        Intent intent = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://ads.example/offer", intent.getDataString());
    }
}
