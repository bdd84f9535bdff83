package com.ibm.rmi.corba;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerDelegate;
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

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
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
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

/**
 * The public ORB API, together with internal ORB data and
 * methods. Implementations of this class hold the ORB specific data structures
 * required to accomplish the ORB multithreading/communication/data/etc. needs.
 */
public abstract class ORB
    extends		com.ibm.rmi.ORB
    implements		TypeCodeFactory, GIOPVersionProvider
{
    private static final java.lang.String CLASS = ORB.class.getName();

    /** Plugin definitions */
    public static final java.lang.String LSD_PLUGIN  
	= LSDPlugin.class.getName();
    public static final java.lang.String PMI_PLUGIN  
	= PMIPlugin.class.getName();
    public static final java.lang.String WLM_PLUGIN  
	= WLMPlugin.class.getName();
    public static final java.lang.String J2EE_CONTAINER_PLUGIN 
	= J2EEContainerPlugin.class.getName();

    private static final java.lang.String THREADPOOL_PLUGIN 
	= ThreadPool.class.getName();
    private static final java.lang.String TRANSPORT_PLUGIN 
	= Transport.class.getName();
    private static final java.lang.String READERPOOL_PLUGIN  
	= ReaderPool.class.getName();
    private static final java.lang.String IIOPCHANNEL_PLUGIN 
	= IIOPChannelPlugin.class.getName();
    private static final java.lang.String GIOPCHANNEL_PLUGIN 
	= GIOPChannelPlugin.class.getName();

    /**
     * Started first, and independent of each other.
     */
    private static final java.lang.String[] FIRST_PREREQ_PLUGINS = {
	PMIPlugin.class.getName(),
	PropertyManager.class.getName()
    };
    
    /**
     * Started after the first set, since these may depend on it.
     */
    private static final java.lang.String[] SECOND_PREREQ_PLUGINS= {
	SubcontractInit.class.getName()
    };
    
    private java.util.Vector _dynamicRequests = new java.util.Vector();
    SynchVariable _svResponseReceived = new SynchVariable();

    protected java.lang.String ORBInitialHost = null;
    protected int ORBInitialPort;
    protected java.lang.String ORBServerHost = null;
    protected int ORBServerPort = 0;

    protected java.lang.String appletHost = null;
    protected URL appletCodeBase = null;

    protected int charEncoding = 65537;
    /**
     * The same value that parseORBWCharDefault() assigns for UCS2.
     */
    protected int wcharEncoding = 65792;
    /**
     * 0 means no ORBWCharDefault value was applied.
     */
    protected int wcharDefault = 0;
    private int serverId = -1;
    private String orbId = null;
    private boolean noProprietaryActivation = false;

    // ORB::init parameters
    protected java.lang.String arguments[] = null;	// from command line
    protected java.util.Properties initProps = null;	// from ORB init
    protected java.applet.Applet initApplet = null;	// from applet init

    // buffer properties
    protected int bufferSize = 0x00000800;
    protected int fragmentSize = com.ibm.rmi.iiop.CDROutputStream.getDefaultBufferSize();
    protected int largeDataBufferSize = fragmentSize;
    protected int outputBufferListSize = 100;
    protected int outputLargeDataBufferListSize = 20;
    protected boolean useLocateRequest = false;
    protected int queueDepth = 0;
    protected int proxyStubs = 0;
    private boolean alwaysUseOMG4796 = false;
    private boolean useOMG5689 = true;
    private boolean allowUserInterrupt = false;
    private boolean enableWCharSend = false;
    private boolean enableWCharReceive = false;

    /** Plugin registry containing all known plugin instances */
    protected PluginRegistry pluginRegistry;
    protected SubcontractRegistry subcontractRegistry;

    protected InterceptorManager interceptorManager;
    protected ObjectResolver objectResolver = null;

    static final int defaultInitialServicesPort = 2809;

    protected boolean debug = false;
    protected boolean isRunningInApplet = false;

    protected java.lang.Object shutdownObj = new java.lang.Object();

    protected InitialReferenceClient initialReferenceClient;

    /**
     * Store typecode info on demand. The first one is kept separate in order to
     * avoid allocation of a table when only one typecode is stored.
     */
    private static java.util.Hashtable typeCodeMap = null;
    private java.lang.String savedId = null;
    private TypeCodeImpl savedCode = null;

    /**
     * Value factories map repositoryID to value factory.
     */
    protected Hashtable valueFactoryCache = new Hashtable();

    /**
     * Unbounded by default. parseThreadPoolSettings() restores this default when a maximum of 0 is
     * combined with a non-growable pool.
     */
    private int tpMaxSize = java.lang.Integer.MAX_VALUE;
    private int tpMinSize = 1;
    private int tpTimeOut = -1;
    private boolean tpIsGrowable = false;

    private int requestRetriesCount = 1;
    private int requestRetriesDelay = 0;
    private int requestTimeout = 0;
    private int locateRequestTimeout = 0;
    /**
     * Seconds; range 0 to 600.
     */
    private int fragmentTimeout = 300;
    private int connectTimeout = 0;

    private boolean clientCallback = false;
    private boolean noLocalInterceptors = false;
    private boolean cbSupported = true;
    /**
     * Cleared when LocalHost or the host part of ORBListenEndpoints is given;
     * getUserSpecifiedLocalHost() then returns that host.
     */
    private boolean usingDefaultLocalHost = true;
    /**
     * Cleared only by a valid ListenerPort or an endpoint port. set_parameters() then starts the
     * transports at once.
     */
    private boolean usingDefaultListenerPort = true;
    private boolean codebaseURLEnabled = false;
    private boolean noLocalCopies = false;
    private boolean alwaysSendConnectionContexts = false;
    private static java.util.HashMap sendConnectionContextsMap = null; 

    private int connectionMultiplicity = 1;
    private int highWaterMark = 240;
    private int lowWaterMark = 100;

    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;
    private WLMPlugin fWLMPlugin;
    private J2EEContainerPlugin j2EEPlugin;

    private boolean checkedPMIPlugin = false;
    private boolean checkedLSDPlugin = false;
    private boolean checkedWLMPlugin = false;
    private boolean checkedJ2EEPlugin = false;

    private BufferPool bufferPool; 
    private BufferPool largeDataBufferPool; 

    private short addressingDisposition = (short) 0;

    protected ObjectImpl servantOld = null;
    protected ObjectImpl servantNew = null;

    private DisconnectedDelegate disconnectedDelegate = null;

    private boolean isSINOClient = true;
    /**
     * Upper bound for the MaxGIOPMinor property, which can only lower it.
     */
    private byte maxGIOPMinor = 2;
    private short extendedVersionId = (short) -1;
    private ServiceContext partnerVersionCtx = null;
    
    private final TransportPolicy transportPolicy = new TransportPolicy();
    
    private ORBWorkQueueUsePolicy workQueueUsePolicy = ORBWorkQueueUsePolicy.ALWAYS;
    
    //
    // RAS (Diagnostics)
    // 
    private static BufferedTrcLogger traceBuffer = null;   // buffered trace
    /**
     * Shared by all ORBs in the JVM, so RAS is set up only once per JVM.
     */
    private static Boolean ORBRasInitialized = new Boolean(false);

    // Instance variables
    protected Properties propList;
    protected Map propManagers;
    
    // built-in property manager (config via properties: -D, properties file)
    protected BuiltinPropertyManager orbPropMgr;

    //////////////////////////////////////////////////////////////////////////    
    // protected ctor
    //////////////////////////////////////////////////////////////////////////    
    protected ORB() {
	initialReferenceClient = new InitialReferenceClient( this );
	subcontractRegistry = 
	    new com.ibm.rmi.SubcontractRegistry( (com.ibm.CORBA.iiop.ORB) this );
    }

    //////////////////////////////////////////////////////////////////////////    
    // Public interface
    //////////////////////////////////////////////////////////////////////////    

    public PluginRegistry pluginRegistry() {
	return pluginRegistry;
    }

    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager()
    {
	checkState();
	return interceptorManager;
    }



    public DisconnectedDelegate getDisconnectedDelegate() {
	if (null == disconnectedDelegate) {
	    disconnectedDelegate = new DisconnectedDelegate();
	}
	return disconnectedDelegate;
    }

    /**
     * Initialize the plugins that are responsible for initializing pluggable
     * components of the ORB.
     */
    private void initializePrereqPlugins(java.lang.String[] pluginNames) {
	for (int i = 0; i < pluginNames.length; i++) {
	    pluginRegistry.initPlugin(pluginNames[ i ]);
	}
    }


    private void initializeThreadPoolPlugin() {
    	pluginRegistry.initPlugin(THREADPOOL_PLUGIN);
    	setThreadPool( 
    			(com.ibm.CORBA.iiop.ThreadPool) pluginRegistry.getInstance(THREADPOOL_PLUGIN) );
    } 
    
    public boolean useWorkQueue() {
    	return ORBWorkQueueUsePolicy.NEVER != workQueueUsePolicy;
    }
    
    private void initializePrereqPlugins() {
	// first set of prerequisite plugins are independent of each other
	initializePrereqPlugins(FIRST_PREREQ_PLUGINS);

	// second set of prerequisite plugins may have dependencies
	initializePrereqPlugins(SECOND_PREREQ_PLUGINS);
	
	// register default subcontracts
	getSubcontractRegistry().registerDefaultSubcontracts();
	
	// The check is an exact class match, so a subclass of ServerDelegate registered as server
	// subcontract 0 does not get a bootstrap server.
	if (getSubcontractRegistry().getServerSubcontract( 0 ).getClass() ==
		ServerDelegate.class ) {
	    // Default subcontract is the ServerDelegate: create the bootstrap server.
	    ((com.ibm.CORBA.iiop.ORB)this).createBootstrapServer(null);
	}
	
	// In channel mode a thread pool is started only when the IIOP channel plugin's work-queue
	// policy is anything but NEVER. Pluggable mode always gets a thread pool, a reader pool and a
	// transport.
	if ( useCFW() ) {
	    // starts the IIOP Channel pluggable support
	    pluginRegistry.initPlugin(GIOPCHANNEL_PLUGIN);
	    pluginRegistry.initPlugin(IIOPCHANNEL_PLUGIN);
	    // The IIOPChannel plugin decides the WorkQueueUsePolicy.
	    workQueueUsePolicy = ((IIOPChannelPlugin) 
    				getPlugin(IIOPCHANNEL_PLUGIN)
	    				).getOrbWorkQueueUsePolicy();
	    // Only a thread pool is needed if the work queue is used.
	    if ( useWorkQueue() ) {
	    	initializeThreadPoolPlugin();
	    }
	    // finalize the policy value with the IIOPChannel setting.
	    setTransportMode();
	} else {
	    initializeThreadPoolPlugin();
	    pluginRegistry.initPlugin(READERPOOL_PLUGIN);
	    setReaderPool(
		     (com.ibm.CORBA.transport.ReaderPool) pluginRegistry.getInstance(READERPOOL_PLUGIN));
	    // finalize the policy value 
	    setTransportMode();
	    
	    // starts the transport
	    pluginRegistry.initPlugin(TRANSPORT_PLUGIN);
	    setTransport((com.ibm.CORBA.transport.Transport) 
			    pluginRegistry.getInstance(TRANSPORT_PLUGIN));
	}
	
	Trc.info( pluginRegistry, CLASS, "initializePrereqPlugins:564" );
    }

    private void initializePlugins() {
	pluginRegistry.initPlugins();
	Trc.info( pluginRegistry, CLASS, "initializePlugins:573" );
    }

    /**
     * Instantiate the requested Interceptors and update the
     * InterceptorManager with the Interceptors.
     */
    protected void initializeInterceptors( List names )
    {
	Trc.begin( CLASS, "initializeInterceptors:582" );
	CodecFactoryImpl codec_factory   = new CodecFactoryImpl(this);
	CurrentImpl      pi_current      = new CurrentImpl(this);

	// Create and register the ORB-wide CodecFactory and Current objects.
	try {
	    // These references are registered before the interceptors' pre- and post-init run. They
	    // are also the same PICurrent that initComplete() hands to each interceptor.
	    register_initial_reference("CodecFactory", codec_factory);
	    register_initial_reference("PICurrent"   , pi_current);
	} catch (InvalidName e) {
	    // Should not happen.
	    Trc.ffdc( e, CLASS, "initializeInterceptors:592" );
	    throw new INTERNAL("initializeInterceptors:" + e.toString(),
			       0x4942F598,
			       CompletionStatus.COMPLETED_NO);
	}

	InterceptorManager im
	    = (InterceptorManager)getInterceptorManager();
	
	// 1. Build or get from the cache the list of interceptors.
	List list = im.runPreInit( names );

	// 2. Instantiate each of the interceptors, passing along the right
	//    ORBInitInfo.
	im.runPostInit(list);

	// 3. Set each interceptor's PICurrent, wait for complete call, etc.
	im.initComplete( pi_current );

	Trc.complete( CLASS, "initializeInterceptors:610" );
    }

    /**
     * Initialize the DynAnyFactory.
     */
    private void initializeDynAnyFactory()
    {
	Trc.begin( CLASS, "initializeDynAnyFactory:620" );
	try {
	    // Create and register the DynAnyFactory object.
	    DynAnyFactoryImpl daf = new DynAnyFactoryImpl(this);
	    register_initial_reference("DynAnyFactory", daf);
	} catch (java.lang.Exception e) {
	    Trc.ffdc( e, CLASS, "initializeDynAnyFactory:627" );
	    throw new INTERNAL("initializeDynAnyFactory:" + e.toString(),
			       0x4942F598,
			       CompletionStatus.COMPLETED_NO);
	}
	Trc.complete( CLASS, "initializeDynAnyFactory:633" );
    }
    
    /**
     * Initialize the POA
     */
    private void initializePOA()
    {
	Trc.begin( CLASS, "initializePOA:642" );
	try {
	    register_initial_reference("POACurrent", new POACurrent());
	    register_initial_reference("RootPOA",  POAImpl.createRootPOA( (com.ibm.rmi.iiop.ORB) this ) );
	} catch (java.lang.Exception e) {
	    Trc.ffdc( e, CLASS, "initializePOA:651" );
	    throw new INTERNAL("initializePOA:" + e.toString(),
			       0x4942F598,
			       CompletionStatus.COMPLETED_NO);
	}
	Trc.complete( CLASS, "initializePOA:657" );
    }


    //
    // Initialize the RAS loggers once, using the named ORBRasManager class
    // or the DefaultORBRasManager if none is given or it cannot be loaded.
    //
    private static void initializeORBRas(String rasManagerClass, boolean inApplet) {
	// Static and guarded by a flag, so only the first ORB in the JVM chooses the RAS manager. Any
	// later rasManagerClass is ignored.
	synchronized (ORBRasInitialized) {

	    // Only run once
	    if (ORBRasInitialized.booleanValue() == true) {
		return;
	    }

	    // Both a null and an empty class name select DefaultORBRasManager. A class that cannot be
	    // loaded or instantiated also falls back to it, after printing the cause to stderr.
	    boolean chooseDefaultNeeded = ( (rasManagerClass == null) || 
					    rasManagerClass.equals("") );
	    ORBRasManager rasManager = null;
		
	    // If a ORBRasManager class was specified, load the Class and 
	    // instantiate an instance.
	    if ( !chooseDefaultNeeded ){
		try {
		    Class orbRasClass = Util.loadClass(rasManagerClass,null,null);
		    rasManager = (ORBRasManager)orbRasClass.newInstance();
		} catch (Exception e) {
		    chooseDefaultNeeded = true;
		    System.err.println("Could not start RAS Manager " + rasManagerClass);
		    e.printStackTrace();
		}
	    }
		
	    // If either no property value was specified, or the specified RAS property 
	    // class could not be instantiated - instantiate a DefaultORBRasManager.
	    if ( chooseDefaultNeeded )
		rasManager = new DefaultORBRasManager();
			
	    // Keep any buffered trace so it can be replayed later.
	    if ( Trc.logger() instanceof BufferedTrcLogger ) {
            // Trace written before the real loggers exist is kept so traceBufferedTrace() can
            // replay it.
            traceBuffer = (BufferedTrcLogger)Trc.logger();
	    }
	    // The outgoing logger is silenced before it is replaced.
	    Trc.logger().setLogging( false );

	    // Construct the loggers for the msgLogger and the Trc class.
	    Trc.msgLogger( rasManager.createOrbMsgLogger("IBM",
						    "JDK",        
						    "ORB",       
						    "ORBRas"));   
	    Trc.logger( rasManager.createOrbTrcLogger("IBM",
						    "JDK",        
						    "ORB",       
						    "ORBRas"));    

	    Trc.inApplet( inApplet );
	    
	    // Mark for run once.
	    ORBRasInitialized = Boolean.TRUE;
	}
    }


    protected int getServerId()
    {
	return serverId;
    }

    protected java.lang.String getORBId() {
        return orbId;
    }
    
    /**
     * Only names claimed by some PropertyManager through readProperties() are answered; any other
     * name gives null, and setProperty() returns false for it.
     */
    protected java.lang.String getProperty(java.lang.String name) {
	java.lang.String rc = null;
	
	if (name != null && propManagers.containsKey(name)) {
	    rc = ((PropertyManager) propManagers.get(name)).getProperty(name);
	}

	return rc;
    }
    
    public boolean setProperty(java.lang.String name, java.lang.String value) {
	boolean rc = false;
	
	if (name != null && propManagers.containsKey(name)) {
	    rc = ((PropertyManager) propManagers.get(name)).setProperty(name, value);
	}

	return rc;
    }

    protected java.lang.String getBootstrapHost()
    {
	return ORBInitialHost;
    }

    protected java.lang.String getLocalHost()
    {
	return ORBServerHost;
    }
    
    public String getUserSpecifiedLocalHost() {
	// null if not specified by the user
	return usingDefaultLocalHost ? null : ORBServerHost;
    }
    
    protected int getBootstrapPort()
    {
	return ORBInitialPort;
    }

    protected URL getInitialReferencesURL() {
	return initialReferenceClient.getServicesURL();
    }

    public synchronized int getListenerPort()
    {
	return ORBServerPort;
    }

    /**
     * ThreadPool plugin instance. Must be synchronized on fThreadPoolKey when accessed.
     */
    private com.ibm.CORBA.iiop.ThreadPool fThreadPool = null;
    private java.lang.Boolean fThreadPoolKey = new java.lang.Boolean(true);
    
    /**
     * Allows <code>Subcontract</code>s to get the <code>ThreadPool</code> class associated 
     * with this ORB.
     */
    protected com.ibm.CORBA.iiop.ThreadPool getThreadPool() {
        java.lang.String msg;
        
        if (fThreadPool == null) {
            msg = Utility.getMessage("ORB.NullgetThreadPool"); 
            Trc.fail( msg
            		 , " useWorkQueue=", Trc.str(useWorkQueue())
        		 , CLASS, "getThreadPool:857" ); 
    	    throw new java.lang.NullPointerException(msg);
        }
        else {
            // Lock the synchronization object so that setThreadPool can't change value of 
            // fThreadPool while returning the value.
            synchronized(fThreadPoolKey) {
                return fThreadPool;
            }
        }
    }
    
    
    /**
     * Allows <code>Subcontract</code>s to set the <code>ThreadPool</code> 
     * class associated with this ORB.
     */	
    protected void setThreadPool(com.ibm.CORBA.iiop.ThreadPool pool) {
        java.lang.String msg;
        
        // A null pool is rejected with NullPointerException before the lock is taken, so the
        // current pool is left in place.
        if (pool == null) {
            msg = Utility.getMessage("ORB.NullsetThreadPool"); 
            Trc.fail( msg, CLASS, "setThreadPool:876" );
    	    throw new java.lang.NullPointerException(msg);
        }
        
        synchronized(fThreadPoolKey) { 
            Trc.info( "Setting ThreadPool plugin=", pool, CLASS, "setThreadPool:880" );

            // The replaced pool is cleaned up unless the same instance is set again.
            if ( (pool != fThreadPool) && (fThreadPool != null) ) {
                // Clean up the resources of the replaced pool.
                fThreadPool.cleanup();
            }
        
            fThreadPool = pool;
        }
    }
 
    /**
     * ReaderPool plugin instance. Must be synchronized on fReaderPoolKey when accessed. 
     */
     private com.ibm.CORBA.transport.ReaderPool fReaderPool = null;
     private java.lang.Boolean fReaderPoolKey = new java.lang.Boolean(true);


     /**
      * Allows <code>Subcontract</code>s to get the <code>ReaderPool</code> class associated 
      * with this ORB.
      */
     public com.ibm.CORBA.transport.ReaderPool getReaderPool() {
         java.lang.String msg;
            
         if (fReaderPool == null) {
             msg = Utility.getMessage("ORB.NullgetReaderPool"); 
             Trc.fail( msg, CLASS, "getReaderPool:910" ); 
	     throw new java.lang.NullPointerException(msg);
         }
         else {
             // Lock the synchronization object so that setReaderPool can't change value of 
             // fReaderPool while returning the value.
             synchronized(fReaderPoolKey) {
                 return fReaderPool;
             }
         }
     }


     /**
     * Set the Reader Pool instance.
      * @param pool The new Reader Pool instance
      */	
     private void setReaderPool(com.ibm.CORBA.transport.ReaderPool pool) {
         java.lang.String msg;
            
         if (pool == null) {
             msg = Utility.getMessage("ORB.NullsetReaderPool"); 
             Trc.fail( msg, CLASS, "setReaderPool:928" );
	     throw new java.lang.NullPointerException(msg);
         }
            
         synchronized(fReaderPoolKey) { 
             Trc.info( "Setting reader pool plugin = ", pool, CLASS, "setReaderPool:932" );
             fReaderPool = pool;
         }
     }

     
    private java.lang.Boolean fTransportKey = new java.lang.Boolean(true);
    private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
    private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";
    private static final int MAX_RETRY_COUNT = 10;
    private static final int MAX_RETRY_DELAY = 60000;
    private static final int MAX_REQUEST_TIMEOUT = 2147483;
    private static final int MAX_LOCATE_REQUEST_TIMEOUT = 2147483;
    private static final int MAX_FRAGMENT_TIMEOUT = 600;
    private static final int MAX_CONNECT_TIMEOUT = 300;

    /**
     * Sets the Transport plugin on the transport manager.
     * Synchronized on fTransportKey. 
     */
    protected void setTransport(com.ibm.CORBA.transport.Transport transport)
    {
	java.lang.String msg;
	
	if (transport == null) {
            msg = Utility.getMessage("ORB.NullsetTransport"); 
            Trc.fail( msg, CLASS, "setTransport:960" );
	    throw new java.lang.NullPointerException(msg);
	}
	
	synchronized(fTransportKey) {
	    Trc.info( "Setting Transport plugin = ", transport, CLASS, "setTransport:965" );
	    ((TransportManager) getTransport()).setTransport(transport); 
	}
    }
    
    public boolean useCFW() {
    	return TransportPolicy.CFW == transportPolicy.getMode();
    }

    public WLMPlugin getWLMPlugin() {
	
	if (checkedWLMPlugin) return fWLMPlugin;

	// Don't attempt to get the WLMPlugin instance unless the ORB has been
	// fully constructed.  Ensure checkState is called as early as possible
	// to allow return quickly if we are in the early stages of building.
	int state = checkState(true);

	if (pluginRegistry != null)
	    fWLMPlugin = (WLMPlugin)
		pluginRegistry.getInstance(WLM_PLUGIN);
	
    	if (fWLMPlugin != null || state > ORB.ACTIVE) {
            checkedWLMPlugin = true;
        }

	return fWLMPlugin;
    }

    protected ObjectResolver getObjectResolver() 
	{ return objectResolver; }

    public void register(org.omg.CORBA.Object obj, Profile profile) {
	Trc.begin1( obj.getClass().getName(), CLASS, "register:1048" );
        
        if (objectResolver == null) {
            Trc.warn( Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1051" );
	    throw new OBJ_ADAPTER("error registering - objectResolver is null"
				  , 0x4942FB94
				  , CompletionStatus.COMPLETED_NO);
	}
        
	try {
	    // Register the servant with the Subcontract (register with Object Adapter )
	    getSubcontractRegistry().getServerSubcontract( 1 ).createObjref(null, obj, profile);
	} catch(Exception e) {
	    Trc.ffdc( e, CLASS, "register:1063" );
	    throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + e.toString(),
				  0x4942FB8B,
				  CompletionStatus.COMPLETED_NO);
	}
	Trc.complete( "File read successfully", CLASS, "register:1070" );
    }

    public void register(org.omg.CORBA.Object obj, byte[] key, Profile profile) {
        // Create the UserKeyImpl to use internally and call that variant of register.
        register( obj, new UserKeyImpl(key), profile );
    }

    public void register(org.omg.CORBA.Object obj, UserKey key, Profile profile) {
	Trc.begin1( obj.getClass().getName(), CLASS, "register:1096" );
        
        if (objectResolver == null) {
            Trc.warn( Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1099" );
	    throw new OBJ_ADAPTER("error registering - objectResolver is null"
				   , 0x4942FB95
				   , CompletionStatus.COMPLETED_NO);
	}
        
	try {
	    // Register the servant with the Subcontract (register with Object Adapter)
	    getSubcontractRegistry().getServerSubcontract( 1 ).createObjref(key, obj, profile);
	} catch(Exception e) {
	    Trc.ffdc( e, CLASS, "register:1112" );
	    throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:" + e.toString(),
				  0x4942FB8C,
				  CompletionStatus.COMPLETED_NO);
	}
	Trc.complete( CLASS, "register:1119" );
    }

    public void unregister(org.omg.CORBA.Object obj) {
	try {
	    disconnect(obj);
	} catch(Exception e) {
	    Trc.ffdc( e, CLASS, "unregister:1135" );
	    throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:" + e.toString(),
				  0x4942FB8D,
				  CompletionStatus.COMPLETED_MAYBE);
	}
    }

    //------------
    // Startup code
    //------------

    protected void set_parameters(Applet app, Properties props) {
	// An applet ORB reads no system properties or command line, and it defaults the bootstrap host
	// to the applet's code base host.
	isRunningInApplet = true;
	initApplet = app;
	initProps = props;

	if (app != null) {
	    appletHost = app.getCodeBase().getHost();
	    appletCodeBase = app.getCodeBase();
	}
	orbParameters(null, app, props);
    }

    protected void set_parameters(String[] args, Properties props) {
	final String METHOD = "set_parameters";
	
	isRunningInApplet = false;
	arguments = args;
	initProps = props;

	if (props != null)
	    objectResolver = (ObjectResolver)props.get("com.ibm.CORBA.ObjectResolver");

	// objectResolver is taken from the init properties before orbParameters() runs, so register()
	// can use it once start-up finishes.
	orbParameters(args, null, props);

	// A user-specified listener port requires the transports to be started now.
	if ( !usingDefaultListenerPort )
	    getTransport().initTransports();

	// Initialize the RootPOA's template profile.
	try {
	    // Runs after the ORB reaches INITIALIZED; before that, resolve_initial_references() would
	    // throw through checkState(). A missing RootPOA is only logged.
	    POAImpl rootPOA = (POAImpl) this.resolve_initial_references("RootPOA");
	    rootPOA.initializeTemplateProfile();
	} catch (InvalidName e) {
	    Trc.ffdc(e, CLASS, METHOD + ":1234");
	}
    }

    /**
     * Runs the whole start-up sequence in a fixed order. The state is set to ACTIVE first because
     * checkState() throws BAD_INV_ORDER while the ORB is NOTREADY, and several steps below go
     * through it: getInterceptorManager() and resolve_initial_references() both do. The state only
     * becomes INITIALIZED once every plugin has been initialized.
     */
    private void orbParameters(String[] args, java.applet.Applet app, java.util.Properties props) {
	setState(ORB.ACTIVE);

	pluginRegistry =
	    new PluginRegistry((com.ibm.CORBA.iiop.ORB) this);
	interceptorManager = 
	    new InterceptorManager(this);
	ArrayList interceptorList = new ArrayList();
	ArrayList pluginList = new ArrayList();
	
	// Fill up the Map of PropertyManagers
	propManagers = new java.util.HashMap();
	orbPropMgr = new BuiltinPropertyManager(this);

	propList = orbPropMgr.getProperties();

	// Interceptors and plugins are collected from:
	//
	//   <java-installation-dir>/lib/orb.properties
	//   <user-home-dir>/orb.properties
	//   system properties
	//   the properties passed to init()
	//
	extractPlugins(interceptorList, pluginList, getSysProps(), props);	

	parseProperties( propList );
	
	// A pool is created only for a non-zero size that differs from the CDR default. A fragment
	// size of 0 therefore gets no pool.
	if ( fragmentSize > 0 && fragmentSize != com.ibm.rmi.iiop.CDROutputStream.getDefaultBufferSize() ) {
		bufferPool = new BufferPool("fragBufferPool", fragmentSize, outputBufferListSize);
	}
	
	if ( largeDataBufferSize > 0 && largeDataBufferSize != com.ibm.rmi.iiop.CDROutputStream.getDefaultBufferSize() ) {
		Trc.info( "Creating a pool of ", Trc.str(largeDataBufferSize)
			,"-byte buffers. The capacity of the pool is ", Trc.str(outputLargeDataBufferListSize)
			,CLASS,"orbParameters:1294");
		largeDataBufferPool = new BufferPool("LargeDataBufferPool", largeDataBufferSize, outputLargeDataBufferListSize); 
	}
	
	// instantiate all plugins referenced by the properties
	instantiatePlugins(pluginList);
	
	// Must run after instantiatePlugins() and before initializePrereqPlugins(). It reads the
	// requested but not yet loaded plugin lists, and the mode it settles on decides, through
	// useCFW(), which prerequisite plugins are started.
	decideTransportMode();

	// initialize all prerequisite plugins
	initializePrereqPlugins();
	
	initialReferenceClient.setDefaultRefs(args);
	initialReferenceClient.setDefaultRefsFromProperties( props );

	// Now that the ORB is initialized so that the RootPOA 
	// can be created
	initializePOA();
	
	// Now that the ORB is initialized, create and register 
	// the DynAnyFactory.
	initializeDynAnyFactory();
	
	// Now that the ORB is initialized and in a suitable 
	// state for interceptors, run ORB init.
	initializeInterceptors(interceptorList);

	// initialize all plugins last
	initializePlugins();

	setState(ORB.INITIALIZED);
    }

    /* 
     * Determine the correct setting of the ORB transport mode policy.
     * Raise an error in case of conflict.
     * (Precondition: Plugin lists must be in member vars, no plugins instantiated.)
     */
    private void decideTransportMode() {
	// A null list means no plugin of that type was requested through the ORBPluginClass
	// properties.
	List pplist = pluginRegistry.getUnloadedInstanceList(TRANSPORT_PLUGIN);
	List iiopList = pluginRegistry.getUnloadedInstanceList(IIOPCHANNEL_PLUGIN);
	List giopList = pluginRegistry.getUnloadedInstanceList(GIOPCHANNEL_PLUGIN);
	boolean noPPList = null == pplist;
	boolean noCFWList = null == iiopList;
	boolean noGiopList = null == giopList;
	
	if (!noPPList) {
	    // Pluggable transport plugin specified
	    if (!(noCFWList && noGiopList)) {
		StringBuffer buf = new StringBuffer("Plugin ");
		if (!noCFWList) {
		    buf.append(IIOPCHANNEL_PLUGIN);
		    if (!noGiopList) {
			// Index 6 is just after "Plugin", so the message becomes "Plugins <iiop> and <giop>
			// are not compatible with plugin <transport>...".
			buf.insert(6, 's');
			buf.append(" and ").append(GIOPCHANNEL_PLUGIN);
			buf.append(" are ");
		    } else {
			buf.append(" is ");
		    }
		} else {
		    buf.append(GIOPCHANNEL_PLUGIN).append(" is ");
		}
		buf.append("not compatible with plugin ");
		buf.append(TRANSPORT_PLUGIN);
		buf.append(". Review the specified ORB properties ");
		buf.append("to resolve this conflict.");
		String err = buf.toString();
		Trc.ffdc(err, CLASS, "decideTransportMode:1366");
		throw new INTERNAL( err, 0x4942F598, CompletionStatus.COMPLETED_NO);
	    }
	    // only PP specified; decide mode = PP
	    transportPolicy.setMode(TransportPolicy.PLUGGABLE);
	} else if (!(noCFWList && noGiopList)) {
	    // only CFW specified; decide mode = CFW
	    transportPolicy.setMode(TransportPolicy.CFW);
	} else{
	    // nothing specified; decide default mode
	    transportPolicy.setMode(transportPolicy.getMode());
	}
	
    }
    
    /**
     * Creates instances of the orb plugins that this orb will need at runtime.
     */
    private void instantiatePlugins(List pluginsList)
    {
	// Now instantiate the requested Plugin Singletons
	pluginRegistry.instantiatePlugins(pluginsList);
	
	Trc.info( pluginRegistry, CLASS, "instantiatePlugins:1388" );
    }

    // Always return false - we do not yet support any -ORB parameters with no argument values
    private boolean singleParam( String param ) {
	return false;
    }


    private void loadSettingsFromArgs(Properties localProps,
				      String args[], java.lang.String propertySet[])
    {
	if (args == null) {
	    return;
        }

	java.util.Properties commandLine = new java.util.Properties();
	// Turns "-ORBInitialPort 2809" into org.omg.CORBA.ORBInitialPort=2809 and
	// com.ibm.CORBA.InitialPort=2809. substring(1) drops the '-' and substring(4) drops "-ORB".
	// When the same option appears twice, the later one wins.
	for (int i = 0; i < args.length; i++) {
	    if ((args[i] != null) && (args[i].startsWith("-ORB"))) {
		if ( singleParam( args[i] )) {
		    // Naturally single command line parameter options will not have 
		    // an associated property.
		    commandLine.put("org.omg.CORBA." + args[i].substring(1), args[i] );
		    commandLine.put("com.ibm.CORBA." + args[i].substring(4), args[i] );
		}
		else if (i+1 < args.length) {
		    if ( args[i+1] == null )
			continue;

		    // Normal "-ORBproperty value" style command line options - 
		    // store both the standard and vendor property names. 
		    commandLine.put("org.omg.CORBA." + args[i].substring(1), args[i+1] );
		    commandLine.put("com.ibm.CORBA." + args[i].substring(4), args[i+1] );
		    // Consumes the value so it is not examined as an option.
		    i++;
		}
	    }
        }
	loadSettings(localProps, commandLine, propertySet);
    }

    private void loadSettingsFromApplet(Properties localProps,
					java.applet.Applet app,
					java.lang.String propertySet[],
					java.lang.String urlPropertySet[])
    {
	if (app == null)
	    return;

	java.util.Properties applet = new java.util.Properties();
	for (int i = 0; i < propertySet.length; i++) {
	    String val = app.getParameter(propertySet[i]);

	    if (val != null)
		applet.put(propertySet[i], val);
	}
	loadSettings(localProps, applet, propertySet);

	// Runs after the merge, so URL-valued properties from any source, not just applet parameters,
	// are resolved against the document base. For example "refs.txt" becomes the document
	// directory's refs.txt. A malformed value is kept unchanged.
	for (int i = 0; i < urlPropertySet.length; i++) {
	    String val = localProps.getProperty(urlPropertySet[i]);

	    if (val != null) {
		try {
		    URL url = new URL(app.getDocumentBase(), val);
		    localProps.put(urlPropertySet[i], url.toExternalForm());
		} catch (MalformedURLException exc) {
		    // do nothing - keep old value
		}
	    }
	}
    }



    /**
     * Read inside doPrivileged so that callers without property permission can still start the
     * ORB.
     */
    private static String getSystemProperty(String name) {
	return (String) java.security.AccessController.doPrivileged
			(new java.security.PrivilegedAction() {
			    public Object run() {
				return System.getProperty(name);
			    }
			});
    }

    private static Properties getSysProps() {
	
	return (Properties) 
		java.security.AccessController
			.doPrivileged(new PrivilegedAction() {
			    public Object run() {
				return System.getProperties();
			    }
			});
    }
    
    
    protected java.util.Properties readProperties(PropertyManager propertyManager,
	String propertySet[], String urlPropertySet[]) 
    {
	Trc.begin1( propertyManager.getClass().getName(), CLASS, "readProperties:1534" );
	SourcedProperties localProps = new SourcedProperties();
	int i, max_props;

	// An empty or null property set returns an empty result without registering anything in
	// propManagers.
	if (propertySet == null || propertySet.length == 0)
	    return localProps;

	if (propertyManager == null)
	    throw new BAD_PARAM("PropertyManager is null",
				0x4942F221, CompletionStatus.COMPLETED_NO);


	max_props = propertySet.length;

	// Each property name may be owned by only one PropertyManager. A name already claimed throws
	// BAD_PARAM, so two managers cannot both read the same setting.
	for (i = 0; i < max_props; i++) {
	    if (propManagers.containsKey(propertySet[i])) {
		throw new BAD_PARAM(
		    "Invalid property name: " + propertySet[i] +
		    " already managed by " + propManagers.get(propertySet[i]),
		    0x4942F222, CompletionStatus.COMPLETED_NO);
	    } else {
		propManagers.put(propertySet[i], propertyManager);
	    }
	}

	// Values are layered, and each later source overwrites a name set by an earlier one. The order
	// is: java.home/lib/orb.properties, user.home/orb.properties, system properties, the ORB.init
	// properties, and then command-line args (or, in an applet, applet parameters). An applet
	// never reads system properties.
	String orbPropertiesFileName
	    = System.getProperty("java.home") + File.separator
	      + "lib" + File.separator + "orb.properties";

	String userOrbPropertiesFileName
	    = System.getProperty("user.home") + File.separator + "orb.properties";

	if (!isRunningInApplet) {
	    localProps.setDefaultSource("File: " + orbPropertiesFileName);
	    loadSettings(localProps, loadPropsFromFile(orbPropertiesFileName), propertySet);

	    localProps.setDefaultSource("File: " + userOrbPropertiesFileName);
	    loadSettings(localProps, loadPropsFromFile(userOrbPropertiesFileName), propertySet);
	    localProps.setDefaultSource("System properties");
	    loadSettings(localProps, getSysProps(), propertySet);
	    localProps.setDefaultSource("ORB.init");
	    loadSettings(localProps, initProps, propertySet);
	    localProps.setDefaultSource("Command line args");
	    loadSettingsFromArgs(localProps, arguments, propertySet);
	} else {
	    localProps.setDefaultSource(orbPropertiesFileName);
	    loadSettings(localProps, loadPropsFromFile(orbPropertiesFileName), propertySet);

	    localProps.setDefaultSource(userOrbPropertiesFileName);
	    loadSettings(localProps, loadPropsFromFile(userOrbPropertiesFileName), propertySet);
	    localProps.setDefaultSource("ORB.init");
	    loadSettings(localProps, initProps, propertySet);
	    localProps.setDefaultSource("Applet parameter");
	    loadSettingsFromApplet(localProps, initApplet, propertySet, urlPropertySet);
	}
	localProps.setDefaultSource(null);

	if ( Trc.enabled() && null != orbPropMgr ) {
	    orbPropMgr.traceProperties(localProps);
	}
	
	// Runs on every manager's result, so noLocalCopies is picked up even when that property is
	// owned by another PropertyManager.
	checkForSupportedWASProperties(localProps);

	return localProps;
    }


    /**
     * Never returns null. A missing or unreadable file yields empty Properties, so callers can
     * always pass the result straight to loadSettings.
     */
    private Properties loadPropsFromFile(final String fileName) {
	    return (Properties)java.security.AccessController.doPrivileged
				(new java.security.PrivilegedAction() {
					     public Object run() {
						 final java.lang.String METHOD = "loadPropsFromFile";
						 Trc.info( "Looking for file: '", fileName, "'", CLASS, 
							   METHOD + ":1613");
						 
						 Properties props = new Properties();
						 try {
						     File file = new File(fileName);
						     if (!file.exists()) {
							 Trc.info( "File '", fileName,
								   "' not found", CLASS, METHOD + ":1618");
							 return props;
						     }
						     FileInputStream is = new FileInputStream(file);
						     try {
							 props.load(is);
						     } finally {
							 is.close();
						     }
						     Trc.info( "File '", fileName, "' read successfully"
							       ,CLASS,METHOD+ ":1630");
						 } catch (IOException exc) {
						     Trc.warn( "File '", fileName, "' could not be read"
							       , CLASS, METHOD + ":1632");
						     Trc.ffdc(exc, CLASS, METHOD + ":1633");
						     // do nothing
						 }
						 return props;
					     }
					 }
	    );
    }

    
    private void loadSettings(Properties localProps,
	java.util.Properties newProps, java.lang.String propertySet[]) {
	loadSettings( localProps, newProps, propertySet, null );
    }
            

    /**
     * Copies only the names listed in propertySet. When a pattern is given, a name must match it
     * as a whole regular expression. A null source is ignored.
     */
    private void loadSettings(Properties localProps,
	java.util.Properties newProps, java.lang.String propertySet[],
	    java.lang.String propNamePattern) 
    {
	if (newProps == null)
	    return;

	for (int i = 0; i < propertySet.length; i++) {
	    if ((propNamePattern == null) ||
		(propertySet[i].matches(propNamePattern))) {
		String val = newProps.getProperty(propertySet[i]);

		if (val != null)
		    localProps.put(propertySet[i], val);
	    }
	}
    }

    /**
     * Uses the same four sources, in the same order, as readProperties() minus the command line. A
     * later source can therefore disable, with the value "false", an interceptor or plugin that an
     * earlier source added.
     */
    private void extractPlugins(List interceptorList, 
	List pluginList, java.util.Properties sysProps, java.util.Properties props)
    {
	    String orbPropertiesFileName
		= getSystemProperty("java.home") + File.separator
		      + "lib" + File.separator + "orb.properties";

	    String userOrbPropertiesFileName
		= getSystemProperty("user.home") + File.separator + "orb.properties";

	    extractPlugins( interceptorList, pluginList, loadPropsFromFile(orbPropertiesFileName));
	    extractPlugins( interceptorList, pluginList, loadPropsFromFile(userOrbPropertiesFileName));
	    extractPlugins( interceptorList, pluginList, sysProps);		
	    extractPlugins( interceptorList, pluginList, props);		
    }
    
    
    private void extractPlugins( List interceptorList, 
	    			 List pluginList, Properties p ) 
    {
	if (p == null)
	    return;

	Enumeration keys = p.propertyNames();

	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();

	    // The key suffix is the class name, e.g.
	    // org.omg.PortableInterceptor.ORBInitializerClass.a.b.Init=true adds "a.b.Init". Any value
	    // other than "false" (case-insensitive), including an empty value, enables it. An empty
	    // suffix is ignored.
	    if (key.startsWith(INIT_CLASS)) {
		String name = key.substring(INIT_CLASS.length());
		String val = (String) p.get(key);
		boolean enable = true;
		
		if (val != null && val.equalsIgnoreCase("false"))
		    enable = false;
		
		if (name.length() > 0) {
		    if (!enable) {
			Trc.info( "Disable interceptor: ", name, CLASS, "extractPlugins:1730" );
			try {
			    // Removing a name that is not in the list leaves the list unchanged.
			    interceptorList.remove(name);
			} catch (IllegalArgumentException e) {
			    // do nothing - info
		      	    Trc.info( "interceptor: ", name, " not on list",
                                  CLASS, "extractPlugins:1736" );
			}
		    } else if (interceptorList.contains(name)) {
			// do nothing - warning
			Trc.warn( "Already specified - skipping interceptor: ", name, CLASS
				  , "extractPlugins:1739" );
		    } else {
			Trc.info( "Add interceptor: ", name, CLASS, "extractPlugins:1742" );
			// Insertion order is kept, so interceptors and plugins are later instantiated in the
			// order their sources list them.
			interceptorList.add(name);
		    }
		}
	    } else if (key.startsWith(PLUG_CLASS)) {
		String name = key.substring(PLUG_CLASS.length());
		String val = (String) p.get(key);
		boolean enable = true;
		
		if (val != null && val.equalsIgnoreCase("false"))
		    enable = false;
		
		if (name.length() > 0) {
		    if (!enable) {
			try {
			    Trc.info( "Disable Plugin: ", name, CLASS, "extractPlugins:1759" );
			    pluginList.remove(name);
			} catch (IllegalArgumentException e) {
			    // do nothing - info
			    Trc.info( "Plugin ", name, " not on list", CLASS, "extractPlugins:1764" );
			}
		    } else if (pluginList.contains(name)) {
			// do nothing - warning
			Trc.warn( "Already specified - skipping plugin: ", name, CLASS
				  , "extractPlugins:1767" );
		    } else {
			Trc.info( "Add Plugin: ", name, CLASS, "extractPlugins:1770" );
			pluginList.add(name);
		    }
		}
	    }
	}
    }
    
    
    private void checkForDeprecatedProperty(SourcedProperties props,
					    java.lang.String newPropName,
					    java.lang.String oldPropName)
    {
	checkForDeprecatedProperty(props, newPropName, oldPropName, null);
    }

    /**
     * The new property always wins. The old one is copied across only when the new one is unset or
     * empty. With vmap, the old value is translated first; for example sendCodeSetContext=true
     * becomes SendConnectionContexts=always. An old value with no mapping is only warned about.
     * When both are set and differ (compared case-insensitively), an error is traced and the old
     * value is dropped.
     */
    private void checkForDeprecatedProperty(SourcedProperties props,
					    java.lang.String newPropName,
					    java.lang.String oldPropName,
					    java.util.HashMap vmap)
    {
	java.lang.String METHOD = "checkForDeprecatedProperty";
	java.lang.String newVal = (java.lang.String)props.getProperty(newPropName);
	java.lang.String oldVal = (java.lang.String)props.getProperty(oldPropName);
	java.lang.String mapVal = null;
	if ( vmap != null ) {
	    mapVal = (java.lang.String)vmap.get(oldVal);
	}

	if ( (newVal == null) || 
	     (newVal.equals("")) ) {
	    if ( oldVal != null ) {
		java.lang.String resolvedVal = (vmap != null) ? mapVal : oldVal;
		if ( resolvedVal == null ) {
		    Trc.warn( "Invalid value (", oldVal ,") given for deprecated property ", oldPropName

				     ,". The property will not be set."
				     ,CLASS,METHOD + ":1823" );
		} else { 
		    // record both the new property and its source
		    BuiltinPropertyManager.setSourcedProperty( 
			props, newPropName, resolvedVal, 
		    	BuiltinPropertyManager.getLatestSource(props) + " (" + oldPropName + ": Deprecated)" );
		}
	    }
	} else {
	    // newVal is not null
	    if ( ( oldVal != null ) && 
	    	 ( !newVal.equalsIgnoreCase( (vmap != null) ? mapVal : oldVal) ) ) {
		// we have an old and a new value that do not match
	    	orbPropMgr.tracePropertyError(
		    oldPropName, oldVal, newVal, props.getSource(oldPropName), 
		    METHOD + ":1839"
		    ,"Deprecated property '" + oldPropName + "' clashes with property '" 
		    + newPropName + "' - property ignored." );
	    }
	} 
    }

    // ----------------------------------
    // Map deprecated properties onto their replacements.
    private void checkForDeprecatedProperties(SourcedProperties props) {
	
	checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapHost",
				   "org.omg.CORBA.ORBInitialHost");

	checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapPort",
				   "org.omg.CORBA.ORBInitialPort");

	checkForDeprecatedProperty(props, "com.ibm.CORBA.InitialReferencesURL",
				   "org.omg.CORBA.ORBInitialServices");

	checkForDeprecatedProperty(props, "com.ibm.CORBA.ListenerPort",
				   "com.sun.CORBA.ORBServerPort");

	checkForDeprecatedProperty(props, "com.ibm.CORBA.LocalHost",
				   "com.sun.CORBA.ORBServerHost");

	// Runs inside parseProperties() after the static map is filled by the class initializer, so
	// vmap is never null here.
	checkForDeprecatedProperty(props, "com.ibm.CORBA.SendConnectionContexts",
				   "com.ibm.CORBA.sendCodeSetContext", 
				   sendConnectionContextsMap);
        
	checkForDeprecatedProperty(props, "org.omg.CORBA.ORBServerId",
				   "com.ibm.CORBA.ServerId");
    }

    /**
     * Reports that a property is set but not implemented.
     */
   
    private void checkForUnimplementedProperty(Properties props, String ask) { 
    	
        if ( null != props && props.containsKey(ask) ) {
    	    Trc.ffdc(
    		"PLEASE NOTE that '" + ask + "' is currently not implemented"
    		+ " and has no effect on ORB behaviour."
    		    , CLASS, "checkForUnimplementedProperty:1895"); 
    	}
    }

    /** 
     * Reports the set properties that are not implemented.
     */
    private void checkForUnimplementedProperties( Properties props ) { 
	checkForUnimplementedProperty(props, "org.omg.CORBA.ORBNoProprietaryActivation");
    }
    
    /**
     * Parses the properties read by a property manager that this class
     * also handles.
     */
    private void checkForSupportedWASProperties(SourcedProperties props) {
    	
    	if (props.containsKey("com.ibm.CORBA.iiop.noLocalCopies")) {
    	    noLocalCopies = parseBooleanProperty( noLocalCopies, 
    		    		  "com.ibm.CORBA.iiop.noLocalCopies", props,
    		    		  "checkForSupportedWASProperties:1924");
    		}
    }

    
    //------------
    // Read common ORB parameters
    //------------


    private java.lang.String defaultBootstrapHost() {
        return (isRunningInApplet) ? appletHost : defaultLocalHost();
    }
    private int defaultBootstrapPort() {
        return defaultInitialServicesPort;
    }
    /**
     * Failure to resolve the local address becomes INTERNAL. When LocalHost is unset, or outside
     * an applet when BootstrapHost is unset, that aborts ORB start-up.
     */
    private java.lang.String defaultLocalHost() {
	try {
	    return java.net.InetAddress.getLocalHost().getHostAddress();
	} catch (java.lang.Exception e) {
	    Trc.ffdc( e, CLASS, "defaultLocalHost:1956" );
	    throw new INTERNAL("defaultLocalHost:" + e.toString(),
			       0x4942F583,
			       CompletionStatus.COMPLETED_NO);
	}
    }

    private void parseProperties( java.util.Properties properties ) {
    
	// Property managers may hand over plain Properties. These are wrapped so getSource() still
	// works, reporting "[unknown]".
	SourcedProperties props = toSourcedProperties(properties);

	// The RAS loggers must be replaced before anything below traces or sets logging flags;
	// otherwise those settings would go to the loggers that are about to be discarded.
	String rasManager = props.getProperty( "com.ibm.CORBA.RasManager" );
	initializeORBRas(rasManager, isRunningInApplet);

	// Parse the debug, output and hidden properties early.
	java.lang.String dv = parseDebugProperties(props);
	
	com.ibm.rmi.util.Version.logVersions();
	
	com.ibm.rmi.util.Version.checkVersions();
	
	// Runs only after the debug properties are parsed, because buffered trace is replayed only
	// when tracing ended up enabled.
	traceBufferedTrace();
	
	if ( Trc.enabled() ) {
	    // Method call sequence that led to ORB init 
	    Trc.info( "ORB.init call sequence: ", Trc.stack(
    		"org.omg.CORBA.ORB.init")
	    	,CLASS,"parseProperties:2019" );
	    
	    checkForUnimplementedProperties( props );
	}
		
    	BuiltinPropertyManager.IntParser ip = orbPropMgr.intParser;
    	
	traceDebugProperties(props, dv, "parseProperties:2031");

	// Must run before the individual properties are read, so that values copied from deprecated
	// names are seen by the parsers below.
	checkForDeprecatedProperties(props);
	
	codebaseURLEnabled = parseBooleanProperty(codebaseURLEnabled, 
			  "com.ibm.CORBA.CodebaseURLEnabled", props,
			  "parseProperties:2040");
	
	// SINOClient must be parsed before parseInitialReferencesURL(), which rejects a URL when it is
	// true.
	isSINOClient = parseBooleanProperty(isSINOClient, 
					    "com.ibm.CORBA.SINOClient",
					    props,
					    "parseProperties:2045" );

	// The upper bound is the current value of 2, so this property can only lower the maximum GIOP
	// minor version, to 1.
	maxGIOPMinor = (byte)ip.boundedValueOf(props, 
	    "com.ibm.CORBA.MaxGIOPMinor", 1, maxGIOPMinor, maxGIOPMinor, 
	    "parseProperties:2051", false);
	
	ORBInitialHost  = parseStringProperty(props, 
					      "com.ibm.CORBA.BootstrapHost",
					      defaultBootstrapHost(),
					      "parseProperties:2057" );

	ORBInitialPort  = ip.valueOf(props, 
				     "com.ibm.CORBA.BootstrapPort",
				     defaultBootstrapPort(),
				     "parseProperties:2061" );

	// LocalHost and ListenerPort are parsed before parseListenEndpoints() so that the standard
	// ORBListenEndpoints property can override them.
	parseLocalHost( props );
	parseListenerPort( props );
	
	// Allows bootstrapping to an ORB other than the host
	// machine's ORB
	parseInitialReferencesURL( props );
	
	parseORBCharEncoding( props );
	if ( Trc.enabled() )
	    traceCharEncoding();	
	parseORBWCharDefault( props );
	// getPartnerExtended() caches its flags on first use, so clientCallback has to be settled
	// here, before any partner context is built.
	clientCallback =  parseBooleanProperty(clientCallback, 
					       "com.ibm.CORBA.enableClientCallbacks", 
					       props,
					       "parseProperties:2075");
		
	useLocateRequest =  parseBooleanProperty(useLocateRequest, 
						 "com.ibm.CORBA.enableLocateRequest", 
						 props,
						 "parseProperties:2079");
	
	noLocalInterceptors =  parseBooleanProperty(noLocalInterceptors, 
						    "com.ibm.CORBA.NoLocalInterceptors", 
						    props,
						    "parseProperties:2083");
	
	// Values below 24 bytes are not accepted.
	bufferSize = ip.boundedValueOf(props, "com.ibm.CORBA.BufferSize",
		24, java.lang.Integer.MAX_VALUE,
		bufferSize, "bytes", "parseProperties:2087", false);

	// a value of zero here is allowed and means do not fragment.
	if ("0".equals(props.getProperty("com.ibm.CORBA.FragmentSize")))
	    fragmentSize = 0;
	else
	    fragmentSize = ip.boundedMultipleValueOf(props,
						     "com.ibm.CORBA.FragmentSize",
						     64,
						     java.lang.Integer.MAX_VALUE,
						     fragmentSize,
						     8,
						     "bytes",
						     "parseProperties:2096",
						     false);
	
	outputBufferListSize  = ip.valueOf(props, 
	    "com.ibm.CORBA.MaxBufferPoolSize", outputBufferListSize, 
	    "parseProperties:2102");
	
	// the minimum size of the large data buffer is the default CDR size
        
	largeDataBufferSize = ip.boundedMultipleValueOf(props,
		"com.ibm.CORBA.LargeDataBufferSize",
		com.ibm.rmi.iiop.CDROutputStream.getDefaultBufferSize(), java.lang.Integer.MAX_VALUE, 
		largeDataBufferSize,
		8, "bytes",
		"parseProperties:2109", false);

	outputLargeDataBufferListSize  = ip.boundedValueOf(props,
	    "com.ibm.CORBA.MaxLargeDataBufferPoolSize", 1,
	    java.lang.Integer.MAX_VALUE, outputLargeDataBufferListSize,
	    "parseProperties:2114", true);
	
	// Allowed range is 1 to 10 attempts. The retry delay is 0 to 60000 ms.
	requestRetriesCount  = ip.boundedValueOf(props, 
	    "com.ibm.CORBA.requestRetriesCount", 1,
	    MAX_RETRY_COUNT, requestRetriesCount, "parseProperties:2119",
	    false);

	requestRetriesDelay  = ip.boundedValueOf(props, 
	    "com.ibm.CORBA.requestRetriesDelay", 0,
	    MAX_RETRY_DELAY, requestRetriesDelay, "ms",
	    "parseProperties:2124", false);

	// Timeouts are stored in seconds and converted to milliseconds by their getters.
	requestTimeout  = ip.boundedValueOf(props, 
	    "com.ibm.CORBA.RequestTimeout",
	    0, MAX_REQUEST_TIMEOUT, requestTimeout, "s",
	    "parseProperties:2129", false);

	locateRequestTimeout  = ip.boundedValueOf(props, 
	    "com.ibm.CORBA.LocateRequestTimeout", 0,
	    MAX_LOCATE_REQUEST_TIMEOUT, locateRequestTimeout, "s",
	    "parseProperties:2135", false);

	fragmentTimeout  = ip.boundedValueOf(props, 
	    "com.ibm.CORBA.FragmentTimeout",
	    0, MAX_FRAGMENT_TIMEOUT, fragmentTimeout, "s",
	    "parseProperties:2141", false);
	
	connectTimeout  = ip.boundedValueOf(props, 
	    "com.ibm.CORBA.ConnectTimeout",
	    0, MAX_CONNECT_TIMEOUT, connectTimeout, "s",
	    "parseProperties:2146", false);

	// An applet ORB keeps serverId at -1 whatever the properties say.
	if (!isRunningInApplet) {
	    serverId  = ip.boundedValueOf(props, 
		"org.omg.CORBA.ORBServerId", -1, Integer.MAX_VALUE,
		serverId, "parseProperties:2153", true);
	}

	connectionMultiplicity  = ip.valueOf(props, 
	    "com.ibm.CORBA.ConnectionMultiplicity", 
	    connectionMultiplicity, "parseProperties:2158");

	// The high-water mark is parsed first because it is the upper bound for the low-water mark.
	// With the defaults that is 240 and 100.
	highWaterMark  = ip.boundedValueOf(props, 
	    "com.ibm.CORBA.MaxOpenConnections", 0, java.lang.Integer.MAX_VALUE,
	    highWaterMark, "parseProperties:2163", false);

	lowWaterMark  = ip.boundedValueOf(props, 
	    "com.ibm.CORBA.MinOpenConnections", 0, highWaterMark, 
	    lowWaterMark, "parseProperties:2169", false);

	parseServerSocketQueueDepth(props, ip);
	
	// Range is 0 to 2.
	addressingDisposition = (short) ip.boundedValueOf(props, 
	    "com.ibm.CORBA.GIOPAddressingDisposition", 0, 2,
	    addressingDisposition, "parseProperties:2176", true);

	cbSupported  = parseBooleanProperty(cbSupported, 
	    "com.ibm.CORBA.SendingContextRunTimeSupported", props, 
	    "parseProperties:2181");

	// Index 0 is "false", 1 is "true" and 2 is "always". useProxyStubs() tests for index > 0 and
	// forceProxyStubs() for index > 1. An unrecognised value keeps 0.
	proxyStubs=parseStringPropertyIndex(props,
	    "com.ibm.CORBA.DynamicStubs",
	    new String[] {"false", "true", "always"},
	    0, false, 
	    "parseProperties:2186");

	parseThreadPoolSettings(props, ip);

        // -1, the default, means no inactivity timeout was set.
        tpTimeOut = ip.boundedValueOf(props, 
		"com.ibm.CORBA.ThreadPool.InactivityTimeout"
			,-1, java.lang.Integer.MAX_VALUE
			, tpTimeOut, "ms", "parseProperties:2196", false );
        
	// Configure when CodeSetContexts are sent in the GIOP Request:
        // once (each connection) OR always
	boolean tempBool = (1 == parseStringPropertyIndex(props,
	    "com.ibm.CORBA.SendConnectionContexts", 
	    new String[] {"once", "always"},
	    0, false, 
	    "parseProperties:2201")
		);

	alwaysSendConnectionContexts = tempBool;

	alwaysUseOMG4796 =  parseBooleanProperty(alwaysUseOMG4796, 
	    												"com.ibm.CORBA.AlwaysUseOMG4796", 
	    												props,
	    												"parseProperties:2205");

	useOMG5689 =  parseBooleanProperty(useOMG5689, 
 												"com.ibm.CORBA.UseOMG5689", 
 												props,
 												"parseProperties:2209");
	
	// input:  com.ibm.CORBA.TransportMode=<cfw|pluggable> 
	parseTransportMode( props );

    	allowUserInterrupt = parseBooleanProperty(allowUserInterrupt, 
    		"com.ibm.CORBA.AllowUserInterrupt"
    			,props, "parseProperties:2215");
    	
	// One property switches on both sending and receiving of GIOP 1.0 wchars.
	if ( parseBooleanProperty(false, 
	    "com.ibm.CORBA.DisableOMG3681",
	    props, "parseProperties:2218")
		) {
	    enableWCharReceive = true;
	    enableWCharSend = true;
	}

        orbId = parseStringProperty(props, "org.omg.CORBA.ORBId", null, "parseProperties:2224");
        
   	// org.omg.CORBA.ORBListenEndpoints
        parseListenEndpoints(props);
        
        noProprietaryActivation = parseBooleanProperty(noProprietaryActivation,
            "org.omg.CORBA.ORBNoProprietaryActivation", props, "parseProperties:2230");
	
        props.setDynamicProperty("com.ibm.CORBA.CommTrace");

        // Read the properties that configure InterOp behaviour of the ORB
        interop.readProperties();

	traceUnparsedProperties( props );
    }
    
    /**
     * Returns the given properties as SourcedProperties, wrapping them
     * with an unknown source if necessary.
     */
    private SourcedProperties toSourcedProperties( Properties p ) {
	return (p instanceof SourcedProperties) ? (SourcedProperties)p
	    				: new SourcedProperties(p, "[unknown]");
    }
    
    /**
     * Traces each property that was not parsed during ORB init.
     * 
     * @param props - unparsed properties
     */
    private void traceUnparsedProperties( SourcedProperties props ) {
	
	// Lists every property that no parser read, which helps spot misspelt names.
	Set<String> unparsed = props.getUnusedProperties();
	for (String key : unparsed) {
	      Trc.info( 
	    	"The following property was not parsed during ORB init: "              
	   		,key, CLASS, "traceUnusedProperties:2272");
	}
    }
    
    private final java.lang.String debugPropName = "com.ibm.CORBA.Debug";
    private final java.lang.String outputPropName = debugPropName + ".Output";
    private final java.lang.String hpvPropName = "com.ibm.CORBA.HidePropertyValues";
    

    /**
     * If an earlier ORB in this JVM already enabled trace, the Debug property is not consulted.
     * "trace" enables only the trace logger and "message" only the message logger. Any other value
     * is parsed as a boolean, and true enables both. The Output and HidePropertyValues settings
     * are applied in every case.
     */
    private java.lang.String parseDebugProperties(SourcedProperties props) {
        java.lang.String debugVal;
        
        // If debug/Trc was previously switched on (because an ORB was previously 
        // constructed by, for example, a container)...
        if ( Trc.enabled() ) {
            debug = true;
            debugVal = "true (already enabled by an earlier ORB)";
        }
        else {
            // Work out what logging value has been set and assign the variables correspondingly
            debugVal = java.lang.Boolean.toString(debug);
            // The default index is -1 and unrecognised values are not reported here, so anything
            // other than "trace" or "message" falls through to the boolean parse below.
            switch(parseStringPropertyIndex(
        	 props, debugPropName, new String[] {"trace", "message"}, -1,
        	// do not trace error if unset
        	    true, "parseDebugProperties:2318")) {
        		case 0 : 
        		    debugVal = "trace";
        		    debug = true;
        		    Trc.logger().setLogging(true);
        		    Trc.msgLogger().setLogging(false);
        		    break;
        		
        		case 1 : 
        		    debugVal = "message";
        		    debug = true;
        			Trc.logger().setLogging(false);
					Trc.msgLogger().setLogging(true);
        		    break;
        		
        		default : 
        		    debug = parseBooleanProperty(debug, debugPropName, props,
        		    		 "parseDebugProperties:2335");
        		    if (debug) {
    				debugVal = "true";
    				Trc.logger().setLogging(true);
    				Trc.msgLogger().setLogging(true);
    				break;
    			    }
        	}
        }

        java.lang.String tmp = props.getProperty(outputPropName);
        if (null != tmp) {
    				Trc.logger().setLoggingOutput(tmp);
    				Trc.msgLogger().setLoggingOutput(tmp);
        }
        
        // See if there are any properties that should have their values hidden from output
        tmp = props.getProperty(hpvPropName);
        if (null != tmp) {
    			// Hidden names are registered here, before traceDebugProperties() and the other
    			// parsers trace any values.
    			StringTokenizer tokens = new StringTokenizer(tmp, ",");
    			while (tokens.hasMoreElements()) {
    			    orbPropMgr.addHiddenProperty((java.lang.String)tokens.nextElement());
    			}
        }
    	
        return debugVal;
    }
    
    private void traceDebugProperties( SourcedProperties props, 
    				       java.lang.String debugVal, 
    				       java.lang.String method) {

        String src;
        java.lang.String val;
        
        val = props.getProperty( debugPropName );
        src = props.getSource(debugPropName);
        
        if (val != null)
            orbPropMgr.traceProperty( debugPropName, debugVal, src, method );
        else
            orbPropMgr.traceProperty( debugPropName, debugVal, method );
        
        val = props.getProperty( outputPropName ); 
        src = props.getSource(outputPropName);
        if ( null != val )
            orbPropMgr.traceProperty( outputPropName, val, src, method );
        
        val = props.getProperty( hpvPropName );
        src = props.getSource(hpvPropName);
        if ( null != val )
            orbPropMgr.traceProperty( hpvPropName, val, src, method );
    }
    
    
    /**
     * Replays and discards any buffered trace.
     * Post-condition: Trc buffering mode is off
     */
    private static synchronized void traceBufferedTrace() {
    	// Static and synchronized, and traceBuffer is nulled after use, so at most one ORB replays
    	// the buffer. The buffer is cleared even when trace is disabled.
    	final java.lang.String METHOD = "traceBufferedTrace";
    	Trc.begin( CLASS, METHOD + ":2405" );
    	
        if (traceBuffer != null) {
	    if ( Trc.enabled() ) {
    		traceBuffer.traceTo(Trc.logger());
            }
            traceBuffer.clear();
	    traceBuffer = null; // only process buffered trace once
        }
        
        Trc.complete( CLASS, METHOD + ":2414" );
    }
    	
    /**
     * 0 keeps the default. Any other value below 50, negatives included, is parsed again with a
     * lower bound of 50.
     */
    private void parseServerSocketQueueDepth(SourcedProperties props, BuiltinPropertyManager.IntParser ip) {
	// A non-zero depth must be at least 50.
	queueDepth = ip.valueOf(props, "com.ibm.CORBA.ServerSocketQueueDepth",
				queueDepth, "parseServerSocketQueueDepth:2431");
	if (queueDepth != 0 && queueDepth < 50) {
	    queueDepth = ip.boundedValueOf(props,
		"com.ibm.CORBA.ServerSocketQueueDepth", 50,
		Integer.MAX_VALUE, queueDepth,
		"parseServerSocketQueueDepth:2437", false);
	}
    }
    

    /**
     * IsGrowable is read first because whether a maximum of 0 is accepted depends on it. The
     * minimum is then clamped to the maximum; for example, MaximumSize=10 with MinimumSize=20
     * leaves both at 10.
     */
    private void parseThreadPoolSettings( SourcedProperties props,
								 		 BuiltinPropertyManager.IntParser ip )  {
    	tpIsGrowable = parseBooleanProperty(
    		tpIsGrowable, "com.ibm.CORBA.ThreadPool.IsGrowable", 
    		props, "parseThreadPoolSettings:2458");
    	
    	// Keep the default, as the next call to boundedValueOf overwrites it.
    	int defaultValue = tpMaxSize;

    	tpMaxSize = ip.boundedValueOf(props, "com.ibm.CORBA.ThreadPool.MaximumSize", 0, java.lang.Integer.MAX_VALUE,
    				      tpMaxSize, "parseThreadPoolSettings:2464", true);
    			    		
    	tpMinSize = ip.boundedValueOf(props, "com.ibm.CORBA.ThreadPool.MinimumSize", 0, java.lang.Integer.MAX_VALUE,
    				      tpMinSize, "parseThreadPoolSettings:2470", true);
    			    		
    	// A maximum size of 0 is not valid if the pool is not growable;
    	// report a FFDC and restore the default value
    	
    	if (tpMaxSize == 0 && !tpIsGrowable) {
    	    tpMaxSize = defaultValue;
    	
    	    Trc.ffdc("com.ibm.CORBA.ThreadPool.MaximumSize cannot be zero when com.ibm.CORBA.ThreadPool.IsGrowable" +
    		     "is false. Property set to default (" + defaultValue + ").", 
    		     CLASS, "parseThreadPoolSettings:2476");
    	}

    	// If the minimum size is greater than the max, then report a FFDC and refuse to accept it
    	// and set the value to the current maximum value

    	if (tpMinSize > tpMaxSize) {
    	    int oldValue = tpMinSize;
    	    tpMinSize = tpMaxSize;
    		    	
    		Trc.ffdc("com.ibm.CORBA.ThreadPool.MinimumSize cannot be " + oldValue + 
    	    	     " as this is larger than com.ibm.CORBA.ThreadPool.MaximumSize" + 
    	    	     ". Property set to maximum (" + tpMaxSize + ").", CLASS, "parseThreadPoolSettings:2484");
    	}
    }

    /**
     * Value matching is case-insensitive. UCS2 sets 65792 and UTF16 sets 65801. Any other value is
     * ignored without a trace, leaving wcharDefault at 0.
     */
    private void parseORBWCharDefault( SourcedProperties props) {
        String s = props.getProperty("com.ibm.CORBA.ORBWCharDefault");
        String src = props.getSource("com.ibm.CORBA.ORBWCharDefault");
        if ( s != null )
        {
            if (s.equalsIgnoreCase("UCS2"))
            {
                wcharDefault = 65792;
		wcharEncoding = 65792;
                orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault", 
                                           s, "UCS2 (Unicode)",
                                           src, "parseORBWCharDefault:2503",
                                                        "0x"+Integer.toHexString(wcharDefault));
            }
            else if (s.equalsIgnoreCase("UTF16")) {
                wcharDefault = 65801;
		wcharEncoding = 65801;
                orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault", 
                                           s, "UTF16",
                                           src, "parseORBWCharDefault:2508",
                                                        "0x"+Integer.toHexString(wcharDefault));
            }
        }
    }


    private void parseORBCharEncoding( SourcedProperties props)
    {
	java.lang.String encoding = props.getProperty("com.ibm.CORBA.ORBCharEncoding");
        String src = props.getSource("com.ibm.CORBA.ORBCharEncoding");
	if (encoding != null) {
	    charEncoding = CodeSetMapping.mapFromJavaEncoding(encoding);
	    
	    // The char code set may not be 0, which the mapping returns for an unknown name. Nor may
	    // it be either wide code set that parseORBWCharDefault() assigns for UCS2 or UTF16.
	    if ( (charEncoding == 0) || 
	         (charEncoding == 65792) ||
	         (charEncoding == 65801) ) 
	    {
		// change to default UTF8
		charEncoding = 83951617;
		
		orbPropMgr.tracePropertyError(
		    "com.ibm.CORBA.ORBCharEncoding", encoding, "UTF8",
		    src, "parseORBCharEncoding:2531"
		    , "Unrecognized ORBCharEncoding specified");
	    }
	    else {
            orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding",
                    encoding, src, "parseORBCharEncoding:2535");
	    }
	} else {
	    // With no property given, the current code set is mapped back to a Java encoding name only
	    // for tracing.
	    encoding = CodeSetMapping.mapToJavaEncoding(charEncoding);
        orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding",
            encoding, "parseORBCharEncoding:2540");
	}
    }

    private void parseInitialReferencesURL( SourcedProperties props) {
	final java.lang.String METHOD = "parseInitialReferencesURL";
	
	java.lang.String val = props.getProperty("com.ibm.CORBA.InitialReferencesURL");
        String src = props.getSource("com.ibm.CORBA.InitialReferencesURL");
        
	if (val != null) {
	    
	    // A URL given with SINOClient=true is traced as an error and not used.
	    if ( isSINOClient() ) {
		orbPropMgr.tracePropertyError(
			"com.ibm.CORBA.InitialReferencesURL", val, "",
			src, METHOD + ":2559", 
			"not compatible with com.ibm.CORBA.SINOClient=true" );
            }
	    else {
		    URL u;
		    try {
			u = new URL(val);
			initialReferenceClient.setServicesURL(u);
			orbPropMgr.traceProperty("com.ibm.CORBA.InitialReferencesURL",
				val, u.toString(), src, METHOD + ":2567");
		    } catch (IOException ex) {
			orbPropMgr.tracePropertyError(
				"com.ibm.CORBA.InitialReferencesURL", val,
				"n/a", src, METHOD + ":2570",
				"exception - see below" );
			Trc.ffdc(ex, CLASS, METHOD + ":2571");
		    }
	    }
	}
    }

    private void parseTransportMode( SourcedProperties props) {
    	final java.lang.String METHOD = "parseTransportMode";
    	java.lang.String transportVal = 
    		props.getProperty("com.ibm.CORBA.TransportMode");
    	String src = props.getSource("com.ibm.CORBA.TransportMode");
	
        if (transportVal != null) {
			if (transportVal.equals(TransportPolicy.CFW.toString())) {
			    transportPolicy.setMode(TransportPolicy.CFW);
			    orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode"
				    , transportVal, src, METHOD + ":2592");
			} else if (transportVal.equals(TransportPolicy.PLUGGABLE.toString())) {
			    transportPolicy.setMode(TransportPolicy.PLUGGABLE);
			    orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode"
				    , transportVal, src, METHOD + ":2596");
			} else {
			    final String err = "Invalid value (" + transportVal
			    	+") given for com.ibm.CORBA.TransportMode - will "
			    	+"try to determine mode from plugin initialization.";
			    Trc.ffdc(err, CLASS, METHOD + ":2601");
			}
        } else {
    		// Default
    		transportVal = TransportPolicy.DEFAULT.toString()
    			+ " (subject to plugin initialization)"; 
    	    orbPropMgr.traceProperty(
    	    			 "com.ibm.CORBA.TransportMode"
    	    			,transportVal
			,METHOD + ":2606"); 
    	}
    }

    private void parseLocalHost(SourcedProperties props) {
        final java.lang.String METHOD = "parseLocalHost";
    
	java.lang.String val = 
	    props.getProperty("com.ibm.CORBA.LocalHost");
    	java.lang.String src = props.getSource(
    		"com.ibm.CORBA.LocalHost");

	if (val != null) {
	    ORBServerHost = val;
	    
	    // deduce this is user-specified
	    usingDefaultLocalHost = false;

	    orbPropMgr.traceProperty(
		"com.ibm.CORBA.LocalHost", val, ORBServerHost, 
		src, METHOD + ":2625");
	} else {
	    ORBServerHost = defaultLocalHost();

	    orbPropMgr.traceProperty(
            "com.ibm.CORBA.LocalHost",
            ORBServerHost, METHOD + ":2630");
	}
    }

    
    private void parseListenerPort(SourcedProperties props) {
    	String METHOD = "parseListenerPort";

    	final String defaultVal = "system assigned";
    	    	
    	String val = 
    	    props.getProperty("com.ibm.CORBA.ListenerPort");
        String src = props.getSource(
        		"com.ibm.CORBA.ListenerPort");

        if (val != null) {

            try {
        	// usingDefaultListenerPort is cleared only after a successful parse. A non-numeric
        	// value leaves port 0 (system assigned) and still counts as the default.
        	ORBServerPort = Integer.parseInt(val);

        	// deduce that this is user-specified
        	usingDefaultListenerPort = false;

        	orbPropMgr.traceProperty(
        		"com.ibm.CORBA.ListenerPort", 
        		val, Integer.toString(ORBServerPort), src, 
        		METHOD + ":2651");
            } catch (NumberFormatException exc) {
        	orbPropMgr.tracePropertyError(
        		"com.ibm.CORBA.ListenerPort", 
        		val, defaultVal, src, 
        		METHOD + ":2654", "exception - see below");
        	Trc.ffdc(exc, CLASS, METHOD + ":2655");
            }
        } else {
            orbPropMgr.traceProperty(
            		"com.ibm.CORBA.ListenerPort", defaultVal, 
            		METHOD + ":2658");
        }
    }

    /**
     * Parses org.omg.CORBA.ORBListenEndpoints, e.g.
     * 
     *	-D"org.omg.CORBA.ORBListenEndpoints=IIOP:203.0.113.1:1026"
     * 
     * The host and port given here override:
     * 
     * - com.ibm.CORBA.LocalHost
     * - com.ibm.CORBA.ListenerPort
     */
    private void parseListenEndpoints(SourcedProperties props) {
    	final java.lang.String METHOD = "parseListenEndpoints";
	final java.lang.String PROPERTY_NAME = "org.omg.CORBA.ORBListenEndpoints";

    	java.lang.String val = props.getProperty(PROPERTY_NAME);
        String src = props.getSource(PROPERTY_NAME);
    	
    	if ( null != val ) {

	    // only the first of a possible comma separated set of endpoints is used.
	    parseSingleValuedStdListEndpoints(val,props,METHOD);
	    
		orbPropMgr.traceProperty(PROPERTY_NAME, val, 
				ORBServerHost+":"+ORBServerPort, src, METHOD + ":2710"
			    ,"ORBServerHost=" + ORBServerHost + ", ORBServerPort=" + ORBServerPort );
	} else {
	    orbPropMgr.traceProperty(PROPERTY_NAME,
	    			     "Host = " + ORBServerHost + ", " 
				     + "Port = system assigned", 
	    			     METHOD + ":2716");
	}
    }

    /**
     * Only the first comma-separated endpoint is used. An empty host keeps the LocalHost value,
     * and an endpoint without a port keeps the ListenerPort value. Each part that is given
     * overrides the vendor property and counts as user-specified. A BAD_PARAM from parsing is
     * logged and the earlier values stay.
     */
    private void parseSingleValuedStdListEndpoints(String val,
	    SourcedProperties props, String METHOD) {
	
	String[] addrParms = val.split(",");
    	if ( addrParms.length > 1 ) {
    	    Trc.ffdc("org.omg.CORBA.ORBListenEndpoints currently only uses the first specified" +
    		     " endpoint. All other endpoints will be discarded.", CLASS, "parseListenEndpoints2679");
    	}
    	
    	IIOPAddrImpl stdAddr = null;
    	try {
    	    stdAddr = new IIOPAddrImpl(addrParms[0]);

    	    // Set the local host and port with the values just read. 
    	    String localHostVal = stdAddr.getHost();
    	    if ( (localHostVal != null) && 
    		 (!localHostVal.equals("")) 
    		) {
    		ORBServerHost = localHostVal;

    		// Log warning that the standard property value is 
    		// overriding the vendor property value.
    		if ( !usingDefaultLocalHost ) {
    		    Trc.ffdc(
    		    "com.ibm.CORBA.LocalHost" + 
    		    " was specified as was the host part of " +
    		    "org.omg.CORBA.ORBListenEndpoints" + 
    		    ". The latter, CORBA-defined property overrides the former, " +
    		    "so localhost will be set to "+ ORBServerHost +"\".", CLASS, "parseListenEndpoints:2690"); 
    		}
    		else {
    		    // The user did specify a value
    		    usingDefaultLocalHost = false;
    		}
    	    }
    	    
    	    if ( !stdAddr.usingDefaultPort() ) {
    		ORBServerPort = stdAddr.getPort();

    		if ( !usingDefaultListenerPort ) {
    		    Trc.ffdc(
    		    "com.ibm.CORBA.ListenerPort" + 
    		    " was specified as was the port in " +
    		    "org.omg.CORBA.ORBListenEndpoints" + 
    		    ". The latter, CORBA-defined property overrides the former, " +
    		    "so the listener port will be set to "+ ORBServerPort +"\".", CLASS, "parseListenEndpoints:2700"); 
    		}

    		else  {

    		    // The user did specify a value
    		    usingDefaultListenerPort = false;
    		}    	        
    	    }
    	}
    	catch (BAD_PARAM exc) {
    	    Trc.ffdc(exc, CLASS, "parseListenEndpoints:2707"); 
    	}
    }
    
    private void traceCharEncoding() {
	 Trc.warn( "ORB Native Codeset (char) = "
		   ,CodeSetMapping.mapToJavaEncoding(charEncoding)
		   ," (", Trc.hex(charEncoding), ")"
		   , CLASS, "traceCharEncoding:2731" );
	 
	 Trc.warn( "ORB Native Codeset (wchar) = "
		   ,CodeSetMapping.mapToJavaEncoding(wcharEncoding)
		   ," (", Trc.hex(wcharEncoding), ")"
		   , CLASS, "traceCharEncoding:2734" );
    }


    private final String trueValues = "(?i)"
	    + "(true|"
	    + "yes|"
	    + "on|"
	    + "enable|"
	    + "enabled"
	    + ")";
    private final String falseValues = "(?i)"
	    + "(false|"
	    + "no|"
	    + "off|"
	    + "disable|"
	    + "disabled"
	    + ")";
    
    /**
     * An unrecognised value keeps defaultValue and is traced as an error. An unset property traces
     * the default.
     */
    private boolean parseBooleanProperty(boolean defaultValue,
	    java.lang.String name, SourcedProperties props, java.lang.String method)
    {
	java.lang.String value = props.getProperty(name);
	String source = props.getSource(name);
	boolean result = defaultValue;

	if (value != null) {
	    if (value.matches( trueValues )) {
		result = true;
    		orbPropMgr.traceProperty(name, value, 
    			java.lang.String.valueOf(result), source, method);
	    }
	    else if (value.matches( falseValues )) {
		result = false;
		orbPropMgr.traceProperty(name, value,
			java.lang.String.valueOf(result), source, method);
		}
	    else {
		orbPropMgr.tracePropertyError(name, value,
			java.lang.String.valueOf(result), source, method,
			"value could not be identified as a boolean");
	    }
	} else {
	    orbPropMgr.traceProperty(name, java.lang.String.valueOf(result), method);
	}

	return result;
    }



    /**
     * @param props
     * @param name property name to be parsed
     * @param defaultValue value to use if none set
     * @param ctxt additional info trace string
     * @return property value if set else default
     */
    java.lang.String parseStringProperty(SourcedProperties props, 
    							 java.lang.String name, 
    							 java.lang.String defaultValue, 
    							 java.lang.String ctxt)
    {
        java.lang.String val = props.getProperty(name);
        java.lang.String defaultAsString;
        if (val != null) {
            orbPropMgr.traceProperty(name, val, props.getSource(name), ctxt);
        } else {
            val = defaultValue;
            defaultAsString = (defaultValue != null) ? (defaultValue.toString())
		    : null;
            orbPropMgr.traceProperty(name, defaultAsString, ctxt);
        }

        return val;
    }

    
    /**
     * Parse property against a specified set of options.<p>
     * The order of the options is taken to be an index from default to true,
     * where default must be a number from -1..number of options - 1.
     * <br>If -1 then the index is ignored (ie, indicates that there is not
     * default index).</p>
     * 
     * @param props
     * @param name property name
     * @param vals option values
     * @param defaultIndex index into vals of default value
     * @param ctxt additional info trace string
     * @return property value if set else default
     */
    int parseStringPropertyIndex(SourcedProperties props, 
    							java.lang.String name, 
    							java.lang.String[] vals, 
    								int defaultIndex, 
    								boolean noTraceErrorIfUnset, 
    								java.lang.String ctxt) {
    	assert (null != vals && vals.length > 0);

		java.lang.String val = props.getProperty(name);
		String source = props.getSource(name);

		java.lang.String defaultName = "(default)";
		// A default index of 0 or -1 is traced as "(default)" instead of the option name.
		if ( 0 < defaultIndex && defaultIndex < vals.length ) {
		    defaultName = vals[defaultIndex];
		}

		if ( val != null ) {
		    for (int i = 0; i < vals.length; i++) {
		    	if (vals[i].equalsIgnoreCase(val)) {
		    	    orbPropMgr.traceProperty(name, val, source, ctxt);
		    	    return i;
		    	}
		    }
	
		    if (!noTraceErrorIfUnset) {
		    	StringBuffer grp = new StringBuffer();
		    	for (int i = 0; i < vals.length; i++) {
		    	    if (i != 0) {
		    		grp.append(" | ");
		    	    }
		    	    grp.append(vals[i]);
		    	}
		    	orbPropMgr.tracePropertyError(name, val, defaultName, source, ctxt,
		    				       "property should be one of: "+grp.toString());
	    	}
		} else {
		    // provide default name if one specified.
		    if ( !"(default)".equals(defaultName) ) {
		    	orbPropMgr.traceProperty(name, defaultName, ctxt);
		    }
		}
	
		return defaultIndex;
    }

    protected java.lang.String getORBInitialHost()
    {
	return ORBInitialHost;
    }

    protected int getORBInitialPort()
    {
	return ORBInitialPort;
    }

    public int getCharEncoding() 
    {
	return charEncoding;
    }

    public int getWCharEncoding() 
    {
	return wcharEncoding;
    }

    public int getWCharDefault() 
    {
        return wcharDefault;
    }

    public java.lang.String getORBServerHost()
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
    
    public BufferPool getLargeDataBufferPool()
    {
    	return largeDataBufferPool;
    }
    
    public int getLargeDataBufferSize()
    {
    	return largeDataBufferSize;
    }

    protected int getSocketQueueDepth() {
	return queueDepth;
    }

    /**
     * Allows code to test if the ORB may generate dynamic stubs.
     */    
    public boolean useProxyStubs() {
    	// proxyStubs holds the option index parsed from com.ibm.CORBA.DynamicStubs.
    	return proxyStubs > 0;
    }
   
    /**
     * Allows code to test if the ORB must always generate dynamic stubs.
     */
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

    protected java.lang.String getAppletHost()
    {
	return appletHost;
    }

    protected URL getAppletCodeBase() 
    {
	return appletCodeBase;
    }

    //------------
    // Public ORB methods, called from the client stub (i.e User).
    //------------

    /* All external entry points into the ORB call the checkState method to make sure
       the ORB has been initialized and not shut down or destroyed. */
    public org.omg.CORBA.portable.OutputStream create_output_stream() {
	checkState();
	return newOutputStream();
    }

    //-----------------------------------------------------------------------------
    // Support for GIOP version negotiation
    //-----------------------------------------------------------------------------

    public int getPartnerVersion()
    {
	return 
	    com.ibm.rmi.util.PartnerVersionUtil.pack(
		com.ibm.rmi.util.PartnerVersionUtil.getORB_MAJOR(),
		com.ibm.rmi.util.PartnerVersionUtil.getORB_MINOR());
    }

    public short getPartnerExtended()
    {
	// -1 marks "not computed". The flags are built once and reused, so later changes to
	// clientCallback are not reflected. Bit 1 means request contexts are cached and bit 4 means
	// client callbacks; with both, the value is 5.
	if (extendedVersionId == (short) -1)
	{
	    extendedVersionId = (short) 0;
            if (requestContextsAreCached())
	    {
		extendedVersionId |= 1;
	    }
            if (clientCallback) {
                extendedVersionId |= 4;
            }
	}

	return extendedVersionId;
    }

    //-----------------------------------------------------------------------------
    // Return value of false indicates that the extendedVersionId
    // is not flagged for cached request contexts.
    //-----------------------------------------------------------------------------

    protected boolean requestContextsAreCached()
    {
	// CICS ORBs do not cache request contexts.
	if (getClass().getName().startsWith("com.ibm.cics")) return false;

	// All other ORBs cache RequestContexts
	return true;
    }

    protected ServiceContext getPartnerServiceCtx()
    {
	if (partnerVersionCtx == null) {
	    // The layout is an endian marker, the extended ushort, then the packed major/minor ulong.
	    // It is built once per ORB, and the bytes are taken before the stream's buffer is
	    // released.
	    com.ibm.CORBA.iiop.CDROutputStream os = newOutputStream();
	    os.putEndian();
	    os.write_ushort(getPartnerExtended());
	    os.write_ulong(getPartnerVersion());

	    partnerVersionCtx =
		new com.ibm.rmi.ServiceContext(0x49424D12, os.toByteArray());
	    os.releaseBuffer();
	}

	return partnerVersionCtx;
    }

    private CodeSetComponentInfo nativeCodeset = null;

    /**
     * Override default behaviour in order to set our own native codeset
     * values.
     */
    protected CodeSetComponentInfo getCodeSetComponentInfo() 
    {
	// Created once, from the char and wchar code sets in effect at first use.
	if ( nativeCodeset == null ) {
	    nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(
                                               getCharEncoding(),
                                               getWCharEncoding());
	}
	return nativeCodeset;
    }

    protected java.lang.String[] getArguments() 
        { return arguments; }

    public org.omg.CORBA.Current get_current() { 
	throw new org.omg.CORBA.NO_IMPLEMENT("get_current() not implemented",
					     0x4942F922,
					     CompletionStatus.COMPLETED_NO);
    }

    public int getRequestRetriesCount() 
    { 
	return requestRetriesCount; 
    }

    public int getRequestRetriesDelay() 
    {
	return requestRetriesDelay; 
    }

    /**
     * Seconds are stored and milliseconds returned. The largest allowed value, 2147483 s, gives
     * 2,147,483,000 ms, which still fits in an int. A value of 0 is returned as 0.
     */
    public int getRequestTimeout() 
    { 
	return requestTimeout*1000;
    }

    public int getLocateRequestTimeout() 
    { 
	return locateRequestTimeout*1000;
    }

    /**
     * The default of 300 s is returned as 300000 ms.
     */
    public int getFragmentTimeout() 
    { 
	return fragmentTimeout*1000; 
    }

    public int getConnectTimeout() 
    { 
	return connectTimeout*1000; 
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


    /**
     * @return value of com.ibm.CORBA.SendingContextRunTimeSupported.
     */
    public boolean getCbSupported() { 
	return cbSupported; 
    }

    public boolean getCodebaseURLEnabled() {
	return codebaseURLEnabled;
    }
    
    /**
     * @return value of:
     * (1) com.ibm.CORBA.SendConnectionContexts=always
     * (1*) com.ibm.CORBA.sendCodeSetContext=true
     * (2) com.ibm.CORBA.SendConnectionContexts=once
     * (2*) com.ibm.CORBA.sendCodeSetContext=false
     * 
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

    public void setAddressingDisposition(short val) {
	addressingDisposition = val;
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
    /**
     * @return thread pool capacity.
     */
    public int getThreadPoolMaxSize()
    	{ return tpMaxSize; }

    /**
     * @return baseline pool capacity.
     */
    public int getThreadPoolMinSize()
    	{ return tpMinSize; }
    
    /**
     * @return inactivity timeout in millisecs, or -1 if not set.
     */
    public long getThreadPoolTimeOut()
    	{ return tpTimeOut; }
    
    /**
     * @return if true, the thread pool may grow beyond its maximum size.
     */
    public boolean getThreadPoolIsGrowable() {
        return tpIsGrowable;
    }
    
    
    //------
    // Operations for RequestFactory role
    //------
    public NVList create_list(int count) 
    {
	checkState();
	return new NVListImpl(this, count);
    }

    public NVList create_operation_list( org.omg.CORBA.Object oper) 
    { 
	throw new NO_IMPLEMENT("create_operation_list() not implemented",
			       0x4942F924,
			       CompletionStatus.COMPLETED_NO);
    }
    
    public NamedValue create_named_value(java.lang.String s, Any any, 
					 int flags) 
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

    public Context get_default_context() { 
	throw new NO_IMPLEMENT("get_default_context() not implemented",
			       0x4942F926,
			       CompletionStatus.COMPLETED_NO);
    }

    public Environment create_environment() 
    { 
	checkState();
	return new EnvironmentImpl();
    }


    //------
    // Operations for InvocationQueue role
    //------
    public void send_multiple_requests_oneway( Request req[]) 
    { 
	checkState();
	// Requests are sent in array order; an exception from one stops the remaining sends.
	for (int i = 0; i < req.length; i++) {
	    req[i].send_oneway();
	}
    }

    public void send_multiple_requests_deferred( Request req[]) { 
	checkState();
	// Every request is queued before any worker thread starts, so get_next_response() can see all
	// of them. Each request gets its own thread.
	for (int i = 0; i < req.length; i++) {
	    _dynamicRequests.addElement(req[i]);
	}

	for (int i = 0; i < req.length; i++) {
	    AsynchInvoke invoke = new AsynchInvoke(this, (RequestImpl)req[i], true);
	    new Thread(invoke).start();
	}
    }

    public boolean poll_next_response()
    { 
	checkState();
	Enumeration e = _dynamicRequests.elements();
	while (e.hasMoreElements()) {
	    if(((Request)e.nextElement()).poll_response())
		return true;
        }
	return false;
    }

    public Request get_next_response() throws WrongTransaction { 
	checkState();
	Request req;
	Enumeration e;
	// Loops until some deferred request has completed. The request list is locked only while it is
	// scanned, and waiting happens on the response flag. An interrupt does not end the wait.
	while (true) {

	    // The flag is cleared before the scan, so a response signalled during the scan ends the wait.
	    synchronized(_svResponseReceived) {
	    	_svResponseReceived.reset();
	    }

	    // The lock on _dynamicRequests is only held while scanning the list.
	    synchronized(_dynamicRequests) {

		e = _dynamicRequests.elements();
		while (e.hasMoreElements()) {
		    req = (Request) e.nextElement();
		    if (req.poll_response()) {
			req.get_response();
			// A completed request is removed, so each one is returned at most once.
			_dynamicRequests.removeElement(req);
			return req;
		    }
		}
	    }

	    synchronized(_svResponseReceived) {

		while (!_svResponseReceived.value()) { 
		    try {
			// Wait for notification that a new response has arrived.
			_svResponseReceived.wait();
		    } catch(InterruptedException ex) {
		    }
		}

		_svResponseReceived.reset();
	    }
	}
    }

    /**
     * notifyResponse is used to notify a thread that a new response is available
     * and that it should examine the list of outstanding requests (_dynamicRequests) in
     * an attempt to find this (and possible other) complete responses.
     */
    synchronized void notifyResponse() {

        synchronized (_svResponseReceived) {
            _svResponseReceived.set();
            _svResponseReceived.notify();
        }
    }

    //------
    // end Operations for InvocationQueue role
    //------

    // =========================================================================
    //
    // ObjectURL support
    //
    // =========================================================================

    //--------------------------------------------------------------------------
    // objectToIOR
    //--------------------------------------------------------------------------
    public IOR objectToIOR(org.omg.CORBA.Object obj) {
	if (obj == null) {
	    throw new BAD_PARAM("Cannot create IOR for null object reference",
				0x4942F215,
				CompletionStatus.COMPLETED_NO);
	}
	Trc.begin1( obj.getClass().getName(), CLASS, "objectToIOR:3482" );
	
	com.ibm.CORBA.iiop.ClientSubcontract delegate = null;
	ObjectImpl stub;
	// A DynamicStub is unwrapped so the delegate of the real stub is examined.
	if (obj instanceof DynamicStub) {
	    stub = ((DynamicStub) obj).getStub();
	} else {
	    stub = (ObjectImpl) obj;
	}
	try {
	    Delegate d = stub._get_delegate();
	    if (!(d instanceof DisconnectedDelegate)) {
		delegate = (com.ibm.CORBA.iiop.ClientSubcontract) d;
	    }
	} catch (BAD_OPERATION ex) {
	    // do nothing
	}
	
	// The object is treated as unconnected when it has no delegate (BAD_OPERATION) or only a
	// DisconnectedDelegate. A javax.rmi Stub connects itself, and any other object is exported
	// through connect(). A RemoteException is only traced, so the following _get_delegate() can
	// still fail.
	if (delegate == null) {
	    if (!(stub instanceof Stub))
	    {
		// Not connected.  connect it.
		connect(obj);
	    }
	    else{
		try{
		((Stub)stub).connect(this);
		}catch(RemoteException e){
		    Trc.info( e, CLASS, "objectToIOR:3518" );	
		}
	    }
		
	    delegate = (com.ibm.CORBA.iiop.ClientSubcontract) stub._get_delegate();
	}
	
        IOR ior = delegate.marshal();
	Trc.complete( CLASS, "objectToIOR:3529" );
        return ior;

    }

    //--------------------------------------------------------------------------
    // IORtoObject
    //--------------------------------------------------------------------------
    public org.omg.CORBA.Object IORToObject(IOR ior) {
        if (ior == null) {
            throw new BAD_PARAM("Cannot create object from null IOR",
				0x4942F22B,
				CompletionStatus.COMPLETED_NO);
        }

        return (new IorURL(ior, this)).resolve(this);
    }

    //--------------------------------------------------------------------------
    // object_to_string
    //--------------------------------------------------------------------------
    public java.lang.String object_to_string(org.omg.CORBA.Object obj)
    {
	checkState();

	// Local objects cannot be externalized.

	if (obj != null && obj instanceof org.omg.CORBA.LocalObject) 
	    throw new MARSHAL("LocalObjects cannot be externalized with object_to_string",
			      0x4F4D0004, CompletionStatus.COMPLETED_NO);

        if (obj == null) {
            return com.ibm.rmi.IOR.NULL.stringify(this);
	}

        
        else {
            return objectToIOR(obj).stringify();
	}
	
    }

    //--------------------------------------------------------------------------
    // string_to_object
    //--------------------------------------------------------------------------
    public org.omg.CORBA.Object string_to_object(java.lang.String str)
    {
	checkState();

	return objectURLToObject(createObjectURL(str));
    }

    //--------------------------------------------------------------------------
    // Utility method for creating ObjectURL's
    // Parses the 'str' to determine its type and return 
    // an appropriate ObjectURL.
    //
    // Throws a BAD_PARAM exception if it is not understood.
    //--------------------------------------------------------------------------
    public static ObjectURL createObjectURL(java.lang.String str) {
        return createObjectURL(str, 0);
    }


    /** Max of 2 indirections allowed for loop detection purposes. */
    private static final int maxObjectURLIterations = 2;

    private static ObjectURL createObjectURL(java.lang.String str, int iterations) {
	final java.lang.String METHOD = "createObjectURL";
	
	Trc.begin2( str, Trc.str(iterations), CLASS, METHOD + ":3595" );

        // iterations starts at 0 and grows by one per fetched URL. A string reached through a
        // third fetched URL is rejected, which stops URL chains that point back to themselves.
        if (iterations > maxObjectURLIterations) {
            throw new BAD_PARAM("Too many ObjectURL indirections",
				0x4F4D0007,
				CompletionStatus.COMPLETED_NO);
        }

        if (str == null) {
            throw new BAD_PARAM("String is null",
				0x4F4D0007,
				CompletionStatus.COMPLETED_NO);
        }

        // Remove leading and trailing space characters.

        java.lang.String strCopy = str.trim();
	
        // Look for "corbaloc:"
        if (strCopy.length() >= "corbaloc:".length() &&
            "corbaloc:".equalsIgnoreCase(strCopy.substring(0, "corbaloc:".length()))) {
            return new Corbaloc(strCopy);
        }

        // Look for "corbaname:"
        if (strCopy.length() >= "corbaname:".length() &&
            "corbaname:".equalsIgnoreCase(strCopy.substring(0, "corbaname:".length()))) {
            return new Corbaname(strCopy);
        }

        // Look for "IOR:"
        if (strCopy.startsWith("IOR:")) {
            return new IorURL(strCopy);
        }

        // URL must be the other type "..."
        URL url;
        try {
            url = new URL(strCopy);
        } catch (MalformedURLException ex) {
	    Trc.ffdc( ex, CLASS, METHOD + ":3647" );
            throw new BAD_PARAM(strCopy + ":" + ex.toString(),
				0x4F4D000A,
				CompletionStatus.COMPLETED_NO);
        }

        // Read a single line from the URL location.	
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                                                (url).openStream()));
            // Only the first line of the fetched resource is used. An empty resource yields null,
            // which the next call rejects as "String is null".
            try {
                strCopy = reader.readLine();
            } finally {
                reader.close();
            }
        } catch (java.io.IOException ex) {
	    Trc.ffdc( ex, CLASS, METHOD + ":3661" );
            throw new BAD_PARAM(strCopy + ":" + ex.toString(),
				0x4F4D000A,
				CompletionStatus.COMPLETED_NO);
        }

        return createObjectURL(strCopy, iterations + 1);
    }



    public org.omg.CORBA.Object objectURLToObject(ObjectURL objectURL) {
    	checkState();   	
    	
        if (objectURL == null) {
            throw new BAD_PARAM("Cannot create object from null ObjectURL",
				0x4942F22E,
				CompletionStatus.COMPLETED_NO);
        }

	// Any non-IOR ObjectURL is resolved through the Corbaloc path.
	if (objectURL.isIOR()) {
            return ((IorURL) objectURL).resolve( this );
	} else {
	    return ((Corbaloc)objectURL).resolve( this );
	}
    }



    //-------------------
    // Create / destroy the various IIOP object references
    //-------------------

    /**
     * Connects the object to the ORB using the server IIOP profile.
     */
    public void connect(org.omg.CORBA.Object obj) {
	Trc.begin1( obj.getClass().getName(), CLASS, "connect:3698" );
	checkState();

	try {
	    // Register the servant (with later marshal request) 
	    getSubcontractRegistry().getServerSubcontract( 0 ).createObjref(null, 
						obj, 
						getTransport().getServerIIOPProfile());
	} catch (Exception e) {
	    Trc.ffdc( e, CLASS, "connect:3709" );
	    throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:" + e.toString(),
				  0x4942FB8F,
				  CompletionStatus.COMPLETED_NO);
	}
	Trc.complete( CLASS, "connect:3717" );
    }
    
    /**
     * An internal version of the connect() method above.
     * Without client callbacks it simply calls connect(); otherwise the
     * object is registered without a profile.
     */
    public void internalConnect( org.omg.CORBA.Object obj ) {
	Trc.begin1( obj.getClass().getName(), CLASS, "internalConnect:3724" );
	// Without client callbacks this is the same as connect(). With them, the object is registered
	// with no server IIOP profile.
	if (!clientCallback) {
	    connect(obj);
	    Trc.complete( CLASS, "internalConnect:3729" );
	    return;
	}
	try {
	    // Register the servant (with later marshal request) 
	    getSubcontractRegistry().getServerSubcontract( 0 ).createObjref(null, 
						      obj, null);
	} catch (Exception e) {
	    Trc.ffdc( e, CLASS, "internalConnect:3742" );
	    throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:" + e.toString(),
				  0x4942FB90,
				  CompletionStatus.COMPLETED_NO);
	}
	Trc.complete( "File read successfully", CLASS, "internalConnect:3750" );
    }

    /**
     * Disconnects the object from its server subcontract.
     */
    public void disconnect(org.omg.CORBA.Object obj) {
	
	checkState();
		
	// Runs before the delegate is examined, so the stub cached for a tie is purged even if the
	// object turns out never to have been exported.
	com.ibm.rmi.util.Utility.purgeStubForTie(obj);
	
	try {
	
	    org.omg.CORBA.portable.ObjectImpl oi =
                       (obj instanceof DynamicStub) ?
                            ((DynamicStub) obj).getStub() :
                            (org.omg.CORBA.portable.ObjectImpl) obj;

	    org.omg.CORBA.portable.Delegate d = oi._get_delegate();
	    if (!(d instanceof DisconnectedDelegate)) {
	    	
		// Ask the subcontract for a key used to reference the servant
		com.ibm.CORBA.iiop.ObjectKey objKey
			= ((com.ibm.CORBA.iiop.ClientSubcontract) d).marshal().getProfile().getObjectKeyObject();

		// Get the server subcontract based on this key
		com.ibm.CORBA.iiop.ServerSubcontract serverSubcontract =
			getSubcontractRegistry().getServerSubcontract(objKey);

		if (null == serverSubcontract)  {
		    throw new OBJ_ADAPTER("Couldn't get subcontract for key "
			+ objKey, 0x4942FB86,
			CompletionStatus.COMPLETED_MAYBE);
		}	
		
		// Objects that were never exported (BAD_OPERATION) or are already disconnected return
		// quietly. OBJ_ADAPTER passes through unchanged, and any other failure becomes OBJ_ADAPTER
		// with COMPLETED_MAYBE.
		serverSubcontract.destroyObjref(obj);
	    }
	    
	} catch (org.omg.CORBA.BAD_OPERATION ex2) {
	    // OK - this object was never exported to the wild in the first place
	}
	catch (org.omg.CORBA.OBJ_ADAPTER ee) {
		// Don't hide CORBA Exceptions thrown from elsewhere
		throw ee;
	}
	catch (Exception e) {
	    Trc.ffdc( e, CLASS, "disconnect:3796" );
	    throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + e.toString(),
				  0x4942FB91,
				  CompletionStatus.COMPLETED_MAYBE);
	}
    }
    

    //------
    // TypeCode/Any support
    //------

    public TypeCode get_primitive_tc(TCKind i) 
    { 
	checkState();
	return TypeCodeImpl.get_primitive_tc(i);
    }


    public TypeCode create_struct_tc(java.lang.String typeId, java.lang.String name, 
	StructMember[] members) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_struct, typeId, name, members);
    }


    public TypeCode create_union_tc(java.lang.String typeId, 
	java.lang.String name, 
	TypeCode discriminatort, 
	UnionMember[] members) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_union, typeId, name, discriminatort, members);
    }

    public TypeCode create_enum_tc(java.lang.String typeId, 
	java.lang.String name, 
	java.lang.String[] members) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_enum, typeId, name, members);
    }

    public TypeCode create_alias_tc(java.lang.String typeId, java.lang.String name, TypeCode original) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_alias, typeId, name, original);
    }

    public TypeCode create_exception_tc(java.lang.String typeId, 
	java.lang.String name, 
	StructMember[] members) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_except, typeId, name, members);
    }

    public TypeCode create_interface_tc(java.lang.String typeId, java.lang.String name) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_objref, typeId, name);
    }

    public TypeCode create_string_tc(int length) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_string, length);
    }

    public TypeCode create_wstring_tc(int length) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_wstring, length);
    }

    public TypeCode create_sequence_tc(int length, TypeCode element_type) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_sequence, length, element_type);
    }

    public TypeCode create_recursive_sequence_tc(int bound, int offset) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_sequence, bound, offset);
    }


    public TypeCode create_array_tc(int length, TypeCode element_type) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_array, length, element_type);
    }

    public TypeCode create_native_tc(java.lang.String typeId, java.lang.String name) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_native, typeId, name);
    }
    
    public TypeCode create_abstract_interface_tc(java.lang.String typeId, java.lang.String name) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_abstract_interface, typeId, name);
    }

    public TypeCode create_fixed_tc(short digits, short scale) 
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
    }
    
    public TypeCode create_value_tc(java.lang.String typeId, 
	java.lang.String name, 
	short type_modifier, 
	TypeCode concrete_base, 
	ValueMember[] members) 
    {	
	checkState();
	// A null concrete base is replaced by a tk_null typecode.
	if (concrete_base == null) {
	    concrete_base = new TypeCodeImpl(TCKind._tk_null);
	}
	return new TypeCodeImpl(this, TCKind._tk_value, typeId, name, type_modifier, 
	    concrete_base,
	    members);
    }
    
    public TypeCode create_recursive_tc (java.lang.String id) 
    {
	checkState();
	return new TypeCodeImpl(this, id);
    }


    public TypeCode create_value_box_tc(java.lang.String typeId, 
	java.lang.String name,
	TypeCode boxed_type)
    {
	checkState();
	return new TypeCodeImpl(this, TCKind._tk_value_box, typeId, name, boxed_type);
    }

    public Any create_any() 
    {
	checkState();

	return new AnyImpl(this);
    }

    /**
     * Store typecode info on demand. The first one is kept separate in order to
     * avoid allocation of a table when only one typecode is stored.
     * @param id java.lang.String to get back TypeCode
     * @param typecode
     */
    public synchronized void setTypeCode(java.lang.String id, TypeCodeImpl typecode)
    {
	// The first id is held in savedId and savedCode without a table. A second call, even with the
	// same id, moves that entry into a 64-slot Hashtable, and every later entry goes to the table.
	synchronized (ORB.class) {
	if (typeCodeMap == null) {
	    if (savedId == null) {
		savedId = id;
		savedCode = typecode;
		return;
	    }

	    typeCodeMap = new java.util.Hashtable(64);
	}

	// Another ORB may have created the table while this one still held its first entry.
	if (savedId != null) {
	    typeCodeMap.put(savedId, savedCode);
	    savedId = null;
	    savedCode = null;
	}

	typeCodeMap.put(id, typecode);
	}
    }

    public TypeCodeImpl getTypeCode(java.lang.String id)
    {
	// Before the table exists, only the single saved id can be found.
	if (typeCodeMap == null) {
	    if (savedId == null)
		return null;
            
	    if (id.equals(savedId))
		return savedCode;
            
	    return null;
	}

	if (savedId != null && id.equals(savedId))
	    return savedCode;

	return (TypeCodeImpl) typeCodeMap.get(id);
    }
    //------
    // end TypeCode/Any support
    //------
    
    /**
     * List initial services
     */
    public java.lang.String[] list_initial_services() {
	checkState();
	return initialReferenceClient.list_initial_services();
    }
    
    /**
     * Resolve an initial reference through the InitialReferenceClient.
     */
    public org.omg.CORBA.Object resolve_initial_references( java.lang.String identifier ) 
	    throws InvalidName {
	checkState();
	return initialReferenceClient.resolve_initial_references(identifier);
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(
			java.lang.String identifier,
			java.lang.String[] addrs) throws InvalidName {
	return initialReferenceClient.resolve_initial_references_remote(identifier, addrs);
    }

    protected java.lang.String[] list_initial_services_remote( java.lang.String[] addrs) 
    {
	return initialReferenceClient.list_initial_services_remote(addrs);
    }

    public void run() { 
	checkState();
	// Blocks until shutdownObj is notified. An interrupt also ends the wait and returns.
	synchronized (shutdownObj) {
	    try {
		shutdownObj.wait();
	    } catch (InterruptedException e) {}
        }
    }


    public boolean work_pending() { 
	throw new NO_IMPLEMENT("work_pending() not implemented",
			       0x4942F929,
			       CompletionStatus.COMPLETED_NO);
    }

    public void perform_work() { 
	throw new NO_IMPLEMENT("perform_work() not implemented",
			       0x4942F92A,
			       CompletionStatus.COMPLETED_NO);
    }

    public ValueFactory register_value_factory (java.lang.String id,
                                     ValueFactory factory) {
        final java.lang.String METHOD = "register_value_factory";
        
        if (id == null || factory == null) {
            throw new BAD_PARAM(((id == null) ? "repositoryID" :
                                      id + ":valueFactory") + " is null",
                                      0x4F4D0001,
                                      CompletionStatus.COMPLETED_NO);
        }

        // The container plugin can veto the registration with NO_PERMISSION, which is logged and
        // rethrown before the cache changes.
        J2EEContainerPlugin j2eeContainerPlugin = getJ2EEContainerPlugin();
        
        try {
            if (j2eeContainerPlugin != null) {
        	j2eeContainerPlugin.checkRegister_value_factory(id);
            }
        }
        catch(NO_PERMISSION ex) {
            Trc.ffdc( ex, CLASS, METHOD + ":4241");
            throw ex;
        }
        

        // Returns the factory previously registered for this id, or null if there was none.
        ValueFactory oldfac
            = (ValueFactory)valueFactoryCache.put(id, factory);
        
        
        return oldfac;
    }

    public void unregister_value_factory(java.lang.String id) {
	final java.lang.String METHOD = "unregister_value_factory";

	if (id == null)
            throw new BAD_PARAM("repositoryID is null", 0x4F4D0001,
                                      CompletionStatus.COMPLETED_NO);
        
        J2EEContainerPlugin j2eeContainerPlugin = getJ2EEContainerPlugin();
        
        try {
            if (j2eeContainerPlugin != null) {
        	j2eeContainerPlugin.checkUnregister_value_factory(id);
            }
        }
        catch(NO_PERMISSION ex) {
            Trc.ffdc( ex, CLASS, METHOD + ":4273");
            throw ex;
        }
        

	// Removing an id that was never registered throws BAD_PARAM.
	if (valueFactoryCache.remove(id) == null) {
            throw new BAD_PARAM(id + " not in value factory cache",
                                     0x4F4D0001, CompletionStatus.COMPLETED_NO);
        }    
    }
    
    public ValueFactory lookup_value_factory(java.lang.String id) {
	// Registered factories take precedence over Utility.getFactory(). A MARSHAL from that lookup
	// is reported as BAD_PARAM.
	ValueFactory vf = (ValueFactory) valueFactoryCache.get(id);
        
	if (vf != null)
		return vf;

	try {
		return com.ibm.rmi.util.Utility.getFactory(null, null, null, id);
	} catch (MARSHAL e) {
	    Trc.ffdc( e, CLASS, "lookup_value_factory:4305" );
		throw new BAD_PARAM(id + ":" + e.toString(),
						   0x4F4D0001,
						   CompletionStatus.COMPLETED_NO);
	}
    }

    //-----------------------------------------------------------------------------
    // getServantIOR Create/retrieve a codebase servant reference.  Partner
    // version number used to ensure that no partner which does
    // not understand wchar/wstring tc's will see the new ones.
    //-----------------------------------------------------------------------------
    protected IOR getServantIOR(PartnerVersion version) {
	return (((com.ibm.CORBA.iiop.ClientSubcontract)getCodeBaseServant(version)._get_delegate()).marshal());
    }

    //-----------------------------------------------------------------------------
    // getCodeBaseServant Create/retrieve a codebase servant reference.  Partner 
    // version number used to ensure that no partner which does 
    // not understand wchar/wstring tc's will see the new ones.
    //-----------------------------------------------------------------------------
    protected ObjectImpl getCodeBaseServant(PartnerVersion version ) {
	
	// One codebase servant is kept for partners that must not see wchar/wstring typecodes and one
	// for those that may. Each is created on first need and exported through internalConnect().
	if (!PartnerVersionUtil.useWChar(version.getPartnerMajor(),
					 version.getPartnerMinor())) {
	    if (servantOld == null ) {
		servantOld = createCodeBaseServant(version);
            }
	    return servantOld;
	}
	else {
	    // Send wchar/wstring typecodes.
	    if (servantNew == null ) {
		servantNew = createCodeBaseServant(version);
            }
	    return servantNew;
	}
    }

    private ObjectImpl createCodeBaseServant(PartnerVersion version) {
	FVDCodeBaseImpl servant = new FVDCodeBaseImpl();
	servant.setPartnerVersion(version.getPartnerMajor(),
				  version.getPartnerMinor(),
				  version.getPartnerExtended());
	CodeBase_Tie tie = new CodeBase_Tie(servant);
	internalConnect(tie);
	return tie;
    }


    //-----------------------------------------------------------------------------
    // Not part of the ORB API
    //-----------------------------------------------------------------------------
    protected void register_initial_reference(java.lang.String id, org.omg.CORBA.Object obj)
	throws InvalidName 
    {
	initialReferenceClient.register_initial_reference(id, obj);
    }

    // Portable Interceptors policy factories, keyed by policy type
    private Map policyFactories =
	    Collections.synchronizedMap( new HashMap() );
    
    public void register_policy_factory( int type, PolicyFactory policy_factory ) {
	Integer typeObj = new Integer(type);
	// The check and the insert share one lock, so two racing registrations for the same type
	// cannot both succeed. The second gets BAD_INV_ORDER.
	synchronized (policyFactories) {
	    if (policyFactories.containsKey(typeObj)) {
		throw new BAD_INV_ORDER(
		    "A PolicyFactory already exists for PolicyType " + type,
                    0x4F4D000C,
                    CompletionStatus.COMPLETED_NO );
	    } else {
		policyFactories.put(typeObj, policy_factory);
	    }
	}
    }
    
    public  PolicyFactory get_policy_factory( int type ) {
	Integer typeObj = new Integer(type);

	return (PolicyFactory) policyFactories.get(typeObj);
    }

    public Policy create_policy(int type, org.omg.CORBA.Any value)
	throws PolicyError {
	checkState();
	Integer typeObj = new Integer(type);
	// A type with no registered factory raises PolicyError with reason 0.
	if (!policyFactories.containsKey(typeObj)) {
	    throw new PolicyError(
                    		"A PolicyFactory does not exist for PolicyType " + type,
                    		(short)0);
	} else {
	    return ((PolicyFactory) policyFactories.get(typeObj)).
		    create_policy(type, value);
	}
    }

    //---------------------------------------------------------------------
    // Implementation
    //---------------------------------------------------------------------

    private INSRegistry insRegistry = null;

    protected void publishINSService(java.lang.String name, org.omg.CORBA.Object ref)
    {
	// LocalObjects are never published. The INS registry is created on first use and handed to the
	// subcontract registry at the same time.
	if ((ref instanceof org.omg.CORBA.LocalObject) == false) {
	    if (insRegistry == null) {
		insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB) this);
		((com.ibm.rmi.SubcontractRegistry) getSubcontractRegistry()).setINSRegistry(insRegistry);
	    }
	    insRegistry.registerService( name, ref );
	}
    }
    
    /**
     * @return Returns the PMIServer. May be null if PMI not instantiated.
     */
    public PMIPlugin getPMIServer() {
	// The cache is settled once the plugin is found, or once the ORB is past ACTIVE even if the
	// result is null. During initialization a null result is therefore looked up again on the next
	// call.
	if (checkedPMIPlugin) return pmiServer;
    	
	// Don't attempt to get the PMI instance unless the ORB has been
	// fully constructed.  Ensure checkState is called as early as possible
	// to allow return quickly if we are in the early stages of building.
	int state = checkState(true);
	
	if (pluginRegistry != null)
	    pmiServer = (PMIPlugin)
		pluginRegistry.getInstance(PMI_PLUGIN);
    	    
	if (pmiServer != null || state > ORB.ACTIVE) {
	    checkedPMIPlugin = true;
	}
	
	return pmiServer;
    }

    /**
     * 
     * @return Returns the lsdPlugin instance that has been instantiated.
     */
    public LSDPlugin getLSDPlugin() {

    	if (checkedLSDPlugin) return lsdPlugin;		
    		
    	// Don't attempt to get the LSD instance unless the ORB has been
	// fully constructed.  Ensure checkState is called as early as possible
	// to allow return quickly if we are in the early stages of building.
	int state = checkState(true);
		
	if (pluginRegistry != null)
	    lsdPlugin = (LSDPlugin)
		pluginRegistry.getInstance(LSD_PLUGIN);
    	    
	if (lsdPlugin != null || state > ORB.ACTIVE) {
            checkedLSDPlugin = true;
        }
	
	return lsdPlugin;
    }


    /**
     * @return Returns the J2EEContainer. May be null if one not instantiated.
     */
    public J2EEContainerPlugin getJ2EEContainerPlugin() {
	if (checkedJ2EEPlugin) return j2EEPlugin;
    	
	// Don't attempt to get the J2EE plugin instance unless the ORB has been
	// fully constructed.  Ensure checkState is called as early as possible
	// to allow return quickly if we are in the early stages of building.
	int state = checkState(true);
	
	if (pluginRegistry != null)
	    j2EEPlugin = (J2EEContainerPlugin)
		pluginRegistry.getInstance(J2EE_CONTAINER_PLUGIN);
    	    
	if (j2EEPlugin != null || state > ORB.ACTIVE) {
	    checkedJ2EEPlugin = true;
	}
	
	return j2EEPlugin;
    }

    /**
     * Used by a PluginRegistration for performing any action on a given 
     * Plugin instance
     * @return Returns the Plugin. May be null if plugin not instantiated.
     */
    public Plugin getPlugin(java.lang.String pluginClass) {
        
        // Don't attempt to get the plugin instance unless the ORB has been fully constructed. Ensure checkState
        // is called as early as possible to allow return quickly if we are in the early stages of building.
        checkState();

        Plugin p = null;
        
        if (pluginRegistry != null)
            p = pluginRegistry.getInstance(pluginClass);
        
	return p;
    }

    /**
     * Used by a PluginRegistration for performing any action on a given 
     * Plugin instance(s)
     * @return Returns the Plugins. May be null if plugin not instantiated.
     */
    public Plugin[] getPlugins(java.lang.String pluginClass) {
        
        // Don't attempt to get the plugin instance unless the ORB has been fully constructed. Ensure checkState
        // is called as early as possible to allow return quickly if we are in the early stages of building.
        checkState();

        Plugin[] p = null;
        
        if (pluginRegistry != null)
            p = pluginRegistry.getInstances(pluginClass);
        
	return p;
    }

    /**
     * Used by a PluginRegistration for performing any action on a given 
     * Plugin instance(s)
     * @return Returns the Plugins. May be null if plugin not instantiated.
     */
    public Plugin[] getPlugins() {
        
        // Don't attempt to get the plugin instance unless the ORB has been fully 
        // constructed. Ensure checkState is called as early as possible to allow 
        // return quickly if we are in the early stages of building.
	checkState();
	
        Plugin[] p = null;
	
        if (pluginRegistry != null)
            p = pluginRegistry.getInstances();
        
	return p;
    }

    // Per-thread servant for proxy invocation
    public void setProxyServantInvoke( ServantObject target ) {
        proxyInvoke.set( target );
    }
    public ServantObject getProxyServantInvoke() {
        return (ServantObject) proxyInvoke.get();
    }
    public void clearProxyServantInvoke() {
        proxyInvoke.set( null );
    }
    private static ThreadLocal proxyInvoke = new ThreadLocal();

    //=============================================================================

    /** Orb is created but all settings not finalized */
    public static final int NOTREADY = 0;
    /** Orb is being initialized */
    public static final int ACTIVE = 1; 
    /** Orb initialization is complete */
    public static final int INITIALIZED = 2;
    /** ORB.shutdown() has completed */
    public static final int SHUTDOWN = 3;
    /** Server ORB state after run() returns */
    public static final int INACTIVE = 4;
    /** Orb is gone */
    public static final int DESTROYED = 5;

    private int orbState = ORB.NOTREADY;

    public int getState() {
	return orbState;
    }

    protected void setState(int orbState) {
	this.orbState = orbState;
    }

    /**
     * Check the ORB State; Throw appropriate exception if the
     * ORB has not been initialized, has been shut down or has been destroyed.
     */
    protected void checkState() {
	checkState(false);
    }

    /**
     * @param allowBeginDestroy set to true to suppress the exception raised when
     * the ORB has been shut down.
     * @return returns current ORB state, if no exception occurs.
     */
    protected int checkState(boolean allowBeginDestroy) {
	
	// NOTREADY always throws. INACTIVE throws unless allowBeginDestroy is true. DESTROYED throws
	// OBJECT_NOT_EXIST. ACTIVE, INITIALIZED and SHUTDOWN pass.
	int localOrbState = getState();
	
	switch (localOrbState) {
	case ORB.NOTREADY :
	    throw new org.omg.CORBA.BAD_INV_ORDER("ORB has not been initialized",
						  0x4942F105,
						  CompletionStatus.COMPLETED_NO);
	case ORB.INACTIVE:
	    if (!allowBeginDestroy) {
		throw new org.omg.CORBA.BAD_INV_ORDER("ORB has been shut down",
						      0x4F4D0004,
						      CompletionStatus.COMPLETED_NO);
	    }
	    break;
	case ORB.DESTROYED:
	    throw new org.omg.CORBA.OBJECT_NOT_EXIST("ORB has been destroyed",
						     0x4942FC24,
						     CompletionStatus.COMPLETED_NO);
	default:
	    break;
	} // end switch

    return localOrbState;
    }

    //------------
    // ORB run-time methods
    //------------
    public SubcontractRegistry getSubcontractRegistry() {
	return subcontractRegistry;
    }

    protected abstract ClientGIOP getClientGIOP();

    protected abstract CDRInputStream newInputStream(byte[] buffer, int size);

    protected abstract CDRInputStream newInputStream(byte[] buffer, int size, int major, int minor);

    protected abstract CDRInputStream newInputStream(byte[] buffer, int size, boolean littleEndian);

    protected abstract CDRInputStream newInputStream(byte[] buffer, int size, boolean littleEndian, int major, int minor);

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int major, int minor);

    protected abstract IIOPOutputStream newOutputStream(Connection connection);

    static {
	// Maps the old boolean values of sendCodeSetContext onto SendConnectionContexts options for
	// checkForDeprecatedProperty().
	sendConnectionContextsMap = new java.util.HashMap();
	sendConnectionContextsMap.put("true","always"); 	
	sendConnectionContextsMap.put("false","once"); 
    }
    static {
        traceBuffer = null; 
        ORBRasInitialized = new Boolean(false); 
        proxyInvoke = new ThreadLocal();
    }
}
