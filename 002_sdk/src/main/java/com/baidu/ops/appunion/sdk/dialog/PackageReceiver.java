/*
 * Reacts to package install and removal broadcasts while the WebDialog is started. It looks up the
 * matching download record and reports the result to the page's downCheck script function. For
 * installs it also launches the app and reports completion through WebDialog.launchApp.
 */
package com.baidu.ops.appunion.sdk.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.baidu.ops.appunion.sdk.download.Download;

import org.json.JSONException;
import org.json.JSONObject;

class PackageReceiver extends BroadcastReceiver
{
    final WebDialog dialog;

    PackageReceiver(WebDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // The data string has the form package:<name>, so removing the prefix leaves the bare
            // package name, which is the lookup key in downloadDatabase.
            String packagename = intent.getDataString().replace("package:", "");
            Cursor cursor = dialog.downloadDatabase.queryByPackage(packagename);
            if (cursor != null && cursor.moveToFirst()) {
                Download download = dialog.cursorToDownload(cursor);
                // The app key is whatever remains of the stored source key once the package name
                // is removed. For source key "k1com.x.y" and package "com.x.y" this gives "k1".
                String appkey = download.mSourceKey.replace(packagename, "");
                JSONObject jsonObject = new JSONObject();
                try {
                    // download_result is 1 for an install and 0 for a removal.
                    jsonObject.put("download_result", Intent.ACTION_PACKAGE_ADDED.equals(intent
                            .getAction()) ? 1 : 0);
                    jsonObject.put("app_key", appkey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.webView.loadUrl("javascript:downCheck('" + jsonObject.toString() + "')");
                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                    dialog.launchApp(download.mETag, packagename);
                }
            }
            // Runs whether or not a row matched, so the cursor is released in both cases.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
