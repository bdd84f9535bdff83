package com.ibm.jtc.orb.asynch;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ServerRequestReader;

import java.util.Observable;
import java.util.Observer;

import org.omg.CORBA.portable.InvokeHandler;

/**
 * Resumes a request that an asynchronous-servant plug-in stalled: when the plug-in notifies this
 * observer, the request is dispatched again on the notifying thread through the given invoke
 * handler. A request is resumed only once.
 */
public class StalledRequestObserver implements Observer {

    private static final String CLASS = StalledRequestObserver.class.getName();

    private final RequestHandler handler;
    private final ServerRequestReader request;
    private final InvokeHandler invokeHandler;
    private boolean resumed = false;

    public StalledRequestObserver(RequestHandler handler, ServerRequestReader request, InvokeHandler invokeHandler) {
        this.handler = handler;
        this.request = request;
        this.invokeHandler = invokeHandler;
    }

    public void update(Observable observable, Object arg) {
        synchronized (this) {
            if (resumed) {
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, "request already resumed: " + request.getRequestId(), CLASS, "update:44");
                return;
            }
            resumed = true;
        }
        if (Trc.enabled())
            Trc.info(Trc.FINEST, "resuming request " + request.getRequestId(), CLASS, "update:50");
        request.setAsynchronousInvokeHandler(invokeHandler);
        Connection conn = request.getConnection();
        conn.doDelayedRequestWork(handler, request);
    }
}
