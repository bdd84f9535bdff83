package com.ibm.CORBA.transport;

import java.net.Socket;

/**
 * Represents a connection between an ORB in a client or server and one
 * in a client or server. These connections are cached by the runtime for
 * reuse by additional outgoing requests.
 */
public interface TransportConnection 
{
    /**
     * Removes the connection from the ConnectionTable.
     */
    void removeConnection ();

    /**
     * Used for RAS logging only
     */
    java.lang.String getConnectionParameterString ();

    /**
     * Used to obtain extra connection information, typically for the
     * locate_service_info through com.ibm.ws.orbimpl.transport.WSConnectionDataImpl
     * (that is to obtain the local and remote host and port)
     *
     * @return Object a connection data object corresponding to com.ibm.websphere.csiv2.client.outbound.ConnectionData
     */
    java.lang.Object getConnectionData ();

    // Connects this connection
    void connect();

    /**
     * Return the socket associated with this connection or null if it does not use
     * sockets.
     */
    Socket getSocket();

}
