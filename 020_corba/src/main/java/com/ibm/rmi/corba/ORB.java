package com.ibm.rmi.corba;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractInit;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

/**
 * Base CORBA ORB implementation. It reads the ORB properties, sets up the
 * plugins, interceptors and subcontracts, and implements the
 * org.omg.CORBA.ORB operations. It is created through one of the init
 * methods which take Applet/Properties or String[]/Properties arguments.
 */
public abstract class

ORB
        extends com.ibm.rmi.ORB
        implements TypeCodeFactory, GIOPVersionProvider {
    private static final String CLASS = ORB.class.getName();

    // Names of interesting plugins
    public static final String LSD_PLUGIN = LSDPlugin.class.getName();
    public static final String PMI_PLUGIN = PMIPlugin.class.getName();
    public static final String WLM_PLUGIN = WLMPlugin.class.getName();
    public static final String J2EE_CONTAINER_PLUGIN = J2EEContainerPlugin.class.getName();

    // Used for initializing plugins
    private static final String THREADPOOL_PLUGIN = ThreadPool.class.getName();
    private static final String TRANSPORT_PLUGIN = Transport.class.getName();
    private static final String READERPOOL_PLUGIN = ReaderPool.class.getName();
    private final static String IIOPCHANNEL_PLUGIN = IIOPChannelPlugin.class.getName();
    private final static String GIOPCHANNEL_PLUGIN = GIOPChannelPlugin.class.getName();
    /**
     * Initialized before SECOND_PREREQ_PLUGINS by initializePrereqPlugins.
     */
    private static final String[] FIRST_PREREQ_PLUGINS = new String[]
            {PMIPlugin.class.getName(),
             PropertyManager.class.getName()};
    private final static String[] SECOND_PREREQ_PLUGINS = new String[]
            {SubcontractInit.class.getName()};

    private Vector _dynamicRequests = new Vector();
    SynchVariable _svResponseReceived = new SynchVariable();

    ///////////////////////////////////////////////////////////////////////////
    // ORB INSTANCE VARIABLES
    // Property settings read in parseProperties() override these defaults.

    protected String ORBInitialHost = null;
    protected int ORBInitialPort;
    protected String ORBServerHost = null;
    protected int ORBServerPort = 0;

    // Fields for applets only
    protected String appletHost = null;
    protected URL appletCodeBase = null;

    /**
     * May be replaced by parseORBCharEncoding.
     */
    protected int charEncoding = 65537;
    /**
     * Same value as UCS2_ID. parseORBWCharDefault may switch it to UTF16_ID.
     */
    protected int wcharEncoding = 65792;
    protected int wcharDefault = 0;
    private int serverId = -1;
    private String orbId = null;
    private boolean noProprietaryActivation = false;
    protected String[] arguments = null;
    protected Properties initProps = null;
    protected Applet initApplet = null;

    protected int bufferSize = 2048;
    /**
     * Equal to the CDRWriter default, so no fragment buffer pool is created unless FragmentSize
     * changes it.
     */
    protected int fragmentSize = CDRWriter.getDefaultBufferSize();
    /**
     * Starts equal to fragmentSize, the CDRWriter default, so no large data pool is created unless
     * LargeDataBufferSize changes it.
     */
    protected int largeDataBufferSize = fragmentSize;
    // Default maximum number of buffers the pool can contain.
    protected int outputBufferListSize = 100;
    protected int outputLargeDataBufferListSize = 20;
    protected boolean useLocateRequest = false; // can send locate requests
    /**
     * 0 keeps the system default; any other value below MIN_SOCKET_QUEUE_DEPTH is raised by
     * parseServerSocketQueueDepth.
     */
    protected int queueDepth = 0;      // default is to take system default
    protected int proxyStubs = 0;      // 0 = disabled, 1 = enabled, 2 = force.
    private boolean alwaysUseOMG4796 = false;   // always use OMG address disposition
    private boolean useOMG5689 = true;
    private boolean allowUserInterrupt = false;
    private boolean enableWCharSend = false;
    private boolean enableWCharReceive = false;
    private boolean useHarmonyClassLibrary = false;

    protected PluginRegistry pluginRegistry;
    protected SubcontractRegistry subcontractRegistry;
    // store the InterceptorManager so it is not looked up on each invocation
    protected InterceptorManager interceptorManager;
    protected ObjectResolver objectResolver = null;
    final static int defaultInitialServicesPort = 2809;
    protected boolean debug = false;
    protected boolean isRunningInApplet = false;
    protected Object shutdownObj = new Object();
    protected InitialReferenceClient initialReferenceClient;
    // Type code cache keyed by repository id
    private static Hashtable typeCodeMap = null;
    private String savedId = null;
    private TypeCodeImpl savedCode = null;
    // Cache of value factories for lookup by repository IDs
    protected Hashtable valueFactoryCache = new Hashtable();

    // Thread pool properties
    private int tpMaxSize = Integer.MAX_VALUE;   // Maximum number of threads in pool
    private int tpMinSize = 1;   // Minimum number of threads in pool
    private int tpTimeOut = -1;  // Amount of time in milliseconds that a thread
    // is inactive before it is destroyed
    private boolean tpIsGrowable = false;  // Threadpool can grow beyond max size

    /**
     * Bounded from 1 to MAX_RETRY_COUNT (10).
     */
    private int requestRetriesCount = 1;         // maximum number of times to attempt
    // a Request
    private int requestRetriesDelay = 0;      // milliseconds to wait between retries
    private int requestTimeout = 0;            // seconds to wait for a Request
    private int locateRequestTimeout = 0;         // seconds to wait for a Locate Request
    private int fragmentTimeout = 300;        // seconds to wait for a Fragment
    private int connectTimeout = 0;      // seconds to wait for a Connection
    private boolean clientCallback = false;     // is client callback to be used?
    private boolean noLocalInterceptors = false;   // No local request interceptors
    private boolean cbSupported = true;  // Sending Context callbacks are supported
    private boolean usingDefaultLocalHost = true;  // Net facility needs to know if user has given host
    private boolean usingDefaultListenerPort = true; // Net facility needs to know if user has given port
    private boolean codebaseURLEnabled = false;     // Codebase property
    private boolean noLocalCopies = false;   // Colocated calls
    private boolean serverKeepAlive = false;     // EnableServerKeepAlive
    private boolean alwaysSendConnectionContexts = false; // If true, send on every request
    // Translation table from old SendConnectionContexts property
    // values to new
    private static HashMap sendConnectionContextsMap = new HashMap();
    static {
        sendConnectionContextsMap.put("true", "always");
        sendConnectionContextsMap.put("false", "once");
    }

    private int connectionMultiplicity = 1;
    /**
     * Parsed before the low water mark, which it bounds from above.
     */
    private int highWaterMark = 240;
    private int lowWaterMark = 100;

    // Cached plugin instances
    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;
    private WLMPlugin fWLMPlugin;
    private J2EEContainerPlugin j2EEPlugin;

    // Flags indicating whether or not the corresponding plugin has
    // ever been checked, so we know whether or not it's safe to
    // skip another check.
    private boolean checkedPMIPlugin = false;
    private boolean checkedLSDPlugin = false;
    private boolean checkedWLMPlugin = false;
    private boolean checkedJ2EEPlugin = false;

    private BufferPool bufferPool;
    private BufferPool largeDataBufferPool;

    // Controls the defaultAddressingDisposition for connections
    private short addressingDisposition = 0;

    // Note that it's OK if two threads receive older and newer versions
    // of these objects at the same time.
    protected ObjectImpl servantOld = null;
    protected ObjectImpl servantNew = null;

    // Lazily created DisconnectedDelegate.
    private DisconnectedDelegate disconnectedDelegate = null;

    /**
     * True by default, which makes com.ibm.CORBA.InitialReferencesURL be rejected.
     */
    private boolean isSINOClient = true;

    /**
     * This is also the upper bound for MaxGIOPMinor, so the property can only lower it to 1.
     */
    private byte maxGIOPMinor = 2;

    // Must be figured out at runtime (not in static initializer).
    private short extendedVersionId = -1;

    // Must be figured out at runtime.
    private ServiceContext partnerVersionCtx = null;

    private final TransportPolicy transportPolicy = new TransportPolicy();

    // Channel Framework WorkQueue usage policy
    private ORBWorkQueueUsePolicy workQueueUsePolicy = ORBWorkQueueUsePolicy.ALWAYS;

    // Trace buffered before the ORB logger was set up
    private static BufferedTrcLogger traceBuffer = null;

    // The native code set information.
    private CodeSetComponentInfo nativeCodeset = null;

    private POAImpl rootPOA;

    public PluginRegistry pluginRegistry() {
        return pluginRegistry;
    }

    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager() {
        // Throws before initialization, after shutdown (INACTIVE) and after destruction. Use
        // getInterceptorManagerWithoutStateCheck where those states are possible.
        checkState(false);
        return interceptorManager;
    }

    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManagerWithoutStateCheck() {
        return interceptorManager;
    }

    public DisconnectedDelegate getDisconnectedDelegate() {
        if (null == disconnectedDelegate)
            disconnectedDelegate = new DisconnectedDelegate();
        return disconnectedDelegate;
    }

    private void initializePrereqPlugins(String[] pluginNames) {
        for (int i = 0; i < pluginNames.length; ++i) {
            pluginRegistry.initPlugin(pluginNames[i]);
        }
    } // end of initializePrereqPlugins()

    private void initializeThreadPoolPlugin() {
        pluginRegistry.initPlugin(THREADPOOL_PLUGIN);
        setThreadPool((ThreadPool) pluginRegistry.getInstance(THREADPOOL_PLUGIN));
    }

    /**
     * Reports whether or not the ORB should use a work queue to
     * execute IIOP requests.
     *
     * @return <code>true</code> if the ORB should use a work queue
     *         and <code>false</code> otherwise.
     */
    public boolean useWorkQueue() {
        return workQueueUsePolicy != ORBWorkQueueUsePolicy.NEVER;
    }

    private void initializePrereqPlugins() {
        initializePrereqPlugins(FIRST_PREREQ_PLUGINS);
        initializePrereqPlugins(SECOND_PREREQ_PLUGINS);
        // Default subcontracts are registered after the SubcontractInit plugin. The bootstrap
        // server check right after reads server subcontract 0, so it must follow this call.
        getSubcontractRegistry().registerDefaultSubcontracts();

        // Create the bootstrap server when the default server subcontract
        // is a ServerDelegate.
        if (getSubcontractRegistry().getServerSubcontract(0).getClass()
                == ServerDelegate.class)
            ((com.ibm.CORBA.iiop.ORB) this).createBootstrapServer(null);

        if (useCFW()) {
            // Init the GIOP Channel Plug-in after Subcontract Init.
            pluginRegistry.initPlugin(GIOPCHANNEL_PLUGIN);

            // The IIOP channel plugin is initialized after the GIOP one. The work queue policy is
            // only read once it exists.
            pluginRegistry.initPlugin(IIOPCHANNEL_PLUGIN);

            // Take the work queue policy from the IIOP channel plugin
            workQueueUsePolicy =
                    ((IIOPChannelPlugin)
                            getPlugin(IIOPCHANNEL_PLUGIN)).getOrbWorkQueueUsePolicy();

            // With a NEVER policy no thread pool is created in CFW mode, and getThreadPool then
            // throws NullPointerException.
            if (useWorkQueue())
                initializeThreadPoolPlugin();

            setTransportMode();
        } else {
            // Pluggable transport with plug-in workers.

            initializeThreadPoolPlugin();
            // Pluggable mode always has a thread pool and a reader pool. The reader pool is set
            // before the transport mode and before the transport plugin is initialized.
            pluginRegistry.initPlugin(READERPOOL_PLUGIN);
            setReaderPool((ReaderPool)
                    pluginRegistry.getInstance(READERPOOL_PLUGIN));
            setTransportMode();
            pluginRegistry.initPlugin(TRANSPORT_PLUGIN);
            setTransport((Transport)
                    pluginRegistry.getInstance(TRANSPORT_PLUGIN));
        }

        Trc.info(pluginRegistry, CLASS, "initializePrereqPlugins:587");
    } // end of initializePrereqPlugins()

    private void initializePlugins() {
        // Called from orbParameters only after the prerequisite plugins and the interceptors are
        // set up.
        pluginRegistry.initPlugins();

        Trc.info(pluginRegistry, CLASS, "initializePlugins:596");
    } // end of initializePlugins()

    protected void initializeInterceptors(List interceptorNames) {
        Trc.begin(CLASS, "initializeInterceptors:605");

        CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
        CurrentImpl currentImpl = new CurrentImpl(this);
        try {
            // Register the CodecFactory
            register_initial_reference("CodecFactory", codecFactory);

            // Register the PICurrent
            register_initial_reference("PICurrent", currentImpl);
        } catch (InvalidName in) {
            Trc.ffdc(in, CLASS, "initializeInterceptors:615");
            throw new INTERNAL("initializeInterceptors:" + in.toString(),
                    1229125016,
                    CompletionStatus.COMPLETED_NO);
        }

        InterceptorManager interceptorManager =
                (InterceptorManager) getInterceptorManager();

        // Init all the interceptors
        interceptorManager.runPostInit(interceptorManager.runPreInit(interceptorNames));

        // Pass the current to the interceptor manager
        interceptorManager.initComplete(currentImpl);

        Trc.complete(CLASS, "initializeInterceptors:633");
    } // end of initializeInterceptors()

    private void initializeDynAnyFactory() {
        Trc.begin(CLASS, "initializeDynAnyFactory:643");
        try {
            register_initial_reference("DynAnyFactory", new DynAnyFactoryImpl(this));
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "initializeDynAnyFactory:650");
            throw new INTERNAL("initializeDynAnyFactory:" + e.toString(),
                    1229125016,
                    CompletionStatus.COMPLETED_NO);
        }
        Trc.complete(CLASS, "initializeDynAnyFactory:656");
    } // end of initializeDynAnyFactory()

    // Initialize the POA
    private synchronized void initializePOA() {
        Trc.begin1(Trc.clz(rootPOA), CLASS, "initializePOA:665");

        // Synchronized, and rechecks rootPOA, so concurrent first requests create one root POA.
        // POACurrent is registered before the POA is created.
        if (rootPOA == null) {
            // Register root POA
            try {
                register_initial_reference("POACurrent", new POACurrent());
                rootPOA = POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB) this);
                register_initial_reference("RootPOA", rootPOA);
            } catch (Exception e) {
                Trc.ffdc(e, CLASS, "initializePOA:676");
                throw new INTERNAL("initializePOA:" + e.toString(),
                        1229125016,
                        CompletionStatus.COMPLETED_NO);
            }
        }

        Trc.complete(Trc.clz(rootPOA), CLASS, "initializePOA:682");
    } // end of initializePOA()

    private static Boolean ORBRasInitialized = new Boolean(false);

    private static void initializeORBRas(String rasManagerClass,
                                         boolean inApplet) {
        // Synchronized, as we are modifying a static variable.
        synchronized (ORBRasInitialized) {
            // Runs at most once per JVM, because the flag is static. Later ORBs keep the loggers
            // created for the first one, and their RasManager setting is ignored.
            if (ORBRasInitialized) return;

            boolean useDefault = rasManagerClass == null ||
                    rasManagerClass.equals("");

            ORBRasManager rasManager = null;

            if (!useDefault) {
                try {
                    rasManager =
                            (ORBRasManager) Util.loadClass(
                                    rasManagerClass, null, null).newInstance();
                } catch (Exception e) {
                    // A class that cannot be loaded or instantiated falls back to
                    // DefaultORBRasManager. The error is printed to System.err because the ORB
                    // loggers do not exist yet.
                    useDefault = true;
                    System.err.println("Could not start RAS Manager " + rasManagerClass);
                    e.printStackTrace();
                }
            }

            // If we did not have a param, or it was not a valid
            // class, use the default.
            if (useDefault)
                rasManager = new DefaultORBRasManager();

            // Keep any trace buffered so far.
            if ((Trc.logger() instanceof BufferedTrcLogger))
                traceBuffer = (BufferedTrcLogger) Trc.logger();

            //Drop any remaining records to avoid the trace getting double output
            Trc.logger().setLogging(false);
            // The old logger was switched off above, so records still held there are not written a
            // second time by the new loggers. A buffered logger is kept in traceBuffer for
            // traceBufferedTrace.
            Trc.msgLogger(rasManager.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas"));
            Trc.logger(rasManager.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas"));

            Trc.inApplet(inApplet);

            ORBRasInitialized = Boolean.TRUE;
        }
    } // end of initializeORBRas()

    protected int getServerId() {
        return serverId;
    }

    protected String getORBId() {
        return orbId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ORB Configuration
    protected Properties propList;
    protected Map propManagers;
    protected BuiltinPropertyManager orbPropMgr;

    protected String getProperty(String key) {
        if (key != null && propManagers.containsKey(key)) {
            return ((PropertyManager) propManagers.get(key)).getProperty(key);
        }
        return null;
    }

    public boolean setProperty(String key, String value) {
        if (key != null && propManagers.containsKey(key)) {
            return ((PropertyManager) propManagers.get(key)).setProperty(key, value);
        }
        return false;
    }

    protected String getBootstrapHost() {
        return ORBInitialHost;
    }

    protected String getLocalHost() {
        return ORBServerHost;
    }

    public String getUserSpecifiedLocalHost() {
        return usingDefaultLocalHost ? null : ORBServerHost;
    }

    protected int getBootstrapPort() {
        return ORBInitialPort;
    }

    protected URL getInitialReferencesURL() {
        return initialReferenceClient.getServicesURL();
    }

    /**
     * Return the listener port, 0 if it is system assigned.
     */
    public synchronized int getListenerPort() {
        return ORBServerPort;
    }

    /**
     * ThreadPool, ReaderPool
     */
    private ThreadPool fThreadPool = null;
    private Boolean fThreadPoolKey = new Boolean(true);

    protected ThreadPool getThreadPool() {
        // In CFW mode with a NEVER work queue policy no pool was ever set, so this throws.
        if (fThreadPool == null) {
            String msg = Utility.getMessage("ORB.NullgetThreadPool");
            Trc.fail(msg, " useWorkQueue=", Trc.str(useWorkQueue()),
                    CLASS, "getThreadPool:882");
            throw new NullPointerException(msg);
        }
        synchronized (fThreadPoolKey) {
            return fThreadPool;
        }
    }

    protected void setThreadPool(ThreadPool tpool) {
        if (tpool == null) {
            String msg = Utility.getMessage("ORB.NullsetThreadPool");
            Trc.fail(msg, CLASS, "setThreadPool:901");
            throw new NullPointerException(msg);
        }

        // Set thread pool. Synchronize on fThreadPoolKey, so can guarantee that
        // anyone that synchs on it will see valid fThreadPool.
        synchronized (fThreadPoolKey) {
            Trc.info("Setting ThreadPool plugin=", tpool, CLASS, "setThreadPool:905");
            // Make sure to cleanup old one.
            if (tpool != fThreadPool && fThreadPool != null) {
                fThreadPool.cleanup();
            }
            fThreadPool = tpool;
        }
    }

    private ReaderPool fReaderPool = null;
    private Boolean fReaderPoolKey = new Boolean(true);

    public ReaderPool getReaderPool() {
        // Only pluggable mode sets a reader pool; in CFW mode this throws.
        if (fReaderPool == null) {
            String msg = Utility.getMessage("ORB.NullgetReaderPool");
            Trc.fail(msg, CLASS, "getReaderPool:935");
            throw new NullPointerException(msg);
        }

        // Synchronize, so can guarantee that if another thread inits reader pool,
        // then we will see a valid reader pool.
        synchronized (fReaderPoolKey) {
            return fReaderPool;
        }
    }

    private void setReaderPool(ReaderPool rpool) {
        if (rpool == null) {
            String msg = Utility.getMessage("ORB.NullsetReaderPool");
            Trc.fail(msg, CLASS, "setReaderPool:953");
            throw new NullPointerException(msg);
        }
        synchronized (fReaderPoolKey) {
            Trc.info("Setting reader pool plugin = ", rpool, CLASS, "setReaderPool:957");
            fReaderPool = rpool;
        }
    }

    /**
     * Transport - raw TCP connection stream management
     */
    // Synchronization object for setTransport.
    private Boolean fTransportKey = new Boolean(true);

    protected void setTransport(Transport transport) {
        if (transport == null) {
            String msg = Utility.getMessage("ORB.NullsetTransport");
            Trc.fail(msg, CLASS, "setTransport:985");
            throw new NullPointerException(msg);
        }

        synchronized (fTransportKey) {
            Trc.info("Setting Transport plugin = ", transport, CLASS, "setTransport:990");
            ((TransportManager) getTransport()).setTransport(transport);
        }
    }

    public boolean useCFW() {
        return transportPolicy.getMode() == TransportPolicy.CFW;
    }

    public WLMPlugin getWLMPlugin() {
        if(checkedWLMPlugin)
            return fWLMPlugin;
    	
    	// checkState(true) accepts INACTIVE, so this getter still works after shutdown. It still
    	// throws before initialization and after destruction.
    	int savedState = checkState(true);	// Allow null WLM plugin as this may be called during ORB initialization
        if (null != pluginRegistry)
            fWLMPlugin = (WLMPlugin) pluginRegistry.getInstance(WLM_PLUGIN);
        
        // A null result is only cached once the state is past ACTIVE. A lookup made while
        // set_parameters is still running (ACTIVE) can return null without fixing that answer, so
        // a later call looks again after the plugins exist. A non-null instance is cached at once.
        if(fWLMPlugin!=null || savedState>1)	// Don't check plugin again if it has already been set or it may not be set
        	checkedWLMPlugin = true;
        
        return fWLMPlugin;
    }

    protected ObjectResolver getObjectResolver() {
        return objectResolver;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Subcontract Registration

    /**
     * Register a corba object. This is a method specified in IBM-ORB and
     * is thus a proprietary SPI.
     *
     * @param obj  corba object
     * @param prof profile to be used to identify this corba object
     */
    public void register(org.omg.CORBA.Object obj, Profile prof) {
        Trc.begin1(obj.getClass().getName(), CLASS, "register:1073");
        // objectResolver is only set when set_parameters(String[], Properties) finds
        // com.ibm.CORBA.ObjectResolver in the properties. Otherwise registration always fails with
        // OBJ_ADAPTER.
        if (objectResolver == null) {
            Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1076");
            throw new OBJ_ADAPTER("error registering - objectResolver is null",
                    1229126548,
                    CompletionStatus.COMPLETED_NO);
        }
        try {
            // Registers through server subcontract 1, unlike connect, which uses subcontract 0.
            getSubcontractRegistry().getServerSubcontract(1).createObjref(null, obj, prof);
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "register:1088");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + e.toString(),
                    1229126539,
                    CompletionStatus.COMPLETED_NO);
        }
        Trc.complete("File read successfully", CLASS, "register:1095");
    }

    /**
     * Register a corba object. This is a method specified in IBM-ORB and
     * is thus a proprietary SPI.
     *
     * @param key  key to be used to identify this corba Object
     * @param obj  corba object
     * @param prof profile to be used to identify this corba object
     */
    public void register(org.omg.CORBA.Object obj, byte[] key, Profile prof) {
        register(obj, new UserKeyImpl(key), prof);
    }

    /**
     * Register a corba object. This is a method specified in IBM-ORB and
     * is thus a proprietary SPI.
     *
     * @param uKey UserKey
     * @param obj  corba object
     * @param prof profile to be used to identify this corba object
     */
    public void register(org.omg.CORBA.Object obj, UserKey uKey, Profile prof) {
        Trc.begin1(obj.getClass().getName(), CLASS, "register:1121");
        if (objectResolver == null) {
            Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1124");
            throw new OBJ_ADAPTER("error registering - objectResolver is null",
                    1229126549,
                    CompletionStatus.COMPLETED_NO);
        }
        try {
            getSubcontractRegistry().getServerSubcontract(1).createObjref(uKey, obj, prof);
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "register:1137");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:" + e.toString(),
                    1229126540,
                    CompletionStatus.COMPLETED_NO);
        }
        Trc.complete(CLASS, "register:1144");
    }

    /**
     * Unregister a corba object. This is a method specified in IBM-ORB and
     * is thus a proprietary SPI.
     *
     * @param obj corba object - must be passed in
     */
    public void unregister(org.omg.CORBA.Object obj) {
        try {
            // Any failure from disconnect is rethrown as OBJ_ADAPTER with COMPLETED_MAYBE. This
            // includes an OBJ_ADAPTER thrown by disconnect itself.
            disconnect(obj);
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "unregister:1160");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:" + e.toString(),
                    1229126541,
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Static Constants

    // Property prefix naming ORB initializer classes
    private final static String INIT_CLASS =
            "org.omg.PortableInterceptor.ORBInitializerClass.";

    // Property prefix naming ORB plugin classes
    private final static String PLUG_CLASS =
            "com.ibm.CORBA.ORBPluginClass.";

    private final static int MAX_TIMEOUT = 2147483;

    // maximum retries the user can set to
    private static final int MAX_RETRY_COUNT = 10;

    // maximum millis retry delay the user can specify
    private static final int MAX_RETRY_DELAY = 60000;    // == 1 minute

    // maximum timeout in seconds the user can specify for a Request
    private static final int MAX_REQUEST_TIMEOUT = 2147483;

    // maximum timeout in seconds the user can specify for a Locate Request
    private static final int MAX_LOCATE_REQUEST_TIMEOUT = 2147483;

    // maximum fragment timeout in seconds the user can specify
    private static final int MAX_FRAGMENT_TIMEOUT = 600;           // == 10 minutes

    // default fragment timeout in seconds
    private static final int DEFAULT_FRAGMENT_TIMEOUT = 300;           // == 5 minutes

    // maximum connect timeout in seconds the user can specify
    private static final int MAX_CONNECT_TIMEOUT = 300;           // == 5 minutes

    private static final int DEFAULT_MULTIPLICITY = 1;

    private static final int DEFAULT_HIGH_WATER_MARK = 240;

    private static final int DEFAULT_LOW_WATER_MARK = 100;

    private static final int MIN_HIGH_WATER_MARK = 0;

    //  Smallest allowed size for Server Socket Queue Depth
    private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

    /**
     * Return State of ORB.
     *
     * @return int state
     */
    public int getState() {
        return orbState;
    }

    /**
     * Set State of ORB.
     *
     * @param state int new state
     */
    protected void setState(int state) {
        orbState = state;
    }

    /**
     * Check State of ORB
     */
    protected void checkState() {
        checkState(false);
    }

    /*
     * Check State of ORB
     * @param true if INACTIVE - ie shutdown - is allowable
     */
    protected int checkState(boolean shutdownOk) {
        int state = getState();
        switch (state) {
            case NOTREADY:
                throw new BAD_INV_ORDER("ORB has not been initialized",
                        1229123845,
                        CompletionStatus.COMPLETED_NO);
            case INACTIVE:
                if (!shutdownOk)
                    throw new BAD_INV_ORDER("ORB has been shut down",
                            1330446340,
                            CompletionStatus.COMPLETED_NO);
                break;
            case DESTROYED:
                throw new OBJECT_NOT_EXIST("ORB has been destroyed",
                        1229126692,
                        CompletionStatus.COMPLETED_NO);
        }
        return state;
    }

    /**
     * Return subcontract registry for this ORB
     *
     * @return the SubcontractRegistry associated with this ORB
     */
    @Override
    public SubcontractRegistry getSubcontractRegistry() {
        return subcontractRegistry;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Constructor

    /**
     * Create a new ORB.
     */
    protected ORB() {
        super();
        // Both collaborators exist before set_parameters. parseInitialReferencesURL calls
        // setServicesURL during property parsing.
        initialReferenceClient = new InitialReferenceClient(this);
        subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB) this);
    }

    @Override
    protected abstract ClientGIOP getClientGIOP();

    @Override
    protected abstract CDRInputStream newInputStream(byte[] buffer, int bufsize);

    @Override
    protected abstract CDRInputStream newInputStream(byte[] buffer, int bufsize, int major, int minor);

    @Override
    protected abstract CDRInputStream newInputStream(byte[] buffer,
                                                     int bufsize,
                                                     boolean isLittleEndian);

    @Override
    protected abstract CDRInputStream newInputStream(byte[] buffer,
                                                     int bufsize,
                                                     boolean isLittleEndian,
                                                     int major, int minor);

    @Override
    protected abstract CDROutputStream newOutputStream();

    @Override
    protected abstract CDROutputStream newOutputStream(int bufsize, int bbsize);

    protected abstract IIOPOutputStream newOutputStream(Connection conn);

    /*
     * Applet ORB initialisation.
     * Sets ORB parameters with using the applet parameters
     * hashtable which is checked before Java Properties
     * for any value. Standard parameters includes:
     * ORBInitialHost and ORBInitialPort
     * (defaults: the applet host and port 2809)
     * ORBServerHost
     * (no default so InetAddress is used)
     */
    @Override
    protected void set_parameters(Applet app, Properties props) {
        // Must be set before orbParameters. readProperties chooses its property sources from this
        // flag, skipping system properties and arguments in an applet.
        isRunningInApplet = true;
        initApplet = app;
        initProps = props;
        // A null applet is allowed and leaves appletHost and appletCodeBase null.
        if (app != null) {
            appletHost = app.getCodeBase().getHost();
            appletCodeBase = app.getCodeBase();
        }

        orbParameters(null, app, props);
    } // set_parameters

    /*
	 *  Command line ORB initialisation.
	 *  Sets ORB parameters with using the command Line
	 *  arguments which are checked before Java Properties
	 *  for any value (Command line options must include
	 *  the prefix ORB<....>). Standard parameters includes:
	 *  ORBInitialHost and ORBInitialPort
	 *  (defaults: local host address and port 2809)
	 *  ORBServerHost
	 *  (no default so InetAddress is used)
	 */
    @Override
    protected void set_parameters(String[] args, Properties props) {
        final String m = "set_parameters";

        // Cleared before orbParameters so readProperties reads system properties and command line
        // arguments.
        isRunningInApplet = false;
        arguments = args;
        initProps = props;

        // For ISC - see if a ObjectResolver has been passed in.
        if (props != null)
            objectResolver = (ObjectResolver) props.get("com.ibm.CORBA.ObjectResolver");

        // Transports start here only when a listener port was given. Otherwise ORBServerPort stays
        // 0 and the system assigns the port later.
        orbParameters(args, null, props);

        // If a port was specified, start up the transports now.
        if (!usingDefaultListenerPort)
            getTransport().initTransports();
    } // set_parameters

    private void
    //----------------
    orbParameters(String[] args, Applet app, Properties props) {
        // The state must be ACTIVE before anything else runs. getInterceptorManager, getPlugin and
        // the other state-checked calls made during initialization would otherwise throw
        // BAD_INV_ORDER for NOTREADY. If any step below throws, the state stays ACTIVE and never
        // reaches INITIALIZED.
        setState(ACTIVE);

        pluginRegistry = new PluginRegistry((com.ibm.CORBA.iiop.ORB) this);
        // Constructs a new InterceptorManager
        interceptorManager = new InterceptorManager(this);

        // Get the list of ORB initializer class names.
        // In general, this is from System properties, Arguments,
        // Applet-params and ORB.init().
        ArrayList initializers = new ArrayList();

        List pluginNames = new ArrayList();
        propManagers = new HashMap();
        orbPropMgr = new BuiltinPropertyManager(this);
        propList = orbPropMgr.getProperties();

        // Scan these properties for ORBInitializerClass's and ORBPluginClass's
        extractPlugins(initializers, pluginNames, getSysProps(), props);

        // If not using the defaults for the two buffer sizes, then create buffer pools.
        parseProperties(propList);
        // A pool is built only for a non-default, non-zero fragment size. With fragmentSize 0
        // (fragmentation off), or with the CDRWriter default, getBufferPool returns null.
        if (fragmentSize > 0 && fragmentSize != CDRWriter.getDefaultBufferSize())
            bufferPool = new BufferPool("fragBufferPool", fragmentSize, outputBufferListSize);

        // The same rule applies to large data buffers: getLargeDataBufferPool returns null unless
        // the size was changed from the CDRWriter default.
        if (largeDataBufferSize > 0 && largeDataBufferSize != CDRWriter.getDefaultBufferSize()) {
            Trc.info("Creating a pool of ",
                    Trc.str(largeDataBufferSize), "-byte buffers. The capacity of the pool is ",
                    Trc.str(outputLargeDataBufferListSize), CLASS, "orbParameters:1299");

            largeDataBufferPool = new BufferPool("LargeDataBufferPool",
                    largeDataBufferSize,
                    outputLargeDataBufferListSize);
        }

        // Plugins must be instantiated before decideTransportMode, because that method inspects
        // the not-yet-loaded instance lists. decideTransportMode in turn must run before
        // initializePrereqPlugins, which branches on useCFW().
        instantiatePlugins(pluginNames);

        // Needs all plugin instances created first.
        decideTransportMode();

        // Initializes prerequisite plugins
        initializePrereqPlugins();

        // Set the initial ref table
        initialReferenceClient.setDefaultRefs(args);
        // Set the default (from properties) initial references
        initialReferenceClient.setDefaultRefsFromProperties(props);

        // The DynAnyFactory and the default initial references are registered before the
        // interceptors run. ORB initializers can then resolve them during pre-init and post-init.
        initializeDynAnyFactory();

        // Initialize the interceptors
        initializeInterceptors(initializers);

        // The remaining plugins are initialized only after the prerequisite plugins and the
        // interceptors. INITIALIZED is set after this returns.
        initializePlugins();

        // New state
        setState(INITIALIZED);
    } // orbParameters

    private void decideTransportMode() {
        List transportList = pluginRegistry.getUnloadedInstanceList(TRANSPORT_PLUGIN);
        List iiopChannelList = pluginRegistry.getUnloadedInstanceList(IIOPCHANNEL_PLUGIN);
        List giopChannelList = pluginRegistry.getUnloadedInstanceList(GIOPCHANNEL_PLUGIN);

        boolean pluggable = (transportList != null);
        boolean isIIOPPlugin = (iiopChannelList != null);
        boolean isGIOPPlugin = (giopChannelList != null);

        // A transport plugin together with a channel plugin is a conflict.
        // A channel plugin alone selects CFW, a transport plugin alone
        // selects the pluggable mode.
        if (pluggable) {
            // Check for conflicts!
            if (isIIOPPlugin || isGIOPPlugin) {
                StringBuffer sb = new StringBuffer();
                sb.append("Plugin ");
                if (isIIOPPlugin) {
                    sb.append(IIOPCHANNEL_PLUGIN);
                    if (isGIOPPlugin) {
                        // Index 6 is just after "Plugin". The insert turns the prefix into
                        // "Plugins " when both channel plugins are named.
                        sb.insert(6, 's');
                        sb.append(" and ").append(GIOPCHANNEL_PLUGIN);
                        sb.append(" are ");
                    } else {
                        sb.append(" is ");
                    }
                } else {
                    sb.append(GIOPCHANNEL_PLUGIN).append(" is ");
                }

                sb.append("not compatible with plugin ");
                sb.append(TRANSPORT_PLUGIN);
                sb.append(". Review the specified ORB properties ");
                sb.append("to resolve this conflict.");

                String msg = sb.toString();
                Trc.ffdc(msg, CLASS, "decideTransportMode:1370");
                throw new INTERNAL(msg, 1229125016, CompletionStatus.COMPLETED_NO);
            }
            // A transport plugin together with either channel plugin has already thrown. Reaching
            // here means pluggable mode only.
            transportPolicy.setMode(TransportPolicy.PLUGGABLE);
        } else {
            if (isIIOPPlugin || isGIOPPlugin) {
                // A channel plugin alone forces CFW, overriding any com.ibm.CORBA.TransportMode
                // value read by parseTransportMode.
                transportPolicy.setMode(TransportPolicy.CFW);
            } else {
                // Leave TM as it was set before initializing plugins; value
                // may have been set by com.ibm.CORBA.TransportMode property.
                transportPolicy.setMode(transportPolicy.getMode());
            }
        }
    }

    private void instantiatePlugins(List plugNames) {
        pluginRegistry.instantiatePlugins(plugNames);

        Trc.info(pluginRegistry, CLASS, "instantiatePlugins:1392");
    } // end of instantiatePlugins

    /*
     * Load orb properties from several sources.
     */
    // Read properties in the following order.  Properties from later sources
    //  override properties from earlier ones.
    //
    // 1) Read <java.home>/lib/orb.properties
    // 2) Read <user.home>/orb.properties
    // 3) Read system properties from System.getProperties()
    // 4) Read properties from ORB.init call
    // 5) Read command line arguments
    // 6) Read applet parameters to the applet

    /**
     * Whether an ORB argument takes no value.
     *
     * @param s String
     * @return boolean
     */
    private boolean singleParam(String s) {
        // NOTE: As of now all args seem to be named parameters, which is why this
        // has been written to default to false.
        return false;
    }

    /**
     * Extract the ORB parameters from the args array. The 'names' are copied
     * to the Properties. No parsing is performed.
     *
     * @param props Properties to copy parameters into
     * @param args  String[] command line argument array of ORB and other command line args
     * @param names String[] names known to be ORB initialization options
     */
    private void loadSettingsFromArgs(Properties props, String[] args, String[] names) {
        if (args == null)
            return;

        Properties p = new Properties();

        for (int i = 0; i < args.length; i++) {
            if (args[i] == null || !args[i].startsWith("-ORB")) {
                // not interesting
                continue;
            }

            // singleParam returns false for every argument, so this branch is never taken. Every
            // -ORB option consumes the following argument as its value.
            if (singleParam(args[i])) {
                p.put("org.omg.CORBA." + args[i].substring(1), args[i]);
                p.put("com.ibm.CORBA." + args[i].substring(4), args[i]);
            } else {
                // A trailing -ORB option with no value after it, or with a null value, is dropped.
                // The index is still advanced, so a value is never read as an option name.
                if (++i < args.length && args[i] != null) {
                    // Each option is stored under two names. For example, "-ORBInitialPort 2809"
                    // becomes org.omg.CORBA.ORBInitialPort=2809 and
                    // com.ibm.CORBA.InitialPort=2809. Only the names listed in "names" survive the
                    // loadSettings call below.
                    p.put("org.omg.CORBA." + args[i - 1].substring(1), args[i]);
                    p.put("com.ibm.CORBA." + args[i - 1].substring(4), args[i]);
                }
            }
        }

        loadSettings(props, p, names);
    } // end of loadSettingsFromArgs()

    /**
     * Extract the ORB parameters from the Applet. The 'names' are copied to
     * the Properties. No parsing is performed.
     *
     * @param props   Properties
     * @param applet  Applet
     * @param names   String[]
     * @param urlKeys String[] names of parameters that are URLs---(used in conjunction w/use of initial ref. service)
     */
    private void loadSettingsFromApplet(Properties props, Applet applet,
                                        String[] names, String[] urlKeys) {
        if (applet == null)
            return;

        Properties p = new Properties();
        String value;

        for (int i = 0; i < names.length; i++) {
            if ((value = applet.getParameter(names[i])) != null)
                p.put(names[i], value);
        }

        loadSettings(props, p, names);

        // convert relative URL's into actual strings (and MalformedURL's: leave as is)
        for (int i = 0; i < urlKeys.length; i++) {
            // URL-valued parameters are resolved against the applet's document base. A value that
            // cannot form a URL is kept as written.
            String relativeURL = props.getProperty(urlKeys[i]);
            if (relativeURL != null) {
                try {
                    URL u = new URL(applet.getDocumentBase(), relativeURL);
                    props.put(urlKeys[i], u.toExternalForm());
                } catch (MalformedURLException e) {
                }
            }
        }
    } // end of loadSettingsFromApplets()

    /**
     * Get a system property securely
     *
     * @param name String
     */
    private static String getSystemProperty(final String name) {
        return (String) (AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(name);
            }
        }));
    }

    /**
     * Get the system properties securely
     */
    private static Properties getSysProps() {
        return (Properties) (AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperties();
            }
        }));
    }

    /**
     * This method reads all the property settings from various sources and
     * calls setters to set the specified values for the property keys found.
     * <p/>
     * Inputs:
     * PropertyManager pm             - PropertyManager who is handling the properties
     * String[]        keys           - List of property keys that belong to this manager
     * String[]        urlKeys        - List of property keys whose values are of type URL.
     * <p/>
     * Outputs:
     * Properties      allProps       - All of ORBs properties
     * <p/>
     * Side Effects:
     * propManagers object is updated to indicate which property manager is handling/overridding
     * which keys.
     */
    protected Properties readProperties(PropertyManager pm, String[] keys, String[] urlKeys) {
        Trc.begin1(pm == null ? null : pm.getClass().getName(), CLASS, "readProperties:1538");
        SourcedProperties allProps = new SourcedProperties();
        // An empty key list returns empty properties before pm is checked and before any key is
        // claimed.
        if (keys == null || keys.length == 0)
            return allProps;
        if (pm == null)
            throw new BAD_PARAM("PropertyManager is null",
                    1229124129,
                    CompletionStatus.COMPLETED_NO);

        int len = keys.length;
        for (int i = 0; i < len; i++) {
            // The most recent manager to claim a key wins. The previous owner is told through
            // override, and get/setProperty are then routed to the new manager.
            if (propManagers.containsKey(keys[i])) {
                ((PropertyManager) propManagers.get(keys[i])).override(keys[i], pm);
            }
            propManagers.put(keys[i], pm);
        }

        //
        // Read orb.properties files first
        //
        String orbPropsLoc1 = System.getProperty("java.home")
                + File.separator + "lib"
                + File.separator + "orb.properties";

        String orbPropsLoc2 = System.getProperty("user.home")
                + File.separator + "orb.properties";

        //
        // If application is not running in an applet, read the property values
        // in the following order; later ones overriding the earlier ones:
        //    1) orb.properties in <java.home>/lib
        //    2) orb.properties in <user.home>
        //    3) System properties
        //    4) Properties passed to ORB#init
        //    5) Arguments passed to main()
        //
        if (!isRunningInApplet) {
            // Each later loadSettings call overwrites keys set by earlier ones. Command line
            // arguments therefore win over ORB.init properties, which win over system properties
            // and both orb.properties files. A null initProps or arguments adds nothing.
            allProps.setDefaultSource("File: " + orbPropsLoc1);
            loadSettings(allProps, loadPropsFromFile(orbPropsLoc1), keys);
            allProps.setDefaultSource("File: " + orbPropsLoc2);
            loadSettings(allProps, loadPropsFromFile(orbPropsLoc2), keys);
            allProps.setDefaultSource("System properties");
            loadSettings(allProps, getSysProps(), keys);
            allProps.setDefaultSource("ORB.init");
            loadSettings(allProps, initProps, keys);
            allProps.setDefaultSource("Command line args");
            loadSettingsFromArgs(allProps, arguments, keys);
        } else { // if running in an applet, system properties and arguments are not read

            // 1) orb.properties in <java.home>/lib
            allProps.setDefaultSource(orbPropsLoc1);
            loadSettings(allProps, loadPropsFromFile(orbPropsLoc1), keys);

            // 2) orb.properties in <user.home>
            allProps.setDefaultSource(orbPropsLoc2);
            loadSettings(allProps, loadPropsFromFile(orbPropsLoc2), keys);

            // 3) Props passed to ORB#init
            allProps.setDefaultSource("ORB.init");
            loadSettings(allProps, initProps, keys);

            // 4) Params passed to applet
            allProps.setDefaultSource("Applet parameter");
            loadSettingsFromApplet(allProps, initApplet, keys, urlKeys);
        }
        // Cleared so later additions are not credited to the last source.
        allProps.setDefaultSource(null);

        // Trace each property value if tracing enabled
        if (Trc.enabled() && orbPropMgr != null)
            orbPropMgr.traceProperties(allProps);

        // Here we check for WAS-specific properties that this ORB supports.
        checkForSupportedWASProperties(allProps);
        // IMPORTANT: All properties should be retrieved from the object allProps
        return allProps;
    }

    /**
     * Read properties from a file, handle the case where the file doesn't exist.
     *
     * @param fileName file to read properties from
     * @return filled-in properties object, or empty one
     */
    private Properties loadPropsFromFile(final String fileName) {
        // Runs privileged so callers without file permission can still read the orb.properties
        // files.
        return (Properties) (AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {

                Trc.info("Looking for file: '", fileName, "'",
                        CLASS, "loadPropsFromFile:1614");

                Properties p = new Properties();
                try {
                    File propFile = new File(fileName);

                    // A missing file is not an error; the empty Properties is returned. A read
                    // failure is logged and also yields whatever was loaded before the exception.
                    if (propFile.exists() == true) {
                        FileInputStream fileIS = new FileInputStream(propFile);
                        try {
                            p.load(fileIS);
                        } finally {
                            fileIS.close();
                        }
                        Trc.info("File '", fileName, "' read successfully",
                                CLASS, "loadPropsFromFile:1631");
                    } else {
                        Trc.info("File '", fileName, "' not found",
                                CLASS, "loadPropsFromFile:1619");
                    }
                } catch (IOException ex) {
                    Trc.warn("File '", fileName, "' could not be read",
                            CLASS, "loadPropsFromFile:1633");
                    Trc.ffdc(ex, CLASS, "loadPropsFromFile:1634");
                }
                return p;
            }
        }));
    }

    /**
     * Copy props from one properties object to another. Only those
     * property keys which are listed in the 'names' array are copied.
     * No parsing or consistency checking is done at this point.
     *
     * @param to    Properties destination props
     * @param from  Properties source props
     * @param names String[] keys to copy over
     */
    private void loadSettings(Properties to, Properties from, String[] names) {
        loadSettings(to, from, names, null);
    }

    private void loadSettings(Properties to, Properties from, String[] names, String pattern) {
        // A null source adds nothing.
        if (from == null)
            return;

        for (int i = 0; i < names.length; i++) {
            // With a pattern, only names matching that regular expression are copied.
            if (pattern == null || names[i].matches(pattern)) {
                String value = from.getProperty(names[i]);
                if (value != null)
                    to.put(names[i], value);
            }
        }
    }

    /**
     * Scan the orb.properties files, system properties and ORB.init
     * properties for ORBInitializerClass.xxx and ORBPluginClass.xxx keys
     * and collect the class names. A value of "false" removes a class
     * named earlier.
     *
     * @param initializers List         of initializer class names
     * @param plugins      List         of plugin class names
     * @param sysProps     Properties   System properties
     * @param orbParmProps Properties   User settings from the SP of the ORB api
     */
    private void extractPlugins(List initializers, List plugins,
                                Properties sysProps,
                                Properties orbParmProps) {
        // Plugin and initializer names are only taken from these four sources. Command line
        // arguments and applet parameters cannot add or remove them.
        final String propsLoc1 = getSystemProperty("java.home")
                + File.separator + "lib"
                + File.separator + "orb.properties";

        final String propsLoc2 = getSystemProperty("user.home")
                + File.separator + "orb.properties";

        // 1) orb.properties
        extractPlugins(initializers, plugins, loadPropsFromFile(propsLoc1));
        // 2) orb.properties
        extractPlugins(initializers, plugins, loadPropsFromFile(propsLoc2));

        // 3) -D parms on the command line
        extractPlugins(initializers, plugins, sysProps);

        // 4) Properties passed with ORB.init
        extractPlugins(initializers, plugins, orbParmProps);
    } // extractPlugins

    /**
     * Extract the names of ORB plugin classes from the properties argument
     * and add to the given list
     *
     * @param initializers List         of initializer class names
     * @param plugins      List         of plugin class names
     * @param props        Properties   to search
     */
    private void extractPlugins(List initializers, List plugins,
                                Properties props) {
        if (props == null)
            return;

        Enumeration enum1 = props.propertyNames();
        while (enum1.hasMoreElements()) {
            String key = (String) enum1.nextElement();
            // allow the prop value to be [fF]alse and so it can disable one
            // previously specified
            // If the same class is being enabled more than once then a warning
            // is displayed.

            if (key.startsWith(INIT_CLASS)) {
                final String clsName = key.substring(INIT_CLASS.length());
                // Does it require enabling/disabling?
                String clsState = (String) props.get(key);
                boolean enabled = true;
                // A value of "false", in any case, removes a class added by an earlier source; any
                // other value, or none, enables it. The lists keep the order in which classes were
                // first enabled.
                if (clsState != null && clsState.equalsIgnoreCase("false"))
                    enabled = false;

                // A key with nothing after the prefix is ignored.
                if (clsName.length() > 0) {
                    if (!enabled) {
                        Trc.info("Disable interceptor: ", clsName,
                                CLASS, "extractPlugins:1731");
                        try {
                            // Removing a name that is not in the list leaves the list unchanged.
                            initializers.remove(clsName);
                        } catch (IllegalArgumentException iargex) {
                            Trc.info("interceptor: ", clsName,
                                    " not on list",
                                    CLASS, "extractPlugins:1737");
                        }
                        continue;
                    }

                    // A duplicate enable keeps the first position and only warns.
                    if (!initializers.contains(clsName)) {
                        Trc.info("Add interceptor: ", clsName,
                                CLASS, "extractPlugins:1743");
                        initializers.add(clsName);
                    } else {
                        Trc.warn("Already specified - skipping interceptor: ",
                                clsName,
                                CLASS,
                                "extractPlugins:1740");
                    }
                }
            } else if (key.startsWith(PLUG_CLASS)) {
                final String clsName = key.substring(PLUG_CLASS.length());
                // Does it require enabling/disabling?
                String clsState = (String) props.get(key);
                boolean enabled = true;
                if (clsState != null && clsState.equalsIgnoreCase("false"))
                    enabled = false;

                if (clsName.length() > 0) {
                    if (!enabled) {
                        try {
                            Trc.info("Disable Plugin: ", clsName,
                                    CLASS, "extractPlugins:1760");
                            plugins.remove(clsName);
                        } catch (IllegalArgumentException iargex) {
                            Trc.info("Plugin ", clsName, " not on list",
                                    CLASS, "extractPlugins:1765");
                        }
                        continue;
                    }

                    if (!plugins.contains(clsName)) {
                        Trc.info("Add Plugin: ", clsName,
                                CLASS, "extractPlugins:1771");
                        plugins.add(clsName);
                    } else {
                        Trc.warn("Already specified - skipping plugin: ",
                                clsName,
                                CLASS, "extractPlugins:1768");
                    }
                }
            }
        }
    } // end of extractPlugins

    /**
     * Check for a deprecated property setting. If the deprecated property is set
     * and the new one isn't, reset the new to the deprecated (translated) value.
     * If both are set and have different values, warn
     *
     * @param props              SourcedProperties object containing properties
     * @param newPropName        The name of the non-deprecated property
     * @param deprecatedPropName The name of the deprecated property
     */

    private void checkForDeprecatedProperty(SourcedProperties props,
                                            String newPropName,
                                            String deprecatedPropName) {
        checkForDeprecatedProperty(props, newPropName, deprecatedPropName, null);
    }

    /**
     * Convenience method only needed for mapping old true/false boolean
     * values to new once/always string values.
     */
    private void checkForDeprecatedProperty(SourcedProperties props, String newPropName,
                                            String deprecatedPropName, HashMap valueMap) {
        final String m = "checkForDeprecatedProperty";

        String newValue = props.getProperty(newPropName);
        String oldValue = props.getProperty(deprecatedPropName);
        String mappedValue = null;

        if (valueMap != null)
            mappedValue = (String) valueMap.get(oldValue);

        // An empty new value counts as unset, so the deprecated value is copied. For example,
        // sendCodeSetContext=true with SendConnectionContexts unset sets SendConnectionContexts to
        // "always". A deprecated value missing from the map, such as "maybe", is only warned about
        // and nothing is set.
        if (newValue == null || newValue.equals("")) {
            if (oldValue != null) {
                String value;
                if (valueMap != null) value = mappedValue;
                else                  value = oldValue;

                if (value == null) {
                    Trc.warn("Invalid value (", oldValue, ") given for deprecated property ",
                            deprecatedPropName, ". The property will not be set.", CLASS, m + ":1824");
                } else {
                    BuiltinPropertyManager.setSourcedProperty(
                            props, newPropName, value,
                            BuiltinPropertyManager.getLatestSource(props) +
                                    " (" + deprecatedPropName + ": Deprecated)");
                }
            }
        } else {
            if (oldValue != null) {
                // The clash test ignores case and compares against the translated value.
                // SendConnectionContexts=ALWAYS with sendCodeSetContext=true is therefore not
                // reported.
                if (!newValue.equalsIgnoreCase(mappedValue == null ? oldValue : mappedValue)) {
                    orbPropMgr.tracePropertyError(deprecatedPropName, oldValue, newValue,
                            props.getSource(deprecatedPropName), m + ":1840",
                            "Deprecated property '" + deprecatedPropName + "' clashes with " +
                                    "property '" + newPropName + "' - property ignored.");
                }
            }
        }
    }

    /**
     * Copy deprecated property values to their replacements unless the
     * replacement is already set; report a clash if both are set differently.
     */
    private void checkForDeprecatedProperties(SourcedProperties props) {
        checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapHost", "org.omg.CORBA.ORBInitialHost");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapPort", "org.omg.CORBA.ORBInitialPort");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices");

        // com.sun.CORBA.ORBServerPort maps to com.ibm.CORBA.ListenerPort,
        // com.sun.CORBA.ORBServerHost maps to com.ibm.CORBA.LocalHost
        checkForDeprecatedProperty(props, "com.ibm.CORBA.ListenerPort", "com.sun.CORBA.ORBServerPort");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.LocalHost", "com.sun.CORBA.ORBServerHost");

        // "true"  == "always"
        // "false" == "once"
        checkForDeprecatedProperty(props, "com.ibm.CORBA.SendConnectionContexts",
                "com.ibm.CORBA.sendCodeSetContext",
                sendConnectionContextsMap);

        checkForDeprecatedProperty(props, "org.omg.CORBA.ORBServerId", "com.ibm.CORBA.ServerId");
    }

    /**
     * Only produces an FFDC record; the property is still parsed later.
     */
    private void checkForUnimplementedProperty(Properties props, String property) {
        if (props != null && props.containsKey(property)) {
            Trc.ffdc("PLEASE NOTE that '" + property +
                    "' is currently not implemented and has no effect on ORB behaviour.",
                    CLASS, "checkForUnimplementedProperty:1896");
        }
    }

    private void checkForUnimplementedProperties(Properties props) {
        checkForUnimplementedProperty(props, "org.omg.CORBA.ORBNoProprietaryActivation");
    }

    private void checkForSupportedWASProperties(SourcedProperties props) {
        // Here we will parse properties whose names likely to have been
        // introduced as a result of configurations done through WAS.
        if (props.containsKey("com.ibm.CORBA.iiop.noLocalCopies")) {
            // Only touched when the key is present, so no default is traced for it.
            noLocalCopies =
                    parseBooleanProperty(noLocalCopies,
                            "com.ibm.CORBA.iiop.noLocalCopies",
                            props,
                            "checkForSupportedWASProperties:1925");
        }
    }

    /**
     * Deduce the default 'bootstrap host' for this Applet or Application.
     *
     * @return String
     */
    private String defaultBootstrapHost() {
        // Applets bootstrap to the host they were loaded from. Applications use this machine's
        // address.
        return isRunningInApplet ? appletHost : defaultLocalHost();
    }

    /**
     * Deduce the default bootstrap port for this Applet or Application.
     *
     * @return int
     */
    private int defaultBootstrapPort() {
        return defaultInitialServicesPort;
    }

    /**
     * Deduce the default host for this process
     *
     * @return String
     */
    private String defaultLocalHost() {
        String host = null;
        try {
            host = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "defaultLocalHost:1957");
            throw new INTERNAL("defaultLocalHost:" + ex.toString(),
                    1229124995,
                    CompletionStatus.COMPLETED_NO);
        }
        return host;
    }

    /**
     * Parse the ORB settings and store them in this ORB.
     *
     * @param pp Properties object containing user settings
     */
    private void parseProperties(Properties pp) {
        SourcedProperties allProps = toSourcedProperties(pp);

        // Only use a configured RAS manager when debug output
        // doesn't go to stdout or stderr.
        String rasManagerClass = null;
        // A RAS manager class is only honoured when debug output is not sent to stdout or stderr.
        // With either value, the default manager is used.
        String debugOutputValue = allProps.getProperty("com.ibm.CORBA.Debug.Output");
        if (!"stderr".equals(debugOutputValue) && !"stdout".equals(debugOutputValue)) {
            rasManagerClass = allProps.getProperty("com.ibm.CORBA.RasManager");
        }

        // RAS must be set up before parseDebugProperties. That method turns logging on or off on
        // the loggers that initializeORBRas installs.
        initializeORBRas(rasManagerClass, isRunningInApplet);

        // Version logging and the buffered trace replay come after this call, so they use the
        // trace setting just chosen.
        String debugValue = parseDebugProperties(allProps);

        Version.logVersions();
        Version.checkVersions();

        // Output any trace buffered before the logger was set up.
        traceBufferedTrace();

        if (Trc.enabled()) {
            Trc.info("ORB.init call sequence: ", Trc.stack("org.omg.CORBA.ORB.init"),
                    CLASS, "parseProperties:2025");

            // That check only runs when tracing is enabled, because its only effect is a trace
            // record.
            checkForUnimplementedProperties(allProps);
        }

        final BuiltinPropertyManager.IntParser intParser = orbPropMgr.intParser;

        // Trace the debug properties directly.
        traceDebugProperties(allProps, debugValue, "parseProperties:2037");

        // If a deprecated property has been set, this method will reset it to the
        // non-deprecated value IF the non-deprecated property hasn't been set.
        // If both properties have been set, to different values, a warning will be output
        // and the deprecated property setting will be ignored.
        checkForDeprecatedProperties(allProps);

        // false by default
        serverKeepAlive = parseBooleanProperty(serverKeepAlive, "com.ibm.CORBA.EnableServerKeepAlive", allProps, "parseProperties:2046");
        // false by default
        codebaseURLEnabled = parseBooleanProperty(codebaseURLEnabled, "com.ibm.CORBA.CodebaseURLEnabled", allProps, "parseProperties:2049");
        // true by default
        isSINOClient = parseBooleanProperty(isSINOClient, "com.ibm.CORBA.SINOClient", allProps, "parseProperties:2054");

        // maxGIOPMinor
        maxGIOPMinor = (byte) intParser.boundedValueOf(allProps, "com.ibm.CORBA.MaxGIOPMinor", 1, maxGIOPMinor, maxGIOPMinor, "parseProperties:2060", false);

        // Get the ORB Initialization Host (default: applet host or local host)
        ORBInitialHost = parseStringProperty(allProps, "com.ibm.CORBA.BootstrapHost", defaultBootstrapHost(), "parseProperties:2066");

        // Get the ORB Initialization Port (default: defaultInitialServicesPort)
        ORBInitialPort = intParser.valueOf(allProps, "com.ibm.CORBA.BootstrapPort", defaultBootstrapPort(), "parseProperties:2070");

        // Server - get local host
        parseLocalHost(allProps);

        // Server - get all listener ports
        parseListenerPort(allProps);

        // Must follow the SINOClient parse, because parseInitialReferencesURL rejects the URL when
        // isSINOClient() is true.
        parseInitialReferencesURL(allProps);

        // Get ORBCharEncoding
        parseORBCharEncoding(allProps);
        if (Trc.enabled())
            traceCharEncoding();

        // Get ORBWCharDefault
        parseORBWCharDefault(allProps);

        // Get enableClientCallbacks
        this.clientCallback =
                parseBooleanProperty(clientCallback, "com.ibm.CORBA.enableClientCallbacks", allProps, "parseProperties:2084");

        // com.ibm.CORBA.enableLocateRequest
        this.useLocateRequest =
                parseBooleanProperty(useLocateRequest, "com.ibm.CORBA.enableLocateRequest", allProps, "parseProperties:2088");

        // com.ibm.CORBA.NoLocalInterceptors
        noLocalInterceptors =
                parseBooleanProperty(noLocalInterceptors, "com.ibm.CORBA.NoLocalInterceptors", allProps, "parseProperties:2092");

        // com.ibm.CORBA.BufferSize (24 bytes to int max)
        bufferSize = intParser.boundedValueOf(allProps, "com.ibm.CORBA.BufferSize", 24, Integer.MAX_VALUE, bufferSize, "bytes", "parseProperties:2096", false);

        // com.ibm.CORBA.FragmentSize (64 bytes to int max, 0 disables fragmentation)
        String s = allProps.getProperty("com.ibm.CORBA.FragmentSize");
        // The string "0" is checked before the bounded parse, because the lower bound of 64 would
        // otherwise reject it. Any other value must lie between 64 and Integer.MAX_VALUE and be a
        // multiple of 8, for example 1024.
        if ("0".equals(s)) {
            fragmentSize = 0;
        } else {
            // The value of fragment size must be a multiple of 8.
            fragmentSize =
                    intParser.boundedMultipleValueOf(allProps, "com.ibm.CORBA.FragmentSize",
                            64, Integer.MAX_VALUE,
                            fragmentSize,
                            8,
                            "bytes", "parseProperties:2105", false);
        }

        // Get the value of com.ibm.CORBA.MaxBufferPoolSize
        outputBufferListSize =
                intParser.valueOf(allProps, "com.ibm.CORBA.MaxBufferPoolSize", outputBufferListSize, "parseProperties:2111");

        // Large data buffers may not be smaller than the CDRWriter default and must also be
        // multiples of 8.
        largeDataBufferSize = intParser.boundedMultipleValueOf(allProps, "com.ibm.CORBA.LargeDataBufferSize",
                CDRWriter.getDefaultBufferSize(), Integer.MAX_VALUE,
                largeDataBufferSize,
                8,
                "bytes", "parseProperties:2118", false);

        outputLargeDataBufferListSize =
                intParser.boundedValueOf(allProps, "com.ibm.CORBA.MaxLargeDataBufferPoolSize", 1, Integer.MAX_VALUE,
                        outputLargeDataBufferListSize, "parseProperties:2123", true);

        // Get the value for com.ibm.CORBA.requestRetriesCount
        requestRetriesCount =
                intParser.boundedValueOf(allProps, "com.ibm.CORBA.requestRetriesCount", 1, MAX_RETRY_COUNT,
                        requestRetriesCount, "parseProperties:2128", false);

        // Get the value for com.ibm.CORBA.requestRetriesDelay
        requestRetriesDelay =
                intParser.boundedValueOf(allProps, "com.ibm.CORBA.requestRetriesDelay", 0, MAX_RETRY_DELAY,
                        requestRetriesDelay, "ms", "parseProperties:2133", false);

        // Get the value for com.ibm.CORBA.RequestTimeout
        requestTimeout =
                intParser.boundedValueOf(allProps, "com.ibm.CORBA.RequestTimeout", 0, MAX_REQUEST_TIMEOUT,
                        requestTimeout, "s", "parseProperties:2138", false);

        // Get the value for com.ibm.CORBA.LocateRequestTimeout
        locateRequestTimeout =
                intParser.boundedValueOf(allProps, "com.ibm.CORBA.LocateRequestTimeout", 0, MAX_LOCATE_REQUEST_TIMEOUT,
                        locateRequestTimeout,
                        "s", "parseProperties:2144", false);

        // Get the value for com.ibm.CORBA.FragmentTimeout
        fragmentTimeout =
                intParser.boundedValueOf(allProps, "com.ibm.CORBA.FragmentTimeout", 0, MAX_FRAGMENT_TIMEOUT,
                        fragmentTimeout, "s", "parseProperties:2150", false);

        // Get the value for com.ibm.CORBA.ConnectTimeout
        connectTimeout =
                intParser.boundedValueOf(allProps, "com.ibm.CORBA.ConnectTimeout", 0, MAX_CONNECT_TIMEOUT,
                        connectTimeout, "s", "parseProperties:2155", false);

        // Server - get OSI Tagged defined server id
        if (!isRunningInApplet) {
            // Only non-applet ORBs read a server id. The range starts at -1, which is also the
            // default of serverId.
            serverId =
                    intParser.boundedValueOf(allProps, "org.omg.CORBA.ORBServerId", -1, Integer.MAX_VALUE,
                            serverId, "parseProperties:2162", true);
        }

        // Get multiplicity settings for client connections.

        // 1) ConnectionMultiplicity
        connectionMultiplicity =
                intParser.valueOf(allProps, "com.ibm.CORBA.ConnectionMultiplicity", connectionMultiplicity, "parseProperties:2167");

        // 2) MaxOpenConnections
        highWaterMark =
                intParser.boundedValueOf(allProps, "com.ibm.CORBA.MaxOpenConnections", MIN_HIGH_WATER_MARK, Integer.MAX_VALUE,
                        highWaterMark, "parseProperties:2172", false);

        // 3) MinOpenConnections, at most MaxOpenConnections
        lowWaterMark =
                intParser.boundedValueOf(allProps, "com.ibm.CORBA.MinOpenConnections", 0, highWaterMark,
                        lowWaterMark, "parseProperties:2178", false);

        // Must run after the other integer settings have been read, because it re-reads
        // ServerSocketQueueDepth with a tighter bound.
        parseServerSocketQueueDepth(allProps, intParser);

        // Get the GIOP version 1.2 addressing disposition.
        this.addressingDisposition =
                (short) intParser.boundedValueOf(allProps, "com.ibm.CORBA.GIOPAddressingDisposition",
                        0,
                        2,
                        addressingDisposition,
                        "parseProperties:2185",
                        true);

        cbSupported =
                parseBooleanProperty(cbSupported, "com.ibm.CORBA.SendingContextRunTimeSupported", allProps, "parseProperties:2190");

        // Get the dynamic stub settings.
        proxyStubs = parseStringPropertyIndex(allProps, "com.ibm.CORBA.DynamicStubs", new String[]{"false", "true", "always"}, 0, false, "parseProperties:2195");

        // Thread pool sizes are parsed together so the maximum/minimum consistency checks in
        // parseThreadPoolSettings see both values. The inactivity timeout allows -1.
        parseThreadPoolSettings(allProps, intParser);

        tpTimeOut =
                intParser.boundedValueOf(allProps, "com.ibm.CORBA.ThreadPool.InactivityTimeout",
                        -1, Integer.MAX_VALUE,
                        tpTimeOut, "ms", "parseProperties:2205", false);

        // "once" maps to index 0 and "always" to index 1. Any other value, or no value, keeps the
        // default index 0, which means false. The deprecated sendCodeSetContext has already been
        // copied into this property above.
        alwaysSendConnectionContexts =
                1 == parseStringPropertyIndex(allProps, "com.ibm.CORBA.SendConnectionContexts", new String[]{"once", "always"}, 0, false, "parseProperties:2210");

        // Always use OMG recommended GIOP 1.2 addressing disposition (4796)
        // rather than assuming TargetAddress.
        alwaysUseOMG4796 =
                parseBooleanProperty(alwaysUseOMG4796, "com.ibm.CORBA.AlwaysUseOMG4796", allProps, "parseProperties:2214");

        useOMG5689 = parseBooleanProperty(useOMG5689, "com.ibm.CORBA.UseOMG5689", allProps, "parseProperties:2218");

        // Determine the Transport Mode (Channel Framework or Pluggable)
        // based on property settings
        parseTransportMode(allProps);

        // Determine Allow User Interrupt value
        allowUserInterrupt
                = parseBooleanProperty(allowUserInterrupt, "com.ibm.CORBA.AllowUserInterrupt", allProps, "parseProperties:2224");

        // This setting can only turn GIOP 1.0 wchar sending and receiving on. Leaving it false
        // keeps both flags at their defaults.
        boolean disableOMG3681 = parseBooleanProperty(false, "com.ibm.CORBA.DisableOMG3681", allProps, "parseProperties:2227");
        if (disableOMG3681) {
            enableWCharSend = true;
            enableWCharReceive = true;
        }

        // null when the property is absent.
        orbId = parseStringProperty(allProps, "org.omg.CORBA.ORBId", null, "parseProperties:2233");

        // Get CORBA defined server listening set
        parseListenEndpoints(allProps);

        // Read although the property is reported as unimplemented by
        // checkForUnimplementedProperties.
        noProprietaryActivation = parseBooleanProperty(noProprietaryActivation, "org.omg.CORBA.ORBNoProprietaryActivation", allProps, "parseProperties:2239");

        useHarmonyClassLibrary = parseBooleanProperty(useHarmonyClassLibrary,
                "com.ibm.CORBA.UseHarmonyClassLibrary", allProps, "parseProperties:2243");

        // CommTrace may be changed at runtime
        allProps.setDynamicProperty("com.ibm.CORBA.CommTrace");

        interop.readProperties();

        traceUnparsedProperties(allProps);
    }

    /**
     * Convert a (possibly ordinary) Properties object into SourcedProperties.
     */
    private SourcedProperties toSourcedProperties(Properties p) {
        // A plain Properties object is wrapped with the source "[unknown]".
        return (p instanceof SourcedProperties ? (SourcedProperties) p :
                new SourcedProperties(p, "[unknown]"));
    }

    private void traceUnparsedProperties(SourcedProperties props) {
        for (String s : (Set<String>) props.getUnusedProperties()) {
            Trc.info("The following property was not parsed during ORB init: ",
                    s, CLASS, "traceUnusedProperties:2285");
        }
    }

    private final String debugPropName = "com.ibm.CORBA.Debug";
    private final String outputPropName = "com.ibm.CORBA.Debug.Output";
    private final String hpvPropName = "com.ibm.CORBA.HidePropertyValues";

    private String parseDebugProperties(SourcedProperties allProps) {
        String debugValue = null;
        // A trace that is already on stays on for every later ORB, whatever their Debug property
        // says.
        if (Trc.enabled()) {
            debug = true;
            debugValue = "true (already enabled by an earlier ORB)";
        } else {
            // "trace" enables trace only, "message" messages only,
            // a true boolean value enables both.
            debugValue = Boolean.toString(debug);
            // The default index -1 falls through to the boolean parse. The error trace is
            // suppressed (ev is true) because "true" or "false" is a valid boolean value here.
            switch (parseStringPropertyIndex(allProps, debugPropName, new String[]{"trace", "message"}, -1, true, "parseDebugProperties:2331")) {
                case 0:
                    debugValue = "trace";
                    debug = true;
                    Trc.logger().setLogging(true);
                    Trc.msgLogger().setLogging(false);
                    break;
                case 1:
                    debugValue = "message";
                    debug = true;
                    Trc.logger().setLogging(false);
                    Trc.msgLogger().setLogging(true);
                    break;
                default:
                    debug = parseBooleanProperty(debug, debugPropName, allProps, "parseDebugProperties:2348");
                    if (debug) {
                        debugValue = "true";
                        Trc.logger().setLogging(true);
                        Trc.msgLogger().setLogging(true);
                    }
                    break;
            }

            // Send settings on to the logger.

            String s = allProps.getProperty(outputPropName);
            // Applied whether or not debug was enabled, so a later enable writes to the configured
            // destination.
            if (null != s) {
                Trc.logger().setLoggingOutput(s);
                Trc.msgLogger().setLoggingOutput(s);
            }

            // Set any hidden properties
            String hpv = allProps.getProperty(hpvPropName);
            // A comma separated list, with each name added individually.
            if (null != hpv) {
                // each property one at a time please:
                StringTokenizer st = new StringTokenizer(hpv, ",");
                while (st.hasMoreElements()) {
                    orbPropMgr.addHiddenProperty((String) st.nextElement());
                }
            }
        }
        return debugValue;
    }

    /**
     * Trace the debug properties, bypassing the property manager.
     */
    private void traceDebugProperties(SourcedProperties sp, String debugValue, String caller) {
        // Debug
        String valueOverride = sp.getProperty(debugPropName);
        String source = sp.getSource(debugPropName);
        if (null != valueOverride)
            orbPropMgr.traceProperty(debugPropName, debugValue, source, caller);
        else
            orbPropMgr.traceProperty(debugPropName, debugValue, caller);

        // Debug Output
        valueOverride = sp.getProperty(outputPropName);
        source = sp.getSource(outputPropName);
        if (null != valueOverride)
            orbPropMgr.traceProperty(outputPropName, valueOverride, source, caller);

        // Hide Property Values
        valueOverride = sp.getProperty(hpvPropName);
        source = sp.getSource(hpvPropName);
        if (null != valueOverride)
            orbPropMgr.traceProperty(hpvPropName, valueOverride, source, caller);
    }


    /**
     * Get any previous buffered tracing and trace it when tracing is enabled.
     */
    private synchronized static void traceBufferedTrace() {
        // The method is static and synchronized, so concurrent ORB initializations cannot replay
        // or clear the shared buffer twice.
        Trc.begin(CLASS, "traceBufferedTrace:2418");

        // Dump previously buffered trace
        if (traceBuffer != null) {
            // Buffered records are replayed only when trace is enabled. They are discarded either
            // way, so they are emitted at most once.
            if (Trc.enabled()) {
                traceBuffer.traceTo(Trc.logger());
            }
            // Release the buffered trace
            traceBuffer.clear();
            traceBuffer = null;
        }

        Trc.complete(CLASS, "traceBufferedTrace:2427");
    }

    private void parseServerSocketQueueDepth(SourcedProperties allProps,
                                             BuiltinPropertyManager.IntParser intParser) {
        // queueDepth
        queueDepth =
                intParser.valueOf(allProps, "com.ibm.CORBA.ServerSocketQueueDepth", queueDepth, "parseServerSocketQueueDepth:2444");

        // Non-zero values below MIN_SOCKET_QUEUE_DEPTH are bounded
        if (queueDepth != 0 && queueDepth < MIN_SOCKET_QUEUE_DEPTH) {
            // 0 keeps the system default backlog. Any other value below MIN_SOCKET_QUEUE_DEPTH,
            // including negatives, is re-read with 50 as the lower bound.
            queueDepth =
                    intParser.boundedValueOf(allProps, "com.ibm.CORBA.ServerSocketQueueDepth", MIN_SOCKET_QUEUE_DEPTH, Integer.MAX_VALUE,
                            queueDepth,
                            "parseServerSocketQueueDepth:2450", false);
        }
    }

    /**
     * Return the setting for server keep alive.
     */
    public boolean getServerKeepAlive() {
        final String m = "getServerKeepAlive";
        if (Trc.enabled()) {
            Trc.info("ORB.getServerKeepAlive call stack: ",
                    Trc.stack("ORB.getServerKeepAlive"), CLASS, m + ":2461");
        }
        return serverKeepAlive;
    }

    private void parseThreadPoolSettings(SourcedProperties allProps,
                                         BuiltinPropertyManager.IntParser intParser) {
        // Server - get the value for IsGrowable
        tpIsGrowable = this.parseBooleanProperty(tpIsGrowable, "com.ibm.CORBA.ThreadPool.IsGrowable", allProps, "parseThreadPoolSettings:2481");

        // Server - get the value for tpMaxSize
        int defTPMaxSize = tpMaxSize;
        // defTPMaxSize holds the value before this parse, so it can be restored below.
        tpMaxSize = intParser.boundedValueOf(allProps, "com.ibm.CORBA.ThreadPool.MaximumSize",
                0, Integer.MAX_VALUE,
                tpMaxSize, "parseThreadPoolSettings:2487", true);

        // Server - get the value for tpMinSize
        tpMinSize = intParser.boundedValueOf(allProps, "com.ibm.CORBA.ThreadPool.MinimumSize",
                0, Integer.MAX_VALUE,
                tpMinSize, "parseThreadPoolSettings:2493", true);

        // A non-growable pool needs a maximum size above zero.
        if (tpMaxSize == 0 && tpIsGrowable == false) {
            // A non-growable pool with maximum 0 could hold no threads, so the previous maximum is
            // restored.
            tpMaxSize = defTPMaxSize;
            Trc.ffdc("com.ibm.CORBA.ThreadPool.MaximumSize cannot be zero when " +
                    "com.ibm.CORBA.ThreadPool.IsGrowable" +
                    "is false. Property set to default (" + defTPMaxSize + ").",
                    CLASS, "parseThreadPoolSettings:2499");
        }

        // The minimum is lowered to the maximum. For example, MinimumSize 10 with MaximumSize 5
        // yields a minimum of 5.
        if (tpMinSize > tpMaxSize) {
            int hold = tpMinSize;
            tpMinSize = tpMaxSize;
            Trc.ffdc("com.ibm.CORBA.ThreadPool.MinimumSize cannot be " +
                    hold + " as this is larger than " +
                    "com.ibm.CORBA.ThreadPool.MaximumSize" +
                    ". Property set to maximum (" + tpMaxSize + ").",
                    CLASS, "parseThreadPoolSettings:2507");
        }
    }

    private static final int UCS2_ID = 65792;
    private static final int UTF16_ID = 65801;

    private void parseORBWCharDefault(SourcedProperties allProps) {
        String val = allProps.getProperty("com.ibm.CORBA.ORBWCharDefault");
        String source = allProps.getSource("com.ibm.CORBA.ORBWCharDefault");
        if (val != null) {
            // Both the default and the wchar encoding change. Values other than UCS2 or UTF16, in
            // any case, are ignored without a trace and leave both fields unchanged.
            if (val.equalsIgnoreCase("UCS2")) {
                wcharDefault = UCS2_ID;
                // per OMG issue 3681, don't send GIOP 1.0 wchars.
                wcharEncoding = UCS2_ID;
                orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault",
                        val, "UCS2 (Unicode)", source,
                        "parseORBWCharDefault:2526",
                        "0x" + Integer.toHexString(wcharDefault));
            } else if (val.equalsIgnoreCase("UTF16")) {
                wcharDefault = UTF16_ID;
                // per OMG issue 3681, don't send GIOP 1.0 wchars.
                wcharEncoding = UTF16_ID;
                orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault",
                        val, "UTF16", source,
                        "parseORBWCharDefault:2531",
                        "0x" + Integer.toHexString(wcharDefault));
            }
        }
    }

    /**
     * Parse the com.ibm.CORBA.ORBCharEncoding property.
     */
    private void parseORBCharEncoding(SourcedProperties allProps) {
        String val = allProps.getProperty("com.ibm.CORBA.ORBCharEncoding");
        String source = allProps.getSource("com.ibm.CORBA.ORBCharEncoding");
        if (val != null) {
            // A result of 0 means the Java encoding was not recognized. 65792 and 65801 are the
            // values of UCS2_ID and UTF16_ID, wide code sets that are not accepted for char data.
            // All three fall back to the value traced as UTF8.
            charEncoding = CodeSetMapping.mapFromJavaEncoding(val);
            // Unknown and wide-character code sets are not allowed for char
            if (charEncoding != 0 &&
                    charEncoding != 65792 &&
                    charEncoding != 65801) {
                orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding",
                        val, source, "parseORBCharEncoding:2558");
            } else {
                // fall back to UTF8
                charEncoding = 83951617;

                // trace the error (show the default being set)
                orbPropMgr.tracePropertyError("com.ibm.CORBA.ORBCharEncoding",
                        val, "UTF8", source,
                        "parseORBCharEncoding:2554",
                        "Unrecognized ORBCharEncoding specified");
            }
        } else {
            String mappedEncoding = CodeSetMapping.mapToJavaEncoding(charEncoding);
            orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding",
                    mappedEncoding,
                    "parseORBCharEncoding:2563");
        }
    }

    private void parseInitialReferencesURL(SourcedProperties allProps) {
        String property = allProps.getProperty("com.ibm.CORBA.InitialReferencesURL");
        String source = allProps.getSource("com.ibm.CORBA.InitialReferencesURL");
        if (property != null) {
            // With SINOClient true (the default), the URL is reported as an error and never handed
            // to initialReferenceClient.
            if (isSINOClient()) {
                orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL",
                        property, "", source,
                        "parseInitialReferencesURL:2582",
                        "not compatible with com.ibm.CORBA.SINOClient=true");
            } else {
                try {
                    URL servicesURL = new URL(property);
                    this.initialReferenceClient.setServicesURL(servicesURL);
                    orbPropMgr.traceProperty("com.ibm.CORBA.InitialReferencesURL",
                            property, servicesURL.toString(), source,
                            "parseInitialReferencesURL:2590");
                } catch (IOException ex) {
                    orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL",
                            property, "n/a", source,
                            "parseInitialReferencesURL:2593",
                            "exception - see below");
                    Trc.ffdc(ex, CLASS, "parseInitialReferencesURL:2594");
                }
            }
        }
    }

    // Reads the TransportMode property. decideTransportMode() may still
    // change the mode depending on which transport plugins are present.
    private void parseTransportMode(SourcedProperties allProps) {
        String tmValue = allProps.getProperty("com.ibm.CORBA.TransportMode");
        String source = allProps.getSource("com.ibm.CORBA.TransportMode");
        if (tmValue != null) {
            // The value must match the mode name exactly, case included. Anything else only logs
            // an FFDC record and leaves the current mode for decideTransportMode.
            if (tmValue.equals(TransportPolicy.CFW.toString())) {
                transportPolicy.setMode(TransportPolicy.CFW);
                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode",
                        tmValue, source, "parseTransportMode:2615");
            } else if (tmValue.equals(TransportPolicy.PLUGGABLE.toString())) {
                transportPolicy.setMode(TransportPolicy.PLUGGABLE);
                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode",
                        tmValue, source, "parseTransportMode:2619");
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("Invalid value (").append(tmValue);
                sb.append(") given for com.ibm.CORBA.TransportMode - will ");
                sb.append("try to determine mode from plugin initialization.");
                Trc.ffdc(sb.toString(), CLASS, "parseTransportMode:2624");
            }
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(TransportPolicy.DEFAULT.toString()).append(" (subject to plugin initialization)");
            orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode",
                    sb.toString(), "parseTransportMode:2629");
        }
    }

    /**
     * Parse the localHost.
     */
    private void parseLocalHost(SourcedProperties allProps) {
        String localHost = allProps.getProperty("com.ibm.CORBA.LocalHost");
        String source = allProps.getSource("com.ibm.CORBA.LocalHost");
        if (localHost != null) {
            ORBServerHost = localHost;
            usingDefaultLocalHost = false;
            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost",
                    localHost, ORBServerHost, source,
                    "parseLocalHost:2648");
        } else {
            // Without LocalHost, the host address of InetAddress.getLocalHost() is used. If that
            // lookup fails, ORB initialization fails with INTERNAL.
            ORBServerHost = defaultLocalHost();
            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost",
                    ORBServerHost, "parseLocalHost:2653");
        }
    }


    /**
     * Parse the com.ibm.CORBA.ListenerPort
     */
    private void parseListenerPort(SourcedProperties allProps) {
        String orb_server_ports = "system assigned";
        String propValue = allProps.getProperty("com.ibm.CORBA.ListenerPort");
        String source = allProps.getSource("com.ibm.CORBA.ListenerPort");
        if (propValue != null) {
            try {
                // A non-numeric port is reported and leaves ORBServerPort at 0 (system assigned)
                // and usingDefaultListenerPort true. set_parameters then does not start the
                // transports early.
                ORBServerPort = Integer.parseInt(propValue);
                usingDefaultListenerPort = false;
                orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort",
                        propValue, Integer.toString(ORBServerPort), source,
                        "parseListenerPort:2674");
            } catch (NumberFormatException nfEx) {
                orbPropMgr.tracePropertyError("com.ibm.CORBA.ListenerPort",
                        propValue, orb_server_ports, source,
                        "parseListenerPort:2677",
                        "exception - see below");
                Trc.ffdc(nfEx, CLASS, "parseListenerPort:2678");
            }
        } else {
            orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort",
                    orb_server_ports,
                    "parseListenerPort:2681");
        }
    }

    /**
     * Parse the CORBA-defined org.omg.CORBA.ORBListenEndpoints property.
     */
    private void parseListenEndpoints(SourcedProperties allProps) {
        String listenEndpoints = allProps.getProperty("org.omg.CORBA.ORBListenEndpoints");
        String source = allProps.getSource("org.omg.CORBA.ORBListenEndpoints");
        if (listenEndpoints != null) {
            // Only enpts[0] is parsed; further endpoints only trigger the FFDC warning.
            String[] enpts = listenEndpoints.split(",");
            if (enpts.length > 1) {
                Trc.ffdc("org.omg.CORBA.ORBListenEndpoints currently only uses the first " +
                        "specified endpoint. All other endpoints will be discarded.",
                        CLASS, "parseListenEndpoints2702");
            }
            IIOPAddrImpl iop = null;
            try {
                iop = new IIOPAddrImpl(enpts[0]);

                String host = iop.getHost();
                // A non-empty endpoint host replaces the host from LocalHost, so this method must
                // run after parseLocalHost. The same holds for the port and parseListenerPort
                // below.
                if (host != null && !host.equals("")) {
                    ORBServerHost = host;
                    if (!usingDefaultLocalHost) {
                        Trc.ffdc("com.ibm.CORBA.LocalHost was specified as was the host part " +
                                "of org.omg.CORBA.ORBListenEndpoints. The latter, CORBA-defined " +
                                "property overrides the former, so localhost will be set to " +
                                ORBServerHost + "\".", CLASS, "parseListenEndpoints:2713");
                    } else {
                        usingDefaultLocalHost = false;
                    }
                }

                if (!iop.usingDefaultPort()) {
                    ORBServerPort = iop.getPort();
                    if (!usingDefaultListenerPort) {
                        Trc.ffdc("com.ibm.CORBA.ListenerPort was specified as was the port " +
                                "in org.omg.CORBA.ORBListenEndpoints. The latter, CORBA-defined " +
                                "property overrides the former, so the listener port will be set to " +
                                ORBServerPort + "\".", CLASS, "parseListenEndpoints:2723");
                    } else {
                        usingDefaultListenerPort = false;
                    }
                }
            } catch (org.omg.CORBA.BAD_PARAM bp) {
                // If the endpoint cannot be parsed, the host and port from LocalHost and
                // ListenerPort stay in effect.
                Trc.ffdc(bp, CLASS, "parseListenEndpoints:2730");
            }
            orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints",
                    listenEndpoints,
                    ORBServerHost + ":" + ORBServerPort, source,
                    "parseListenEndpoints:2733",
                    ("ORBServerHost=" + ORBServerHost + ", " +
                            "ORBServerPort=" + ORBServerPort));
        } else {
            orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints",
                    "Host = " + ORBServerHost + ", Port = system assigned",
                    "parseListenEndpoints:2739");
        }
    }

    private void traceCharEncoding() {
        Trc.warn("ORB Native Codeset (char) = ",
                CodeSetMapping.mapToJavaEncoding(charEncoding),
                " (", Trc.hex(charEncoding), ")", CLASS, "traceCharEncoding:2754");

        Trc.warn("ORB Native Codeset (wchar) = ",
                CodeSetMapping.mapToJavaEncoding(wcharEncoding),
                " (", Trc.hex(wcharEncoding), ")", CLASS, "traceCharEncoding:2757");
    }

    // Sets b to true if a property is set like:
    //  yes|true|on|enable(d)
    // to false if a property is set like:
    //  no|false|off|disable(d)
    // An empty value also counts as true.
    private final String trueValues = "(?i)(true||yes|on|enable|enabled)";
    private final String falseValues = "(?i)(false|no|off|disable|disabled)";

    private boolean parseBooleanProperty(boolean b, String name, SourcedProperties allProps, String m) {
        String val = allProps.getProperty(name);
        String source = allProps.getSource(name);
        if (val != null) {
            // An unrecognized value is reported and leaves b at the caller's default rather than
            // forcing false.
            if (val.matches(trueValues)) {
                b = true;
                orbPropMgr.traceProperty(name, val, String.valueOf(b), source, m);
            } else if (val.matches(falseValues)) {
                b = false;
                orbPropMgr.traceProperty(name, val, String.valueOf(b), source, m);
            } else {
                orbPropMgr.tracePropertyError(name, val, String.valueOf(b),
                        source, m, "value could not be identified as a boolean");
            }
        } else {
            orbPropMgr.traceProperty(name, String.valueOf(b), m);
        }
        return b;
    } // end of parseBooleanProperty

    /**
     * A missing property returns the given default and traces it without a source.
     */
    String parseStringProperty(SourcedProperties allProps, String name, String orb_server_ports, String m) {
        String val = allProps.getProperty(name);
        String source = allProps.getSource(name);
        if (val != null) {
            orbPropMgr.traceProperty(name, val, source, m);
        } else {
            val = orb_server_ports;
            orbPropMgr.traceProperty(name, orb_server_ports, m);
        }
        return val;
    }

    int parseStringPropertyIndex(SourcedProperties allProps,
                                 String name,
                                 String[] vals,
                                 int orb_server_port,
                                 boolean ev,
                                 String m) {
        assert (vals != null && vals.length > 0);
        String val = allProps.getProperty(name);
        String source = allProps.getSource(name);
        String defStr = "(default)";
        // The default index is only shown by name when it is greater than 0 and less than
        // vals.length. Index 0 and -1 are traced as "(default)".
        if (orb_server_port > 0 && orb_server_port < vals.length)
            defStr = vals[orb_server_port];

        if (val != null) {
            for (int i = 0; i < vals.length; i++) {
                // Matching ignores case. The returned index is the position in vals, so callers
                // depend on the array order. For example, DynamicStubs "always" returns 2, which
                // forceProxyStubs tests.
                if (vals[i].equalsIgnoreCase(val)) {
                    orbPropMgr.traceProperty(name, val, source, m);
                    return i;
                }
            }

            // Found an unparsable value.  Trace an error if we should.
            if (!ev) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < vals.length; i++) {
                    if (i != 0) sb.append(" | ");
                    sb.append(vals[i]);
                }

                orbPropMgr.tracePropertyError(name, val, defStr, source, m,
                        "property should be one of: " + sb.toString());
            }
        } else {
            if (!"(default)".equals(defStr))
                orbPropMgr.traceProperty(name, defStr, m);
        }

        // An unmatched or missing value returns the caller's default index unchanged.
        return orb_server_port;
    }

    /**
     * Get the ORB Bootstrap Host - defaults to the applet host or this
     * process' address if not specified.
     *
     * @return String
     */
    @Override
    protected String
    //----------------------
    getORBInitialHost() {
        return ORBInitialHost;
    } // getORBInitialHost

    /**
     * Get the ORB Bootstrap port
     */
    @Override
    protected int
    //----------------------
    getORBInitialPort() {
        return ORBInitialPort;
    } // getORBInitialPort

    /**
     * Get the ORB Char Encoding.
     */
    @Override
    public int
    //----------------------
    getCharEncoding() {
        return charEncoding;
    } // getCharEncoding

    /**
     * Get the ORB WChar Encoding - eg UTF16 or UCS2.
     */
    @Override
    public int
            //----------------------
    getWCharEncoding() {
        return wcharEncoding;
    } // getWCharEncoding

    /**
     * Get the ORB WChar default, 0 if not set.
     */
    @Override
    public int
            //----------------------
    getWCharDefault() {
        return wcharDefault;
    } // getWCharDefault

    /**
     * Return the ORB server host.
     */
    @Override
    public String
    //----------------------
    getORBServerHost() {
        return ORBServerHost;
    } // getORBServerHost

