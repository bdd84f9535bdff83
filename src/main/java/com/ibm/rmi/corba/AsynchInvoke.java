package com.ibm.rmi.corba;

/**
 * Runs a deferred DII request on its own thread: invokes it, marks its response as arrived and
 * wakes its waiters, and, for requests sent through the ORB's send_multiple_requests_deferred,
 * wakes get_next_response too. The request starts with a copy of the caller's PICurrent slots,
 * as a call made on the caller's thread would.
 */
public class AsynchInvoke implements Runnable {

    private final ORB _orb;
    private final RequestImpl _request;
    private final boolean _notifyORB;
    private final org.omg.CORBA.Any[] _slots;

    public AsynchInvoke(ORB orb, RequestImpl request, boolean notifyORB) {
        _orb = orb;
        _request = request;
        _notifyORB = notifyORB;
        com.ibm.rmi.pi.InterceptorManager im = (com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager();
        _slots = im.haveClientInterceptors() ? im.getPICurrent().peek().clone() : null;
    }

    public void run() {
        try {
            if (_slots != null)
                ((com.ibm.rmi.pi.InterceptorManager) _orb.getInterceptorManager()).setThreadCurrent(_slots);
            _request.invoke();
        } catch (RuntimeException e) {
            // The failure is in the request's Environment; get_response reports it there.
            com.ibm.CORBA.ras.ORBRas.orbTrcLogger.exception(4104L, this, "run:29", e);
        } finally {
            synchronized (_request) {
                _request.gotResponse = true;
                _request.notifyAll();
            }
            if (_notifyORB)
                _orb.notifyResponse();
        }
    }
}
