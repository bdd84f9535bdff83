package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * A workload management plug-in: it chooses the target of the requests of a client delegate and
 * may send a request that failed to another target.
 */
public interface WLMPlugin extends Plugin {
    /** Whether the plug-in manages the targets of this delegate, whose reference is ior. */
    public boolean initialize(com.ibm.rmi.corba.ClientDelegate delegate, IOR ior);

    /** The target of the next request, or null to keep the current one. */
    public IOR getNextTarget(com.ibm.rmi.corba.ClientDelegate delegate, IOR ior);

    /** The target to retry a request on after ex, or null to give ex to the caller. */
    public IOR handleRemoteException(com.ibm.rmi.corba.ClientDelegate delegate, IOR ior, SystemException ex);

    /** Called after a request to ior has completed. */
    public void postInvoke(com.ibm.rmi.corba.ClientDelegate delegate, IOR ior);
}
