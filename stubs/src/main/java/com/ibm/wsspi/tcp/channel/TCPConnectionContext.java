/*
 * Stand-in for the application server's TCP channel (com.ibm.wsspi.tcp.channel), a host that cannot be had.
 * What a TCP channel offers the channel above it.
 */
package com.ibm.wsspi.tcp.channel;

import java.net.InetAddress;

public interface TCPConnectionContext {
    TCPReadRequestContext getReadInterface();

    TCPWriteRequestContext getWriteInterface();

    InetAddress getRemoteAddress();

    int getRemotePort();

    InetAddress getLocalAddress();

    int getLocalPort();

    SSLConnectionContext getSSLContext();
}
