/*
 * Extends the base CORBA ORB with the IIOP side: construction picks a transient server id, creates
 * the GIOP transport and registers a JVM shutdown hook that stops its transport manager. Incoming
 * requests arrive in process, which finds the server subcontract for the object key and dispatches
 * to it. lookupLocalObject uses the same registry to return a collocated stub or servant when an
 * IOR names this host and server id. Named CurrentCreators are consulted before the superclass
 * when resolving or listing initial references. The lifecycle moves through numbered states:
 * shutdown acts only from states 1 or 2, and destroy shuts down first when needed.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.poa.DelegateImpl;
import com.ibm.rmi.poa.POAManagerImpl;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.Utility;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableServer.Servant;

/**
 * The IIOP ORB. It owns the GIOP transport, creates the CDR streams and
 * dispatches incoming server requests to the registered subcontracts.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB implements RequestHandler
{
    /**
     * Created once in the constructor with this ORB passed twice; the client GIOP, transport
     * manager and ORBForTransports accessors all read through it.
     */
    protected GIOPImpl giopTransport;
    /**
     * Fallback id used by getTransientServerId when getServerId is negative; the constructor
     * chooses it to differ from -1 and from the previous instance's value.
     */
    protected int transientServerId = 0;
    /**
     * Thread group of the constructing thread, captured once and returned by threadGroup().
     */
    protected ThreadGroup threadGroup;
    /**
     * Last six decimal digits of the class-load time in milliseconds, e.g. 12345678 % 1000000 =
     * 345678; used as the P= part of renamed thread names.
     */
    public static long orbLoadTime = System.currentTimeMillis() % 1000000;
    /**
     * Shared by all instances and guarded by the ORB.class lock; holds the most recent transient
     * id so the next constructor can avoid repeating it.
     */
    protected static Integer lastTransientServerId = new Integer(-1);
    /**
     * Incremented under the ORB.class lock, so instances receive distinct numbers 0, 1, 2 and so
     * on in construction order.
     */
    public static int instanceCounter = 0;
    public int thisInstanceNumber;

    /**
     * Current creators, keyed by identifier.
     */
    private Hashtable currentCreators = new Hashtable();
    /**
     * Shutdown hook registered in the constructor; it stays null if registration failed, in which
     * case shutdown skips removing it.
     */
    private Thread exitHook = null;

    /**
     * Creates an ORB instance.
     */
    protected ORB()
    {
        threadGroup = Thread.currentThread().getThreadGroup();

        /*
         * Pick a transient server id that is neither -1 nor the last one
         * handed out. Synchronized so that the check-then-set is atomic and
         * multiple threads cannot generate the same value.
         */
        synchronized (ORB.class)
        {
            // The sum of 32-bit ints wraps on overflow; the loop repeats only when the result is
            // -1 or equals the id given to the previous instance, and recomputing picks up a new
            // currentTimeMillis value once the clock moves.
            do
            {
                transientServerId = (int) (System.currentTimeMillis() & 0xffffffffL)
                                    + System.identityHashCode(this)
                                    + System.identityHashCode(Thread.currentThread().getName());
            }
            while ((transientServerId == -1)
                    || (lastTransientServerId.intValue() == transientServerId));
            lastTransientServerId = new Integer(transientServerId);
        }

        giopTransport = new GIOPImpl(this,this);
        synchronized (ORB.class)
        {
            thisInstanceNumber = instanceCounter++;
        }

        String name = Thread.currentThread().getName();
        // Only a thread with a null, empty or "main" name is renamed, e.g. to "P=345678:O=0:CT"
        // for the first instance; setName runs inside doPrivileged because Thread.setName is
        // subject to a security manager access check.
        if ((name == null) || (name.length() == 0) || name.equals("main"))
        {
            final String threadName = "P=" + orbLoadTime + ":" +
                                "O=" + thisInstanceNumber +
                                ":CT";
            AccessController.doPrivileged(
                                          new PrivilegedAction()
                                          {
                                              public Object run()
                                              {
                                                  Thread.currentThread().setName(threadName);
                                                  return null;
                                              }
                                          }
                                          );
        }

        // register a JVM shutdown hook that shuts down the transport manager
        try
        {
            // The hook resolves the transport manager only when the JVM exits and swallows any
            // exception, so JVM exit proceeds even if the transport shutdown fails.
            exitHook = (Thread) AccessController.doPrivileged(
                                                              new PrivilegedAction()
                                                              {
                                                                  public Object run()
                                                                  {
                                                                      Thread hook = new Thread()
                                                                      {
                                                                          public void run()
                                                                          {
                                                                              try
                                                                              {
                                                                                  getTransportManager().shutdown();
                                                                              }
                                                                              catch (Exception e)
                                                                              {
                                                                              }
                                                                          }
                                                                      };
                                                                      Runtime.getRuntime().addShutdownHook(hook);
                                                                      return hook;
                                                                  }
                                                              });
        }
        catch (Exception e)
        {
            // Registration problems, such as addShutdownHook rejecting a hook while the JVM is
            // already shutting down, are only traced; construction still succeeds with exitHook
            // left null.
            if (e instanceof PrivilegedActionException)
                e = ((PrivilegedActionException) e).getException();

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "<init>:265", e.toString());

        }
    }

    /**
     * A servant gets a fresh DelegateImpl bound to this ORB; any other wrapper is handled by the
     * superclass.
     */
    public void set_delegate(Object wrapper)
    {
        if (wrapper instanceof Servant)
        {
            DelegateImpl del = new DelegateImpl(this);
            ((Servant) wrapper)._set_delegate(del);
        }
        else
        {
            super.set_delegate(wrapper);
        }
    }

    /**
     * checkState runs before the transport is handed out, as it does in getTransportManager;
     * getORBForTransports reads the same transport manager without that call.
     */
    public ClientGIOP getClientGIOP()
    {
        checkState();
        return giopTransport;
    }

    protected TransportManager getTransportManager()
    {
        checkState();
        return giopTransport.getTransportManager();
    }

    public ORBForTransports getORBForTransports()
    {
        return giopTransport.getTransportManager();
    }

    /**
     * The no-argument form starts with a 1024-byte buffer and size 1024; the other forms wrap a
     * caller-supplied array, optionally with byte order and an offset/length window.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream()
    {
        return new CDRInputStream(this, new byte[1024], 1024);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] b, int size)
    {
        return new CDRInputStream(this, b, size);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] b, int size, boolean littleEndian)
    {
        return new CDRInputStream(this, b, size, littleEndian);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] b, int size, int offset, int length)
    {
        return new CDRInputStream(this, b, size, offset, length);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] b, int size, boolean littleEndian, int offset, int length)
    {
        return new CDRInputStream(this, b, size, littleEndian, offset, length);
    }

    /**
     * Output streams come in plain CDR form, optionally with major/minor numbers, or in IIOP form
     * bound to a Connection.
     */
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream()
    {
        return new CDROutputStream(this);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(byte major, byte minor)
    {
        return new CDROutputStream(this, (byte) major, (byte) minor);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int major, int minor)
    {
        return new CDROutputStream(this, major, minor);
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection conn)
    {
        return new IIOPOutputStream(this, conn);
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection conn, byte major, byte minor)
    {
        return new IIOPOutputStream(this, conn, major, minor);
    }

    /**
     * A non-negative id from getServerId wins, otherwise the constructor's transient id is used:
     * getServerId() = -1 returns transientServerId, while 5 returns 5.
     */
    public int getTransientServerId()
    {
        int serverId = getServerId();
        if (serverId < 0)
            return transientServerId;
        else
            return serverId;
    }

    public Interceptor[] getInterceptors()
    {
        return getInterceptorManager().getInterceptors();
    }

    // All server subcontracts need to register for a particular class and version of the server template.
    public boolean registerServerSubcontract(
                                             String localClassName,
                                             int subcontractId,
                                             int serverTemplateVersion)
    {
        // Delegates to the subcontract registry, which process, locate and lookupLocalObject later
        // query by object key.
        return getSubcontractRegistry().registerServerSubcontract(
                                                                  localClassName,
                                                                  subcontractId,
                                                                  serverTemplateVersion);
    }

    /**
     * Routes an incoming request to the subcontract registered for its object key. With no
     * subcontract the caller gets an OBJ_ADAPTER system exception reply rather than a thrown
     * exception. A ForwardRequestWrapper from dispatch becomes a location-forward reply carrying
     * the IOR of the forward target, and other exceptions from dispatch propagate.
     */
    public ServerResponse process(ServerRequest request)
    {
        ServerResponse response;

        ServerSubcontract scon = subcontractRegistry.getServerSubcontract(request.getObjectKeyObject());

        if (scon == null)
            return request.createSystemExceptionResponse(new OBJ_ADAPTER(1229126529, CompletionStatus.COMPLETED_NO), null);

        try
        {
            response = scon.dispatch(request);
        }
        catch (ForwardRequestWrapper ex)
        {
            IOR ior = objectToIOR(ex.forward.forward);
            return request.createLocationForward(ior, null);
        }

        return response;
    }

    /**
     * Unlike process, a missing subcontract is thrown as OBJECT_NOT_EXIST naming the key;
     * otherwise the subcontract supplies the IOR.
     */
    public IOR locate(ObjectKey objectKey)
    {
        ServerSubcontract scon = subcontractRegistry.getServerSubcontract(objectKey);

        if (scon == null)
            throw new OBJECT_NOT_EXIST(
                                       "Couldn't find subcontract for key " + objectKey,
                                       1229126533,
                                       CompletionStatus.COMPLETED_NO);
        else
            return scon.locate(objectKey);
    }

    /**
     * Returns the ThreadGroup of the thread that created this ORB.
     */
    public ThreadGroup threadGroup()
    {
        return threadGroup;
    }

    // Return a local object for the given IOR, or null if there isn't one.
    //
    // The Object returned may be a stub loaded for the local servant, or
    // the servant itself if no stub could be loaded.
    //
    protected org.omg.CORBA.Object lookupLocalObject(Class stubClass, Class idlClass, IOR ior, ObjectKey objectKey)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "lookupLocalObject:439", stubClass);

        // If the host in the profile is not us, then return null.

        String host = ((Profile) ior.getProfile()).getHost();
        // The host comparison ignores case, so "Server1" and "server1" both count as this server;
        // any other host ends the lookup with null.
        if (!host.equalsIgnoreCase(getORBServerHost()))
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:455",
                                         "host is " + host + ":returning null");
            return null;
        }

        // If the key is not for this server id, we don't support collocated calls.

        int serverId = objectKey.getServerId();
        // The key's id is compared with getTransientServerId, so a key made under a different
        // server id is not treated as local even on the same host.
        if (serverId != getTransientServerId())
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:468",
                                         "serverId=0x" + Integer.toHexString(serverId) + ":returning null");
            return null;
        }

        // Get the subcontract for this key.

        ServerSubcontract scon = subcontractRegistry.getServerSubcontract(objectKey);

        if (scon == null)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:482",
                                         "no subcontract for ObjectKey=" + objectKey + ":returning null");
            return null;
        }

        // Check that it supports servants.

        if (!scon.isServantSupported())
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:494",
                                         "servant not supported:returning null");
            return null;
        }

        // Get the servant from the subcontract.

        Object servant = scon.getServant(objectKey);

        if (servant == null)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:505",
                                         "no servant for ObjectKey=" + objectKey + ":returning null");
            return null;
        }

        // Try to load a stub for the local servant.

        org.omg.CORBA.Object stub = Utility.loadStub(servant, stubClass, idlClass, ior.getCodebase(), false);

        // loadStub receives the IOR's codebase and false as its last argument; a non-null stub is
        // preferred over returning the raw servant.
        if (stub != null)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:527", "returning stub:" + stub.getClass());

            return stub;
        }

        // A tie-based servant without a loadable stub cannot be returned.

        if (servant instanceof Tie)
        {
            // A Tie servant without a stub cannot stand in for the object, so the lookup fails
            // with MARSHAL instead of returning null.
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:536",
                                         "failed to load stub, throwing MARSHAL");
            throw new MARSHAL("Read Object Exception (2)", 1229125828, CompletionStatus.COMPLETED_NO);
        }

        // Otherwise return the servant itself.

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:553",
                                     "failed to load stub, returning IDL servant:" + servant.getClass());

        // The remaining servant is cast directly to org.omg.CORBA.Object and returned as the
        // collocated object.
        return (org.omg.CORBA.Object) servant;
    }

    /**
     * Returns a Current created by the CurrentCreator registered under the
     * given identifier, or null if none is registered.
     */
    protected Current get_current(String identifier)
    {
        // Each call asks the registered creator for a Current; an unknown id returns null, so
        // resolve_initial_references falls back to the superclass.
        CurrentCreator creator = (CurrentCreator) currentCreators.get(identifier);
        if (creator != null)
            return creator.create_current();
        else
            return null;
    }

    /**
     * @see org.omg.CORBA.ORB#resolve_initial_references
     */
    public org.omg.CORBA.Object resolve_initial_references(String identifier)
    throws InvalidName
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "resolve_initial_references:608", identifier);

        // try if this is an ORB service that we created here.
        org.omg.CORBA.Object result = get_current(identifier);
        // Local creators take precedence: the superclass lookup, which may throw InvalidName, runs
        // only when no creator is registered for the id.
        if (result == null)
            result = super.resolve_initial_references(identifier);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "resolve_initial_references:620", result);

        return result;
    }

    /*
     * @see org.omg.CORBA.ORB#resolve_initial_references_remote
     */
    protected org.omg.CORBA.Object resolve_initial_references_remote(String orbId, String[] modifierList)
    throws InvalidName
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L, this, "resolve_initial_references_remote:635", orbId);

            ORBRas.orbTrcLogger.trace(4112L, this, "resolve_initial_references_remote:638",
                                      "modifierList is:", modifierList);
        }

        // Entry and exit tracing wrap the superclass lookup without changing its result.
        org.omg.CORBA.Object result = super.resolve_initial_references_remote(orbId, modifierList);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "resolve_initial_references_remote:647", result);

        return result;
    }

    /**
     * @see org.omg.CORBA.ORB#list_initial_services
     */
    public String[] list_initial_services()
    {
        // Builds an array with the local creator ids first and the superclass entries after them;
        // e.g. 2 creators and 3 remote names give 5 slots, creators at 0-1 and remote names at
        // 2-4. j starts at -1 because each write pre-increments it.
        String[] remoteResult = super.list_initial_services();

        int localLength = currentCreators.size();
        String[] localResult = new String[remoteResult.length + localLength];
        int j = -1;

        Enumeration keys = currentCreators.keys();
        while (keys.hasMoreElements())
            localResult[++j] = (String) keys.nextElement();
        for (int i = 0; i < remoteResult.length; i++)
            localResult[++j] = remoteResult[i];

        return localResult;
    }

    protected void registerCurrentCreator(String id, CurrentCreator creator)
    {
        // Hashtable.put replaces any creator already registered under the same id, and a null id
        // or creator throws NullPointerException.
        currentCreators.put(id, creator);
    }

    //--------------------------------------------
    // Trace stuff

    private boolean commTraceEnabled = false;
    private boolean commTraceVarSet = false;

    protected boolean CommTraceIsEnabled()
    {
        // The com.ibm.CORBA.CommTrace property is read once, on the first call: only a
        // case-insensitive "true" enables tracing and a missing property disables it. Any value of
        // CommTraceSplit, even an empty one, turns on Trace.split, and later calls return the
        // cached flag.
        if (!commTraceVarSet)
        {
            commTraceVarSet = true;
            String tmpProp = propList.getProperty("com.ibm.CORBA.CommTrace");
            commTraceEnabled = (tmpProp != null ? tmpProp.equalsIgnoreCase("true") : false);
            if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null)
                Trace.split = true;
        }
        return (commTraceEnabled);
    }

    protected void enableCommTrace()
    {
        // Setting commTraceVarSet stops CommTraceIsEnabled from later overriding this choice with
        // the property value.
        commTraceVarSet = true;
        commTraceEnabled = true;
        if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null)
            Trace.split = true;
    }

    protected void disableCommTrace()
    {
        // Marks the flag as decided so the property is never consulted afterwards; Trace.split
        // keeps whatever value it already had.
        commTraceVarSet = true;
        commTraceEnabled = false;
    }

    protected String getProperty(String name)
    {
        // Redeclaring these pass-through methods here makes them accessible, as protected members
        // of com.ibm.rmi.iiop.ORB, to other classes in this package.
        return super.getProperty(name);
    }

    protected int getFragmentSize()
    {
        return super.getFragmentSize();
    }

    protected int getBufferSize()
    {
        return super.getBufferSize();
    }

    protected ThreadPool getThreadPool()
    {
        return super.getThreadPool();
    }

    protected IOR getServantIOR(PartnerVersion ver)
    {
        return super.getServantIOR(ver);
    }

    protected ServiceContext getPartnerServiceCtx()
    {
        return super.getPartnerServiceCtx();
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo()
    {
        return super.getCodeSetComponentInfo();
    }

    protected int getSocketQueueDepth()
    {
        return super.getSocketQueueDepth();
    }

    public void createListener(int port)
    {
        // The call goes through getTransportManager, so checkState runs before the listener is
        // created.
        getTransportManager().createListener(port);
    }

    protected void createBootstrapServer(Properties props)
    {
        // The BootstrapServer is constructed for its side effects; no reference to it is kept.
        new BootstrapServer(this, props);
    }

    protected void createBootstrapServer(int port, Properties props)
    {
        new BootstrapServer(this, port, props);
    }

    public boolean isShortExceptionDetails()
    {
        // Presence alone counts: any value, even "false", enables short exception details.
        return (propList.getProperty("com.ibm.CORBA.ShortExceptionDetails") != null);
    }

    /**
     * @see org.omg.CORBA.ORB#shutdown
     */
    public synchronized void shutdown(boolean wait_for_completion)
    {
        J2EEContainerPlugin container;
        // A container plugin, if present, can veto shutdown with NO_PERMISSION; the exception is
        // logged and rethrown before any state changes.
        if ((container = getJ2EEContainerPlugin()) != null)
        {
            try
            {
                container.checkShutdown();
            }
            catch (NO_PERMISSION p)
            {
                ORBRas.orbTrcLogger.exception(4104L, this, "shutdown:839", p);
                throw p;
            }
        }

        // Only shut down from states 1 and 2; otherwise do nothing.

        checkState();
        int ostate = getState();
        // Any other state returns without work, so a second call made after state 3 or 4 is set
        // does nothing.
        if (ostate != 1 && ostate != 2)
            return;

        // The state moves to 3 before the POA managers are shut down; if that step throws, the
        // state stays at 3 and the later steps are skipped.
        setState(3);

        // Shut down the POA managers.

        try
        {
            POAManagerImpl.shutdown(this, wait_for_completion);
        }
        catch (BAD_INV_ORDER e)
        {
            // One specific minor code is rethrown as a new BAD_INV_ORDER with message
            // SERVANT_MANAGER_EXISTS and a different minor code; any other BAD_INV_ORDER is
            // rethrown unchanged.
            if (e.minor == 1330446342)
                throw new BAD_INV_ORDER("SERVANT_MANAGER_EXISTS", 1330446339, CompletionStatus.COMPLETED_NO);
            else
                throw e;
        }

        synchronized (shutdownObj)
        {
            // Wakes one thread waiting on shutdownObj; notify is called while holding that
            // object's monitor, as Object.notify requires.
            shutdownObj.notify();
        }
        try
        {
            // The hook is removed so it does not run again at JVM exit for an ORB that is already
            // shut down; removeShutdownHook throws IllegalStateException if the JVM is already
            // exiting, and that is only traced here.
            if (exitHook != null)
                Runtime.getRuntime().removeShutdownHook(exitHook);
        }
        catch (Exception e)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "shutdown:873", e.toString());
        }

        // The transport manager shuts down before the thread pool is cleaned up, and state 4 is
        // set only after both return.
        getTransportManager().shutdown();
        getThreadPool().cleanup();

        setState(4);
        return;
    }

    /**
     * @see org.omg.CORBA.ORB#destroy
     */
    public synchronized void destroy()
    {
        J2EEContainerPlugin container;
        if ((container = getJ2EEContainerPlugin()) != null)
        {
            try
            {
                container.checkDestroy();
            }
            catch (NO_PERMISSION p)
            {
                ORBRas.orbTrcLogger.exception(4104L, this, "destroy:912", p);
                throw p;
            }
        }

        // Unlike shutdown, destroy does not call checkState; from state 1 or 2 it first runs
        // shutdown(true), which can re-enter because both methods lock the same ORB instance.
        int ostate = getState();
        if (ostate == 1 || ostate == 2)
            shutdown(true);
        if (servicing_an_invocation())
            throw new BAD_INV_ORDER("ORB destroying while servicing a request", 1330446339, CompletionStatus.COMPLETED_NO);

        // State 5 is set whether or not a shutdown was needed first.
        setState(5);
    }

    private boolean servicing_an_invocation()
    {
        return false;
    }
}
