package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.Response;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.corba.RequestImpl;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ParameterMode;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.RequestInfo;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * Abstract base class for implementing the RequestInfo interface for portable interceptors.
 */
public abstract class RequestInfoImpl extends LocalObjectImpl implements RequestInfo {

	/**
	 * These fields are filled by the setters below before interceptors read them. Reads of unset
	 * data throw NO_RESOURCES.
	 */
	protected int state;
	protected int requestId = 0;
	protected Request request = null;
	protected Response response = null;
	protected Exception exception = null;
	protected short replyStatus = 0;
	protected Any[] slotTable = null; // allocated via setRequestCurrent
	protected Object target = null; // a CORBA object on the client side, a servant or object on the server side
	protected RequestMessage header = null;
	protected NVList arguments = null;
	protected ExceptionList exceptions = null;
	protected ContextList contexts = null;
	protected Context context = null;
	protected Any result = null;
	protected org.omg.CORBA.Request diiRequest = null;
	protected Object connData = null;
	protected boolean isLocal = false;
	
	// cached
	protected Parameter[] piArguments = null;
	/**
	 * These are built on first read and reused. On failure they are reset to null, so a later call
	 * retries.
	 */
	protected TypeCode[] piExceptions = null;
	protected String[] piContexts = null;
	protected String[] piOpContext = null;
	protected org.omg.CORBA.Object forwardRef = null;

	// implementation
	
	public RequestInfoImpl(ORB orb,Request req, RequestMessage msg, Object tar, Object cx, boolean loc) {
		
		super(orb);
		request = req;
		header = msg;
		target = tar;
		connData = cx;
		isLocal = loc;
		// Ids come from one static counter shared by all instances, so the first id is 1.
		requestId = getNextRequestId();
	}
	
	public int request_id() {
		return requestId;
	}
	public String operation() {
		return request.getOperationName();
	}
	public Parameter[] arguments() {
			
		if (arguments == null) {
			// arguments is only set by setParameters. Before that, the operation is reported as
			// unavailable.
			throw new NO_RESOURCES("pi arguments invalid operation",0x4f4d0001,CompletionStatus.COMPLETED_NO);
		}

		// parameters is a cached field
		if (piArguments == null) {
					
			try {
				piArguments = new Parameter[arguments.count()];
				for (int i = 0;i<piArguments.length;i++) {
					NamedValue val = arguments.item(i);
					Parameter param = new Parameter();
					param.argument = val.value();
					// Flags outside IN, OUT and INOUT leave param.mode at its default.
					switch (val.flags()) {
						case ARG_IN.value:
							param.mode = ParameterMode.PARAM_IN;
							break;
						case ARG_OUT.value:
							param.mode = ParameterMode.PARAM_OUT;
							break;
						case ARG_INOUT.value:
							param.mode = ParameterMode.PARAM_INOUT;
							break;
					}
					piArguments[i] = param;
				}
			}
			catch (Exception e) {
					
				// error
				piArguments = null;
				ORBRas.orbTrcLogger.exception(4104L, this, "arguments:187", e);
				// System exceptions pass through unchanged. Anything else becomes UNKNOWN with
				// COMPLETED_MAYBE.
				if (e instanceof org.omg.CORBA.SystemException) {
					throw (SystemException)e;
				}
				else {
					throw new UNKNOWN("pi arguments failure",0x4942fe92,CompletionStatus.COMPLETED_MAYBE);
				}
			}
		}
		return piArguments;
	}
	public TypeCode[] exceptions() {

		if (exceptions == null) {
			throw new NO_RESOURCES("pi exceptions invalid operation",0x4f4d0001,CompletionStatus.COMPLETED_NO);
		}
		if (piExceptions == null) {
			try {
				piExceptions = new TypeCode[exceptions.count()];
				for (int i = 0;i<piExceptions.length;i++) {
					piExceptions[i] = exceptions.item(i);
				}
			}
			catch (Exception e) {
				// error
				piExceptions = null;
				ORBRas.orbTrcLogger.exception(4104L, this, "exceptions:212", e);
				if (e instanceof org.omg.CORBA.SystemException) {
					throw (SystemException)e;
				}
				else {
					throw new UNKNOWN("pi exceptions failure ",0x4942fe93,CompletionStatus.COMPLETED_MAYBE);
				}
			}
		}
		return piExceptions;
	}
	
