package com.ibm.CORBA.channel.orb;

/** The property-bag keys of the ORB's channels. */
public interface ORBConfigConstants {
    String ORB = "ORB";
    String THREAD_POOL_NAME = "threadPoolName";
}
