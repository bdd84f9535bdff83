package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.WorkUnit;

import java.util.LinkedList;

final class WorkQueue {
    private static LinkedList workToDo = new LinkedList();

    private static int workerCount = 0;

    synchronized void addWorkToDo(WorkUnit work) {
        workToDo.addLast(work);
        //notify one worker thread that work has arrived.
        //If none are present create a new one.
        if (workerCount == 0) {
            // With no worker waiting, a new thread is started instead of notifying.
            new CachedWorkerThread();
        } else {
            notify();
        }
    }

    synchronized WorkUnit getWorkToDo() {
        // Counts threads waiting for work. Interrupts are ignored and the wait continues until
        // work arrives.
        workerCount++;
        while (workToDo.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        workerCount--;

        return (WorkUnit) workToDo.removeFirst();
    }
}
