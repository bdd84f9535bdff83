package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.Response;
import com.ibm.CORBA.iiop.ServiceContext;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * This Response is built from a Throwable rather than a reply message. Service contexts are held
 * in a map keyed by id.
 */
public class LocalResponse implements Response {
	
	// instance members

	private ORB orb;
	private Request request;
	private Map serviceCtx;
	private Exception exception;
	private IOR forwardIOR;

	// implementation

	public LocalResponse(ORB o, LocalRequest r, Throwable t) {
		
		orb = o;
		request = r;
		serviceCtx = new HashMap();
		setException(t);
		
	}
	/**
	 * If the exception is a ForwardRequest, the IOR is retrieved from it.
	 * @param t The exception to store.
	 */
	public void setException(Throwable t) {
		
		// A null Throwable means normal completion, with no exception and no forward.
		if (t != null) {
			if (t instanceof ForwardRequest) {
				// A forward is recorded only as an IOR. The exception stays null, so
				// isSystemException and isUserException are both false.
				forwardIOR = orb.objectToIOR(((ForwardRequest)t).forward);
			}
			else if (t instanceof org.omg.CORBA.SystemException || t instanceof org.omg.CORBA.UserException) {
				exception = (Exception) t;
			} else {
				// Any other Throwable is wrapped as UNKNOWN with minor 0 and COMPLETED_MAYBE,
				// because how far the call ran is unknown.
				exception = new UNKNOWN(t.getMessage(),0,CompletionStatus.COMPLETED_MAYBE);
			}
		}
	}
	/**
	 * Returns the current request id
	 * @return int
	 */
	public int getRequestId() {
		return request.getRequestId();
	}
	/**
	 * Returns the service context list.
	 * @return ServiceContext[]
	 */
	public ServiceContext[] getServiceContextList() {

		ServiceContext[] list = new ServiceContext[serviceCtx.size()];
		// The order follows HashMap iteration, not the order of insertion.
		return (ServiceContext[]) serviceCtx.values().toArray(list);
	}
	/**
	 * Retrieves a service context by id value, or null if not found
	 * @param id <code>int</code>
	 * @return ServiceContext
	 */
	public ServiceContext getServiceContext(int id) {
		return (ServiceContext) serviceCtx.get(new Integer(id));
	}
	/**
	 * Sets a service context, optionally replacing it if it already exists.
	 * @param ctx The servicecontext to set.
	 * @param force Whether to forcefully override the existing contexts
	 */
	public boolean setServiceContext(ServiceContext ctx, boolean force) {

		Integer id = new Integer(ctx.getId());
		// With force false, the first context stored for an id is kept. The return value tells
		// whether ctx was stored.
		boolean retval = force || !serviceCtx.containsKey(id);
		if (retval) {
			serviceCtx.put(id, ctx);
		}
		return retval;
	}
	public byte getGIOPMajor() {
		// The GIOP version is fixed at 1.2 for every local response.
		return 1;
	}
	public byte getGIOPMinor() {
		return 2;
	}
	/**
	 * Returns whether the exception was a system exception
	 * @return boolean
	 */
	public boolean isSystemException() {
		return exception instanceof org.omg.CORBA.SystemException;
	}
	/**
	 * Returns whether the exception was a user exception.
	 * @return boolean
	 */
	public boolean isUserException() {
		return exception instanceof org.omg.CORBA.UserException;
	}
	/**
	 * Returns whether the exception was a ForwardRequest.
	 * @return boolean
	 */
	public boolean isLocationForward() {
		return forwardIOR != null;
	}
	/**
	 * Returns the forwarding IOR, or null if it does not exist.
	 * @return IOR
	 */
	public IOR getForwardedIOR() {
		return forwardIOR;
	}
	/**
	 * Returns the System exception, or null if not a System Exception.
	 * @return SystemException
	 */
	public SystemException getSystemException() {
		// This returns null when there is no exception. Call it only when isSystemException holds,
		// since a user exception fails the cast.
		return (SystemException) exception;
	}
	
}
