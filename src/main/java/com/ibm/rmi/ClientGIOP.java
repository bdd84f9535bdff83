/*
 * Declares what a client GIOP protocol implementation must provide: building a ClientRequest for a
 * named operation on a target IOR, handing out request ids, and locating an IOR through a client
 * delegate. Only signatures are declared here, so all behaviour, including the synchronization the
 * comments ask for, rests with the implementing class.
 */
package com.ibm.rmi;

import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.CORBA.iiop.ClientRequest;

import org.omg.CORBA.Request;

/**
 * The ClientGIOP interface must be implemented by any client GIOP protocol impl
 */

public interface ClientGIOP  {

    /**
     * <code>createRequest<code>
     *
     * this function should be synchronized
     */

    public ClientRequest createRequest(com.ibm.CORBA.iiop.IOR ior   ,
                                       String        operationName  ,
                                       boolean       responseExpected,
                                       org.omg.CORBA.Object objref,
                                       ClientDelegate delegate) ;

    /**
     * Same inputs as the five-argument form, plus an org.omg.CORBA.Request for a dynamic
     * invocation.
     */
    public ClientRequest createRequest(com.ibm.CORBA.iiop.IOR ior   ,
                                       String        operationName  ,
                                       boolean       responseExpected,
                                       org.omg.CORBA.Object objref,
                                       ClientDelegate delegate,
                                       Request dynReq) ;

    /**
     * Also takes an asynchronous request id; how it relates to allocateRequestId is left to the
     * implementation.
     */
    public ClientRequest createRequest(com.ibm.CORBA.iiop.IOR ior   ,
                                       String        operationName  ,
                                       boolean       responseExpected,
                                       org.omg.CORBA.Object objref,
                                       ClientDelegate delegate,
                                       int asynchReqId,
                                       Request dynReq) ;

    /**
     * <code>allocateRequestId<code>
     *
     * this function should be synchronized
     */
    public int allocateRequestId () ;

    /**
     * Takes the target IOR and the calling delegate and returns an IOR for that target.
     */
    public com.ibm.CORBA.iiop.IOR locate (com.ibm.CORBA.iiop.IOR ior, ClientDelegate cd) ;
}
