package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.DelegateImpl;
import com.ibm.rmi.poa.POAManagerImpl;
import com.ibm.rmi.ras.Trace;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.Servant;

/**
 * IIOP level ORB: owns the GIOP transport, dispatches incoming server
 * requests to their subcontracts, resolves Current objects as initial
 * references and handles shutdown and destroy.
 */

public abstract class ORB extends com.ibm.rmi.corba.ORB implements RequestHandler {

    private static final String CLASS = ORB.class.getName();

    protected GIOPImpl giopTransport;
    private int transientServerId = 0;
    protected ThreadGroup threadGroup;
    public static long orbLoadTime = System.currentTimeMillis() % 1000000;
    // Last transientServerId produced by this vm.
    protected static int lastTransientServerId = -1;
    /**
     * Guards lastTransientServerId across concurrently constructed ORBs.
     */
    private static final Object lock_obj = new Object();
    public static int instanceCounter = 0;
    public int thisInstanceNumber;

    /**
     * True if the concrete ORB class declares its own
     * connectRemote(Remote, boolean) method.
     */
    protected boolean hasOldConnectRemote = false;

    /**
     * Constructor.
     */
    protected ORB() {

        // threadGroup for default constructor is the current threadGroup
        threadGroup = Thread.currentThread().getThreadGroup();

        // Generate a transient server id that is neither -1 nor the previous one
        synchronized (lock_obj) {
            do {
                // The mask does not narrow the value; the int cast keeps the low 32 bits of the
                // millisecond clock. The loop retries until the value is neither -1 nor the last
                // id handed out, so two ORBs built within the same millisecond spin until the
                // clock moves on. Only consecutive ORBs are kept distinct, not every ORB in the
                // VM.
                transientServerId = (int) (System.currentTimeMillis() & 0xffffffff);
            } while ((transientServerId == -1) || (transientServerId == lastTransientServerId));
            lastTransientServerId = transientServerId;
        }

        // Initialise transport interface
        giopTransport = new GIOPImpl(this,this);

        // The counter is static, so the numbers count ORBs across the whole VM, starting at 0.
        synchronized (lock_obj) {
            thisInstanceNumber = instanceCounter++;
        }
        String ct = Thread.currentThread().getName();
        if ((ct == null) || (ct.length() == 0) || ct.equals("main")) {
            // orbLoadTime is the last six decimal digits of the class-load clock, 0 to 999999. A
            // load time ending in 123456 on the first ORB gives "P=123456:O=0:CT". Only threads
            // that are unnamed or called "main" are renamed.
            final String threadName = "P=" + orbLoadTime + ":" + "O=" + thisInstanceNumber + ":CT";
            AccessController.doPrivileged(
                    new PrivilegedAction() {
                        public Object run() {
                            Thread.currentThread().setName(threadName);
                            return null;
                        }
                    }
            );
        }

        // Shut down the transport when the JVM exits
        try {
            // The hook is kept in exitHook so shutdown() can deregister it. addShutdownHook fails
            // once the JVM has begun exiting, and a security manager can refuse it. Either failure
            // is logged, and exitHook stays null.
            exitHook = (Thread) AccessController.doPrivileged(
                    new PrivilegedAction() {
                        public Object run() {
                            Thread tmpThread;
                            tmpThread = new Thread() {
                                public void run(){
                                    try {
                                        // getTransport calls checkState first. Any failure during
                                        // JVM exit is swallowed so it cannot disturb other hooks.
                                        getTransport().shutdown();
                                    } catch(Exception e) {}
                                }
                            };

                            Runtime.getRuntime().addShutdownHook( tmpThread );
                            return tmpThread;
                        }
                    }
            );
        } catch (Exception e) {
            if (e instanceof PrivilegedActionException) {
                e = ((PrivilegedActionException) e).getException();
            }
            if (Trc.isLoggable(1024L)) {
                Trc.info(1024L, e, CLASS, "<init>:312");
            }
        }

        // Initialize the hasOldConnectRemote field
        try {
            Class[] args = oldConnectRemoteArgs;
            // getDeclaredMethod sees only methods declared on the runtime class itself, not
            // inherited ones. Because ORB is abstract, the connectRemote declared here never
            // counts, and neither does one declared on an intermediate subclass. When no match
            // exists, NoSuchMethodException lands in the catch below and the flag stays false.
            Method oldApiMethod = getClass().getDeclaredMethod("connectRemote", args);
            hasOldConnectRemote = null != oldApiMethod;
        } catch (Exception e) {
            // No such method, so there is no deprecated oldAPI connectRemote
        }
    }

