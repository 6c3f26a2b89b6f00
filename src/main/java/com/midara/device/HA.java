/*
 * Collects device, app, display, storage, carrier and advertising-id details into public static
 * fields and returns them as one string array, and also answers connectivity and
 * screen-orientation queries. Every method reads through the static mActivity, so SetActivity must
 * run before any of them. fillDeviceInfo drives the collection: it fills the simple fields itself,
 * then calls getGaid, getDisplayMetrics and getFreeSpace, which write into shared statics that it
 * finally copies into the array. connectionStatus, DeviceNetworkType and getOrientation recompute
 * their answers on each call.
 */
package com.midara.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class HA {
    private final static String TAG="Midara Device";
    /**
     * Holds the activity that every query gets its services, package and window from; SetActivity
     * must set it first.
     */
    public static Activity mActivity;

    public static boolean DEBUG =false;

    public static String uuid = "";//random id generated on each fillDeviceInfo call
    public static String manufacturer = ""; //phone manufacturer (Apple/Samsung etc..)
    public static String model = "";//Phone model ("iPhone6s")
    public static String osVersion = "";//Android / iOS version
    public static String language = "";//Phone language
    public static String appVersion = "";//apk version name
    public static int freeSpace = 0;//in Mb returns available space (in MB) left on /data
    public static String deviceType;//either "phone" or "tablet"
    public static String carrier = "";//carrier name returned by carrier manager
    public static String gaid = "";//AdId
    public static String androidId = "";//AndroidId
    public static int screenWidth = 0, screenHeight = 0;//screen resolution in pixels
    /**
     * Stays null until fillDeviceInfo finds the package info, so its slot in the returned array
     * can be null.
     */
    public static String bundleId;//PACKAGE NAME
    public static String sdkVersion = "";//sdk version ("23")
    public static String architecture = "";//device architecture ("arm64")
    public static String location = "";//always empty

    public static void SetActivity(Activity a) {
        mActivity = a;
    }

    /**
     * Refreshes the info fields and returns 17 strings in a fixed order that callers read by
     * position: appVersion, osVersion, manufacturer, model, carrier, location, language, gaid,
     * androidId, uuid, screenWidth, screenHeight, deviceType, bundleId, freeSpace, architecture,
     * sdkVersion. It can block for about one second inside getGaid.
     */
    public static String[] fillDeviceInfo() {
        log("fillDeviceInfo");
        // If the package lookup fails, appVersion and bundleId keep whatever they held before.
        try {
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            appVersion = pInfo.versionName;
            bundleId = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        osVersion = Build.VERSION.RELEASE;
        sdkVersion = Integer.toString(Build.VERSION.SDK_INT);
        architecture = System.getProperty("os.arch");
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;

        TelephonyManager manager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        carrier = manager.getNetworkOperatorName();

        location = "";
        language = Locale.getDefault().getLanguage();

        // use AdvertisingIdClient to get gaid, except on Amazon devices
        if (!"Amazon".equals(manufacturer)) {
            // On Amazon devices this is skipped and gaid keeps its previous value, initially
            // empty.
            gaid = getGaid();
        }

        // android id
        androidId = Settings.Secure.getString(mActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A null or empty secure id falls back to the system setting of the same name, and a null
        // there becomes empty, so androidId is never null after this block.
        if (androidId == null || androidId.length() == 0) {
            androidId = Settings.System.getString(mActivity.getContentResolver(),
                    Settings.System.ANDROID_ID);
            if (androidId == null) {
                androidId = "";
            }
        }

        // These write screenWidth, screenHeight, deviceType and freeSpace, which the array below
        // reads, so they must run before it is built.
        getDisplayMetrics();
        getFreeSpace();

        uuid = UUID.randomUUID().toString();

        String[] results = new String[]{appVersion, osVersion, manufacturer, model, carrier, location,
                language, gaid, androidId, uuid, screenWidth+"", screenHeight+"",
                deviceType, bundleId, freeSpace+"",architecture,sdkVersion};

        log("fillDeviceInfo done!");
        return results;
    }

    /**
     * Hands the id from the worker thread back to getGaid; it is recreated on each call and
     * cleared afterwards.
     */
    private static AtomicReference<String> gaidHolder;
    // looks the advertising id up on a worker thread, waiting at most one second for it
    private static String getGaid() {
        // Released only when the id is found; on any failure the worker just logs, so the await
        // runs to its one-second limit and an empty string is returned.
        CountDownLatch latch = new CountDownLatch(1);
        gaidHolder = new AtomicReference<String>();
        Thread gaidThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String gaid = "";
                try {
                    // The advertising id client is reached by reflection, so the class only has to
                    // be present at run time; without it the id stays empty.
                    Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
                    Object advertisingIdInfo = getAdvertisingIdInfoMethod.invoke(null, mActivity);

                    Class<?> classAdInfo = advertisingIdInfo.getClass();
                    Method getIdMethod = classAdInfo.getMethod("getId");
                    gaid = (String) getIdMethod.invoke(advertisingIdInfo);
                    log("got gaid " + gaid);
                    gaidHolder.set(gaid);
                    latch.countDown();
                } catch (ClassNotFoundException e1) {
                    log("gaid ClassNotFound ");
                } catch (InvocationTargetException e2) {
                    log("gaid invokeException");
                } catch (Exception e) {
                    log("exception");
                }
            }
        });

        try {
            gaidThread.start();
            // The await's result is not checked: a timeout and an interrupt both fall through to
            // reading the holder, so an id that arrives after the wait is not returned.
            latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
        String gaid = gaidHolder.get();
        if (gaid == null) {
            gaid = "";
        }
        gaidHolder = null;
        return gaid;
    }

    /**
     * Classifies the device by physical diagonal: pixels divided by dpi give inches on each axis,
     * then Pythagoras. For example, 1080x1920 at 420 dpi gives 2.57 by 4.57 inches, about 5.24
     * diagonal, so phone; 1600x2560 at 320 dpi gives 5 by 8, about 9.43, so tablet.
     */
    private static void getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        float yInches = metrics.heightPixels / metrics.ydpi;
        float xInches = metrics.widthPixels / metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        // The cutoff is inclusive, so exactly 6.5 inches counts as a tablet.
        if (diagonalInches >= 6.5) {
            deviceType = "tablet";
        } else {
            deviceType = "phone";
        }
    }

    /**
     * Free space on the data partition is available blocks times block size, divided by 1024*1024.
     * It uses the int getters below API 18 and the long getters from then on. For example, 262144
     * blocks of 4096 bytes give 1073741824 bytes, so 1024 MB.
     */
    @SuppressWarnings("deprecation")
    private static void getFreeSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesAvailable = 0;
        long bytesPerBlock = 0;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            bytesAvailable = stat.getAvailableBlocks();
            bytesPerBlock = stat.getBlockSize();
        }else{
            bytesAvailable = stat.getAvailableBlocksLong();
            bytesPerBlock = stat.getBlockSizeLong();
        }
        // The product is formed in long before dividing, and only the megabyte count is narrowed
        // to int; any fraction of a megabyte is dropped.
        freeSpace = (int) (bytesPerBlock * bytesAvailable/ (1024L*1024L));
    }

    /**
     * Wifi and mobile are checked separately, and wifi is reported when both are connected or
     * connecting. A SecurityException on either query, or a missing ConnectivityManager, counts as
     * not connected.
     */
    public static int connectionStatus() {
        boolean isWiFi = false;
        boolean isMobile = false;
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm!=null){
            NetworkInfo wf = null;
            try{
                wf = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }catch(SecurityException exc){

            }
            NetworkInfo mb= null;
            try{
                mb = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }catch(SecurityException exc){

            }
            if (wf != null && wf.isConnectedOrConnecting()) {
                isWiFi = true;
            }
            if (mb != null && mb.isConnectedOrConnecting()) {
                isMobile = true;
            }
        }

        // returns 0 - no connection; 1 - wifi; 2 - mobile;
        if (isWiFi) {
            return 1;
        } else {
            if(isMobile){
                return 2;
            }else{
                return 0;
            }
        }
    }

    /**
     * Decides the device's natural orientation from the rotation and the current pixel size, then
     * maps the rotation to an ActivityInfo constant. For example, rotation 90 with 1920x1080 means
     * natural portrait and gives LANDSCAPE; rotation 90 with 1080x1920 means natural landscape and
     * gives PORTRAIT.
     */
    private static int getScreenOrientation()
    {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation)
            {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else
        {
            switch(rotation)
            {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }


    /**
     * Returns the same value as getScreenOrientation; the debug log names PORTRAIT as plain
     * portrait.
     */
    public static int getOrientation() {
        int orientation = getScreenOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
            log("orientation: Landscape");
        }
        else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
        {
            log("orientation: reverse Landscape");
        }
        else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
        {
            log("orientation: reverse Portrait");
        }
        else
        {
            log("orientation: Portrait");
        }
        return orientation;
    }

    // define application's network type
    static class DeviceNetworkTypeEnum {
        // unknown
        private static int NETWORK_TYPE_UNKNOWN = 0;
        // 2G
        private static int NETWORK_TYPE_2G = 1;
        // 3G_SLOW
        private static int NETWORK_TYPE_3G_SLOW = 2;
        // 3G_Fast
        private static int NETWORK_TYPE_3G_FAST = 3;
        // 4G
        private static int NETWORK_TYPE_4G = 4;
        // Wifi
        private static int NETWORK_TYPE_WIFI = 5;
    }

    /**
     * Returns a DeviceNetworkTypeEnum code from 0 to 5: the wifi code for an active wifi network
     * and a bucket chosen from the subtype for mobile. It returns 0 when there is no active
     * network, when that network is not connected, or when it is neither wifi nor mobile.
     */
    public static int DeviceNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()){
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                return DeviceNetworkTypeEnum.NETWORK_TYPE_WIFI;
            }
            else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                int networkType = networkInfo.getSubtype();
                log("networkType: " + networkType);
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return DeviceNetworkTypeEnum.NETWORK_TYPE_2G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return DeviceNetworkTypeEnum.NETWORK_TYPE_3G_FAST;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case 19: // LTE_CA
                        return DeviceNetworkTypeEnum.NETWORK_TYPE_4G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return DeviceNetworkTypeEnum.NETWORK_TYPE_3G_SLOW;
                    default:
                        return DeviceNetworkTypeEnum.NETWORK_TYPE_WIFI;
                }
            }
        }
        return DeviceNetworkTypeEnum.NETWORK_TYPE_UNKNOWN;

    }

    /**
     * All debug output goes through here so DEBUG turns it on or off at once; the Log.e calls in
     * getScreenOrientation do not pass through here.
     */
    private static void log(String message) {
        if(DEBUG){
            Log.d(TAG, message);
        }
    }
}
