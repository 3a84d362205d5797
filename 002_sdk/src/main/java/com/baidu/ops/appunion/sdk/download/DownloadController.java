/*
 * SQLite store for download records. DownloadManager inserts a row before a download starts and
 * later updates it, AppUnionService.createDownload reads rows back, and queryByPackage finds the
 * rows for a package. Every write maps a Download through toValues. The column names here, in
 * onCreate and in AppUnionService.createDownload must therefore stay in step.
 */
package com.baidu.ops.appunion.sdk.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载记录表
 */
public class DownloadController extends SQLiteOpenHelper {
    private static final String TABLE = "downloads";

    public DownloadController(Context context) {
        // Uses the application context so a helper built from an activity does not hold that
        // activity; schema version 1.
        super(context.getApplicationContext(), "appunion_downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns mirror Download's fields: status holds the DownloadState ordinal, and the two
        // notification flags hold 0 or 1.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, _data TEXT,"
                + " saved_path_for_user TEXT, total_bytes INTEGER, current_bytes INTEGER, status INTEGER,"
                + " failreason TEXT, mimetype TEXT, etag TEXT, saved_source_key_user TEXT,"
                + " notificationneeded INTEGER, notificationshowed INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 来源key（包名+appkey）以该包名开头的记录，最新的在前
     */
    public Cursor queryByPackage(String packageName) {
        // A prefix match done with substr rather than LIKE, so '_' and '%' in the package name
        // match literally. The name is bound twice, for length and for comparison: "com.a" matches
        // the key "com.a1234" but not "xcom.a". The caller must close the returned cursor.
        return getReadableDatabase().query(TABLE, null, "substr(saved_source_key_user, 1, length(?)) = ?",
                new String[] {packageName, packageName}, null, null, "_id DESC");
    }

    long insert(Download download) {
        // Returns the new row id, or -1 when the insert fails; DownloadManager stores the result
        // as mId.
        return getWritableDatabase().insert(TABLE, null, toValues(download));
    }

    void update(Download download) {
        // Matches on mId, so a Download whose mId is not a stored row updates nothing.
        getWritableDatabase().update(TABLE, toValues(download), "_id = ?", new String[] {String.valueOf(download.mId)});
    }

    private static ContentValues toValues(Download download) {
        ContentValues values = new ContentValues();
        values.put("uri", download.mUrl);
        values.put("_data", download.mFileName);
        values.put("saved_path_for_user", download.mSavedPath);
        values.put("total_bytes", download.mFileLength);
        values.put("current_bytes", download.mCurrentLength);
        values.put("status", download.mState.ordinal());
        values.put("failreason", download.mFailReason);
        values.put("mimetype", download.mMimeType);
        values.put("etag", download.mETag);
        values.put("saved_source_key_user", download.mSourceKey);
        values.put("notificationneeded", download.mNeedNotification ? 1 : 0);
        values.put("notificationshowed", download.mNotificationShowed ? 1 : 0);
        return values;
    }
}
