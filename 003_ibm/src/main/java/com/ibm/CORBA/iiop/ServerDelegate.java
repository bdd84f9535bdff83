package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jtc.orb.map.MappingFactory;
import com.ibm.jtc.orb.map.Value;
import com.ibm.jtc.orb.map.WeakValue;
import com.ibm.rmi.corba.ObjectManagerInterface;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.corba.TransientObjectManager;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Map;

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

/**
 * The ServerDelegate.
 */
public class ServerDelegate implements ServerSubcontract {

    protected  ORB                          orb;
    protected  int                          id;
    protected  ObjectManagerInterface       objectManager;

    private   PMIPlugin                     pmiServer;


    /** Constructor.
     * <p>
     * Detects whether the runtime class declares constructSystemKey(UserKey);
     * if it does not, the legacy byte[] form is used when creating object references.
     */
    public ServerDelegate() {

        // Stays false if reflection fails for any reason, which selects the legacy byte[] path.
        boolean result = false;

        // Find out whether the new or old constructSystemKey method is used.
        try {
            // getDeclaredMethod sees only methods declared by the runtime class itself, not
            // inherited ones. A subclass that does not redeclare constructSystemKey(UserKey)
            // therefore reports false and is routed to the byte[] form in createObjref.
            java.lang.reflect.Method method =
                getClass().getDeclaredMethod("constructSystemKey", cskArgs);
            result = ( null != method ) ;
        } catch ( java.lang.NoSuchMethodException e ) {
            // Ignore this exception, expected if method  does not exist in this class 
        } catch ( java.lang.Exception e ) {
            // Ignore other exceptions; assume the old method.
        }
        
        hasNewConstructSystemKey = result ;

    } // constructor

    static Class userKeyClass;
    /**
     * userKeyClass is declared above, so it is still null when this initializer runs and is loaded
     * here. If UserKey is absent, class initialization fails with NoClassDefFoundError.
     */
    private static final Class[] cskArgs = new Class[] { userKeyClass == null ? (userKeyClass = classForName("com.ibm.CORBA.iiop.UserKey")) : userKeyClass, };


    private  boolean   hasNewConstructSystemKey ;  // False if this class does not declare constructSystemKey(UserKey).

    /** This is our factory for ClientSubcontract instances corresponding to the servants it manages.
     * This factory maintains a cache of the weak references to the ClientDelegate instances it creates,
     * and ensures that only one ClientDelegate instance exists per object key.<p>
     *
     * Stale cache entries are removed on each get operation.
     */
    private final ClientSubcontractMappingFactory clientSubcontractMappingFactory = new ClientSubcontractMappingFactory(this);

    /** A simple MappingFactory providing a ClientSubcontract instances for an IOR and object.
     * 
     * @see com.ibm.jtc.orb.map.MappingFactory
     */
    private final static class ClientSubcontractMappingFactory implements MappingFactory {

        static Class clientSubcontractMappingFactoryClass;

        private static final String CLASS =
            (clientSubcontractMappingFactoryClass == null ?
            (clientSubcontractMappingFactoryClass = classForName("com.ibm.CORBA.iiop.ServerDelegate$ClientSubcontractMappingFactory")) : clientSubcontractMappingFactoryClass).getName();

        /** The map to hold the cached map from ObjectKey to WeakValue
         */
        private final Map map = new HashMap();

        /** The ReferenceQueue to receive notifications of weak references which may be cleared
         */
        private final ReferenceQueue queue = new ReferenceQueue();

        /** The ServerDelegate for which we're creating our ClientSubcontract instances.
         */
        private final ServerDelegate serverDelegate;

        /** Construct an instance of the ClientSubcontractMappingFactory for the specified ServerDelegate.
         */
        ClientSubcontractMappingFactory(ServerDelegate serverDelegate) {
            this.serverDelegate = serverDelegate;
        }

        /** This just removes map entries for the ObjectKey instances which now can be cleared.
         */
        private void processQueue() {
            // Process the enqueued references, if any.
            Value weakValue = (Value)queue.poll();
            // Drains every reference the collector has enqueued so far. Each map entry is removed
            // through the value's own key, which keeps the map from growing with dead keys.
            while (null != weakValue) {
                // Remove the value from the map using its key.
                weakValue.remove(map, weakValue.getKey());
                weakValue = (Value)queue.poll();
            }
        } // processQueue

