/*
 * Chrome client that WebDialog installs on its WebView. Page titles it receives go only to the
 * default WebChromeClient handling.
 */
package com.baidu.ops.appunion.sdk.dialog;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class TitleChromeClient extends WebChromeClient
{

    final WebDialog dialog;

    TitleChromeClient(WebDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }
}
