package com.ibm.rmi.iiop;

import java.io.IOException;

/** A message read from a connection, as the connection's reader hands it on. */
public interface IIOPReader {
    com.ibm.CORBA.iiop.Message getMessage();

    Connection getConnection();

    /** Whether this is the first (or only) fragment of its message. */
    boolean isFirstFragment();

    /** Dumps the message to the comm trace when comm tracing is on. */
    void logCommTrace();

    void close() throws IOException;
}
