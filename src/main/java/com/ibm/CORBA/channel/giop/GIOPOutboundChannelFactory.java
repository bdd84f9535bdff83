package com.ibm.CORBA.channel.giop;

import com.ibm.rmi.channel.giop.GIOPClientChannel;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.ChannelFactory;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

import java.util.HashMap;
import java.util.Map;

/**
 * The channel factory the framework is given for the GIOP channels of outbound chains: one GIOPClientChannel per channel
 * configuration.
 */
public class GIOPOutboundChannelFactory implements ChannelFactory {
    private final Map channels = new HashMap();

    public synchronized Channel findOrCreateChannel(ChannelData config) throws ChannelException {
        Channel channel = (Channel) channels.get(config.getName());
        if (channel == null) {
            channel = new GIOPClientChannel(config);
            channels.put(config.getName(), channel);
        }
        return channel;
    }
}
