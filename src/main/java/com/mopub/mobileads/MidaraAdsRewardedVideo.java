/*
 * Adapts the same native-backed SDK to the rewarded-video contract, reporting through the
 * framework's static manager with an empty network ID. checkAndInitializeSdk does nothing, so
 * loadWithSdkInitialized does all the work. It checks four server extras, configures the SDK under
 * the lock shared with the interstitial, registers this object as the SDK listener, and reports
 * success or VIDEO_NOT_AVAILABLE from a single canDisplay check. showVideo re-registers the
 * listener and shows the placement saved by the load; the listener callbacks then become started,
 * completed, clicked, closed or playback-error events.
 */
package com.mopub.mobileads;

import android.app.Activity;

import com.midara.device.HA;
import com.midara.hads.MidaraAdsListener;
import com.midara.hads_controller.HadsAndroidInterface;
import com.midara.hads_interface.MidaraAdsInterface;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import java.util.Map;

/**
 * Rewarded video adapter for Midara Ads; all setup happens in loadWithSdkInitialized, so the init
 * check always succeeds.
 */
public class MidaraAdsRewardedVideo extends CustomEventRewardedVideo implements MidaraAdsListener {
    /**
     * Set by each load and read by showVideo; it is still null if showVideo runs before any load.
     */
    private String mPlacement;

    static {System.loadLibrary("HadsSDK");}

    @Override
    public boolean checkAndInitializeSdk(Activity launcherActivity,
                                         Map<String, Object> localExtras,
                                         Map<String, String> serverExtras)
    {
        // Always succeeds so the framework moves straight on to loadWithSdkInitialized.
        return true;
    }

    @Override
    public void loadWithSdkInitialized(Activity activity,
                                       Map<String, Object> localExtras,
                                       Map<String, String> serverExtras)
    {
        mPlacement = serverExtras.get("placement");
        String project = serverExtras.get("project");
        String sku = serverExtras.get("sku");
        String backend = serverExtras.get("backend");


        // Any missing or empty value fails the load before the SDK is touched.
        if ((mPlacement == null || mPlacement.isEmpty())
                || (project == null || project.isEmpty())
                || (sku == null || sku.isEmpty())
                || (backend == null || backend.isEmpty())) {
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // Same shared lock as the interstitial so both adapters configure the SDK only once; every
        // load hands its own activity on.
        synchronized (MidaraAdsListener.class) {
            HA.SetActivity(activity);
            MidaraAdsInterface.nativeHadsSetContext(activity);
            // Configuration is sent only while no listener is registered, so the project, sku and
            // backend of the first load stay in force.
            if (HadsAndroidInterface.getListener() == null) {
                if (!HadsAndroidInterface.setConfig(project, sku, backend)) {
                    MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    return;
                }
            }

            HadsAndroidInterface.setListener(this);
        }

        // A single immediate check; an SDK that is not ready fails the load instead of being
        // waited on.
        if (HadsAndroidInterface.canDisplay())
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(getClass(), getAdNetworkId());
        else
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.VIDEO_NOT_AVAILABLE);
    }

    @Override
    public boolean hasVideoAvailable() {
        return HadsAndroidInterface.canDisplay();
    }

    @Override
    public void showVideo() {
        // Reclaims the global listener slot in case another adapter has registered since this
        // load.
        HadsAndroidInterface.setListener(this);

        // Unavailability is reported as a playback error rather than ignored.
        if (hasVideoAvailable())
            HadsAndroidInterface.showPlacement(mPlacement);
        else
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(getClass(), getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
    }

    @Override
    public void onVideoStarted() {
        MoPubRewardedVideoManager.onRewardedVideoStarted(getClass(), getAdNetworkId());
    }

    @Override
    public void onVideoFinished(boolean finished) {
        // Only a fully watched video grants a reward, with an empty type and amount 0; closed
        // arrives separately through onClose.
        if (finished) MoPubRewardedVideoManager.onRewardedVideoCompleted(getClass(), getAdNetworkId(), MoPubReward.success("", 0));
    }

    @Override
    public void onVideoError() {
        MoPubRewardedVideoManager.onRewardedVideoPlaybackError(getClass(), getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
    }

    @Override
    public void onBannerShown() {

    }

    @Override
    public void onError() {
        MoPubRewardedVideoManager.onRewardedVideoPlaybackError(getClass(), getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
    }

    @Override
    public void onAction() {
        MoPubRewardedVideoManager.onRewardedVideoClicked(getClass(), getAdNetworkId());
    }

    @Override
    public void onClose() {
        MoPubRewardedVideoManager.onRewardedVideoClosed(getClass(), getAdNetworkId());
    }

    /**
     * Nothing is cleared, so this object stays registered as the SDK listener after invalidation.
     */
    @Override
    public void onInvalidate() {

    }

    @Override
    public String getAdNetworkId() {
        // Every manager callback in this class passes this empty ID.
        return "";
    }

    @Override
    public LifecycleListener getLifecycleListener() {
        return null;
    }
}
