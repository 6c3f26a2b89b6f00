/*
 * Connects MidaraAds to native code in both directions. Static methods take calls from outside,
 * turn integer source codes into MidaraAds.Source values and act on the Activity stored by init.
 * The single instance registered in init receives MidaraAds listener callbacks and relays them to
 * instance native methods. init also works out the storage directories once and hands them to
 * native code.
 */
package com.midara.hads_interface;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.midara.hads.MidaraAds;
import com.midara.hads.MidaraAdsListener;

/**
 * Receives ad events from MidaraAds and passes each one on to native code through the private
 * native methods below.
 */
public class MidaraAdsInterface implements MidaraAdsListener {
    private static final String name = "MidaraAdsInterface";
    /**
     * Created and registered in init; kept in a static field so the registered listener object
     * stays reachable.
     */
    private static MidaraAdsInterface sInstance = null;
    private static Activity mActivity = null;
    /**
     * Absolute path of the app's private files directory, with no trailing slash.
     */
    private static String mInternalDir = null;
    /**
     * Stays null when external storage is not mounted, and that null is what nativeInitStorage
     * receives.
     */
    private static String mExternalDir = null;

    public MidaraAdsInterface() {

    }

    private native void nativeVideoStarted();

    private native void nativeVideoFinished(boolean videoCompleted);

    private native void nativeVideoError();

    private native void nativeBannerShown();

    private native void nativeOnAction();

    private native void nativeOnClose();

    private static native void nativeInitStorage(String internal, String external);

    public static native void nativeHadsSetContext(Object context);

    /**
     * Must run before any other static method here, because they all use mActivity. The instance
     * is registered with MidaraAds before mActivity is set.
     */
    public static void init(Activity activity) {
        sInstance = new MidaraAdsInterface();
        MidaraAds.init(sInstance);
        mActivity = activity;

        try {
            // getFileStreamPath only builds a path for the name "aaa" inside the private files
            // directory, so its parent is that directory and no such file needs to exist.
            mInternalDir = mActivity.getFileStreamPath("aaa").getParentFile().getAbsolutePath();
            Log.d("HADS", "internal dir: " + mInternalDir);

            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(state)) {
                // Built by hand as <external root>/Android/data/<package>/files/, ending in a
                // slash, unlike the internal path.
                mExternalDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/Android/data/" + mActivity.getPackageName() + "/files/";
                Log.d("HADS", "external dir: " + mExternalDir);
            }

            nativeInitStorage(mInternalDir, mExternalDir);
        } catch (Exception e) {
            // Rethrown unchecked, so a failure here ends init. By this point the instance is
            // already registered with MidaraAds and mActivity is already set.
            throw new RuntimeException(e);
        }
    }

    /**
     * playerOptions needs at least 4 elements, since indexes 0 to 3 are read for logging
     * before anything else runs.
     */
    public static void playVideo(String videoPath, String bannerPath, int vidSource, int bannerSource, int[] playerOptions) {
        Log.d(name, "playVideo, closeVideoAfterWatching: " + playerOptions[0] +
                ", isStreamed: " + playerOptions[1] + ", showX: " + playerOptions[2] +
                ", orientation: " + playerOptions[3] + ", vidSource: " + vidSource + ", bannerSource: " + bannerSource);
        // 0 means videoPath is a URL and 1 means it is a stored file. Any other value only logs,
        // and no video is played.
        switch (vidSource) {
            case 0:
                MidaraAds.playVideo(mActivity, videoPath, bannerPath, MidaraAds.Source.URL, playerOptions);
                break;
            case 1:
                MidaraAds.playVideo(mActivity, videoPath, bannerPath, MidaraAds.Source.STORAGE, playerOptions);
                break;
            default:
                Log.i(name, "Unsupported version of video source: " + vidSource);
                break;
        }
    }

    public static void showBanner(String bannerPath, int bannerSource) {
        // Same mapping as playVideo: 0 selects URL and 1 selects STORAGE. Anything else is logged
        // and no banner is shown.
        switch (bannerSource) {
            case 0:
                MidaraAds.showBanner(mActivity, bannerPath, MidaraAds.Source.URL);
                break;
            case 1:
                MidaraAds.showBanner(mActivity, bannerPath, MidaraAds.Source.STORAGE);
                break;
            default:
                Log.i(name, "Unsupported version of video source: " + bannerSource);
                break;
        }
    }

    public static void closeActivePlacement() {
        MidaraAds.closeActivePlacement(mActivity);

    }
    public static void openLinkInBrowser(String urlStr) {
        Log.i(name, "opening link \"" + urlStr + "\"");
        // Uri.parse does not validate the string. ACTION_VIEW leaves it to the system to pick a
        // handler, and startActivity throws ActivityNotFoundException when no activity can open
        // the link.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
        mActivity.startActivity(i);
    }

    /**
     * This callback and those below pass each event on unchanged to the matching native method on
     * this instance.
     */
    @Override
    public void onVideoStarted() {
        nativeVideoStarted();
    }

    @Override
    public void onVideoFinished(boolean videoCompleted) {
        nativeVideoFinished(videoCompleted);
    }

    @Override
    public void onVideoError() {
        nativeVideoError();
    }

    @Override
    public void onBannerShown() {
        nativeBannerShown();
    }

    @Override
    public void onAction() {
        nativeOnAction();
    }

    @Override
    public void onClose() {
        nativeOnClose();
    }

    @Override
    public void onError() {
    }
}
