/*
 * A Runnable that deletes the file at savedPath/fileName. File.delete returns false quietly when
 * the file is already gone, so a second run changes nothing.
 */
package com.baidu.ops.appunion.sdk.service;

import java.io.File;

/**
 * 应用安装完成后删除下载的apk文件
 */
class ApkInstallTask implements Runnable {
    final DownloadStatusReceiver receiver;
    private final String savedPath;
    private final String fileName;

    ApkInstallTask(DownloadStatusReceiver receiver, String savedPath, String fileName) {
        this.receiver = receiver;
        this.savedPath = savedPath;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        new File(savedPath, fileName).delete();
    }
}
