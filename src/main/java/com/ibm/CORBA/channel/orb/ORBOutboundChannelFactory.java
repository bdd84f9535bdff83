package com.ibm.CORBA.channel.orb;

import com.ibm.rmi.channel.orb.ORBClientChannel;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.ChannelFactory;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

import java.util.HashMap;
import java.util.Map;

/**
 * The channel factory the framework is given for the ORB channels of outbound chains: one ORBClientChannel per channel
 * configuration.
 */
public class ORBOutboundChannelFactory implements ChannelFactory {
    private final Map channels = new HashMap();

    public synchronized Channel findOrCreateChannel(ChannelData config) throws ChannelException {
        Channel channel = (Channel) channels.get(config.getName());
        if (channel == null) {
            channel = new ORBClientChannel(config);
            channels.put(config.getName(), channel);
        }
        return channel;
    }
}
