/*
 * Click handler for WebActivity's title-bar back image that simply finishes the activity, without
 * the back-press report onBackPressed sends.
 */
package com.baidu.ops.appunion.sdk.activity;

import android.view.View;
import android.view.View.OnClickListener;

class WebActivityCloseListener implements OnClickListener {
    final WebActivity activity;
    WebActivityCloseListener(WebActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }

}
