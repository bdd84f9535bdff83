/*
 * Client and server GIOP entry point: it builds client requests and locate calls on connections
 * from the selected transport. Request ids come from one synchronized counter shared by all
 * callers. The transport starts as the TransportManager and can be switched with the two use
 * methods; getConnection picks its lookup by which one is active. The GIOP version used follows
 * the target profile's version, with the minor version capped by GIOPFromIIOP.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.Request;

/**
 * Implementation of the client and server GIOP interfaces.
 */
public class GIOPImpl implements ClientGIOP, ServerGIOP {

    /**
     * Ids start at 5 and grow by one per allocation; past Integer.MAX_VALUE they wrap to negative
     * values.
     */
    private int requestId = 5;

    /**
     * Synchronized, so concurrent callers each get a distinct id: the first call returns 5, the
     * next 6.
     */
    protected synchronized int getNextRequestId() {
        return requestId++;
    }

    protected TransportManager transportManager;
    protected ORB orb;
    private RequestHandler requestHandler;
    /** The transport in use: transportManager (pluggable sockets) or a TransportService (CFW). */
    private TransportInterface transportInterface;


    public GIOPImpl(ORB orb, RequestHandler handler) {
        this.orb = orb;
        this.transportManager = new TransportManager(orb,this);
        this.transportInterface = transportManager;
        setRequestHandler(handler);
    }

    public TransportManager getTransportManager() {
        return transportManager;
    }

    public TransportInterface getTransportInterface() {
        return transportInterface;
    }

    /** Connections and listeners go through the pluggable socket transport. */
    public void usePluggableTransport() {
        transportInterface = transportManager;
    }

    /** Connections and listeners go through the channel framework. */
    public void useChannelFrameworkTransport() {
        // A TransportService is created only if one is not already active, so repeated calls keep
        // the same instance; after usePluggableTransport a later call creates a new one.
        if (!(transportInterface instanceof TransportService))
            transportInterface = new TransportService(orb, this);
    }

    private Connection getConnection(IOR ior, ClientDelegate clientBase, String opName) {
        // Identity check: the pluggable path looks up by the IOR's profile, and the other path
        // gets the whole IOR with clientBase cast to the com.ibm.CORBA.iiop type.
        if (transportInterface == transportManager)
            return transportManager.get((Profile) ior.getProfile(), clientBase, opName);
        return transportInterface.getConnection(ior, (com.ibm.CORBA.iiop.ClientDelegate) clientBase, opName);
    }

    public ClientRequest createRequest(IOR ior,
                                       String method,
                                       boolean responseExpected,
                                       org.omg.CORBA.Object target,
                                       ClientDelegate clientBase) {
        // Both short overloads take a fresh id from the shared counter.
        return createRequest(ior,method,responseExpected,target,clientBase,
                             getNextRequestId(), null);
    }

    public ClientRequest createRequest(IOR ior,
                                       String method,
                                       boolean responseExpected,
                                       org.omg.CORBA.Object target,
                                       ClientDelegate clientBase,
                                       Request requestObj) {
        return createRequest(ior,method,responseExpected,target,clientBase,
                             getNextRequestId(), requestObj);
    }

    /**
     * Create a new request.
     */
    public ClientRequest createRequest(IOR ior,
                                       String opName,
                                       boolean responseExpected,
                                       org.omg.CORBA.Object target,
                                       ClientDelegate clientBase,
                                       int requestId, Request requestObj) {

        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                                      this,"createRequest:119","operationName="+opName+" target="+target+
                                      " oneway="+responseExpected);

        Profile profile = (Profile) ior.getProfile();
        // The connection and service contexts are set up for this GIOP version, not the raw
        // profile version.
        byte[] version = GIOPFromIIOP(profile.getMajor(),profile.getMinor());

        Connection conn = getConnection(ior, clientBase, opName);

        // Under the channel framework the service contexts are not taken from the connection.
        ServiceContext[] contexts = orb.useChannelFramework() ? null
            : conn.getServiceContexts(ior, version[0], version[1]);

        return new ClientRequestImpl(ior,
                                     opName,
                                     responseExpected, // the callers pass "oneway" here (request() negates)
                                     contexts,
                                     requestId,
                                     conn,
                                     version[0],
                                     version[1],
                                     profile.getStreamFormatVersion(),
                                     target,
                                     clientBase,
                                     requestObj,
                                     conn.getAddressingDisposition());
    }

    /**
     * Draws from the same counter as createRequest, so ids handed out here never repeat those
     * until the counter wraps.
     */
    public int allocateRequestId() {
        return getNextRequestId();
    }

    public void setRequestHandler(RequestHandler rh) {
        requestHandler = rh;
    }

    public RequestHandler getRequestHandler() {
        return requestHandler;
    }

    public IOR locate(IOR ior,
                      ClientDelegate clientBase) {

        IOR newIOR = null;

        Profile profile = (Profile) ior.getProfile();
        byte[] version = GIOPFromIIOP(profile.getMajor(),profile.getMinor());

        Connection conn = getConnection(ior, clientBase, "");

        // Uses a fresh request id, the profile's GIOP version and the connection's addressing
        // disposition.
        newIOR = conn.locate(getNextRequestId(), ior, clientBase.getInitialIOR(),
                             version[0], version[1], conn.getAddressingDisposition());

        // fall back to the original IOR when no new one was returned
        if( newIOR == null)
            newIOR = ior;

        return newIOR;
    }

    /**
     * Case-insensitive match against the ORB server host or the transport manager's local host;
     * host must be non-null.
     */
    public boolean isLocalHost(String host) {
        return host.equalsIgnoreCase(orb.getORBServerHost()) ||
            host.equalsIgnoreCase(transportManager.getLocalHost());
    }

    /**
     * Keeps the major version and caps the minor at 2: IIOP 1.3 maps to GIOP 1.2 and 1.1 stays
     * 1.1.
     */
    private byte[] GIOPFromIIOP(byte major, byte minor)
    {
        byte[] version = new byte[2];
        version[0] = major;
        // GIOP minor version is capped at 2
        if( minor > 2)
            version[1] = (byte)2;
        else
            version[1] = minor;
        return version;
    }

}
