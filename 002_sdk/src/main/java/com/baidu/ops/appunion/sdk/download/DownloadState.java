/*
 * Download lifecycle states. The database stores their ordinals, so reordering or inserting
 * constants would change how stored rows read back.
 */
package com.baidu.ops.appunion.sdk.download;

/**
 * 下载状态，数据库中保存其序号
 */
public enum DownloadState {
    DOWNLOADING,
    PAUSE,
    CANCEL,
    FINISH,
    FAILED;

    /**
     * Maps a stored ordinal back to a state; any value outside 0–4, such as 7, reads as
     * DOWNLOADING.
     */
    public static DownloadState getState(int ordinal) {
        switch (ordinal) {
            case 0:
                return DOWNLOADING;
            case 1:
                return PAUSE;
            case 2:
                return CANCEL;
            case 3:
                return FINISH;
            case 4:
                return FAILED;
        }
        return DOWNLOADING;
    }
}
