package com.ibm.rmi.corba;

import com.ibm.jvm.classloader.TransientAllocation;

/**
 * The servant object of a reference whose servant this ORB serves (ClientDelegate.setServant),
 * and the servant object of each collocated call made from it (the two-argument constructor).
 * The reference's servant object counts the requests under way on the servant, so that an
 * unexported servant keeps serving them; a call's servant object keeps the cookie of its
 * ObjectResolver preinvoke.
 */
public class ServantObjectImpl extends com.ibm.CORBA.iiop.ServantObject implements TransientAllocation {

    public Object cookie;
    public boolean preinvoked = false;
    protected int requestCount = 0;

    public ServantObjectImpl(com.ibm.CORBA.iiop.ORB orb) {
        super(orb);
    }

    /**
     * The servant object of one call on the reference whose servant object is so: it shares the
     * servant and tie of so.
     */
    public ServantObjectImpl(com.ibm.CORBA.iiop.ORB orb, ServantObjectImpl so) {
        super(orb);
        setLocalServantObject(so);
        this.servant = so.servant;
        this.tie = so.tie;
    }

    public synchronized int incrementRequestCounter() {
        return ++requestCount;
    }

    public synchronized int decrementRequestCounter() {
        return --requestCount;
    }

    public synchronized int requestCount() {
        return requestCount;
    }
}
