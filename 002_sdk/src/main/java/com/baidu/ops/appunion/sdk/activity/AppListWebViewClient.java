/*
 * Ties the AppListActivity's web view page events to a progress dialog stored on the activity. A
 * page start shows it, a finish hides it, and a load error hides it and attaches the activity's
 * error view.
 */
package com.baidu.ops.appunion.sdk.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AppListWebViewClient extends WebViewClient {
    final AppListActivity activity;
    
    AppListWebViewClient(AppListActivity activity){
        super();
        this.activity = activity;
    }
    
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Returns early while a dialog is already showing, so repeated start events during one
        // load do not stack several dialogs.
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            return;
        }
        activity.progressDialog = ProgressDialog.show(activity, "", "正在加载...");
        // Cancelable, so the back key can close the dialog.
        activity.progressDialog.setCancelable(true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Any exception here, including one from a dialog that was never created, is printed and
        // swallowed so a finished load cannot crash the activity.
        try {
            if (activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            if (activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            // The error view is attached even if dismissing the dialog succeeded, so a failed load
            // never leaves a blank page without the retry panel.
            activity.showErrorView(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
