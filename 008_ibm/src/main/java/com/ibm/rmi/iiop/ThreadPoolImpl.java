/*
 * Serves as the ORB's thread pool plugin by passing each work unit to the CachedWorkerThread queue
 * instead of starting a thread itself. init only keeps the ORB, and cleanup does nothing.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.WorkUnit;
import com.ibm.CORBA.ras.ORBRas;

public class ThreadPoolImpl implements ThreadPool, Plugin
{
    private com.ibm.CORBA.iiop.ORB orb;
    public void init(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public void cleanup() {
    }

    public void startWorkerThread(WorkUnit workUnit) {

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry( 0x1004L, this, "startWorkerThread:170");

        CachedWorkerThread.addWorkToDo(workUnit);

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit( 0x1004L, this, "startWorkerThread:180");
    }
}
