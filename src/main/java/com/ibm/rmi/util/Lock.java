package com.ibm.rmi.util;

/**
 * A plain mutual-exclusion lock that is not bound to a thread: unlock may be called by the thread
 * that holds it or by the Condition waiting on it. It is not re-entrant.
 */
public class Lock {
    private boolean locked = false;

    public synchronized void lock() {
        boolean interrupted = false;
        while (locked) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        locked = true;
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    public synchronized void unlock() {
        locked = false;
        notify();
    }
}
