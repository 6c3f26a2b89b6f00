package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.MoPubReward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does MoPub's part for an adapter, as its host would, and records the events MoPub receives.
 */
public class MoPubEvents implements CustomEventInterstitial.CustomEventInterstitialListener, MoPubRewardedVideoListener {
    /**
     * Events are kept in arrival order. Tests compare whole lists, so any extra, missing or
     * reordered callback fails them.
     */
    public final List<String> events = new ArrayList<String>();

    /** The server extras that MoPub hands a Midara adapter for the placement. */
    public static Map<String, String> midaraExtras(String placement) {
        // All four keys get non-empty values. A test blanks one to check for a configuration
        // error.
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("placement", placement);
        extras.put("project", "project");
        extras.put("sku", "sku");
        extras.put("backend", "backend");
        return extras;
    }

    /** The server extras that MoPub hands an AppOnboard adapter. */
    public static Map<String, String> appOnboardExtras(String appId, String zoneIds, String requestedZoneId) {
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("appId", appId);
        extras.put("zoneIds", zoneIds);
        extras.put("requestedZoneId", requestedZoneId);
        return extras;
    }

    /**
     * What MoPub does once its ad server names a rewarded adapter: the manager is set up, the
     * adapter loads and its network id is mapped to the ad unit.
     */
    public void loadRewarded(Activity activity, String adUnitId, CustomEventRewardedAd adapter, Map<String, String> serverExtras) {
        // The listener is set before the load, so callbacks raised during loadCustomEvent reach
        // this recorder.
        MoPubRewardedVideoManager.init(activity);
        MoPubRewardedVideoManager.setVideoListener(this);
        // The adapter gets the ad unit id only through this local extra.
        adapter.loadCustomEvent(activity, Collections.<String, Object>singletonMap("com_mopub_ad_unit_id", adUnitId), serverExtras);
        // This mapping is made after the load. Tests idle the main looper afterward, so posted
        // rewarded callbacks run once the adapter is mapped to the unit.
        MoPubRewardedVideoManager.getRewardedAdData().updateAdUnitCustomEventMapping(adUnitId, adapter, adapter.getAdNetworkId());
    }

    @Override public void onInterstitialLoaded() { events.add("loaded"); }
    /**
     * name() gives the enum constant, for example "failed ADAPTER_CONFIGURATION_ERROR".
     */
    @Override public void onInterstitialFailed(MoPubErrorCode errorCode) { events.add("failed " + errorCode.name()); }
    @Override public void onInterstitialShown() { events.add("shown"); }
    @Override public void onInterstitialClicked() { events.add("clicked"); }
    @Override public void onInterstitialImpression() { events.add("impression"); }
    @Override public void onLeaveApplication() { events.add("left application"); }
    @Override public void onInterstitialDismissed() { events.add("dismissed"); }

    @Override public void onRewardedVideoLoadSuccess(String adUnitId) { events.add("load success " + adUnitId); }
    @Override public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) { events.add("load failure " + adUnitId + " " + errorCode.name()); }
    @Override public void onRewardedVideoStarted(String adUnitId) { events.add("started " + adUnitId); }
    @Override public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) { events.add("playback error " + adUnitId + " " + errorCode.name()); }
    @Override public void onRewardedVideoClicked(String adUnitId) { events.add("clicked " + adUnitId); }
    @Override public void onRewardedVideoClosed(String adUnitId) { events.add("closed " + adUnitId); }
    @Override public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
        // A one-element set prints as "[unit]". With amount 0 and an empty label, the entry is
        // "completed [unit] 0 ".
        events.add("completed " + adUnitIds + " " + reward.getAmount() + " " + reward.getLabel());
    }
}
