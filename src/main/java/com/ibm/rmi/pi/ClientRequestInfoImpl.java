/*
 * Exposes the data of one outgoing request to client-side portable interceptors, on top of the
 * request, header, target and state held by RequestInfoImpl. Many ClientRequestInfo accessors
 * first check the current interception point in the inherited state field and throw BAD_INV_ORDER
 * when the attribute is not available there; they then defer to the superclass. Every accessor
 * wraps its work in trace begin/complete calls when tracing is on. The effective target and
 * profile are resolved lazily from the ClientDelegate's located IOR and cached. The received
 * exception and its repository id are also cached, until setException clears them. The
 * ExtendedClientRequestInfo lookups of service contexts and components skip the state checks and
 * return null where the standard methods would throw.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.ExtendedClientRequestInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.InvalidSlot;

public class ClientRequestInfoImpl
     extends RequestInfoImpl
     implements ClientRequestInfo,
                ExtendedClientRequestInfo {
    private static final String CLASS = ClientRequestInfoImpl.class.getName();

    /**
     * Set once by the constructor. It supplies the located IOR that effective_target,
     * effective_profile and every component lookup read from.
     */
    private ClientDelegate delegate = null;
    /**
     * Cache for effective_target: null until its first call, and nothing in this class resets it
     * afterwards.
     */
    private org.omg.CORBA.Object effectiveTarget = null;
    /**
     * Cache for effective_profile, filled on first call and kept for the life of this object.
     */
    private TaggedProfile effectiveProfile = null;
    /**
     * Any built lazily by received_exception; setException sets it back to null so it is rebuilt
     * for a new exception.
     */
    private Any receivedException = null;
    /**
     * Repository id of the received exception, filled either by received_exception on its
     * user-exception path or by received_exception_id, and cleared by setException.
     */
    private String receivedExceptionId = null;
    /**
     * Stays 0 until setRecursionDepth is called; recursionLevel reports it unchanged.
     */
    private int recursionDepth = 0;

    /**
     * All arguments except the delegate go to RequestInfoImpl, whose fields (request, header,
     * target, connData, isLocal, state, response, exception) are what the methods below read.
     */
    public ClientRequestInfoImpl(ORB orb,
                                 Request request,
                                 RequestMessage header,
                                 ClientDelegate delegate,
                                 java.lang.Object target,
                                 java.lang.Object connData,
                                 boolean isLocal) {
        super(orb, request, header, target, connData, isLocal);
        this.delegate = delegate;
    }

    //////////////////////////////////////////////////////
    // implementations of ClientRequestInfo
    //////////////////////////////////////////////////////

    public int request_id() {
        // Trace calls are guarded by Trc.enabled() so that no trace strings are built when tracing
        // is off. This accessor has no state check, so the request id is readable at every
        // interception point.
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "request_id:121");       
        int result = super.request_id();
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "request_id:126");
        return result;
    }

    public String operation() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "operation:133");
        String result = super.operation();
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, result, CLASS, "operation:138");
        return result;
    }
    
    public boolean response_expected() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "response_expected:145");
        boolean result = super.response_expected();
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "response_expected:150");
        return result;
    }

    public Any get_slot(int id) throws InvalidSlot { 
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, String.valueOf(id), CLASS, "get_slot:157");
        Any result = super.get_slot(id);
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, result, CLASS, "get_slot:162");
        return result;
    }

    public Parameter[] arguments() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "arguments:175");
        // Arguments can be read only in send_request or receive_reply. At any other point the
        // caller gets BAD_INV_ORDER with COMPLETED_NO, and the superclass is never asked.
        if ((state != InterceptorManager.STATE_SEND_REQUEST) &&
            (state != InterceptorManager.STATE_RECEIVE_REPLY))
            throw new BAD_INV_ORDER("pi arguments invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        Parameter[] result = super.arguments();
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "arguments:184");
        return result;
    }

    public TypeCode[] exceptions() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "exceptions:191");
        // Only send_poll is refused here; every other interception point reaches the superclass.
        if (state == InterceptorManager.STATE_SEND_POLL)
            throw new BAD_INV_ORDER("pi exceptions invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        TypeCode[] result = super.exceptions();
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "exceptions:199");
        return result;
    }

    public String[] contexts() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "contexts:206");
        if (state == InterceptorManager.STATE_SEND_POLL)
            throw new BAD_INV_ORDER("pi contexts invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        String[] result = super.contexts();
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "contexts:214");
        return result;
    }

    public String[] operation_context() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "operation_context:221");
        if (state == InterceptorManager.STATE_SEND_POLL)
            throw new BAD_INV_ORDER("pi operation_context invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        String[] result = super.operation_context();
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "operation_context:228");
        return result;
    }

    public Any result() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "result:235");
        // The result exists only after a normal reply, so receive_reply is the one point where it
        // can be read.
        if (state != InterceptorManager.STATE_RECEIVE_REPLY)
            throw new BAD_INV_ORDER("pi result invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        Any result = super.result();
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, result, CLASS, "result:243");
        return result;
    }

    public short sync_scope() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "sync_scope:250");
        if (state == InterceptorManager.STATE_SEND_POLL)
            throw new BAD_INV_ORDER("pi sync_scope invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        short result = super.sync_scope();
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "sync_scope:258");
        return result;
    }

    public short reply_status() { 
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "reply_status:265");
        // No reply status exists before a reply comes in, so the two sending points, send_request
        // and send_poll, are rejected.
        if ((state == InterceptorManager.STATE_SEND_REQUEST) ||
            (state == InterceptorManager.STATE_SEND_POLL))
            throw new BAD_INV_ORDER("pi reply_status invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        short result = super.reply_status();
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "reply_status:274");
        return result;
    }

    public org.omg.CORBA.Object forward_reference() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "forward_reference:281");
        // A forward reference is only meaningful at receive_other; every other state throws.
        if (state != InterceptorManager.STATE_RECEIVE_OTHER)
            throw new BAD_INV_ORDER("pi forward_reference invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        org.omg.CORBA.Object result = super.forward_reference();
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, result, CLASS, "forward_reference:289");
        return result;
    }

    public ServiceContext get_request_service_context(int id) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(id), CLASS, "get_request_service_context:297");
        // Request contexts can be read at any point except send_poll.
        if (state == InterceptorManager.STATE_SEND_POLL)
            throw new BAD_INV_ORDER("pi get_request_service_context invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        ServiceContext result = super.get_request_service_context(id);
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "get_request_service_context:305");
        return result;
    }

    public ServiceContext get_reply_service_context(int id) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(id), CLASS, "get_reply_service_context:312");
        // Reply contexts are refused on the sending side (send_request, send_poll), before any
        // reply exists.
        if ((state == InterceptorManager.STATE_SEND_REQUEST) ||
            (state == InterceptorManager.STATE_SEND_POLL))
            throw new BAD_INV_ORDER("pi get_reply_service_context invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        ServiceContext result = super.get_reply_service_context(id);
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "get_reply_service_context:321");
        return result;
    }

    public org.omg.CORBA.Object target() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "target:332");
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, (target == null ? null : target.getClass()), CLASS, "target:336");
	// Returns the constructor's target cast to a CORBA Object, with no state check. The trace
	// records only the target's class, not the object.
	return (org.omg.CORBA.Object)target;
    }

    public org.omg.CORBA.Object effective_target() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "effective_target:343");
        // Computed once. When the located IOR is non-null and not equal to the IOR the delegate
        // marshals, the ORB converts it into a new object. Otherwise, or when that conversion
        // throws, the original target is used. Any exception is logged with ffdc rather than
        // propagated, so this method still returns a value.
        if (effectiveTarget == null) {
           IOR effectiveIOR = delegate.locatedIOR();
           if ((effectiveIOR != null) &&
                 (! delegate.marshal().equals(effectiveIOR))) {
                 try {
                        this.effectiveTarget = orb.IORToObject(effectiveIOR);
                 } catch (Exception ex) {
                         // fall back to the original target
                         Trc.ffdc(ex, CLASS, "effective_target:354");
                         this.effectiveTarget = (org.omg.CORBA.Object)target;
                 }
           } else {
                 this.effectiveTarget = (org.omg.CORBA.Object)target;
           }

        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, (effectiveTarget == null ? null : effectiveTarget.getClass()), CLASS, "effective_target:363");
        return effectiveTarget;
    }

    /**
     * This always returns the one profile of the delegate.
     */
    public TaggedProfile effective_profile() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "effective_profile:370");
        // Built once from the located IOR's profile encapsulation with tag 0 fixed, then reused on
        // later calls without asking the delegate again.
        if (effectiveProfile == null) {
            IOR effectiveIOR = delegate.locatedIOR();
            effectiveProfile =
                new TaggedProfile(0, effectiveIOR.getProfile().getEncapsulation());
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "effective_profile:378");
        return effectiveProfile;
    }

    public Any received_exception() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "received_exception:385");
        if (state != InterceptorManager.STATE_RECEIVE_EXCEPTION)
            throw new BAD_INV_ORDER("pi received_exception invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        // Built on first call only. System exceptions are marshalled fully into the Any. The
        // special instance returned by Utility.getUnknownForUserException, and any non-system
        // exception, take the user-exception path instead.
        if (receivedException == null) {
            receivedException = orb.create_any();
            // The second test is an identity comparison. It routes that shared placeholder
            // instance to the user-exception branch even if it is itself a SystemException.
            if (exception instanceof SystemException &&
                    exception != Utility.getUnknownForUserException()) {
               insertSystemException(receivedException, (SystemException)exception);
            } else { // find TypeCode when unwrapping the IDL exception.
                // The user exception id is peeked from the response, which is cast to
                // ClientResponse. It is stored in receivedExceptionId, so a later
                // received_exception_id call reuses it instead of peeking again. Only the Any's
                // TypeCode is set on this path.
                receivedExceptionId = ((ClientResponse)response).peekUserExceptionId();
                TypeCode tcValue = Utility.typeUserException(exception, receivedExceptionId);
                receivedException.type(tcValue);
            }

        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, receivedException, CLASS, "received_exception:415");
        return receivedException;
    }

    public String received_exception_id() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "received_exception_id:422");
        if (state != InterceptorManager.STATE_RECEIVE_EXCEPTION)
            throw new BAD_INV_ORDER("pi received_exception_id invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        // Same split as received_exception. For a system exception, the repository id comes from
        // its class name; otherwise it is peeked from the response. If the peek throws, the
        // exception is logged and the id for org.omg.CORBA.UNKNOWN is used, so a non-null id is
        // returned.
        if (receivedExceptionId == null) {
            if (exception instanceof SystemException &&
                    exception != Utility.getUnknownForUserException()) {
               receivedExceptionId = Utility.repositoryIdOf(exception.getClass().getName());
            } else {
                try {
                    receivedExceptionId = ((ClientResponse)response).peekUserExceptionId();
                } catch (Exception ex) {
                    Trc.ffdc(ex, CLASS, "received_exception_id:438");
                    receivedExceptionId = Utility.repositoryIdOf("org.omg.CORBA.UNKNOWN");
                }
            }
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, receivedExceptionId, CLASS, "received_exception_id:444");
        return receivedExceptionId;
    }

    /**
     * Returns the component with the matching tag,
     * looked up on the delegate's located IOR.
     */
    public TaggedComponent get_effective_component(int id) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(id), CLASS, "get_effective_component:451");
        if (state == InterceptorManager.STATE_SEND_POLL)
            throw new BAD_INV_ORDER("pi get_effective_component invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        // A null result from the profile means no component with this tag. The standard method
        // reports that as BAD_PARAM, whereas getEffectiveComponent returns null for the same case.
        byte[] data_value = delegate.locatedIOR().getProfile().getTaggedComponent(id);
        if (data_value == null) 
                throw new BAD_PARAM("pi client get_effective_component "
                                              + " invalid component id (data is null)",
                                    1330446364,
                                    CompletionStatus.COMPLETED_NO);
        
        TaggedComponent tc = new TaggedComponent(id,data_value);
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "get_effective_component:463");
        return tc;
    }

    public TaggedComponent[] get_effective_components(int id) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(id), CLASS, "get_effective_components:470");
         if (state == InterceptorManager.STATE_SEND_POLL)
            throw new BAD_INV_ORDER("pi get_effective_components invalid",
                                    1330446350, CompletionStatus.COMPLETED_NO);
        // An empty array from the profile counts as a bad component id and throws BAD_PARAM.
        // Otherwise each profile component is rewrapped as an IOP TaggedComponent carrying its own
        // tag and data, in the same order.
        Profile.TaggedComponent[] ptcs = (Profile.TaggedComponent[])
            delegate.locatedIOR().getProfile().getTaggedComponents(id);
        if (ptcs.length == 0) 
             throw new BAD_PARAM("pi client get_effective_component"
                                          + " invalid component id (length=0)",
                                 1330446364,
                                 CompletionStatus.COMPLETED_NO);
        TaggedComponent[] result = new TaggedComponent[ptcs.length];
        for (int i=0; i < ptcs.length; i++) {
            result[i] = new TaggedComponent(ptcs[i].tag(),ptcs[i].componentData());
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "get_effective_components:487");
        return result;
    }

    public Policy get_request_policy(int id) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, String.valueOf(id), CLASS, "get_request_policy:494");
        // The state check comes first, so send_poll yields BAD_INV_ORDER. Every other state
        // reaches the NO_IMPLEMENT below, and no policy is ever returned.
        if (state == InterceptorManager.STATE_SEND_POLL)
            throw new BAD_INV_ORDER("pi get_request_policy invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        throw new NO_IMPLEMENT("pi get_request_policy not implemented",
                               1229125932,
                               CompletionStatus.COMPLETED_NO); 
    }

    public void add_request_service_context(ServiceContext sc,
                                  boolean replace) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(sc.context_id)
                       + "," + sc.context_data
                       + "," + replace , CLASS, "add_request_service_context:508");
        // Contexts can be added only at send_request, before the request is sent.
        if (state != InterceptorManager.STATE_SEND_REQUEST)
            throw new BAD_INV_ORDER("pi add_request_service_context invalid",
                                    1330446350,
                                    CompletionStatus.COMPLETED_NO);
        // The IOP ServiceContext is copied into the ORB's own ServiceContext type, which is what
        // the request stores.
        com.ibm.rmi.ServiceContext service_context = 
             new com.ibm.rmi.ServiceContext(sc.context_id,sc.context_data);
        // A false return from setServiceContext is turned into BAD_INV_ORDER with a minor code
        // distinct from the state check above. The message ties that case to a context id that
        // already exists.
        if (! request.setServiceContext(service_context, replace))
            throw new BAD_INV_ORDER("pi client add_request_service_context"
                                          + " invalid - service context id exists",
                                    1330446351,
                                    CompletionStatus.COMPLETED_NO);
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "add_request_service_context:518");
    }


    //////////////////////////////////////////////////////
    // implementation of ExtendedClientRequestInfo
    //////////////////////////////////////////////////////

    public RequestMessage getRequestMessage() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "getRequestMessage:526");
	// Returns the header given to the constructor, with no state check.
	RequestMessage result = header;
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "getRequestMessage:531");
        return result;
    }

    public java.lang.Object getConnectionData() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "getConnectionData:538");
        // Connection data as supplied at construction; it may be null, and the trace logs only its
        // class.
        java.lang.Object result = connData;
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, (result == null ? null : result.getClass()), CLASS, "getConnectionData:544");
	return result;
    }

    public boolean isLocal() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "isLocal:551");
        boolean result = isLocal;
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "isLocal:556");
	return result;
    }

    public int recursionLevel() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "recursionLevel:563");
        // Whatever setRecursionDepth last stored, or 0 if it was never called.
        int result = recursionDepth;
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "recursionLevel:568");
        return result;
    }

    public ServiceContext getRequestServiceContext(int id) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(id), CLASS, "getRequestServiceContext:575");
        ServiceContext result = null;
        // There is no state check here. A stored context is converted into an IOP ServiceContext
        // with the same id and data; an absent one yields null instead of an exception.
        com.ibm.CORBA.iiop.ServiceContext sc = request.getServiceContext(id);
        if (sc != null)
            result = new ServiceContext(sc.getId(), sc.getContextData());
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "getRequestServiceContext:583");
        return result;
    }

    public ServiceContext getReplyServiceContext(int id) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(id), CLASS, "getReplyServiceContext:590");
        ServiceContext result = null;
        com.ibm.CORBA.iiop.ServiceContext sc = null;
        // The response may still be null, for example before a reply arrives. Null is then
        // returned rather than failing.
        if (response != null)
            sc = response.getServiceContext(id);
        if (sc != null)
            result = new ServiceContext(sc.getId(), sc.getContextData());
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "getReplyServiceContext:600");
        return result;
    }

    /**
     * Get the component with the id
     * or return null if not present.
     */
    public TaggedComponent getEffectiveComponent(int id) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(id), CLASS, "getEffectiveComponent:607");
        TaggedComponent result = null;
        // Unlike get_effective_component, this has no state check and no BAD_PARAM.
        byte[] data_value = delegate.locatedIOR().getProfile().getTaggedComponent(id);
        if (data_value != null)
            result = new TaggedComponent(id,data_value);
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "getEffectiveComponent:615");
        return result;
    }

    public TaggedComponent[] getEffectiveComponents(int id) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(id), CLASS, "getEffectiveComponents:622");
        TaggedComponent[] result = null;
        Profile.TaggedComponent[] ptcs = (Profile.TaggedComponent[])
            delegate.locatedIOR().getProfile().getTaggedComponents(id);
        // When no component carries the tag, the result stays null rather than an empty array, so
        // callers must test for null.
        if (ptcs.length != 0) {
            result = new TaggedComponent[ptcs.length];
            for (int i=0; i < ptcs.length; i++) {
                result[i] = new TaggedComponent(ptcs[i].tag(),
                                                ptcs[i].componentData());
            }
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "getEffectiveComponents:635");
        return result;
    }

    public org.omg.CORBA.SystemException getSystemException() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "getSystemException:644");
        // only valid once a system exception has been received
        if (state != InterceptorManager.STATE_RECEIVE_EXCEPTION ||
            !(exception instanceof SystemException)) {
	    throw new BAD_INV_ORDER("pi getSystemException invalid",
                                    1229123880,
                                    CompletionStatus.COMPLETED_NO);
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, exception.toString(), CLASS, "getSystemException:653");
	return (SystemException)exception;
    }

    //////////////////////////////////////////////////////
    // public setters for clientrequestinfoimpl specific instance variables
    //////////////////////////////////////////////////////

    // setException clears out cached received_exception
    // and received_exception_id if there are any.
    public void setException(Throwable exception) { 
	// received_exception and received_exception_id derive their cached values from the stored
	// exception. Without clearing them, a second exception set on the same request would be
	// reported with the first one's Any or id.
	super.setException(exception);
        receivedException = null;
        receivedExceptionId = null;
    }

    public void setRecursionDepth(int recursionDepth) { 
	// Stored as given, with no range check; recursionLevel returns it.
	this.recursionDepth = recursionDepth;
    }

    private void insertSystemException(Any any, SystemException ex) {
        // The output stream is created from the target Any, and the TypeCode is set on the Any
        // before the exception is written.
        OutputStream out = any.create_output_stream();
        TypeCode tc = Utility.typeSystemException(ex);
        any.type(tc);
        Utility.writeSystemException(ex, out);
        // Reading the marshalled bytes back under the same TypeCode makes the Any hold the
        // exception value, not just its type.
        any.read_value(out.create_input_stream(), tc);
    }
}
