/*
 * Stand-in for the application server's thread pools (com.ibm.wsspi.runtime), a host that cannot be had.
 * Hands out the repository of this JVM.
 */
package com.ibm.wsspi.runtime;

import com.ibm.ws.runtime.impl.ThreadPoolRepositoryImpl;

public class ThreadPoolRepositoryManager {
    private static final ThreadPoolRepository repository = new ThreadPoolRepositoryImpl();

    public static ThreadPoolRepository getThreadPoolRepository() {
        return repository;
    }
}
