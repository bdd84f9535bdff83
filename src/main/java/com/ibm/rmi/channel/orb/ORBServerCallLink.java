/*
 * Inbound (server-side) call link that handles each GIOP message arriving on a channel connection.
 * For every message it builds a new ORB `Connection` over a transport connection for the current
 * GIOP context and passes the message to the shared `ORBChannelHelper`. If processing throws, it
 * sends an exception reply when one is expected, finishes the request and releases the message
 * context. Lifecycle callbacks other than `destroy` do nothing.
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.ChannelTransportConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.base.InboundApplicationLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

public class ORBServerCallLink extends InboundApplicationLink implements CallLink {
    private static final String CLASS = ORBServerCallLink.class.getName();

    private Connection conn;

    private GIOPConnectionContext connCtx = null;

    private ORBChannelHelper channelHelper;

    /**
     * Last message passed to `processMessage`; released by `destroy`.
     */
    private GIOPMessageContext msgCtx;

    /** @see com.ibm.CORBA.channel.orb.CallLink#setGIOPConnectionContext(GIOPConnectionContext) */

    public void setGIOPConnectionContext(GIOPConnectionContext connCtx) {
        this.connCtx = connCtx;
    }

    /** @see com.ibm.CORBA.channel.orb.CallLink#getGIOPConnectionContext() */
    public GIOPConnectionContext getGIOPConnectionContext() {
        return this.connCtx;
    }

    /**
     * Construct this ORBServerCallLink
     */
    public ORBServerCallLink(VirtualConnection vc, ORBChannelHelper channelHelper) {
        init(vc);
        this.channelHelper = channelHelper;
    }

    /**
     * Nothing is set up on readiness; all connection setup happens per message in
     * `processMessage`.
     */
    public void ready(VirtualConnection inVC) {}

    public void close(VirtualConnection vc, Exception e) {}

    public void destroy(Exception e) {
        this.msgCtx.release();
    }

    /** @see com.ibm.CORBA.channel.orb.CallLink#processMessage(GIOPMessageContext) */

    public void processMessage(GIOPMessageContext msgCtx) {

        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "processMessage:167");
        }

        this.msgCtx = msgCtx;

        // This link does not resolve the ORB itself, so the helper must already hold a non-null
        // ORB.
        ORB orb = this.channelHelper.getOrb();
        // Unlike the client link, no connection key is passed to the transport connection.
        ChannelTransportConnection transConn = new ChannelTransportConnection(orb, 
                                                                   connCtx);
        this.conn = new Connection(orb, 
                              orb.getServerGIOP(),
                              true);
        this.conn.setContext(this, transConn, connCtx);

        try {
            this.channelHelper.processCall(this.conn, this.connCtx, msgCtx);
        } catch (Exception e) {
            Trc.warn(e, CLASS, "processMessage:180");
            // An exception reply is sent only when the caller expects a response; a failure to
            // send it is only logged.
            if (msgCtx.isResponseExpected()) {
                try {
                    this.connCtx.sendExceptionResponse(e, msgCtx, -1);
                } catch (IOException ioex) {
                    Trc.warn(ioex, CLASS, "processMessage:187");

                }
            }
            
            // The request is finished with the message's own request id, even when sending the
            // exception reply failed.
            this.connCtx.finishRequest(msgCtx.getRequestId());
            
            this.destroy(e);

        }

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "processMessage:198");
        }
    }

    /** @see com.ibm.CORBA.channel.orb.CallLink#errorResponse(java.lang.Exception) */
    public void errorResponse(Exception e) {
        // Only logs a warning; no reply or connection update is made.
        Trc.warn("should never be called on Server", CLASS, "errorResponse:214");
    }
}
