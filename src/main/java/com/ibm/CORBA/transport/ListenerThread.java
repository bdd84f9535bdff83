package com.ibm.CORBA.transport;

/** A thread accepting connections for a transport; it stops once shutdown is pending. */
public abstract class ListenerThread extends Thread {
    private volatile boolean shutdownPending = false;

    protected ListenerThread(String name) {
        super(name);
    }

    public boolean isShutdownPending() {
        return shutdownPending;
    }

    public void setShutdownPending(boolean pending) {
        shutdownPending = pending;
    }
}
