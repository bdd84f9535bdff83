package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

/**
 * The RequestHandler interface must be implemented by any listener
 * object that introduces implicit activation semantics to a client
 * GIOP implementation.  This interface may be implemented
 * by an object adapter or any other class that acts
 * as a secondary proxy object.
 *
 */
public interface RequestHandler {
    /**
     * Any Throwable may escape, so callers must catch broadly.
     */
    public ServerResponse process (ServerRequest request) throws java.lang.Throwable ;
    /**
     * Looks up by the object key.
     */
    public com.ibm.CORBA.iiop.IOR locate (ObjectKey key);
}
