package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Plugin;

/**
 * A reader pool plug-in: reads the messages arriving on connections (calling
 * <code>doReaderWorkOnce</code>) for as long as a connection is in the pool.
 */
public interface ReaderPool extends Plugin {
    /** Starts reading the connection; returns the handle to remove it by. */
    Object addConnection(ORBConnection connection);

    void removeConnection(ORBConnection connection, Object handle);
}
