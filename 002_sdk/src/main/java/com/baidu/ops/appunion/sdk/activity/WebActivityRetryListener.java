/*
 * Click handler on WebActivity's error panel: a tap reloads the page only when a network is
 * connected; otherwise it is ignored and the panel stays.
 */
package com.baidu.ops.appunion.sdk.activity;

import android.view.View;
import android.view.View.OnClickListener;

class WebActivityRetryListener implements OnClickListener {
    final WebActivity activity;
    WebActivityRetryListener(WebActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.isNetworkAvailable(activity)) {
            activity.loadWebPage();
        }
    }
}
