package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.Profile;

/**
 * The transport as the ORB uses it, whichever is chosen (pluggable sockets or the channel
 * framework): connections to targets, and the server's listeners and profile.
 */
public interface TransportInterface {
    Connection getConnection(IOR ior, ClientDelegate delegate, String forcedAddress);

    /** Starts the listeners the ORB's settings ask for. */
    void initTransports();

    /** The profile (host, port) this ORB's objects are reached at. */
    Profile getServerIIOPProfile();

    void createListener(int port);

    void destroyListener(int port);

    String getHostIPAddress(String host);

    void shutdown();
}
