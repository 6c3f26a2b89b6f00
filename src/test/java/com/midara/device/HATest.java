/*
 * Checks the device facts and the network and orientation values that HA reports once an activity
 * is set. Each test builds a fresh activity, hands it to HA and clears every shadow network. Each
 * check then depends only on the display qualifiers, telephony, settings or networks that the test
 * itself sets. The expected values fix the order and format of the fillDeviceInfo array.
 */
package com.midara.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Locale;

/** HA as the engine calls it, after SetActivity. */
@RunWith(RobolectricTestRunner.class)
public class HATest {
    private Activity activity;
    private ShadowConnectivityManager connectivity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every HA call in these tests comes after this, so the expected values are read from this
        // activity's services.
        HA.SetActivity(activity);
        connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE));
        // Clearing all networks leaves the connectivity manager with nothing connected, so only
        // the networks a test adds count.
        connectivity.clearAllNetworks();
    }

    /**
     * Builds a connected, available NetworkInfo of the given type and subtype; the subtype carries
     * the mobile network kind, such as LTE.
     */
    private static NetworkInfo connected(int type, int subtype) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
    }

    /**
     * Makes the given info the active network and returns what DeviceNetworkType reports for it; a
     * null argument leaves no active network.
     */
    private int networkType(NetworkInfo active) {
        connectivity.setActiveNetworkInfo(active);
        return HA.DeviceNetworkType();
    }

    @Test
    public void deviceFactsComeInTheOrderOfTheComment() {
        shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String[] facts = HA.fillDeviceInfo();
        String[] again = HA.fillDeviceInfo();

        // The first nine entries: "1.0", the OS release, manufacturer, model, the operator name
        // set above, an empty entry, the language, another empty entry and the ANDROID_ID written
        // above.
        assertArrayEquals(new String[]{"1.0", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL, "Carrier", "",
                Locale.getDefault().getLanguage(), "", "a1b2c3"}, Arrays.copyOfRange(facts, 0, 9));
        // Index 9 must differ between two calls in a row, so no fixed value can be asserted for
        // it.
        assertNotEquals(facts[9], again[9]);
        // Under the default qualifiers, indices 10 to 13 are expected to be "320", "470", "phone"
        // and the package name.
        assertEquals(Arrays.asList("320", "470", "phone", "com.midara.hads"), Arrays.asList(facts).subList(10, 14));
        // Index 14 must match the freeSpace field as a decimal string, read after the call.
        assertEquals(HA.freeSpace + "", facts[14]);
        // Index 15 is the JVM's os.arch and index 16 is "35".
        assertEquals(Arrays.asList(System.getProperty("os.arch"), "35"), Arrays.asList(facts).subList(15, 17));
    }

    @Test
    public void aDisplayOfSixAndAHalfInchesIsATablet() {
        // 400 by 960 pixels at 160 dpi: 2.5 by 6 inches, a diagonal of exactly 6.5.
        RuntimeEnvironment.setQualifiers("w400dp-h960dp-mdpi");
        // Index 12 is the same slot that reads "phone" under the default display, so the 6.5-inch
        // diagonal is where it is expected to read "tablet".
        assertEquals("tablet", HA.fillDeviceInfo()[12]);
    }

    @Test
    public void wiFiWinsOverMobileAndNoneIsZero() {
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        // With only a connected mobile network, connectionStatus is expected to return 2.
        assertEquals(2, HA.connectionStatus());
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected(ConnectivityManager.TYPE_WIFI, 0));
        // Once Wi-Fi is connected as well it returns 1, so Wi-Fi takes precedence over mobile.
        assertEquals(1, HA.connectionStatus());
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Both entries are set to null, leaving no network, and the expected status is then 0.
        assertEquals(0, HA.connectionStatus());
    }

    @Test
    public void networkTypesMapToTheirGenerations() {
        // Mobile subtypes map to numbers: LTE to 4, EDGE to 1 and EVDO_0 to 2. Wi-Fi gives 5 and
        // no active network gives 0.
        assertEquals(4, networkType(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE)));
        assertEquals(1, networkType(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE)));
        assertEquals(2, networkType(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EVDO_0)));
        assertEquals(5, networkType(connected(ConnectivityManager.TYPE_WIFI, 0)));
        assertEquals(0, networkType(null));
    }

    @Test
    public void aPortraitDisplayTurnedNinetyDegreesIsLandscape() {
        // Both the landscape configuration and the 90-degree rotation are set before
        // getOrientation is expected to return SCREEN_ORIENTATION_LANDSCAPE.
        RuntimeEnvironment.setQualifiers("land");
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, HA.getOrientation());
    }
}
