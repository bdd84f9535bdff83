/*
 * Builds the outgoing GIOP reply stream for a server request. Each public constructor creates or
 * takes a ReplyMessage and hands it to the four-argument constructor. That constructor copies the
 * GIOP and stream format versions from the request, merges the service contexts, and runs
 * post-invoke and the server interceptors once per request. It then optionally marshals the reply
 * header and a forwarding IOR. The ServerResponse query methods read back from the stored reply
 * message and IOR, and wide-character writes are refused with MARSHAL when the GIOP version does
 * not allow them.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.GIOPVersion;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.PortableInterceptor.ForwardRequest;

public class ServerResponseImpl extends IIOPOutputStream implements ServerResponse
{

    ////////////////////////////////////////////////////
    //
    // Constructors
    //

    protected ServerResponseImpl( ORB orb, Connection conn )
    {
        super( orb, conn );
    }

    //////////////////////////////////////////////
    //
    // Constructors for responses with no bodies (header only)
    //

    /**
     * A constructor for replies without an exception.
     */
    public ServerResponseImpl( ServerRequestReader request,
            ServiceContext[] replySContexts )
    {
        // Header-only reply with NO_EXCEPTION status; writeHeader is true, so the header is
        // marshaled before the constructor returns.
        this(request, new ReplyMessage(replySContexts,
                request.getRequestId(), ReplyMessage.NO_EXCEPTION,
                request.getGIOPMajor(), request.getGIOPMinor()),
                (IOR)null, true);
    }


    //////////////////////////////////////////////
    //
    // Constructors for responses with bodies
    //

    public ServerResponseImpl( ServerRequestReader request,
            ServiceContext[] replySContexts,
            boolean alreadyMarshaled )
    {
        // alreadyMarshaled selects the status: true gives USER_EXCEPTION, false gives
        // SYSTEM_EXCEPTION; no exception object is attached to the message here.
        this(request, new ReplyMessage(replySContexts,
                request.getRequestId(),
                (alreadyMarshaled ? ReplyMessage.USER_EXCEPTION : ReplyMessage.SYSTEM_EXCEPTION),
                request.getGIOPMajor(), request.getGIOPMinor()),
                (IOR)null, true);
    }

    public ServerResponseImpl( ServerRequestReader request,
            ServiceContext[] replySContexts,
            SystemException exception )
    {
        // The SystemException travels inside the ReplyMessage, so getSystemException later returns
        // it through reply.
        this(request, new ReplyMessage(replySContexts,
                request.getRequestId(),
                ReplyMessage.SYSTEM_EXCEPTION,
                exception, request.getGIOPMajor(), request.getGIOPMinor()),
                (IOR)null, true);
    }

    /**
     * Writes the given short as the body of the reply.
     */
    public ServerResponseImpl( ServerRequestReader request,
            ReplyMessage message,
            short value )
    {
        this(request, message, (IOR)null, true);
        // The short body is written in the same mode used for the header, and the mode is reset to
        // 0 afterwards.
        setMode((byte) 1);
        write_short(value);
        setMode((byte) 0);
    }

    /**
     * Builds a system exception reply without writing the reply header.
     */
    public ServerResponseImpl( ServerRequestReader request,
            SystemException exception )
    {
        // No service contexts are given and writeHeader is false, so nothing is marshaled; the
        // merged list still gets the partner context at index 0.
        this(request, new ReplyMessage(null,
                request.getRequestId(),
                ReplyMessage.SYSTEM_EXCEPTION,
                exception, request.getGIOPMajor(), request.getGIOPMinor()),
                (IOR)null, false);
    }

    public ServerResponseImpl( ServerRequestReader request,
            ReplyMessage replyMsg,
            IOR ior,boolean writeHeader)
    {
        super(request.getConnection().getORB(), request.getConnection());

        // With CFW, only replies without an exception pass the header flag
        // on to the GIOP version
        boolean giopHeader = writeHeader;
        // With CFW, any status other than NO_EXCEPTION clears only the flag given to
        // setGIOPVersion; writeHeader itself still decides whether the header is written below.
        if (isUseCFW() &&
            (replyMsg.getReplyStatus() != ReplyMessage.NO_EXCEPTION)) {
            giopHeader = false;
        }

        setGIOPVersion(request.getGIOPMajor(),
                request.getGIOPMinor(),
                giopHeader);

        // The request's stream format version is copied only when positive; zero or less keeps the
        // stream's own setting.
        if(request.getStreamFormatVersion() > 0)
            setStreamFormatVersion(request.getStreamFormatVersion());

        request.cancelFirstResponse(this);

        // reply and ior are stored before intercept runs, because the interceptor logic queries
        // this response through isSystemException, isUserException and isLocationForward.
        reply = replyMsg;
        this.ior = ior;

        ServerRequestInfoImpl info = request.getServerRequestInfo();
        com.ibm.rmi.ServiceContext foo[] = info == null ? null : info.getReplyServiceContexts();

        ServiceContext sc[] = replyMsg.getServiceContextList();
        // One slot is reserved for the ORB's partner context, which always goes first; for
        // example, 2 reply contexts and 3 interceptor reply contexts give an array of 6: partner,
        // then the 2, then the 3.
        int totalLen=1;
        if (sc != null) totalLen += sc.length;
        if (foo != null) totalLen += foo.length;

        ServiceContext allContexts[] = new ServiceContext[totalLen];
        int idx=0;
        allContexts[idx++] = ((ORB)orb()).getPartnerServiceCtx();
        if (sc != null) {
            System.arraycopy(sc, 0, allContexts, idx, sc.length);
            idx += sc.length;
        }
        if (foo != null) {
            System.arraycopy(foo, 0, allContexts, idx, foo.length);
            idx += foo.length;
        }

        // The message's list is replaced, so getServiceContextList and the header written below
        // both see the merged array.
        replyMsg.setServiceContextList(allContexts);


        // Set the message as this ServerResponse's header information
        // and write the response message based on whether or not the
        // complete GIOP message should be written
        if (!request.isResponseDone()) {
            request.setResponseDone();
            request.callPostInvoke();
            if (info != null) {
                    intercept(request, this);
            }
        }
        setMessage(replyMsg);
        // With the channel framework in use, the reply message is not written here, but a
        // forwarding IOR still is, after the header position.
        if(writeHeader)
        {
            setMode((byte) 1);
            if(!((ORB) orb()).useChannelFramework()) {
                replyMsg.write(this);
            }
            if (ior != null)
            {
                ior.write(this);
            }
            setMode((byte) 0);
        }
    }

    /**
     * Runs the server interceptors' sending points for this response, and only when the manager
     * has server interceptors. Each pass reports a normal reply, a location forward or an
     * exception. If an interception point throws, the thrown object replaces the reported
     * exception and the loop runs again, so the remaining interceptors see the new outcome. After
     * a pass that throws nothing, the last thrown object is rethrown: runtime exceptions as they
     * are, ForwardRequest wrapped in ForwardRequestWrapper, and anything else traced and turned
     * into UNKNOWN with COMPLETED_MAYBE.
     */
    protected void intercept(ServerRequest request, ServerResponse response)
    {
        InterceptorManager interceptorManager =
            (InterceptorManager)((com.ibm.rmi.corba.ORB) orb()).
                getInterceptorManager();

        if (interceptorManager.haveServerInterceptors())
        {
            ServerRequestInfoImpl ri =
                ((ServerRequestReader) request).getServerRequestInfo();

            ri.setReply(response);

            java.lang.Throwable e = null;
            java.lang.Throwable ePending = null;
            // An exception thrown by an interception point is passed on to
            // the interceptors again
            while (true)
            {
                // Only on the first pass, or when nothing has been thrown yet, is the outcome
                // taken from the response; later passes keep the thrown object in e.
                if (e == null)
                {
                    // Get information from ServerResponse
                    if (response.isSystemException())
                    {
                        e = response.getSystemException();
                    }
                    else if (response.isUserException())
                    {
                        // Only the fact that a user exception happened is passed on: an empty
                        // anonymous UserException, not the reply's own exception object.
                        e = new UserException() { };
                    }
                }

                try
                {
                    // Set PI state and call appropriate points
                    if (e == null)
                    {
                        if (response.isLocationForward())
                        {
                            // The location forward given to send_other is null here, not this
                            // response's IOR.
                            ri.setLocationForward(null);

                            interceptorManager.iterateSendOther(ri);
                        }
                        else
                        {
                            interceptorManager.iterateSendReply(ri);
                        }
                    }
                    else if (e instanceof org.omg.PortableInterceptor.ForwardRequest)
                    {
                        ri.setLocationForward(((org.omg.PortableInterceptor.ForwardRequest)e).forward);

                        interceptorManager.iterateSendOther(ri);
                    }
                    else
                    {
                        ri.setException(e);

                        interceptorManager.iterateSendException(ri);
                    }
                }
                catch (java.lang.Throwable t)
                {
                    // A SystemException thrown while an exception is being reported inherits its
                    // completion status from an original system exception, or gets COMPLETED_YES
                    // when the original was a user exception.
                    if (e != null && t instanceof org.omg.CORBA.SystemException)
                    {
                        if (e instanceof org.omg.CORBA.SystemException)
                        {
                            ((org.omg.CORBA.SystemException)t).completed =
                                ((org.omg.CORBA.SystemException)e)
                                    .completed;
                        }
                        else if (e instanceof org.omg.CORBA.UserException)
                        {
                            ((org.omg.CORBA.SystemException)t).completed = CompletionStatus.COMPLETED_YES;
                        }
                    }
                    // e is now non-null, so the next pass skips reading the response and reports
                    // the thrown object instead.
                    e = t;
                    ePending = t;
                    continue;
                }

                // Reached only after a pass in which no interception point threw.
                if (ePending != null)
                {
                    if (ePending instanceof RuntimeException)
                    {
                        throw (RuntimeException) ePending;
                    }
                    else if (ePending instanceof ForwardRequest)
                    {
                        throw new ForwardRequestWrapper((ForwardRequest) ePending);
                    }
                    else
                    {
                        ORBRas.orbTrcLogger.trace(4104L,this,"intercept:307",ePending.toString(),ePending);
                        throw new UNKNOWN("Unexpeted exception was found while " +
                                                        "rethrowing pending exception " +
                                                        "on server-side: " + ePending.getMessage(),
                                                        1229127332,
                                                        org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
                    }
                }
                return;
            }
        }
    }


    ////////////////////////////////////////////////////////
    //
    // Some CDR info methods we don't want for server

    public void write_wchar(char value) {
        // The GIOP version of this stream decides through allowSendingWideCharacters; when it
        // refuses, MARSHAL with COMPLETED_NO is thrown and nothing is written.
        if (GIOPVersion.getGIOPVersion(getGIOPMajor(),
                getGIOPMinor()).allowSendingWideCharacters(orb())) {
            super.write_wchar(value);
        } else {
            throw new MARSHAL("cannot send wchar in GIOP 1.0", 1330446342,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    public void write_wchar_array(char[] value, int offset, int length)
    {
        if (GIOPVersion.getGIOPVersion(getGIOPMajor(),
                getGIOPMinor()).allowSendingWideCharacters(orb())) {
            super.write_wchar_array(value,offset,length);
        } else {
            throw new MARSHAL("cannot send wchar in GIOP 1.0", 1330446342,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    public void write_wstring(String value)
    {
        if (GIOPVersion.getGIOPVersion(getGIOPMajor(),
                getGIOPMinor()).allowSendingWideCharacters(orb())) {
            super.write_wstring(value);
        } else {
            throw new MARSHAL("cannot send wstring in GIOP 1.0", 1330446342,
                    CompletionStatus.COMPLETED_NO);
        }

    }

    ////////////////////////////////////////////////////////
    //
    // ServerResponse Interface
    //

    public boolean isSystemException()
    {
        if( reply != null )
        {
            return( reply.getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION );
        }

        return( false );
    }

    public boolean isUserException()
    {
        if( reply != null )
        {
            return( reply.getReplyStatus() == ReplyMessage.USER_EXCEPTION );
        }

        return( false );
    }

    /**
     * True only when a non-null IOR reached the four-argument constructor; every public
     * constructor except that one passes null.
     */
    public boolean isLocationForward()
    {
        if( ior != null )
        {
            return( true );
        }

        return( false );
    }

    public IOR getForwardedIOR()
    {
        return( ior );
    }

    /**
     * -1 is returned when no reply message is set.
     */
    public int getRequestId()
    {
        if( reply != null )
        {
            return( reply.getRequestId() );
        }

        return( -1 );
    }

    public ServiceContext[] getServiceContextList()
    {
        if( reply != null )
        {
            return( reply.getServiceContextList() );
        }

        // An empty array, not null, is returned when there is no reply, so callers can iterate
        // without a null check.
        return( new ServiceContext[0] );
    }

    public ServiceContext getServiceContext(int id)
    {
        if( reply != null )
        {
            return( reply.getServiceContext(id) );
        }

        return( null );
    }

    /**
     * Returns false without storing anything when there is no reply message.
     */
    public boolean setServiceContext(ServiceContext sc, boolean copy)
    {
        if( reply != null )
        {
            return( reply.setServiceContext(sc,copy) );
        }

        return( false );
    }

    public org.omg.CORBA.SystemException getSystemException()
    {
        if( reply != null )
        {
            return( reply.getSystemException() );
        }

        return( null );
    }

    public Exception getUserException()
    {
        if( reply != null )
        {
            return( reply.getUserException() );
        }

        return( null );
    }

    /**
     * Set that the reply of this response has initial contexts
     */
    public void setReplyHasInitialContexts() {
        replyHasInitialContexts = true;
    }

    /**
     * @return Whether or not the reply of this response has initial contexts
     */
    public boolean replyHasInitialContexts() {
        return replyHasInitialContexts;
    }

    ////////////////////////////////////////////////////
    //
    // Private State
    //

    /**
     * The Reply message of the Response.
     */
    private ReplyMessage reply;

    /**
     * Forwarding target written after the reply header; when non-null it also makes
     * isLocationForward true.
     */
    private IOR ior;

    /**
     * Set only through setReplyHasInitialContexts and never cleared in this class.
     */
    private boolean replyHasInitialContexts = false;
}
