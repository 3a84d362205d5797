/*
 * Implements Client and holds another Client, fixed at construction, as its final delegate.
 */
package com.baidu.ops.appunion.sdk.net.client;

public class ClientDecorator implements Client {
    private final Client delegate;

    public ClientDecorator(Client delegate) {
        this.delegate = delegate;
    }
}
