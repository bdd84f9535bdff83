/*
 * Gives server-side portable interceptors their view of one incoming request. It wraps the
 * superclass accessors in entry and exit tracing, and guards many of them with checks on the
 * inherited state field, throwing BAD_INV_ORDER when called in a state they do not accept. Reply
 * service contexts added before a response exists are held in a map and written into the response
 * when setReply runs. The exception being sent is encoded once as an Any and cached until
 * setException supplies a new one. The extended accessors expose the target, header, connection
 * data, locality flag and fresh copies of request and reply service contexts.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.Response;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.util.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;

public class ServerRequestInfoImpl
    extends RequestInfoImpl
    implements ServerRequestInfo, ExtendedServerRequestInfo {

    /** The exception being sent, cached as an Any by sending_exception */
    private Any sentException = null;

    /** A map of the reply service contexts to send back within the response*/
    private Map replyCtx = null;

    public ServerRequestInfoImpl(ORB orb, Request request, 
				 RequestMessage header, 
				 Object connData, boolean isLocal) {
        // Forwards every argument to the superclass, with null in the fourth position; this class
        // adds only the two fields above, both starting at null.
        super(orb, request, header, null, connData, isLocal);
	
    }
 
    public int request_id() {

        // Every method here runs its tracing only when ORBRas.isTrcLogging is set; the string
        // labels are fixed trace tags and have no effect on the value returned.
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "request_id:115");
        }

	// request_id, operation, response_expected, sync_scope and get_slot add no state check of
	// their own and just return the superclass value between the two traces.
	int result = super.request_id();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "request_id:122",
                              String.valueOf(result));
        }

        return result;
    }
    
    public String operation() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "operation:131");
        }

        String result = super.operation();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "operation:138",
                              result);
        }

        return result;
    }
    
    public boolean response_expected() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "response_expected:147");
        }

        boolean result = super.response_expected();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "response_expected:154",
                              String.valueOf(result));
        }

        return result;
    }
    
    public short sync_scope() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "sync_scope:163");
        }

        short result = super.sync_scope();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "sync_scope:170",
                              String.valueOf(result));
        }

        return result;
    }

    public Any get_slot(int id) throws InvalidSlot {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "get_slot:179",
                              String.valueOf(id));
        }

        // Unlike set_slot below, which checks the index itself, the range check for reading is
        // left to the superclass, which declares InvalidSlot.
        Any result = super.get_slot(id);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "get_slot:186",
                              result);
        }

        return result;
    }
    
    public org.omg.IOP.ServiceContext get_request_service_context(int id) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "get_request_service_context:195",
                              Integer.toHexString(id));
        }

	// No state check guards this call, and only the requested id, in hex, reaches the trace.
	ServiceContext result = super.get_request_service_context(id);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "get_request_service_context:202");
        }

        return result;
    }

    public Parameter[] arguments() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "arguments:217");
        }

	// Allowed only while state is 9 or 10; a call in state 8 or 11 gets BAD_INV_ORDER with
	// COMPLETED_NO before the superclass is asked.
	if (!(state == 10 ||
	      state == 9)) {
	    throw new BAD_INV_ORDER("pi arguments invalid",
				    1330446350, CompletionStatus.COMPLETED_NO);
	}

	Parameter result[] = super.arguments();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "arguments:228");
        }

        return result;
    }

    public org.omg.CORBA.TypeCode[] exceptions() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "exceptions:237");
        }

	// Unlike arguments, this refuses only state 8; every other state, including 11 and 12, falls
	// through to the superclass.
	if (state == 8) {
	    throw new BAD_INV_ORDER("pi exceptions invalid",
				    1330446350, CompletionStatus.COMPLETED_NO);
	}

	TypeCode result[] = super.exceptions();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "exceptions:247");
        }

        return result;
    }

    public String[] contexts() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "contexts:256");
        }

	// Same rule as exceptions: only state 8 is refused.
	if (state == 8) {
	    throw new BAD_INV_ORDER("pi contexts invalid",
				    1330446350, CompletionStatus.COMPLETED_NO);
	}

	String result[] = super.contexts();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "contexts:266");
        }

        return result;
    }

    public String[] operation_context() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "operation_context:275");
        }

	// Same window as arguments: states 9 and 10 only.
	if (!(state == 10 ||
	      state == 9)) {
            throw new BAD_INV_ORDER("pi operation_context invalid",
                                    1330446350, CompletionStatus.COMPLETED_NO);
        }

	String result[] = super.operation_context();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "operation_context:286");
        }

        return result;
    }

    public Any result() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "result:295");
        }

	// The narrowest window among these accessors: only state 10 reaches the superclass, so even
	// state 9, which arguments accepts, throws here.
	if (state != 10 ) {
            throw new BAD_INV_ORDER("pi result invalid",
                                    1330446350, CompletionStatus.COMPLETED_NO);
        }

	Any result = super.result();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "result:305",
                              result);
        }

        return result;
    }

    public short reply_status() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "reply_status:314");
        }

	// Refused in states 8 and 9; states 10, 11, 12 and any other value reach the superclass.
	if (state == 8 ||
	    state == 9) {
            throw new BAD_INV_ORDER("pi reply_status invalid",
                                    1330446350, CompletionStatus.COMPLETED_NO);
        }

	short result = super.reply_status();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "reply_status:325",
                              String.valueOf(result));
        }

        return result;
    }

    public org.omg.CORBA.Object forward_reference() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "forward_reference:334");
        }

	// Only state 12 is accepted, and the returned reference is written to the exit trace.
	if (state != 12) {
            throw new BAD_INV_ORDER("pi forward_reference invalid",
                                    1330446350, CompletionStatus.COMPLETED_NO);
        }

	org.omg.CORBA.Object result = super.forward_reference();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "forward_reference:344",
                              result);
        }

        return result;
    }

    public org.omg.IOP.ServiceContext get_reply_service_context(int id) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "get_reply_service_context:353",
                              Integer.toHexString(id));
        }

	// Uses the same refusal at states 8 and 9 as reply_status.
	if (state == 8 ||
	    state == 9) {
            throw new BAD_INV_ORDER("pi get_reply_service_context invalid",
                                    1330446350, CompletionStatus.COMPLETED_NO);
        }

	ServiceContext result = super.get_reply_service_context(id);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "get_reply_service_context:364");
        }

        return result;
    }

    public Any sending_exception() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "sending_exception:377");
        }

	// Only state 11 may read the outgoing exception.
	if (state != 11 ) {
            throw new BAD_INV_ORDER("pi sending_exception invalid",
                                    1330446350, CompletionStatus.COMPLETED_NO);
        }
	
	// The Any is built on the first call and returned as is by later calls; setException clears it
	// so the next call encodes the new exception.
	if ( sentException == null ) {
	    //build the Any only once per exception
	    sentException = orb.create_any();
	    // Both branches insert a system exception: a SystemException is encoded as itself, and
	    // anything else, such as a user exception, is reported as UNKNOWN with COMPLETED_MAYBE.
	    if (exception instanceof SystemException) {
		insertSystemException(sentException, (SystemException) exception);
	    } else {
		UNKNOWN unknown =
		    new UNKNOWN("pi Server  sending_exception  unknown user exception",
				1330446337,
				CompletionStatus.COMPLETED_MAYBE);
		insertSystemException(sentException, unknown);
	    }
	}

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "sending_exception:404",
                              sentException);
        }

        return sentException;
    }

    public byte[] object_id() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "object_id:413");
        }

	// object_id and adapter_id share the single refusal at state 8 and then return the array the
	// request hands back, without copying it here.
	if (state == 8) {
            throw new BAD_INV_ORDER("pi object_id invalid",
                                    1330446350, CompletionStatus.COMPLETED_NO);
        } 

	byte oid[] = request.getObjectKey();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "object_id:423");
        }

        return oid;
    }

    public byte[] adapter_id() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "adapter_id:432");
        }

	if (state == 8) {
	    throw new BAD_INV_ORDER("pi adapter_id invalid",
				    1330446350, CompletionStatus.COMPLETED_NO);
	}
	byte result[] = request.getAdapterId();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "adapter_id:442");
        }

        return result;
    }

  public String target_most_derived_interface() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "target_most_derived_interface:451");
        }
    
    // Accepted only in state 9, the same single state target_is_a allows.
    if (state != 9) {
      throw new BAD_INV_ORDER("pi target_most_derived_interface invalid",
                              1330446350, CompletionStatus.COMPLETED_NO);
    }
  	
	 // With no target, the plain CORBA Object repository id is returned. Otherwise the first entry
	 // of the target's _ids() list is taken as its most derived type, so the target must be an
	 // ObjectImpl or the cast throws ClassCastException.
	 String result = "";
	  if ( target != null ) {
	      	 result = ((ObjectImpl) target)._ids()[0];
	  } else {	     
			     result = "IDL:omg.org/CORBA/Object:1.0";
	  }		
 	
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "target_most_derived_interface:465",
                              result);
        }

        return result;
  }

   public Policy get_server_policy(int type) {
		// Not implemented
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "get_server_policy:474",
                              String.valueOf(type));
        }

	// Always throws NO_IMPLEMENT after the entry trace, so no exit trace is written for this
	// method.
	throw new NO_IMPLEMENT("pi get_server_policy not implemented",
					     1229125933,
					     CompletionStatus.COMPLETED_NO);
   }
	
	//Stores data in a slot of this request's slot table.
   public void set_slot(int id, Any data) throws InvalidSlot {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "set_slot:485",
                              String.valueOf(id),
                              data);
        }

	// Valid ids run from 0 to slotTable.length - 1: with a table of length 3, id 2 is stored and
	// id 3 or -1 throws InvalidSlot. A null data value is stored as given, and the exit trace is
	// written only on success.
	if ((id >= 0) && (id < slotTable.length)) {
	    slotTable[id] = data;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "set_slot:495");
        }

	} else {
	    throw new InvalidSlot();
	}
    } 
	
    public boolean target_is_a(String id) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "target_is_a:503",
                              id);
        }
    
    // Accepted only in state 9, as in target_most_derived_interface.
    if (state != 9) {
      throw new BAD_INV_ORDER("pi target_is_a invalid",
                              1330446350, CompletionStatus.COMPLETED_NO);
    }
  	
	 boolean result = false;
	  // With a target, the answer comes from its _is_a. Without one, only the exact CORBA Object
	  // repository id gives true, so any other id gives false.
	  if ( target != null ) {
	      	 result = ((ObjectImpl) target)._is_a(id);
	  } else {	     
			     result = id.equals("IDL:omg.org/CORBA/Object:1.0");
	  }	
	  
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "target_is_a:517",
                              String.valueOf(result));
        }

	  return result;
    }

	//adds the context; one already defined is only 
	//overwritten when replace is true
   public void add_reply_service_context(
        org.omg.IOP.ServiceContext service_context, 
        boolean replace){

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                              this,
                              "add_reply_service_context:526",
                              Integer.toHexString(service_context.context_id),
                              String.valueOf(replace));
        }

	// Copies the id and data into the ORB's own context type, the form taken by both
	// response.setServiceContext and the pending map.
	com.ibm.rmi.ServiceContext contextToWrite = 
	    new com.ibm.rmi.ServiceContext(service_context.context_id, service_context.context_data); 

	boolean result =  false;
	// Once a response exists, the context goes straight into it. Before that it is buffered in
	// replyCtx and written out by setReply, so contexts may be added at either point.
	if ( response != null ) {
	    result = response.setServiceContext(contextToWrite,
						replace);
	} else {
	    // No response yet: keep it until setReply
	    result = setReplyServiceContext(contextToWrite,
						replace);
	}

	// On the buffered path, false means a context with this id is already held and replace was
	// false. Either path's refusal is reported as BAD_INV_ORDER with COMPLETED_MAYBE, unlike the
	// COMPLETED_NO of the state checks.
	if ( result == false )
	    throw new BAD_INV_ORDER("pi server add_reply_service_context invalid",
				    1330446351, CompletionStatus.COMPLETED_MAYBE);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                              this,
                              "add_reply_service_context:545");
        }

   }
   
	// Extended info...
	/**
	 *  This operation returns the target object.
	 *
	 *  @return target object
	 */
	public org.omg.CORBA.Object getTarget() {

	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.entry(4100L, 
					  this,
					  "getTarget:556");
	    }

	    // Returns the inherited target field as is, which may be null; the two target checks above
	    // treat null as a plain CORBA Object.
	    org.omg.CORBA.Object result = target;

	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.exit(4100L, 
					 this,
					 "getTarget:563",
					 result);
	    }

	    return result;
	}

	/**
	 *  This operation returns the Request Message header.  
	 *  
	 *  @return Request Header 
	 */
	public com.ibm.CORBA.iiop.RequestMessage getRequestMessage() {

	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.entry(4100L, 
					  this,
					  "getRequestMessage:572");
	    }

	    com.ibm.CORBA.iiop.RequestMessage result = header;

	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.exit(4100L, 
					 this,
					 "getRequestMessage:579");
	    }

	    return result;
	}
		
	/**
	 *  This operation returns the connection data.
	 *
	 *  @return connection data
	 */
	public Object getConnectionData() {

	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.entry(4100L, 
					  this,
					  "getConnectionData:588");
	    }

	    Object result = connData;

	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.exit(4100L, 
					 this,
					 "getConnectionData:595",
					 result);
	    }

	    return result;
       
	}
	
	/**
	 *  This operation states whether or not this is a local request.  
	 *
	 *  @return boolean that is true if it is a local request
	 */	
	public boolean isLocal() {
	    
	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.entry(4100L, 
					  this,
					  "isLocal:604");
	    }
	    
	    boolean result = isLocal;

	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.exit(4100L, 
					 this,
					 "isLocal:611",
					 String.valueOf(result));
	    }

	    return result;

	}
	
	/**
	 *  This operation returns the request service context that corresponds to 
	 *  the specified service context identifier, or null if there is none.
	 *
	 *  @return service context
	 */
	public ServiceContext getRequestServiceContext(int id) {

	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.entry(4100L, 
					  this,
					  "getRequestServiceContext:620",
					  Integer.toHexString(id));
	    }

	    // Returns null when the request holds no context with this id; otherwise each call builds
	    // a new org.omg.IOP.ServiceContext from the stored id and data.
	    ServiceContext result = null;
        
                com.ibm.CORBA.iiop.ServiceContext temp =
                request.getServiceContext(id);

            if (temp != null)
                result = new ServiceContext(temp.getId(), temp.getContextData());

	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.exit(4100L, 
					 this,
					 "getRequestServiceContext:630");
	    }

	    return result;
	}

	/**
	 * This operation returns the reply service context that corresponds to 
	 * the specified service context identifier, or null if there is none.
	 *
	 * @return service context
	 */
	public ServiceContext getReplyServiceContext(int id) {

	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.entry(4100L, 
					  this,
					  "getReplyServiceContext:639", 
					  Integer.toHexString(id));
	    }

	    ServiceContext result = null;
	    com.ibm.CORBA.iiop.ServiceContext temp = null;
	    // Before setReply there is no response, so this returns null even for contexts already
	    // buffered in replyCtx by add_reply_service_context.
	    if ( response != null )
		temp = 
		    response.getServiceContext(id);

            if (temp != null)
                result = new ServiceContext(temp.getId(), temp.getContextData());

	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.exit(4100L, 
					 this,
					 "getReplyServiceContext:651");
	    }

	    return result;
	}
	
	// end of extended info
        
	public void setException(Throwable exc) {
	    super.setException(exc);

	    // Clearing the cached Any after storing the new exception makes the next sending_exception
	    // call encode this one instead of returning the old encoding.
	    sentException = null;
	}

	public void setReply(Response response) {
	    super.setReply(response);
	    
	    // Writes every buffered context into the new response with replace set to true. Each id
	    // appears once in the map, since clashes were settled when entries were added, but HashMap
	    // gives no fixed order for the writes. The map is then dropped, so later adds go straight
	    // to the response.
	    if ( replyCtx != null ) {
		for (Iterator scItr = replyCtx.values().iterator(); 
		     scItr.hasNext();) {
		    com.ibm.rmi.ServiceContext sc = 
			(com.ibm.rmi.ServiceContext)scItr.next();
		    response.setServiceContext(sc, true);
		}
		replyCtx = null;
	    }
	}
	
	private boolean setReplyServiceContext(com.ibm.rmi.ServiceContext ctxToAdd, 
					    boolean replace) {

	    // The map is created on the first buffered add, so replyCtx is null whenever nothing is
	    // pending.
	    if (replyCtx == null) {
		replyCtx = new HashMap();
	    }
	    
	    Integer contextId = new Integer(ctxToAdd.getId());

	    boolean result = true;
	    // Example: adding id 5 and then id 5 again with replace false keeps the first entry and
	    // returns false. With replace true, the second entry overwrites the first and the call
	    // returns true.
	    if (replace || !replyCtx.containsKey(contextId))  
		replyCtx.put(contextId, ctxToAdd);
	    else
		// Failure case when not replacing and key already exists
		result = false;

	    return result;
	}


    /**
     * Insert a CORBA system exception into an Any.
     *
     * @param any the Any to insert into.
     * @param s The system exception to insert.
     */
    private void insertSystemException(Any any, SystemException s) {
	// Marshals the exception into a stream the Any itself creates. It then sets the Any's type to
	// the system-exception TypeCode from Utility and reads the bytes back under that type, so the
	// Any ends up holding the exception's encoded value.
	OutputStream out = any.create_output_stream();
	TypeCode type = Utility.typeSystemException(s);
	any.type(type);
	Utility.writeSystemException(s, out);
	any.read_value(out.create_input_stream(), type);
    }    
}
