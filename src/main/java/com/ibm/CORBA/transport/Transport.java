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

   /**
    * Initialize the Transport by creating the class for TransportConnectionFactory
    * and populating the (endpointClass, connectionData, sockFactoryName) in
    * org.omg.CORBA.ListenerPort and listeningPorts map.
    */
    void initTransports();

   /**
    *  Retrieve the profile associated with the plugin for generating IOR's.
    *  @return Profile the plugin's profile.  
    */
    Profile getIIOPProfile();

   /**
    *  Request a ServerActivator to listen for requests on the designated port.
    */
    void createListener (int _port);

    void destroyListener(int port);

   /**
    *  The transport needs to cleanup itself, threads, listeners, etc.  
    */
    void shutdown();

    String getHostIPAddress(String hostname);

    String getLocalHost();

    /** Data the transport keeps for the ORB's transports. */
    void setTransportData(Object data);

    Object getTransportData();
}
