/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel), a host that cannot be had.
 * A channel of a chain. Only the members the ORB calls.
 */
package com.ibm.wsspi.channel;

import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

public interface Channel {
    String getName();

    ConnectionLink getConnectionLink(VirtualConnection vc);

    void start() throws ChannelException;

    void stop(long millisec) throws ChannelException;

    void init() throws ChannelException;

    void destroy() throws ChannelException;

    Class getApplicationInterface();

    Class getDeviceInterface();

    void update(ChannelData config);
}
