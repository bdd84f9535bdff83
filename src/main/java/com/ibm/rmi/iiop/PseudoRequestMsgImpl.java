/*
 * Holds an operation name and reply flag fixed at construction, and passes every service-context
 * call straight to its own ServiceContextList, so lookups and additions share one list.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

/** A pseudo request: an operation, a reply flag and a list of service contexts. */
public class PseudoRequestMsgImpl implements PseudoRequestMessage {
    private final String operation;
    private final boolean responseExpected;
    /**
     * Each instance builds its own list, so contexts set on one pseudo request never show up on
     * another.
     */
    private final ServiceContextList contexts = new ServiceContextList();

    public PseudoRequestMsgImpl(String operation, boolean responseExpected) {
        this.operation = operation;
        this.responseExpected = responseExpected;
    }

    public String getOperation() {
        return operation;
    }

    public boolean isResponseExpected() {
        return responseExpected;
    }

    public ServiceContext[] getServiceContextList() {
        return contexts.get();
    }

    public ServiceContext getServiceContext(int id) {
        return contexts.getServiceContext(id);
    }

    /**
     * Returns whatever the list's add reports.
     */
    public boolean setServiceContext(ServiceContext sc, boolean replace) {
        return contexts.add(sc, replace);
    }
}
