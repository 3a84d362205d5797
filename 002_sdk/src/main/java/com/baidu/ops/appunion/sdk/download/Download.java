/*
 * A mutable record of one download that DownloadManager, DownloadController and AppUnionService
 * pass between them. It is Serializable so it can travel as the "download" intent extra.
 */
package com.baidu.ops.appunion.sdk.download;

import java.io.Serializable;

/**
 * 一条下载记录，作为intent的"download"参数传递
 */
public class Download implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Database row id; it stays 0 until DownloadManager.start stores the insert result.
     */
    public long mId;
    public String mUrl;
    public String mFileName;
    public String mSavedPath;
    public long mFileLength;
    public long mCurrentLength;
    /**
     * New records start as DOWNLOADING, and the state is stored as its ordinal.
     */
    public DownloadState mState = DownloadState.DOWNLOADING;
    public String mFailReason;
    public String mMimeType;
    public String mETag;
    public String mSourceKey;
    public boolean mNeedNotification;
    public boolean mNotificationShowed;

    public DownloadState getState() {
        return mState;
    }
}
