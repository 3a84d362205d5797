/*
 * Tests ParamManager's network naming and Md5Util. The test switches the network through TestHost
 * and reads the type name after each change. It checks that md5 gives lowercase hex and rejects
 * empty or null input.
 */
package com.baidu.ops.appunion.sdk.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.baidu.ops.appunion.sdk.TestHost;
import com.baidu.ops.appunion.sdk.util.Md5Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParamManagerTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void networkTypeNamesWifiLteAnUnknownMobileTypeAndNoNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ParamManager paramManager = ParamManager.getInstance(app);
        // With the network the rule starts with, the type reads "WF".
        assertEquals("WF", paramManager.getNetworkType(app));
        TestHost.setNetwork(TestHost.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "MOBILE"));
        assertEquals("4G", paramManager.getNetworkType(app));
        TestHost.setNetwork(TestHost.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, "MOBILE"));
        // NETWORK_TYPE_NR on a mobile network reads "2G", the name this test expects for a mobile
        // type that has no name of its own.
        assertEquals("2G", paramManager.getNetworkType(app));
        TestHost.setOnline(false);
        // With no network, the name is an empty string, not null.
        assertEquals("", paramManager.getNetworkType(app));
    }

    @Test
    public void md5IsHexAndRefusesEmptyInput() {
        // 32 lowercase hex characters: two for each byte of the 16-byte digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
        // Empty and null input both throw IllegalArgumentException instead of being hashed.
        assertThrows(IllegalArgumentException.class, () -> Md5Util.md5(""));
        assertThrows(IllegalArgumentException.class, () -> Md5Util.md5(null));
    }
}
