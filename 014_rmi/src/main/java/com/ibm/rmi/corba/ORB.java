/*
 * Implements the CORBA ORB operations that concrete ORBs share. It gathers configuration from the
 * runtime's lib property file, the user-home property file, system properties, ORB.init properties
 * and either command-line arguments or applet parameters, and parseProperties turns it into typed,
 * range-checked fields. Start-up runs from set_parameters through orbParameters, which moves
 * orbState from NOTREADY through ACTIVE to INITIALIZED while it loads plugins, initial references,
 * the root POA, the DynAnyFactory and portable interceptors in a fixed order. Most public
 * operations call checkState first and fail before initialization or after destruction. Objects
 * are connected, registered and disconnected through server subcontracts, and turned into IORs and
 * back through client subcontracts and object URLs.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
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
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.jvm.Constants;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Utility;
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
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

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
 * Abstract base that owns configuration fields, registries and lifecycle state. Subclasses must
 * also be com.ibm.CORBA.iiop.ORB and com.ibm.rmi.iiop.ORB instances, because the constructor,
 * initializePOA, IORToObject and publishINSService cast this to those types and would throw
 * ClassCastException otherwise. Subclasses supply the stream factories and the GIOP client
 * declared abstract at the end.
 */
public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory {

	/**
	 * Requests handed to send_multiple_requests_deferred stay here until get_next_response returns
	 * them. poll_next_response only inspects them and removes nothing.
	 */
	private Vector _dynamicRequests;

	/**
	 * Response flag that notifyResponse sets and get_next_response resets and waits on. It also
	 * serves as the monitor for that wait and notify.
	 */
	SynchVariable _svResponseReceived;

	/**
	 * Bootstrap host that parseProperties copies from com.ibm.CORBA.BootstrapHost. It keeps the
	 * empty string when that property is absent.
	 */
	protected String ORBInitialHost = "";

	/**
	 * Bootstrap port parsed from com.ibm.CORBA.BootstrapPort. An unparsable value is traced and
	 * leaves this field as it was, 0 unless set earlier.
	 */
	protected int ORBInitialPort;

	/**
	 * Local host taken from com.ibm.CORBA.LocalHost. When the caller gave none,
	 * checkCommonPropertyDefaults fills that property with the local address.
	 */
	protected String ORBServerHost = "";

	/**
	 * Listener port parsed from com.ibm.CORBA.ListenerPort. It keeps its previous value when the
	 * text is not a number.
	 */
	protected int ORBServerPort = 0;

	/**
	 * Host part of the applet code base, set only by the applet form of set_parameters.
	 * checkAppletPropertyDefaults uses it as the default bootstrap host.
	 */
	protected String appletHost = "";

	protected URL appletCodeBase = null;

	/**
	 * Native char codeset value advertised through getCodeSetComponentInfo. parseProperties
	 * replaces it when com.ibm.CORBA.ORBCharEncoding maps to an acceptable codeset.
	 */
	protected int charEncoding = 65537;

	/**
	 * Native wchar codeset. The default equals the value parseProperties assigns for UCS2, and it
	 * follows wcharDefault whenever ORBWCharDefault is set to UCS2 or UTF16.
	 */
	protected int wcharEncoding = 65792;

	/**
	 * Stays 0 until ORBWCharDefault holds UCS2 or UTF16, compared case-insensitively.
	 */
	protected int wcharDefault = 0;

	/**
	 * Configured server id; -1 means none was given. The property is ignored when running in an
	 * applet.
	 */
	protected int serverId = -1;

	/**
	 * Command-line arguments kept by set_parameters so that readProperties can read -ORB options
	 * from them later.
	 */
	protected String arguments[] = null;

	/**
	 * Properties passed to ORB.init, read again by readProperties as the ORB.init source.
	 */
	protected Properties initProps = null;

	protected Applet initApplet = null;

	/**
	 * Size read from com.ibm.CORBA.BufferSize. Values below 24 are raised to 24, and a non-numeric
	 * value leaves 2048.
	 */
	protected int bufferSize = 2048;

	/**
	 * Fragment size. While it equals the default output buffer size, or is 0, orbParameters
	 * creates no fragment buffer pool and getBufferPool returns null.
	 */
	protected int fragmentSize = CDROutputStream.getDefaultBufferSize();

	/**
	 * Size of large data buffers. It is rounded down to a multiple of 8 and kept no smaller than
	 * the default output buffer size, and a pool is built only when it differs from that default.
	 */
	protected int largeDataBufferSize = fragmentSize;

	/**
	 * Capacity of the fragment buffer pool, from com.ibm.CORBA.MaxBufferPoolSize.
	 */
	protected int outputBufferListSize = 100;

	/**
	 * Capacity of the large data buffer pool. Values of 0 or below are reset to 20.
	 */
	protected int outputLargeDataBufferListSize = 20;

	/**
	 * Can only be switched on, by enableLocateRequest=true; any other value leaves it false.
	 */
	protected boolean useLocateRequest = false;

	/**
	 * Server socket backlog. It stays 0 when the property is absent; once the property is given,
	 * the result is at least MIN_SOCKET_QUEUE_DEPTH.
	 */
	protected int queueDepth = 0;

	/**
	 * DynamicStubs mode: 0 off, 1 for "true", 2 for "always". useProxyStubs tests for more than 0
	 * and forceProxyStubs for more than 1.
	 */
	protected int proxyStubs = 0;

	private boolean alwaysUseOMG4796 = false;

	private boolean allowUserInterrupt = false;

	/** Remember what properties asked by user are sensitive */
	protected Vector hiddenProperties = null;

	/**
	 * Created by orbParameters, so it is null before initialization. The plugin getters check for
	 * that null.
	 */
	protected PluginRegistry pluginRegistry;

	protected SubcontractRegistry subcontractRegistry;

	/**
	 * Created in orbParameters before any plugin loads, so prerequisite plugins can already reach
	 * it through getInterceptorManager.
	 */
	protected InterceptorManager interceptorManager;

	/**
	 * Taken as an object from the ORB.init properties under com.ibm.CORBA.ObjectResolver. Both
	 * register methods throw OBJ_ADAPTER while it is null.
	 */
	protected ObjectResolver objectResolver = null;

	/**
	 * Port used when no bootstrap port is configured or the configured one does not parse.
	 */
	static final int defaultInitialServicesPort = 2809;

	protected boolean debug = false;

	protected boolean isRunningInApplet = false;

	/**
	 * Monitor that run blocks on until another thread notifies it or the waiting thread is
	 * interrupted.
	 */
	protected Object shutdownObj = new Object();

	/**
	 * Holds the initial references, local and remote, that resolve_initial_references,
	 * list_initial_services and register_initial_reference delegate to.
	 */
	protected InitialReferenceClient initialReferenceClient;

	// Cache of type codes keyed by name
	private static Hashtable typeCodeMap = new Hashtable();

	/** a hashtable, used to store the value factories */
	protected Hashtable valueFactoryCache = new Hashtable();

	/**
	 * Thread pool upper bound. It stays Integer.MAX_VALUE unless ThreadPool.MaximumSize supplies a
	 * non-negative value, and 0 is accepted only when the pool is growable.
	 */
	private int tpMaxSize = Integer.MAX_VALUE;

	private int tpMinSize = 1;

	/**
	 * Inactivity timeout for pool threads. parseProperties accepts values from -1 upward, and -1
	 * is the default.
	 */
	private long tpTimeOut = -1;

	private boolean tpIsGrowable = false;

	/**
	 * Number of request attempts, clamped by parseProperties to the range 1 to MAX_RETRY_COUNT.
	 */
	private int requestRetriesCount = 1;

	private int requestRetriesDelay = 0;

	/**
	 * Request timeout in milliseconds, converted from a value given in seconds by
	 * getTimeoutProperty. 0 is the default.
	 */
	private int requestTimeout = 0;

	private int locateRequestTimeout = 0;

	/**
	 * Fragment timeout in milliseconds. getTimeoutProperty caps it at MAX_FRAGMENT_TIMEOUT and
	 * falls back to DEFAULT_FRAGMENT_TIMEOUT.
	 */
	protected int fragmentTimeout = 300000;

	private int connectTimeout = 0;

	/**
	 * Set only when enableClientCallbacks is exactly "true". It makes internalConnect create
	 * references without a profile and sets bit 4 of the partner extended version.
	 */
	private boolean clientCallback = false;

	private boolean noLocalInterceptors = false;

	private boolean cbSupported = true;

	/**
	 * True when LocalHost was filled in with the computed local address. In that case
	 * getUserSpecifiedLocalHost returns null.
	 */
	private boolean usingDefaultLocalHost = false;

	private boolean codebaseURLEnabled = false;

	private boolean serverKeepAlive = false;

	private boolean alwaysSendConnectionContexts = false;

	/**
	 * Translates values of the deprecated sendCodeSetContext property into SendConnectionContexts
	 * values: "true" becomes "always" and "false" becomes "once". Any other value is dropped.
	 */
	private static HashMap sendConnectionContextsMap = null;

	static {
		sendConnectionContextsMap = new HashMap();
		sendConnectionContextsMap.put("true", "always");
		sendConnectionContextsMap.put("false", "once");
	}

	// fields for connection policies
	private int highWaterMark = DEFAULT_HIGH_WATER_MARK;

	/**
	 * Lower connection bound. parseProperties keeps it no greater than highWaterMark, for example
	 * MaxOpenConnections=50 with the default 100 gives 50.
	 */
	private int lowWaterMark = DEFAULT_LOW_WATER_MARK;

	/**
	 * Records whether the static RAS loggers are set up, so only the first ORB created in the
	 * class loader installs them. initializeORBRas also synchronizes on it.
	 */
	private static Boolean ORBRasInitialized = new Boolean(false);

	// the PMIServer plugin reference
	private PMIPlugin pmiServer;

	private LSDPlugin lsdPlugin;

	private WLMPlugin fWLMPlugin;

	private J2EEContainerPlugin j2EEPlugin;

	/**
	 * Each checked flag stops repeated registry lookups for its plugin once the plugin is found or
	 * the ORB has passed ACTIVE.
	 */
	private boolean checkedPMIPlugin = false;

	private boolean checkedLSDPlugin = false;

	private boolean checkedWLMPlugin = false;

	private boolean checkedJ2EEPlugin = false;

	// pool of shared buffers for fragmented messages
	private BufferPool bufferPool;

	private BufferPool largeDataBufferPool;

	/** The addressing disposition used for outgoing GIOP communications */
	private short addressingDisposition = 0;

	//
	// Servant ObjectImpl cache;
	//
	protected ObjectImpl servantOld = null;

	/**
	 * Codebase servants, cached one for each kind of partner; see getCodeBaseServant.
	 */
	protected ObjectImpl servantNew = null;

	/**
	 * Shared marker delegate, created on first request. objectToIOR and disconnect treat an object
	 * that carries it as not connected.
	 */
	private DisconnectedDelegate disconnectedDelegate = null;

	private boolean isSINOClient = true;

	/**
	 * Highest GIOP minor version to use. parseProperties accepts only values from 1 up to this
	 * default of 2.
	 */
	private byte maxGIOPMinor = ((byte) 2);

	/**
	 * -1 until getPartnerExtended first computes the bit set; it is cached from then on.
	 */
	private short extendedVersionId = -1;

	/**
	 * Partner version service context, built once by getPartnerServiceCtx and reused on later
	 * calls.
	 */
	private ServiceContext partnerVersionCtx = null;

	private static final String thisClassName = "com.ibm.rmi.corba.ORB";

	/**
	 * Property table of the built-in property manager. parseProperties reads it, and the bootstrap
	 * and listener getters read it again later.
	 */
	protected Properties propList;

	protected List interceptorList;

	protected List pluginList;

	/**
	 * Maps each property name to the PropertyManager that owns it; readProperties fills it.
	 * getProperty and setProperty route through it.
	 */
	protected Map propManagers;

	protected BuiltinPropertyManager orbPropMgr;

	private ThreadPool fThreadPool = null;

	/**
	 * Lock objects guarding the thread pool, reader pool and transport swaps, so that reads never
	 * see a half-finished replacement.
	 */
	private Boolean fThreadPoolKey = new Boolean(true);

	private ReaderPool fReaderPool = null;

	private Boolean fReaderPoolKey = new Boolean(true);

	private Boolean fTransportKey = new Boolean(true);

	/**
	 * Prefix of property names whose remaining text names an interceptor initializer class;
	 * extractPlugins collects them.
	 */
	private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";

	/**
	 * Prefix of property names whose remaining text names a plugin class; extractPlugins collects
	 * them.
	 */
	private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";

	/**
	 * Upper limits and defaults that parseProperties and getTimeoutProperty clamp the configured
	 * values to. The delay and timeout limits are in milliseconds.
	 */
	private static final int MAX_RETRY_COUNT = 10;

	private static final int MAX_RETRY_DELAY = 60000; // msec

	private static final int MAX_REQUEST_TIMEOUT = 2147483647;

	private static final int MAX_LOCATE_REQUEST_TIMEOUT = 2147483647;

	private static final int MAX_FRAGMENT_TIMEOUT = 600000; // msec

	private static final int DEFAULT_FRAGMENT_TIMEOUT = 300000; // msec

	private static final int MAX_CONNECT_TIMEOUT = 300000; // msec

	private static final int DEFAULT_HIGH_WATER_MARK = 240;

	private static final int DEFAULT_LOW_WATER_MARK = 100;

	private static final int MIN_HIGH_WATER_MARK = 0;

	/**
	 * Smallest accepted server socket queue depth when the property is given.
	 */
	private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

	/**
	 * Per-thread ServantObject for proxy invocation. Each thread sees only the value it set
	 * itself.
	 */
	private static ThreadLocal proxyInvoke = new ThreadLocal();

	/**
	 * Codeset component, built on first use from the char and wchar encodings as they were at that
	 * moment.
	 */
	private CodeSetComponentInfo nativeCodeset = null;

	/**
	 * Greatest nesting depth of URL indirections that createObjectURL allows.
	 */
	private static final int maxObjectURLIterations = 2;

	// PolicyFactories keyed on PolicyType
	private Map policyFactories = Collections.synchronizedMap(new HashMap());

	/**
	 * Created on the first publishINSService call for a non-local reference.
	 */
	private INSRegistry insRegistry = null;

	// CORBA States
	public static final int NOTREADY = 0;

	/**
	 * Lifecycle states held in orbState and tested by checkState. orbParameters moves the state
	 * from NOTREADY to ACTIVE and then to INITIALIZED.
	 */
	public static final int ACTIVE = 1;

	public static final int INITIALIZED = 2;

	public static final int SHUTDOWN = 3;

	public static final int INACTIVE = 4;

	public static final int DESTROYED = 5;

	/**
	 * Current lifecycle state. It starts at NOTREADY, so checkState rejects every guarded call
	 * until orbParameters runs.
	 */
	private int orbState = NOTREADY;

	/**
	 * Builds the request bookkeeping, the initial reference client and the subcontract registry
	 * before any configuration is read. The registry is built here because initializePrereqPlugins
	 * and connect use it later.
	 */
	protected ORB() {
		_dynamicRequests = new Vector();
		_svResponseReceived = new SynchVariable();

		initialReferenceClient = new InitialReferenceClient(this);

		subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB) this);
	}

	/**
	 * Clears the shared type code cache and drops it. Any exception is ignored, and the method
	 * returns true on every path.
	 */
	private static boolean ibmJVMTidyUp() {
		try {
			if (null != typeCodeMap) {
				typeCodeMap.clear();
				typeCodeMap = null;
			}
		} catch (Exception e) {
		}
		return true;
	}

	public PluginRegistry pluginRegistry() {
		return pluginRegistry;
	}

	/**
	 * Guarded by checkState, so it works only after orbParameters has set the state to ACTIVE.
	 */
	public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager() {
		checkState();
		return interceptorManager;
	}

	/**
	 * Creates the shared DisconnectedDelegate on the first call and returns that same instance
	 * afterwards.
	 */
	public DisconnectedDelegate getDisconnectedDelegate() {
		if (null == disconnectedDelegate)
			disconnectedDelegate = new DisconnectedDelegate();
		return disconnectedDelegate;
	}

	// Loads the prerequisite plugins and sets the ThreadPool, ReaderPool
	// and Transport plugins.
	protected void initializePrereqPlugins(List pluginList) {
		// carefully order the calls to load Prereq Plugins
		pluginRegistry.loadPrereqPluginsGroupOne(pluginList);
		// Default subcontracts must be registered before the bootstrap server is created. The
		// server starts only when server subcontract 0 is exactly ServerDelegate; a subclass does
		// not count.
		pluginRegistry.loadPrereqPluginsGroupTwo(pluginList);

		// register the default subcontracts and, if the ServerDelegate
		// has not been replaced, start the bootstrap server
		getSubcontractRegistry().registerDefaultSubcontracts();
		if (getSubcontractRegistry().getServerSubcontract(0).getClass() == com.ibm.CORBA.iiop.ServerDelegate.class) {
			((com.ibm.CORBA.iiop.ORB) this).createBootstrapServer(null);
		}

		// The thread pool and reader pool are taken from the registry after groups one and two
		// have loaded. A null element here makes setThreadPool or setReaderPool throw
		// NullPointerException.
		setThreadPool((ThreadPool) pluginRegistry.getElement("com.ibm.CORBA.iiop.ThreadPool"));
		setReaderPool((ReaderPool) pluginRegistry.getElement("com.ibm.CORBA.transport.ReaderPool"));

		pluginRegistry.loadPrereqPluginsGroupThree(pluginList);

		// The transport is installed only after group three has loaded, and it is handed to the
		// transport manager.
		setTransport((Transport) pluginRegistry.getElement("com.ibm.CORBA.transport.Transport"));
	}

	protected void initializePlugins(List pluginList) {
		pluginRegistry.loadPlugins(pluginList);
	}

	/**
	 * Sets up portable interceptors. CodecFactory and PICurrent are registered first so that
	 * initializers can resolve them during pre-init. The list returned by runPreInit is then
	 * passed to runPostInit, and initComplete finally hands PICurrent its initial references.
	 */
	protected void initializeInterceptors(List interceptorList) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "initializeInterceptors:495");

		CodecFactoryImpl codecFactoryImpl = new CodecFactoryImpl(this);

		CurrentImpl currentImpl = new CurrentImpl(this);

		// Have to register these so the interceptors can retrieve them
		try {
			register_initial_reference("CodecFactory", codecFactoryImpl);
			register_initial_reference("PICurrent", currentImpl);
		} catch (InvalidName name) {
			ORBRas.orbTrcLogger.exception(4104L, this, "initializeInterceptors:507", name);
			throw new INTERNAL("initializeInterceptors:" + name.toString(), 1229125016,
					CompletionStatus.COMPLETED_NO);
		}

		InterceptorManager interceptorManager = (InterceptorManager) this.getInterceptorManager();
		interceptorManager.runPostInit(interceptorManager.runPreInit(interceptorList));

		// Initialize the initial references in the current interceptor
		interceptorManager.initComplete(currentImpl);

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "initializeInterceptors:528");
	}

	/*
	 * Create the DynAnyFactory initial reference
	 */
	protected void initializeDynAnyFactory() {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "initializeDynAnyFactory:539");

		try {
			register_initial_reference("DynAnyFactory", new DynAnyFactoryImpl(this));
		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this, "initializeDynAnyFactory:548", e);
			throw new INTERNAL("initializeDynAnyFactory:" + e.toString(), 1229125016,
					CompletionStatus.COMPLETED_NO);
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "initializeDynAnyFactory:557");
	}

	/*
	 * Register the POACurrent and RootPOA initial references
	 */
	protected void initializePOA() {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "initializePOA:567");

		try {
			register_initial_reference("POACurrent", new POACurrent());
			register_initial_reference("RootPOA", POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB) this));
		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this, "initializePOA:578", e);
			throw new INTERNAL("initializePOA:" + e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "initializePOA:587");
	}

	// Sets up the ORBRas loggers once, using the given RAS manager class or the default one
	private static void initializeORBRas(String rasManagerClassName, boolean isRunningInApplet) {

		// The whole set-up runs under the lock, so only the first caller installs loggers, even
		// when ORBs start on several threads at once.
		synchronized (ORBRasInitialized) {
			if (ORBRasInitialized.booleanValue())
				return;

			boolean defaultBegin = rasManagerClassName == null || rasManagerClassName.equals("");

			ORBRasManager manager = null;

			if (!defaultBegin) {
				try {
					// A RAS manager class that cannot be loaded or instantiated is reported on
					// stderr, and the default manager is used instead.
					Class rasManagerClass = Util.loadClass(rasManagerClassName, null, null);
					manager = (ORBRasManager) rasManagerClass.newInstance();
				} catch (Exception e) {
					defaultBegin = true;
					System.err.println("Could not start RAS Manager " + rasManagerClassName);
					e.printStackTrace();
				}
			}

			// This handles both of the cases where the property isn't set or
			// we failed to start with the supplied property
			if (defaultBegin)
				manager = new DefaultORBRasManager();

			// Turns trace logging off on the current trace logger before both loggers are
			// replaced. setDebug turns logging on again afterwards as configured.
			ORBRas.orbTrcLogger.setLogging(false);

			ORBRas.orbMsgLogger = manager.createOrbMsgLogger("IBM", // Component
					"JDK", // Environment
					"ORB", // Component
					"ORBRas"); // Subcomponent

			ORBRas.orbTrcLogger = manager.createOrbTrcLogger("IBM", // Component
					"JDK", // Environment
					"ORB", // Component
					"ORBRas"); // Subcomponent

			ORBRas.isRunningInApplet = isRunningInApplet;

			ORBRasInitialized = Boolean.TRUE;
		}
	}

	/**
	 * Maps com.ibm.CORBA.Debug to logger switches: null turns both loggers off, "trace" turns on
	 * trace only, "message" turns on messages only, and any other value turns on both. It does
	 * nothing when trace logging is already active.
	 */
	private void setDebug(String dbg) {
		// If we are tracing, then we already set this. Return so we keep it
		// that way
		if (ORBRas.isTrcLogging)
			return;

		if (dbg == null) {
			ORBRas.orbTrcLogger.setLogging(false);
			ORBRas.orbMsgLogger.setLogging(false);
		} else if (dbg.equals("trace")) {
			ORBRas.orbTrcLogger.setLogging(true);
			ORBRas.orbMsgLogger.setLogging(false);
		} else if (dbg.equals("message")) {
			ORBRas.orbTrcLogger.setLogging(false);
			ORBRas.orbMsgLogger.setLogging(true);
		} else {
			ORBRas.orbTrcLogger.setLogging(true);
			ORBRas.orbMsgLogger.setLogging(true);
		}
	}

	/**
	 * Sends output to the trace logger if it is logging, otherwise to the message logger if that
	 * one is. If neither is logging, both loggers get the same file.
	 */
	private void setDebugFile(String dbgFile) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.setLoggingOutput(dbgFile);
		else if (ORBRas.isMsgLogging)
			ORBRas.orbMsgLogger.setLoggingOutput(dbgFile);
		else {
			ORBRas.orbTrcLogger.setLoggingOutput(dbgFile);
			ORBRas.orbMsgLogger.setLoggingOutput(dbgFile);
		}
	}

	private void dprint(String msg) {
		Utility.dprint(this, msg);
	}

	protected int getServerId() {
		return serverId;
	}

	// Allow all components of ORB to get properties.
	protected String getProperty(String name) {
		if (name != null && propManagers.containsKey(name))
			return ((PropertyManager) propManagers.get(name)).getProperty(name);
		else
			return null;
	}

	// Allow all components of ORB to set properties.
	// Returns true on success.
	public boolean setProperty(String name, String val) {
		if (name != null && propManagers.containsKey(name))
			return ((PropertyManager) propManagers.get(name)).setProperty(name, val);
		else
			return false;
	}

	protected String getBootstrapHost() {
		return ORBInitialHost;
	}

	protected String getLocalHost() {
		return ORBServerHost;
	}

	/**
	 * Returns null when LocalHost came from the computed local address rather than from the
	 * caller.
	 */
	public String getUserSpecifiedLocalHost() {
		return usingDefaultLocalHost ? null : ORBServerHost;
	}

	/**
	 * Returns the textual IP address of the local host. A lookup failure is rethrown as INTERNAL.
	 */
	private String getLocalHost2() {
		try {
			String localhost = InetAddress.getLocalHost().getHostAddress();
			return localhost;

		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getLocalHost2:802", e);
			throw new INTERNAL("getLocalHost2:" + e.toString(), 1229124995, CompletionStatus.COMPLETED_NO);
		}
	}

	/**
	 * Integer.parseInt(null) also throws NumberFormatException, so a missing property falls back
	 * to 2809 just like a bad one. That default is then written back into the table with a
	 * "Default" source so later readers see it.
	 */
	protected int getBootstrapPort() {
		int bsp = 0;
		try {
			bsp = Integer.parseInt(propList.getProperty("com.ibm.CORBA.BootstrapPort"));
		} catch (NumberFormatException nfe) {
			if (debug)
				dprint("caught exception while reading " + "bootstrap server port number " + nfe);
			// set the port to default port
			bsp = defaultInitialServicesPort;
			BuiltinPropertyManager.setSourcedProperty(propList, "com.ibm.CORBA.BootstrapPort", String
					.valueOf(bsp), "Default (no value specified)");
		}
		return bsp;
	}

	/**
	 * Returns null when the property is absent. A malformed URL is traced and also yields null.
	 */
	protected URL getInitialReferencesURL() {
		URL initialReferencesURL = null;
		String irURL = propList.getProperty("com.ibm.CORBA.InitialReferencesURL");
		if (irURL != null) {
			try {
				initialReferencesURL = new URL(irURL);
			} catch (MalformedURLException e) {
				ORBRas.orbTrcLogger.exception(4104L, this, "getInitialReferencesURL:850", e);
			}
		}

		return initialReferencesURL;
	}

	/*
	 * Returns the configured ListenerPort, or 0 if it is not set or not a number.
	 */
	public synchronized int getListenerPort() {
		int listenerPort = 0;
		String lp = propList.getProperty("com.ibm.CORBA.ListenerPort");
		if (lp != null) {
			try {
				listenerPort = Integer.parseInt(lp);
			} catch (NumberFormatException nfe) {
				if (debug)
					dprint("caught exception while reading " + "listener port number " + nfe);
				listenerPort = 0;
			}
		}

		return listenerPort;
	}

	/**
	 * The null check runs before the lock, so the method throws NullPointerException until
	 * setThreadPool has installed a pool.
	 */
	protected ThreadPool getThreadPool() {
		if (this.fThreadPool == null) {
			NullPointerException npe = new NullPointerException(com.ibm.rmi.ras.Utility
					.getMessage("ORB.NullgetThreadPool"));
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L, this, "getThreadPool:899", npe.toString());
			throw npe;
		}

		ThreadPool val = null;
		synchronized (fThreadPoolKey) {
			val = this.fThreadPool;
		}
		return val;
	}

	protected void setThreadPool(ThreadPool plugin) {
		if (plugin == null) {
			NullPointerException npe = new NullPointerException(com.ibm.rmi.ras.Utility
					.getMessage("ORB.NullsetThreadPool"));
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L, this, "setThreadPool:922", npe.toString());
			throw npe;
		}

		synchronized (fThreadPoolKey) {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(8208L, this, "setThreadPool:929",
						"Setting ThreadPool plugin={0}", plugin);
			// A replaced pool gets cleanup before the new one is installed. Setting the same
			// instance again skips cleanup.
			if (plugin != this.fThreadPool && this.fThreadPool != null) {
				// The replaced plugin is cleaned up.
				this.fThreadPool.cleanup();
			}
			this.fThreadPool = plugin;
		}
	}

	/**
	 * Throws NullPointerException until initializePrereqPlugins has installed a reader pool.
	 */
	public ReaderPool getReaderPool() {
		if (this.fReaderPool == null) {
			NullPointerException npe = new NullPointerException(com.ibm.rmi.ras.Utility
					.getMessage("ORB.NullgetReaderPool"));
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L, this, "getReaderPool:964", npe.toString());
			throw npe;
		}

		ReaderPool val = null;
		synchronized (fReaderPoolKey) {
			val = this.fReaderPool;
		}
		return val;
	}

	protected void setReaderPool(ReaderPool plugin) {
		if (plugin == null) {
			NullPointerException npe = new NullPointerException(com.ibm.rmi.ras.Utility
					.getMessage("ORB.NullsetReaderPool"));
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L, this, "setReaderPool:986", npe.toString());
			throw npe;
		}

		synchronized (fReaderPoolKey) {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(8208L, this, "setReaderPool:993",
						"Setting ReaderPool plugin={0}", plugin);
			this.fReaderPool = plugin;
		}
	}

	/**
	 * A null transport is rejected. Otherwise the transport manager receives it under
	 * fTransportKey.
	 */
	protected void setTransport(Transport plugin) {
		if (plugin == null) {
			NullPointerException npe = new NullPointerException(com.ibm.rmi.ras.Utility
					.getMessage("ORB.NullsetTransport"));
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L, this, "setTransport:1029", npe.toString());
			throw npe;
		}

		synchronized (fTransportKey) {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(8208L, this, "setTransport:1037",
						"Setting Transport plugin", plugin);
			getTransportManager().setTransport(plugin);
		}
	}

	/**
	 * Looks up the WLM plugin lazily. checkState(true) throws only before initialization or after
	 * destruction. While the state is ACTIVE and no plugin is found, nothing is cached, so a
	 * lookup made during plugin loading is repeated later. Once the plugin is found or the state
	 * is past ACTIVE, the result, even null, is cached.
	 */
	public WLMPlugin getWLMPlugin() {
		if (checkedWLMPlugin)
			return fWLMPlugin;
		else {
			int state = checkState(true);

			// Get the Plugin
			if (pluginRegistry != null)
				fWLMPlugin = (WLMPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.WLMPlugin");

			// Once the plugin is found, or the ORB is initialized, the lookup
			// is not repeated.
			if (fWLMPlugin != null || state > ACTIVE)
				checkedWLMPlugin = true;

			return fWLMPlugin;
		}
	}

	/*
	 * May be null when no ObjectResolver was supplied at initialization.
	 */
	protected ObjectResolver getObjectResolver() {
		return objectResolver;
	}

	/**
	 * Registers obj through server subcontract 1 with no user key. An objectResolver is required,
	 * and any failure in createObjref becomes OBJ_ADAPTER with COMPLETED_NO.
	 */
	public void register(org.omg.CORBA.Object obj, Profile profile) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "register:1117", obj.getClass().getName());

		if (objectResolver == null) {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(8208L, this, "register:1123", com.ibm.rmi.ras.Utility
						.getMessage("ORB.noObjectResolver"));
			throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126548,
					CompletionStatus.COMPLETED_NO);
		}

		try {
			getSubcontractRegistry().getServerSubcontract(1).createObjref(null, obj, profile);

		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this, "register:1139", e);
			throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + e.toString(), 1229126539,
					CompletionStatus.COMPLETED_NO);
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "register:1149");
	}

	/**
	 * Wraps the raw key bytes in a UserKeyImpl and delegates to the UserKey overload.
	 */
	public void register(org.omg.CORBA.Object obj, byte[] key, Profile profile) {
		register(obj, new UserKeyImpl(key), profile);
	}

	/**
	 * Same as the keyless form, but the user key is passed to createObjref so the reference
	 * carries it.
	 */
	public void register(org.omg.CORBA.Object obj, UserKey key, Profile profile) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "register:1178", obj.getClass().getName());

		if (objectResolver == null) {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(8208L, this, "register:1184", com.ibm.rmi.ras.Utility
						.getMessage("ORB.noObjectResolver"));
			throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126549,
					CompletionStatus.COMPLETED_NO);
		}

		try {
			getSubcontractRegistry().getServerSubcontract(1).createObjref(key, obj, profile);

		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this, "register:1201", e);
			throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:"
					+ e.toString(), 1229126540, CompletionStatus.COMPLETED_NO);
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "register:1211");
	}

	/**
	 * Delegates to disconnect. Any failure, including OBJ_ADAPTER, is wrapped in a new OBJ_ADAPTER
	 * with COMPLETED_MAYBE.
	 */
	public void unregister(org.omg.CORBA.Object obj) {
		try {
			disconnect(obj);
		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this, "unregister:1229", e);
			throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:" + e.toString(),
					1229126541, CompletionStatus.COMPLETED_MAYBE);
		}
	}

	/**
	 * Marks the ORB as running in an applet before orbParameters runs, so readProperties reads
	 * applet parameters instead of system properties and arguments.
	 */
	protected void set_parameters(Applet applet, Properties props) {
		isRunningInApplet = true;
		initApplet = applet;
		initProps = props;
		if (applet != null) {
			appletHost = applet.getCodeBase().getHost();
			appletCodeBase = applet.getCodeBase();
		}

		orbParameters(null, applet, props);
	}

	/**
	 * The objectResolver must be present as an object in the ORB.init properties. It is read
	 * before orbParameters so that register can use it later.
	 */
	protected void set_parameters(String args[], Properties props) {
		isRunningInApplet = false;
		arguments = args;
		initProps = props;
		if (props != null) {
			objectResolver = (ObjectResolver) props.get("com.ibm.CORBA.ObjectResolver");
		}

		orbParameters(args, null, props);

		// Start listening for requests when a listener port has been defined
		if (propList.getProperty("com.ibm.CORBA.ListenerPort") != null) {
			this.getTransportManager().initTransports();
		}
	}

	/**
	 * Reads the properties and plugin lists, then initializes plugins, initial references, the POA,
	 * the DynAnyFactory and the interceptors.
	 */
	protected void orbParameters(String args[], Applet applet, Properties props) {

		// Moves to ACTIVE first, because the code called during initialization, such as
		// getInterceptorManager, passes checkState only when the state is no longer NOTREADY.
		setState(ACTIVE);

		// First we load the plugins and interceptors.
		pluginRegistry = new PluginRegistry(this);

		// Setup the interceptor manager before loading system/required plugins.
		interceptorManager = new InterceptorManager(this);

		interceptorList = new ArrayList();
		pluginList = new ArrayList();
		propManagers = new HashMap();
		orbPropMgr = new BuiltinPropertyManager((com.ibm.CORBA.iiop.ORB) this);
		propList = orbPropMgr.getProperties();

		// Interceptor and plugin class names are collected first. parseProperties then fills the
		// fields that the buffer pools and plugins below depend on.
		extractPlugins(interceptorList, pluginList, getSystemPropertyList(), props);
		parseProperties(propList);

		// now, we can create the buffer pools
		if (fragmentSize > 0 && fragmentSize != CDROutputStream.getDefaultBufferSize())
			bufferPool = new BufferPool("fragBufferPool", fragmentSize, outputBufferListSize);

		if (largeDataBufferSize > 0 && largeDataBufferSize != CDROutputStream.getDefaultBufferSize()) {

			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L, this, "orbParameters:1364",
						"Creating a pool of " + largeDataBufferSize + "-bytes buffers. "
								+ "The capacity of the pool is " + outputLargeDataBufferListSize);

			largeDataBufferPool = new BufferPool("LargeDataBufferPool", largeDataBufferSize,
					outputLargeDataBufferListSize);
		}

		// Prerequisite plugins load before the initial references, because the bootstrap server,
		// thread pool and transport are set up there.
		initializePrereqPlugins(pluginList);

		// Now we set up the Initial Refs.
		initialReferenceClient.setDefaultRefs(args);
		initialReferenceClient.setDefaultRefsFromProperties(props);

		// The root POA must exist before DynAnyFactory and the interceptors, whose initializers
		// may resolve it. General plugins load last, and only then does the state become
		// INITIALIZED.
		initializePOA();
		// make sure we do this *after* we initialize the rootPOA...
		initializeDynAnyFactory();

		initializeInterceptors(interceptorList);

		// use the reference to the registry to init and plug the plugins
		initializePlugins(pluginList);

		setState(INITIALIZED);
	}

	/**
	 * Returns a copy of the manager's name array, so callers can change the result without
	 * affecting the manager.
	 */
	protected String[] getPropertyNames() {
		String[] originalNames = orbPropMgr.getPropertyNames();
		int len = originalNames.length;
		String[] newNames = new String[len];
		System.arraycopy(originalNames, 0, newNames, 0, len);
		return newNames;
	}

	/**
	 * No option is treated as a flag without a value, so every -ORB option takes the next argument
	 * as its value.
	 */
	protected boolean singleParam(String name) {
		return (false);
	}

	/**
	 * Each -ORB option and the argument after it are stored under two names. For example,
	 * "-ORBInitialHost h1" yields org.omg.CORBA.ORBInitialHost=h1 and
	 * com.ibm.CORBA.InitialHost=h1. An option that is last or followed by null is skipped.
	 * Deprecated names are then converted by findPropertiesFromProperties.
	 */
	protected void findPropertiesFromArgs(Properties props, String args[], String propNames[]) {
		if (args == null) {
			return;
		}

		Properties argsProps = new Properties();

		for (int i = 0; i < args.length; i++) {

			if (args[i] != null && args[i].startsWith("-ORB")) {

				if (singleParam(args[i])) {
					argsProps.put("org.omg.CORBA." + args[i].substring(1), args[i]);
					argsProps.put("com.ibm.CORBA." + args[i].substring(4), args[i]);
				} else {

					if ((i + 1) < args.length && args[i + 1] != null) {
						argsProps.put("org.omg.CORBA." + args[i].substring(1), args[i + 1]);
						argsProps.put("com.ibm.CORBA." + args[i].substring(4), args[i + 1]);
						i = i + 1;
					}
				}
			}
		}

		findPropertiesFromProperties(props, argsProps, propNames);
	}

	/**
	 * Copies the applet parameters named in propNames. Then every property named in URLPropNames,
	 * whatever source it came from, is resolved against the applet's document base. A value that
	 * cannot be resolved is left unchanged.
	 */
	protected void findPropertiesFromApplet(Properties props, Applet applet,
			String propNames[], String URLPropNames[]) {
		if (applet == null) {
			return;
		}

		Properties appletProps = new Properties();

		for (int i = 0; i < propNames.length; i++) {
			String anProp = applet.getParameter(propNames[i]);
			if (anProp != null) {
				appletProps.put(propNames[i], anProp);
			}
		}

		findPropertiesFromProperties(props, appletProps, propNames);

		for (int i = 0; i < URLPropNames.length; i++) {
			String urlRelativeProp = props.getProperty(URLPropNames[i]);
			if (urlRelativeProp != null) {
				try {
					URL urlProp = new URL(applet.getDocumentBase(), urlRelativeProp);
					props.put(URLPropNames[i], urlProp.toExternalForm());
				} catch (MalformedURLException e) {
				}
			}
		}
	}

	// Reads a system property in a privileged block
	private static String getSystemProperty(final String name) {
		String key = (String) AccessController.doPrivileged(new PrivilegedAction() {

			public Object run() {
				return System.getProperty(name);
			}
		});

		return key;
	}

	// Reads the system properties in a privileged block
	private static Properties getSystemPropertyList() {

		return ((Properties) AccessController.doPrivileged(new PrivilegedAction() {

			public Object run() {
				return System.getProperties();
			}
		}));
	}

	// Registers the property manager for the given names and collects their values
	// from the property files, system properties, ORB.init properties and args or applet.
	protected Properties readProperties(PropertyManager propMgr, String propNames[],
			String URLPropNames[]) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "readProperties:1546", propMgr.getClass()
					.getName());

		// Let's get all the properties.
		SourcedProperties props = new SourcedProperties();

		if (propNames == null || propNames.length == 0) {
			return props;
		}

		if (propMgr == null) {
			BAD_PARAM bp = new BAD_PARAM("PropertyManager is null", 1229124129,
					CompletionStatus.COMPLETED_NO);
			throw bp;
		}

		// Register the property manager of the properties.
		int sz = propNames.length;
		for (int intIndex = 0; intIndex < sz; intIndex++) {
			// When another manager already owns a name, that manager is told through override, and
			// the new manager takes the name.
			if (propManagers.containsKey(propNames[intIndex]))
				// This property was already registered.
				((PropertyManager) propManagers.get(propNames[intIndex])).override(
						propNames[intIndex], propMgr);

			propManagers.put(propNames[intIndex], propMgr);

		}

		String javaHome = System.getProperty("java.home");
		String orbPropFile = javaHome + File.separator + "lib" + File.separator
				+ Constants.orb_properties;
		String userHome = System.getProperty("user.home");
		String userPropFile = userHome + File.separator + Constants.orb_properties;

		if (!isRunningInApplet) {
			// Set the source attribute to distinguish between sources.
			props.setDefaultSource("File: " + orbPropFile);
			findPropertiesFromProperties(props, getPropertiesFromFile(orbPropFile), propNames);
			props.setDefaultSource("File: " + userPropFile);
			findPropertiesFromProperties(props, getPropertiesFromFile(userPropFile), propNames);

			props.setDefaultSource("System properties");
			findORBPropertiesFromSystem(props, propNames);
			props.setDefaultSource("ORB.init");
			findPropertiesFromProperties(props, initProps, propNames);
			props.setDefaultSource("Command line args");
			findPropertiesFromArgs(props, arguments, propNames);
		} else {

			// Set the source attribute to distinguish between sources.
			props.setDefaultSource("File: " + orbPropFile);
			findPropertiesFromProperties(props, getPropertiesFromFile(orbPropFile), propNames);
			props.setDefaultSource("File: " + userPropFile);
			findPropertiesFromProperties(props, getPropertiesFromFile(userPropFile), propNames);

			// now let's load the init properties and apply them
			props.setDefaultSource("ORB.init");
			findPropertiesFromProperties(props, initProps, propNames);
			props.setDefaultSource("Applet parameter");
			findPropertiesFromApplet(props, initApplet, propNames, URLPropNames);

		}

		// The default source is cleared, so properties set later through this table get no label
		// unless one is given.
		props.setDefaultSource(null);

		// Now if tracing is on trace all the values we have read
		if (ORBRas.isTrcLogging) {
			StringBuffer sb = new StringBuffer();
			Iterator it = props.entrySet().iterator();
			sb.append("{");
			int maxIndex = props.size() - 1;
			for (int index = 0; index <= maxIndex; index++) {
				Map.Entry e = (Map.Entry) it.next();
				String key = (String) e.getKey();
				if (hiddenProperties != null && hiddenProperties.contains(key))
					// Hides the sensitive properties in the logs
					sb.append(key + "=" + "************");
				else
					sb.append(key + "=" + e.getValue());
				sb.append(" - Source: " + props.getSource(key));
				if (index < maxIndex) {
					sb.append(",\n");
				}
			}
			sb.append("}");
			ORBRas.orbTrcLogger.exit(4100L, this, "readProperties:1624", sb.toString());
		}

		return props;
	}

	/**
	 * Loads a properties file inside doPrivileged. A missing or unreadable file yields an empty
	 * Properties object, never null. The stream is closed even when load fails.
	 */
	private Properties getPropertiesFromFile(String file) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "getPropertiesFromFile:1637",
					"looking for file: " + file);

		final String name = file;

		Properties p = (Properties) AccessController.doPrivileged(
				new PrivilegedAction() {

					public Object run() {
						Properties props = new Properties();

						try {
							File propsFile = new File(name);
							if (!propsFile.exists()) {
								if (ORBRas.isTrcLogging)
									ORBRas.orbTrcLogger.trace(4112L, this,
											"getPropertiesFromFile:1649", "File: " + propsFile
													+ " not found.");
								return props;
							} else {
								FileInputStream in = new FileInputStream(propsFile);
								try {
									props.load(in);
								} finally {
									in.close();
								}
								if (ORBRas.isTrcLogging)
									ORBRas.orbTrcLogger.trace(4112L, this,
											"getPropertiesFromFile:1663", "File: " + propsFile
													+ " successfully read.");
								return props;
							}
						} catch (IOException ex) {
							if (ORBRas.isTrcLogging) {
								ORBRas.orbTrcLogger.trace(4112L, this,
										"getPropertiesFromFile:1669", "File: " + name
												+ " could not be read.");
							}
							ORBRas.orbTrcLogger.exception(4104L, this,
									"getPropertiesFromFile:1672", ex);
							return props;
						}
					}
				});

		return p;
	}

	// Get the named properties from the system properties
	private void findORBPropertiesFromSystem(Properties props, String propNames[]) {
		Properties sysProps = new Properties();

		int len = propNames.length;
		String paramString;
		for (int i = 0; i < len; i++) {
			paramString = System.getProperty(propNames[i]);
			if (paramString != null) {
				sysProps.put(propNames[i], paramString);
			}
		}

		findPropertiesFromProperties(props, sysProps, propNames);
	}

	/**
	 * Deprecated names in the source are converted first, which adds the new names to props2
	 * itself. After that, only the names in propNames are copied, and any they already had in
	 * props1 are overwritten. A null source is ignored.
	 */
	protected void findPropertiesFromProperties(Properties props1, Properties props2,
			String propNames[]) {
		if (props2 == null) {
			return;
		}

		// We need to convert properties in this method
		checkForDeprecatedProperties(props2);

		String paramString;
		for (int i = 0; i < propNames.length; i++) {
			paramString = props2.getProperty(propNames[i]);
			if (paramString != null && paramString instanceof String) {
				props1.put(propNames[i], paramString);
			}
		}
	}

	/**
	 * Collects class names from the lib file, the user-home file, system properties and the
	 * ORB.init properties, in that order. A class found again in a later source keeps its first
	 * position.
	 */
	protected void extractPlugins(List interceptorList, List pluginList, Properties sysProps,
			Properties streamProps) {
		String javaHome = getSystemProperty("java.home");
		String orbPropFile = javaHome + File.separator + "lib" + File.separator
				+ Constants.orb_properties;
		String userHome = getSystemProperty("user.home");
		String userPropFile = userHome + File.separator + Constants.orb_properties;

		// extract from default
		extractPlugins(interceptorList, pluginList, getPropertiesFromFile(orbPropFile));
		// extract from user
		extractPlugins(interceptorList, pluginList, getPropertiesFromFile(userPropFile));

		// extract from input source
		extractPlugins(interceptorList, pluginList, sysProps);
		extractPlugins(interceptorList, pluginList, streamProps);
	}

	// Collects the interceptor and plugin class names given by the
	// ORBInitializerClass and ORBPluginClass property prefixes
	protected void extractPlugins(List interceptorList, List pluginList, Properties props) {
		if (props == null) {
			return;
		}

		Enumeration enum_ = props.propertyNames();
		while (enum_.hasMoreElements()) {
			String pName = (String) enum_.nextElement();
			if (pName.startsWith(INIT_CLASS)) {
				String intName = pName.substring(INIT_CLASS.length());
				if (intName.length() > 0) {
					// If this interceptor has already been added, don't add it
					// again
					if (interceptorList.contains(intName)) {
						if (ORBRas.isTrcLogging)
							ORBRas.orbTrcLogger.trace(8208L, this,
									"extractPlugins:1763", "Interceptor: " + intName
											+ " skipped, already specified ");

					} else
						interceptorList.add(intName);
				}
			} else if (pName.startsWith(PLUG_CLASS)) {
				String plugName = pName.substring(PLUG_CLASS.length());
				if (plugName.length() > 0) {
					// If this plugin has already been added, don't add it
					// again
					if (pluginList.contains(plugName)) {
						if (ORBRas.isTrcLogging)
							ORBRas.orbTrcLogger.trace(8208L, this,
									"extractPlugins:1775", "Plugin: " + plugName
											+ " skipped, already specified ");

					} else
						pluginList.add(plugName);
				}
			}
		}
	}

	protected void checkForDeprecatedProperty(Properties props, String replacement,
			String deprecated) {
		checkForDeprecatedProperty(props, replacement, deprecated, null);
	}

	/**
	 * Copies the deprecated value into the replacement name only when the replacement is missing
	 * or empty. With a converter map, the value is translated first; for example,
	 * sendCodeSetContext=true becomes SendConnectionContexts=always. A value the map does not know
	 * sets nothing.
	 */
	protected void checkForDeprecatedProperty(Properties props, String replacement,
			String deprecated, HashMap valueConverterMap) {
		final String methodName = "checkForDeprecatedProperty";
		// If we already have the replacement property, don't convert
		String replacementValue = props.getProperty(replacement);
		if (replacementValue == null || replacementValue.equals("")) {
			// There is no replacement. Try the deprecated version
			String deprecatedValue = props.getProperty(deprecated);
			if (deprecatedValue != null) {
				// Maybe we need to convert the value
				if (valueConverterMap != null) {
					String originalValue = deprecatedValue;
					deprecatedValue = (String) valueConverterMap.get(deprecatedValue);
					if (deprecatedValue == null && ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(8208L, this, methodName + ":1811",
								"Invalid value (" + originalValue + ") given for "
										+ "deprecated property " + deprecated
										+ ". The property will not be set.");
				}
				// Now we set the replacement property with the deprecated value
				if (deprecatedValue != null) {
					// The new entry's source records the latest source along with the deprecated
					// name it came from.
					BuiltinPropertyManager.setSourcedProperty(props, replacement, deprecatedValue,
							BuiltinPropertyManager.getLatestSource(props) + " (" + deprecated + ": "
									+ "Deprecated)");
				}
			}
		}
	}

	protected void checkForDeprecatedProperties(Properties props) {
		// If the deprecated property exists, but the new property
		// doesn't, move it to the new property.

		// Bootstrap Host
		checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapHost",
				"org.omg.CORBA.ORBInitialHost");
		// Bootstrap Port
		checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapPort",
				"org.omg.CORBA.ORBInitialPort");
		// InitialReferencesURL (was ORBInitialServices)
		checkForDeprecatedProperty(props, "com.ibm.CORBA.InitialReferencesURL",
				"org.omg.CORBA.ORBInitialServices");

		// ListenerPort (was ORBServerPort)
		checkForDeprecatedProperty(props, "com.ibm.CORBA.ListenerPort",
				"com.sun.CORBA.ORBServerPort");

		// LocalHost (was ORBServerHost)
		checkForDeprecatedProperty(props, "com.ibm.CORBA.LocalHost",
				"com.sun.CORBA.ORBServerHost");

		// SendConnectionContexts (was sendCodeSetContext)
		checkForDeprecatedProperty(props, "com.ibm.CORBA.SendConnectionContexts",
				"com.ibm.CORBA.sendCodeSetContext", sendConnectionContextsMap);
	}

	protected void checkAppletPropertyDefaults(Properties props) {
		checkCommonPropertyDefaults(props, appletHost);
	}

	protected void checkApplicationPropertyDefaults(Properties props) {
		checkCommonPropertyDefaults(props, null);
	}

	/**
	 * Fills in defaults: BootstrapHost from defaultHost, or the local address when that is null;
	 * BootstrapPort 2809; LocalHost as the local address. The local address is looked up at most
	 * once and reused for both hosts.
	 */
	private void checkCommonPropertyDefaults(Properties props, String defaultHost) {
		String returnedLocalHost = null;

		String value = props.getProperty("com.ibm.CORBA.BootstrapHost");
		if (value == null || value.equals("")) {
			String host;
			if (defaultHost == null) {
				defaultHost = getLocalHost2();
				host = defaultHost;
				// Save the fact that we have already computed the local host
				returnedLocalHost = host;
			} else
				host = defaultHost;

			BuiltinPropertyManager.setSourcedProperty(props, "com.ibm.CORBA.BootstrapHost",
					host, "Default (no value specified)");
		}

		value = props.getProperty("com.ibm.CORBA.BootstrapPort");
		if (value == null || value.equals("")) {
			BuiltinPropertyManager.setSourcedProperty(props, "com.ibm.CORBA.BootstrapPort",
					String.valueOf(defaultInitialServicesPort),
					"Default (no value specified)");
		}

		value = props.getProperty("com.ibm.CORBA.LocalHost");
		if (value == null || value.equals("")) {
			if (returnedLocalHost == null)
				returnedLocalHost = getLocalHost2();

			// Set without a source label. The flag below makes getUserSpecifiedLocalHost report
			// that no host was given.
			props.setProperty("com.ibm.CORBA.LocalHost", returnedLocalHost);
			// Remember that we used the default value of LocalHost.
			usingDefaultLocalHost = true;
		}
	}

	protected void checkPropertyDefaults(Properties props) {
		if (isRunningInApplet)
			checkAppletPropertyDefaults(props);
		else
			checkApplicationPropertyDefaults(props);
	}

	/**
	 * Converts the merged table into typed fields. Logging is set up first so that every later
	 * step can be traced. Each property keeps its default when absent and is clamped or rejected
	 * when out of range. Order matters: ThreadPool.IsGrowable is read before MaximumSize, and
	 * MaximumSize before MinimumSize.
	 */
	protected void parseProperties(Properties props) {
		SourcedProperties propList = toSourcedProperties(props);

		// Now handle the ORBRas initialization
		String dbgFile = null;
		String dbgMngr = null;

		// When Debug.Output is stderr or stdout, RasManager is ignored and the default manager is
		// used; for any other output, or none, RasManager decides.
		if (propList.getProperty("com.ibm.CORBA.Debug.Output") != null) {
			dbgFile = propList.getProperty("com.ibm.CORBA.Debug.Output");
			if (!("stderr".equals(dbgFile) || "stdout".equals(dbgFile)))
				dbgMngr = propList.getProperty("com.ibm.CORBA.RasManager");
		} else
			dbgMngr = propList.getProperty("com.ibm.CORBA.RasManager");

		initializeORBRas(dbgMngr, isRunningInApplet);

		setDebug(propList.getProperty("com.ibm.CORBA.Debug"));

		// If we have a Debug output set, change the debug output file
		if (dbgFile != null)
			setDebugFile(dbgFile);

		// Make a Vector for hiding the properties values.
		hiddenProperties = new Vector();
		// Comma-separated property names whose values are masked in the trace output.
		String mask = propList.getProperty("com.ibm.CORBA.HidePropertyValues");
		if (mask != null) {
			StringTokenizer st = new StringTokenizer(mask, ",");
			while (st.hasMoreElements())
				hiddenProperties.add(st.nextElement());
		}

		Version.logVersions();
		Version.checkVersions();

		// Output any Buffered trace
		traceBufferedTrace();

		// Trace the call stack of ORB.init
		if (ORBRas.isTrcLogging) {
			// Finds the first stack frame whose text contains ORB.init and joins the frames from
			// there on. If no frame matches, only the heading is traced.
			StackTraceElement[] orbInitStack = (new Throwable()).getStackTrace();
			StringBuffer orbInitStackSB = new StringBuffer("ORB.init call stack: ");
			int startIndex;
			for (startIndex = 0; startIndex < orbInitStack.length; startIndex++)
				if (orbInitStack[startIndex].toString().indexOf("ORB.init") != -1)
					break;
			for (int indexCS = startIndex; indexCS < orbInitStack.length; indexCS++) {
				if (indexCS > startIndex)
					orbInitStackSB.append(", from ");
				orbInitStackSB.append(orbInitStack[indexCS].toString());
			}
			ORBRas.orbTrcLogger.trace(4128L, this, "parseProperties:1980",
					orbInitStackSB.toString());
		}
		traceDebugProperties(propList);

		String value = propList.getProperty("com.ibm.CORBA.CodebaseURLEnabled");
		if (value != null) {
			codebaseURLEnabled = Boolean.valueOf(value).booleanValue();
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1994",
						"com.ibm.CORBA.CodebaseURLEnabled" + "=" + value);
		}

		value = propList.getProperty("com.ibm.CORBA.SINOClient");
		if (value != null)
			isSINOClient = Boolean.valueOf(value).booleanValue();
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2007",
					"com.ibm.CORBA.SINOClient"
							+ "="
							+ isSINOClient
							+ (value != null ? ", Source: "
									+ propList.getSource("com.ibm.CORBA.SINOClient")
									: "(Default value)"));
		}

		value = propList.getProperty("com.ibm.CORBA.MaxGIOPMinor");
		if (value != null) {
			// Starts at -1, so a value that does not parse is out of range and maxGIOPMinor keeps
			// 2. For example, "3" is rejected and "1" is accepted.
			byte givenVal = -1;
			try {
				givenVal = Byte.parseByte(value);
			} catch (NumberFormatException e) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2022", e);
			}
			if (givenVal > maxGIOPMinor || givenVal < 1) {
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2030",
							"com.ibm.CORBA.MAXGIOPMinor=" + value + ", Source: "
									+ propList.getSource("com.ibm.CORBA.MaxGIOPMinor")
									+ " out of range, reset to " + maxGIOPMinor);
			} else {
				maxGIOPMinor = givenVal;
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2039",
							"com.ibm.CORBA.MAXGIOPMinor=" + maxGIOPMinor + ", Source: "
									+ propList.getSource("com.ibm.CORBA.MaxGIOPMinor"));
			}
		}
		else if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2047",
					"com.ibm.CORBA.MAXGIOPMinor=" + maxGIOPMinor + "(Default value)");
		}

		// Bootstrap Host
		value = propList.getProperty("com.ibm.CORBA.BootstrapHost");
		if (value != null) {
			ORBInitialHost = value;
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2059",
						"com.ibm.CORBA.BootstrapHost" + "=" + ORBInitialHost + ", Source: "
								+ propList.getSource("com.ibm.CORBA.BootstrapHost"));
		}

		// Bootstrap Port
		value = propList.getProperty("com.ibm.CORBA.BootstrapPort");
		if (value != null) {
			try {
				ORBInitialPort = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2072", e);
				// Just use the default
			}
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2077",
						"com.ibm.CORBA.BootstrapPort" + "=" + ORBInitialPort + ", Source: "
								+ propList.getSource("com.ibm.CORBA.BootstrapPort"));
		}

		// Local Host
		value = propList.getProperty("com.ibm.CORBA.LocalHost");
		if (value != null) {
			ORBServerHost = value;
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2089",
						"com.ibm.CORBA.LocalHost" + "=" + ORBServerHost + ", Source: "
								+ propList.getSource("com.ibm.CORBA.LocalHost"));
		}

		// Listener port
		value = propList.getProperty("com.ibm.CORBA.ListenerPort");
		if (value != null) {
			try {
				ORBServerPort = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2101", e);
				// ORBServerPort keeps its previous value
			}
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2107",
						"com.ibm.CORBA.ListenerPort" + "=" + ORBServerPort + ", Source: "
								+ propList.getSource("com.ibm.CORBA.ListenerPort"));
		}

		// Resolve initial references (was ORBInitialServices)
		value = propList.getProperty("com.ibm.CORBA.InitialReferencesURL");

		if (value != null) {
			URL irURL = null;
			// Initial references URL is ignored with a trace when SINOClient is false. Otherwise
			// it is handed to initialReferenceClient, and IO errors are traced.
			if (!isSINOClient()) {
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2118",
							"com.ibm.CORBA.InitialReferencesURL" + "=" + value
									+ ", Source: "
									+ propList.getSource("com.ibm.CORBA.InitialReferencesURL")
									+ " is not compatible with "
									+ "com.ibm.CORBA.SINOClient=false");
			} else {
				try {
					irURL = new URL(value);
					initialReferenceClient.setServicesURL(irURL);
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(4112L, this,
								"parseProperties:2130",
								"com.ibm.CORBA.InitialReferencesURL" + "=" + irURL
										+ ", Source: "
										+ propList.getSource("com.ibm.CORBA.InitialReferencesURL"));
				} catch (IOException ioe) {
					ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2136", ioe);
				}
			}
		}

		// ORB native codeset
		value = propList.getProperty("com.ibm.CORBA.ORBCharEncoding");
		if (value != null) {
			// Codeset mapping result. A result of 0, or either of the values this class uses for
			// UCS2 and UTF16 wchar, is rejected and replaced by a fixed fallback codeset.
			charEncoding = CodeSetMapping.mapFromJavaEncoding(value);
			// Unknown encodings and the wchar codesets are rejected
			if (charEncoding == 0
					|| charEncoding == 65792
					|| charEncoding == 65801) {
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2151",
							"Unrecognized ORBCharEncoding specified: " + value);
				charEncoding = 83951617;
			}
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2160",
					"ORB Native Codeset (char) = " + CodeSetMapping.mapToJavaEncoding(charEncoding)
							+ " (" + Integer.toHexString(charEncoding) + ")"
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.ORBCharEncoding") : "(Default value)"));
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2169",
					"ORB Native Codeset (wchar) = " + CodeSetMapping.mapToJavaEncoding(wcharEncoding)
							+ " (" + Integer.toHexString(wcharEncoding) + ")"
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.ORBCharEncoding") : "(Default value)"));
		}

		// ORB wchar default - UCS2 or UTF16
		value = propList.getProperty("com.ibm.CORBA.ORBWCharDefault");
		if (value != null && (value.equalsIgnoreCase("UCS2") || value.equalsIgnoreCase("UTF16"))) {
			if (value.equalsIgnoreCase("UCS2"))
				wcharDefault = 65792;
			else
				wcharDefault = 65801;

			// set the encoding used based on the wchar default
			wcharEncoding = wcharDefault;
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2191",
					"com.ibm.CORBA.ORBWCharDefault" + "=0x"
							+ Integer.toHexString(wcharDefault)
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.ORBWCharDefault") : "(Default value)"));

		// clientCallback
		value = propList.getProperty("com.ibm.CORBA.enableClientCallbacks");
		// Only the exact text "true" enables client callbacks; any other value, or none, disables
		// them.
		if (value != null && value.equals("true"))
			this.clientCallback = true;
		else
			this.clientCallback = false;


		if (value != null && ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2208",
					"com.ibm.CORBA.enableClientCallbacks" + "=" + this.clientCallback
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.enableClientCallbacks") : "(Default value)"));

		// locate request
		value = propList.getProperty("com.ibm.CORBA.enableLocateRequest");
		if (value != null) {
			if (value.equals("true"))
				useLocateRequest = true;
		}

		if (ORBRas.isTrcLogging && value != null)
			ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2222",
					"com.ibm.CORBA.enableLocateRequest" + "=" + useLocateRequest
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.enableLocateRequest") : "(Default value)"));

		// Client-side interceptor control
		value = propList.getProperty("com.ibm.CORBA.NoLocalInterceptors");
		if (value != null) {
			if (value.equals("true"))
				noLocalInterceptors = true;
		}

		if (ORBRas.isTrcLogging && value != null)
			ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2236",
					"com.ibm.CORBA.NoLocalInterceptors" + "=" + noLocalInterceptors
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.NoLocalInterceptors") : "(Default value)"));

		// buffer size
		value = propList.getProperty("com.ibm.CORBA.BufferSize");
		if (value != null) {
			try {
				bufferSize = Integer.parseInt(value);
				// minimum buffer size is 24 bytes
				if (bufferSize < 24) {
					bufferSize = 24;
				}
			} catch (NumberFormatException ex) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2259", ex);
			}
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2265",
					"com.ibm.CORBA.BufferSize" + "=" + bufferSize
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.BufferSize") : "(Default value)"));

		// fragment size
		value = propList.getProperty("com.ibm.CORBA.FragmentSize");
		if (value != null) {
			try {
				fragmentSize = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2284", ex);
			}

		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2290",
					"com.ibm.CORBA.FragmentSize" + "=" + fragmentSize
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.FragmentSize") : "(Default value)"));

		// Nonzero sizes are raised to at least 64 and rounded down to a multiple of 8. For
		// example, 1027 becomes 1024 and 70 becomes 64, while 0 stays 0 and no fragment pool is
		// built.
		if (fragmentSize != 0) {
			// bounds check the value
			if (fragmentSize < 64) {
				fragmentSize = 64;
			}

			// round down to a multiple of 8
			fragmentSize = (fragmentSize / 8) * 8;
		}

		// Maximum buffer pool size for fragment buffers
		value = propList.getProperty("com.ibm.CORBA.MaxBufferPoolSize");
		if (value != null) {
			try {
				outputBufferListSize = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2315", ex);
			}
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2321",
					"com.ibm.CORBA.MaxBufferPoolSize" + "=" + outputBufferListSize
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.MaxBufferPoolSize") : "(Default value)"));

		// size of the largest data buffer (in bytes)
		value = propList.getProperty("com.ibm.CORBA.LargeDataBufferSize");
		if (value != null) {
			try {
				largeDataBufferSize = Integer.parseInt(value);

				// Make the new size a multiple of 8.
				// and no less than the default size of an output stream.
				largeDataBufferSize = 8 * (largeDataBufferSize / 8);

				int minimumSize = CDROutputStream.getDefaultBufferSize();
				if (largeDataBufferSize < minimumSize)
					largeDataBufferSize = minimumSize;
			} catch (NumberFormatException ex) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2346", ex);
			}
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2352",
					"LargeDataBufferSize set to " + largeDataBufferSize
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.LargeDataBufferSize") : "(Default value)"));

		// Maximum buffer pool size of the largest data buffer pool
		value = propList.getProperty("com.ibm.CORBA.MaxLargeDataBufferPoolSize");
		if (value != null) {
			try {
				outputLargeDataBufferListSize = Integer.parseInt(value);
				if (outputLargeDataBufferListSize <= 0)
					outputLargeDataBufferListSize = 20;
			} catch (NumberFormatException ex) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2368", ex);
			}
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2374",
					"MaxLargeDataBufferPoolSize set to " + outputLargeDataBufferListSize
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.MaxLargeDataBufferPoolSize") : " (Default value)"));

		// request retries count
		value = propList.getProperty("com.ibm.CORBA.requestRetriesCount");
		if (value != null) {
			try {
				requestRetriesCount = Integer.parseInt(value);
				// Clamped to the range 1 to MAX_RETRY_COUNT. For example, 0 becomes 1 and 25
				// becomes 10; non-numeric text keeps the previous value.
				if (requestRetriesCount < 1) {

					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(8208L, this,
								"parseProperties:2393",
								"requestRetriesCount was " + requestRetriesCount
										+ ", Source: "
										+ propList.getSource("com.ibm.CORBA.requestRetriesCount")
										+ "; set to " + 1);

					requestRetriesCount = 1;
				}
				if (requestRetriesCount > MAX_RETRY_COUNT) {

					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(8208L, this,
								"parseProperties:2403",
								"requestRetriesCount was " + requestRetriesCount
										+ ", Source: "
										+ propList.getSource("com.ibm.CORBA.requestRetriesCount")
										+ "; set to " + MAX_RETRY_COUNT);

					requestRetriesCount = MAX_RETRY_COUNT;
				}
			} catch (NumberFormatException ex) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2412", ex);
			}
		} else if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2418",
					"com.ibm.CORBA.requestRetriesCount" + "=" + requestRetriesCount
							+ " (Default value)");

		// request retries delay
		value = propList.getProperty("com.ibm.CORBA.requestRetriesDelay");
		if (value != null) {
			try {
				requestRetriesDelay = Integer.parseInt(value);
				// Clamped to the range 0 to MAX_RETRY_DELAY milliseconds.
				if (requestRetriesDelay < 0) {
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(8208L, this,
								"parseProperties:2433",
								"requestRetriesDelay was " + requestRetriesDelay
										+ ", Source: "
										+ propList.getSource("com.ibm.CORBA.requestRetriesDelay")
										+ "; set to " + 0);
					requestRetriesDelay = 0;
				}

				if (requestRetriesDelay > MAX_RETRY_DELAY) {
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(8208L, this,
								"parseProperties:2443",
								"requestRetriesDelay was " + requestRetriesDelay
										+ ", Source: "
										+ propList.getSource("com.ibm.CORBA.requestRetriesDelay")
										+ "; set to " + MAX_RETRY_DELAY);

					requestRetriesDelay = MAX_RETRY_DELAY;
				}
			} catch (NumberFormatException ex) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2452", ex);
			}
		} else if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2458",
					"com.ibm.CORBA.requestRetriesDelay" + "=" + requestRetriesDelay
							+ " (Default value)");

		// request timeout
		requestTimeout = getTimeoutProperty(propList, "com.ibm.CORBA.RequestTimeout",
				MAX_REQUEST_TIMEOUT, 0);

		// locate request timeout
		locateRequestTimeout = getTimeoutProperty(propList,
				"com.ibm.CORBA.LocateRequestTimeout", MAX_LOCATE_REQUEST_TIMEOUT, 0);

		// fragment timeout
		fragmentTimeout = getTimeoutProperty(propList, "com.ibm.CORBA.FragmentTimeout",
				MAX_FRAGMENT_TIMEOUT, DEFAULT_FRAGMENT_TIMEOUT);

		// connect timeout
		connectTimeout = getTimeoutProperty(propList, "com.ibm.CORBA.ConnectTimeout",
				MAX_CONNECT_TIMEOUT, 0);

		// Server Id
		value = propList.getProperty("com.ibm.CORBA.ServerId");
		if (value != null && !isRunningInApplet) // Ignore this if running in
													// an applet
		{
			try {
				serverId = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2495", ex);
			}
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2501",
					"com.ibm.CORBA.ServerId" + "=0x" + Integer.toHexString(serverId)
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.ServerId") : " (Default value)"));

		// Connection policy parameters
		highWaterMark = DEFAULT_HIGH_WATER_MARK;
		lowWaterMark = DEFAULT_LOW_WATER_MARK;
		try {
			// MaxOpenConnections
			value = propList.getProperty("com.ibm.CORBA.MaxOpenConnections");

			if ((value != null) && (!value.equals(""))) {
				int hw = Integer.parseInt(value);
				// Reset it to the new value if possible
				if (hw >= MIN_HIGH_WATER_MARK) {
					highWaterMark = hw;
				}
			}
		} catch (NumberFormatException nfe) {
			ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2524", nfe);
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2530",
					"The value of the property " + "com.ibm.CORBA.MaxOpenConnections"
							+ "\" is " + value + " The " + "highWaterMark has been set to "
							+ highWaterMark
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.MaxOpenConnections") : " (Default value)"));

		try {
			// MinOpenConnections
			value = propList.getProperty("com.ibm.CORBA.MinOpenConnections");

			if ((value != null) && (!value.equals(""))) {
				int lw = Integer.parseInt(value);
				// Reset it to the new value if possible
				if (lw > 0) {
					lowWaterMark = lw;
				}
			}
			// MaxOpenConnections must be >= MinOpenConnections.
			if (lowWaterMark > highWaterMark)
				lowWaterMark = highWaterMark;

		} catch (NumberFormatException nfe) {
			ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2555", nfe);
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2561",
					"The value of the property \"" + "com.ibm.CORBA.MinOpenConnections"
							+ "\" is " + value + " The " + "lowWaterMark has been set to "
							+ lowWaterMark
							+ (value != null
									? ", Source: " + propList.getSource("com.ibm.CORBA.MinOpenConnections") : " (Default value)"));

		// server socket queue depth
		value = propList.getProperty("com.ibm.CORBA.ServerSocketQueueDepth");
		if (value != null) {
			try {
				queueDepth = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2582", ex);
			}
			// Applies even when the value did not parse, since queueDepth then stays 0 and is
			// raised to 50.
			if (queueDepth < MIN_SOCKET_QUEUE_DEPTH)
				queueDepth = MIN_SOCKET_QUEUE_DEPTH;

			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2589",
						"ServerSocketQueueDepth is " + value
								+ ". Value set to " + queueDepth + ", Source: "
								+ propList.getSource("com.ibm.CORBA.ServerSocketQueueDepth"));

		} else if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2598",
					"ServerSocketQueueDepth is " + queueDepth
							+ " (Default value)");

		// addressing disposition
		value = propList.getProperty("com.ibm.CORBA.GIOPAddressingDisposition");
		if (value != null) {
			try {
				addressingDisposition = Short.parseShort(value);
				// A parsed value outside 0 to 2 becomes 0. A value that does not parse keeps the
				// previous disposition.
				if (addressingDisposition < 0 || addressingDisposition > 2) {
					addressingDisposition = 0;
				}
			} catch (NumberFormatException ex) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2615", ex);
			}
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2620",
						"AddressingDisposition is " + value + "."
								+ propList.getSource("com.ibm.CORBA.GIOPAddressingDisposition")
								+ " Value set to " + addressingDisposition);

		} else if (ORBRas.isTrcLogging)

			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2629",
					"AddressingDisposition is " + addressingDisposition + " (Default value)");

		// SendingContextRunTimeSupported
		value = propList.getProperty("com.ibm.CORBA.SendingContextRunTimeSupported");
		if (value != null) {
			cbSupported = Boolean.valueOf(value).booleanValue();
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2642",
					"com.ibm.CORBA.SendingContextRunTimeSupported" + "=" + cbSupported
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.SendingContextRunTimeSupported") : "(Default value)"));

		// Dynamic Stubs
		value = propList.getProperty("com.ibm.CORBA.DynamicStubs");
		if (value != null) {
			if (value.equals("true")) {
				proxyStubs = 1;
			} else if (value.equals("always")) {
				proxyStubs = 2;
			}
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2659",
						"Proxy stubs are enabled, value=" + value + ", Source: "
								+ propList.getSource("com.ibm.CORBA.DynamicStubs"));
		} else if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2666",
					"Proxy stubs are disabled" + "(Default value)");

		value = propList.getProperty("com.ibm.CORBA.ThreadPool.IsGrowable");
		if (value != null) {
			// An empty value counts as true. A value other than true, false or empty is treated as
			// false.
			if ((value.equals("true")) || (value.equals(""))) {
				tpIsGrowable = true;

				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2681",
							"The value of the property " + "com.ibm.CORBA.ThreadPool.IsGrowable"
									+ " is " + tpIsGrowable + "."
									+ ", Source:"
									+ propList.getSource("com.ibm.CORBA.ThreadPool.IsGrowable"));
			} else if (value.equals("false")) {
				tpIsGrowable = false;

				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2694",
							"The value of the property " + "com.ibm.CORBA.ThreadPool.IsGrowable"
									+ " is " + tpIsGrowable + "."
									+ ", Source:"
									+ propList.getSource("com.ibm.CORBA.ThreadPool.IsGrowable"));
			} else {
				// The property value was invalid; it is set to false.
				tpIsGrowable = false;

				ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2706",
						"Invalid value '" + value + "' specified for "
								+ "com.ibm.CORBA.ThreadPool.IsGrowable"
								+ ". Property " + "has been set to false."
								+ " (Default value)");

			}
		}

		value = propList.getProperty("com.ibm.CORBA.ThreadPool.MaximumSize");
		if (value != null) {
			try {
				int tmpTPMaxSize = Integer.parseInt(value);
				// 0 is rejected only when the pool is not growable, and negatives are always
				// rejected. In both cases tpMaxSize keeps its previous value.
				if ((tmpTPMaxSize == 0) && (tpIsGrowable == false)) {
					ORBRas.orbTrcLogger.trace(8208L, this,
							"parseProperties:2720", "Property "
									+ "com.ibm.CORBA.ThreadPool.MaximumSize"
									+ " cannot be set to " + value + "' Source: "
									+ propList.getSource("com.ibm.CORBA.ThreadPool.MaximumSize")
									+ " when property " + "com.ibm.CORBA.ThreadPool.IsGrowable"
									+ " is set to false. Property has been set to the default value ("
									+ tpMaxSize + ").");

				} else if (tmpTPMaxSize < 0) {
					ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2732",
							"Invalid value '" + value + "'" + " Source: "
									+ propList.getSource("com.ibm.CORBA.ThreadPool.MaximumSize")
									+ " specified for "
									+ "com.ibm.CORBA.ThreadPool.MaximumSize"
									+ ". Property " + "has been set to the default value ("
									+ tpMaxSize + ").");

				} else {
					tpMaxSize = tmpTPMaxSize;

					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2746",
								"The value of the property "
										+ "com.ibm.CORBA.ThreadPool.MaximumSize" + " is "
										+ value + "." + " Source: "
										+ propList.getSource("com.ibm.CORBA.ThreadPool.MaximumSize"));

				}
			} catch (NumberFormatException nfe) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2757", nfe);
			}
		} else if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2589",
					"The value of the property " + "com.ibm.CORBA.ThreadPool.MaximumSize"
							+ " is " + tpMaxSize + " (Default value)");

		value = propList.getProperty("com.ibm.CORBA.ThreadPool.MinimumSize");
		if (value != null) {
			try {
				int tmpTPMinSize = Integer.parseInt(value);
				// A minimum above the maximum is lowered to the maximum. For example,
				// MinimumSize=20 with MaximumSize=10 gives 10.
				if (tmpTPMinSize > tpMaxSize) {
					tpMinSize = tpMaxSize;

					ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2777",
							"Value of property " + "com.ibm.CORBA.MinimumSize"
									+ " cannot be " + "'" + value + "' Source: "
									+ propList.getSource("com.ibm.CORBA.ThreadPool.MinimumSize")
									+ " as this is larger than property "
									+ "com.ibm.CORBA.MaximumSize" + ". "
									+ "Property has been set to MaximumSize ("
									+ tpMaxSize + ").");

				} else if (tmpTPMinSize < 0) {
					ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2789",
							"Invalid value '" + value + "'" + " Source: "
									+ propList.getSource("com.ibm.CORBA.ThreadPool.MinimumSize")
									+ " specified for "
									+ "com.ibm.CORBA.ThreadPool.MinimumSize" + ". Property "
									+ "has been set to the default value (" + tpMinSize + ").");

				} else {
					tpMinSize = tmpTPMinSize;
					if (ORBRas.isTrcLogging)

						ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2802",
								"The value of the property "
										+ "com.ibm.CORBA.ThreadPool.MinimumSize" + " is "
										+ value + "'" + ", Source: "
										+ propList.getSource("com.ibm.CORBA.ThreadPool.MinimumSize"));
				}
			} catch (NumberFormatException nfe) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2812", nfe);
			}
		} else if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2630",
					"The value of the property " + "com.ibm.CORBA.ThreadPool.MinimumSize"
							+ " is " + tpMinSize + " (Default value)");

		value = propList.getProperty("com.ibm.CORBA.ThreadPool.InactivityTimeout");
		if (value != null) {
			try {
				long tempValueLong = Long.parseLong(value);
				// Only values below -1 are rejected; -1 itself is accepted.
				if ((tempValueLong < -1)) {

					ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2832",
							"Invalid value '" + value + "'" + " Source:"
									+ propList.getSource("com.ibm.CORBA.ThreadPool.InactivityTimeout")
									+ " specified for "
									+ "com.ibm.CORBA.ThreadPool.InactivityTimout" + "."
									+ " Property has been set to the default value (" + tpTimeOut + ").");

				} else {
					tpTimeOut = tempValueLong;
					if (ORBRas.isTrcLogging)

						ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2845",
								"The value of the property " + "com.ibm.CORBA.ThreadPool.InactivityTimeout"
										+ " is " + value + "." + " Source:"
										+ propList.getSource("com.ibm.CORBA.ThreadPool.InactivityTimeout"));
				}
			} catch (NumberFormatException nfe) {
				ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2856", nfe);
			}
		} else if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2630",
					"The value of the property " + "com.ibm.CORBA.ThreadPool.InactivityTimeout"
							+ " is " + tpTimeOut + " (Default value)");

		value = propList.getProperty("com.ibm.CORBA.SendConnectionContexts");
		if (value != null) {
			if (value.equals("always")) {
				alwaysSendConnectionContexts = true;
			} else if (value.equals("once")) {
				alwaysSendConnectionContexts = false;
			} else {
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2879",
							"Invalid value (" + value + ") " + "Source:"
									+ propList.getSource("com.ibm.CORBA.SendConnectionContexts")
									+ " given for "
									+ "com.ibm.CORBA.SendConnectionContexts"
									+ " property. Default value will be used.");
				// This makes sure the output is correct
				value = "once";
				alwaysSendConnectionContexts = false;
			}
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2890",
						"com.ibm.CORBA.SendConnectionContexts" + "=" + value
								+ ", " + "Source:"
								+ propList.getSource("com.ibm.CORBA.SendConnectionContexts"));
		} else if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2630",
					"The value of the property com.ibm.CORBA.ThreadPool.SendConnectionContexts"
							+ " is: once" + " (Default value)");

		// always use OMG assigned request id's
		value = propList.getProperty("com.ibm.CORBA.AlwaysUseOMG4796");

		// Both this flag and AllowUserInterrupt can only be switched on, and only by the exact
		// text "true".
		if (value != null && value.equals("true")) {
			alwaysUseOMG4796 = true;
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2913",
					"com.ibm.CORBA.AlwaysUseOMG4796"
							+ " has been set to "
							+ String.valueOf(alwaysUseOMG4796)
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.AlwaysUseOMG4796") : "(Default value)"));

		// allow user interrupt
		value = propList.getProperty("com.ibm.CORBA.AllowUserInterrupt");

		if (value != null && value.equals("true")) {
			allowUserInterrupt = true;
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2931",
					"com.ibm.CORBA.AllowUserInterrupt"
							+ " has been set to "
							+ String.valueOf(allowUserInterrupt)
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.AllowUserInterrupt") : "(Default value)"));

		value = propList.getProperty("com.ibm.CORBA.EnableServerKeepAlive");

		if (value != null) {
			if (value.equals("true"))
				serverKeepAlive = true;
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2947",
					"The value of the property " + "com.ibm.CORBA.EnableServerKeepAlive" + " is "
							+ serverKeepAlive
							+ (value != null ? ", Source: " + propList.getSource("com.ibm.CORBA.EnableServerKeepAlive") : "(Default value)"));

	}

	/**
	 * Output the contents of the BufferedTraceLogger.
	 */
	private static synchronized void traceBufferedTrace() {
		// Writes out the trace entries that BufferedTrcLogger collected, so they appear once
		// logging is configured.
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, thisClassName, "traceBufferedTrace:2970");
			BufferedTrcLogger.instance().traceTo(ORBRas.orbTrcLogger);
			ORBRas.orbTrcLogger.exit(4100L, thisClassName, "traceBufferedTrace:2975");
		}
	}

	/**
	 * Display debug properties values
	 */
	private void traceDebugProperties(SourcedProperties propList) {
		final String methodName = "traceDebugProperties";

		// The debug property is checked for message and trace
		String debugValue = propList.getProperty("com.ibm.CORBA.Debug");
		{
			if (debugValue == null || !(debugValue.equals("message") || debugValue.equals("trace"))) {
				debugValue = "enabled";
			}
		}
		String debugProp = propList.getProperty("com.ibm.CORBA.Debug");
		String debugPropSrce = propList.getSource("com.ibm.CORBA.Debug");
		if (ORBRas.isTrcLogging) {
			if (debugProp != null)
				ORBRas.orbTrcLogger.trace(4112L, this, methodName
						+ ":3003", "com.ibm.CORBA.Debug: " + "Active value='" + debugValue + "'"
						+ (debugPropSrce == null ? "" : ", Source: " + debugPropSrce));
			else
				ORBRas.orbTrcLogger.trace(8208L, this, methodName
						+ ":3012", "com.ibm.CORBA.Debug: " + "Active value='" + debugValue + "'"
						+ " (" + "default value" + ")");
		}

		// The debug output file property is traced when it is set by the user
		String debugOutPut = propList.getProperty("com.ibm.CORBA.Debug.Output");
		String debugOutPutSrce = propList.getSource("com.ibm.CORBA.Debug.Output");
		if (debugOutPut != null && ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(4112L, this, methodName + ":3025",
					"com.ibm.CORBA.Debug.Output: " + "Active value='" + debugOutPut + "'"
							+ (debugOutPutSrce == null ? "" : ", Source: " + debugOutPutSrce));
		}

		// The list of hidden properties is masked if it hides itself.
		String hiddenProp = propList.getProperty("com.ibm.CORBA.HidePropertyValues");
		String hiddenPropSrce = propList.getSource("com.ibm.CORBA.HidePropertyValues");
		if (ORBRas.isTrcLogging) {
			// The list of hidden names masks itself when it includes its own property name.
			if (hiddenProperties != null
					&& hiddenProperties.contains("com.ibm.CORBA.HidePropertyValues"))
				hiddenProp = "******";

			ORBRas.orbTrcLogger.trace(8208L, this, methodName + ":3050",
					"com.ibm.CORBA.HidePropertyValues Active value='" + hiddenProp + "'"
							+ (hiddenPropSrce == null ? "" : ", Source: " + hiddenPropSrce));
		}

	}

	/**
	 * Converts java.util.Properties to SourcedProperties
	 * 
	 * @return the SourcedProperties instance containing content of
	 *         java.util.Properties.
	 * 
	 * @param props
	 *            java.util.Properties to be converted
	 */
	private SourcedProperties toSourcedProperties(Properties props) {
		// An existing SourcedProperties is used as is; any other Properties is wrapped, with
		// "[unknown]" as its source.
		SourcedProperties sourcedProps = null;
		if (props instanceof SourcedProperties)
			sourcedProps = (SourcedProperties) props;
		else
			sourcedProps = new SourcedProperties(props, "[unknown]");
		return sourcedProps;
	}

	/**
	 * Reads a timeout given in seconds and returns it in milliseconds, bounded by maxValue.
	 */
	private static int getTimeoutProperty(SourcedProperties propList, String propName, int maxValue,
			int dft) {
		String value = propList.getProperty(propName);
		int returnValue = dft;
		if (value != null && value.length() > 0) {
			try {
				returnValue = Integer.parseInt(value) * 1000;
				if (returnValue < 0) {

					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(8208L, thisClassName,
								"getTimeoutProperty:3098",
								propName + " was " + value + "ms"
										+ ", Source: " + propList.getSource(propName)
										+ "; set to " + dft + "ms");
					returnValue = dft;
				}
				if (returnValue > maxValue) {

					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(8208L, thisClassName,
								"getTimeoutProperty:3108",
								propName + " was " + value + "ms"
										+ ", Source: " + propList.getSource(propName)
										+ "; set to " + maxValue + "ms");
					returnValue = maxValue;
				}
			} catch (NumberFormatException ex) {
				ORBRas.orbTrcLogger.trace(4104L, thisClassName,
						"getTimeoutProperty:3117", propName + "=" + value + ":"
								+ ex.toString());
			}
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, thisClassName, "getTimeoutProperty:3125",
					propName + "=" + returnValue + "ms" + (value != null ? "." : " (Default value)"));
		return returnValue;
	}

	protected String getORBInitialHost() {
		return ORBInitialHost;
	}

	protected int getORBInitialPort() {
		return ORBInitialPort;
	}

	public int getCharEncoding() {
		return charEncoding;
	}

	public int getWCharEncoding() {
		return wcharEncoding;
	}

	public int getWCharDefault() {
		return wcharDefault;
	}

	public String getORBServerHost() {
		return ORBServerHost;
	}

	protected int getBufferSize() {
		return bufferSize;
	}

	public boolean getClientCallback() {
		return clientCallback;
	}

	protected int getFragmentSize() {
		return fragmentSize;
	}

	public BufferPool getBufferPool() {
		return bufferPool;
	}

	public BufferPool getLargeDataBufferPool() {
		return largeDataBufferPool;
	}

	public int getLargeDataBufferSize() {
		return largeDataBufferSize;
	}

	protected int getSocketQueueDepth() {
		return queueDepth;
	}

	public boolean useProxyStubs() {
		return proxyStubs > 0;
	}

	public boolean forceProxyStubs() {
		return proxyStubs > 1;
	}

	protected boolean getAlwaysUseOMG4796() {
		return alwaysUseOMG4796;
	}

	protected boolean getAllowUserInterrupt() {
		return allowUserInterrupt;
	}

	protected String getAppletHost() {
		return appletHost;
	}

	protected URL getAppletCodeBase() {
		return appletCodeBase;
	}

	public OutputStream create_output_stream() {
		checkState();
		return newOutputStream();
	}

	/**
	 * Packs the major and minor version of this ORB into one int with PartnerVersionUtil.
	 */
	public int getPartnerVersion() {
		return PartnerVersionUtil.pack(PartnerVersionUtil.getORB_MAJOR(),
				PartnerVersionUtil.getORB_MINOR());
	}

	/**
	 * Bit 1 is set when request contexts are cached, and bit 4 when client callbacks are on. For
	 * example, both set gives 5. The value is computed on the first call and reused afterwards,
	 * even if clientCallback changes later.
	 */
	public short getPartnerExtended() {
		if (extendedVersionId == -1) {
			extendedVersionId = 0;

			if (requestContextsAreCached())
				extendedVersionId |= 1;

			if (clientCallback)
				extendedVersionId |= 4;
		}

		return extendedVersionId;
	}

	/**
	 * Returns false only for concrete classes whose name starts with the given package prefix.
	 */
	protected boolean requestContextsAreCached() {
		if (getClass().getName().startsWith("com.ibm.cics")) {
			return false;
		} else
			return true;
	}

	/**
	 * Encodes the endian flag, the extended ushort and the version ulong into a buffer and keeps
	 * the result as a service context with a fixed id. The buffer is released after its bytes are
	 * taken.
	 */
	protected ServiceContext getPartnerServiceCtx() {
		if (partnerVersionCtx == null) {
			com.ibm.CORBA.iiop.CDROutputStream buf = newOutputStream();

			buf.putEndian();
			buf.write_ushort(getPartnerExtended());
			buf.write_ulong(getPartnerVersion());

			partnerVersionCtx = new com.ibm.rmi.ServiceContext(1229081874,
					buf.toByteArray());

			buf.releaseBuffer();
		}

		return partnerVersionCtx;
	}

	/**
	 * Built on first use from the encodings at that moment. Later changes to the encodings do not
	 * update it.
	 */
	protected CodeSetComponentInfo getCodeSetComponentInfo() {
		if (nativeCodeset == null)
			nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(getCharEncoding(),
					getWCharEncoding());

		return nativeCodeset;
	}

	protected String[] getArguments() {
		return arguments;
	}

	public Current get_current() {
		throw new NO_IMPLEMENT("get_current() not implemented",
				1229125922, CompletionStatus.COMPLETED_NO);
	}

	public int getRequestRetriesCount() {
		return requestRetriesCount;
	}

	public int getRequestRetriesDelay() {
		return requestRetriesDelay;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	public int getLocateRequestTimeout() {
		return locateRequestTimeout;
	}

	public int getFragmentTimeout() {
		return fragmentTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public boolean getLocateRequest() {
		return useLocateRequest;
	}

	public boolean noLocalInterceptors() {
		return noLocalInterceptors;
	}

	public boolean getCbSupported() {
		return cbSupported;
	}

	public boolean getCodebaseURLEnabled() {
		return codebaseURLEnabled;
	}

	public boolean alwaysSendConnectionContexts() {
		return alwaysSendConnectionContexts;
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

	public void setAddressingDisposition(short addressingDisposition) {
		this.addressingDisposition = addressingDisposition;
	}

	public boolean isSINOClient() {
		return isSINOClient;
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

	public boolean getServerKeepAlive() {
		final String methodName = "getServerKeepAlive";
		if (ORBRas.isTrcLogging) {
			StackTraceElement[] orbInitStack = (new Throwable()).getStackTrace();
			StringBuffer orbInitStackSB = new StringBuffer("ORB.getServerKeepAlive call stack: ");
			int startIndex;
			for (startIndex = 0; startIndex < orbInitStack.length; startIndex++)
				if (orbInitStack[startIndex].toString().indexOf("ORB.getServerKeepAlive") != -1)
					break;
			for (int indexCS = startIndex; indexCS < orbInitStack.length; indexCS++) {
				if (indexCS > startIndex)
					orbInitStackSB.append(", from ");
				orbInitStackSB.append(orbInitStack[indexCS].toString());
			}
			ORBRas.orbTrcLogger.trace(4128L, this, methodName + ":3515",
					("returns=" + serverKeepAlive + " : " + orbInitStackSB.toString()));
		}
		return serverKeepAlive;
	}

	public NVList create_list(int count) {
		checkState();

		return new NVListImpl(this, count);
	}

	public NVList create_operation_list(org.omg.CORBA.Object oper) {
		throw new NO_IMPLEMENT("create_operation_list() not implemented",
				1229125924, CompletionStatus.COMPLETED_NO);
	}

	public NamedValue create_named_value(String name, Any any, int flags) {
		checkState();

		return new NamedValueImpl(this, name, any, flags);
	}

	public ExceptionList create_exception_list() {
		checkState();

		return new ExceptionListImpl();
	}

	public ContextList create_context_list() {
		checkState();

		return new ContextListImpl(this);
	}

	public Context get_default_context() {
		throw new NO_IMPLEMENT("get_default_context() not implemented",
				1229125926, CompletionStatus.COMPLETED_NO);
	}

	public Environment create_environment() {
		checkState();

		return new EnvironmentImpl();
	}

	/**
	 * Sends each request one-way in array order. A null array throws NullPointerException.
	 */
	public void send_multiple_requests_oneway(Request[] requests) {
		checkState();

		for (int rCount = 0; rCount < requests.length; rCount++)
			requests[rCount].send_oneway();
	}

	/**
	 * All requests are queued before any worker thread starts, so poll_next_response and
	 * get_next_response can find every request. Each request then gets its own AsynchInvoke
	 * thread.
	 */
	public void send_multiple_requests_deferred(Request[] reqs) {
		checkState();

		for (int rCount = 0; rCount < reqs.length; rCount++)
			_dynamicRequests.addElement(reqs[rCount]);

		for (int rCount = 0; rCount < reqs.length; rCount++) {
			AsynchInvoke inv = new AsynchInvoke(this, (RequestImpl) reqs[rCount], true);
			new Thread(inv).start();
		}
	}

	/**
	 * True when any queued request already has a response. Nothing is removed from the queue.
	 */
	public boolean poll_next_response() {
		checkState();

		for (Enumeration _enum = _dynamicRequests.elements(); _enum.hasMoreElements();)
			if (((Request) _enum.nextElement()).poll_response())
				return true;

		return false;
	}

	/**
	 * Loops until some queued request has a response. The flag is reset before each scan, so a
	 * response that arrives during the scan sets the flag and the wait below returns at once
	 * instead of missing it. Interrupts are ignored, and the loop keeps waiting.
	 */
	public Request get_next_response() throws WrongTransaction {
		checkState();

		// Wait until one of the deferred requests has a response.
		while (true) {
			synchronized (_svResponseReceived) {
				_svResponseReceived.reset();
			}

			synchronized (_dynamicRequests) {
				for (Enumeration _enum = _dynamicRequests.elements(); _enum.hasMoreElements();) {
					Request req = (Request) _enum.nextElement();

					if (req.poll_response()) {
						// Completes the request before removing it from the queue and returning
						// it.
						req.get_response();
						_dynamicRequests.removeElement(req);

						return req;
					}
				}
			}

			synchronized (_svResponseReceived) {
				while (!_svResponseReceived.value())
					try {
						_svResponseReceived.wait();
					} catch (InterruptedException e) {
					}

				_svResponseReceived.reset();
			}
		}
	}

	/**
	 * Sets the flag and wakes one thread waiting in get_next_response.
	 */
	synchronized void notifyResponse() {
		synchronized (_svResponseReceived) {
			_svResponseReceived.set();
			_svResponseReceived.notify();
		}
	}

	/**
	 * Unwraps a DynamicStub to its stub. A missing delegate (BAD_OPERATION) or a
	 * DisconnectedDelegate means the object is not connected. Plain objects are then connected
	 * through connect, RMI stubs through Stub.connect, and the new delegate is marshalled into the
	 * IOR.
	 */
	public IOR objectToIOR(org.omg.CORBA.Object object) {
		if (object == null)
			throw new BAD_PARAM("Cannot create IOR for null object reference",
					1229124117, CompletionStatus.COMPLETED_NO);

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "objectToIOR:3739", object.getClass()
					.getName());

		com.ibm.CORBA.iiop.ClientSubcontract subcontract = null;

		ObjectImpl objectImpl;

		if (object instanceof DynamicStub)
			objectImpl = ((DynamicStub) object).getStub();
		else
			objectImpl = (ObjectImpl) object;

		try {
			Delegate delegate = objectImpl._get_delegate();

			if (!(delegate instanceof DisconnectedDelegate))
				subcontract = (com.ibm.CORBA.iiop.ClientSubcontract) delegate;
		} catch (BAD_OPERATION bo) {
			// No delegate: consider it unconnected
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(8208L, this, "objectToIOR:3767", bo
						.toString());
		}

		if (subcontract == null) {
			// if object does not have a delegate, connect it so that
			// we can create the IOR.
			if (!(objectImpl instanceof Stub))
				// Connect to the servant
				connect(object);
			else
				try {
					((Stub) objectImpl).connect(this);
				} catch (RemoteException ex) {
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(8208L, this, "objectToIOR:3782", ex
								.toString());
				}

			subcontract = (com.ibm.CORBA.iiop.ClientSubcontract) objectImpl._get_delegate();
		}

		IOR ior = subcontract.marshal();

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "objectToIOR:3796");

		return ior;
	}

	public org.omg.CORBA.Object IORToObject(IOR ior) {
		if (ior == null)
			throw new BAD_PARAM("Cannot create object from null IOR",
					1229124139, CompletionStatus.COMPLETED_NO);

		IorURL iorURL = new IorURL(ior, this);
		return iorURL.resolve((com.ibm.CORBA.iiop.ORB) this);
	}

	/**
	 * LocalObjects cannot be stringified and raise MARSHAL. A null reference gives the string of
	 * the null IOR, and anything else is stringified from objectToIOR.
	 */
	public String object_to_string(org.omg.CORBA.Object object) {
		checkState();

		if ((object != null) && (object instanceof LocalObject))
			throw new MARSHAL(
					"LocalObjects cannot be externalized with object_to_string",
					1330446340,
					CompletionStatus.COMPLETED_NO);

		if (object == null)
			return com.ibm.rmi.IOR.NULL.stringify(this);

		IOR ior = objectToIOR(object);
		return ior.stringify();
	}

	public org.omg.CORBA.Object string_to_object(String iorStr) {
		checkState();
		return objectURLToObject(createObjectURL(iorStr));
	}

	public static ObjectURL createObjectURL(String urlStr) {
		return createObjectURL(urlStr, 0);
	}

	/**
	 * Chooses the parser by prefix: corbaloc: and corbaname: are matched case-insensitively, IOR:
	 * case-sensitively. Any other string is fetched as a URL, and its first line is parsed again
	 * one level deeper. Depth 2 may still parse, but depth 3 throws, so an IOR reached through two
	 * fetched URLs works and a third indirection fails.
	 */
	private static ObjectURL createObjectURL(String urlStr, int it) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(4100L, thisClassName, "createObjectURL:3865", urlStr,
					Integer.toString(it));

		if (it > maxObjectURLIterations)
			throw new BAD_PARAM("Too many ObjectURL indirections",
					1330446343, CompletionStatus.COMPLETED_NO);

		if (urlStr == null)
			throw new BAD_PARAM("String is null", 1330446343,
					CompletionStatus.COMPLETED_NO);

		urlStr = urlStr.trim();

		ObjectURL objectURL;

		if ((urlStr.length() >= "corbaloc:".length())
				&& "corbaloc:".equalsIgnoreCase(urlStr.substring(0, "corbaloc:".length())))
			objectURL = new Corbaloc(urlStr);
		else if ((urlStr.length() >= "corbaname:".length())
				&& "corbaname:".equalsIgnoreCase(urlStr.substring(0, "corbaname:".length())))
			objectURL = new Corbaname(urlStr);
		else if (urlStr.startsWith("IOR:"))
			objectURL = new IorURL(urlStr);
		else
			// URL whose first line holds the object reference
		{
			URL url;

			try {
				url = new URL(urlStr);
			} catch (MalformedURLException ex) {
				ORBRas.orbTrcLogger.exception(4104L, thisClassName, "createObjectURL:3920", ex);
				throw new BAD_PARAM(urlStr + ":" + ex.toString(), 1330446346,
						CompletionStatus.COMPLETED_NO);
			}

			BufferedReader in;

			try {
				in = new BufferedReader(new InputStreamReader(url.openStream()));
				try {
					// An empty document makes readLine return null, and the recursive call then
					// rejects it with BAD_PARAM.
					urlStr = in.readLine();
				} finally {
					in.close();
				}
			} catch (IOException ex) {
				ORBRas.orbTrcLogger.exception(4104L, thisClassName, "createObjectURL:3937", ex);
				throw new BAD_PARAM(urlStr + ":" + ex.toString(), 1330446346,
						CompletionStatus.COMPLETED_NO);
			}

			objectURL = createObjectURL(urlStr, it + 1);
		}

		return objectURL;
	}

	/**
	 * IOR URLs resolve through IorURL. Every other kind is resolved through a cast to Corbaloc.
	 */
	public org.omg.CORBA.Object objectURLToObject(ObjectURL url) {
		checkState();

		if (url == null)
			throw new BAD_PARAM("Cannot create object from null ObjectURL",
					1229124142, CompletionStatus.COMPLETED_NO);

		if (url.isIOR())
			return ((IorURL) url).resolve(this);
		else
			return ((Corbaloc) url).resolve(this);
	}

	/**
	 * Creates the object reference through server subcontract 0, using the transport's server IIOP
	 * profile. Any failure becomes OBJ_ADAPTER.
	 */
	public void connect(org.omg.CORBA.Object obj) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "connect:3980", obj.getClass()
					.getName());

		checkState();

		try {
			Profile profile = getTransportManager().getServerIIOPProfile();
			getSubcontractRegistry().getServerSubcontract(0).createObjref(null, obj, profile);

		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this, "connect:3993", e);
			throw new OBJ_ADAPTER(
					"ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:" + e.toString(),
					1229126543, CompletionStatus.COMPLETED_NO);
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "connect:4005");
	}

	/**
	 * Without client callbacks this is just connect. With them, the reference is created through
	 * server subcontract 0 with no profile.
	 */
	public void internalConnect(org.omg.CORBA.Object obj) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "internalConnect:4015", obj.getClass()
					.getName());

		// Without client callbacks, connect normally.
		if (!clientCallback) {
			connect(obj);

			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.exit(4100L, this, "internalConnect:4023");

			return;
		}

		try {
			// The object reference is created without a profile.
			getSubcontractRegistry().getServerSubcontract(0).createObjref(null, obj, null);

		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this, "internalConnect:4038", e);
			throw new OBJ_ADAPTER(
					"ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:" + e.toString(),
					1229126544, CompletionStatus.COMPLETED_NO);
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "internalConnect:4049");
	}

	/**
	 * Purges any stub cached for a tie first. It then finds the server subcontract that owns the
	 * object key and has it destroy the reference. Objects with no delegate or a
	 * DisconnectedDelegate are left alone. OBJ_ADAPTER passes through unchanged, and other
	 * failures are wrapped with COMPLETED_MAYBE.
	 */
	public void disconnect(org.omg.CORBA.Object obj) {
		checkState();

		Utility.purgeStubForTie(obj);

		try {
			ObjectImpl objectImpl = null;

			if (obj instanceof DynamicStub)
				objectImpl = ((DynamicStub) obj).getStub();
			else
				objectImpl = (ObjectImpl) obj;

			Delegate delegate = objectImpl._get_delegate();

			if (!(delegate instanceof DisconnectedDelegate)) {
				// Find the server subcontract from the object key and release the object.
				ObjectKey objectKey = ((com.ibm.CORBA.iiop.ClientSubcontract) delegate).marshal()
						.getProfile().getObjectKeyObject();

				ServerSubcontract serverSubcontract = getSubcontractRegistry().getServerSubcontract(
						objectKey);

				if (serverSubcontract == null)
					throw new OBJ_ADAPTER("Couldn't get subcontract for key " + objectKey,
							1229126534, CompletionStatus.COMPLETED_MAYBE);
				else
					serverSubcontract.destroyObjref(obj);
			}
		}
		catch (BAD_OPERATION bo) {
			// No delegate: consider it disconnected
		} catch (OBJ_ADAPTER oadp) {
			throw oadp;
		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this, "disconnect:4097", e);
			throw new OBJ_ADAPTER(
					"ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + e.toString(),
					1229126545, CompletionStatus.COMPLETED_MAYBE);
		}
	}

	/**
	 * Each create_*_tc method checks the state and then builds a TypeCodeImpl with a fixed kind
	 * number for its type.
	 */
	public TypeCode get_primitive_tc(TCKind kind) {
		checkState();
		return TypeCodeImpl.get_primitive_tc(kind);
	}

	public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
		checkState();
		return new TypeCodeImpl(this, 15, id, name, members);
	}

	public TypeCode create_union_tc(String id, String name, TypeCode discriminatorType,
			UnionMember[] members) {
		checkState();
		return new TypeCodeImpl(this, 16, id, name, discriminatorType, members);
	}

	public TypeCode create_enum_tc(String id, String name, String[] members) {
		checkState();
		return new TypeCodeImpl(this, 17, id, name, members);
	}

	public TypeCode create_alias_tc(String id, String name, TypeCode originalType) {
		checkState();
		return new TypeCodeImpl(this, 21, id, name, originalType);
	}

	public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
		checkState();
		return new TypeCodeImpl(this, 22, id, name, members);
	}

	public TypeCode create_interface_tc(String id, String name) {
		checkState();
		return new TypeCodeImpl(this, 14, id, name);
	}

	public TypeCode create_string_tc(int bound) {
		checkState();
		return new TypeCodeImpl(this, 18, bound);
	}

	public TypeCode create_wstring_tc(int bound) {
		checkState();
		return new TypeCodeImpl(this, 27, bound);
	}

	public TypeCode create_sequence_tc(int bound, TypeCode elementType) {
		checkState();
		return new TypeCodeImpl(this, 19, bound, elementType);
	}

	public TypeCode create_recursive_sequence_tc(int bound, int offset) {
		checkState();
		return new TypeCodeImpl(this, 19, bound, offset);
	}

	public TypeCode create_array_tc(int length, TypeCode elementType) {
		checkState();
		return new TypeCodeImpl(this, 20, length, elementType);
	}

	public TypeCode create_native_tc(String id, String name) {
		checkState();
		return new TypeCodeImpl(this, 31, id, name);
	}

	public TypeCode create_abstract_interface_tc(String id, String name) {
		checkState();
		return new TypeCodeImpl(this, 32, id, name);
	}

	public TypeCode create_fixed_tc(short digits, short scale) {
		checkState();
		return new TypeCodeImpl(this, 28, digits, scale);
	}

	public TypeCode create_value_tc(String id, String name, short typeModifier,
			TypeCode concreteBase, ValueMember[] members) {
		checkState();
		// A null concrete base is replaced by a TypeCodeImpl built from 0, so the value type code
		// never holds a null base.
		if (concreteBase == null)
			concreteBase = new TypeCodeImpl(0);
		return new TypeCodeImpl(this, 29, id, name, typeModifier, concreteBase, members);
	}

	public TypeCode create_recursive_tc(String id) {
		checkState();
		return new TypeCodeImpl(this, id);
	}

	public TypeCode create_value_box_tc(String id, String name, TypeCode boxedType) {
		checkState();
		return new TypeCodeImpl(this, 30, id, name, boxedType);
	}

	public Any create_any() {
		checkState();
		return new AnyImpl(this);
	}

	/**
	 * Stores into the shared static cache. A later code with the same id replaces the earlier one.
	 */
	public synchronized void setTypeCode(String id, TypeCodeImpl code) {
		typeCodeMap.put(id, code);
	}

	public synchronized TypeCodeImpl getTypeCode(String id) {
		return (TypeCodeImpl) typeCodeMap.get(id);
	}

	public String[] list_initial_services() {
		checkState();
		return initialReferenceClient.list_initial_services();
	}

	public org.omg.CORBA.Object resolve_initial_references(String identifier) throws InvalidName {
		checkState();
		return initialReferenceClient.resolve_initial_references(identifier);
	}

	protected org.omg.CORBA.Object resolve_initial_references_remote(String identifier,
			String[] args) throws InvalidName {
		return initialReferenceClient.resolve_initial_references_remote(identifier, args);
	}

	protected String[] list_initial_services_remote(String[] args) {
		return initialReferenceClient.list_initial_services_remote(args);
	}

	/**
	 * Blocks the calling thread on shutdownObj until another thread notifies it. An interrupt also
	 * ends the wait and returns.
	 */
	public void run() {
		checkState();
		synchronized (shutdownObj) {
			try {
				shutdownObj.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	public boolean work_pending() {
		throw new NO_IMPLEMENT("work_pending() not implemented", 1229125929,
				CompletionStatus.COMPLETED_NO);
	}

	public void perform_work() {
		throw new NO_IMPLEMENT("perform_work() not implemented", 1229125930,
				CompletionStatus.COMPLETED_NO);
	}

	/**
	 * Rejects null arguments. The J2EE plugin, when present, may veto with NO_PERMISSION, which is
	 * traced and rethrown. The factory is then cached, and the factory previously registered under
	 * repId is returned, or null.
	 */
	public ValueFactory register_value_factory(String repId, ValueFactory factory) {
		if (repId == null || factory == null)
			throw new BAD_PARAM(
					(repId == null ? "repositoryID" : repId + ":valueFactory") + " is null",
					1330446337, CompletionStatus.COMPLETED_NO);

		J2EEContainerPlugin j2EEPlugin2 = getJ2EEContainerPlugin();
		try {
			if (j2EEPlugin2 != null)
				j2EEPlugin2.checkRegister_value_factory(repId);
		} catch (NO_PERMISSION np) {
			ORBRas.orbTrcLogger.exception(4104L, this, "register_value_factory:4542", np);
			throw np;
		}

		return (ValueFactory) valueFactoryCache.put(repId, factory);
	}

	/**
	 * Runs the same checks as registration. Removing an id that is not cached raises BAD_PARAM.
	 */
	public void unregister_value_factory(String repId) {
		if (repId == null)
			throw new BAD_PARAM("repositoryID is null",
					1330446337, CompletionStatus.COMPLETED_NO);

		J2EEContainerPlugin j2EEPlugin2 = getJ2EEContainerPlugin();
		try {
			if (j2EEPlugin2 != null)
				j2EEPlugin2.checkUnregister_value_factory(repId);
		} catch (NO_PERMISSION np) {
			ORBRas.orbTrcLogger.exception(4104L, this, "unregister_value_factory:4576", np);
			throw np;
		}

		if (valueFactoryCache.remove(repId) == null)
			throw new BAD_PARAM(repId + " not in value factory cache",
					1330446337, CompletionStatus.COMPLETED_NO);
	}

	/**
	 * Cached factories win. Otherwise Utility.getFactory looks one up, without caching it here. A
	 * MARSHAL failure becomes BAD_PARAM.
	 */
	public ValueFactory lookup_value_factory(String repId) {
		ValueFactory vf = (ValueFactory) valueFactoryCache.get(repId);

		if (vf != null)
			return vf;

		try {
			return Utility.getFactory(null, null, null, repId);
		} catch (MARSHAL marshal) {
			ORBRas.orbTrcLogger.exception(4104L, this, "lookup_value_factory:4610", marshal);
			throw new BAD_PARAM(repId + ":" + marshal.toString(),
					1330446337, CompletionStatus.COMPLETED_NO);
		}
	}

	/**
	 * Marshals the delegate of the codebase servant chosen for the partner into an IOR.
	 */
	protected IOR getServantIOR(PartnerVersion partner) {
		IOR ior = null;

		ior = ((com.ibm.CORBA.iiop.ClientSubcontract) getCodeBaseServant(partner)._get_delegate()).marshal();

		return ior;
	}

	/**
	 * Keeps one servant for partners that PartnerVersionUtil.useWChar rejects and one for those it
	 * accepts. Each is created for the first partner of its kind and shared by every later partner
	 * of that kind.
	 */
	protected ObjectImpl getCodeBaseServant(PartnerVersion partner) {
		if (!PartnerVersionUtil.useWChar(partner.getPartnerMajor(), partner.getPartnerMinor())) {
			if (servantOld == null)
				servantOld = createCodeBaseServant(partner);

			return servantOld;
		} else {
			if (servantNew == null)
				servantNew = createCodeBaseServant(partner);

			return servantNew;
		}
	}

	/**
	 * Wraps an FVDCodeBaseImpl, tuned to the partner's version, in a tie and connects it with
	 * internalConnect, so it has no profile when client callbacks are on.
	 */
	private ObjectImpl createCodeBaseServant(PartnerVersion partner) {
		FVDCodeBaseImpl cbi = new FVDCodeBaseImpl();
		cbi.setPartnerVersion(partner.getPartnerMajor(), partner.getPartnerMinor(), partner
				.getPartnerExtended());
		CodeBase_Tie retObj = new CodeBase_Tie(cbi);
		internalConnect(retObj);

		return retObj;
	}

	protected void register_initial_reference(String reference, org.omg.CORBA.Object obj)
			throws InvalidName {
		initialReferenceClient.register_initial_reference(reference, obj);
	}

	/**
	 * Check and insert run under one lock, so a second factory for the same type always raises
	 * BAD_INV_ORDER.
	 */
	public void register_policy_factory(int policy_type, PolicyFactory policy_factory) {
		Integer polType = new Integer(policy_type);
		synchronized (policyFactories) {
			if (policyFactories.containsKey(polType))
				throw new BAD_INV_ORDER(
						"A PolicyFactory already exists for PolicyType " + policy_type,
						1330446348, CompletionStatus.COMPLETED_NO);
			else
				policyFactories.put(polType, policy_factory);
		}
	}

	public PolicyFactory get_policy_factory(int policy_type) {
		Integer polType = new Integer(policy_type);
		return (PolicyFactory) policyFactories.get(polType);
	}

	/**
	 * Delegates to the registered factory. An unknown type raises PolicyError with reason 0.
	 */
	public Policy create_policy(int type, Any val)
			throws PolicyError {
		checkState();

		Integer polType = new Integer(type);
		if (!policyFactories.containsKey(polType))
			throw new PolicyError("A PolicyFactory does not exist for PolicyType " + type,
					(short) 0);
		else
			return ((PolicyFactory) policyFactories.get(polType)).create_policy(type, val);

	}

	/**
	 * LocalObjects are never published. The INS registry is created on the first publish and
	 * handed to the subcontract registry before the service is registered.
	 */
	protected void publishINSService(String serviceName, org.omg.CORBA.Object ref) {

		// If the ref is LocalObject then we dont want to publish this in the
		// INS registry.
		if (!(ref instanceof LocalObject)) {
			if (insRegistry == null) {

				insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB) this);

				((com.ibm.rmi.SubcontractRegistry) getSubcontractRegistry())
						.setINSRegistry(insRegistry);
			}

			insRegistry.registerService(serviceName, ref);
		}
	}

	/**
	 * Same lazy lookup rule as getWLMPlugin: results are cached once the plugin is found or the
	 * state is past ACTIVE.
	 */
	public PMIPlugin getPMIServer() {

		if (checkedPMIPlugin) {
			// We have figured this already. No need to do all this again.

			return pmiServer;
		} else {
			int state = checkState(true);

			// Get the Plugin
			if (pluginRegistry != null)
				pmiServer = (PMIPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.PMIPlugin");

			// Once the plugin is found, or the ORB is initialized, the lookup
			// is not repeated.
			if (pmiServer != null || state > ACTIVE)
				checkedPMIPlugin = true;

			return pmiServer;
		}
	}

	/**
	 * Same lazy lookup rule as getWLMPlugin, applied to the LSD plugin.
	 */
	public LSDPlugin getLSDPlugin() {

		if (checkedLSDPlugin) {
			// We have figured this already. No need to do all this again.

			return lsdPlugin;
		} else {
			int state = checkState(true);

			// Get the Plugin
			if (pluginRegistry != null)
				lsdPlugin = (LSDPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.LSDPlugin");

			// Once the plugin is found, or the ORB is initialized, the lookup
			// is not repeated.
			if (lsdPlugin != null || state > ACTIVE)
				checkedLSDPlugin = true;

			return lsdPlugin;
		}
	}

	/**
	 * Same lazy lookup rule as getWLMPlugin. register_value_factory and unregister_value_factory
	 * call this and skip their checks while it returns null.
	 */
	public J2EEContainerPlugin getJ2EEContainerPlugin() {

		if (checkedJ2EEPlugin) {
			// We have figured this already. No need to do all this again.

			return j2EEPlugin;
		} else {
			int state = checkState(true);

			// Get the Plugin
			if (pluginRegistry != null)
				j2EEPlugin = (J2EEContainerPlugin) pluginRegistry
						.getPlugin("com.ibm.CORBA.iiop.J2EEContainerPlugin");

			// Once the plugin is found, or the ORB is initialized, the lookup
			// is not repeated.
			if (j2EEPlugin != null || state > ACTIVE)
				checkedJ2EEPlugin = true;

			return j2EEPlugin;
		}
	}

	/**
	 * Each plugin accessor checks the state and then returns null while the registry has not been
	 * created.
	 */
	public Plugin getPlugin(String id) {
		checkState();

		if (pluginRegistry == null)
			return null;
		else
			return pluginRegistry.getPlugin(id);
	}

	public Plugin[] getPlugins(String id) {
		checkState();

		if (pluginRegistry == null)
			return null;
		else
			return pluginRegistry.getPlugins(id);
	}

	public Plugin[] getPlugins() {
		checkState();

		if (pluginRegistry == null)
			return null;
		else
			return pluginRegistry.getPlugins();
	}

	/**
	 * Stores ptr for the calling thread only. clearProxyServantInvoke sets it back to null for
	 * that thread.
	 */
	public void setProxyServantInvoke(ServantObject ptr) {
		proxyInvoke.set(ptr);
	}

	public ServantObject getProxyServantInvoke() {
		return (ServantObject) proxyInvoke.get();
	}

	public void clearProxyServantInvoke() {
		proxyInvoke.set(null);
	}

	public int getState() {
		return orbState;
	}

	protected void setState(int orbState) {
		this.orbState = orbState;
	}

	protected void checkState() {
		checkState(false);
	}

	/**
	 * NOTREADY and DESTROYED always throw. INACTIVE throws only when isChecked is false, which
	 * lets the plugin getters work after shutdown. ACTIVE, INITIALIZED and SHUTDOWN pass, and the
	 * state is returned for the caller to test.
	 */
	protected int checkState(boolean isChecked) {
		int state = getState();
		switch (state) {
		case NOTREADY:
			throw new BAD_INV_ORDER("ORB has not been initialized",
					1229123845, CompletionStatus.COMPLETED_NO);
		case INACTIVE:
			if (!isChecked)
				throw new BAD_INV_ORDER("ORB has been shut down",
						1330446340, CompletionStatus.COMPLETED_NO);
			break;
		case DESTROYED:
			throw new OBJECT_NOT_EXIST("ORB has been destroyed",
					1229126692, CompletionStatus.COMPLETED_NO);
		default:
			break;
		}
		return state;
	}

	public SubcontractRegistry getSubcontractRegistry() {
		return subcontractRegistry;
	}

	/**
	 * Subclasses provide the GIOP client and the CDR stream factories. newOutputStream() backs
	 * create_output_stream and getPartnerServiceCtx.
	 */
	protected abstract ClientGIOP getClientGIOP();

	protected abstract CDRInputStream newInputStream(byte[] data, int offset);

	protected abstract CDRInputStream newInputStream(byte[] data, int offset,
			boolean bigEndian, int strategy, int sourceVer);

	protected abstract CDRInputStream newInputStream(byte[] data, int offset,
			boolean bigEndian);

	protected abstract CDRInputStream newInputStream(byte[] data, int offset,
			int source_length, int target_length);

	protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();

	protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int size, int fragSize);

	protected abstract IIOPOutputStream newOutputStream(Connection connection);
}
