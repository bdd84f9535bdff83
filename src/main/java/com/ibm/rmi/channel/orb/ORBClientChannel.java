package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

/**
 * The ORB channel on top of an outbound chain: each outbound connection gets an ORBClientCallLink,
 * which builds the client ORB connection once the chain below has connected. The channel holds
 * nothing of its own to start, stop or destroy.
 */
public class ORBClientChannel extends ORBChannelHelper implements Channel {
    private ChannelData config;

    public ORBClientChannel(ChannelData config) {
        super(config.getPropertyBag());
        this.config = config;
    }

    public String getName() {
        return config.getName();
    }

    public ConnectionLink getConnectionLink(VirtualConnection vc) {
        return new ORBClientCallLink(vc, this);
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
        return CallLink.class;
    }

    public Class getDeviceInterface() {
        return GIOPConnectionContext.class;
    }

    public void update(ChannelData config) {
        this.config = config;
    }
}
