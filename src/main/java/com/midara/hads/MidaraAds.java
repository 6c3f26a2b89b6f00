/*
 * Launches the video and banner placement activities from a caller's activity and can close them
 * again. init must store a listener first: each public call logs an error and returns while it is
 * null, and the launched activities report back through it. The request code of the last launch is
 * kept so closeActivePlacement can finish that activity.
 */
package com.midara.hads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MidaraAds {
    private static final int BANNER_ACTIVITY = 1;
    private static final int VIDEO_ACTIVITY = 2;
    /**
     * 0 until something is launched; after that, the request code (1 or 2) of the most recent
     * launch.
     */
    private static int mCurrentActivity = 0;

    public enum Source {
        URL,
        STORAGE,
        PACKAGE
    };

    public static MidaraAdsListener sListener;

    public static void init(MidaraAdsListener listener)
    {
        sListener = listener;
    }

    /**
     * playerOptions needs at least four entries: a non-zero index 0 closes the video after
     * watching, indexes 2 and 3 pass through as showX and orientation, and index 1 is not read.
     * The location extra is the Source ordinal, so STORAGE sends 1.
     */
    static public void playVideo(Activity activity, String videoPath, String overlayImage, Source srcToLoadMediaFrom, int[] playerOptions)
    {
        if(sListener == null) {
            Logger.E("HuugeAds not initialized! Please call the init() function first!");
            return;
        }

        Uri videoUri = getUri(activity, videoPath, srcToLoadMediaFrom);
        Uri interstitialUri = getUri(activity, overlayImage, srcToLoadMediaFrom);
        Logger.I("Opening video at: " + videoUri.toString() + ", interstitial: " + interstitialUri.toString());

        Intent intent = new Intent(activity, MidaraVideoActivity.class);
        intent.putExtra("videoUri", videoUri.toString());
        intent.putExtra("imageUri", interstitialUri.toString());
        intent.putExtra("location", srcToLoadMediaFrom.ordinal());
        intent.putExtra("closeVideoAfterWatching", playerOptions[0] != 0);
        intent.putExtra("showX", playerOptions[2]);
        intent.putExtra("orientation", playerOptions[3]);

        activity.startActivityForResult(intent, VIDEO_ACTIVITY);
        mCurrentActivity = VIDEO_ACTIVITY;
    }

    static public void showBanner(Activity activity, String bannerPath, Source srcToLoadBannerFrom)
    {
        if(sListener == null) {
            Logger.E("HuugeAds not initialized! Please call the init() function first!");
            return;
        }

        Uri bannerUri = getUri(activity, bannerPath, srcToLoadBannerFrom);
        Logger.I("Opening banner at: " + bannerUri.toString());

        Intent i = new Intent(Intent.ACTION_RUN, bannerUri, activity, MidaraBannerActivity.class);
        activity.startActivityForResult(i, BANNER_ACTIVITY);
        mCurrentActivity = BANNER_ACTIVITY;
    }

    static public void closeActivePlacement(Activity activity)
    {
        if(sListener == null) {
            Logger.E("HuugeAds not initialized! Please call the init() function first!");
            return;
        }

        if(mCurrentActivity == 0) {
            Logger.E("HuugeAds error: attempting to close a non-existant activity!");
            return;
        }

        activity.finishActivity(mCurrentActivity);
    }

    private static Uri getUri(Activity activity, String path, Source source) {
        switch (source) {
            case STORAGE:
                return Uri.parse("file://"+path);
            case PACKAGE:
            case URL:
            default:
                return Uri.parse(path);
        }
    }
}
