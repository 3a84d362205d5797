/*
 * Final, empty ResponseHandler implementation that adds no behavior of its own.
 */
package com.baidu.ops.appunion.sdk.net.response;

public final class DefaultResponse
        implements ResponseHandler {
}
