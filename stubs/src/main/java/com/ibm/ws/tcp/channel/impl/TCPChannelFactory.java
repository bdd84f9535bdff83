/*
 * Stand-in for the application server's TCP channel (com.ibm.ws.tcp.channel.impl), a host that cannot be had.
 * The factory of the TCP channels at the bottom of the ORB's chains: one TCPChannel per configuration.
 */
package com.ibm.ws.tcp.channel.impl;

import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.ChannelFactory;

import java.util.HashMap;
import java.util.Map;

public class TCPChannelFactory implements ChannelFactory {
    private final Map channels = new HashMap();

    public synchronized Channel findOrCreateChannel(ChannelData config) {
        Channel c = (Channel) channels.get(config.getName());
        if (c == null)
            channels.put(config.getName(), c = new TCPChannel(config));
        return c;
    }
}
