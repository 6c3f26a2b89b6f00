/*
 * Runs each of the four ad adapters once against a recording MoPubEvents, then calls HA and
 * HTTPModule directly, and prints what each returns. Every adapter gets a fresh MoPubEvents, so
 * each printed list holds only that adapter's events. The two Midara adapters start
 * MidaraVideoActivity, which playToItsEndAndClose then drives through preparation, completion and
 * the close tap. The last step answers one GET from a local HttpServer and decodes the returned
 * Base64 body.
 */
package com.mopub.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.midara.device.HA;
import com.midara.hads.MidaraVideoActivity;
import com.midara.hads.VideoPlayback;
import com.midara.http.HTTPModule;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The start: does the hosts' part and prints what comes back. MoPub's part loads and shows the
 * four adapters, Android's part (Robolectric) plays each ad to its end and closes it, and the
 * engine's part asks HA for the device facts and HTTPModule for one GET.
 *
 * Run: mvn -B -q test -Dtest=MidaraAdsExample
 */
@RunWith(RobolectricTestRunner.class)
public class MidaraAdsExample {
    /**
     * A JSON array naming two zones: the interstitial below asks for "zone-i" and the rewarded
     * video for "zone-r", and both must appear in this list.
     */
    private static final String ZONE_IDS = "[\"zone-i\", \"zone-r\"]";
    /**
     * setup() takes the activity through create, start and resume, so it can start other
     * activities and give out its files directory.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void run() throws Exception {
        // The engine's video for the placement "intro", and the image shown after it.
        new File(activity.getFilesDir(), "intro.mp4").createNewFile();
        VideoPlayback.writeImage(new File(activity.getFilesDir(), "intro.png"));

        MoPubEvents mopub = new MoPubEvents();
        MidaraAdsInterstitial midaraInterstitial = new MidaraAdsInterstitial();
        // The local extras map is empty; only the server extras from midaraExtras("intro") pick
        // the placement.
        midaraInterstitial.loadInterstitial(activity, mopub, new HashMap<String, Object>(), MoPubEvents.midaraExtras("intro"));
        midaraInterstitial.showInterstitial();
        // Must follow showInterstitial, because it reads the video intent that the show asked the
        // host to start.
        playToItsEndAndClose();
        System.out.println("MidaraAdsInterstitial: " + mopub.events);

        mopub = new MoPubEvents();
        MidaraAdsRewardedVideo midaraRewarded = new MidaraAdsRewardedVideo();
        mopub.loadRewarded(activity, "midara-unit", midaraRewarded, MoPubEvents.midaraExtras("intro"));
        midaraRewarded.show();
        playToItsEndAndClose();
        System.out.println("MidaraAdsRewardedVideo: " + mopub.events);

        mopub = new MoPubEvents();
        AppOnboardInterstitialCustomEvent appOnboardInterstitial = new AppOnboardInterstitialCustomEvent();
        appOnboardInterstitial.loadInterstitial(activity, mopub, new HashMap<String, Object>(), MoPubEvents.appOnboardExtras("example-app", ZONE_IDS, "zone-i"));
        appOnboardInterstitial.showInterstitial();
        System.out.println("AppOnboardInterstitialCustomEvent: " + mopub.events);

        mopub = new MoPubEvents();
        AppOnboardRewardedVideoCustomEvent appOnboardRewarded = new AppOnboardRewardedVideoCustomEvent();
        mopub.loadRewarded(activity, "apponboard-unit", appOnboardRewarded, MoPubEvents.appOnboardExtras("example-app", ZONE_IDS, "zone-r"));
        // Advances the main looper by one second, giving the rewarded load time to report before
        // show() is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        appOnboardRewarded.show();
        // Runs what show() posted to the main looper, so the reward and close events are in the
        // list before it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("AppOnboardRewardedVideoCustomEvent: " + mopub.events);

        // The activity is handed to HA before any query, as HATest also does in its setUp.
        HA.SetActivity(activity);
        System.out.println("HA.fillDeviceInfo: " + Arrays.toString(HA.fillDeviceInfo()));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> {
            byte[] body = "{\"placements\":[\"intro\"]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Empty query, header and parameter arrays, a null payload and type 0 make a plain GET of
        // /config.
        String[] response = HTTPModule.doHttpsRequest("127.0.0.1:" + server.getAddress().getPort(), "config", "http",
                new String[0], new String[0], new String[0], null, 0);
        server.stop(0);
        // Index 0 holds the status code and index 2 the body in Base64 without line breaks, which
        // is decoded back to the JSON text here.
        System.out.println("HTTPModule GET: " + response[0] + " " + new String(Base64.decode(response[2], Base64.NO_WRAP)));
    }

    /** Android's part: the video the engine started plays to its end, then its close is tapped. */
    private void playToItsEndAndClose() throws Exception {
        // Runs what the show posted to the main looper before the host's next started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<MidaraVideoActivity> video = VideoPlayback.start(activity);
        // A 15-second video is prepared, which fires the activity's prepared listener, and then
        // completed through its completion listener.
        VideoPlayback.complete(video.get(), VideoPlayback.prepare(video.get(), 15));
        VideoPlayback.closeTap(video.get());
        // Takes the video activity through teardown, and the idle below runs anything it posted
        // while finishing.
        video.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
