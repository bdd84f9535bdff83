/*
 * Stand-in for the application server's channel framework (com.ibm.websphere.channel.framework), a host that cannot be had.
 * The configuration of a chain of channels. Only the members the ORB calls.
 */
package com.ibm.websphere.channel.framework;

public interface ChainData {
    String getName();

    FlowType getType();

    ChannelData[] getChannelList();
}
