package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableServer.Servant;

/**
 * Server-side interceptor view of one request. Accessors check the inherited state first and throw
 * BAD_INV_ORDER with COMPLETED_NO when called in a state they do not allow.
 */
public class ServerRequestInfoImpl extends RequestInfoImpl
    implements ServerRequestInfo, ExtendedServerRequestInfo
{
    private static final String CLASS = ServerRequestInfoImpl.class.getName();
    /**
     * Cached result of sending_exception. It is built once per exception and cleared by
     * setException, so a new exception gets a fresh Any.
     */
    private Any sentException = null;
    /**
     * Reply contexts recorded here, keyed by context id. Created on first add, so it stays null
     * until add_reply_service_context succeeds once.
     */
    private Map replyCtx = null;
    private POAImpl poaImpl = null;
    /**
     * serverId, orbId and adapterName are filled only by setPOA. They stay null until setPOA is
     * called with a non-null POA.
     */
    private String serverId = null;
    private String orbId = null;
    private String adapterName[] = null;


    /**
     * Looks up the POA only for connection-based requests that have an object key with a POA name,
     * and takes its ids as setPOA does. Otherwise poaImpl stays null, and get_server_policy then
     * throws INV_POLICY.
     */
    public ServerRequestInfoImpl(ORB orb, Request request,
                                 RequestMessage header, Object connData,
                                 boolean isLocal)
    {
        super(orb, request, header, null, connData, isLocal);

        // get POA from object key
        if (!request.isConnectionless()) {
            ObjectKey okey = request.getObjectKeyObject();

            if (okey != null) {
                byte[] poaId = okey.getPOAName();

                if (poaId != null) {
                    setPOA((POAImpl) POAImpl.getPOA(orb, poaId));
                }
            }
        }
    }

    /**
     * Keeps the three POA-derived ids in step with poaImpl. A null POA clears all of them, so they
     * never describe a POA that is no longer set.
     */
    public void setPOA(POAImpl poaImpl)
    {
        final String methodName = "setPOA";

        this.poaImpl = poaImpl;
        
        if (poaImpl != null) {
            serverId = poaImpl.server_id();
            orbId = poaImpl.orb_id();
            adapterName = poaImpl.adapter_name();
        } else {
            if(Trc.enabled())
                Trc.info(Trc.FINEST,
            		"poaImpl has been set to null: setting corresponding serverId, orbId and adapterName to null too.", CLASS, methodName + ":136");

            serverId = null;
            orbId = null;
            adapterName = null;        
        }
    }
    // ServerRequestInfo methods:

    /**
     * Returns an integer that identifies this request.
     */
    public int request_id()
    {
        // -> always valid
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "request_id:156");

        int result = super.request_id();

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, String.valueOf(result), CLASS,
                         "request_id:161");

        return result;
    }

    /**
     * Returns the operation name.
     */
    public String operation()
    {
        // -> always valid
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "operation:168");

        String result = super.operation();

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, result, CLASS, "operation:173");

        return result;
    }

    /**
     * Indicates whether or not the client is expecting a response.
     * @return true if the client is expecting the response, false
     * otherwise.
     */
    public boolean response_expected()
    {
        // -> always valid
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "response_expected:180");

        boolean result = super.response_expected();

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, String.valueOf(result), CLASS,
                         "response_expected:185");

        return result;
    }

    public short sync_scope()
    {
        // -> always valid
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "sync_scope:192");

        short result = super.sync_scope();

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "sync_scope:197",
                         String.valueOf(result));

        return result;
    }

    /**
     * Retrieve the thread scoped slot data corresponding to the input
     * <code>id</code>.
     *
     * @param id slot used to instrument calls.
     * @return The <code>Any</code> object corresponding to the passed
     * slot.
     * @exception InvalidSlot if identifier is not valid.
     */
    public Any get_slot(int id) throws InvalidSlot
    {
        // -> always valid
        if(Trc.enabled())
            Trc.begin1(Trc.FINEST, String.valueOf(id), CLASS, "get_slot:204");

        Any result = super.get_slot(id);

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, result, CLASS, "get_slot:209");

        return result;
    }

    /**
     * Gets a request service context based on id.  This method is
     * valid at all interception points.
     */
    public ServiceContext get_request_service_context(int id)
    {
        // -> always valid
        if(Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(id), CLASS,
                       "get_request_service_context:216");

        ServiceContext result = super.get_request_service_context(id);

        if(Trc.enabled())
            Trc.complete(Trc.FINEST,  CLASS,
                         "get_request_service_context:221");

        return result;
    }

    public Parameter[] arguments()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "arguments:234");

        // Allowed only in states 9 and 10.
        if (state != InterceptorManager.STATE_RECEIVE_REQUEST && state != InterceptorManager.STATE_SEND_REPLY) {
            throwInvalidPICallException("arguments");
        }

        Parameter[] result = super.arguments();

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "arguments:244");

        return result;
    }

    public TypeCode[] exceptions()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "exceptions:251");

        // Rejected only in state 8. Every other state passes through.
        if (state == InterceptorManager.STATE_RECEIVE_CONTEXT) {
            throwInvalidPICallException("exceptions");
        }

        TypeCode[] result =  super.exceptions();

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "exceptions:260");

        return result;
    }

    public String[] contexts()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "contexts:267");

        if (state == InterceptorManager.STATE_RECEIVE_CONTEXT) {
            throwInvalidPICallException("contexts");
        }

        String[] result =  super.contexts();

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "contexts:276");

        return result;
    }

    public String[] operation_context()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "operation_context:283");

        // Same state rule as arguments: only 9 and 10.
        if (state != InterceptorManager.STATE_RECEIVE_REQUEST && state != InterceptorManager.STATE_SEND_REPLY) {
            throwInvalidPICallException("operation_context");
        }

        String[] result =  super.operation_context();

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "operation_context:293");

        return result;
    }

    /**
     * valid only on send_reply
     */
    public Any result()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "result:300");

        // Allowed only in state 10.
        if (state != InterceptorManager.STATE_SEND_REPLY) {
            throwInvalidPICallException("result");
        }

        Any result = super.result();

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, result, CLASS, "result:309");

        return result;
    }

    /**
     * valid only on send_reply, send_exception, and send_other
     */
    public short reply_status()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "reply_status:316");

        // Rejected in states 8 and 9.
        if (state == InterceptorManager.STATE_RECEIVE_CONTEXT || state == InterceptorManager.STATE_RECEIVE_REQUEST) {
            throwInvalidPICallException("reply_status");
        }

        short result = super.reply_status();

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "reply_status:325",
                         String.valueOf(result));

        return result;
    }

    /**
     * valid only on send_other
     */
    public org.omg.CORBA.Object forward_reference()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "forward_reference:331");

        // Allowed only in state 12.
        if (state != InterceptorManager.STATE_SEND_OTHER) {
            throwInvalidPICallException("forward_reference");
        }

        org.omg.CORBA.Object result = super.forward_reference();

        if(Trc.enabled())
            Trc.complete(Trc.FINEST,(result == null ? null : result.getClass()), CLASS,
                         "forward_reference:341");

        return result;
    }

    public ServiceContext get_reply_service_context(int id)
    {
        if(Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(id), CLASS,
                       "get_reply_service_context:348");

        // Same state rule as reply_status: rejected in 8 and 9.
        if (state == InterceptorManager.STATE_RECEIVE_CONTEXT || state == InterceptorManager.STATE_RECEIVE_REQUEST) {
            throwInvalidPICallException("get_reply_service_context");
        }

        ServiceContext result = super.get_reply_service_context(id);

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "get_reply_service_context:358");

        return result;
    }

    public Any sending_exception()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "sending_exception:369");

        // Allowed only in state 11.
        if (state != InterceptorManager.STATE_SEND_EXCEPTION) {
            throwInvalidPICallException("sending_exception");
        }

        // If this method was previously called, return the same
        // exception.

        if (sentException == null) {
            sentException = orb.create_any();

            // A system exception is reported as itself. Anything else becomes UNKNOWN with
            // COMPLETED_MAYBE, so callers always get a system exception in the Any.
            if (exception instanceof SystemException) {
                insertSystemException(sentException, (SystemException) exception);
            }
            else {
                // Anything that is not a system exception is reported
                // as UNKNOWN.
                UNKNOWN me =
                    new UNKNOWN("pi Server  sending_exception  unknown user exception",
                                1330446337,
                                 CompletionStatus.COMPLETED_MAYBE);

                insertSystemException(sentException, me);
            }
        }

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, sentException, CLASS,
                         "sending_exception:398");

        return sentException;
    }

    public byte[] object_id()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "object_id:405");

        if (state == InterceptorManager.STATE_RECEIVE_CONTEXT) {
            throwInvalidPICallException("object_id");
        }

        byte[] result = request.getObjectKeyObject().getBytes();

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "object_id:414");

        return result;
    }

    public byte[] adapter_id()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "adapter_id:421");

        if (state == InterceptorManager.STATE_RECEIVE_CONTEXT) {
            throwInvalidPICallException("adapter_id");
        }

        byte[] result = request.getAdapterId();

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "adapter_id:430");

        return result;
    }

    public String target_most_derived_interface()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "target_most_derived_interface:437");

        // Allowed only in state 9.
        if (state != InterceptorManager.STATE_RECEIVE_REQUEST) {
            throwInvalidPICallException("target_most_derived_interface");
        }

        String id;
        if (target != null) {
            if (target instanceof Servant) {
               // The first entry of the repository id list is used as the most derived id. The
               // servant is asked with null POA and object id arguments.
               id = ((Servant)target)._all_interfaces(null,null)[0];
            } else {
               // A target that is not a Servant must be an ObjectImpl, or this cast throws
               // ClassCastException.
               id = ((ObjectImpl)target)._ids()[0];
            }
        } else {
            // No target: fall back to the root Object interface
            id = "IDL:omg.org/CORBA/Object:1.0";
        }

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS,
                         "target_most_derived_interface:454", id);

        return id;
    }

    public Policy get_server_policy(int type)
    {
        Policy result = null;

        if(Trc.enabled())
            Trc.begin1(Trc.FINEST, String.valueOf(type), CLASS,
                       "get_server_policy:462");

        // this method is valid all the time

        // If there is no POA associated with the request,
        // (ie. connectionless message), the POA is null.
        if (poaImpl == null) {
            // Both failures use the same minor code with COMPLETED_NO. Only the message tells "no
            // POA" apart from "unknown policy type".
            throw new INV_POLICY("pi get_server_policy: there is no POA",
                                 1330446338,
                                 CompletionStatus.COMPLETED_NO);
        }

        result = poaImpl.getPolicy(type);

        // A POA that has no policy of the requested type gives INV_POLICY, not a null return.
        if (result == null) {
            throw new INV_POLICY("pi get_server_policy invalid policy type: " + type,
                                 1330446338,
                                 CompletionStatus.COMPLETED_NO);
        }

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "get_server_policy:477");


        return result;
    }

    /**
     * set thread scoped slot data.  if index is not known, a
     * <code>InvalidSlot</code> is thrown.
     *
     * @param id slot used to instrument calls.
     * @param data The <code>Any</code> object containing the data to
     * be stored for the passed slot.
     */
    public void set_slot(int id, Any data) throws InvalidSlot
    {
        // -> always valid
        if(Trc.enabled())
            Trc.begin2(Trc.FINEST, String.valueOf(id), data, CLASS,
                       "set_slot:485");

        // Valid slot ids run from 0 to slotTable.length - 1. With 4 slots, ids 0 to 3 are accepted
        // and 4 or -1 throws InvalidSlot.
        if (id < 0 || id >= slotTable.length) {
            throw new InvalidSlot();
        }

        slotTable[id] = data;

        if(Trc.enabled())
            Trc.complete(Trc.FINEST,  CLASS, "set_slot:493");
    }

    public boolean target_is_a(String id)
    {
        if(Trc.enabled())
            Trc.begin1(Trc.FINEST, id, CLASS, "target_is_a:499");

        // Allowed only in state 9.
        if (state != InterceptorManager.STATE_RECEIVE_REQUEST) {
            throwInvalidPICallException("target_is_a");
        }

        boolean is_a;
        if (target != null) {
            if (target instanceof Servant) {
                is_a = ((Servant)target)._is_a(id);
            } else {
                is_a = ((ObjectImpl)target)._is_a(id);
            }
        } else {
            // No target: only the root Object interface matches
            is_a =  id.equals("IDL:omg.org/CORBA/Object:1.0");
         }

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, String.valueOf(is_a), CLASS,
                         "target_is_a:516", String.valueOf(is_a));


        return is_a;
    }

    public void add_reply_service_context(ServiceContext ctx,
                                          boolean replace)
    {
        if(Trc.enabled())
            Trc.begin1(Trc.FINEST,
                       "0x"  + Integer.toHexString(ctx.context_id) + "," +
                       ctx.context_data + "," + replace, CLASS,
                       "add_reply_service_context:525");

        com.ibm.rmi.ServiceContext serviceCtx = new com.ibm.rmi.ServiceContext(ctx.context_id, ctx.context_data);

        boolean result = true;

        // Add to the response object
        if (response != null) {
           result = response.setServiceContext(serviceCtx, replace);
        }

        // If it's successful, record it locally as well
        if (result == true) {
           result = setReplyServiceContext(serviceCtx, replace);
        }

        // A rejection by either store throws BAD_INV_ORDER with COMPLETED_MAYBE. A rejection by
        // the local map comes after the response has already taken the context.
        if (!result) {
            throw new BAD_INV_ORDER("pi server " +
                                    "add_reply_service_context invalid",
                                    1330446351,
                                    CompletionStatus.COMPLETED_MAYBE);
        }

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "add_reply_service_context:546");
    }


    // ExtendedServerRequestInfo methods:

    /**
     * Get the name of the POA that received the request.
     *
     * @return the POA name 
     */
    public String[] adapter_name()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "adapter_name:560");

        // Rejected only in state 8.
        if (state == InterceptorManager.STATE_RECEIVE_CONTEXT) {
            throwInvalidPICallException("adapter_name");
        }

        // If there is no POA associated with the request, the adapter name is null.

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "adapter_name:567");

        // This is null when no POA has been set.
        return adapterName;
    }

    /**
     * Get the id of the ORB that received the request.
     *
     * @return the orb id 
     */
    public String orb_id()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "orb_id:578");

        // Rejected only in state 8. The result is null when no POA has been set.
        if (state == InterceptorManager.STATE_RECEIVE_CONTEXT) {
            throwInvalidPICallException("orb_id");
        }

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "orb_id:585");

        return orbId;
    }

    /**
     * Get the id of the server that received the request.
     *
     * @return the server id 
     */
    public String server_id()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "server_id:597");

        // Rejected only in state 8. The result is null when no POA has been set.
        if (state == InterceptorManager.STATE_RECEIVE_CONTEXT) {
            throwInvalidPICallException("server_id");
        }

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "server_id:604");

        return serverId;
    }

    /**
     * Get the target object as a local reference.
     *
     * @return the target object as a reference 
     */
    public org.omg.CORBA.Object getTarget()
    {
        // No state check here, so this may be called at any point.
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "getTarget:616");

        org.omg.CORBA.Object result = null;

        // A null target falls to the cast and returns null. A non-Servant target must be an
        // org.omg.CORBA.Object.
        if (target instanceof Servant) {
            result = ((Servant)target)._this_object();
        } else {
            result = (org.omg.CORBA.Object)target;
        }

        if(Trc.enabled())
            Trc.complete(Trc.FINEST,(result == null ? null : result.getClass()), CLASS, "getTarget:626");

        return result;
    }

    /**
     * Get the RequestMessage.
     *
     * @return the RequestMessage that represents this request 
     */
    public RequestMessage getRequestMessage()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "getRequestMessage:633");

        RequestMessage result = this.header;

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "getRequestMessage:638");

        return result;
    }

    /**
     * Get the connection data, if any,  used to implement this request.
     *
     * @return the connection data
     */
    public Object getConnectionData()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "getConnectionData:645");

        Object result = this.connData;

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, result, CLASS,
                         "getConnectionData:649");

        return result;
    }

    /**
     * Is this request a local loop back request?
     *
     * @return boolean 
     */
    public boolean isLocal()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "isLocal:656");

        boolean result = this.isLocal;

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "isLocal:661",
                         String.valueOf(result));

        return result;
    }

    /**
     * Get a request service context based on id.  This method is
     * valid at all interception points. Returns null if the service
     * context matching the id is not found.
     *
     * @return the service context
     */
    public ServiceContext getRequestServiceContext(int id)
    {
        if(Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(id), CLASS,
                       "getRequestServiceContext:670");

        ServiceContext result = null;

        // Check the request object
        com.ibm.CORBA.iiop.ServiceContext tmp = request.getServiceContext(id);

        if (tmp != null) {
            result = new ServiceContext(tmp.getId(), tmp.getContextData());
        }

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS,  "getRequestServiceContext:678");

        return result;
    }

    /**
     * Get a reply service context based on id.
     * Returns null if there is no response or the service context
     * matching the id is not found.
     *
     * @return the service context
     */
    public ServiceContext getReplyServiceContext(int id)
    {
        if(Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(id), CLASS,
                       "getReplyServiceContext:685");

        ServiceContext result = null;

        // Check the reply object
        com.ibm.CORBA.iiop.ServiceContext tmp = null;

        // Returns null when there is no response yet, as well as when the id is absent.
        if (response != null) {
            tmp = response.getServiceContext(id);
        }

        if (tmp != null) {
            result = new ServiceContext(tmp.getId(), tmp.getContextData());
        }

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "getReplyServiceContext:695");

        return result;
    }

    /**
     * Returns an array of the reply service context.
     *
     * @return the array of reply service contexts
     */
    public com.ibm.CORBA.iiop.ServiceContext[] getReplyServiceContextList()
    {
        // This reads the local map, not the response object, so it lists only contexts added
        // through add_reply_service_context.
        return getReplyServiceContexts();

    }

    /**
     * Get the system exception that is being sent back (if any) to the client.
     */
    public SystemException getSystemException()
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "getSystemException:708");

        // Unlike sending_exception, nothing is wrapped as UNKNOWN. Outside state 11, or for a
        // non-system exception, this throws.
        if (state != InterceptorManager.STATE_SEND_EXCEPTION ||
            !(exception instanceof SystemException)) {

            throw new BAD_INV_ORDER("pi ExtendedServerRequestInfo.getSystemException invalid",
                          1229123880,
                          CompletionStatus.COMPLETED_NO);
        }

        if(Trc.enabled())
            Trc.complete(Trc.FINEST, exception.toString(), CLASS,
                         "getSystemException:718");

        return (SystemException)exception;
    }

    /**
     * Returns false when the id is already present and replace is false. When replace is true, a
     * later add with the same id overwrites the earlier one.
     */
    private boolean setReplyServiceContext(com.ibm.rmi.ServiceContext ctx,
                                              boolean replace)
    {
        if (replyCtx == null) {
            replyCtx = new HashMap();
        }

        Integer key = new Integer(ctx.getId());
        boolean result = (replace || !replyCtx.containsKey(key));

        if (result == true) {
           replyCtx.put(key, ctx);
        }

        return result;
    }


    /**
     * Returns null, not an empty array, when no context was ever added. Order follows the HashMap
     * and is unspecified.
     */
    public com.ibm.rmi.ServiceContext[] getReplyServiceContexts()
    {
        if (replyCtx != null) {
            com.ibm.rmi.ServiceContext[] results = new com.ibm.rmi.ServiceContext[replyCtx.size()];
            return (com.ibm.rmi.ServiceContext[]) replyCtx.values().toArray(results);
        }

        return null;
    }

    /**
     * Drops the response and the reply service contexts when the request is closed, so this info
     * no longer holds on to the reply.
     */
    public void clearResponse() {
        response = null;
        replyCtx = null;
    }

    @Override
    public void setException(Throwable ex) {
        // The exception changed, so the cached Any from sending_exception no longer matches it and
        // must be rebuilt.
        super.setException(ex);
        sentException = null;
    }

    private void insertSystemException(Any any, SystemException exception)
    {
        // The exception is marshaled into the Any's own stream, then read back, so the Any holds
        // the value as unmarshaled data.
        OutputStream os = any.create_output_stream();
        TypeCode tcSysEx = Utility.typeSystemException(exception);

        // The type is set before writing, and set again by read_value with the same TypeCode.
        any.type(tcSysEx);
        Utility.writeSystemException(exception, os);

        // Turn the output stream into an input stream.
        InputStream is = os.create_input_stream();

        // Effectively, set the any's type and unmarshal all data.
        any.read_value(is, tcSysEx);
    }

    /**
     * This always throws, so callers never continue past it in a disallowed state. The message
     * includes the numeric state.
     */
    private void throwInvalidPICallException(String operation)
    {
        throw new BAD_INV_ORDER("ServerRequestInfoImpl." + operation +
                                " invalid in current state (" +
                                state + ")",
                                1330446350,
                                CompletionStatus.COMPLETED_NO);
    }

}
