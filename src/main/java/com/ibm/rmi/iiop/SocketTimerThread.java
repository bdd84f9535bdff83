package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.transport.ConnectionTableImpl;

/**
 * The socket write watchdog (com.ibm.CORBA.SocketWriteTimeout): every period it has the
 * connection table look at the connections in a socket write. A connection seen writing on two
 * looks in a row has its calls purged with a write timeout.
 */
public class SocketTimerThread extends Thread {
    private static final String CLASS = SocketTimerThread.class.getName();

    private final ConnectionTableImpl table;
    private final long period;
    private volatile boolean shutdownPending = false;

    public SocketTimerThread(ConnectionTableImpl table, long period) {
        super("SocketTimerThread");
        this.table = table;
        this.period = period;
        setDaemon(true);
    }

    public void run() {
        while (!shutdownPending) {
            try {
                synchronized (this) {
                    wait(period);
                }
            } catch (InterruptedException e) {
                return;
            }
            if (shutdownPending)
                return;
            try {
                table.removeConnectionsStuckInWrite();
            } catch (RuntimeException e) {
                Trc.ffdc(e, CLASS, "run:45");
            }
        }
    }

    public void setShutdownPending() {
        shutdownPending = true;
        synchronized (this) {
            notifyAll();
        }
    }
}
