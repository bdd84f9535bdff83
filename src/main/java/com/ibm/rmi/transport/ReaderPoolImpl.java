/*
 * Gives each ORB connection its own daemon ReaderThread. addConnection builds the thread inside a
 * privileged action, preferring the ORB's thread group and falling back to the default group if
 * that is refused, then starts it and returns it as a handle. removeConnection takes that same
 * handle back, sets the thread's shutdown flag and interrupts it so its read loop ends.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ras.Utility;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * ReaderPoolImpl
 *
 * The default ReaderPool implementation which uses a worker thread per connection.
 */
public class ReaderPoolImpl
    extends ReaderPoolBase
{
    private static final String CLASS = ReaderPoolImpl.class.getName();
    
    public Object addConnection(final ORBConnection conn)
    {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, conn, CLASS, "addConnection164");
        
        ReaderThread thread = null;

        // create a worker thread for the connection
        // in the ORB's ThreadGroup
        
        final ThreadGroup finalThreadGroup = fOrb.threadGroup();
        
        // Only the process and ORB part of the name is set here; ReaderThread.run later prefixes
        // it with "RT=" and its instance number and appends the connection's parameter string.
        final String finalThreadName = "P=" + ORB.orbLoadTime + ":" +
                                        "O=" + fOrb.thisInstanceNumber + ":";
        
        try {
            thread = (ReaderThread) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        ReaderThread rdrThread = 
                            new ReaderThread(finalThreadGroup, 
                                             conn, 
                                             finalThreadName);
                        // Daemon, so an idle reader never keeps the JVM from exiting.
                        rdrThread.setDaemon(true);
                        return rdrThread;
                    }
                }
            ); 
        } catch (SecurityException e) {
            // The thread is retried without a group, so it is created in the current thread's
            // group; a SecurityException from this second attempt is not caught and leaves the
            // method.
            Trc.ffdc(e, CLASS, "addConnection197");
            // Since we could not use the ORB's thread group we will instead
            // use the default thread group
            thread = (ReaderThread) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        ReaderThread rdrThread = 
                            new ReaderThread(conn, 
                                             finalThreadName);
                        rdrThread.setDaemon(true);
                        return rdrThread;
                    }
                }
            ); 
        }
        
        if(thread != null) {
            thread.start();

            if(Trc.enabled())
                Trc.complete(Trc.FINEST, thread.getName(), CLASS, "addConnection225");

            // The caller must keep this thread and pass it back to removeConnection as
            // addReturnObject.
            return thread;
        } else { // problem creating worker thread !!
            if(Trc.enabled())
                Trc.complete(Trc.FINEST, "problem starting ReaderThread", CLASS, "addConnection217");

            throw new INTERNAL(
                    Utility.getMessage("ReaderPoolImpl.CouldNotInstantiateReader"), 
                    1229125011,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    public void removeConnection(ORBConnection conn, Object addReturnObject)
    {
        if(Trc.enabled())
            Trc.begin1(Trc.FINEST, addReturnObject, CLASS, "removeConnection238");

        // A null handle is ignored. The flag is set before the interrupt so that, once a blocked
        // doReaderWorkOnce returns, the loop sees shutdown and ends; the flag is only checked
        // between calls.
        if(addReturnObject != null) {
            ReaderThread thread = (ReaderThread) addReturnObject;

            // tell the reader thread to shut down
            thread.shutdown = true;

            // interrupt any IO that is underway
            thread.interrupt();
        }
        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "removeConnection250");
    }
}