//===========================
    /**
 * Get the buffer size
 */
    //----------------------
    protected int
    //----------------------
    getBufferSize() {
        return bufferSize;
    } // getBufferSize

    //------------------

    public boolean
    //----------------------
    getClientCallback() {
        // return 'true' if low level clients require callback support
        return clientCallback;
    } // getClientCallback

    /**
     * Get the fragment size
     */
    @Override
    protected int
    //----------------------
    getFragmentSize() {
        return fragmentSize;
    } // getFragmentSize

    @Override
    public com.ibm.rmi.iiop.BufferPool getBufferPool() {
        return bufferPool;
    }

    @Override
    public com.ibm.rmi.iiop.BufferPool getLargeDataBufferPool() {
        return largeDataBufferPool;
    }

    public int getLargeDataBufferSize() {
        return largeDataBufferSize;
    }

    protected int
    //----------------------
    getSocketQueueDepth() {
        return queueDepth;
    }

    /**
     * proxyStubs holds the DynamicStubs index: 0 for false, 1 for true, 2 for always. "always"
     * both enables and forces proxy stubs.
     */
    public boolean useProxyStubs() {
        return proxyStubs > 0;
    }

    public boolean forceProxyStubs() {
        return proxyStubs > 1;
    }

    protected boolean getAlwaysUseOMG4796() {
        return alwaysUseOMG4796;
    }

    public boolean getUseOMG5689() {
        return useOMG5689;
    }

    protected boolean getAllowUserInterrupt() {
        return allowUserInterrupt;
    }

    public boolean getUseHarmonyClassLibrary() {
        return useHarmonyClassLibrary;
    }

    /**
     * Get any required Host binding when the applet is used as a client
     */
    protected String
    //----------------------
    getAppletHost() {
        return appletHost;
    } // getAppletHost

    /**
     * Get the CodeBase of the Applet if this ORB is being used from within an applet
     *
     * @return URL codeBase may be null if this ORB is being used by a non-applet
     */
    protected URL
    //----------------------
    getAppletCodeBase() {
        return appletCodeBase;
    } // getAppletCodeBase


    //////////////////////////////////////////////////////////////////////////
    // ORB methods (in addition to org.omg.CORBA.portable.ORB)
    //
    //////////////////////////////////////////////////////////////////////////

    /**
     * Create a new output stream.
     *
     * @return a new output stream
     */
    @Override
    public OutputStream create_output_stream() {
        checkState();
        return newOutputStream();
    }

