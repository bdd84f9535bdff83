/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.framework), a host that cannot be had.
 * A connection opened by this side.
 */
package com.ibm.wsspi.channel.framework;

public interface OutboundVirtualConnection extends VirtualConnection {
    Object getChannelAccessor();

    void connect(Object address) throws Exception;
}
