package com.ibm.CORBA.iiop;

/**
 * A unit of work that a thread of the ORB's thread pool runs.
 */
public interface WorkUnit {
    public void doWork();
}