	public String[] contexts() {

		if (contexts == null) {
			throw new NO_RESOURCES("pi contexts invalid operation",0x4f4d0001,CompletionStatus.COMPLETED_NO);
		}
		if (piContexts == null) {
			try {
				piContexts = new String[contexts.count()];
				for (int i = 0;i<piContexts.length;i++) {
					piContexts[i] = contexts.item(i);
				}
			}
			catch (Exception e) {
			
			// error
			piContexts = null;
			ORBRas.orbTrcLogger.exception(4104L, this, "contexts:237", e);
			if (e instanceof org.omg.CORBA.SystemException) {
				throw (SystemException)e;
			}
			else {
				throw new UNKNOWN("pi contexts failure",0x4942fe94,CompletionStatus.COMPLETED_MAYBE);
			}
			}
		}
		return piContexts;
	}
	
	public String[] operation_context() {
			
		if (context == null) {
				throw new NO_RESOURCES("pi operation_context invalid operation",0x4f4d0001,CompletionStatus.COMPLETED_NO);
		}
		if (piOpContext == null) {
			NVList list = null;
			try {
				// get all values as name/value pairs
				list = context.get_values(null, 0, "*");
				// Names and values are flattened in pairs: the name at an even index, its string
				// value at the next index. Two properties give [n0, v0, n1, v1], length 4. A
				// non-string value makes extract_string throw BAD_OPERATION, which is rethrown as
				// a system exception.
				piOpContext = new String[list.count()*2];
				for (int i = 0;i<piOpContext.length;i += 2) {
					piOpContext[i] = list.item(i/2).name();
					piOpContext[i+1] = list.item(i/2).value().extract_string();
				}
			}
			catch (Exception e) {
				
				// error
				piOpContext = null;
				ORBRas.orbTrcLogger.exception(4104L, this, "operation_context:265", e);
				if (e instanceof org.omg.CORBA.SystemException) {
					throw (SystemException)e;
				}
				else {
					throw new UNKNOWN("pi operation_context failure",0x4942fe95,CompletionStatus.COMPLETED_MAYBE);
				}
			}
		}
		return piOpContext;
	}
	
	public Any result() {
		
		if (result == null) {
			throw new NO_RESOURCES("pi result invalid operation",0x4f4d0001,CompletionStatus.COMPLETED_NO);
		}
		return result;
	}
	public boolean response_expected() {
		return !request.isOneWay();
	}
	public short sync_scope() {
		return 0;
	}
	public short reply_status() {
		return replyStatus;
	}
	public org.omg.CORBA.Object forward_reference() {
		
		// This is only valid once the reply status is LOCATION_FORWARD.
		if (replyStatus != LOCATION_FORWARD.value) {
			throw new BAD_INV_ORDER("pi forward_reference invalid",0x4f4e000e,CompletionStatus.COMPLETED_NO);
		}
		// A reference set by setLocationForward takes precedence. Otherwise it is derived once
		// from the response's forwarded IOR and cached.
		if (forwardRef == null && response != null) {
			IOR ior = response.getForwardedIOR();
			if (ior != null) {
				forwardRef = orb.IORToObject(ior);
			}
		}
		return forwardRef;
	}
	public ServiceContext get_request_service_context(int id) {
		
		com.ibm.CORBA.iiop.ServiceContext ctx = request.getServiceContext(id);
		if (ctx == null) {
			throw new BAD_PARAM("pi get_request_service_context - invalid_service_context",
					0x4f4d001a,CompletionStatus.COMPLETED_MAYBE);
		}
		// The context is copied into the OMG IOP type. An id that is not present raises BAD_PARAM
		// instead of returning null.
		return new ServiceContext(ctx.getId(),ctx.getContextData());
	}

	public ServiceContext get_reply_service_context(int id) {
	

		com.ibm.CORBA.iiop.ServiceContext ctx = null;
		// With no response yet, this gives the same BAD_PARAM as a missing id.
		if (response != null) {
			ctx = response.getServiceContext(id);
		}
		
		if (ctx == null) {
			throw new BAD_PARAM("pi get_reply_service_context - invalid_service_context",
					0x4f4d001a,CompletionStatus.COMPLETED_MAYBE);
		}
		return new ServiceContext(ctx.getId(),ctx.getContextData());
	}
	public Any get_slot(int id) throws InvalidSlot {

		// setRequestCurrent must have supplied a table first. The bounds come from that table's
		// length.
		if (id < 0 || id >= slotTable.length) {
			throw new InvalidSlot();
		}
		
		// create an Any of type null on first access to the slot
		Any current = slotTable[id];
		if (current == null) {
			current = orb.create_any();		
			current.type(orb.get_primitive_tc(TCKind.tk_null));
			slotTable[id] = current;
		}
		return current;
	}
	// implemented methods
	
