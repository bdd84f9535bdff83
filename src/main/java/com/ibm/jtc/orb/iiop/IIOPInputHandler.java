package com.ibm.jtc.orb.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.BufferHandlerHelper;
import com.ibm.jtc.orb.nio.EncoderInputHandler;
import com.ibm.jtc.orb.nio.SimpleBufferHandler;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPReader;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;

/**
 * A received GIOP message read over the channel framework: the stream reads the buffers of its
 * MessageHandler, and the later fragments of the message are fetched from the connection's GIOP
 * context as the reading runs past the end of the buffers.
 */
public class IIOPInputHandler extends EncoderInputHandler
    implements IIOPReader, com.ibm.CORBA.iiop.IIOPInputStream
{
    private static final String CLASS = IIOPInputHandler.class.getName();
    private static final long serialVersionUID = 0L;

    /** The GIOP 1.2 fragment header: the 12 byte message header and the request id. */
    private static final int FRAGMENT_HEADER = 16;

    private final MessageHandler handler;

    public IIOPInputHandler(MessageHandler handler)
    {
        super(handler);
        this.handler = handler;
        Message msg = (Message) handler.getMessage();
        if (msg != null)
            setGIOPVersion(msg.getGIOPMajor(), msg.getGIOPMinor(), true);
    }

    public com.ibm.CORBA.iiop.Message getMessage()
    {
        return handler.getMessage();
    }

    public Connection getConnection()
    {
        return handler.getConnection();
    }

    /** A Fragment message never starts a message; every other type does. */
    public boolean isFirstFragment()
    {
        return getMessage().getType() != 7;
    }

    /**
     * Reading ran past the buffers: the next fragment of the message is taken from the
     * connection and reading goes on after its fragment header.
     */
    public void getNextBuffer()
    {
        Connection conn = getConnection();
        GIOPConnectionContext ctx = conn == null ? null : conn.getGiopConnCtx();
        if (ctx == null)
            throw new MARSHAL("No connection to read the next fragment from", 1229125819,
                              CompletionStatus.COMPLETED_NO);
        WsByteBuffer[] fragment;
        try {
            fragment = ctx.getNextFragment(getMessage().getRequestId());
        } catch (SystemException e) {
            throw e;
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "getNextBuffer:88");
            throw new INTERNAL(e.toString(), 1229125060, CompletionStatus.COMPLETED_NO);
        }
        if (fragment == null)
            throw new MARSHAL("No next fragment", 1229125819, CompletionStatus.COMPLETED_NO);
        // The fragment's own header is passed over before its body joins the stream.
        SimpleBufferHandler header = new SimpleBufferHandler(orb(), conn, fragment);
        BufferHandlerHelper.skip(header, FRAGMENT_HEADER);
        addNextBuffer(fragment);
        if (Trc.enabled())
            Trc.info(Trc.FINEST, "next fragment of request ", Trc.str(getMessage().getRequestId()), CLASS,
                     "getNextBuffer:97");
    }

    /** Dumps the message to the comm trace when the connection traces communication. */
    public void logCommTrace()
    {
        Connection conn = getConnection();
        if (conn == null || !(conn.getGiopConnCtx() instanceof GIOPConnection)
                || !((GIOPConnection) conn.getGiopConnCtx()).isCommTraceEnabled())
            return;
        byte[] bytes = WsByteBufferUtils.asByteArray(handler.getFlippedBuffers());
        Trace.dump(Utility.getMessage("Trace.inComing"), true, true, bytes, bytes.length, 0,
                   conn.getTransportConnection());
    }
}
