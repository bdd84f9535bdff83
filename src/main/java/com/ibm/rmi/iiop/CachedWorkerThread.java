package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.WorkUnit;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Pool of worker threads.  These threads 
 * block listening for work units and perform 
 * the work.
 *
 * This is the work class to be executed by each thread
 * in a cached thread pool
 **/

final class CachedWorkerThread implements Runnable
{
    /**
     * Instance of a work queue
     **/
    private static WorkQueue workQueue = new WorkQueue();

    /**
     * Instance counter, for unique thread naming
     **/
    private static int instanceCounter = 0;

    /**
     * Constructor takes no parameters; starts a named daemon thread
     **/
    public CachedWorkerThread()
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(ORBRas.L4132,
                                      (Object)this,
                                      "<init>:117");

        }
        
        // Threads are named WT=0, WT=1 and so on, in creation order.
        final Thread runner = new Thread (this, "WT=" + instanceCounter++);
        
        // setDaemon runs inside doPrivileged, so it uses this code's permissions rather than the
        // caller's. Daemon status means idle workers do not keep the JVM alive.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                runner.setDaemon(true);
                return null;
            }
        });

        runner.start();

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(ORBRas.L4100,
                                     (Object)this,
                                     "<init>:138");

        }
    }

    /*
     * The main worker part of this thread instance
     **/
    public void run()
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(ORBRas.L4100,
                                      (Object)this,
                                      "run:147");

        }

        while (true)
        {
            /* get the next piece of work to do */
            /* blocks on the workQueue if necessary  */
            WorkUnit work = workQueue.getWorkToDo();

            // A null work unit is the only normal exit from the loop. An exception escaping doWork
            // is traced, and the thread goes on with the next unit.
            if(work == null)
            {
                if (ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.exit(ORBRas.L4100,
                                             (Object)this,
                                             "run:159");
                }

                return;
            }

            /* got some work assigned to me.  */
            /* Do the work and start the loop again */
            try {
                work.doWork();
            } catch (Throwable t) {
                if (t instanceof ThreadDeath)
                    throw (ThreadDeath) t;
                Trc.ffdc(t, CachedWorkerThread.class.getName(), "run");
            }
        }
    }


    /**
     * Computations implemented as static methods
     * get work from the pool of threads via the
     * work queue
     **/
    static void addWorkToDo(WorkUnit work)
    {
        // The queue is static and shared, so whichever worker is waiting first takes the unit.
        workQueue.addWorkToDo(work);
    }

    static void shutdown()
    {
        workQueue.shutdown();
    }
}
