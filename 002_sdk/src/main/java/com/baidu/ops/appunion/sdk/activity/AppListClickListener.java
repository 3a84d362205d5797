/*
 * Click handler bound to an AppListActivity that reloads its web page when tapped, but only if
 * some network is connected; otherwise the tap does nothing.
 */
package com.baidu.ops.appunion.sdk.activity;

import android.view.View;
import android.view.View.OnClickListener;

class AppListClickListener implements OnClickListener {
    final AppListActivity activity;
    
    AppListClickListener(AppListActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view) {
        if (activity.isNetworkAvailable(activity)) {
            activity.loadWebPage();
        }
    }

}
