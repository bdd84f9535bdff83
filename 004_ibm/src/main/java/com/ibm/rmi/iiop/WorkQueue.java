package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.WorkUnit;
import java.util.LinkedList;

/**
 * The queue of work units waiting for a worker thread. Adding work asks the worker pool for a
 * thread when no idle worker is waiting; workers take work, waiting up to their inactivity
 * timeout.
 */
final class WorkQueue {
    private final LinkedList work = new LinkedList();
    private WorkerPool workerPool;
    private int idleWorkers = 0;
    private boolean shutdown = false;

    synchronized void setWorkerPool(WorkerPool workerPool) {
        this.workerPool = workerPool;
    }

    synchronized WorkerPool getWorkerPool() {
        return workerPool;
    }

    void addWorkToDo(WorkUnit unit) {
        boolean needThread;
        synchronized (this) {
            if (shutdown)
                throw new org.omg.CORBA.COMM_FAILURE("work queue shut down", 0,
                                                     org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            work.addLast(unit);
            needThread = idleWorkers < work.size();
            notify();
        }
        // outside the lock: the pool synchronizes on itself
        if (needThread && workerPool != null)
            workerPool.createThread();
    }

    /**
     * The next work unit; waits while there is none, for at most <code>timeout</code> ms (0:
     * without limit, below 0: not at all). Null on timeout or shutdown.
     */
    synchronized WorkUnit getWorkToDo(long timeout) {
        long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        while (work.isEmpty() && !shutdown) {
            if (timeout < 0)
                return null;
            long wait = 0;
            if (timeout > 0) {
                wait = end - System.currentTimeMillis();
                if (wait <= 0)
                    return null;
            }
            idleWorkers++;
            try {
                wait(wait);
            } catch (InterruptedException e) {
                return null;
            } finally {
                idleWorkers--;
            }
        }
        return shutdown ? null : (WorkUnit) work.removeFirst();
    }

    synchronized boolean isEmpty() {
        return work.isEmpty();
    }

    /** Stops handing out work; waiting workers are woken and end. */
    void shutdown() {
        synchronized (this) {
            shutdown = true;
            notifyAll();
        }
        if (workerPool != null)
            workerPool.shutdown();
    }
}
