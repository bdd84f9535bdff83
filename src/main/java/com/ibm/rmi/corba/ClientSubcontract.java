package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerSubcontract;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJ_ADAPTER;

/**
 * The client side of a subcontract: the portable delegate of an object reference, made by the
 * subcontract registry from the reference's IOR (unmarshal, then setOrb). The operations on a
 * local servant below are those of a reference whose object is not served by this ORB; the
 * collocation delegate (com.ibm.CORBA.iiop.ClientDelegate) overrides them.
 */
public abstract class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate
        implements com.ibm.CORBA.iiop.ClientSubcontract, com.ibm.CORBA.iiop.Delegate
{
    /** Binds the delegate to the ORB and to the reference. */
    public void setOrb(ORB orb, com.ibm.rmi.IOR ior) {
        unmarshal(ior);
        setOrb((com.ibm.CORBA.iiop.ORB) orb);
    }

    /** Binds the delegate to the ORB, the reference and the servant a server subcontract keeps. */
    public void setOrb(ORB orb, com.ibm.rmi.IOR ior, Object servant, ServerSubcontract subcontract) {
        setOrb(orb, ior);
        setServant(servant, subcontract);
    }

    /** A reference to an object of another ORB has no servant in this one. */
    public void setServant(Object servant, ServerSubcontract subcontract) {
        throw new OBJ_ADAPTER("no local servant for " + getClass().getName(), 1229126546, CompletionStatus.COMPLETED_NO);
    }

    /** The local servant of the reference, or null when its object is not served here. */
    public ServantObjectImpl getServant() {
        return null;
    }

    /** The local servant's CORBA object, or null when the object is not served here. */
    public Object getCorbaServant() {
        return null;
    }

    /** Counts a request on the local servant; -1 when there is none (or it was unexported). */
    public int incrementRequestCounter() {
        return -1;
    }

    /** Ends a request counted on the servant object. */
    public void decrementRequestCounter(ServantObjectImpl servantObject) {
        servantObject.decrementRequestCounter();
    }

    /** Only a reference made by a server subcontract of this ORB can be unexported. */
    public void unexport() {
        throw new OBJ_ADAPTER("no local servant for " + getClass().getName(), 1229126546, CompletionStatus.COMPLETED_NO);
    }
}
