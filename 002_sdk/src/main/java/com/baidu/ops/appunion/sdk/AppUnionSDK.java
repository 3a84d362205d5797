/*
 * Reads two facts the host app can supply: its API key from manifest meta-data, and its newest
 * last-known location from the enabled location providers. One process-wide instance serves both.
 * It keeps only the application context, so passing an activity does not retain it, and the
 * context argument of every later getInstance call is ignored.
 */
package com.baidu.ops.appunion.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

public class AppUnionSDK {
    /**
     * 宿主应用在manifest的meta-data中配置的api key
     */
    private static final String API_KEY = "com.baidu.ops.appunion.sdk.API_KEY";

    /**
     * Built once by getInstance and then shared; TestHost clears it by reflection between tests.
     */
    private static AppUnionSDK instance;
    private final Context context;

    private AppUnionSDK(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppUnionSDK getInstance(Context context) {
        if (instance == null) {
            instance = new AppUnionSDK(context);
        }
        return instance;
    }

    public String getApiKey() {
        try {
            // Looks up this package with GET_META_DATA. A missing bundle or key gives "", and any
            // non-string value is turned into text by String.valueOf, e.g. an integer 123 comes
            // back as "123".
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object apiKey = info.metaData == null ? null : info.metaData.get(API_KEY);
            if (apiKey != null) {
                return String.valueOf(apiKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 最近一次定位，格式为"经度,纬度"；没有定位权限或没有定位时为空串
     */
    public String getLocationString() {
        // Fine or coarse permission is enough; only when both are denied does the method return ""
        // without touching the LocationManager.
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        // Only enabled providers are asked, and the fix with the largest time wins, e.g. a fix
        // with time 2000 beats one with 1000; longitude comes first, as in "120.5,30.25".
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last == null ? "" : last.getLongitude() + "," + last.getLatitude();
    }
}
