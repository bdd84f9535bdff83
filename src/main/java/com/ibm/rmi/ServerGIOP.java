package com.ibm.rmi;

/**
 * The server side of the ORB's GIOP (com.ibm.rmi.iiop.GIOPImpl): the connections hand the
 * requests they receive to its request handler, the ORB.
 */
public interface ServerGIOP {
    public RequestHandler getRequestHandler();
}
