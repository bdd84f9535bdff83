package com.ibm.rmi.channel;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.framework.OutboundVirtualConnection;

import java.io.IOException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TRANSIENT;

/**
 * The transport side of an ORB connection that runs over the channel framework: its end points
 * come from the GIOP connection context, connecting opens a virtual connection for the key, and
 * removing the connection closes the GIOP connection.
 */
public class ChannelTransportConnection implements TransportConnection {
    private static final String CLASS = ChannelTransportConnection.class.getName();

    private final ORB orb;
    private GIOPConnectionContext ctx;
    private final GIOPConnectionKey key;

    public ChannelTransportConnection(ORB orb) {
        this(orb, null, null);
    }

    public ChannelTransportConnection(ORB orb, GIOPConnectionContext ctx) {
        this(orb, ctx, null);
    }

    public ChannelTransportConnection(ORB orb, GIOPConnectionContext ctx, GIOPConnectionKey key) {
        this.orb = orb;
        this.ctx = ctx;
        this.key = key;
    }

    public void setConnectionContext(GIOPConnectionContext ctx) {
        this.ctx = ctx;
    }

    /** Closes the GIOP connection, which also takes it out of the connection table. */
    public void removeConnection() {
        if (ctx instanceof GIOPConnection && !((GIOPConnection) ctx).isClosed())
            ((GIOPConnection) ctx).closeConnection(new IOException("connection removed"));
    }

    public String getConnectionParameterString() {
        return CLASS + " " + (ctx == null ? String.valueOf(key) : ctx.toString());
    }

    /** What the IIOP channel plug-in tells of the connection for the server side, or null. */
    public Object getConnectionData() {
        IIOPChannelPlugin plugin = (IIOPChannelPlugin) orb.getPlugin(IIOPChannelPlugin.class.getName());
        return plugin == null || ctx == null ? null : plugin.getServerConnectionData(ctx);
    }

    /**
     * Opens a virtual connection over the chain of the key, unless there is a context already,
     * and takes the GIOP context of the connection the chain's links set up.
     */
    public void connect() {
        if (ctx != null)
            return;
        if (key == null)
            throw new TRANSIENT("no connection key to connect with", 0x4942FE02, CompletionStatus.COMPLETED_NO);
        try {
            OutboundVirtualConnection vc =
                (OutboundVirtualConnection) key.getVirtualConnectionFactory().createConnection();
            vc.connect(key);
            ctx = ((Connection) vc.getStateMap().get("Connection")).getGiopConnCtx();
        } catch (Exception e) {
            Trc.warn(e, CLASS, "connect:84");
            TRANSIENT t = new TRANSIENT(e.toString() + ":host=" + key.getRemoteHost() + ",port=" + key.getRemotePort(),
                                        0x4942FE02, CompletionStatus.COMPLETED_NO);
            t.initCause(e);
            throw t;
        }
    }

    /** The connection writes through its GIOP context, which takes the write permission itself. */
    public void preWrite(boolean sentRequest) {
    }

    public void preReply() {
    }

    public String getLocalHost() {
        return ctx == null ? null : ctx.getLocalHost();
    }

    public int getLocalPort() {
        return ctx == null ? 0 : ctx.getLocalPort();
    }

    public String getRemoteHost() {
        return ctx == null ? (key == null ? null : key.getRemoteHost()) : ctx.getRemoteHost();
    }

    public int getRemotePort() {
        return ctx == null ? (key == null ? 0 : key.getRemotePort()) : ctx.getRemotePort();
    }

    public String getLocalHostName() {
        return ctx == null ? null : ctx.getLocalHostName();
    }

    public String getRemoteHostName() {
        return ctx == null ? (key == null ? null : key.getRemoteHost()) : ctx.getRemoteHostName();
    }

    public String toString() {
        return getConnectionParameterString();
    }
}
