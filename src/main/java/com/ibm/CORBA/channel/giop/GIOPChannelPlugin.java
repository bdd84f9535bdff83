/*
 * Declares the hooks a GIOP plug-in gives the channels, each taking the GIOPConnectionContext of
 * the connection involved. Each direction has a buffer-level step (processIncomingMsg,
 * processOutgoingMsg) and a step on the GIOPMessageContext. Request ids tie getNextFragment,
 * finishRequest and routeErrorResponse to a single request on that connection.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.Channel;
import java.io.IOException;

/**
 * The GIOP protocol plug-in of the channel-framework transport: reassembles fragments, routes
 * requests, replies, errors and closes to the call links, and hands out fragments.
 */
public interface GIOPChannelPlugin extends Plugin {
    void registerAppChannel(Channel channel);

    WsByteBuffer[] processIncomingMsg(GIOPConnectionContext ctx, WsByteBuffer[] buffers) throws Exception;

    GIOPMessageContext processIncomingContext(GIOPConnectionContext ctx, GIOPMessageContext msg) throws Exception;

    void routeIncomingRequest(GIOPConnectionContext ctx, GIOPMessageContext msg) throws Exception;

    void routeIncomingReply(GIOPConnectionContext ctx, GIOPMessageContext msg) throws Exception;

    WsByteBuffer[] processOutgoingMsg(GIOPConnectionContext ctx, WsByteBuffer[] buffers) throws Exception;

    /**
     * Of the processing steps, only this one takes a CallLink, the call the outgoing message
     * belongs to.
     */
    GIOPMessageContext processOutgoingContext(CallLink link, GIOPConnectionContext ctx, GIOPMessageContext msg)
            throws Exception;

    void routeErrorResponse(GIOPConnectionContext ctx, int requestId, Exception ex);

    void routeCloseConnection(GIOPConnectionContext ctx, Exception ex);

    /**
     * Besides IOException, it declares the two IOException subclasses for a cancelled request and
     * a closed connection, so callers can tell these cases apart.
     */
    WsByteBuffer[] getNextFragment(GIOPConnectionContext ctx, int requestId) throws CancelRequestException,
            CloseConnectionMessageException, IOException;

    void finishRequest(GIOPConnectionContext ctx, int requestId);

    boolean isBusy(GIOPConnectionContext ctx);

    GIOPReadSchedulingPolicy getGiopReadSchedulingPolicy();
}
