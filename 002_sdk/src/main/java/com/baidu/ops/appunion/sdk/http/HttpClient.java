/*
 * Sends GET requests and reports back on the main thread. get builds the full URL, posts onStart
 * to the main looper, then runs an HttpRequestTask on a shared cached thread pool. The task posts
 * success or failure through the same main-thread Handler. Because START is queued before the
 * request even begins, onStart always runs first.
 */
package com.baidu.ops.appunion.sdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程发送GET请求，在主线程回调ResponseHandler
 */
public class HttpClient {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public void get(String url, Map<String, String> params, final ResponseHandler handler) {
        final String target = params == null ? url : url + (url.contains("?") ? "&" : "?") + query(params);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new ResponseDeliveryTask(handler, ResponseDeliveryTask.START, null, null));
        EXECUTOR.execute(new HttpRequestTask(mainHandler, target, handler));
    }

    private static String query(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // A null value becomes "key=" rather than "key=null"; URLEncoder form-encodes, so
                // spaces turn into '+', and pairs follow the map's iteration order.
                String value = entry.getValue() == null ? "" : entry.getValue();
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
