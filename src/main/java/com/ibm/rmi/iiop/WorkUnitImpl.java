package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.WorkUnit;
import com.ibm.rmi.RequestHandler;

/**
 * A received request to be served on a worker thread: the connection's request count covers it
 * from the moment it is queued until it has been served.
 */
public class WorkUnitImpl implements WorkUnit {
    private final RequestHandler handler;
    private final Connection connection;
    private final IIOPReader reader;

    public WorkUnitImpl(RequestHandler handler, Connection connection, IIOPReader reader) {
        this.handler = handler;
        this.connection = connection;
        this.reader = reader;
        connection.requestBegins();
    }

    public void doWork() {
        try {
            connection.doWork(handler, reader);
        } finally {
            connection.requestEnds();
        }
    }
}
