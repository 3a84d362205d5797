/*
 * Static helpers used around downloads: launching an installed app, checking connectivity, and
 * hashing a package's first signing certificate with Md5Util.
 */
package com.baidu.ops.appunion.sdk.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.ops.appunion.sdk.util.Md5Util;

public class AppUtil {

    public static void openApp(Context context, String packageName) {
        // An uninstalled package, or one with no launcher activity, yields null and nothing
        // starts; NEW_TASK lets the start work from a non-activity context.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network, or an active but unconnected one all
        // count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 包的第一个签名证书的MD5，读不到时为空串
     */
    @SuppressWarnings("deprecation")
    public static String getSignature(Context context, String packageName) {
        try {
            // Any failure, from an unknown package to an empty signature array, ends in the catch
            // and returns "".
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            return Md5Util.md5(signatures[0].toCharsString());
        } catch (Exception e) {
            return "";
        }
    }
}
