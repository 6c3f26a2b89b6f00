// Stand-in for the AppOnboard SDK's init arguments (see AppOnboard.java): it keeps the zone ids to
// serve.
package com.apponboard.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppOnboardInitArgs {
    final List<String> zoneIds = new ArrayList<String>();

    public AppOnboardInitArgs(Activity activity, String appId) {
    }

    public void addZoneId(String zoneId) {
        zoneIds.add(zoneId);
    }
}
