/*
 * Empty interface for network callbacks; it declares no methods.
 */
package com.baidu.ops.appunion.sdk.net.callback;

public interface Callback {
}
