/*
 * Response handler created with an AppListActivity reference. Every callback, start included,
 * passes straight through to the ResponseHandler base class without touching the activity.
 */
package com.baidu.ops.appunion.sdk.activity;

import com.baidu.ops.appunion.sdk.http.ResponseHandler;

class AppListUpdateCallback extends ResponseHandler{
    final AppListActivity activity;
    
    AppListUpdateCallback(AppListActivity activity){
        super();
        this.activity = activity;
    }
    
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onFailure(Throwable e, String response) {
        super.onFailure(e, response);
    }

    @Override
    public void onSuccess(String response) {
        super.onSuccess(response);
    }
}
