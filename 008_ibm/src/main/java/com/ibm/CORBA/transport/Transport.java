package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;

/**
 * Transport plug-in contract. getConnection hands back a connection in the NotAvailable state, and
 * shutdown must release whatever the transport started, including threads and listeners.
 */
public interface Transport extends Plugin
{
   /**
    *  Request a Connection.  The Connection will be returned in the NotAvailable state.
    */
    ORBConnection getConnection(Profile targetProfile, ClientDelegate del, String codeBase);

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

   /**
    *  The transport needs to cleanup itself, threads, listeners, etc.  
    */
    void shutdown();
}
