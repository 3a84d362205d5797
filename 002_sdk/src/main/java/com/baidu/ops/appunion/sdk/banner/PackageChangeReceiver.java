/*
 * Reacts to package installs and removals while the banner view is attached. It looks up the
 * download row for the package, tells the page the result and app_key through a javascript
 * test(...) call, and on install also launches the app and sends its launch report. Packages with
 * no download row are ignored, and any exception is printed and swallowed so the broadcast cannot
 * crash the app.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.baidu.ops.appunion.sdk.download.Download;

import org.json.JSONException;
import org.json.JSONObject;

class PackageChangeReceiver extends BroadcastReceiver {
  final BaiduBannerView bannerView;

  PackageChangeReceiver(BaiduBannerView bannerView) {
    this.bannerView = bannerView;
  }

  @Override
  public void onReceive(Context context, Intent intent) {


    try {
      if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
        // The data string has the form "package:com.a", and removing the prefix leaves "com.a".
        String packageName = intent.getDataString().replace("package:", "");
        Cursor cursor = bannerView.downloadQuery.queryByPackage(packageName);

        if (cursor != null) {
          if (cursor.moveToFirst()) {
            Download download = bannerView.toDownload(cursor);
            // Every occurrence of the package name is removed from the stored source key; what
            // remains is taken as the app_key.
            String app_key = download.mSourceKey.replace(packageName, "");
            JSONObject object = new JSONObject();

            try {
              // download_result is 1 for an install and 0 for a removal.
              object.put("download_result", (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? 1 : 0));
              object.put("app_key", app_key);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            // The JSON is placed between single quotes in a javascript: URL, so the loaded page
            // must define a function named test.
            bannerView.webView.loadUrl("javascript:test('" + object.toString() + "')");


            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
              // mETag holds the billing URL that downloadApp stored, so the launch report goes to
              // the same bill URL.
              bannerView.launchApp(download.mETag, packageName);
            }
          }
          // The cursor is closed whether or not it had a row.
          cursor.close();
        }

      }
    } catch (Exception e) {
      e.printStackTrace();
    }


  }
}
