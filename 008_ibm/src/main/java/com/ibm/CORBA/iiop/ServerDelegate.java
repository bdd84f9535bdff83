/*
 * Serves the server side of a transient object adapter: createObjref stores a servant in the
 * object manager, builds an object key and IOR for it, and attaches a client delegate from a
 * per-key cache. dispatch goes the other way, resolving a request's key back to that servant and
 * routing the call to a special method, an InvokeHandler skeleton or a DynamicImplementation.
 * setOrb must run before either path, since the ORB supplies the transient server id checked on
 * each lookup and setOrb installs an object manager if none exists. Each dispatch brackets the
 * call with the delegate's request counter and the object manager's preinvoke, and turns most
 * failures into exception or forward replies.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.jtc.orb.map.MappingFactory;
import com.ibm.rmi.corba.ObjectManagerInterface;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.corba.TransientObjectManager;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.POA;

public class ServerDelegate
    implements ServerSubcontract
{
    /**
     * Maps an IOR plus servant to a client delegate, caching by object key so that references
     * carrying equal keys share one delegate.
     */
    private static final class ClientSubcontractMappingFactory
        implements MappingFactory
    {

        /**
         * Generic entry point; arg must be an Object array holding the IOR at index 0 and the
         * servant at index 1.
         */
        public Object get(Object arg)
        {
            Object args[] = (Object[])arg;
            return get((com.ibm.rmi.IOR)args[0], args[1]);
        }

        public com.ibm.rmi.corba.ClientSubcontract get(com.ibm.rmi.IOR ior, Object servant)
        {
            // The cache is keyed by the object key alone, not the whole IOR, so two IORs with
            // equal keys resolve to the same cached delegate.
            ObjectKey key = ior.getProfile().getObjectKeyObject();
            Object result = cache.get(key);
            boolean reused = true;
            // Holding the entry's monitor while checking and filling it keeps concurrent callers
            // for one key from each creating a delegate; a later caller finds the stored value and
            // takes the reuse path.
            if(result instanceof Cache.FutureEntry) {
                Cache.FutureEntry future = (Cache.FutureEntry)result;
                synchronized(future) {
                    result = future.get();
                    if(null == result) {
                        reused = false;
                        // Cache the newly-created resource.
                        com.ibm.rmi.corba.ClientSubcontract delegate =
                            serverDelegate.createClientSubcontract(ior, servant);
                        // Only ClientDelegate instances are cached, which is what lets the reuse
                        // branch below cast the cached value to ClientDelegate.
                        if (delegate instanceof ClientDelegate) {
                            if(ORBRas.isTrcLogging) {
                                ORBRas.orbTrcLogger.trace(4112L, this, "get:859", "Caching created ClientDelegate");
                            }
                            // future.get(delegate) stores the new delegate in the entry and yields
                            // the value that is returned.
                            result = future.get(delegate);
                        } else {
                            ORBRas.orbTrcLogger.trace(8200L, this, "get:865", "Unexpected ClientSubcontract type");
                        }
                    }
                }
            }
            // A reused delegate is rebound to the servant passed in on this call, so it dispatches
            // to the most recently exported servant for that key.
            if(reused) {
                if(ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8224L, this, "get:876", "Re-using cached ClientDelegate");
                ClientDelegate delegate = (ClientDelegate)result;
                delegate.setServant(servant, serverDelegate);
            }
            return (com.ibm.rmi.corba.ClientSubcontract)result;
        }

        private static final String CLASS;
        private final ServerDelegate serverDelegate;
        private final Cache cache = CacheFactories.WEAK.create(MapFactories.HASH);

        ClientSubcontractMappingFactory(ServerDelegate serverDelegate)
        {
            this.serverDelegate = serverDelegate;
        }

        static 
        {
            // Resolves the nested class once through class$ and keeps it in the outer static field
            // for later lookups.
            CLASS = (ServerDelegate.clientSubcontractMappingFactoryClass == null ? (ServerDelegate.clientSubcontractMappingFactoryClass = ServerDelegate.class$("com.ibm.CORBA.iiop.ServerDelegate$ClientSubcontractMappingFactory")) : ServerDelegate.clientSubcontractMappingFactoryClass).getName();
        }
    }


    /**
     * getDeclaredMethod sees only methods declared on the exact runtime class, so this flag is
     * true for ServerDelegate itself but false for a subclass that does not redeclare
     * constructSystemKey(UserKey); in that case the NoSuchMethodException is swallowed and
     * createObjref uses the byte-array form instead.
     */
    public ServerDelegate()
    {
        hasNewConstructSystemKey = false;
        clientSubcontractMappingFactory = new ClientSubcontractMappingFactory(this);
        // Detect whether the runtime class declares constructSystemKey(UserKey).
        try {
            hasNewConstructSystemKey = null != getClass().getDeclaredMethod("constructSystemKey", constructSystemKeyArgs);
        } catch (Exception ignored) {}
    }

    private void pmiInit()
    {
        pmiServer = orb.getPMIServer();
    }

    public final int getId()
    {
        return id;
    }

    public final void setId(int i)
    {
        id = i;
    }

    public final ORB getOrb()
    {
        return orb;
    }

    /**
     * The orb field is assigned first because pmiInit reads it; setObjectManager comes last and
     * keeps any manager already installed.
     */
    public final void setOrb(ORB orb)
    {
        this.orb = orb;
        pmiInit();
        setObjectManager();
    }

    /**
     * Installs the default transient manager only when none is set, so a subclass can override
     * this to supply its own.
     */
    protected void setObjectManager()
    {
        if(objectManager == null)
            objectManager = new TransientObjectManager();
    }

    public Class getClientSubcontractClass()
    {
        // Loads ClientDelegate lazily and memoizes it in a static field; a missing class surfaces
        // as NoClassDefFoundError via class$.
        return clientDelegateClass == null ? (clientDelegateClass = class$("com.ibm.CORBA.iiop.ClientDelegate")) : clientDelegateClass;
    }

    /**
     * Throws OBJECT_NOT_EXIST, each case with its own minor code, for a key from another server id
     * or one with no registered servant; when the servant is found it returns null, never an IOR.
     */
    public IOR locate(ObjectKey objectkey)
    {
        if(objectkey.getServerId() != orb.getTransientServerId())
            throw new OBJECT_NOT_EXIST((new StringBuilder()).append("BAD_SERVER_ID (1) for ").append(objectkey).toString(), 0x4942fc02, CompletionStatus.COMPLETED_NO);
        Object obj = getServant(objectkey);
        if(obj == null)
            throw new OBJECT_NOT_EXIST((new StringBuilder()).append("SERVANT_NOT_FOUND (2) for ").append(objectkey).toString(), 0x4942fc12, CompletionStatus.COMPLETED_NO);
        else
            return null;
    }

    public boolean isServantSupported()
    {
        return true;
    }

    /**
     * Same server-id check as locate, but a foreign key or a missing servant yields null instead
     * of an exception.
     */
    public Object getServant(ObjectKey objectkey)
    {
        Object obj = null;
        if(objectkey.getServerId() != orb.getTransientServerId())
            return null;
        else
            return objectManager.lookupServant(objectkey.getUserKeyObject());
    }

    /**
     * Like getServant but throws on failure, with minor codes distinct from locate's. When a PMI
     * plugin is present it reports the lookup time in milliseconds; a start of 1000 and an end of
     * 1003 reports 3.
     */
    private Object getServantForRequest(Request request)
    {
        Object obj = null;
        long l = 0L;
        long l1 = 0L;
        if(pmiServer != null)
            l = System.currentTimeMillis();
        ObjectKey objectkey = request.getObjectKeyObject();
        int i = objectkey.getServerId();
        int j = orb.getTransientServerId();
        if(i != j)
        {
            if(ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "getServantForRequest:352OBJECT_NOT_EXIST - BAD_SERVER_ID (2)", new Object[] {
                    new Integer(i), new Integer(j), objectkey
                });
            throw new OBJECT_NOT_EXIST((new StringBuilder()).append("BAD_SERVER_ID (2) for ").append(objectkey).toString(), 0x4942fc03, CompletionStatus.COMPLETED_NO);
        }
        UserKey userkey = objectkey.getUserKeyObject();
        Object obj1 = objectManager.lookupServant(userkey);
        if(obj1 == null)
        {
            if(ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "getServantForRequest:371 OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (1)", objectkey);
            throw new OBJECT_NOT_EXIST((new StringBuilder()).append("SERVANT_NOT_FOUND (1) for ").append(objectkey).toString(), 0x4942fc11, CompletionStatus.COMPLETED_NO);
        }
        if(pmiServer != null)
        {
            long l2 = System.currentTimeMillis();
            pmiServer.postObjectReferenceLookup(l2 - l);
        }
        return obj1;
    }

    /**
     * Returns a reply for every outcome except cancellation, ThreadDeath and forwards wrapped in
     * an UnknownException, which are rethrown to the caller.
     */
    public ServerResponse dispatch(ServerRequest serverrequest)
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "dispatch:408");
        Object obj = null;
        String s = null;
        Object obj1 = null;
        com.ibm.rmi.corba.ClientSubcontract clientsubcontract = null;
        ServantObjectImpl servantobjectimpl = null;
        ServerResponse serverresponse = null;
        ServerRequestImpl serverrequestimpl = (ServerRequestImpl)serverrequest;
        try
        {
            ServerRequestInfoImpl obj2 = null;
            com.ibm.rmi.pi.InterceptorManager interceptormanager = (com.ibm.rmi.pi.InterceptorManager)orb.getInterceptorManager();
            // With server interceptors, the request info is made thread-current and
            // throwInterceptorException runs before servant lookup, so anything it throws goes
            // through the catch blocks below like any other failure.
            if(interceptormanager.haveServerInterceptors())
            {
                obj2 = serverrequestimpl.getServerRequestInfo();
                interceptormanager.setThreadCurrent(obj2.getRequestCurrent());
                serverrequestimpl.throwInterceptorException();
            }
            s = serverrequestimpl.getOperationName();
            obj = getServantForRequest(serverrequestimpl);
            // The servant must be an ObjectImpl whose delegate is a ClientSubcontract, as
            // createObjref arranges; anything else fails with a ClassCastException and becomes an
            // unknown-exception reply.
            clientsubcontract = (com.ibm.rmi.corba.ClientSubcontract)((ObjectImpl)obj)._get_delegate();
            servantobjectimpl = clientsubcontract.getServant();
            // A negative count from the delegate is reported to the client as OBJECT_NOT_EXIST
            // rather than dispatching.
            int i = clientsubcontract.incrementRequestCounter();
            if(i < 0)
            {
                String s1 = obj.getClass().getName();
                if(ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:445 OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (3)", s1);
                throw new OBJECT_NOT_EXIST((new StringBuilder()).append("SERVANT_NOT_FOUND (3) for ").append(s1).append(".").append(s).toString(), 0x4942fc13, CompletionStatus.COMPLETED_NO);
            }
            serverrequestimpl.consumeServiceContexts();
            // The preinvoke result is stored on the request by setPostInvoke, together with this
            // delegate and the servant, so that the matching postinvoke can be made with it later.
            Object obj3 = doPreinvoke(obj, s);
            serverrequestimpl.setPostInvoke(this, null, obj, obj3);
            // Special method names are checked first, so they take precedence even for
            // InvokeHandler servants; any servant that is neither is cast to
            // DynamicImplementation.
            if(SpecialMethod.isSpecialMethod(s))
                serverresponse = dispatchSpecialMethod(interceptormanager, obj2, s, obj, serverrequestimpl);
            else
            if(obj instanceof InvokeHandler)
                serverresponse = dispatchInvokeHandler(interceptormanager, obj2, s, obj, serverrequestimpl);
            else
                serverresponse = dispatchDynamic(interceptormanager, obj2, s, obj, serverrequestimpl);
        }
        catch(CancelRequestException cancelrequestexception)
        {
            throw cancelrequestexception;
        }
        catch(UnknownException unknownexception)
        {
            // Cancellations and wrapped forwards hidden inside an UnknownException are unwrapped
            // and rethrown; any other cause is traced and sent back as an unknown-exception reply.
            if(unknownexception.originalEx instanceof CancelRequestException)
                throw (CancelRequestException)unknownexception.originalEx;
            else
            if(unknownexception.originalEx instanceof ForwardRequestWrapper)
                throw (ForwardRequestWrapper)unknownexception.originalEx;
            else
                ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:491", s, unknownexception.originalEx);
            serverresponse = serverrequestimpl.createUnknownExceptionResponse(unknownexception);
        }
        catch(ThreadDeath threaddeath)
        {
            // ThreadDeath is rethrown so that a thread stop is not turned into a reply by the
            // catch-all below.
            throw threaddeath;
        }
        catch(Throwable throwable)
        {
            ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:503", s, throwable);
            // SystemException becomes a system-exception reply, both forward forms become a
            // location-forward reply to the target's IOR, and anything else is wrapped in
            // UnknownException.
            if(throwable instanceof SystemException)
                serverresponse = serverrequestimpl.createSystemExceptionResponse((SystemException)throwable);
            else
            if(throwable instanceof ForwardRequest)
            {
                org.omg.CORBA.Object obj5 = ((ForwardRequest)throwable).forward;
                serverresponse = serverrequestimpl.createLocationForward(orb.objectToIOR(obj5));
            } else
            if(throwable instanceof ForwardRequestWrapper)
            {
                org.omg.CORBA.Object obj6 = ((ForwardRequestWrapper)throwable).forward.forward;
                serverresponse = serverrequestimpl.createLocationForward(orb.objectToIOR(obj6));
            }
            else
                serverresponse = serverrequestimpl.createUnknownExceptionResponse(new UnknownException(throwable));
        }
        finally
        {
            // The decrement runs only once the servant, its delegate and its servant object were
            // all obtained; failures before that point leave the counter untouched.
            if(obj != null && clientsubcontract != null && servantobjectimpl != null)
                clientsubcontract.decrementRequestCounter(servantobjectimpl);
        }
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:534");
        return serverresponse;
    }

    /**
     * Interceptors see the request at receive-request time with the target already set, before the
     * special method runs; the special method's return value is the reply.
     */
    private ServerResponse dispatchSpecialMethod(com.ibm.rmi.pi.InterceptorManager interceptormanager, ServerRequestInfoImpl serverrequestinfoimpl, String s, Object obj, ServerRequestImpl serverrequestimpl)
        throws Throwable
    {
        Object obj1 = null;
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "dispatchSpecialMethod:560", s, obj.getClass().getName());
        if(interceptormanager.haveServerInterceptors())
        {
            serverrequestinfoimpl.setTarget(obj);
            interceptormanager.iterateReceiveRequest(serverrequestinfoimpl);
        }
        obj1 = SpecialMethod.getSpecialMethod(s).invoke(obj, serverrequestimpl);
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatchSpecialMethod:577");
        return ((ServerResponse) (obj1));
    }

    private ServerResponse dispatchInvokeHandler(com.ibm.rmi.pi.InterceptorManager interceptormanager, ServerRequestInfoImpl serverrequestinfoimpl, String s, Object obj, ServerRequestImpl serverrequestimpl)
        throws Throwable
    {
        Object obj1 = null;
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "dispatchInvokeHandler:602", s, obj.getClass().getName());
        if(interceptormanager.haveServerInterceptors())
        {
            serverrequestinfoimpl.setTarget(obj);
            interceptormanager.iterateReceiveRequest(serverrequestinfoimpl);
        }
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "dispatchInvokeHandler:616 _invoke", s, obj.getClass().getName());
        // The request object is passed twice because it serves as both the argument input stream
        // and the ResponseHandler that creates the reply.
        ServerResponse serverresponse = (ServerResponse)((InvokeHandler)obj)._invoke(s, serverrequestimpl, serverrequestimpl);
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatchInvokeHandler:628");
        return serverresponse;
    }

    /**
     * Wraps the request in a dynamic-skeleton request, invokes the servant, then builds the reply
     * from the Any returned by checkResultCalled.
     */
    private ServerResponse dispatchDynamic(com.ibm.rmi.pi.InterceptorManager interceptormanager, ServerRequestInfoImpl serverrequestinfoimpl, String s, Object obj, ServerRequestImpl serverrequestimpl)
        throws Exception
    {
        Object obj1 = null;
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "dispatchDynamic:653", s, obj.getClass().getName());
        com.ibm.rmi.corba.ServerRequestImpl serverrequestimpl1 = new com.ibm.rmi.corba.ServerRequestImpl(serverrequestimpl, orb, interceptormanager, serverrequestinfoimpl, obj);
        DynamicImplementation dynamicimplementation = (DynamicImplementation)obj;
        Request request = serverrequestimpl;
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "dispatchDynamic:668 invoke", s, obj.getClass().getName());
        dynamicimplementation.invoke(serverrequestimpl1);
        Any any = serverrequestimpl1.checkResultCalled();
        ServerResponse serverresponse;
        // A null Any gives a normal reply carrying the marshalled parameters. An Any whose type id
        // is a system-exception id is decoded and sent as a system exception, and any other Any is
        // written as a user-exception reply.
        if(any == null)
        {
            serverresponse = serverrequestimpl.createResponse(null);
            serverrequestimpl1.marshalReplyParams((OutputStream)serverresponse);
        } else
        if(Utility.isSystemException(any.type().id()))
        {
            SystemException systemexception = Utility.readSystemException(any.create_input_stream());
            serverresponse = serverrequestimpl.createSystemExceptionResponse(systemexception);
        } else
        {
            serverresponse = serverrequestimpl.createUserExceptionResponse();
            any.write_value((OutputStream)serverresponse);
        }
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatchDynamic:706");
        return serverresponse;
    }

    /**
     * Uses the user key from the reference's profile 0 to drop the servant from the object
     * manager, then unexports the delegate.
     */
    public void destroyObjref(Object obj)
    {
        ObjectImpl objectimpl = (ObjectImpl)obj;
        com.ibm.rmi.corba.ClientSubcontract clientsubcontract = (com.ibm.rmi.corba.ClientSubcontract)objectimpl._get_delegate();
        ObjectKey objectkey = clientsubcontract.marshal().getProfile(0).getObjectKeyObject();
        objectManager.deleteServant(objectkey.getUserKeyObject());
        clientsubcontract.unexport();
    }

    /**
     * With a null userkey, the object manager stores the servant and assigns the key; a
     * caller-supplied key is used as given and the servant is not stored here.
     */
    public Object createObjref(UserKey userkey, Object obj, Profile profile)
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createObjref:762");
        ObjectImpl objectimpl = (ObjectImpl)obj;
        String s = getImplId(objectimpl);
        if(userkey == null)
            userkey = objectManager.storeServant(obj);
        ObjectKey objectkey = null;
        if(hasNewConstructSystemKey) {
            // The runtime class declares constructSystemKey(UserKey);
            // otherwise fall back to the constructSystemKey(byte[]) form.
            objectkey = constructSystemKey(userkey);
        } else {
            // Lets a subclass that overrides only the byte-array form work on raw key bytes; the
            // default implementation wraps them back into a UserKeyImpl.
            objectkey = new ObjectKey(constructSystemKey(userkey.getBytes()));
        }
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb, s, profile, objectkey, obj);
        objectimpl._set_delegate(clientSubcontractMappingFactory.get(ior, obj));
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "createObjref:796");
        return objectimpl;
    }

    /**
     * Instantiates the class from getClientSubcontractClass through its no-argument constructor;
     * any failure here is reported as OBJ_ADAPTER.
     */
    private com.ibm.rmi.corba.ClientSubcontract createClientSubcontract(com.ibm.rmi.IOR ior, Object servant)
    {
        try
        {
            com.ibm.rmi.corba.ClientSubcontract clientsubcontract = (com.ibm.rmi.corba.ClientSubcontract)getClientSubcontractClass().newInstance();
            clientsubcontract.setOrb(orb, ior, servant, this);
            return clientsubcontract;
        }
        catch(Exception exception)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "createClientSubContract:909", exception);
            throw new OBJ_ADAPTER((new StringBuilder()).append("ORB_CONNECT_ERROR (8) ").append(exception.getMessage()).toString(), 0x4942fb92, CompletionStatus.COMPLETED_NO);
        }
    }

    public ObjectKey constructSystemKey(UserKey userkey)
    {
        return constructSystemKey(userkey, null);
    }

    protected byte[] constructSystemKey(byte abyte0[])
    {
        return constructSystemKey(new UserKeyImpl(abyte0), null).getBytes();
    }

    /**
     * Embeds this delegate's id and the ORB's current transient server id, the same id that
     * locate, getServant and getServantForRequest compare against.
     */
    protected ObjectKey constructSystemKey(UserKey userkey, byte abyte0[])
    {
        return new ObjectKey(0x4c4d4249, id, orb.getTransientServerId(), userkey, abyte0);
    }

    private static String getImplId(ObjectImpl objectimpl)
    {
        // Uses the first repository id as the type id; an object with no ids throws
        // ArrayIndexOutOfBoundsException.
        String as[] = objectimpl._ids();
        return as[0];
    }

    protected Profile getServerIIOPProfile()
    {
        return orb.getTransportManager().getServerIIOPProfile();
    }

    public Object doPreinvoke(Object obj, String s)
    {
        return objectManager.preinvoke(obj, s);
    }

    /**
     * Only the preinvoke result obj1 is handed to the object manager; the other arguments are
     * unused here.
     */
    public void doPostinvoke(POA poa, ObjectKey objectkey, Object obj, Object obj1, String s)
    {
        objectManager.postinvoke(obj1);
    }

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError, keeping the message.
     */
    static Class class$(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    protected ORB orb;
    /**
     * Embedded in every object key built by constructSystemKey.
     */
    protected int id;
    protected ObjectManagerInterface objectManager;
    /**
     * Null when the ORB supplies no PMI plugin, in which case lookup timing is skipped.
     */
    private PMIPlugin pmiServer;
    static Class clientDelegateClass;
    private boolean hasNewConstructSystemKey;
    /**
     * Parameter list for the getDeclaredMethod probe in the constructor.
     */
    private static final Class[] constructSystemKeyArgs = new Class[] {
        ServerDelegate.userKeyClass == null ? (ServerDelegate.userKeyClass = ServerDelegate.class$("com.ibm.CORBA.iiop.UserKey")) : ServerDelegate.userKeyClass
    };
    private final ClientSubcontractMappingFactory clientSubcontractMappingFactory;
    static Class userKeyClass;
    static Class clientSubcontractMappingFactoryClass;
}
