/*
 * A Runnable that runs AppUnionService.fetch for one Download on its own thread, off the main
 * thread.
 */
package com.baidu.ops.appunion.sdk.service;

import com.baidu.ops.appunion.sdk.download.Download;

/**
 * 在后台线程执行AppUnionService的下载
 */
class DownloadTask implements Runnable {
    final AppUnionService service;
    private final Download download;

    DownloadTask(AppUnionService service, Download download) {
        this.service = service;
        this.download = download;
    }

    @Override
    public void run() {
        service.fetch(download);
    }
}
