package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.WorkUnit;
import com.ibm.CORBA.ras.Trc;

/**
 * A thread of the worker pool: runs work units from the queue. A pooled thread stays on the queue
 * until it has been idle for the inactivity timeout (or the queue shuts down); an extra thread
 * (pool at its maximum and growable) leaves as soon as the queue is empty.
 */
final class WorkerThread extends Thread {
    private static final String CLASS = WorkerThread.class.getName();

    private final long inactivityTimeout;
    private final boolean stayOnQueue;
    private final WorkQueue workQueue;

    WorkerThread(long inactivityTimeout, boolean stayOnQueue, WorkQueue workQueue, String name) {
        super(name);
        this.inactivityTimeout = inactivityTimeout;
        this.stayOnQueue = stayOnQueue;
        this.workQueue = workQueue;
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            while (true) {
                WorkUnit unit = workQueue.getWorkToDo(stayOnQueue ? inactivityTimeout : -1);
                if (unit == null)
                    break;
                try {
                    unit.doWork();
                } catch (Throwable t) {
                    if (t instanceof ThreadDeath)
                        throw (ThreadDeath) t;
                    Trc.ffdc(t, CLASS, "run:60");
                }
            }
        } finally {
            WorkerPool pool = workQueue.getWorkerPool();
            if (stayOnQueue && pool != null)
                pool.removeWorkerThread(this);
        }
    }
}
