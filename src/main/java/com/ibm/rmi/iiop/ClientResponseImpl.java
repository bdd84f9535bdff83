package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import java.io.IOException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;

/**
 * Reply stream for a client request. It is built either from a received reply or from a local
 * SystemException, in which case reply is null and there is no body to read.
 */
public class ClientResponseImpl extends IIOPInputStream implements ClientResponse, ClientResponseReader
{
  protected ReplyMessage reply;
  private SystemException systemException;

  protected ClientResponseImpl(Connection conn, byte[] header, ReplyMessage reply, int bodyBegin)
    throws IOException
  {
    super(conn,header,reply,bodyBegin);
    setGIOPVersion(reply.getGIOPMajor(), reply.getGIOPMinor());
    
    this.reply = reply;
  }

  protected ClientResponseImpl(SystemException systemException, 
                               byte majorGIOPVersion, byte minorGIOPVersion) {
    this.systemException = systemException;
 
    setGIOPVersion(majorGIOPVersion, minorGIOPVersion);

  }

  /**
   * Without a reply, this is true only when the response was created from a local exception.
   */
  public boolean isSystemException()
  {
    if(reply != null)
      return reply.getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION;
    return (systemException != null);
  }

  public boolean isUserException()
  {
    if(reply != null)
      return reply.getReplyStatus() == ReplyMessage.USER_EXCEPTION;
    return false;
  }

  public boolean isLocationForward()
  {
    if(reply != null)
      return reply.getReplyStatus() == ReplyMessage.LOCATION_FORWARD;
    return false;
  }

  /** A GIOP 1.2 reply asking for the target in another addressing disposition. */
  public boolean isNeedsAddressingMode()
  {
    if(reply != null)
      return reply.getReplyStatus() == ReplyMessage.NEEDS_ADDRESSING_MODE;
    return false;
  }

  /** The addressing disposition a NEEDS_ADDRESSING_MODE reply asks for. */
  public short getAddressingDisposition()
  {
    if(reply != null)
      return reply.getAddressingDisposition();
    return 0;
  }

  public IOR getForwardedIOR()
  {
    if(reply != null)
      return reply.getIOR();
    return null;
  }

  /**
   * A locally created response has no request id, so asking for one raises INTERNAL.
   */
  public int getRequestId()
  {
    if(reply != null)
      return reply.getRequestId();
    else throw new INTERNAL("Error in getRequestId",
			    1229125013,
			    CompletionStatus.COMPLETED_NO);
  }

  /**
   * Without a reply this returns an empty array, never null.
   */
  public ServiceContext[] getServiceContextList()
  {
    if(reply != null)
      return reply.getServiceContextList();
    else return new ServiceContext[0];
  }

  public ServiceContext getServiceContext(int id)
  {
    if(reply != null)
      return reply.getServiceContext(id);
    else return null;

  }

  public boolean setServiceContext(ServiceContext sc, boolean replace)
  {
    if(reply != null)
      return reply.setServiceContext((com.ibm.rmi.ServiceContext)sc, replace);
    else return false;
  }

  public SystemException getSystemException()
  {
    if(reply != null)
      return reply.getSystemException();
    return systemException;
  }

  /**
   * Reads the exception's repository id and then resets to the mark, so the caller can still read
   * the full exception from the same position. The reader peeks in the body's encoding (IDR or
   * CDR), whatever mode the reply header is being read in.
   */
  public String peekUserExceptionId()
  {
    return super.peekUserExceptionId();
  }

  /**
   * The user exception of the reply; its stream stays at the start of the exception, so the stub
   * reads it whole (repository id included).
   */
  public ApplicationException getUserException()
  {
    return new ApplicationException(peekUserExceptionId(), this);
  }
}
