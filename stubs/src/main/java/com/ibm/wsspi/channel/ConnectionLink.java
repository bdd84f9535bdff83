/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel), a host that cannot be had.
 * The per-connection part of a channel.
 */
package com.ibm.wsspi.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

public interface ConnectionLink {
    Object getChannelAccessor();

    ConnectionLink getDeviceLink();

    ConnectionLink getApplicationCallback();

    void setDeviceLink(ConnectionLink link);

    void setApplicationCallback(ConnectionLink link);

    VirtualConnection getVirtualConnection();

    void ready(VirtualConnection vc);

    void close(VirtualConnection vc, Exception e);

    void destroy(Exception e);
}
