package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

/**
 * The GIOP channel of an outbound chain: each outbound connection gets a GIOPClientLink sharing
 * the configuration read from the channel's property bag when the channel is made or updated.
 * The channel holds nothing of its own to start, stop or destroy.
 */
public class GIOPClientChannel implements Channel {
    private ChannelData config;
    private GIOPChannelConfig giopConfig;

    public GIOPClientChannel(ChannelData config) {
        this.config = config;
        giopConfig = new GIOPChannelConfig(config.getPropertyBag());
    }

    public String getName() {
        return config.getName();
    }

    public ConnectionLink getConnectionLink(VirtualConnection vc) {
        return new GIOPClientLink(vc, giopConfig);
    }

    public void init() throws ChannelException {
    }

    public void start() throws ChannelException {
    }

    public void stop(long millisec) throws ChannelException {
    }

    public void destroy() throws ChannelException {
    }

    public Class getApplicationInterface() {
        return GIOPConnectionContext.class;
    }

    public Class getDeviceInterface() {
        return TCPConnectionContext.class;
    }

    public void update(ChannelData config) {
        this.config = config;
        giopConfig = new GIOPChannelConfig(config.getPropertyBag());
    }
}
