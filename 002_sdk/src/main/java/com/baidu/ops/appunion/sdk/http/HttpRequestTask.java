/*
 * Runs on an HttpClient worker thread. It opens the URL with a 5 s connect timeout and a 20 s read
 * timeout, and reads the whole body as UTF-8. It then posts one ResponseDeliveryTask with the
 * outcome to the main-thread handler.
 */
package com.baidu.ops.appunion.sdk.http;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程发送GET请求，把结果交回主线程
 */
class HttpRequestTask implements Runnable {
    final Handler mainHandler;
    private final String target;
    private final ResponseHandler handler;

    HttpRequestTask(Handler mainHandler, String target, ResponseHandler handler) {
        this.mainHandler = mainHandler;
        this.target = target;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(20000);
            int code = connection.getResponseCode();
            // Only 200–299 counts as success. Other codes read the error stream, which may be
            // null, so a bare 404 arrives as IOException("HTTP 404") with body "".
            InputStream in = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            String body = read(in);
            connection.disconnect();
            if (code / 100 == 2) {
                mainHandler.post(new ResponseDeliveryTask(handler, ResponseDeliveryTask.SUCCESS, null, body));
            } else {
                mainHandler.post(new ResponseDeliveryTask(handler, ResponseDeliveryTask.FAILURE, new IOException("HTTP " + code), body));
            }
        } catch (IOException e) {
            mainHandler.post(new ResponseDeliveryTask(handler, ResponseDeliveryTask.FAILURE, e, null));
        }
    }

    private static String read(InputStream in) throws IOException {
        // No error stream is treated as an empty body.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        // Always decodes as UTF-8, whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
