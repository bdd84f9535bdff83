/*
 * Gives the channels above TCP their view of one GIOP connection: its virtual connection,
 * negotiated info, local and remote host values, fragments per request id, and message writes.
 * Each write comes in a form taking only a timeout, and in a form that also takes a
 * GIOPWriteCompletedCallback and a forceQueue flag and returns a VirtualConnection. writeMessage
 * and getNextFragment declare CancelRequestException and CloseConnectionMessageException beside
 * IOException, so a cancelled request or a partner close can be handled apart from other I/O
 * errors.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import java.io.IOException;

/** A GIOP connection as the channels above it use it: writing messages, fragments, closing. */
public interface GIOPConnectionContext extends TCPConnectionContext {
    VirtualConnection getVirtualConnection();

    GIOPConnectionInfo getGIOPConnectionInfo();

    String getLocalHostName();

    String getLocalHost();

    String getRemoteHost();

    String getRemoteHostName();

    WsByteBuffer[] getNextFragment(int requestId) throws CancelRequestException, CloseConnectionMessageException,
            IOException;

    void finishRequest(int requestId);

    void writeMessage(GIOPMessageContext msgCtx, int timeout) throws CancelRequestException,
            CloseConnectionMessageException, IOException;

    /**
     * These overloads add the CallLink of the call that the message belongs to.
     */
    void writeMessage(CallLink callLink, GIOPMessageContext msgCtx, int timeout) throws CancelRequestException,
            CloseConnectionMessageException, IOException;

    VirtualConnection writeMessage(GIOPMessageContext msgCtx, GIOPWriteCompletedCallback callback,
                                   boolean forceQueue, int timeout) throws CancelRequestException,
            CloseConnectionMessageException, IOException;

    VirtualConnection writeMessage(CallLink callLink, GIOPMessageContext msgCtx,
                                   GIOPWriteCompletedCallback callback, boolean forceQueue, int timeout)
            throws CancelRequestException, CloseConnectionMessageException, IOException;

    /**
     * Unlike writeMessage, neither sendExceptionResponse form declares
     * CloseConnectionMessageException.
     */
    void sendExceptionResponse(Exception exception, GIOPMessageContext msgCtx, int timeout)
            throws CancelRequestException, IOException;

    VirtualConnection sendExceptionResponse(Exception exception, GIOPMessageContext msgCtx,
                                            GIOPWriteCompletedCallback callback, boolean forceQueue, int timeout)
            throws CancelRequestException, IOException;
}
