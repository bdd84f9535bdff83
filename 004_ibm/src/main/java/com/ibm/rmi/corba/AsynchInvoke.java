package com.ibm.rmi.corba;

/**
 * Runs a deferred DII request on its own thread: invokes it, marks its response as arrived and
 * wakes its waiters, and, for requests sent through the ORB's send_multiple_requests_deferred,
 * wakes get_next_response too.
 */
public class AsynchInvoke implements Runnable {

    private final ORB _orb;
    private final RequestImpl _request;
    private final boolean _notifyORB;

    public AsynchInvoke(ORB orb, RequestImpl request, boolean notifyORB) {
        _orb = orb;
        _request = request;
        _notifyORB = notifyORB;
    }

    public void run() {
        try {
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