    /**
     * Interface to set delegate class. This is over-riding the main ORB because
     * it calls _set_delegate.
     * 
     * @param o - object to be delegated
     */
    public void set_delegate(Object o) {
        if (o instanceof Servant)
        {
            // Each Servant passed in receives its own new DelegateImpl bound to this ORB.
            DelegateImpl localdel = new DelegateImpl(this);
            ((Servant) o)._set_delegate(localdel);
        } else {
            super.set_delegate(o);
        }
    }

    /**
     * Retrieve the clientGIOP interface object.
     */
    public ClientGIOP getClientGIOP() {
        checkState();
        // checkState runs first, so a call on an ORB in the wrong state fails before the transport
        // is touched.
        return (ClientGIOP) (giopTransport);
    }

    /**
     * Retrieve the serverGIOP interface object.
     */
    public ServerGIOP getServerGIOP() {
        checkState();
        return (ServerGIOP) (giopTransport);
    }

    /**
     * Retrieve the Transport interface.
     */
    public TransportInterface getTransport() {
        checkState();
        return ((TransportInterface) (giopTransport.getTransportInterface()));
    }

    /**
     * @return whether to use the channel framework for socket transport
     */
    public boolean useChannelFramework() {
        return useCFW();
    }

    /**
     * Set the correct transport mode for this ORB.
     */
    public void setTransportMode() {
        if (useCFW()) {
            if (Trc.isLoggable(1024L)) {
                Trc.info(1024L, "ChannelFramework", CLASS, "setTransportMode:377");
            }
            giopTransport.useChannelFrameworkTransport();
        } else {
            if (Trc.isLoggable(1024L)) {
                Trc.info(1024L, "Pluggable", CLASS, "setTransportMode:381");
            }
            giopTransport.usePluggableTransport();
        }
    }

    /**
     * Return the ServerIIOPProfile associated with the current GIOP Transport.
     */
    public Profile getServerIIOPProfile() {
        return getTransport().getServerIIOPProfile();
    }

    /* ----- Abstract ORB methods implemented in this class ----------------- */

