/*
 * Gives client-side portable interceptors their view of one outgoing request, built on
 * RequestInfoImpl, which holds the request, header, target, connection data, reply, exception and
 * the state field. Most standard accessors first check state against the values they allow and
 * throw BAD_INV_ORDER with COMPLETED_NO at the wrong point; they then defer to the superclass,
 * with trace logging around the call. The effective target, profile and components come from the
 * IOR that the ClientDelegate has located. The received-exception Any and its repository id are
 * built lazily and cached until setException stores a new exception.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.ExtendedClientRequestInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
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
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.InvalidSlot;

public class ClientRequestInfoImpl
    extends RequestInfoImpl
    implements ClientRequestInfo, ExtendedClientRequestInfo
{

    /**
     * Supplies the located IOR for the effective target, profile and component lookups, and the
     * marshalled IOR that effective_target compares it with.
     */
    private ClientDelegate delegate = null;
    /**
     * Filled on the first effective_target call and reused afterwards, so a later change in the
     * delegate's located IOR is not picked up.
     */
    private org.omg.CORBA.Object effectiveTarget = null;
    /**
     * Filled on the first effective_profile call and reused afterwards, like effectiveTarget.
     */
    private TaggedProfile effectiveProfile = null;
    /**
     * Both this cache and receivedExceptionId are reset to null by setException, so they are
     * rebuilt for each new exception.
     */
    private Any receivedException = null;
    private String receivedExceptionId = null;
    /**
     * Set only through setRecursionDepth and only reported by recursionLevel; it stays 0 until
     * set.
     */
    private int recursionDepth = 0;

    /**
     * Everything except the delegate goes to RequestInfoImpl; the delegate is kept here for the
     * IOR-based lookups.
     */
    public ClientRequestInfoImpl(ORB orb, Request request, RequestMessage header, ClientDelegate delegate, org.omg.CORBA.Object target, Object connection, boolean isLocal)
    {
        super(orb, request, header, target, connection, isLocal);
        this.delegate = delegate;

    }

    /**
     * request_id, operation, response_expected and get_slot add no state check of their own; they
     * only wrap the superclass result in trace entry and exit.
     */
    public int request_id()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "request_id:129");

        int id = super.request_id();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "request_id:136", String.valueOf(id));

        return id;
    }

    public String operation()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "operation:145");

        String tmp = super.operation();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "operation:152", tmp);

        return tmp;
    }

    public boolean response_expected()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "response_expected:161");

        boolean expected = super.response_expected();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "response_expected:168", String.valueOf(expected));

        return expected;
    }

    public Any get_slot(int id)
        throws InvalidSlot
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "get_slot:177", String.valueOf(id));

        Any any = super.get_slot(id);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "get_slot:184", any);

        return any;
    }

    // ClientRequestInfo Implementation 
    public Parameter[] arguments()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "arguments:199");

        // Only state values 3 and 5 are accepted; any other value, such as 4 or 6, throws before
        // the superclass is asked.
        if (state != 3 && state != 5)
            throw new BAD_INV_ORDER("pi arguments invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        Parameter[] parameters = super.arguments();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "arguments:210");

        return parameters;
    }

    public TypeCode[] exceptions()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "exceptions:219");

        // exceptions, contexts, operation_context, sync_scope and several lookups below reject
        // only state 4 and are allowed in every other state.
        if (state == 4)
            throw new BAD_INV_ORDER("pi exceptions invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        TypeCode[] codes = super.exceptions();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "exceptions:229");

        return codes;
    }

    public String[] contexts()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "contexts:238");

        if (state == 4)
            throw new BAD_INV_ORDER("pi contexts invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        String[] contexts = super.contexts();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "contexts:248");

        return contexts;
    }

    public String[] operation_context()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "operation_context:257");

        if (state == 4)
            throw new BAD_INV_ORDER("pi operation_context invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        String[] ops = super.operation_context();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "operation_context:267");

        return ops;
    }

    public Any result()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "result:276");

        // The result is available only in state 5; every other state throws.
        if (state != 5)
            throw new BAD_INV_ORDER("pi result invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        Any any = super.result();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "result:286", any);

        return any;
    }

    public short sync_scope()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "sync_scope:295");

        if (state == 4)
            throw new BAD_INV_ORDER("pi sync_scope invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        short scope = super.sync_scope();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "sync_scope:305", String.valueOf(scope));

        return scope;
    }

    public short reply_status()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "reply_status:314");

        // Inverted test: every state other than 3 or 4 returns the status, and the throw after
        // this block is reached only for those two values.
        if (state != 3 && state != 4)
        {
            short status = super.reply_status();

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "reply_status:325", String.valueOf(status));

            return status;
        }
        throw new BAD_INV_ORDER("pi reply_status invalid", 1330446350, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object forward_reference()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "forward_reference:334");

        // Valid only in state 7.
        if (state != 7)
            throw new BAD_INV_ORDER("pi forward_reference invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        org.omg.CORBA.Object object = super.forward_reference();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "forward_reference:344", object);

        return object;
    }

    public ServiceContext get_request_service_context(int id)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "get_request_service_context:353", Integer.toHexString(id));

        if (state == 4)
            throw new BAD_INV_ORDER("pi get_request_service_context invalid",
                    1330446350, CompletionStatus.COMPLETED_NO);

        ServiceContext ctx = super.get_request_service_context(id);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "get_request_service_context:363");

        return ctx;
    }

    public ServiceContext get_reply_service_context(int id)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "get_reply_service_context:372", Integer
                    .toHexString(id));

        // Rejected in states 3 and 4, which is one more state than get_request_service_context
        // rejects.
        if (state == 3 || state == 4)
            throw new BAD_INV_ORDER("pi get_reply_service_context invalid",
                    1330446350, CompletionStatus.COMPLETED_NO);

        ServiceContext ctx = super.get_reply_service_context(id);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "get_reply_service_context:383");

        return ctx;
    }

    /**
     * No state check; this always returns the target from construction, even when effective_target
     * resolves to a different object.
     */
    public org.omg.CORBA.Object target()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "target:396");

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "target:401", target);

        return target;
    }

    public org.omg.CORBA.Object effective_target()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "effective_target:410");

        // For example, if the delegate has located an IOR that is not equal to the one
        // delegate.marshal() returns, that IOR becomes the effective target; a null located IOR or
        // an equal one leaves the original target.
        if (effectiveTarget == null)
        {
            IOR ior = delegate.locatedIOR();
            if (ior != null && !delegate.marshal().equals(ior))
            {
                try
                {
                    effectiveTarget = orb.IORToObject(ior);
                }
                catch (Exception e)
                {
                    // Cannot do much here but use the target and log the problem.
                    ORBRas.orbTrcLogger.exception(4104L, this, "effective_target:423", e);
                    // A failed conversion still fills the cache, so later calls return the
                    // original target without retrying.
                    effectiveTarget = target;
                }
            }
            else
            {
                effectiveTarget = target;
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "effective_target:432", effectiveTarget);

        return effectiveTarget;
    }

    public TaggedProfile effective_profile()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "effective_profile:441");

        // Built from the located IOR's profile encapsulation with the tag set to TAG_INTERNET_IOP;
        // unlike effective_target, this path needs delegate.locatedIOR() to be non-null.
        if (effectiveProfile == null)
        {
            IOR ior = delegate.locatedIOR();
            effectiveProfile = new TaggedProfile(org.omg.IOP.TAG_INTERNET_IOP.value, ior
                    .getProfile().getEncapsulation());
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "effective_profile:452");

        return effectiveProfile;
    }

    public Any received_exception()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "received_exception:461");

        // Valid only in state 6.
        if (state != 6)
            throw new BAD_INV_ORDER("pi received_exception invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        // Built once per stored exception; the exception field itself is inherited from
        // RequestInfoImpl.
        if (receivedException == null)
        {
            receivedException = orb.create_any();
            // A SystemException is marshalled as it is. Anything else, such as a user exception,
            // is reported as UNKNOWN with COMPLETED_MAYBE, so the Any never carries the user
            // exception's own contents.
            if (exception instanceof SystemException)
            {
                // received exception is a system exception
                insertSystemException(receivedException, (SystemException) exception);
            }
            else
            {
                // received exception is unexpected so write Unknown
                UNKNOWN unknown = new UNKNOWN("pi client  received_exception  unknown user exception",
                        1330446337, CompletionStatus.COMPLETED_MAYBE);
                insertSystemException(receivedException, unknown);
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "received_exception:489", receivedException);

        return receivedException;
    }

    public String received_exception_id()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "received_exception_id:498");

        // Same state rule as received_exception: valid only in state 6.
        if (state != 6)
            throw new BAD_INV_ORDER("pi received_exception_id invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        if (receivedExceptionId == null)
        {
            // For a system exception, the id is derived from the Java class name through
            // Utility.repositoryIdOf.
            if (exception instanceof SystemException)
            {
                receivedExceptionId = Utility.repositoryIdOf(exception.getClass().getName());
            }
            else
            {
                // Otherwise the id is read ahead from the reply, which requires response to be a
                // ClientResponse. Any failure, including a failed cast or a null response, is
                // logged and falls back to the UNKNOWN id.
                try
                {
                    //Use look ahead
                    receivedExceptionId = ((ClientResponse) response).peekUserExceptionId();
                }
                //we are forgiving here and log the problem
                catch (Exception e)
                {
                    ORBRas.orbTrcLogger.exception(4104L, this, "received_exception_id:515", e);
                    receivedExceptionId = Utility.repositoryIdOf("org.omg.CORBA.UNKNOWN");
                }
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "received_exception_id:524", receivedExceptionId);

        return receivedExceptionId;
    }

    public TaggedComponent get_effective_component(int id)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "get_effective_component:533", Integer.toHexString(id));

        // Same state rule as the other request-side lookups: only state 4 is rejected.
        if (state == 4)
            throw new BAD_INV_ORDER("pi get_effective_component invalid",
                    1330446350, CompletionStatus.COMPLETED_NO);

        // A null result means the located profile has no component with this id, and that becomes
        // BAD_PARAM.
        byte[] data = delegate.locatedIOR().getProfile().getTaggedComponent(id);
        if (data == null)
            throw new BAD_PARAM("pi client get_effective_component  "
                    + "invalid component id (data is null)", 1330446364, CompletionStatus.COMPLETED_NO);

        TaggedComponent component = new TaggedComponent(id, data);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "get_effective_component:547");

        return component;
    }

    public TaggedComponent[] get_effective_components(int id)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "get_effective_components:556", Integer.toHexString(id));

        if (state == 4)
            throw new BAD_INV_ORDER("pi get_effective_components invalid",
                    1330446350, CompletionStatus.COMPLETED_NO);

        // Each Profile.TaggedComponent is copied into a new org.omg.IOP.TaggedComponent. An empty
        // match throws BAD_PARAM instead of returning an empty array.
        Profile.TaggedComponent[] components = (Profile.TaggedComponent[]) delegate.locatedIOR()
                .getProfile().getTaggedComponents(id);
        if (components.length == 0)
            throw new BAD_PARAM("pi client get_effective_component invalid component id (length=0)",
                    1330446364, CompletionStatus.COMPLETED_NO);

        TaggedComponent[] ret_components = new TaggedComponent[components.length];
        for (int i = 0; i < components.length; i++)
        {
            TaggedComponent c = new TaggedComponent(components[i].tag, components[i].component_data);
            ret_components[i] = c;
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "get_effective_components:573");

        return ret_components;
    }

    public Policy get_request_policy(int pType)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "get_request_policy:582", String.valueOf(pType));

        // Whenever the state check passes, the method still throws NO_IMPLEMENT, so no policy is
        // ever returned.
        if (state == 4)
            throw new BAD_INV_ORDER("pi get_request_policy invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        //Policy not supported at this time.
        throw new NO_IMPLEMENT("pi get_request_policy not implemented", 1229125932,
                CompletionStatus.COMPLETED_NO);
    }

    public void add_request_service_context(ServiceContext context, boolean replace)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "add_request_service_context:596", Integer
                    .toHexString(context.context_id), String.valueOf(replace));

        // A request context can be added only in state 3.
        if (state != 3)
            throw new BAD_INV_ORDER("pi add_request_service_context invalid",
                    1330446350, CompletionStatus.COMPLETED_NO);

        // The context is converted into the ORB's own ServiceContext type before it is stored on
        // the request.
        com.ibm.rmi.ServiceContext ctx = new com.ibm.rmi.ServiceContext(context.context_id,
                context.context_data);
        // A false result from setServiceContext means the context was not stored, which the
        // message treats as an existing id; this throws BAD_INV_ORDER with a different minor code
        // from the state check's.
        if (!request.setServiceContext(ctx, replace))
            throw new BAD_INV_ORDER("pi client add_request_service_context invalid - service context id exists",
                    1330446351,
                    CompletionStatus.COMPLETED_NO);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "add_request_service_context:608");
    }

    // Pertinent methods for Extended Interface...

    public RequestMessage getRequestMessage()
    {

        // Like the other extended-interface methods, this has no state check and hands back an
        // inherited field directly.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getRequestMessage:619");

        RequestMessage msg = header;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getRequestMessage:626");

        return msg;
    }

    public Object getConnectionData()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getConnectionData:635");

        Object ret = connData;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getConnectionData:642", ret);

        return ret;

    }

    public boolean isLocal()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "isLocal:651");

        boolean ret = isLocal;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "isLocal:658", String.valueOf(ret));


        return ret;

    }

    public int recursionLevel()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "recursionLevel:667");

        // Returns whatever setRecursionDepth last stored, or 0 if it was never called.
        int ret = recursionDepth;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "recursionLevel:674", String.valueOf(ret));

        return ret;
    }

    public ServiceContext getRequestServiceContext(int id)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getRequestServiceContext:683", Integer.toHexString(id));

        ServiceContext ret = null;
        com.ibm.CORBA.iiop.ServiceContext ctx;

        // Returns null when the request holds no context with this id; a found context is copied
        // into an org.omg.IOP.ServiceContext.
        if ((ctx = request.getServiceContext(id)) != null)
        {
            ret = new ServiceContext(ctx.getId(), ctx.getContextData());
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getRequestServiceContext:693");

        return ret;

    }

    public ServiceContext getReplyServiceContext(int id)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getReplyServiceContext:702", Integer.toHexString(id));

        ServiceContext ret = null;
        com.ibm.CORBA.iiop.ServiceContext ctx = null;

        // Returns null both before any reply is attached and when the reply has no context with
        // this id.
        if (this.response != null)
        {
            ctx = this.response.getServiceContext(id);
        }

        if (ctx != null)
        {
            ret = new ServiceContext(ctx.getId(), ctx.getContextData());
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getReplyServiceContext:714");

        return ret;
    }

    public TaggedComponent getEffectiveComponent(int tag)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getEffectiveComponent:723", Integer.toHexString(tag));

        TaggedComponent ret = null;
        // Same lookup as get_effective_component, but with no state check and null instead of
        // BAD_PARAM when the id is absent.
        byte[] data = delegate.locatedIOR().getProfile().getTaggedComponent(tag);
        if (data != null)
        {
            ret = new TaggedComponent(tag, data);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getEffectiveComponent:733");

        return ret;
    }

    public TaggedComponent[] getEffectiveComponents(int tag)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getEffectiveComponents:742", Integer.toHexString(tag));

        TaggedComponent[] ret = null;
        Profile.TaggedComponent[] comps = (Profile.TaggedComponent[]) delegate.locatedIOR().getProfile()
                .getTaggedComponents(tag);
        // An empty match gives null rather than an empty array, so callers must test for null.
        if (comps.length != 0)
        {
            ret = new TaggedComponent[comps.length];
            for (int i = 0; i < comps.length; i++)
            {
                ret[i] = new TaggedComponent(comps[i].tag, comps[i].component_data);
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getEffectiveComponents:756");

        return ret;
    }

    public void setException(java.lang.Throwable excep)
    {
        // Clear out stale exception/id data.

        super.setException(excep);
        // Clearing both caches after the superclass stores the new exception makes
        // received_exception and received_exception_id rebuild from it, instead of returning
        // values for an earlier exception.
        this.receivedException = null;
        this.receivedExceptionId = null;

    }

    public void setRecursionDepth(int i)
    {
        // Stored as given, with no range check.
        recursionDepth = i;
    }

    private void insertSystemException(org.omg.CORBA.Any any,
            org.omg.CORBA.SystemException exc)
    {
        // Marshal the exception with its type code and read it back into the any

        OutputStream out = (OutputStream) any.create_output_stream();
        // read_value parses the stream using this same type code, so the type code has to describe
        // what writeSystemException writes.
        TypeCode tc = Utility.typeSystemException(exc);
        any.type(tc);
        Utility.writeSystemException(exc, out);
        org.omg.CORBA.portable.InputStream in = out.create_input_stream();
        any.read_value(in, tc);
    }

}
