package com.ibm.CORBA.transport;

/**
 * The transport's side of a connection: connecting, removing, its parameters and end points,
 * and the hooks run before a request or a reply is written.
 */
public interface TransportConnection 
{
    void removeConnection ();

    java.lang.String getConnectionParameterString ();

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
