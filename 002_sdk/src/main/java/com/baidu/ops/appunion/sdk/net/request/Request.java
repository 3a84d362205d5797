/*
 * Empty interface that BaseRequest implements; it declares no methods.
 */
package com.baidu.ops.appunion.sdk.net.request;

public interface Request {
}
