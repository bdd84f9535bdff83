package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractInit;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.jvm.Constants;
import com.ibm.org.omg.SendingContext.CodeBaseOperations;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.SendingContext.RunTime;

/**
 * Abstract base that also acts as the TypeCode factory. Several methods cast this to
 * com.ibm.CORBA.iiop.ORB or com.ibm.rmi.iiop.ORB, so any concrete subclass must also be one of
 * those types or those paths throw ClassCastException.
 */
public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory {

   /**
    * Deferred requests with outstanding replies, used by
    * poll_next_response and get_next_response.
    */
   private Vector _dynamicRequests = new Vector();

   /**
    * Flag and monitor used together. notifyResponse sets the flag and notifies, and
    * get_next_response resets it and waits on it. Both sides lock this object so the flag change
    * and the wakeup cannot interleave with the check.
    */
   SynchVariable _svResponseReceived = new SynchVariable();

   // initial reference client - handles resolve_initial_references
   protected InitialReferenceClient initialReferenceClient;

   // the typecode Map
   private static Hashtable typeCodeMap = null;

   // values used when typecode map is not yet created
   private String savedId = null;
   /**
    * Together with savedId, this holds the first TypeCode registered through setTypeCode. The
    * shared Hashtable is created only when a second, different registration arrives, and
    * getTypeCode reads this pair while the map is still null.
    */
   private TypeCodeImpl savedCode = null;

   // value factory cache
   protected Hashtable valueFactoryCache = new Hashtable();

   // configration information for all

   protected String ORBInitialHost = "";

   /**
    * Filled from com.ibm.CORBA.BootstrapPort in parseProperties and pushed into
    * initialReferenceClient at the same time. It stays 0 when the property is absent or does not
    * parse as an int.
    */
   protected int ORBInitialPort;

   /**
    * Taken from com.ibm.CORBA.LocalHost, which the default checks fill with
    * Connection.getLocalHost() when it is unset or empty.
    */
   protected String ORBServerHost = "";

   /**
    * Parsed from com.ibm.CORBA.ListenerPort; a value that does not parse leaves the previous value
    * in place.
    */
   protected int ORBServerPort = 0;

   /**
    * Host part of the applet's code base. In applet mode it becomes the default
    * com.ibm.CORBA.BootstrapHost, and it stays "" when set_parameters is given a null applet.
    */
   protected String appletHost = "";

   protected URL appletCodeBase = null;

   /**
    * Native char code set passed to the code set component. parseProperties replaces it with
    * CodeSetMapping.mapFromJavaEncoding of com.ibm.CORBA.ORBCharEncoding, and substitutes 83951617
    * when the mapping yields 0, 65792 or 65801.
    */
   protected int charEncoding = 65537;

   /**
    * Native wchar code set. It is not reassigned anywhere in this class, so
    * getCodeSetComponentInfo always pairs charEncoding with this initial value.
    */
   protected int wcharEncoding = 65792;

   /**
    * Stays 0 unless com.ibm.CORBA.ORBWCharDefault equals "UCS2" ignoring case, in which case it
    * becomes 65792.
    */
   protected int wcharDefault = 0;

   /**
    * Stays -1 unless com.ibm.CORBA.ServerId parses as an int and the ORB is not running in an
    * applet.
    */
   protected int serverId = -1;

   /**
    * Raw args from the application form of set_parameters. readProperties scans them last, so
    * command-line values override every other source.
    */
   protected String[] arguments = null;

   /**
    * Properties handed to ORB.init. readProperties merges them after the files and system
    * properties, and set_parameters also reads com.ibm.CORBA.ObjectResolver from them.
    */
   protected Properties initProps = null;

   protected Applet initApplet = null;

   /**
    * Set from com.ibm.CORBA.BufferSize with a floor of 24: a value of 10 becomes 24, and a value
    * that does not parse keeps 2048.
    */
   protected int bufferSize = 2048;

   /**
    * Fragment size handed to the BufferPool. A nonzero value is raised to at least 64 and rounded
    * down to a multiple of 8, while 0 is kept as 0.
    */
   protected int fragmentSize = 1024;

   /**
    * Second argument of the BufferPool constructor, taken from com.ibm.CORBA.MaxBufferPoolSize
    * without any range check.
    */
   protected int outputBufferListSize = 100;

   /**
    * parseProperties only ever switches this on, and only for the exact lower-case value "true" of
    * com.ibm.CORBA.enableLocateRequest.
    */
   protected boolean useLocateRequest = false;

   /**
    * Stays 0 when com.ibm.CORBA.ServerSocketQueueDepth is absent. When the property is present,
    * the value is raised to at least MIN_SOCKET_QUEUE_DEPTH, even if it failed to parse.
    */
   protected int queueDepth = 0;

   /**
    * Created anew by each orbParameters call, so it is null until set_parameters has run.
    * getPMIServer and getLSDPlugin check for that null.
    */
   protected PluginRegistry pluginRegistry;

   /**
    * SubcontractInit plugin. Its extended and generic SCIDs choose which server subcontract
    * register, connect and internalConnect use, and initializePrereqPlugins refuses to continue
    * when it is missing.
    */
   protected SubcontractInit scInit;

   /**
    * Created in orbParameters before the interceptors are initialised; initializeInterceptors
    * reaches it through getInterceptorManager.
    */
   protected InterceptorManager interceptorManager;

   // interface to the poa
   protected ObjectResolver objectResolver = null;

   /**
    * Fallback bootstrap port. getBootstrapPort writes it back into propList, and both
    * property-default checks use it when com.ibm.CORBA.BootstrapPort is missing or empty.
    */
   static final int defaultInitialServicesPort = 2809;

   // debug flag
   protected boolean debug = false;

   // flag indicating we're running in an applet
   protected boolean isRunningInApplet = false;

   // used to block the "main" thread inside run()
   // which in turn could be called from the servant's main
   protected Object shutdownObj = new Object();

   // request retry and timeout parameters
   private int requestRetriesCount = 1;

   /**
    * Clamped by parseProperties to the range 0..MAX_RETRY_DELAY, for example 90000 becomes 60000.
    */
   private int requestRetriesDelay = 0;

   /**
    * Milliseconds: the property is given in seconds and multiplied by 1000, then clamped to
    * 0..MAX_REQUEST_TIMEOUT.
    */
   private int requestTimeout = 0;

   /**
    * Milliseconds, converted and clamped the same way as requestTimeout but against
    * MAX_LOCATE_REQUEST_TIMEOUT.
    */
   private int locateRequestTimeout = 0;

   /**
    * Milliseconds. The property value in seconds is multiplied by 1000. A negative result falls
    * back to DEFAULT_FRAGMENT_TIMEOUT and anything above MAX_FRAGMENT_TIMEOUT is capped.
    */
   protected int fragmentTimeout = 300000;

   // for client side socket management
   private boolean clientCallback = false;

   /**
    * Set to true only by the exact value "true" of com.ibm.CORBA.NoLocalInterceptors, and read
    * through noLocalInterceptors().
    */
   private boolean noLocalInterceptors = false;

   /**
    * Connection high-water mark. parseProperties resets it to DEFAULT_HIGH_WATER_MARK and accepts
    * com.ibm.CORBA.MaxOpenConnections only when it is above MIN_HIGH_WATER_MARK.
    */
   private int highWaterMark = 240;

   /**
    * Connection low-water mark. It is always kept at least MIN_HIGH_LOW_DELTA below highWaterMark
    * once parseProperties has run.
    */
   private int lowWaterMark = 100;

   // For PMI plug-in
   private PMIPlugin pmiServer;

   /**
    * Looked up lazily by getLSDPlugin. Until the registry holds the element it stays null and is
    * looked up again on each call.
    */
   private LSDPlugin lsdPlugin;

   /**
    * Built in orbParameters right after parseProperties, so it receives the parsed fragmentSize
    * and outputBufferListSize and not the field defaults.
    */
   private BufferPool bufferPool;

   // ras manager
   private static Boolean ORBRasInitialized = new Boolean(false);

   // property information
   protected java.util.Properties propList;

   /**
    * Interceptor initializer class names in the order they were found, without duplicates.
    * extractPlugins fills it and initializeInterceptors consumes it.
    */
   protected java.util.List interceptorList;

   /**
    * Plugin class names gathered the same way and handed to the plugin registry in two phases:
    * prerequisite groups first, then the rest.
    */
   protected java.util.List pluginList;

   /**
    * Maps each property name to the PropertyManager that owns it. readProperties rejects a name
    * already present, so each name has exactly one owner.
    */
   protected java.util.Map propManagers;

   /**
    * Built-in property manager whose Properties object becomes propList, the source for every
    * setting read in this class.
    */
   protected BuiltinPropertyManager orbPropMgr;

   /**
    * Thread pool used by this instance of the ORB.
    */
   private ThreadPool fThreadPool = null;

   /**
    * Key used to access fThreadPool.
    */
   private Boolean fThreadPoolKey = new Boolean(true);

   /**
    * Reader pool used by this instance of the ORB.
    */
   private ReaderPool fReaderPool = null;

   /**
    * Key used to access fReaderPool.
    */
   private Boolean fReaderPoolKey = new Boolean(true);

   /**
    * Key used to access Transport.
    */
   private Boolean fTransportKey = new Boolean(true);

   /**
    * WLM plugin instance used by this ORB.
    */
   private WLMPlugin fWLMPlugin = null;

   /**
    * Class-wide lock guarding creation of and updates to the static typeCodeMap, which all ORB
    * instances share.
    */
   private static Class thisClass = ORB.class;

   /**
    * The initial reference client is created here so that it already exists when parseProperties
    * and orbParameters call its setters during set_parameters.
    */
   protected ORB() {
      super();
      initialReferenceClient = new InitialReferenceClient(this);
   }

   /**
    * Empties and drops the static TypeCode map; any exception is swallowed and the method returns
    * true in every case.
    */
   private static boolean ibmJVMTidyUp() {
      try {
         if (null != typeCodeMap) {
            typeCodeMap.clear();
            typeCodeMap = null;
         }
      } catch (Exception e) {
         // do nothing..
      }

      return true;
   }

   /*
    * Utility methods
    */
   public PluginRegistry pluginRegistry() {
      return pluginRegistry;
   }

   public InterceptorManager getInterceptorManager() {
      return interceptorManager;
   }

   // Load the prerequisite plugins in groups one, two, then three.
   protected void initializePrereqPlugins(final java.util.List pluginList) {
      // Groups one and two must be loaded before the SubcontractInit, ThreadPool and ReaderPool
      // elements are fetched, because those elements are looked up in the registry immediately
      // afterwards.
      pluginRegistry.loadPrereqPluginsGroupOne(pluginList);
      pluginRegistry.loadPrereqPluginsGroupTwo(pluginList);

      final String SCINITClass =
      "com.ibm.CORBA.iiop.SubcontractInit";
      // The lookup is by class name. A missing element stops ORB setup with a RuntimeException
      // built from a ClassNotFoundException message.
      scInit = (SubcontractInit) pluginRegistry.getElement(SCINITClass);
      if (scInit == null) {
         final Throwable e = new ClassNotFoundException(SCINITClass);
         if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L,this,
                           "initializePrereqPlugins:311",e.toString());
         }
         throw new RuntimeException(e.toString());
      }

      // setThreadPool rejects null, so a registry without a ThreadPool element also ends
      // initialisation with a NullPointerException.
      setThreadPool((ThreadPool) pluginRegistry // add ThreadPool
      .getElement("com.ibm.CORBA.iiop.ThreadPool"));

      // initialize the Reader Pool
      setReaderPool((ReaderPool) pluginRegistry.getElement("com.ibm.CORBA.transport.ReaderPool"));

      // Group three is loaded only after the thread and reader pools are set, and the Transport
      // element is fetched only after this group has loaded.
      pluginRegistry.loadPrereqPluginsGroupThree(pluginList);

      // register the Transport.
      setTransport((Transport) pluginRegistry.getElement("com.ibm.CORBA.transport.Transport"));

   }

   protected void initializePlugins(final java.util.List pluginList) {
      // Loads the remaining (non-prerequisite) plugins. The WLM element may be absent, and
      // setWLMPlugin accepts the resulting null.
      pluginRegistry.loadPlugins(pluginList);

      setWLMPlugin((WLMPlugin) pluginRegistry // hook for WLM code
      .getElement("com.ibm.CORBA.iiop.WLMPlugin"));
   }

   // helper method to initialize interceptors
   protected void initializeInterceptors(java.util.List interceptorList) {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L,this,"initializeInterceptors:351");
      }
      // intitalize built in interceptors

      // create and register CodecFactory and PICurrent
      CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
      // CodecFactory and PICurrent are registered as initial references before any initializer
      // runs, so initializers can resolve them during pre-init and post-init.
      CurrentImpl piCurrent = new CurrentImpl(this);
      try {
         register_initial_reference("CodecFactory",codecFactory);
         register_initial_reference("PICurrent",piCurrent);
      } catch (InvalidName e) {
         ORBRas.orbTrcLogger.exception(4104L,this,"initializeInterceptors:363",e);
         // should not happen
         throw new INTERNAL("initializeInterceptors",1229125016,CompletionStatus.COMPLETED_NO);
      }

      // run interceptors
      InterceptorManager manager = getInterceptorManager();
      // process rest
      manager.runPostInit(manager.runPreInit(interceptorList));

      // The slot count is fixed only after every initializer has run, because initializers can
      // allocate slots in both phases.
      piCurrent.setSlotCount(manager.getMaxSlots());

      // notify interceptornanager
      manager.initComplete(piCurrent);
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.exit(4100L,this,"initializeInterceptors:386");
      }
   }

   /**
    * Configures the process-wide RAS loggers once. A later call, from any ORB instance, returns
    * immediately once the flag is TRUE.
    */
   private static void initializeORBRas(final String rasClassName,final boolean isRunningInApplet) 
   {
      synchronized (ORBRasInitialized) {
         if (ORBRasInitialized.booleanValue()) return ;

         // fall back to the default RAS manager when no class name is given
         boolean failedRas = (rasClassName == null || rasClassName.equals("") ? true : false);

         ORBRasManager manager = null;

         if (failedRas == false) {
            try {
               // The manager class is loaded through Util.loadClass with no codebase or loader and
               // instantiated reflectively. Any failure is printed and the code falls back to
               // DefaultORBRasManager.
               manager = (ORBRasManager) Util.loadClass(rasClassName, null, null).newInstance();
            } catch (Exception e) {
               failedRas = true;
               System.err.println("Could not start RAS Manager " + rasClassName);
               e.printStackTrace();
            }
         }

         if (failedRas) {
            manager = new DefaultORBRasManager();
         }

         // Both loggers are created from the chosen manager before any other ORB code logs, which
         // is why parseProperties calls this method first.
         ORBRas.orbMsgLogger = manager.createOrbMsgLogger("IBM", "JDK", "ORB","ORBRas");
         ORBRas.orbTrcLogger = manager.createOrbTrcLogger("IBM", "JDK", "ORB","ORBRas");
         ORBRas.isRunningInApplet = isRunningInApplet;

         ORBRasInitialized = Boolean.TRUE;
      }
   }

   /**
    * Records the flag and then applies it to the loggers chosen by the com.ibm.CORBA.Debug value.
    */
   private void setDebug(final boolean value) {
      debug = value;
      setDebug(propList.getProperty("com.ibm.CORBA.Debug"),value);
   }

   /**
    * "trace" affects only the trace logger and "message" only the message logger; null or any
    * other value affects both. For example, Debug=message with value true turns on just
    * orbMsgLogger.
    */
   private void setDebug(final String debugFlags,final boolean value) {
      if (debugFlags == null) // no flags set, set all loggers
      {
         ORBRas.orbTrcLogger.setLogging(value);
         ORBRas.orbMsgLogger.setLogging(value);
      } else if (debugFlags.equals("trace")) // turn trace logger on or off
      // depending on value of
      // parameter "value"
      {
         ORBRas.orbTrcLogger.setLogging(value);
      } else if (debugFlags.equals("message")) // turn message logger on or off
      // depending on value of
      // parameter "value"
      {
         ORBRas.orbMsgLogger.setLogging(value);
      } else // turn on or off all debug depending on value of parameter
      {
         // "value"
         ORBRas.orbTrcLogger.setLogging(value);
         ORBRas.orbMsgLogger.setLogging(value);
      }
   }

   /**
    * Sends the selected loggers' output to the file named by com.ibm.CORBA.Debug.Output, choosing
    * loggers with the same trace/message/other rule as setDebug.
    */
   private void setDebugFile() {
      final String outFile = propList.getProperty("com.ibm.CORBA.Debug.Output");
      final String debugFlags = propList.getProperty("com.ibm.CORBA.Debug");
      if(debugFlags	== null)
      {
       	ORBRas.orbTrcLogger.setLoggingOutput(outFile);
      	ORBRas.orbMsgLogger.setLoggingOutput(outFile);
      }
      else  if (debugFlags.equals("trace")) {
         ORBRas.orbTrcLogger.setLoggingOutput(outFile);
      } else if (debugFlags.equals("message")) {
         ORBRas.orbMsgLogger.setLoggingOutput(outFile);
      } else {
         ORBRas.orbTrcLogger.setLoggingOutput(outFile);
         ORBRas.orbMsgLogger.setLoggingOutput(outFile);
      }
   }

   private void dprint(final String msg) {
      com.ibm.rmi.util.Utility.dprint(this,msg);
   }

   protected int getServerId() {
      return serverId;
   }

   /*
    * Accessor methods
    */

   protected String getProperty(String name) {
      // Delegates to the manager registered for the name. A null name or a name no manager claims
      // yields null.
      String retValue = null;

      if (name != null && propManagers.containsKey(name)) {
         final PropertyManager manager = (PropertyManager) propManagers.get(name);
         retValue = manager.getProperty(name);
      }

      return retValue;
   }

   public boolean setProperty(String name,String value) {
      // Returns false for a null or unregistered name; otherwise returns whatever the owning
      // manager reports.
      boolean retValue = false;

      if (name != null && propManagers.containsKey(name)) {
         final PropertyManager manager = (PropertyManager) propManagers.get(name);
         retValue = manager.setProperty(name,value);
      }

      return retValue;
   }

   protected String getBootstrapHost() {
      return ORBInitialHost;
   }

   protected String getLocalHost() {
      return ORBServerHost;
   }

   /**
    * Parses the property on every call. When it is missing, Integer.parseInt(null) throws
    * NumberFormatException, so the method returns 2809 and writes that value back, and later calls
    * then parse "2809".
    */
   protected int getBootstrapPort() {
      final String sBootstrapServerPort = "com.ibm.CORBA.BootstrapPort";
      int value = 0;
      try {
         value = Integer.parseInt(propList.getProperty(sBootstrapServerPort));
      } catch (NumberFormatException e) {
         if (debug)
            dprint("caught exception while reading bootstrap "
                    + "server port number " + e);
         value = defaultInitialServicesPort;
         propList.put(sBootstrapServerPort,String
                         .valueOf(defaultInitialServicesPort));
      }
      return value;
   }

   /*
    * Returns the URL given by com.ibm.CORBA.InitialReferencesURL, or null if
    * the property is unset or malformed.
    */
   protected URL getInitialReferencesURL() {
      URL value = null;
      String sURL = propList.getProperty("com.ibm.CORBA.InitialReferencesURL");
      if (sURL != null) {
         try {
            value = new URL(sURL);
         } catch (MalformedURLException e) {
            value = null;
            ORBRas.orbTrcLogger.exception(4104L,this,"getInitialReferencesURL:608",e);
         }
      }
      return value;
   }

   // return the port of the ORB listener
   public synchronized int getListenerPort() {
      // Returns 0 when com.ibm.CORBA.ListenerPort is absent or not an int; the value is re-read
      // from propList on each call.
      final String serverListenerPort = "com.ibm.CORBA.ListenerPort";
      int value = 0;
      String property = propList.getProperty(serverListenerPort);
      if (property != null) {
         try {
            value = Integer.parseInt(property);
         } catch (NumberFormatException e) {
            if (debug)
               dprint("caught exception while reading listener " + "port number "
                      + e);
            value = 0;
         }
      }
      return value;
   }

   /**
    * @return The current thread pool in use by the ORB
    */
   protected ThreadPool getThreadPool() {
      // Fails with a NullPointerException, rethrown unchanged, if called before
      // initializePrereqPlugins has set the pool.
      try {
         if (fThreadPool == null) {
            final Throwable e = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetThreadPool"));
            if (ORBRas.isTrcLogging) {
               ORBRas.orbTrcLogger.trace(4112L,this,"getThreadPool:657",e.toString());
            }
            throw e;
         }

         // synchronize access to thread pool variable
         synchronized (fThreadPoolKey) {
            return fThreadPool;
         }
      } catch (Throwable t) {
         // rethrow never returns normally. Writing "throw" in front of it only satisfies the
         // compiler's reachability check.
         throw rethrow(t);
      }
   }

   /**
    * @param The
    *                new thread pool in use by the ORB
    */
   protected void setThreadPool(final ThreadPool value) {
      // Null is rejected. When a different pool replaces an existing one, the old pool's cleanup
      // runs before the swap; the first assignment has nothing to clean up.
      try {
         if (value == null) {
            final Throwable e = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetThreadPool"));
            if (ORBRas.isTrcLogging) {
               ORBRas.orbTrcLogger.trace(4112L,this,"setThreadPool:680",e.toString());
            }
            throw e;
         }

         // synchronize access to thread pool variable
         synchronized (fThreadPoolKey) {
            if (ORBRas.isTrcLogging) {
               ORBRas.orbTrcLogger.trace(8208L,this,"setThreadPool:687",
                              "Setting ThreadPool plugin={0}",value);
            }

            // Added to allow setting the threadpool before it exists.
            if (value != fThreadPool && fThreadPool != null) {
               fThreadPool.cleanup();
            }

            fThreadPool = value;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Same contract as getThreadPool: a NullPointerException if the reader pool has not been set
    * yet.
    */
   public ReaderPool getReaderPool() {
      try {
         if (fReaderPool == null) {
            final Throwable e = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetReaderPool"));
            if (ORBRas.isTrcLogging) {
               ORBRas.orbTrcLogger.trace(4112L,this,"getReaderPool:721",e.toString());
            }
            throw e;
         }

         // synchronize access to reader pool variable
         synchronized (fReaderPoolKey) {
            return fReaderPool;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Rejects null and stores the pool under its key lock. Unlike setThreadPool, a replaced reader
    * pool is not cleaned up here.
    */
   protected void setReaderPool(final ReaderPool value) {
      try {
         if (value == null) {
            final Throwable e = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetReaderPool"));
            if (ORBRas.isTrcLogging) {
               ORBRas.orbTrcLogger.trace(4112L,this,"setReaderPool:743",e.toString());
            }
            throw e;
         }

         // synchronize access to reader pool variable
         synchronized (fReaderPoolKey) {
            if (ORBRas.isTrcLogging) {
               ORBRas.orbTrcLogger.trace(8208L,this,"setReaderPool:750",
                              "Setting ReaderPool plugin={0}",value);
            }

            fReaderPool = value;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // Register Transport plugin here
   protected void setTransport(final Transport value) {
      // Rejects null and forwards the transport to the transport manager provided by the
      // superclass.
      try {
         if (value == null) {
            final Throwable e = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetTransport"));
            if (ORBRas.isTrcLogging) {
               ORBRas.orbTrcLogger.trace(4112L,this,"setTransport:785",e.toString());
            }
            throw e;
         }

         // synchronize access to transport variable
         synchronized (fTransportKey) {
            if (ORBRas.isTrcLogging) {
               ORBRas.orbTrcLogger.trace(8208L,this,"setTransport:793",
                              "Setting Transport plugin",value);
            }

            getTransportManager().setTransport(value);
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Accepts null, which is what initializePlugins passes when no WLM plugin was loaded.
    */
   private void setWLMPlugin(final WLMPlugin value) {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.trace(8208L,this,"setWLMPlugin:820",
                        "Setting WLM plugin",value);
      }
      fWLMPlugin = value;
   }

   public WLMPlugin getWLMPlugin() {
      return fWLMPlugin;
   }

   protected ObjectResolver getObjectResolver() {
      return objectResolver;
   }

   /*
    * Register this object with the POA
    */
   public void register(org.omg.CORBA.Object object,Profile profile) {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L,this,"register:881",object.getClass().getName());
      }

      // Within this class objectResolver is assigned only by the application form of
      // set_parameters, from the com.ibm.CORBA.ObjectResolver init property. Without that property
      // every register call ends here with OBJ_ADAPTER.
      if (objectResolver == null) {
         if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L,this,"register:887",com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
         }
         throw new OBJ_ADAPTER("error registering - objectResolver is null",
                        1229126548,
                        CompletionStatus.COMPLETED_NO);
      }

      try {
         // The extended SCID chooses the server subcontract, and createObjref receives no object
         // key. Any exception, including a null scInit, is reported as OBJ_ADAPTER with
         // COMPLETED_NO.
         ServerSubcontract scs = (ServerSubcontract) getSubcontractRegistry()
                        .getServerSubcontract(scInit.extendedSCID());
         scs.createObjref((byte[]) null,object,profile);
      } catch (Exception e) {
         ORBRas.orbTrcLogger.exception(4104L,this,"register:905",e);
         throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1)",
                        1229126539, CompletionStatus.COMPLETED_NO);
      }
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.exit(4100L,this,"register:915");
      }
      return;
   }

   /*
    * Register this object with the POA
    */
   public void register(org.omg.CORBA.Object object,byte[] objectId,
                  Profile profile) {

      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L,this,"register:936",
                        object.getClass().getName());
      }

      if (objectResolver == null) {
         if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L,this,"register:942",com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
         }
         throw new OBJ_ADAPTER("error registering - objectResolver is null",
                        1229126549,
                        CompletionStatus.COMPLETED_NO);
      }

      try {
         ServerSubcontract scs = (ServerSubcontract) getSubcontractRegistry()
                        .getServerSubcontract(scInit.extendedSCID());
         // Same path as the other register overload, except that the caller's objectId is used as
         // the object key.
         scs.createObjref(objectId,object,profile);
      } catch (Exception e) {
         ORBRas.orbTrcLogger.exception(4104L,this,"register:960",e);
         throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() "
                        + "couldn't get Server Subcontract",
                        1229126540, CompletionStatus.COMPLETED_NO);
      }
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.exit(4100L,this,"register:970");
      }
   }

   /*
    * Unregister this object with the POA
    */
   public void unregister(org.omg.CORBA.Object object) {
      // Every failure from disconnect, including the OBJ_ADAPTER it throws itself, is rewrapped
      // here with minor code 1229126541 and COMPLETED_MAYBE.
      try {
         disconnect(object);
      } catch (Exception e) {
         ORBRas.orbTrcLogger.exception(4104L,this,"unregister:988",e);
         throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() "
                        + "- disconnect call", 1229126541,
                        CompletionStatus.COMPLETED_MAYBE);
      }
      return;
   }

   /*
    * Set Applet parameter
    */
   protected void set_parameters(java.applet.Applet applet,Properties props) {
      // Applet mode must be flagged before orbParameters runs, because readProperties and
      // parseProperties choose their sources and defaults from isRunningInApplet.
      isRunningInApplet = true;
      initApplet = applet;
      initProps = props;
      // With a null applet, appletHost stays "" and appletCodeBase stays null, so the applet
      // default for BootstrapHost becomes an empty string.
      if (initApplet != null) {
         appletHost = applet.getCodeBase().getHost();
         appletCodeBase = applet.getCodeBase();
      }
      orbParameters(null,applet,props);
   }

   /*
    * Set Application parameter
    */
   protected void set_parameters(String[] args,Properties props) {
      isRunningInApplet = false;
      arguments = args;
      initProps = props;

      // The object resolver is taken from the init properties before orbParameters runs, so it is
      // in place by the time plugins and interceptors start.
      if (props != null) {
         objectResolver = (ObjectResolver) initProps
                        .get("com.ibm.CORBA.ObjectResolver");
      }

      orbParameters(args,null,props);

      // build the transports if a listener port was set
      if (propList.getProperty("com.ibm.CORBA.ListenerPort") != null) {
         getTransportManager().initTransports();
      }
   }

   /*
    * Used by other set_parameter calls to handle set up
    */
   protected void orbParameters(String[] args,java.applet.Applet applet,
                  Properties props) {
      // create plugin registry
      pluginRegistry = new PluginRegistry(this);

      // create interceptornanager
      interceptorManager = new InterceptorManager(this);

      // This list contains the list of interceptors and plugins
      // to install on the client and server

      interceptorList = new ArrayList();
      // The steps below depend on their order. Properties must be parsed before the buffer pool is
      // sized. The prerequisite plugins must exist before initial references and interceptors are
      // set up. The remaining plugins start last, after the interceptors.
      pluginList = new ArrayList();
      propManagers = new HashMap();

      // Requires this instance to be a com.ibm.CORBA.iiop.ORB. propList is the manager's own
      // Properties object, so later writes such as getBootstrapPort's default land in it.
      orbPropMgr = new BuiltinPropertyManager((com.ibm.CORBA.iiop.ORB) this);
      propList = orbPropMgr.getProperties();
      
      // extract properties
      extractPlugins(interceptorList,pluginList,getSystemPropertyList(),props);

      // parse orb properties
      parseProperties(propList);

      // With FragmentSize=100 the pool receives 96, and with FragmentSize=0 it receives 0, because
      // the rounding in parseProperties has already run.
      bufferPool = new BufferPool(fragmentSize,outputBufferListSize);

      // initialize plugins
      initializePrereqPlugins(pluginList);

      // initialize initial references
      initialReferenceClient.setDefaultRefs(args);

      // from properties
      initialReferenceClient.setDefaultRefsFromProperties(props);

      // initliaze interceptors
      initializeInterceptors(interceptorList);

      // initliaze and start plugins
      initializePlugins(pluginList);
   }

   /**
    * Gets the property names for this ORB.
    * 
    * @return An array of properties supported by this ORB.
    */
   protected String[] getPropertyNames() {
      // Returns a fresh copy, so callers can change the array without touching the manager's list.
      String[] retValue = null;

      // Get the list of properties.
      final String[] properties = orbPropMgr.getPropertyNames();

      // Copy array & clean up.
      final int propertySize = properties.length;
      retValue = new String[propertySize];
      System.arraycopy(properties,0,retValue,0,propertySize);

      return retValue;
   }

   // used to indicate properties that do not require a parameter
   protected boolean singleParam(String paramName) {
      // Returns false here, so every -ORB argument takes the next argument as its value.
      // Subclasses can override it to mark flags that carry no value.
      return false;
   }

   protected void findPropertiesFromArgs(Properties value,String[] args,
                  String[] propertyNames) {
      if (args == null)
         return;

      // Each -ORB argument is stored under two keys. For example "-ORBInitialPort 900" gives
      // org.omg.CORBA.ORBInitialPort=900 and com.ibm.CORBA.InitialPort=900. The propertyNames
      // parameter is not consulted.
      for (int argCount = 0; argCount < args.length; argCount++) {
         if (args[argCount] != null && args[argCount].startsWith("-ORB")) {
            if (singleParam(args[argCount])) {
               value.put("org.omg.CORBA."
                              + args[argCount].substring(1),args[argCount]);
               value.put("com.ibm.CORBA."
                              + args[argCount].substring(4),args[argCount]);
            } else if (argCount + 1 < args.length
                           && args[argCount + 1] != null) {
               value.put("org.omg.CORBA."
                              + args[argCount].substring(1),args[argCount + 1]);
               value.put("com.ibm.CORBA."
                              + args[argCount].substring(4),args[argCount + 1]);
               // Skips the value just consumed so it is not itself checked as a flag.
               ++argCount;
            }
         }
      }
   }

   protected void findPropertiesFromApplet(Properties value,Applet applet,
                  String[] propertyNames,String[] urlPropertyNames) {
      if (applet == null)
         return;

      // find properties in the applet
      for (int i = 0; i < propertyNames.length; i++) {
         // Only the listed property names are read from the applet's parameters; other applet
         // parameters are ignored.
         String appletProp = applet.getParameter(propertyNames[i]);
         if (appletProp != null) {
            value.put(propertyNames[i],appletProp);
         }
      }

      // now fix up any import URL props
      for (int i = 0; i < urlPropertyNames.length; i++) {
         String appletProp = value.getProperty(urlPropertyNames[i]);
         if (appletProp != null) {
            try {
               // A relative value is resolved against the applet's document base and stored in
               // absolute external form. A value that cannot form a URL is left unchanged.
               URL url = new URL(applet.getDocumentBase(),appletProp);
               String sURL = url.toExternalForm();
               value.put(urlPropertyNames[i],sURL);
            } catch (MalformedURLException e) {
            }
         }
      }
   }

   private static String getSystemProperty(final String field) 
   {    
      // Reads a single system property inside doPrivileged so that a restrictive security manager
      // does not block the lookup.
      return ((String) AccessController.doPrivileged(new PrivilegedAction() 
      					{ 
						    public Object run() 
						    { 
						    	return System.getProperty(field);
							} 
		})); 
   }  
  
   private static Properties getSystemPropertyList() 
   {    
      // Returns the live system Properties object, read inside doPrivileged.
      return ((Properties) AccessController.doPrivileged(new PrivilegedAction() 
      					{ 
						    public Object run() 
						    { 
						    	return System.getProperties();
							} 
		})); 
   }	

   protected Properties readProperties(PropertyManager propMgr,
                  String[] appPropertyNames,String[] urlPropertyNames) {

      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L,this,"readProperties:1276",
                        propMgr.getClass().getName());
      }

      // This variable stores the new Properties object
      Properties retValue = new Properties();

      // An empty or null name list returns empty Properties and registers nothing, so getProperty
      // and setProperty will not know any of those names.
      if (appPropertyNames == null || appPropertyNames.length == 0) {
         return retValue;
      }

      // The null check comes after the empty-list shortcut, so a null manager with no names does
      // not raise BAD_PARAM.
      if (propMgr == null) {
         // Throw BAD_PARAM: PropertyManager is null.
         throw new BAD_PARAM("PropertyManager is null",
                        1229124129,
                        CompletionStatus.COMPLETED_NO);
      }

      // Add the property names to this <code>PropertyManager</code> in the
      // <code>Map propManagers</code>.
      int length = appPropertyNames.length;

      for (int i = 0; i < length; i++) {
         // A duplicate aborts with BAD_PARAM, but names earlier in the array remain registered to
         // this manager.
         if (propManagers.containsKey(appPropertyNames[i])) {
            // Throw BAD_PARAM: Invalid property name.
            throw new BAD_PARAM("Invalid property name: "
                           + appPropertyNames[i] + " already managed by "
                           + propManagers.get(appPropertyNames[i]),
                           1229124130,
                           CompletionStatus.COMPLETED_NO);
         } else {
            propManagers.put(appPropertyNames[i],propMgr);
         }
      }

      final String orbBuiltinPropertiesFile = System.getProperty("java.home")
                     + File.separator + "lib" + File.separator
                     + Constants.orb_properties;
      final String orbPropertiesFileUser = System.getProperty("user.home")
                     + File.separator + Constants.orb_properties;

      // get all properties from properties files and parameters

      // Application building process

      if (!isRunningInApplet) {
         // Each later source overwrites earlier ones for the same name, so precedence is: JRE lib
         // file, then user home file, then system properties, then ORB.init properties, then
         // command-line arguments.
         findPropertiesFromProperties(retValue,
                        getPropertiesFromFile(orbBuiltinPropertiesFile),
                        appPropertyNames);

         findPropertiesFromProperties(retValue,
                        getPropertiesFromFile(orbPropertiesFileUser),
                        appPropertyNames);

         findORBPropertiesFromSystem(retValue,appPropertyNames);

         // read properties set on ORB.init()
         findPropertiesFromProperties(retValue,initProps,appPropertyNames);

         // add values from command line to the list
         findPropertiesFromArgs(retValue,arguments,appPropertyNames);

         // reset properties for backwards compatibility
         checkForDeprecatedProperties(retValue);
         // Deprecated names are mapped first so that an old setting counts as set before the
         // defaults for bootstrap host, port and local host are filled in.
         checkApplicationPropertyDefaults(retValue);
      }
      // applet process
      else {
         // Applet precedence is: JRE lib file, then user home file, then ORB.init properties, then
         // applet parameters. System properties and arguments are not consulted in applet mode.
         findPropertiesFromProperties(retValue,
                        getPropertiesFromFile(orbBuiltinPropertiesFile),
                        appPropertyNames);

         findPropertiesFromProperties(retValue,
                        getPropertiesFromFile(orbPropertiesFileUser),
                        appPropertyNames);

         findPropertiesFromProperties(retValue,initProps,appPropertyNames);

         // read properties from applet
         findPropertiesFromApplet(retValue,initApplet,appPropertyNames,
                        urlPropertyNames);

         // reset properties for backwards compatibility
         checkForDeprecatedProperties(retValue);
         // Applet defaults use the code base host instead of the local host for BootstrapHost.
         checkAppletPropertyDefaults(retValue);
      }

      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.exit(4100L,this,"readProperties:1323",
                        retValue.toString().replace(' ','\n'));
      }

      return retValue;
   }

   private Properties getPropertiesFromFile(final String filename) {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L,this,"getPropertiesFromFile:1333",
                        "file: " + filename);
      }

      // The file is read inside doPrivileged. A missing file gives empty Properties, and a read
      // error is logged and returns whatever load had read before the failure.
      Properties retVal = (Properties) AccessController
                     .doPrivileged(new PrivilegedAction() {
                        public Object run() {
                           Properties properties = new Properties();

                           try {
                              File f = new File(filename);
                              if (f.exists() == false)
                                 return properties;
                              FileInputStream fis = new FileInputStream(f);
                              try {
                                 InputStream is = fis;
                                 try {
                                    properties.load(is);
                                 } finally {
                                    is.close();
                                 }
                              } finally {
                                 fis.close();
                              }
                           } catch (Exception e) { // log warning
                              ORBRas.orbTrcLogger.exception(4104L,this,"getPropertiesFromFile:1364",e);
                           }
                           return properties;
                        }
                     });

      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.exit(4100L,this,"getPropertiesFromFile:1375",
                        "file successfully read");
      }
      return retVal;
   }

   private void findORBPropertiesFromSystem(Properties value,
                  String[] propertyNames) {
      // set property if it was set as a system property
      for (int i = 0; i < propertyNames.length; i++) {
         String tmp = System.getProperty(propertyNames[i]);
         // Only the listed names are copied from the system properties, overwriting values taken
         // from the files.
         if (tmp != null)
            value.put(propertyNames[i],tmp);
      }
   }

   protected void findPropertiesFromProperties(Properties value,
                  Properties props,String[] propertyNames) {
      // A null source is a no-op. getProperty also consults the source's default Properties, so
      // inherited defaults are copied too.
      if (props == null)
         return;
      // replace with values in properties file be careful those properties
      // all string properties
      for (int i = 0; i < propertyNames.length; i++) {
         String tmp = props.getProperty(propertyNames[i]);
         if (tmp != null && ((tmp) instanceof String)) {
            value.put(propertyNames[i],tmp);
         }
      }
   }

   protected void extractPlugins(java.util.List interceptorList,
                  java.util.List pluginList,Properties props,Properties params) {
      // The file paths are built through the privileged getSystemProperty because this runs before
      // the property managers exist.
      final String orbBuiltinPropertiesFile = getSystemProperty("java.home")
                     + File.separator + "lib" + File.separator
                     + Constants.orb_properties;
      final String orbPropertiesFileUser = getSystemProperty("user.home")
                     + File.separator + Constants.orb_properties;

      // Sources are scanned in this order: JRE lib file, user home file, system properties, init
      // parameters. Duplicates are skipped, so each class name keeps the position of its first
      // sighting. Order within one source follows Properties enumeration, which is unspecified.
      extractPlugins(interceptorList,pluginList,getPropertiesFromFile(orbBuiltinPropertiesFile));
      extractPlugins(interceptorList,pluginList,getPropertiesFromFile(orbPropertiesFileUser));
      extractPlugins(interceptorList,pluginList,props);
      extractPlugins(interceptorList,pluginList,params);
   }

   /**
    * run through all the passed in props and pull out the plugins
    */
   protected void extractPlugins(java.util.List interceptorList,
                  java.util.List pluginList,Properties props) 
   {
      if (props == null)
         return;
      String name;

      Enumeration propNames = props.propertyNames();

      // look for interceptors and plugins
      while (propNames.hasMoreElements()) {
         name = (String) propNames.nextElement();
         // Only the key matters and its value is ignored. For example the key
         // org.omg.PortableInterceptor.ORBInitializerClass.a.b.Init adds a.b.Init, while the bare
         // prefix with nothing after it adds nothing.
         if (name.startsWith(INIT_CLASS)) 
         {
            String interceptorName = name.substring(INIT_CLASS.length());
            if (interceptorName.length() > 0) 
            {
               if (interceptorList.contains(interceptorName)) 
               {
                  if (ORBRas.isTrcLogging) 
                  {
                     ORBRas.orbTrcLogger.trace(8208L,this,
                                    "extractPlugins:1454","Interceptor: "
                                                   + interceptorName
                                                   + " skipped, already"
                                                   + " specified ");
                  }
               } 
               else 
               {
                  interceptorList.add(interceptorName);
               }
            }
         } 
         else if (name.startsWith(PLUG_CLASS)) 
         {
            // Plugins follow the same rule: the suffix after com.ibm.CORBA.ORBPluginClass. is the
            // class name, and names already listed are skipped.
            String pluginName = name.substring(PLUG_CLASS.length());
            if (pluginName.length() > 0) 
            {
               if (pluginList.contains(pluginName)) 
               { // extract each class only once
                  if (ORBRas.isTrcLogging) 
                  {
                     ORBRas.orbTrcLogger.trace(8208L,this,
                                    "extractPlugins:1466","Plugin: "
                                                   + pluginName 
                                                   + " skipped, already"
                                                   + " specified ");
                  }
               } 
               else 
               {
                  pluginList.add(pluginName);
               }
            }
         }
      }
   }

   /**
    * Tries to reset a deprecated property to one of the new properties.
    */
   protected void checkForDeprecatedProperty(Properties propList,
                  String propName,String deprecatedPropName) {
      // The old value is copied only when the new property is missing or empty. For example,
      // org.omg.CORBA.ORBInitialPort=900 with no BootstrapPort gives BootstrapPort=900, while an
      // existing BootstrapPort=800 is kept.
      String value = propList.getProperty(propName);

      // Only if the property name is not set, do attempt to set from old value
      if (value == null || value.equals("")) {
         String oldValue = propList.getProperty(deprecatedPropName);
         if (oldValue != null) {
            propList.put(propName,oldValue);
         }
      }

      return;
   }

   /**
    * Backwards compatibility for deprecated properties. Reset values to new
    * properties if the old property was set and the new property was not.
    */
   protected void checkForDeprecatedProperties(Properties propList) {
      // Each pair maps a standard or older property name onto the com.ibm.CORBA name that
      // parseProperties actually reads.
      checkForDeprecatedProperty(propList,"com.ibm.CORBA.BootstrapHost",
                     "org.omg.CORBA.ORBInitialHost");
      checkForDeprecatedProperty(propList,"com.ibm.CORBA.BootstrapPort",
                     "org.omg.CORBA.ORBInitialPort");
      checkForDeprecatedProperty(propList,"com.ibm.CORBA.InitialReferencesURL",
                     "org.omg.CORBA.ORBInitialServices");
      checkForDeprecatedProperty(propList,"com.ibm.CORBA.ListenerPort",
                     "com.sun.CORBA.ORBServerPort");
      checkForDeprecatedProperty(propList,"com.ibm.CORBA.LocalHost",
                     "com.sun.CORBA.ORBServerHost");

      return;
   }

   /**
    * Checks for default property values if running in applet
    */

   protected void checkAppletPropertyDefaults(Properties propList) {
      // Check bootstrap hosts;
      String propValue = propList.getProperty("com.ibm.CORBA.BootstrapHost");
      // An unset or empty bootstrap host becomes the applet's code base host, which may itself be
      // "".
      if (propValue == null || propValue.equals("")) {
         propList.put("com.ibm.CORBA.BootstrapHost",appletHost);
      }

      // Check bootstrap port
      propValue = propList.getProperty("com.ibm.CORBA.BootstrapPort");
      if (propValue == null || propValue.equals("")) {
         propList.put("com.ibm.CORBA.BootstrapPort",
                        String.valueOf(defaultInitialServicesPort));
      }

      // Check local host.
      propValue = propList.getProperty("com.ibm.CORBA.LocalHost");
      if (propValue == null || propValue.equals("")) {
         // An unset local host falls back to Connection.getLocalHost() in applet mode as well as
         // in application mode.
         propList.put("com.ibm.CORBA.LocalHost",Connection.getLocalHost());
      }

      return;
   }

   /**
    * Checks for default property values if not running in applet.
    */
   protected void checkApplicationPropertyDefaults(Properties propList) {
      // Check bootstrap hosts;
      String propValue = propList.getProperty("com.ibm.CORBA.BootstrapHost");
      // In application mode an unset bootstrap host defaults to this machine's local host.
      if (propValue == null || propValue.equals("")) {
         propList.put("com.ibm.CORBA.BootstrapHost",Connection.getLocalHost());
      }

      // Check bootstrap port
      propValue = propList.getProperty("com.ibm.CORBA.BootstrapPort");
      if (propValue == null || propValue.equals("")) {
         propList.put("com.ibm.CORBA.BootstrapPort",String
                        .valueOf(defaultInitialServicesPort));
      }

      // Check local host.
      propValue = propList.getProperty("com.ibm.CORBA.LocalHost");
      if (propValue == null || propValue.equals("")) {
         propList.put("com.ibm.CORBA.LocalHost",Connection.getLocalHost());
      }

      return;
   }

   protected void parseProperties(Properties propList) {
      // debug information
      // must have one of ras manager string or on display
      initializeORBRas(propList.getProperty("com.ibm.CORBA.RasManager"),isRunningInApplet);
      // Any value of com.ibm.CORBA.Debug, even an empty one, turns debugging on; the value only
      // chooses which loggers are affected.
      if (propList.getProperty("com.ibm.CORBA.Debug") != null) {
         setDebug(true);
      }

      if (propList.getProperty("com.ibm.CORBA.Debug.Output") != null) {
         setDebugFile();
      }

      // output partner information for loaded partners
      Version.logVersions();

      String s = propList.getProperty("com.ibm.CORBA.BootstrapHost");
      if (s != null) {
         ORBInitialHost = s;
      }

      s = propList.getProperty("com.ibm.CORBA.BootstrapPort");
      if (s != null) {
         try {
            // The port is stored and passed to the initial reference client together. On a parse
            // error both keep their earlier values and the error is only logged.
            ORBInitialPort = Integer.parseInt(s);
            initialReferenceClient.setInitialServicesPort(ORBInitialPort);
         } catch (NumberFormatException e) {
            ORBRas.orbTrcLogger.exception(4104L,this,"parseProperties:1597",e);
         }
      }

      s = propList.getProperty("com.ibm.CORBA.LocalHost");
      if (s != null) {
         ORBServerHost = s;
      }

      s = propList.getProperty("com.ibm.CORBA.ListenerPort");
      if (s != null) {
         try {
            ORBServerPort = Integer.parseInt(s);
         } catch (NumberFormatException e) {
            ORBRas.orbTrcLogger.exception(4104L,this,"parseProperties:1614",e);
         }
      }

      s = propList.getProperty("com.ibm.CORBA.InitialReferencesURL");
      if (s != null) {
         try {
            // MalformedURLException is an IOException, so a bad URL is logged and the services URL
            // is left unchanged.
            initialReferenceClient.setServicesURL(new URL(s));
         } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L,this,"parseProperties:1625",e);
         }
      }

      // native code set for char
      s = propList.getProperty("com.ibm.CORBA.ORBCharEncoding");
      if (s != null) {
         // An encoding the mapping does not accept as a char code set is replaced by 83951617,
         // with a trace entry recording the rejected name.
         charEncoding = CodeSetMapping.mapFromJavaEncoding(s);
         if (charEncoding == 0
                        || charEncoding == 65792
                        || charEncoding == 65801) {
            if (ORBRas.isTrcLogging) {
               ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1639",
                              "Unrecognized ORBCharEncoding specificed: " + s);
            }
            charEncoding = 83951617;
         }
      }

      // debug native codeset
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1648",
                        "ORB Native Codeset (char) = "
                                       + CodeSetMapping.mapToJavaEncoding(charEncoding)
                                       + " ("
                                       + Integer.toHexString(charEncoding)
                                       + ")");

         ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1654",
                        "ORB Native Codeset (wchar) = "
                                       + CodeSetMapping.mapToJavaEncoding(wcharEncoding)
                                       + " ("
                                       + Integer.toHexString(wcharEncoding)
                                       + ")");
      }

      // check for wchar default property
      s = propList.getProperty("com.ibm.CORBA.ORBWCharDefault");
      // Any other value leaves wcharDefault at its current value.
      if (s != null && s.equalsIgnoreCase("UCS2")) {
         wcharDefault = 65792;
      }

      // check for client callback
      s = propList.getProperty("com.ibm.CORBA.enableClientCallbacks");
      // This flag is reset on every parse: only the exact value "true" enables client callbacks,
      // which changes how internalConnect creates object references.
      if (s != null && s.equals("true")) {
         clientCallback = true;
      } else {
         clientCallback = false;
      }

      s = propList.getProperty("com.ibm.CORBA.enableLocateRequest");
      if (s != null && s.equals("true")) {
         useLocateRequest = true;
      }

      s = propList.getProperty("com.ibm.CORBA.NoLocalInterceptors");
      if (s != null && s.equals("true")) {
         noLocalInterceptors = true;
      }

      s = propList.getProperty("com.ibm.CORBA.BufferSize");
      if (s != null) {
         try {
            bufferSize = Integer.parseInt(s);
            // A value below 24 is raised to 24, while a value that does not parse leaves
            // bufferSize as it was.
            if (bufferSize < 24) {
               bufferSize = 24;
            }
         } catch (NumberFormatException e) {
            // ignore
         }
      }

      s = propList.getProperty("com.ibm.CORBA.FragmentSize");
      if (s != null) {
         try {
            fragmentSize = Integer.parseInt(s);
         } catch (NumberFormatException e) {
            // ignore
         }
      }

      // Ensure that fragment size is valid.
      // Round it to 8 to ensure we don't fragment in the middle of a
      // primitive.
      // We don't know the length of the header so we can't guarantee that
      // fragments will
      // be multiples of 8 but this reduces the chance of fragmenting in the
      // middle of a primitive.
      if (0 != fragmentSize) { // ensure zero is not set to 64
         if (fragmentSize < 64)
            fragmentSize = 64;
         // Worked values: 100 becomes 96, 30 or -5 becomes 64, and 0 stays 0.
         fragmentSize = fragmentSize / 8 * 8;
      }

      s = propList.getProperty("com.ibm.CORBA.MaxBufferPoolSize");
      if (s != null) {
         try {
            outputBufferListSize = Integer.parseInt(s);
         } catch (NumberFormatException e) {
            // ignore
         }
      }

      s = propList.getProperty("com.ibm.CORBA.requestRetriesCount");
      if (s != null) {
         try {
            requestRetriesCount = Integer.parseInt(s);

            // Clamped to 1..MAX_RETRY_COUNT, so 0 becomes 1 and 25 becomes 10; the change is
            // traced.
            if (requestRetriesCount < 1) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1743","requestRetriesCount was "
                                                 + requestRetriesCount
                                                 + "; set to 1");
               }
               requestRetriesCount = 1;
            } else if (requestRetriesCount > MAX_RETRY_COUNT) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1752","requestRetriesCount was "
                                                 + requestRetriesCount
                                                 + "; set to "
                                                 + MAX_RETRY_COUNT);
               }
               requestRetriesCount = MAX_RETRY_COUNT;
            }
         } catch (NumberFormatException e) {
            ORBRas.orbTrcLogger.exception(4104L,this,"parseProperties:1760",e);
         }
      }

      s = propList.getProperty("com.ibm.CORBA.requestRetriesDelay");
      if (s != null) {
         try {
            requestRetriesDelay = Integer.parseInt(s);

            // Clamped to 0..MAX_RETRY_DELAY milliseconds, so -1 becomes 0.
            if (requestRetriesDelay < 0) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1774",
                                 "requestRetriesDelay was "
                                                + requestRetriesDelay
                                                + "; set to 0");
               }
               requestRetriesDelay = 0;
            } else if (requestRetriesDelay > MAX_RETRY_DELAY) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1783",
                                 "requestRetriesDelay was "
                                                + requestRetriesDelay
                                                + "; set to "
                                                + MAX_RETRY_DELAY);
               }
               requestRetriesDelay = MAX_RETRY_DELAY;
            }
         } catch (NumberFormatException e) {
            ORBRas.orbTrcLogger.exception(4104L,this,"parseProperties:1791",e);
         }
      }

      // properties are in seconds, requestTimeout uses milliseconds
      s = propList.getProperty("com.ibm.CORBA.RequestTimeout");
      if (s != null) {
         try {
            // Seconds are converted to milliseconds: 30 gives 30000, and 400 gives 400000, which
            // is capped to 300000. The int multiply can overflow: 3000000 gives a negative
            // product, which is then set to 0.
            requestTimeout = 1000 * Integer.parseInt(s);
            if (requestTimeout < 0) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1807",
                                 "requestTimeout was " + requestTimeout
                                                + "; set to 1");
               }
               requestTimeout = 0;
            } else if (requestTimeout > MAX_REQUEST_TIMEOUT) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1816",
                                 "requestTimeout was " + requestTimeout
                                                + "; set to "
                                                + MAX_REQUEST_TIMEOUT);
               }
               requestTimeout = MAX_REQUEST_TIMEOUT;
            }
         } catch (NumberFormatException e) {
            ORBRas.orbTrcLogger.exception(4104L,this,"parseProperties:1824",e);
         }
      }

      s = propList.getProperty("com.ibm.CORBA.LocateRequestTimeout");
      if (s != null) {
         try {
            // Converted and bounded like RequestTimeout: the result lies between 0 and 300000 ms.
            locateRequestTimeout = 1000 * Integer.parseInt(s);
            if (locateRequestTimeout < 0) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1838",
                                 "locateRequestTimeout was "
                                                + locateRequestTimeout
                                                + "; set to 0");
               }
               locateRequestTimeout = 0;
            } else if (locateRequestTimeout > MAX_LOCATE_REQUEST_TIMEOUT) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1847",
                                 "locateRequestTimeout was "
                                                + locateRequestTimeout
                                                + "; set to "
                                                + MAX_LOCATE_REQUEST_TIMEOUT);
               }
               locateRequestTimeout = MAX_LOCATE_REQUEST_TIMEOUT;
            }
         } catch (NumberFormatException e) {
            ORBRas.orbTrcLogger.exception(4104L,this,"parseProperties:1855",e);
         }
      }

      s = propList.getProperty("com.ibm.CORBA.FragmentTimeout");
      if (s != null) {
         try {
            // 700 seconds gives 700000, which is capped to 600000, and a negative value resets to
            // 300000 instead of 0.
            fragmentTimeout = 1000 * Integer.parseInt(s);
            if (fragmentTimeout < 0) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1871",
                                 "fragmentTimeout was "
                                                + (fragmentTimeout / 1000)
                                                + "; set to " + 300 + " s");
               }
               fragmentTimeout = DEFAULT_FRAGMENT_TIMEOUT;
            } else if (fragmentTimeout > MAX_FRAGMENT_TIMEOUT) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1880",
                                 "fragmentTimeout was "
                                                + (fragmentTimeout / 1000)
                                                + "; set to " + 600 + " s");
               }
               fragmentTimeout = MAX_FRAGMENT_TIMEOUT;
            }
         } catch (NumberFormatException e) {
            ORBRas.orbTrcLogger.exception(4104L,this,"parseProperties:1888",e);
         }
      }

      s = propList.getProperty("com.ibm.CORBA.ServerId");
      if (s != null && !isRunningInApplet) {
         try {
            // In applet mode the property is ignored and serverId keeps its current value.
            serverId = Integer.parseInt(s);
         } catch (NumberFormatException e) {
            ORBRas.orbTrcLogger.exception(4104L,this,"parseProperties:1903",e);
         }
      }

      // Both marks return to their defaults before the properties are applied, so a missing or
      // invalid property never leaves a stale value behind.
      highWaterMark = DEFAULT_HIGH_WATER_MARK;
      lowWaterMark = DEFAULT_LOW_WATER_MARK;
      String high_water_mark = null;
      try {
         high_water_mark = propList.getProperty("com.ibm.CORBA.MaxOpenConnections");
         if (high_water_mark != null && !high_water_mark.equals("")) {
            int hwm = Integer.parseInt(high_water_mark);
            // The value must be strictly above MIN_HIGH_WATER_MARK, so 10 or less is ignored and
            // 240 is kept.
            if (hwm > MIN_HIGH_WATER_MARK) {
               highWaterMark = hwm;
            }
         }
      } catch (NumberFormatException e) {
         ORBRas.orbTrcLogger.exception(4104L,this,"parseProperties:1922",e);
      }

      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1928",
                        "The value of the property com.ibm.CORBA.MaxOpenConnections\" is "
                                       + high_water_mark
                                       + " The highWaterMark has been set to "
                                       + highWaterMark);
      }

      String low_water_mark = null;
      try {
         low_water_mark = propList.getProperty("com.ibm.CORBA.MinOpenConnections");
         if (low_water_mark != null && !low_water_mark.equals("")) {
            int lwm = Integer.parseInt(low_water_mark);
            if (lwm > 0) {
               lowWaterMark = lwm;
            }
         }
         // The low mark is capped at high minus 5. With high 240 and MinOpenConnections 300 it
         // becomes 235, and with MaxOpenConnections 20 and no minimum the default 100 is cut to
         // 15.
         if (lowWaterMark >= (highWaterMark - MIN_HIGH_LOW_DELTA)) {
            lowWaterMark = (highWaterMark - MIN_HIGH_LOW_DELTA);
         }
      } catch (NumberFormatException e) {
         ORBRas.orbTrcLogger.exception(4104L,this,"parseProperties:1950",e);
      }

      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1956",
                        "The value of the property \"com.ibm.CORBA.MinOpenConnections\" is "
                                       + low_water_mark
                                       + " The lowWaterMark has been set to "
                                       + lowWaterMark);
      }

      s = propList.getProperty("com.ibm.CORBA.ServerSocketQueueDepth");
      if (s != null) {
         try {
            // A value that does not parse keeps the previous queueDepth. The floor below still
            // applies, so "abc" or "20" both end as 50.
            queueDepth = Integer.parseInt(s);
         } catch (NumberFormatException e) {
            // ignore
         }

         // Ensure that queue depth is valid.
         if (queueDepth < MIN_SOCKET_QUEUE_DEPTH) {
            queueDepth = MIN_SOCKET_QUEUE_DEPTH;
         }

         if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:1976",
                           "ServerSocketQueueDepth is " + s
                                          + ". Value set to " + queueDepth);
         }
      }
   }

   /*
    * Inquiry methods
    */

   protected String getORBInitialHost() {
      return ORBInitialHost;
   }

   protected int getORBInitialPort() {
      return ORBInitialPort;
   }

   protected int getCharEncoding() {
      return charEncoding;
   }

   protected int getWCharEncoding() {
      return wcharEncoding;
   }

   protected int getWCharDefault() {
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

   protected int getSocketQueueDepth()
   {
      return queueDepth;
   }

   protected String getAppletHost() {
      return appletHost;
   }

   protected URL getAppletCodeBase() {
      return appletCodeBase;
   }

   /*
    * ORB interface methods
    */

   /*
    * create_output_steam Method
    */
   public org.omg.CORBA.portable.OutputStream create_output_stream() {
      // Each call returns a new CDR stream bound to this ORB, which the caller owns.
      return new CDROutputStream(this);
   }

   /** Set the partner (other ORB) CORBA extended version level. */
   protected void setPartnerExtended(short level)
   {
      // Dropping the cached context makes the next getPartnerServiceCtx rebuild it with the new
      // level.
      extendedVersionId = level;
      partnerVersionCtx = null;
   }

   /**
    * Returns the partner (other ORB) CORBA extended version level.
    */
   public short getPartnerExtended()
   {
      return extendedVersionId;
   }

   /**
    * Returns the partner (other ORB) CORBA version.
    */
   public int getPartnerVersion()
   {
      return 0x13100003;
   }

   protected ServiceContext getPartnerServiceCtx() {
      // Built on first use and cached. The body is a byte-order flag, then the extended level as
      // an unsigned short, then the version as an unsigned long. The bytes are taken before the
      // stream's buffer is released.
      if (partnerVersionCtx == null) {
         final CDROutputStream os = new CDROutputStream(this);
         os.putEndian(); // write the GIOP byte ordering and the CORBA version
         // bits
         os.write_ushort(getPartnerExtended());
         os.write_ulong(getPartnerVersion());
         partnerVersionCtx = new com.ibm.rmi.ServiceContext(
                        1229081874,os.toByteArray());
         os.releaseBuffer();
      }
      return partnerVersionCtx;
   }

   protected CodeSetComponentInfo getCodeSetComponentInfo() {
      // Created once from the current char and wchar encodings. Later changes to charEncoding do
      // not reach the cached component.
      if (nativeCodeset == null)
         nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(
                        getCharEncoding(),getWCharEncoding());
      return nativeCodeset;
   }

   protected String[] getArguments() {
      return arguments;
   }

   /*
    * get_current
    */
   public org.omg.CORBA.Current get_current() {
      throw new NO_IMPLEMENT("get_current() not implemented",
                     1229125922,
                     CompletionStatus.COMPLETED_NO);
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

   public boolean getLocateRequest() {
      return useLocateRequest;
   }

   public boolean noLocalInterceptors() {
      return noLocalInterceptors;
   }

   public int getHighWaterMark() {
      return highWaterMark;
   }

   public int getLowWaterMark() {
      return lowWaterMark;
   }

   /*
    * create_list method
    */
   public org.omg.CORBA.NVList create_list(int count) {
      return new NVListImpl(this,count);
   }

   /*
    * create_operation_list method
    */
   public org.omg.CORBA.NVList create_operation_list(org.omg.CORBA.Object oper) {
      throw new NO_IMPLEMENT("create_operation_list() not implemented",
                     1229125924,
                     CompletionStatus.COMPLETED_NO);
   }

   /*
    * create_named_value Method
    */
   public org.omg.CORBA.NamedValue create_named_value(String s,org.omg.CORBA.Any any,
                  int flags) {
      return new NamedValueImpl(this,s,any,flags);
   }

   /*
    * create_exception_list Method
    */
   public org.omg.CORBA.ExceptionList create_exception_list() {
      return new ExceptionListImpl();
   }

   /*
    * create_context_list Method
    */
   public org.omg.CORBA.ContextList create_context_list() {
      return new ContextListImpl(this);
   }

   /*
    * get_default_context Method
    */
   public org.omg.CORBA.Context get_default_context() {
      throw new NO_IMPLEMENT("get_default_context() not implemented",
                     1229125926,
                     CompletionStatus.COMPLETED_NO);
   }

   /*
    * create_environment Method
    */
   public org.omg.CORBA.Environment create_environment() {
      return new EnvironmentImpl();
   }

   /*
    * send_multiple_request_oneway Method
    */
   public void send_multiple_requests_oneway(org.omg.CORBA.Request[] reqList) {
      // Requests are sent in array order, and an exception from one stops the sends that follow
      // it.
      for (int i = 0; i < reqList.length; i++) {
         reqList[i].send_oneway();
      }
   }

   /*
    * send_multiple_requst_deferred Method
    */
   public void send_multiple_requests_deferred(org.omg.CORBA.Request[] reqList) {
      // Every request is queued before any thread starts, so a reply that arrives quickly already
      // has its entry for get_next_response to find.
      for (int i = 0; i < reqList.length; i++)
         _dynamicRequests.addElement(reqList[i]);

      for (int i = 0; i < reqList.length; i++) {
         // Each request gets its own thread. The cast requires RequestImpl instances, and by this
         // point all of them have already been queued.
         AsynchInvoke r = new AsynchInvoke(this,(RequestImpl) reqList[i],true);
         (new Thread(r)).start();
      }
   }

   /*
    * poll_next_response Method
    */
   public boolean poll_next_response() {
      // Does not remove anything and takes no lock. It returns true as soon as any queued request
      // reports a reply, which get_next_response will then consume.
      Enumeration _enum = _dynamicRequests.elements();
      org.omg.CORBA.Request req = null;
      while (_enum.hasMoreElements()) {
         req = (org.omg.CORBA.Request) _enum.nextElement();
         if (req.poll_response())
            return true;
      }
      return false;
   }

   /*
    * get_next_response Method
    */
   public org.omg.CORBA.Request get_next_response()
                  throws org.omg.CORBA.WrongTransaction {
      org.omg.CORBA.Request req = null;

      // loop is needed in case notify is called before isResponseReceived
      // is reset
      while (true) {
         synchronized (_svResponseReceived) {
            // The flag is reset before scanning, so a reply that arrives during the scan sets it
            // again and the wait below is skipped.
            _svResponseReceived.reset();
         }
         // sync inside loop since it is possible to exit lock as used in the
         // method (then reenter the monitor)
         synchronized (_dynamicRequests) {
            for (Enumeration _enum = _dynamicRequests.elements(); _enum
                           .hasMoreElements();) {
               req = (org.omg.CORBA.Request) _enum.nextElement();

               // Requests are scanned in queue order, so the earliest-queued ready request is
               // returned after its reply is collected and it is removed from the queue.
               if (req.poll_response()) {
                  req.get_response();
                  _dynamicRequests.removeElement(req);
                  return req;
               }
            }
         } // end of synchronized block

         synchronized (_svResponseReceived) {
            // The wait loop rechecks the flag, so spurious wakeups and interrupts simply wait
            // again; the flag is then cleared for the next pass.
            while (!_svResponseReceived.value()) {
               try {
                  _svResponseReceived.wait();
               } catch (InterruptedException e) {
               }
            }
            _svResponseReceived.reset();
         }
      }
   }

   /**
    * Sets the flag and wakes one thread waiting in get_next_response. The method also holds this
    * ORB's own monitor while it does so.
    */
   synchronized void notifyResponse() {
      // notify requires holding the monitor of the variable waited on
      synchronized (_svResponseReceived) {
         _svResponseReceived.set();
         _svResponseReceived.notify();
      }
   }

   /*
    * object_to_string Method
    */
   public IOR objectToIOR(org.omg.CORBA.Object obj) {
      final boolean isTrcOn = ORBRas.isTrcLogging;
      if (isTrcOn) {
         ORBRas.orbTrcLogger.entry(4100L,this,"objectToIOR:2425",
                        obj.getClass().getName());
      }

      // The null check comes after the trace entry, which calls obj.getClass() whenever tracing is
      // on.
      if (obj == null) { // throw error if null
         throw new BAD_PARAM("Cannot create IOR for null object reference",
                        1229124117,
                        CompletionStatus.COMPLETED_NO);
      }

      ClientSubcontract csc = null;
      ObjectImpl objImpl = (ObjectImpl) obj;
      // if new reference, catch BAD_OPERATION, otherwise connect
      try {
         // A reference that is not connected yet has no delegate and throws BAD_OPERATION. That is
         // traced, and csc stays null so the object is connected below.
         csc = (ClientSubcontract) objImpl._get_delegate();
      } catch (org.omg.CORBA.BAD_OPERATION boe) {
         if (isTrcOn)
            ORBRas.orbTrcLogger.trace(8208L,this,"objectToIOR:2444",boe.toString());
      }

      // check classtype, call API if not iiop
      if (csc == null) {
         // connect to register the Subcontract
         if (!(objImpl instanceof Stub)) {
            connect(obj);
         } else {
            try {
               ((Stub) objImpl).connect(this);
            } catch (java.rmi.RemoteException re) {
               if (isTrcOn)
                  ORBRas.orbTrcLogger.trace(8208L,this,"objectToIOR:2459",
                                 re.toString());
            }
         }
         csc = (ClientSubcontract) objImpl._get_delegate();
      }

      // The client subcontract produces the IOR for the object.
      IOR ior = csc.marshal();
      if (isTrcOn) {
         ORBRas.orbTrcLogger.exit(4100L,this,"objectToIOR:2471");
      }
      return ior;
   }

   public org.omg.CORBA.Object IORToObject(IOR ior) {
      if (ior == null) {
         throw new BAD_PARAM("Cannot create object from null IOR",
                        1229124139,
                        CompletionStatus.COMPLETED_NO);
      }
      // Wraps the IOR in an IorURL and resolves it against this ORB, which must be a
      // com.ibm.CORBA.iiop.ORB.
      return new IorURL(ior,this).resolve((com.ibm.CORBA.iiop.ORB) this);
   }

   /**
    * Allows at most two URL fetches. Iterations 0 and 1 may fetch a URL, but a URL reached at
    * iteration 2 leads to iteration 3, which is rejected before its content is examined.
    */
   private static final int maxObjectURLIterations = 2;

   public String object_to_string(org.omg.CORBA.Object obj) {
      // A null reference is written as the stringified null IOR rather than rejected.
      return ((obj == null) ? com.ibm.rmi.IOR.NULL.stringify(this) :
        (objectToIOR(obj).stringify()));
   }

   public org.omg.CORBA.Object string_to_object(String str) {
      return createObjectURL(str).resolve((com.ibm.CORBA.iiop.ORB) this);
   }

   public ObjectURL createObjectURL(String str) {
      // Public entry point for the URL-chasing parse, always starting at iteration 0.
      return createObjectURL(str,0);
   }

   private ObjectURL createObjectURL(String str,int iteration) {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L,this,"createObjectURL:2531",str,Integer.toString(iteration));
      }

      if (iteration > maxObjectURLIterations) {
         throw new BAD_PARAM("Too many ObjectURL indirections",
                        1330446343,
                        CompletionStatus.COMPLETED_NO);
      }
      if (str == null) {
         throw new BAD_PARAM("String is null",1330446343,
                        CompletionStatus.COMPLETED_NO);
      }
      // After trimming, corbaloc: and corbaname: are matched ignoring case, but the IOR: prefix
      // must be upper case.
      str = str.trim();
      if (str.length() >= "corbaloc:".length()
                     && "corbaloc:".equalsIgnoreCase(str.substring(0,"corbaloc:".length()))) {
         return new Corbaloc(str);
      }
      if (str.length() >= "corbaname:".length()
                     && "corbaname:".equalsIgnoreCase(str.substring(0,"corbaname:".length()))) {
         return new Corbaname(str);
      } else if (str.startsWith("IOR:")) {
         return new IorURL(str,this);
      }

      // finally, interpret it as a URL (file, http, ftp)
      URL url = null;
      try {
         // Anything else must be a URL that java.net.URL accepts, such as file, http or ftp;
         // otherwise BAD_PARAM is thrown.
         url = new URL(str);
      } catch (MalformedURLException e) {
         ORBRas.orbTrcLogger.exception(4104L,this,"createObjectURL:2585",e);
         throw new BAD_PARAM(e.toString(),1330446346,
                        CompletionStatus.COMPLETED_NO);
      }

      String next = null;
      try {
         BufferedReader br = new BufferedReader(new InputStreamReader(url
                        .openStream()));
         try {
            // Only the first line is read. An empty resource gives null, which the next iteration
            // rejects with "String is null".
            next = br.readLine(); // throws IOException
         } finally {
            br.close();
         }
      } catch (IOException e) {
         ORBRas.orbTrcLogger.exception(4104L,this,"createObjectURL:2602",e);
         throw new BAD_PARAM(e.toString(),1330446346,
                        CompletionStatus.COMPLETED_NO);
      }

      return createObjectURL(next,iteration + 1);
   }

   /*
    * connect Method
    */
   public void connect(org.omg.CORBA.Object obj) {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L,this,"connect:2628",obj.getClass().getName());
      }

      ServerSubcontract scs = null;
      try {
         // Uses the generic SCID and the transport manager's server IIOP profile. Any failure,
         // including a missing subcontract, becomes OBJ_ADAPTER with COMPLETED_NO.
         scs = (ServerSubcontract) getSubcontractRegistry()
                        .getServerSubcontract(scInit.genericSCID());
         scs.createObjref((byte[]) null,obj,getTransportManager().getServerIIOPProfile());
      } catch (Exception e) {
         ORBRas.orbTrcLogger.exception(4104L,this,"connect:2640",e);
         throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get "
                        + "Server Subcontract", 1229126543,
                        CompletionStatus.COMPLETED_NO);
      }
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.exit(4100L,this,"connect:2651");
      }
   }

   /**
    * Internal connect call. If clientCallback is true, we create objrefs just
    * as we do from a client. Otherwise, we call connect()
    */
   public void internalConnect(org.omg.CORBA.Object obj) {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L,this,"internalConnect:2662",obj.getClass().getName());
      }

      // Without client callbacks this is exactly connect(). With them, the object reference is
      // created with no profile, the same way it would be on a client.
      if (clientCallback == false) {
         connect(obj);
         if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this,"internalConnect:2670");
         }
         return;
      }

      ServerSubcontract scs = null;
      try {
         scs = (ServerSubcontract) getSubcontractRegistry()
                        .getServerSubcontract(scInit.genericSCID());
         scs.createObjref((byte[]) null,obj,(Profile) null);
      } catch (Exception e) {
         ORBRas.orbTrcLogger.exception(4104L,this,"internalConnect:2685",e);
         throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get "
                        + "Server Subcontract", 1229126544,
                        CompletionStatus.COMPLETED_NO);
      }
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.exit(4100L,this,"internalConnect:2695");
      }
      return;
   }

   public void disconnect(org.omg.CORBA.Object obj) {
      try {
         ClientSubcontract csc = (ClientSubcontract) ((ObjectImpl) obj)
                        ._get_delegate();
         // The object key inside the object's own marshalled IOR selects the server subcontract
         // that destroys the reference.
         byte[] key = csc.marshal().getProfile().getObjectKey();

         ServerSubcontract scs = getSubcontractRegistry().getServerSubcontract(
                        key);

         if (scs == null)
            throw new OBJ_ADAPTER(1229126534,
                           CompletionStatus.COMPLETED_MAYBE);

         scs.destroyObjref(obj);
      } catch (OBJ_ADAPTER oae) {
         // An OBJ_ADAPTER raised above passes through unchanged; any other exception is wrapped
         // with COMPLETED_MAYBE.
         throw oae;
      } catch (Exception e) {
         ORBRas.orbTrcLogger.exception(4104L,this,"disconnect:2726",e);
         throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get "
                        + "Server Subcontract", 1229126545,
                        CompletionStatus.COMPLETED_MAYBE);
      }
   }

   // /// Create TypeCode Methods

   /*
    * get_primitive_tc Method
    */
   public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind tckind) {
      return TypeCodeImpl.get_primitive_tc(tckind);
   }

   /*
    * create_struct_tc Method
    */
   public org.omg.CORBA.TypeCode create_struct_tc(String id,String name,
                  org.omg.CORBA.StructMember[] memebers) {
      // This and the other create_*_tc methods pick a TypeCodeImpl constructor by TCKind and
      // argument shape and pass this ORB as its owner.
      return new TypeCodeImpl(this,org.omg.CORBA.TCKind._tk_struct,id,name,
                     memebers);
   }

   /*
    * create_union_tc Method
    */
   public org.omg.CORBA.TypeCode create_union_tc(String id, String name,

   org.omg.CORBA.TypeCode discriminator_type,

   org.omg.CORBA.UnionMember[] members) {

      return new TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_union, id, name,

      discriminator_type,

                     members);

   }

   /*
    * create_enum_tc Method
    */
   public org.omg.CORBA.TypeCode create_enum_tc(String id,String name,
                  String[] members) {
      return new TypeCodeImpl(this,org.omg.CORBA.TCKind._tk_enum,id,name,
                     members);
   }

   /*
    * create_alias_tc Method
    */
   public org.omg.CORBA.TypeCode create_alias_tc(String id,String name,
                  org.omg.CORBA.TypeCode original_type) {
      return new TypeCodeImpl(this,org.omg.CORBA.TCKind._tk_alias,id,name,
                     original_type);
   }

   /*
    * create_exception_tc Method
    */
   public org.omg.CORBA.TypeCode create_exception_tc(String id,String name,
                  org.omg.CORBA.StructMember[] members) {
      return new TypeCodeImpl(this,org.omg.CORBA.TCKind._tk_except,id,name,
                     members);
   }

   /*
    * create_inteface_tc Method
    */
   public org.omg.CORBA.TypeCode create_interface_tc(String id,String name) {
      return new TypeCodeImpl(this,org.omg.CORBA.TCKind._tk_objref,id,name);
   }

   /*
    * create_string_tc Method
    */
   public org.omg.CORBA.TypeCode create_string_tc(int len) {
      return new TypeCodeImpl(this,org.omg.CORBA.TCKind._tk_string,len);
   }

   /*
    * create_wstring_tc Method
    */
   public org.omg.CORBA.TypeCode create_wstring_tc(int len) {
      return new TypeCodeImpl(this,org.omg.CORBA.TCKind._tk_wstring,len);
   }

   /*
    * create_sequence_tc Method
    */
   public org.omg.CORBA.TypeCode create_sequence_tc(int size,
                  org.omg.CORBA.TypeCode element_type) {
      return new TypeCodeImpl(this,org.omg.CORBA.TCKind._tk_sequence,size,
                     element_type);
   }

   public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int length,
                  int offset) {
      // Reuses the sequence kind with two ints, so the second argument reaches TypeCodeImpl in the
      // position other sequence calls use for the element type.
      return new TypeCodeImpl(this,org.omg.CORBA.TCKind._tk_sequence,length,
                     offset);
   }

   /*
    * create_array_tc Method
    */
   public org.omg.CORBA.TypeCode create_array_tc(int len,
                  org.omg.CORBA.TypeCode element_type) {
      return new TypeCodeImpl(this,org.omg.CORBA.TCKind._tk_array,len,
                     element_type);
   }

   /*
    * create_native_tc Method
    */
   public org.omg.CORBA.TypeCode create_native_tc(String id,String name) {
      return new TypeCodeImpl(this,org.omg.CORBA.TCKind._tk_native,id,name);
   }

   /*
    * create_abstract_interface_tc Method
    */
   public org.omg.CORBA.TypeCode create_abstract_interface_tc(String id,
                  String name) {
      return new TypeCodeImpl(this,org.omg.CORBA.TCKind._tk_abstract_interface,id,name);
   }

   /*
    * create_fixed_tc Method
    */
   public org.omg.CORBA.TypeCode create_fixed_tc(short digits,short scale) {
      return new TypeCodeImpl(this,org.omg.CORBA.TCKind._tk_fixed,digits,scale);
   }

   /*
    * create_value_tc Method
    */
   public org.omg.CORBA.TypeCode create_value_tc(String id, String name,

   short type_modifier,

   org.omg.CORBA.TypeCode concrete_base,

   org.omg.CORBA.ValueMember[] members) {

      return new TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_value, id, name,

      type_modifier,

      concrete_base,

                     members);

   }

   /*
    * create_recursive_tc Method
    */
   public org.omg.CORBA.TypeCode create_recursive_tc(String id) {
      // Only the repository id is given, so the TypeCodeImpl is built from this ORB and the id
      // alone.
      return new TypeCodeImpl(this,id);
   }

   /*
    * create_value_box_tc Method
    */
   public org.omg.CORBA.TypeCode create_value_box_tc(String id, String name,

   org.omg.CORBA.TypeCode boxed_type) {

      return new TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_value_box, id, name,

                     boxed_type);

   }

   /*
    * create_any Method
    */
   public org.omg.CORBA.Any create_any() {
      return new AnyImpl(this);
   }

   public synchronized void setTypeCode(String id,TypeCodeImpl impl) {
     // The instance lock and the class lock are taken together, so callers on different ORB
     // instances are also serialised on the shared static map.
     synchronized (thisClass) {
      // The first id is parked in savedId and savedCode. The second call creates a 64-entry map
      // holding both, so after registering A then B the map is {A, B}. A repeated id overwrites
      // its entry.
      if (typeCodeMap == null) {
         if (savedId == null) {
            savedId = id;
            savedCode = impl;
            return;
         }
         typeCodeMap = new Hashtable(64);
         typeCodeMap.put(savedId,savedCode);
         savedId = null;
         savedCode = null;
      }
      typeCodeMap.put(id,impl);
     }
   }

   public TypeCodeImpl getTypeCode(String id) {
      // Reads without locking. While the map is null, only the single saved id can match.
      if (typeCodeMap == null) {
         if (savedId == null)
            return null;
         return (id.equals(savedId)) ? savedCode : null;
      }
      return (TypeCodeImpl) typeCodeMap.get(id);
   }

   /**
    * Initial Reference Methods
    */
   public String[] list_initial_services() {
      return initialReferenceClient.list_initial_services();
   }

   public org.omg.CORBA.Object resolve_initial_references(String identifier)
                  throws InvalidName {
      return initialReferenceClient.resolve_initial_references(identifier);
   }

   protected org.omg.CORBA.Object resolve_initial_references_remote(String id,
                  String[] remoteURLs)
                  throws InvalidName
   {
      return initialReferenceClient.resolve_initial_references_remote(id,remoteURLs);
   }

   protected String[] list_initial_services_remote(String[] urls) {
      return initialReferenceClient.list_initial_services_remote(urls);
   }

   /*
    * run Method - blocks until shutdown is called
    */
   public void run() {
      // Blocks the caller until shutdown notifies this monitor. An interrupt also ends the wait
      // and returns.
      synchronized (shutdownObj) {
         try {
            shutdownObj.wait();
         } catch (InterruptedException e) {
         }
      }
   }

   public void shutdown(boolean wait_for_completion) {
      // Only the non-waiting form is supported. It wakes one thread blocked in run and then shuts
      // down the transports.
      if (wait_for_completion) {
         throw new NO_IMPLEMENT(
                        "shutdown with wait_for_completion==true not implemented.",
                        1229125928,
                        CompletionStatus.COMPLETED_NO);
      }
      synchronized (shutdownObj) {
         shutdownObj.notify();
      }
      getTransportManager().shutdown();

   }

   /*
    * work_pending Method
    */
   public boolean work_pending() {
      throw new NO_IMPLEMENT("work_pending() not implemented",
                     1229125929,
                     CompletionStatus.COMPLETED_NO);
   }

   /*
    * perform-work Method
    */
   public void perform_work() {
      throw new NO_IMPLEMENT("perform_work() not implemented",
                     1229125930,
                     CompletionStatus.COMPLETED_NO);
   }

   /*
    * register value factory method
    */
   public ValueFactory register_value_factory(String repositoryID,
                  ValueFactory factory) {
      // Returns the factory previously registered under the id, or null if there was none.
      if (repositoryID == null || factory == null) {
         throw new BAD_PARAM(1330446337,
                        CompletionStatus.COMPLETED_NO);
      }
      return (ValueFactory) valueFactoryCache.put(repositoryID,factory);
   }

   /*
    * unregister value factory method
    */
   public void unregister_value_factory(String repositoryID) {
      // An id with no factory raises BAD_PARAM, and a null id makes Hashtable.remove throw
      // NullPointerException.
      if (valueFactoryCache.remove(repositoryID) == null) {
         throw new BAD_PARAM(1330446337,
                        CompletionStatus.COMPLETED_NO);
      }
   }

   /*
    * lookup value factory method
    */
   public ValueFactory lookup_value_factory(String repositoryID) {
      // lookup in the cache
      ValueFactory ret = (ValueFactory) valueFactoryCache.get(repositoryID);

      // if it returns non-null, return it. otherwise, locate through Util
      if (ret != null) {
         return ret;
      }

      // invoke the utility function.
      // Note that we don't register this returned factory to the cache.
      try {
         // Factories found this way are not cached, so every miss repeats the lookup. A MARSHAL
         // from the lookup is reported as BAD_PARAM.
         return Utility.getFactory(null,null,null,repositoryID);
      } catch (org.omg.CORBA.MARSHAL e) {
         ORBRas.orbTrcLogger.exception(4104L,this,"lookup_value_factory:3205",e);
         throw new BAD_PARAM(e.getMessage(),
                        1330446337,
                        CompletionStatus.COMPLETED_NO);
      }
   }

   // cached servant IOR for partners with an older major version
   protected IOR servantIOROld = null;

   // cached servant IOR for partners with a newer major version
   protected IOR servantIORNew = null;

   /**
    * Returns the cached code base servant IOR that fits the partner version,
    * creating it on first use.
    */
   protected IOR getServantIOR(PartnerVersion version) {
      // Two cached IORs, chosen by whether the partner major version is below 4880. The partner
      // version is applied only when an IOR is created, so the first partner in each group
      // determines that group's cached IOR.
      if( version.getPartnerMajor() < 4880) {
         if (servantIOROld == null){
            servantIOROld = createServantIOR(version);
         }
         return servantIOROld;
      } else {
         if (servantIORNew == null){
            servantIORNew = createServantIOR(version);
         }
         return servantIORNew;
      }
   }

   private IOR createServantIOR(PartnerVersion version) 
   {
      // If the value handler's run-time code base supports PartnerVersion, it is given the
      // partner's major, minor and extended levels before being exported.
      ValueHandler vh = Util.createValueHandler();
      RunTime rt = vh.getRunTimeCodeBase();
      if (rt instanceof PartnerVersion) {
         ((PartnerVersion) rt).setPartnerVersion(version.getPartnerMajor(),
                        version.getPartnerMinor());
         ((PartnerVersion) rt).setPartnerExtended(version.getPartnerExtended());
      }
      ObjectImpl tie = new CodeBase_Tie((CodeBaseOperations) rt);
      
      // The tie is connected first, which gives it the client subcontract delegate that is then
      // asked for the IOR.
      connect(tie);
      IOR ior = null;
      ClientSubcontract csc = (ClientSubcontract) tie._get_delegate();
      ior = csc.marshal();
      return ior;
   }

   // helper method to register intial references
   protected void register_initial_reference(String id,org.omg.CORBA.Object obj)
                  throws InvalidName {
      initialReferenceClient.register_initial_reference(id,obj);
   }

   private INSRegistry insRegistry = null;

   INSRegistry getINSRegistry() {
      // Created once and attached to the subcontract registry. This requires the instance to be a
      // com.ibm.rmi.iiop.ORB and the registry to be a SubcontractRegistry.
      if (insRegistry == null) {
         insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB) this);
         ((SubcontractRegistry) getSubcontractRegistry())
                        .setINSRegistry(insRegistry);
      }
      return insRegistry;
   }

   // For PMI plug-in
   public PMIPlugin getPMIServer() {
      // A failed lookup leaves pmiServer null, so it is tried again on the next call once the
      // registry exists.
      if (pmiServer == null && pluginRegistry != null) {
         pmiServer = (PMIPlugin) pluginRegistry
                        .getElement("com.ibm.CORBA.iiop.PMIPlugin");
      }
      return pmiServer;
   }

   public LSDPlugin getLSDPlugin()
   {
     // Same lazy lookup as getPMIServer, here for the LSD plugin element.
     if (lsdPlugin == null && pluginRegistry != null) {
       lsdPlugin = (LSDPlugin)pluginRegistry.getElement("com.ibm.CORBA.iiop.LSDPlugin");
     }
     return lsdPlugin;
   }

 /** Indicate that we are currently inside a ServantObject.invoke() call */
   private static ThreadLocal proxyInvoke = new java.lang.ThreadLocal();

   public void setProxyInvoke(ServantObjectImpl so)
   {
      // The slot is per thread but static, so it is shared by all ORB instances used on that
      // thread.
      proxyInvoke.set(so);
   }

   public ServantObjectImpl getProxyInvoke()
   {
      return (ServantObjectImpl)proxyInvoke.get();
   }

   public void clearProxyInvoke()
   {
      // Clears the current thread's marker, after which getCopyObjectProxyFlag returns false.
      proxyInvoke.set(null);
   }

   /** Is the ServantObject shortcut allowed, or was the type not actual */
   public boolean getCopyObjectProxyFlag()
   {
      // Returns the current proxy's typeMismatch value, and false when the thread has no proxy
      // set.
      boolean shortcut = false;
      ServantObjectImpl proxy = (ServantObjectImpl)proxyInvoke.get();
      if (proxy != null) {
         shortcut = proxy.typeMismatch;
      }
      return shortcut;
   }

   /**
    * Property-key prefix: whatever follows it is taken as an interceptor initializer class name.
    */
   private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";

   /**
    * Property-key prefix: whatever follows it is taken as a plugin class name.
    */
   private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";

   /**
    * Upper bound applied to com.ibm.CORBA.requestRetriesCount.
    */
   private static final int MAX_RETRY_COUNT = 10;

   /**
    * Upper bound in milliseconds applied to com.ibm.CORBA.requestRetriesDelay.
    */
   private static final int MAX_RETRY_DELAY = 60000;

   private static final int MAX_REQUEST_TIMEOUT = 300000; // 300s

   private static final int MAX_LOCATE_REQUEST_TIMEOUT = 300000; // 300s

   private static final int MAX_FRAGMENT_TIMEOUT = 600000; // 600s

   /**
    * Used when a negative FragmentTimeout is given, and equal to the field's initial value.
    */
   private static final int DEFAULT_FRAGMENT_TIMEOUT = 300000;

   private static final int DEFAULT_HIGH_WATER_MARK = 240;

   private static final int DEFAULT_LOW_WATER_MARK = 100;

   /**
    * The MaxOpenConnections value must be strictly greater than this to be accepted.
    */
   private static final int MIN_HIGH_WATER_MARK = 10;

   /**
    * The smallest gap allowed between the high and low connection marks.
    */
   private static final int MIN_HIGH_LOW_DELTA = 5;

   /**
    * Floor for the server socket queue depth whenever the property is present.
    */
   private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

   /**
    * Returned by getPartnerExtended; changing it through setPartnerExtended also clears the cached
    * context.
    */
   private short extendedVersionId = 0;

   /**
    * Lazily built service context; null means it must be rebuilt on next use.
    */
   private ServiceContext partnerVersionCtx = null;

   /**
    * Lazily built native code set component, fixed after its first creation.
    */
   private CodeSetComponentInfo nativeCodeset = null;

   /**
    * Throws t unchanged while letting callers avoid declaring checked types. T is inferred as
    * RuntimeException at the call sites, and the erased cast does no check at run time, so even a
    * checked Throwable propagates as is.
    */
   private static <T extends Throwable> RuntimeException rethrow(
      Throwable t) throws T
   {
      throw (T) t;
   }
}
