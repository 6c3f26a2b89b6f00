// Stand-in for the AppOnboard SDK's presentation result (see AppOnboard.java): whether the
// presentation ran.
package com.apponboard.sdk;

public class AppOnboardPresentationResult {
    private final boolean mSuccess;

    AppOnboardPresentationResult(boolean success) {
        mSuccess = success;
    }

    public boolean success() {
        return mSuccess;
    }
}
