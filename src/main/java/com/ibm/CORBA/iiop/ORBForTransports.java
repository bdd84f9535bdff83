package com.ibm.CORBA.iiop;

import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientSubcontract;

/**
 * The part of the ORB that its transports see (com.ibm.rmi.iiop.TransportManager in the pluggable
 * mode, TransportService in the channel framework mode): it makes the ORB connections over the
 * transport's connections and holds the settings they need.
 */
public interface ORBForTransports {
    /** The connection a request to the reference goes over; forcedAddress may name the address. */
    public ORBConnection getConnection(IOR ior, ClientDelegate delegate, String forcedAddress);

    /** The connection to the profile's address for the client subcontract. */
    public ORBConnection get(Profile profile, ClientSubcontract subcontract, String forcedAddress);

    /** A new client-side ORB connection, not yet bound to a transport connection. */
    public ORBConnection createORBConnection();

    /** A new server-side ORB connection, for a connection the ORB accepted. */
    public ORBConnection createORBConnectionForServer();

    /** Starts the server side of the transports (the listeners), once. */
    public void initTransports();

    /** The profile of this ORB's listener, which the ORB's object references carry. */
    public Profile getServerIIOPProfile();

    public String getProperty(String name);

    public void createListener(int port);

    /** Data the transports keep with the ORB, such as the local address they found. */
    public void setTransportData(Object data);

    public Object getTransportData();

    /** The connect timeout in seconds (com.ibm.CORBA.ConnectTimeout), 0 for none. */
    public int getConnectTimeout();

    /** The local host set with com.ibm.CORBA.LocalHost, or null. */
    public String getUserSpecifiedLocalHost();
}
