/*
 * Wraps one incoming GIOP request received on a server connection: it answers questions about the
 * request and builds the reply objects that dispatch code writes results or exceptions into. The
 * constructor takes the RequestMessage from the MessageHandler, and most getters simply delegate
 * to it. The reply factories create ServerResponseImpl objects inside privileged blocks, one per
 * reply kind: normal, user exception, system exception, unknown exception, location forward and
 * needs-addressing-mode. Some state links calls made at different times: setPostInvoke stores what
 * callPostInvoke later uses, runInterceptors records a failure that throwInterceptorException
 * rethrows, and close drops the per-request references.
 */
package com.ibm.jtc.orb.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.DataValueReader;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.ReplyMessage;
import com.ibm.rmi.iiop.RequestMessage;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.iiop.ServerResponseImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;

public class ServerRequestHandler extends IIOPInputHandler
    implements ServerRequestReader
{
    private static final String CLASS = ServerRequestImpl.class.getName();
    private RequestMessage request;
    OutputStream replyStream;
    OutputStream exceptionReplyStream;
    private ServerDelegate sd;
    private boolean responseDone = false;
    private Object cookie;
    private POA poa;
    private Object servant;
    private ServerResponseImpl firstResponse = null;
    protected ServerRequestInfoImpl interceptorInfo;
    private Throwable interceptorException = null;

    public ServerRequestHandler(MessageHandler handler)
    {
        // Marks the connection as server-side before anything reads data values through this
        // handler.
        super(handler);
        setConnectionType(DataValueReader.CON_TYPE_SERVER);
        // The handler's message is cast to RequestMessage, so this handler expects to be built
        // only for request messages.
        request = (RequestMessage)handler.getMessage();
    }

    @Override
    public byte[] getAdapterId() {
        return request.getAdapterId();
    }

    @Override
    public byte[] getObjectKey() {
        return request.getObjectKeyObject().getBytes();
    }

    @Override
    public ObjectKey getObjectKeyObject() {
        return request.getObjectKeyObject();
    }

    @Override
    public String getOperationName() {
        return request.getOperation();
    }

    @Override
    public int getRequestId() {
        return request.getRequestId();
    }

    @Override
    public ServiceContext getServiceContext(int key) {
        return request.getServiceContext(key);
    }

    @Override
    public ServiceContext[] getServiceContextList() {
        return request.getServiceContextList();
    }

    @Override
    public boolean isConnectionless() {
        // Reports connectionless only when no request message was obtained, which the
        // constructor's cast makes possible only if getMessage returned null.
        return request == null;
    }

    @Override
    public boolean isOneWay() {
        return !request.isResponseExpected();
    }

    @Override
    public boolean setServiceContext(ServiceContext context, boolean overwrite) {
        return request.setServiceContext(context, overwrite);
    }

    @Override
    public OutputStream createExceptionReply() {
        // The user-exception reply stream is created on first use and cached, so repeated calls
        // return the same stream.
        if (exceptionReplyStream == null)
        	exceptionReplyStream = (OutputStream)createUserExceptionResponse();
        return exceptionReplyStream;
    }

    @Override
    public OutputStream createReply()
    {
        // Created lazily with no service contexts; later calls reuse it until close resets the
        // field.
        if (replyStream == null) {
            final ServerRequestHandler requestHandler = this;
            replyStream = (ServerResponseImpl)
                AccessController.doPrivileged(new PrivilegedAction() {
                    @Override
                    public Object run() {
                        return new ServerResponseImpl(requestHandler, (ServiceContext[])null);
                    }
                });
        }
        return replyStream;
    }

    @Override
    public ServerResponse createUserExceptionResponse()
    {
        // Unlike createReply, this builds a new response on every call; the final true argument
        // selects the user-exception form.
        return (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    return new ServerResponseImpl(ServerRequestHandler.this, (ServiceContext[])null, true);
                }
            });
    }
    
    @Override
    public void setPostInvoke(ServerDelegate sd, POA poa, Object servant, Object cookie) {
        // Only stores the values; they take effect when callPostInvoke runs later.
        this.sd = sd;
        this.poa = poa;
        this.servant = servant;
        this.cookie = cookie;	
    }

    @Override
    public void callPostInvoke() {
        // Does nothing if setPostInvoke was never called or was given a null delegate.
        if (sd != null) {
            // perform post_invoke
            sd.doPostinvoke(poa, getObjectKeyObject(), servant, cookie, getOperationName());
        }	
    }	

    @Override
    public void cancelFirstResponse(ServerResponseImpl firstResponse) {
        // The first call records its argument. Every later call cancels that recorded response and
        // ignores its own argument. For example, calls with A and then B store A and then cancel
        // A.
        if (this.firstResponse == null)  {
            this.firstResponse = firstResponse;
        } else {
            this.firstResponse.cancelReply();
        }
    }

    @Override
    public boolean isResponseDone() {
        return responseDone;
    }

    @Override
    public void setResponseDone() {
        // The flag is only ever set here; nothing in this handler clears it.
        responseDone = true;
    }

    @Override
    public ServerResponse createNeedsAddressingMode(final short addressingDisposition) {
        final ServerRequestHandler requestHandler = this;
        // The reply carries this request's id, the NEEDS_ADDRESSING_MODE status and the
        // connection's GIOP version, so the client can resend with the requested addressing
        // disposition.
        final ReplyMessage reply = new ReplyMessage(null, getRequestId(), 
            ReplyMessage.NEEDS_ADDRESSING_MODE, getGIOPMajor(), getGIOPMinor());
    	
        return (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    return new ServerResponseImpl(requestHandler, reply, addressingDisposition);
                }
            });
    }

    @Override
    public ServerRequestInfoImpl getServerRequestInfo() {
        return interceptorInfo;
    }

    @Override
    public ServerResponse createDummyExceptionResponse(final SystemException ex) {
        return (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    // Builds a response around the exception only; unlike
                    // createSystemExceptionResponse, it adds no detail context and writes no
                    // exception body.
                    return new ServerResponseImpl(ServerRequestHandler.this, ex);
                }
            });
    }
    
    @Override
    public ServerResponse createSystemExceptionResponse(final SystemException ex)
    {
        // A single service context carries readable details about the exception next to the reply.
        final ServiceContext[] newCtx = new ServiceContext[1];
        newCtx[0] = createExceptionDetailMessage(ex);
        ServerResponseImpl impl = (ServerResponseImpl)
                AccessController.doPrivileged(new PrivilegedAction() {
                    @Override
                    public Object run() {
                        return new ServerResponseImpl(ServerRequestHandler.this,  newCtx, ex);
                    }
                });

        // The exception body is written into the response after it is constructed, so the caller
        // gets a finished reply.
        Utility.writeSystemException(ex, impl);
        return impl;
    }

    private ServiceContext createExceptionDetailMessage(Throwable e)
    {
        // Encodes a text description of the exception into a standalone byte array and wraps it as
        // service context 14. The ORB's short-details setting chooses between toString alone and a
        // full server trace.
        EncoderOutputStream stream = (EncoderOutputStream)
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                return new EncoderOutputStream(orb(), getGIOPMajor(), getGIOPMinor(), getConnection());
            }
        });

        stream.setMode((byte)1);
        // The endian flag comes first, so the receiver can decode the wide string from these bytes
        // on their own.
        stream.putEndian();
        if(((ORB)orb()).isShortExceptionDetails())
        {
        	stream.write_wstring(e.toString());
        }
        else
                stream.write_wstring(createLongExceptionDetails(e));
        byte[] bs = stream.toByteArray();
        // The bytes are already copied out by toByteArray, so the encoder buffer can be released
        // before the context is built.
        stream.releaseBuffer();
        return com.ibm.CORBA.iiop.ORB.createServiceContext(14, bs);
    }

    private String createLongExceptionDetails(Throwable e)
    {
        // Builds a framed trace: a header naming the server id in hex and the host, the exception
        // line, one "at" line for each stack frame, and a matching footer. For example, server id
        // 255 prints as "id=ff".
        String orbServerHost = ((com.ibm.CORBA.iiop.ORB)orb()).getORBServerHost();
        int serverId = ((com.ibm.CORBA.iiop.ORB)orb()).getServerId();
        StringWriter stringwriter = new StringWriter();
        PrintWriter printwriter = new PrintWriter(stringwriter);

        printwriter.println();
        printwriter.print("\t>> SERVER (id="); 
        printwriter.print(Integer.toHexString(serverId));
        printwriter.print(", host="); 
        printwriter.print(orbServerHost); 
        printwriter.println(") TRACE START:");
        printwriter.print("\t>>    ");
        printwriter.println(e);
        StackTraceElement stacktrace[] = e.getStackTrace();
        // An exception with an empty stack trace produces only the header, the exception line and
        // the footer.
        for(int i = 0; i < stacktrace.length; i++)
        {
            printwriter.print("\t>>\t at ");
            printwriter.println(stacktrace[i].toString());
        }

        printwriter.print("\t>> SERVER (id="); 
        printwriter.print(Integer.toHexString(serverId));
        printwriter.print(", host="); 
        printwriter.print(orbServerHost); 
        printwriter.println(") TRACE END.");
        printwriter.flush();
        return stringwriter.toString();
    }
    
    @Override
    public ServerResponse createLocationForward(final IOR ior)
    {
        // Tells the client to resend the request to the given IOR, reusing this request's id and
        // GIOP version.
        final ReplyMessage reply =
            new ReplyMessage(null, getRequestId(), ReplyMessage.LOCATION_FORWARD,
                             getGIOPMajor(), getGIOPMinor());
        return (ServerResponseImpl)AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    return new ServerResponseImpl(ServerRequestHandler.this, reply,
                                                  ior,
                                                  true);
                }
            });
    }

    public ServerRequestInfoImpl getInterceptorInfo()
    {
        return interceptorInfo;
    }

    @Override
    public boolean hasException()
    {
        return interceptorException != null;
    }

    @Override
    public void runInterceptors()
    {
        // Interceptor work happens only when server interceptors are installed; otherwise
        // interceptorInfo stays null.
        InterceptorManager im =
            (InterceptorManager)((com.ibm.rmi.corba.ORB)this.orb()).getInterceptorManager();
        // Check whether interceptors are installed
        if (im.haveServerInterceptors())
        {
            try
            {
                // Any failure here is recorded instead of thrown, so the caller decides when to
                // surface it through hasException and throwInterceptorException.
                interceptorInfo =
                    (ServerRequestInfoImpl)im.createServerInfo(this, this.request,this.getConnection().getConnectionData(), false);
                im.iterateReceiveContext(interceptorInfo);
            }
            catch(Throwable t)
            {
                interceptorException = t;
            }
        }
    }

    @Override
    public void throwInterceptorException() throws Throwable
    {
        if(interceptorException != null)
        {
            // Rethrows the exact Throwable captured by runInterceptors, including Errors.
            throw interceptorException;
        }
    }

    @Override
    public void consumeServiceContexts() {}

    @Override
    public ServerResponse createResponse(final ServiceContext[] svc) {
        // Builds a new normal response that carries the caller-supplied service contexts.
        return (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    return new ServerResponseImpl(ServerRequestHandler.this, svc);
                }
            });
    }

    @Override
    public ServerResponse createUnknownExceptionResponse(UnknownException ue)
    {
        final ServerRequestHandler reader = this;
        // Slot 0 holds the serialized original exception and slot 1 holds its readable trace; the
        // client receives a CORBA UNKNOWN system exception with COMPLETED_MAYBE status.
        final ServiceContext[] contexts = new ServiceContext[2];
        final SystemException sys = new UNKNOWN("Unknown exception:" + ue.getMessage(),
                                                1229127302,
                                                CompletionStatus.COMPLETED_MAYBE);
        try
        {

            // Send the original exception as a service context:

            EncoderOutputStream stream = (EncoderOutputStream)
                AccessController.doPrivileged(new PrivilegedAction() {
                        @Override
                        public Object run() {
                            return new EncoderOutputStream(orb(), getGIOPMajor(), getGIOPMinor(), getConnection());
                        }
                    });
            stream.setMode((byte)1);
            stream.putEndian();

            // Queue the original exception:

            stream.write_value(ue.originalEx);
            byte[] svcCtxData = stream.toByteArray();
            stream.releaseBuffer();

            contexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext(9, svcCtxData);

            // Don't forget to append a readable stack trace as well:

            contexts[1] = createExceptionDetailMessage(ue.originalEx);
        }
        catch(ThreadDeath death)
        {
            // ThreadDeath is rethrown so a stopped thread really stops rather than being logged as
            // an encoding failure.
            throw death;
        }
        catch(Throwable t)
        {
            // Any other failure is only traced and the reply is still sent. Slots not yet filled
            // stay null; if write_value fails, for example, both entries stay null.
            if (t instanceof Exception)
                ORBRas.orbTrcLogger.exception(
                    4104L, this, "createUnknownExceptionResponse:530", (Exception)t);
            else
                ORBRas.orbTrcLogger.trace(
                    4104L, this, "createUnknownExceptionResponse:535", t.toString(), t);
        }

        ServerResponseImpl impl = (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    return new ServerResponseImpl(reader, contexts, sys);
                }
            });
        
        // As in createSystemExceptionResponse, the UNKNOWN body is written before returning.
        Utility.writeSystemException(sys, impl);
        return impl;
    }

    @Override
    public void close() throws IOException {
        // Drops the per-request reply, response and servant references and clears the interceptor
        // response before the base class closes.
        replyStream = null;
        firstResponse = null;
        servant = null;
        // Clear contexts
        if (interceptorInfo != null)
            interceptorInfo.clearResponse();
        super.close();
    }

    /**
     * Only stored and reported here; other dispatch code sets and reads it.
     */
    private boolean needsDelayedProcessing = false;
    
    @Override
    public boolean needsDelayedProcessing()
    {
    	return needsDelayedProcessing;
    }
    
    @Override
    public void setDelayedProcessing(boolean needsDelayedProcessing)
    {
    	this.needsDelayedProcessing = needsDelayedProcessing;
    }

    /**
     * Holds the invoke handler for an asynchronously handled request; it is null until set, and
     * close does not clear it.
     */
    private InvokeHandler asynchRequestInvokeHandler = null;

    @Override
    public void setAsynchronousInvokeHandler(InvokeHandler asynchRequestInvokeHandler)
    {
    	this.asynchRequestInvokeHandler = asynchRequestInvokeHandler;
    }

    @Override
    public InvokeHandler getAsynchronousInvokeHandler()
    {
    	return asynchRequestInvokeHandler;
    }
}
