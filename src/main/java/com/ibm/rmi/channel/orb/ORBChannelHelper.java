/*
 * Connects GIOP channel messages to the ORB's IIOP connection code. The ORB comes from the
 * constructor's property map, or later from `setORBForChain`, and is kept for each later call. For
 * every incoming message, `processCall` wraps the ORB, connection and message in a
 * `MessageHandler`. It then picks a reader class by message type, attaches the message's
 * sending-context bytes and hands the reader to the connection. Both call link classes use one
 * instance to share the ORB and this dispatch path.
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPChannelHelper;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.iiop.ClientResponseHandler;
import com.ibm.jtc.orb.iiop.IIOPInputHandler;
import com.ibm.jtc.orb.iiop.MessageHandler;
import com.ibm.jtc.orb.iiop.ServerRequestHandler;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.GIOPImpl;
import com.ibm.rmi.iiop.IIOPReader;
import com.ibm.rmi.iiop.ORB;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

public class ORBChannelHelper {

    private static final String CLASS = ORBChannelHelper.class.getName();
    /**
     * Map key under which the constructor looks up the ORB in its property map.
     */
    public static String ORB = "ORB";

    private ORB orb = null;
    private GIOPImpl giopImpl;

    /**
     * The ORB stays null when the map has no entry under `ORB`; `ORBClientCallLink.connect` then
     * fills it through `setORBForChain`.
     */
    protected ORBChannelHelper(Map props) {
        this.orb = (ORB) props.get(ORB);

    }

    /**
     * A configured value of zero becomes -1, and every other value passes through unchanged; for
     * example, 0 gives -1 and 30 gives 30.
     */
    protected int getTimeout(int configuredTimeout) {
        return ((configuredTimeout == 0) ? -1 : configuredTimeout);
    }

    protected ORB getOrb() {
        return orb;
    }

    private ORB getORBForJVM() {
        return GIOPChannelHelper.getOrb();
    }

    /**
     * Lookup order is the JVM-wide ORB first, then the ORB registered under the name of the key's
     * virtual connection factory. If both are null, only a warning is logged and the field stays
     * null.
     */
    protected void setORBForChain(GIOPConnectionKey key) {
        orb = this.getORBForJVM();

        if (orb == null) {
            orb = GIOPChannelHelper.getOrb(key.getVirtualConnectionFactory().getName());
            if (orb == null) {

                Trc.warn("ORB not set for ", key.toString(), CLASS, "setORBForChain:136");
            }
        } else {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "ORB for JVM ", key.toString(), CLASS, "setORBForChain:142");
            }
        }
    }

    /**
     * One `MessageHandler` is built per message and shared by whichever reader is chosen. Type 0
     * gets a `ServerRequestHandler`, type 1 gets a `ClientResponseHandler`, and any other type
     * gets a generic `IIOPInputHandler`, each created inside a privileged block.
     */
    protected void processCall(Connection conn, GIOPConnectionContext connCtx, final GIOPMessageContext msgCtx) throws Exception {
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "connCtx=", connCtx, " msgCtx=", msgCtx, " conn=", conn, CLASS, "processCall:163");
        }

        final MessageHandler msgHandler = new MessageHandler(
                                                              orb,
                                                              conn,
                                                              msgCtx);

        IIOPReader input = null;
        switch (msgCtx.getType()) {
            case 0: // Request
                input = (IIOPReader) AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return new ServerRequestHandler(msgHandler);
                    }
                });
                break;
            case 1: // Reply
                input = (IIOPReader) AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return new ClientResponseHandler(msgHandler);
                    }
                });
                break;
            default:
                input = (IIOPReader) AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return new IIOPInputHandler(msgHandler);
                    }
                });
        }

        // The reader is assumed to be an `EncoderInputStream`. A reader that throws
        // `UnsupportedOperationException` here is still processed, just without the
        // sending-context bytes.
        try {
            ((EncoderInputStream) input).setCodeBaseRefBytes(msgCtx.getSendingContextBytes());
        } catch (UnsupportedOperationException e) {
        }

        // The connection does the actual reading and dispatching of the message through the chosen
        // reader.
        conn.processInput(input);
    }

} //ORBChannelHelper
