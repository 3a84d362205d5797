/*
 * Empty interface implemented by DefaultResponse; it declares no methods.
 */
package com.baidu.ops.appunion.sdk.net.response;

public interface ResponseHandler {
}
