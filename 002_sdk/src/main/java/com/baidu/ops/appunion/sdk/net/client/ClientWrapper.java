/*
 * Implements Client and keeps a final delegate Client supplied to the constructor.
 */
package com.baidu.ops.appunion.sdk.net.client;

public class ClientWrapper implements Client {
    private final Client delegate;

    public ClientWrapper(Client delegate) {
        this.delegate = delegate;
    }
}
