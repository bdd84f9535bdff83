package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;

/**
 * A transport plug-in (com.ibm.CORBA.transport.Transport): client connections to profiles, the
 * server's listeners and profile, and host name resolution.
 */
public interface Transport extends Plugin
{
    ORBConnection getConnection(Profile targetProfile, String reason, Delegate delegate);

    void initTransports();

    Profile getIIOPProfile();

    void createListener (int _port);

    void destroyListener(int port);

    void shutdown();

    String getHostIPAddress(String hostname);

    String getLocalHost();

    /** Data the transport keeps for the ORB's transports. */
    void setTransportData(Object data);

    Object getTransportData();
}
