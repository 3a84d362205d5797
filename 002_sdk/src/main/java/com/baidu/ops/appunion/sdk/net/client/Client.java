/*
 * Declares no methods; it is the common type that ClientDecorator, ClientWrapper and TimedClient
 * implement.
 */
package com.baidu.ops.appunion.sdk.net.client;

public interface Client {
}
