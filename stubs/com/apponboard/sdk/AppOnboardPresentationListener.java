// Stand-in for the AppOnboard SDK's presentation callback (see AppOnboard.java).
package com.apponboard.sdk;

public interface AppOnboardPresentationListener {
    void onAppOnboardPresentationFinished(AppOnboardPresentationResult result);
}
