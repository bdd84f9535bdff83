package com.ibm.CORBA.transport;

/**
 * The transport's side of a connection: connecting, removing, its parameters and end points,
 * and the hooks run before a request or a reply is written.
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

    /** Called before a message is written; <code>sentRequest</code> for a request. */
    void preWrite(boolean sentRequest);

    /** Called before a reply is written. */
    void preReply();

    String getLocalHost();

    int getLocalPort();

    String getRemoteHost();

    int getRemotePort();

    String getLocalHostName();

    String getRemoteHostName();
}
