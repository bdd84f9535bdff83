package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;

/**
 * The responsibility of this class is to intercept invocations to the
 * Initial Naming Service and re-route them to the True Naming Service.
 */
final class INSAgent implements ServerSubcontract {
	
	
	
	// -------------------------------------------------------------------------
	//                      ----- Class Identification -----
	// -------------------------------------------------------------------------
	
    /** Class name */
    private static final String CLASS = INSAgent.class.getName();
    
    
    
	// -------------------------------------------------------------------------
	//                          ----- Member data -----
	// -------------------------------------------------------------------------
	
	/** The ORB */
	private com.ibm.rmi.iiop.ORB orb;
	
	/** The key for the servant */
	@SuppressWarnings("unused")
	private String key;
	
	/** The object reference for the True Naming Service */
	private org.omg.CORBA.Object objref;
	
	/** The target INSObjectImpl servant */
	private INSObjectImpl servant;
	
	
	
	// -------------------------------------------------------------------------
	//                   ----- Constructors & Destructors -----
	// -------------------------------------------------------------------------
	
	/**
	 * Create a new INSAgent.
	 * 
	 * @param   orb The orb instance
	 * @param   key The object's key
	 * @param   objref The object reference for the True Naming Service
	 */
	public INSAgent( com.ibm.rmi.iiop.ORB orb, String key,  org.omg.CORBA.Object objref ) {
		// A single servant is created per agent, and getServant returns that same instance for
		// every key.
		this.orb        = orb;
		this.key        = key;
		this.objref     = objref;
		
		// Create the servant
		this.servant    = new INSObjectImpl();
	}
    
    
	// -------------------------------------------------------------------------
	//                          ----- Methods -----
	// -------------------------------------------------------------------------
    
	/**
	 * Dispatch a request.
	 * This method simply converts the target object reference into a Location
	 * Forward response. The re-targeted request will then be transparently
	 * resent to the target object.
	 * 
	 * @param   req   The request information
	 * @return  A ServerResponse representing the Location Forward response
	 */
	@Override
	public ServerResponse dispatch( ServerRequest req ) {
		
		if ( Trc.enabled() ) Trc.begin( Trc.FINEST, CLASS, "dispatch:127" );
		ServerResponse resp = null;
		// The cast sits outside the try, so a request that is not a ServerRequestReader fails out
		// of dispatch instead of becoming an exception response.
		ServerRequestReader request = (ServerRequestReader)req;
		
		// Every path through this block ends with a response: success is a location forward to
		// objref, and any failure is a system exception reply with COMPLETED_NO, so no servant is
		// ever invoked here.
		try {
			// Check for interceptors
			InterceptorManager iManager = (InterceptorManager)orb.getInterceptorManager();
			if ( iManager.haveServerInterceptors() ) {
				request.throwInterceptorException();
				
				ServerRequestInfoImpl ri = request.getServerRequestInfo();
				// The thread current is set before the receive_request interception points run, so
				// interceptors see this request's current. Nothing is invoked locally, so the
				// request info carries a null target.
				iManager.setThreadCurrent( ri.getRequestCurrent() );
				ri.setTarget( null );
				iManager.iterateReceiveRequest( ri );
			}
			
			// Consume the service contexts
			request.consumeServiceContexts();
			
			// create location forward response and return it
			resp = request.createLocationForward( orb.objectToIOR(objref) );
			
		} catch ( SystemException exc ) {
			// System exceptions go back to the client unchanged.
			Trc.ffdc( exc, CLASS, "dispatch:156" );
			resp = request.createSystemExceptionResponse( exc );
		} catch ( RuntimeException exc ) {
			Trc.ffdc( exc, CLASS, "dispatch:162" );
			// Any other runtime exception is wrapped in UNKNOWN. Its message may be null.
			resp = request.createSystemExceptionResponse(
				new UNKNOWN( exc.getMessage(), 1229127329, CompletionStatus.COMPLETED_NO ) );
		} catch ( Throwable exc ) {
			// ThreadDeath is rethrown so that stopping the thread is not turned into a reply.
			if ( exc instanceof ThreadDeath )
				throw (ThreadDeath)exc;
			// ffdc takes an Exception, so Errors other than ThreadDeath are logged as warnings
			// instead.
			if ( exc instanceof Exception )
				Trc.ffdc( (Exception)exc, CLASS, "dispatch:173" );
			else
				Trc.warn( exc.toString(), exc, CLASS, "dispatch:175" );
			resp = request.createSystemExceptionResponse(
				new UNKNOWN( exc.getMessage(), 1229127330, CompletionStatus.COMPLETED_NO ) );
		}
		
		if ( Trc.enabled() ) Trc.complete( Trc.FINEST, CLASS, "dispatch:184" );
		return resp;
	}
	
	
	/**
	 * Locate the object to be used as the target of a request.
	 * This method is used to return an object reference for the target
	 * of a LocateRequest GIOP message. We simply return the object
	 * reference for the real naming service.
	 * 
	 * @param   objectKey  The requested key
	 * @return  The IOR for this object
	 */
	@Override
	public IOR locate( ObjectKey objectKey ) {
		// The key is ignored. Every locate answers with the IOR of objref, converted again on each
		// call.
		return orb.objectToIOR(objref);
	}
	
	
	/**
	 * Destroy an object reference.
	 * 
	 * @param   objref  The object reference to be destroyed
	 */
	@Override
	public void destroyObjref( Object objref ) {
		if ( Trc.enabled() ) Trc.begin1( Trc.FINEST, objref, CLASS, "destroyObjref:205" );		
		// Nothing to do
	}
	
	
	/**
	 * Converts a user key, to an internal form, suitable for transmission in an IOR.
	 * Not implemented.
	 *  
	 * @param   userKey   The key to build the internal key from
	 * @return  never returns normally
	 */
	@Override
	public ObjectKey constructSystemKey( UserKey userKey ) {
		if ( Trc.enabled() ) Trc.begin1( Trc.FINEST, userKey, CLASS, "constructSystemKey:215" );
		// This throws after the trace begin, so no matching trace complete is written.
		throw new NO_IMPLEMENT(
			"constructSystemKey not implemented", 1229125945, CompletionStatus.COMPLETED_NO );
	}
	

