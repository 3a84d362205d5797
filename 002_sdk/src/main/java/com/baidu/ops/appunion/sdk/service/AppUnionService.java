/*
 * Downloads files, one new thread per start request, and reports through broadcasts limited to
 * this app. While bytes arrive it sends PROGRESS_CHANGE at most every 500 ms, then one
 * STATUS_CHANGE carrying FINISH or FAILED. A DownloadStatusReceiver registered in onCreate hears
 * both actions and also package installs. onDestroy unregisters it and closes the database.
 * createDownload rebuilds a Download from a DownloadController row.
 */
package com.baidu.ops.appunion.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;

import com.baidu.ops.appunion.sdk.download.Download;
import com.baidu.ops.appunion.sdk.download.DownloadController;
import com.baidu.ops.appunion.sdk.download.DownloadState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程下载文件，以广播通知进度和状态；DownloadStatusReceiver接收这些广播和应用安装广播
 */
public class AppUnionService extends Service {
    /**
     * Both the sender in broadcast and the receiver's filter use these constants, so they change
     * together.
     */
    static final String PROGRESS_CHANGE = "com.baidu.clientupdate.download.PROGRESS_CHANGE";
    static final String STATUS_CHANGE = "com.baidu.clientupdate.download.STATUS_CHANGE";

    DownloadController downloadDb;
    private DownloadStatusReceiver statusReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        downloadDb = new DownloadController(this);
        statusReceiver = new DownloadStatusReceiver(this);
        IntentFilter downloadFilter = new IntentFilter(PROGRESS_CHANGE);
        downloadFilter.addAction(STATUS_CHANGE);
        // The same receiver is registered a second time for ACTION_PACKAGE_ADDED; that system
        // broadcast only matches a filter with the "package" data scheme.
        registerReceiver(statusReceiver, downloadFilter);
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        registerReceiver(statusReceiver, packageFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Download comes from the "download" extra set by DownloadManager.start; each command
        // gets its own thread, so several downloads can run at once.
        final Download download = (Download) intent.getSerializableExtra("download");
        new Thread(new DownloadTask(this, download)).start();
        // START_NOT_STICKY means a killed process does not restart the service, so an interrupted
        // download is not resumed here.
        return START_NOT_STICKY;
    }

    /**
     * Writes to mSavedPath/mFileName from byte 0, replacing any existing file. mFileLength changes
     * only when the server sends a positive Content-Length; otherwise the earlier value stays.
     */
    void fetch(Download download) {
        long lastProgress = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.mUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(20000);
            int code = connection.getResponseCode();
            // Non-2xx codes become an IOException, so they end as FAILED with mFailReason such as
            // "java.io.IOException: HTTP 404".
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            if (connection.getContentLength() > 0) {
                download.mFileLength = connection.getContentLength();
            }
            File file = new File(download.mSavedPath, download.mFileName);
            // mkdirs' result is ignored; if the directory still cannot be made, the
            // FileOutputStream constructor throws and the download ends as FAILED.
            file.getParentFile().mkdirs();
            download.mCurrentLength = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        download.mCurrentLength += count;
                        // lastProgress starts at 0, so the first chunk always broadcasts. After a
                        // broadcast at time t, chunks at t+100 and t+400 are silent and one at
                        // t+650 broadcasts.
                        if (System.currentTimeMillis() - lastProgress >= 500) {
                            lastProgress = System.currentTimeMillis();
                            broadcast(PROGRESS_CHANGE, download);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            connection.disconnect();
            // Reached only when the copy loop and both closes succeed.
            download.mState = DownloadState.FINISH;
        } catch (IOException e) {
            download.mState = DownloadState.FAILED;
            download.mFailReason = e.toString();
        }
        // Sent in both outcomes, so listeners always receive a final state.
        broadcast(STATUS_CHANGE, download);
    }

    private void broadcast(String action, Download download) {
        // setPackage keeps the broadcast inside this app's package.
        sendBroadcast(new Intent(action).setPackage(getPackageName()).putExtra("download", download));
    }

    Download createDownload(Cursor cursor) {
        Download download = new Download();
        download.mId = cursor.getLong(cursor.getColumnIndex("_id"));
        download.mUrl = cursor.getString(cursor.getColumnIndex("uri"));
        download.mFileName = cursor.getString(cursor.getColumnIndex("_data"));
        download.mSavedPath = cursor.getString(cursor.getColumnIndex("saved_path_for_user"));
        download.mFileLength = cursor.getLong(cursor.getColumnIndex("total_bytes"));
        // mCurrentLength is taken from the file on disk, not from the current_bytes column; a
        // missing file gives 0.
        File file = new File(download.mSavedPath, download.mFileName);
        download.mCurrentLength = file.exists() ? file.length() : 0;
        // Unknown ordinals read as DOWNLOADING, and each flag reads true only when its column
        // holds exactly 1.
        download.mState = DownloadState.getState(cursor.getInt(cursor.getColumnIndex("status")));
        download.mFailReason = cursor.getString(cursor.getColumnIndex("failreason"));
        download.mMimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
        download.mETag = cursor.getString(cursor.getColumnIndex("etag"));
        download.mSourceKey = cursor.getString(cursor.getColumnIndex("saved_source_key_user"));
        download.mNeedNotification = cursor.getInt(cursor.getColumnIndex("notificationneeded")) == 1;
        download.mNotificationShowed = cursor.getInt(cursor.getColumnIndex("notificationshowed")) == 1;
        return download;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(statusReceiver);
        downloadDb.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
