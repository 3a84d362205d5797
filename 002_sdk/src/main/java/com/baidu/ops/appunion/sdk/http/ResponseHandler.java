/*
 * Callbacks with empty defaults, so a caller overrides only the ones it needs; all run on the main
 * thread.
 */
package com.baidu.ops.appunion.sdk.http;

/**
 * HttpClient的回调，均在主线程执行
 */
public class ResponseHandler {

    public void onStart() {
    }

    public void onSuccess(String response) {
    }

    public void onFailure(Throwable error, String response) {
    }
}