	/**
	 * Construct a client side object reference.
	 * Not implemented.
	 * 
	 * @param  userKey  the user key for the object
	 * @param  delegate the client-side delegate
	 * @param  profile  the Profile for the object
	 * @return never returns normally
	 */
	@Override
	public Object createObjref( UserKey userKey, Object delegate, Profile profile ) {
		if ( Trc.enabled() ) Trc.begin2( Trc.FINEST, userKey, delegate, CLASS, "createObjref:233" );
		throw new NO_IMPLEMENT(
			"createObjref not implemented", 1229125902, CompletionStatus.COMPLETED_NO);
	}
	
	
	/**
	 * Predicate to query how the servant will be invoked.
	 *  
	 * @return always false
	 */
	@Override
	public boolean isServantSupported() {
		// Requests are handled through dispatch's location forward rather than by invoking a
		// servant.
		return false;
	}
	
	
	/**
	 * Fetch the servant.
	 * 
	 * @param   key  The object key
	 * @return  The servant for the object
	 */
	@Override
	public Object getServant( ObjectKey key ) {
		if ( Trc.enabled() ) Trc.begin1( Trc.FINEST, key, CLASS, "getServant:258" );
		// The key is ignored and the one servant is returned.
		return this.servant;
	}
	
	
	/**
	 * Set the ORB previously created.
	 * Not implemented.
	 * 
	 * @param   orb The ORB instance
	 */
	@Override
	public void setOrb( com.ibm.CORBA.iiop.ORB orb ) {
		if ( Trc.enabled() ) Trc.begin1( Trc.FINEST, orb, CLASS, "setOrb:270" );
		throw new NO_IMPLEMENT( "setOrb not implemented", 1229125907, CompletionStatus.COMPLETED_NO);
	}
	
	
	/**
	 * The subcontract id allocated to this Subcontract.
	 * Not implemented.
	 * 
	 * @param   id  the id allocated to this Subcontract
	 */
	@Override
	public void setId( int id ) {
		if ( Trc.enabled() ) Trc.begin1( Trc.FINEST, String.valueOf(id), CLASS, "setId:285" );
		throw new NO_IMPLEMENT( "setId not implemented", 1229125908, CompletionStatus.COMPLETED_NO);
	}
	
	
	/**
	 * Return the closest client-side subcontract class.
	 * Not implemented.
	 *  
     * @return  never returns normally
     */
    @Override
    public Class getClientSubcontractClass() {
    	if ( Trc.enabled() ) Trc.begin( Trc.FINEST, CLASS, "getSubcontractClass:300" );
    	throw new NO_IMPLEMENT(
    		"getSubcontractClass not implemented", 1229125909, CompletionStatus.COMPLETED_NO);
    }
}
