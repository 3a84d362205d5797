/*
 * Client that stores the application context rather than the context passed in, so holding it
 * doesn't retain an activity. Connect and read timeouts are fixed at 5000 and 20000 for every
 * instance, and subclasses read them through protected fields.
 */
package com.baidu.ops.appunion.sdk.net.client;

import android.content.Context;

public class TimedClient implements Client {
    protected final Context appContext;
    protected final int connectTimeout;
    protected final int readTimeout;

    public TimedClient(Context context) {
        this.appContext = context.getApplicationContext();
        this.connectTimeout = 5000;
        this.readTimeout = 20000;
    }
}
