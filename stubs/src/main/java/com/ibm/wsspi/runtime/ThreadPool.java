/*
 * Stand-in for the application server's thread pools (com.ibm.wsspi.runtime), a host that cannot be had.
 * A named pool of threads.
 */
package com.ibm.wsspi.runtime;

public interface ThreadPool {
    /** Runs the work on a thread of the pool; 0 when it was dispatched. */
    int execute(Runnable work);

    void shutdown();
}
