/*
 * Provides the IIOP-level ORB that builds the GIOP transport, creates CDR streams and routes
 * incoming requests to server subcontracts looked up by object key. The constructor does the setup
 * in a fixed order: it picks a time-based transient server id, then builds the GIOP transport,
 * numbers the instance, may rename the calling thread and registers a JVM shutdown hook. Requests
 * flow through process and locate to the subcontract registry, while lookupLocalObject applies the
 * same registry to short-circuit calls to servants hosted in this ORB. Lifecycle is driven by
 * shutdown and destroy, which move the inherited state value forward and tear down POA managers,
 * transport, thread pool and servants.
 */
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
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.DelegateImpl;
import com.ibm.rmi.poa.POAManagerImpl;
import com.ibm.rmi.ras.Trace;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.Interceptor;

/**
 * Extends the CORBA-level ORB with GIOP transport, stream factories and request dispatch, and acts
 * as its own RequestHandler so the transport can hand server requests back to process and locate.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB implements RequestHandler
{
    private static final String CLASS = ORB.class.getName();

    protected GIOPImpl giopTransport;
    /**
     * Set once in the constructor and used as the fallback whenever the superclass has no server
     * id of its own.
     */
    private int transientServerId = 0;
    protected ThreadGroup threadGroup;

    /**
     * Milliseconds modulo 1000000, so always between 0 and 999999; shared by every ORB in the
     * class loader and used only to build thread names.
     */
    public static long orbLoadTime = System.currentTimeMillis() % 1000000L;
    /**
     * Id given to the most recently constructed ORB; read and written only while holding lock_obj
     * so two ORBs built in the same millisecond cannot share an id.
     */
    protected static int lastTransientServerId = -1;
    /**
     * Guards lastTransientServerId and instanceCounter across concurrently constructed ORBs.
     */
    private static final Object lock_obj = new Object();

    public static int instanceCounter = 0;
    /**
     * Zero-based creation index of this ORB, taken from instanceCounter, which is incremented once
     * per constructed instance.
     */
    public int thisInstanceNumber;

    // argument types of the "old" connectRemote method a sub-class may declare
    private static final Class[] oldConnectRemoteArgs = { Remote.class, boolean.class };

    // remember if sub-class has "old" connectRemote method
    protected boolean hasOldConnectRemote = false;

    // the hashtable that maintains the current creators
    private Hashtable currentCreators = new Hashtable();

    /**
     * Shutdown hook to shut the transport down before the JVM terminates.
     */
    private Thread exitHook = null;

    /**
     * Cached result of getStreamFormatVersionCtx; null until the first call builds it.
     */
    private ServiceContext streamFormatCtx = null;

    /**
     * Default constructor - transient server id set, transport created and shutdown hook registered.
     */
    protected ORB() {
        // The superclass must be built first because later steps call inherited methods such as
        // getClass and the state-checked transport accessors.
        super();

        threadGroup = Thread.currentThread().getThreadGroup();

        // Pick a time-based id that is neither -1 nor the id of the
        // previously created ORB.
        synchronized (lock_obj) {
            // Keeps only the low 32 bits of the clock, so the id can be negative. If the previous
            // ORB took id 5000 in this millisecond, the loop spins until the clock moves to 5001;
            // the value -1 is also skipped.
            do {
                transientServerId = (int) (System.currentTimeMillis() & 0xFFFFFFFFL);
            } while (transientServerId == -1 || transientServerId == lastTransientServerId);
            lastTransientServerId = transientServerId;
        }

        // this has to be created after transientServerId is initialized
        giopTransport = new GIOPImpl(this, this);

        // assign the orb instance counter to the thisInstanceNumber
        synchronized (lock_obj) {
            // The post-increment gives the first ORB number 0, the second 1 and so on.
            thisInstanceNumber = instanceCounter++;
        }

        String name = Thread.currentThread().getName();
        // Only modify thread name if it is empty or "main"
        if (name == null || name.length() == 0 || name.equals("main")) {

            // With orbLoadTime 123456 and instance 0 the thread becomes "P=123456:O=0:CT".
            final String threadName = "P=" + orbLoadTime + ":" + "O=" + thisInstanceNumber + ":CT";

            // Renaming runs inside doPrivileged so it uses this code's permissions rather than
            // those of whichever caller triggered construction.
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Thread thread = Thread.currentThread();
                    thread.setName(threadName);
                    return null; // nothing to return
                }
            });
        }

        // This enables us to shutdown connections when the JVM exits.
        try {
            // The hook thread shuts the transport down at JVM exit; any exception it hits,
            // including a failed state check, is swallowed so it cannot disturb JVM termination.
            exitHook = (Thread) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Thread thread = new Thread() {
                        public void run() {
                            try {
                                getTransport().shutdown();
                            } catch (Exception e) {
                                // no FFDC required
                            }
                        }
                    };
                    // The hook is returned so shutdown can later remove it; if registration
                    // throws, exitHook stays null and only a warning is traced.
                    Runtime.getRuntime().addShutdownHook(thread);
                    return thread;
                }
            });
        } catch (Exception e) {
            if (e instanceof PrivilegedActionException)
                e = ((PrivilegedActionException) e).getException();
            if (Trc.enabled())
                Trc.warn(e, CLASS, "<init>:316");
        }

        // determine if sub-class has an "old" connectRemote method
        try {
            // getDeclaredMethod looks only at the runtime class itself, not its superclasses, and
            // throws when the (Remote, boolean) overload is absent, leaving hasOldConnectRemote
            // false.
            Method cm = getClass().getDeclaredMethod("connectRemote", oldConnectRemoteArgs);
            hasOldConnectRemote = (cm != null);
        } catch (Exception e) {
            // ignore - no FFDC needed
        }
    } // constructor

    /**
     * Setup the delegate - if servant, do some special processing.
     * <p>
     */
    public void set_delegate(Object wrapper) {

        // Servants get a fresh POA delegate bound to this ORB each time; any other object is left
        // to the superclass.
        if (wrapper instanceof org.omg.PortableServer.Servant) {
            DelegateImpl d = new DelegateImpl(this);
            ((org.omg.PortableServer.Servant) wrapper)._set_delegate(d);
        } else {
            super.set_delegate(wrapper);
        }
    } // set_delegate

    /**
     * Return an instance that supports the ClientGIOP interface.
     */
    public ClientGIOP getClientGIOP() {

        // Both GIOP accessors return the same GIOPImpl object seen through different interfaces,
        // after the inherited state guard has run.
        checkState();
        return giopTransport;
    }

    /**
     * Return an instance that supports the ServerGIOP interface.
     */
    public ServerGIOP getServerGIOP() {

        checkState();
        return giopTransport;
    }

    /**
     * Return an instance that supports the TransportInterface interface.
     */
    public TransportInterface getTransport() {
        checkState();
        // The transport interface comes from GIOPImpl and depends on which mode setTransportMode
        // selected.
        return giopTransport.getTransportInterface();
    }

    public boolean useChannelFramework() {
        return useCFW();
    } // useChannelFramework

    public void setTransportMode() {

        // Chooses between the two transport implementations GIOPImpl offers; it should run before
        // the transport is used, since getTransport returns whatever GIOPImpl currently holds.
        if (useCFW()) {

            if (Trc.enabled()) {
                Trc.info(Trc.FINE, "ChannelFramework", CLASS, "setTransportMode:380");
            }

            giopTransport.useChannelFrameworkTransport();

        } else {

            if (Trc.enabled()) {
                Trc.info(Trc.FINE, "Pluggable", CLASS, "setTransportMode:384");
            }

            giopTransport.usePluggableTransport();
        }
    } // setTransportMode

    /**
     * @return the default server connection information.
     */
    public Profile getServerIIOPProfile() {
        // Delegates to the transport, so the profile reflects whichever transport mode is active.
        return getTransport().getServerIIOPProfile();
    }

    @Override
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream() {
        // Every stream factory builds its stream inside doPrivileged so stream construction runs
        // with this code's permissions regardless of the caller. The no-argument form starts with
        // a fresh 1024-byte buffer and size 1024.
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new EncoderInputStream(ORB.this, new byte[1024], 1024);
            }
        });
    } // newInputStream

    @Override
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(final byte[] buffer, final int size) {
        // Wraps a caller-supplied buffer of which the first size bytes are meant to be read; the
        // buffer is passed through as given.
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new EncoderInputStream(ORB.this, buffer, size);
            }
        });
    } // newInputStream

    @Override
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(
                                                               final byte[] buffer,
                                                               final int size,
                                                               final int charCodeSet,
                                                               final int wcharCodeSet) {
        // Same as the buffer form but with explicit char and wchar code sets for string decoding.
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new EncoderInputStream(ORB.this, buffer, size, charCodeSet, wcharCodeSet);
            }
        });
    } // newInputStream

    @Override
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(final byte[] buffer, final int size, final boolean littleEndian) {
        // The littleEndian flag tells the stream how to read multi-byte values from the buffer.
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new EncoderInputStream(ORB.this, buffer, size, littleEndian);
            }
        });
    } // newInputStream

    @Override
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(
                                                               final byte[] buffer,
                                                               final int size,
                                                               final boolean littleEndian,
                                                               final int charCodeSet,
                                                               final int wcharCodeSet) {
        // Combines explicit byte order with explicit char and wchar code sets.
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new EncoderInputStream(ORB.this, buffer, size, littleEndian, charCodeSet, wcharCodeSet);
            }
        });
    } // newInputStream

    @Override
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream() {
        // Output stream with default GIOP version and code sets; getStreamFormatVersionCtx relies
        // on this form.
        return (com.ibm.CORBA.iiop.CDROutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new EncoderOutputStream(ORB.this);
            }
        });
    } // newOutputStream

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(final byte GIOPMajor, final byte GIOPMinor) {
        return (com.ibm.CORBA.iiop.CDROutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // Lets the caller fix the GIOP major and minor version the stream encodes for.
                return new EncoderOutputStream(ORB.this, GIOPMajor, GIOPMinor);
            }
        });
    } // newOutputStream

    @Override
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(final int charCodeSet,
                                                                 final int wcharCodeSet) {
        return (com.ibm.CORBA.iiop.CDROutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // Output stream whose strings are encoded with the given char and wchar code sets.
                return new EncoderOutputStream(ORB.this, charCodeSet, wcharCodeSet);
            }
        });
    } // newOutputStream

    @Override
    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(final Connection connection) {
        return (com.ibm.CORBA.iiop.IIOPOutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // Message output stream bound to a connection, used when a GIOP message is written
                // for that connection.
                return new IIOPOutputStream(ORB.this, connection);
            }
        });
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(final Connection connection, final byte GIOPMajor, final byte GIOPMinor) {
        return (com.ibm.CORBA.iiop.IIOPOutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // Connection-bound output stream for an explicit GIOP major and minor version.
                return new IIOPOutputStream(ORB.this, connection, GIOPMajor, GIOPMinor);
            }
        });
    }

    /**
     * Ensure that the super class returns the constructor assigned transient server id.
     */
    public int getTransientServerId() {
        // Goes through getServerId, so it returns the superclass id once one is assigned and the
        // constructor's transient id before that.
        return getServerId();
    } // getTransientServerId

    /**
     * Returns the ORB id, or the transient server id in hex if no ORB id is set.
     */
    public String getORBId() {
        // Falls back to the transient id in lower-case hex: 0x1A2B3C4D gives "1a2b3c4d", and a
        // negative id such as -2 gives "fffffffe".
        String temp_id = super.getORBId();
        if (temp_id == null)
            return Integer.toHexString(transientServerId);
        else
            return temp_id;
    } // getORBId

    /**
     * Ensure that the super class returns the constructor assigned transient server id.
     */
    public int getServerId() {
        int superId = super.getServerId();
        // A negative superclass id means none has been assigned yet.
        if (superId < 0)
            return transientServerId; // not yet assigned
        else
            return superId;
    } // getServerId

    /**
     * Get the interceptors.
     */
    public Interceptor[] getInterceptors() {

        // Requires the inherited interceptor manager to be an InterceptorManager; any other type
        // fails the cast.
        return ((InterceptorManager) getInterceptorManager()).getInterceptors();
    }

    /**
     * Register a server subcontract with the subcontract registry.
     * 
     * @param subcontractClass subcontract class name (String) to use for dispatching this template.
     * @param serverId server id.
     * @param poaConfigId POA configuration id.
     * @return the result of the registry's registration.
     */
    public boolean registerServerSubcontract(String subcontractClass, int serverId, int poaConfigId) {

        // The registry maps server id and POA configuration id to the named subcontract class; the
        // returned flag comes straight from the registry.
        return getSubcontractRegistry().registerServerSubcontract(subcontractClass, serverId, poaConfigId);
    }

    /**
     * Process a request for an instantiated server. Dispatches to the correct subcontract.
     * 
     * @return ServerResponse response object representing the request.
     */
    public ServerResponse process(ServerRequest request) {

        if (Trc.enabled(1)) {
            Trc.begin1(Trc.FINEST, "serverRequest=", request, CLASS, "process:591");
        }

        // Requests reaching this ORB must be ServerRequestReader instances, since the object key
        // and the reply builders come from that type.
        ServerRequestReader is = (ServerRequestReader) request;

        ObjectKey oid = is.getObjectKeyObject();

        if (Trc.enabled(1)) {
            Trc.info(Trc.FINER, "got object key: ", oid, CLASS, "process:595");
        }

        // The object key alone selects which subcontract handles the request.
        ServerSubcontract subcontract = (ServerSubcontract) subcontractRegistry.getServerSubcontract(oid);

        if (Trc.enabled(1)) {
            Trc.info(Trc.FINER, "got server subcontract: ", subcontract, CLASS, "process:598");
        }

        // With no subcontract for the key, the caller gets a system exception reply with
        // OBJ_ADAPTER and COMPLETED_NO rather than a thrown exception.
        if (subcontract == null) {

            return is.createSystemExceptionResponse(new OBJ_ADAPTER(0x4942FB81, CompletionStatus.COMPLETED_NO));

        } else {

            try {

                return subcontract.dispatch(is);

            } catch (ForwardRequestWrapper fwd) {

                // A forward request raised during dispatch becomes a location-forward reply
                // carrying the IOR of the forward target, so the client retries there.
                return is.createLocationForward(objectToIOR(fwd.forward.forward));
            }
        }
    } // process

    /**
     * Locate an object known by this server.
     * 
     * @return the IOR of the servant.
     */
    public IOR locate(ObjectKey key) {

        // Uses the same key-based registry lookup as process, but reports a missing subcontract by
        // throwing OBJECT_NOT_EXIST instead of building a reply.
        ServerSubcontract sc = (ServerSubcontract) subcontractRegistry.getServerSubcontract(key);

        if (sc == null)
            throw new OBJECT_NOT_EXIST("Couldn't find subcontract for key " + key,
                                       0x4942FB85, CompletionStatus.COMPLETED_NO);
        else
            return (sc.locate(key));

    } // locate

    /**
     * The thread group of the thread that constructed this ORB, captured in the constructor.
     */
    public ThreadGroup threadGroup() {
        return threadGroup;
    }

    /**
     * Returns the local servant for the object key, or null if the object is not served by this ORB.
     * <p>
     */
    protected org.omg.CORBA.Object lookupLocalObject(Class remoteClass,
                                                     Class tieClass,
                                                     IOR typeAndAddr,
                                                     ObjectKey objectKey) {

        if (Trc.enabled(1)) {
            Trc.begin1(Trc.FINEST, remoteClass, CLASS, "lookupLocalObject:644");
        }

        // Each check below returns null as soon as it fails, so the caller falls back to a remote
        // call. The target must be this host, carry this server id, have a subcontract that
        // supports servants, and that subcontract must hold a servant for the key.
        Profile profile = (Profile) typeAndAddr.getProfile();
        String host = profile.getHost();

        // Host names are compared without regard to case first; only on a mismatch are the IP
        // addresses compared, which catches a name and an address for the same machine.
        if (!host.equalsIgnoreCase(getORBServerHost())) {

            try {
                // Resolves the configured server host on each call, so the result follows the
                // current name resolution.
                if (!profile.getHostIPAddress().equals(InetAddress.getByName(getORBServerHost()).getHostAddress())) {
                    if (Trc.enabled(1)) {
                        Trc.complete(Trc.FINEST, "host = ", host, " - returning null.", CLASS, "lookupLocalObject:663");
                    }
                    return null;
                }
            } catch (java.net.UnknownHostException e) {
                // no FFDC required
                if (Trc.enabled(1)) {
                    Trc.fail("host = ", host, " - returning null.", CLASS, "lookupLocalObject:668");
                }
                return null;
            } catch (org.omg.CORBA.INTERNAL e) {
                // Name resolution can also fail as a CORBA INTERNAL wrapping UnknownHostException;
                // that case is treated like an unresolvable host, and any other INTERNAL
                // propagates.
                Throwable cause = e.getCause();
                if (cause != null && cause instanceof java.net.UnknownHostException) {
                    if (Trc.enabled(1)) {
                        Trc.fail("host = ", host, " - returning null.", CLASS, "lookupLocalObject:674");
                    }
                    return null;
                } else {
                    throw e; // re-throw, not part of cause check
                }
            }
        }

        int serverId = objectKey.getServerId();

        // An object key carries the server id of the ORB that created it, so a different id means
        // the object belongs elsewhere even on the same host.
        if (serverId != getServerId()) {
            if (Trc.enabled(1)) {
                Trc.complete(Trc.FINEST, "serverId=0x", Trc.hex(serverId), " - returning null", CLASS, "lookupLocalObject:688");
            }
            return null;
        }

        ServerSubcontract sc = (ServerSubcontract) subcontractRegistry.getServerSubcontract(objectKey);
        if (sc == null) {
            if (Trc.enabled(1)) {
                Trc.complete(Trc.FINEST, "no subcontract for ObjectKey=", objectKey, " - returning null", CLASS, "lookupLocalObject:698");
            }
            return null;
        }
        // Some subcontracts cannot hand out a servant directly, so local optimisation is skipped
        // for them.
        if (sc.isServantSupported() == false) {
            if (Trc.enabled(1)) {
                Trc.complete(Trc.FINEST, "servant not supported - returning null", CLASS, "lookupLocalObject:705");
            }
            return null;
        }

        Object servant = sc.getServant(objectKey);
        if (servant == null) {
            if (Trc.enabled(1)) {
                Trc.complete(Trc.FINEST, "no servant for ObjectKey=", objectKey, ":returning null", CLASS, "lookupLocalObject:712");
            }
            return null;
        }

        if (Trc.enabled(1) || Trc.enabled(4)) {
            Trc.complete(Trc.FINEST, servant.getClass().getName(), ", CL:", servant.getClass().getClassLoader(), CLASS, "lookupLocalObject:717");
        }

        // The servant is returned as a CORBA object; a servant that is not an org.omg.CORBA.Object
        // fails this cast.
        return (org.omg.CORBA.Object) servant;

    }

    /**
     * Returns null at this level; a subclass can declare its own connectRemote, and the
     * constructor records whether it declares the (Remote, boolean) form in hasOldConnectRemote.
     */
    public Object connectRemote(Remote remoteServant, boolean redoImpl) {

        // not supported at this level
        return null;
    }

    protected Current get_current(String identifier)
    {

        // Each lookup asks the registered creator for a current via create_current rather than
        // returning a stored instance.
        CurrentCreator creator = (CurrentCreator) currentCreators.get(identifier);

        if (creator != null)
            return creator.create_current();

        // not found, return null to let superclass take care of it

        return null;

    } // get_current

    /**
     * Resolve a registered current first, otherwise delegate to the super class.
     */
    public org.omg.CORBA.Object resolve_initial_references(String identifier) throws org.omg.CORBA.ORBPackage.InvalidName {

        if (Trc.enabled(1)) {
            Trc.begin1(Trc.FINEST, identifier, CLASS, "resolve_initial_references:785");
        }

        // Registered current creators win over the superclass, so a name registered through
        // registerCurrentCreator shadows any superclass service of the same name.
        org.omg.CORBA.Object objectRef = get_current(identifier);

        if (objectRef == null) {
            // delegate to super class
            objectRef = super.resolve_initial_references(identifier);
        }

        if (Trc.enabled(1)) {
            Trc.complete(Trc.FINEST, objectRef, CLASS, "resolve_initial_references:794");
        }

        return objectRef;

    } // resolve_initial_reference

    /**
     * Resolve the references in a remote implementation.
     * 
     * @see org.omg.CORBA.ORBPackage.InvalidName
     */
    protected org.omg.CORBA.Object resolve_initial_references_remote(String identifier, String[] modifierList) throws org.omg.CORBA.ORBPackage.InvalidName {
        if (Trc.enabled(1)) {
            Trc.beginN(Trc.FINEST, identifier, "modifierList=", modifierList, CLASS, "resolve_initial_references_remote:804");
        }

        org.omg.CORBA.Object result = null;

        // just pass to super class.
        result = super.resolve_initial_references_remote(identifier, modifierList);

        if (Trc.enabled(1)) {
            Trc.complete(Trc.FINEST, result, CLASS, "resolve_initial_references_remote:810");
        }

        return result;
    }

    /**
     * Returns the names of the registered current creators followed by the super class's initial services.
     * 
     * @return an array of String containing the initial service names
     */
    public String[] list_initial_services() {
        String[] parent = super.list_initial_services();
        int size = currentCreators.size();
        // With 2 registered creators and 3 superclass names the array has 5 slots; position starts
        // at -1 and is pre-incremented, so the first write lands at index 0.
        String[] result = new String[parent.length + size];
        int position = -1;

        // Creator names come first, in Hashtable enumeration order, which is not sorted; a name
        // present in both sources appears twice.
        for (Enumeration enumeration = currentCreators.keys(); enumeration.hasMoreElements();)
            result[++position] = (String) enumeration.nextElement();

        for (int i = 0; i < parent.length; i++)
            result[++position] = parent[i];

        return result;
    }

    protected void registerCurrentCreator(String name, CurrentCreator creator) {
        // Replaces any creator already registered under the same name.
        currentCreators.put(name, creator);
    }

    /**
     * Is CommTrace enabled
     */
    private boolean commTraceEnabled;
    /**
     * Records whether commTraceEnabled has been decided, either from properties or by an explicit
     * enable or disable call.
     */
    private boolean commTraceVarSet;

    protected boolean CommTraceIsEnabled() {

        // The property is read once; after that, and after any enable or disable call, the cached
        // flag is returned without reading properties again.
        if (commTraceVarSet == false) {

            commTraceVarSet = true;

            String value = propList.getProperty("com.ibm.CORBA.CommTrace");

            // Only the value "true" in any case enables tracing; a missing property leaves it off.
            commTraceEnabled = (value == null ? false : value.equalsIgnoreCase("true"));

            // The mere presence of the split property, whatever its value, turns on split trace
            // output.
            if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null)
                Trace.split = true;
        }

        return commTraceEnabled;
    } // CommTraceIsEnabled

    /**
     * Enable CommTrace
     */
    protected void enableCommTrace() {
        // Marking the flag as set stops CommTraceIsEnabled from later overriding this choice with
        // the property value.
        commTraceVarSet = true;
        commTraceEnabled = true;

        // Enable the split trace file flag
        if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null)
            Trace.split = true;
    }

    /**
     * Disable CommTrace
     */
    protected void disableCommTrace() {
        // Also marks the flag as set so a later property read cannot turn tracing back on.
        commTraceVarSet = true;
        commTraceEnabled = false;
    }

    /**
     * These overrides only forward to the superclass and widen or keep visibility, so classes in
     * this package can reach the inherited settings.
     */
    protected String getProperty(String key) {
        return super.getProperty(key);
    } // getProperty

    protected int getFragmentSize() {
        return super.getFragmentSize();
    } // getFragmentSize

    protected int getBufferSize() {
        return super.getBufferSize();
    } // getBufferSize

    // reuses the send buffer size
    public int getReceiveBufferSize() {
        // Returns getBufferSize rather than a separate receive setting.
        return super.getBufferSize();
    } // getReceiveBufferSize

    public ThreadPool getThreadPool() {
        return super.getThreadPool();
    } // getThreadPool

    protected ObjectImpl getCodeBaseServant(PartnerVersion partnerVersion) {
        return super.getCodeBaseServant(partnerVersion);
    } // getCodeBaseServant

    protected ServiceContext getPartnerServiceCtx() {
        return super.getPartnerServiceCtx();
    } // getPartnerServiceCtx

    protected CodeSetComponentInfo getCodeSetComponentInfo() {

        return super.getCodeSetComponentInfo();
    } // getCodeSetComponentInfo

    protected int getSocketQueueDepth() {
        return super.getSocketQueueDepth();
    } // getSocketQueueDepth

    protected ServiceContext getStreamFormatVersionCtx() {

        // generate on-demand, and once only
        if (streamFormatCtx == null) {
            // Built lazily on first use: the endian marker is written, then one octet, and the
            // encoded bytes become a service context with id 17.
            com.ibm.CORBA.iiop.CDROutputStream output = newOutputStream();
            output.putEndian();
            output.write_octet((byte) 0x02);
            byte[] data = output.toByteArray();
            streamFormatCtx = new com.ibm.rmi.ServiceContext(17, data);
            // releaseBuffer is called only after toByteArray, so the data is read before the
            // stream's buffer is given back.
            output.releaseBuffer();
        }
        return streamFormatCtx;
    } // getStreamFormatVersionCtx

    protected boolean getAlwaysUseOMG4796() {
        return super.getAlwaysUseOMG4796();
    } // getAlwaysUseOMG4796

    protected boolean getAllowUserInterrupt() {
        return super.getAllowUserInterrupt();
    } // getAllowUserInterrupt

    public void createListener(int port) {
        // Listener creation and removal are delegated to the active transport for the given port.
        getTransport().createListener(port);
    }

    public void destroyListener(int port) {
        getTransport().destroyListener(port);
    }

    // pass server properties down to bootstrap server
    protected void createBootstrapServer(Properties serverProperties) {
        // The BootstrapServer is created with this ORB and the properties and the reference is not
        // kept here.
        new BootstrapServer(this, serverProperties);
    } // createBootstrapServer

    protected void createBootstrapServer(int nioPort, Properties serverProperties) {
        new BootstrapServer(this, nioPort, serverProperties);
    } // createBootstrapServer

    public boolean isShortExceptionDetails() {
        // Presence of the property, with any value, selects short exception details.
        return (propList.getProperty("com.ibm.CORBA.ShortExceptionDetails") != null);
    }

    /**
     * A container plugin, when present, can veto shutdown by throwing NO_PERMISSION, which is
     * recorded and rethrown before any state changes.
     */
    public synchronized void shutdown(boolean wait) {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "shutdown");
        }

        J2EEContainerPlugin cp = this.getJ2EEContainerPlugin();
        try {
            if (cp != null) {
                cp.checkShutdown();
            }
        } catch (org.omg.CORBA.NO_PERMISSION e) {
            Trc.ffdc(e, CLASS, "shutdown:1053");
            throw e; // re-throw, after we've traced it
        }

        checkState();
        int state = getState();
        // Teardown runs only from state 1 or 2, moving to 3 during the work and to 4 at the end;
        // from any other state only servant destruction below runs.
        if (state == 1 || state == 2) {

            setState(3);

            // shutdown POAManagerImpls associated with this ORB
            try {
                POAManagerImpl.shutdown(this, wait);
            } catch (org.omg.CORBA.BAD_INV_ORDER e) {
                // A BAD_INV_ORDER from POA shutdown with this minor code is rethrown as a new
                // BAD_INV_ORDER named SERVANT_MANAGER_EXISTS with a different minor code; other
                // BAD_INV_ORDER errors pass through unchanged.
                if (e.minor == 0x4F4D0006) {
                    throw new org.omg.CORBA.BAD_INV_ORDER("SERVANT_MANAGER_EXISTS", 0x4F4D0003, CompletionStatus.COMPLETED_NO);
                } else {
                    throw e; // re-throw
                }
            }

            synchronized (shutdownObj) {
                // Wakes one thread waiting on shutdownObj.
                shutdownObj.notify();
            }

            // the only way into this part of the removeShutdownHook code is
            // during a correct ORB shutdown, if that is the case then the
            // exitHook is no longer necessary

            try {
                // Removing the hook keeps the JVM exit path from shutting the transport down a
                // second time.
                if (exitHook != null) {
                    Runtime.getRuntime().removeShutdownHook(exitHook);
                }
            } catch (Exception e) {
                if (Trc.enabled()) {
                    Trc.warn(e, CLASS, "shutdown:1085");
                }
            }

            getTransport().shutdown();

            // The thread pool is cleaned up only when the work queue is in use.
            if (useWorkQueue())
                getThreadPool().cleanup();

            if (getSocketTimer() != null)
                getSocketTimer().setShutdownPending();

            setState(4);

        } // if

        // Destroy the servants
        ServerSubcontract ssc = (ServerSubcontract) getSubcontractRegistry().getServerSubcontract(0);
        if (ServerDelegate.class.isAssignableFrom(ssc.getClass())) {
            if (Trc.enabled(1)) {
                Trc.info(Trc.FINER, CLASS, "shutdown:1104");
            }

            // Stop the execution of the servants
            ((ServerDelegate) ssc).destroyAllServants();
        }

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "shutdown");
        }
    }

    public synchronized void destroy() {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "destroy");
        }

        // A container plugin can veto destroy with NO_PERMISSION, which is recorded and rethrown.
        J2EEContainerPlugin cp = this.getJ2EEContainerPlugin();
        try {
            if (cp != null) {
                cp.checkDestroy();
            }
        } catch (org.omg.CORBA.NO_PERMISSION e) {
            Trc.ffdc(e, CLASS, "destroy:1138");
            throw e; // re-throw, after we've traced it
        }

        int state = getState();
        // An ORB in state 1 or 2 is first shut down with waiting; both methods are synchronized on
        // this ORB and Java monitors are reentrant, so the nested call does not block.
        if (state == 1 || state == 2)
            shutdown(true);

        if (servicing_an_invocation()) {
            throw new org.omg.CORBA.BAD_INV_ORDER("ORB destroying while servicing a request",
                            0x4F4D0003,
                            CompletionStatus.COMPLETED_NO);
        }

        // State 5 is set last, only after shutdown and the invocation check have passed.
        setState(5);

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "destroy");
        }
    }

    // no invocation tracking is done here, so never reports one in progress
    private boolean servicing_an_invocation() {
        return false;
    }

} // ORB
