/*
 * Keeps link clicks inside the dialog's WebView only when the target has the same scheme, host and
 * port as the dialog's start page. Every other link opens in WebActivity, passed as a "url" extra.
 * The page start, finish and error callbacks only write a debug log.
 */
package com.baidu.ops.appunion.sdk.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.ops.appunion.sdk.activity.WebActivity;
import com.baidu.ops.appunion.sdk.download.DownloadConfig;

class DialogWebViewClient extends WebViewClient
{

    final WebDialog dialog;

    DialogWebViewClient(WebDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (isDialogOrigin(url)) {
            view.loadUrl(url);
        } else {
            Intent intent = new Intent(dialog.getContext(), WebActivity.class);
            intent.putExtra("url", url);
            dialog.getContext().startActivity(intent);
        }
        return true;
    }

    private static boolean isDialogOrigin(String url) {
        if (url == null) {
            return false;
        }
        Uri base = Uri.parse(DownloadConfig.WEB_DIALOG_URL);
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("s", "s");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("s", "s");
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.d("s", "s");
    }

}
