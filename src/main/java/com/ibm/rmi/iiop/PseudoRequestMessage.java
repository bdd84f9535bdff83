package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

/**
 * What a request holds before (client) or without (connectionless server) a GIOP request
 * message: the operation, whether a reply is expected, and the service contexts.
 */
public interface PseudoRequestMessage {
    String getOperation();

    boolean isResponseExpected();

    ServiceContext[] getServiceContextList();

    ServiceContext getServiceContext(int id);

    boolean setServiceContext(ServiceContext sc, boolean replace);
}
