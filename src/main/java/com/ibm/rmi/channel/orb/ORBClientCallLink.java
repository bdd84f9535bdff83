/*
 * Outbound (client-side) call link that attaches an ORB `Connection` to a GIOP channel connection.
 * `connect` must run first: it stores the endpoint as the connection key and resolves the ORB
 * before delegating to the superclass. `postConnectProcessing` then uses that key and ORB to build
 * the `Connection`, set the partner version and publish the connection in the virtual connection's
 * state map. Each incoming message is passed to the shared `ORBChannelHelper`. When that fails,
 * the request recorded by `setRequestId` is finished and the message context is released.
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.ChannelTransportConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.base.OutboundApplicationLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

public class ORBClientCallLink extends OutboundApplicationLink implements CallLink {
    private static final String CLASS = ORBClientCallLink.class.getName();

    private Connection conn;

    private GIOPConnectionContext connCtx = null;

    private ORBChannelHelper channelHelper;

    /**
     * Request id stored by `setRequestId`; used on failure in `processMessage` and in
     * `errorResponse`.
     */
    private int reqId;

    private GIOPConnectionKey key;

    private GIOPMessageContext msgCtx;
    private ORB orb;

    public ORBClientCallLink(VirtualConnection vc, ORBChannelHelper channelHelper) {
        init(vc);
        this.channelHelper = channelHelper;
    }

    /**
     * Requires `key` and `orb` to have been set by `connect`, since both are dereferenced here.
     */
    protected void postConnectProcessing(VirtualConnection inVC) {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, inVC, CLASS, "postConnectProcessing:123");
        }

        // The device link's channel accessor is taken to be the GIOP connection context for this
        // link.
        connCtx = (GIOPConnectionContext) this.getDeviceLink().getChannelAccessor();
        ChannelTransportConnection transConn = new ChannelTransportConnection(orb, 
                                                      connCtx,
                                                      key);
        // The client link passes `false` as the last constructor argument, where
        // `ORBServerCallLink` passes `true`.
        this.conn = new Connection(this.orb,
                              this.orb.getServerGIOP(),
                              false);

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "Connection=", this.conn, ", local=", connCtx.getLocalHostName(), ":",
                    Trc.str(connCtx.getLocalPort()), ", remote=", connCtx.getRemoteHost(), ":",
                    Trc.str(connCtx.getRemotePort()), CLASS, "postConnectProcessing:136");
        }

        this.conn.setContext(this, transConn, connCtx);

        // The partner version packs two shorts into one int: the high 16 bits go first and the low
        // 16 bits second. For example, 0x00010002 gives 1 and 2.
        int pv = key.getGIOPConnectionProfile().getPartnerVersion();

        this.conn.setPartnerVersion((short) (pv >>> 16),
                               (short) (pv & 0x0000FFFF),
                               this.key.getGIOPConnectionProfile().getPartnerExtended());

        // Publishes the connection in the virtual connection's state map under the key
        // "Connection".
        inVC.getStateMap().put("Connection", this.conn);

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "postConnectProcessing:146");
        }
    }

    public void close(VirtualConnection vc, Exception e) {
    }

    /**
     * Releases the message context saved by the most recent `processMessage`, so it needs a
     * message to have been processed first.
     */
    public void destroy(Exception e) {
        this.msgCtx.release();
    }

    /** @see com.ibm.CORBA.channel.orb.CallLink#setGIOPConnectionContext(GIOPConnectionContext) */
    public void setGIOPConnectionContext(GIOPConnectionContext connCtx) {
        this.connCtx = connCtx;
    }

    /** @see com.ibm.CORBA.channel.orb.CallLink#getGIOPConnectionContext() */
    public GIOPConnectionContext getGIOPConnectionContext() {
        return this.connCtx;
    }

    /** @see com.ibm.CORBA.channel.orb.CallLink#processMessage(GIOPMessageContext) */
    public void processMessage(GIOPMessageContext msgCtx) {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "processMessage:205");
        }

        
        // Saved before dispatch so that `destroy` can release it on the failure path.
        this.msgCtx = msgCtx;
        try {
            this.channelHelper.processCall(this.conn, this.connCtx, msgCtx);
        } catch (Exception e) {
            Trc.warn(e, CLASS, "processMessage:212");

            // On failure the request under the id from `setRequestId` is finished, then the
            // message context is released.
            this.connCtx.finishRequest(this.reqId);
            this.destroy(e);
        }

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "processMessage:221");
        }

    }

    /** @see com.ibm.CORBA.channel.orb.CallLink#errorResponse(java.lang.Exception) */
    public void errorResponse(Exception e) {
        Trc.warn(e, CLASS, "errorResponse:233");
        // The error is reported to the connection against the current request id.
        this.conn.notifyErrorResponse(this.reqId, e);
    }

    public void setRequestId(int requestId) {
        this.reqId = requestId;

    }

    /** @see com.ibm.wsspi.channel.base.OutboundApplicationLink#connect(java.lang.Object) */
    public void connect(Object endPoint) throws Exception {
        // A wrong endpoint type surfaces as a plain `Exception` carrying the
        // `ClassCastException`'s message, and `super.connect` is not reached.
        try {
            this.key = (GIOPConnectionKey) endPoint;
            this.orb = channelHelper.getOrb();

            // When the helper has no ORB yet, it is resolved from the key and cached in the
            // helper, so later links sharing the helper get it from `getOrb`.
            if (channelHelper.getOrb() == null) {
                channelHelper.setORBForChain(key);
                this.orb = channelHelper.getOrb();
            }
        } catch (ClassCastException cce) {
            throw new Exception(cce.getMessage());
        }

        super.connect(endPoint);

    }

}
