/*
 * Stand-in for the maker's outside library (DeviceId), which a host app brings with it.
 * Only the member that the SDK calls; the host's own library replaces this class.
 */
package com.baidu.android.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class DeviceId {

    /**
     * The device id where READ_PHONE_STATE is granted and the system allows the call, else "".
     */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