//-----------------

    /**
     * Return this ORB's packed partner version.
     */
    public int getPartnerVersion() {
        return PartnerVersionUtil.pack(PartnerVersionUtil.getORB_MAJOR(),
                PartnerVersionUtil.getORB_MINOR());
    }

    // Build the extended version flags on first use.
    public short getPartnerExtended() {
        // The flags are computed once and then kept, so later changes to these settings are not
        // reflected. A non-CICS ORB in CFW mode with client callbacks gets 1 | 2 | 4 = 7. Adding
        // the Harmony class library gives 0x1007.
        if (extendedVersionId == -1) {
            extendedVersionId = 0;

            if (requestContextsAreCached())
                extendedVersionId |= 1;

            if (useCFW())
                extendedVersionId |= 2;

            if (getUseHarmonyClassLibrary())
                extendedVersionId |= 0x1000;

            if (clientCallback)
                extendedVersionId |= 4;
        }

        return extendedVersionId;
    }

    // CICS ORBs don't cache request contexts.
    protected boolean requestContextsAreCached() {
        // Only the runtime class name is tested. Any ORB subclass whose package starts with
        // com.ibm.cics reports uncached request contexts, which clears bit 1 of the extended
        // version.
        if (this.getClass().getName().startsWith("com.ibm.cics"))
            return false;
        else
            return true;
    }

    //==========================
    /**
     * Return the partner version service context, built on first use.
     */
    @Override
    protected ServiceContext getPartnerServiceCtx() {
        if (partnerVersionCtx == null) {
            CDROutputStream o = newOutputStream();
            // The byte order flag is written first, then the extended flags as a ushort, then the
            // packed version as a ulong. The receiver must read the fields in this order.
            o.putEndian();
            o.write_ushort(getPartnerExtended());
            o.write_ulong(getPartnerVersion());
            partnerVersionCtx = new com.ibm.rmi.ServiceContext(
                    1229081874,
                    o.toByteArray()
            );
            // The buffer is returned to the stream only after toByteArray has produced the context
            // data. The context is built once and shared by every later caller.
            o.releaseBuffer();
        }

        return partnerVersionCtx;
    } // getPartnerServiceCtx

