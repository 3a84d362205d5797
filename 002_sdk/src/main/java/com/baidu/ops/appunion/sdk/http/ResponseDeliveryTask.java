/*
 * A main-thread runnable that calls exactly one ResponseHandler callback chosen by type.
 * HttpClient posts START, and HttpRequestTask posts SUCCESS or FAILURE.
 */
package com.baidu.ops.appunion.sdk.http;

/**
 * 在主线程通知ResponseHandler请求开始、成功或失败
 */
class ResponseDeliveryTask implements Runnable {
    static final int START = 0;
    static final int SUCCESS = 1;
    static final int FAILURE = 2;

    final ResponseHandler handler;
    private final int type;
    private final Throwable error;
    private final String body;

    ResponseDeliveryTask(ResponseHandler handler, int type, Throwable error, String body) {
        this.handler = handler;
        this.type = type;
        this.error = error;
        this.body = body;
    }

    @Override
    public void run() {
        if (type == START) {
            handler.onStart();
        } else if (type == SUCCESS) {
            handler.onSuccess(body);
        } else {
            // Any type other than START or SUCCESS is delivered as a failure with its error and
            // body.
            handler.onFailure(error, body);
        }
    }
}