	/**
	 * Sets the target for the client request
	 * @param target The object target.
	 */
	public void setTarget(Object target) {
		this.target = target;
	}
	/**
	 * Sets the current state
	 * @param state The current state to set.
	 */
	public void setState(int state) {
		this.state = state;
	}
	/**
	 * Sets the slot table.
	 * @param current<code>Any[]</code> The slot table to use
	 */
	public void setRequestCurrent(Any[] current) {
		slotTable = current;
	}
	/**
	 * Returns the slot table.
	 * @return <code>Any[]</code> the slot table to use
	 */
	public Any[] getRequestCurrent() {
		return slotTable;
	}
	/**
	 * Sets the parameters using a DII request.
	 * @param diiRequest The DII request used to set the parameters.
	 */
	public void setParameters(org.omg.CORBA.Request diiRequest) {
		
		this.diiRequest = diiRequest;
		arguments = diiRequest.arguments();
		exceptions = diiRequest.exceptions();
		contexts = diiRequest.contexts();
		context = diiRequest.ctx();
		// The result is only taken when the DII request has one. Otherwise any earlier result is
		// kept.
		if (diiRequest.result() != null) {
			result = diiRequest.result().value();
		}		
	}
	/**
	 * Sets the parameters directly if not using a DII request
	 * @param args The argument list
	 * @param ctx<code>Context</code>
	 */
	public void setParameters(NVList args, Context ctx) {
		// This path leaves exceptions and contexts null, so exceptions() and contexts() throw
		// NO_RESOURCES.
		arguments = args;
		context = ctx;
	}
	/**
	 * Sets the result directly.  Not required for DII calls.
	 * @param result <code>Any</code>
	 */
	public void setResult(Any result) {
		this.result = result;
	}
	/**
	 * Sets the response and unmarshals parameters if necessary.
	 * @param response<code>Response</code>
	 */
	public void setReply(Response response) {
			
		this.response = response;
		// The status is reset to SUCCESSFUL, so setException or setLocationForward must be called
		// after setReply, not before. Unmarshalling below runs only for a normal DII reply, and
		// needs the response to be an InputStream and the request a RequestImpl.
		replyStatus = SUCCESSFUL.value;
		
		// Unmarshal parameters and update the DII Request
		if (diiRequest != null && response != null &&
			!response.isSystemException() &&
			!response.isUserException() &&
			!response.isLocationForward()) {
			
			// any DII unmarshalling errors, they will throw
			((RequestImpl)diiRequest).unmarshalParams((InputStream)response,this);
		}	
	}
	/**
	 * Sets the exception based on whether it is a system exception or user exception.  Any other type
	 * of exception will be converted to an UNKNOWN System exception.
	 * @param exception <code>Throwable</code>
	 */
	public void setException(Throwable exception) {
		
		if (exception instanceof SystemException) {
			replyStatus = SYSTEM_EXCEPTION.value;
			this.exception = (Exception) exception;
		}
		else if (exception instanceof UserException) {
			replyStatus = USER_EXCEPTION.value;
			this.exception = (Exception) exception;
		} else {
			// A null or non-CORBA Throwable is discarded and reported as a system exception of
			// type UNKNOWN.
			replyStatus = SYSTEM_EXCEPTION.value;
			this.exception = new UNKNOWN("pi setException unknown",0x4942fe90,CompletionStatus.COMPLETED_MAYBE);
		}
	}
	/**
	 * Sets the object reference used for a location forward.
	 * @param object<code>org.omg.CORBA.Object</code>
	 */
	public void setLocationForward(org.omg.CORBA.Object object) {
		
		replyStatus = LOCATION_FORWARD.value;
		// This also takes precedence over any forward carried by the response.
		forwardRef = object;
	}
	/**
	 * This is synchronized so concurrent constructors get distinct ids. The int wraps to negative
	 * after Integer.MAX_VALUE.
	 */
	private static synchronized int getNextRequestId () {
		return ++nextRequestId;
	}
	private static int nextRequestId = 0;
	private int lastInterceptorIndex = 0;
	public void setLastIndex(int index) {
		lastInterceptorIndex = index;
	}
	public int getLastIndex() {
		return lastInterceptorIndex;
	}
	public boolean notLocal() { return !isLocal; }
}
