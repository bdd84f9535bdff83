package com.ibm.CORBA.transport;

/** The key connections are kept under in the connection table: equal for the same end point. */
public interface ConnectionKey {
    String getHost();

    int getPort();
}
