/*
 * Abstract ORB base class that collects configuration, boots the ORB's subsystems and then serves
 * the standard CORBA ORB operations. set_parameters records the applet or command-line context and
 * calls orbParameters. orbParameters marks the ORB active, gathers interceptor and plugin class
 * names, parses the merged property list into fields and then starts the plugins, interceptors,
 * POA and DynAny factory in a fixed order. After that, public operations (string and IOR
 * conversion, connect and disconnect, TypeCode creation, deferred requests, value and policy
 * factories) first pass through checkState, which reads orbState. Subclasses provide the concrete
 * CDR streams and the client GIOP.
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

public abstract class ORB
  extends com.ibm.rmi.ORB
  implements TypeCodeFactory
{
  
  protected String ORBInitialHost = "";
  protected int ORBInitialPort;
  protected String ORBServerHost = "";
  protected int ORBServerPort = 0; 
  protected String appletHost = "";
  protected URL appletCodeBase = null;
  /**
   * Default native char and wchar codeset values; parseProperties can replace charEncoding from
   * the ORBCharEncoding property, and getCodeSetComponentInfo reads both.
   */
  protected int charEncoding = 65537;
  protected int wcharEncoding = 65792;
  /**
   * Stays 0 unless the ORBWCharDefault property is "UCS2", ignoring case, in which case it becomes
   * 65792.
   */
  protected int wcharDefault = 0;
  /**
   * -1 means no server id was configured; parseProperties replaces it only outside applets and
   * only when the ServerId property parses as an int.
   */
  protected int serverId = -1;
  protected String[] arguments = null;
  protected Properties initProps = null;
  protected Applet initApplet = null;
  protected int bufferSize = 2048;
  protected int fragmentSize = 1024;
  protected int outputBufferListSize = 100;
  protected boolean useLocateRequest = false;
  protected int queueDepth = 0;
  private boolean alwaysUseOMG4796 = false;
  /**
   * Property keys whose values readProperties prints as asterisks in its trace; parseProperties
   * rebuilds the list from the comma-separated HidePropertyValues property.
   */
  protected Vector hiddenProperties = null;
  protected PluginRegistry pluginRegistry;
  protected SubcontractRegistry subcontractRegistry;
  protected InterceptorManager interceptorManager;
  protected ObjectResolver objectResolver = null;
  static final int defaultInitialServicesPort = 2809;
  protected boolean debug = false;
  protected boolean isRunningInApplet = false;
  /**
   * Monitor that run() waits on; run returns once some other code notifies this object or the
   * waiting thread is interrupted.
   */
  protected Object shutdownObj = new Object();
  protected InitialReferenceClient initialReferenceClient;
  /**
   * Requests handed to send_multiple_requests_deferred; poll_next_response scans them and
   * get_next_response removes each one it returns.
   */
  private Vector _dynamicRequests;
  /**
   * Flag set by notifyResponse and cleared by get_next_response, so that a waiting
   * get_next_response wakes up and scans the deferred requests again.
   */
  SynchVariable _svResponseReceived;
  /**
   * Static and so shared by every ORB instance; it is only created once setTypeCode receives a
   * second type code, and until then savedId and savedCode hold the only entry.
   */
  private static Hashtable typeCodeMap = null;
  private String savedId = null;
  private TypeCodeImpl savedCode = null;
  /**
   * Repository id to ValueFactory; register_value_factory, unregister_value_factory and
   * lookup_value_factory all use it.
   */
  protected Hashtable valueFactoryCache = new Hashtable();
  /**
   * Thread pool settings, with defaults of an unbounded maximum, a minimum of 1, a timeout of -1
   * and a pool that does not grow; parseProperties overrides them from the ThreadPool properties.
   */
  private int tpMaxSize = 2147483647;
  private int tpMinSize = 1;
  private long tpTimeOut = -1L;
  private boolean tpIsGrowable = false;
  /**
   * Retry count and delay for requests, kept by parseProperties within 1..10 retries and 0..60000
   * ms.
   */
  private int requestRetriesCount = 1;
  private int requestRetriesDelay = 0;
  /**
   * Both timeouts are held in milliseconds, converted from the seconds given in the properties.
   */
  private int requestTimeout = 0;
  private int locateRequestTimeout = 0;
  protected int fragmentTimeout = 300000;
  private boolean clientCallback = false;
  private boolean noLocalInterceptors = false;
  private boolean cbSupported = true;
  private boolean codebaseURLEnabled = false;
  private boolean alwaysSendConnectionContexts = false;
  /**
   * Maps the old "true"/"false" values of the deprecated send-codeset property to "always"/"once";
   * the static initializer fills it.
   */
  private static HashMap sendConnectionContextsMap = null;
  /**
   * Connection watermarks, reset to 240 and 100 on each parseProperties call and then overridden
   * by MaxOpenConnections and MinOpenConnections, with the low mark kept no higher than the high
   * mark.
   */
  private int highWaterMark = 240;
  private int lowWaterMark = 100;
  private PMIPlugin pmiServer;
  private LSDPlugin lsdPlugin;
  private WLMPlugin fWLMPlugin;
  private BufferPool bufferPool;
  /**
   * parseProperties keeps this in 0..2 and treats anything else as 0; setAddressingDisposition
   * writes it without that check.
   */
  private short addressingDisposition = 0;
  /**
   * Code base servants cached per wchar group by getCodeBaseServant: servantOld for partners that
   * useWChar rejects, servantNew for the rest.
   */
  protected ObjectImpl servantOld = null;
  protected ObjectImpl servantNew = null;
  private static final String thisClassName = "com.ibm.rmi.corba.ORB";
  /**
   * Guards initializeORBRas so that the RAS loggers are created once per class, not once per ORB
   * instance.
   */
  private static Boolean ORBRasInitialized = new Boolean(false);
  protected Properties propList;
  protected List interceptorList;
  protected List pluginList;
  protected Map propManagers;
  protected BuiltinPropertyManager orbPropMgr;
  private ThreadPool fThreadPool = null;
  /**
   * Lock objects for the thread pool, reader pool and transport setters and getters.
   */
  private Boolean fThreadPoolKey = new Boolean(true);
  private ReaderPool fReaderPool = null;
  private Boolean fReaderPoolKey = new Boolean(true);
  private Boolean fTransportKey = new Boolean(true);
  
  private static Class thisClass;
  /**
   * Property-name prefixes; the text after each prefix is an interceptor initializer class name or
   * a plugin class name, collected by extractPlugins.
   */
  private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
  private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";
  
  /**
   * Limits and defaults that parseProperties uses as literals when it clamps the retry, timeout,
   * watermark and queue-depth settings.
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
  /**
   * Extended partner version written into the partner service context; setPartnerExtended changes
   * it and drops the cached context.
   */
  private short extendedVersionId = 0;
  
  /**
   * Service contexts and codeset info, each built lazily on first request and then reused.
   */
  private ServiceContext partnerVersionCtx = null;
  private ServiceContext streamFormatCtx = null;
  private CodeSetComponentInfo nativeCodeset = null;
  private static final int maxObjectURLIterations = 2;
  /**
   * PolicyFactory per policy type, keyed by Integer; register_policy_factory refuses a second
   * factory for the same type.
   */
  private Map policyFactories = Collections.synchronizedMap(new HashMap());
  private INSRegistry insRegistry = null;
  /**
   * ServantObject bound to the current thread for proxy invocation; each thread sees only its own
   * value.
   */
  private static ThreadLocal proxyInvoke = new ThreadLocal();
  /**
   * Lifecycle values for orbState; orbParameters sets ACTIVE and checkState reads the state.
   */
  public static final int NOTREADY = 0;
  public static final int ACTIVE = 1;
  public static final int SHUTDOWN = 2;
  public static final int INACTIVE = 3;
  public static final int DESTROYED = 4;
  private int orbState = 0;
  
  /**
   * Creates only the helpers that need no configuration; pluginRegistry, interceptorManager,
   * propManagers and propList stay null until orbParameters runs, so property and plugin calls
   * need set_parameters to have run first.
   */
  protected ORB()
  {
    _dynamicRequests = new Vector();
    _svResponseReceived = new SynchVariable();
    initialReferenceClient = new InitialReferenceClient(this);
    subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB)this);
  }

 /**
  * Clears the static type code map shared by every ORB and sets it to null so that the next
  * setTypeCode starts again from the saved-field stage; it returns true even if clearing throws.
  */
 private static boolean ibmJVMTidyUp() {

     try {
       if (null != typeCodeMap) { 
           typeCodeMap.clear();
           typeCodeMap = null;
       }
       return true;
     } catch (Exception ex) {
       return true;
     }

 
 }
  public PluginRegistry pluginRegistry()
  {
    return pluginRegistry;
  }
  
  public InterceptorManager getInterceptorManager()
  {
    checkState();
    return interceptorManager;
  }
  
  /**
   * Plugin registry groups one and two load before the default subcontracts are registered,
   * because the thread pool, reader pool and transport are read from registry elements between the
   * later steps.
   */
  protected void initializePrereqPlugins(List pluginClassNames)
  {
    pluginRegistry.loadPrereqPluginsGroupOne(pluginClassNames);
    
    pluginRegistry.loadPrereqPluginsGroupTwo(pluginClassNames);
    
    getSubcontractRegistry().registerDefaultSubcontracts();
    // The bootstrap server is only created when server subcontract 0 is exactly the ServerDelegate
    // class; the comparison is by Class identity, so a subclass does not qualify. The class object
    // is looked up once and cached in a static field.
    if (getSubcontractRegistry().getServerSubcontract(0).getClass() == (serverDelegateClass
            == null ? (serverDelegateClass = classForName("com.ibm.CORBA.iiop.ServerDelegate")) : serverDelegateClass))
    {
      ((com.ibm.CORBA.iiop.ORB)this).createBootstrapServer(null);
    }
    // setThreadPool and setReaderPool throw NullPointerException if the registry has no such
    // element, so group one or two must have supplied them.
    setThreadPool(
      (ThreadPool)pluginRegistry.getElement("com.ibm.CORBA.iiop.ThreadPool"));
    
    setReaderPool(
      (ReaderPool)pluginRegistry.getElement("com.ibm.CORBA.transport.ReaderPool"));
    
    // Group three loads after the pools are in place, and the transport is read from the registry
    // only after group three has loaded.
    pluginRegistry.loadPrereqPluginsGroupThree(pluginClassNames);
    
    setTransport(
      (Transport)pluginRegistry.getElement("com.ibm.CORBA.transport.Transport"));
  }
  
  protected void initializePlugins(List pluginClassNames)
  {
    pluginRegistry.loadPlugins(pluginClassNames);
  }
  
  /**
   * Registers CodecFactory and PICurrent first so that interceptor initializers can resolve them
   * during pre_init, then runs pre-init and post-init over the same interceptor list and hands the
   * PICurrent to initComplete.
   */
  protected void initializeInterceptors(List interceptorClassNames)
  {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "initializeInterceptors:424");
    }
    CodecFactoryImpl codecFactoryImpl = new CodecFactoryImpl(this);
    CurrentImpl currentImpl = new CurrentImpl(this);
    try
    {
      register_initial_reference("CodecFactory", codecFactoryImpl);
      register_initial_reference("PICurrent", currentImpl);
    }
    catch (InvalidName e)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "initializeInterceptors:436", e);
      // A name clash while registering is turned into an INTERNAL system exception, which stops
      // orbParameters.
      throw new INTERNAL("initializeInterceptors:" + e.getMessage(), 1229125016, CompletionStatus.COMPLETED_NO);
    }
    // getInterceptorManager calls checkState, so this only works after orbParameters has set the
    // state to ACTIVE.
    InterceptorManager mgr = getInterceptorManager();
    List interceptors = null;
    interceptors = mgr.runPreInit(interceptorClassNames);
    
    mgr.runPostInit(interceptors);
    
    mgr.initComplete(currentImpl);
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "initializeInterceptors:456");
    }
  }
  
  protected void initializeDynAnyFactory()
  {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "initializeDynAnyFactory:467");
    }
    try
    {
      // Any failure to register the DynAnyFactory is rethrown as INTERNAL with COMPLETED_NO.
      register_initial_reference("DynAnyFactory", new DynAnyFactoryImpl(this));
    }
    catch (Exception e)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "initializeDynAnyFactory:476", e);
      throw new INTERNAL("initializeDynAnyFactory:" + e.getMessage(), 1229125016, CompletionStatus.COMPLETED_NO);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "initializeDynAnyFactory:485");
    }
  }
  
  protected void initializePOA()
  {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "initializePOA:495");
    }
    try
    {
      // POACurrent is registered before the RootPOA is created; a failure in either step becomes
      // INTERNAL and stops initialization.
      register_initial_reference("POACurrent", new POACurrent());
      register_initial_reference("RootPOA", POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB)this));
    }
    catch (Exception e)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "initializePOA:506", e);
      throw new INTERNAL("initializePOA:" + e.getMessage(), 1229125016, CompletionStatus.COMPLETED_NO);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "initializePOA:515");
    }
  }
  
  /**
   * Builds the message and trace loggers once for the whole class. A blank or null class name
   * selects the default RAS manager. A class that fails to load or instantiate also falls back to
   * the default manager, and the error goes to standard error because no logger exists yet.
   */
  private static void initializeORBRas(String className, boolean runningInApplet)
  {
    // ORBRasInitialized is a static Boolean, so concurrent ORB constructions race on this lock and
    // the check, and only one of them builds the loggers.
    synchronized (ORBRasInitialized)
    {
      if (ORBRasInitialized.booleanValue()) {
        return;
      }
      boolean useDefaultRas = ((className == null) || (className.equals("")));
      
      ORBRasManager rm = null;
      if (!useDefaultRas) {
        try
        {
          rm = (ORBRasManager)Util.loadClass(className, null, null).newInstance();
        }
        catch (Exception e)
        {
          useDefaultRas = true;
          System.err.println("Could not start RAS Manager " + className);
          e.printStackTrace();
        }
      }
      if (useDefaultRas) {
        rm = new DefaultORBRasManager();
      }
      ORBRas.orbMsgLogger = rm.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas");
      ORBRas.orbTrcLogger = rm.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas");
      ORBRas.isRunningInApplet = runningInApplet;
      ORBRasInitialized = Boolean.TRUE;
    }
  }
  
  /**
   * The Debug property value picks which loggers to switch: no value means both, "trace" means
   * only the trace logger, "message" means only the message logger, anything else means both.
   */
  private void setDebug(boolean value)
  {
    debug = value;
    String subValue = propList.getProperty("com.ibm.CORBA.Debug");
    setDebug(subValue, value);
  }
  
  private void setDebug(String subValue, boolean value)
  {
    if (subValue == null)
    {
      ORBRas.orbTrcLogger.setLogging(value);
      ORBRas.orbMsgLogger.setLogging(value);
    }
    else if (subValue.equals("trace"))
    {
      // For example Debug=trace switches trace logging on and leaves message logging as it was.
      ORBRas.orbTrcLogger.setLogging(value);
    }
    else if (subValue.equals("message"))
    {
      ORBRas.orbMsgLogger.setLogging(value);
    }
    else
    {
      ORBRas.orbTrcLogger.setLogging(value);
      ORBRas.orbMsgLogger.setLogging(value);
    }
  }
  
  /**
   * Sends logger output to the path in Debug.Output, choosing the loggers by the same Debug
   * sub-value rules as setDebug.
   */
  private void setDebugFile()
  {
    String value = propList.getProperty("com.ibm.CORBA.Debug.Output");
    String subValue = propList.getProperty("com.ibm.CORBA.Debug");
    if (subValue == null)
    {
      ORBRas.orbTrcLogger.setLoggingOutput(value);
      ORBRas.orbMsgLogger.setLoggingOutput(value);
    }
    else if (subValue.equals("trace"))
    {
      ORBRas.orbTrcLogger.setLoggingOutput(value);
    }
    else if (subValue.equals("message"))
    {
      ORBRas.orbMsgLogger.setLoggingOutput(value);
    }
    else
    {
      ORBRas.orbTrcLogger.setLoggingOutput(value);
      ORBRas.orbMsgLogger.setLoggingOutput(value);
    }
  }
  
  private void dprint(String message)
  {
    Utility.dprint(this, message);
  }
  
  protected int getServerId()
  {
    return serverId;
  }
  
  /**
   * Looks up which PropertyManager claimed the key in readProperties and asks that manager for the
   * value; an unknown or null key returns null instead of throwing.
   */
  protected String getProperty(String key)
  {
    if (key != null) {
      if (propManagers.containsKey(key)) {
        return ((PropertyManager)propManagers.get(key)).getProperty(key);
      }
    }
    return null;
  }
  
  /**
   * Writes go to the manager that owns the key; false means no manager owns it, or the owning
   * manager refused the value.
   */
  public boolean setProperty(String key, String value)
  {
    if (key != null) {
      if (propManagers.containsKey(key)) {
        return ((PropertyManager)propManagers.get(key)).setProperty(key, value);
      }
    }
    return false;
  }
  
  protected String getBootstrapHost()
  {
    return ORBInitialHost;
  }
  
  protected String getLocalHost()
  {
    return ORBServerHost;
  }
  
  /**
   * Returns the local machine's IP address as text; a lookup failure is reported as INTERNAL, so
   * the defaults that call this can stop ORB setup.
   */
  private String getLocalHost2()
  {
    String localHost = "";
    try
    {
      localHost = InetAddress.getLocalHost().getHostAddress();
    }
    catch (Exception ex)
    {
      ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.corba.ORB", "getLocalHost2:721", ex);
      throw new INTERNAL("getLocalHost2:" + ex.getMessage(), 1229124995, CompletionStatus.COMPLETED_NO);
    }
    return localHost;
  }
  
  /**
   * A missing BootstrapPort makes parseInt(null) throw NumberFormatException, so the default 2809
   * is used and written back into propList; for example an absent property or "abc" both give
   * 2809, and later reads find "2809".
   */
  protected int getBootstrapPort()
  {
    int defaultPort = 0;
    try
    {
      defaultPort = Integer.parseInt(propList.getProperty("com.ibm.CORBA.BootstrapPort"));
    }
    catch (NumberFormatException e)
    {
      defaultPort = 2809;
      if (debug) {
        dprint("caught exception while reading bootstrap server port number " + e);
      }
      propList.put("com.ibm.CORBA.BootstrapPort", String.valueOf(defaultPort));
    }
    return defaultPort;
  }
  
  /**
   * Returns null both when InitialReferencesURL is unset and when it is malformed; the malformed
   * case is only traced.
   */
  protected URL getInitialReferencesURL()
  {
    URL initialServices = null;
    String servicesURL = propList.getProperty("com.ibm.CORBA.InitialReferencesURL");
    if (servicesURL != null) {
      try
      {
        initialServices = new URL(servicesURL);
      }
      catch (MalformedURLException mue)
      {
        ORBRas.orbTrcLogger.exception(4104L, this, "getInitialReferencesURL:767", mue);
      }
    }
    return initialServices;
  }
  
  /**
   * Returns 0 when ListenerPort is missing or is not an integer.
   */
  public synchronized int getListenerPort()
  {
    int value = 0;
    String listenerPort = propList.getProperty("com.ibm.CORBA.ListenerPort");
    if (listenerPort != null) {
      try
      {
        value = Integer.parseInt(listenerPort);
      }
      catch (NumberFormatException e)
      {
        value = 0;
        if (debug) {
          dprint("caught exception while reading listener port number " + e);
        }
      }
    }
    return value;
  }
  
  /**
   * Throws a NullPointerException with a message when no pool has been set, which is the case
   * until initializePrereqPlugins has run.
   */
  protected ThreadPool getThreadPool()
  {
    if (fThreadPool == null)
    {
      NullPointerException err = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetThreadPool"));
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this, "getThreadPool:816", err.toString());
      }
      throw err;
    }
    synchronized (fThreadPoolKey)
    {
      return fThreadPool;
    }
  }
  
  /**
   * Replacing one pool with another calls cleanup on the old one first; setting the same pool
   * again skips cleanup.
   */
  protected void setThreadPool(ThreadPool p)
  {
    if (p == null)
    {
      NullPointerException err = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetThreadPool"));
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this, "setThreadPool:839", err.toString());
      }
      throw err;
    }
    synchronized (fThreadPoolKey)
    {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this, "setThreadPool:846", "Setting ThreadPool plugin={0}", p);
      }
      if ((p != fThreadPool) && (fThreadPool != null)) {
        fThreadPool.cleanup();
      }
      fThreadPool = p;
    }
  }
  
  public ReaderPool getReaderPool()
  {
    if (fReaderPool == null)
    {
      NullPointerException err = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetReaderPool"));
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this, "getReaderPool:881", err.toString());
      }
      throw err;
    }
    synchronized (fReaderPoolKey)
    {
      return fReaderPool;
    }
  }
  
  /**
   * Unlike setThreadPool, replacing the reader pool does not clean up the previous one.
   */
  protected void setReaderPool(ReaderPool p)
  {
    if (p == null)
    {
      NullPointerException err = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetReaderPool"));
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this, "setReaderPool:903", err.toString());
      }
      throw err;
    }
    synchronized (fReaderPoolKey)
    {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this, "setReaderPool:910", "Setting ReaderPool plugin={0}", p);
      }
      fReaderPool = p;
    }
  }
  
  /**
   * Null is rejected; otherwise the transport is passed to the transport manager under the
   * transport lock.
   */
  protected void setTransport(Transport trans)
  {
    if (trans == null)
    {
      NullPointerException err = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetTransport"));
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this, "setTransport:946", err.toString());
      }
      throw err;
    }
    synchronized (fTransportKey)
    {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this, "setTransport:954", "Setting Transport plugin", trans);
      }
      getTransportManager().setTransport(trans);
    }
  }
  
  /**
   * Looks the plugin up lazily and caches it; a null lookup is not cached, so it is retried on the
   * next call.
   */
  public WLMPlugin getWLMPlugin()
  {
    if ((fWLMPlugin == null) && (pluginRegistry != null)) {
      fWLMPlugin = ((WLMPlugin)pluginRegistry.getPlugin("com.ibm.CORBA.iiop.WLMPlugin"));
    }
    return fWLMPlugin;
  }
  
  protected ObjectResolver getObjectResolver()
  {
    return objectResolver;
  }
  
  /**
   * Needs an ObjectResolver, which set_parameters(String[], Properties) reads from the init
   * properties. Creates the reference through server subcontract 1 with no user key, and wraps any
   * failure as OBJ_ADAPTER.
   */
  public void register(org.omg.CORBA.Object object, Profile profile)
  {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "register:1022", object.getClass().getName());
    }
    if (objectResolver == null)
    {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this, "register:1028", com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
      }
      throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126548, CompletionStatus.COMPLETED_NO);
    }
    try
    {
      getSubcontractRegistry().getServerSubcontract(1).createObjref(null, object, profile);
    }
    catch (Exception e)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "register:1044", e);
      throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1): " + e.getMessage(), 1229126539, CompletionStatus.COMPLETED_NO);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "register:1054");
    }
  }
  
  /**
   * Wraps the raw object id in a UserKeyImpl and uses the keyed register path.
   */
  public void register(org.omg.CORBA.Object object, byte[] objectID, Profile profile)
  {
    UserKeyImpl key = new UserKeyImpl(objectID);
    register(object, key, profile);
  }
  
  /**
   * Same as the profile-only register, except that the user key is passed to server subcontract
   * 1's createObjref.
   */
  public void register(org.omg.CORBA.Object object, UserKey key, Profile profile)
  {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "register:1083", object.getClass().getName());
    }
    if (objectResolver == null)
    {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this, "register:1089", com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
      }
      throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126549, CompletionStatus.COMPLETED_NO);
    }
    try
    {
      getSubcontractRegistry().getServerSubcontract(1).createObjref(key, object, profile);
    }
    catch (Exception e)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "register:1106", e);
      throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:" + e.getMessage(), 1229126540, CompletionStatus.COMPLETED_NO);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "register:1116");
    }
  }
  
  /**
   * Any failure from disconnect, even an OBJ_ADAPTER, is rethrown as a new OBJ_ADAPTER with
   * COMPLETED_MAYBE.
   */
  public void unregister(org.omg.CORBA.Object object)
  {
    try
    {
      disconnect(object);
    }
    catch (Exception e)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "unregister:1134", e);
      throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:" + e.getMessage(), 1229126541, CompletionStatus.COMPLETED_MAYBE);
    }
  }
  
  /**
   * The applet's codebase host becomes appletHost, which checkAppletPropertyDefaults uses as the
   * bootstrap host default; a null applet leaves appletHost and appletCodeBase empty.
   */
  protected void set_parameters(Applet app, Properties props)
  {
    // The applet flag must be set before orbParameters because readProperties and parseProperties
    // choose their sources and defaults from it.
    isRunningInApplet = true;
    initApplet = app;
    initProps = props;
    if (initApplet != null)
    {
      appletHost = initApplet.getCodeBase().getHost();
      appletCodeBase = initApplet.getCodeBase();
    }
    orbParameters(null, initApplet, props);
  }
  
  protected void set_parameters(String[] args, Properties props)
  {
    isRunningInApplet = false;
    arguments = args;
    initProps = props;
    if (props != null) {
      // The object resolver can only come in through the init properties; register fails with
      // OBJ_ADAPTER when it is absent.
      objectResolver = ((ObjectResolver)props.get("com.ibm.CORBA.ObjectResolver"));
    }
    orbParameters(args, null, props);
    
    // Transports are started eagerly only when a ListenerPort was configured.
    String value = propList.getProperty("com.ibm.CORBA.ListenerPort");
    if (value != null) {
      getTransportManager().initTransports();
    }
  }
  
  /**
   * Fixes the initialization order. The state becomes ACTIVE first, so the checkState calls made
   * during setup pass. Plugin and interceptor names are gathered before properties are parsed,
   * properties are parsed before the prerequisite plugins load, interceptors run before the POA is
   * created, and ordinary plugins load last.
   */
  protected void orbParameters(String[] args, Applet app, Properties props)
  {
    setState(1);
    
    pluginRegistry = new PluginRegistry(this);
    
    interceptorManager = new InterceptorManager(this);
    
    interceptorList = new ArrayList();
    pluginList = new ArrayList();
    
    propManagers = new HashMap();
    
    // propList is obtained from the built-in property manager, and parseProperties reads every
    // setting from it.
    orbPropMgr = new BuiltinPropertyManager((com.ibm.CORBA.iiop.ORB)this);
    propList = orbPropMgr.getProperties();
    
    extractPlugins(interceptorList, pluginList, getSystemPropertyList(), props);
    
    parseProperties(propList);
    // A separate fragment buffer pool exists only when fragmenting is on and the fragment size
    // differs from the CDR default buffer size; otherwise getBufferPool returns null.
    if ((fragmentSize > 0) && (fragmentSize != CDROutputStream.getDefaultBufferSize())) {
      bufferPool = new BufferPool("fragBufferPool", fragmentSize, outputBufferListSize);
    }
    initializePrereqPlugins(pluginList);
    
    // Default initial references are applied from the command-line arguments first and then from
    // the properties.
    initialReferenceClient.setDefaultRefs(args);
    
    initialReferenceClient.setDefaultRefsFromProperties(props);
    
    initializeInterceptors(interceptorList);
    
    initializePOA();
    
    initializeDynAnyFactory();
    
    initializePlugins(pluginList);
  }
  
  /**
   * Returns a copy of the manager's name array, so callers can change the result without touching
   * the manager's array.
   */
  protected String[] getPropertyNames()
  {
    String[] tmpArr = orbPropMgr.getPropertyNames();
    String[] retArr = new String[tmpArr.length];
    System.arraycopy(tmpArr, 0, retArr, 0, retArr.length);
    return retArr;
  }
  
  /**
   * This base version treats no -ORB option as a single-word flag, so every -ORB option here takes
   * the next argument as its value; overrides can change that per name.
   */
  protected boolean singleParam(String name)
  {
    return false;
  }
  
  /**
   * Each "-ORBx v" pair is stored twice: under the standard prefix plus "ORBx" and under the
   * second prefix plus "x". For example "-ORBInitialPort 2809" yields "...ORBInitialPort" and
   * "...InitialPort" both set to 2809. The consumed value is skipped, and an option at the end
   * without a value is ignored. The results then pass through the requested-name filter.
   */
  protected void findPropertiesFromArgs(Properties props, String[] args, String[] propNames)
  {
    if (args == null) {
      return;
    }
    Properties propList = new Properties();
    for (int i = 0; i < args.length; i++) {
      if ((args[i] != null) && (args[i].startsWith("-ORB")))
      {
        if (singleParam(args[i]))
        {
          propList.put(
            "org.omg.CORBA." + args[i].substring(1), args[i]);
          propList.put(
            "com.ibm.CORBA." + args[i].substring(4), args[i]);
        }
        else if ((i + 1 < args.length) && (args[(i + 1)] != null))
        {
          propList.put(
            "org.omg.CORBA." + args[i].substring(1), args[(i + 1)]);
          propList.put(
            "com.ibm.CORBA." + args[i].substring(4), args[(i + 1)]);
          i++;
        }
      }
    }
    findPropertiesFromProperties(props, propList, propNames);
  }
  
  /**
   * Applet parameters are read only for the requested names. Afterwards every URL-type property
   * already in the result is resolved against the document base, for example "refs.txt" becomes an
   * absolute URL next to the page. A malformed URL is left as it was.
   */
  protected void findPropertiesFromApplet(Properties props, Applet app, String[] propNames, String[] URLNames)
  {
    if (app == null) {
      return;
    }
    Properties propList = new Properties();
    for (int i = 0; i < propNames.length; i++)
    {
      String value = app.getParameter(propNames[i]);
      if (value != null) {
        propList.put(propNames[i], value);
      }
    }
    findPropertiesFromProperties(props, propList, propNames);
    for (int i = 0; i < URLNames.length; i++)
    {
      String relURLStr = props.getProperty(URLNames[i]);
      if (relURLStr != null) {
        try
        {
          URL url = new URL(app.getDocumentBase(), relURLStr);
          props.put(URLNames[i], url.toExternalForm());
        }
        catch (MalformedURLException ex) {}
      }
    }
  }
  
  /**
   * Reads the property inside doPrivileged so that the lookup runs with this class's permissions
   * when a security manager is installed.
   */
  private static String getSystemProperty(String name)
  {
    String result = (String)AccessController.doPrivileged(
      new PrivilegedAction()
      {
        public Object run()
        {
          return System.getProperty(name);
        }
      });
    return result;
  }
  
  private static Properties getSystemPropertyList()
  {
    Properties result = (Properties)AccessController.doPrivileged(
      new PrivilegedAction()
      {
        public Object run()
        {
          return System.getProperties();
        }
      });
    return result;
  }
  
  /**
   * Claims each requested name for mgr, so that later getProperty and setProperty calls route to
   * it; a name already claimed by any manager throws BAD_PARAM. Sources are merged with later ones
   * overwriting earlier ones. In an application the order is the java.home file, the user.home
   * file, system properties, init properties and then arguments. In an applet it is the two files,
   * the init properties and then applet parameters. The result holds only the requested names.
   */
  protected Properties readProperties(PropertyManager mgr, String[] propNames, String[] URLNames)
  {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "readProperties:1437", mgr.getClass().getName());
    }
    Properties props = new Properties();
    boolean noPropsRequested = (propNames == null) || (propNames.length == 0);
    // An empty or null name list returns before the null-manager check, so a null manager is
    // allowed in that case.
    if (noPropsRequested) {
      return props;
    }
    if (mgr == null) {
      throw new BAD_PARAM("PropertyManager is null", 1229124129, CompletionStatus.COMPLETED_NO);
    }
    int size = propNames.length;
    for (int i = 0; i < size; i++)
    {
      if (propManagers.containsKey(propNames[i])) {
        throw new BAD_PARAM("Invalid property name: " + propNames[i] + " already managed by " + propManagers.get(propNames[i]), 1229124130, CompletionStatus.COMPLETED_NO);
      }
      propManagers.put(propNames[i], mgr);
    }
    String home = System.getProperty("java.home");
    String sys_filename = home + File.separator + "lib" + File.separator + Constants.orb_properties;
    
    home = System.getProperty("user.home");
    String user_filename = home + File.separator + Constants.orb_properties;
    if (!isRunningInApplet)
    {
      findPropertiesFromProperties(props, getPropertiesFromFile(sys_filename), propNames);
      
      findPropertiesFromProperties(props, getPropertiesFromFile(user_filename), propNames);
      
      findORBPropertiesFromSystem(props, propNames);
      
      findPropertiesFromProperties(props, initProps, propNames);
      
      findPropertiesFromArgs(props, arguments, propNames);
    }
    else
    {
      findPropertiesFromProperties(props, getPropertiesFromFile(sys_filename), propNames);
      
      findPropertiesFromProperties(props, getPropertiesFromFile(user_filename), propNames);
      
      findPropertiesFromProperties(props, initProps, propNames);
      
      findPropertiesFromApplet(props, initApplet, propNames, URLNames);
    }
    // Builds a trace string like "{a=1,\nb=****...}", masking the keys listed in hiddenProperties.
    StringBuffer pout = new StringBuffer();
    Iterator iter = props.entrySet().iterator();
    for (pout.append("{"); iter.hasNext();)
    {
      Map.Entry entry = (Map.Entry)iter.next();
      String key = (String)entry.getKey();
      if ((hiddenProperties != null) && (hiddenProperties.contains(key))) {
        pout.append(key + "=" + "************");
      } else {
        pout.append(key + "=" + entry.getValue());
      }
      if (iter.hasNext()) {
        pout.append(",\n");
      }
    }
    pout.append("}");
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "readProperties:1510", pout.toString());
    }
    return props;
  }
  
  /**
   * Never returns null: a missing file gives empty Properties without an error, and an unreadable
   * file gives whatever loaded before the IOException, which is then traced.
   */
  private Properties getPropertiesFromFile(final String filename)
  {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "getPropertiesFromFile:1525", "looking for file: " + filename);
    }
    Properties result = (Properties)AccessController.doPrivileged(
      new PrivilegedAction()
      {
        public Object run()
        {
          Properties localProps = new Properties();
          try
          {
            File file = new File(filename);
            if (!file.exists())
            {
              if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "getPropertiesFromFile:1537", "File: " + file + " not found.");
              }
              return localProps;
            }
            FileInputStream propFile = new FileInputStream(file);
            try
            {
              localProps.load(propFile);
            }
            finally
            {
              // The stream is closed in finally, so a failed load does not leave the file open.
              propFile.close();
            }
            if (ORBRas.isTrcLogging) {
              ORBRas.orbTrcLogger.trace(4112L, this, "getPropertiesFromFile:1551", "File: " + file + " successfully read.");
            }
          }
          catch (IOException io)
          {
            if (ORBRas.isTrcLogging) {
              ORBRas.orbTrcLogger.trace(4112L, this, "getPropertiesFromFile:1557", "File: " + filename + " could not be read.");
            }
            ORBRas.orbTrcLogger.exception(4104L, this, "getPropertiesFromFile:1560", io);
          }
          return localProps;
        }
      });
    return result;
  }
  
  /**
   * Copies only the requested names from the system properties, then applies the same deprecation
   * and filtering rules as the other sources.
   */
  private void findORBPropertiesFromSystem(Properties props, String[] propNames)
  {
    Properties propList = new Properties();
    for (int i = 0; i < propNames.length; i++)
    {
      String value = System.getProperty(propNames[i]);
      if (value != null) {
        propList.put(propNames[i], value);
      }
    }
    findPropertiesFromProperties(props, propList, propNames);
  }
  
  /**
   * A null source is ignored. Deprecated keys are first mapped inside the source itself, which
   * adds keys to the caller's object, and then only String values of the requested names are
   * copied, overwriting what earlier sources put in propList.
   */
  protected void findPropertiesFromProperties(Properties propList, Properties source, String[] PropNames)
  {
    if (source == null) {
      return;
    }
    checkForDeprecatedProperties(source);
    for (int i = 0; i < PropNames.length; i++)
    {
      Object value = source.getProperty(PropNames[i]);
      if ((value != null) && ((value instanceof String))) {
        propList.put(PropNames[i], value);
      }
    }
  }
  
  /**
   * Scans the system-wide file, the user file, system properties and application properties in
   * that order; since duplicates are skipped, the earliest source decides each name's position in
   * the lists.
   */
  protected void extractPlugins(List interceptorList, List pluginList, Properties systemProperties, Properties applicationProperties)
  {
    String home = getSystemProperty("java.home");
    String sys_filename = home + File.separator + "lib" + File.separator + Constants.orb_properties;
    
    home = getSystemProperty("user.home");
    String user_filename = home + File.separator + Constants.orb_properties;
    
    Properties sysProps = getPropertiesFromFile(sys_filename);
    Properties userProps = getPropertiesFromFile(user_filename);
    
    extractPlugins(interceptorList, pluginList, sysProps);
    extractPlugins(interceptorList, pluginList, userProps);
    
    extractPlugins(interceptorList, pluginList, systemProperties);
    extractPlugins(interceptorList, pluginList, applicationProperties);
  }
  
  /**
   * Only the property name matters: the class name is the text after the prefix, and the value is
   * ignored. For example a key made of the initializer prefix plus "a.b.Init" adds "a.b.Init" to
   * interceptorList. A key equal to the bare prefix gives an empty name and is skipped.
   */
  protected void extractPlugins(List interceptorList, List pluginList, Properties props)
  {
    if (props == null) {
      return;
    }
    Enumeration propNamesEnum = props.propertyNames();
    while (propNamesEnum.hasMoreElements())
    {
      String propName = (String)propNamesEnum.nextElement();
      if (propName.startsWith("org.omg.PortableInterceptor.ORBInitializerClass."))
      {
        String interceptor = propName.substring("org.omg.PortableInterceptor.ORBInitializerClass.".length());
        if (interceptor.length() > 0) {
          if (interceptorList.contains(interceptor))
          {
            if (ORBRas.isTrcLogging) {
              ORBRas.orbTrcLogger.trace(8208L, this, "extractPlugins:1651", "Interceptor: " + interceptor + " skipped, already specified ");
            }
          }
          else {
            interceptorList.add(interceptor);
          }
        }
      }
      else if (propName.startsWith("com.ibm.CORBA.ORBPluginClass."))
      {
        String plugin = propName.substring("com.ibm.CORBA.ORBPluginClass.".length());
        if (plugin.length() > 0) {
          if (pluginList.contains(plugin))
          {
            if (ORBRas.isTrcLogging) {
              ORBRas.orbTrcLogger.trace(8208L, this, "extractPlugins:1663", "Plugin: " + plugin + " skipped, already specified ");
            }
          }
          else {
            pluginList.add(plugin);
          }
        }
      }
    }
  }
  
  protected void checkForDeprecatedProperty(Properties props, String newKey, String oldKey)
  {
    checkForDeprecatedProperty(props, newKey, oldKey, null);
  }
  
  /**
   * The new key wins whenever it holds a non-empty value. Otherwise the old key's value is copied,
   * translated through valueMap if one is given. For example an old value "true" becomes "always",
   * while an unmapped old value such as "yes" leaves the new key unset and is only traced.
   */
  protected void checkForDeprecatedProperty(Properties props, String newKey, String oldKey, HashMap valueMap)
  {
    String methodName = "checkForDeprecatedProperty";
    String valueInNewKey = props.getProperty(newKey);
    if ((valueInNewKey == null) || (valueInNewKey.equals("")))
    {
      String valueInOldKey = props.getProperty(oldKey);
      if (valueInOldKey != null)
      {
        String replacementValue;
        if (valueMap != null)
        {
          replacementValue = (String)valueMap.get(valueInOldKey);
          if ((replacementValue == null) && (ORBRas.isTrcLogging)) {
            ORBRas.orbTrcLogger.trace(8208L, this, methodName + ":" + 1699, "Invalid value (" + valueInOldKey + ") given for " + "deprecated property " + oldKey + ". The property will not be set.");
          }
        }
        else
        {
          replacementValue = valueInOldKey;
        }
        if (replacementValue != null) {
          props.put(newKey, replacementValue);
        }
      }
    }
  }
  
  /**
   * Each pair is new key then old key; the last pair translates its boolean value through
   * sendConnectionContextsMap.
   */
  protected void checkForDeprecatedProperties(Properties props)
  {
    checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapHost", "org.omg.CORBA.ORBInitialHost");
    
    checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapPort", "org.omg.CORBA.ORBInitialPort");
    
    checkForDeprecatedProperty(props, "com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices");
    
    checkForDeprecatedProperty(props, "com.ibm.CORBA.ListenerPort", "com.sun.CORBA.ORBServerPort");
    
    checkForDeprecatedProperty(props, "com.ibm.CORBA.LocalHost", "com.sun.CORBA.ORBServerHost");
    
    checkForDeprecatedProperty(props, "com.ibm.CORBA.SendConnectionContexts", "com.ibm.CORBA.sendCodeSetContext", sendConnectionContextsMap);
  }
  
  /**
   * In an applet the bootstrap host defaults to the host the applet came from. The port defaults
   * to 2809 and the local host to this machine's address; a blank value counts as missing.
   */
  protected void checkAppletPropertyDefaults(Properties props)
  {
    String value = props.getProperty("com.ibm.CORBA.BootstrapHost");
    if ((value == null) || (value.equals(""))) {
      props.put("com.ibm.CORBA.BootstrapHost", appletHost);
    }
    value = props.getProperty("com.ibm.CORBA.BootstrapPort");
    if ((value == null) || (value.equals(""))) {
      props.put("com.ibm.CORBA.BootstrapPort", String.valueOf(2809));
    }
    value = props.getProperty("com.ibm.CORBA.LocalHost");
    if ((value == null) || (value.equals(""))) {
      props.put("com.ibm.CORBA.LocalHost", getLocalHost2());
    }
  }
  
  /**
   * Outside an applet both the bootstrap host and the local host default to this machine's
   * address, and the port defaults to 2809.
   */
  protected void checkApplicationPropertyDefaults(Properties props)
  {
    String value = props.getProperty("com.ibm.CORBA.BootstrapHost");
    if ((value == null) || (value.equals(""))) {
      props.put("com.ibm.CORBA.BootstrapHost", getLocalHost2());
    }
    value = props.getProperty("com.ibm.CORBA.BootstrapPort");
    if ((value == null) || (value.equals(""))) {
      props.put("com.ibm.CORBA.BootstrapPort", String.valueOf(2809));
    }
    value = props.getProperty("com.ibm.CORBA.LocalHost");
    if ((value == null) || (value.equals(""))) {
      props.put("com.ibm.CORBA.LocalHost", getLocalHost2());
    }
  }
  
  protected void checkPropertyDefaults(Properties props)
  {
    if (isRunningInApplet) {
      checkAppletPropertyDefaults(props);
    } else {
      checkApplicationPropertyDefaults(props);
    }
  }
  
  /**
   * Turns the merged properties into fields. Invalid numbers usually leave the previous value and
   * only log the problem, while out-of-range numbers are clamped or reset as noted per setting.
   */
  protected void parseProperties(Properties props)
  {
    // RAS must be initialized first, because the rest of this method logs through
    // ORBRas.orbTrcLogger, even when trace logging is off.
    initializeORBRas(props.getProperty("com.ibm.CORBA.RasManager"), isRunningInApplet);
    if (props.getProperty("com.ibm.CORBA.Debug") != null) {
      setDebug(true);
    }
    if (props.getProperty("com.ibm.CORBA.Debug.Output") != null) {
      setDebugFile();
    }
    hiddenProperties = new Vector();
    String hideList = props.getProperty("com.ibm.CORBA.HidePropertyValues");
    if (hideList != null)
    {
      // Tokens are split on commas without trimming, so "a, b" hides "a" and " b" with its leading
      // space.
      StringTokenizer st = new StringTokenizer(hideList, ",");
      while (st.hasMoreElements()) {
        hiddenProperties.add(st.nextElement());
      }
    }
    Version.logVersions();
    
    Version.checkVersions();
    
    String value = props.getProperty("com.ibm.CORBA.CodebaseURLEnabled");
    if (value != null)
    {
      // Boolean.valueOf gives true only for "true" in any letter case; every other value gives
      // false.
      codebaseURLEnabled = Boolean.valueOf(value).booleanValue();
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1837", "com.ibm.CORBA.CodebaseURLEnabled=" + value);
      }
    }
    value = props.getProperty("com.ibm.CORBA.BootstrapHost");
    if (value != null) {
      ORBInitialHost = value;
    }
    // A non-numeric BootstrapPort is only logged; ORBInitialPort keeps its earlier value and the
    // initial services port is not updated.
    value = props.getProperty("com.ibm.CORBA.BootstrapPort");
    try
    {
      if (value != null)
      {
        ORBInitialPort = Integer.parseInt(value);
        
        initialReferenceClient.setInitialServicesPort(ORBInitialPort);
      }
    }
    catch (NumberFormatException ex)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:1857", ex);
    }
    value = props.getProperty("com.ibm.CORBA.LocalHost");
    if (value != null) {
      ORBServerHost = value;
    }
    value = props.getProperty("com.ibm.CORBA.ListenerPort");
    try
    {
      if (value != null) {
        ORBServerPort = Integer.parseInt(value);
      }
    }
    catch (NumberFormatException ex)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:1874", ex);
    }
    value = props.getProperty("com.ibm.CORBA.InitialReferencesURL");
    try
    {
      if (value != null) {
        initialReferenceClient.setServicesURL(new URL(value));
      }
    }
    catch (IOException ex)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:1886", ex);
    }
    // If the Java encoding maps to 0, 65792 or 65801, the char codeset falls back to 83951617 and
    // the rejected name is traced.
    value = props.getProperty("com.ibm.CORBA.ORBCharEncoding");
    if (value != null)
    {
      charEncoding = CodeSetMapping.mapFromJavaEncoding(value);
      if ((charEncoding == 0) || (charEncoding == 65792) || (charEncoding == 65801))
      {
        charEncoding = 83951617;
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1901", "Unrecognized ORBCharEncoding specificed: " + value);
        }
      }
    }
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1910", "ORB Native Codeset (char) = " + CodeSetMapping.mapToJavaEncoding(charEncoding) + " (" + Integer.toHexString(charEncoding) + ")");
      
      ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1916", "ORB Native Codeset (wchar) = " + CodeSetMapping.mapToJavaEncoding(wcharEncoding) + " (" + Integer.toHexString(wcharEncoding) + ")");
    }
    value = props.getProperty("com.ibm.CORBA.ORBWCharDefault");
    if ((value != null) && (value.equalsIgnoreCase("UCS2"))) {
      wcharDefault = 65792;
    }
    // Only the exact string "true" turns callbacks on, and any other value, or no value, sets them
    // off again.
    value = props.getProperty("com.ibm.CORBA.enableClientCallbacks");
    if ((value != null) && (value.equals("true"))) {
      clientCallback = true;
    } else {
      clientCallback = false;
    }
    // Unlike callbacks, this flag and NoLocalInterceptors are only ever switched on here, never
    // back off.
    value = props.getProperty("com.ibm.CORBA.enableLocateRequest");
    if ((value != null) && (value.equals("true"))) {
      useLocateRequest = true;
    }
    value = props.getProperty("com.ibm.CORBA.NoLocalInterceptors");
    if ((value != null) && (value.equals("true"))) {
      noLocalInterceptors = true;
    }
    value = props.getProperty("com.ibm.CORBA.BufferSize");
    if (value != null) {
      try
      {
        bufferSize = Integer.parseInt(value);
        // Sizes under 24 are raised to 24; a non-numeric value keeps the previous size.
        if (bufferSize < 24) {
          bufferSize = 24;
        }
      }
      catch (NumberFormatException ex) {}
    }
    value = props.getProperty("com.ibm.CORBA.FragmentSize");
    if (value != null) {
      try
      {
        fragmentSize = Integer.parseInt(value);
      }
      catch (NumberFormatException ex) {}
    }
    // Zero means no fragmenting and is kept as it is. Other values are raised to at least 64 and
    // rounded down to a multiple of 8: 100 gives 96, 30 gives 64, and any negative value gives 64.
    if (fragmentSize != 0)
    {
      if (fragmentSize < 64) {
        fragmentSize = 64;
      }
      fragmentSize = fragmentSize / 8 * 8;
    }
    value = props.getProperty("com.ibm.CORBA.MaxBufferPoolSize");
    if (value != null) {
      try
      {
        outputBufferListSize = Integer.parseInt(value);
      }
      catch (NumberFormatException ex) {}
    }
    // Clamped to 1..10, for example 0 becomes 1 and 25 becomes 10.
    value = props.getProperty("com.ibm.CORBA.requestRetriesCount");
    if (value != null) {
      try
      {
        requestRetriesCount = Integer.parseInt(value);
        if (requestRetriesCount < 1)
        {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2007", "requestRetriesCount was " + requestRetriesCount + "; set to 1");
          }
          requestRetriesCount = 1;
        }
        if (requestRetriesCount > 10)
        {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2016", "requestRetriesCount was " + requestRetriesCount + "; set to " + 10);
          }
          requestRetriesCount = 10;
        }
      }
      catch (NumberFormatException ex)
      {
        ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2024", ex);
      }
    }
    // Delay in milliseconds clamped to 0..60000; 90000 becomes 60000.
    value = props.getProperty("com.ibm.CORBA.requestRetriesDelay");
    if (value != null) {
      try
      {
        requestRetriesDelay = Integer.parseInt(value);
        if (requestRetriesDelay < 0)
        {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2038", "requestRetriesDelay was " + requestRetriesDelay + "; set to 0");
          }
          requestRetriesDelay = 0;
        }
        if (requestRetriesDelay > 60000)
        {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2047", "requestRetriesDelay was " + requestRetriesDelay + "; set to " + 60000);
          }
          requestRetriesDelay = 60000;
        }
      }
      catch (NumberFormatException ex)
      {
        ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2055", ex);
      }
    }
    value = props.getProperty("com.ibm.CORBA.RequestTimeout");
    if (value != null) {
      try
      {
        // The seconds are scaled to milliseconds in long arithmetic and clamped to -1..2147483647;
        // a negative result then becomes 0. For example 3000000 s is 3000000000 ms and becomes
        // 2147483647, and -5 s becomes 0.
        long requestTimeoutMs = 1000L * Integer.parseInt(value);
        requestTimeout = (int)Math.max(-1L, Math.min(requestTimeoutMs, 2147483647L));
        if (requestTimeout < 0)
        {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2071", "requestTimeout was " + requestTimeout + "; set to 1");
          }
          requestTimeout = 0;
        }
        if (requestTimeoutMs > 2147483647L)
        {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2080", "requestTimeout was " + requestTimeoutMs + "; set to " + 2147483647);
          }
          requestTimeout = 2147483647;
        }
      }
      catch (NumberFormatException ex)
      {
        ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2088", ex);
      }
    }
    value = props.getProperty("com.ibm.CORBA.LocateRequestTimeout");
    if (value != null) {
      try
      {
        // Seconds are converted to milliseconds with int arithmetic, and a negative result becomes
        // 0; for example 30 gives 30000.
        locateRequestTimeout = (1000 * Integer.parseInt(value));
        if (locateRequestTimeout < 0)
        {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2102", "locateRequestTimeout was " + locateRequestTimeout + "; set to 0");
          }
          locateRequestTimeout = 0;
        }
        if (locateRequestTimeout > 2147483647)
        {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2111", "locateRequestTimeout was " + locateRequestTimeout + "; set to " + 2147483647);
          }
          locateRequestTimeout = 2147483647;
        }
      }
      catch (NumberFormatException ex)
      {
        ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2119", ex);
      }
    }
    value = props.getProperty("com.ibm.CORBA.FragmentTimeout");
    if (value != null) {
      try
      {
        // Seconds to milliseconds; a negative value returns to the 300000 default and anything
        // above 600000 is capped, so 900 s becomes 600000.
        fragmentTimeout = (1000 * Integer.parseInt(value));
        if (fragmentTimeout < 0)
        {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2135", "fragmentTimeout was " + fragmentTimeout / 1000 + "; set to " + 300 + " s");
          }
          fragmentTimeout = 300000;
        }
        if (fragmentTimeout > 600000)
        {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2144", "fragmentTimeout was " + fragmentTimeout / 1000 + "; set to " + 600 + " s");
          }
          fragmentTimeout = 600000;
        }
      }
      catch (NumberFormatException ex)
      {
        ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2152", ex);
      }
    }
    // The server id is taken only outside applets; inside an applet it stays -1.
    value = props.getProperty("com.ibm.CORBA.ServerId");
    if ((value != null) && (!isRunningInApplet)) {
      try
      {
        serverId = Integer.parseInt(value);
      }
      catch (NumberFormatException ex)
      {
        ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2167", ex);
      }
    }
    highWaterMark = 240;
    lowWaterMark = 100;
    try
    {
      // Zero is accepted as a maximum; negative values keep the default 240.
      value = props.getProperty("com.ibm.CORBA.MaxOpenConnections");
      if ((value != null) && (!value.equals("")))
      {
        int max = Integer.parseInt(value);
        if (max >= 0) {
          highWaterMark = max;
        }
      }
    }
    catch (NumberFormatException ex)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2186", ex);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2192", "The value of the property com.ibm.CORBA.MaxOpenConnections\" is " + value + " The highWaterMark has been set to " + highWaterMark);
    }
    try
    {
      value = props.getProperty("com.ibm.CORBA.MinOpenConnections");
      if ((value != null) && (!value.equals("")))
      {
        // The minimum must be positive, and it is then capped at the high mark: Max=50 with Min=80
        // gives a low mark of 50.
        int min = Integer.parseInt(value);
        if (min > 0) {
          lowWaterMark = min;
        }
      }
      if (lowWaterMark > highWaterMark) {
        lowWaterMark = highWaterMark;
      }
    }
    catch (NumberFormatException ex)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2214", ex);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2220", "The value of the property \"com.ibm.CORBA.MinOpenConnections\" is " + value + " The lowWaterMark has been set to " + lowWaterMark);
    }
    value = props.getProperty("com.ibm.CORBA.ServerSocketQueueDepth");
    if (value != null)
    {
      try
      {
        queueDepth = Integer.parseInt(value);
      }
      catch (NumberFormatException ex)
      {
        ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2237", ex);
      }
      // The floor of 50 also applies after a parse failure, so an invalid value gives 50.
      if (queueDepth < 50) {
        queueDepth = 50;
      }
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2244", "ServerSocketQueueDepth is " + value + ". Value set to " + queueDepth);
      }
    }
    value = props.getProperty("com.ibm.CORBA.GIOPAddressingDisposition");
    if (value != null)
    {
      try
      {
        addressingDisposition = Short.parseShort(value);
        // Values outside 0..2 fall back to 0; a value that does not parse as a short keeps the
        // previous setting.
        if ((addressingDisposition < 0) || (addressingDisposition > 2)) {
          addressingDisposition = 0;
        }
      }
      catch (NumberFormatException ex)
      {
        ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2260", ex);
      }
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties2265", "AddressingDisposition is " + value + ". Value set to " + addressingDisposition);
      }
    }
    value = props.getProperty("com.ibm.CORBA.SendingContextRunTimeSupported");
    // No value means supported; a given value counts as true only when it is "true" in any letter
    // case.
    cbSupported = value == null ? true : Boolean.valueOf(value).booleanValue();
    value = props.getProperty("com.ibm.CORBA.ThreadPool.IsGrowable");
    if (value != null) {
      // An empty value counts as true; any value other than "true" or "false" sets false and is
      // always traced, whether or not trace logging is on.
      if ((value.equals("true")) || (value.equals("")))
      {
        tpIsGrowable = true;
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2283", "The value of the property com.ibm.CORBA.ThreadPool.IsGrowable is " + tpIsGrowable + ".");
        }
      }
      else if (value.equals("false"))
      {
        tpIsGrowable = false;
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2294", "The value of the property com.ibm.CORBA.ThreadPool.IsGrowable is " + tpIsGrowable + ".");
        }
      }
      else
      {
        tpIsGrowable = false;
        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2304", "Invalid value '" + value + "' specified for " + "com.ibm.CORBA.ThreadPool.IsGrowable. Property " + "has been set to " + "false" + ".");
      }
    }
    // This must follow IsGrowable, because a maximum of 0 is refused unless the pool is growable;
    // refused and negative values keep the earlier maximum.
    value = props.getProperty("com.ibm.CORBA.ThreadPool.MaximumSize");
    if (value != null) {
      try
      {
        int size = Integer.parseInt(value);
        if ((size == 0) && (!tpIsGrowable))
        {
          ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2318", "Property com.ibm.CORBA.ThreadPool.MaximumSize cannot be set to " + value + " when property " + "com.ibm.CORBA.ThreadPool.IsGrowable is set to false." + " Property has been set to the default value (" + tpMaxSize + ").");
        }
        else if (size < 0)
        {
          ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2328", "Invalid value '" + value + "' specified for " + "com.ibm.CORBA.ThreadPool.MaximumSize. Property " + "has been set to the default value (" + tpMaxSize + ").");
        }
        else
        {
          tpMaxSize = size;
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2340", "The value of the property com.ibm.CORBA.ThreadPool.MaximumSize is " + value + ".");
          }
        }
      }
      catch (NumberFormatException ex)
      {
        ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2349", ex);
      }
    }
    // This must follow MaximumSize, because a minimum above the maximum is cut down to it: Max=10
    // with Min=20 gives a minimum of 10.
    value = props.getProperty("com.ibm.CORBA.ThreadPool.MinimumSize");
    if (value != null) {
      try
      {
        int size = Integer.parseInt(value);
        if (size > tpMaxSize)
        {
          tpMinSize = tpMaxSize;
          ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2361", "Value of property com.ibm.CORBA.MinimumSize cannot be " + value + " as this is larger than property " + "com.ibm.CORBA.MaximumSize. " + "Property has been set to MaximumSize (" + tpMaxSize + ").");
        }
        else if (size < 0)
        {
          ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2371", "Invalid value '" + value + "' specified for " + "com.ibm.CORBA.ThreadPool.MinimumSize. Property " + "has been set to the default value (" + tpMinSize + ").");
        }
        else
        {
          tpMinSize = size;
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2382", "The value of the property com.ibm.CORBA.ThreadPool.MinimumSize is " + value + ".");
          }
        }
      }
      catch (NumberFormatException ex)
      {
        ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2391", ex);
      }
    }
    value = props.getProperty("com.ibm.CORBA.ThreadPool.InactivityTimeout");
    if (value != null) {
      try
      {
        // -1 and above are accepted; anything below -1 keeps the earlier timeout.
        long time = Long.parseLong(value);
        if (time < -1L)
        {
          ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2403", "Invalid value '" + value + "' specified for " + "com.ibm.CORBA.ThreadPool.InactivityTimout. Property " + "has been set to the default value (" + tpTimeOut + ").");
        }
        else
        {
          tpTimeOut = time;
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2415", "The value of the property com.ibm.CORBA.ThreadPool.InactivityTimeout is " + value + ".");
          }
        }
      }
      catch (NumberFormatException ex)
      {
        ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2424", ex);
      }
    }
    value = props.getProperty("com.ibm.CORBA.AlwaysUseOMG4796");
    if ((value != null) && (value.equals("true")))
    {
      alwaysUseOMG4796 = true;
      if (ORBRas.isTrcLogging) {
	ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2436", "com.ibm.CORBA.AlwaysUseOMG4796 has been set to true.");
      }
    }
    // "always" or "once" choose the mode; any other value falls back to once. Without the property
    // the flag keeps its value, false by default.
    value = props.getProperty("com.ibm.CORBA.SendConnectionContexts");
    if (value != null)
    {
      if (value.equals("always")) {
	alwaysSendConnectionContexts = true;
      } else if (value.equals("once")) {
	alwaysSendConnectionContexts = false;
      } else {
	if (ORBRas.isTrcLogging) {
	  ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2454", "Invalid value (" + value + ") given for " + "com.ibm.CORBA.SendConnectionContexts property. " + "Default value will be used.");
	}

	value = "once";
	alwaysSendConnectionContexts = false;
      }
      if (ORBRas.isTrcLogging) {
	ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2464", "com.ibm.CORBA.SendConnectionContexts=" + value);
      }
    }
  }
  
  protected String getORBInitialHost()
  {
    return ORBInitialHost;
  }
  
  protected int getORBInitialPort()
  {
    return ORBInitialPort;
  }
  
  protected int getCharEncoding()
  {
    return charEncoding;
  }
  
  protected int getWCharEncoding()
  {
    return wcharEncoding;
  }
  
  protected int getWCharDefault()
  {
    return wcharDefault;
  }
  
  public String getORBServerHost()
  {
    return ORBServerHost;
  }
  
  protected int getBufferSize()
  {
    return bufferSize;
  }
  
  public boolean getClientCallback()
  {
    return clientCallback;
  }
  
  protected int getFragmentSize()
  {
    return fragmentSize;
  }
  
  public BufferPool getBufferPool()
  {
    return bufferPool;
  }
  
  protected int getSocketQueueDepth()
  {
    return queueDepth;
  }
  
  protected boolean getAlwaysUseOMG4796()
  {
    return alwaysUseOMG4796;
  }
  
  protected String getAppletHost()
  {
    return appletHost;
  }
  
  protected URL getAppletCodeBase()
  {
    return appletCodeBase;
  }
  
  public OutputStream create_output_stream()
  {
    checkState();
    return newOutputStream();
  }
  
  /**
   * Clearing the cached context makes getPartnerServiceCtx encode the new extended version on its
   * next call.
   */
  protected void setPartnerExtended(short extendedVersion)
  {
    extendedVersionId = extendedVersion;
    partnerVersionCtx = null;
  }
  
  public short getPartnerExtended()
  {
    return extendedVersionId;
  }
  
  /**
   * Packs the ORB major version into the high 16 bits and the minor into the low bits; for example
   * major 1, minor 3 gives 65536 + 3 = 65539.
   */
  public int getPartnerVersion()
  {
    return (PartnerVersionUtil.getORB_MAJOR() << 16) + PartnerVersionUtil.getORB_MINOR();
  }
  
  /**
   * Encodes an endian marker, the extended version as a ushort and the packed version as a ulong,
   * wraps the bytes in service context 1229081874 and caches the result until setPartnerExtended
   * clears it.
   */
  protected ServiceContext getPartnerServiceCtx()
  {
    if (partnerVersionCtx == null)
    {
      com.ibm.CORBA.iiop.CDROutputStream out = newOutputStream();
      out.putEndian();
      out.write_ushort(getPartnerExtended());
      out.write_ulong(getPartnerVersion());
      partnerVersionCtx = new com.ibm.rmi.ServiceContext(1229081874, out.toByteArray());
      
      // The bytes are copied out by toByteArray before the stream's buffer is released.
      out.releaseBuffer();
    }
    return partnerVersionCtx;
  }
  
  /**
   * Built once from the encodings in effect at the first call; later changes to charEncoding are
   * not reflected.
   */
  protected CodeSetComponentInfo getCodeSetComponentInfo()
  {
    if (nativeCodeset == null) {
      nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(getCharEncoding(), getWCharEncoding());
    }
    return nativeCodeset;
  }
  
  /**
   * Built once as an endian marker followed by the single octet 2, sent as service context 17, and
   * reused afterwards.
   */
  protected ServiceContext getStreamFormatVersionCtx()
  {
    if (streamFormatCtx == null)
    {
      com.ibm.CORBA.iiop.CDROutputStream out = newOutputStream();
      out.putEndian();
      out.write_octet((byte)2);
      streamFormatCtx = new com.ibm.rmi.ServiceContext(17, out.toByteArray());
      
      out.releaseBuffer();
    }
    return streamFormatCtx;
  }
  
  protected String[] getArguments()
  {
    return arguments;
  }
  
  public Current get_current()
  {
    throw new NO_IMPLEMENT("get_current() not implemented", 1229125922, CompletionStatus.COMPLETED_NO);
  }
  
  public int getRequestRetriesCount()
  {
    return requestRetriesCount;
  }
  
  public int getRequestRetriesDelay()
  {
    return requestRetriesDelay;
  }
  
  public int getRequestTimeout()
  {
    return requestTimeout;
  }
  
  public int getLocateRequestTimeout()
  {
    return locateRequestTimeout;
  }
  
  public int getFragmentTimeout()
  {
    return fragmentTimeout;
  }
  
  public boolean getLocateRequest()
  {
    return useLocateRequest;
  }
  
  public boolean noLocalInterceptors()
  {
    return noLocalInterceptors;
  }
  
  public boolean getCbSupported()
  {
    return cbSupported;
  }
  
  public boolean getCodebaseURLEnabled()
  {
    return codebaseURLEnabled;
  }
  
  public boolean alwaysSendConnectionContexts()
  {
    return alwaysSendConnectionContexts;
  }
  
  public int getHighWaterMark()
  {
    return highWaterMark;
  }
  
  public int getLowWaterMark()
  {
    return lowWaterMark;
  }
  
  public short getAddressingDisposition()
  {
    return addressingDisposition;
  }
  
  public void setAddressingDisposition(short addrDisp)
  {
    addressingDisposition = addrDisp;
  }
  
  public int getThreadPoolMaxSize()
  {
    return tpMaxSize;
  }
  
  public int getThreadPoolMinSize()
  {
    return tpMinSize;
  }
  
  public long getThreadPoolTimeOut()
  {
    return tpTimeOut;
  }
  
  public boolean getThreadPoolIsGrowable()
  {
    return tpIsGrowable;
  }
  
  public NVList create_list(int count)
  {
    checkState();
    return new NVListImpl(this, count);
  }
  
  public NVList create_operation_list(org.omg.CORBA.Object oper)
  {
    throw new NO_IMPLEMENT("create_operation_list() not implemented", 1229125924, CompletionStatus.COMPLETED_NO);
  }
  
  public NamedValue create_named_value(String s, Any any, int flags)
  {
    checkState();
    return new NamedValueImpl(this, s, any, flags);
  }
  
  public ExceptionList create_exception_list()
  {
    checkState();
    return new ExceptionListImpl();
  }
  
  public ContextList create_context_list()
  {
    checkState();
    return new ContextListImpl(this);
  }
  
  public Context get_default_context()
  {
    throw new NO_IMPLEMENT("get_default_context() not implemented", 1229125926, CompletionStatus.COMPLETED_NO);
  }
  
  public Environment create_environment()
  {
    checkState();
    return new EnvironmentImpl();
  }
  
  /**
   * Sends each request one-way in array order; an exception from one request stops the rest.
   */
  public void send_multiple_requests_oneway(Request[] req)
  {
    checkState();
    for (int i = 0; i < req.length; i++) {
      req[i].send_oneway();
    }
  }
  
  /**
   * Every request is queued before any worker thread starts, so the polling methods can see the
   * whole batch; each request then gets its own new thread that invokes it through AsynchInvoke.
   */
  public void send_multiple_requests_deferred(Request[] req)
  {
    checkState();
    for (int i = 0; i < req.length; i++) {
      _dynamicRequests.addElement(req[i]);
    }
    for (int i = 0; i < req.length; i++)
    {
      AsynchInvoke asynchInvoke = new AsynchInvoke(this, (RequestImpl)req[i], true);
      new Thread(asynchInvoke).start();
    }
  }
  
  /**
   * Returns true as soon as any queued request reports a response, without removing it; an empty
   * queue gives false.
   */
  public boolean poll_next_response()
  {
    checkState();
    Enumeration dr = _dynamicRequests.elements(); Request request;
    do
    {
      if (!dr.hasMoreElements()) {
        return false;
      }
      request = (Request)dr.nextElement();
    } while (!request.poll_response());
    return true;
  }
  
  /**
   * Blocks until some deferred request completes, then calls get_response on it, removes it from
   * the queue and returns it. With no deferred requests queued, it waits until notifyResponse is
   * called.
   */
  public Request get_next_response()
    throws WrongTransaction
  {
    checkState();
    for (;;)
    {
      synchronized (_svResponseReceived)
      {
        _svResponseReceived.reset();
      }
      synchronized (_dynamicRequests)
      {
        Enumeration dr = _dynamicRequests.elements();
        while (dr.hasMoreElements())
        {
          // Requests are checked in queue order, so when several have completed the earliest
          // queued one is returned first.
          Request request = (Request)dr.nextElement();
          if (request.poll_response())
          {
            request.get_response();
            _dynamicRequests.removeElement(request);
            return request;
          }
        }
      }
      // The flag was cleared before this scan, so any signal since the scan began ends the wait.
      synchronized (_svResponseReceived)
      {
        while (!_svResponseReceived.value()) {
          try
          {
            _svResponseReceived.wait();
          }
          catch (InterruptedException ex) {}
        }
        _svResponseReceived.reset();
      }
    }
  }
  
  /**
   * Sets the flag and wakes one thread waiting in get_next_response.
   */
  synchronized void notifyResponse()
  {
    synchronized (_svResponseReceived)
    {
      _svResponseReceived.set();
      _svResponseReceived.notify();
    }
  }
  
  /**
   * Gets the IOR from the object's client subcontract delegate. An object without a delegate is
   * connected to this ORB first: Stubs through Stub.connect, where a RemoteException is only
   * traced, and other objects through connect.
   */
  public IOR objectToIOR(org.omg.CORBA.Object object)
  {
    if (object == null) {
      throw new BAD_PARAM("Cannot create IOR for null object reference", 1229124117, CompletionStatus.COMPLETED_NO);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "objectToIOR:2994", object.getClass().getName());
    }
    com.ibm.CORBA.iiop.ClientSubcontract sc = null;
    ObjectImpl objectImpl = (ObjectImpl)object;
    try
    {
      // ObjectImpl._get_delegate throws BAD_OPERATION when no delegate is set, which is how an
      // unconnected object is detected.
      sc = (com.ibm.CORBA.iiop.ClientSubcontract)objectImpl._get_delegate();
    }
    catch (BAD_OPERATION ex)
    {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this, "objectToIOR:3013", ex.toString());
      }
    }
    if (sc == null) {
      if (!(objectImpl instanceof Stub)) {
        connect(object);
      }
      else {
        try
        {
          ((Stub)objectImpl).connect(this);
        }
        catch (RemoteException ex)
        {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "objectToIOR:3028", ex.toString());
          }
        }
      }
      sc = (com.ibm.CORBA.iiop.ClientSubcontract)objectImpl._get_delegate();
    }
    
    IOR it = sc.marshal();
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "objectToIOR:3040");
    }
    return it;
  }
  
  /**
   * A null IOR is refused with BAD_PARAM; otherwise the IOR is wrapped in an IorURL and resolved
   * against this ORB.
   */
  public org.omg.CORBA.Object IORToObject(IOR ior)
  {
    if (ior == null) {
      throw new BAD_PARAM("Cannot create object from null IOR", 1229124139, CompletionStatus.COMPLETED_NO);
    }
    IorURL corbaURL = new IorURL(ior, this);
    return corbaURL.resolve((com.ibm.CORBA.iiop.ORB)this);
  }
  
  /**
   * LocalObjects cannot be stringified and raise MARSHAL; null becomes the stringified NULL IOR
   * instead of an error.
   */
  public String object_to_string(org.omg.CORBA.Object object)
  {
    checkState();
    if ((object != null) && ((object instanceof LocalObject))) {
      throw new MARSHAL("LocalObjects cannot be externalized with object_to_string", 1330446340, CompletionStatus.COMPLETED_NO);
    }
    if (object == null) {
      return com.ibm.rmi.IOR.NULL.stringify(this);
    }
    IOR it = objectToIOR(object);
    
    return it.stringify();
  }
  
  public org.omg.CORBA.Object string_to_object(String str)
  {
    checkState();
    ObjectURL corbaURL = createObjectURL(str);
    return corbaURL.resolve((com.ibm.CORBA.iiop.ORB)this);
  }
  
  /**
   * Starts with iteration 0, so the string itself counts as the first lookup.
   */
  public static ObjectURL createObjectURL(String str)
  {
    return createObjectURL(str, 0);
  }
  
  // Any other string is read as a URL whose first line is resolved again, up to two indirections.
  private static ObjectURL createObjectURL(String str, int iterations)
  {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(4100L, "com.ibm.rmi.corba.ORB", "createObjectURL:3109", str, Integer.toString(iterations));
    }
    // Iteration 0 is the caller's string, and 1 and 2 are strings read from URLs; a third URL read
    // would reach 3 and is refused.
    if (iterations > 2) {
      throw new BAD_PARAM("Too many ObjectURL indirections", 1330446343, CompletionStatus.COMPLETED_NO);
    }
    if (str == null) {
      throw new BAD_PARAM("String is null", 1330446343, CompletionStatus.COMPLETED_NO);
    }
    str = str.trim();
    // corbaloc and corbaname prefixes are matched ignoring case after trimming, while "IOR:" must
    // be in upper case.
    if (("corbaloc:".length() <= str.length()) && ("corbaloc:".equalsIgnoreCase(str.substring(0, "corbaloc:".length())))) {
      return new Corbaloc(str);
    }
    if (("corbaname:".length() <= str.length()) && ("corbaname:".equalsIgnoreCase(str.substring(0, "corbaname:".length())))) {
      return new Corbaname(str);
    }
    if (str.startsWith("IOR:")) {
      return new IorURL(str);
    }
    URL url;
    try
    {
      url = new URL(str);
    }
    catch (MalformedURLException ex)
    {
      ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.corba.ORB", "createObjectURL:3163", ex);
      throw new BAD_PARAM(str + ":" + ex.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
    }
    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
      try
      {
        // Only the first line of the fetched document is used; an empty document gives null, which
        // the next call rejects as "String is null".
        str = reader.readLine();
      }
      finally
      {
        reader.close();
      }
    }
    catch (IOException ex)
    {
      ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.corba.ORB", "createObjectURL:3179", ex);
      throw new BAD_PARAM(str + ":" + ex.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
    }
    return createObjectURL(str, iterations + 1);
  }
  
  /**
   * Creates the reference through server subcontract 0 using the transport manager's server IIOP
   * profile; any failure becomes OBJ_ADAPTER.
   */
  public void connect(org.omg.CORBA.Object object)
  {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "connect:3204", object.getClass().getName());
    }
    checkState();
    try
    {
      ServerSubcontract sc = getSubcontractRegistry().getServerSubcontract(0);
      
      sc.createObjref(null, object, getTransportManager().getServerIIOPProfile());
    }
    catch (Exception e)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "connect:3216", e);
      throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:" + e.getMessage(), 1229126543, CompletionStatus.COMPLETED_NO);
    }
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "connect:3228");
    }
  }
  
  /**
   * Without client callbacks this is the same as connect. With callbacks on, the reference is
   * created through subcontract 0 with a null profile instead.
   */
  public void internalConnect(org.omg.CORBA.Object object)
  {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "internalConnect:3238", object.getClass().getName());
    }
    if (!clientCallback)
    {
      connect(object);
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this, "internalConnect:3246");
      }
    }
    else
    {
      try
      {
        ServerSubcontract sc = getSubcontractRegistry().getServerSubcontract(0);
        
        sc.createObjref(null, object, null);
      }
      catch (Exception e)
      {
        ORBRas.orbTrcLogger.exception(4104L, this, "internalConnect:3260", e);
        throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:" + e.getMessage(), 1229126544, CompletionStatus.COMPLETED_NO);
      }
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this, "internalConnect:3271");
      }
    }
  }
  
  /**
   * Removes the stub cached for a tie, then finds the server subcontract that owns the object's
   * key through the object's own IOR and destroys the reference there.
   */
  public void disconnect(org.omg.CORBA.Object object)
  {
    checkState();
    
    Utility.purgeStubForTie(object);
    try
    {
      com.ibm.CORBA.iiop.ClientSubcontract sc = (com.ibm.CORBA.iiop.ClientSubcontract)((ObjectImpl)object)._get_delegate();
      
      IOR ior = sc.marshal();
      
      ObjectKey objKey = ior.getProfile().getObjectKeyObject();
      
      ServerSubcontract ssc = getSubcontractRegistry().getServerSubcontract(objKey);
      if (ssc == null) {
        throw new OBJ_ADAPTER("Couldn't get subcontract for key " + objKey, 1229126534, CompletionStatus.COMPLETED_MAYBE);
      }
      ssc.destroyObjref(object);
    }
    catch (BAD_OPERATION e) {}catch (OBJ_ADAPTER e)
    {
      throw e;
    }
    catch (Exception e)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "disconnect:3308", e);
      throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + e.getMessage(), 1229126545, CompletionStatus.COMPLETED_MAYBE);
    }
  }
  
  /**
   * Each factory method below checks the ORB state and then builds a TypeCodeImpl, passing the
   * kind code for its type together with the arguments.
   */
  public TypeCode get_primitive_tc(TCKind tcKind)
  {
    checkState();
    return TypeCodeImpl.get_primitive_tc(tcKind);
  }
  
  public TypeCode create_struct_tc(String id, String name, StructMember[] members)
  {
    checkState();
    return new TypeCodeImpl(this, 15, id, name, members);
  }
  
  public TypeCode create_union_tc(String id, String name, TypeCode discriminator_type, UnionMember[] members)
  {
    checkState();
    return new TypeCodeImpl(this, 16, id, name, discriminator_type, members);
  }
  
  public TypeCode create_enum_tc(String id, String name, String[] members)
  {
    checkState();
    return new TypeCodeImpl(this, 17, id, name, members);
  }
  
  public TypeCode create_alias_tc(String id, String name, TypeCode original_type)
  {
    checkState();
    return new TypeCodeImpl(this, 21, id, name, original_type);
  }
  
  public TypeCode create_exception_tc(String id, String name, StructMember[] members)
  {
    checkState();
    return new TypeCodeImpl(this, 22, id, name, members);
  }
  
  public TypeCode create_interface_tc(String id, String name)
  {
    checkState();
    return new TypeCodeImpl(this, 14, id, name);
  }
  
  public TypeCode create_string_tc(int bound)
  {
    checkState();
    return new TypeCodeImpl(this, 18, bound);
  }
  
  public TypeCode create_wstring_tc(int bound)
  {
    checkState();
    return new TypeCodeImpl(this, 27, bound);
  }
  
  public TypeCode create_sequence_tc(int bound, TypeCode element_type)
  {
    checkState();
    return new TypeCodeImpl(this, 19, bound, element_type);
  }
  
  public TypeCode create_recursive_sequence_tc(int bound, int offset)
  {
    checkState();
    return new TypeCodeImpl(this, 19, bound, offset);
  }
  
  public TypeCode create_array_tc(int length, TypeCode element_type)
  {
    checkState();
    return new TypeCodeImpl(this, 20, length, element_type);
  }
  
  public TypeCode create_native_tc(String id, String name)
  {
    checkState();
    return new TypeCodeImpl(this, 31, id, name);
  }
  
  public TypeCode create_abstract_interface_tc(String id, String name)
  {
    checkState();
    return new TypeCodeImpl(this, 32, id, name);
  }
  
  public TypeCode create_fixed_tc(short digits, short scale)
  {
    checkState();
    return new TypeCodeImpl(this, 28, digits, scale);
  }
  
  /**
   * A null concrete base is replaced by a TypeCodeImpl built from kind 0 before the value TypeCode
   * is made.
   */
  public TypeCode create_value_tc(String id, String name, short type_modifier, TypeCode concrete_base, ValueMember[] members)
  {
    checkState();
    if (concrete_base == null)
    {
      concrete_base = new TypeCodeImpl(0);
    }
    return new TypeCodeImpl(this, 29, id, name, type_modifier, concrete_base, members);
  }
  
  public TypeCode create_recursive_tc(String id)
  {
    checkState();
    return new TypeCodeImpl(this, id);
  }
  
  public TypeCode create_value_box_tc(String id, String name, TypeCode boxed_type)
  {
    checkState();
    return new TypeCodeImpl(this, 30, id, name, boxed_type);
  }
  
  public Any create_any()
  {
    checkState();
    return new AnyImpl(this);
  }
  
  // The first type code is kept in fields; the shared map is only created once a second one arrives.
  public synchronized void setTypeCode(String id, TypeCodeImpl tc)
  {
    // The class lock is needed because typeCodeMap is static and shared by all ORBs, and the
    // instance lock alone would not keep other ORB instances out.
    synchronized (ORB.class)
    {
      if (typeCodeMap == null)
      {
        if (savedId == null)
        {
          savedId = id;
          savedCode = tc;
          return;
        }
        // On the second distinct call the map is created with capacity 64, and the saved pair
        // moves into it before the new entry is added.
        typeCodeMap = new Hashtable(64);
      }
      if (savedId != null)
      {
        typeCodeMap.put(savedId, savedCode);
        savedId = null;
        savedCode = null;
      }
      typeCodeMap.put(id, tc);
    }
  }
  
  /**
   * The saved pair is checked before the map, and an id found in neither gives null.
   */
  public TypeCodeImpl getTypeCode(String id)
  {
    if (typeCodeMap == null)
    {
      if (savedId == null) {
        return null;
      }
      if (id.equals(savedId)) {
        return savedCode;
      }
      return null;
    }
    if ((savedId != null) && (id.equals(savedId))) {
      return savedCode;
    }
    return (TypeCodeImpl)typeCodeMap.get(id);
  }
  
  public String[] list_initial_services()
  {
    checkState();
    return initialReferenceClient.list_initial_services();
  }
  
  public org.omg.CORBA.Object resolve_initial_references(String objectName)
    throws InvalidName
  {
    checkState();
    return initialReferenceClient.resolve_initial_references(objectName);
  }
  
  protected org.omg.CORBA.Object resolve_initial_references_remote(String objectName, String[] urlList)
    throws InvalidName
  {
    return initialReferenceClient.resolve_initial_references_remote(objectName, urlList);
  }
  
  protected String[] list_initial_services_remote(String[] urlList)
  {
    return initialReferenceClient.list_initial_services_remote(urlList);
  }
  
  /**
   * Blocks the caller until shutdownObj is notified; an interrupt also ends the wait and returns
   * normally.
   */
  public void run()
  {
    checkState();
    synchronized (shutdownObj)
    {
      try
      {
        shutdownObj.wait();
      }
      catch (InterruptedException e) {}
    }
  }
  
  public boolean work_pending()
  {
    throw new NO_IMPLEMENT("work_pending() not implemented", 1229125929, CompletionStatus.COMPLETED_NO);
  }
  
  public void perform_work()
  {
    throw new NO_IMPLEMENT("perform_work() not implemented", 1229125930, CompletionStatus.COMPLETED_NO);
  }
  
  /**
   * Returns the factory previously registered for the id, or null if there was none; a null id or
   * factory raises BAD_PARAM naming which argument was missing.
   */
  public ValueFactory register_value_factory(String id, ValueFactory factory)
  {
    if ((id == null) || (factory == null)) {
      throw new BAD_PARAM((id == null ? "repositoryID" : id + ":valueFactory") + " is null", 1330446337, CompletionStatus.COMPLETED_NO);
    }
    return (ValueFactory)valueFactoryCache.put(id, factory);
  }
  
  /**
   * Removing an id that is not registered raises BAD_PARAM.
   */
  public void unregister_value_factory(String id)
  {
    if (valueFactoryCache.remove(id) == null) {
      throw new BAD_PARAM(id + " not in value factory cache", 1330446337, CompletionStatus.COMPLETED_NO);
    }
  }
  
  /**
   * Registered factories come first. Otherwise the factory is located through Utility.getFactory
   * without being cached, and a MARSHAL from that lookup becomes BAD_PARAM.
   */
  public ValueFactory lookup_value_factory(String id)
  {
    ValueFactory vf = (ValueFactory)valueFactoryCache.get(id);
    if (vf != null) {
      return vf;
    }
    try
    {
      return Utility.getFactory(null, null, null, id);
    }
    catch (MARSHAL m)
    {
      ORBRas.orbTrcLogger.exception(4104L, this, "lookup_value_factory:3800", m);
      throw new BAD_PARAM(id + ":" + m.getMessage(), 1330446337, CompletionStatus.COMPLETED_NO);
    }
  }
  
  protected abstract ClientGIOP getClientGIOP();
  
  public SubcontractRegistry getSubcontractRegistry()
  {
    return subcontractRegistry;
  }
  
  /**
   * Keeps one servant for partners that useWChar rejects and another for the rest; whichever
   * partner version is seen first for each group sets that servant's version fields for all later
   * callers.
   */
  protected ObjectImpl getCodeBaseServant(PartnerVersion partnerVersion)
  {
    if (!PartnerVersionUtil.useWChar(partnerVersion.getPartnerMajor(), partnerVersion.getPartnerMinor()))
    {
      if (servantOld == null) {
        servantOld = createCodeBaseServant(partnerVersion);
      }
      return servantOld;
    }
    if (servantNew == null) {
      servantNew = createCodeBaseServant(partnerVersion);
    }
    return servantNew;
  }
  
  private ObjectImpl createCodeBaseServant(PartnerVersion partnerVersion)
  {
    FVDCodeBaseImpl servant = new FVDCodeBaseImpl();
    servant.setPartnerVersion(partnerVersion.getPartnerMajor(), partnerVersion.getPartnerMinor());
    
    servant.setPartnerExtended(partnerVersion.getPartnerExtended());
    return new CodeBase_Tie(servant);
  }
  
  protected void register_initial_reference(String id, org.omg.CORBA.Object obj)
    throws InvalidName
  {
    initialReferenceClient.register_initial_reference(id, obj);
  }
  
  /**
   * The check and the put run under the map's lock, so two threads cannot both register a factory
   * for the same type; a repeat raises BAD_INV_ORDER.
   */
  public void register_policy_factory(int type, PolicyFactory policy_factory)
  {
    Integer key = new Integer(type);
    synchronized (policyFactories)
    {
      if (policyFactories.containsKey(key)) {
        throw new BAD_INV_ORDER("A PolicyFactory already exists for PolicyType " + type, 1330446348, CompletionStatus.COMPLETED_NO);
      }
      policyFactories.put(key, policy_factory);
    }
  }
  
  public PolicyFactory get_policy_factory(int type)
  {
    Integer key = new Integer(type);
    return (PolicyFactory)policyFactories.get(key);
  }
  
  /**
   * An unregistered type raises PolicyError with reason 0; otherwise the registered factory builds
   * the policy.
   */
  public Policy create_policy(int type, Any val)
    throws PolicyError
  {
    checkState();
    Integer key = new Integer(type);
    if (!policyFactories.containsKey(key)) {
      throw new PolicyError("A PolicyFactory does not exist for PolicyType " + type, (short)0);
    }
    return ((PolicyFactory)policyFactories.get(key)).create_policy(type, val);
  }
  
  /**
   * Created on first use and handed to the subcontract registry so that both share the same INS
   * registry.
   */
  INSRegistry getINSRegistry()
  {
    if (insRegistry == null)
    {
      insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB)this);
      
      ((com.ibm.rmi.SubcontractRegistry)getSubcontractRegistry()).setINSRegistry(insRegistry);
    }
    return insRegistry;
  }
  
  /**
   * Looked up lazily and cached; a null lookup is retried on the next call.
   */
  public PMIPlugin getPMIServer()
  {
    if ((pmiServer == null) && (pluginRegistry != null)) {
      pmiServer = ((PMIPlugin)pluginRegistry.getPlugin("com.ibm.CORBA.iiop.PMIPlugin"));
    }
    return pmiServer;
  }
  
  public LSDPlugin getLSDPlugin()
  {
    if ((lsdPlugin == null) && (pluginRegistry != null)) {
      lsdPlugin = ((LSDPlugin)pluginRegistry.getPlugin("com.ibm.CORBA.iiop.LSDPlugin"));
    }
    return lsdPlugin;
  }
  
  /**
   * These plugin lookups pass through checkState and return null when no registry exists.
   */
  public Plugin getPlugin(String name)
  {
    checkState();
    if (pluginRegistry == null) {
      return null;
    }
    return pluginRegistry.getPlugin(name);
  }
  
  public Plugin[] getPlugins(String name)
  {
    checkState();
    if (pluginRegistry == null) {
      return null;
    }
    return pluginRegistry.getPlugins(name);
  }
  
  public Plugin[] getPlugins()
  {
    checkState();
    if (pluginRegistry == null) {
      return null;
    }
    return pluginRegistry.getPlugins();
  }
  
  public void setProxyInvoke(ServantObject so)
  {
    proxyInvoke.set(so);
  }
  
  public ServantObject getProxyInvoke()
  {
    return (ServantObject)proxyInvoke.get();
  }
  
  public void clearProxyInvoke()
  {
    proxyInvoke.set(null);
  }
  
  /**
   * Returns the typeMismatch flag of this thread's proxy ServantObject, or false when none is set.
   */
  public boolean getCopyObjectProxyFlag()
  {
    boolean result = false;
    ServantObject so = (ServantObject)proxyInvoke.get();
    if (so != null) {
      result = so.typeMismatch;
    }
    return result;
  }
  
  public int getState()
  {
    return orbState;
  }
  
  protected void setState(int state)
  {
    orbState = state;
  }
  
  /**
   * ACTIVE passes. NOTREADY and INACTIVE raise BAD_INV_ORDER and DESTROYED raises
   * OBJECT_NOT_EXIST. SHUTDOWN and any unlisted value fall out of the switch and return like
   * ACTIVE.
   */
  protected void checkState()
  {
    switch (getState())
    {
    case 1: 
      return;
    case 0: 
      throw new BAD_INV_ORDER("ORB has not been initialized", 1229123845, CompletionStatus.COMPLETED_NO);
    case 3: 
      throw new BAD_INV_ORDER("ORB has been shut down", 1330446340, CompletionStatus.COMPLETED_NO);
    case 4: 
      throw new OBJECT_NOT_EXIST("ORB has been destroyed", 1229126692, CompletionStatus.COMPLETED_NO);
    }
  }
  
  /**
   * Subclasses supply the concrete CDR streams; getPartnerServiceCtx and getStreamFormatVersionCtx
   * build their encodings with newOutputStream().
   */
  protected abstract CDRInputStream newInputStream(byte[] paramArrayOfByte, int paramInt);
  
  protected abstract CDRInputStream newInputStream(byte[] paramArrayOfByte, int paramInt1, boolean paramBoolean, int paramInt2, int paramInt3);
  
  protected abstract CDRInputStream newInputStream(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3);
  
  protected abstract CDRInputStream newInputStream(byte[] paramArrayOfByte, int paramInt, boolean paramBoolean);
  
  protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();
  
  protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int paramInt1, int paramInt2);
  
  protected abstract IIOPOutputStream newOutputStream(Connection paramConnection);
  
  static Class corbaOrbClass = null;
  static Class serverDelegateClass = null;
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so that the static
   * initializer and initializePrereqPlugins need not declare a checked exception.
   */
  private static Class classForName(String reqClass) {
    try {
      return Class.forName(reqClass);
    } catch (final ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static {
  // The deprecation map must be filled here, before any instance parses properties, because
  // checkForDeprecatedProperties passes it for the send-codeset key.
  sendConnectionContextsMap = new HashMap();
  sendConnectionContextsMap.put("true", "always");
  sendConnectionContextsMap.put("false", "once");
  thisClass = corbaOrbClass == null
          ? (corbaOrbClass = classForName(thisClassName)) : corbaOrbClass;
  }
}
