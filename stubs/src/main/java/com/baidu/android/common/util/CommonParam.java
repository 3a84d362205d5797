/*
 * Stand-in for the maker's outside library (CommonParam), which a host app brings with it.
 * Only the member that the SDK calls; the host's own library replaces this class.
 */
package com.baidu.android.common.util;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class CommonParam {

    /**
     * A stable id for this device, derived from its ANDROID_ID; never null.
     */
    public static String getCUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
    }
}
