/*
 * Stand-in for the application server's TCP channel (com.ibm.wsspi.tcp.channel), a host that cannot be had.
 * Where an outbound TCP connection goes: the object an outbound chain is connected with.
 */
package com.ibm.wsspi.tcp.channel;

import java.net.InetSocketAddress;

public interface TCPConnectRequestContext {
    InetSocketAddress getRemoteAddress();

    /** The local address to bind to, or null for any. */
    InetSocketAddress getLocalAddress();

    /** Milliseconds to wait for the connect, 0 for no limit. */
    int getConnectTimeout();
}
