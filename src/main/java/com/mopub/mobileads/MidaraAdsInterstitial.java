/*
 * Adapts a native-backed ad SDK to the interstitial custom-event contract, with this object
 * registered as the SDK's single global listener. loadInterstitial checks four server extras and
 * configures the SDK under a class-wide lock. It then reports loaded or VIDEO_NOT_AVAILABLE at
 * once from canDisplay, with no polling. showInterstitial re-registers this listener and shows the
 * placement stored by the load; SDK callbacks then map to shown, clicked, dismissed or failed.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import com.midara.device.HA;
import com.midara.hads.MidaraAdsListener;
import com.midara.hads_controller.HadsAndroidInterface;
import com.midara.hads_interface.MidaraAdsInterface;

import java.util.Map;

/**
 * Interstitial adapter for Midara Ads; the native library must be loaded before any SDK call,
 * hence the static initializer.
 */
public class MidaraAdsInterstitial extends CustomEventInterstitial implements MidaraAdsListener {
    static {System.loadLibrary("HadsSDK");}

    private CustomEventInterstitialListener mListener;
    private String mPlacement;

    @Override
    public void loadInterstitial(Context context,
                                        CustomEventInterstitialListener customEventInterstitialListener,
                                        Map<String, Object> localExtras,
                                        Map<String, String> serverExtras) {
        // Stored first because every failure path below reports through it.
        mListener = customEventInterstitialListener;

        mPlacement = serverExtras.get("placement");
        String project = serverExtras.get("project");
        String sku = serverExtras.get("sku");
        String backend = serverExtras.get("backend");

        // All four values must be present and non-empty; any gap fails the load before the SDK is
        // touched.
        if ((mPlacement == null || mPlacement.isEmpty())
                || (project == null || project.isEmpty())
                || (sku == null || sku.isEmpty())
                || (backend == null || backend.isEmpty())) {
            mListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // Class-wide lock so concurrent loads set the config only once, while no listener has been
        // registered yet; every load hands its own activity and context on.
        synchronized (MidaraAdsListener.class) {
            // The cast requires context to be an Activity; any other Context throws
            // ClassCastException.
            HA.SetActivity((Activity) context);
            MidaraAdsInterface.nativeHadsSetContext(context);
            // A null listener means no adapter has loaded yet, so only the first load sends
            // setConfig, and later loads reuse that config even if their extras differ.
            if (HadsAndroidInterface.getListener() == null) {
                if (!HadsAndroidInterface.setConfig(project, sku, backend)) {
                    mListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    return;
                }
            }

            HadsAndroidInterface.setListener(this);
        }

        // Readiness is checked once, right after setup; an SDK that is not ready fails the load
        // rather than being waited on.
        if (HadsAndroidInterface.canDisplay())
            mListener.onInterstitialLoaded();
        else
            mListener.onInterstitialFailed(MoPubErrorCode.VIDEO_NOT_AVAILABLE);
    }

    @Override
    public void showInterstitial() {
        // Taken back before showing because a later load of another adapter may have replaced the
        // listener.
        HadsAndroidInterface.setListener(this);

        if (HadsAndroidInterface.canDisplay())
            HadsAndroidInterface.showPlacement(mPlacement);
        else
            mListener.onInterstitialFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
    }

    @Override
    public void onVideoStarted() {
        mListener.onInterstitialShown();
    }

    /**
     * Completion is not reported here; dismissal arrives through onClose.
     */
    @Override
    public void onVideoFinished(boolean videoCompleted) {

    }

    @Override
    public void onVideoError() {
        mListener.onInterstitialFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
    }

    @Override
    public void onBannerShown() {

    }

    @Override
    public void onError() {
        mListener.onInterstitialFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
    }

    @Override
    public void onAction() {
        mListener.onInterstitialClicked();
    }

    @Override
    public void onClose() {
        mListener.onInterstitialDismissed();
    }

    @Override
    public void onInvalidate() {
        // Releases the SDK's listener slot unless another adapter has taken it since.
        if (HadsAndroidInterface.getListener() == this) HadsAndroidInterface.setListener(null);
    }
}
