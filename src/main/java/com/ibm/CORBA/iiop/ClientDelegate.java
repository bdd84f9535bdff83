package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.ConcurrentCache;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.Streamable;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Client delegate specific to the IIOP protocol
 */
public class ClientDelegate
    extends com.ibm.rmi.corba.ClientDelegate
    implements InvocationHandler
{
    private static final String CLASS = ClientDelegate.class.getName();

    private ServantObjectImpl localServant;
    private ServerDelegate serverDelegate;
    private boolean disconnected;
    private SubcontractRegistry registry;

    private final ClientDelegate0 clientDelegate0 = new ClientDelegate0();
    private IOR headlessIOR = null;
    private boolean clientCallback = false;

    private final int INIT_CAPACITY = 4;
    private final int CONCURRENCY_LEVEL = 4;
    /**
     * The cache is keyed by the expected servant type, so one proxy is reused per type.
     */
    private ConcurrentCache proxyCache =
        CacheFactories.CONCURRENT_SOFT.create(MapFactories.CONCURRENT_WEAK, INIT_CAPACITY, CONCURRENCY_LEVEL);

    public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior)
    {
        // A headless IOR marks a client callback reference. It is stored separately, and the IOR
        // is not unmarshalled.
        clientCallback = ior.isHeadless();

        if (clientCallback)
        {
            setHeadlessIOR(ior);
        }
        else
        {
            unmarshal(ior);
        }

        setOrb((ORB)orb);

        registry = orb.getSubcontractRegistry();
    }

    public void setOrb(com.ibm.rmi.corba.ORB orb,
                       com.ibm.rmi.IOR ior,
                       Object servant,
                       ServerSubcontract subcontract)
    {
        setOrb(orb, ior);
        setServant(servant, subcontract);
    }

    /**
     * Unexport.
     */

    public final synchronized void unexport()
    {
        if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "unexport:259");

        // The tie is switched to the disconnected delegate right away only when no requests are in
        // flight. Otherwise decrementRequestCounter switches it when the last request ends.
        if (localServant != null &&
            localServant.requestCount() == 0)
        {
            ((ObjectImpl) localServant.tie)._set_delegate(orb.getDisconnectedDelegate());
        }

        disconnected = true;
        localServant = null;

        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "unexport:277");
    }

    public boolean isClientCallback()
    {
        return clientCallback;
    }

    public IOR getCallbackIOR(String localHost, int localPort)
    {
        IOR ior = null;

        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "host=" +
                       localHost + " port=" + localPort, CLASS, "getCallbackIOR:314");

        // This returns null unless a headless IOR was set. Otherwise the callback IOR combines the
        // given host and port with the headless IOR's type id and object key.
        if (headlessIOR != null)
        {
            ior = new com.ibm.rmi.IOR(orb,
                                       headlessIOR.getTypeId(),
                                       localHost,
                                       localPort,
                                       headlessIOR.getProfile().getObjectKeyObject());
        }

        if (Trc.enabled()) Trc.complete(Trc.FINEST, ior == null ? null : ior.stringify(), CLASS, "getCallbackIOR:322");

        return ior;
    }

    public void setHeadlessIOR (IOR headlessIOR)
    {
        // Setting a headless IOR clears any IOR this delegate had unmarshalled.
        if (marshal() != null)
            unmarshal(null);

        this.headlessIOR = headlessIOR;
    }

    /**
     * CORBA 2.3 get_interface_def operation. Invokes GetInterface on reference.
     */

    public final org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, self == null ? null : self.getClass(), CLASS, "get_interface_def:358");

        if (is_local(self))
        {
            ServantObject servantObject = (ServantObject) servant_preinvoke(self, "_interface", java.lang.Object.class);

            if (servantObject == null)
            {
                if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "get_interface_def:368");
                return get_interface_def(self);
            }

            try
            {
                SpecialMethod method = SpecialMethod.GETINTERFACE;

                if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "get_interface_def:376");
                return ((GetInterface) method).execute(servantObject.tie);
            }
            finally
            {
                servant_postinvoke(self, servantObject);
            }
        }

        return super.get_interface_def(self);
    }

    /**
     * CORBA 2.3.1 is_a operation. Invokes IsA on reference.
     */

    public final boolean is_a(org.omg.CORBA.Object self, String repositoryIdentifier)
    {
        if (Trc.enabled()) Trc.begin2(Trc.FINER, repositoryIdentifier, self == null ? null : self.getClass(), CLASS, "is_a:404");

        // A match by repository id answers true without invoking any servant.
        if (is_a_byRepid(self, repositoryIdentifier))
        {
            if (Trc.enabled()) Trc.complete(Trc.FINER, "true", CLASS, "is_a:411");
            return true;
        }

        if (is_local(self))
        {
            ServantObject servantObject = (ServantObject) servant_preinvoke(self, "_is_a", java.lang.Object.class);

            if (servantObject == null)
            {
                boolean result = is_a(self, repositoryIdentifier);

                if (Trc.enabled()) Trc.complete(Trc.FINER, String.valueOf(result), CLASS, "is_a:423");
                return result;
            }

            try
            {
                boolean result = ((IsA) SpecialMethod.ISA).execute(servantObject.tie,
                                                                              repositoryIdentifier);

                if (Trc.enabled()) Trc.complete(Trc.FINER, String.valueOf(result), CLASS, "is_a:430");
                return result;
            }
            finally
            {
                servant_postinvoke(self, servantObject);
            }
        }

        boolean result = is_a_byServer(self, repositoryIdentifier);

        if (Trc.enabled()) Trc.complete(Trc.FINER, String.valueOf(result), CLASS, "is_a:442");
        return result;
    }

    /**
     * CORBA 2.3.1 non_existent operation. Invokes NonExistent on reference.
     */

    public final boolean non_existent(org.omg.CORBA.Object self)
    {
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, self == null ? null : self.getClass(), CLASS, "non_existent:459");

        if (is_local(self))
        {
            java.lang.Object servant = null;

            try
            {
                ServantObject servantObject = (ServantObject) servant_preinvoke(self, "_non_existent", java.lang.Object.class);

                if (servantObject == null)
                {
                    boolean result = non_existent(self);

                    if (Trc.enabled()) Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "non_existent:472");
                    return result;
                }

                try
                {
                    boolean result = ((NonExistent) SpecialMethod.NONEXISTENT).execute(servantObject.tie);

                    if (Trc.enabled()) Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "non_existent:479");

                    return result;
                }
                finally
                {
                    servant_postinvoke(self, servantObject);
                }
            }
            catch (SystemException ex)
            {
                // OBJECT_NOT_EXIST means the object does not exist. OBJ_ADAPTER is logged and
                // falls through to the remote non_existent check. Any other system exception is
                // rethrown.
                if (ex instanceof org.omg.CORBA.OBJECT_NOT_EXIST)
                {
                    if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "non_existent:489");
                    return true;
                }
                else if (ex instanceof org.omg.CORBA.OBJ_ADAPTER)
                {
                    if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "non_existent:494");
                }
                else
                {
                    Trc.ffdc(ex, CLASS, "non_existent:498");
                    throw ex;
                }
            }
        }

        return super.non_existent(self);
    }

    /**
     * @return true if the reference is handled by a local subcontract.
     */
    public synchronized boolean is_local(org.omg.CORBA.Object self)
    {
        if (Trc.enabled()) Trc.begin1(Trc.FINER, self == null ? null : self.getClass(), CLASS, "is_local:528");

        // After a disconnect, the servant is looked up again by object key. If one is still
        // registered, setServant reconnects this reference.
        if (disconnected)
        {
            lookupServant(ior);
        }

        boolean result = ! (localServant == null || disconnected);

        if (Trc.enabled()) Trc.complete(Trc.FINER, String.valueOf(result), CLASS, "is_local:535");

        return result;
    }

    /**
     * Increment the request counter. Return -1 if we are disconnected
     * or do not have a servant.
     */
    public final synchronized int incrementRequestCounter()
    {
        // A result of -1 means the call must not run locally. getServantObject turns it into a
        // null ServantObject.
        if (! disconnected && localServant != null)
        {
            return localServant.incrementRequestCounter();
        }
        return -1;
    }

    /**
     * Decrement the request counter. If it reaches zero
     * and the servant object is no longer current,
     * change the delegate to disconnected.
     */
    public final synchronized void decrementRequestCounter(ServantObjectImpl servantObject)
    {
        // The tie's delegate is changed only when both hold: the last in-flight request has
        // finished, and this servant is no longer the current one.
        if (servantObject.decrementRequestCounter() == 0 && servantDisconnected(servantObject))
        {
            /*
             * There are no requests and the object has
             * been logically or physically unexported.
             * Change the delegate to disconnected.
             */

            if (servantObject.tie != null)
            {
                ((ObjectImpl) servantObject.tie)._set_delegate(orb.getDisconnectedDelegate());
            }
        }
    }

    /**
     * @return true if the servant has been logically or physically unexported.
     */

    private boolean servantDisconnected(ServantObjectImpl servantObject)
    {
        // A servant counts as disconnected once this reference is unexported or bound to a
        // different servant instance. The check compares identity, not equality.
        return disconnected || localServant == null || servantObject == null ||
               servantObject.servant != localServant.servant;
    }

    /**
     * Looks up the servant registered for the object key of the given IOR.
     */
    private void lookupServant(IOR ior)
    {
        ObjectKey key = ((com.ibm.rmi.Profile)ior.getProfile()).getObjectKeyObject();
        ServerSubcontract subcontract = registry.getServerSubcontract(key);

        if (subcontract != null)
        {
            setServant(subcontract.getServant(key), subcontract);
        }
    }

    /**
     * @param self The local (or proxy) object handle which represents the target object.
     * @param operationName is the name of the operation that is being invoked. This is one of the operation names defined in the IDL for the interface.
     * @param type is the expected type of the servant to which the invocation is to be dispatched.
     * @return ServantObject the ServantObject containing the local servant or null if the request is to be dispatched through a Remote reference.
     **/

    public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self,
                                           String operationName,
                                           Class type)
    {
        if (Trc.enabled()) Trc.begin2(Trc.FINER, operationName, type, CLASS, "servant_preinvoke:635");

        if (! runLocal(self, operationName))
        {
            if (Trc.enabled()) Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:643");
            return null; // reference is remote
        }

        /*
         * Get the ServantObject that manages this call.
         */

        ServantObject servantObject = getServantObject();

        if (servantObject == null)
        {
            if (Trc.enabled()) Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:655");
            return null; // reference is disconnected
        }

        // The proxy servant already set on the thread is saved before this call.
        // servant_postinvoke restores it, which keeps nested local calls correct.
        servantObject.previousProxy = orb.getProxyServantInvoke();
        LocalRequest lr = null;

        com.ibm.rmi.pi.InterceptorManager im = (com.ibm.rmi.pi.InterceptorManager)orb.getInterceptorManager();

        // A LocalRequest is created only when local client or server interceptors exist. Otherwise
        // no interceptor points are run for local calls.
        if (im.haveLocalClientInterceptors() || im.haveLocalServerInterceptors())
        {
            lr = new LocalRequest((ORB)orb, marshal(), operationName, this, self);
            servantObject.localRequest = lr;
        }

        try
        {
            if (lr != null)
            {
                lr.runRequestInterceptors1(); // run client request interceptors
            }

            java.lang.Object servant = getLocalServant(servantObject, operationName);
            servantObject.servant = servant;
            servantObject.byProxy = false;

            // Determine whether a dynamic proxy is required. A dynamic proxy
            // is required if the target object is not a proxy stub and one of the
            // following is true:
            //   1) The servant class is not assignable to the type expected
            //      by the stub.
            //   2) A security manager is installed.

            Class servantClass = servant.getClass();
            boolean needProxy = needProxyServant(self, servantClass, type);

            // Attempt to create a dynamic proxy using the cached version of
            // a proxy for the expected type. If the cache does not contain
            // the proxy, create a new instance of the proxy. Also check the
            // type of the servant to determine whether the servant is
            // assignable to the expected type. If the types don't match and
            // no dynamic proxy could be created, throw an org.omg.CORBA.BAD_PARAM
            // exception.

            if (needProxy)
            {
                java.lang.Object result = createProxyServant(self, type);
                // A proxy is needed either on a type mismatch or when a security manager is
                // installed. typeMismatch tells invoke0 whether it must copy values across class
                // loaders.
                boolean typeMismatch = ! type.isAssignableFrom(servantClass);

                if (result != null)
                {
                    servantObject.servant = result;
                    servantObject.byProxy = true;
                    servantObject.typeMismatch = typeMismatch;
                }
                else if (typeMismatch)
                {
                    // This is reached only when a proxy was needed, none could be built, and the
                    // servant is not of the expected type.
                    throw new org.omg.CORBA.BAD_PARAM("Servant is not of the expected type.",
                                                      1229124126,
                                                      org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                }
            }

            if (lr != null)
            {
                lr.runRequestInterceptors2(); // run client request interceptors
            }

            // If the servant is going to be used by some proxy, set a flag
            //   in the thread that represents that.

            if (servantObject.byProxy || servantObject.previousProxy != null)
            {
                // The thread's proxy servant is set whenever this call uses a proxy, or when an
                // outer call had set one. This keeps save and restore symmetric with
                // servant_postinvoke.
                orb.setProxyServantInvoke(servantObject);
            }

            if (Trc.enabled()) Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:728");
            return servantObject;
        }
        catch (Throwable ex)
        {
            // ThreadDeath is rethrown as it is, before any logging or cleanup.
            if (ex instanceof ThreadDeath)
            {
                throw (ThreadDeath)ex;
            }

            if (! (ex instanceof org.omg.PortableInterceptor.ForwardRequest))
            {
                Trc.ffdc(ex.toString() + ex, CLASS, "servant_preinvoke:739");
            }

            if (null != lr)
            {
                lr.setException(ex);
            }

            // On failure, servant_postinvoke still runs. It releases the request count taken in
            // getServantObject and restores the thread's proxy servant.
            servant_postinvoke(self, servantObject);

            // A ForwardRequest from a client interceptor returns null, which sends the call down
            // the remote path.
            if (ex instanceof org.omg.PortableInterceptor.ForwardRequest)
            {
                if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "servant_preinvoke:757");

                return null;
            }

            if (ex instanceof RuntimeException)
            {
                throw (RuntimeException)ex;
            }
            if (ex instanceof Error)
            {
                throw (Error)ex;
            }
            // Only checked throwables reach this point. They are reported as UNKNOWN with
            // COMPLETED_NO, since the servant was not yet invoked.
            throw new org.omg.CORBA.UNKNOWN("Unexpected preinvoke exception while executing operation: " + operationName + ", class: " + type + ". Caught exception: " + ex.getMessage(),
                                            1229127301,
                                            org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Complete processing of an invocation on a ServantObject.
     * Restores the previous proxy servant, returns the local servant
     *   and runs the response interceptors.
     * @param self is the same object handle as passed to the previous servant_preinvoke call.
     * @param servantObject is the same ServantObject returned by the previous servant_preinvoke call.
     **/
    public void servant_postinvoke(org.omg.CORBA.Object self,
                                   org.omg.CORBA.portable.ServantObject servantObject)
    {
        if (Trc.enabled()) Trc.begin1(Trc.FINER, self == null ? null : self.getClass(), CLASS, "servant_postinvoke:806");

        ServantObject impl = (ServantObject)servantObject;

        if (impl.byProxy || impl.previousProxy != null)
        {
            orb.setProxyServantInvoke(impl.previousProxy);
        }

        returnLocalServant(impl);

        if (impl.localRequest != null)
        {
            LocalRequest lr = (LocalRequest)impl.localRequest;

            try
            {
                // run client response interceptors
                lr.runResponseInterceptors();
            }
            catch (org.omg.PortableInterceptor.ForwardRequest ex)
            {
                if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "servant_postinvoke:827");

                // A response interceptor forward repoints this reference at the forwarded target.
                // It also looks up a local servant for that target.
                locatedIOR = orb.objectToIOR(ex.forward);
                lookupServant(locatedIOR);
            }
        }

        if (Trc.enabled()) Trc.complete(Trc.FINER, CLASS, "servant_postinvoke:836");
    }

    /**
     * Sets the local servant for this reference if it is exported, null otherwise.
     * In the case if null is passed as servant, this delegate uses Remote Reference
     * for the object.
     *
     * @param servant is either a org.omg.CORBA.portable.ObjectImpl instance, or RMI-IIOP tie instance.
     * @param serverSubcontract is the subcontract the servant depends on.
     */
    public final void setServant(java.lang.Object servant, ServerSubcontract serverSubcontract)
    {
        if (servant != null)
        {
            // A non-null servant always reconnects this reference. serverDelegate changes only
            // when the subcontract is a ServerDelegate.
            localServant = (ServantObjectImpl) createLocalServantObject(servant);
            disconnected = false;

            if (serverSubcontract instanceof ServerDelegate)
            {
                serverDelegate = (ServerDelegate) serverSubcontract;
            }
        }
        else
        {
            localServant = null;
            serverDelegate = null;
        }
    }

    /**
     * Creates the ServantObject holding the tie and the servant.
     */

    protected final ServantObject createLocalServantObject(java.lang.Object servant)
    {
        ServantObjectImpl servantObject = new ServantObjectImpl((ORB) orb);

        // For an RMI-IIOP Tie, the tie and the invoked target are different objects. A servant
        // exported directly through the POA serves as both.
        if (servant instanceof javax.rmi.CORBA.Tie)
        {
            servantObject.tie = ((javax.rmi.CORBA.Tie) servant).thisObject();
            servantObject.servant = ((javax.rmi.CORBA.Tie) servant).getTarget();
        }
        else
        {
            // Exported via POA directly
            servantObject.tie = servant;
            servantObject.servant = servant;
        }

        return servantObject;
    }

    /**
     * Return the local servant if not disconnected.
     */

    public synchronized java.lang.Object getCorbaServant()
    {
        if (! disconnected && localServant != null)
        {
            return localServant.tie;
        }
        return null;
    }

    /**
     * Return the servant if not disconnected.
     */

    public final ServantObjectImpl getServant()
    {
        return localServant;
    }

    public java.lang.Object getTarget()
    {
        if (! disconnected && localServant != null)
        {
            return localServant.servant;
        }
        return null;
    }

    /**
     * Determines if we need a dynamic proxy servant.
     *
     * @param tie is the local (or proxy) object handle which represents the target object.
     * @param servantClass is the actual class of the servant not yet dispatched.
     * @return boolean true if a dynamic proxy servant is needed.
     */
    private boolean needProxyServant(java.lang.Object tie, Class servantClass, Class targetClass)
    {
        // If the reference is already a proxy stub, we don't need
        // to create one more proxy instance.
        if (tie instanceof ProxyStub)
        {
            return false;
        }

        // Otherwise, we might need proxy servant if the servant class doesn't
        // match with what is expected by the proxy.
        if (! targetClass.isAssignableFrom(servantClass))
        {
            return true;
        }

        // Always create a proxy when a SecurityManager is installed
        if (System.getSecurityManager() != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Create a dynamic proxy that represents a delegator to a real servant.
     *
     * @param tie         is the rmi-iiop tie or servant
     * @param targetClass is the expected type of the servant
     * @return Object is the dynamic proxy if created, null otherwise
     */

    private java.lang.Object createProxyServant(org.omg.CORBA.Object tie, Class targetClass)
    {
        java.lang.Object proxy = null;

        // Check if we already have a proxy cached.

        java.lang.Object result = proxyCache.get(targetClass);

        // Locking the cache entry lets one thread build the proxy for a given targetClass. Other
        // threads wait, then read the stored proxy through futureEntry.get().
        if (result instanceof Cache.FutureEntry)
        {
            Cache.FutureEntry futureEntry = (Cache.FutureEntry)result;

            synchronized (futureEntry)
            {
                result = futureEntry.get();

                if (result == null)
                {
                    // Create a proxy class for the combined interfaces. First,
                    // get the array of interfaces implemented or extended
                    // by the servant interface. If the servant is an
                    // interface, new interfaces array created with only one
                    // element, which references the servant interface.

                    Class[] interfaces = null;

                    // For a class, getInterfaces returns only the interfaces it declares directly.
                    // The proxy implements exactly those.
                    if (targetClass.isInterface())
                    {
                        interfaces = new Class[1];
                        interfaces[0] = targetClass;
                    }
                    else
                    {
                        interfaces = targetClass.getInterfaces();
                    }

                    // Use ClientDelegate0 as the handler for the new proxy.
                    // It forwards all methods to the servant. The proxy is
                    // stored in the cache entry.

                    try
                    {
                        // If proxy creation fails, result stays null. The caller then either uses
                        // the raw servant or throws BAD_PARAM on a type mismatch.
                        result = futureEntry.get(Proxy.newProxyInstance(targetClass.getClassLoader(),
                                                                        interfaces,
                                                                        clientDelegate0));
                    }
                    catch (Exception ex)
                    {
                        // Any exception, just assume that we couldn't make
                        // the proxy, so we'll deliver the servant
                        // without proxy.
                        Trc.ffdc(ex, CLASS, "createProxyServant:983");
                    }
                }
            }
        }

        proxy = result;

        if (proxy != null)
        {
            if (Trc.enabled()) Trc.info(Trc.FINEST, "Using proxy with interfaces", proxy.getClass().getInterfaces(), CLASS, "createProxyServant:990");
        }

        return proxy;
    }

    // Subclass hooks.

    /**
     * Determine if the reference is dispatched through a local
     * subcontract. Subclass hook.
     */

    protected boolean runLocal(org.omg.CORBA.Object self, String operationName)
    {
        return true;
    }

    /**
     * Increment the request counter and return a new
     * ServantObject for the current servant.
     *
     * Subclass hook.
     */

    protected ServantObject getServantObject()
    {
        synchronized (this)
        {
            if (incrementRequestCounter() < 0)
            {
                return null;
            }

            // Each call gets its own ServantObjectImpl. Per-call fields such as the cookie,
            // localRequest and previousProxy are therefore not shared between concurrent calls.
            return new ServantObjectImpl((ORB) orb, localServant);
        }
    }

    /**
     * Return the real servant object.
     */

    protected java.lang.Object getLocalServant(ServantObject servantObject, String operationName)
    {
        // The preinvoked flag records that doPreinvoke ran. returnLocalServant calls doPostinvoke
        // with its cookie only in that case.
        ServantObjectImpl local = (ServantObjectImpl) servantObject.getLocalServantObject();
        ServerDelegate delegate = serverDelegate;
        if (delegate != null)
        {
            ((ServantObjectImpl) servantObject).preinvoked = true;
            ((ServantObjectImpl) servantObject).cookie = delegate.doPreinvoke(local.tie, operationName);
        }
        return local.servant;
    }

    /**
     * Return the local servant back to the delegate.
     */

    protected void returnLocalServant(ServantObject servantObject)
    {
        ServantObjectImpl s = (ServantObjectImpl) servantObject;
        // This decrements the counter that getServantObject incremented. It can switch the tie to
        // the disconnected delegate.
        decrementRequestCounter((ServantObjectImpl)s.getLocalServantObject());

        if (s.preinvoked)
        {
            serverDelegate.doPostinvoke(null, null, null, s.cookie, null);
        }
    }

    /**
     * This is the proxy handler. It is kept separate so that proxies never dispatch through this
     * class's public invoke method.
     */
    private class ClientDelegate0
        implements InvocationHandler
    {
        public java.lang.Object invoke(java.lang.Object proxy, Method method, java.lang.Object[] args) throws Throwable
        {
            return invoke0(proxy, method, args);
        }
    }

    final java.lang.Object invoke0(java.lang.Object proxy, final Method method, final java.lang.Object[] args)
        throws Throwable
    {
        java.lang.Object result = null;

        // Get the current servant for this call.
        final ServantObject proxyServantObj = orb.getProxyServantInvoke();

        boolean accessible = method.isAccessible();

        if (! accessible && Trc.enabled())
        {
            String message = method.getDeclaringClass().getName() + "." + method.getName() + " is not accessible" +
                             ", typeMismatch=" + proxyServantObj.typeMismatch;

            Trc.info(Trc.FINEST, message, CLASS, "invoke:1084");
        }

        // The servant comes from the ServantObject that servant_preinvoke stored on the ORB for
        // this thread. So a proxy method only works while a servant_preinvoke and
        // servant_postinvoke pair is open around it.
        final java.lang.Object servant = proxyServantObj.getLocalServantObject().servant;

        // typeMismatch is false when the servant's class is assignable to the proxy type. The
        // Method can then be invoked on the servant directly, with no copying between class
        // loaders.
        if (! proxyServantObj.typeMismatch)
        {
            // The servant already implements the interface of the proxy.
            try
            {
                result = AccessController.doPrivileged(new PrivilegedExceptionAction()
                {
                    public java.lang.Object run() throws Exception
                    {
                        // setAccessible is called only when needed, and inside doPrivileged so it
                        // runs with this code's permissions.
                        if (! accessible)
                        {
                            method.setAccessible(true);
                        }
                        return method.invoke(servant, args);
                    }
                });
            }
            catch (PrivilegedActionException ex)
            {
                // The servant's own exception is unwrapped from PrivilegedActionException and
                // InvocationTargetException. The caller therefore sees exactly what the servant
                // threw.
                Throwable target = ex.getException();
                if (target instanceof InvocationTargetException)
                {
                    target = ((InvocationTargetException)target).getTargetException();
                }
                throw target;
            }
            return result;
        }
        else
        {
            // In this branch the proxy type and the servant class did not match. Arguments,
            // results and exceptions must be moved between the two class loaders.
            ClassLoader proxyCl = proxy.getClass().getClassLoader();
            ClassLoader servantCl = servant.getClass().getClassLoader();

            try
            {
                boolean needCopyBack = false;
                final String servantOperName = method.getName();

                // Support for overloading so don't just use the method name
                // Array of classes representing the method's parameter types
                Class[] parameterTypes = method.getParameterTypes();

                // The return type of the method passed in to the invoke() method
                Class methodReturnType = method.getReturnType();

                // Array of classes corresponding to parameters types on the
                // servant (may be different from those on the proxy)
                final Class[] servantParmTypes =
                    parameterTypes != null ? new Class[parameterTypes.length] : null;

                if (parameterTypes != null)
                {
                    for (int i = 0; i < parameterTypes.length; ++i)
                    {
                        // The element type of an array parameter decides primitive handling. For
                        // example, int[] is kept as it is, while String[] is reloaded by its name
                        // "[Ljava.lang.String;" in the servant's loader, without initializing the
                        // class.
                        Class elementType = parameterTypes[i].isArray()
                                          ? parameterTypes[i].getComponentType()
                                          : parameterTypes[i];

                        servantParmTypes[i] = elementType.isPrimitive()
                                              ? parameterTypes[i]
                                              : Class.forName(parameterTypes[i].getName(), false, servantCl);

                        // A Streamable (holder) parameter can carry a value back to the caller, so
                        // its content has to be copied back after the call. Because this is set
                        // only inside the parameter loop, needCopyBack implies at least one
                        // parameter, and so args is non-null below.
                        if (Streamable.class.isAssignableFrom(elementType))
                        {
                            needCopyBack = true;
                        }
                    }
                }

                final Method servantMethod;

                // Look for the method to invoke on the servant
                servantMethod =
                    (Method) AccessController.doPrivileged(
                                                           new PrivilegedExceptionAction()
                                                           {
                                                               public java.lang.Object run() throws Exception
                                                               {
                                                                   // The servant method is looked up by name plus the
                                                                   // reloaded parameter types, so overloads resolve to
                                                                   // the matching servant method.
                                                                   Method method =
                                                                       servant.getClass().getMethod(servantOperName, servantParmTypes);
                                                                   method.setAccessible(true);

                                                                   return method;
                                                               }
                                                           }
                    );

                // If we need to copy Streamable objects back to the client
                // then we can't use the argument directly as we would no longer have a reference
                // to the original object after copying it to servant class loader. So clone the
                // arguments.
                java.lang.Object[] methodArgs = args;

                // When holders must be copied back, a separate array is used for the call. The
                // caller's args array is then written only in the copy-back loop below.
                if (needCopyBack)
                {
                    methodArgs = new java.lang.Object[args.length];
                    System.arraycopy(args, 0, methodArgs, 0, args.length);
                }

                // Copy the objects that need to go over to the servant class loader
                final java.lang.Object[] methodParms =
                    ProxyUtil.copyObjects(methodArgs,
                                          orb,
                                          servantCl,
                                          servantParmTypes,
                                          null);

                final java.lang.Object target;

                target = null;

                try
                {
                    result =
                        AccessController.doPrivileged(
                                                       new PrivilegedExceptionAction()
                                                       {
                                                           public java.lang.Object run() throws Exception
                                                           {
                                                               return servantMethod.invoke(servant, methodParms);
                                                           }
                                                       }
                        );
                }
                catch (PrivilegedActionException ex)
                {
                    Throwable t = ex.getException();

                    if (t instanceof InvocationTargetException)
                    {
                        t = ((InvocationTargetException)t).getTargetException();
                    }
                    throw t;
                }

                if (needCopyBack)
                {
                    // backParms has one more slot than args, and the last slot holds the return
                    // value. With two arguments, slots 0 and 1 hold holders or null, and slot 2
                    // holds the result.
                    java.lang.Object[] backParms = new java.lang.Object[args.length + 1];

                    for (int i = 0; i < args.length; i++)
                    {
                        if (args[i] instanceof Streamable)
                        {
                            // Copy the Streamable argument back onto the client's class loader.
                            backParms[i] = methodArgs[i];
                        }
                        else
                        {
                            // Null entries mark arguments that are not copied back, so the caller
                            // keeps its own objects for them.
                            backParms[i] = null; // Other objects will not be copied back
                        }
                    }
                    // Put result as last element
                    backParms[args.length] = result;

                    backParms =
                        ProxyUtil.copyObjects(backParms,
                                              orb,
                                              proxyCl,
                                              parameterTypes,
                                              args);

                    // Copy non-null objects back
                    for (int i = 0; i < args.length; i++)
                    {
                        // Only holder slots overwrite the caller's arguments. This makes out and
                        // inout values visible in the proxy's loader.
                        if (backParms[i] != null)
                        {
                            args[i] = backParms[i];
                        }
                    }

                    // The actual return value is the last element in the array
                    result = backParms[args.length];
                }
                else
                {
                    // Without holders, only the return value needs converting to the proxy's class
                    // loader, as the declared return type.
                    result =
                        ProxyUtil.copyObject(result, orb, proxyCl, methodReturnType);
                }

                return result;
            }
            catch (Throwable ex)
            {
                // Exceptions are converted to the proxy's class loader as well, so the caller can
                // catch them by its own classes.
                ex = (Throwable) ProxyUtil.copyObject(ex, orb, proxyCl, null);
                throw ex;
            }
        }
    }

    public ClientResponse invoke(ClientRequest request)
        throws RemarshalException
    {
        return super.invoke(request);
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream outputStream)
        throws ApplicationException, RemarshalException
    {
        return super.invoke(self, outputStream);
    }

    public OutputStream request(org.omg.CORBA.Object self,
                                String operation,
                                boolean responseExpected)
    {
        return super.request(self, operation, responseExpected);
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object self,
                                         String operation)
    {
        return super.request(self, operation);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self,
                                       String operation,
                                       boolean responseExpected)
    {
        return super.createRequest(self, operation, responseExpected);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self,
                                       String operation,
                                       boolean responseExpected,
                                       org.omg.CORBA.Request request)
    {
        return super.createRequest(self, operation, responseExpected, request);
    }

    public void setOrb(ORB orb)
    {
        super.setOrb(orb);
        if (registry == null)
        {
            registry = orb.getSubcontractRegistry();
        }
    }

    public void unmarshal(IOR ior)
    {
        super.unmarshal(ior);
    }

    @Override
    public java.lang.Object invoke(java.lang.Object proxy, Method method, java.lang.Object[] args) throws Throwable
    {
        // This public handler method always throws. Proxies built by createProxyServant use the
        // private clientDelegate0 as their handler, so servant calls reach invoke0 through that
        // object and never through this method.
        throw new SecurityException("Access to ClientDelegate.invoke denied");
    }

}
