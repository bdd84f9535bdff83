/*
 * Creates the Observer that later finishes a request stalled by the asynchronous servant plugin,
 * unpacking the same callback array that ServerDelegate.dispatch builds as { orb, request }.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.asynch.StalledRequestObserver;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.iiop.ServerRequestReader;

import java.util.Observer;

import org.omg.CORBA.portable.InvokeHandler;

public final class StalledRequestObserverFactory {

    private static final String CLASS = StalledRequestObserverFactory.class.getName();

    public static Observer createObserver(InvokeHandler invokeHandler, Object[] callbackArgs) {

        // Order matters: index 0 must be the request handler and index 1 the request reader, or
        // these casts throw ClassCastException.
        RequestHandler handler = (RequestHandler) callbackArgs[0];
        ServerRequestReader request = (ServerRequestReader) callbackArgs[1];

        if (Trc.enabled())
            Trc.info(Trc.FINEST,
                     "Creating Observer for request " + request.getMessage().getRequestId() + " ",
                     invokeHandler, CLASS, "createObserver:59");

        return new StalledRequestObserver(handler, request, invokeHandler);
    }
}
