/*
 * Stand-in for the application server's thread pools (com.ibm.wsspi.runtime), a host that cannot be had.
 * A pool of that name exists already.
 */
package com.ibm.wsspi.runtime;

public class ThreadPoolAlreadyKnownException extends Exception {
    public ThreadPoolAlreadyKnownException(String name) {
        super(name);
    }
}
