/*
 * Supplies the common ORB behaviour that concrete IIOP ORBs extend: configuration, start-up of
 * plugins and interceptors, initial references, object reference conversion, type code factories,
 * deferred dynamic requests, and value and policy factories. A set_parameters overload records its
 * inputs and calls orbParameters. That method sets the state to ACTIVE, builds the registries and
 * property manager, parses properties into fields, and then initializes plugins, interceptors, the
 * root POA and the DynAny factory in a fixed order. Most public operations call checkState first,
 * so they fail before start-up and in the INACTIVE or DESTROYED states. Subclasses supply stream
 * creation and the client GIOP layer.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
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
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.PartnerVersionUtil;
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
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory {
  static {
    ORB.sendConnectionContextsMap = null;
    ORB.sendConnectionContextsMap = new HashMap();
    ORB.sendConnectionContextsMap.put("true", "always");
    ORB.sendConnectionContextsMap.put("false", "once");
    ORB.ORBRasInitialized = new Boolean(false);
    ORB.thisClass = ((ORB.orbClass == null) ? (ORB.orbClass = classForName("com.ibm.rmi.corba.ORB"))
        : ORB.orbClass);
    ORB.proxyInvoke = new ThreadLocal();
  }

  /**
   * Holds requests handed to send_multiple_requests_deferred that get_next_response has not yet
   * returned. A request leaves the list only when get_next_response hands it back;
   * poll_next_response scans the list without removing anything.
   */
  private Vector _dynamicRequests;
  /**
   * Flag that wakes get_next_response. notifyResponse sets it and notifies, and get_next_response
   * resets it before each scan so that a signal raised during the scan is not lost.
   */
  SynchVariable _svResponseReceived;
  protected String ORBInitialHost = "";
  protected int ORBInitialPort;
  protected String ORBServerHost = "";
  protected int ORBServerPort = 0;
  protected String appletHost = "";
  protected URL appletCodeBase = null;
  protected int charEncoding = 65537;
  protected int wcharEncoding = 65792;
  /**
   * Stays 0 unless parseProperties sees ORBWCharDefault equal to UCS2 in any letter case, which
   * sets it to the same code that wcharEncoding starts with.
   */
  protected int wcharDefault = 0;
  protected int serverId = -1;
  protected String[] arguments = null;
  protected Properties initProps = null;
  protected Applet initApplet = null;
  /**
   * Once parsed from BufferSize, the value is never below 24; an unparseable value keeps 2048.
   */
  protected int bufferSize = 2048;
  /**
   * After parseProperties this is either 0 or a multiple of 8 that is at least 64. orbParameters
   * builds the fragment buffer pool only when the value is positive and differs from the CDR
   * default buffer size.
   */
  protected int fragmentSize = 1024;
  protected int outputBufferListSize = 100;
  protected boolean useLocateRequest = false;
  protected int queueDepth = 0;
  private boolean alwaysUseOMG4796 = false;
  /**
   * Property names, taken from the comma-separated HidePropertyValues property, whose values
   * readProperties masks in its trace output. It is null until parseProperties replaces it with a
   * fresh Vector.
   */
  protected Vector hiddenProperties = null;
  protected PluginRegistry pluginRegistry;
  protected SubcontractRegistry subcontractRegistry;
  protected InterceptorManager interceptorManager;
  protected ObjectResolver objectResolver = null;
  static final int defaultInitialServicesPort = 2809;
  protected boolean debug = false;
  protected boolean isRunningInApplet = false;
  protected Object shutdownObj = new Object();
  protected InitialReferenceClient initialReferenceClient;
  /**
   * Shared by every ORB instance and guarded by the ORB class lock in setTypeCode. It stays null
   * until some instance stores its second type code.
   */
  private static Hashtable typeCodeMap = null;
  /**
   * Holds one instance's first type code, as id and code, until the shared map exists; setTypeCode
   * moves the pair into the map on the next store.
   */
  private String savedId = null;
  private TypeCodeImpl savedCode = null;
  /**
   * Value factories registered by repository id; lookup_value_factory consults this cache before
   * falling back to Utility.getFactory.
   */
  protected Hashtable valueFactoryCache = new Hashtable();
  /**
   * Thread pool settings that parseProperties may override. They start with an unbounded maximum,
   * a minimum of 1, an inactivity timeout of -1 and a pool that does not grow unless IsGrowable
   * allows it.
   */
  private int tpMaxSize = Integer.MAX_VALUE;
  private int tpMinSize = 1;
  private long tpTimeOut = -1L;
  private boolean tpIsGrowable = false;
  /**
   * Request tuning. The retry count is clamped to 1..10 and the retry delay to 0..60000. The
   * timeouts are held in milliseconds after parseProperties multiplies the second-based properties
   * by 1000, and fragmentTimeout starts at 300000, which is 300 s.
   */
  private int requestRetriesCount = 1;
  private int requestRetriesDelay = 0;
  private int requestTimeout = 0;
  private int locateRequestTimeout = 0;
  protected int fragmentTimeout = 300000;
  private boolean clientCallback = false;
  private boolean noLocalInterceptors = false;
  private boolean cbSupported = true;
  private boolean codebaseURLEnabled = false;
  private boolean alwaysSendConnectionContexts = false;
  private static HashMap sendConnectionContextsMap;
  /**
   * Connection limits from MaxOpenConnections and MinOpenConnections. parseProperties first resets
   * them to 240 and 100 and then keeps lowWaterMark no higher than highWaterMark.
   */
  private int highWaterMark = 240;
  private int lowWaterMark = 100;
  private PMIPlugin pmiServer;
  private LSDPlugin lsdPlugin;
  private WLMPlugin fWLMPlugin;
  private BufferPool bufferPool;
  private short addressingDisposition = 0;
  /**
   * Cached code base servants: one for partners that getCodeBaseServant sends down the branch
   * where useWChar is false, one for all others. Each is built on first request and then reused
   * for every partner on that branch.
   */
  protected ObjectImpl servantOld = null;
  protected ObjectImpl servantNew = null;
  private static final String thisClassName = "com.ibm.rmi.corba.ORB";
  private static Boolean ORBRasInitialized;
  protected Properties propList;
  protected List interceptorList;
  protected List pluginList;
  /**
   * Maps each property name to the PropertyManager that registered it in readProperties.
   * getProperty and setProperty route through this map, and a name can belong to only one manager.
   */
  protected Map propManagers;
  protected BuiltinPropertyManager orbPropMgr;
  private ThreadPool fThreadPool = null;
  /**
   * Lock objects for the thread pool, reader pool and transport. Each is a separate Boolean built
   * with new, so none shares a monitor with Boolean.TRUE or with another key.
   */
  private Boolean fThreadPoolKey = new Boolean(true);
  private ReaderPool fReaderPool = null;
  private Boolean fReaderPoolKey = new Boolean(true);
  private Boolean fTransportKey = new Boolean(true);
  private static Class thisClass;
  private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
  private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";
  /**
   * These limits equal the values that parseProperties clamps the retry count, retry delay,
   * fragment timeout and socket queue depth to. They also equal the defaults it restores for the
   * fragment timeout and the connection marks.
   */
  private static final int MAX_RETRY_COUNT = 10;
  private static final int MAX_RETRY_DELAY = 60000;
  private static final int MAX_REQUEST_TIMEOUT = 2147483647;
  private static final int MAX_LOCATE_REQUEST_TIMEOUT = 2147483647;
  private static final int MAX_FRAGMENT_TIMEOUT = 600000;
  private static final int DEFAULT_FRAGMENT_TIMEOUT = 300000;
  private static final int DEFAULT_HIGH_WATER_MARK = 240;
  private static final int DEFAULT_LOW_WATER_MARK = 100;
  private static final int MIN_HIGH_WATER_MARK = 0;
  private static final int MIN_SOCKET_QUEUE_DEPTH = 50;
  private short extendedVersionId = 0;
  /**
   * Service contexts and code set info that their getters build lazily and then reuse.
   * setPartnerExtended clears partnerVersionCtx so that the next call encodes the new extended id.
   */
  private ServiceContext partnerVersionCtx = null;
  private ServiceContext streamFormatCtx = null;
  private CodeSetComponentInfo nativeCodeset = null;
  /**
   * Same bound as the iteration limit that createObjectURL checks.
   */
  private static final int maxObjectURLIterations = 2;
  /**
   * PolicyFactory objects keyed by Integer policy type. The map is synchronized, and
   * register_policy_factory also locks it so that the duplicate check and the put happen as one
   * step.
   */
  private Map policyFactories = Collections.synchronizedMap(new HashMap());
  private INSRegistry insRegistry = null;
  private static ThreadLocal proxyInvoke;
  public static final int NOTREADY = 0;
  public static final int ACTIVE = 1;
  public static final int SHUTDOWN = 2;
  public static final int INACTIVE = 3;
  public static final int DESTROYED = 4;
  /**
   * Holds one of NOTREADY, ACTIVE, SHUTDOWN, INACTIVE or DESTROYED. It starts as NOTREADY and
   * orbParameters sets ACTIVE; checkState throws for NOTREADY, INACTIVE and DESTROYED.
   */
  private int orbState = 0;
  static Class serverDelegateClass;
  static Class orbClass;

  /**
   * Creates only the request list, response flag, initial reference client and subcontract
   * registry. The plugin registry, interceptor manager and property lists are created later in
   * orbParameters, so their getters return null until then.
   */
  protected ORB() {
    this._dynamicRequests = new Vector();
    this._svResponseReceived = new SynchVariable();
    this.initialReferenceClient = new InitialReferenceClient(this);
    this.subcontractRegistry = new com.ibm.rmi.SubcontractRegistry(
        (com.ibm.CORBA.iiop.ORB) this);
  }

  /**
   * Clears and drops the type code map shared by all instances. It returns true whether or not the
   * clear throws, so callers cannot tell the two cases apart.
   */
  private static boolean ibmJVMTidyUp() {
    try {
      if (null != ORB.typeCodeMap) {
        ORB.typeCodeMap.clear();
        ORB.typeCodeMap = null;
      }
      return true;
    } catch (Exception ex) {
      return true;
    }
  }

  public PluginRegistry pluginRegistry() {
    return this.pluginRegistry;
  }

  /**
   * Calls checkState first. During start-up this works only because orbParameters sets the state
   * to ACTIVE before it initializes interceptors.
   */
  public InterceptorManager getInterceptorManager() {
    this.checkState();
    return this.interceptorManager;
  }

  @Override
  protected void initializePrereqPlugins(final List pluginList) {
    this.pluginRegistry.loadPrereqPluginsGroupOne(pluginList);
    this.pluginRegistry.loadPrereqPluginsGroupTwo(pluginList);
    this.getSubcontractRegistry().registerDefaultSubcontracts();
    if (this.getSubcontractRegistry().getServerSubcontract(0).getClass() == ((ORB.serverDelegateClass == null) ? (ORB.serverDelegateClass = classForName("com.ibm.CORBA.iiop.ServerDelegate"))
        : ORB.serverDelegateClass)) {
      ((com.ibm.CORBA.iiop.ORB) this).createBootstrapServer(null);
    }
    this.setThreadPool((ThreadPool) this.pluginRegistry
        .getElement("com.ibm.CORBA.iiop.ThreadPool"));
    this.setReaderPool((ReaderPool) this.pluginRegistry
        .getElement("com.ibm.CORBA.transport.ReaderPool"));
    this.pluginRegistry.loadPrereqPluginsGroupThree(pluginList);
    this.setTransport((Transport) this.pluginRegistry
        .getElement("com.ibm.CORBA.transport.Transport"));
  }

  /**
   * Loads the plugins that are not prerequisites; orbParameters calls this last, after the POA and
   * the DynAny factory exist.
   */
  protected void initializePlugins(final List pluginList) {
    this.pluginRegistry.loadPlugins(pluginList);
  }

  @Override
  protected void initializeInterceptors(final List interceptorList) {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this,
          "initializeInterceptors:424");
    }
    // CodecFactory and PICurrent are registered before the initializers run, so both are already
    // resolvable as initial references when runPreInit starts. A duplicate name is turned into
    // INTERNAL.
    final CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
    final CurrentImpl piCurrent = new CurrentImpl(this);
    try {
      this.register_initial_reference("CodecFactory", codecFactory);
      this.register_initial_reference("PICurrent", piCurrent);
    } catch (InvalidName iNE) {
      ORBRas.orbTrcLogger.exception(4104L, this,
          "initializeInterceptors:436", iNE);
      throw new INTERNAL(
          "initializeInterceptors:" + iNE.getMessage(), 1229125016,
          CompletionStatus.COMPLETED_NO);
    }
    final InterceptorManager interceptorManager = this.getInterceptorManager();
    // The list that the pre-init pass returns is what the post-init pass receives, and
    // initComplete is handed the same PICurrent that was registered above.
    interceptorManager
        .runPostInit(interceptorManager.runPreInit(interceptorList));
    interceptorManager.initComplete(piCurrent);
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this,
          "initializeInterceptors:456");
    }
  }

  @Override
  protected void initializeDynAnyFactory() {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this,
          "initializeDynAnyFactory:467");
    }
    try {
      // Any failure while registering the DynAny factory, including an InvalidName for a duplicate
      // id, is logged and rethrown as INTERNAL with COMPLETED_NO, which stops start-up.
      this.register_initial_reference("DynAnyFactory", new DynAnyFactoryImpl(
          this));
    } catch (Exception anE) {
      ORBRas.orbTrcLogger.exception(4104L, this,
          "initializeDynAnyFactory:476", anE);
      throw new INTERNAL("initializeDynAnyFactory:" + anE.getMessage(),
          1229125016, CompletionStatus.COMPLETED_NO);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this,
          "initializeDynAnyFactory:485");
    }
  }

  protected void initializePOA() {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "initializePOA:495");
    }
    try {
      // POACurrent is registered before the root POA is created, so it is already an initial
      // reference while createRootPOA runs. Any failure becomes INTERNAL.
      this.register_initial_reference("POACurrent", new POACurrent());
      this.register_initial_reference("RootPOA",
          POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB) this));
    } catch (Exception anE) {
      ORBRas.orbTrcLogger.exception(4104L, this, "initializePOA:506",
          anE);
      throw new INTERNAL("initializePOA:" + anE.getMessage(), 1229125016,
          CompletionStatus.COMPLETED_NO);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "initializePOA:515");
    }
  }

  /**
   * Sets up the static message and trace loggers once per class, and later calls return at once.
   * An absent or empty class name, or any failure to load and instantiate the class, falls back to
   * DefaultORBRasManager. A load failure is also printed to standard error.
   */
  private static void initializeORBRas(final String orbRasClassName,
      final boolean isRunningInApplet2) {
    synchronized (ORB.ORBRasInitialized) {
      if (ORB.ORBRasInitialized) {
        return;
      }
      // Starts true when no class name is given, so the default manager is used without trying to
      // load anything.
      boolean exceptionOccurred = orbRasClassName == null
          || orbRasClassName.equals("");
      ORBRasManager rasManager = null;
      if (!exceptionOccurred) {
        try {
          rasManager = (ORBRasManager) Util.loadClass(orbRasClassName, null,
              null).newInstance();
        } catch (Exception e) {
          exceptionOccurred = true;
          System.err.println("Could not start RAS Manager " + orbRasClassName);
          e.printStackTrace();
        }
      }
      if (exceptionOccurred) {
        rasManager = new DefaultORBRasManager();
      }
      ORBRas.orbMsgLogger = rasManager.createOrbMsgLogger("IBM", "JDK", "ORB",
          "ORBRas");
      ORBRas.orbTrcLogger = rasManager.createOrbTrcLogger("IBM", "JDK", "ORB",
          "ORBRas");
      ORBRas.isRunningInApplet = isRunningInApplet2;
      ORB.ORBRasInitialized = true;
    }
  }

  /**
   * Records the flag and applies it to the loggers chosen by the Debug property value.
   */
  private void setDebug(final boolean value) {
    this.debug = value;
    this.setDebug(this.propList.getProperty("com.ibm.CORBA.Debug"), value);
  }

  /**
   * "trace" switches only the trace logger and "message" only the message logger. Null or any
   * other value switches both.
   */
  private void setDebug(final String debugValue, final boolean value) {
    if (debugValue == null) {
      ORBRas.orbTrcLogger.setLogging(value);
      ORBRas.orbMsgLogger.setLogging(value);
    } else if (debugValue.equals("trace")) {
      ORBRas.orbTrcLogger.setLogging(value);
    } else if (debugValue.equals("message")) {
      ORBRas.orbMsgLogger.setLogging(value);
    } else {
      ORBRas.orbTrcLogger.setLogging(value);
      ORBRas.orbMsgLogger.setLogging(value);
    }
  }

  /**
   * Uses the same selection as setDebug: "trace" or "message" sends only that logger's output to
   * the Debug.Output file, and anything else redirects both.
   */
  private void setDebugFile() {
    final String fileName = this.propList
        .getProperty("com.ibm.CORBA.Debug.Output");
    final String debugValue = this.propList.getProperty("com.ibm.CORBA.Debug");
    if (debugValue == null) {
      ORBRas.orbTrcLogger.setLoggingOutput(fileName);
      ORBRas.orbMsgLogger.setLoggingOutput(fileName);
    } else if (debugValue.equals("trace")) {
      ORBRas.orbTrcLogger.setLoggingOutput(fileName);
    } else if (debugValue.equals("message")) {
      ORBRas.orbMsgLogger.setLoggingOutput(fileName);
    } else {
      ORBRas.orbTrcLogger.setLoggingOutput(fileName);
      ORBRas.orbMsgLogger.setLoggingOutput(fileName);
    }
  }

  private void dprint(final String msg) {
    Utility.dprint(this, msg);
  }

  protected int getServerId() {
    return this.serverId;
  }

  /**
   * Delegates to the PropertyManager that registered the key in readProperties; a null or
   * unregistered key gives null. setProperty below does the same and returns false for such keys.
   */
  protected String getProperty(final String key) {
    if (key != null && this.propManagers.containsKey(key)) {
      return ((PropertyManager) this.propManagers.get(key)).getProperty(key);
    }
    return null;
  }

  public boolean setProperty(final String key, final String value) {
    if (key != null && this.propManagers.containsKey(key)) {
      return ((PropertyManager) this.propManagers.get(key)).setProperty(key, value);
    }
    return false;
  }

  protected String getBootstrapHost() {
    return this.ORBInitialHost;
  }

  protected String getLocalHost() {
    return this.ORBServerHost;
  }

  /**
   * Returns this machine's IP address in text form. Any lookup failure is logged and rethrown as
   * INTERNAL, which also ends the default-filling in the checkPropertyDefaults methods.
   */
  private String getLocalHost2() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (Exception anE) {
      ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.corba.ORB",
          "getLocalHost2:721", anE);
      throw new INTERNAL("getLocalHost2:" + anE.getMessage(), 1229124995,
          CompletionStatus.COMPLETED_NO);
    }
  }

  /**
   * Integer.parseInt throws NumberFormatException for a missing property as well as a malformed
   * one, so both fall back to 2809. That value is also written back into propList so later reads
   * see it. For example, an absent property returns 2809 and leaves com.ibm.CORBA.BootstrapPort
   * set to "2809".
   */
  protected int getBootstrapPort() {
    int tmpPort;
    try {
      tmpPort = Integer
          .parseInt(this.propList.getProperty("com.ibm.CORBA.BootstrapPort"));
    } catch (NumberFormatException anE) {
      if (this.debug) {
        this.dprint("caught exception while reading bootstrap server port number "
            + anE);
      }
      tmpPort = 2809;
      this.propList.put("com.ibm.CORBA.BootstrapPort",
          String.valueOf(tmpPort));
    }
    return tmpPort;
  }

  /**
   * A malformed InitialReferencesURL value is logged and yields null, as does a missing one.
   */
  protected URL getInitialReferencesURL() {
    URL url = null;
    final String tmpURL = this.propList
        .getProperty("com.ibm.CORBA.InitialReferencesURL");
    if (tmpURL != null) {
      try {
        url = new URL(tmpURL);
      } catch (MalformedURLException anE) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "getInitialReferencesURL:767", anE);
      }
    }
    return url;
  }

  /**
   * A missing or unparseable ListenerPort yields 0. Unlike getBootstrapPort, nothing is written
   * back.
   */
  public synchronized int getListenerPort() {
    int tmpPort = 0;
    final String tmp = this.propList
        .getProperty("com.ibm.CORBA.ListenerPort");
    if (tmp != null) {
      try {
        tmpPort = Integer.parseInt(tmp);
      } catch (NumberFormatException anE) {
        if (this.debug) {
          this.dprint("caught exception while reading listener port number "
              + anE);
        }
        tmpPort = 0;
      }
    }
    return tmpPort;
  }

  /**
   * The null test runs outside the lock, so this throws NullPointerException until prerequisite
   * plugins have installed a pool. The lock only orders the read against setThreadPool.
   */
  protected ThreadPool getThreadPool() {
    if (this.fThreadPool == null) {
      final NullPointerException npe = new NullPointerException(
          com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetThreadPool"));
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this,
            "getThreadPool:816", npe.toString());
      }
      throw npe;
    }
    synchronized (this.fThreadPoolKey) {
      return this.fThreadPool;
    }
  }

  /**
   * Null is rejected with NullPointerException. Replacing a different existing pool first calls
   * cleanup on the old one; setting the same pool again does not.
   */
  protected void setThreadPool(final ThreadPool threadPool) {
    if (threadPool == null) {
      final NullPointerException npe = new NullPointerException(
          com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetThreadPool"));
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this,
            "setThreadPool:839", npe.toString());
      }
      throw npe;
    }
    synchronized (this.fThreadPoolKey) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this,
            "setThreadPool:846", "Setting ThreadPool plugin={0}",
            threadPool);
      }
      if (threadPool != this.fThreadPool && this.fThreadPool != null) {
        this.fThreadPool.cleanup();
      }
      this.fThreadPool = threadPool;
    }
  }

  @Override
  public ReaderPool getReaderPool() {
    if (this.fReaderPool == null) {
      final NullPointerException npe = new NullPointerException(
          com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetReaderPool"));
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this,
            "getReaderPool:881", npe.toString());
      }
      throw npe;
    }
    synchronized (this.fReaderPoolKey) {
      return this.fReaderPool;
    }
  }

  /**
   * Follows the same null rule as setThreadPool, but an earlier reader pool is replaced without
   * any cleanup.
   */
  protected void setReaderPool(final ReaderPool readerPool) {
    if (readerPool == null) {
      final NullPointerException npe = new NullPointerException(
          com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetReaderPool"));
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this,
            "setReaderPool:903", npe.toString());
      }
      throw npe;
    }
    synchronized (this.fReaderPoolKey) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this,
            "setReaderPool:910", "Setting ReaderPool plugin={0}",
            readerPool);
      }
      this.fReaderPool = readerPool;
    }
  }

  /**
   * Rejects null, then hands the transport to the transport manager under the transport lock; this
   * class keeps no reference to it.
   */
  protected void setTransport(final Transport transport) {
    if (transport == null) {
      final NullPointerException npe = new NullPointerException(
          com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetTransport"));
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this,
            "setTransport:946", npe.toString());
      }
      throw npe;
    }
    synchronized (this.fTransportKey) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this,
            "setTransport:954", "Setting Transport plugin", transport);
      }
      this.getTransportManager().setTransport(transport);
    }
  }

  /**
   * Looks the WLM plugin up on first use and caches it. If the registry is not built yet or holds
   * no such plugin, null is returned and the lookup runs again on the next call. getPMIServer and
   * getLSDPlugin follow the same pattern.
   */
  public WLMPlugin getWLMPlugin() {
    if (this.fWLMPlugin == null && this.pluginRegistry != null) {
      this.fWLMPlugin = (WLMPlugin) this.pluginRegistry
          .getPlugin("com.ibm.CORBA.iiop.WLMPlugin");
    }
    return this.fWLMPlugin;
  }

  protected ObjectResolver getObjectResolver() {
    return this.objectResolver;
  }

  /**
   * Requires an object resolver, which in this class only the String[] form of set_parameters
   * reads from the ObjectResolver property; without one this throws OBJ_ADAPTER. The reference is
   * created through server subcontract 1 with no user key and the given profile. Any failure there
   * becomes OBJ_ADAPTER with COMPLETED_NO.
   */
  public void register(final org.omg.CORBA.Object reference,
      final Profile profile) {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this,
          "register:1022", reference.getClass().getName());
    }
    if (this.objectResolver == null) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this,
            "register:1028",
            com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
      }
      throw new OBJ_ADAPTER(
          "error registering - objectResolver is null", 1229126548,
          CompletionStatus.COMPLETED_NO);
    }
    try {
      this.getSubcontractRegistry().getServerSubcontract(1)
          .createObjref(null, reference, profile);
    } catch (Exception anE) {
      ORBRas.orbTrcLogger.exception(4104L, this,
          "register:1044", anE);
      throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1): " + anE.getMessage(),
          1229126539, CompletionStatus.COMPLETED_NO);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "register:1054");
    }
  }

  /**
   * Wraps the raw key bytes in a UserKeyImpl and goes through the UserKey form below.
   */
  public void register(final org.omg.CORBA.Object reference,
      final byte[] objectKey, final Profile profile) {
    this.register(reference, new UserKeyImpl(objectKey), profile);
  }

  /**
   * Makes the same checks as the profile-only form, but passes the caller's key to the
   * createObjref of subcontract 1.
   */
  public void register(final org.omg.CORBA.Object reference, final UserKey key,
      final Profile profile) {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this,
          "register:1083", reference.getClass().getName());
    }
    if (this.objectResolver == null) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this,
            "register:1089",
            com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
      }
      throw new OBJ_ADAPTER(
          "error registering - objectResolver is null", 1229126549,
          CompletionStatus.COMPLETED_NO);
    }
    try {
      this.getSubcontractRegistry().getServerSubcontract(1)
          .createObjref(key, reference, profile);
    } catch (Exception anE) {
      ORBRas.orbTrcLogger.exception(4104L, this,
          "register:1106", anE);
      throw new OBJ_ADAPTER(
          "ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:"
              + anE.getMessage(), 1229126540, CompletionStatus.COMPLETED_NO);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "register:1116");
    }
  }

  /**
   * Any failure from disconnect, including an OBJ_ADAPTER that disconnect already threw, is
   * wrapped in a new OBJ_ADAPTER with COMPLETED_MAYBE.
   */
  public void unregister(final org.omg.CORBA.Object reference) {
    try {
      this.disconnect(reference);
    } catch (Exception anE) {
      ORBRas.orbTrcLogger.exception(4104L, this,
          "unregister:1134", anE);
      throw new OBJ_ADAPTER(
          "ORB_CONNECT_ERROR (3) - unregister() - disconnect call:"
              + anE.getMessage(), 1229126541, CompletionStatus.COMPLETED_MAYBE);
    }
  }

  /**
   * Applet start-up: marks the ORB as running in an applet, takes the host and code base from the
   * applet's code base, and passes no arguments to orbParameters. Unlike the String[] form, it
   * reads no ObjectResolver and starts no transports.
   */
  protected void set_parameters(final Applet applet,
      final Properties props) {
    this.isRunningInApplet = true;
    this.initApplet = applet;
    this.initProps = props;
    if (applet != null) {
      this.appletHost = applet.getCodeBase().getHost();
      this.appletCodeBase = applet.getCodeBase();
    }
    this.orbParameters(null, applet, props);
  }

  /**
   * Application start-up: clears the applet flag, keeps the arguments for readProperties, and
   * picks up the ObjectResolver object from the properties. After orbParameters it starts
   * transports only when a ListenerPort property is set.
   */
  protected void set_parameters(final String[] args, final Properties props) {
    this.isRunningInApplet = false;
    this.arguments = args;
    this.initProps = props;
    if (props != null) {
      this.objectResolver = (ObjectResolver) props
          .get("com.ibm.CORBA.ObjectResolver");
    }
    this.orbParameters(args, null, props);
    if (this.propList.getProperty("com.ibm.CORBA.ListenerPort") != null) {
      this.getTransportManager().initTransports();
    }
  }

  /**
   * The state becomes ACTIVE first because initializeInterceptors calls getInterceptorManager,
   * which runs checkState and would otherwise throw. Plugin and interceptor names are extracted
   * before properties are parsed, and properties are parsed before any plugin loads so the tuning
   * fields are ready. Default initial references from the arguments, then from the properties, are
   * set before interceptors run.
   */
  protected void orbParameters(final String[] args, final Applet applet,
      final Properties props) {
    this.setState(1);
    this.pluginRegistry = new PluginRegistry(this);
    this.interceptorManager = new InterceptorManager(this);
    this.interceptorList = new ArrayList();
    this.pluginList = new ArrayList();
    this.propManagers = new HashMap();
    this.orbPropMgr = new BuiltinPropertyManager(
        (com.ibm.CORBA.iiop.ORB) this);
    this.propList = this.orbPropMgr.getProperties();
    // Collects interceptor and plugin class names from the JRE and user orb property files, the
    // system properties and the caller's properties. A name found in an earlier source keeps its
    // first position.
    this.extractPlugins(this.interceptorList, this.pluginList,
        this.getSystemPropertyList(), props);
    this.parseProperties(this.propList);
    // For example, FragmentSize 4000 stays 4000 after rounding. If that differs from
    // CDROutputStream's default buffer size, a pool named fragBufferPool is created with
    // MaxBufferPoolSize entries; otherwise getBufferPool stays null. A FragmentSize of 0 also
    // leaves it null.
    if (this.fragmentSize > 0
        && this.fragmentSize != CDROutputStream.getDefaultBufferSize()) {
      this.bufferPool = new BufferPool("fragBufferPool", this.fragmentSize,
          this.outputBufferListSize);
    }
    this.initializePrereqPlugins(this.pluginList);
    this.initialReferenceClient.setDefaultRefs(args);
    this.initialReferenceClient.setDefaultRefsFromProperties(props);
    this.initializeInterceptors(this.interceptorList);
    this.initializePOA();
    this.initializeDynAnyFactory();
    this.initializePlugins(this.pluginList);
  }

  /**
   * Returns a new array holding the built-in manager's names, so a caller changing its elements
   * does not change the manager's array.
   */
  protected String[] getPropertyNames() {
    final String[] builtinNames = this.orbPropMgr.getPropertyNames();
    final String[] propertyNames = new String[builtinNames.length];
    System.arraycopy(builtinNames, 0, propertyNames, 0, propertyNames.length);
    return propertyNames;
  }

  /**
   * Always false here, so in findPropertiesFromArgs every -ORB argument takes the following
   * argument as its value; subclasses may override it.
   */
  protected boolean singleParam(final String param) {
    return false;
  }

  /**
   * Turns "-ORBxxx value" pairs into two candidate keys, "org.omg.CORBA.ORBxxx" and
   * "com.ibm.CORBA.xxx". For example, "-ORBInitialPort 2809" gives
   * org.omg.CORBA.ORBInitialPort=2809 and com.ibm.CORBA.InitialPort=2809. The deprecated-property
   * check then copies the first into com.ibm.CORBA.BootstrapPort if that key is unset. Only keys
   * listed in propertyNames reach defaults. A trailing -ORB argument with no value, or one
   * followed by null, is skipped.
   */
  protected void findPropertiesFromArgs(final Properties defaults, final String[] args,
      final String[] propertyNames) {
    if (args == null) {
      return;
    }
    final Properties tempProps = new Properties();
    for (int i = 0; i < args.length; ++i) {
      if (args[i] != null && args[i].startsWith("-ORB")) {
        if (this.singleParam(args[i])) {
          tempProps.put("org.omg.CORBA." + args[i].substring(1), args[i]);
          tempProps.put("com.ibm.CORBA." + args[i].substring(4), args[i]);
        } else if (i + 1 < args.length && args[i + 1] != null) {
          tempProps.put("org.omg.CORBA." + args[i].substring(1), args[i + 1]);
          tempProps.put("com.ibm.CORBA." + args[i].substring(4), args[i + 1]);
          // Skips the value so that it is not examined as an option itself.
          ++i;
        }
      }
    }
    this.findPropertiesFromProperties(defaults, tempProps, propertyNames);
  }

  /**
   * Reads each listed name as an applet parameter and merges the results. It then rewrites any
   * listed URL property as an absolute URL resolved against the applet's document base. A value
   * that cannot be resolved keeps the value already stored.
   */
  protected void findPropertiesFromApplet(final Properties props,
      final Applet applet, final String[] appletPropertyNames,
      final String[] urlPropertyNames) {
    if (applet == null) {
      return;
    }
    final Properties tempProps = new Properties();
    for (int i = 0; i < appletPropertyNames.length; ++i) {
      final String tmpValue = applet.getParameter(appletPropertyNames[i]);
      if (tmpValue != null) {
        tempProps.put(appletPropertyNames[i], tmpValue);
      }
    }
    this.findPropertiesFromProperties(props, tempProps, appletPropertyNames);
    for (int i = 0; i < urlPropertyNames.length; ++i) {
      final String value = props.getProperty(urlPropertyNames[i]);
      if (value != null) {
        try {
          final URL url = new URL(applet.getDocumentBase(), value);
          props.put(urlPropertyNames[i], url.toExternalForm());
        } catch (MalformedURLException ex) {
        }
      }
    }
  }

  /**
   * Both helpers read system properties inside doPrivileged, so the permission check uses this
   * code's permissions and not those of its callers.
   */
  private static String getSystemProperty(final String propertyName) {
    return (String) AccessController.doPrivileged((PrivilegedAction) new PrivilegedAction() {
      @Override
      public Object run() {
        return System.getProperty(propertyName);
      }
    });
  }

  private static Properties getSystemPropertyList() {
    return (Properties) AccessController
        .doPrivileged((PrivilegedAction) new PrivilegedAction() {
          @Override
          public Object run() {
            return System.getProperties();
          }
        });
  }

  /**
   * Registers each name with propMgr, then merges values for those names from lowest to highest
   * priority, with later sources overwriting earlier ones. The order is the JRE orb properties
   * file, then the user's file. Applications then add system properties, the init Properties and
   * -ORB arguments; applets add the init Properties and applet parameters. A null or empty name
   * list returns an empty set without registering anything.
   */
  protected Properties readProperties(final PropertyManager propMgr,
      final String[] propertyNames, final String[] urlPropertyNames) {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this,
          "readProperties:1437", propMgr.getClass().getName());
    }
    final Properties props = new Properties();
    if (propertyNames == null || propertyNames.length == 0) {
      return props;
    }
    if (propMgr == null) {
      throw new BAD_PARAM("PropertyManager is null", 1229124129,
          CompletionStatus.COMPLETED_NO);
    }
    // A name already owned by a manager throws BAD_PARAM, and names earlier in the array stay
    // registered with propMgr.
    for (int size = propertyNames.length, j = 0; j < size; ++j) {
      if (!this.propManagers.containsKey(propertyNames[j])) {
        this.propManagers.put(propertyNames[j], propMgr);
      } else {
        throw new BAD_PARAM("Invalid property name: " + propertyNames[j]
            + " already managed by " + this.propManagers.get(propertyNames[j]),
            1229124130, CompletionStatus.COMPLETED_NO);
      }
    }
    final String java_orb_properties = System.getProperty("java.home")
        + File.separator + "lib" + File.separator + Constants.orb_properties;
    final String user_orb_properties = System.getProperty("user.home")
        + File.separator + Constants.orb_properties;
    // Applets skip system properties and command-line arguments and take applet parameters last
    // instead.
    if (!this.isRunningInApplet) {
      this.findPropertiesFromProperties(props,
          this.getPropertiesFromFile(java_orb_properties), propertyNames);
      this.findPropertiesFromProperties(props,
          this.getPropertiesFromFile(user_orb_properties), propertyNames);
      this.findORBPropertiesFromSystem(props, propertyNames);
      this.findPropertiesFromProperties(props, this.initProps, propertyNames);
      this.findPropertiesFromArgs(props, this.arguments, propertyNames);
    } else {
      this.findPropertiesFromProperties(props,
          this.getPropertiesFromFile(java_orb_properties), propertyNames);
      this.findPropertiesFromProperties(props,
          this.getPropertiesFromFile(user_orb_properties), propertyNames);
      this.findPropertiesFromProperties(props, this.initProps, propertyNames);
      this.findPropertiesFromApplet(props, this.initApplet, propertyNames,
          urlPropertyNames);
    }
    // Trace output masks the values of hidden properties
    final StringBuffer buffer = new StringBuffer();
    // Walks exactly size entries and puts ",\n" only between them, so an empty set prints "{}".
    final Iterator others = props.entrySet().iterator();
    buffer.append("{");
    final int size2 = props.size() - 1;
    int idx = 0;
    while (idx <= size2) {
      final Map.Entry other = (Map.Entry) others.next();
      final String key = (String) other.getKey();
      if (this.hiddenProperties != null && this.hiddenProperties.contains(key)) {
        buffer.append(key + "=" + "************");
      } else {
        buffer.append(key + "=" + other.getValue());
      }
      if (idx < size2) {
        buffer.append(",\n");
      }
      ++idx;
    }
    buffer.append("}");
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this,
          "readProperties:1510", buffer.toString());
    }
    return props;
  }

  /**
   * Reads a properties file under doPrivileged. A missing file gives an empty set. An IOException
   * is logged and the same Properties object is returned, so no read problem reaches the caller.
   * The stream is closed in finally even when load fails.
   */
  private Properties getPropertiesFromFile(final String fileName) {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this,
          "getPropertiesFromFile:1525", "looking for file: " + fileName);
    }
    return (Properties) AccessController.doPrivileged((PrivilegedAction) new PrivilegedAction() {
      @Override
      public Object run() {
        final Properties props = new Properties();
        try {
          final File configurationFile = new File(fileName);
          if (!configurationFile.exists()) {
            if (ORBRas.isTrcLogging) {
              ORBRas.orbTrcLogger.trace(4112L, this,
                  "getPropertiesFromFile:1537", "File: "
                      + configurationFile + " not found.");
            }
            return props;
          }
          final FileInputStream fileInputStream = new FileInputStream(configurationFile);
          try {
            props.load(fileInputStream);
          } finally {
            fileInputStream.close();
          }
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this,
                "getPropertiesFromFile:1551", "File: "
                    + configurationFile + " successfully read.");
          }
          return props;
        } catch (IOException anE) {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this,
                "getPropertiesFromFile:1557", "File: "
                    + fileName + " could not be read.");
          }
          ORBRas.orbTrcLogger.exception(4104L, this,
              "getPropertiesFromFile:1560", anE);
          return props;
        }
      }
    });
  }

  /**
   * Reads only the listed names from the system properties and merges them through
   * findPropertiesFromProperties, so deprecated system property names are translated as well.
   */
  private void findORBPropertiesFromSystem(final Properties props,
      final String[] propertyNames) {
    final Properties tempProps = new Properties();
    for (int i = 0; i < propertyNames.length; ++i) {
      final String tmpValue = System.getProperty(propertyNames[i]);
      if (tmpValue != null) {
        tempProps.put(propertyNames[i], tmpValue);
      }
    }
    this.findPropertiesFromProperties(props, tempProps, propertyNames);
  }

  /**
   * First lets the deprecated-name check add newer keys to newProps itself. It then copies every
   * listed name that newProps holds into props, overwriting any earlier value. A null newProps is
   * ignored.
   */
  protected void findPropertiesFromProperties(final Properties props,
      final Properties newProps, final String[] propertyNames) {
    if (newProps == null) {
      return;
    }
    this.checkForDeprecatedProperties(newProps);
    for (int i = 0; i < propertyNames.length; ++i) {
      final String tmpValue = newProps.getProperty(propertyNames[i]);
      if (tmpValue != null && tmpValue instanceof String) {
        props.put(propertyNames[i], tmpValue);
      }
    }
  }

  /**
   * Sources are scanned from lowest to highest precedence: the JRE orb file, the user orb file,
   * the system properties and the application properties. Because repeats are skipped, each class
   * name keeps the list position of its first appearance.
   */
  protected void extractPlugins(final List interceptorList,
      final List pluginList, final Properties systemProps,
      final Properties appliProps) {
    final String java_orb_properties = getSystemProperty("java.home")
        + File.separator + "lib" + File.separator + Constants.orb_properties;
    final String user_orb_properties = getSystemProperty("user.home")
        + File.separator + Constants.orb_properties;
    this.extractPlugins(interceptorList, pluginList,
        this.getPropertiesFromFile(java_orb_properties));
    this.extractPlugins(interceptorList, pluginList,
        this.getPropertiesFromFile(user_orb_properties));
    this.extractPlugins(interceptorList, pluginList, systemProps);
    this.extractPlugins(interceptorList, pluginList, appliProps);
  }

  /**
   * Only property names matter here; values are ignored. A key such as
   * "com.ibm.CORBA.ORBPluginClass.a.b.C" adds "a.b.C" to the plugin list, and the initializer
   * prefix adds to the interceptor list the same way. A key equal to the bare prefix, or a name
   * already listed, is skipped, with a trace message for repeats when tracing is on. propertyNames
   * also yields keys from the Properties defaults.
   */
  protected void extractPlugins(final List interceptorList,
      final List pluginList, final Properties tempProps) {
    if (tempProps == null) {
      return;
    }
    final Enumeration propertyNames = tempProps.propertyNames();
    while (propertyNames.hasMoreElements()) {
      final String tempPropertyName = (String) propertyNames.nextElement();
      if (tempPropertyName
          .startsWith("org.omg.PortableInterceptor.ORBInitializerClass.")) {
        final String interceptorName = tempPropertyName.substring(
            "org.omg.PortableInterceptor.ORBInitializerClass.".length(),
            tempPropertyName.length());
        if (interceptorName.length() <= 0) {
          continue;
        }
        if (interceptorList.contains(interceptorName)) {
          if (!ORBRas.isTrcLogging) {
            continue;
          }
          ORBRas.orbTrcLogger.trace(8208L, this,
              "extractPlugins:1651", "Interceptor: " + interceptorName
                  + " skipped, already specified ");
        } else {
          interceptorList.add(interceptorName);
        }
      } else {
        if (!tempPropertyName.startsWith("com.ibm.CORBA.ORBPluginClass.")) {
          continue;
        }
        final String pluginName = tempPropertyName.substring(
            "com.ibm.CORBA.ORBPluginClass.".length(),
            tempPropertyName.length());
        if (pluginName.length() <= 0) {
          continue;
        }
        if (pluginList.contains(pluginName)) {
          if (!ORBRas.isTrcLogging) {
            continue;
          }
          ORBRas.orbTrcLogger.trace(8208L, this,
              "extractPlugins:1663", "Plugin: " + pluginName
                  + " skipped, already specified ");
        } else {
          pluginList.add(pluginName);
        }
      }
    }
  }

  protected void checkForDeprecatedProperty(final Properties props,
      final String newPropertyName, final String deprecatedPropertyName) {
    this.checkForDeprecatedProperty(props, newPropertyName,
        deprecatedPropertyName, null);
  }

  /**
   * Copies a deprecated property into its replacement only when the replacement is missing or
   * empty, and props itself is modified. With a translation table the old value is mapped first,
   * and a value absent from the table leaves the replacement unset. For example,
   * sendCodeSetContext=true becomes SendConnectionContexts=always, while sendCodeSetContext=yes
   * sets nothing.
   */
  protected void checkForDeprecatedProperty(final Properties props,
      final String newPropertyName, final String deprecatedPropertyName,
      final HashMap translateTo) {
    final String methodName = "checkForDeprecatedProperty";
    final String newValue = props.getProperty(newPropertyName);
    if (newValue == null || newValue.equals("")) {
      String propertyValue = props.getProperty(deprecatedPropertyName);
      if (propertyValue != null) {
        if (translateTo != null) {
          final String deprecatedValue = propertyValue;
          propertyValue = (String) translateTo.get(propertyValue);
          if (propertyValue == null && ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, methodName
                + ":1699", "Invalid value " + "(" + deprecatedValue + ") "
                + "given for " + "deprecated property "
                + deprecatedPropertyName + ". " + "The property will not be set.");
          }
        }
        if (propertyValue != null) {
          props.put(newPropertyName, propertyValue);
        }
      }
    }
  }

  /**
   * The pairs handled: BootstrapHost, BootstrapPort and InitialReferencesURL take the org.omg
   * ORBInitial names. ListenerPort and LocalHost take the com.sun ORBServer names.
   * SendConnectionContexts takes sendCodeSetContext through the translation table.
   */
  protected void checkForDeprecatedProperties(final Properties props) {
    this.checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapHost",
        "org.omg.CORBA.ORBInitialHost");
    this.checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapPort",
        "org.omg.CORBA.ORBInitialPort");
    this.checkForDeprecatedProperty(props,
        "com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices");
    this.checkForDeprecatedProperty(props, "com.ibm.CORBA.ListenerPort",
        "com.sun.CORBA.ORBServerPort");
    this.checkForDeprecatedProperty(props, "com.ibm.CORBA.LocalHost",
        "com.sun.CORBA.ORBServerHost");
    this.checkForDeprecatedProperty(props,
        "com.ibm.CORBA.SendConnectionContexts",
        "com.ibm.CORBA.sendCodeSetContext", ORB.sendConnectionContextsMap);
  }

  /**
   * Fills only missing or empty values. The bootstrap host becomes the host of the applet's code
   * base, the port becomes 2809, and the local host becomes the address from getLocalHost2.
   */
  protected void checkAppletPropertyDefaults(final Properties props) {
    final String tmpHost = props.getProperty("com.ibm.CORBA.BootstrapHost");
    if (tmpHost == null || tmpHost.equals("")) {
      props.put("com.ibm.CORBA.BootstrapHost", this.appletHost);
    }
    final String tmpPort = props.getProperty("com.ibm.CORBA.BootstrapPort");
    if (tmpPort == null || tmpPort.equals("")) {
      props.put("com.ibm.CORBA.BootstrapPort", String.valueOf(2809));
    }
    final String tmpLocalHost = props.getProperty("com.ibm.CORBA.LocalHost");
    if (tmpLocalHost == null || tmpLocalHost.equals("")) {
      props.put("com.ibm.CORBA.LocalHost", this.getLocalHost2());
    }
  }

  /**
   * Works like the applet form, except that the bootstrap host defaults to this machine's own
   * address.
   */
  protected void checkApplicationPropertyDefaults(final Properties props) {
    final String tmpHost = props.getProperty("com.ibm.CORBA.BootstrapHost");
    if (tmpHost == null || tmpHost.equals("")) {
      props.put("com.ibm.CORBA.BootstrapHost", this.getLocalHost2());
    }
    final String tmpPort = props.getProperty("com.ibm.CORBA.BootstrapPort");
    if (tmpPort == null || tmpPort.equals("")) {
      props.put("com.ibm.CORBA.BootstrapPort", String.valueOf(2809));
    }
    final String tmpLocalHost = props.getProperty("com.ibm.CORBA.LocalHost");
    if (tmpLocalHost == null || tmpLocalHost.equals("")) {
      props.put("com.ibm.CORBA.LocalHost", this.getLocalHost2());
    }
  }

  protected void checkPropertyDefaults(final Properties props) {
    if (this.isRunningInApplet) {
      this.checkAppletPropertyDefaults(props);
    } else {
      this.checkApplicationPropertyDefaults(props);
    }
  }

  /**
   * initializeORBRas must come first because every later step, including the exception traces in
   * the blocks below, writes through the static ORBRas loggers. A numeric property that fails to
   * parse leaves its field unchanged, and for most properties the failure is logged.
   */
  protected void parseProperties(final Properties props) {
    initializeORBRas(props.getProperty("com.ibm.CORBA.RasManager"),
        this.isRunningInApplet);
    if (props.getProperty("com.ibm.CORBA.Debug") != null) {
      this.setDebug(true);
    }
    if (props.getProperty("com.ibm.CORBA.Debug.Output") != null) {
      this.setDebugFile();
    }
    // Tokens are split on commas and not trimmed, so "a, b" yields "a" and " b".
    this.hiddenProperties = new Vector();
    final String hideValues = props.getProperty("com.ibm.CORBA.HidePropertyValues");
    if (hideValues != null) {
      final StringTokenizer st = new StringTokenizer(hideValues, ",");
      while (st.hasMoreElements()) {
        this.hiddenProperties.add(st.nextElement());
      }
    }
    Version.logVersions();
    Version.checkVersions();
    final String codebaseURLEnabledValue = props
        .getProperty("com.ibm.CORBA.CodebaseURLEnabled");
    if (codebaseURLEnabledValue != null) {
      // Any value other than "true", in any letter case, turns code base URLs off.
      this.codebaseURLEnabled = Boolean.valueOf(codebaseURLEnabledValue);
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this,
            "parseProperties:1837", "com.ibm.CORBA.CodebaseURLEnabled="
                + codebaseURLEnabledValue);
      }
    }
    final String bootstrapHost = props.getProperty("com.ibm.CORBA.BootstrapHost");
    if (bootstrapHost != null) {
      this.ORBInitialHost = bootstrapHost;
    }
    final String bootstrapPort = props.getProperty("com.ibm.CORBA.BootstrapPort");
    // A valid port is also passed to the initial reference client; an invalid one changes neither.
    if (bootstrapPort != null) {
      try {
        this.ORBInitialPort = Integer.parseInt(bootstrapPort);
        this.initialReferenceClient.setInitialServicesPort(this.ORBInitialPort);
      } catch (NumberFormatException anE) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:1857", anE);
      }
    }
    final String orbServerHost = props.getProperty("com.ibm.CORBA.LocalHost");
    if (orbServerHost != null) {
      this.ORBServerHost = orbServerHost;
    }
    final String listenerPort = props.getProperty("com.ibm.CORBA.ListenerPort");
    if (listenerPort != null) {
      try {
        this.ORBServerPort = Integer.parseInt(listenerPort);
      } catch (NumberFormatException anE) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:1874", anE);
      }
    }
    final String initialReferencesURL = props
        .getProperty("com.ibm.CORBA.InitialReferencesURL");
    // A malformed URL is logged and the services URL stays unset.
    if (initialReferencesURL != null) {
      try {
        final URL url = new URL(initialReferencesURL);
        this.initialReferenceClient.setServicesURL(url);
      } catch (IOException anE2) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:1886", anE2);
      }
    }
    // A Java encoding name is mapped to a code set number. If the mapping yields 0 or either of
    // the two listed codes, the name counts as unrecognized and the fixed fallback code is used
    // instead.
    final String cEncoding = props.getProperty("com.ibm.CORBA.ORBCharEncoding");
    if (cEncoding != null) {
      this.charEncoding = CodeSetMapping.mapFromJavaEncoding(cEncoding);
      if (this.charEncoding == 0 || this.charEncoding == 65792
          || this.charEncoding == 65801) {
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(8208L, this,
              "parseProperties:1901",
              "Unrecognized ORBCharEncoding specificed: " + cEncoding);
        }
        this.charEncoding = 83951617;
      }
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(8208L, this,
          "parseProperties:1910", "ORB Native Codeset (char) = "
              + CodeSetMapping.mapToJavaEncoding(this.charEncoding) + " ("
              + Integer.toHexString(this.charEncoding) + ")");
      ORBRas.orbTrcLogger.trace(8208L, this,
          "parseProperties:1916", "ORB Native Codeset (wchar) = "
              + CodeSetMapping.mapToJavaEncoding(this.wcharEncoding) + " ("
              + Integer.toHexString(this.wcharEncoding) + ")");
    }
    final String wcDefault = props.getProperty("com.ibm.CORBA.ORBWCharDefault");
    if (wcDefault != null && wcDefault.equalsIgnoreCase("UCS2")) {
      this.wcharDefault = 65792;
    }
    final String clientCallbacks = props
        .getProperty("com.ibm.CORBA.enableClientCallbacks");
    // Only exactly "true" enables callbacks; any other value, or none, clears the flag.
    if (clientCallbacks != null && clientCallbacks.equals("true")) {
      this.clientCallback = true;
    } else {
      this.clientCallback = false;
    }
    final String enableLocateRequest = props
        .getProperty("com.ibm.CORBA.enableLocateRequest");
    // Only "true" enables locate requests here, and the same holds for NoLocalInterceptors below.
    // Neither is turned back off by a later parse.
    if (enableLocateRequest != null && enableLocateRequest.equals("true")) {
      this.useLocateRequest = true;
    }
    final String noLocal = props.getProperty("com.ibm.CORBA.NoLocalInterceptors");
    if (noLocal != null && noLocal.equals("true")) {
      this.noLocalInterceptors = true;
    }
    final String bufSize = props.getProperty("com.ibm.CORBA.BufferSize");
    if (bufSize != null) {
      try {
        this.bufferSize = Integer.parseInt(bufSize);
        if (this.bufferSize < 24) {
          this.bufferSize = 24;
        }
      } catch (NumberFormatException ex) {
      }
    }
    final String fragmentSizeStr = props.getProperty("com.ibm.CORBA.FragmentSize");
    if (fragmentSizeStr != null) {
      try {
        this.fragmentSize = Integer.parseInt(fragmentSizeStr);
      } catch (NumberFormatException ex2) {
      }
    }
    // Any nonzero value below 64, negatives included, becomes 64 before rounding. So 30 becomes
    // 64, 100 becomes 96, and 1024 stays 1024. Zero skips both steps.
    if (this.fragmentSize != 0) {
      if (this.fragmentSize < 64) {
        this.fragmentSize = 64;
      }
      // Round down to a multiple of 8
      this.fragmentSize = 8 * (this.fragmentSize / 8);
    }
    // Sets the entry count of the fragment buffer pool; an unparseable value keeps 100.
    final String bufferListSize = props
        .getProperty("com.ibm.CORBA.MaxBufferPoolSize");
    if (bufferListSize != null) {
      try {
        this.outputBufferListSize = Integer.parseInt(bufferListSize);
      } catch (NumberFormatException ex3) {
      }
    }
    // Clamped to 1..10, so "0" becomes 1 and "15" becomes 10. An unparseable value is logged and
    // the default of 1 stays.
    final String retriesCount = props
        .getProperty("com.ibm.CORBA.requestRetriesCount");
    if (retriesCount != null) {
      try {
        this.requestRetriesCount = Integer.parseInt(retriesCount);
        if (this.requestRetriesCount < 1) {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "parseProperties:2007", "requestRetriesCount was "
                    + this.requestRetriesCount + "; set to " + 1);
          }
          this.requestRetriesCount = 1;
        }
        if (this.requestRetriesCount > 10) {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "parseProperties:2016", "requestRetriesCount was "
                    + this.requestRetriesCount + "; set to " + 10);
          }
          this.requestRetriesCount = 10;
        }
      } catch (NumberFormatException anE3) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:2024", anE3);
      }
    }
    // Milliseconds, clamped to 0..60000, so "-5" becomes 0 and "90000" becomes 60000.
    final String retriesDelay = props
        .getProperty("com.ibm.CORBA.requestRetriesDelay");
    if (retriesDelay != null) {
      try {
        this.requestRetriesDelay = Integer.parseInt(retriesDelay);
        if (this.requestRetriesDelay < 0) {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "parseProperties:2038", "requestRetriesDelay was "
                    + this.requestRetriesDelay + "; set to " + 0);
          }
          this.requestRetriesDelay = 0;
        }
        if (this.requestRetriesDelay > 60000) {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "parseProperties:2047", "requestRetriesDelay was "
                    + this.requestRetriesDelay + "; set to " + 60000);
          }
          this.requestRetriesDelay = 60000;
        }
      } catch (NumberFormatException anE4) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:2055", anE4);
      }
    }
    final String reqTimeOutStr = props.getProperty("com.ibm.CORBA.RequestTimeout");
    if (reqTimeOutStr != null) {
      try {
        // The property is given in seconds and stored in milliseconds, so 30 becomes 30000.
        // Negative results become 0. The multiplication uses long arithmetic, and results beyond
        // the int range are capped to it.
        this.requestTimeout = (int) Math.max(Integer.MIN_VALUE,
            Math.min(Integer.MAX_VALUE, 1000L * Integer.parseInt(reqTimeOutStr)));
        if (this.requestTimeout < 0) {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "parseProperties:2071", "requestTimeout was "
                    + this.requestTimeout + "; set to " + 1);
          }
          this.requestTimeout = 0;
        }
        if (this.requestTimeout > Integer.MAX_VALUE) {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "parseProperties:2080", "requestTimeout was "
                    + this.requestTimeout + "; set to " + Integer.MAX_VALUE);
          }
          this.requestTimeout = Integer.MAX_VALUE;
        }
      } catch (NumberFormatException anE5) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:2088", anE5);
      }
    }
    final String locReqTimeOutStr = props
        .getProperty("com.ibm.CORBA.LocateRequestTimeout");
    if (locReqTimeOutStr != null) {
      try {
        // Seconds are turned into milliseconds with int arithmetic, so "20" gives 20000; a
        // negative result becomes 0.
        this.locateRequestTimeout = 1000 * Integer.parseInt(locReqTimeOutStr);
        if (this.locateRequestTimeout < 0) {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "parseProperties:2102", "locateRequestTimeout was "
                    + this.locateRequestTimeout + "; set to " + 0);
          }
          this.locateRequestTimeout = 0;
        }
        if (this.locateRequestTimeout > Integer.MAX_VALUE) {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "parseProperties:2111", "locateRequestTimeout was "
                    + this.locateRequestTimeout + "; set to "
                    + Integer.MAX_VALUE);
          }
          this.locateRequestTimeout = Integer.MAX_VALUE;
        }
      } catch (NumberFormatException anE6) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:2119", anE6);
      }
    }
    // Seconds are turned into milliseconds and then bounded. "-1" falls back to the 300000
    // default, and "700" (700000) is cut to 600000.
    final String fragTimeOutStr = props
        .getProperty("com.ibm.CORBA.FragmentTimeout");
    if (fragTimeOutStr != null) {
      try {
        this.fragmentTimeout = 1000 * Integer.parseInt(fragTimeOutStr);
        if (this.fragmentTimeout < 0) {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "parseProperties:2135", "fragmentTimeout was "
                    + this.fragmentTimeout / 1000 + "; set to " + 300000 / 1000
                    + " s");
          }
          this.fragmentTimeout = 300000;
        }
        if (this.fragmentTimeout > 600000) {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "parseProperties:2144", "fragmentTimeout was "
                    + this.fragmentTimeout / 1000 + "; set to " + 600000 / 1000
                    + " s");
          }
          this.fragmentTimeout = 600000;
        }
      } catch (NumberFormatException anE7) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:2152", anE7);
      }
    }
    // Ignored in applets; otherwise an unparseable value leaves -1.
    final String serverIdStr = props.getProperty("com.ibm.CORBA.ServerId");
    if (serverIdStr != null && !this.isRunningInApplet) {
      try {
        this.serverId = Integer.parseInt(serverIdStr);
      } catch (NumberFormatException anE8) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:2167", anE8);
      }
    }
    // Defaults are restored before reading, so a value from an earlier parse does not survive when
    // the property is now absent. A negative maximum is ignored, but 0 is accepted.
    this.highWaterMark = 240;
    this.lowWaterMark = 100;
    String highWaterStr = null;
    String lowWaterStr = null;
    try {
      highWaterStr = props.getProperty("com.ibm.CORBA.MaxOpenConnections");
      if (highWaterStr != null && !highWaterStr.equals("")) {
        final int tmpVal = Integer.parseInt(highWaterStr);
        if (tmpVal >= 0) {
          this.highWaterMark = tmpVal;
        }
      }
    } catch (NumberFormatException anE9) {
      ORBRas.orbTrcLogger.exception(4104L, this,
          "parseProperties:2186", anE9);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(8208L, this,
          "parseProperties:2192",
          "The value of the property com.ibm.CORBA.MaxOpenConnections\" is "
              + highWaterStr
              + " The highWaterMark has been set to "
              + this.highWaterMark);
    }
    try {
      lowWaterStr = props.getProperty("com.ibm.CORBA.MinOpenConnections");
      if (lowWaterStr != null && !lowWaterStr.equals("")) {
        final int tmpVal = Integer.parseInt(lowWaterStr);
        // The minimum must be positive and is then capped at the maximum, so Min 300 with Max 200
        // gives 200.
        if (tmpVal > 0) {
          this.lowWaterMark = tmpVal;
        }
      }
      if (this.lowWaterMark > this.highWaterMark) {
        this.lowWaterMark = this.highWaterMark;
      }
    } catch (NumberFormatException anE10) {
      ORBRas.orbTrcLogger.exception(4104L, this,
          "parseProperties:2214", anE10);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(8208L, this,
          "parseProperties:2220",
          "The value of the property \"com.ibm.CORBA.MinOpenConnections\" is "
              + lowWaterStr
              + " The lowWaterMark has been set to "
              + this.lowWaterMark);
    }
    // Applied only when the property is present. An unparseable value leaves the previous depth,
    // and the result is then raised to at least 50, so "10" ends at 50.
    final String selectorStr = props
        .getProperty("com.ibm.CORBA.ServerSocketQueueDepth");
    if (selectorStr != null) {
      try {
        this.queueDepth = Integer.parseInt(selectorStr);
      } catch (NumberFormatException anE11) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:2237", anE11);
      }
      if (this.queueDepth < 50) {
        this.queueDepth = 50;
      }
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this,
            "parseProperties:2244", "ServerSocketQueueDepth is "
                + selectorStr + ". Value set to " + this.queueDepth);
      }
    }
    final String addressDispos = props
        .getProperty("com.ibm.CORBA.GIOPAddressingDisposition");
    if (addressDispos != null) {
      try {
        // Values 0, 1 and 2 are kept, and any other short becomes 0. A non-number leaves the
        // previous value.
        this.addressingDisposition = Short.parseShort(addressDispos);
        if (this.addressingDisposition < 0 || this.addressingDisposition > 2) {
          this.addressingDisposition = 0;
        }
      } catch (NumberFormatException anE12) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:2260", anE12);
      }
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this,
            "parseProperties2265", "AddressingDisposition is "
                + addressDispos + ". Value set to "
                + this.addressingDisposition);
      }
    }
    final String checkCBSupport = props
        .getProperty("com.ibm.CORBA.SendingContextRunTimeSupported");
    // A missing value means supported. Otherwise Boolean.valueOf decides, so only "true" in any
    // letter case keeps it on.
    this.cbSupported = ((checkCBSupport == null) ? true : Boolean
        .valueOf(checkCBSupport));
    final String allowTPTimeout = props
        .getProperty("com.ibm.CORBA.ThreadPool.IsGrowable");
    if (allowTPTimeout != null) {
      // "true" or an empty value makes the pool growable and "false" does not. Anything else is
      // treated as false and traced.
      if (allowTPTimeout.equals("true") || allowTPTimeout.equals("")) {
        this.tpIsGrowable = true;
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(8208L, this,
              "parseProperties:2283",
              "The value of the property com.ibm.CORBA.ThreadPool.IsGrowable is "
                  + this.tpIsGrowable + ".");
        }
      } else if (allowTPTimeout.equals("false")) {
        this.tpIsGrowable = false;
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(8208L, this,
              "parseProperties:2294",
              "The value of the property com.ibm.CORBA.ThreadPool.IsGrowable is "
                  + this.tpIsGrowable + ".");
        }
      } else {
        this.tpIsGrowable = false;
        ORBRas.orbTrcLogger.trace(8208L, this,
            "parseProperties:2304", "Invalid value '" + allowTPTimeout
                + "' specified for " + "com.ibm.CORBA.ThreadPool.IsGrowable. Property "
                + "has been set to false.");
      }
    }
    // Parsed after IsGrowable because a maximum of 0 is rejected unless the pool is growable.
    // Negative values are rejected too, and both cases leave the unbounded default.
    final String maximumSize = props
        .getProperty("com.ibm.CORBA.ThreadPool.MaximumSize");
    if (maximumSize != null) {
      try {
        final int specifiedMaxSize = Integer.parseInt(maximumSize);
        if (specifiedMaxSize == 0 && !this.tpIsGrowable) {
          ORBRas.orbTrcLogger.trace(8208L, this,
              "parseProperties:2318", "Property "
                  + "com.ibm.CORBA.ThreadPool.MaximumSize cannot be set to "
                  + maximumSize + " when property "
                  + "com.ibm.CORBA.ThreadPool.IsGrowable is set to false." + " Property "
                  + "has been set to the default value (" + this.tpMaxSize + ").");
        } else if (specifiedMaxSize < 0) {
          ORBRas.orbTrcLogger.trace(8208L, this,
              "parseProperties:2328", "Invalid value '" + maximumSize
                  + "' specified for " + "com.ibm.CORBA.ThreadPool.MaximumSize. Property "
                  + "has been set to the default value (" + this.tpMaxSize + ").");
        } else {
          this.tpMaxSize = specifiedMaxSize;
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "parseProperties:2340",
                "The value of the property com.ibm.CORBA.ThreadPool.MaximumSize is "
                    + maximumSize + ".");
          }
        }
      } catch (NumberFormatException anE13) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:2349", anE13);
      }
    }
    // Compared against the maximum set just above, so MaximumSize must be handled first; Min 20
    // with Max 10 gives 10. A negative minimum keeps the default of 1.
    final String minimumSize = props
        .getProperty("com.ibm.CORBA.ThreadPool.MinimumSize");
    if (minimumSize != null) {
      try {
        final int specifiedMinSize = Integer.parseInt(minimumSize);
        if (specifiedMinSize > this.tpMaxSize) {
          this.tpMinSize = this.tpMaxSize;
          ORBRas.orbTrcLogger.trace(8208L, this,
              "parseProperties:2361", "Value of property"
                  + " com.ibm.CORBA.MinimumSize cannot be " + minimumSize
                  + " as this is larger than property "
                  + "com.ibm.CORBA.MaximumSize. Property has been set to MaximumSize ("
                  + this.tpMaxSize + ").");
        } else if (specifiedMinSize < 0) {
          ORBRas.orbTrcLogger.trace(8208L, this,
              "parseProperties:2371", "Invalid value '" + minimumSize
                  + "' specified for " + "com.ibm.CORBA.ThreadPool.MinimumSize. Property "
                  + "has been set to the default value (" + this.tpMinSize + ").");
        } else {
          this.tpMinSize = specifiedMinSize;
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "parseProperties:2382",
                "The value of the property com.ibm.CORBA.ThreadPool.MinimumSize is "
                    + minimumSize + ".");
          }
        }
      } catch (NumberFormatException anE14) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:2391", anE14);
      }
    }
    final String inactTPTimeout = props
        .getProperty("com.ibm.CORBA.ThreadPool.InactivityTimeout");
    // Values of -1 and above are accepted; anything lower keeps the default.
    if (inactTPTimeout != null) {
      try {
        final long inactivityTimeout = Long.parseLong(inactTPTimeout);
        if (inactivityTimeout < -1L) {
          ORBRas.orbTrcLogger.trace(8208L, this,
              "parseProperties:2403", "Invalid value '" + inactTPTimeout
                  + "' specified for " + "com.ibm.CORBA.ThreadPool.InactivityTimout. Property "
                  + "has been set to the default value (" + this.tpTimeOut + ").");
        } else {
          this.tpTimeOut = inactivityTimeout;
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "parseProperties:2415",
                "The value of the property com.ibm.CORBA.ThreadPool.InactivityTimeout is "
                    + inactTPTimeout + ".");
          }
        }
      } catch (NumberFormatException anE15) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:2424", anE15);
      }
    }
    final String alwUseOMG4796 = props
        .getProperty("com.ibm.CORBA.AlwaysUseOMG4796");
    // Only "true" turns this on, and nothing here turns it off again.
    if (alwUseOMG4796 != null && alwUseOMG4796.equals("true")) {
      this.alwaysUseOMG4796 = true;
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this,
            "parseProperties:2436", "com.ibm.CORBA.AlwaysUseOMG4796 has been set to true.");
      }
    }
    // Only "always" and "once" are accepted; anything else is treated as "once". A value given
    // through the deprecated sendCodeSetContext property has already been translated into one of
    // these words by checkForDeprecatedProperties.
    String useConnectionContexts = props
        .getProperty("com.ibm.CORBA.SendConnectionContexts");
    if (useConnectionContexts != null) {
      if (useConnectionContexts.equals("always")) {
        this.alwaysSendConnectionContexts = true;
      } else if (useConnectionContexts.equals("once")) {
        this.alwaysSendConnectionContexts = false;
      } else {
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(8208L, this,
              "parseProperties:2454",
              "Invalid value (" + useConnectionContexts + ") "
                  + "given for " + "com.ibm.CORBA.SendConnectionContexts property. "
                  + "Default value will be used.");
        }
        useConnectionContexts = "once";
        this.alwaysSendConnectionContexts = false;
      }
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this,
            "parseProperties:2464",
            "com.ibm.CORBA.SendConnectionContexts=" + useConnectionContexts);
      }
    }
  }

  protected String getORBInitialHost() {
    return this.ORBInitialHost;
  }

  protected int getORBInitialPort() {
    return this.ORBInitialPort;
  }

  protected int getCharEncoding() {
    return this.charEncoding;
  }

  protected int getWCharEncoding() {
    return this.wcharEncoding;
  }

  protected int getWCharDefault() {
    return this.wcharDefault;
  }

  public String getORBServerHost() {
    return this.ORBServerHost;
  }

  protected int getBufferSize() {
    return this.bufferSize;
  }

  public boolean getClientCallback() {
    return this.clientCallback;
  }

  protected int getFragmentSize() {
    return this.fragmentSize;
  }

  /**
   * Returns null unless orbParameters created a fragment pool.
   */
  public BufferPool getBufferPool() {
    return this.bufferPool;
  }

  protected int getSocketQueueDepth() {
    return this.queueDepth;
  }

  protected boolean getAlwaysUseOMG4796() {
    return this.alwaysUseOMG4796;
  }

  protected String getAppletHost() {
    return this.appletHost;
  }

  protected URL getAppletCodeBase() {
    return this.appletCodeBase;
  }

  public OutputStream create_output_stream() {
    this.checkState();
    return this.newOutputStream();
  }

  /**
   * Clears the cached partner context so that getPartnerServiceCtx encodes the new value on its
   * next call.
   */
  protected void setPartnerExtended(final short extended) {
    this.extendedVersionId = extended;
    this.partnerVersionCtx = null;
  }

  @Override
  public short getPartnerExtended() {
    return this.extendedVersionId;
  }

  /**
   * Puts the major version in the high 16 bits and the minor in the low bits, so major 1 and minor
   * 2 give 65538.
   */
  public int getPartnerVersion() {
    return (PartnerVersionUtil.getORB_MAJOR() << 16)
        + PartnerVersionUtil.getORB_MINOR();
  }

  /**
   * Built once from an endian marker, the extended id as an unsigned short and the partner version
   * as an unsigned long, then copied into the service context's byte array. The stream buffer is
   * released after the copy.
   */
  protected ServiceContext getPartnerServiceCtx() {
    if (this.partnerVersionCtx == null) {
      final com.ibm.CORBA.iiop.CDROutputStream cdrout = this.newOutputStream();
      cdrout.putEndian();
      cdrout.write_ushort(this.getPartnerExtended());
      cdrout.write_ulong(this.getPartnerVersion());
      this.partnerVersionCtx = new com.ibm.rmi.ServiceContext(1229081874,
          cdrout.toByteArray());
      cdrout.releaseBuffer();
    }
    return this.partnerVersionCtx;
  }

  /**
   * Built from the char and wchar encodings on the first call. Later changes to those fields are
   * not reflected in the cached object.
   */
  protected CodeSetComponentInfo getCodeSetComponentInfo() {
    if (this.nativeCodeset == null) {
      this.nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(
          this.getCharEncoding(), this.getWCharEncoding());
    }
    return this.nativeCodeset;
  }

  /**
   * Built once from an endian marker and a single octet, then reused for every later call.
   */
  protected ServiceContext getStreamFormatVersionCtx() {
    if (this.streamFormatCtx == null) {
      final com.ibm.CORBA.iiop.CDROutputStream cdrout = this.newOutputStream();
      cdrout.putEndian();
      cdrout.write_octet((byte) 2);
      this.streamFormatCtx = new com.ibm.rmi.ServiceContext(17,
          cdrout.toByteArray());
      cdrout.releaseBuffer();
    }
    return this.streamFormatCtx;
  }

  protected String[] getArguments() {
    return this.arguments;
  }

  public Current get_current() {
    throw new NO_IMPLEMENT("get_current() not implemented", 1229125922,
        CompletionStatus.COMPLETED_NO);
  }

  @Override
  public int getRequestRetriesCount() {
    return this.requestRetriesCount;
  }

  @Override
  public int getRequestRetriesDelay() {
    return this.requestRetriesDelay;
  }

  @Override
  public int getRequestTimeout() {
    return this.requestTimeout;
  }

  @Override
  public int getLocateRequestTimeout() {
    return this.locateRequestTimeout;
  }

  @Override
  public int getFragmentTimeout() {
    return this.fragmentTimeout;
  }

  public boolean getLocateRequest() {
    return this.useLocateRequest;
  }

  public boolean noLocalInterceptors() {
    return this.noLocalInterceptors;
  }

  public boolean getCbSupported() {
    return this.cbSupported;
  }

  public boolean getCodebaseURLEnabled() {
    return this.codebaseURLEnabled;
  }

  public boolean alwaysSendConnectionContexts() {
    return this.alwaysSendConnectionContexts;
  }

  public int getHighWaterMark() {
    return this.highWaterMark;
  }

  public int getLowWaterMark() {
    return this.lowWaterMark;
  }

  public short getAddressingDisposition() {
    return this.addressingDisposition;
  }

  public void setAddressingDisposition(final short addressingDisp) {
    this.addressingDisposition = addressingDisp;
  }

  public int getThreadPoolMaxSize() {
    return this.tpMaxSize;
  }

  public int getThreadPoolMinSize() {
    return this.tpMinSize;
  }

  public long getThreadPoolTimeOut() {
    return this.tpTimeOut;
  }

  public boolean getThreadPoolIsGrowable() {
    return this.tpIsGrowable;
  }

  /**
   * These factories each check the state and return a new object. create_operation_list and
   * get_default_context always throw NO_IMPLEMENT.
   */
  public NVList create_list(final int numItems) {
    this.checkState();
    return new NVListImpl(this, numItems);
  }

  public NVList create_operation_list(final org.omg.CORBA.Object obj) {
    throw new NO_IMPLEMENT("create_operation_list() not implemented", 1229125924,
        CompletionStatus.COMPLETED_NO);
  }

  public NamedValue create_named_value(final String name, final Any value, final int flags) {
    this.checkState();
    return new NamedValueImpl(this, name, value, flags);
  }

  public ExceptionList create_exception_list() {
    this.checkState();
    return new ExceptionListImpl();
  }

  public ContextList create_context_list() {
    this.checkState();
    return new ContextListImpl(this);
  }

  public Context get_default_context() {
    throw new NO_IMPLEMENT("get_default_context() not implemented", 1229125926,
        CompletionStatus.COMPLETED_NO);
  }

  public Environment create_environment() {
    this.checkState();
    return new EnvironmentImpl();
  }

  /**
   * Sends each request oneway in array order; an exception from one stops the rest.
   */
  public void send_multiple_requests_oneway(final Request[] req) {
    this.checkState();
    for (int i = 0; i < req.length; ++i) {
      req[i].send_oneway();
    }
  }

  /**
   * Every request joins the pending list before any thread starts, so the whole batch is already
   * visible to poll_next_response and get_next_response. Each request then runs on its own new
   * thread through AsynchInvoke.
   */
  public void send_multiple_requests_deferred(final Request[] req) {
    this.checkState();
    for (int i = 0; i < req.length; ++i) {
      this._dynamicRequests.addElement(req[i]);
    }
    for (int i = 0; i < req.length; ++i) {
      final AsynchInvoke invoke = new AsynchInvoke(this, (RequestImpl) req[i], true);
      new Thread(invoke).start();
    }
  }

  /**
   * Reports whether any pending deferred request has a response ready; it neither removes nor
   * completes requests.
   */
  public boolean poll_next_response() {
    this.checkState();
    for (Enumeration p = this._dynamicRequests.elements(); p.hasMoreElements();) {
      final Request req = (Request) p.nextElement();
      if (req.poll_response()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Blocks until some deferred request has a response, completes it with get_response, removes it
   * from the pending list and returns it. Interrupts are ignored and the wait goes on. With
   * nothing pending, it keeps waiting and rescanning after each notifyResponse.
   */
  public Request get_next_response() throws WrongTransaction {
    this.checkState();
    while (true) {
      synchronized (this._svResponseReceived) {
        // Resetting before the scan means a notifyResponse that arrives during the scan leaves the
        // flag set, so the wait below returns at once instead of missing the signal.
        this._svResponseReceived.reset();
      }
      synchronized (this._dynamicRequests) {
        for (Enumeration p = this._dynamicRequests.elements(); p
            .hasMoreElements();) {
          final Request req = (Request) p.nextElement();
          if (req.poll_response()) {
            req.get_response();
            this._dynamicRequests.removeElement(req);
            return req;
          }
        }
      }
      // No response ready yet: wait until one is signalled
      synchronized (this._svResponseReceived) {
        while (!this._svResponseReceived.value()) {
          try {
            this._svResponseReceived.wait();
          } catch (InterruptedException ex) {
          }
        }
        // Resets the flag after waking; the outer loop then scans again to find the finished
        // request.
        this._svResponseReceived.reset();
      }
    }
  }

  /**
   * Sets the flag and wakes one waiter. The flag stays set until get_next_response resets it, so a
   * signal sent while no thread waits is not lost.
   */
  synchronized void notifyResponse() {
    synchronized (this._svResponseReceived) {
      this._svResponseReceived.set();
      this._svResponseReceived.notify();
    }
  }

  /**
   * Gets the reference's client delegate and marshals its IOR. A reference with no delegate is
   * connected first: plain objects through connect, RMI-IIOP stubs through Stub.connect, whose
   * RemoteException is only traced. A reference that is not an ObjectImpl fails with
   * ClassCastException.
   */
  public IOR objectToIOR(final org.omg.CORBA.Object reference) {
    if (reference == null) {
      throw new BAD_PARAM("Cannot create IOR for null object reference",
          1229124117, CompletionStatus.COMPLETED_NO);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this,
          "objectToIOR:2994", reference.getClass().getName());
    }
    com.ibm.CORBA.iiop.ClientSubcontract delegate = null;
    final ObjectImpl impl = (ObjectImpl) reference;
    try {
      // ObjectImpl._get_delegate throws BAD_OPERATION when no delegate is set; that case is traced
      // here and handled below.
      delegate = (com.ibm.CORBA.iiop.ClientSubcontract) impl._get_delegate();
    } catch (BAD_OPERATION ex) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this,
            "objectToIOR:3013", ex.toString());
      }
    }
    if (delegate == null) {
      if (!(impl instanceof Stub)) {
        this.connect(reference);
      } else {
        try {
          ((Stub) impl).connect(this);
        } catch (RemoteException ex2) {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this,
                "objectToIOR:3028", ex2.toString());
          }
        }
      }
      // If connecting still left no delegate, the BAD_OPERATION from this call reaches the caller.
      delegate = (com.ibm.CORBA.iiop.ClientSubcontract) impl._get_delegate();
    }
    final IOR ior = delegate.marshal();
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "objectToIOR:3040");
    }
    return ior;
  }

  /**
   * Wraps the IOR in an IorURL and resolves it through this ORB, the same way string_to_object
   * resolves "IOR:" strings.
   */
  public org.omg.CORBA.Object IORToObject(final IOR ior) {
    if (ior == null) {
      throw new BAD_PARAM("Cannot create object from null IOR", 1229124139,
          CompletionStatus.COMPLETED_NO);
    }
    final ObjectURL obj = new IorURL(ior, this);
    return obj.resolve((com.ibm.CORBA.iiop.ORB) this);
  }

  /**
   * A LocalObject is refused with MARSHAL and null becomes the stringified null IOR; any other
   * reference goes through objectToIOR.
   */
  public String object_to_string(final org.omg.CORBA.Object reference) {
    this.checkState();
    if (reference != null && reference instanceof LocalObject) {
      throw new MARSHAL("LocalObjects cannot be externalized with object_to_string",
          1330446340, CompletionStatus.COMPLETED_NO);
    }
    if (reference == null) {
      return com.ibm.rmi.IOR.NULL.stringify(this);
    }
    return this.objectToIOR(reference).stringify();
  }

  public org.omg.CORBA.Object string_to_object(final String str) {
    this.checkState();
    final ObjectURL obj = createObjectURL(str);
    return obj.resolve((com.ibm.CORBA.iiop.ORB) this);
  }

  public static ObjectURL createObjectURL(final String str) {
    return createObjectURL(str, 0);
  }

  /**
   * Picks the parser by prefix: "corbaloc:" and "corbaname:" in any letter case, "IOR:" exactly.
   * Any other string is read as a URL, and its first line is parsed again with iteration plus one.
   * Iterations 0, 1 and 2 are allowed, so a chain of two URL hops resolves, while a line fetched
   * on a third hop is rejected with BAD_PARAM. A null string, including a null readLine result for
   * an empty document, also gives BAD_PARAM.
   */
  private static ObjectURL createObjectURL(final String str,
      final int iteration) {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(4100L,
          "com.ibm.rmi.corba.ORB", "createObjectURL:3109", str,
          Integer.toString(iteration));
    }
    if (iteration > 2) {
      throw new BAD_PARAM("Too many ObjectURL indirections", 1330446343,
          CompletionStatus.COMPLETED_NO);
    }
    if (str == null) {
      throw new BAD_PARAM("String is null", 1330446343, CompletionStatus.COMPLETED_NO);
    }
    String newStr = str.trim();
    if (newStr.length() >= "corbaloc:".length()
        && "corbaloc:".equalsIgnoreCase(newStr.substring(0,
                "corbaloc:".length()))) {
      return new Corbaloc(newStr);
    }
    if (newStr.length() >= "corbaname:".length()
        && "corbaname:".equalsIgnoreCase(newStr.substring(0,
                "corbaname:".length()))) {
      return new Corbaname(newStr);
    }
    if (newStr.startsWith("IOR:")) {
      return new IorURL(newStr);
    }
    // Otherwise the string is a URL whose first line holds the object reference
    URL url = null;
    try {
      url = new URL(newStr);
    } catch (MalformedURLException anE) {
      ORBRas.orbTrcLogger.exception(4104L,
          "com.ibm.rmi.corba.ORB", "createObjectURL:3163", anE);
      throw new BAD_PARAM(newStr + ":" + anE.toString(), 1330446346,
          CompletionStatus.COMPLETED_NO);
    }
    try {
      final BufferedReader br = new BufferedReader(new InputStreamReader(
          url.openStream()));
      try {
        // The reader is closed in finally, so the stream is closed even when readLine throws and
        // the IOException becomes BAD_PARAM.
        newStr = br.readLine();
      } finally {
        br.close();
      }
    } catch (IOException anE2) {
      ORBRas.orbTrcLogger.exception(4104L,
          "com.ibm.rmi.corba.ORB", "createObjectURL:3179", anE2);
      throw new BAD_PARAM(newStr + ":" + anE2.toString(), 1330446346,
          CompletionStatus.COMPLETED_NO);
    }
    return createObjectURL(newStr, iteration + 1);
  }

  @Override
  public void connect(final org.omg.CORBA.Object reference) {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this,
          "connect:3204", reference.getClass().getName());
    }
    this.checkState();
    try {
      this.getSubcontractRegistry().getServerSubcontract(0)
          .createObjref(null, reference,
              this.getTransportManager().getServerIIOPProfile());
    } catch (Exception anE) {
      ORBRas.orbTrcLogger.exception(4104L, this,
          "connect:3216", anE);
      throw new OBJ_ADAPTER(
          "ORB_CONNECT_ERROR (5) - " + "couldn't get Server Subcontract:"
              + anE.getMessage(), 1229126543, CompletionStatus.COMPLETED_NO);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "connect:3228");
    }
  }

  @Override
  public void internalConnect(final org.omg.CORBA.Object reference) {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this,
          "internalConnect:3238", reference.getClass().getName());
    }
    if (!this.clientCallback) {
      this.connect(reference);
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this,
            "internalConnect:3246");
      }
      return;
    }
    try {
      this.getSubcontractRegistry().getServerSubcontract(0)
          .createObjref(null, reference, null);
    } catch (Exception anE) {
      ORBRas.orbTrcLogger.exception(4104L, this,
          "internalConnect:3260", anE);
      throw new OBJ_ADAPTER(
          "ORB_CONNECT_ERROR (6) - " + "couldn't get Server Subcontract:"
              + anE.getMessage(), 1229126544, CompletionStatus.COMPLETED_NO);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "internalConnect:3271");
    }
  }

  /**
   * Purges any stub cached for a tie, finds the server subcontract that owns the reference's
   * object key, and destroys the reference through it. A reference without a delegate raises
   * BAD_OPERATION, which is swallowed, so nothing more happens for it. An OBJ_ADAPTER for a
   * missing subcontract is rethrown unchanged and not wrapped twice. Any other exception becomes
   * OBJ_ADAPTER with COMPLETED_MAYBE.
   */
  public void disconnect(final org.omg.CORBA.Object reference) {
    this.checkState();
    Utility.purgeStubForTie(reference);
    try {
      final ObjectImpl objImpl = (ObjectImpl) reference;
      final com.ibm.CORBA.iiop.ClientSubcontract csubcon = (com.ibm.CORBA.iiop.ClientSubcontract) objImpl
          ._get_delegate();
      final IOR ior = csubcon.marshal();
      final Profile p = ior.getProfile();
      final ObjectKey objectKey = p.getObjectKeyObject();
      final ServerSubcontract subcon = this.getSubcontractRegistry()
          .getServerSubcontract(objectKey);
      if (subcon != null) {
        subcon.destroyObjref(reference);
      } else {
        throw new OBJ_ADAPTER("Couldn't get subcontract for key " + objectKey,
            1229126534, CompletionStatus.COMPLETED_MAYBE);
      }
    } catch (BAD_OPERATION ex) {
    } catch (OBJ_ADAPTER anE) {
      throw anE;
    } catch (Exception anE2) {
      ORBRas.orbTrcLogger.exception(4104L, this,
          "disconnect:3308", anE2);
      throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - "
          + "couldn't get Server Subcontract:" + anE2.getMessage(),
          1229126545, CompletionStatus.COMPLETED_MAYBE);
    }
  }

  @Override
  public TypeCode get_primitive_tc(final TCKind tcKind) {
    this.checkState();
    return TypeCodeImpl.get_primitive_tc(tcKind);
  }

  @Override
  public TypeCode create_struct_tc(final String id, final String name,
      final StructMember[] members) {
    this.checkState();
    return new TypeCodeImpl(this, 15, id, name, members);
  }

  @Override
  public TypeCode create_union_tc(final String id, final String name,
      final TypeCode discriminator_type, final UnionMember[] members) {
    this.checkState();
    return new TypeCodeImpl(this, 16, id, name, discriminator_type,
        members);
  }

  @Override
  public TypeCode create_enum_tc(final String id, final String name,
      final String[] members) {
    this.checkState();
    return new TypeCodeImpl(this, 17, id, name, members);
  }

  @Override
  public TypeCode create_alias_tc(final String id, final String name,
      final TypeCode original_type) {
    this.checkState();
    return new TypeCodeImpl(this, 21, id, name, original_type);
  }

  @Override
  public TypeCode create_exception_tc(final String id, final String name,
      final StructMember[] members) {
    this.checkState();
    return new TypeCodeImpl(this, 22, id, name, members);
  }

  @Override
  public TypeCode create_interface_tc(final String id, final String name) {
    this.checkState();
    return new TypeCodeImpl(this, 14, id, name);
  }

  @Override
  public TypeCode create_string_tc(final int bound) {
    this.checkState();
    return new TypeCodeImpl(this, 18, bound);
  }

  @Override
  public TypeCode create_wstring_tc(final int bound) {
    this.checkState();
    return new TypeCodeImpl(this, 27, bound);
  }

  @Override
  public TypeCode create_sequence_tc(final int bound, final TypeCode element_type) {
    this.checkState();
    return new TypeCodeImpl(this, 19, bound, element_type);
  }

  @Override
  public TypeCode create_recursive_sequence_tc(final int bound, final int offset) {
    this.checkState();
    return new TypeCodeImpl(this, 19, bound, offset);
  }

  @Override
  public TypeCode create_array_tc(final int length, final TypeCode element_type) {
    this.checkState();
    return new TypeCodeImpl(this, 20, length, element_type);
  }

  @Override
  public TypeCode create_native_tc(final String id, final String name) {
    this.checkState();
    return new TypeCodeImpl(this, 31, id, name);
  }

  @Override
  public TypeCode create_abstract_interface_tc(final String id, final String name) {
    this.checkState();
    return new TypeCodeImpl(this, 32, id, name);
  }

  @Override
  public TypeCode create_fixed_tc(final short digits, final short scale) {
    this.checkState();
    return new TypeCodeImpl(this, 28, digits, scale);
  }

  @Override
  public TypeCode create_value_tc(final String id, final String name,
      final short type_modifier, TypeCode concrete_base,
      final ValueMember[] members) {
    this.checkState();
    // A null concrete base is replaced by a fresh TypeCodeImpl, so the value type code never holds
    // a null base.
    if (concrete_base == null) {
      concrete_base = new TypeCodeImpl(0);
    }
    return new TypeCodeImpl(this, 29, id, name, type_modifier,
        concrete_base, members);
  }

  @Override
  public TypeCode create_recursive_tc(final String id) {
    this.checkState();
    return new TypeCodeImpl(this, id);
  }

  @Override
  public TypeCode create_value_box_tc(final String id, final String name,
      final TypeCode boxed) {
    this.checkState();
    return new TypeCodeImpl(this, 30, id, name, boxed);
  }

  @Override
  public Any create_any() {
    this.checkState();
    return new AnyImpl(this);
  }

  // The first type code is kept in savedId/savedCode; the shared map is only
  // created once a second one is stored.
  @Override
  public synchronized void setTypeCode(final String id, final TypeCodeImpl tc) {
    // The class lock is needed because the map is static and shared by all instances, while the
    // method's own lock covers only this instance's saved pair. The map is created with an initial
    // capacity of 64.
    synchronized (ORB.class) {
      if (ORB.typeCodeMap == null) {
        if (this.savedId == null) {
          this.savedId = id;
          this.savedCode = tc;
          return;
        }
        ORB.typeCodeMap = new Hashtable(64);
      }
      // When another instance has already created the map, this instance's first store goes
      // straight into it. A pair saved earlier is moved into the map on the next store.
      if (this.savedId != null) {
        ORB.typeCodeMap.put(this.savedId, this.savedCode);
        this.savedId = null;
        this.savedCode = null;
      }
      ORB.typeCodeMap.put(id, tc);
    }
  }

  /**
   * Until the shared map exists, only the one saved id resolves; after that, lookups go to the
   * map, except for this ORB's saved id while it has not yet been moved there.
   */
  @Override
  public TypeCodeImpl getTypeCode(final String id) {
    // A null id throws NullPointerException at this test.
    if (ORB.typeCodeMap == null || id.equals(this.savedId)) {
      if (this.savedId != null) {
        if (id.equals(this.savedId)) {
          return this.savedCode;
        }
        return null;
      } else {
        return null;
      }
    } else {
      return (TypeCodeImpl) ORB.typeCodeMap.get(id);
    }
  }

  /**
   * Initial reference calls here and below go to the InitialReferenceClient. Only the public ones
   * call checkState; the remote variants do not.
   */
  public String[] list_initial_services() {
    this.checkState();
    return this.initialReferenceClient.list_initial_services();
  }

  public org.omg.CORBA.Object resolve_initial_references(final String objectId) throws InvalidName {
    this.checkState();
    return this.initialReferenceClient.resolve_initial_references(objectId);
  }

  protected org.omg.CORBA.Object resolve_initial_references_remote(
      final String objectId, final String[] remoteHost) throws InvalidName {
    return this.initialReferenceClient.resolve_initial_references_remote(objectId,
        remoteHost);
  }

  protected String[] list_initial_services_remote(final String[] remoteHost) {
    return this.initialReferenceClient.list_initial_services_remote(remoteHost);
  }

  /**
   * Blocks the calling thread until shutdownObj is notified; an interrupt also ends the wait, and
   * run then returns.
   */
  public void run() {
    this.checkState();
    synchronized (this.shutdownObj) {
      try {
        this.shutdownObj.wait();
      } catch (InterruptedException ex) {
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
   * Returns the factory previously registered for the id, or null. A null id or factory throws
   * BAD_PARAM naming which one was missing.
   */
  public ValueFactory register_value_factory(final String id, final ValueFactory factory) {
    if (id != null && factory != null) {
      return (ValueFactory) this.valueFactoryCache.put(id, factory);
    }
    throw new BAD_PARAM(((id == null) ? "repositoryID"
        : (id + ":valueFactory")) + " is null", 1330446337,
        CompletionStatus.COMPLETED_NO);
  }

  /**
   * Throws BAD_PARAM when the id was not registered.
   */
  public void unregister_value_factory(final String id) {
    if (this.valueFactoryCache.remove(id) == null) {
      throw new BAD_PARAM(id + " not in value factory cache", 1330446337,
          CompletionStatus.COMPLETED_NO);
    }
  }

  /**
   * Registered factories come first; otherwise Utility.getFactory resolves one by repository id.
   * That result is not added to the cache, so every such lookup repeats the search. A MARSHAL from
   * the search becomes BAD_PARAM.
   */
  public ValueFactory lookup_value_factory(final String id) {
    ValueFactory factory = (ValueFactory) this.valueFactoryCache.get(id);
    if (factory != null) {
      return factory;
    }
    try {
      factory = Utility.getFactory(null, null, null, id);
    } catch (MARSHAL anE) {
      ORBRas.orbTrcLogger.exception(4104L, this,
          "lookup_value_factory:3800", anE);
      throw new BAD_PARAM(id + ":" + anE.getMessage(), 1330446337,
          CompletionStatus.COMPLETED_NO);
    }
    return factory;
  }

  @Override
  protected ObjectImpl getCodeBaseServant(final PartnerVersion version) {
    if (!PartnerVersionUtil.useWChar(version.getPartnerMajor(),
        version.getPartnerMinor())) {
      if (this.servantOld == null) {
        this.servantOld = this.createCodeBaseServant(version);
      }
      return this.servantOld;
    }
    if (this.servantNew == null) {
      this.servantNew = this.createCodeBaseServant(version);
    }
    return this.servantNew;
  }

  /**
   * Sets the partner version and extended id on a new FVD code base and wraps it in a CodeBase_Tie
   * servant.
   */
  private ObjectImpl createCodeBaseServant(final PartnerVersion version) {
    final FVDCodeBaseImpl servant = new FVDCodeBaseImpl();
    servant.setPartnerVersion(version.getPartnerMajor(),
        version.getPartnerMinor());
    servant.setPartnerExtended(version.getPartnerExtended());
    return new CodeBase_Tie(servant);
  }

  protected void register_initial_reference(final String objectId,
      final org.omg.CORBA.Object servant) throws InvalidName {
    this.initialReferenceClient.register_initial_reference(objectId, servant);
  }

  /**
   * Throws BAD_INV_ORDER when the policy type already has a factory. Locking the synchronized map
   * makes the check and the put a single step.
   */
  public void register_policy_factory(final int type, final PolicyFactory policy_factory) {
    final Integer key = new Integer(type);
    synchronized (this.policyFactories) {
      if (this.policyFactories.containsKey(key)) {
        throw new BAD_INV_ORDER("A PolicyFactory already exists for PolicyType "
            + type, 1330446348, CompletionStatus.COMPLETED_NO);
      }
      this.policyFactories.put(key, policy_factory);
    }
  }

  public PolicyFactory get_policy_factory(final int type) {
    final Integer key = new Integer(type);
    return (PolicyFactory) this.policyFactories.get(key);
  }

  /**
   * Delegates to the factory registered for the type and throws PolicyError when none exists;
   * get_policy_factory above returns null in the same case.
   */
  @Override
  public Policy create_policy(final int type, final Any val) throws PolicyError {
    this.checkState();
    final Integer key = new Integer(type);
    if (this.policyFactories.containsKey(key)) {
      return ((PolicyFactory) this.policyFactories.get(key)).create_policy(
          type, val);
    }
    throw new PolicyError("A PolicyFactory does not exist for PolicyType "
        + type, (short) 0);
  }

  /**
   * Created on first use and handed to the subcontract registry at the same time, so both then
   * share one instance.
   */
  INSRegistry getINSRegistry() {
    if (this.insRegistry == null) {
      this.insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB) this);
      ((com.ibm.rmi.SubcontractRegistry) this.getSubcontractRegistry())
          .setINSRegistry(this.insRegistry);
    }
    return this.insRegistry;
  }

  public PMIPlugin getPMIServer() {
    if (this.pmiServer == null && this.pluginRegistry != null) {
      this.pmiServer = (PMIPlugin) this.pluginRegistry
          .getPlugin("com.ibm.CORBA.iiop.PMIPlugin");
    }
    return this.pmiServer;
  }

  public LSDPlugin getLSDPlugin() {
    if (this.lsdPlugin == null && this.pluginRegistry != null) {
      this.lsdPlugin = (LSDPlugin) this.pluginRegistry
          .getPlugin("com.ibm.CORBA.iiop.LSDPlugin");
    }
    return this.lsdPlugin;
  }

  /**
   * This and both getPlugins forms return null instead of throwing while the plugin registry is
   * not built, but checkState still throws before start-up.
   */
  public Plugin getPlugin(final String pluginName) {
    this.checkState();
    return (this.pluginRegistry == null) ? null : this.pluginRegistry
        .getPlugin(pluginName);
  }

  public Plugin[] getPlugins(final String id) {
    this.checkState();
    return (this.pluginRegistry == null) ? null : this.pluginRegistry
        .getPlugins(id);
  }

  public Plugin[] getPlugins() {
    this.checkState();
    return (this.pluginRegistry == null) ? null : this.pluginRegistry
        .getPlugins();
  }

  /**
   * Stores the ServantObject in the ThreadLocal shared by every ORB instance, so set, get and
   * clear act only on the calling thread and that thread sees the same value through any ORB.
   */
  public void setProxyInvoke(final ServantObject so) {
    ORB.proxyInvoke.set(so);
  }

  public ServantObject getProxyInvoke() {
    return (ServantObject) ORB.proxyInvoke.get();
  }

  public void clearProxyInvoke() {
    ORB.proxyInvoke.set(null);
  }

  /**
   * Reports the typeMismatch flag of the current thread's ServantObject, or false when none is
   * set.
   */
  public boolean getCopyObjectProxyFlag() {
    boolean flag = false;
    final ServantObject so = (ServantObject) ORB.proxyInvoke.get();
    if (so != null) {
      flag = so.typeMismatch;
    }
    return flag;
  }

  public int getState() {
    return this.orbState;
  }

  protected void setState(final int state) {
    this.orbState = state;
  }

  /**
   * ACTIVE and SHUTDOWN pass. NOTREADY and INACTIVE throw BAD_INV_ORDER, and DESTROYED throws
   * OBJECT_NOT_EXIST. Any other number also passes.
   */
  protected void checkState() {
    final int state = this.getState();
    switch (state) {
      case 0: {
        throw new BAD_INV_ORDER("ORB has not been initialized", 1229123845,
            CompletionStatus.COMPLETED_NO);
      }
      case 3: {
        throw new BAD_INV_ORDER("ORB has been shut down", 1330446340,
            CompletionStatus.COMPLETED_NO);
      }
      case 4: {
        throw new OBJECT_NOT_EXIST("ORB has been destroyed", 1229126692,
            CompletionStatus.COMPLETED_NO);
      }
    }
  }

  @Override
  public SubcontractRegistry getSubcontractRegistry() {
    return this.subcontractRegistry;
  }

  /**
   * Subclasses supply the wire layer through these hooks. The no-argument newOutputStream is the
   * one that create_output_stream, getPartnerServiceCtx and getStreamFormatVersionCtx use.
   */
  protected abstract ClientGIOP getClientGIOP();

  protected abstract CDRInputStream newInputStream(final byte[] data,
      final int bufsize);

  protected abstract CDRInputStream newInputStream(final byte[] buf,
      final int index, final int len, final int bufsize);

  protected abstract CDRInputStream newInputStream(final byte[] data,
      final int offset, final boolean byteSwap);

  protected abstract CDRInputStream newInputStream(final byte[] data,
      final int offset, final boolean littleEndian, final int bufSize,
      final int fs);

  protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();

  protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream(
      final int bufSize, final int fs);

  protected abstract IIOPOutputStream newOutputStream(
      final Connection connection);

  /**
   * Used by the static initializer and the ServerDelegate check. A missing class becomes
   * NoClassDefFoundError, an unchecked error, which a static initializer is allowed to propagate.
   */
  static Class classForName(final String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