    /** 
     * Return a new IIOP stream the ORB prefers to use.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream() {
        // The default stream starts with a 1024 byte buffer.
        return new CDRInputStream(this, new byte[1024], 1024);
    }

    /** 
     * Return a new IIOP stream the ORB prefers to use.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] data, int size) {
        return new CDRInputStream(this, data, size);
    }

    /** 
     * Return a new IIOP stream the ORB prefers to use.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] data, int size, int offset, int callerSize) {
        return new CDRInputStream(this, data, size, offset, callerSize);
    }

    /** 
     * Return a new IIOP stream the ORB prefers to use.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] data, int size, boolean byteOrder) {
        return new CDRInputStream(this, data, size, byteOrder);
    }

    /** 
     * Return a new IIOP stream the ORB prefers to use.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] data, int size, boolean byteOrder, int offset, int length) {
        return new CDRInputStream(this, data, size, byteOrder, offset, length);
    }

    /** 
     * Return a new CDR stream the ORB prefers to use.
     */
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream() {
        // Building streams inside doPrivileged makes permission checks in their constructors use
        // this class's protection domain rather than the caller's.
        return (com.ibm.CORBA.iiop.CDROutputStream) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        return new CDROutputStream(ORB.this);
                    }
                }
        );
    }

    protected ColocatedOutputStream newOutputStream(FragmentObserver observer, ClassLoader loader) {
        return (ColocatedOutputStream) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        return new ColocatedOutputStream(ORB.this, observer, loader);
                    }
                }
        );
    }

    /** 
     * Return a new CDR stream the ORB prefers to use.
     */
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(final byte GIOPMajor, final byte GIOPMinor) {
        return (com.ibm.CORBA.iiop.CDROutputStream) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        return new CDROutputStream(ORB.this, GIOPMajor, GIOPMinor);
                    }
                }
        );
    }

    /** 
     * Return a new CDR stream the ORB prefers to use.
     */
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(final int charCodeSet, final int wcharCodeSet) {
        return (com.ibm.CORBA.iiop.CDROutputStream) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        return new CDROutputStream(ORB.this, charCodeSet, wcharCodeSet);
                    }
                }
        );
    }

    /** 
     * Return a new IIOP stream the ORB prefers to use.
     */
    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(final Connection c) {
        return (com.ibm.CORBA.iiop.IIOPOutputStream) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        return new IIOPOutputStream(ORB.this, c);
                    }
                }
        );
    }

    /** 
     * Return a new IIOP stream the ORB prefers to use.
     */
    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(final Connection c, final byte GIOPMajor, final byte GIOPMinor) {
        return (com.ibm.CORBA.iiop.IIOPOutputStream) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        return new IIOPOutputStream(ORB.this, c, GIOPMajor, GIOPMinor);
                    }
                }
        );
    }

    /** Returns the 32 bit server id. */
    public int getTransientServerId() {
        return getServerId();
    }

    /** 
     * Returns the String ORBid.  Default is hex value of transient 32 bit ID.
     */
    public String getORBId() {
        String ORBid = super.getORBId();
        // Integer.toHexString gives unsigned lowercase hex. 0x5A3F10C2 becomes "5a3f10c2", and -2
        // becomes "fffffffe".
        if (ORBid == null) ORBid = Integer.toHexString(transientServerId);
        return ORBid;
    }

    public int getServerId() {
        // A negative server id means none was set, so the transient id is used.
        int sid = super.getServerId();
        return ((sid < 0) ? transientServerId : sid);
    }

    public org.omg.PortableInterceptor.Interceptor[] getInterceptors() {
        return ((InterceptorManager) (getInterceptorManager())).getInterceptors();
    }

    /* ----- RequestHandler interface methods implemented by the ORB -------- */

    /** 
     * This method registers the specified server subcontract. True is returned
     * if the register is successful false otherwise (such as a specified 
     * orbfactoryId is already taken).
     * 
     * @param name the name of the server subcontract.
     * @param orbFactoryId the orb factory id of the subcontract.
     * @param oidFactoryId the object id factory id of the subcontract.
     * @return true if the registration succeeded, false otherwise.
     */
    public boolean registerServerSubcontract(String name, int orbFactoryId, int oidFactoryId) {
        return getSubcontractRegistry().registerServerSubcontract(name, orbFactoryId, oidFactoryId);
    }

    /** 
     * Dispatches a request to the subcontract registered for its object key.
     * 
     * @param request the incoming server request
     * @return the reply to send back
     */
    public ServerResponse process(ServerRequest request) {
        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, "serverRequest=", request, CLASS, "process:571");
        }
        // Requests must be ServerRequestReader instances; any other ServerRequest fails with
        // ClassCastException.
        ServerRequestReader serverRequest = (ServerRequestReader) request;
        ObjectKey key = serverRequest.getObjectKeyObject();
        if (Trc.isLoggable(512L)) {
            Trc.info(512L, "got object key: ", key, CLASS, "process:577");
        }
        ServerSubcontract subcontract = (ServerSubcontract)
                subcontractRegistry.getServerSubcontract(key);
        if (Trc.isLoggable(512L)) {
            Trc.info(512L, "got server subcontract: ", subcontract, CLASS, "process:582");
        }
        // An unknown key is answered with an OBJ_ADAPTER reply marked COMPLETED_NO rather than a
        // thrown exception, so the client still receives a reply.
        if (subcontract == null) {
            // no subcontract for this object key
            return serverRequest
                    .createSystemExceptionResponse(
                            new OBJ_ADAPTER(
                                    1229126529,
                                    org.omg.CORBA.CompletionStatus.COMPLETED_NO));
        }
        try {
            // Only ForwardRequestWrapper becomes a LOCATION_FORWARD reply, carrying the IOR of the
            // forward target. Any other exception from dispatch propagates to the caller.
            return subcontract.dispatch(serverRequest);
        } catch (com.ibm.rmi.pi.ForwardRequestWrapper fwd) {
            return serverRequest.createLocationForward(objectToIOR(fwd.forward.forward));
        }
    }

    /** 
     * The subcontract registry is used to locate the subcontract for a given
     * ObjectKey.
     * 
     * @param key the target ObjectKey.
     * @return the IOR returned by the subcontract, which may be forwarded
     */
    public IOR locate(ObjectKey key) {
        ServerSubcontract subcontract = (ServerSubcontract) subcontractRegistry.getServerSubcontract(key);
        if (subcontract != null) return subcontract.locate(key); // might be forwarded
        // Unlike process, a missing subcontract here is thrown to the caller as OBJECT_NOT_EXIST.
        throw new OBJECT_NOT_EXIST("Couldn't find subcontract for key " + key, 1229126533, CompletionStatus.COMPLETED_NO);
    }

    /** Return the thread group. */
    public ThreadGroup threadGroup() {
        return threadGroup;
    }

    /**
     * Check if the object specified by the IOR and ObjectKey is located
     * in this ORB and if it is, return the object.
     *
     * @param ior the IOR to check for locality.
     * @param key the ObjectKey to check for locality.
     * @return the object if it is local, null otherwise.
     */
    protected org.omg.CORBA.Object lookupLocalObject(Class optimizedStubClass, Class s, IOR ior, ObjectKey key) {

        if (Trc.isLoggable(1024L)) {
            Trc.begin1(1024L, optimizedStubClass, CLASS, "lookupLocalObject:629");
        }

        // are they in the same place?
        Profile profile = (Profile) ior.getProfile();
        String host = profile.getHost();
        // Hosts are first compared by name, ignoring case, and then by resolved IP address. If
        // either host cannot be resolved, the object is treated as remote.
        if (!host.equalsIgnoreCase(getORBServerHost())) {
            // alternative way of comparing hosts
            try {
                String target = profile.getHostIPAddress();
                String self = InetAddress.getByName(getORBServerHost()).getHostAddress();
                if (!target.equals(self)) {
                    if (Trc.isLoggable(1024L)) {
                        Trc.complete(1024L, "host = ", host, " - returning null.", CLASS, "lookupLocalObject:650");
                    }
                    return null;
                }
            } catch (UnknownHostException e) {
                if (Trc.isLoggable(1024L)) {
                    Trc.fail("host = ", host, " - returning null.", CLASS, "lookupLocalObject:656");
                }
                return null; // can't resolve self or host... can't continue
            }
        }

        int serverId = key.getServerId();
        // The key must carry this ORB's effective id, either configured or transient. Keys minted
        // by another ORB on the same host are therefore never resolved locally.
        if (serverId != getServerId()) { // is the serverId different?
            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, "serverId=0x", Trc.hex(serverId), " - returning null", CLASS, "lookupLocalObject:669");
            }
            return null;
        }

        // find subcontract
        ServerSubcontract subcontract = (ServerSubcontract)
                subcontractRegistry.getServerSubcontract(key);
        if (subcontract == null) { // no subcontract dispatcher
            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, "no subcontract for ObjectKey=", key, " - returning null", CLASS, "lookupLocalObject:681");
            }
            return null;
        }

        if (!subcontract.isServantSupported()) {
            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, "servant not supported - returning null", CLASS, "lookupLocalObject:689");
            }
            return null;
        }

        java.lang.Object servant = subcontract.getServant(key);
        if (servant == null) {
            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, "no servant for ObjectKey=", key, ":returning null", CLASS, "lookupLocalObject:697");
            }
            return null;
        }
        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, servant.getClass().getName(), ", CL:", servant.getClass().getClassLoader(), CLASS, "lookupLocalObject:703");
        }
        // The servant is returned directly as the local object. A servant that is not an
        // org.omg.CORBA.Object fails here with ClassCastException.
        return (org.omg.CORBA.Object) servant;
    }

    /** Hook for subclasses that connect RMI objects; returns null here. */
    public java.lang.Object connectRemote(java.rmi.Remote ignore1, boolean ignore2) {
        return null;
    }

    /**
     * Quick lookup of Current object Used by resolve_initial_references.
     *
     * @return a new Current instance, or null if the input is not Current.
     */
    protected Current get_current(String identifier) {
        // Hashtable rejects null keys, so a null identifier throws NullPointerException before any
        // fallback lookup.
        CurrentCreator creator = (CurrentCreator) currentCreators.get(identifier);
        if (creator != null) {
            return creator.create_current();
        } else {
            return null;
        }
    }

    /**
     * @see com.ibm.rmi.corba.ORB#resolve_initial_references(String)
     */
    public org.omg.CORBA.Object resolve_initial_references(String identifier) throws InvalidName {
        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, identifier, CLASS, "resolve_initial_references:771");
        }
        // A registered CurrentCreator takes precedence over a superclass reference of the same
        // name. Each call builds a new Current.
        org.omg.CORBA.Object initialRef = get_current(identifier); // try Current first.
        if (initialRef == null) {
            // fall back to the superclass lookup
            initialRef = super.resolve_initial_references(identifier);
        }

        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, initialRef, CLASS, "resolve_initial_references:780");
        }
        return initialRef;
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String identifier, String[] modifierList) throws InvalidName {
        if (Trc.isLoggable(512L)) {
            Trc.beginN(512L, identifier, "modifierList=", modifierList, CLASS, "resolve_initial_references_remote:791");
        }
        org.omg.CORBA.Object initialRef = super.resolve_initial_references_remote(identifier, modifierList);
        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, initialRef, CLASS, "resolve_initial_references_remote:797");
        }
        return initialRef;
    }

    /**
     * Returns the names of all the Services that can be obtained with resolve_initial_references (). 
     * These includes Current and Standard OMG Services.
     * The returned array must not be null.
     * 
     * @return String[] / The list of Service Names that can be obtained using resolve_initial_references ().
     */
    public String[] list_initial_services() {
        // Gather the superclass identifiers
        String ids[] = super.list_initial_services();
        // There is no de-duplication. A name that has a CurrentCreator and also appears in the
        // superclass list is returned twice. For example, 2 creators and 3 superclass ids give an
        // array of 5.
        String[] keys = new String[ids.length + currentCreators.size()];

        // Starts at -1 because both loops pre-increment. Current ids fill keys[0..n-1] and
        // superclass ids follow from keys[n].
        int j = -1;
        // Add the Current object identifiers first.
        for (Enumeration e = currentCreators.keys(); e.hasMoreElements();) {
            keys[++j] = (String) e.nextElement();
        }

        // Add original identifiers
        for (int i = 0; i < ids.length; i++) {
            keys[++j] = ids[i];
        }

        return keys;
    }

    /** @see #get_current */
    protected void registerCurrentCreator(String key, CurrentCreator creator) {
        currentCreators.put(key, creator);
    }

    private boolean commTraceEnabled = false;
    private boolean commTraceVarSet = false;

    /**
     * Determine if we have work requested to have CommTrace turned on. Rather
     * than each commTrace statement doing repeated system calls to get the
     * property to determine if we want to enable tracing, the first call from
     * each ORB instance will set the value in the ORB. From then on it will use
     * that data instead of asking the System.
     */
    protected boolean CommTraceIsEnabled() {
        // The property is read once per ORB. Later changes to propList are ignored unless
        // enableCommTrace or disableCommTrace overrides the cached value.
        if (!commTraceVarSet) {
            commTraceVarSet = true;

            // this is seen if they requested the CommTrace property be defined
            String tmp = propList.getProperty("com.ibm.CORBA.CommTrace");
            commTraceEnabled = false;
            if (tmp != null) {
                // Only "true", in any letter case, enables tracing. Any other value leaves it off.
                commTraceEnabled = tmp.equalsIgnoreCase("true");
            }
            // this is seen if they requested the CommTraceSplit property be defined
            if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null) {
                // The mere presence of CommTraceSplit, whatever its value (even "false"), sets the
                // static Trace.split. That affects every ORB in the VM, and nothing here resets
                // it.
                Trace.split = true;
            }
        }
        return commTraceEnabled;
    }

    protected void enableCommTrace() {
        commTraceVarSet = true;
        commTraceEnabled = true;
        if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null) {
            Trace.split = true;
        }
    }

    protected void disableCommTrace() {
        commTraceVarSet = true;
        commTraceEnabled = false;
    }

    protected String getProperty(String property) {
        return super.getProperty(property);
    }

    protected int getFragmentSize() {
        return super.getFragmentSize();
    }

    protected int getBufferSize() {
        return super.getBufferSize();
    }

    public int getReceiveBufferSize() {
        return super.getBufferSize();
    }

    public ThreadPool getThreadPool() {
        return super.getThreadPool();
    }

    protected ObjectImpl getCodeBaseServant(PartnerVersion pversion) {
        return super.getCodeBaseServant(pversion);
    }

    protected ServiceContext getPartnerServiceCtx() {
        return super.getPartnerServiceCtx();
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        return super.getCodeSetComponentInfo();
    }

    protected int getSocketQueueDepth() {
        return super.getSocketQueueDepth();
    }

    private ServiceContext streamFormatCtx = null;

    protected ServiceContext getStreamFormatVersionCtx() {
        // The context is built on first use and then reused. Its body is an encapsulation with the
        // endian flag followed by octet 2.
        if (streamFormatCtx == null) {
            // service context 17 carrying stream format version 2
            com.ibm.CORBA.iiop.CDROutputStream buffer = newOutputStream();
            buffer.putEndian();
            buffer.write_octet((byte) 0x02);
            streamFormatCtx = new com.ibm.rmi.ServiceContext(
                    17,
                    buffer.toByteArray());
            // toByteArray must run before releaseBuffer, since the context keeps the bytes it
            // returned.
            buffer.releaseBuffer();
        }
        return streamFormatCtx;
    }

    protected boolean getAlwaysUseOMG4796() {
        return super.getAlwaysUseOMG4796();
    }

    protected boolean getAllowUserInterrupt() {
        return super.getAllowUserInterrupt();
    }

    public void createListener(int port) {
        getTransport().createListener(port);
    }

    public void destroyListener(int port) {
        getTransport().destroyListener(port);
    }

    protected void createBootstrapServer(Properties props) {
        new BootstrapServer(this, props);
    }

    protected void createBootstrapServer(int port, Properties props) {
        new BootstrapServer(this, port, props);
    }

    public boolean isShortExceptionDetails() {
        // The property only needs to be present. Any value, including "false", turns on short
        // details.
        return (propList.getProperty("com.ibm.CORBA.ShortExceptionDetails")) != null;
    }

    public synchronized void shutdown(boolean wait_for_completion) {
        if (Trc.isLoggable(1024L)) {
            Trc.begin(1024L, CLASS, "shutdown");
        }

        J2EEContainerPlugin j2ee_plugin = getJ2EEContainerPlugin();
        try {
            // Permission is checked before the state, so a refusal leaves the ORB fully untouched.
            if (j2ee_plugin != null) {
                j2ee_plugin.checkShutdown();
            }
        } catch (org.omg.CORBA.NO_PERMISSION exc) {
            Trc.ffdc(exc, CLASS, "shutdown:1039");
            throw exc; // shutdown not allowed at this time
        }

        checkState();

        // If the state is running (1) or server only (2), proceed with shutdown.
        //
        int currentState = getState();
        // Only a running (1) or server-only (2) ORB goes through the transport shutdown steps.
        if ((currentState == 1) || (currentState == 2)) {
            // The state moves to 3 before the POAs are shut down. If POAManagerImpl.shutdown
            // throws, the state stays at 3 and the hook removal, transport, thread pool and timer
            // steps are skipped.
            setState(3); // shutting down

            try {
                // shutdown the POAs
                POAManagerImpl.shutdown(this, wait_for_completion);
            } catch (BAD_INV_ORDER exc) {
                // One BAD_INV_ORDER minor code from the POA layer is reported to the caller under
                // a different minor code with a message. Every other BAD_INV_ORDER passes through
                // unchanged.
                if (exc.minor == 1330446342) {
                    throw new BAD_INV_ORDER("SERVANT_MANAGER_EXISTS",
                            1330446339,
                            org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                } else {
                    throw exc; // All other BAD_INV_ORDER's just rethrown
                }
            }

            synchronized (shutdownObj) {
                // notify wakes at most one thread waiting on shutdownObj.
                shutdownObj.notify();
            }

            try {
                if (exitHook != null) {
                    // Removing the hook stops the JVM from keeping this ORB reachable and from
                    // shutting the transport down a second time at exit. If the JVM is already
                    // exiting, removeShutdownHook throws IllegalStateException, which is only
                    // logged here.
                    Runtime.getRuntime().removeShutdownHook(exitHook);
                }
            } catch (Exception e) {
                if (Trc.isLoggable(512L)) {
                    Trc.info(512L, e, CLASS, "shutdown:1071");
                }
            }

            getTransport().shutdown();

            // execute the ORB's thread pool cleanup
            if (useWorkQueue()) {
                // The thread pool is cleaned up only when work queues are in use.
                getThreadPool().cleanup();
            }

            // tell the socket timer that we're shutting down
            if (getSocketTimer() != null) getSocketTimer().setShutdownPending();
        }

        // now remove all active servants from the ServerDelegate if it is used
        // there may be servants for a variety of subcontracts
        ServerSubcontract d1 = (ServerSubcontract) getSubcontractRegistry().getServerSubcontract(0);
        // This is an exact class match, so a subclass of ServerDelegate registered under id 0
        // keeps its servants.
        if (d1.getClass() == ServerDelegate.class) {
            if (Trc.isLoggable(512L)) {
                Trc.info(512L, Trc.clz(this), "shutdown:1086");
            }
            ((ServerDelegate) d1).destroyAllServants();
        }

        // Reached even when the state was neither 1 nor 2, so calling shutdown again still ends in
        // state 4.
        setState(4); // shut down

        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, CLASS, "shutdown");
        }
    }

    public synchronized void destroy() {
        if (Trc.isLoggable(1024L)) {
            Trc.begin(1024L, CLASS, "destroy");
        }

        J2EEContainerPlugin j2ee_plugin = getJ2EEContainerPlugin();
        try {
            if (j2ee_plugin != null) {
                j2ee_plugin.checkDestroy();
            }
        } catch (org.omg.CORBA.NO_PERMISSION exc) {
            Trc.ffdc(exc, CLASS, "destroy:1125");
            throw exc; // destroy not allowed at this time
        }

        //  If the state is running or server only, shutdown the ORB first...
        //
        int currentState = getState();
        if ((currentState == 1) || (currentState == 2)) {
            // shutdown is synchronized on the same monitor. Java monitors are reentrant, so this
            // nested call does not deadlock.
            shutdown(true);
        }

        // servicing_an_invocation returns false unconditionally, so this throw is not reached.
        if (servicing_an_invocation()) {
            throw new BAD_INV_ORDER("ORB destroying while servicing a request",
                    1330446339,
                    CompletionStatus.COMPLETED_NO);
        }

        setState(5); // destroyed
        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, CLASS, "destroy");
        }
    }

    private boolean servicing_an_invocation() {
        // Invocation tracking is not implemented; always false.
        return false;
    }

    // Field deprecated connectRemote API arguments
    private static final Class[] oldConnectRemoteArgs = new Class[] { 
        java.rmi.Remote.class, boolean.class
    };

    /**
     * Hashtable synchronizes each call, but register and list are not atomic with respect to each
     * other.
     */
    private Hashtable currentCreators = new Hashtable();

    /**
     * Field initializers run before the constructor body, so this null does not overwrite the hook
     * stored by the constructor. The field stays null only when hook registration failed.
     */
    private Thread exitHook = null;

}
