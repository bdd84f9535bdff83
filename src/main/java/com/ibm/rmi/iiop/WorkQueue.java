package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.WorkUnit;

import java.util.LinkedList;

/**
 * The queue of work units waiting for a worker thread. With a worker pool (ThreadPoolImpl), adding
 * work asks the pool for a thread when fewer workers wait than units are queued; without one
 * (CachedWorkerThread's queue), a new CachedWorkerThread starts when no worker waits.
 */
final class WorkQueue {
    private LinkedList workToDo = new LinkedList();

    private int workerCount = 0;
    private WorkerPool workerPool;
    private boolean shutdown = false;

    synchronized void setWorkerPool(WorkerPool workerPool) {
        this.workerPool = workerPool;
    }

    synchronized WorkerPool getWorkerPool() {
        return workerPool;
    }

    synchronized void addWorkToDo(WorkUnit work) {
        if (shutdown)
            throw new org.omg.CORBA.COMM_FAILURE("work queue shut down", 0,
                                                 org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        workToDo.addLast(work);
        //notify one worker thread that work has arrived.
        //If none are present create a new one.
        if (workerPool != null) {
            notify();
            if (workerCount < workToDo.size())
                workerPool.createThread();
        } else if (workerCount == 0) {
            // With no worker waiting, a new thread is started instead of notifying.
            new CachedWorkerThread();
        } else {
            notify();
        }
    }

    synchronized WorkUnit getWorkToDo() {
        // Counts threads waiting for work. Interrupts are ignored and the wait continues until
        // work arrives, or the queue shuts down (then null).
        workerCount++;
        while (workToDo.isEmpty() && !shutdown) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        workerCount--;

        return shutdown ? null : (WorkUnit) workToDo.removeFirst();
    }

    /**
     * The next work unit; waits while there is none, for at most <code>timeout</code> ms (0:
     * without limit, below 0: not at all). Null on timeout, interrupt or shutdown.
     */
    synchronized WorkUnit getWorkToDo(long timeout) {
        long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        while (workToDo.isEmpty() && !shutdown) {
            if (timeout < 0)
                return null;
            long wait = 0;
            if (timeout > 0) {
                wait = end - System.currentTimeMillis();
                if (wait <= 0)
                    return null;
            }
            workerCount++;
            try {
                wait(wait);
            } catch (InterruptedException e) {
                return null;
            } finally {
                workerCount--;
            }
        }
        return shutdown ? null : (WorkUnit) workToDo.removeFirst();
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
