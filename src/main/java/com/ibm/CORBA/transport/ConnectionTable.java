package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;

/** The client and server connections of an ORB, kept by key. */
public interface ConnectionTable {
    /** A connection for the key (to reuse), or null when a new one should be made. */
    ORBConnection getConnection(ConnectionKey key);

    void addConnection(ConnectionKey key, ORBConnection connection);

    void removeConnection(ConnectionKey key);

    void removeConnection(ORBConnection connection);

    /** Closes stale connections when there are too many. */
    void checkConnectionTable();

    /** Closes idle connections; true if any was closed. */
    boolean cleanUp();

    /** Purges the calls of connections whose socket writes have stalled. */
    void removeConnectionsStuckInWrite();

    void shutdown();
}
