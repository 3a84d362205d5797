/*
 * Receives broadcasts about downloads and package installs and routes them by action. Progress
 * updates and most status changes go to the DownloadManager singleton, and finished and failed
 * downloads are also reported through ParamManager. When a package is added and its row exists in
 * the service's download database, an install task starts on a new thread. The service supplies
 * the application context and that database.
 */
package com.baidu.ops.appunion.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.baidu.ops.appunion.sdk.download.Download;
import com.baidu.ops.appunion.sdk.download.DownloadManager;
import com.baidu.ops.appunion.sdk.download.DownloadState;
import com.baidu.ops.appunion.sdk.stats.ParamManager;
import com.baidu.ops.appunion.sdk.util.ToastUtil;

/**
 * Forwards download progress and status broadcasts to DownloadManager, reports finished and
 * failed downloads, and starts the install task when a package is added.
 */
class DownloadStatusReceiver extends BroadcastReceiver {

    /**
     * Owning service, used for its application context, its downloadDb and its createDownload
     * helper.
     */
    final AppUnionService service;

    DownloadStatusReceiver(AppUnionService appUnionService) {
        service = appUnionService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // The package-added path never uses download, so a missing extra does no harm there.
            // In the status branch a null download throws, and the outer catch swallows it.
            Download download = (Download) intent.getSerializableExtra("download");
            if (AppUnionService.PROGRESS_CHANGE.equals(intent.getAction())) {
                DownloadManager.getInstance(service.getApplicationContext()).onProgressChange(download);
            } else if (AppUnionService.STATUS_CHANGE.equals(intent.getAction())) {
                if (DownloadState.FINISH == download.getState()) {
                    try {
                        // Reporting has its own try so that a failure here still lets
                        // onStatusChange run. The name strips .apk, so game.apk becomes game.
                        ParamManager.getInstance(service.getApplicationContext()).report(3, "download_sucess", download.mFileName.replace(".apk", ""), download.mSourceKey, -1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    DownloadManager.getInstance(service.getApplicationContext())
                            .onStatusChange(download);
                } else if (DownloadState.DOWNLOADING == download.getState()) {
                    // nothing to do while the download is still running
                } else if (DownloadState.PAUSE == download.getState()) {
                    DownloadManager.getInstance(
                            service.getApplicationContext())
                            .onStatusChange(download);
                } else if (DownloadState.CANCEL == download.getState()) {
                    DownloadManager.getInstance(
                            service.getApplicationContext())
                            .onStatusChange(download);
                } else if (DownloadState.FAILED == download.getState()) {
                    // The toast is shown before the manager is told, and the failure is reported
                    // last in its own try.
                    ToastUtil.showToast(service.getApplicationContext(), "网络异常，请检查网络后重试");
                    DownloadManager.getInstance(service.getApplicationContext()).onStatusChange(download);
                    try {
                        ParamManager.getInstance(service.getApplicationContext()).report(3, "download_fail", download.mFileName.replace(".apk", ""), download.mSourceKey, -1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // The data string looks like package:com.example.game, which leaves
                // com.example.game as the lookup key.
                String pkgName = intent.getDataString().replace("package:", "");
                Cursor dbCursor = service.downloadDb.queryByPackage(pkgName);
                // Only the first matching row is used when several downloads share a package.
                if (dbCursor!=null&&dbCursor.moveToFirst()) {
                    Download installed = service.createDownload(dbCursor);
                    String savedPath = installed.mSavedPath;
                    String fileName = installed.mFileName;
                    // Runs off the broadcast thread, receiving this receiver plus the saved path
                    // and file name.
                    new Thread(new ApkInstallTask(this,savedPath,fileName)).start();
                }
                if (dbCursor != null) {
                    dbCursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
