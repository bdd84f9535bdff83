package com.ibm.jtc.orb.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.jtc.orb.nio.BufferHandlerHelper;
import com.ibm.jtc.orb.nio.SimpleBufferHandler;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.nio.ByteOrder;

import org.omg.CORBA.ORB;

/**
 * The buffers of one received GIOP message, with the message they hold. Stream positions count
 * from the start of the message (its GIOP header), so values align as they were written.
 */
public class MessageHandler extends SimpleBufferHandler {
    private Message message;

    /** A message not yet decoded: its buffers, read from the start of the header. */
    public MessageHandler(ORB orb, Connection conn, WsByteBuffer[] buffers) {
        super(orb, conn, buffers);
    }

    /**
     * A decoded message: the buffers of its context, positioned at the start of the body.
     */
    public MessageHandler(ORB orb, Connection conn, GIOPMessageContext msgCtx) {
        super(orb, conn, ((GIOPMessageContextBase) msgCtx).getMessageBody());
        message = (Message) msgCtx.getMessage();
        WsByteBuffer[] buffers = getBuffers();
        for (int i = 0; i < buffers.length; i++)
            buffers[i].position(0);
        setBuffers(buffers);
        setByteOrder(message.isLittleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        BufferHandlerHelper.skip(this, message.getBodyOffset());
    }

    public com.ibm.CORBA.iiop.Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
