/*
 * Listens for package install and removal broadcasts on behalf of an AppListActivity. When the
 * package matches a download the activity recorded, it passes the outcome to the page's JavaScript
 * downCheck function. An install also triggers the activity's launch-and-report step. The
 * activity's download controller, cursor conversion and web view are used directly, so they must
 * be set up before broadcasts arrive.
 */
package com.baidu.ops.appunion.sdk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.baidu.ops.appunion.sdk.download.Download;

import org.json.JSONException;
import org.json.JSONObject;

class PackageChangeReceiver extends BroadcastReceiver {
    final AppListActivity activity;
    
    PackageChangeReceiver(AppListActivity activity){
        super();
        this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())){
            // The data string has the form package:<name>, so stripping the prefix leaves the bare
            // package name.
            String packageName = intent.getDataString().replace("package:", "");
            Cursor cursor = activity.downloadController.queryByPackage(packageName);
            if(cursor != null && cursor.moveToFirst()){
                Download download = activity.cursorToDownload(cursor);
                // app_key is the source key with the package name removed; for example, source key
                // k1com.example with package com.example gives k1.
                String key = download.mSourceKey.replace(packageName, "");
                JSONObject obj = new JSONObject();
                try {
                    // download_result is 1 for an install and 0 for a removal.
                    obj.put("download_result", Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())?1:0);
                    obj.put("app_key", key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON text is inserted between single quotes as the argument to the page's
                // downCheck function.
                activity.webView.loadUrl("javascript:downCheck('"+obj.toString()+"')");

                if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())){
                    activity.launchAppAndReport(download.mETag, packageName);
                }
            }
            // Closed whether or not a row matched.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
