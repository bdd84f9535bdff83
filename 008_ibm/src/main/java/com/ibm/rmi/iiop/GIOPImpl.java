package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;

import org.omg.CORBA.Request;

/**
 * Implementation of the client and server GIOP interfaces.
 */
public class GIOPImpl implements ClientGIOP, ServerGIOP {

    private int requestId = 5;

    protected synchronized int getNextRequestId() {
        return requestId++;
    }

    protected TransportManager transportManager;
    protected ORB orb;
    private RequestHandler requestHandler;


    public GIOPImpl(ORB orb, RequestHandler handler) {
        this.orb = orb;
        this.transportManager = new TransportManager(orb,this);
        setRequestHandler(handler);
    }

    public TransportManager getTransportManager() {
        return transportManager;
    }

    public ClientRequest createRequest(IOR ior,
                                       String method,
                                       boolean responseExpected,
                                       org.omg.CORBA.Object target,
                                       ClientDelegate clientBase) {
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
        byte[] objectKey = profile.getObjectKey();
        byte[] version = GIOPFromIIOP(profile.getMajor(),profile.getMinor());

        Connection conn = transportManager.get(profile, clientBase, opName);

        return new ClientRequestImpl(objectKey,
                                     opName,
                                     responseExpected,
                                     clientBase.getServiceContexts(conn,ior),
                                     requestId,
                                     conn,
                                     version[0],
                                     version[1],
                                     target,
                                     clientBase,
                                     requestObj);
    }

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
        byte[] objectKey = profile.getObjectKey();
        byte[] version = GIOPFromIIOP(profile.getMajor(),profile.getMinor());

        Connection conn = transportManager.get(profile, clientBase, "");

        newIOR = conn.locate(getNextRequestId(), objectKey, version[0], version[1]);

        // fall back to the original IOR when no new one was returned
        if( newIOR == null)
            newIOR = ior;

        return newIOR;
    }

    public boolean isLocalHost(String host) {
        return host.equalsIgnoreCase(orb.getORBServerHost()) ||
            host.equalsIgnoreCase(Connection.getLocalHost());
    }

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
