package com.midara.hads;

/**
 * Receives the ad events of the video and banner activities.
 */
public interface MidaraAdsListener {
    void onVideoStarted();

    /**
     * True when played to its end, false when closed during playback.
     */
    void onVideoFinished(boolean videoCompleted);

    void onVideoError();

    void onBannerShown();

    void onAction();

    void onClose();

    void onError();
}
