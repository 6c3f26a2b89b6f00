/*
 * Adapts a third-party interstitial SDK to the mediation framework's interstitial custom-event
 * contract. loadInterstitial validates the server extras and initializes the SDK once with the
 * zone list. It then either reports loaded at once or polls every second on the UI thread until
 * the requested zone is ready or the SDK stops caching. showInterstitial rechecks readiness,
 * reports shown, and reports dismissed when the presentation finishes. The listener and
 * requestedZoneId fields are set by loadInterstitial and read by showInterstitial, so a load must
 * come first; onInvalidate cancels the pending poll.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.apponboard.sdk.AppOnboard;
import com.apponboard.sdk.AppOnboardInitArgs;
import com.apponboard.sdk.AppOnboardPresentationListener;
import com.apponboard.sdk.AppOnboardPresentationResult;

import java.util.Map;

class AppOnboardInterstitialCustomEvent extends CustomEventInterstitial {

    /**
     * Set at the start of each load, before any validation, because ensure reports failures
     * through it.
     */
    CustomEventInterstitialListener listener;
    String requestedZoneId;
    /**
     * True once loaded has been reported by the immediate check or by the poll; showInterstitial
     * uses it to send loaded itself if neither did.
     */
    boolean sentLoadedNotification;
    /**
     * Created on the UI thread by the poll so its delayed posts run on the main looper;
     * onInvalidate removes its queued callbacks.
     */
    Handler handler;

    //
    // Method that checks a condition and if false print an error message and notifies the listener about it
    //

    boolean ensure(boolean status, String error) {

        // True lets the caller continue; on false it has already logged and reported
        // ADAPTER_CONFIGURATION_ERROR, so callers simply return.
        if (status == true) {
            return true;
        }

        Log.e("AppOnboardInterstitial", error);

        listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

        return false;
    }

    //
    // Load the ad
    //

    @Override
    protected void loadInterstitial(Context context,
                                    CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras,
                                    Map<String, String> serverExtras) {

        Log.i("AppOnboardInterstitial", "loadInterstitial()");
        // Kept so the nested poll runnable can set sentLoadedNotification on this instance.
        AppOnboardInterstitialCustomEvent outer = this;

        listener = customEventInterstitialListener;
        sentLoadedNotification = false;

        //
        // Check for valid configuration
        //

        if (ensure(context instanceof Activity,                   "Context must be an instance of Activity") == false) { return; }

        Activity activity = (Activity)context;

        String app_id = serverExtras.get("appId");

        if (ensure(app_id != null && app_id.length() > 0,         "Invalid AppOnboard App ID")             == false) { return; }

        // This local shadows the field, and the poll runnable captures this local value rather
        // than reading the field.
        String requestedZoneId = serverExtras.get("requestedZoneId");

        if (ensure(requestedZoneId != null && requestedZoneId.length() > 0,         "Invalid AppOnboard Zone ID requested")             == false) { return; }

        this.requestedZoneId = requestedZoneId;

        //
        // Init SDK
        //

        if (AppOnboard.isInitialized() == false) {

            // The zone list is only needed for the first init; later loads skip reading and
            // parsing it.
            String zone_ids_string = serverExtras.get("zoneIds");

            // A trimmed length above 1 guarantees the bracket strip below has two characters to
            // remove.
            if (ensure(zone_ids_string != null && zone_ids_string.trim().length() > 1,    "Invalid AppOnboard Zone ID list") == false) { return; }

            zone_ids_string = zone_ids_string.trim();

            // Strips the first and last characters, the list brackets; for example ["z1", "z2"]
            // becomes "z1", "z2", which splits into "z1" and  "z2".
            String zone_ids_sub_string = zone_ids_string.substring(1, zone_ids_string.length() - 1);

            String[] zone_ids = zone_ids_sub_string.split(",");

            AppOnboardInitArgs args = new AppOnboardInitArgs(activity, app_id);

            for (int i = 0; i < zone_ids.length; i++) {

                String zone_id = zone_ids[i];

                zone_id = zone_id.trim();

                // After trimming, each entry needs more than its two quote characters; an empty
                // list [] splits into one empty entry and fails here.
                if (ensure(zone_id != null && zone_id.length() > 2,    "Invalid AppOnboard Zone ID included") == false) { return; }

                // Drops the surrounding quotes, so the entry "z1" is registered as z1.
                String zone_id_actual_string = zone_id.substring(1, zone_id.length() - 1);

                args.addZoneId(zone_id_actual_string);
            }

            AppOnboard.init(args);
        }

        //
        // Notify if zone is already ready
        //

        if (AppOnboard.isZoneReady(requestedZoneId) == true) {

            // The zone is already cached from an earlier init, so loaded is reported synchronously
            // and no poll starts.
            sentLoadedNotification = true;

            listener.onInterstitialLoaded();

            return;
        }

        //
        // Else start a loop to monitor when zone becomes ready
        //

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Built inside runOnUiThread so it binds to the main looper; the first check runs
                // after 1000 ms.
                handler = new Handler();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (AppOnboard.isZoneReady(requestedZoneId) == true) {

                            outer.sentLoadedNotification = true;

                            customEventInterstitialListener.onInterstitialLoaded();

                            return;
                        }

                        // Not ready while caching has stopped is treated as NO_FILL; otherwise the
                        // check repeats every 1000 ms with no upper limit.
                        if (AppOnboard.isCaching() == false && AppOnboard.isInitialized() == true) {

                            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);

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
    protected void showInterstitial() {

        Log.i("AppOnboardInterstitial", "showInterstitial()");

        // Check for valid presentation

        if (AppOnboard.isInitialized() == false || requestedZoneId == null) {

            // Reached when show comes before a load has stored requestedZoneId, or when the SDK
            // was never initialized.
            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

            return;
        }

        if (AppOnboard.isZoneReady(requestedZoneId) == false) {

            listener.onInterstitialFailed(MoPubErrorCode.NO_FILL);

            return;
        }

        // Notify app

        listener.onInterstitialShown();

        // Covers a zone that became ready after the poll ended with NO_FILL or was cancelled; here
        // loaded is sent after shown.
        if (sentLoadedNotification == false) {

            // If didn't notify loaded earlier, now notify loaded as well

            sentLoadedNotification = true;

            listener.onInterstitialLoaded();
        }

        // Show interstitial

        CustomEventInterstitialListener listener = this.listener;

        // The callback uses the local listener captured just above and reports dismissed whatever
        // the presentation result is.
        AppOnboard.showPresentation(requestedZoneId, new AppOnboardPresentationListener() {

            @Override
            public void onAppOnboardPresentationFinished(AppOnboardPresentationResult result) {

                listener.onInterstitialDismissed();
            }
        });
    }

    @Override
    protected void onInvalidate() {

        Log.i("AppOnboardInterstitial", "onInvalidate()");

        // Stops a poll that is still waiting for the zone.
        if (handler != null) { handler.removeCallbacksAndMessages(null); }
    }
}
