package com.ibm.CORBA.iiop;

/**
 * The ORB's pool of worker threads (default com.ibm.rmi.iiop.ThreadPoolImpl).
 */
public interface ThreadPool extends Plugin {
    /** Runs the unit of work on a thread of the pool. */
    public void startWorkerThread(WorkUnit work);

    /** Stops the idle threads of the pool; called when the ORB shuts down. */
    public void cleanup();
}