//------------------

    /**
     * Create and return the codeset component information.
     *
     * @return current codeset information
     */
    @Override
    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        if (nativeCodeset == null) {
            nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(
                    getCharEncoding(),
                    getWCharEncoding());
        }

        return nativeCodeset;
    }

    /**
     * Returns the arguments list.
     *
     * @return application's argument list, possibly null.
     */
    protected String[] getArguments() {
        return arguments;
    } // getArguments

    /**
     * Not implemented.
     */
    @Override
    public Current get_current()
            //---------------------------
    {
        throw new NO_IMPLEMENT(
                "get_current() not implemented",
                1229125922,
                CompletionStatus.COMPLETED_NO);
    } // get_current


    //////////////////////////////////////////////////////////////////////////
    // RETRY mechanism and other attribute values of this ORB
    //////////////////////////////////////////////////////////////////////////

    /**
     * Returns the maximum number of times to retry a Request
     *
     * @return int
     */
    public int
    //----------------------
    getRequestRetriesCount() {
        return requestRetriesCount;
    } // getRequestRetriesCount

    /**
     * Returns the milliseconds delay inbetween retries
     *
     * @return int
     */
    public int
    //----------------------
    getRequestRetriesDelay() {
        return requestRetriesDelay;
    } // getRequestRetriesDelay

    /**
     * Returns the time in milliseconds to limit outstanding Request's
     *
     * @return int conversion to milliseconds occurs here
     */
    public int
    //----------------------
    getRequestTimeout() {
        // Timeouts are stored in seconds and converted here. The 2147483 bounds on request and
        // locate timeouts keep the product inside an int: 2147483 * 1000 = 2147483000, below
        // Integer.MAX_VALUE (2147483647). With the default of 0, this returns 0.
        return requestTimeout * 1000;
    } // getRequestTimeout

    public int
    //----------------------
    getLocateRequestTimeout() {
        return locateRequestTimeout * 1000;
    } // getLocateRequestTimeout

    /**
     * Returns the time in milliseconds to receive a fragment
     *
     * @return int conversion to milliseconds occurs here
     */
    public int
    //----------------------
    getFragmentTimeout() {
        // The default of 300 s gives 300000 ms. The largest allowed value, MAX_FRAGMENT_TIMEOUT of
        // 600 s, gives 600000 ms.
        return fragmentTimeout * 1000;
    } // getFragmentTimeout

    /**
     * Returns the time in milliseconds to connect
     *
     * @return int conversion to milliseconds occurs here
     */
    public int
    //----------------------
    getConnectTimeout() {
        // Bounded by MAX_CONNECT_TIMEOUT, so the largest result is 300 * 1000 = 300000 ms.
        return connectTimeout * 1000;
    } // getConnectTimeout

    /**
     * Might this ORB use LocateRequests
     *
     * @return boolean
     */
    public boolean
    //----------------------
    getLocateRequest() {
        return useLocateRequest;
    } // getLocateRequest

    /**
     * Whether local requests skip the request interceptors
     */
    public boolean
    //----------------------
    noLocalInterceptors() {
        return noLocalInterceptors;
    } // noLocalInterceptors

    /**
     * Return the com.ibm.CORBA.iiop.noLocalCopies setting.
     */
    public boolean noLocalCopies() {
        return noLocalCopies;
    } // noLocalCopies

    /**
     * @return the setting for runtime support of sendingcontext callbacks.
     */
    public boolean getCbSupported() {
        return cbSupported;
    }

    /**
     * Getter to return value of property CodeBaseURLEnabled
     *
     * @return boolean corresponding to CodeBaseURLEnabled value
     */
    public boolean getCodebaseURLEnabled() {
        return codebaseURLEnabled;
    }

    /**
     * @return the setting for runtime support of conn ctxs on every request
     */
    public boolean alwaysSendConnectionContexts() {
        return alwaysSendConnectionContexts;
    }

    public int getConnectionMultiplicity() {
        return connectionMultiplicity;
    }

    public int getHighWaterMark() {
        return highWaterMark;
    }

    public int getLowWaterMark() {
        return lowWaterMark;
    }

    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    public void setAddressingDisposition(short disposition) {
        addressingDisposition = disposition;
    }

    public boolean isSINOClient() {
        return isSINOClient;
    }

    public boolean allowSendingGiop10Wchars() {
        return enableWCharSend;
    }

    public boolean allowReceivingGiop10Wchars() {
        return enableWCharReceive;
    }

    public byte getMaxGIOPMinor() {
        return maxGIOPMinor;
    }

    public int getThreadPoolMaxSize() {
        return tpMaxSize;
    }

    public int getThreadPoolMinSize() {
        return tpMinSize;
    }

    public long getThreadPoolTimeOut() {
        return tpTimeOut;
    }

    public boolean getThreadPoolIsGrowable() {
        return tpIsGrowable;
    }

    ///////////////////////////////////////////////////////////////////////
    // Dynamic Invocation
    ///////////////////////////////////////////////////////////////////////

    /**
     * Create a new empty NVList with an initial size of count.
     *
     * @param count int initial size of list
     * @return NVList may be empty
     */
    @Override
    public NVList
    //---------------------------
    create_list(int count) {
        checkState();
        return new NVListImpl(this, count);
    } // create_list

    @Override
    public NVList create_operation_list
            //---------------------------
            (org.omg.CORBA.Object oper) {
        throw new NO_IMPLEMENT(
                "create_operation_list() not implemented",
                1229125924,
                CompletionStatus.COMPLETED_NO);
    }

    @Override
    public NamedValue
    //---------------------------
    create_named_value(String s, Any any, int flags) {
        checkState();
        return new NamedValueImpl(this, s, any, flags);
    } // create_named_value

    @Override
    public ExceptionList
    //---------------------------
    create_exception_list() {
        checkState();
        return new ExceptionListImpl();
    } // create_exception_list


    @Override
    public ContextList
    //---------------------------
    create_context_list() {
        checkState();
        return new ContextListImpl(this);
    } // create_context_list


    @Override
    public Context
    //---------------------------
    get_default_context() {
        throw new NO_IMPLEMENT(
                "get_default_context() not implemented",
                1229125926,
                CompletionStatus.COMPLETED_NO);
    } // get_default_context

    //====================================
    @Override
    public Environment
    //------------------------------------
    create_environment() {
        checkState();
        return new EnvironmentImpl();
    } // create_environment


    @Override
    public void
    //---------------------------
    send_multiple_requests_oneway(org.omg.CORBA.Request[] request) {
        checkState();
        for (int i = 0; i < request.length; i++)
            request[i].send_oneway();
    } // send_multiple_requests_oneway

    /**
     * Send the requests deferred-synchronously, each on its own thread.
     *
     * @param request Request[]
     */
    @Override
    public void
    //---------------------------
    send_multiple_requests_deferred(org.omg.CORBA.Request request[]) {
        checkState();
        // All requests are queued before any thread starts. This lets get_next_response and
        // poll_next_response see every request of the batch.
        for (int i = 0; i < request.length; i++)
            _dynamicRequests.addElement(request[i]);

        // One new thread per request; the array length directly sets the thread count. Each
        // element must be a RequestImpl, or the cast throws ClassCastException.
        for (int i = 0; i < request.length; i++) {
            AsynchInvoke ai = new AsynchInvoke(this, (RequestImpl) request[i], true);

            (new Thread(ai)).start();
        }
    } // send_multiple_requests_deferred

    @Override
    public boolean
    //---------------------------
    poll_next_response() {
        checkState();
        // Requests that have finished stay in the list; only get_next_response removes them.
        Enumeration e = _dynamicRequests.elements();
        while (e.hasMoreElements())
            if (((Request) e.nextElement()).poll_response())
                return true;

        return false;
    } // poll_next_response

    @Override
    public Request
    //---------------------------
    get_next_response()
            throws WrongTransaction {
        checkState();
        // Return the first completed request, otherwise wait until
        // notifyResponse() reports a finished request and look again.
        while (true) {
            synchronized (_dynamicRequests) {
                Enumeration enum1 = _dynamicRequests.elements();

                while (enum1.hasMoreElements()) {
                    Request response = (Request) enum1.nextElement();

                    if (response.poll_response()) {
                        // get_response is called before the request is removed, so the returned
                        // Request already holds its result.
                        response.get_response();
                        _dynamicRequests.removeElement(response);
                        return response;
                    }
                }
            }

            // The reset clears any earlier signal before the wait. The loop then waits until
            // notifyResponse sets the flag, and guards against wakeups with the flag still false.
            // Interrupts are swallowed and the wait continues.
            synchronized (_svResponseReceived) {
                _svResponseReceived.reset();

                // Wait until some request finishes
                while (!_svResponseReceived.value()) {
                    try {
                        _svResponseReceived.wait();
                    } catch (InterruptedException intEx) {
                    }
                }

                // The flag is cleared again after waking, then the outer loop rescans
                // _dynamicRequests for the request that completed.
                _svResponseReceived.reset();
            }
        }
    } // get_next_response

    synchronized void
    //---------------------------
    notifyResponse() {
        // notify wakes a single thread waiting in get_next_response.
        synchronized (_svResponseReceived) {
            _svResponseReceived.set();
            _svResponseReceived.notify();
        }
    }

    public IOR objectToIOR(org.omg.CORBA.Object object) {
        Trc.begin1(object == null ? null : object.getClass().getName(), CLASS, "objectToIOR:3525");

        if (object == null)
            throw new BAD_PARAM("Cannot create IOR for null object reference",
                    1229124117,
                    CompletionStatus.COMPLETED_NO);

        com.ibm.CORBA.iiop.ClientSubcontract delegate = null;

        ObjectImpl object_ = null;
        // A DynamicStub is unwrapped so the delegate of the underlying stub is used.
        if (object instanceof DynamicStub)
            object_ = ((DynamicStub) object).getStub();
        else
            object_ = (ObjectImpl) object;
        try {
            // BAD_OPERATION from _get_delegate means there is no delegate yet. A
            // DisconnectedDelegate is also treated as none, and both cases connect the object
            // below.
            Delegate d = object_._get_delegate();
            if (!(d instanceof DisconnectedDelegate))
                delegate = (com.ibm.CORBA.iiop.ClientSubcontract) d;
        } catch (BAD_OPERATION e) {
        }

        if (delegate == null) {
            // If not a RMI-IIOP stub, then connect the object.
            if (!(object_ instanceof Stub)) {
                connect(object);
            } else {
                // A RemoteException from an RMI-IIOP stub is only traced. The following
                // _get_delegate then decides whether a usable delegate exists.
                try {
                    ((Stub) object_).connect(this);
                } catch (RemoteException e) {
                    Trc.info(e, CLASS, "objectToIOR:3561");
                }
            }
            delegate = (com.ibm.CORBA.iiop.ClientSubcontract) object_._get_delegate();
        }
        IOR ior = delegate.marshal();
        Trc.complete(CLASS, "objectToIOR:3572");
        return ior;
    }

    public org.omg.CORBA.Object IORToObject(IOR ior) {
        if (ior == null)
            throw new BAD_PARAM("Cannot create object from null IOR",
                    1229124139,
                    CompletionStatus.COMPLETED_NO);

        return (new IorURL(ior, this)).resolve(this);
    }

    /**
     * Convert the specified object to an IOR string that can be used
     * at the receiver to convert back to an object
     */
    @Override
    public String
    //---------------------------
    object_to_string(org.omg.CORBA.Object obj) {
        checkState();

        // If the object is local object, we can't externalize it.
        if (obj != null && obj instanceof LocalObject)
            throw new MARSHAL("LocalObjects cannot be externalized with object_to_string",
                    1330446340,
                    CompletionStatus.COMPLETED_NO);

        // LocalObjects have already been rejected. A null reference gives the stringified null IOR
        // rather than an exception.
        if (obj == null)
            return com.ibm.rmi.IOR.NULL.stringify(this);

        return objectToIOR(obj).stringify();
    } // object_to_string

    /**
     * Convert a corbaloc, corbaname, IOR:, file://, http(s)://
     * URL into its corresponding object reference.
     */
    @Override
    public org.omg.CORBA.Object
    //---------------------------
    string_to_object(String string) {
        // checkState(false) rejects calls after shutdown as well as before initialization.
        checkState(false);
        ObjectURL url = createObjectURL(string);

        return objectURLToObject(url);
    }

    public static ObjectURL createObjectURL(String string) {
        return createObjectURL(string, 0);
    }

    /**
     * Allows iterations 0 to 2; see createObjectURL.
     */
    private static final int maxObjectURLIterations = 2;

    private static ObjectURL
    //----------------------------
    createObjectURL(String string, int iterations) {
        Trc.begin2(string, Trc.str(iterations), CLASS, "createObjectURL:3638");

        // Each redirect through a file or http URL adds one to iterations, and a call with
        // iterations 3 throws. A URL whose first line is another URL, whose first line is an IOR:,
        // corbaloc: or corbaname: string, resolves. One more URL in that chain is rejected.
        if (iterations > maxObjectURLIterations) {
            throw new BAD_PARAM("Too many ObjectURL indirections",
                    1330446343,
                    CompletionStatus.COMPLETED_NO);
        }

        if (string == null) {
            throw new BAD_PARAM("String is null",
                    1330446343,
                    CompletionStatus.COMPLETED_NO);
        }

        // Surrounding whitespace is dropped before the prefix checks. This includes whitespace on
        // a line read from a URL.
        string = string.trim();
        if (string.length() >= "corbaloc:".length() &&
                "corbaloc:".equalsIgnoreCase(string.substring(0, "corbaloc:".length()))) {
            return new Corbaloc(string);
        }

        if (string.length() >= "corbaname:".length() &&
                "corbaname:".equalsIgnoreCase(string.substring(0, "corbaname:".length()))) {
            return new Corbaname(string);
        }

        // This prefix is matched case-sensitively. corbaloc: and corbaname: above are matched
        // ignoring case.
        if (string.startsWith("IOR:")) {
            return new IorURL(string);
        }

        // Otherwise a URL (file:, http: ...) whose first line holds the reference
        URL url;

        try {
            url = new URL(string);
        } catch (MalformedURLException ume) {
            Trc.ffdc(ume, CLASS, "createObjectURL:3690");

            throw new BAD_PARAM(string + ":" + ume.toString(),
                    1330446346,
                    CompletionStatus.COMPLETED_NO);
        }

        BufferedReader in = null;
        // Only the first line of the resource is used. An empty resource makes readLine return
        // null, and the recursive call then throws BAD_PARAM "String is null".
        try {
            in = new BufferedReader(new InputStreamReader(url.openStream()));

            // read the text from the file
            string = in.readLine();
            in.close();
        } catch (IOException ie) {
            Trc.ffdc(ie, CLASS, "createObjectURL:3704");

            throw new BAD_PARAM(string + ":" + ie.toString(),
                    1330446346,
                    CompletionStatus.COMPLETED_NO);
        }

        // Resolve the string read from the URL
        return createObjectURL(string, iterations + 1);
    }

    public org.omg.CORBA.Object
    //---------------------------
    objectURLToObject(ObjectURL url) {
        checkState();

        if (url == null)
            throw new BAD_PARAM("Cannot create object from null ObjectURL",
                    1229124142,
                    CompletionStatus.COMPLETED_NO);

        // Every ObjectURL that is not an IOR is resolved through the Corbaloc cast.
        if (url.isIOR())
            return ((IorURL) url).resolve(this);
        else
            return ((Corbaloc) url).resolve(this);
    }

    /**
     * Connect the object to this ORB through the default server subcontract,
     * using the transport's server IIOP profile.
     */
    @Override
    public void
    //---------------------------
    connect(org.omg.CORBA.Object src)
    //---------------------------
    {
        Trc.begin1(src.getClass().getName(), CLASS, "connect:3741");

        checkState();

        try {
            // Uses server subcontract 0 with the transport's server IIOP profile.
            getSubcontractRegistry().getServerSubcontract(0).createObjref(null, src, getTransport().getServerIIOPProfile());
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "connect:3752");

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:" + e.toString(),
                    1229126543,
                    CompletionStatus.COMPLETED_NO);
        }

        Trc.complete(CLASS, "connect:3760");
    }

    /*
     * Same as connect() unless client callbacks are enabled; then the
     * object is registered without a server profile.
     */
    public void
    //---------------------------
    internalConnect(org.omg.CORBA.Object src) {
        Trc.begin1(src.getClass().getName(), CLASS, "internalConnect:3767");

        // With client callbacks enabled, the object is registered with a null profile instead of
        // going through connect.
        if (!clientCallback) {
            connect(src);
            Trc.complete(CLASS, "internalConnect:3772");
            return;
        }

        try {
            getSubcontractRegistry().getServerSubcontract(0).createObjref(null, src, null);
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "internalConnect:3785");

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:" + e.toString(),
                    1229126544,
                    CompletionStatus.COMPLETED_NO);
        }

        Trc.complete("File read successfully", CLASS, "internalConnect:3793");
    }

    /**
     * Disconnect the object from this ORB.
     */
    @Override
    public void
    //---------------------------
    disconnect(org.omg.CORBA.Object src) {
        // The cached stub for the tie is purged before the delegate is checked, so it is dropped
        // even when the object was already disconnected.
        checkState();

        // Drop any RMI-IIOP stub cached for the tie
        com.ibm.rmi.util.Utility.purgeStubForTie(src);

        try {
            ObjectImpl object_ = null;

            if (src instanceof DynamicStub) {
                object_ = ((DynamicStub) src).getStub();
            } else {
                object_ = (ObjectImpl) src;
            }
            Delegate d = object_._get_delegate();

            // An object disconnected earlier, or one with no delegate (BAD_OPERATION below), is
            // accepted without error.
            if (d instanceof DisconnectedDelegate) {
                // Disconnecting twice is OK...
            } else {
                ServerSubcontract o;
                ObjectKey key = ((com.ibm.CORBA.iiop.ClientSubcontract) d).marshal().
                        getProfile().getObjectKeyObject();
                o = getSubcontractRegistry().getServerSubcontract(key);
                if (o == null) {
                    throw new OBJ_ADAPTER("Couldn't get subcontract for key " + key,
                            1229126534,
                            CompletionStatus.COMPLETED_MAYBE);
                }

                o.destroyObjref(src);
            }
        } catch (BAD_OPERATION e) {
            // Disconnecting twice is OK...
        } catch (OBJ_ADAPTER e) { // Rethrow protocol exceptions
            // Rethrown unchanged so the COMPLETED_MAYBE error for a missing subcontract is not
            // rewrapped as ORB_CONNECT_ERROR (7).
            throw e;
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "disconnect:3839");

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + e.toString(),
                    1229126545,
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // TypeCode - PRIVATE INTERFACE
    // Factory Methods - could be static but ORB methods so can be called in ref.impl.
    ///////////////////////////////////////////////////////////////////////
    //----------------------------------------

    @Override
    public org.omg.CORBA.TypeCode
    //---------------------------
    get_primitive_tc(org.omg.CORBA.TCKind typeKind) {
        checkState();
        return TypeCodeImpl.get_primitive_tc(typeKind);
    }

    /**
     * Create a structure typecode.
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_struct_tc(String id,
                     String name,
                     StructMember[] members) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_struct,
                id,
                name,
                members);
    } // create_struct_tc

    /**
     * Create a union typecode
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_union_tc(String id,
                    String name,
                    org.omg.CORBA.TypeCode discriminator_type,
                    UnionMember[] members) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_union,
                id,
                name,
                discriminator_type,
                members);
    } // create_union_tc

    /**
     * Create an enumeration typecode
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_enum_tc(String id,
                   String name,
                   String[] members) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_enum,
                id,
                name,
                members);
    } // create_enum_tc

    /**
     * Create an alias typecode.
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_alias_tc(String id,
                    String name,
                    org.omg.CORBA.TypeCode original_type) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_alias,
                id,
                name,
                original_type);
    } // create_alias_tc

    /**
     * Create an exception typecode.
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_exception_tc(String id,
                        String name,
                        StructMember[] members) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_except,
                id,
                name,
                members);
    } // create_exception_tc

    /**
     * Create a interface typecode
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_interface_tc(String id,
                        String name) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_objref,
                id,
                name);
    } // create_interface_tc

    /**
     * Create a string typecode.
     * @param bound  Bound of the string, 0 = unbounded.
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_string_tc(int bound) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_string,
                bound);
    } // create_string_tc

    /**
     * Create a wstring typecode.
     * @param bound  Bound of the string, 0 = unbounded.
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_wstring_tc(int bound) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_wstring,
                bound);
    } // create_wstring_tc

    /**
     * Create a sequence typecode.
     *
     * @param bound   Bound of the sequence, 0 = unbounded
     * @param element Typecode of the element
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_sequence_tc(int bound,
                       org.omg.CORBA.TypeCode element) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_sequence,
                bound,
                element);
    } // create_sequence_tc


    /**
     * Create a recursive sequence typecode.
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_recursive_sequence_tc(int bound,
                                 int offset) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_sequence,
                bound,
                offset);
    } // create_recursive_sequence_tc

    /**
     * Create an array typecode
     *
     * @param length  Length of the array
     * @param element TypeCode of the element
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_array_tc(int length,
                    org.omg.CORBA.TypeCode element) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_array,
                length,
                element);
    } // create_array_tc

    /**
     * Create a native typecode
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_native_tc(String id,
                     String name) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_native,
                id,
                name);
    } // create_native_tc

    /**
     * Create a abstract_interface typecode
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_abstract_interface_tc(String id,
                                 String name) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_abstract_interface,
                id,
                name);
    } // create_abstract_interface_tc

    /**
     * Create a fixed number typecode
     *
     * @param digits no of digits
     * @param scale  scale of the fixed number
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_fixed_tc(short digits,
                    short scale) {
        checkState();
        return new TypeCodeImpl(
                this,
                TCKind._tk_fixed,
                digits,
                scale);
    } // create_fixed_tc

    /**
     * Create a value typecode; a null concrete base becomes a tk_null typecode.
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_value_tc(String id,
                    String name,
                    short type_modifier,
                    org.omg.CORBA.TypeCode concrete_base,
                    ValueMember[] members) {
        checkState();

        org.omg.CORBA.TypeCode aBase =
                concrete_base != null ? concrete_base : new TypeCodeImpl(TCKind._tk_null);

        return new TypeCodeImpl(this, TCKind._tk_value, id, name,
                type_modifier, aBase, members);
    } // create_value_tc

    /**
     * Create a recursive typecode.
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_recursive_tc(String id) {
        checkState();
        return new TypeCodeImpl(this, id);
    } // create_recursive_tc

    /**
     * Create a value box typecode.
     */
    @Override
    public org.omg.CORBA.TypeCode
    //----------------------------
    create_value_box_tc(String id,
                        String name,
                        TypeCode boxed_type) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_value_box, id, name,
                boxed_type);
    } // create_value_box_tc


    ///////////////////////////////////////////////////////////////////////
    // AnyImpl factory - PRIVATE INTERFACE Any
    ///////////////////////////////////////////////////////////////////////
    @Override
    public Any
    //---------------------------
    create_any() {
        checkState();
        return new AnyImpl(this);
    }

    ///////////////////////////////////////////////////////////////////////
    // Any - TypeCode cache
    ///////////////////////////////////////////////////////////////////////

    public synchronized void setTypeCode(String id, TypeCodeImpl typeCode) {
        // The first type code is held in savedId and savedCode without building a table. The
        // second call creates the table with capacity 64 and moves the saved entry into it, so a
        // single cached code costs no Hashtable.
        if (typeCodeMap == null) {
            if (savedId == null) {
                savedId = id;
                savedCode = typeCode;
                return;
            }
            typeCodeMap = new Hashtable(64); // arbitrary size
            typeCodeMap.put(savedId, savedCode);
            savedId = null;
            savedCode = null;
        }
        typeCodeMap.put(id, typeCode);
    }

    public TypeCodeImpl getTypeCode(String id) {
        // Before the table exists, only the single saved id can match. An empty cache returns
        // null.
        if (typeCodeMap == null) {
            if (savedId == null)
                return null;

            return (id.equals(savedId) ? savedCode : null);
        }
        return (TypeCodeImpl) typeCodeMap.get(id);
    }

    ///////////////////////////////////////////////////////////////////////
    // InitialReference support
    ///////////////////////////////////////////////////////////////////////
    //---------------------------

    /**
     * Returns  list of available initial services.
     *
     * @return a String array of the services supported by this ORB.
     */
    @Override
    public String[]
    //---------------------------
    list_initial_services() {
        checkState();
        return initialReferenceClient.list_initial_services();
    }

    /**
     * Resolve an initial reference. The RootPOA is created on first request.
     */
    @Override
    public org.omg.CORBA.Object
    //---------------------------
    resolve_initial_references(String identifier)
            throws org.omg.CORBA.ORBPackage.InvalidName {
        checkState(false);

        // The RootPOA is created lazily on first request, but never once the ORB is SHUTDOWN;
        // SHUTDOWN passes checkState.
        if (identifier.equals("RootPOA") && rootPOA == null && getState() != SHUTDOWN) {
            initializePOA();
            rootPOA.initializeTemplateProfile();
        }

        return initialReferenceClient.resolve_initial_references(identifier);
    }

    /**
     * Resolve an initial reference through the given URLs.
     *
     * @return the org.omg.CORBA.Object for the retrieved service
     */
    protected org.omg.CORBA.Object
    //---------------------------
    resolve_initial_references_remote(String identifier,
                                      java.lang.String[] urls)
            throws InvalidName {
        return initialReferenceClient.resolve_initial_references_remote(
                identifier, urls);
    } // resolve_initial_references_remote

    /**
     * List the initial services available through the given URLs.
     */
    protected String[]
    //---------------------------
    list_initial_services_remote(String[] urls) {
        return initialReferenceClient.list_initial_services_remote(urls);
    }

    /**
     * Blocks the calling thread until it is interrupted or notified
     * through shutdownObj.
     */
    @Override
    public void
    //---------------------------
    run() {
        // Blocks until shutdownObj is notified. An interrupt ends the wait and returns normally.
        checkState();

        // OK to block on main thread now!
        synchronized (shutdownObj) {
            try {
                shutdownObj.wait();
            } catch (InterruptedException ie) {
            }
        }
    }

    @Override
    public boolean
    //---------------------------
    work_pending() {
        throw new NO_IMPLEMENT("work_pending() not implemented",
                1229125929,
                CompletionStatus.COMPLETED_NO);
    }

    @Override
    public void
    //---------------------------
    perform_work() {
        throw new NO_IMPLEMENT("perform_work() not implemented",
                1229125930,
                CompletionStatus.COMPLETED_NO);
    }

    ///////////////////////////////////////////////////////////////////////
    // Value factories
    ///////////////////////////////////////////////////////////////////////

    @Override
    public ValueFactory register_value_factory
            //---------------------------
            (String id, ValueFactory factory) {
        // A null id or factory fails with BAD_PARAM before the J2EE permission check.
        if ((id == null) || (factory == null))
            throw new BAD_PARAM(((id == null) ? "repositoryID" : (id + ":valueFactory")) + " is null",
                    1330446337,
                    CompletionStatus.COMPLETED_NO);

        // Check permission with the J2EE container plugin
        J2EEContainerPlugin plugin = getJ2EEContainerPlugin();
        try {
            if (plugin != null)
                plugin.checkRegister_value_factory(id);
        } catch (NO_PERMISSION noPermEx) {
            Trc.ffdc(noPermEx, CLASS, "register_value_factory:4291");

            throw noPermEx;
        }

        // Returns the factory previously registered under id, or null.
        return (ValueFactory) valueFactoryCache.put(id, factory);
    } // end of register_value_factory()

    @Override
    public void unregister_value_factory
            //---------------------------
            (String id) {
        if (id == null)
            throw new BAD_PARAM("repositoryID is null",
                    1330446337, CompletionStatus.COMPLETED_NO);

        // Check permission with the J2EE container plugin
        J2EEContainerPlugin plugin = getJ2EEContainerPlugin();
        try {
            if (plugin != null)
                plugin.checkUnregister_value_factory(id);
        } catch (NO_PERMISSION noPermEx) {
            Trc.ffdc(noPermEx, CLASS, "unregister_value_factory:4323");

            throw noPermEx;
        }

        // Unregistering an id that is not registered fails with BAD_PARAM.
        if (valueFactoryCache.remove(id) == null)
            throw new BAD_PARAM(id + " not in value factory cache",
                    1330446337, CompletionStatus.COMPLETED_NO);
    } // end of unregister_value_factory()

    @Override
    public ValueFactory lookup_value_factory
            //---------------------------
            (String id) {
        // Explicit registrations take precedence. Otherwise the factory is looked up by repository
        // id, and a MARSHAL failure is reported as BAD_PARAM.
        ValueFactory factory = (ValueFactory) valueFactoryCache.get(id);

        if (factory != null)
            return factory;

        try {
            return com.ibm.rmi.util.Utility.getFactory(
                    null,      // class1
                    null,      // codebase
                    null,      // classLoader
                    id         // type id
            );
        } catch (MARSHAL e) {
            Trc.ffdc(e, CLASS, "lookup_value_factory:4355");

            throw new BAD_PARAM(id + ":" + e.toString(),
                    1330446337,
                    CompletionStatus.COMPLETED_NO
            );
        }
    } // end of lookup_value_factory()

    ///////////////////////////////////////////////////////////////////////
    // Code base servant
    ///////////////////////////////////////////////////////////////////////

    protected IOR
    //---------------------------
    getServantIOR(PartnerVersion partnerVersion) {
        Object delegateCodeBase = null;

        return ((com.ibm.CORBA.iiop.ClientSubcontract)
                getCodeBaseServant(partnerVersion)
                        ._get_delegate()).marshal();
    }

    /**
     * Get the singleton code base servant for the passed in GIOP version.
     */
    @Override
    protected ObjectImpl getCodeBaseServant(PartnerVersion partnerVersion) {
        // Use the partner's version here, not getPartnerVersion(), which
        // returns the version of this ORB.
        if (!PartnerVersionUtil.useWChar(partnerVersion.getPartnerMajor(),
                partnerVersion.getPartnerMinor())) {
            // Partners that do not use wchar share one servant and the others share a second. Each
            // is created on first request.
            if (servantOld == null)
                servantOld = createCodeBaseServant(partnerVersion);

            return servantOld;
        } else {
            if (servantNew == null)
                servantNew = createCodeBaseServant(partnerVersion);

            return servantNew;
        }
    } // getCodeBaseServant()


    //
    // Create the code base servant for the desired GIOP version.
    //
    private ObjectImpl createCodeBaseServant(PartnerVersion partnerVersion) {
        FVDCodeBaseImpl codeBaseServant = new FVDCodeBaseImpl();

        codeBaseServant.setPartnerVersion(partnerVersion.getPartnerMajor(),
                partnerVersion.getPartnerMinor(),
                partnerVersion.getPartnerExtended());

        CodeBase_Tie codeBaseServer =
                new CodeBase_Tie(codeBaseServant);

        // internalConnect is used so that, with client callbacks enabled, the servant is
        // registered without a server profile.
        internalConnect(codeBaseServer);

        return codeBaseServer;
    } // createCodeBaseServant()

    ///////////////////////////////////////////////////////////////////////
    // ADMIN PRIVATE INTERFACE
    ///////////////////////////////////////////////////////////////////////

    /* Register the specified initial reference. */
    protected void
    //--------------------------------------
    register_initial_reference(String identifier,
                               org.omg.CORBA.Object obj)
            throws org.omg.CORBA.ORBPackage.InvalidName {
        // Register the new initial reference
        initialReferenceClient.register_initial_reference(
                identifier,
                obj);
    }

    ///////////////////////////////////////////////////////////////////////
    // Portable Interceptor related API
    ///////////////////////////////////////////////////////////////////////
    private ConcurrentHashMap policyFactories = new ConcurrentHashMap();

    public void
    //---------------------------
    register_policy_factory(int type, PolicyFactory policy_factory) {
        Integer pkey = new Integer(type);
        // A second factory for the same policy type fails with BAD_INV_ORDER; the first one stays
        // registered.
        if (policyFactories.get(pkey) != null) {
            throw new BAD_INV_ORDER(
                    "A PolicyFactory already exists for PolicyType " + type,
                    1330446348,
                    CompletionStatus.COMPLETED_NO);
        }
        policyFactories.putIfAbsent(pkey, policy_factory);
    }

    public PolicyFactory get_policy_factory(int type) {
        Integer pkey = new Integer(type);
        return (PolicyFactory) policyFactories.get(pkey);
    }

    @Override
    public Policy
    //---------------------------
    create_policy(int type, org.omg.CORBA.Any any)
            throws org.omg.CORBA.PolicyError {
        checkState();

        Integer pkey = new Integer(type);

        // With no factory for the type, PolicyError is raised with reason 0.
        if (policyFactories.get(pkey) == null) {
            throw new PolicyError(
                    "A PolicyFactory does not exist for PolicyType " + type,
                    (short) 0);
        }

        return ((PolicyFactory) policyFactories.get(pkey)).create_policy(type,
                any);
    }