        // Javadoc comment inherited.
        public Object get(Object key) {
            // The key is an Object[] containing the IOR and servant object.
            Object[] keys = (Object[])key;
            // The key must be an Object[] holding at least the IOR at index 0 and the servant at
            // index 1. Anything else fails with a cast or index exception.
            return get((com.ibm.rmi.IOR)keys[0], keys[1]);
        } // get(Object)
        /**
         * Synchronized because the map and queue are shared by every createObjref call.
         * get(Object) reaches the map only through this method.
         */
        public synchronized com.ibm.rmi.corba.ClientSubcontract get(com.ibm.rmi.IOR ior, Object servant) {
            // Retrieve the map entry for the object key.
            ObjectKey objectKey = ior.getProfile().getObjectKeyObject();
            WeakValue weakValue = (WeakValue)map.get(objectKey);

            // The result will be null if there's no map entry, or if the WeakValue is already clear.  
            com.ibm.rmi.corba.ClientSubcontract clientSubcontract = (null == weakValue) ? null : (com.ibm.rmi.corba.ClientSubcontract)((Reference)weakValue).get();

            // Ensure that all obsolete entries are removed.  
            processQueue();

            // If the result is null, create a new one; otherwise use it again with the new servant.
            if (null == clientSubcontract ) {
                clientSubcontract = serverDelegate.createClientSubcontract(ior, servant);
                // Only ClientDelegate instances are cached. Any other type is returned uncached,
                // so every call for that key creates a new one.
                if (clientSubcontract instanceof ClientDelegate) {
                    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8224L, this, "get:854", "Caching created ClientDelegate");
                    // HashMap.put with an equal key keeps the key object already in the map.
                    // Reusing the old WeakValue's key keeps the value's key identical to the map's
                    // key, so processQueue later removes the right entry.
                    Object wKey = (null == weakValue) ? objectKey : weakValue.getKey(); // Use the same key if we had one.  
                    WeakValue nWeakValue = new WeakValue(wKey, clientSubcontract, queue);
                    map.put(objectKey, nWeakValue);
                } else {
                    // Warn that unexpectedly we didn't get a ClientDelegate.
                    ORBRas.orbTrcLogger.trace(8224L, this, "get:865", "Unexpected ClientSubcontract type: " + clientSubcontract.getClass());
                } // Whether we cache or not.
            } else {
                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8224L, this, "get:873", "Re-using cached ClientDelegate");
                // Since we already have an instance of ClientDelegate, we need to reset it with the new servant object.
                ((com.ibm.CORBA.iiop.ClientDelegate)clientSubcontract).setServant(servant, this.serverDelegate);
            } // If we can reuse the result, or if we need to create a new one.
            return clientSubcontract;
        } // get(IOR, Object)

        static Class classForName(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException cNFE) {
                // The checked exception is turned into an error so that static initializers can
                // call this.
                throw new NoClassDefFoundError(cNFE.getMessage());
            }
        }
    } // ClientSubcontractMappingFactory


    /**
     * Obtains the PMI plugin used to record object reference lookup times.
     */
    private void pmiInit() {
        pmiServer = orb.getPMIServer();
    }


    public final int getId() { return id; }

    public final void setId( int id ) { this.id = id; }

    public final ORB getOrb() { return orb; }


    public final void setOrb( ORB orb ) {
        this.orb = orb;
        // orb must be assigned before pmiInit and setObjectManager, because both read it.
        pmiInit();
        setObjectManager();
    } // setOrb

    /**
     * setObjectManager
     *
     * Used by setOrb to allow ServerDelegates to decorate
     * the ObjectManagerInterface.  Can be overridden by
     * subclass.
     */
    protected void setObjectManager(){
            // The base version installs a new TransientObjectManager on every call, so servants
            // stored through an earlier manager are no longer found by this delegate.
            objectManager = new TransientObjectManager();
    }

    public Class getClientSubcontractClass(){

            // Lazily loaded and unsynchronized. A race only loads the same class twice.
            if(clientDelegateClass == null){
                    clientDelegateClass = classForName("com.ibm.CORBA.iiop.ClientDelegate");
            }
            return clientDelegateClass;
    }

    static Class clientDelegateClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cNFE) {
            throw new NoClassDefFoundError(cNFE.getMessage());
        }
    } // classForName(String)
    /**
     * Verifies that the object key belongs to this server and that a
     * servant is registered for it; otherwise an OBJECT_NOT_EXIST
     * exception is thrown. Always returns null.
     */
    public IOR locate( ObjectKey objectKey ) {
        // Returns normally, with null, only when the key carries this ORB's transient server id
        // and a servant is registered for it.
        if ( objectKey.getServerId() != orb.getTransientServerId() ) {
            throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (1) for " + objectKey,
                1229126658,
                CompletionStatus.COMPLETED_NO);
        } // if bad serverId
        Object servant  = getServant(objectKey) ;
        if (servant == null) {
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (2) for " + objectKey,
                1229126674,
                CompletionStatus.COMPLETED_NO);
        }
        return null ;
    } // locate


    /**
      * Servants are supported by this ServerDelegate.
      */
    public boolean isServantSupported(){
            return true;
    }

    //
    // Returns null if the key belongs to another server or no servant is registered.
    //

    public Object getServant( ObjectKey objectKey ) {
            Object servant = null ;
        // Unlike locate and getServantForRequest, a foreign key or a missing servant yields null
        // here rather than OBJECT_NOT_EXIST.
        if ( objectKey.getServerId() != orb.getTransientServerId() ) {
            return null ;
        } // if bad serverId

        servant = objectManager.lookupServant(objectKey.getUserKeyObject());

        return servant ;
    } // getServant

    private Object getServantForRequest( Request request ) {
        Object servant ;

        //start overall server timer
        long startTimeShort = 0 ;
    long finishTimeShort = 0 ;
        // Timing runs only when a PMI plugin is present. Lookups that throw below are never
        // reported, so only successful lookups are measured.
        if ( pmiServer != null ) {
            startTimeShort = System.currentTimeMillis() ;
        }

            ObjectKey objectKey = request.getObjectKeyObject();
            int bodyServerId = objectKey.getServerId();
            int ourServerId = orb.getTransientServerId();
        // The server id is checked before the object manager is consulted. Keys minted by another
        // server instance never reach lookupServant.
        if (bodyServerId != ourServerId) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "getServantForRequest:342OBJECT_NOT_EXIST - BAD_SERVER_ID (2)",new Object[] { new Integer(bodyServerId), new Integer(ourServerId), objectKey } );
            }
            throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (2) for " + objectKey, 1229126659,
                                       CompletionStatus.COMPLETED_NO);
        }
        servant = objectManager.lookupServant(objectKey.getUserKeyObject());

        if (servant == null) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "getServantForRequest:361 OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (1)", objectKey);
            }
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (1) for " + objectKey, 1229126673,
                                       CompletionStatus.COMPLETED_NO);
        }

        //stop the tmp server timer, and calc total
         if ( pmiServer != null ) {
            finishTimeShort = System.currentTimeMillis() ;
            pmiServer.postObjectReferenceLookup(finishTimeShort - startTimeShort );
         }
            return servant;
    }


    /**
     * dispatch a ServerRequest.
     */
    public ServerResponse dispatch(ServerRequest request) {
            if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.entry(4100L, this, "dispatch:398");
            }
            ServerResponse response = null;

            String op_name = null;
            Object servant = null;

            com.ibm.rmi.corba.ClientSubcontract csc = null;
            ServantObjectImpl soi = null;

            ServerRequestImpl serverRequest = (ServerRequestImpl) request;

            try {

                    ServerRequestInfoImpl serverRequestInfo = null;

                    InterceptorManager interceptorManager =
                            orb.getInterceptorManager();

                    //
                    // If you have server interceptors, inform
                    // interceptors of a Server Request by calling
                    // ServerRequestInterceptors.
                    //
                    if (interceptorManager.haveServerInterceptors()) {
                            //
                            // GET SERVER REQUEST INFO and set the PI Current
                            // for this request.
                            //
                            serverRequestInfo = serverRequest.getServerRequestInfo();
                            // The PI Current must be in place before throwInterceptorException, so
                            // an interceptor exception raised at receive_request_service_contexts
                            // is reported under this request.
                            interceptorManager.setThreadCurrent(serverRequestInfo.getRequestCurrent());

                            // Get back out without invoking the operation if an
                            // interception point raised an exception.
                            serverRequest.throwInterceptorException();
                    }

                    op_name = serverRequest.getOperationName();

                    servant = getServantForRequest(serverRequest);

                    csc = (com.ibm.rmi.corba.ClientSubcontract)(
                        ((ObjectImpl) servant)._get_delegate());

                    soi = csc.getServant();

                    // A negative count means the delegate no longer has a servant, and the request
                    // is rejected with COMPLETED_NO. The matching decrement is made in the finally
                    // block.
                    int preStatus = csc.incrementRequestCounter();


                    //
                    // no servant found for this object
                    //
                    if (preStatus < 0) {
                            if (ORBRas.isTrcLogging) {
                                    ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:434 OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (3)", servant.getClass().getName());
                            }
                            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (3) for " +
                                    servant.getClass().getName() + "." + op_name,
                                    1229126675,
                                            CompletionStatus.COMPLETED_NO);
                    }

                    //
                    // Now that the Interceptors are established,
                    // we can throw away the service contexts.
                    //
                    serverRequest.consumeServiceContexts();

