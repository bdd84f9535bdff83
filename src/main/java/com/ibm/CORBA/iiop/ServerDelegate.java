package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.ConcurrentCache;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.jtc.orb.map.MappingFactory;
import com.ibm.rmi.corba.ObjectManagerInterface;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.ServerRequestImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.corba.TransientObjectManager;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.POA;

/**
 * Server delegate for portable object adapter.
 *
 */
public class ServerDelegate implements ServerSubcontract {
    private static final String CLASS = ServerDelegate.class.getName();

    // backpointers
    protected ORB orb;

    // when there is more than one adapter per ORB
    protected int id;

    protected ObjectManagerInterface objectManager;

    /**
     * This is the PMI "Eye in the Server" interface.
     */
    private PMIPlugin pmiServer;

    /**
     * Multi Threaded model plugin
     *
     * This plugin will determine if we should dispatch the request being
     * processed by this thread. In addition, this plugin provides a handle
     * to the "observer pattern" that will provide the mechanism to
     * finish servicing the request in a different thread.
     */
    protected AsynchronousServantPlugin asynchPlugin;

    public ServerDelegate() {
        // Determine whether the runtime class declares constructSystemKey(UserKey)
        try {
            // getDeclaredMethod sees only methods declared by the exact runtime class, not
            // inherited ones. A subclass that does not itself declare constructSystemKey(UserKey)
            // throws here, the flag stays false, and createObjref goes through the byte[] overload
            // instead.
            hasNewConstructSystemKey = null != getClass().getDeclaredMethod("constructSystemKey", cskArgs);
        } catch (Exception ex) {
            // not declared by the runtime class; the byte[] form is used instead
        }
    } // <init>

    private static final Class cskArgs[] = new Class[] { UserKey.class };

    /**
     * True when the runtime class declares constructSystemKey(UserKey).
     */
    private boolean hasNewConstructSystemKey = false;

    //**************************************************
    // ServerSubcontract interface
    //**************************************************

    /**
     * Step 1.1 - initialize this subcontract instance with post(ORB) initializations.
     */
    private void pmiInit() {
        pmiServer = orb.getPMIServer();
    }

    /**
     * Step 1.2 - get the AsynchronousServantPlugin (if available) from the orb.
     ****/
    private void asynchPluginInit() {
        asynchPlugin = orb.getAsynchronousServantPlugin();
    }

    /**
     * Getter for id instance field of this class.
     *
     * @return {@link #id}
     */
    public final int getId() {
        return this.id;
    }

    /**
     * Setter for id instance field of this class.
     *
     * @param id value to set
     */
    public final void setId(int id) {
        this.id = id;
    }

    /**
     * Getter for orb instance field of this class.
     *
     * @return {@link #orb}
     */
    public final ORB getOrb() {
        return this.orb;
    }

    /**
     * Setter for orb instance field of this class.
     *
     * @param orb value to set
     */
    public final void setOrb(ORB orb) {
        this.orb = orb;

        // Step 1 - initialize this Subcontract instance.
        pmiInit();
        // orb must be assigned first, because all three initialisers read it. Calling setOrb again
        // re-reads the plugins but keeps an existing object manager.
        setObjectManager();
        asynchPluginInit();
    }

    /**
     * Set a default <code>com.ibm.rmi.corba.TransientObjectManager</code> instance if the
     * <code>objectManager</code> field was not set previous to this call.
     * To be overridden by derived classes.
     *
     * @see com.ibm.rmi.corba.TransientObjectManager
     */
    protected void setObjectManager() {
        // A manager set by a subclass before setOrb is kept. Only a missing one is replaced with a
        // TransientObjectManager.
        if (objectManager == null) {
            objectManager = new TransientObjectManager();
        }
    }

    //**************************************************
    // Subcontract interface
    //**************************************************

    public Class getClientSubcontractClass() {
        return ClientDelegate.class;
    }

