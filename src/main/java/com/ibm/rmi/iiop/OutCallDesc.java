package com.ibm.rmi.iiop;

import com.ibm.rmi.util.Condition;
import com.ibm.rmi.util.Lock;

import org.omg.CORBA.SystemException;

/**
 * This class represents an outcall method descriptor, used to process an
 * incoming reply.
 */
final public class OutCallDesc {
    Condition done;
    Thread thd;
    SystemException exc;
    com.ibm.CORBA.iiop.IIOPInputStream s;
    /**
     * Set only through setReceived; it is independent of done, s and exc.
     */
    boolean received;

    /**
     * Register this thread as the thread waiting for this outcall
     * to be finished.
     */
    public OutCallDesc() {
	// The thread that builds the descriptor is recorded as the waiter for the reply.
	done = new Condition();
	thd = Thread.currentThread();
    }

    /**
     * Return the input stream to be used for unmarshalling the
     * results of this outcall
     */
    public com.ibm.CORBA.iiop.IIOPInputStream getStream() {
	return s;
    }

    /**
     * Return an exception which needs to be thrown from this outcall
     */
    public SystemException getException() {
	return exc;
    }

    /**
     * Wait for the request to finish, releasing the given lock
     * while waiting, for at most the given timeout.
     */    
    public void wait(Lock exclusiveLock, int timeout)
	throws InterruptedException {
	done.wait(exclusiveLock, timeout);
    }
    
    public void wait(Lock exclusiveLock) {
	done.wait(exclusiveLock);
    }

    public void complete(com.ibm.CORBA.iiop.IIOPInputStream s) {
	// The stream is stored before signalling, so the woken waiter finds it in place.
	this.s = s;
	done.signal();
    }

    /**
     * Wake up the waiter with an exception
     */
    public void exception(SystemException exc) {
	// Stored before signalling so the woken waiter sees the exception.
	this.exc = exc;
	done.signal();
    }

    /**
     * The reply for this outcall: the reader of the reply message, or the
     * SystemException that ends the call; null while the call is waiting.
     */
    private Object response;

    public synchronized Object getResponse() {
	return response;
    }

    public synchronized boolean isResponseSet() {
	return response != null;
    }

    /**
     * Hand the reply (a reader or a SystemException) to the waiting thread.
     */
    public synchronized void setResponse(Object response) {
	this.response = response;
	notifyAll();
    }

    /**
     * Wait until a reply is set, for at most waitingTime ms (0: no limit).
     */
    public synchronized void waitForResponse(long waitingTime) throws InterruptedException {
	if (response == null) {
	    wait(waitingTime < 0 ? 1 : waitingTime);
	}
    }

    /**
     * The SystemException set as the reply, or null.
     */
    public synchronized SystemException getResponseException() {
	return response instanceof SystemException ? (SystemException) response : null;
    }

    public boolean alreadyReceived() {
    	return received ; 
   	}
	    
	public void setReceived(boolean received) {
		this.received = received ; 
	}
}