serverRequest.setServerDelegate(this);

                    Object cookie = doPreinvoke(servant, op_name);

                    // The cookie stays on the request. doPostinvoke is not called in this method,
                    // so whoever completes the reply must pass this cookie back.
                    serverRequest.setCookie(cookie);



                    // Special operations are checked first, so they take precedence even when the
                    // servant is an InvokeHandler. A servant that is neither falls through to the
                    // DynamicImplementation cast.
                    if (SpecialMethod.isSpecialMethod(op_name)) {
                            //
                            // CHECK IF ITS A "SPECIAL" OPERATION, such as "_orb".
                            //
                            response = dispatchSpecialMethod(interceptorManager, serverRequestInfo, op_name,
                                    servant, serverRequest);

                    } else if (servant instanceof InvokeHandler) {
                            //
                            // CHECK IF "InvokeHandler".
                            //
                            response = dispatchInvokeHandler(interceptorManager, serverRequestInfo, op_name,
                                    servant, serverRequest);

                    } else {
                            response = dispatchDynamic(interceptorManager, serverRequestInfo, op_name,
                                    servant, serverRequest);

                    }


            } catch(CancelRequestException ex) {
                    // just re-throw this up the chain for error reply handling.
                    throw ex;

            } catch (UnknownException ex) {
                    // Cancellations and forwards that a servant or interceptor wrapped in
                    // UnknownException are unwrapped and rethrown. Without this they would be
                    // turned into an UNKNOWN reply.
                    if (ex.originalEx instanceof CancelRequestException)
                            throw (CancelRequestException)ex.originalEx;
                    if (ex.originalEx instanceof ForwardRequestWrapper) {
                            throw (ForwardRequestWrapper)ex.originalEx;
                    }

                    ORBRas.orbTrcLogger.trace(4104L,
                        this,
                                "dispatch:481",
                                op_name,
                                ex.originalEx);

                    response = serverRequest.createUnknownExceptionResponse(ex);

            } catch (ThreadDeath t) {
                    // ThreadDeath is rethrown so the thread can actually stop instead of being
                    // turned into an error reply.
                    throw t;
            } catch (Throwable t) {

                    ORBRas.orbTrcLogger.trace(4104L,
                        this,
                                "dispatch:493",
                                op_name,
                                t);

                    if (t instanceof SystemException) {

                            response =
                                    serverRequest.createSystemExceptionResponse((SystemException) t);

                    } else if (t instanceof ForwardRequest) {

                            // A ForwardRequest becomes a LOCATION_FORWARD reply that points at the
                            // forward object's IOR.
                            org.omg.CORBA.Object oref = ((ForwardRequest)t).forward;

                            response =
                                    serverRequest.createLocationForward(orb.objectToIOR(oref));

                    } else if (t instanceof ForwardRequestWrapper) {

                            // The wrapper holds a ForwardRequest, so the target is two fields
                            // deep.
                            org.omg.CORBA.Object oref = ((ForwardRequestWrapper)t).forward.forward;

                            response =
                                  serverRequest.createLocationForward(orb.objectToIOR(oref));

                    } else {
                            // Any non-CORBA throwable, including a ClassCastException from an
                            // unsupported servant type, becomes an UNKNOWN reply.
                            response = serverRequest.createUnknownExceptionResponse(new UnknownException((Throwable) t));
                    }

            } finally {

                    if (servant!=null && csc!=null && soi!=null) {
                            csc.decrementRequestCounter(soi);
                    }

            } // finally

            if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:524");
            }
            return response;
    }

    private ServerResponse dispatchSpecialMethod(InterceptorManager interceptorManager, ServerRequestInfoImpl serverRequestInfo, String op_name, Object servant, ServerRequestImpl request) throws Throwable {
            ServerResponse sr = null;
        if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.entry(4100L, this, "dispatchSpecialMethod:550", op_name,servant.getClass().getName());
            }

            if (interceptorManager.haveServerInterceptors()) {
                    // set servant in ServerRequestInfo before dispatching request
                    //
                    serverRequestInfo.setTarget(servant);
                    interceptorManager.iterateReceiveRequest(serverRequestInfo);
            }

            sr =
                    (SpecialMethod.getSpecialMethod(op_name)).invoke(servant, request);
            if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "dispatchSpecialMethod:567");
            }
            return sr;
    }

    private ServerResponse dispatchInvokeHandler(InterceptorManager interceptorManager, ServerRequestInfoImpl serverRequestInfo, String op_name, Object servant, ServerRequestImpl request) throws Throwable {
            ServerResponse sr = null;
            if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.entry(4100L, this, "dispatchInvokeHandler:592", op_name,servant.getClass().getName());
            }

            if (interceptorManager.haveServerInterceptors()) {
                    // set servant in ServerRequestInfo before dispatching request
                    //
                    serverRequestInfo.setTarget(servant);
                    interceptorManager.iterateReceiveRequest(serverRequestInfo);
            }
            if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L,
                        this,
                                "dispatchInvokeHandler:606 _invoke",
                                op_name,
                                servant.getClass().getName());
            }
            sr = (ServerResponse) (((InvokeHandler)servant)._invoke(op_name, request, request));
            if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "dispatchInvokeHandler:618");
            }
            return sr;
    }

    private ServerResponse dispatchDynamic(InterceptorManager interceptorManager, ServerRequestInfoImpl serverRequestInfo, String op_name, Object servant, ServerRequestImpl request) throws Exception {
            ServerResponse sr = null;
        if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.entry(4100L, this, "dispatchDynamic:643", op_name, servant.getClass().getName());
        }
            com.ibm.rmi.corba.ServerRequestImpl serverReq =
            new com.ibm.rmi.corba.ServerRequestImpl(request,
                                    orb,
                                    interceptorManager,
                                    serverRequestInfo,
                                    servant);

            DynamicImplementation servantDynImpl =
                            (DynamicImplementation) servant;
            // Invoke!
            if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L,
                        this,
                                "dispatchDynamic:658 invoke",
                                op_name,
                                servant.getClass().getName());
            }
            servantDynImpl.invoke(serverReq);

            // A null result means the servant completed normally, and the reply carries the out
            // parameters. Otherwise the Any's repository id decides between a system exception
            // reply and a user exception reply.
            Any result = serverReq.checkResultCalled();
            if (result == null) {
                    sr = request.createResponse(null);
                    serverReq.marshalReplyParams((OutputStream)sr);
            } else {
                    if (Utility.isSystemException(result.type().id())) {
                            SystemException sexp =
                                    Utility.readSystemException(result.create_input_stream());

                            sr = request.createSystemExceptionResponse(sexp);
                    } else {
                            sr = request.createUserExceptionResponse();
                            result.write_value((OutputStream)sr);
                    }
            }
            if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "dispatchDynamic:696");
            }
            return sr;
    }

 /**
  * Removes the servant of the object reference and unexports it.
  */
  public void destroyObjref( Object objref ) {

      com.ibm.rmi.corba.ClientSubcontract csc = (com.ibm.rmi.corba.ClientSubcontract) ((ObjectImpl) objref)._get_delegate();
      // Only the first profile of the reference's IOR supplies the object key.
      Profile profile = csc.marshal().getProfile(0);
      ObjectKey objectKey = profile.getObjectKeyObject();

      // The servant is deleted from the object manager before the delegate is unexported.
      objectManager.deleteServant(objectKey.getUserKeyObject());
      csc.unexport();


  } // destroyObjref

    /**
     * Construct the Object Reference for this servant.
     *
     * <p>The servant is stored with the object manager if no user key is
     * given, a system key is built from the user key, and an IOR is created
     * from the servant's first repository id, the profile and the system key.
     * The servant's delegate is then set to the (possibly cached) client
     * subcontract for that IOR.
     *
     * @return the servant, now connected to its delegate
     **/
    public Object createObjref( UserKey userKey,
                             Object     servant,
                             Profile    profile ) {

        if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.entry(4100L, this,
                    "createObjref:752");
        }

        ORB orb = getOrb();
        ObjectImpl obj = (ObjectImpl)servant;

        String implId = getImplId(obj);

        // With no user key, the object manager stores the servant and supplies the key. A key
        // given by the caller is used as it stands, without storing the servant here.
        if(userKey == null){
                userKey = objectManager.storeServant(servant);
        }

        // Construct the system key.

        ObjectKey sysKey ;

        // The byte[] overload may be the only one a subclass overrides, so the legacy path wraps
        // its bytes back into an ObjectKey.
        if(hasNewConstructSystemKey){
                sysKey = constructSystemKey(userKey);
        }
        else{
                // Subclasses overriding only the byte[] form get the legacy call.
                sysKey = new ObjectKey(constructSystemKey(userKey.getBytes()));
        }

        // Get the full IOR and construct the client delegate

        com.ibm.rmi.IOR ior =
            new com.ibm.rmi.IOR(orb, implId, profile, sysKey, servant);

        // Yields one shared delegate per object key. An existing ClientDelegate is rebound to this
        // servant rather than replaced.
        com.ibm.rmi.corba.ClientSubcontract csc =
        clientSubcontractMappingFactory.get(ior ,servant);

        obj._set_delegate( csc  );

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this,
                "createObjref:785");
        }
        return obj;
    }




        private com.ibm.rmi.corba.ClientSubcontract createClientSubcontract(com.ibm.rmi.IOR ior, Object servant) {
          com.ibm.rmi.corba.ClientSubcontract result = null;
          try {
            // Requires a public no-arg constructor. Any failure to create or initialise the
            // delegate is reported as OBJ_ADAPTER with COMPLETED_NO.
            result = (com.ibm.rmi.corba.ClientSubcontract) getClientSubcontractClass().newInstance();
            result.setOrb(orb, ior, servant, this);
          } catch(Exception e) {
            ORBRas.orbTrcLogger.exception(4104L,
              this,
              "createClientSubContract:906",
              e);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (8) " + e.getMessage(),1229126546,
                                  CompletionStatus.COMPLETED_NO);

          }
          return result;
        }



    /**
    * <p>
    * constructSystemKey returns the system ObjectKey given a User Key.
    * For Transient objects, this just couples the User Key with
    * the ServerID.
    * </p>
    */
            protected ObjectKey constructSystemKey(UserKey userKey){
                    return constructSystemKey(userKey,null);

            }

            protected byte[] constructSystemKey(byte[] userKeyBytes) {
                    return constructSystemKey(new UserKeyImpl(userKeyBytes),null).getBytes();
            }


    protected ObjectKey constructSystemKey(UserKey userKey, byte[] iiopProfileObjectKey){
        // The key couples this delegate's id with the ORB's transient server id, so keys change if
        // either changes. Both single-argument overloads pass null for the profile object key.
        return new ObjectKey(1280131657,
                             getId(),
                             getOrb().getTransientServerId(),
                                             userKey,
                                             iiopProfileObjectKey);
    }

    private static String getImplId( ObjectImpl obj ) {

            String[] ids = obj._ids();


            // A servant whose _ids() is empty fails here with ArrayIndexOutOfBoundsException.
            return ids[0];

    }

    protected Profile getServerIIOPProfile(){
            return orb.getTransportManager().getServerIIOPProfile();
    }



    /** This server implementation just calls down to the object manager to do the preinvoke.
     */
    public Object doPreinvoke(Object servant, String opName) {
            Object cookie = null;
            cookie = objectManager.preinvoke(servant, opName);
            return cookie;
    }

    public void doPostinvoke(Object cookie){
            objectManager.postinvoke(cookie);
    }


}
