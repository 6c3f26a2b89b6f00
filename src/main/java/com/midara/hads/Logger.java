/*
 * Static logging helpers: I, D and E each pass the message to Msg with a level, and Msg calls the
 * matching android.util.Log method, so all output shares one tag.
 */
package com.midara.hads;

import android.util.Log;

/**
 * Thin wrapper sending every message to android.util.Log under the single tag "MidaraAds".
 */
class Logger {

    private static final String name = "MidaraAds";
    enum DebugLevel {
        INFO, DEBUG, ERROR
    }
    public static void I(String message) {
        Msg(message, DebugLevel.INFO);
    }
    public static void D(String message) {
        Msg(message, DebugLevel.DEBUG);
    }
    public static void E(String message) {
        Msg(message, DebugLevel.ERROR);
    }

    // Display method
    private static void Msg(String message, DebugLevel debugLevel) {
        // Each level maps to exactly one Log call; no level is filtered out.
        switch (debugLevel) {
            case INFO:
                Log.i(name, message);
                break;
            case DEBUG:
                Log.d(name, message);
                break;
            case ERROR:
                Log.e(name, message);
                break;
        }
    }
}
