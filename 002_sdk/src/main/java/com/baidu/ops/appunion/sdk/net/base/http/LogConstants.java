/*
 * Holds the tag string under which the SDK writes its log output.
 */
package com.baidu.ops.appunion.sdk.net.base.http;

public final class LogConstants {
    /**
     * SDK的日志tag
     */
    public static final String TAG = "AppUnionSDK";
}
