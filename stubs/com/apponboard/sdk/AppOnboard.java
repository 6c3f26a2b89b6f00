// Stand-in for the AppOnboard SDK, an ad service that no registry here serves. It keeps the zone
// ids that init named; those zones are ready, nothing caches in the background, and a
// presentation finishes at once.
package com.apponboard.sdk;

import java.util.HashSet;
import java.util.Set;

public class AppOnboard {
    private static final Set<String> sZoneIds = new HashSet<String>();
    private static boolean sInitialized = false;

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void init(AppOnboardInitArgs args) {
        sZoneIds.addAll(args.zoneIds);
        sInitialized = true;
    }

    public static boolean isZoneReady(String zoneId) {
        return sZoneIds.contains(zoneId);
    }

    public static boolean isCaching() {
        return false;
    }

    public static void showPresentation(String zoneId, AppOnboardPresentationListener listener) {
        listener.onAppOnboardPresentationFinished(new AppOnboardPresentationResult(isZoneReady(zoneId)));
    }
}
