package com.ibm.rmi.util;

/**
 * A condition to wait on while holding a Lock. wait releases the lock, waits for a signal and
 * takes the lock again before it returns. A signal with no waiter is lost.
 */
public class Condition {

    /**
     * Waits for a signal; an interrupt does not end the wait early but is kept on the thread.
     */
    public void wait(Lock lock) {
        boolean interrupted = false;
        synchronized (this) {
            lock.unlock();
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        lock.lock();
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    /**
     * Waits for a signal or at most timeout milliseconds (0 waits without limit).
     */
    public void wait(Lock lock, long timeout) throws InterruptedException {
        try {
            synchronized (this) {
                lock.unlock();
                wait(timeout);
            }
        } finally {
            lock.lock();
        }
    }

    public synchronized void signal() {
        notify();
    }
}
