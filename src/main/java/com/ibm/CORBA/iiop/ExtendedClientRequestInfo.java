package com.ibm.CORBA.iiop;

import org.omg.PortableInterceptor.ClientRequestInfo;

/**
 * The client request info the ORB hands its interceptors, with the ORB's own views of the
 * request.
 */
public interface ExtendedClientRequestInfo extends ClientRequestInfo
{
    RequestMessage getRequestMessage();

    java.lang.Object getConnectionData();

    boolean isLocal();

    /** How many requests this thread is making inside interceptor calls when this one started. */
    int recursionLevel();

    org.omg.IOP.ServiceContext getRequestServiceContext(int id);

    org.omg.IOP.ServiceContext getReplyServiceContext(int id);
}
