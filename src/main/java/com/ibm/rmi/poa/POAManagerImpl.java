/*
 * Tracks the request-processing state shared by a group of POAs and gates request dispatch on it.
 * Dispatch code brackets each request with enter and exit: enter blocks while HOLDING, throws
 * while DISCARDING, INACTIVE or NON_EXISTENT, and counts active invocations. hold_requests,
 * discard_requests and deactivate change the state, wake blocked threads, and can wait for that
 * count to reach zero. All instances sit in a static set so shutdown can deactivate every manager
 * of one ORB. State changes are reported to the ORB's interceptor manager under a per-instance id.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.InterceptorManager;

import java.io.IOException;
import java.io.NotSerializableException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA_2_3.ORB;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManager;

public class POAManagerImpl extends org.omg.CORBA.LocalObject implements POAManager {
    private static final String CLASS = POAManagerImpl.class.getName();

    private ORB orb;
    /**
     * Starting in HOLDING means enter blocks every request until activate is called.
     */
    private POAManagerImplState state = POAManagerImplState.HOLDING;
    /**
     * A synchronized set, because etherealizePOAs iterates it under the set's own lock, possibly
     * from a background thread that does not hold the manager's monitor.
     */
    private Set poas = Collections.synchronizedSet(new HashSet());
    /**
     * Number of requests between enter and exit; the wait-for-completion loops sleep until it
     * drops to zero.
     */
    private int nInvocations = 0;
    /**
     * Number of threads currently waiting for completion; exit only calls notifyAll when this is
     * positive.
     */
    private int nThreads = 0;
    /**
     * True from the start of deactivate until internalDeactivate finishes; it lets a second
     * deactivate pass the INACTIVE check and wait instead of throwing.
     */
    private boolean beingDestroyed = false;

    // The following are for interception of manager state changes
    private static int nextId = 0;
    private int id = -1; // initialized in the constructor
    private static Set poaManagers = Collections.synchronizedSet(new HashSet());

    public POAManagerImpl(ORB orb) {
        this.orb = orb;
        // nextId is static, so it is read and bumped under the class lock; managers get ids 0, 1,
        // 2, ... in construction order.
        synchronized (POAManagerImpl.class) { id = nextId++; }
        // Registration makes the manager reachable from shutdown; only internalDeactivate removes
        // it again.
        poaManagers.add(this);
    }

    protected ORB getORB() {
        return orb;
    }

    public int getID() {
        return id;
    }

    public static void shutdown(ORB orb, boolean wait_for_completion) {
        // Iterates a snapshot because deactivate, through internalDeactivate, removes managers
        // from poaManagers.
        Object[] managers = poaManagers.toArray();
        for (int i = 0; i < managers.length; i++) {
            POAManagerImpl poaManager = (POAManagerImpl) managers[i];
            if (poaManager.getORB() == orb) {
                try {
                    // A manager already being deactivated returns without throwing; one already
                    // INACTIVE or NON_EXISTENT throws AdapterInactive, which is only traced.
                    poaManager.deactivate(true, wait_for_completion);
                } catch (org.omg.PortableServer.POAManagerPackage.AdapterInactive e) {
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, e.toString(), CLASS, "shutdown116");
                    }
                }
            } // end if for same orb
        } // end for loop

    }

    synchronized void addPOA(POA poa) {
        // POAs registered after deactivation has finished are silently dropped.
        if (state == POAManagerImplState.INACTIVE || state == POAManagerImplState.NON_EXISTENT)
            ; // empty statement
        else
            poas.add(poa);
    }

    /**
     * Removing the last POA also switches the manager to DISCARDING. If the manager is already inactive,
     * the AdapterInactive this raises is ignored.
     */
    synchronized void removePOA(POA poa) {
        poas.remove(poa);
        if (poas.isEmpty()) try {
            discard_requests(false);
        } catch (org.omg.PortableServer.POAManagerPackage.AdapterInactive e) {
        }
    }

    public synchronized void activate() throws org.omg.PortableServer.POAManagerPackage.AdapterInactive {
        if (state == POAManagerImplState.INACTIVE || state == POAManagerImplState.NON_EXISTENT)
            throw new org.omg.PortableServer.POAManagerPackage.AdapterInactive();
        // Valid from HOLDING or DISCARDING; notifyAll releases threads blocked in enter and ends
        // the wait loops of hold_requests and discard_requests, which test for their own state.
        setState(POAManagerImplState.ACTIVE);
        notifyAll();
    }

    public synchronized org.omg.PortableServer.POAManagerPackage.State get_state() {
        int s = state.value();
        // NON_EXISTENT is reported as INACTIVE
        if (s == 4)
            s = 3;
        return org.omg.PortableServer.POAManagerPackage.State.from_int(s);
    }

    public synchronized void hold_requests(boolean wait_for_completion) throws org.omg.PortableServer.POAManagerPackage.AdapterInactive {
        if (state == POAManagerImplState.INACTIVE || state == POAManagerImplState.NON_EXISTENT)
            throw new org.omg.PortableServer.POAManagerPackage.AdapterInactive();
        // Checked before the state change, so a rejected call leaves the state unchanged.
        if (wait_for_completion  &&  isInInvocationContext())
            throw new org.omg.CORBA.BAD_INV_ORDER("wait_for_completion is TRUE and the current thread is in an invocation context dispatched from some POA belonging to the same ORB as this POA",
                        1330446339, CompletionStatus.COMPLETED_NO);
        setState(POAManagerImplState.HOLDING);
        notifyAll();
        // Waits until running invocations finish or another call changes the state; interrupts are
        // swallowed and the wait resumes.
        if (wait_for_completion) {
            nThreads++;
            while (state == POAManagerImplState.HOLDING && nInvocations > 0)
                try { wait(); } catch (InterruptedException ex) {}
            nThreads--;
        }
    }

    public synchronized void discard_requests(boolean wait_for_completion) throws org.omg.PortableServer.POAManagerPackage.AdapterInactive {
        if (state == POAManagerImplState.INACTIVE || state == POAManagerImplState.NON_EXISTENT)
            throw new org.omg.PortableServer.POAManagerPackage.AdapterInactive();
        if (wait_for_completion  &&  isInInvocationContext())
            throw new org.omg.CORBA.BAD_INV_ORDER("wait_for_completion is TRUE and the current thread is in an invocation context dispatched from some POA belonging to the same ORB as this POA",
                        1330446339, CompletionStatus.COMPLETED_NO);
        setState(POAManagerImplState.DISCARDING);
        notifyAll();
        // Same waiting rules as hold_requests, with DISCARDING as the state the loop depends on.
        if (wait_for_completion) {
            nThreads++;
            while (state == POAManagerImplState.DISCARDING && nInvocations > 0)
                try { wait(); } catch (InterruptedException ex) {}
            nThreads--;
        }
    }

    public synchronized void deactivate(boolean etherealize, boolean wait_for_completion) throws org.omg.PortableServer.POAManagerPackage.AdapterInactive {
        // A call arriving while another deactivate is in progress gets through here, although the
        // state is already INACTIVE.
        if ((state == POAManagerImplState.NON_EXISTENT || state == POAManagerImplState.INACTIVE)  &&  !beingDestroyed)
            throw new org.omg.PortableServer.POAManagerPackage.AdapterInactive();
        if (wait_for_completion  &&  isInInvocationContext())
            throw new org.omg.CORBA.BAD_INV_ORDER("wait_for_completion is TRUE and the current thread is in an invocation context dispatched from some POA belonging to the same ORB as this POA",
                    1330446339, CompletionStatus.COMPLETED_NO);
        if (beingDestroyed) {
            if (wait_for_completion) {
                //wait until POAManager has reached INACTIVE state
                while (beingDestroyed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {}
                }
            }
            return;
        }
        beingDestroyed = true;
        setState(POAManagerImplState.INACTIVE);
        notifyAll();
        if (wait_for_completion) {
            nThreads++;
            // No state test here: the manager stays INACTIVE until internalDeactivate, so only the
            // count ends the wait.
            while (nInvocations > 0)
                try { wait(); } catch (InterruptedException ex) {}
            nThreads--;
        }
        if (etherealize) {
            if (wait_for_completion) {
                etherealizePOAs();
                internalDeactivate();
            } else {
                // Without waiting, etherealization and the final transition run on a new thread
                // after this method returns; internalDeactivate then blocks until it can take the
                // manager's monitor.
                new Thread() {
                    public void run() {
                        POAManagerImpl.this.etherealizePOAs();
                        POAManagerImpl.this.internalDeactivate();
                    }
                }.start();
            }
        } else {
            internalDeactivate();
        }
    }

    private synchronized void internalDeactivate() {
        poaManagers.remove(this);
        poas.clear();
        beingDestroyed = false;

        // While the ORB is shutting down, the interceptors are notified
        // without the ORB state check
        com.ibm.CORBA.iiop.ORB orbImpl = (com.ibm.CORBA.iiop.ORB) orb;
        if (orbImpl.getState()==5) {
            state=POAManagerImplState.NON_EXISTENT;
            ((InterceptorManager)orbImpl.getInterceptorManagerWithoutStateCheck()).iterateAdapterManagerStateChanged(id,(short)POAManagerImplState.NON_EXISTENT.value());
        }
        else
            setState(POAManagerImplState.NON_EXISTENT);
        // Wakes second deactivate callers waiting for beingDestroyed to clear.
        notifyAll();
    }

    private void etherealizePOAs() {
        // Iteration of a synchronized set must hold its lock; every element is expected to be a
        // POAImpl.
        synchronized (poas) {
            for (Iterator iter = poas.iterator(); iter.hasNext();) {
                POAImpl poa = (POAImpl) iter.next();
                poa.etherealizeAll();
            }
        }
    }

    /**
     * Returns true if any POA on the current thread's POACurrent stack has this ORB's RootPOA as
     * its top ancestor; returns false when either reference cannot be resolved or the thread has
     * no invocation context.
     */
    protected boolean isInInvocationContext() {
        POACurrent poaCurrent = null;
        POA rootPOA           = null;

        try {
            poaCurrent = (POACurrent) orb.resolve_initial_references("POACurrent");
            rootPOA = (POA) orb.resolve_initial_references("RootPOA");
        } catch (org.omg.CORBA.ORBPackage.InvalidName ex) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, ex.toString(), CLASS, "isInInvocationContext397");
            }
            return false;
        }

        POA pc[] = null;

        try {
            pc = poaCurrent.get_POA_stack();
        } catch (NoContext nc) {
            // This means that this thread is not in an invocation context
            return false;
        }

        for (int i = 0; i < pc.length; i++) {
            POA pocss = pc[i];
            // Climbs the_parent links to the top ancestor, overwriting the stack entry with it.
            while (pocss.the_parent()!=null)
                pc[i] = pocss = pocss.the_parent();
            if (pc[i] == rootPOA)
                return true;
        }

        return false;
    }

    synchronized void enter() {

        // Loops because a HOLDING wait can end in any state: after activate the loop exits, after
        // discard_requests the next pass throws TRANSIENT.
        while (state != POAManagerImplState.ACTIVE) {

            switch (state.value()) {
            case 0: // HOLDING
                while (state == POAManagerImplState.HOLDING)
                    try { wait(); } catch (InterruptedException ex) {}
                break;
            case 2: // DISCARDING
                throw new org.omg.CORBA.TRANSIENT(1330446337, CompletionStatus.COMPLETED_NO);
            case 3: // INACTIVE
                throw new org.omg.CORBA.OBJ_ADAPTER("This POA is in INACTIVE state", 1229126557, CompletionStatus.COMPLETED_NO);
            case 4: // NON_EXISTENT
                throw new org.omg.CORBA.OBJ_ADAPTER("This POA is in NON_EXISTENT state", 1229126583, CompletionStatus.COMPLETED_NO);
            }
        }
        // Counted only once ACTIVE is reached, so a request that throws here must not call exit.
        nInvocations++;
    }

    synchronized void exit() {
        // Notifies only when a completion waiter exists and the last invocation has ended, e.g.
        // count 1 to 0 with nThreads 1.
        nInvocations--;
        if (nThreads > 0 && nInvocations == 0)
            notifyAll();
    }

    /**
     * Callers hold the manager's monitor, so the assignment and the notification happen under that
     * lock.
     */
    private void setState(POAManagerImplState state) {
        this.state = state;
        com.ibm.CORBA.iiop.ORB orbImpl = (com.ibm.CORBA.iiop.ORB) orb;
        // Interceptors are not notified once the ORB has reached its final state

        if( orbImpl.getState() != 4) {
            ((InterceptorManager)orbImpl.getInterceptorManager()).iterateAdapterManagerStateChanged(id, (short)this.state.value());
        }
    }

    private static final String[] _type_ids = { "IDL:omg.org/PortableServer/POAManager:1.0" };

    private static final long serialVersionUID = 0L;

    /**
     * Returns a copy so callers cannot change the shared type-id array.
     */
    public String[] _ids() { return _type_ids.clone(); }

    /**
     * Serialization always fails here with NotSerializableException, which is recorded before
     * being thrown.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        NotSerializableException se
        = new NotSerializableException(getClass().getName());
        Trc.ffdc(se, CLASS, "writeObject:481");
        throw se;
    }
}
