/*
 * Drives a download from the app side. start fills in a save directory, records the download, then
 * hands it to AppUnionService. onProgressChange and onStatusChange write later changes back to the
 * database, and a finished download opens the system viewer for the saved file. The steps in start
 * must stay in order, because mId has to be set before the Download is put into the service
 * intent.
 */
package com.baidu.ops.appunion.sdk.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.baidu.ops.appunion.sdk.service.AppUnionService;

import java.io.File;

/**
 * 记录下载、交给AppUnionService执行，下载完成后打开安装界面
 */
public class DownloadManager {
    private static DownloadManager instance;
    private final Context context;
    private final DownloadController controller;

    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
        controller = new DownloadController(this.context);
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    public synchronized void start(Download download) {
        // A null or empty path falls back to the app's external Downloads directory, or to
        // files/download in internal storage when external storage is unavailable.
        if (download.mSavedPath == null || download.mSavedPath.length() == 0) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            download.mSavedPath = (dir != null ? dir : new File(context.getFilesDir(), "download")).getAbsolutePath();
        }
        download.mState = DownloadState.DOWNLOADING;
        download.mId = controller.insert(download);
        context.startService(new Intent(context, AppUnionService.class).putExtra("download", download));
    }

    public void onProgressChange(Download download) {
        controller.update(download);
    }

    public void onStatusChange(Download download) {
        controller.update(download);
        // Only FINISH opens anything; the file mSavedPath/mFileName goes to ACTION_VIEW with the
        // stored MIME type, e.g. an .apk with the APK type brings up the installer.
        if (download.getState() == DownloadState.FINISH) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(download.mSavedPath, download.mFileName)), download.mMimeType);
            // NEW_TASK is required because context is the application context, not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
