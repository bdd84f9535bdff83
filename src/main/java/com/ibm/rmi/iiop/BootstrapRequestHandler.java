/*
 * Answers bootstrap requests on the server side. It runs the receive-request interceptor point
 * when server interceptors are registered, consumes service contexts, then reads the operation
 * name. "get" takes one string key and returns one object reference; "list" returns a long count
 * followed by each key, both served by a BootstrapObjectImpl built from the supplied properties.
 * An unknown operation, and any exception inside the try block, becomes a system exception reply
 * rather than escaping dispatch. The other ServerSubcontract methods return fixed values or throw
 * NO_IMPLEMENT.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import org.omg.CORBA.CompletionStatus;

final class BootstrapRequestHandler implements ServerSubcontract {
    private static final String CLASS = BootstrapRequestHandler.class.getName();
    private ORB orb;
    private BootstrapObjectImpl servant;

    public BootstrapRequestHandler(ORB orb,
				   BootstrapServiceProperties props) {
	this.orb = orb;
	servant = new BootstrapObjectImpl(orb, props);
    }

    public ServerResponse dispatch(ServerRequest req) {
	if (Trc.enabled()) 
	    Trc.begin(Trc.FINEST, CLASS, "dispatch232");

	ServerResponse resp = null;

	com.ibm.CORBA.iiop.CDRInputStream in = null;
	com.ibm.CORBA.iiop.CDROutputStream out = null;

	// The request must be a ServerRequestReader, because the same object reads the arguments,
	// builds the reply and supplies interceptor information.
	ServerRequestReader requestReader = (ServerRequestReader)req;
	
	try {
	    // ------------------------------------------------------------
	    //                      Portable interceptors starting point
	    // ------------------------------------------------------------
	    InterceptorManager manager = (InterceptorManager)orb.getInterceptorManager();
	    // Interceptor work runs only when server interceptors are registered. The request's
	    // thread-current is installed before iterateReceiveRequest, and any exception raised there
	    // lands in the handlers below and becomes an exception reply.
	    if (manager.haveServerInterceptors()) {
		requestReader.throwInterceptorException();
		
		ServerRequestInfoImpl requestInfo = requestReader.getServerRequestInfo();
		manager.setThreadCurrent(requestInfo.getRequestCurrent());
		requestInfo.setTarget(null);
		manager.iterateReceiveRequest(requestInfo);		
	    }
	    // ------------------------------------------------------------
	    //                                 End of portable interceptors
	    // ------------------------------------------------------------
	    requestReader.consumeServiceContexts();

	    in = (com.ibm.CORBA.iiop.CDRInputStream) requestReader;
	    String op = requestReader.getOperationName();
	    
	    // The reply stream is created before the operation is checked; for an unknown operation,
	    // the BAD_OPERATION below is turned into an exception reply in its place.
	    resp = requestReader.createResponse(null);
	    out = (com.ibm.CORBA.iiop.CDROutputStream) resp;
	
	    if (op.equals("get")) {
		((EncoderInputStream)in).setMode((byte) 1);

		// The get request body is a single string key.
		String key = in.read_string();
		
		// An unknown key or a failed conversion gives null, which is written as a null reference.
		out.write_Object(servant.get(key));
	    } else if (op.equals("list")) {
		String[] keys = servant.list();

		// The list reply is a count followed by each key, so keys k1 and k2 encode as long 2,
		// string k1, string k2.
		out.write_long(keys.length);
		for(int i = 0; i < keys.length; ++i) {
		    out.write_string(keys[i]);
		}
	    } else {
		if (Trc.enabled()) 
		    Trc.info(Trc.FINEST, "BootstrapRequestHandler: \"" + 
							op + "\"" +
							" is an unsupported method name", 
							CLASS, "dispatch292");
		throw new org.omg.CORBA.BAD_OPERATION(
			    "Operation not \"get\" or \"list\"", 
					1229123997, 
					CompletionStatus.COMPLETED_NO);

	    }
	} catch (org.omg.CORBA.SystemException e) {
	    Trc.ffdc(e, CLASS, "dispatch302");
	    // System exceptions, including the BAD_OPERATION above, go back to the client as they are;
	    // other runtime exceptions are wrapped in UNKNOWN with their message.
	    resp = requestReader.createSystemExceptionResponse(e);
	} catch (java.lang.RuntimeException e) {
	    Trc.ffdc(e, CLASS, "dispatch310");
	    resp = requestReader.createSystemExceptionResponse(new org.omg.CORBA.UNKNOWN(e.getMessage(), 
			1229127327, CompletionStatus.COMPLETED_NO));
	} catch (java.lang.Throwable t) {
	    // ThreadDeath is rethrown so that stopping the thread is not turned into an UNKNOWN reply;
	    // any other error becomes UNKNOWN.
	    if (t instanceof ThreadDeath) throw (ThreadDeath)t;

	    Trc.warn(t.toString(), t, CLASS, "dispatch322");
	    resp = requestReader.createSystemExceptionResponse(new org.omg.CORBA.UNKNOWN(t.getMessage(), 
		1229127328, 
		CompletionStatus.COMPLETED_NO));
	}

	if (Trc.enabled()) 
	    Trc.complete(Trc.FINEST, CLASS, "dispatch332");

	return resp;
    }

    public IOR locate(ObjectKey ref) {
	// No location forwarding: locate always returns null.
	return null;
    }

    public void destroyObjref(java.lang.Object servant) {
	if (Trc.enabled()) 
	    Trc.begin1(Trc.FINEST, servant, CLASS, "destroyObjref352");
	// no-op 
    }

    /**
     * This method, createObjref, setOrb, setId and getClientSubcontractClass only trace and then
     * throw NO_IMPLEMENT.
     */
    public ObjectKey constructSystemKey(UserKey ukey) {
	if (Trc.enabled()) 
	    Trc.begin1(Trc.FINEST, ukey, CLASS, "constructSystemKey363");

	throw new org.omg.CORBA.NO_IMPLEMENT("constructSystemKey not implemented", 
                                             1229125945, 
                                             CompletionStatus.COMPLETED_NO);
    }

    public java.lang.Object createObjref(UserKey ukey, java.lang.Object servant, Profile profile) {
	if (Trc.enabled()) 
	    Trc.begin2(Trc.FINEST, ukey, servant, CLASS, "createObjref381");

	throw new org.omg.CORBA.NO_IMPLEMENT("createObjref not implemented", 
                                             1229125902, 
                                             CompletionStatus.COMPLETED_NO);
    }

    public boolean isServantSupported() {
	return true;
    }

    /**
     * Every key maps to the one servant created in the constructor.
     */
    public java.lang.Object getServant(ObjectKey servantKey) {
	if (Trc.enabled()) 
	    Trc.begin1(Trc.FINEST, servantKey, CLASS, "getServant403");
	return servant;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
	if (Trc.enabled()) 
	    Trc.begin1(Trc.FINEST, orb, CLASS, "setOrb415");
	throw new org.omg.CORBA.NO_IMPLEMENT("setOrb not implemented", 
                                             1229125907, 
                                             CompletionStatus.COMPLETED_NO);
    }

    public void setId(int id) {
	if (Trc.enabled()) 
	    Trc.begin1(Trc.FINEST, String.valueOf(id), CLASS, "setId430");
	throw new org.omg.CORBA.NO_IMPLEMENT("setId not implemented", 
                                             1229125908, 
                                             CompletionStatus.COMPLETED_NO);
    }

    public Class getClientSubcontractClass() {
	if (Trc.enabled()) 
	    Trc.begin(Trc.FINEST, CLASS, "getSubcontractClass445");
	throw new org.omg.CORBA.NO_IMPLEMENT("getSubcontractClass not implemented", 
                                             1229125909, 
                                             CompletionStatus.COMPLETED_NO);
    }
}
