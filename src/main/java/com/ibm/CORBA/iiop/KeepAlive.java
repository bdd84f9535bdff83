package com.ibm.CORBA.iiop;

/**
 * A non-daemon thread that keeps the JVM alive while RMI-IIOP servants are exported
 * (UtilDelegateImpl starts it with the first export and quits it with the last unexport), as an
 * exported RMI object would.
 */
class KeepAlive extends Thread
{
    private boolean quit = false;

    KeepAlive() {
        super("ORB keep-alive");
        setDaemon(false);
    }

    public synchronized void run() {
        while (!quit) {
            try {
                wait();
            } catch (InterruptedException e) {
                // only quit ends the thread
            }
        }
    }

    public synchronized void quit() {
        quit = true;
        notifyAll();
    }
}
