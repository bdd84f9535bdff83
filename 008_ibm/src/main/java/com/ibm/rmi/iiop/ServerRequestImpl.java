/*
 * Represents one incoming GIOP request on the server side: the object is itself the input stream
 * over the request message and builds the reply streams for it. Header data such as the request
 * id, operation, object key and service contexts comes from the wrapped RequestMessage.
 * consumeServiceContexts applies the client's codeset, codebase and ORB-version contexts to the
 * connection. runInterceptors runs the receive-context interceptors and keeps any failure until
 * throwInterceptorException. Replies are ServerResponseImpl objects for normal, user-exception,
 * system-exception, unknown-exception, location-forward and addressing-mode outcomes, some
 * carrying service contexts such as the servant IOR or marshalled exception details.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.classloader.TransientAllocation;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

public class ServerRequestImpl extends IIOPInputStream implements ServerRequest,
		TransientAllocation {

	/**
	 * Cached SendingContextRunTime reply context, reused only while ctxConnection is the
	 * connection it was built for.
	 */
	private ServiceContext[] firstContexts = null;
    
	/**
	 * Connection that firstContexts was built for; a request on a different connection forces a
	 * rebuild.
	 */
	private Connection ctxConnection = null;

	/**
	 * createReply builds this once and returns the same stream on every later call.
	 */
	OutputStream replyStream;
	/**
	 * createExceptionReply builds this once and returns the same stream on every later call.
	 */
	OutputStream exceptionReplyStream;

	/**
	 * Parsed request header used by every header accessor below; only the four-argument
	 * constructor assigns it here.
	 */
	protected RequestMessage request;

	protected ServerRequestImpl(Connection conn_, byte[] msg, RequestMessage request_, int headerSizeEstimate)
		throws IOException {

		super(conn_, msg, request_, headerSizeEstimate);
		request = request_;
	}

	protected ServerRequestImpl() throws IOException {
	}

	protected ServerRequestImpl(Connection conn_, byte[] msg,
			RequestMessage request_) throws IOException {
		super(conn_, msg, request_);
	}

	/**
	 * Builds the interceptor request info only when server interceptors are registered, then runs
	 * their receive-context step. Any Throwable is kept in interceptorException instead of
	 * propagating, so the caller chooses when to raise it.
	 */
	public void runInterceptors() {		
		InterceptorManager im = 
				((com.ibm.rmi.corba.ORB)orb).getInterceptorManager();

		if ( im.haveServerInterceptors() ) {
			interceptorInfo = 
				im.createServerInfo(this, 
									request,
									conn.getConnectionData(),
									false);
			
			// ask the interceptor manager to run the interceptor chain
			
			try {
				im.iterateReceiveContext(interceptorInfo);
			} catch ( Throwable ex ) { 
				// do nothing here it will be thrown later
				interceptorException = ex;
			}
		}
	}
	
	/**
	 * Throwable caught from the receive-context interceptors; null when they succeeded or did not
	 * run.
	 */
	private Throwable interceptorException = null;
	/**
	 * Rethrows the stored interceptor failure, if any; does nothing when there were no
	 * interceptors or they completed normally.
	 */
	public void throwInterceptorException() 
		throws Throwable{
		if ( interceptorException != null )
			throw interceptorException;
	}

	/* Implements ServerRequest Interface */
	public int getRequestId() {
		return request.getRequestId();
	}

	public boolean isOneWay() {
		// A request is one-way exactly when the client expects no response.
		return !request.isResponseExpected();
	}

	public ServiceContext[] getServiceContextList() {
		return request.getServiceContextList();
	}

	public ServiceContext getServiceContext(int contextId) {
		return request.getServiceContext(contextId);
	}

	public boolean setServiceContext(ServiceContext ctx, boolean replace) {
		// The cast requires ctx to be a com.ibm.rmi.ServiceContext; any other implementation
		// causes ClassCastException.
		return request.setServiceContext((com.ibm.rmi.ServiceContext)ctx, replace);
	}

	public String getOperationName() {
		return request.getOperation();
	}

	public byte[] getObjectKey() {
		return request.getObjectKey();
	}

	public byte[] getAdapterId() {
		return request.getAdapterId();
	}

	public byte getGIOPMajor() {
		return ((RequestMessage) request).getGIOPMajor();
	}

	public byte getGIOPMinor() {
		return ((RequestMessage) request).getGIOPMinor();
	}

	/**
	 * Each call makes a new response object; createReply is the method that caches one.
	 */
	public ServerResponse createResponse(ServiceContext[] ctxList) {
		return new ServerResponseImpl(this, ctxList);
	}

	/**
	 * Returns the context with id 6 holding this ORB's servant IOR, but only on the first reply
	 * for a connection; once the connection is marked, later calls return null. The array is
	 * cached and rebuilt only for a different connection. For example, the first reply on A builds
	 * it, a second reply on A gets null, and the first reply on B rebuilds it for B.
	 */
	private ServiceContext[] getServiceContextReplyList(Connection conn_) {
		ServiceContext[] replyCtxs = null;
		
		// Don't add ctx if it has been added already on this connection.
		if ( conn_.isPostInitialReplyContexts() == false) {
			// SendingContextRunTime (6) context carrying the servant IOR
			if ( firstContexts == null || ctxConnection != conn_ ) {
				firstContexts = new ServiceContext[1];
				
				com.ibm.CORBA.iiop.CDROutputStream out = ((ORB)orb).newOutputStream();
				// Writes the byte-order marker first so the context data is a CDR encapsulation
				// the reader can decode with consumeEndian.
				out.putEndian();
				((ORB)orb).getServantIOR((GIOPConnection)conn_).write(out);
				firstContexts[0] = ( com.ibm.CORBA.iiop.ORB.createServiceContext
					(6, out.toByteArray()) );
				// Releases the stream buffer once the encapsulation bytes have been obtained.
				out.releaseBuffer();
				ctxConnection = conn_;
			}
			
			// Set the state in the Connection
			conn_.setPostInitialReplyContexts();
			
			replyCtxs = firstContexts;
		}
		
		return replyCtxs;
	}

	/**
	 * Returns the normal reply stream, creating it on the first call with the servant IOR context
	 * when this is the connection's first reply.
	 */
	public OutputStream createReply() {
		if ( replyStream == null ) {
			Connection conn = getConnection();
			
			ServiceContext[] replyCtxs = getServiceContextReplyList(conn);
		    
		    replyStream = (OutputStream)createResponse(replyCtxs);
		}
		
		return replyStream;
	}
	
	public OutputStream createExceptionReply() {
		if ( exceptionReplyStream == null ) {
			// A user-exception reply made here carries no service contexts.
			exceptionReplyStream = (OutputStream)createUserExceptionResponse(null);
		}
		
		return exceptionReplyStream;
	}

	public ServerResponse createUserExceptionResponse(ServiceContext[] ctxList) {
		return new ServerResponseImpl(this, ctxList, true);
	}

	// The UnknownException maintains the "original" reference 
	// to the unchecked Throwable thrown by the application
	public ServerResponse createUnknownExceptionResponse(UnknownException ex_) {
	    
		// Builds an UNKNOWN system exception reply marked COMPLETED_MAYBE. It attaches two
		// contexts: the application's original Throwable marshalled as a value under id 9, and the
		// exception detail text under id 14.
		UNKNOWN unknown = 
			new UNKNOWN("createUnknownExceptionResponse()", 0x4942FE86, 
						CompletionStatus.COMPLETED_MAYBE);
		ServiceContext[] serviceCtxList = null;
        
        try {
            // Uses the request's GIOP version for encoding the value.
            CDROutputStream out = new CDROutputStream(orb, getGIOPMajor(), getGIOPMinor());
            out.putEndian();
            out.write_value( ex_.originalEx );
            byte[] marshalledException = out.toByteArray();
            out.releaseBuffer();
            
            serviceCtxList = new ServiceContext[2];
            
            // ctx data as CDR encapsulation
            serviceCtxList[0] = ( com.ibm.CORBA.iiop.ORB.createServiceContext
				(9, marshalledException) );
            serviceCtxList[1] = createExceptionDetailMessage(ex_.originalEx);
        }
        catch ( ThreadDeath td ) {
            throw td;
        } 
        catch ( Throwable t ) {
            if ( t instanceof Exception ) 
                ORBRas.orbTrcLogger.exception( 0x1008L, this, "createUnknownExceptionResponse:259",(Exception) t );
            else
                ORBRas.orbTrcLogger.trace( 0x1008L, this, "createUnknownExceptionResponse:264", t.toString(), t );         
        }
        
		ServerResponseImpl sri = new ServerResponseImpl(this, serviceCtxList, unknown);
		
		// Writes the UNKNOWN exception body into the response, which is returned ready to send.
		Utility.writeSystemException(unknown, sri);
		return sri;
	}

	/**
	 * Copies the caller's contexts into a new array one slot longer and puts the exception-detail
	 * context last. For example, two input contexts give a three-entry array with the detail at
	 * index 2, and a null list gives just the detail context.
	 */
	public ServerResponse createSystemExceptionResponse(
			SystemException ex,
			ServiceContext[] ctxList) {

		int msgSize;
		ServiceContext[] serviceCtxList;

		if (ctxList == null)
			msgSize = 0;
		else
			msgSize = ctxList.length;

		// Adds one extra service context for the exception details.
		// We need to copy the array because the one passed to us is an input parameter
		serviceCtxList = new ServiceContext[msgSize + 1];

		for (int i = 0; i < msgSize; i++)
			serviceCtxList[i] = ctxList[i];

		// add the extra ctx at the last entry
		serviceCtxList[msgSize] =
			createExceptionDetailMessage(ex);

		ServerResponseImpl sri =
			new ServerResponseImpl(this, serviceCtxList, ex);
		Utility.writeSystemException(ex, sri);
		return sri;

	}

	/**
	 * Encodes the exception text as a CDR encapsulation holding one wide string and wraps it as
	 * service context 14. With short exception details configured, the string is only toString();
	 * otherwise it is the full stack trace framed by lines naming the server id, host and listener
	 * port.
	 */
	private ServiceContext createExceptionDetailMessage(Throwable throwable) {
    	CDROutputStream out = new CDROutputStream(orb,
    			getGIOPMajor(),
    			getGIOPMinor());
    	out.putEndian();
    	
    	// use short trace if set
		if(((ORB)orb).isShortExceptionDetails()){
			
			out.write_wstring(throwable.toString());
			
		} else {
			Profile srvrProfile = ((com.ibm.CORBA.iiop.ORB)orb).getTransportProfile();
			int port = ((com.ibm.CORBA.iiop.ORB)orb).getListenerPort();
			String host = srvrProfile.getHost();
			int poaid = ((com.ibm.CORBA.iiop.ORB)orb).getTransientServerId();
	
			// The stack trace is printed into an in-memory buffer so it can be sent as a single
			// wstring.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			PrintStream traceStream = new PrintStream(bos);
			traceStream.println("\n\n" + "Trace from server: " + poaid
					+ " at host " + host + " on port " + port + " >>");
			throwable.printStackTrace(traceStream);
			traceStream.println("<<  END server: " + poaid + " at host " + host
					+ " on port " + port + "\n");
	    	out.write_wstring(bos.toString());
		}
    	byte[] marshalledException = out.toByteArray();
    	out.releaseBuffer();

    	return( com.ibm.CORBA.iiop.ORB.createServiceContext
				(14, marshalledException) );

    }

	/**
	 * Builds a reply with status 3 pointing the client at the given IOR, using this request's id
	 * and GIOP version.
	 */
	public ServerResponse createLocationForward(IOR ior, ServiceContext[] ctxList) {
	    
	    // reply status 3: LOCATION_FORWARD
	    ReplyMessage replyMsg = new ReplyMessage((com.ibm.rmi.ServiceContext[]) ctxList, 
	                                             getRequestId(), 
	                                             3,
	                                             getGIOPMajor(),
	                                             getGIOPMinor() );
	
		return new ServerResponseImpl(this, replyMsg, ior);
	}
	
	/**
	 * Same as createLocationForward but with status 5, carrying the addressing mode the client
	 * should use.
	 */
	public ServerResponse createNeedsAddressingMode(short addrMode,
			ServiceContext[] ctxList) {

		// reply status 5: NEEDS_ADDRESSING_MODE
		ReplyMessage replyMsg = new ReplyMessage((com.ibm.rmi.ServiceContext[]) ctxList, 
                                                 getRequestId(), 
                                                 5,
                                                 getGIOPMajor(),
                                                 getGIOPMinor() );

		return new ServerResponseImpl(this, replyMsg, addrMode);
	}
	
	/**
	 * Set by runInterceptors only when server interceptors exist; otherwise it stays null.
	 */
	protected ServerRequestInfoImpl interceptorInfo;
	
	public ServerRequestInfoImpl getServerRequestInfo() {
		return interceptorInfo;
	} 
	
	private ServerDelegate sd;
	
	public void setServerDelegate(ServerDelegate sd_) {
		sd = sd_;
	}
	
	public ServerDelegate getServerDelegate() { 
		return sd;
	}
	
	/**
	 * Only ever changes from false to true.
	 */
	private boolean responseDone = false;
	public boolean isResponseDone() {
		return responseDone;
	}
	public void setResponseDone() {
		responseDone = true;
	}
	
	// Hold onto the first server response so it can be cancelled if need be
	private ServerResponseImpl firstResponse = null;
	/**
	 * The first call records currentResponse. Every later call cancels that recorded first
	 * response, and the later response is never recorded.
	 */
	public void cancelFirstResponse(ServerResponseImpl currentResponse) {
		if ( firstResponse == null )
			firstResponse = currentResponse;
		else // cancel the first one & forget about cancelling the 2nd
			firstResponse.cancelReply();
	}
	
	/**
	 * Opaque value stored and returned unchanged; this class never reads it.
	 */
	private Object cookie;
	public Object getCookie() {
		return cookie;
	}
	public void setCookie(Object cookieFromServer) {
		cookie = cookieFromServer;
	}
	
	/**
	 * Processes the incoming service contexts: validates the codeset info
	 * against the CodeSetComponentInfo plug in and records it on the
	 * connection, stores the sending context runtime codebase, and records
	 * the partner ORB version.
	 */
	public final void consumeServiceContexts() {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry( 0x1004L, this, "consumeServiceContexts:396"); 
		
		ORB orb_ = (ORB) this.orb;
		IIOPInputStream in = this;
		
		ServiceContext[] serviceCtxList = getServiceContextList();
		
		// Only ids 1, 6 and the ORB version id are handled; any other context is skipped.
		for(int i = 0; i < serviceCtxList.length; i++) {
			switch (serviceCtxList[i].getId()) {
				case 1: { // CodeSetContextID
					byte[] scdata = serviceCtxList[i].getContextData();
					com.ibm.CORBA.iiop.CDRInputStream scis = orb_.newInputStream(scdata, scdata.length);
					// Each context payload is its own CDR encapsulation, so its byte order is read
					// before any data.
					scis.consumeEndian();
					CodeSetComponentInfo.CodeSetContext csc = new CodeSetComponentInfo.CodeSetContext();
					csc.read(scis);
					
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace( 0x2010L, this, "consumeServiceContexts:415", "CODE_SETS"
							, "char_data=0x"  + Integer.toHexString(csc.char_data)
							, "wchar_data=0x" + Integer.toHexString(csc.wchar_data) );
					}
					
					// A codeset pair rejected by the ORB's CodeSetComponentInfo fails the request
					// with DATA_CONVERSION before anything is recorded on the connection.
					if ( ! ((CodeSetComponentInfo)orb_.getCodeSetComponentInfo()).validate(csc) ) {
						String message = "CodeSetComponent appears to be invalid.";
						throw new DATA_CONVERSION(message,
								0x4942F388,
								CompletionStatus.COMPLETED_NO);
					}
	                
	                // If the connection cannot be obtained as a CDRConnection, the error is logged
	                // and the codesets are not recorded; ThreadDeath is rethrown.
	                CDRConnection cdrConn = null;
	                try {
	                    cdrConn = (CDRConnection) in.getConnection();
	                } catch ( Throwable t ) { 
	                	ORBRas.orbTrcLogger.trace( 0x1008L, this, "consumeServiceContexts:436","Caught Throwable ", t); 
	                	if ( t instanceof ThreadDeath )
	                        throw (ThreadDeath) t;
	                } 
					
					if (cdrConn != null) {
						// Zero means not yet set. A repeat of the stored pair is accepted, but a
						// different value against a non-zero stored one raises MARSHAL. For
						// example, stored char set 0 accepts anything, while stored X accepts only
						// X.
						int incomingCharCodeSet = cdrConn.getCharCodeSet();
						int incomingWcharCodeSet = cdrConn.getWCharCodeSet();

						// Only allow a "set" once on a connection
						if ( (incomingCharCodeSet != 0 && incomingCharCodeSet != csc.char_data) ||
							 (incomingWcharCodeSet != 0 && incomingWcharCodeSet != csc.wchar_data) )
							throw new MARSHAL("Codeset has already been set.", 
											  0x4942F8E3, 
											  CompletionStatus.COMPLETED_NO);
						
						// Records the pair on the connection, so later requests on it are checked
						// against it.
						cdrConn.setCodeSets(csc.char_data, csc.wchar_data);
					}
					break;
				}

				case 6: { // SendingContextRunTimeID
					byte[] runtimeData = serviceCtxList[i].getContextData();
					com.ibm.CORBA.iiop.CDRInputStream vis = orb_.newInputStream(runtimeData, runtimeData.length);
					vis.consumeEndian();
					// The payload is the client's IOR, stored as the connection's codebase
					// reference.
					com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb_);
					ior.read(vis);
					
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace( 0x2010L, this, "consumeServiceContexts:471", "SENDING_CONTEXT_RUNTIME"
							 ); 
					
	                // Failures are logged and ignored except ThreadDeath, so a connection problem
	                // here does not fail the request.
	                try {
	                    ((CDRConnection) in.getConnection()).setCodeBaseRef(ior);
	                } catch ( Throwable t ) { 
	                	ORBRas.orbTrcLogger.trace( 0x1008L, this, "consumeServiceContexts:485","Caught Throwable ", t); 
	                	if ( t instanceof ThreadDeath )
	                        throw (ThreadDeath) t;
	                } 
				}
				break;	
				
				case 1229081874: { // IBMORBVersionID
					byte[] runtimeData = serviceCtxList[i].getContextData();
					com.ibm.CORBA.iiop.CDRInputStream vis = orb_.newInputStream(runtimeData, runtimeData.length);
					vis.consumeEndian();
					
					// Payload layout: an unsigned short stored as the partner's extended value,
					// then a ulong version.
					short extended = vis.read_ushort();
					
					long version = vis.read_ulong();
					// The high 16 bits give the major version and the low 16 the minor, e.g.
					// 0x00050003 gives major 5, minor 3.
					short major = (short)((version & 0xffff0000) >>> 16);
					short minor = (short) (version & 0x0000ffff);
					
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace( 0x2010L, this, "consumeServiceContexts:508", "IBM_ORB_VERSION"
							, major + "(0x" + Integer.toHexString(major)
						    + "):" + minor); 
					
	                try {             
	                    PartnerVersion cdrConn = (PartnerVersion) in.getConnection();                            
	                    // A version of zero is recorded as 11.0 rather than 0.0.
	                    if (version == 0)
	                        cdrConn.setPartnerVersion((short)11, (short)0);
	                    else {
	                        cdrConn.setPartnerVersion(major, minor);
	                    }
	                    cdrConn.setPartnerExtended(extended);
	                } catch ( Throwable t ) {
	                	ORBRas.orbTrcLogger.trace( 0x1008L, this, "consumeServiceContexts:526","Caught Throwable ", t); 
	                    if ( t instanceof ThreadDeath )
	                        throw (ThreadDeath) t;
	                }
					break;
				}
				
				default:
					break;
					
			} // end switch
		} // end for
		
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit( 0x1004L, this, "consumeServiceContexts:540"); 
		
	} // end consumeServiceContexts

}
