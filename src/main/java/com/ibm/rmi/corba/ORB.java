/*
 * Implements the shared core of an IIOP ORB: it reads and checks its configuration, starts
 * plugins, transports and interceptors in a fixed order, and serves the standard CORBA ORB
 * operations on top of that. Start-up runs from set_parameters into orbParameters. readProperties
 * merges settings from the orb.properties files, system properties, ORB.init properties and
 * command-line or applet input, and parseProperties turns them into the fields below; plugins,
 * initial references and interceptors are then instantiated and initialized. The life-cycle state
 * is set to ACTIVE while this runs and to INITIALIZED once it succeeds, and checkState guards many
 * public operations against use before initialization or after shutdown. Plugin lookups are cached
 * once the ORB is past ACTIVE. Deferred DII requests share a vector and a flag that
 * get_next_response waits on.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.AsynchronousServantPlugin;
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
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.iiop.SocketTimerThread;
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
import com.ibm.rmi.util.PackedObjectSupportCheck;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Validator;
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
 * Stream creation and the client GIOP are left abstract for subclasses. The constructor and
 * several init steps cast this to com.ibm.CORBA.iiop.ORB or com.ibm.rmi.iiop.ORB, so a concrete
 * subclass has to be one of those for construction and POA creation to work.
 */
public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory, GIOPVersionProvider {
	private static final String CLASS = ORB.class.getName();

	// plugin constants, id constants
	public static final String LSD_PLUGIN = LSDPlugin.class.getName();
	/**
	 * Plugin ids are the fully qualified names of the plugin types, and the plugin registry is
	 * keyed by these strings, so getPlugin(PMI_PLUGIN) and the cached getters below reach the same
	 * entries.
	 */
	public static final String PMI_PLUGIN = PMIPlugin.class.getName();
	public final static String ASYNCH_PLUGIN = AsynchronousServantPlugin.class.getName();

	public static final String WLM_PLUGIN = WLMPlugin.class.getName();

	public static final String J2EE_CONTAINER_PLUGIN = J2EEContainerPlugin.class.getName();
	/**
	 * The ids below stay private because only initializePrereqPlugins and decideTransportMode
	 * decide when the thread pool, transport, reader pool and channel plugins are started.
	 */
	private static final String THREADPOOL_PLUGIN = ThreadPool.class.getName();
	private static final String TRANSPORT_PLUGIN = Transport.class.getName();
	private static final String READERPOOL_PLUGIN = ReaderPool.class.getName();
	private static final String IIOPCHANNEL_PLUGIN = IIOPChannelPlugin.class.getName();
	private static final String GIOPCHANNEL_PLUGIN = GIOPChannelPlugin.class.getName();

	/**
	 * Plugins that are initialized first.
	 */
	private static final String[] FIRST_PREREQ_PLUGINS = {
			PMI_PLUGIN
			, PropertyManager.class.getName()
			, ASYNCH_PLUGIN
	};

	/**
	 * Plugins that are initialized after the first prereq plugins and
	 * before the default subcontracts are registered.
	 */
	private static final String[] SECOND_PREREQ_PLUGINS = {
			SubcontractInit.class.getName()
	};

	// The DII Requests sent deferred through this ORB that are still
	// waiting to be collected by get_next_response().
	private Vector _dynamicRequests = new Vector();

	// Set when a deferred invocation response is received.
	SynchVariable _svResponseReceived = new SynchVariable();

	// Bootstrap host/port and the host/port the ORB listens on.
	protected String ORBInitialHost = null;
	/**
	 * Set from com.ibm.CORBA.BootstrapPort, or from its deprecated OMG name, and falls back to
	 * defaultInitialServicesPort (2809) in parseProperties.
	 */
	protected int ORBInitialPort;
	protected String ORBServerHost = null;
	/**
	 * Stays 0, meaning a system-assigned listener port, unless ListenerPort parses as an integer
	 * or ORBListenEndpoints gives a port.
	 */
	protected int ORBServerPort = 0;

	// Applet initialization
	protected String appletHost = null;
	/**
	 * Set only by the applet overload of set_parameters.
	 */
	protected URL appletCodeBase = null;

	// Native code sets of the local ORB.
	protected int charEncoding = 0x00010001; // the default is ISO8859-1
	protected int wcharEncoding = 0x00010100; // the default is UCS-2
	/**
	 * Zero until com.ibm.CORBA.ORBWCharDefault names UCS2 or UTF16; parseORBWCharDefault then sets
	 * both this field and wcharEncoding to the chosen code set.
	 */
	protected int wcharDefault = 0x00000000;
	/**
	 * Stays -1 unless org.omg.CORBA.ORBServerId, or its deprecated name com.ibm.CORBA.ServerId, is
	 * set; it is never parsed when running in an applet.
	 */
	private int serverId = -1;
	/**
	 * Taken from org.omg.CORBA.ORBId; null when that property is absent.
	 */
	private String orbId = null;
	private boolean noProprietaryActivation = false;

	/**
	 * Kept so that readProperties can apply the command-line arguments last, after every other
	 * source.
	 */
	protected String[] arguments = null;

	/**
	 * readProperties loads these after the files and system properties, so they override both.
	 */
	protected Properties initProps = null;

	protected Applet initApplet = null;

	/**
	 * Parsed from com.ibm.CORBA.BufferSize with a lower bound of 24 bytes.
	 */
	protected int bufferSize = 2048;

	/**
	 * A fragment size equal to the encoder default creates no pool, and a FragmentSize of exactly
	 * "0" turns fragment pooling off.
	 */
	protected int fragmentSize = EncoderOutputStream.getDefaultBufferSize();
	/**
	 * Starts equal to fragmentSize; orbParameters creates the large-data pool only for a
	 * LargeDataBufferSize that differs from the encoder default.
	 */
	protected int largeDataBufferSize = fragmentSize;

	// Capacity of the buffer pools, i.e. how many buffers they can hold.
	protected int outputBufferListSize = 100;
	protected int outputLargeDataBufferListSize = 20;

	/**
	 * Set from com.ibm.CORBA.enableLocateRequest and read back through getLocateRequest.
	 */
	protected boolean useLocateRequest = false;

	// The queue depth of the server socket. A value of 0 means the default
	// should be used.
	protected int queueDepth = 0; // use the default value unless a

	// property says otherwise

	// proxyStubs controls the generation and use of dynamic stub classes.
	// 0 means don't use dynamic stubs.
	// 1 means use dynamic stubs - preferred over regular stubs.
	// 2 means always use dynamic stubs.
	protected int proxyStubs = 0;

	private boolean alwaysUseOMG4796 = false;

	// True unless overridden.
	private boolean useOMG5689 = true;

	private boolean allowUserInterrupt = false;

	// Set by com.ibm.CORBA.DisableOMG3681.
	private boolean enableWCharSend = false;
	/**
	 * Both wchar flags are only ever switched on together, when DisableOMG3681 parses as true.
	 */
	private boolean enableWCharReceive = false;

	private boolean useHarmonyClassLibrary = false;

	// Plugin registry
	protected PluginRegistry pluginRegistry;

	// Subcontract Registry
	protected SubcontractRegistry subcontractRegistry;

	/**
	 * Created fresh in orbParameters before any property is read; getInterceptorManager adds a
	 * state check when reading it.
	 */
	protected InterceptorManager interceptorManager;

	/**
	 * Taken from the com.ibm.CORBA.ObjectResolver entry of the ORB.init properties; both register
	 * overloads refuse to work while it is null.
	 */
	protected ObjectResolver objectResolver = null;

	/**
	 * Used by defaultBootstrapPort when no bootstrap port property is given.
	 */
	final static int defaultInitialServicesPort = 2809;

	protected boolean debug = false;

	/**
	 * Chooses the property sources in readProperties and the default bootstrap host; set by
	 * whichever set_parameters overload runs.
	 */
	protected boolean isRunningInApplet = false;

	// object used to synchronize threads waiting for shutdown
	protected Object shutdownObj = new Object();

	/**
	 * Created in the constructor, so the initial reference table exists before set_parameters
	 * runs.
	 */
	protected InitialReferenceClient initialReferenceClient;

	/**
	 * Maps repository ids to the factories given to register_value_factory; it is a concurrent
	 * map, so lookups need no further lock.
	 */
	protected ConcurrentHashMap valueFactoryCache = new ConcurrentHashMap();

	/**
	 * The builtin manager's property set, which orbParameters passes to parseProperties.
	 */
	protected Properties propList;
	/**
	 * Maps each property key to the single PropertyManager that owns it. readProperties fills it,
	 * and a later manager takes a key over from an earlier one.
	 */
	protected Map propManagers;
	protected BuiltinPropertyManager orbPropMgr;

	/**
	 * Both helpers take this ORB before set_parameters runs; the registry cast needs the concrete
	 * subclass to extend com.ibm.CORBA.iiop.ORB.
	 */
	protected ORB() {
		initialReferenceClient = new InitialReferenceClient(this);
		subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB) this);
	}

	/**
	 * In seconds, parsed from com.ibm.CORBA.SocketWriteTimeout and forced to 0 in channel
	 * framework mode.
	 */
	public int getSocketWriteTimeout() {
		return socketWriteTimeout;
	}

	/**
	 * Null unless socketWriteTimeout was positive when orbParameters finished.
	 */
	public SocketTimerThread getSocketTimer() {
		return socketTimer;
	}

	public PluginRegistry pluginRegistry() {
		return pluginRegistry;
	}

	/**
	 * Throws BAD_INV_ORDER before initialization or after shutdown. The ORB is ACTIVE during
	 * orbParameters, so start-up code may call it.
	 */
	public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager() {
		checkState(false);
		return interceptorManager;
	}

	/**
	 * For callers that have to reach the manager while the ORB is inactive.
	 */
	public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManagerWithoutStateCheck() {
		return interceptorManager;
	}

	/**
	 * Created on the first call and returned on every later call.
	 */
	public DisconnectedDelegate getDisconnectedDelegate() {
		if (null == disconnectedDelegate)
			disconnectedDelegate = new DisconnectedDelegate();
		return disconnectedDelegate;
	}

	/**
	 * Initializes the named plugins one at a time in array order, which is how the order inside
	 * each prerequisite array is kept.
	 */
	private void initializePrereqPlugins(String[] plugins) {
		for (int i = 0; i < plugins.length; i++)
			pluginRegistry.initPlugin(plugins[i]);
	}

	/**
	 * The pool is read back from the registry after initPlugin so that setThreadPool can install
	 * it and clean up any pool it replaces.
	 */
	private void initializeThreadPoolPlugin() {
		pluginRegistry.initPlugin(THREADPOOL_PLUGIN);
		setThreadPool((ThreadPool) pluginRegistry.getInstance(THREADPOOL_PLUGIN));
	}

	/**
	 * True for every policy except NEVER. The policy keeps its ALWAYS default unless channel
	 * framework mode reads a policy from the IIOP channel plugin.
	 */
	public boolean useWorkQueue() {
		return (workQueueUsePolicy != ORBWorkQueueUsePolicy.NEVER);
	}

	/**
	 * Order matters here. The first array and then SubcontractInit have to be running before the
	 * default subcontracts are registered. useCFW has to reflect decideTransportMode already,
	 * because it decides which transport plugins start.
	 */
	private void initializePrereqPlugins() {
		initializePrereqPlugins(FIRST_PREREQ_PLUGINS);
		initializePrereqPlugins(SECOND_PREREQ_PLUGINS);

		// Registering the default subcontracts requires the plugins
		// in SECOND_PREREQ_PLUGINS.
		getSubcontractRegistry().registerDefaultSubcontracts();

		// A bootstrap server is created only when server subcontract 0 is exactly ServerDelegate,
		// not a subclass of it.
		if (getSubcontractRegistry().getServerSubcontract(0).getClass() == ServerDelegate.class) {
			((com.ibm.CORBA.iiop.ORB) this).createBootstrapServer(null);
		}

		if (useCFW()) {
			pluginRegistry.initPlugin(GIOPCHANNEL_PLUGIN);
			pluginRegistry.initPlugin(IIOPCHANNEL_PLUGIN);

			// The work queue policy comes from the IIOP channel plugin, so that plugin is
			// initialized first. With NEVER, no thread pool is ever set and getThreadPool will
			// throw.
			workQueueUsePolicy = ((IIOPChannelPlugin) getPlugin(IIOPCHANNEL_PLUGIN)).getOrbWorkQueueUsePolicy();
			if (useWorkQueue())
				initializeThreadPoolPlugin();

			setTransportMode();
		} else {
			// Pluggable mode always gets a thread pool and a reader pool, and both are set before
			// the transport plugin is initialized.
			initializeThreadPoolPlugin();

			pluginRegistry.initPlugin(READERPOOL_PLUGIN);
			setReaderPool((ReaderPool) pluginRegistry.getInstance(READERPOOL_PLUGIN));

			// Here setTransportMode runs before the transport plugin is initialized; in the
			// channel branch it runs after both channel plugins.
			setTransportMode();
			pluginRegistry.initPlugin(TRANSPORT_PLUGIN);
			setTransport((Transport) pluginRegistry.getInstance(TRANSPORT_PLUGIN));
		}

		if (Trc.enabled()) {
			Trc.info(Trc.FINEST, pluginRegistry, CLASS, "initializePrereqPlugins:642");
		}
	}

	/**
	 * Initializes the remaining registered plugins; the prerequisite plugins are already running
	 * by then.
	 */
	private void initializePlugins() {
		pluginRegistry.initPlugins();
		if (Trc.enabled()) {
			Trc.info(Trc.FINEST, pluginRegistry, CLASS, "initializePlugins:653");
		}
	}

	/**
	 * Registers the CodecFactory and PICurrent references, then runs the
	 * preInit, postInit and initComplete steps of the ORB initializers.
	 */
	protected void initializeInterceptors(List interceptorClasses) {
		if (Trc.enabled()) {
			Trc.begin(Trc.FINEST, CLASS, "initializeInterceptors:663");
		}

		// Both references are registered before the initializers run, so they already exist during
		// runPreInit and runPostInit.
		CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
		CurrentImpl piCurrent = new CurrentImpl(this);
		try {
			register_initial_reference("CodecFactory", codecFactory);
			register_initial_reference("PICurrent", piCurrent);
		} catch (InvalidName e) {
			// A registration failure becomes INTERNAL, which propagates out of orbParameters and
			// so out of ORB initialization.
			Trc.ffdc(e, CLASS, "initializeInterceptors:673");
			throw new INTERNAL("initializeInterceptors:" + e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
		}

		InterceptorManager im = (InterceptorManager) getInterceptorManager();
		// The result of the preInit step is passed straight to postInit, and initComplete receives
		// the PICurrent registered above.
		im.runPostInit(im.runPreInit(interceptorClasses));
		im.initComplete(piCurrent);

		if (Trc.enabled()) {
			Trc.complete(Trc.FINEST, CLASS, "initializeInterceptors:692");
		}
	}

	/**
	 * Initialize DynAnyFactory.
	 */
	private void initializeDynAnyFactory() {
		if (Trc.enabled()) {
			Trc.begin(Trc.FINEST, CLASS, "initializeDynAnyFactory:703");
		}

		try {
			// Any failure, not only InvalidName, aborts initialization with INTERNAL.
			register_initial_reference("DynAnyFactory", new DynAnyFactoryImpl(this));
		} catch (Exception e) {
			Trc.ffdc(e, CLASS, "initializeDynAnyFactory:710");
			throw new INTERNAL("initializeDynAnyFactory:" + e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
		}

		if (Trc.enabled()) {
			Trc.complete(Trc.FINEST, CLASS, "initializeDynAnyFactory:717");
		}
	}

	// Lazily initialized RootPOA.
	private POAImpl rootPOA;

	/**
	 * Synchronized together with the null check, so two threads resolving RootPOA at once create
	 * only one root POA. POACurrent is registered ahead of it.
	 */
	private synchronized void initializePOA() {
		if (Trc.enabled()) {
			Trc.begin1(Trc.FINEST, Trc.clz(rootPOA), CLASS, "initializePOA:727");
		}

		if (rootPOA == null) {
			try {
				register_initial_reference("POACurrent", new POACurrent());
				rootPOA = POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB) this);
				register_initial_reference("RootPOA", rootPOA);
			} catch (Exception e) {
				Trc.ffdc(e, CLASS, "initializePOA:738");
				throw new INTERNAL("initializePOA:" + e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
			}
		}

		if (Trc.enabled()) {
			Trc.complete(Trc.FINEST, Trc.clz(rootPOA), CLASS, "initializePOA:745");
		}
	}

	/**
	 * Process-wide flag, so RAS setup runs once for all ORB instances of this class.
	 */
	private static Boolean ORBRasInitialized = new Boolean(false);
	/**
	 * Holds the previous logger when it was a buffering logger, so that traceBufferedTrace can
	 * replay its contents into the new logger.
	 */
	private static BufferedTrcLogger traceBuffer = null;

	/**
	 * Installs the message and trace loggers from the named RAS manager class.
	 * DefaultORBRasManager is used when the name is null or empty, or when the class cannot be
	 * loaded and instantiated.
	 */
	private static void initializeORBRas(String orbRasManagerClassName, boolean isRunningInApplet) {
		synchronized (ORBRasInitialized) {
			if (ORBRasInitialized)
				return;

			ORBRasManager orbRasManager = null;

			// Use DefaultORBRasManager if RasManager is null/empty or if the
			// instantiation of RasManager fails.
			boolean defaultManager = ((orbRasManagerClassName == null) ||
					orbRasManagerClassName.equals("")) ? true : false;

			// A load or instantiation failure falls back to the default manager and prints the
			// cause to stderr, because the trace logger has not been replaced yet.
			if (!defaultManager) {
				try {
					orbRasManager = (ORBRasManager) Util.loadClass(orbRasManagerClassName, null, null).newInstance();
				} catch (Exception e) {
					defaultManager = true;
					System.err.println("Could not start RAS Manager " + orbRasManagerClassName);
					e.printStackTrace();
				}
			}

			// use the Default RAS Manager
			if (defaultManager) {
				orbRasManager = new DefaultORBRasManager();
			}

			// The current logger is captured before logging is switched off, so the trace buffered
			// so far can still be replayed.
			if (Trc.logger() instanceof BufferedTrcLogger) {
				traceBuffer = (BufferedTrcLogger) Trc.logger();
			}
			Trc.logger().setLogging(false);

			// The new loggers replace the old ones globally, for this ORB and every later one.
			Trc.msgLogger(orbRasManager.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas"));
			Trc.logger(orbRasManager.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas"));
			Trc.inApplet(isRunningInApplet);

			ORBRasInitialized = Boolean.TRUE;
		}
	}

	protected int getServerId() {
		return serverId;
	}

	protected String getORBId() {
		return orbId;
	}

	/**
	 * Get property, only one manager will be available per property
	 * @return the value of the property
	 */
	protected String getProperty(String key) {
		// Returns null for a null key or for a key no manager claimed in readProperties; otherwise
		// the owning manager answers.
		if (key != null && propManagers.containsKey(key)) {
			return ((PropertyManager) propManagers.get(key)).getProperty(key);
		}
		return null;
	}

	/**
	 * Update the property
	 * @return the result of the property manager, false if the property is not managed
	 */
	public boolean setProperty(String key, String newValue) {
		// Returns false for an unmanaged key and stores nothing; for a managed key the owner
		// decides whether the update is accepted.
		if (key != null && propManagers.containsKey(key)) {
			return ((PropertyManager) propManagers.get(key)).setProperty(key, newValue);
		} else {
			return false;
		}
	}

	//
	// Support for bootstrap
	//
	protected String getBootstrapHost() {
		return ORBInitialHost;
	}

	protected String getLocalHost() {
		return ORBServerHost;
	}

	/**
	 * If the local host was explicitly specified, returns the specified
	 * local host; otherwise returns null.
	 */
	public String getUserSpecifiedLocalHost() {
		// usingDefaultLocalHost is cleared by com.ibm.CORBA.LocalHost or by a host given in
		// org.omg.CORBA.ORBListenEndpoints.
		return (usingDefaultLocalHost) ? null : ORBServerHost;
	}

	protected int getBootstrapPort() {
		return ORBInitialPort;
	}

	protected URL getInitialReferencesURL() {
		return initialReferenceClient.getServicesURL();
	}

	public synchronized int getListenerPort() {
		return ORBServerPort;
	}

	private ThreadPool fThreadPool = null;
	private Boolean fThreadPoolKey = new Boolean(true);

	/**
	 * Throws NullPointerException with a localized message if no pool was ever set, as in channel
	 * framework mode with the NEVER policy. The null check sits outside the lock; only the read is
	 * synchronized.
	 */
	public ThreadPool getThreadPool() {
		if (fThreadPool == null) {
			String message = Utility.getMessage("ORB.NullgetThreadPool");
			if (Trc.enabled()) {
				Trc.fail(message, " useWorkQueue=", Trc.str(useWorkQueue()), CLASS, "getThreadPool:946");
			}
			throw new NullPointerException(message);
		}

		synchronized (fThreadPoolKey) {
			return fThreadPool;
		}
	}

	/**
	 * Rejects null. Under the lock it then cleans up a different previous pool before replacing
	 * it; setting the same instance again skips the cleanup.
	 */
	protected void setThreadPool(ThreadPool pool) {
		if (pool == null) {
			String message = Utility.getMessage("ORB.NullsetThreadPool");
			if (Trc.enabled()) {
				Trc.fail(message, CLASS, "setThreadPool:966");
			}
			throw new NullPointerException(message);
		}

		synchronized (fThreadPoolKey) {
			if (Trc.enabled()) {
				Trc.info(Trc.FINE, "Setting ThreadPool plugin=", pool, CLASS, "setThreadPool:971");
			}
			// Clean up a previously set pool that is being replaced.
			if (pool != fThreadPool && fThreadPool != null) {
				fThreadPool.cleanup();
			}
			fThreadPool = pool;
		}
	}

	private ReaderPool fReaderPool = null;
	private Boolean fReaderPoolKey = new Boolean(true);

	/**
	 * The reader pool is set only in pluggable transport mode, so in channel framework mode this
	 * throws.
	 */
	public ReaderPool getReaderPool() {
		if (fReaderPool == null) {
			String message = Utility.getMessage("ORB.NullgetReaderPool");
			if (Trc.enabled()) {
				Trc.fail(message, CLASS, "getReaderPool:1002");
			}
			throw new NullPointerException(message);
		}

		synchronized (fReaderPoolKey) {
			return fReaderPool;
		}
	}

	private void setReaderPool(ReaderPool pool) {
		if (pool == null) {
			String message = Utility.getMessage("ORB.NullsetReaderPool");
			if (Trc.enabled()) {
				Trc.fail(message, CLASS, "setReaderPool:1021");
			}
			throw new NullPointerException(message);
		}

		synchronized (fReaderPoolKey) {
			if (Trc.enabled()) {
				Trc.info(Trc.FINE, "Setting reader pool plugin = ", pool, CLASS, "setReaderPool:1026");
			}
			fReaderPool = pool;
		}
	}

	private Boolean fTransportKey = new Boolean(true);

	/**
	 * Hands the plugin to the TransportManager returned by getTransport instead of storing it
	 * here; null is rejected first.
	 */
	protected void setTransport(Transport transport) {
		if (transport == null) {
			String message = Utility.getMessage("ORB.NullsetTransport");
			if (Trc.enabled()) {
				Trc.fail(message, CLASS, "setTransport:1055");
			}
			throw new NullPointerException(message);
		}

		synchronized (fTransportKey) {
			if (Trc.enabled()) {
				Trc.info(Trc.FINE, "Setting Transport plugin = ", transport, CLASS, "setTransport:1061");
			}
			((TransportManager) getTransport()).setTransport(transport);
		}
	}

	/**
	 * parseTransportMode may set the mode from com.ibm.CORBA.TransportMode, and
	 * decideTransportMode may change it depending on which plugins were named.
	 */
	private final TransportPolicy transportPolicy = new TransportPolicy();

	private ORBWorkQueueUsePolicy workQueueUsePolicy = ORBWorkQueueUsePolicy.ALWAYS;

	/**
	 * True only in channel framework mode. It decides plugin start-up, disables the socket write
	 * timeout and sets bit 0x2 of getPartnerExtended.
	 */
	public boolean useCFW() {
		return transportPolicy.getMode() == TransportPolicy.CFW;
	}

	// Main WLM plug-in
	private WLMPlugin fWLMPlugin;
	private boolean checkedWLMPlugin = false;

	/**
	 * The result is cached after the first lookup that either finds the plugin or runs once the
	 * ORB is past ACTIVE. A null during initialization is not cached, so a plugin initialized
	 * later is still found. checkState(true) throws before initialization and after destruction.
	 */
	public WLMPlugin getWLMPlugin() {
		// Shortcut the process.  Return whatever we know already.
		if (checkedWLMPlugin) {
			return fWLMPlugin;
		}

		// Check state of the ORB.
		int state = checkState(true);
		if (pluginRegistry != null) {
			fWLMPlugin = (WLMPlugin) (pluginRegistry.getInstance(WLM_PLUGIN));
		}

		// If we have the plug-in or we are already fully initialized
		// then we don't ever want to call this code again.
		if (fWLMPlugin != null || state > ACTIVE) {
			checkedWLMPlugin = true;
		}

		return fWLMPlugin;
	}

	/**
	 * Returns the ObjectResolver that was passed into ORB.init.
	 */
	protected ObjectResolver getObjectResolver() {
		return objectResolver;
	}

	///////////////////////////////
	//
	// Interface to Registration mechanism
	//
	///////////////////////////////
	public void register(org.omg.CORBA.Object obj, Profile profile) {
		// Uses server subcontract 1 with no user key; an ObjectResolver from ORB.init is required,
		// and any creation failure becomes OBJ_ADAPTER.
		if (Trc.enabled()) {
			Trc.begin1(Trc.FINEST, obj.getClass().getName(), CLASS, "register:1145");
		}

		if (objectResolver == null) {
			Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1148");
			throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126548, CompletionStatus.COMPLETED_NO);
		}

		try {
			getSubcontractRegistry().getServerSubcontract(1).createObjref(null,
					obj,
					profile);
		} catch (Exception e) {
			Trc.ffdc(e, CLASS, "register:1160");
			throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + e.toString(), 1229126539, CompletionStatus.COMPLETED_NO);
		}

		if (Trc.enabled()) {
			Trc.complete(Trc.FINEST, "File read successfully", CLASS, "register:1168");
		}
	}

	/**
	 * Wraps the raw key bytes in a UserKeyImpl and continues in the UserKey overload.
	 */
	public void register(org.omg.CORBA.Object obj, byte[] key, Profile profile) {
		register(obj, new UserKeyImpl(key), profile);
	}

	/**
	 * Unlike the keyless register, this passes the user key to server subcontract 1, so the
	 * reference is built with that key.
	 */
	public void register(org.omg.CORBA.Object obj, UserKey key, Profile profile) {
		if (Trc.enabled()) {
			Trc.begin1(Trc.FINEST, obj.getClass().getName(), CLASS, "register:1195");
		}

		if (objectResolver == null) {
			Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1198");
			throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126549, CompletionStatus.COMPLETED_NO);
		}

		try {
			getSubcontractRegistry().getServerSubcontract(1).createObjref(key, obj, profile);
		} catch (Exception e) {
			Trc.ffdc(e, CLASS, "register:1211");
			throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:" + e.toString(), 1229126540, CompletionStatus.COMPLETED_NO);
		}

		if (Trc.enabled()) {
			Trc.complete(Trc.FINEST, CLASS, "register:1219");
		}
	}

	/**
	 * Behaves as disconnect, except that any failure, including the OBJ_ADAPTER that disconnect
	 * itself throws, is rewrapped as a new OBJ_ADAPTER with COMPLETED_MAYBE.
	 */
	public void unregister(org.omg.CORBA.Object obj) {
		try {
			disconnect(obj);
		} catch (Exception e) {
			Trc.ffdc(e, CLASS, "unregister:1235");
			throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:" + e.toString(), 1229126541, CompletionStatus.COMPLETED_MAYBE);
		}
		return;
	}

	//
	// Property related routines
	//

	//
	// Set properties for an ORB running in an applet.
	//
	@Override
	protected void set_parameters(Applet app, Properties props) {
		// Applet mode keeps the applet and its properties for readProperties, and the host of the
		// applet's codebase later becomes the default bootstrap host.
		isRunningInApplet = true;
		initApplet = app;
		initProps = props;
		if (app != null) {
			appletHost = app.getCodeBase().getHost();
			appletCodeBase = app.getCodeBase();
		}

		// No command line arguments when running as an applet.
		orbParameters(null, app, props);
	}

	//
	// Set properties for an ORB running in an Application.
	//
	@Override
	protected void set_parameters(String[] args, Properties props) {
		// Application mode; the ORB.init properties also supply the ObjectResolver that register
		// needs.
		String methodName = "set_parameters";
		isRunningInApplet = false;
		arguments = args;
		initProps = props;
		if (props != null)
			objectResolver = (ObjectResolver) props.get("com.ibm.CORBA.ObjectResolver");

		orbParameters(args, null, props);

		// Transports are initialized at once only when a listener port was given explicitly,
		// through ListenerPort or the port of ORBListenEndpoints.
		if (!usingDefaultListenerPort) {
			getTransport().initTransports();
		}
	}

	/**
	 * Main method to initialize ORB parameters
	 * @param args - the command line arguments, may be null
	 * @param applet
	 * @param appletProps - the properties passed to ORB.init
	 */
	private void orbParameters(String[] args, Applet applet, Properties appletProps) {
		// While the state is ACTIVE, checkState calls made by the steps below pass. The state
		// becomes INITIALIZED only after every step succeeds, so an exception leaves it at ACTIVE.
		setState(ORB.ACTIVE);
		pluginRegistry = new PluginRegistry((com.ibm.CORBA.iiop.ORB) this);

		interceptorManager = new InterceptorManager(this);
		ArrayList interceptorClasses = new ArrayList();
		ArrayList pluginClasses = new ArrayList();

		// propManagers is created before the builtin manager's properties are read, because
		// readProperties records each key's owner in it.
		propManagers = new HashMap();
		orbPropMgr = new BuiltinPropertyManager(this);
		propList = orbPropMgr.getProperties();

		// Extract the ORBInitializers and the ORB plugins from environmental info
		extractPlugins(interceptorClasses, pluginClasses,
				getSysProps(), appletProps);

		// Parse properties, tracing them to the log file.
		parseProperties(propList);

		// Setup the Buffer Pools if enabled
		if ((fragmentSize > 0) && (fragmentSize != EncoderOutputStream.getDefaultBufferSize())) {
			// Pools exist only for non-default, non-zero sizes; otherwise getBufferPool and
			// getLargeDataBufferPool return null.
			bufferPool = new BufferPool("fragBufferPool", fragmentSize, outputBufferListSize);
		}
		if ((largeDataBufferSize > 0) && (largeDataBufferSize != EncoderOutputStream.getDefaultBufferSize())) {
			if (Trc.enabled()) {
				Trc.info(Trc.FINE, "Creating a pool of ", Trc.str(largeDataBufferSize), "-byte buffers. The capacity of the pool is ", Trc.str(outputLargeDataBufferListSize), CLASS, "orbParameters:1375");
			}

			largeDataBufferPool = new BufferPool("LargeDataBufferPool", largeDataBufferSize, outputLargeDataBufferListSize);
		}

		// Plugins are only instantiated here. decideTransportMode inspects these unloaded
		// instances, and initialization follows in two stages.
		instantiatePlugins(pluginClasses); // set up plugin registry
		decideTransportMode(); // set internal transport policy property
		initializePrereqPlugins();
		// Default initial references are set first from the command-line arguments, then from the
		// ORB.init properties.
		initialReferenceClient.setDefaultRefs(args);
		initialReferenceClient.setDefaultRefsFromProperties(appletProps);
		initializeDynAnyFactory();

		// Register CodecFactory/PICurrent object references and run the interceptors.
		initializeInterceptors(interceptorClasses);

		initializePlugins();

		// The timer receives the connection table and the timeout in milliseconds; the long
		// multiply keeps for example 3000 s as 3000000L ms without int arithmetic.
		if (socketWriteTimeout > 0) {
			socketTimer = new SocketTimerThread(((TransportManager) getTransport()).getConnectionTable(), socketWriteTimeout * 1000L);
			socketTimer.start();
		}

		setState(ORB.INITIALIZED);
	}

	/**
	 * Based on the plugins specified in properties, determine the transport
	 * mode. A transport plugin together with a channel plugin is illegal.
	 */
	private void decideTransportMode() {
		List transportPlugin = pluginRegistry.getUnloadedInstanceList(TRANSPORT_PLUGIN);
		List iiopChannelPlugin = pluginRegistry.getUnloadedInstanceList(IIOPCHANNEL_PLUGIN);
		List giopChannelPlugin = pluginRegistry.getUnloadedInstanceList(GIOPCHANNEL_PLUGIN);
		// init booleans based on specified plugins
		boolean TMspecified = (transportPlugin != null);
		// With no transport plugin, any channel plugin selects channel framework mode; with no
		// plugins named at all, the mode from parseTransportMode or the policy default is kept. A
		// non-null list counts as specified.
		boolean IIOPspecified = (iiopChannelPlugin != null);
		boolean GIOPspecified = (giopChannelPlugin != null);

		// If a Transport plugin is specified, channel plugins are illegal.
		if (TMspecified) {
			// A transport plugin named together with a channel plugin aborts with INTERNAL. If
			// both channel plugins are named, an 's' is inserted at index 6, right after "Plugin",
			// giving "Plugins <IIOP> and <GIOP> are not compatible ...".
			if (IIOPspecified || GIOPspecified) {
				StringBuffer bsf = new StringBuffer("Plugin ");
				if (IIOPspecified) {
					bsf.append(IIOPCHANNEL_PLUGIN);
					if (GIOPspecified) {
						bsf.insert(6, 's');
						bsf.append(" and ").append(GIOPCHANNEL_PLUGIN);
						bsf.append(" are ");
					} else {
						bsf.append(" is ");
					}
				} else {
					bsf.append(GIOPCHANNEL_PLUGIN).append(" is ");
				}
				bsf.append("not compatible with plugin ");
				bsf.append(TRANSPORT_PLUGIN);
				bsf.append(". Review the specified ORB properties ");
				bsf.append("to resolve this conflict.");
				String msg = bsf.toString();
				Trc.ffdc(msg, CLASS, "decideTransportMode:1454");
				throw new INTERNAL(msg, 1229125016, CompletionStatus.COMPLETED_NO);
			} else
				transportPolicy.setMode(TransportPolicy.PLUGGABLE);
		} else if (!IIOPspecified && !GIOPspecified)
			transportPolicy.setMode(transportPolicy.getMode());
		else
			transportPolicy.setMode(TransportPolicy.CFW);
	}

	/**
	 * Instantiate the given ORB plugins in the plugin registry.
	 * @param pluginClasses - List of classes to be instantiated.
	 */
	private void instantiatePlugins(List pluginClasses) {
		pluginRegistry.instantiatePlugins(pluginClasses);
		if (Trc.enabled()) {
			Trc.info(Trc.FINE, pluginRegistry, CLASS, "instantiatePlugins:1477");
		}
	}

	private boolean singleParam(String key) {
		return false;
	}

	/**
	 * Turns -ORB arguments into properties under both prefixes: "-ORBInitialPort 2809" yields
	 * org.omg.CORBA.ORBInitialPort and com.ibm.CORBA.InitialPort, both set to 2809. loadSettings
	 * then copies only the names listed in signatures.
	 */
	private void loadSettingsFromArgs(Properties props, String[] args, String[] signatures) {
		if (args == null)
			return;

		Properties argProps = new Properties();

		// Arguments not starting with -ORB are skipped one at a time, so a stray value is never
		// read as a key.
		for (int i = 0; i < args.length; i++) {
			// only arguments starting with -ORB are considered
			if (args[i] == null || !args[i].startsWith("-ORB"))
				continue;

			if (singleParam(args[i])) {
				argProps.put("org.omg.CORBA." + args[i].substring(1), args[i]);
				argProps.put("com.ibm.CORBA." + args[i].substring(4), args[i]);
			} else if (i + 1 < args.length && args[i + 1] != null) { // check next element is not null

				// The value is the next argument, which is then skipped; a trailing -ORB flag, or
				// one followed by a null, adds nothing.
				argProps.put("org.omg.CORBA." + args[i].substring(1), args[i + 1]);
				argProps.put("com.ibm.CORBA." + args[i].substring(4), args[i + 1]);

				// skip the value
				i++;
			}
		}
		loadSettings(props, argProps, signatures);
	}

	/**
	 * Reads each listed name as an applet parameter and keeps only those present, copying them
	 * through loadSettings. URL-valued names are then made absolute against the applet's document
	 * base.
	 */
	private void loadSettingsFromApplet(Properties props, Applet applet, String[] symbols, String[] urlSymbols) {
		if (applet == null)
			return;

		Properties appletProps = new Properties();
		for (int i = 0; i < symbols.length; i++) {
			String x = applet.getParameter(symbols[i]);

			if (x != null) {
				appletProps.put(symbols[i], x);
			}
		}

		loadSettings(props, appletProps, symbols);

		for (int i = 0; i < urlSymbols.length; i++) {
			String x = props.getProperty(urlSymbols[i]);
			if (x != null) {
				try {
					// Resolve the url relative to the applet's document base.
					URL url = new URL(applet.getDocumentBase(), x);
					// A value that cannot form a URL is left as given.
					props.put(urlSymbols[i], url.toExternalForm());
				} catch (MalformedURLException e) {
				}
			}
		}
	}

	// Reads a system property in a privileged block.
	private static String getSystemProperty(final String name) {
		// Privileged, so the property can be read even when the calling code lacks that permission
		// under a security manager.
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			@Override
			public Object run() {
				return System.getProperty(name);
			}
		});
	}

	// Reads the system properties in a privileged block.
	private static Properties getSysProps() {
		return (Properties) AccessController.doPrivileged(new PrivilegedAction() {
			@Override
			public Object run() {
				return System.getProperties();
			}
		});
	}

	/**
	 * Builds the settings for one property manager. It claims each listed key in propManagers,
	 * then loads the sources in rising precedence so later ones overwrite earlier ones. For
	 * example, a key in the user orb.properties loses to the same key passed to ORB.init.
	 */
	protected Properties readProperties(PropertyManager propMgr, String[] props, String[] urlproperties) {
		if (Trc.enabled()) {
			Trc.begin1(Trc.FINEST, Trc.clz(propMgr), CLASS, "readProperties:1624");
		}
		SourcedProperties properties = new SourcedProperties();

		// With no listed keys an empty result is returned, before the null-manager check.
		if (props == null || props.length == 0)
			return properties;
		if (propMgr == null)
			throw new BAD_PARAM("PropertyManager is null",
				1229124129,
				CompletionStatus.COMPLETED_NO);
		// Override corresponding properties with plugin specific values
		int numProps = props.length;
		for (int i = 0; i < numProps; i++) {
			// A key already owned by another manager is handed over: the earlier owner is told to
			// override it, then the new manager replaces it in the map.
			if (propManagers.containsKey(props[i]))
				((PropertyManager) propManagers.get(props[i])).override(props[i], propMgr);

			propManagers.put(props[i], propMgr);
		}

		// Both orb.properties paths are built from java.home/lib and user.home; a missing file
		// contributes nothing.
		String systemOrbPropertiesFile = getSystemProperty("java.home") +
			File.separator + "lib" + File.separator + "orb.properties";
		String userOrbPropertiesFile = getSystemProperty("user.home") + File.separator + "orb.properties";

		// Later loads take precedence over earlier ones.
		if (!isRunningInApplet) {
			// Applications:
			// load settings from default settings
			properties.setDefaultSource("File: " + systemOrbPropertiesFile);
			loadSettings(properties, loadPropsFromFile(systemOrbPropertiesFile), props);

			// load settings from user specific settings
			properties.setDefaultSource("File: " + userOrbPropertiesFile);
			loadSettings(properties, loadPropsFromFile(userOrbPropertiesFile), props);

			// load settings from system properties
			properties.setDefaultSource("System properties");
			// System properties and command-line arguments are consulted only for applications.
			loadSettings(properties, getSysProps(), props);

			// load settings passed in through the ORB.init(...) call.
			properties.setDefaultSource("ORB.init");
			loadSettings(properties, initProps, props);

			// command line args
			properties.setDefaultSource("Command line args");
			loadSettingsFromArgs(properties, arguments, props);
		} else {
			// Applets:
			// load settings from default settings file
			properties.setDefaultSource(systemOrbPropertiesFile);
			loadSettings(properties, loadPropsFromFile(systemOrbPropertiesFile), props);

			// load settings from user specific settings file
			properties.setDefaultSource(userOrbPropertiesFile);
			loadSettings(properties, loadPropsFromFile(userOrbPropertiesFile), props);

			// load settings passed in through the ORB.init(...) call.
			properties.setDefaultSource("ORB.init");
			loadSettings(properties, initProps, props);

			// load settings from applet parameters
			properties.setDefaultSource("Applet parameter");
			// Applets take their final overrides from applet parameters, with URL-valued keys
			// resolved against the document base.
			loadSettingsFromApplet(properties, initApplet, props, urlproperties);
		}

		// Resets the source label so that later puts are not credited to the last source.
		properties.setDefaultSource(null);
		if (Trc.enabled() && orbPropMgr != null) {
			orbPropMgr.traceProperties(properties);
		}

		checkForSupportedWASProperties(properties);

		return properties;
	}

	/**
	 * Reads a properties file in a privileged block. A missing file yields an empty set; a read
	 * error is traced, and whatever was loaded is returned.
	 */
	private Properties loadPropsFromFile(final String orbPropertiesString) {
		return (Properties) AccessController.doPrivileged(new PrivilegedAction() {
			@Override
			public Object run() {
				if (Trc.enabled()) {
					Trc.info(Trc.FINE, "Looking for file: '", orbPropertiesString, "'", CLASS, "loadPropsFromFile:1701");
				}

				Properties properties = new Properties();

				try {
					File file = new File(orbPropertiesString);
					if (!file.exists()) {
						if (Trc.enabled()) {
							Trc.info(Trc.FINE, "File '", orbPropertiesString, "' not found", CLASS, "loadPropsFromFile:1707");
						}
						return properties;
					}
					// Closed in finally, so a failed load does not leave the stream open.
					FileInputStream input = new FileInputStream(file);
					try {
						properties.load(input);
					} finally {
						input.close();
					}

					if (Trc.enabled()) {
						Trc.info(Trc.FINEST, "File '", orbPropertiesString, "' read successfully", CLASS, "loadPropsFromFile:1719");
					}
				} catch (IOException ex) {
					Trc.warn("File '", orbPropertiesString, "' could not be read", CLASS, "loadPropsFromFile:1721");
					Trc.ffdc(ex, CLASS, "loadPropsFromFile:1722");
				}
				return properties;
			}
		});
	}

	private void loadSettings(Properties myProperties, Properties properties, String[] props) {
		loadSettings(myProperties, properties, props, null);
	}

	/**
	 * Copies only keys named in props, optionally filtered by the propType regex, and only when
	 * the key and value pass the Validator length checks. A null source is ignored, and an entry
	 * that is too long is skipped without a trace.
	 */
	private void loadSettings(Properties myProperties, Properties properties, String[] props, String propType) {
		if (properties == null)
			return;
		// for each known property, check if given settings define it
		for (int i = 0; i < props.length; i++) {
			if (propType == null || props[i].matches(propType)) {
				String getProp = properties.getProperty(props[i]);

				if (getProp != null) {
					boolean keyLengthOk = Validator.isValidPropertyKeyLength(props[i]);
					boolean valueLenghtOk = Validator.isValidPropertyValueLength(getProp);
					if (keyLengthOk && valueLenghtOk)
						myProperties.put(props[i], getProp);
				}
			}
		}
	}

	/**
	 * Property name prefixes whose remainder is the class name, e.g.
	 * "...ORBInitializerClass.a.b.Init" refers to a.b.Init.
	 */
	private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
	private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";

	/**
	 * Scans the system file, the user file, the system properties and then the ORB.init
	 * properties, so a later source can disable a class an earlier one added by giving it the
	 * value false.
	 */
	private void extractPlugins(List interceptorClasses, List pluginClasses, Properties sysProps, Properties appletProps) {
		// Later sources may disable plugins added by earlier ones.
		String systemOrbPropertiesFile = getSystemProperty("java.home") +
			File.separator + "lib" + File.separator + "orb.properties";
		String userOrbPropertiesFile = getSystemProperty("user.home") + File.separator + "orb.properties";

		extractPlugins(interceptorClasses, pluginClasses, loadPropsFromFile(systemOrbPropertiesFile));
		extractPlugins(interceptorClasses, pluginClasses, loadPropsFromFile(userOrbPropertiesFile));
		extractPlugins(interceptorClasses, pluginClasses, sysProps);
		extractPlugins(interceptorClasses, pluginClasses, appletProps);
	}

	/**
	 * For each name under either prefix, the value "false" in any case removes the class, and any
	 * other value, even an empty one, adds it once. A property with nothing after the prefix is
	 * ignored.
	 */
	private void extractPlugins(List interceptorClasses, List pluginClasses, Properties properties) {
		if (properties == null)
			return;

		Enumeration e = properties.propertyNames();
		while (e.hasMoreElements()) {
			String property = (String) e.nextElement();

			if (property.startsWith(INIT_CLASS)) {
				String name = property.substring(INIT_CLASS.length());
				String status = (String) properties.get(property);
				boolean enable = true;
				if (status != null && status.equalsIgnoreCase("false"))
					enable = false;

				if (name.length() > 0) {
					if (enable) {
						// A duplicate is warned about and skipped, so each initializer is listed
						// once however many sources name it.
						if (interceptorClasses.contains(name)) {
							Trc.warn("Already specified - skipping interceptor: ", name, CLASS, "extractPlugins:1833");
						} else {
							if (Trc.enabled()) {
								Trc.info(Trc.FINE, "Add interceptor: ", name, CLASS, "extractPlugins:1837");
							}
							interceptorClasses.add(name);
						}
					} else {
						if (Trc.enabled()) {
							Trc.info(Trc.FINE, "Disable interceptor: ", name, CLASS, "extractPlugins:1823");
						}
						try {
							interceptorClasses.remove(name);
						} catch (IllegalArgumentException exc) {
							if (Trc.enabled()) {
								Trc.info(Trc.FINE, "interceptor: ", name, " not on list", CLASS, "extractPlugins:1830");
							}
						}
					}
				}
			} else if (property.startsWith(PLUG_CLASS)) {
				String name = property.substring(PLUG_CLASS.length());
				String status = (String) properties.get(property);

				boolean enable = true;
				if (status != null && status.equalsIgnoreCase("false"))
					enable = false;

				if (name.length() > 0) {
					if (enable) {
						if (pluginClasses.contains(name)) {
							Trc.warn("Already specified - skipping plugin: ", name, CLASS, "extractPlugins:1864");
						} else {
							if (Trc.enabled()) {
								Trc.info(Trc.FINE, "Add Plugin: ", name, CLASS, "extractPlugins:1868");
							}
							pluginClasses.add(name);
						}
					} else {
						try {
							if (Trc.enabled()) {
								Trc.info(Trc.FINE, "Disable Plugin: ", name, CLASS, "extractPlugins:1855");
							}
							pluginClasses.remove(name);
						} catch (IllegalArgumentException exc) {
							if (Trc.enabled()) {
								Trc.info(Trc.FINE, "Plugin ", name, " not on list", CLASS, "extractPlugins:1861");
							}
						}
					}
				}
			}
		}
	}

	// Note that mappings is allowed to be null.
	private void checkForDeprecatedProperty(SourcedProperties props, String newProp, String deprecated) {
		checkForDeprecatedProperty(props, newProp, deprecated, null);
	}

	/**
	 * Moves a deprecated setting onto its replacement. If the new key has a non-empty value, that
	 * value wins and a differing deprecated value is only traced as a clash. Otherwise the
	 * deprecated value, translated through mappings when one is given, is stored under the new
	 * key.
	 */
	private void checkForDeprecatedProperty(SourcedProperties props, String newProp, String deprecated, HashMap mappings) {
		String methodName = "checkForDeprecatedProperty";
		String first = props.getProperty(newProp);
		String second = props.getProperty(deprecated);
		String firstMapped = null;
		// For example, sendCodeSetContext=true maps to "always", while a value missing from the
		// map, such as "maybe", maps to null.
		if (mappings != null) {
			firstMapped = (String) mappings.get(second);
		}

		if (first != null && !"".equals(first)) {
			// New property was set. Check for deprecated setting.
			if (second != null) {
				boolean clash = false;
				// Without a map the raw values are compared ignoring case; with one the mapped
				// value is compared, so SendConnectionContexts=always and sendCodeSetContext=true
				// do not clash.
				if (firstMapped == null)
					clash = !first.equalsIgnoreCase(second);
				else
					clash = !first.equalsIgnoreCase(firstMapped);

				if (clash) {
					// clash --> ignore deprecated property
					orbPropMgr.tracePropertyError(deprecated,
							second,
							first,
							props.getSource(deprecated),
							methodName + ":1937",
							"Deprecated property '" + deprecated + "' clashes with "
									+ "property '" + newProp + "' - property ignored.");
				}
			}
			return;
		}

		// New property not set:
		// Did user set deprecated property?
		if (second != null) {
			String value = second;
			if (mappings != null)
				value = firstMapped;

			// Reached only through a mapping: a deprecated value with no mapping is warned about
			// and not copied.
			if (value == null) {
				Trc.warn("Invalid value (", second, ") given for deprecated property ", deprecated, ". "
						+ "The property will not be set.", CLASS, methodName + ":1921");
				return;
			}
			// The recorded source is the latest source with " (<deprecated name>: Deprecated)"
			// appended, so the trace shows where the value really came from.
			BuiltinPropertyManager.setSourcedProperty(props,
					newProp,
					value,
					BuiltinPropertyManager.getLatestSource(props) + " (" + deprecated + ": Deprecated)");
		}
	}

	/**
	 * Runs before any of the new names is parsed in parseProperties, so a value given only under a
	 * deprecated name is already in place.
	 */
	private void checkForDeprecatedProperties(SourcedProperties props) {
		checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapHost", "org.omg.CORBA.ORBInitialHost");
		checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapPort", "org.omg.CORBA.ORBInitialPort");
		checkForDeprecatedProperty(props, "com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices");
		checkForDeprecatedProperty(props, "com.ibm.CORBA.ListenerPort", "com.sun.CORBA.ORBServerPort");
		checkForDeprecatedProperty(props, "com.ibm.CORBA.LocalHost", "com.sun.CORBA.ORBServerHost");
		checkForDeprecatedProperty(props, "com.ibm.CORBA.SendConnectionContexts", "com.ibm.CORBA.sendCodeSetContext", sendConnectionContextsMap);
		checkForDeprecatedProperty(props, "org.omg.CORBA.ORBServerId", "com.ibm.CORBA.ServerId");
	}

	// Warns of properties that are currently not implemented.
	private void checkForUnimplementedProperty(Properties props, String prop) {
		// Only writes a diagnostic; the property is still parsed later into
		// noProprietaryActivation.
		if (props != null && props.containsKey(prop)) {
			Trc.ffdc("PLEASE NOTE that '" + prop + "' is currently not implemented" +
				" and has no effect on ORB behaviour.",
					CLASS,
					"checkForUnimplementedProperty:1993");
		}
	}

	private void checkForUnimplementedProperties(Properties props) {
		checkForUnimplementedProperty(props, "org.omg.CORBA.ORBNoProprietaryActivation");
	}

	private void checkForSupportedWASProperties(SourcedProperties props) {
		// check for com.ibm.CORBA.iiop props
		if (props.containsKey("com.ibm.CORBA.iiop.noLocalCopies")) {
			noLocalCopies = parseBooleanProperty(noLocalCopies, "com.ibm.CORBA.iiop.noLocalCopies", props, "checkForSupportedWASProperties:2022");
		}
	}

	/**
	 * Applets bootstrap to the host that served them; applications use this machine's address.
	 */
	private String defaultBootstrapHost() {
		return (isRunningInApplet ? appletHost : defaultLocalHost());
	}

	private int defaultBootstrapPort() {
		return defaultInitialServicesPort;
	}

	/**
	 * Returns the textual IP address, not a host name; a lookup failure aborts initialization with
	 * INTERNAL.
	 */
	private String defaultLocalHost() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			Trc.ffdc(e, CLASS, "defaultLocalHost:2054");
			throw new INTERNAL("defaultLocalHost:" + e.toString(), 1229124995, CompletionStatus.COMPLETED_NO);
		}
	}

	/**
	 * Order matters throughout. RAS and debug settings come first so the later parsing is traced,
	 * and deprecated names are mapped before their replacements are read. SINOClient precedes
	 * InitialReferencesURL, and LocalHost and ListenerPort precede the ORBListenEndpoints
	 * override. highWaterMark precedes lowWaterMark, which it bounds.
	 */
	private void parseProperties(Properties props) {
		SourcedProperties properties = toSourcedProperties(props);

		// Must be done first: set up the RAS manager.
		String rasManagerClassName = null;
		String outputType = properties.getProperty("com.ibm.CORBA.Debug.Output");
		// When debug output goes to stderr or stdout, the RasManager property is ignored and the
		// default manager is used.
		if (!("stderr".equals(outputType) || "stdout".equals(outputType)))
			rasManagerClassName = properties.getProperty("com.ibm.CORBA.RasManager");
		initializeORBRas(rasManagerClassName, isRunningInApplet);

		// Enable debugging as soon as the properties are known.
		String debugState = parseDebugProperties(properties);

		Version.logVersions();
		Version.checkVersions();
		// Replays trace buffered before RAS setup, now that logging has been configured.
		traceBufferedTrace();
		if (Trc.enabled()) {
			if (Trc.enabled()) {
				Trc.info(Trc.FINE, "ORB.init call sequence: ", Trc.stack("org.omg.CORBA.ORB.init"), CLASS, "parseProperties:2123");
			}

			checkForUnimplementedProperties(properties);
		}

		BuiltinPropertyManager.IntParser intParser = orbPropMgr.intParser;

		traceDebugProperties(properties, debugState, "parseProperties:2135");

		// handle deprecated properties
		checkForDeprecatedProperties(properties);

		serverKeepAlive = parseBooleanProperty(serverKeepAlive, "com.ibm.CORBA.EnableServerKeepAlive", properties, "parseProperties:2144");
		codebaseURLEnabled = parseBooleanProperty(codebaseURLEnabled, "com.ibm.CORBA.CodebaseURLEnabled", properties, "parseProperties:2147");
		isSINOClient = parseBooleanProperty(isSINOClient, "com.ibm.CORBA.SINOClient", properties, "parseProperties:2152");
		// The bounds are 1 and the current maxGIOPMinor, so the property can lower the GIOP minor
		// version below its default of 2 but never raise it.
		maxGIOPMinor = (byte) intParser.boundedValueOf(properties, "com.ibm.CORBA.MaxGIOPMinor", 1, maxGIOPMinor, maxGIOPMinor, "parseProperties:2158", false);
		// A value given under the deprecated ORBInitialHost or ORBInitialPort name was already
		// copied here by checkForDeprecatedProperties.
		ORBInitialHost = parseStringProperty(properties, "com.ibm.CORBA.BootstrapHost", defaultBootstrapHost(), "parseProperties:2164");
		ORBInitialPort = intParser.valueOf(properties, "com.ibm.CORBA.BootstrapPort", defaultBootstrapPort(), "parseProperties:2168");

		parseLocalHost(properties);
		parseListenerPort(properties);
		// Has to follow the SINOClient parse: SINOClient defaults to true, and while it is true
		// this URL is rejected.
		parseInitialReferencesURL(properties);

		// Initialize the native code set.
		parseORBCharEncoding(properties);
		if (Trc.enabled()) {
			traceCharEncoding();
		}
		parseORBWCharDefault(properties);

		clientCallback = parseBooleanProperty(clientCallback, "com.ibm.CORBA.enableClientCallbacks", properties, "parseProperties:2182");
		useLocateRequest = parseBooleanProperty(useLocateRequest, "com.ibm.CORBA.enableLocateRequest", properties, "parseProperties:2186");
		noLocalInterceptors = parseBooleanProperty(noLocalInterceptors, "com.ibm.CORBA.NoLocalInterceptors", properties, "parseProperties:2190");
		bufferSize = intParser.boundedValueOf(properties, "com.ibm.CORBA.BufferSize", 24, Integer.MAX_VALUE, bufferSize, "bytes", "parseProperties:2194", false);

		// The literal "0" is checked before the bounded parse, whose minimum of 64 would otherwise
		// refuse it, and 0 disables the fragment pool. Other values must be multiples of 8, such
		// as 1024.
		if ("0".equals(properties.getProperty("com.ibm.CORBA.FragmentSize"))) {
			fragmentSize = 0;
		} else {
			fragmentSize = intParser.boundedMultipleValueOf(properties, "com.ibm.CORBA.FragmentSize",
					64, Integer.MAX_VALUE, fragmentSize, 8, "bytes", "parseProperties:2203", false);
		}

		outputBufferListSize = intParser.valueOf(properties, "com.ibm.CORBA.MaxBufferPoolSize", outputBufferListSize, "parseProperties:2209");
		// Set the size of the large data buffers.
		largeDataBufferSize = intParser.boundedMultipleValueOf(properties, "com.ibm.CORBA.LargeDataBufferSize",
				EncoderOutputStream.getDefaultBufferSize(), Integer.MAX_VALUE, largeDataBufferSize, 8, "bytes", "parseProperties:2216", false);
		// Set the capacity of the large data buffer pool.
		outputLargeDataBufferListSize = intParser.boundedValueOf(properties, "com.ibm.CORBA.MaxLargeDataBufferPoolSize", 1, Integer.MAX_VALUE, outputLargeDataBufferListSize, "parseProperties:2221", true);

		// Set maximum retries for COMM_FAILURES.
		requestRetriesCount = intParser.boundedValueOf(properties, "com.ibm.CORBA.requestRetriesCount", 1, MAX_RETRY_COUNT, requestRetriesCount, "parseProperties:2226", false);
		// Set the delay in milliseconds before retrying the request.
		requestRetriesDelay = intParser.boundedValueOf(properties, "com.ibm.CORBA.requestRetriesDelay", 0, MAX_RETRY_DELAY, requestRetriesDelay, "ms", "parseProperties:2231", false);
		// The Request method timeout in seconds. Zero means no timeout.
		requestTimeout = intParser.boundedValueOf(properties, "com.ibm.CORBA.RequestTimeout", 0, MAX_REQUEST_TIMEOUT, requestTimeout, "s", "parseProperties:2236", false);
		// These timeouts are parsed in seconds, and their getters convert them to milliseconds;
		// each bound is at most Integer.MAX_VALUE / 1000, so the conversion stays within int.
		locateRequestTimeout = intParser.boundedValueOf(properties, "com.ibm.CORBA.LocateRequestTimeout", 0, MAX_LOCATE_REQUEST_TIMEOUT, locateRequestTimeout, "s", "parseProperties:2242", false);
		fragmentTimeout = intParser.boundedValueOf(properties, "com.ibm.CORBA.FragmentTimeout", 0, MAX_FRAGMENT_TIMEOUT, fragmentTimeout, "s", "parseProperties:2248", false);
		connectTimeout = intParser.boundedValueOf(properties, "com.ibm.CORBA.ConnectTimeout", 0, MAX_CONNECT_TIMEOUT, connectTimeout, "s", "parseProperties:2253", false);

		if (!isRunningInApplet)
			serverId = intParser.boundedValueOf(properties, "org.omg.CORBA.ORBServerId", -1, Integer.MAX_VALUE, serverId, "parseProperties:2260", true);
		connectionMultiplicity = intParser.boundedValueOf(properties, "com.ibm.CORBA.ConnectionMultiplicity", 1, Integer.MAX_VALUE, connectionMultiplicity, "parseProperties:2266", true);
		highWaterMark = intParser.boundedValueOf(properties, "com.ibm.CORBA.MaxOpenConnections", MIN_HIGH_WATER_MARK, Integer.MAX_VALUE, highWaterMark, "parseProperties:2273", false);

		// Bounded above by the highWaterMark just parsed, so MaxOpenConnections=50 limits
		// MinOpenConnections to at most 50.
		lowWaterMark = intParser.boundedValueOf(properties, "com.ibm.CORBA.MinOpenConnections",
				MIN_HIGH_WATER_MARK, highWaterMark, lowWaterMark, "parseProperties:2279", false);

		parseServerSocketQueueDepth(properties, intParser);

		// Only the values 0, 1 and 2 are accepted.
		addressingDisposition =
				(short) intParser.boundedValueOf(properties, "com.ibm.CORBA.GIOPAddressingDisposition",
						0, 2, addressingDisposition, "parseProperties:2286", true);

		cbSupported = parseBooleanProperty(cbSupported, "com.ibm.CORBA.SendingContextRunTimeSupported", properties, "parseProperties:2291");

		// DynamicStubs - accept true and false for compatibility
		proxyStubs = parseStringPropertyIndex(properties, "com.ibm.CORBA.DynamicStubs", new String[] {
				"false",
				"true",
				"always"
		}, 0, false, "parseProperties:2296");

		// Thread Pool Settings
		parseThreadPool(properties, intParser);
		// In milliseconds; -1 is both the default and the lowest accepted value.
		tpTimeOut = intParser.boundedValueOf(properties, "com.ibm.CORBA.ThreadPool.InactivityTimeout", -1, Integer.MAX_VALUE, tpTimeOut, "ms", "parseProperties:2306", false);

		// Only index 1, "always", gives true; "once", an unknown value or no value give 0 and
		// therefore false.
		alwaysSendConnectionContexts = (1 == parseStringPropertyIndex(properties, "com.ibm.CORBA.SendConnectionContexts",
				new String[] {
						"once",
						"always"
				}, 0, false, "parseProperties:2311"));

		alwaysUseOMG4796 = parseBooleanProperty(alwaysUseOMG4796, "com.ibm.CORBA.AlwaysUseOMG4796", properties, "parseProperties:2315");

		useOMG5689 = parseBooleanProperty(useOMG5689, "com.ibm.CORBA.UseOMG5689", properties, "parseProperties:2319");

		// The mode set here can still be changed by decideTransportMode once the named plugins are
		// known.
		parseTransportMode(properties);

		// If the mode set above is channel framework, a positive write timeout is traced and reset
		// to 0, and no SocketTimerThread is started.
		socketWriteTimeout = intParser.boundedValueOf(properties, "com.ibm.CORBA.SocketWriteTimeout", 0, MAX_TIMEOUT, socketWriteTimeout, "s", "parseProperties:2327", false);
		// The socket write timeout is not used with the channel framework.
		if (socketWriteTimeout > 0 && transportPolicy.getMode() == TransportPolicy.CFW) {
			Trc.ffdc("Disregarding SocketWriteTimeout value because ChannelFramework is used "
					, CLASS, "parseProperties");
			socketWriteTimeout = 0;
		}
		allowUserInterrupt = parseBooleanProperty(allowUserInterrupt, "com.ibm.CORBA.AllowUserInterrupt", properties, "parseProperties:2339");

		// 3681
		if (parseBooleanProperty(false, "com.ibm.CORBA.DisableOMG3681", properties, "parseProperties:2342")) {
			// The property can only turn both flags on; false or absent leaves them false.
			enableWCharReceive = true;
			enableWCharSend = true;
		}

		orbId = parseStringProperty(properties, "org.omg.CORBA.ORBId", null, "parseProperties:2348");

		// Runs after LocalHost and ListenerPort, so a host or port given in the endpoint overrides
		// them.
		parseListenEndpoints(properties);

		noProprietaryActivation = parseBooleanProperty(noProprietaryActivation, "org.omg.CORBA.ORBNoProprietaryActivation", properties, "parseProperties:2354");
		useHarmonyClassLibrary = parseBooleanProperty(useHarmonyClassLibrary, "com.ibm.CORBA.UseHarmonyClassLibrary", properties, "parseProperties:2358");
		useSchema = parseBooleanProperty(useSchema, "com.ibm.CORBA.UseSchemaIDR", properties, "parseProperties:2361");

		properties.setDynamicProperty("com.ibm.CORBA.CommTrace");
		interop.readProperties();

		// Trace any specified properties that remain unparsed.
		traceUnparsedProperties(properties);
	}

	/**
	 * Convert the given Properties object to a SourcedProperties.
	 */
	private SourcedProperties toSourcedProperties(Properties properties) {
		// Keeps the source tracking when the input already has it; otherwise every entry is
		// labelled "[unknown]".
		return (properties instanceof SourcedProperties) ?
				(SourcedProperties) properties :
				new SourcedProperties(properties, "[unknown]");
	}

	/**
	 * Trace the name of each property that was not parsed during ORB init.
	 */
	private void traceUnparsedProperties(SourcedProperties properties) {
		// Tracing only; unparsed properties do not fail initialization.
		Set unusedProperties = properties.getUnusedProperties();
		for (Object unused : unusedProperties) {
			String next = (String) unused;
			if (Trc.enabled()) {
				Trc.info(Trc.FINE, "The following property was not parsed during ORB init: ", next, CLASS, "traceUnusedProperties:2404");
			}
		}
	}

	private final String debugPropName = "com.ibm.CORBA.Debug";
	private final String outputPropName = "com.ibm.CORBA.Debug.Output";
	private final String hpvPropName = "com.ibm.CORBA.HidePropertyValues";

	/**
	 * Returns a label for the property trace. If tracing is already on from an earlier ORB, it
	 * returns at once, and this ORB's Output and HidePropertyValues settings are not applied.
	 */
	private String parseDebugProperties(SourcedProperties properties) {
		// The returned debug state is recorded in the property trace.
		if (Trc.enabled()) {
			debug = true;
			return "true (already enabled by an earlier ORB)";
		}

		// Set debug to a default state.
		String debugState = Boolean.toString(debug);

		// showmessage is true so that a value such as "true", which matches neither option, raises
		// no error trace and falls through to the boolean parse in the default branch.
		switch (parseStringPropertyIndex(properties, debugPropName, new String[] {
				"trace",
				"message"
		}, -1, true, "parseDebugProperties:2450")) {
			// "trace" enables only the trace logger, "message" only the message logger, and a true
			// boolean enables both.
			case 0:
				debugState = "trace";
				debug = true;
				Trc.logger().setLogging(true);
				Trc.msgLogger().setLogging(false);
				break;
			case 1:
				debugState = "message";
				debug = true;
				Trc.logger().setLogging(false);
				Trc.msgLogger().setLogging(true);
				break;
			default:
				debug = parseBooleanProperty(debug, debugPropName, properties, "parseDebugProperties:2467");

				if (debug) {
					debugState = "true";
					Trc.logger().setLogging(true);
					Trc.msgLogger().setLogging(true);
				}
		}

		// Handle output location for debugging.
		String output = properties.getProperty(outputPropName);
		if (output != null) {
			Trc.logger().setLoggingOutput(output);
			Trc.msgLogger().setLoggingOutput(output);
		}

		// Hide comma-separated list of properties from properties trace.
		String values = properties.getProperty(hpvPropName);
		// For example, "a.b,c.d" hides two property names from the later property traces.
		if (values != null) {
			StringTokenizer tokens = new StringTokenizer(values, ",");
			while (tokens.hasMoreElements()) {
				orbPropMgr.addHiddenProperty((String) tokens.nextElement());
			}
		}

		return debugState;
	}

	/**
	 * Records the three debug properties, with their source where they were set. Debug itself is
	 * always traced, using the state label returned by parseDebugProperties.
	 */
	private void traceDebugProperties(SourcedProperties properties, String debugState, String callerId) {
		String value = properties.getProperty(debugPropName);
		String source = properties.getSource(debugPropName);
		if (value != null) {
			orbPropMgr.traceProperty(debugPropName, debugState, source, callerId);
		} else {
			orbPropMgr.traceProperty(debugPropName, debugState, callerId);
		}

		value = properties.getProperty(outputPropName);
		source = properties.getSource(outputPropName);
		if (value != null) {
			orbPropMgr.traceProperty(outputPropName, value, source, callerId);
		}

		value = properties.getProperty(hpvPropName);
		source = properties.getSource(hpvPropName);
		if (value != null) {
			orbPropMgr.traceProperty(hpvPropName, value, source, callerId);
		}
	}

	// Writes out and discards trace buffered before the RAS manager was set up.
	private static synchronized void traceBufferedTrace() {
		// Static and synchronized, so concurrent ORB initializations replay the buffer only once.
		// The buffer is cleared and dropped even when tracing is off.
		if (Trc.enabled()) {
			Trc.begin(Trc.FINEST, CLASS, "traceBufferedTrace:2538");
		}

		if (traceBuffer != null) {
			if (Trc.enabled()) {
				traceBuffer.traceTo(Trc.logger());
			}
			traceBuffer.clear();
			traceBuffer = null;
		}

		if (Trc.enabled()) {
			Trc.complete(Trc.FINEST, CLASS, "traceBufferedTrace:2548");
		}
	}

	/**
	 * 0 means the default depth. A non-zero value below MIN_SOCKET_QUEUE_DEPTH (50), such as 20,
	 * is parsed again against the range 50 to Integer.MAX_VALUE, with 20 passed as the fallback.
	 */
	private void parseServerSocketQueueDepth(SourcedProperties properties, BuiltinPropertyManager.IntParser intParser) {
		// Set the socket queue depth to be used by the Server ServerSocket.

		queueDepth = intParser.valueOf(properties, "com.ibm.CORBA.ServerSocketQueueDepth", queueDepth, "parseServerSocketQueueDepth:2565");

		// A value of 0 means to use the default; any other value must be at
		// least the minimum.
		if ((queueDepth != 0) && (queueDepth < MIN_SOCKET_QUEUE_DEPTH))
			queueDepth = intParser.boundedValueOf(properties, "com.ibm.CORBA.ServerSocketQueueDepth", MIN_SOCKET_QUEUE_DEPTH, Integer.MAX_VALUE, queueDepth, "parseServerSocketQueueDepth:2571", false);
	}

	/**
	 * When tracing is on, traces the caller's stack to show who asks for the keep-alive setting.
	 */
	public boolean getServerKeepAlive() {
		String methodName = "getServerKeepAlive";
		if (Trc.enabled()) {
			Trc.info(Trc.FINE, "ORB.getServerKeepAlive call stack: ", Trc.stack("ORB.getServerKeepAlive"), CLASS, methodName + ":2582");
		}
		return serverKeepAlive;
	}

	/**
	 * Parse the thread pool size settings and keep them consistent.
	 */
	private void parseThreadPool(SourcedProperties properties, BuiltinPropertyManager.IntParser intParser) {
		// IsGrowable is parsed first because it decides whether a zero maximum is allowed.
		tpIsGrowable = parseBooleanProperty(tpIsGrowable, "com.ibm.CORBA.ThreadPool.IsGrowable", properties, "parseThreadPoolSettings:2602");

		int oldMaxSize = tpMaxSize;
		tpMaxSize = intParser.boundedValueOf(properties, "com.ibm.CORBA.ThreadPool.MaximumSize", 0, Integer.MAX_VALUE, tpMaxSize, "parseThreadPoolSettings:2608", true);
		tpMinSize = intParser.boundedValueOf(properties, "com.ibm.CORBA.ThreadPool.MinimumSize", 0, Integer.MAX_VALUE, tpMinSize, "parseThreadPoolSettings:2614", true);

		// A zero maximum on a pool that cannot grow restores the previous maximum; MaximumSize=0
		// with IsGrowable=false keeps Integer.MAX_VALUE when nothing else set it.
		if (tpMaxSize == 0 && !tpIsGrowable) {
			tpMaxSize = oldMaxSize;
			Trc.ffdc("com.ibm.CORBA.ThreadPool.MaximumSize cannot be zero when com.ibm.CORBA.ThreadPool.IsGrowable" +
				"is false. Property set to default (" + oldMaxSize + ").", CLASS, "parseThreadPoolSettings:2620");
		}

		// The minimum is clamped to the maximum, so MinimumSize=10 with MaximumSize=5 gives 5.
		if (tpMinSize > tpMaxSize) {
			int oldMinSize = tpMinSize;
			tpMinSize = tpMaxSize;
			Trc.ffdc("com.ibm.CORBA.ThreadPool.MinimumSize cannot be " + oldMinSize + " as this is larger than " +
				"com.ibm.CORBA.ThreadPool.MaximumSize. Property set to maximum (" + tpMaxSize + ").",
					CLASS,
					"parseThreadPoolSettings:2628");
		}
	}

	/**
	 * Only UCS2 and UTF16, in any case, are acted on; any other value is ignored without a trace,
	 * and both wchar fields keep their defaults.
	 */
	private void parseORBWCharDefault(SourcedProperties properties) {
		String wcharDef = properties.getProperty("com.ibm.CORBA.ORBWCharDefault");
		String source = properties.getSource("com.ibm.CORBA.ORBWCharDefault");
		if (wcharDef != null) {
			if (wcharDef.equalsIgnoreCase("UCS2")) {
				wcharDefault = 0x00010100;
				wcharEncoding = wcharDefault;
				orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault", wcharDef, "UCS2 (Unicode)", source, "parseORBWCharDefault:2647", "0x" + Integer.toHexString(wcharDefault));
			} else if (wcharDef.equalsIgnoreCase("UTF16")) {
				wcharDefault = 0x00010109;
				wcharEncoding = wcharDefault;
				orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault", wcharDef, "UTF16", source, "parseORBWCharDefault:2652", "0x" + Integer.toHexString(wcharDefault));
			}
		}
	}

	/**
	 * Maps a Java encoding name to a code set id. An unmapped name (0), or one of the two wide
	 * code sets this class uses for wchar, is replaced by 0x05010001, the UTF8 default. Without
	 * the property, the current default is traced under its Java name.
	 */
	private void parseORBCharEncoding(SourcedProperties properties) {
		String charEnc = properties.getProperty("com.ibm.CORBA.ORBCharEncoding");
		String source = properties.getSource("com.ibm.CORBA.ORBCharEncoding");
		if (charEnc != null) {
			charEncoding = CodeSetMapping.mapFromJavaEncoding(charEnc);
			if ((charEncoding != 0) && (charEncoding != 0x00010100) && (charEncoding != 0x00010109)) {
				orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", charEnc, source, "parseORBCharEncoding:2679");
			} else {
				// Unknown or wide-only encoding: default to UTF8.
				charEncoding = 0x05010001;
				orbPropMgr.tracePropertyError("com.ibm.CORBA.ORBCharEncoding", charEnc, "UTF8", source, "parseORBCharEncoding:2675", "Unrecognized ORBCharEncoding specified");
			}
		} else {
			charEnc = CodeSetMapping.mapToJavaEncoding(charEncoding);
			orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", charEnc, "parseORBCharEncoding:2684");
		}
	}

	/**
	 * With SINOClient true, its default, the URL is rejected and only traced. Otherwise a
	 * malformed URL is traced, and this method sets no services URL.
	 */
	private void parseInitialReferencesURL(SourcedProperties properties) {
		String servicesURLString = properties.getProperty("com.ibm.CORBA.InitialReferencesURL");
		String source = properties.getSource("com.ibm.CORBA.InitialReferencesURL");
		if (servicesURLString != null) {
			if (isSINOClient()) {
				orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", servicesURLString, "", source, "parseInitialReferencesURL:2703", "not compatible with com.ibm.CORBA.SINOClient=true");
			} else {
				try {
					URL servicesURL = new URL(servicesURLString);
					initialReferenceClient.setServicesURL(servicesURL);
					orbPropMgr.traceProperty("com.ibm.CORBA.InitialReferencesURL", servicesURLString, servicesURL.toString(), source, "parseInitialReferencesURL:2711");
				} catch (IOException ioe) {
					orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", servicesURLString, "n/a", source, "parseInitialReferencesURL:2714", "exception - see below");
					Trc.ffdc(ioe, CLASS, "parseInitialReferencesURL:2715");
				}
			}
		}
	}

	/**
	 * Only exact, case-sensitive matches of the mode names are accepted; anything else is traced
	 * and left for decideTransportMode to settle.
	 */
	private void parseTransportMode(SourcedProperties properties) {
		String modeProperty = properties.getProperty("com.ibm.CORBA.TransportMode");
		String source = properties.getSource("com.ibm.CORBA.TransportMode");
		if (modeProperty != null) {
			if (modeProperty.equals(TransportPolicy.CFW.toString())) {
				transportPolicy.setMode(TransportPolicy.CFW);
				orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", modeProperty, source, "parseTransportMode:2736");
			} else if (modeProperty.equals(TransportPolicy.PLUGGABLE.toString())) {
				transportPolicy.setMode(TransportPolicy.PLUGGABLE);
				orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", modeProperty, source, "parseTransportMode:2740");
			} else {
				Trc.ffdc("Invalid value (" + modeProperty + ") given for com.ibm.CORBA.TransportMode - will "
						+ "try to determine mode from plugin initialization.", CLASS, "parseTransportMode:2745");
			}
		} else {
			String defaultMode = TransportPolicy.DEFAULT.toString() + " (subject to plugin initialization)";
			orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", defaultMode, "parseTransportMode:2750");
		}
	}

	/**
	 * An explicit LocalHost is used as given and marks the host as user-specified; otherwise the
	 * local IP address is used.
	 */
	private void parseLocalHost(SourcedProperties properties) {
		String localHostname = properties.getProperty("com.ibm.CORBA.LocalHost");
		String source = properties.getSource("com.ibm.CORBA.LocalHost");
		if (localHostname != null) {
			ORBServerHost = localHostname;
			usingDefaultLocalHost = false;
			orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", localHostname, ORBServerHost, source, "parseLocalHost:2769");
		} else {
			// Set the local host to the current running host.
			ORBServerHost = defaultLocalHost();
			orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", ORBServerHost, "parseLocalHost:2774");
		}
	}

	/**
	 * Both flags start true and are cleared by an explicit setting; getUserSpecifiedLocalHost and
	 * set_parameters read them.
	 */
	private boolean usingDefaultLocalHost = true;
	private boolean usingDefaultListenerPort = true;

	/**
	 * A non-numeric port is traced and leaves the port at 0, system assigned, with
	 * usingDefaultListenerPort still true.
	 */
	private void parseListenerPort(SourcedProperties properties) {
		String systemAssignedPortString = "system assigned";
		String defListenerPort = properties.getProperty("com.ibm.CORBA.ListenerPort");
		String source = properties.getSource("com.ibm.CORBA.ListenerPort");
		if (defListenerPort != null) {
			try {

				ORBServerPort = Integer.parseInt(defListenerPort);
				usingDefaultListenerPort = false;
				orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", defListenerPort, Integer.toString(ORBServerPort), source, "parseListenerPort:2795");
			} catch (NumberFormatException e) {
				// an invalid port leaves the port to the system
				orbPropMgr.tracePropertyError("com.ibm.CORBA.ListenerPort", defListenerPort, systemAssignedPortString, source, "parseListenerPort:2798", "exception - see below");
				Trc.ffdc(e, CLASS, "parseListenerPort:2799");
			}
		} else {
			orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", systemAssignedPortString, "parseListenerPort:2802");
		}
	}

	// org.omg.CORBA.ORBListenEndpoints = "iiop:<host>:<port>"
	private void parseListenEndpoints(SourcedProperties properties) {
		// If specified, <host> and <port> override com.ibm.CORBA.LocalHost
		// and com.ibm.CORBA.ListenerPort.
		String endpoints = properties.getProperty("org.omg.CORBA.ORBListenEndpoints");
		// For example, "iiop:hostA:1050,iiop:hostB:1051" keeps only the first endpoint, setting
		// the host to hostA and the port to 1050.
		String source = properties.getSource("org.omg.CORBA.ORBListenEndpoints");
		if (endpoints != null) {
			// Only the first endpoint is used.
			String[] endpointList = endpoints.split(",");
			if (endpointList.length > 1) {
				Trc.ffdc("org.omg.CORBA.ORBListenEndpoints currently only uses the first specified endpoint. All other endpoints will be discarded.", CLASS, "parseListenEndpoints2823");
			}

			IIOPAddrImpl addr = null;

			try {
				addr = new IIOPAddrImpl(endpointList[0]);
				String host = addr.getHost();
				// A missing or empty host in the endpoint keeps the host already chosen.
				if ((host != null) && (!host.equals(""))) {
					ORBServerHost = host;
					if (!usingDefaultLocalHost) {
						Trc.ffdc("com.ibm.CORBA.LocalHost was specified as was the host part of org.omg.CORBA.ORBListenEndpoints. The latter, CORBA-defined property overrides the former, so localhost will be set to " + ORBServerHost + "\".", CLASS, "parseListenEndpoints:2834");
					} else {
						usingDefaultLocalHost = false;
					}
				}

				// The port is applied only when the endpoint names one explicitly.
				if (!addr.usingDefaultPort()) {
					ORBServerPort = addr.getPort();
					if (!usingDefaultListenerPort) {
						Trc.ffdc("com.ibm.CORBA.ListenerPort was specified as was the port in org.omg.CORBA.ORBListenEndpoints. The latter, CORBA-defined property overrides the former, so the listener port will be set to " + ORBServerPort + "\".", CLASS, "parseListenEndpoints:2844");
					} else {
						usingDefaultListenerPort = false;
					}
				}
			} catch (BAD_PARAM e) {
				// An unparsable endpoint is traced and leaves the host and port as they were.
				Trc.ffdc(e, CLASS, "parseListenEndpoints:2851");
			}

			orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints", endpoints, ORBServerHost + ":" + ORBServerPort, source,
					"parseListenEndpoints:2854", "ORBServerHost=" + ORBServerHost + ", ORBServerPort=" + ORBServerPort);
		} else {
			orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints", "Host = " + ORBServerHost + ", Port = system assigned",
					"parseListenEndpoints:2860");
		}
	}

	public boolean getCbSupported() {
		return cbSupported;
	}

	private void traceCharEncoding() {
		Trc.warn("ORB Native Codeset (char) = ", CodeSetMapping.mapToJavaEncoding(charEncoding), " (", Trc.hex(charEncoding), ")", CLASS, "traceCharEncoding:2875");
		Trc.warn("ORB Native Codeset (wchar) = ", CodeSetMapping.mapToJavaEncoding(wcharEncoding), " (", Trc.hex(wcharEncoding), ")", CLASS, "traceCharEncoding:2878");
	}

	/**
	 * Case-insensitive regexes that must match the whole value, so "Yes" or "ENABLED" read as true
	 * and "off" reads as false.
	 */
	private final String trueValues = "(?i)(true||yes|on|enable|enabled)";
	private final String falseValues = "(?i)(false|no|off|disable|disabled)";

	/**
	 * Parses a boolean property, returning the default if it is not set or
	 * cannot be identified as a boolean.
	 */
	private boolean parseBooleanProperty(boolean defaultValue, String propertyName, SourcedProperties properties, String callerId) {
		// An unset property keeps the default; a value matching neither regex, such as "1", is
		// traced as an error and also keeps the default.
		String value = properties.getProperty(propertyName);
		String source = properties.getSource(propertyName);
		boolean result = defaultValue;
		if (value != null) {
			if (value.matches(trueValues)) {
				result = true;
				orbPropMgr.traceProperty(propertyName, value, String.valueOf(result), source, callerId);
			} else if (value.matches(falseValues)) {
				result = false;
				orbPropMgr.traceProperty(propertyName, value, String.valueOf(result), source, callerId);
			} else {
				orbPropMgr.tracePropertyError(propertyName, value, String.valueOf(result), source, callerId, "value could not be identified as a boolean");
			}
		} else {
			// property was not set, assume default
			orbPropMgr.traceProperty(propertyName, String.valueOf(result), callerId);
		}

		return result;
	}

	/**
	 * Returns the raw string, or the default when the property is absent, and traces which one was
	 * used.
	 */
	String parseStringProperty(SourcedProperties properties,
			String prop,
			String defaultValue,
			String callerId) {
		String value = properties.getProperty(prop);
		String source = properties.getSource(prop);
		if (value != null) {
			orbPropMgr.traceProperty(prop, value, source, callerId);
		} else {
			value = defaultValue;
			orbPropMgr.traceProperty(prop, defaultValue, callerId);
		}
		return value;
	}

	/**
	 * Returns the index of the option that equals the value ignoring case, otherwise defindex, so
	 * DynamicStubs="Always" gives 2. An unmatched value is traced as an error only when
	 * showmessage is false.
	 */
	int parseStringPropertyIndex(
			SourcedProperties properties,
			String prop,
			String[] options,
			int defindex,
			boolean showmessage,
			String callerId) {
		// MUST HAVE AT LEAST ONE OPTION
		assert (options != null && options.length > 0);
		String value = properties.getProperty(prop);
		String source = properties.getSource(prop);
		String backup = "(default)";
		// Only a positive index names a default option for the trace. With 0 or -1 the label stays
		// "(default)", and an unset property is not traced.
		if (defindex > 0 && defindex < options.length) {
			backup = options[defindex];
		}

		if (value != null) {
			for (int i = 0; i < options.length; i++) {
				if (options[i].equalsIgnoreCase(value)) {
					orbPropMgr.traceProperty(prop, value, source, callerId);
					return i;
				}
			}

			if (!showmessage) {

				StringBuffer opts = new StringBuffer();
				for (int i = 0; i < options.length; i++) {
					if (i != 0) {
						opts.append(" | ");
					}
					opts.append(options[i]);
				}
				orbPropMgr.tracePropertyError(prop,
						value,
						backup,
						source,
						callerId,
						"property should be one of: " + opts.toString());
			}
		} else if (!"(default)".equals(backup)) {
			orbPropMgr.traceProperty(prop, backup, callerId);
		}

		return defindex;
	}

	@Override
	protected String getORBInitialHost() {
		return ORBInitialHost;
	}

	@Override
	protected int getORBInitialPort() {
		return ORBInitialPort;
	}

	@Override
	public int getCharEncoding() {
		return charEncoding;
	}

	@Override
	public int getWCharEncoding() {
		return wcharEncoding;
	}

	@Override
	public int getWCharDefault() {
		return wcharDefault;
	}

	@Override
	public String getORBServerHost() {
		return ORBServerHost;
	}

	protected int getBufferSize() {
		return bufferSize;
	}

	public boolean getClientCallback() {
		return clientCallback;
	}

	@Override
	protected int getFragmentSize() {
		return fragmentSize;
	}

	@Override
	public BufferPool getBufferPool() {
		return bufferPool;
	}

	@Override
	public BufferPool getLargeDataBufferPool() {
		return largeDataBufferPool;
	}

	public int getLargeDataBufferSize() {
		return largeDataBufferSize;
	}

	protected int getSocketQueueDepth() {
		return queueDepth;
	}

	/**
	 * Both read proxyStubs from DynamicStubs: "true" (1) prefers dynamic stubs, and "always" (2)
	 * also forces them.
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

	public boolean isSchemaEnabled() {
		return useSchema;
	}

	protected String getAppletHost() {
		return appletHost;
	}

	protected URL getAppletCodeBase() {
		return appletCodeBase;
	}

	@Override
	public OutputStream create_output_stream() {
		checkState();
		return newOutputStream();
	}

	/**
	 * Packs this ORB's major and minor version into the int that getPartnerServiceCtx writes.
	 */
	public int getPartnerVersion() {
		return PartnerVersionUtil.pack(PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
	}

	/**
	 * -1 marks the bit set as not yet computed.
	 */
	private short extendedVersionId = -1;

	public short getPartnerExtended() {
		// Computed once under the ORB lock; the second check inside stops a thread that waited on
		// the lock from computing it again. For example, cached request contexts plus channel
		// framework mode, with nothing else, give 0x3.
		if (extendedVersionId == -1) {
			synchronized (this) {
				if (extendedVersionId != -1) {
					// set by another thread in the meantime
					return extendedVersionId;
				}
				short extended = 0;
				if (requestContextsAreCached()) {
					extended |= 0x00000001;
				}
				if (useCFW()) {
					extended |= 0x00000002;
				}
				if (clientCallback) {
					extended |= 0x00000004;
				}
				if (useSchema) {
					extended |= 0x00000008;
				}

				if (PackedObjectSupportCheck.VM_SUPPORTS_PACKEDOBJECT) {
					extended |= 0x00000010;
				}

				extendedVersionId = extended;
			}
		}

		if (Trc.enabled()) {
			Trc.complete(Trc.FINEST, "Extended:", Integer.toString(extendedVersionId), " ThreadID:", Thread.currentThread().getName(), CLASS, "getPartnerExtended:3198");
		}

		return extendedVersionId;
	}

	/**
	 * False only for subclasses whose class name starts with the tested package prefix; the result
	 * sets bit 0x1 of getPartnerExtended.
	 */
	protected boolean requestContextsAreCached() {
		String orbClassName = getClass().getName();
		if (orbClassName.startsWith("com.ibm.cics"))
			return false;
		else
			return true;
	}

	/**
	 * Return the ServiceContext containing partner version information.
	 * @return the Service Context
	 */
	@Override
	protected ServiceContext getPartnerServiceCtx() {
		// Built once and reused. It holds an endian marker, the extended bits as a ushort and the
		// packed version as a ulong, copied to a byte array before the stream's buffer is
		// released.
		if (partnerVersionCtx == null) {
			CDROutputStream stream = newOutputStream();
			stream.putEndian();
			stream.write_ushort(getPartnerExtended());
			stream.write_ulong(getPartnerVersion());
			partnerVersionCtx = new com.ibm.rmi.ServiceContext(1229081874, stream.toByteArray());
			stream.releaseBuffer();
		}
		return partnerVersionCtx;
	}

	private ServiceContext partnerVersionCtx = null;

	private CodeSetComponentInfo nativeCodeset = null;

	@Override
	protected CodeSetComponentInfo getCodeSetComponentInfo() {
		// Built from the encodings in force at the first call, so a call made before
		// parseProperties would cache the defaults.
		if (nativeCodeset == null) {
			nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(this.getCharEncoding(), this.getWCharEncoding());
		}
		return nativeCodeset;
	}

	protected String[] getArguments() {
		return arguments;
	}

	@Override
	public Current get_current() {
		throw new NO_IMPLEMENT("get_current() not implemented", 1229125922, CompletionStatus.COMPLETED_NO);
	}

	public int getRequestRetriesCount() {
		return requestRetriesCount;
	}

	public int getRequestRetriesDelay() {
		return requestRetriesDelay;
	}

	/**
	 * The Request method timeout in milliseconds.  Zero means no timeout.
	 */
	public int getRequestTimeout() {
		// Seconds times 1000. RequestTimeout is capped at Integer.MAX_VALUE / 1000, which is
		// 2147483, so that cap gives 2147483000 ms without overflow.
		return (requestTimeout * 1000);
	}

	public int getLocateRequestTimeout() {
		return (locateRequestTimeout * 1000);
	}

	/**
	 * The fragment timeout in milliseconds.
	 */
	public int getFragmentTimeout() {
		return (fragmentTimeout * 1000);
	}

	/**
	 * The connect timeout in milliseconds.
	 */
	public int getConnectTimeout() {
		return (connectTimeout * 1000);
	}

	public boolean getLocateRequest() {
		return useLocateRequest;
	}

	public boolean noLocalInterceptors() {
		return noLocalInterceptors;
	}

	public boolean noLocalCopies() {
		return noLocalCopies;
	}

	public boolean getCodebaseURLEnabled() {
		return codebaseURLEnabled;
	}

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

	public void setAddressingDisposition(short dispValue) {
		addressingDisposition = dispValue;
	}

	/**
	 * Defaults to true; while it is true, InitialReferencesURL is not honoured.
	 */
	public boolean isSINOClient() {
		return isSINOClient;
	}

	/**
	 * @return true if com.ibm.CORBA.DisableOMG3681 is true
	 */
	public boolean allowSendingGiop10Wchars() {
		return enableWCharSend;
	}

	/**
	 * @return true if com.ibm.CORBA.DisableOMG3681 is true
	 */
	public boolean allowReceivingGiop10Wchars() {
		return enableWCharReceive;
	}

	/**
	 * @return the maximum minor version of GIOP to use
	 */
	@Override
	public byte getMaxGIOPMinor() {
		return maxGIOPMinor;
	}

	//
	// ThreadPool related methods
	//
	public int getThreadPoolMaxSize() {
		return tpMaxSize;
	}

	public int getThreadPoolMinSize() {
		return tpMinSize;
	}

	/**
	 * In milliseconds; -1 by default.
	 */
	public long getThreadPoolTimeOut() {
		return tpTimeOut;
	}

	public boolean getThreadPoolIsGrowable() {
		return tpIsGrowable;
	}

	/**
	 * Each factory method below checks the ORB state first, so none can be used before
	 * initialization or after shutdown.
	 */
	@Override
	public NVList create_list(int size) {
		checkState();
		return new NVListImpl(this, size);
	}

	@Override
	public NVList create_operation_list(org.omg.CORBA.Object oper) {
		throw new NO_IMPLEMENT("create_operation_list() not implemented", 1229125924, CompletionStatus.COMPLETED_NO);
	}

	@Override
	public NamedValue create_named_value(String name, Any any, int flags) {
		checkState();
		return new NamedValueImpl(this, name, any, flags);
	}

	@Override
	public ExceptionList create_exception_list() {
		checkState();
		return new ExceptionListImpl();
	}

	@Override
	public ContextList create_context_list() {
		checkState();
		return new ContextListImpl(this);
	}

	@Override
	public Context get_default_context() {
		throw new NO_IMPLEMENT("get_default_context() not implemented", 1229125926, CompletionStatus.COMPLETED_NO);
	}

	@Override
	public Environment create_environment() {
		checkState();
		return new EnvironmentImpl();
	}

	@Override
	public void send_multiple_requests_oneway(Request[] reqList) {
		checkState();
		// Sends each request oneway in array order; an exception from one request stops the loop,
		// and the later ones are not sent.
		for (int i = 0; i < reqList.length; i++) {
			reqList[i].send_oneway();
		}
		return;
	}

	@Override
	public void send_multiple_requests_deferred(Request[] reqList) {
		checkState();

		// First register all the requests so there is no race condition.
		for (int i = 0; i < reqList.length; i++) {
			_dynamicRequests.addElement(reqList[i]);
		}

		// Then start a thread to handle each request.
		for (int i = 0; i < reqList.length; i++) {
			// Each request is cast to RequestImpl and run by AsynchInvoke on its own new thread;
			// all were added to the vector first, so a fast response always finds its request
			// there.
			AsynchInvoke asyncInvoke = new AsynchInvoke(this, (RequestImpl) reqList[i], true);
			(new Thread(asyncInvoke)).start();
		}
		return;
	}

	@Override
	public boolean poll_next_response() {
		// Does not block: returns true when any outstanding deferred request has its response,
		// without removing that request.
		checkState();
		Enumeration e = _dynamicRequests.elements();
		while (e.hasMoreElements()) {
			Request r = (Request) e.nextElement();
			if (r.poll_response())
				return true;
		}
		return false;
	}

	@Override
	public Request get_next_response() throws WrongTransaction {
		// Blocks until some deferred request has a response, then completes it with get_response,
		// removes it from the list and returns it.
		checkState();
		// Return the next available response as a Request object.

		while (true) {
			synchronized (_svResponseReceived) {
				_svResponseReceived.reset();
			}
			// The scan holds the vector's lock, so a removal cannot interleave with another
			// get_next_response scan.
			synchronized (_dynamicRequests) {

				Enumeration e = _dynamicRequests.elements();
				while (e.hasMoreElements()) {
					Request r = (Request) e.nextElement();
					if (r.poll_response()) {
						r.get_response();
						_dynamicRequests.removeElement(r);
						return r;
					}
				}
			}
			// No pending request has a response yet; wait for a notification.
			synchronized (_svResponseReceived) {
				// The flag was cleared before the scan, so a set() made since then ends the wait
				// at once. The inner loop waits again if the thread wakes with the flag still
				// clear. An interrupt is swallowed rather than ending the call.
				while (!_svResponseReceived.value())
					try {
						_svResponseReceived.wait();
					} catch (InterruptedException x) {
					}

				_svResponseReceived.reset();
			}
		}
	}

	/**
	 * Called when a deferred response arrives. The flag is set before notify, so a waiter that has
	 * not yet begun waiting still sees it.
	 */
	void notifyResponse() {
		synchronized (_svResponseReceived) {
			_svResponseReceived.set();
			_svResponseReceived.notify();
		}
	}

	/**
	 * Unwraps dynamic stubs and uses the client subcontract delegate when the object is connected;
	 * otherwise it first connects the object to this ORB. Null throws BAD_PARAM.
	 */
	public IOR objectToIOR(org.omg.CORBA.Object anObject) {
		if (Trc.enabled()) {
			Trc.begin1(Trc.FINEST, Trc.clz(anObject), CLASS, "objectToIOR:3673");
		}
		if (anObject == null) {
			throw new BAD_PARAM("Cannot create IOR for null object reference",
				1229124117,
				CompletionStatus.COMPLETED_NO);
		}
		IOR result = null;
		com.ibm.CORBA.iiop.ClientSubcontract csc = null;

		ObjectImpl objectImpl;
		if (anObject instanceof DynamicStub) {
			objectImpl = ((DynamicStub) anObject).getStub();
		} else {
			objectImpl = (ObjectImpl) anObject;
		}

		try {
			Delegate d = objectImpl._get_delegate();
			// A DisconnectedDelegate, or BAD_OPERATION from an object with no delegate, both count
			// as not connected.
			if (!(d instanceof DisconnectedDelegate)) {
				csc = (com.ibm.CORBA.iiop.ClientSubcontract) d;
			}
		} catch (BAD_OPERATION ex) // object not connected
		{
		}

		if (null == csc) {
			// The object is not connected, so connect it to get an IOR.
			if (!(objectImpl instanceof Stub)) {
				// Plain CORBA objects go through connect; RMI-IIOP stubs connect themselves, and a
				// RemoteException from that is only traced.
				connect(anObject);
			} else {
				try {
					((Stub) objectImpl).connect(this);
				} catch (RemoteException rex) {
					if (Trc.enabled()) {
						Trc.info(Trc.FINER, rex, CLASS, "objectToIOR:3710");
					}
				}
			}
			// The object should now be connected so this cast should be safe
			csc = (com.ibm.CORBA.iiop.ClientSubcontract) objectImpl._get_delegate();
		}

		result = csc.marshal();
		if (Trc.enabled()) {
			Trc.complete(Trc.FINEST, CLASS, "objectToIOR:3722");
		}
		return result;
	}

	public org.omg.CORBA.Object IORToObject(IOR iorToCreate) {
		if (iorToCreate == null) {
			throw new BAD_PARAM("Cannot create object from null IOR",
				1229124139,
				CompletionStatus.COMPLETED_NO);
		}

		// Wraps the IOR in an IorURL and resolves it through this ORB.
		return new IorURL(iorToCreate, this).resolve(this);
	}

	@Override
	public String object_to_string(org.omg.CORBA.Object anObject) {
		// LocalObjects are rejected with MARSHAL, and null yields the stringified null IOR, so
		// only real references reach objectToIOR.
		checkState();
		// Local objects cannot be externalized.
		if (anObject != null && anObject instanceof LocalObject) {
			throw new MARSHAL("LocalObjects cannot be externalized with object_to_string",
				1330446340,
				CompletionStatus.COMPLETED_NO);
		}

		// For a null object, return an IOR which describes a null object.
		if (anObject == null)
			return com.ibm.rmi.IOR.NULL.stringify(this);

		return objectToIOR(anObject).stringify();
	}

	@Override
	public org.omg.CORBA.Object string_to_object(String URLString) {
		// Accepts corbaloc, corbaname or IOR strings, or a URL whose first line holds one of them.
		checkState(false);
		return objectURLToObject(createObjectURL(URLString));
	}

	public static ObjectURL createObjectURL(String URLString) {
		return createObjectURL(URLString, 0);
	}

	/**
	 * With a limit of 2, up to three URLs can be followed: the calls at iterations 0, 1 and 2 may
	 * each fetch one, and a call at iteration 3 throws.
	 */
	private static final int maxObjectURLIterations = 2;

	private static ObjectURL createObjectURL(String URLString, int iteration) {
		if (Trc.enabled()) {
			Trc.begin2(Trc.FINEST, URLString, Trc.str(iteration), CLASS, "createObjectURL:3789");
		}

		if (iteration > maxObjectURLIterations) {
			throw new BAD_PARAM("Too many ObjectURL indirections",
				1330446343,
				CompletionStatus.COMPLETED_NO);
		}

		if (URLString == null) {
			throw new BAD_PARAM("String is null",
				1330446343,
				CompletionStatus.COMPLETED_NO);
		}

		// Strip leading and trailing whitespace
		String trimmed = URLString.trim();

		// corbaloc
		if (trimmed.length() >= "corbaloc:".length() && "corbaloc:".equalsIgnoreCase(trimmed.substring(0, "corbaloc:".length()))) {
			// The scheme prefixes are matched ignoring case, but "IOR:" below must be upper case.
			return new Corbaloc(trimmed);
		}

		// corbaname
		if (trimmed.length() >= "corbaname:".length() && "corbaname:".equalsIgnoreCase(trimmed.substring(0, "corbaname:".length()))) {
			return new Corbaname(trimmed);
		}

		// IOR string
		if (trimmed.startsWith("IOR:")) {
			return new IorURL(trimmed);
		}

		// Otherwise read the object string from the URL.
		URL url;

		try {
			// A string that is too long is rejected before parsing, as a malformed URL.
			if (!Validator.isValidURLLength(trimmed)) {
				throw new MalformedURLException("Request-URI Too Long");
			}
			url = new URL(trimmed);
		} catch (MalformedURLException murl) {
			Trc.ffdc(murl, CLASS, "createObjectURL:3844");
			throw new BAD_PARAM(trimmed + ":" + murl.toString(),
				1330446346,
				CompletionStatus.COMPLETED_NO);
		}

		try {
			// Only the first line is read. An empty document gives null, which the recursive call
			// rejects as "String is null".
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			try {
				trimmed = in.readLine();
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			Trc.ffdc(ex, CLASS, "createObjectURL:3858");
			throw new BAD_PARAM(trimmed + ":" + ex.toString(),
				1330446346,
				CompletionStatus.COMPLETED_NO);
		}
		return createObjectURL(trimmed, iteration + 1);
	}

	/**
	 * Anything that is not an IOR is handled as a Corbaloc; a null URL throws BAD_PARAM.
	 */
	public org.omg.CORBA.Object objectURLToObject(ObjectURL objURL) {
		checkState();

		if (objURL == null) {
			throw new BAD_PARAM("Cannot create object from null ObjectURL",
				1229124142,
				CompletionStatus.COMPLETED_NO);
		}

		if (objURL.isIOR()) {
			return ((IorURL) objURL).resolve(this);
		} else {
			return ((Corbaloc) objURL).resolve(this);
		}
	}

	@Override
	public void connect(org.omg.CORBA.Object obj) {
		// Creates the object reference with server subcontract 0 and the transport's server IIOP
		// profile; any failure is wrapped in OBJ_ADAPTER.
		if (Trc.enabled()) {
			Trc.begin1(Trc.FINEST, obj.getClass().getName(), CLASS, "connect:3896");
		}

		checkState();

		try {
			getSubcontractRegistry().getServerSubcontract(0).createObjref(null, obj, getTransport().getServerIIOPProfile());
		} catch (Exception e) {
			Trc.ffdc(e, CLASS, "connect:3907");
			throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:" + e.toString(), 1229126543, CompletionStatus.COMPLETED_NO);
		}

		if (Trc.enabled()) {
			Trc.complete(Trc.FINEST, CLASS, "connect:3916");
		}
	}

	/**
	 * Internal connect() operation that can be called for either RMI or IIOP
	 */
	public void internalConnect(org.omg.CORBA.Object obj) {
		// Without client callbacks this is connect. With them, the reference is created with no
		// profile and without the state check.
		if (Trc.enabled()) {
			Trc.begin1(Trc.FINEST, obj.getClass().getName(), CLASS, "internalConnect:3924");
		}

		if (!clientCallback) {
			connect(obj);
			if (Trc.enabled()) {
				Trc.complete(Trc.FINEST, CLASS, "internalConnect:3930");
			}
			return;
		}

		try {
			getSubcontractRegistry().getServerSubcontract(0).createObjref(null, obj, null);
		} catch (Exception e) {
			Trc.ffdc(e, CLASS, "internalConnect:3943");
			throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:" + e.toString(), 1229126544, CompletionStatus.COMPLETED_NO);
		}

		if (Trc.enabled()) {
			Trc.complete(Trc.FINEST, "File read successfully", CLASS, "internalConnect:3952");
		}
	}

	@Override
	public void disconnect(org.omg.CORBA.Object obj) {
		// Removes any stub cached for a tie, then finds the server subcontract by the object key
		// in the object's own IOR and destroys the reference. An object that is already
		// disconnected returns without error.
		checkState();

		// clean up the corresponding tie before disconnecting the object
		com.ibm.rmi.util.Utility.purgeStubForTie(obj);

		try {
			ObjectImpl objectImpl;
			if (obj instanceof DynamicStub) {
				objectImpl = ((DynamicStub) obj).getStub();
			} else {
				objectImpl = (ObjectImpl) obj;
			}

			// An already disconnected object is left alone.
			Delegate d = objectImpl._get_delegate();
			if (!(d instanceof DisconnectedDelegate)) {
				// Get the key to use as an index into the subcontract registry.
				ObjectKey key = ((com.ibm.CORBA.iiop.ClientSubcontract) d).marshal().getProfile().getObjectKeyObject();

				ServerSubcontract svrsc = getSubcontractRegistry().getServerSubcontract(key);
				if (svrsc == null) {
					throw new OBJ_ADAPTER("Couldn't get subcontract for key " + key,
						1229126534,
						CompletionStatus.COMPLETED_MAYBE);
				} else {
					svrsc.destroyObjref(obj);
				}
			}
		} catch (BAD_OPERATION ropex) {
			// object not connected - return quietly
			return;
		} catch (OBJ_ADAPTER ioe) {
			// Rethrown as is, so the generic catch below does not wrap it a second time.
			throw ioe;
		} catch (Exception e) {
			Trc.ffdc(e, CLASS, "disconnect:3998");
			throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + e.toString(), 1229126545, CompletionStatus.COMPLETED_MAYBE);
		}
	}

	////////////////
	//
	// TypeCode creation functions
	//
	////////////////
	@Override
	public TypeCode get_primitive_tc(TCKind kind) {
		checkState();
		return TypeCodeImpl.get_primitive_tc(kind);
	}

	@Override
	public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_struct, id, name, members);
	}

	@Override
	public TypeCode create_union_tc(String id, String name, TypeCode discriminator_type, UnionMember[] members) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_union, id, name, discriminator_type, members);
	}

	@Override
	public TypeCode create_enum_tc(String id, String name, String[] members) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_enum, id, name, members);
	}

	@Override
	public TypeCode create_alias_tc(String id, String name, TypeCode original_type) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_alias, id, name, original_type);
	}

	@Override
	public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_except, id, name, members);
	}

	@Override
	public TypeCode create_interface_tc(String id, String name) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_objref, id, name);
	}

	@Override
	public TypeCode create_string_tc(int bound) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_string, bound);
	}

	@Override
	public TypeCode create_wstring_tc(int bound) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_wstring, bound);
	}

	@Override
	public TypeCode create_sequence_tc(int bound, TypeCode element_type) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_sequence, bound, element_type);
	}

	@Override
	public TypeCode create_recursive_sequence_tc(int bound, int offset) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_sequence, bound, offset);
	}

	@Override
	public TypeCode create_array_tc(int length, TypeCode element_type) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_array, length, element_type);
	}

	@Override
	public TypeCode create_native_tc(String id, String name) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_native, id, name);
	}

	@Override
	public TypeCode create_abstract_interface_tc(String id, String name) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_abstract_interface, id, name);
	}

	@Override
	public TypeCode create_fixed_tc(short digits, short scale) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
	}

	@Override
	public TypeCode create_value_tc(String id,
			String name,
			short type_modifier,
			TypeCode concrete_base,
			ValueMember[] members) {
		checkState();
		// A null concrete base is replaced by a tk_null TypeCode before construction.
		if (concrete_base == null) {
			// Use a null TypeCode if a concrete base is not provided
			concrete_base = new TypeCodeImpl(TCKind._tk_null);
		}
		return new TypeCodeImpl(this, TCKind._tk_value, id, name, type_modifier, concrete_base, members);
	}

	@Override
	public TypeCode create_recursive_tc(String id) {
		checkState();
		return new TypeCodeImpl(this, id);
	}

	@Override
	public TypeCode create_value_box_tc(String id, String name, TypeCode boxed_type) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_value_box, id, name, boxed_type);
	}

	/**
	 * Create an empty Any.
	 */
	@Override
	public Any create_any() {
		checkState();
		return new AnyImpl(this);
	}

	/**
	 * Static, so the repository id to TypeCode cache is shared by every ORB instance of this
	 * class; a later setTypeCode for the same id replaces the entry.
	 */
	private static ConcurrentHashMap typeCodeMap = new ConcurrentHashMap();

	@Override
	public void setTypeCode(String repositoryID, TypeCodeImpl typeCode) {
		typeCodeMap.put(repositoryID, typeCode);
	}

	@Override
	public TypeCodeImpl getTypeCode(String repositoryID) {
		return (TypeCodeImpl) typeCodeMap.get(repositoryID);
	}

	private String savedId = null;
	private TypeCodeImpl savedCode = null;

	@Override
	public String[] list_initial_services() {
		checkState();
		return initialReferenceClient.list_initial_services();
	}

	@Override
	public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
		// RootPOA is created on the first request unless the ORB is shut down, and once it exists
		// it is returned directly. Every other id goes to the initial reference client.
		checkState(false);
		if (id.equals("RootPOA")) {
			// The RootPOA is created on first request unless the ORB is shut down.
			if (rootPOA == null && getState() != SHUTDOWN) {
				initializePOA();
				rootPOA.initializeTemplateProfile();
			} else if (rootPOA != null) {
				return rootPOA;
			}
		}
		// After initializePOA has registered RootPOA, a first request also resolves it here like
		// any other id.
		return initialReferenceClient.resolve_initial_references(id);
	}

	protected org.omg.CORBA.Object resolve_initial_references_remote(String id, String[] args) throws InvalidName {
		return initialReferenceClient.resolve_initial_references_remote(id, args);
	}

	protected String[] list_initial_services_remote(String[] args) {
		return initialReferenceClient.list_initial_services_remote(args);
	}

	@Override
	public void run() {
		// Blocks until another thread notifies shutdownObj; an interrupt also ends the wait
		// quietly.
		checkState();
		synchronized (shutdownObj) {
			try {
				shutdownObj.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public boolean work_pending() {
		throw new NO_IMPLEMENT("work_pending() not implemented", 1229125929, CompletionStatus.COMPLETED_NO);
	}

	@Override
	public void perform_work() {
		throw new NO_IMPLEMENT("perform_work() not implemented", 1229125930, CompletionStatus.COMPLETED_NO);
	}

	@Override
	public ValueFactory register_value_factory(String repositoryID, ValueFactory factory) {
		// The J2EE container plugin, when present, may veto with NO_PERMISSION. Otherwise the
		// previous factory for the id is returned, or null if there was none.
		if (repositoryID != null && factory != null) {
			J2EEContainerPlugin j2EEContainerPlugin = getJ2EEContainerPlugin();
			try {
				if (j2EEContainerPlugin != null) {
					j2EEContainerPlugin.checkRegister_value_factory(repositoryID);
				}
			} catch (NO_PERMISSION np) {
				Trc.ffdc(np, CLASS, "register_value_factory:4439");
				throw np;
			}
			return (ValueFactory) valueFactoryCache.put(repositoryID, factory);
		}
		// The message names whichever argument is null, checking repositoryID first.
		throw new BAD_PARAM((repositoryID == null ? "repositoryID" : repositoryID + ":valueFactory") + " is null", 1330446337,
				CompletionStatus.COMPLETED_NO);
	}

	@Override
	public void unregister_value_factory(String repositoryID) {
		// Uses the same veto as registration; an id with no cached factory throws BAD_PARAM.
		if (repositoryID == null) {
			throw new BAD_PARAM("repositoryID is null", 1330446337, CompletionStatus.COMPLETED_NO);
		}
		J2EEContainerPlugin j2EEContainerPlugin = getJ2EEContainerPlugin();
		try {
			if (j2EEContainerPlugin != null) {
				j2EEContainerPlugin.checkUnregister_value_factory(repositoryID);
			}
		} catch (NO_PERMISSION np) {
			Trc.ffdc(np, CLASS, "unregister_value_factory:4471");
			throw np;
		}
		if (valueFactoryCache.remove(repositoryID) == null) {
			throw new BAD_PARAM(repositoryID + " not in value factory cache", 1330446337, CompletionStatus.COMPLETED_NO);
		}
	}

	@Override
	public ValueFactory lookup_value_factory(String repositoryID) {
		// Checks the registered factories first, then the default factory lookup; a MARSHAL from
		// that lookup becomes BAD_PARAM.
		ValueFactory factory = (ValueFactory) valueFactoryCache.get(repositoryID);
		if (factory != null) {
			return factory;
		}
		try {
			return com.ibm.rmi.util.Utility.getFactory(null, null, null, repositoryID);
		} catch (MARSHAL m) {
			Trc.ffdc(m, CLASS, "lookup_value_factory:4503");
			throw new BAD_PARAM(repositoryID + ":" + m.toString(), 1330446337, CompletionStatus.COMPLETED_NO);
		}
	}

	protected IOR getServantIOR(PartnerVersion version) {
		return ((com.ibm.CORBA.iiop.ClientSubcontract) getCodeBaseServant(version)._get_delegate()).marshal();
	}

	@Override
	protected ObjectImpl getCodeBaseServant(PartnerVersion version) {
		// Two servants are cached, one for partners that use wchar and one for those that do not;
		// the first partner of each kind fixes the version stored in its servant.
		if (!PartnerVersionUtil.useWChar(version.getPartnerMajor(), version.getPartnerMinor())) {
			if (servantOld == null) {
				servantOld = createCodeBaseServant(version);
			}
			return servantOld;
		}
		if (servantNew == null) {
			servantNew = createCodeBaseServant(version);
		}
		return servantNew;
	}

	/**
	 * The FVD codebase is wrapped in a tie and connected through internalConnect, so it follows
	 * the clientCallback setting.
	 */
	private ObjectImpl createCodeBaseServant(PartnerVersion version) {
		FVDCodeBaseImpl codeBase = new FVDCodeBaseImpl();
		codeBase.setPartnerVersion(version.getPartnerMajor(), version.getPartnerMinor(), version.getPartnerExtended());
		CodeBase_Tie tie = new CodeBase_Tie(codeBase);
		internalConnect(tie);
		return tie;
	}

	protected void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
		initialReferenceClient.register_initial_reference(id, obj);
	}

	/**
	 * Holds one factory per policy type, keyed by the boxed int.
	 */
	private ConcurrentHashMap policyFactories = new ConcurrentHashMap();

	public void register_policy_factory(int type, PolicyFactory factory) {
		Integer key = type;
		// putIfAbsent makes registration atomic: a second factory for the same type throws
		// BAD_INV_ORDER, and the first one stays.
		if (null != policyFactories.putIfAbsent(key, factory)) {
			throw new BAD_INV_ORDER("A PolicyFactory already exists for PolicyType " + type, 1330446348,
					CompletionStatus.COMPLETED_NO);
		}
	}

	public PolicyFactory get_policy_factory(int type) {
		Integer key = type;
		return (PolicyFactory) policyFactories.get(key);
	}

	@Override
	public Policy create_policy(int type, Any value) throws PolicyError {
		// A type with no registered factory is reported as a PolicyError with reason code 0.
		checkState();
		Integer key = type;
		PolicyFactory factory = (PolicyFactory) policyFactories.get(key);
		if (factory == null) {
			throw new PolicyError("A PolicyFactory does not exist for PolicyType " + type, (short) 0);
		}
		return factory.create_policy(type, value);
	}

	private INSRegistry insRegistry = null;

	// Publishes a non-local object as an INS service.
	protected void publishINSService(String id, org.omg.CORBA.Object obj) {
		// LocalObjects are ignored. The INS registry is created on first use and attached to the
		// subcontract registry before the service is added.
		if (!(obj instanceof LocalObject)) {
			if (insRegistry == null) {
				insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB) this);
				((com.ibm.rmi.SubcontractRegistry) getSubcontractRegistry()).setINSRegistry(insRegistry);
			}
			insRegistry.registerService(id, obj);
		}
	}

	/////////////////////////////
	// Plugin code
	/////////////////////////////
	private PMIPlugin pmiServer;
	private LSDPlugin lsdPlugin;
	private J2EEContainerPlugin j2EEPlugin;
	private AsynchronousServantPlugin asynchPlugin;

	/**
	 * Each flag is set once the lookup for its plugin is final, under the same rule as
	 * getWLMPlugin.
	 */
	private boolean checkedPMIPlugin = false;
	private boolean checkedLSDPlugin = false;
	private boolean checkedJ2EEPlugin = false;
	private boolean checkedAsynchPlugin = false;

	private BufferPool bufferPool; // The pool of buffers used for fragments
	private BufferPool largeDataBufferPool; // The pool of larger buffers

	/**
	 * Returns the PMI plugin from the plugin registry, caching the result.
	 * @return The PMI Server object (will return null if one
	 * has not been registered).
	 */
	public PMIPlugin getPMIServer() {
		// Shortcut the process.  Return whatever we know already.
		if (checkedPMIPlugin) {
			return pmiServer;
		}

		// Check state of the ORB.
		int state = checkState(true);
		// A miss during initialization is retried on the next call; a miss after initialization is
		// remembered.
		if (pluginRegistry != null) {
			// try to find the PMI plugin.
			pmiServer = (PMIPlugin) (pluginRegistry.getInstance(PMI_PLUGIN));
		}

		// If we have the plug-in or we are already fully initialized
		// then we don't ever want to call this code again.
		if (pmiServer != null || state > ACTIVE) {
			checkedPMIPlugin = true;
		}

		return pmiServer;
	}

	/**
	 * Returns the LSD plugin from the plugin registry, caching the result.
	 * @return The LSD plugin (will return null if one
	 * has not been registered).
	 */
	public LSDPlugin getLSDPlugin() {
		// Shortcut the process.  Return whatever we know already.
		if (checkedLSDPlugin) {
			return lsdPlugin;
		}

		// Check state of the ORB.
		int state = checkState(true);
		// Null here only means no LSD plugin is registered; once the ORB is past ACTIVE, that null
		// is final.
		if (pluginRegistry != null) {
			// try to find the LSD plugin.
			lsdPlugin = (LSDPlugin) (pluginRegistry.getInstance(LSD_PLUGIN));
		}

		// If we have the plug-in or we are already fully initialized
		// then we don't ever want to call this code again.
		if (lsdPlugin != null || state > ACTIVE) {
			checkedLSDPlugin = true;
		}

		return lsdPlugin;
	}

	/**
	 * Returns the J2EE container plugin from the plugin registry, caching the result.
	 * @return The J2EE object (will return null if one
	 * has not been registered).
	 */
	public J2EEContainerPlugin getJ2EEContainerPlugin() {
		// Called on every value factory registration and removal, so the cached result saves
		// repeated registry lookups.
		if (checkedJ2EEPlugin) {
			return j2EEPlugin;
		}

		// Check state of the ORB.
		int state = checkState(true);
		if (pluginRegistry != null) {
			// try to find the J2EE container plugin.
			j2EEPlugin = (J2EEContainerPlugin) (pluginRegistry.getInstance(J2EE_CONTAINER_PLUGIN));
		}

		// If we have the plug-in or we are already fully initialized
		// then we don't ever want to call this code again.
		if (j2EEPlugin != null || state > ACTIVE) {
			checkedJ2EEPlugin = true;
		}

		return j2EEPlugin;
	}

	/**
	 * Returns the AsynchronousServantPlugin from the plugin registry, caching the result.
	 * @return The AsynchronousServantPlugin object (will return null if one
	 * has not been registered).
	 */
	public AsynchronousServantPlugin getAsynchronousServantPlugin() {
		// Shortcut the process.  Return whatever we know already.
		if (checkedAsynchPlugin) {
			return asynchPlugin;
		}

		// Check state of the ORB.
		int state = checkState(true);
		if (pluginRegistry != null) {
			// try to find the asynch plugin.
			asynchPlugin = (AsynchronousServantPlugin) pluginRegistry.getInstance(ASYNCH_PLUGIN);
		}

		// If we have the plug-in or we are already fully initialized
		// then we don't ever want to call this code again.
		if (asynchPlugin != null || state > ACTIVE) {
			checkedAsynchPlugin = true;
		}

		return asynchPlugin;
	}

	@Override
	public Plugin getPlugin(String id) {
		// Returns null when the registry does not exist yet or holds no plugin under id; the state
		// check rejects use after shutdown.
		checkState();

		Plugin plugin = null;
		if (pluginRegistry != null) {
			plugin = pluginRegistry.getInstance(id);
		}

		return plugin;
	}

	@Override
	public Plugin[] getPlugins(String id) {
		checkState();

		Plugin[] plugin = null;
		if (pluginRegistry != null) {
			plugin = pluginRegistry.getInstances(id);
		}

		return plugin;
	}

	@Override
	public Plugin[] getPlugins() {
		checkState();

		Plugin[] plugin = null;
		if (pluginRegistry != null) {
			plugin = pluginRegistry.getInstances();
		}

		return plugin;
	}

	/**
	 * Static ThreadLocal: a servant set by setProxyServantInvoke is visible only to the calling
	 * thread, across all ORB instances.
	 */
	private static ThreadLocal proxyInvoke = new ThreadLocal();

	public void setProxyServantInvoke(ServantObject servant) {
		proxyInvoke.set(servant);
	}

	public ServantObject getProxyServantInvoke() {
		return (ServantObject) proxyInvoke.get();
	}

	public void clearProxyServantInvoke() {
		proxyInvoke.set(null);
	}

	/////////////////////////////
	// ORB life cycle
	/////////////////////////////
	private int orbState = NOTREADY;
	/**
	 * Life-cycle values in ascending order; the plugin getters rely on that order by treating any
	 * state above ACTIVE as past initialization.
	 */
	public static final int NOTREADY = 0;
	public static final int ACTIVE = 1;
	public static final int INITIALIZED = 2;
	public static final int SHUTDOWN = 3;
	public static final int INACTIVE = 4;
	public static final int DESTROYED = 5;

	public int getState() {
		return orbState;
	}

	protected void setState(int newState) {
		orbState = newState;
	}

	/**
	 * Default state check for public operations; same as checkState(false).
	 */
	protected void checkState() {
		checkState(false);
	}

	/**
	 * Throws if the ORB is not initialized or is destroyed, and, unless
	 * allowInactive is true, if it has been shut down.
	 *
	 * @param allowInactive - true to accept the INACTIVE state
	 * @return the current state
	 */
	protected int checkState(boolean allowInactive) {
		// NOTREADY and DESTROYED always throw, and INACTIVE throws unless allowInactive is true;
		// ACTIVE, INITIALIZED and SHUTDOWN pass, and the state is returned.
		String msg;
		int state;
		switch (state = getState()) {
			case NOTREADY:
				msg = "ORB has not been initialized";
				throw new BAD_INV_ORDER(msg,
						1229123845,
						CompletionStatus.COMPLETED_NO);
			case INACTIVE:
				if (!allowInactive) {
					msg = "ORB has been shut down";
					BAD_INV_ORDER bio = new BAD_INV_ORDER(msg,
							1330446340,
							CompletionStatus.COMPLETED_NO);
					throw bio;
				}
				break;
			case DESTROYED:
				msg = "ORB has been destroyed";
				throw new OBJECT_NOT_EXIST(msg,
						1229126692,
						CompletionStatus.COMPLETED_NO);
		}
		return state;
	}

	@Override
	protected abstract ClientGIOP getClientGIOP();

	@Override
	protected abstract CDRInputStream newInputStream(byte[] buf, int bufSize);

	@Override
	protected abstract CDRInputStream newInputStream(byte[] buf, int bufSize, int byteOrderLength, int enumDummy);

	@Override
	protected abstract CDRInputStream newInputStream(byte[] buf, int bufSize, boolean replyPayload);

	@Override
	protected abstract CDRInputStream newInputStream(byte[] buf, int bufSize, boolean bigEndian, int major, int minor);

	@Override
	protected abstract CDROutputStream newOutputStream();

	@Override
	protected abstract CDROutputStream newOutputStream(int size, int incrementSize);

	/**
	 * Creates an output stream bound to a connection; the other stream factories are abstract
	 * overrides of the base class.
	 */
	protected abstract IIOPOutputStream newOutputStream(Connection connection);

	@Override
	public SubcontractRegistry getSubcontractRegistry() {
		return subcontractRegistry;
	}

	/**
	 * Thread pool defaults: unbounded maximum, minimum 1, an inactivity timeout of -1, and a pool
	 * that cannot grow unless IsGrowable is set.
	 */
	private int tpMaxSize = Integer.MAX_VALUE;
	private int tpMinSize = 1;
	private int tpTimeOut = -1;
	private boolean tpIsGrowable = false;
	private int requestRetriesCount = 1;
	private int requestRetriesDelay = 0;
	private int requestTimeout = 0;
	private int locateRequestTimeout = 0;
	/**
	 * In seconds; 300 by default and at most MAX_FRAGMENT_TIMEOUT (600).
	 */
	private int fragmentTimeout = 300;
	private int connectTimeout = 0;
	private int socketWriteTimeout = 0;
	private SocketTimerThread socketTimer = null;
	private boolean clientCallback = false;
	private boolean noLocalInterceptors = false;
	private boolean cbSupported = true;

	private boolean codebaseURLEnabled = false;
	private boolean noLocalCopies = false;
	private boolean serverKeepAlive = false;
	/**
	 * Schema IDR use is on by default and sets bit 0x8 of getPartnerExtended.
	 */
	private boolean useSchema = true;
	private boolean alwaysSendConnectionContexts = false;
	// Maps values of the deprecated sendCodeSetContext property to SendConnectionContexts values.
	private static HashMap sendConnectionContextsMap = null;
	static {
		// Only "true" and "false" are mapped; checkForDeprecatedProperty refuses any other
		// sendCodeSetContext value.
		sendConnectionContextsMap = new HashMap();
		sendConnectionContextsMap.put("true", "always");
		sendConnectionContextsMap.put("false", "once");
	}

	private int connectionMultiplicity = 1;
	/**
	 * Connection limits: MaxOpenConnections defaults to 240 and MinOpenConnections to 100, and
	 * both must be at least MIN_HIGH_WATER_MARK.
	 */
	private int highWaterMark = 240;
	private int lowWaterMark = 100;
	private short addressingDisposition = 0;
	/**
	 * Cached codebase servants for partners without and with wchar support, created on demand by
	 * getCodeBaseServant.
	 */
	protected ObjectImpl servantOld = null;
	protected ObjectImpl servantNew = null;
	private DisconnectedDelegate disconnectedDelegate = null;
	private boolean isSINOClient = true;
	/**
	 * Also the upper bound when MaxGIOPMinor is parsed, so that property can only lower the value.
	 */
	private byte maxGIOPMinor = 2;
	/**
	 * Equals 2147483, the largest number of seconds whose value in milliseconds still fits in an
	 * int.
	 */
	private final static int MAX_TIMEOUT = ((Integer.MAX_VALUE) / 1000);
	/**
	 * Together with MAX_RETRY_DELAY, this bounds requestRetriesCount to 1 through 10 and
	 * requestRetriesDelay to 0 through 60000 ms.
	 */
	private final static int MAX_RETRY_COUNT = 10;
	private final static int MAX_RETRY_DELAY = 60000;
	private final static int MAX_REQUEST_TIMEOUT = ((Integer.MAX_VALUE) / 1000);
	private final static int MAX_LOCATE_REQUEST_TIMEOUT = ((Integer.MAX_VALUE) / 1000);
	private final static int MAX_FRAGMENT_TIMEOUT = 600;
	private final static int DEFAULT_FRAGMENT_TIMEOUT = 300;
	private final static int MAX_CONNECT_TIMEOUT = 300;
	private final static int DEFAULT_MULTIPLICITY = 1;

	/**
	 * The default highwater mark to limit open connections to.
	 */
	private final static int DEFAULT_HIGH_WATER_MARK = 240;

	/**
	 * The default lowwater mark of open connections.
	 */
	private final static int DEFAULT_LOW_WATER_MARK = 100;

	/**
	 * The minimum value allowed for the connection highwater and lowwater marks.
	 */
	private final static int MIN_HIGH_WATER_MARK = 0;

	/**
	 * The minimum non-default queue depth of the ORB listener's ServerSocket.
	 */
	private final static int MIN_SOCKET_QUEUE_DEPTH = 50;
}
