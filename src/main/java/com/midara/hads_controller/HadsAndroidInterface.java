/*
 * Forwards ad events to whichever MidaraAdsListener was last set, logging each one under the
 * "MidaraAdsListener" tag, and declares static native entry points for placements and config. All
 * callers share the one static listener, so setting a new one replaces the old one for every later
 * event.
 */
package com.midara.hads_controller;

import android.util.Log;

import com.midara.hads.MidaraAdsListener;

/**
 * Static bridge between native code and a single MidaraAdsListener; it holds no per-instance
 * state.
 */
public class HadsAndroidInterface {
    /**
     * Null until setListener is called. Each forwarding method checks it, so events that arrive
     * before registration, or after null was passed, are only logged.
     */
    private static MidaraAdsListener sListener;

    static public void setListener(MidaraAdsListener listener) {
        sListener = listener;
    }

    static public MidaraAdsListener getListener() {
        return sListener;
    }

    static public void onAction() {
        Log.d("MidaraAdsListener", "onAction");
        if (sListener != null) sListener.onAction();
    }

    static public void onVideoStarted() {
        Log.d("MidaraAdsListener", "onVideoStarted");
        if (sListener != null) sListener.onVideoStarted();
    }

    static public void onVideoFinished(boolean completed) {
        // The completed flag is logged and handed on unchanged to the listener.
        Log.d("MidaraAdsListener", "onVideoFinished: completed: " + completed);
        if (sListener != null) sListener.onVideoFinished(completed);
    }

    static public void onVideoError() {
        Log.d("MidaraAdsListener", "onVideoError");
        if (sListener != null) sListener.onVideoError();
    }

    static public void onBannerShown() {
        Log.d("MidaraAdsListener", "onBannerShown");
        if (sListener != null) sListener.onBannerShown();
    }

    static public void onClose() {
        Log.d("MidaraAdsListener", "onClose");
        if (sListener != null) sListener.onClose();
    }

    static public void onError() {
        Log.d("MidaraAdsListener", "onError");
        if (sListener != null) sListener.onError();
    }

    /**
     * These are implemented outside Java, so the library that provides them must be loaded before
     * any of them is called; otherwise the JVM throws UnsatisfiedLinkError.
     */
    static public native boolean setConfig(String ukey, String value, String type);

    static public native String getActivePlacementName();

    static public native void showPlacement(String placementName);

    static public native void closePlacement();

    static public native boolean canDisplay();
}