//////////////////////////////////////////////////////////////////
// INS Support
//////////////////////////////////////////////////////////////////

    // Created on the first published INS service.
    private INSRegistry insRegistry = null;

    protected void
    //----------------------------------
    publishINSService(String key, org.omg.CORBA.Object obj) {
        // LocalObjects are skipped silently. The INS registry is created on the first publish and
        // given to the subcontract registry at the same time.
        if (!(obj instanceof org.omg.CORBA.LocalObject)) {

            if (insRegistry == null) {
                insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB) this);
                // Hand the registry to the subcontract registry as well
                ((com.ibm.rmi.SubcontractRegistry)
                        getSubcontractRegistry()).setINSRegistry(insRegistry);
            }
            insRegistry.registerService(key, obj);
        }
    }

    // Plugin accessors

    public PMIPlugin getPMIServer() {
        if(checkedPMIPlugin)
            return pmiServer;
        
        // Same caching rule as getWLMPlugin: a null from an ORB that is still initializing is not
        // remembered.
        int savedState = checkState(true);	// Allow null PMI plugin as this may be called during ORB initialization
        if (pluginRegistry != null)
            pmiServer = (PMIPlugin) pluginRegistry.getInstance(PMI_PLUGIN);
        
        if(pmiServer!=null || savedState>1)	// Don't check plugin again if it has already been set or it may not be set
        	checkedPMIPlugin = true;
        
        return pmiServer;
    }

    public LSDPlugin getLSDPlugin() {
    	if(checkedLSDPlugin)
    		return lsdPlugin;
    	
    	// Same caching rule as getWLMPlugin: a null from an ORB that is still initializing is not
    	// remembered.
    	int savedState = checkState(true);	// Allow null LSD plugin as this may be called during ORB initialization
    	
        if (pluginRegistry != null)
            lsdPlugin = (LSDPlugin) pluginRegistry.getInstance(LSD_PLUGIN);
        
        if(lsdPlugin!=null || savedState>1)	// Don't check plugin again if it has already been set or it may not be set
        	checkedLSDPlugin = true;
        
        return lsdPlugin;
    }

    public J2EEContainerPlugin getJ2EEContainerPlugin() {
	    if(checkedJ2EEPlugin)
	            return j2EEPlugin;

    	// Same caching rule as getWLMPlugin: a null from an ORB that is still initializing is not
    	// remembered. register_value_factory and unregister_value_factory rely on this getter.
    	int savedState = checkState(true);	// Allow null J2EE plugin as this may be called during ORB initialization
        if (null != pluginRegistry)
            j2EEPlugin = (J2EEContainerPlugin) pluginRegistry.getInstance(J2EE_CONTAINER_PLUGIN);
        
        if(j2EEPlugin!=null || savedState>1)	// Don't check plugin again if it has already been set or it may not be set
        	checkedJ2EEPlugin = true;
        
        return j2EEPlugin;
    }

    /**
     * find a plugin in the registry
     *
     * @param clsName the Plugin's name
     * @return the ORBPlugin found or null if not found
     */
    @Override
    public Plugin getPlugin(String clsName) {
        checkState();

        Plugin plugin = null;
        if (pluginRegistry != null) {
            plugin = pluginRegistry.getInstance(clsName);
        }
        return plugin;
    }

    @Override
    public Plugin[] getPlugins(String className) {
        checkState();

        Plugin[] plugins = null;
		if(pluginRegistry != null) {
                plugins = pluginRegistry.getInstances(className);
		}

		return plugins;
	}

	@Override
	public Plugin[] getPlugins() {
        checkState();

        Plugin[] plugins = null;
        if (pluginRegistry != null) {
            plugins = pluginRegistry.getInstances();
        }

        return plugins;
    }

    // Per-thread servant for proxy stub invokes.
    private static ThreadLocal proxyInvoke = new ThreadLocal();

    /**
     * The holder is static, so the value is per thread across all ORB instances. Callers clear it
     * with clearProxyServantInvoke after the invoke.
     */
    public void setProxyServantInvoke(ServantObject sv) {
        proxyInvoke.set(sv);
    }

    public ServantObject getProxyServantInvoke() {
        return (ServantObject) proxyInvoke.get();
    }

    public void clearProxyServantInvoke() {
        proxyInvoke.set(null);
    }

    ///////////////////////////////////////////////////////////////////////
    // ORB State Machine functions
    ///////////////////////////////////////////////////////////////////////

    private int orbState;    // Current orb state

    /**
     * The plugin getters compare the saved state with "> 1" to mean INITIALIZED or later. These
     * values must therefore stay in ascending order of the ORB lifecycle. checkState throws for
     * NOTREADY and DESTROYED, throws for INACTIVE unless shutdownOk is true, and lets ACTIVE,
     * INITIALIZED and SHUTDOWN through.
     */
    public static final int NOTREADY = 0;        // newly constructed
    public static final int ACTIVE = 1;        // while set_parameters() runs
    public static final int INITIALIZED = 2;        // initialization complete
    public static final int SHUTDOWN = 3;
    public static final int INACTIVE = 4;
    public static final int DESTROYED = 5;
}
