/*
 * Stand-in for the application server's thread pools (com.ibm.wsspi.runtime), a host that cannot be had.
 * Pools by name.
 */
package com.ibm.wsspi.runtime;

public interface ThreadPoolRepository {
    ThreadPool createThreadPool(String name, int minSize, int maxSize, long keepAliveMillis, int queueSize)
            throws ThreadPoolAlreadyKnownException;

    ThreadPool getThreadPool(String name);
}
