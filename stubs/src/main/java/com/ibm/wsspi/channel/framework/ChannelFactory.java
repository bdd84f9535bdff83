/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.framework), a host that cannot be had.
 * What the framework instantiates (by its no-argument constructor) from the factory class a channel is added with.
 */
package com.ibm.wsspi.channel.framework;

import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

public interface ChannelFactory {
    /** The channel for this configuration: made on the first call, the same one after. */
    Channel findOrCreateChannel(ChannelData config) throws ChannelException;
}
