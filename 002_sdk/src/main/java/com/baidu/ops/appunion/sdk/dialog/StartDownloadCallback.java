/*
 * Response handler for the signed bill URL request that WebDialog.startDownload sends before it
 * queues the APK download. Every hook defers to the ResponseHandler defaults.
 */
package com.baidu.ops.appunion.sdk.dialog;

import com.baidu.ops.appunion.sdk.http.ResponseHandler;

class StartDownloadCallback extends ResponseHandler
{

    final WebDialog dialog;

    StartDownloadCallback(WebDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onFailure(Throwable error, String strMsg) {
        super.onFailure(error, strMsg);
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
    }

}
