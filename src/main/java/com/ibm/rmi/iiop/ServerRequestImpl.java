/*
 * Wraps one incoming IIOP request as an input stream and builds every kind of reply for it:
 * normal, user-exception, system-exception, unknown-exception, location-forward and
 * needs-addressing-mode responses. An instance either reads a real RequestMessage over a
 * connection or is a connectionless fake that knows only an operation name and whether a response
 * is expected. Accessors that need connection details go through checkServerRequestIntegrity,
 * which throws INTERNAL for the fake. consumeServiceContexts applies the request's code set,
 * codebase, stream format and partner version contexts to the connection. Interceptor failures and
 * post-invoke state are held in fields, so callers must first store them (runInterceptors,
 * setPostInvoke) and act on them later.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;

/**
 * Server side view of an incoming request, used to read the request and
 * to create the matching responses.
 */
public class ServerRequestImpl extends IIOPInputStream
                               implements ServerRequestReader
{
    // Trace class
    private static final String CLASS = ServerRequestImpl.class.getName();


     // private streams for reply
    OutputStream replyStream;
    /**
     * Created on first use by createExceptionReply and reused after that, so every caller writes
     * into the same user-exception response.
     */
    OutputStream exceptionReplyStream;

    // Interceptor support.
    protected ServerRequestInfoImpl interceptorInfo;

    // Interceptor exception
    private Throwable interceptorException = null;

    // real message - only for non-connectionless
    private final RequestMessage request;

    // Always points to the same object as 'request', but not declared to
    // be the implementation class.
    private final PseudoRequestMessage pseudoRequest;

    // ptr to servant delegate, for post-invoke
    private ServerDelegate sd;


    /**
     * Construct a server request reader from a request message.
     **/
    ServerRequestImpl (Connection conn,
                       byte[] requestHeaderBuf,
                       RequestMessage request,
                       int streamFormatVersion)
          throws IOException
    {
	// The superclass reads the request from the header buffer with the given stream format
	// version; the fields below are set only after it returns.
	super(conn, requestHeaderBuf, request, streamFormatVersion);
	setConnectionType((byte)2);
	this.request       =  request;
	// pseudoRequest points to the same message, so methods that must also work for the fake
	// request (operation name, service contexts, one-way) can use pseudoRequest alone.
	pseudoRequest = this.request;

    } // ctor

    //
    // Construct a fake server request
    public ServerRequestImpl( String      op,
                              boolean     responseExpected)
    {
        // A null request is what marks this instance as connectionless; isConnectionless tests for
        // it and checkServerRequestIntegrity rejects any accessor that would dereference it.
        request = null;
        pseudoRequest = new PseudoRequestMsgImpl( op,
                                                  responseExpected);
    }


    /**
     * Does nothing when the ORB reports no server interceptors. Otherwise it creates the request
     * info and runs the receive-context interception points. Any Throwable is stored rather than
     * thrown, so the caller must check hasException or call throwInterceptorException afterwards
     * for the failure to surface.
     */
    public void runInterceptors()
    {
        
        // Ask the ORB if we have any ServerRequestInterceptors
        InterceptorManager iManager = (InterceptorManager)((com.ibm.rmi.corba.ORB)orb()).getInterceptorManager(); 

        if (iManager.haveServerInterceptors())
        {
            // Create the ServerRequestInfo object and pass in this as
            // the ServiceContextProvider 
            try
            {
                interceptorInfo = 
                    (ServerRequestInfoImpl) iManager.createServerInfo(
                        this, request, getConnection().getConnectionData(), false);
                iManager.iterateReceiveContext( interceptorInfo);
            }
            catch (Throwable t)
            {
                interceptorException = t;
            } 
        }
    }

    /**
     * Rethrows the Throwable stored by runInterceptors unchanged and returns normally when there
     * is none. The field is not cleared, so a second call throws the same object again.
     */
    public void throwInterceptorException()
        throws Throwable
    {
        if (interceptorException != null)
        {
            throw interceptorException;
        }
    }

    public boolean hasException()
    {
        return interceptorException != null;
    }

    /**
     * The integrity check comes first so that a connectionless request fails with INTERNAL instead
     * of a NullPointerException on request; the other connection accessors below follow the same
     * pattern.
     */
    public int getRequestId()
    {
        checkServerRequestIntegrity( "getRequestId");
        return request.getRequestId();
    }


    /**
     * Negates response-expected, and because it reads pseudoRequest it gives an answer for fake
     * requests as well.
     */
    public boolean isOneWay()
    {
        return !pseudoRequest.isResponseExpected();
    }

    /**
     * True when request is null, which is how the fake constructor leaves it.
     */
    public boolean isConnectionless()
    {
        return (request == null);
    }

    public ServiceContext[] getServiceContextList()
    {
        return pseudoRequest.getServiceContextList();
    }

    public ServiceContext getServiceContext(int id)
    {
        return pseudoRequest.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext sc, boolean rejectDuplicates)
    {
        return pseudoRequest.setServiceContext(sc, rejectDuplicates);
    }


    public String getOperationName()
    {
        return pseudoRequest.getOperation();
    }

    public ObjectKey getObjectKeyObject()
    {
        checkServerRequestIntegrity( "getObjectKeyObject");
        return request.getObjectKeyObject();
    }

    /**
     * Returns the raw bytes of the same ObjectKey that getObjectKeyObject returns, after the same
     * connectionless check.
     */
    public byte[] getObjectKey()
    {
        checkServerRequestIntegrity( "getObjectKey");
        return request.getObjectKeyObject().getBytes();
    }

    public byte[] getAdapterId()
    {
        checkServerRequestIntegrity( "getAdapterId");
        return request.getAdapterId();
    }

    public byte getGIOPMajor()
    {
        checkServerRequestIntegrity( "getGIOPMajor");
        return request.getGIOPMajor();
    }

    public byte getGIOPMinor()
    {
        checkServerRequestIntegrity( "getGIOPMinor");
        return request.getGIOPMinor();
    }


    /**
     * Builds the response inside doPrivileged. A non-null context list also marks the reply as
     * carrying initial contexts; a null list, which is what the reply list becomes under the
     * channel framework, leaves that flag unset.
     */
    public ServerResponse createResponse(final ServiceContext[] svc )
    {
        ServerResponseImpl retVal = (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return new ServerResponseImpl( ServerRequestImpl.this,
                                                       svc);                  
                    }
                });
        if (svc != null)
        {
            retVal.setReplyHasInitialContexts();
        }
        return retVal;
    }

    /**
     * Lazily creates a single normal reply from the connection's reply contexts; every later call
     * returns the same stream, so writes from several calls all land in one response.
     */
    public OutputStream createReply()
    {

        if (replyStream == null)
            replyStream = (OutputStream) createResponse( getServiceContextReplyList() );

        return replyStream;

    } // createReply

    /**
     * Same caching as createReply, but through createUserExceptionResponse, so both reply kinds
     * can exist at once in separate fields.
     */
    public OutputStream createExceptionReply()
    {

        if (exceptionReplyStream == null)
            exceptionReplyStream = (OutputStream) createUserExceptionResponse();

        return exceptionReplyStream;

    } // createExceptionReply


    /**
     * Used to create a response for returning a user exception.
     **/
    public ServerResponse createUserExceptionResponse()
    {
        // Like createResponse, except that it passes the extra true argument and always uses the
        // connection's reply context list instead of a caller-supplied one.
        ServerResponseImpl retVal =  (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return new ServerResponseImpl( ServerRequestImpl.this,
                                                       getServiceContextReplyList(), 
                                                       true);
                    }
                });
        return retVal;
    }

    /**
     * Used to create a fake response for returning unknown exceptions from the ServerDelegate serviceRequest
     * method.
     **/
    public ServerResponse createUnknownExceptionResponse(UnknownException uex)
    {
        // The completion status of an unknown exception is reported as COMPLETED_MAYBE.
        ServiceContext[] scl = getServiceContextReplyList(); 

        final ServerRequestImpl    reader = this;
        // The message is prefixed with a fixed label. The completion status and minor code are
        // fixed, whatever the original exception was.
        final UNKNOWN              sys    = new UNKNOWN("Unknown exception:" + uex.getMessage(), 0x4942FE86, CompletionStatus.COMPLETED_MAYBE);

        // Add an UnknownExceptionInfo service context carrying the original exception,
        // followed by an exception detail message service context.
        try {
            // Encodes the original exception into bytes in the connection's GIOP version: an
            // endian marker, then the exception written as a value. These bytes become the context
            // data of the first added service context.
            EncoderOutputStream cstream = (EncoderOutputStream)
                AccessController.doPrivileged(new PrivilegedAction() {
                        public Object run() {
                            return new EncoderOutputStream( orb(),
                                                            getGIOPMajor(),
                                                            getGIOPMinor(),
                                                            conn);
                        }
                    });
            cstream.setMode((byte)1);
            cstream.putEndian();
            cstream.write_value(uex.originalEx);
            // The bytes are taken out before releaseBuffer is called, so the encoded data is
            // obtained while the stream still holds its buffer.
            byte[] classData = cstream.toByteArray();
            cstream.releaseBuffer();
            int    size;             

            // Grows the list by two slots for the two new contexts. For example, three reply
            // contexts give an array of five with the originals at 0 to 2 and the new ones at 3
            // and 4; a null list gives an array of two with size 0.
            if (scl == null)
            {
                size = 0;
                scl = new ServiceContext[2];
            } else {
                size = scl.length;            
                ServiceContext[] scnew = new ServiceContext[size + 2];
                System.arraycopy(scl, 0, scnew, 0, size);
                scl = scnew;
            }

            // 9 = UnknownExceptionInfo
            scl[size + 0] = com.ibm.CORBA.iiop.ORB.createServiceContext(9, (classData));
            // Add the exception detail message
            scl[size + 1] = createExceptionDetailMessage(uex.originalEx);
        } 
        // allow ThreadDeath out
        catch (ThreadDeath td)
        {
            // ThreadDeath must keep propagating to stop the thread. Any other failure is only
            // logged, and the response below is still built with whatever list scl holds at that
            // point.
            throw td;
        } 
	catch (Throwable t)
        {
	    // skip FFDC for non-exceptions, such as Errors
	    if (t instanceof java.lang.Exception) {
		// Only Exceptions go to FFDC; Errors and other throwables are traced as warnings instead.
		Trc.ffdc((java.lang.Exception)t, CLASS,"createUnknownExceptionResponse334");
	    } else {
		Trc.warn(t.toString(),t, CLASS, "createUnknownExceptionResponse336");
	    }
        }

        // scl is reassigned above, so a final copy is needed for the anonymous PrivilegedAction to
        // capture it.
        final ServiceContext[] finalSCL = scl;
        ServerResponseImpl resp = (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return new ServerResponseImpl( reader,
                                                       finalSCL,
                                                       sys);
                    }
                });

        // Marshals the UNKNOWN exception into the response body, so the caller gets back a
        // response that is ready to send.
        Utility.writeSystemException(sys, resp);

        return resp;
    }



    /**
     * Copies the reply contexts into an array one slot longer and appends an exception detail
     * message. For example, two reply contexts give three entries with the detail at index 2; a
     * null list gives one entry. The response is then built and the exception is marshalled into
     * it.
     */
    public ServerResponse createSystemExceptionResponse( SystemException ex )
    {
        // add an exception detail message to the ServiceContext list.
        ServiceContext[] scl = getServiceContextReplyList(); 
        int              size = (scl == null) ? 0 : scl.length;
        ServiceContext[] finalSCL = new ServiceContext[size + 1];

        for (int ii = 0; ii < size; ii++) 
        {
            finalSCL[ii] = scl[ii];    
        }

        finalSCL[size] = createExceptionDetailMessage(ex);

        final ServerRequestImpl                      reader = this;
        final ServiceContext[]                       _scl = finalSCL;
        final SystemException                        _ex = ex;
        ServerResponseImpl resp = (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return new ServerResponseImpl( reader, _scl, _ex );
                    }
                });
        Utility.writeSystemException(ex, resp);
        return resp;
    } // createSystemExceptionResponse

    // Formats the exception and its stack trace, framed by the server id and host.
    private String createLongExceptionDetails(Throwable t)
    {
        // Both server id and host appear on the start and end lines, so the trace is framed when
        // it is shown on the client side.
        String serverHostname = ((com.ibm.CORBA.iiop.ORB)orb()).getORBServerHost();
        int serverId = ((com.ibm.CORBA.iiop.ORB)orb()).getServerId();
        StringWriter stringWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(stringWriter);
        pw.println();
        pw.print("\t>> SERVER (id=");
        // The id is printed in hex; a server id of 255 appears as "ff".
        pw.print(Integer.toHexString(serverId));
        pw.print(", host=");
        pw.print(serverHostname);
        pw.println(") TRACE START:");

        pw.print("\t>>    ");
        pw.println(t);
        // One line per stack frame, each prefixed with tab, ">>", tab and "at", after a line
        // holding the exception's own toString.
        StackTraceElement[] elements = t.getStackTrace();
        for (int ii = 0; ii < elements.length; ii++) {
          pw.print("\t>>\t at ");
          pw.println(elements[ii].toString());
        } 

        pw.print("\t>> SERVER (id=");
        pw.print(Integer.toHexString(serverId));
        pw.print(", host=");
        pw.print(serverHostname);
        pw.println(") TRACE END.");
        // Flush before toString so that all text printed through the PrintWriter has reached the
        // StringWriter.
        pw.flush();
        return stringWriter.toString();
    }

    // Creates an exception detail message service context holding the
    // exception's description and, unless short details are configured,
    // its stack trace.
    private ServiceContext createExceptionDetailMessage(Throwable t) 
    {
        // Encodes, after an endian marker, a single wide string: either just t.toString() or the
        // framed trace from createLongExceptionDetails, depending on the ORB's short-details
        // setting. The bytes are then wrapped in a service context with id 14.
        byte[] bytethis = null;               

        EncoderOutputStream out  = (EncoderOutputStream)
            AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return new EncoderOutputStream( orb(),
                                                        getGIOPMajor(),
                                                        getGIOPMinor(),
                                                        conn);
                    }
                });


        out.setMode((byte)1);
        out.putEndian();
           
        // The data in this service context is informational only.

        if (((ORB)orb()).isShortExceptionDetails()) {
            out.write_wstring(t.toString());
        } else {
            out.write_wstring(createLongExceptionDetails(t));
        }

        bytethis = out.toByteArray();
        out.releaseBuffer();

        // 14 = ExceptionDetailMessage
        return com.ibm.CORBA.iiop.ORB.createServiceContext(14, (bytethis));   

    } // createExceptionDetailMessage


    /**
     * Used to create a dummy response carrying the given system exception.
     **/
    public ServerResponse createDummyExceptionResponse(SystemException ex)
    {
        // Unlike createSystemExceptionResponse, it passes no service context list and does not
        // marshal the exception into the body here; it only builds the response around the
        // exception.
        final SystemException _ex = ex;
        ServerResponseImpl retVal = (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return new ServerResponseImpl( ServerRequestImpl.this,
                                                       _ex);
                    }
                });
        return retVal;
    }

    /**
     * Used to create a "LOCATION_FORWARD" response.
     **/

    public ServerResponse createLocationForward( IOR forwardedIOR )
    {
        // reply status 3 = LOCATION_FORWARD
        final ReplyMessage reply = new ReplyMessage(getServiceContextReplyList(), 
                                                    getRequestId(), 
                                                    3, 
                                                    getGIOPMajor(),
                                                    getGIOPMinor());
        // The ReplyMessage above uses status 3 with this request's id, GIOP version and reply
        // contexts. Because it calls getRequestId and getGIOPMajor, a connectionless request
        // throws INTERNAL before any response is built.
        Object obj = AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return new ServerResponseImpl( ServerRequestImpl.this,
                                                        reply, forwardedIOR, true);
                    }
                });
        return (ServerResponseImpl) obj;
    }

    /**
     * Same shape as createLocationForward, but with reply status 5 and the addressing disposition
     * passed to the response in place of an IOR.
     */
    public ServerResponse createNeedsAddressingMode(short addrDisp) {
      // reply status 5 = NEEDS_ADDRESSING_MODE
      final ReplyMessage reply = new ReplyMessage(getServiceContextReplyList(), 
                                                  getRequestId(), 
                                                  5, 
                                                  getGIOPMajor(),
                                                  getGIOPMinor());
        final short _addrDisp = addrDisp;
        Object obj = AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return new ServerResponseImpl( ServerRequestImpl.this,
                                                        reply, _addrDisp);
                    }
                });
        return (ServerResponseImpl) obj;        
    }



    public ServerRequestInfoImpl getServerRequestInfo()
    {
        return interceptorInfo;
    }

    /**
     * Stores what callPostInvoke needs later; the poa, servant and cookie fields are declared
     * further down the class.
     */
    public void setPostInvoke(ServerDelegate sd, POA poa, Object servant, Object cookie)
    {
        this.sd = sd;
        this.poa = poa;
        this.servant = servant;
        this.cookie = cookie;

    } // setPostInvoke

    /**
     * Does nothing until setPostInvoke has stored a non-null delegate. It calls
     * getObjectKeyObject, so on a connectionless request it throws INTERNAL.
     */
    public void callPostInvoke()
    {
        if (sd != null)
            sd.doPostinvoke(
                 this.poa
                ,getObjectKeyObject()
                ,this.servant
                ,this.cookie
                ,getOperationName()
                );

    } // callPostInvoke


    public boolean isResponseDone()
    {
        return responseDone;
    }

    public void setResponseDone()
    {
        responseDone = true;
    }

    /**
     * The first call only records the response; every later call cancels that recorded first
     * response, not the argument, and the new argument is not kept. For example, calling with A
     * stores A, and calling with B then runs A.cancelReply().
     */
    public void cancelFirstResponse(ServerResponseImpl respo)
    {
        if (firstResponse == null)
        {
            firstResponse = respo;
        } else 
        {
            firstResponse.cancelReply();
        }
        
    }


    /**
     * Set only by setResponseDone and never reset in this class.
     */
    private boolean responseDone = false;

    private Object cookie;
    private POA poa;
    private Object servant;

    // useful for canceling responses later when we can't catch in the response object
    private ServerResponseImpl firstResponse = null;

    /**
     * Processes the code set, sending context runtime, stream format version
     * and partner version service contexts of the request.
     **/
    public final void consumeServiceContexts() {

        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "consumeServiceContexts546");

        final ORB   orb  = (ORB) orb();
        Connection conn = getConnection();

        // Returns without reading any service context when there is a connection and the ORB uses
        // the channel framework.
        if ( conn != null  &&
             orb.useChannelFramework() )
            return;

        ServiceContext[] scl = getServiceContextList();

        // Each context is dispatched on its id; ids with no case, such as exception detail or
        // unknown-exception contexts, are skipped silently.
        for (int i = 0; i < scl.length; i++) {

            switch (scl[i].getId()) {

            case 1: // CodeSets
                {
                    byte[] ctxdata  = scl[i].getContextData();
                    // The context data has its own endian marker, which must be consumed before
                    // the CodeSetContext can be read.
                    com.ibm.CORBA.iiop.CDRInputStream in   = orb.newInputStream(ctxdata, ctxdata.length);
                    in.consumeEndian();
                    CodeSetComponentInfo.CodeSetContext codesetctx = new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext();
                    codesetctx.read(in);
                    int char_data = codesetctx.getCharCodeSet();
                    int wchar_data = codesetctx.getWCharCodeSet();

                    //Ensure that the client is not sending us illegal codeset values.
                    if (Trc.enabled())
                        Trc.info(Trc.FINEST, "CODE_SETS: ", "char_data=", Trc.hex(char_data), "wchar_data=", Trc.hex(wchar_data), CLASS, "consumeServiceContexts:572");
                    // An invalid code set pair fails the request with DATA_CONVERSION, and the raw
                    // context bytes are shown in hex in the message.
                    if (!orb.getCodeSetComponentInfo().validate(codesetctx))  {
                        // An invalid Latin-1 char code set is ignored while the
                        // connection has no char code set yet.
                        if ( char_data == 0x00010001 
                             && conn != null 
                             && conn.getCharCodeSet() == 0 ) 
                        {
                            if (Trc.enabled())
                                Trc.info(Trc.FINEST, "Ignoring unexpected Latin-1 codeset", CLASS, "consumeServiceContexts:584");
                            // Leaves the switch without storing anything, so the connection's code
                            // sets stay unset and a later context can still set them.
                            break;

                        }

                        throw new DATA_CONVERSION("CodeSetComponent 0x" + Utility.bytesToHexString(ctxdata) + " appears to be invalid.", 0x4942F388, CompletionStatus.COMPLETED_NO);
                    }

                    //Make sure we're not changing CodeSet values on subsequent rounds on this connection.
                    if (conn != null) {
                        // Zero means the connection has no code set yet. Once it is set, later
                        // requests must send the same values. For example, a connection holding
                        // char set X rejects a request sending Y with MARSHAL, while a connection
                        // holding 0 accepts Y and stores it. With no connection, the values are
                        // validated but not stored.
                        int conn_char = conn.getCharCodeSet();
                        int conn_wchar = conn.getWCharCodeSet(); 
                        if ( (conn_char != 0 && conn_char != char_data) 
                             || (conn_wchar != 0 && conn_wchar != wchar_data) )
                        {  
                            throw new org.omg.CORBA.MARSHAL("Codeset has already been set.", 0x4942F8E3, CompletionStatus.COMPLETED_NO);
                        }

                        // Valid codesets.  Set them.
                        conn.setCodeSets(char_data, wchar_data);
                    } // CodeSets
                    break;
                }

            case 6: // SendingContextRunTime
                {
                    // Store the sender's codebase on the connection.
                    byte[] ctxdata  = scl[i].getContextData();
                    if (Trc.enabled())
                        Trc.warn("SENDING_CONTEXT_RUNTIME", CLASS, "consumeServiceContexts613");
                    if (conn != null) {
                        // The codebase bytes are stored on the connection as they are, without
                        // decoding.
                        conn.setCodeBaseRefByteArray(ctxdata);
                    }
                    break;
                }


            case 17: // RMICustomMaxStreamFormat
                {
                    // Store the partner's maximum stream format version on the connection.
                    byte[] ctxdata = scl[i].getContextData();
                    com.ibm.CORBA.iiop.CDRInputStream in = orb.newInputStream(ctxdata, ctxdata.length);
                    in.consumeEndian();
                    if (conn != null) {
                        // The value is the single octet that follows the endian marker; without a
                        // connection it is read only for the trace line below.
                        conn.setStreamFormatVersion(in.read_octet());
                    }
                    if (Trc.enabled())
                        Trc.warn("RMICustomMaxStreamFormat=" + getStreamFormatVersion(), CLASS, "consumeServiceContexts652");
                }
                
                break;


            case 0x49424D12:  // IBM partner version
                {
                   byte[] ctxdata = scl[i].getContextData();
                   com.ibm.CORBA.iiop.CDRInputStream in = orb.newInputStream(ctxdata, ctxdata.length);
                   in.consumeEndian();
                   // The layout is an endian marker, then a ushort stream format version, then a
                   // ulong packed partner version that PartnerVersionUtil splits into major and
                   // minor.
                   short streamFormatVersion = in.read_ushort();
                   switchIfSchemaEnabled(streamFormatVersion);

                   final int partnerVersion = in.read_ulong();
                   final short majorVersion = PartnerVersionUtil.unpackMajor(partnerVersion);
                   final short minorVersion = PartnerVersionUtil.unpackMinor(partnerVersion);

                   if (Trc.enabled())
                       Trc.warn("IBM_ORB_VERSION", majorVersion + "(0x" + Integer.toHexString(majorVersion) + "):" + minorVersion + ":" + streamFormatVersion, CLASS, "consumeServiceContexts631");
                   if (conn != null) {
                       // In the zero case the minor version passed is 0, whatever unpackMinor
                       // returned.
                       if (partnerVersion == 0) {
                           // a partner version of 0 is treated as ORB 1.1
                           conn.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0, streamFormatVersion);
                       } else {
                           conn.setPartnerVersion(majorVersion, minorVersion, streamFormatVersion);
                       }
                   }
                   break;
                } // IBM partner version
            } // switch (scl[i].getId())
        } // for i in 0..
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "consumeServiceContexts657");
       
    }

 
    /**
     * Drops references to the cached normal reply, the first response and the servant, and clears
     * the interceptor info's response, before the superclass closes the stream.
     */
    public void close() throws IOException
    {
        // Release references held by this request
        replyStream = null;
        firstResponse = null;
        servant = null;
	if (interceptorInfo != null)
	{
            interceptorInfo.clearResponse();
	}

        super.close();
    }

    /**
     * The FFDC probe id is the caller's method name followed by a fixed suffix, so the log shows
     * which accessor was called on a connectionless request.
     */
    private void checkServerRequestIntegrity( String classMethod)
    {
        if ( isConnectionless() ) {
            INTERNAL cause = new INTERNAL( "ServerRequest has no connection details", 0x4942F5BB, CompletionStatus.COMPLETED_NO);
            Trc.ffdc(cause, CLASS, classMethod + "680");
            throw cause;
        }
    }

    // No reply service contexts are supplied when the channel framework is in use.
    private ServiceContext[] getServiceContextReplyList()
    {
        // Under the channel framework the connection is not asked for a reply list, and null is
        // returned instead. Response constructors therefore receive null, and createResponse skips
        // setting its initial-contexts flag.
        if (((ORB) orb()).useChannelFramework())
        {
            return null;
        }
        else
        {
            return getConnection().getServiceContextReplyList();
        }
    }

    public ServerRequestInfoImpl getInterceptorInfo()
    {
         return interceptorInfo;
    }

    /**
     * Whether processing of this request is delayed.
     */
    private boolean needsDelayedProcessing = false;

    /**
     * A plain flag for callers to use; nothing in this class sets it except setDelayedProcessing.
     */
    public boolean needsDelayedProcessing() {
        return needsDelayedProcessing;
    }

    public void setDelayedProcessing(boolean flag) {
        needsDelayedProcessing = flag;
    }

    private InvokeHandler asynchRequestInvokeHandler=null;
    /**
     * Stores the handler for later retrieval by getAsynchronousInvokeHandler; it stays null until
     * set.
     */
    public void setAsynchronousInvokeHandler(InvokeHandler ih)
    {
    	asynchRequestInvokeHandler=ih;
    }
    public InvokeHandler getAsynchronousInvokeHandler(){return asynchRequestInvokeHandler;}


} // ServerRequestImpl
