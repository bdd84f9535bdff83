/*
 * Implements the server side of an IIOP subcontract: it exports servants as object references and
 * dispatches incoming requests to them. setOrb must run first, because it fills in the ORB, the
 * optional PMI plugin and the object manager that every later call reads. createObjref stores a
 * servant in the object manager, builds its object key and IOR, and attaches a client delegate
 * taken from a per-instance weak cache. dispatch checks the request key's server id against the
 * ORB's transient server id and looks up the servant. It then runs preinvoke and routes the call
 * to a special-method, InvokeHandler or DynamicImplementation path. Every throwable except
 * cancellation, forwarding wrappers and ThreadDeath is turned into a reply message.
 */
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
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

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
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * IIOP implementation of the server subcontract.
 **/
public class ServerDelegate implements ServerSubcontract
{
    /**
     * Set only by setOrb; supplies the transient server id, interceptor manager, PMI plugin,
     * transport manager and IOR conversion used throughout.
     */
    protected ORB orb;
    /**
     * Subcontract id written into each object key built by constructSystemKey(UserKey, byte[]).
     */
    protected int id;
    /**
     * Maps user keys to servants. It is replaced on every setOrb call through setObjectManager,
     * which subclasses may override to supply another manager.
     */
    protected ObjectManagerInterface objectManager;
    
    /**
     * May be null after pmiInit; getServantForRequest times lookups only when it is present.
     */
    private PMIPlugin pmiServer;
    
        /**
         * Cached UserKey class, filled in while the cskArgs initializer runs so that
         * getDeclaredMethod can be given the parameter type.
         */
        static Class userKeyClass;

        //
        // Parameter types of constructSystemKey(UserKey).
        //
        private static final Class [] cskArgs = new Class[] 
            { 
                userKeyClass == null ?
                 ( userKeyClass = loadClass("com.ibm.CORBA.iiop.UserKey")) : userKeyClass 
            };

        // if this class doesn't declare constructSystemKey(UserKey), we default to the 
        // old behavior -- constructSystemKey(byte[]) should always exist
        private boolean hasNewConstructSystemKey = false;

        /**
         * Per-instance cache of client delegates keyed by object key. It holds this delegate so
         * that cache misses can call createClientSubcontract.
         */
        private final ClientSubcontractMappingFactory clientSubcontractMappingFactory
            = new ClientSubcontractMappingFactory(this);

    /**
     * getDeclaredMethod only sees methods declared by the runtime class itself. A plain
     * ServerDelegate therefore gets true, while a subclass that overrides only
     * constructSystemKey(byte[]) gets false, so createObjref goes through its byte-array override.
     * NoSuchMethodException is swallowed and leaves the flag false.
     */
    public ServerDelegate()
    {
        try
        {
            // getDeclaredMethod either returns a method or throws, so the null comparison is true
            // whenever it is reached.
            hasNewConstructSystemKey =
            null !=
            this.getClass().getDeclaredMethod("constructSystemKey",
                        cskArgs);
        }
        catch (Exception e)
        {
        }
        
    }
    
        /**
         * Looks up the PMI plugin from the ORB.
         */
        private void pmiInit(){
        // The returned plugin may be null, which turns off lookup timing.
        pmiServer = orb.getPMIServer();
    }

    public final int getId()
    {
    return id;
    }

    public final void setId(int id)
    {
        this.id = id;
    }

        /**
         * Set and retrieve the ORB for this server. The ORB is
         * necessary for creating objrefs.
         **/
        public final ORB getOrb()
    {
    return orb;
    }

        /**
         * The ORB must be assigned before pmiInit and setObjectManager, since pmiInit reads it.
         * Calling this again installs a fresh object manager, so later lookups no longer see
         * servants stored in the previous one.
         */
        public final void setOrb(ORB orb)
    {
        this.orb = orb;
                pmiInit();

                setObjectManager();
    }
    
