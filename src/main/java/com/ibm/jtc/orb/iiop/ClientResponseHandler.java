package com.ibm.jtc.orb.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.DataValueReader;
import com.ibm.rmi.iiop.ReplyMessage;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;

/**
 * The reply to a client request, received over the channel framework. Its status, contexts and
 * exceptions come from the ReplyMessage of the MessageHandler; its results are read from the
 * stream.
 */
public class ClientResponseHandler extends IIOPInputHandler implements ClientResponseReader
{
    private static final long serialVersionUID = 0L;

    private final ReplyMessage reply;

    public ClientResponseHandler(MessageHandler handler)
    {
        super(handler);
        setConnectionType(DataValueReader.CON_TYPE_CLIENT);
        // The handler's current message must be a ReplyMessage, or this cast fails.
        reply = (ReplyMessage) handler.getMessage();
    }

    public boolean isSystemException()
    {
        return reply.getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION;
    }

    public boolean isUserException()
    {
        return reply.getReplyStatus() == ReplyMessage.USER_EXCEPTION;
    }

    public boolean isLocationForward()
    {
        return reply.getReplyStatus() == ReplyMessage.LOCATION_FORWARD;
    }

    public boolean isNeedsAddressingMode()
    {
        return reply.getReplyStatus() == ReplyMessage.NEEDS_ADDRESSING_MODE;
    }

    public short getAddressingDisposition()
    {
        return reply.getAddressingDisposition();
    }

    public IOR getForwardedIOR()
    {
        return reply.getIOR();
    }

    public int getRequestId()
    {
        return reply.getRequestId();
    }

    public ServiceContext[] getServiceContextList()
    {
        return reply.getServiceContextList();
    }

    public ServiceContext getServiceContext(int id)
    {
        return reply.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext sc, boolean replace)
    {
        return reply.setServiceContext(sc, replace);
    }

    public SystemException getSystemException()
    {
        return reply.getSystemException();
    }

    /** The user exception of the reply, for the stub to read from this stream; null for others. */
    public ApplicationException getUserException()
    {
        if (!isUserException())
            return null;
        return new ApplicationException(peekUserExceptionId(), this);
    }

    /**
     * Reads the exception's repository id and goes back to the mark, so the caller can still read
     * the full exception from the same position; the reader peeks in the body's encoding.
     */
    public String peekUserExceptionId()
    {
        return super.peekUserExceptionId();
    }
}
