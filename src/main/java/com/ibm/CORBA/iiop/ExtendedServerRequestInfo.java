package com.ibm.CORBA.iiop;

import org.omg.PortableInterceptor.ServerRequestInfo;

/**
 *
 * Subinterface of ServerRequestInfo that is used to get information
 * about a CORBA request in a server-side interceptor. ExtendedServerRequestInfo
 * adds some additional methods to those specified by ServerRequestInfo to get
 * more information about the ServerRequest inside the ORB.
 *
 */
public interface ExtendedServerRequestInfo extends ServerRequestInfo
{
    /**
     *
     * Returns the RequestMessage that was used to create the ServerRequest.
     * This is not specified by  OMG.
     *
     * @return The RequestMessage owned by the ServerRequest object.
     */
    RequestMessage getRequestMessage();

    /**
     *
     * Returns the connection data for the connection on which the
     * server request arrived.
     *
     * @return The connection data.
     */
    java.lang.Object  getConnectionData();

    /**
     *
     * Returns the object reference for the target of this request.
     *
     * @return The object reference.
     */
    org.omg.CORBA.Object getTarget();

    /**
     *
     * Returns true if the current request has been locally dispatched, false otherwise.
     *
     * @return True if the current request has been locally dispatched, false
     * otherwise.
     */
    boolean isLocal();

    /**
     * Returns the service context of the specified ID from the
     * request message's service context list.
     *
     * @param id The id of the service context object to be returned.
     */
    org.omg.IOP.ServiceContext getRequestServiceContext(int id);

    /**
     * Returns the service context of the specified ID from the
     * reply's service context list.
     *
     * @param id The id of the service context object to be returned.
     */
     org.omg.IOP.ServiceContext getReplyServiceContext(int id);
}