    /**
     * Creates a transient object manager.
     */
    protected void setObjectManager(){
                // Default manager; overriding this method is the hook for a different servant
                // store.
                objectManager = new TransientObjectManager();
    }

        //
        // Loads the ClientDelegate class by name.
        //

    private static Class clientDelegateClass;
    /**
     * Loads the class by name once and keeps it in a static field; createClientSubcontract
     * instantiates it reflectively for each cache miss.
     */
    public Class getClientSubcontractClass()
        {
        return
            clientDelegateClass == null
                ? (clientDelegateClass = loadClass("com.ibm.CORBA.iiop.ClientDelegate"))
                : clientDelegateClass;
    }

    // -------------------------------------------------------------------
    // The following methods are Server Subcontract protocol methods
    // -------------------------------------------------------------------

    /**
     * locate is used to locate a servant - called on the server
     * to handle a locate request
     **/
    public IOR locate(ObjectKey objectKey)
    {
                // Either throws or returns null. The two failures carry distinct minor codes: one
                // for a key from another server, one for a key whose servant is not registered.
                if (objectKey.getServerId() != orb.getTransientServerId())
                {
                        throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (1) for " + objectKey,
                                                                                  1229126658,
                                                                                  CompletionStatus.COMPLETED_NO);
                }
                else
                {
                        // If the servant is not registered for any reason
                        if (getServant(objectKey) == null)
                        {
                                throw new OBJECT_NOT_EXIST ("SERVANT_NOT_FOUND (2) for " + objectKey,
                                                                                          1229126674,
                                                                                          CompletionStatus.COMPLETED_NO);
                        }
                }
                return null;
        }

    public boolean isServantSupported()
        {
        return true;
        }

        /**
         * Check the objectKey against serverId and lookup the servant.
         * Returns null if the key belongs to another server.
         */
        public Object getServant(ObjectKey objectKey)
        {
                // Unlike getServantForRequest, this never throws: it returns null both for a
                // foreign server id and for an unregistered user key.
                Object servant = null;
                // if serverId is not the current server -> return NULL
                if (objectKey.getServerId() == orb.getTransientServerId()) 
                {
                        servant = objectManager.lookupServant(objectKey.getUserKeyObject());
                }
                return servant;
        }

        /**
         * Extract the servant from the key, or reject the message.
         *
         */
    private Object getServantForRequest(Request reqMsg)
    {
        // Same checks as getServant, but failures become OBJECT_NOT_EXIST, and the lookup time is
        // reported to PMI.
        Object servant = null;
        long t1=0;
        long t2=0;
        // Start time is taken only when a plugin exists; t2 minus t1 gives milliseconds, e.g.
        // t1=1000 and t2=1003 report 3.
        if (null != pmiServer)
        t1 = System.currentTimeMillis();
        
        ObjectKey objectKey = reqMsg.getObjectKeyObject();
        int objectKeyServerId = objectKey.getServerId();
        int transientServerId = orb.getTransientServerId();
        
        // Both failure branches throw before the PMI update, so only successful lookups are timed.
        if (objectKeyServerId != transientServerId)
        {
                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "getServantForRequest:342OBJECT_NOT_EXIST - BAD_SERVER_ID (2)",
                                new Object[]{new Integer(objectKeyServerId),new Integer(transientServerId),objectKey});            
                                throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (2) for " + objectKey,
                                                  1229126659,
                                  CompletionStatus.COMPLETED_NO);
        } 
        else 
        {
                servant =  objectManager.lookupServant(objectKey.getUserKeyObject());
                if (servant == null)
                {
                        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "getServantForRequest:361 OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (1)",objectKey);
                        throw new OBJECT_NOT_EXIST ("SERVANT_NOT_FOUND (1) for " + objectKey,
                                                   1229126673,
                                                   CompletionStatus.COMPLETED_NO);
                }
            }
        
        //update PMI stats
        if (null != pmiServer){
        t2 = System.currentTimeMillis();
        pmiServer.postObjectReferenceLookup((t2-t1));
        }
        
        return servant;
    }

    /**
         * Dispatch a request message to the servant.
         */
    public ServerResponse dispatch(ServerRequest req)
    {
        // Each outcome, success or failure, leaves as a ServerResponse except
        // CancelRequestException, ForwardRequestWrapper and ThreadDeath, which propagate to the
        // caller.
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L, this, "dispatch:398");
        Object servant              = null;
        String operation            = null;
        ServerResponse responseMsg  = null;
        com.ibm.rmi.corba.ClientSubcontract delegate  = null;
        ServantObjectImpl servantInfo = null;
        ServerRequestInfoImpl rri = null;
        ServerRequestImpl sri = (ServerRequestImpl) req;

        try
        {
                        InterceptorManager interceptorManager = orb.getInterceptorManager();

                        // rri stays null without server interceptors; the dispatch helpers touch
                        // it only under the same check, so the null is never dereferenced.
                        if (interceptorManager.haveServerInterceptors())
                        {
                                rri = sri.getServerRequestInfo();
                                // Set the request's current in the thread info
                                interceptorManager.setThreadCurrent(rri.getRequestCurrent());
                                sri.throwInterceptorException();
                        }
            operation   = sri.getOperationName();
            servant     = getServantForRequest(sri);
            // Servants must be ObjectImpl instances whose delegate is a ClientSubcontract.
            // Otherwise the ClassCastException is caught below and sent back as an
            // unknown-exception reply.
            delegate = (com.ibm.rmi.corba.ClientSubcontract)((ObjectImpl) servant)._get_delegate();
            servantInfo = delegate.getServant();
                                
            // A negative count rejects the request with SERVANT_NOT_FOUND (3). Otherwise service
            // contexts are consumed, this delegate is recorded, and the preinvoke cookie is stored
            // on the request before the servant runs.
            if (delegate.incrementRequestCounter() >= 0)
            {
                                        sri.consumeServiceContexts();
                                        sri.setServerDelegate(this);
                                        sri.setCookie(doPreinvoke(servant, operation));
                                        
                                        // Check for special methods, then servants implementing org.omg.CORBA.portable.InvokeHandler
                                        if (SpecialMethod.isSpecialMethod(operation))
                                        {
                                                responseMsg = dispatchSpecialMethod(interceptorManager, rri, 
                                                                                    operation, servant, sri);
                                        }
                                        else if (servant instanceof InvokeHandler)
                                        {
                                                responseMsg = dispatchInvokeHandler(interceptorManager, rri, 
                                                                                    operation, servant, sri);
                                        }
                                        else
                                        {
                                                // Fallback path; it casts the servant to
                                                // DynamicImplementation.
                                                responseMsg = dispatchDynamic(interceptorManager, rri, 
                                                                              operation, servant, sri);
                                        }

            }
            else
            {
                                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:434 OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (3)",servant.getClass().getName());
                                        throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (3) for " +
                                                                    servant.getClass().getName() + "." +
                                                                    operation,
                        1229126675,
                        CompletionStatus.COMPLETED_NO);
            }
        }
                catch(com.ibm.rmi.iiop.CancelRequestException crex)
                {
                // Cancellation escapes without a reply being built; the finally block still
                // decrements the counter.
                throw crex;
        }
        // A CancelRequestException may arrive wrapped in an UnknownException, so step it out of that by hand.
        catch (UnknownException e)
        {
                // Only cancellation and forward wrappers are unwrapped and rethrown; any other
                // wrapped cause is logged and answered as an unknown exception.
                if (e.originalEx instanceof com.ibm.rmi.iiop.CancelRequestException)
                {
                        throw (com.ibm.rmi.iiop.CancelRequestException)e.originalEx;
                }
                else if (e.originalEx instanceof ForwardRequestWrapper)
                {
                        throw (ForwardRequestWrapper) e.originalEx;
                }
                else 
                {
                        ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:481", operation, e.originalEx);
                responseMsg = sri.createUnknownExceptionResponse(e);
                }
        } 
        catch(ThreadDeath td)
        {
                // Rethrown so a stopping thread is not converted into a reply by the Throwable
                // handler below.
                throw td;
        }
        catch (Throwable ex)
        {
                ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:493", operation, ex);
                
                                // SystemException becomes a system-exception reply.
                                // ForwardRequest, bare or wrapped, becomes a location-forward
                                // reply to the IOR of its forward target. Anything else is wrapped
                                // in UnknownException.
                                if (ex instanceof SystemException)
                                {
                                         responseMsg = sri.createSystemExceptionResponse((SystemException) ex);
                                }
                                else if (ex instanceof ForwardRequest)
                                {
                                         ForwardRequest forwardEx = (ForwardRequest) ex;
                                         org.omg.CORBA.Object forwardTo = forwardEx.forward;
                                         responseMsg = sri.createLocationForward(orb.objectToIOR(forwardTo));
                                }
                                else if (ex instanceof ForwardRequestWrapper)
                                {
                                         ForwardRequest forwardEx = ((ForwardRequestWrapper) ex).forward;
                                         org.omg.CORBA.Object forwardTo = forwardEx.forward;
                                         responseMsg = sri.createLocationForward(orb.objectToIOR(forwardTo));
                                }
                                else
                                {
                                         responseMsg = sri.createUnknownExceptionResponse(new UnknownException(ex));
                                }
            }
            finally
            {
                // Runs whenever servantInfo was obtained. That includes a negative counter result
                // and any exception after getServant, so every path past that point reaches
                // decrementRequestCounter.
                if (servant != null && delegate != null && servantInfo != null)
                    delegate.decrementRequestCounter(servantInfo);
            }

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:524");
        return responseMsg;    
    }
    
    /**
     * Runs the receive-request interception point with the servant as target, then lets the named
     * SpecialMethod build the whole reply from the request.
     */
    private ServerResponse dispatchSpecialMethod( InterceptorManager interceptorManager,
                                                  ServerRequestInfoImpl rri,
                                                  String opName,
                                                  Object servant,
                                                  ServerRequestImpl sri) throws Throwable
    {
                                ServerResponse responseMsg = null;
                                
                                if( ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L, this, "dispatchSpecialMethod:550",opName, servant.getClass().getName());

                                        if (interceptorManager.haveServerInterceptors())
                                        {
                                                rri.setTarget(servant);
                                                interceptorManager.iterateReceiveRequest(rri);
                                        }

                                        // Lookup the special method and execute it
                                        SpecialMethod specialMethod = SpecialMethod.getSpecialMethod(opName);
                                        responseMsg = specialMethod.invoke(servant, sri);
                    
                                        if( ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "dispatchSpecialMethod:567");       
                    
                                        return responseMsg;
                }

    /**
     * The request object serves as both input stream and response handler for _invoke. The output
     * stream it returns is cast back to a ServerResponse.
     */
    private ServerResponse dispatchInvokeHandler( InterceptorManager interceptorManager,
                                                  ServerRequestInfoImpl rri,
                                                  String opName,
                                                  Object servant,
                                                  ServerRequestImpl sri) throws Throwable
    {
                                org.omg.CORBA.portable.OutputStream responseMsg = null;

                                if( ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L, this, "dispatchInvokeHandler:592",opName,servant.getClass().getName());

                                        if (interceptorManager.haveServerInterceptors())
                                        {
                                                rri.setTarget(servant);
                                                interceptorManager.iterateReceiveRequest(rri);
                                        }

                                        // Invoke the servant
                                        if( ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112L, this, "dispatchInvokeHandler:606 _invoke",opName,servant.getClass().getName());
                                        responseMsg =
                                                ((InvokeHandler)servant)._invoke(opName, sri, sri);
                    
                                        if( ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "dispatchInvokeHandler:618");           
                                        return (ServerResponse)responseMsg;
                }

    /**
     * Wraps the request so the DynamicImplementation can read arguments and set a result or
     * exception. checkResultCalled then returns the exception Any, or null for a normal result.
     */
    private ServerResponse dispatchDynamic( InterceptorManager interceptorManager,
                                            ServerRequestInfoImpl rri,
                                            String opName,
                                            Object servant,
                                            ServerRequestImpl sri) throws Exception
    {
                                ServerResponse ro = null;

                                if( ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L, this, "dispatchDynamic:643",opName,servant.getClass().getName());
                                
                                        com.ibm.rmi.corba.ServerRequestImpl req = new com.ibm.rmi.corba.ServerRequestImpl(sri, orb, interceptorManager, rri, servant);

                                        DynamicImplementation dynImp = (DynamicImplementation) servant;
                                        if( ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112L, this, "dispatchDynamic:658 invoke",opName,servant.getClass().getName());
                                        dynImp.invoke(req);
                    
                                        Any excp = req.checkResultCalled();
                                        
                                        if (excp == null)
                                        {
                                                // Normal reply: an empty response is created, then
                                                // the wrapper marshals the result and out parameters
                                                // into it.
                                                ro = sri.createResponse(null);
                    
                                                // Now add the reply parameters to the response
                                                req.
                                                marshalReplyParams((org.omg.CORBA.portable.OutputStream)ro);
                                        }
                                        else
                                        {
                                                // The exception's repository id decides the reply
                                                // kind. System exceptions are decoded from the Any
                                                // and sent as system-exception replies; any other id
                                                // is sent as a user exception with the Any's value
                                                // written as the body.
                                                String id = excp.type().id();
                                                if (Utility.isSystemException(id))
                                                {
                                                        SystemException sex = Utility.readSystemException(excp.create_input_stream());
                                                        ro = sri.createSystemExceptionResponse(sex);
                                                }
                                                else
                                                {
                                                        ro = sri.createUserExceptionResponse();
                                                        excp.write_value((org.omg.CORBA.portable.OutputStream)ro);
                                                }
                                        }

                                        if( ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "dispatchDynamic:696");

                                return ro;
                }

    /**
     * Reverses createObjref: it takes the object key from the first profile of the delegate's
     * marshaled IOR, removes the servant from the object manager, then unexports the delegate.
     */
    public void destroyObjref(java.lang.Object servant)
    {
        com.ibm.rmi.corba.ClientSubcontract clientSubcontract
            = (com.ibm.rmi.corba.ClientSubcontract)(((ObjectImpl) servant))
            ._get_delegate();
        ObjectKey objectKey
            = clientSubcontract.marshal().getProfile(0).getObjectKeyObject();
        objectManager.deleteServant(objectKey.getUserKeyObject());
        clientSubcontract.unexport();
    }

    /**
     * Registers the servant if no key is given, builds the object key and IOR, and installs a
     * cached or new client delegate as the servant's delegate. The same ObjectImpl is returned.
     */
    public java.lang.Object
        createObjref(UserKey userKey,
                     java.lang.Object servant,
                     Profile profile)
    {
                ObjectImpl objImpl = null;
                ObjectKey objectKey = null;
                String repId = null;

                if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L, this, "createObjref:752");
                objImpl = (ObjectImpl)servant;
                // The first entry of _ids() becomes the IOR's repository id.
                repId = getImplId(objImpl);
        //
        // If userKey is null, then we are creating an object from
        // an implBase for the first time.
        
        if(userKey == null) {
                        //
                        // Associate the servant and user key.
                        //
        userKey = objectManager.storeServant(servant);
        }
        
        // Chooses the key builder according to the constructor's flag. For example, a subclass
        // that overrides only constructSystemKey(byte[]) has the flag false, so the user key's
        // bytes go through that override and are wrapped in a new ObjectKey.
        if (hasNewConstructSystemKey)
            objectKey = constructSystemKey(userKey);
        else
            objectKey = new ObjectKey(
                       constructSystemKey(userKey.getBytes()));

        // The servant is passed into the IOR as well as the profile and object key.
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb, repId, profile, objectKey, servant);
        
                // Returns the instance of the cached ClientDelegate object
                com.ibm.rmi.corba.ClientSubcontract delegate = clientSubcontractMappingFactory.get(ior, servant);
        // An object key that is already cached reuses the same delegate, which is rebound to this
        // servant by the cache.
        objImpl._set_delegate(delegate);

                if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "createObjref:785");
        return objImpl;
        }

    /**
     * Instantiates the configured delegate class and binds it to the ORB, IOR, servant and this
     * subcontract. Any Exception from instantiation or setOrb becomes OBJ_ADAPTER with
     * ORB_CONNECT_ERROR (8).
     */
    private com.ibm.rmi.corba.ClientSubcontract createClientSubcontract(com.ibm.rmi.IOR ior, Object servant)
        {
                try
                {
                        com.ibm.rmi.corba.ClientSubcontract clientSubcontract
                                = 
                                (com.ibm.rmi.corba.ClientSubcontract)getClientSubcontractClass().newInstance();
                        clientSubcontract.setOrb(orb, ior, servant, this);
                        return clientSubcontract;
                }
                catch (Exception e)
                {
                        ORBRas.orbTrcLogger.exception(4104L, this, "createClientSubContract:906",e);
                        throw new OBJ_ADAPTER ( "ORB_CONNECT_ERROR (8) "
                                                                                        + e.getMessage(),
                                                                                        1229126546,
                                                                                        CompletionStatus.COMPLETED_NO);
                }
        }

        /**
         * Both single-argument forms reach the three-argument builder with a null magic array.
         */
        protected ObjectKey constructSystemKey(UserKey anObjectKey) {
                return constructSystemKey(anObjectKey, null);
        } 

        /**
         * Byte-array form: the id is wrapped in a UserKeyImpl and the bytes of the resulting
         * object key are returned.
         */
        protected byte[] constructSystemKey(byte[] anId) {
                return constructSystemKey(new UserKeyImpl(anId), null).getBytes();
        } 

        protected ObjectKey constructSystemKey(UserKey anObjectKey, byte[] magic) {
                // Combines a fixed leading constant, this subcontract id, the ORB's current
                // transient server id, the user key and the magic bytes. Keys built here therefore
                // pass the server-id check in getServantForRequest.
                return new ObjectKey(1280131657,id,orb.getTransientServerId(),anObjectKey, magic);
        } 

    private static String getImplId(ObjectImpl objImpl)
        {
        // Assumes _ids() is non-empty; an empty array throws ArrayIndexOutOfBoundsException.
        return (objImpl._ids())[0];
    }
    
    protected Profile getServerIIOPProfile()
    {
    // Taken from the ORB's transport manager on each call, not cached.
    return orb.getTransportManager().getServerIIOPProfile();
    }
    
    
    
    // -------------------------------------------------------------------
    // The following methods provide for capability and are public so that
    // other objects such as ORB can call them.
    // -------------------------------------------------------------------

        public java.lang.Object doPreinvoke(Object servant, String method)
    {
        // The returned cookie is what dispatch stores on the request before invoking the servant.
        return objectManager.preinvoke(servant, method);
    }
    
        public void doPostinvoke(java.lang.Object servant)
    {
        objectManager.postinvoke(servant);
    }

    static Class loadClass(String name)
    {
        try {
            // Converts the checked ClassNotFoundException into NoClassDefFoundError, so static
            // initializers can call this without a throws clause.
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    
    /**
     * Helper Class: caches client subcontracts by object key. Not Part of any spec. 
     */

    static Class clientSubcontractMappingFactoryClass = null;

    /**
     * Caches client delegates per object key through weak values. Entries whose delegate has been
     * collected are purged from a reference queue on each lookup.
     */
    private static final class ClientSubcontractMappingFactory implements MappingFactory
        {
        /**
         * Holds this class's own name, obtained by loading it by name and caching the Class in the
         * outer static field.
         */
        private static final String CLASS
        = (clientSubcontractMappingFactoryClass
            ==
            null
                ? (clientSubcontractMappingFactoryClass
                    = loadClass(
                        "com.ibm.CORBA.iiop.ServerDelegate$ClientSubcontractMappingFactory"))
                : clientSubcontractMappingFactoryClass).getName();

                /**
                 * Object key to WeakValue; guarded by the synchronized get, which is the only
                 * caller of processQueue.
                 */
                private final Map map = new HashMap();
                
        /**
         * Receives each WeakValue created in get once its delegate is cleared, so processQueue can
         * find stale entries.
         */
        private final ReferenceQueue queue = new ReferenceQueue();

        private final ServerDelegate serverDelegate;
    
                ClientSubcontractMappingFactory(ServerDelegate serverDelegate)
                {
                        this.serverDelegate = serverDelegate;
                }

        /**
         * Drains every pending cleared value, asking each to remove its own key from the map.
         */
        private void processQueue()
                {
                        Value value;
            for (value = (Value)queue.poll(); null != value; value = (Value)queue.poll())
                {
                                value.remove(map, value.getKey());
                }
     
                }

            /**
             * Generic MappingFactory entry point; it expects an array holding the IOR at index 0
             * and the servant at index 1.
             */
            public Object get(Object arg)
                {
            Object[] args = (Object[])arg;
            return get((com.ibm.rmi.IOR)args[0], args[1]);
        }

        /**
         * A live cached delegate is rebound to the new servant and returned. On a miss, or when
         * the weak referent was cleared, a new delegate is created and cached only if it is a
         * ClientDelegate; other types are returned uncached.
         */
        public synchronized com.ibm.rmi.corba.ClientSubcontract 
            get(com.ibm.rmi.IOR ior,
            Object servant)
            {
            ObjectKey key = ior.getProfile()
                .getObjectKeyObject();
            WeakValue value = (WeakValue)map.get(key);
            com.ibm.rmi.corba.ClientSubcontract clientSubcontract
                = null == value
                ? null
                : (com.ibm.rmi.corba.ClientSubcontract)value.get();
            // The value is read before the queue is purged, so a cleared but still-mapped entry
            // can supply its key object below; map.put then restores the entry even if purging
            // removed it.
            processQueue();
                                                
                        if (null == clientSubcontract)
                        {
                clientSubcontract
                    = serverDelegate.createClientSubcontract(ior, servant);
                if(clientSubcontract instanceof ClientDelegate){
                        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8224L, this, "get:854","Caching created ClientDelegate");
                        // Reuses the key object of a cleared entry when there is one; otherwise
                        // the lookup key is stored.
                        Object valueKey = (null == value)
                ? key
                : value.getKey();
            value = new WeakValue(valueKey, clientSubcontract, queue);
            map.put(key, value);
                }else{
                    ORBRas.orbTrcLogger.trace(8224L, this, "get:865", "Unexpected ClientSubcontract type: "+clientSubcontract.getClass());
                } 
            }
            else
            {
                // The cast holds because only ClientDelegate instances are ever put into the map.
                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8224L, this, "get:873", "Re-using cached ClientDelegate");
                ((ClientDelegate)clientSubcontract).setServant(servant, serverDelegate);
            }
            return clientSubcontract;
        }
       
        /**
         * Same by-name loading as the outer loadClass: a missing class surfaces as
         * NoClassDefFoundError.
         */
        static Class loadClass(String name){
           try{
              return Class.forName(name);
           }catch(ClassNotFoundException cnfe){
              throw new NoClassDefFoundError(cnfe.getMessage());
           }
        }
        
    }
}
