/*
 * Adapts the same SDK to the mediation framework's rewarded-video contract, reporting through the
 * framework's static manager keyed by this class and the zone ID. checkAndInitializeSdk validates
 * the server extras, stores requestedZoneId and initializes the SDK once with the parsed zone
 * list. loadWithSdkInitialized then polls every second on the UI thread until the zone is ready or
 * caching stops. showVideo starts the presentation and turns its result into completed and closed
 * events. requestedZoneId is state shared by every step, and getAdNetworkId returns it.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.apponboard.sdk.AppOnboard;
import com.apponboard.sdk.AppOnboardInitArgs;
import com.apponboard.sdk.AppOnboardPresentationListener;
import com.apponboard.sdk.AppOnboardPresentationResult;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import java.util.Map;

class AppOnboardRewardedVideoCustomEvent extends CustomEventRewardedVideo {

    /**
     * Only set and logged; nothing else in this class reads it.
     */
    String ad_unit_id;
    /**
     * Written by both checkAndInitializeSdk and loadWithSdkInitialized; null until one of them has
     * run.
     */
    String requestedZoneId;
    Handler handler;

    //
    // Method that checks a condition and if false prints an error message
    //

    boolean ensure(boolean status, String error) {

        // Unlike the interstitial version, failure is only logged, so callers must return false or
        // report the failure themselves.
        if (status == true) {
            return true;
        }

        Log.e("AppOnboardRewardedVideo", error);

        return false;
    }

    //
    // Check for availability of video
    //

    @Override
    protected boolean hasVideoAvailable() {

        // Both guards keep isZoneReady from being asked before init or with a null zone.
        if (AppOnboard.isInitialized() == false) { return false; }
        if (requestedZoneId == null) { return false; }

        return AppOnboard.isZoneReady(requestedZoneId);
    }

    //
    // Check configuration and init SDK as needed
    //

    @Override
    protected boolean checkAndInitializeSdk(Activity activity, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        Log.i("AppOnboardRewardedVideo", "checkAndInitializeSdk()");

        // Get ad unit id

        Object object_to_init_with = localExtras.get("com_mopub_ad_unit_id");

        // The ad unit ID is optional; when it is absent the field keeps any earlier value.
        if (object_to_init_with != null) {

            ad_unit_id = object_to_init_with.toString();
        }

        Log.i("AppOnboardRewardedVideo", "ad_unit_id:" + ad_unit_id);

        //
        // Check for valid configuration
        //

        String app_id = serverExtras.get("appId");

        if (ensure(app_id != null && app_id.length() > 0,         "Invalid AppOnboard App ID") == false) { return false; }

        // Stored before validation, so a failed check leaves the field null or empty.
        requestedZoneId = serverExtras.get("requestedZoneId");

        if (ensure(requestedZoneId != null && requestedZoneId.length() > 0,    "Invalid AppOnboard Zone ID requested") == false) { return false; }

        //
        // Init SDK
        //

        if (AppOnboard.isInitialized() == false) {

            // Parsed as in the interstitial: brackets stripped, split on commas, then each trimmed
            // entry loses its quotes.
            String zone_ids_string = serverExtras.get("zoneIds");

            if (ensure(zone_ids_string != null && zone_ids_string.trim().length() > 1,    "Invalid AppOnboard Zone ID list") == false) { return false; }

            zone_ids_string = zone_ids_string.trim();

            String zone_ids_sub_string = zone_ids_string.substring(1, zone_ids_string.length() - 1);

            String[] zone_ids = zone_ids_sub_string.split(",");

            AppOnboardInitArgs args = new AppOnboardInitArgs(activity, app_id);

            for (int i = 0; i < zone_ids.length; i++) {

                String zone_id = zone_ids[i];

                zone_id = zone_id.trim();

                if (ensure(zone_id != null && zone_id.length() > 2,    "Invalid AppOnboard Zone ID included") == false) { return false; }

                // For example the split entry  "z2" trims to "z2" and is added as z2.
                String zone_id_actual_string = zone_id.substring(1, zone_id.length() - 1);

                args.addZoneId(zone_id_actual_string);
            }

            AppOnboard.init(args);
        }

        // Also true when the SDK was already initialized, even if zoneIds is missing or malformed,
        // since the list is read only on the first init.
        return true;
    }

    //
    // The requested zone serves as the ad network id
    //

    @Override
    protected String getAdNetworkId() {

        return requestedZoneId;
    }

    @Override
    protected void loadWithSdkInitialized(Activity activity, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        Log.i("AppOnboardRewardedVideo", "loadWithSdkInitialized()");

        // Check for valid configuration

        String zone_id = serverExtras.get("requestedZoneId");

        // A non-empty zone in these extras overrides the stored one; otherwise the value from
        // checkAndInitializeSdk stays.
        if (zone_id != null && zone_id.length() > 0) {

            requestedZoneId = zone_id;
        }

        if (ensure(requestedZoneId != null && requestedZoneId.length() > 0,    "Invalid AppOnboard Zone ID requested") == false) {

            // Reports with the local zone_id, which is null or empty on this path, not the stored
            // field.
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AppOnboardRewardedVideoCustomEvent.class, zone_id, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

            return;
        }

        // Start a loop to monitor when zone becomes ready

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Built on the UI thread so the delayed checks run on the main looper every 1000
                // ms.
                handler = new Handler();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // Reads the field on each tick, so a later call that changes
                        // requestedZoneId changes what this poll waits for.
                        if (AppOnboard.isZoneReady(requestedZoneId) == true) {

                            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(AppOnboardRewardedVideoCustomEvent.class, requestedZoneId);

                            return;
                        }

                        // Not ready with caching finished ends the load as NO_FILL; while caching
                        // continues the poll repeats with no limit.
                        if (AppOnboard.isCaching() == false && AppOnboard.isInitialized() == true) {

                            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AppOnboardRewardedVideoCustomEvent.class, requestedZoneId, MoPubErrorCode.NO_FILL);

                            return;
                        }

                        handler.postDelayed(this, 1000);
                    }

                }, 1000);
            }

        });
    }

    //
    // Show the ad
    //

    @Override
    protected void showVideo() {

        Log.i("AppOnboardRewardedVideo", "showVideo()");

        // Check for valid presentation

        if (AppOnboard.isInitialized() == false || requestedZoneId == null) { return; }

        // Returns without any manager callback when the zone is not ready, so no playback error is
        // reported from here.
        if (AppOnboard.isZoneReady(requestedZoneId) == false) { return; }

        MoPubRewardedVideoManager.onRewardedVideoStarted(AppOnboardRewardedVideoCustomEvent.class, requestedZoneId);

        // Show presentation

        AppOnboard.showPresentation(requestedZoneId, new AppOnboardPresentationListener() {

            @Override
            public void onAppOnboardPresentationFinished(AppOnboardPresentationResult result) {

                if (result.success() == true) {

                    // A successful presentation grants a fixed reward of amount 1; closed follows
                    // in every case.
                    MoPubReward reward = MoPubReward.success("Undefined", 1);

                    MoPubRewardedVideoManager.onRewardedVideoCompleted(AppOnboardRewardedVideoCustomEvent.class, requestedZoneId, reward);
                }

                MoPubRewardedVideoManager.onRewardedVideoClosed(AppOnboardRewardedVideoCustomEvent.class, requestedZoneId);
            }
        });
    }

    @Override
    protected void onInvalidate() {

        Log.i("AppOnboardRewardedVideo", "onInvalidate()");

        // Stops a poll that is still waiting for the zone.
        if (handler != null) { handler.removeCallbacksAndMessages(null); }
    }

    /**
     * No activity lifecycle events are forwarded, so null is returned.
     */
    @Override
    protected LifecycleListener getLifecycleListener() { return null; }
}
