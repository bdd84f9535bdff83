package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * A request a server subcontract dispatches: its arguments are read from it and it makes the
 * reply (com.ibm.rmi.iiop.ServerRequestReader); skeletons write the reply through it as their
 * ResponseHandler.
 */
public interface ServerRequest extends Request, org.omg.CORBA.portable.ResponseHandler {
    /** The reply of a call that returned normally, with the service contexts (or null). */
    public ServerResponse createResponse(ServiceContext[] contexts);

    public ServerResponse createSystemExceptionResponse(SystemException ex);

    public String read_string();
}
