package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

import java.util.HashMap;
import java.util.Map;

/**
 * The ORB channel on top of an inbound chain: each request routed to it gets an ORBServerCallLink
 * that hands it to the ORB. A channel of a chain registers with the ORB's GIOP plug-in when it
 * starts, so requests accepted by its chain are routed to it. The channel made for an ORB alone
 * serves requests that arrive on the ORB's outbound connections (client callbacks).
 */
public class ORBServerChannel extends ORBChannelHelper implements Channel {
    private static final String CLASS = ORBServerChannel.class.getName();

    private ChannelData config;
    private boolean registered = false;

    public ORBServerChannel(ChannelData config) {
        super(config.getPropertyBag());
        this.config = config;
    }

    public ORBServerChannel(ORB orb) {
        super(orbMap(orb));
    }

    private static Map orbMap(ORB orb) {
        Map props = new HashMap();
        props.put(ORB, orb);
        return props;
    }

    public String getName() {
        return config == null ? "orbCallback-" + getOrb().getORBId() : config.getName();
    }

    public ConnectionLink getConnectionLink(VirtualConnection vc) {
        return new ORBServerCallLink(vc, this);
    }

    public void init() throws ChannelException {
    }

    public synchronized void start() throws ChannelException {
        if (config == null || registered)
            return;
        GIOPChannelPlugin plugin = (GIOPChannelPlugin) getOrb().getPlugin(GIOPChannelPlugin.class.getName());
        if (plugin == null)
            throw new ChannelException("GIOPChannelPlugin not set on " + getOrb());
        plugin.registerAppChannel(this);
        registered = true;
        if (Trc.enabled())
            Trc.info(Trc.FINEST, "registered ", getName(), CLASS, "start:67");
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

    public String toString() {
        return CLASS + "[" + getName() + "]";
    }
}
