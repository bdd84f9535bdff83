package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * ReaderThread
 *
 * A worker thread that should do as little as
 * possible from this level.
 */
final class ReaderThread 
    extends Thread
{
    private static final String CLASS = ReaderThread.class.getName();
    
    private ORBConnection connection;
    
    /**
     * Shared by all reader threads; numbering starts at 0 and only feeds the thread name.
     */
    private static int instanceCounter = 0;
    private int thisInstanceNumber;
    
    /**
     * Volatile so a write from removeConnection on another thread is seen by the run loop.
     */
    protected volatile boolean shutdown = false;

    public ReaderThread(ThreadGroup group, ORBConnection conn, String name)
    {
        super(group, name);
        init(conn,name);
    }

    public ReaderThread(ORBConnection conn, String name)
    {
        super(name);
        init(conn,name);
    }

    private void init(ORBConnection conn, String name)
    {
        if(Trc.enabled())
            Trc.begin1(Trc.FINEST, name, CLASS, "init86");
        
        connection = conn;
        thisInstanceNumber = instanceCounter++;
        
        if(Trc.enabled())
            Trc.complete(Trc.FINEST, name, CLASS, "init93");
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "run105");
        
        // Final name is e.g. "RT=3:P=<load time>:O=2:" plus the connection parameter string.
        final String threadName = "RT=" + thisInstanceNumber + ":" + getName();            
        
        // rename the thread with the instance number and the connection params
        AccessController.doPrivileged(
        new PrivilegedAction() {
            public Object run() {
                // setName goes through Thread.checkAccess, hence the privileged block.
                setName(threadName + 
                        connection.getConnectionParameterString());
                return null;
            }
        }
        );
        
        try {
            // Loop until the shutdown flag is set or
            // an exception or error ends the thread
            
            while( shutdown != true ) {
                // The flag is only checked between calls, so a call blocked in IO ends only
                // through the interrupt sent by removeConnection.
                connection.doReaderWorkOnce();
            }
            if(Trc.enabled())
                Trc.warn("shutdown flag set", CLASS, "run133");
            
        } catch(Exception exc) {
            // Exceptions and errors are traced, not rethrown; either one ends this reader thread.
            Trc.ffdc(exc, CLASS, "run138");
            // readerThread run() will exit due to exceptions.
        } catch(Error err) {
            Trc.warn(err.getMessage(), err, CLASS, "run143");
            // readerThread run() will exit due to errors.
        }
        
        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "run147");
    }
}
