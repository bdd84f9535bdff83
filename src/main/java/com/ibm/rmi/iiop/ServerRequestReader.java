package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import java.io.IOException;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;

/**
 * A request read by the server, as the ORB's dispatch sees it: what is asked (key, operation,
 * contexts), the replies that may be made to it, its interceptors and its post-invoke step.
 * Implemented for sockets by <code>ServerRequestImpl</code> and for the channel framework by
 * <code>ServerRequestHandler</code>.
 */
public interface ServerRequestReader extends com.ibm.CORBA.iiop.ServerRequest, IIOPReader {
    int getRequestId();

    boolean isOneWay();

    boolean isConnectionless();

    String getOperationName();

    ObjectKey getObjectKeyObject();

    byte[] getObjectKey();

    byte[] getAdapterId();

    ServiceContext[] getServiceContextList();

    ServiceContext getServiceContext(int id);

    boolean setServiceContext(ServiceContext sc, boolean replace);

    byte getGIOPMajor();

    byte getGIOPMinor();

    byte getStreamFormatVersion();

    /** Reads the code set, codebase and stream-format contexts into the connection. */
    void consumeServiceContexts();

    ServerResponse createResponse(ServiceContext[] svc);

    ServerResponse createUserExceptionResponse();

    ServerResponse createUnknownExceptionResponse(UnknownException ex);

    ServerResponse createSystemExceptionResponse(SystemException ex);

    ServerResponse createDummyExceptionResponse(SystemException ex);

    ServerResponse createLocationForward(IOR forwardedIOR);

    ServerResponse createNeedsAddressingMode(short addressingDisposition);

    ServerRequestInfoImpl getServerRequestInfo();

    void runInterceptors();

    boolean hasException();

    void throwInterceptorException() throws Throwable;

    void setPostInvoke(ServerDelegate sd, POA poa, Object servant, Object cookie);

    void callPostInvoke();

    boolean isResponseDone();

    void setResponseDone();

    void cancelFirstResponse(ServerResponseImpl firstResponse);

    boolean needsDelayedProcessing();

    void setDelayedProcessing(boolean flag);

    void setAsynchronousInvokeHandler(InvokeHandler handler);

    InvokeHandler getAsynchronousInvokeHandler();

    void close() throws IOException;
}
