package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.WorkUnit;
import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Each instance starts one daemon thread that runs work units from a static queue shared by all
 * instances.
 */
final class CachedWorkerThread implements java.lang.Runnable {
    private static WorkQueue workQueue = new WorkQueue();

    private static int instanceCounter = 0;

    public CachedWorkerThread() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4132L, this, "<init>:102");
        final Thread runner = new Thread(this, "WT=" + instanceCounter++);
        // Daemon status is set inside doPrivileged so it still works under a security manager;
        // these threads do not keep the JVM alive.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                runner.setDaemon(true);
                return null;
            }
        });
        runner.start();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "<init>:123");
    }

    public void run() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "run:134");

        // All these threads do is execute WorkUnits from the shared
        // WorkQueue, so no state is associated with them.
        while (true) {
            // An exception escaping doWork is caught so this thread keeps serving the queue.
            try {
                workQueue.getWorkToDo().doWork();
            } catch (Throwable t) {
                // continue with the next work unit
            }
        }
    }

    static void addWorkToDo(WorkUnit aWorkUnit) {
        workQueue.addWorkToDo(aWorkUnit);
    }
}
