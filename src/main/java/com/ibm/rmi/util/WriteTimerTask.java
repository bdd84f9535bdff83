package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.Connection;

import java.util.TimerTask;

/**
 * Timer task that purges the calls of a connection when it runs.
 */

public class WriteTimerTask extends TimerTask {

    private static final String CLASS = "WriteTimerTask";
    /**
     * Written by the timer thread and read by others, hence volatile. It is true only after
     * purge_calls returned normally, and resetStatus clears it.
     */
    private volatile boolean status = false;
    Connection connectionToClose = null;

    public WriteTimerTask(Connection connectionToClose) {
        this.connectionToClose = connectionToClose;
    }

    /**
     * Runs purge_calls on the connection when the timer goes off and records success in the status.
     */
    public void run() {
        String METHODNAME = "WriteTimerTask.run()";
        try {
            if (Trc.enabled())
                Trc.info(Trc.FINEST, connectionToClose, CLASS, METHODNAME + ":44");
            connectionToClose.purge_calls();
            status = true;
        } catch(Exception exc) {
            // A failed purge leaves status false; the exception is only recorded.
            Trc.ffdc(exc, null, METHODNAME + ":48");
        }
    }

    public boolean getStatus() {
        return status;
    }

    public Connection getConnection() {
        return connectionToClose;
    }

    public void resetStatus() {
        status = false;
    }
}
