/*
 * HTTP response handler tied to an AppListActivity. Its start, failure and success hooks each just
 * run ResponseHandler's own behaviour, so no outcome triggers anything list-specific.
 */
package com.baidu.ops.appunion.sdk.activity;

import com.baidu.ops.appunion.sdk.http.ResponseHandler;

class AppListRequestCallback extends ResponseHandler{
    /**
     * The list activity this handler was created for, fixed at construction.
     */
    final AppListActivity activity;
    
    AppListRequestCallback(AppListActivity activity){
        super();
        this.activity = activity;
    }
    
    @Override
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