    /**
     * Throws CORBA::OBJECT_NOT_EXIST if the key belongs to another server
     * or no servant is found for it; otherwise returns null.
     */
    public IOR locate(ObjectKey key) {

        // The return value is always null. A non-null return is never produced; failure is
        // signalled only by OBJECT_NOT_EXIST.
        if (key.getServerId() != orb.getServerId())
            throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (" + 1 + ") for " + key,
                                       1229126658,
                                       CompletionStatus.COMPLETED_NO);

        // The server id already matched, so a null here means the object manager has no servant
        // for this user key.
        if (getServant(key) == null)
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (" + 2 + ") for " + key,
                                       1229126674,
                                       CompletionStatus.COMPLETED_NO);

        // Object is supported, let client do normal get_servant
        return null;

    }

    // true if 'getServant' will return a servant to someone other
    // than the dispatch thread.
    public boolean isServantSupported() {
        return true;
    }

    public Object getServant(ObjectKey key) {
        Object servant = null;

        if (key.getServerId() != orb.getServerId()) {
            return null;
        }

        // Unlike locate, a key for another server yields null instead of an exception.
        return objectManager.lookupServant(key.getUserKeyObject());
    }

    private Object getServantForRequest(Request request) {

        // Timing variables for PMI data
        Object servant;
        // Elapsed time is reported only for successful lookups. Both failure paths throw before
        // the PMI call.
        long startTime = 0, endTime = 0;

        // Check timing for PMI data
        if (pmiServer != null) {
            startTime = System.currentTimeMillis();
        }

        ObjectKey key = request.getObjectKeyObject();
        int keyServerId = key.getServerId();
        int orbServerId = orb.getServerId();
        if (keyServerId != orbServerId) {
            if (Trc.enabled())
                Trc.complete(Trc.FINER, "OBJECT_NOT_EXIST - BAD_SERVER_ID (2)",
                             new Object[] { keyServerId, orbServerId, key }, CLASS, "getServantForRequest:383");

            // The numbers in "(2)" and "(1)" only tell apart which lookup path raised the same
            // exception type.
            throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (" + 2 + ") for " + key,
                                       1229126659,
                                       CompletionStatus.COMPLETED_NO);
        }

        servant = objectManager.lookupServant(key.getUserKeyObject());

        if (servant == null) {
            if (Trc.enabled())
                Trc.complete(Trc.FINER,
                             " OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (1)",
                             key, CLASS, "getServantForRequest:397");

            // Servant must have been deleted, thrown correct exception
            throw new OBJECT_NOT_EXIST(
                                       "SERVANT_NOT_FOUND (" + 1 + ") for " + key,
                                       1229126673,
                                       CompletionStatus.COMPLETED_NO);
        }

        if (pmiServer != null) {
            endTime = System.currentTimeMillis();
            pmiServer.postObjectReferenceLookup(endTime - startTime);
        }

        return servant;
    }

    /**
     * Get the servant from the request and invoke it.
     */
    public ServerResponse dispatch(ServerRequest request) {

        if (Trc.enabled())
            Trc.begin(Trc.FINE, CLASS, "dispatch:428");

        // Setup tracing (RAS)
        Object servant = null;
        String requestOperation = null;
        ServerResponse response = null;
        com.ibm.rmi.corba.ClientSubcontract delegate = null;
        ServantObjectImpl servantObject = null;

        // Inside a valid request scope, so cast to 'this' type
        ServerRequestReader serverRequest = (ServerRequestReader) request;

        try {

            // Setup PI for this request
            ServerRequestInfoImpl picurrent = null;
            com.ibm.rmi.pi.InterceptorManager interceptorManager = (com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager();

            // This runs before the servant lookup. If it throws, no request counter has been taken
            // and the finally block does nothing.
            if (interceptorManager.haveServerInterceptors())
                serverRequest.throwInterceptorException();

            requestOperation = serverRequest.getOperationName();

            // Lookup servant for request - exception if not found
            servant = getServantForRequest(serverRequest);

            // Get the servant for this request
            delegate = (com.ibm.rmi.corba.ClientSubcontract) ((ObjectImpl) servant)._get_delegate();
            servantObject = delegate.getServant();

            // track the number of request on the servant so we can avoid removing it
            // if it is still in used

            // increment the number of requests and verify that the servant was not
            // deleted while we were looking for it
            if (delegate.incrementRequestCounter() < 0) {
                if (Trc.enabled())
                    Trc.complete(Trc.FINE, CLASS, "dispatch:458 OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (3)", servant.getClass().getName());

                throw new OBJECT_NOT_EXIST(
                                           "SERVANT_NOT_FOUND (" + 3 + ") for " + servant.getClass().getName() + "." + requestOperation,
                                           1229126675,
                                           CompletionStatus.COMPLETED_NO);
            }

            // Process service contexts
            serverRequest.consumeServiceContexts();

            // If the servant knows how to handle this request asynchronously, and
            // the request is not already set with the "needsDelayedProcessing" flag,
            // then see if the plugin allows the request to be stalled.
            if ((null != asynchPlugin) && (asynchPlugin.isAsynchServant(servantObject.servant)) && !serverRequest.needsDelayedProcessing()) {
                // The order is fixed: StalledRequestObserverFactory reads index 0 as the
                // RequestHandler and index 1 as the ServerRequestReader.
                Object[] callbackArgs = new Object[] { getOrb(),
                                                      serverRequest };
                if (asynchPlugin.shouldRequestBeStalled(requestOperation, servantObject.servant, (InputStream) serverRequest, callbackArgs)) {
                    // The Request will be asynchronously processed.
                    // Mark the request as delayed and return without
                    // processing it.
                    serverRequest.setDelayedProcessing(true);

                    if (Trc.enabled())
                        Trc.complete(Trc.FINE,
                                     "Stalling request=" + serverRequest.getRequestId() +
                                                        ", operation=" + serverRequest.getOperationName(),
                                     CLASS, "dispatch:483");

                    // A null response means no reply is produced on this thread. The finally block
                    // still releases the request counter.
                    return null;
                } // endIf the request should be stalled
            } // endif Request is to Asynch servant AND was not already stalled

            // with server interceptors, get the ServerRequestInfoImpl and make its current the thread's current
            if (interceptorManager.haveServerInterceptors()) {
                // This is set only after the stall check, so a stalled request never installs the
                // interceptor current on this thread.
                picurrent = serverRequest.getServerRequestInfo();
                interceptorManager.setThreadCurrent(picurrent.getRequestCurrent());
            }

            // Do preinvoke and remember state so we can postinvoke
            serverRequest.setPostInvoke(this, null, servant, doPreinvoke(servant, requestOperation));

            // look for "special methods"!
            if (SpecialMethod.isSpecialMethod(requestOperation)) {
                response = dispatchSpecialMethod(interceptorManager, picurrent, requestOperation, servant, serverRequest);
            } else {
                if (servant instanceof InvokeHandler) {
                    InvokeHandler invokeHandler = (InvokeHandler) servant;

                    // A request resumed after being delayed is invoked through
                    // the request's asynchronous invoke handler.
                    if (asynchPlugin != null && serverRequest.needsDelayedProcessing()) {
                        serverRequest.setDelayedProcessing(false);
                        invokeHandler = serverRequest.getAsynchronousInvokeHandler();
                    }

                    response = dispatchInvokeHandler(interceptorManager, picurrent, requestOperation, servant, serverRequest, invokeHandler);
                } else {
                    response = dispatchDynamic(interceptorManager, picurrent, requestOperation, servant, serverRequest);
                } // endIf not inheriting interface Skeleton
            } // endIf NOT a special method

        } catch (CancelRequestException c) {
            // Cancellation is rethrown untouched rather than turned into a reply. It must be
            // caught before the Throwable clause below.
            throw c;
        } catch (UnknownException unknownException) {
            // A CancelRequestException will be wrapped.  So that TCP layer has a chance
            // to clean itself up, we will unwrap it and rethrow it
            if (unknownException.originalEx instanceof CancelRequestException)
                throw (CancelRequestException) unknownException.originalEx;
            // Check for the wrapped form of ForwardRequest.
            if (unknownException.originalEx instanceof ForwardRequestWrapper)
                throw (ForwardRequestWrapper) unknownException.originalEx;

            if (Trc.enabled())
                Trc.warn(requestOperation, unknownException.originalEx, CLASS, "dispatch:528");
            response = serverRequest.createUnknownExceptionResponse(unknownException);

        } catch (ThreadDeath t) {
            // ThreadDeath is rethrown so the thread can terminate instead of being reported to the
            // client.
            throw t;

        } catch (Throwable t) {
            // FFDC is recorded for every Throwable that reaches here, whether or not tracing is
            // enabled.
            Trc.ffdc(t, CLASS, "dispatch:536");

            if (t instanceof SystemException) {
                response = serverRequest.createSystemExceptionResponse(
                                                                       (SystemException) t);
            } else if (t instanceof ForwardRequest) {
                org.omg.CORBA.Object forward = ((ForwardRequest) t).forward;
                // A ForwardRequest thrown by the servant or an interceptor becomes a
                // location-forward reply, not an exception reply.
                response = serverRequest.createLocationForward(orb.objectToIOR(forward));
            } else if (t instanceof ForwardRequestWrapper) {
                // The wrapper carries a ForwardRequest, whose target becomes a location-forward
                // reply, as in the branch above.
                org.omg.CORBA.Object forward = ((ForwardRequestWrapper) t).forward.forward;
                response = serverRequest.createLocationForward(orb.objectToIOR(forward));
            } else {
                // public API says that if exception is thrown by
                //  servant that is not user exception and cannot be represented
                //  in the IDL signature, then UNKNOWN is thrown back to client

                if (serverRequest.hasException()) {
                    // The request already has an exception; report this
                    // Throwable as UNKNOWN
                    UNKNOWN theUNKNOWN = new UNKNOWN(t.toString());
                    // The original Throwable is kept as the cause so it survives in the
                    // system-exception reply.
                    theUNKNOWN.initCause(t);
                    response = serverRequest.createSystemExceptionResponse(theUNKNOWN);
                } else {
                    UnknownException theUnknown = new UnknownException(t);
                    theUnknown.initCause(t);
                    response = serverRequest.createUnknownExceptionResponse(theUnknown);
                }
            }
        } finally {
            // Remove the ref to the servant no longer needed for this request
            if (servant != null && delegate != null && servantObject != null) {

                // This runs on every exit once the servant's delegate and ServantObjectImpl are
                // known: normal reply, converted exception, rethrow, and also the stall path that
                // returns null. It also runs when incrementRequestCounter returned a negative
                // value.
                delegate.decrementRequestCounter(servantObject);
            }
        }

        // This is not reached on the stall return or on a rethrow.
        if (Trc.enabled())
            Trc.complete(Trc.FINE, CLASS, "dispatch:568");
        return response;
    }

    private ServerResponse dispatchSpecialMethod(
                                                 com.ibm.rmi.pi.InterceptorManager interceptorManager,
                                                 ServerRequestInfoImpl picurrent,
                                                 String requestOperation,
                                                 Object servant,
                                                 ServerRequestReader serverRequest)
                                                                                   throws Throwable {
        ServerResponse response = null;

        if (interceptorManager.haveServerInterceptors()) {
            picurrent.setTarget(servant);
            interceptorManager.iterateReceiveRequest(picurrent);
        }

        // invoke the API method
        response = SpecialMethod.getSpecialMethod(requestOperation).invoke(servant, serverRequest);

        return response;
    }

    private ServerResponse dispatchInvokeHandler(
                                                 com.ibm.rmi.pi.InterceptorManager interceptorManager,
                                                 ServerRequestInfoImpl picurrent,
                                                 String requestOperation,
                                                 Object servant,
                                                 ServerRequestReader serverRequest,
                                                 InvokeHandler skel)
                                                                    throws Throwable {
        ServerResponse response = null;

        if (interceptorManager.haveServerInterceptors()) {
            picurrent.setTarget(servant);
            interceptorManager.iterateReceiveRequest(picurrent);
        }

        if (Trc.enabled())
            Trc.info(Trc.FINE, requestOperation, servant.getClass().getName(), CLASS, "dispatchInvokeHandler:627");

        // Invoke method on servant
        response = (ServerResponse) skel._invoke(requestOperation, (InputStream) serverRequest, serverRequest);
        return response;
    }

    /**
     * Handle dynamic interface (org.omg.CORBA.DynamicImplementation) dispatch.
     */
    private ServerResponse dispatchDynamic(
                                           com.ibm.rmi.pi.InterceptorManager interceptorManager,
                                           ServerRequestInfoImpl picurrent,
                                           String requestOperation,
                                           Object servant,
                                           ServerRequestReader serverRequest) throws Exception {
        ServerResponse response = null;

        // otherwise use DynamicImplementation, create a
        // ServerRequestImpl
        ServerRequestImpl dsr = new ServerRequestImpl(
                                                      serverRequest,
                                                      orb,
                                                      interceptorManager,
                                                      picurrent,
                                                      servant);

        // Invoke corresponding method, trace it
        DynamicImplementation dimpl = (DynamicImplementation) servant;
        InputStream in = (InputStream) serverRequest;

        if (Trc.enabled())
            Trc.info(Trc.FINE, "invoke" + requestOperation + servant.getClass().getName(), CLASS, "dispatchDynamic:663");

        // if it is a dynamic, then we always need a ServerRequestImpl
        dimpl.invoke(dsr);

        // Create a response
        Any arg = dsr.checkResultCalled();

        // Null means the dynamic servant set no exception, so the reply carries the marshalled out
        // parameters.
        if (arg == null) {
            response = serverRequest.createResponse(null);
            dsr.marshalReplyParams((OutputStream) response);
        } else {
            // Only the Any's type id decides whether this is a system-exception reply or a
            // user-exception reply carrying the Any's value.
            if (Utility.isSystemException(arg.type().id())) {
                SystemException ex = Utility.readSystemException(arg.create_input_stream());
                response = serverRequest.createSystemExceptionResponse(ex);
            } else {
                response = serverRequest.createUserExceptionResponse();
                arg.write_value((OutputStream) response);
            }
        }
        return response;
    }

    public void destroyObjref(Object servant) {

        com.ibm.rmi.corba.ClientSubcontract csc = (com.ibm.rmi.corba.ClientSubcontract) ((ObjectImpl) servant)._get_delegate();
        // The key comes from the first profile of the reference's own IOR. The servant is removed
        // from the manager before the reference is unexported.
        ObjectKey key = csc.marshal().getProfile(0).getObjectKeyObject();

        objectManager.deleteServant(key.getUserKeyObject());
        csc.unexport();
    } // destroyObjref

    /**
     * Create an object reference ( object implementation or servant )
     * by associating the given servant with this object's client side
     * subcontract.
     * <p>
     * If objectKey is null, the servant is stored in the object manager
     * and the returned user key is used.
     */
    public Object createObjref(UserKey objectKey, Object servant, Profile profile) {
        if (Trc.enabled())
            Trc.begin(Trc.FINER, CLASS, "createObjref:746");
        ObjectKey key;
        com.ibm.rmi.IOR ior;
        ObjectImpl objImpl = (ObjectImpl) servant;
        String implName = getImplId(objImpl);

        // A null key makes the object manager both store the servant and choose its key.
        if (objectKey == null) {
            // Store it in the object manager and get the UserKey
            objectKey = objectManager.storeServant(servant);
        }

        // That gets us our Object Key ( as a UserKey )
        if (hasNewConstructSystemKey)
            key = constructSystemKey(objectKey);
        else
            key = new ObjectKey(constructSystemKey(objectKey.getBytes()));

        // Now construct the IOR
        ior = new com.ibm.rmi.IOR(orb, implName, profile, key, servant);

        // References built with the same object key share one cached ClientDelegate.
        objImpl._set_delegate(clientSubcontractMappingFactory.get(ior, servant));

        if (Trc.enabled())
            Trc.complete(Trc.FINER, CLASS, "createObjref:776");

        return objImpl;
    }

    /**
     * Factory responsible for finding or creating instances of
     * ClientSubcontract's for this server delegate.
     */
    private static final class ClientSubcontractMappingFactory implements
                                                              MappingFactory {
        private static final String CLASS = ClientSubcontractMappingFactory.class.getName();

        /**
         * The cache holds entries weakly, so a delegate whose key is no longer referenced may be
         * dropped and later recreated.
         */
        private final ConcurrentCache cache = CacheFactories.CONCURRENT_WEAK.create(MapFactories.CONCURRENT_HASH);

        private final ServerDelegate serverDelegate;

        ClientSubcontractMappingFactory(ServerDelegate serverDelegate) {
            this.serverDelegate = serverDelegate;
        }

        /**
         * The argument is an array of exactly two items: the IOR, then the servant.
         */
        public Object get(Object o) {
            Object[] args = (Object[]) o;
            return get((com.ibm.rmi.IOR) args[0], args[1]);
        }

        /**
         * Get cached or else create a new ClientSubcontract for the given Servant.
         *
         * @param ior with profile containing object key
         */
        public com.ibm.rmi.corba.ClientSubcontract get(com.ibm.rmi.IOR ior, Object servant) {
            ObjectKey key = ior.getProfile().getObjectKeyObject();

            Object value = cache.get(key);

            boolean found = true; // Did we find something in the cache?

            // A value that is not a FutureEntry is left as found. It is then used as a
            // ClientDelegate and has its servant rebound below.
            if (value instanceof Cache.FutureEntry) {
                Cache.FutureEntry futureEntry = (Cache.FutureEntry) value;

                /*
                 * Synchronized on the FutureEntry to prevent simultaneous invocations
                 * resulting in multiple ClientDelegates being created for the same
                 * ServerDelegate and the same key.
                 */
                synchronized (futureEntry) {
                    value = futureEntry.get();

                    // Null means no delegate has been stored for this key yet. Holding the entry's
                    // lock lets only one thread create and store it.
                    if (null == value) {
                        found = false;
                        com.ibm.rmi.corba.ClientSubcontract clientDelegate = serverDelegate.createClientSubcontract(ior, servant);

                        // Only ClientDelegate instances are cached.
                        if (clientDelegate instanceof ClientDelegate) {
                            if (Trc.enabled())
                                Trc.info(Trc.FINER, "Caching created ClientDelegate", CLASS, "get:838");
                            // Storing through the entry makes later lookups for the same key find
                            // this delegate and skip setServant.
                            value = futureEntry.get(clientDelegate);
                        } else {
                            Trc.ffdc("Unexpected ClientSubcontract type: " + Trc.clz(clientDelegate), CLASS, "get:843");
                            value = clientDelegate;
                        }
                    }
                }
            }

            // An existing delegate for this key is rebound to the servant and to this
            // ServerDelegate, rather than a new one being built.
            if (found) {
                if (Trc.enabled())
                    Trc.info(Trc.FINER, "Re-using cached ClientDelegate", CLASS, "get:852");
                // No need to invoke setServant on ClientSubcontract returned instance if we
                // just created it
                ((ClientDelegate) value).setServant(servant, serverDelegate);
            }

            return (com.ibm.rmi.corba.ClientSubcontract) value;
        }
    }

    /**
     * Only the reference to this object is kept during construction; the factory does not call
     * into it here.
     */
    private final ClientSubcontractMappingFactory clientSubcontractMappingFactory = new ClientSubcontractMappingFactory(
                                                                                                                        this);

    /**
     * Create and initialize the client delegate with the orb, servant, IOR, and set the
     * reference to this ServerDelegate into the client delegate.
     */
    private com.ibm.rmi.corba.ClientSubcontract createClientSubcontract(
                                                                        com.ibm.rmi.IOR ior,
                                                                        Object servant) {
        try {
            // The class comes from getClientSubcontractClass, so an override changes the delegate
            // type. It needs a no-argument constructor.
            com.ibm.rmi.corba.ClientSubcontract clientSubcontract = (com.ibm.rmi.corba.ClientSubcontract) getClientSubcontractClass().newInstance();

            clientSubcontract.setOrb(orb, ior, servant, this);

            return clientSubcontract;

        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "createClientSubContract:881");
            // Any creation or setOrb failure is reported to the caller as OBJ_ADAPTER with
            // COMPLETED_NO.
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (" + 8 + ") " +
                                                      ex.getMessage(),
                                  1229126546,
                                  CompletionStatus.COMPLETED_NO);
        }
    }

    //***************************************************
    // Support for building an IOR
    //***************************************************

    /**
     * Get an object key for the give user key with null delimiter.
     */
    public ObjectKey constructSystemKey(UserKey userKey) {
        return constructSystemKey(userKey, null);
    }

    /**
     * Get the object key bytes for the given raw user key bytes.
     */
    protected byte[] constructSystemKey(byte[] rawBytes) {
        return constructSystemKey(new UserKeyImpl(rawBytes), null).getBytes();
    }

    /**
     * Get an object key for the give user key and delimiter.
     */
    protected ObjectKey constructSystemKey(UserKey userKey, byte[] marker) {
        // The key embeds this adapter's id and the ORB's server id. locate and dispatch compare
        // that server id against orb.getServerId() and reject keys built for another server.
        return new ObjectKey(1280131657,
                        id,
                        orb.getServerId(),
                        userKey,
                        marker);
    }

    private static String getImplId(ObjectImpl objImpl) {
        // The first repository id is the implementation id. An object whose _ids() is empty throws
        // here.
        return objImpl._ids()[0];
    }

    //***************************************************
    // Implementation of the Server Subcontract
    //***************************************************

    // publish orb-customized local profile
    protected Profile getServerIIOPProfile() {
        return orb.getServerIIOPProfile();
    }

    /**
     * Default implementation must return an Object that the stubs
     * should know how to process
     */
    public Object doPreinvoke(Object target, String methodName) {
        return objectManager.preinvoke(target, methodName);
    }

    /**
     * Default implementation passes the state returned by preinvoke
     * back to the object manager.
     */
    public void doPostinvoke(POA poa, ObjectKey key, Object servant, Object stored, String methodName) {
        // Only the state from doPreinvoke reaches the manager. poa, key, servant and methodName
        // are not used.
        objectManager.postinvoke(stored);
    }

    public void destroyAllServants() {

        if (Trc.enabled())
            Trc.begin(Trc.FINER, CLASS, "destroyAllServants");

        // The check is for exact class equality, so a subclass of TransientObjectManager skips
        // this cleanup entirely.
        if (objectManager.getClass() == TransientObjectManager.class) {
            Remote[] servants = ((TransientObjectManager) objectManager).getAllServants();

            for (int i = 0; i < servants.length; i++) {
                // Null slots are skipped. A failed unexport is only traced, and the loop goes on
                // with the remaining servants.
                if (servants[i] != null) {
                    try {
                        javax.rmi.PortableRemoteObject.unexportObject(servants[i]);
                    } catch (NoSuchObjectException nse) {

                        // Trace but ok to continue, since unexport was only a matter of "cleanup"
                        Trc.warn(nse, CLASS, "destroyAllServants:988");
                    }
                }
            }
        }

        if (Trc.enabled())
            Trc.complete(Trc.FINER, CLASS, "destroyAllServants");
    }

}
