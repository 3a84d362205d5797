/*
 * Handles only page load errors: the failing WebView is taken out of the activity's rootLayout and
 * the activity is asked to show its error view instead.
 */
package com.baidu.ops.appunion.sdk.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebActivityWebViewClient extends WebViewClient {
    final WebActivity activity;

    WebActivityWebViewClient(WebActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        activity.rootLayout.removeView(view);
        activity.showErrorView(true);
    }
}
