/*
 * Request implementation holding only an enabled flag, fixed at construction and readable by
 * subclasses.
 */
package com.baidu.ops.appunion.sdk.net.request;

public class BaseRequest implements Request {
    protected final boolean enabled;

    public BaseRequest(boolean enabled) {
        this.enabled = enabled;
    }
}
