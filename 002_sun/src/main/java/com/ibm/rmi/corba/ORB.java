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
import java.util.Vector;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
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
import org.omg.SendingContext.RunTime;

/**
 * Core ORB: reads layered configuration, loads plugins and portable interceptors, and implements
 * stringification, dynamic requests, TypeCode and value factory operations.
 */
public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory {

    protected ORB() {
        super();

        _dynamicRequests = new Vector();
        _svResponseReceived = new SynchVariable();
        initialReferenceClient = new InitialReferenceClient(this);
    }

    /**
     * Clears and drops the static TypeCode table. Returns true even if clearing throws.
     */
    private static boolean ibmJVMTidyUp()
    {
        // Clears the shared TypeCode cache.

        try
        {
            if (typeCodeMap != null)
            {
                typeCodeMap.clear();
                typeCodeMap = null;
            }
            return true;
        }
        catch(Exception e)
        {
            return true;
        }
    }

    public PluginRegistry pluginRegistry() {
        return pluginRegistry;
    }


    public InterceptorManager getInterceptorManager() {
        return interceptorManager;
    }


    /**
     * Initializes the ORB to a state where it is ready to marshal/unmarshal
     * IORs.
     */
    protected void initializePrereqPlugins(List pluginList) {
            // Load up all plugins
            pluginRegistry.loadPrereqPluginsGroupOne( pluginList );
            // Groups one and two must be loaded before the subcontract, thread-pool and
            // reader-pool lookups below. The transport is looked up only after group three.
            pluginRegistry.loadPrereqPluginsGroupTwo( pluginList );

            // Get the subcontract plugin
            String classname = "com.ibm.CORBA.iiop.SubcontractInit";
            scInit = ( SubcontractInit ) pluginRegistry.getElement( classname );
            if ( scInit == null ) {
               Throwable exception = new ClassNotFoundException( classname );
                if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(4112, this, "initializePrereqPlugins:306", exception.toString());

                // The subcontract plugin is mandatory. The thread pool, reader pool and transport
                // are mandatory too, because their setters throw NullPointerException on null.
                throw new RuntimeException( exception.toString( ));
            }

            // Get the thread pool plugin
            setThreadPool((ThreadPool)pluginRegistry.getElement("com.ibm.CORBA.iiop.ThreadPool"));

            //New Plugin to manage ReaderPool
            setReaderPool((ReaderPool)pluginRegistry.getElement("com.ibm.CORBA.transport.ReaderPool"));

            // Load up all plugins
            pluginRegistry.loadPrereqPluginsGroupThree( pluginList );
            // Get the transport plugin
            setTransport((Transport)pluginRegistry.getElement("com.ibm.CORBA.transport.Transport"));
    }

    /**
     * Initializes the ORB to a state where it is ready for remote
     * method calls.
     */
    protected void initializePlugins(List pluginList) {

            // Load up all plugins
            pluginRegistry.loadPlugins( pluginList );

            // Get the workload management plugin
            setWLMPlugin((WLMPlugin)pluginRegistry.getElement("com.ibm.CORBA.iiop.WLMPlugin"));
    }

    /**
     * Initializes the ORB to a state where it is ready for
     * interceptors to be registered and invoked.
     */
    protected void initializeInterceptors(List interceptorList) {
        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.entry(4100, this, "initializeInterceptors:346");

        CodecFactoryImpl codecFactory = new CodecFactoryImpl( this );
        CurrentImpl current = new CurrentImpl( this );

        // Register CodecFactory and PICurrent
        try {
            // CodecFactory and PICurrent are registered before any interceptor initializer is run.
            register_initial_reference( "CodecFactory", codecFactory );
            register_initial_reference( "PICurrent", current );
        }
        catch ( InvalidName e ) {
            ORBRas.orbTrcLogger.exception(4104, this, "initializeInterceptors:358", e);
            throw new INTERNAL( "initializeInterceptors",
                    1229125016, CompletionStatus.COMPLETED_NO );
        }

        // Have interceptor manager load and initialize the interceptors and
        // return how many slots will be needed for PortableInterceptor::Current
        InterceptorManager manager = getInterceptorManager();
        // Pre-init and post-init run over the same list returned here. The slot count is set only
        // after post-init, and initComplete receives the already-sized Current.
        List interceptorMap = manager.runPreInit( interceptorList );

        manager.runPostInit( interceptorMap );

        // Tell PortableInterceptor::Current how many slots to allocate
        current.setSlotCount( manager.getMaxSlots( ) );

        // Recursively run complete on all interceptors
        manager.initComplete( current );

        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit(4100, this, "initializeInterceptors:381");
    }

    /**
     * Runs once per JVM, guarded by the static ORBRasInitialized flag. Later ORBs reuse the
     * loggers and the isRunningInApplet value recorded by the first ORB.
     */
    private static void initializeORBRas(String rasManagerName, boolean isRunningInApplet) {
        // Force synchronization, once only for each JVM
        synchronized (ORBRasInitialized) {

            // If this method has already been called once, just return.
            if (ORBRasInitialized.booleanValue() == true)
                return;

            boolean useDefault = true;

            ORBRasManager rasManager = null;

            // Lookup the ORB RAS manager property to see if it exists...
            if (rasManagerName != null && !rasManagerName.equals("")) {
                // Default not to be used...
                useDefault = false;

                try {
                    // Use the utility function to load a class...
                    Class cls = Util.loadClass(rasManagerName, null, null);

                    // Create a RAS manager object...
                    rasManager = (ORBRasManager)cls.newInstance();

                } catch (Exception e) {
                    // Use the default.  First we have to save the fact
                    // that an error occurred...
                    useDefault = true;

                    // The loggers do not exist yet at this point, so the failure goes to
                    // System.err and the default manager is used instead.
                    System.err.println("Could not start RAS Manager " + rasManagerName);
                    e.printStackTrace();
                }
            }

            // If default is needed then create default ras
            // manager.
            if (useDefault == true) {
                rasManager = new DefaultORBRasManager();
            }

            // RAS is now created.  Now create loggers.
            ORBRas.orbMsgLogger = rasManager.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas");
            ORBRas.orbTrcLogger = rasManager.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas");

            // Save value of isRunningInApplet
            ORBRas.isRunningInApplet = isRunningInApplet;

            // Set ORBRasInitialized so that this can't be run again for this JVM.
            ORBRasInitialized = Boolean.TRUE;
        }
    }

    /**
     * Logging component selection: "trace" switches only the trace logger and "message" only the
     * message logger. Null or any other value switches both.
     */
    private void setDebug(boolean debug) {
        this.debug = debug;
        setDebug(propList.getProperty("com.ibm.CORBA.Debug"), debug);
    }

    private void setDebug(String component, boolean debug) {
        if (component == null) {
            ORBRas.orbTrcLogger.setLogging(debug);
            ORBRas.orbMsgLogger.setLogging(debug);
        }
        else {
            if (component.equals("trace")) {
                ORBRas.orbTrcLogger.setLogging(debug);
            }
            else if (component.equals("message")) {
                ORBRas.orbMsgLogger.setLogging(debug);
            }
            else {
                ORBRas.orbTrcLogger.setLogging(debug);
                ORBRas.orbMsgLogger.setLogging(debug);
            }
        }
    }

    /**
     * Chooses loggers by the same component rule as setDebug.
     */
    private void setDebugFile() {
        String debugFile = propList.getProperty("com.ibm.CORBA.Debug.Output");
        String component = propList.getProperty("com.ibm.CORBA.Debug");

        if (component == null) {
            ORBRas.orbTrcLogger.setLoggingOutput(debugFile);
            ORBRas.orbMsgLogger.setLoggingOutput(debugFile);
        }
        else {
            if (component.equals("trace")) {
                ORBRas.orbTrcLogger.setLoggingOutput(debugFile);
            }
            else if (component.equals("message")) {
                ORBRas.orbMsgLogger.setLoggingOutput(debugFile);
            }
            else {
                ORBRas.orbTrcLogger.setLoggingOutput(debugFile);
                ORBRas.orbMsgLogger.setLoggingOutput(debugFile);
            }
        }
    }

    private void dprint(String msg) {
        Utility.dprint(this, msg);
    }

    protected int getServerId() {
        return serverId;
    }

    /**
     * Returns null if the property was not set, unknown, or a
     * PropertyManager was not present.
     */
    protected String getProperty(String key) {
        // Guard against null key
        if (key != null && propManagers.containsKey(key))
            return ((PropertyManager)propManagers.get(key)).getProperty(key);
        else
            return null;
    }

    /**
     * Returns false if the property was unknown or a PropertyManager
     * was not present.
     */
    public boolean setProperty(String key, String value) {
        // Guard against null key
        if (key != null && propManagers.containsKey(key))
            return ((PropertyManager)propManagers.get(key)).setProperty(key, value);
        else
            return false;
    }

    protected String getBootstrapHost() {
        return ORBInitialHost;
    }

    protected String getLocalHost() {
        return ORBServerHost;
    }

    protected int getBootstrapPort() {
        String prop = "com.ibm.CORBA.BootstrapPort";
        int port;

        try {
            // Integer.parseInt also throws on a missing property. Either way the default port is
            // used and written back into propList, so later reads see it.
            port = Integer.parseInt(propList.getProperty(prop));
        }
        catch (NumberFormatException nfe) {
            if (debug) dprint("caught exception while reading bootstrap server port number " + nfe);
            port = defaultInitialServicesPort;
            propList.put(prop, String.valueOf(port)); // set the properties with default port.
        }

        return port;
    }

    protected URL getInitialReferencesURL() {

        URL urlCandidate = null;
        String urlStr = propList.getProperty("com.ibm.CORBA.InitialReferencesURL");
        if (urlStr != null) {
            try {
                urlCandidate = new URL(urlStr);
            }
            catch (MalformedURLException e) {
                ORBRas.orbTrcLogger.exception(4104, this, "getInitialReferencesURL:603", e);
            }
        }
        return urlCandidate;
    }

    public synchronized int getListenerPort() {
        String prop = "com.ibm.CORBA.ListenerPort";
        int port = 0;

        String portStr = propList.getProperty(prop);
        if ( portStr != null ) {
            try {
                // Unset or malformed values give 0. Unlike the bootstrap port, nothing is written
                // back.
                port = Integer.parseInt(portStr);
            }
            catch (NumberFormatException nfe) {
                if ( debug) dprint("caught exception while reading listener port number " + nfe);
                port = 0;
            }
        }

        return port;
    }

    protected ThreadPool getThreadPool() {
        if (fThreadPool == null) {
            NullPointerException exception = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetThreadPool"));
            if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(4112, this, "getThreadPool:652", exception.toString());

            throw exception;
        }

        synchronized(fThreadPoolKey) {
            return fThreadPool;
        }
    }

    protected void setThreadPool(ThreadPool fThreadPool) {
        if (fThreadPool == null) {
            NullPointerException exception = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetThreadPool"));
            if ( ORBRas.isTrcLogging )ORBRas.orbTrcLogger.trace(4112, this, "setThreadPool:675", exception.toString());

            throw exception;
        }

        synchronized(fThreadPoolKey) {
            if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "setThreadPool:682", "Setting ThreadPool plugin={0}", fThreadPool);

            // Tell the old thread pool to cleanup.
            if (fThreadPool != this.fThreadPool && this.fThreadPool != null) {
                // Only a different, non-null previous pool is cleaned up. Setting the same
                // instance again does not clean it.
                this.fThreadPool.cleanup();
            }

            this.fThreadPool = fThreadPool;
        }
    }


    public ReaderPool getReaderPool() {
        if (fReaderPool == null) {
            NullPointerException exception = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetReaderPool"));
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112, this, "getReaderPool:716", exception.toString());

            throw exception;
        }

        synchronized(fReaderPoolKey) {
            return fReaderPool;
        }
    }

    protected void setReaderPool(ReaderPool fReaderPool) {
        if (fReaderPool == null) {
            NullPointerException exception = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetReaderPool"));
            if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.trace(4112, this, "setReaderPool:738", exception.toString());

            throw exception;
        }

        synchronized(fReaderPoolKey) {
            if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "setReaderPool:745", "Setting ReaderPool plugin={0}", fReaderPool);

            // Unlike setThreadPool, the previous reader pool is not cleaned up.
            this.fReaderPool = fReaderPool;
        }
    }

    /**
     * Set the transport plugin for the ORB.
     */
    protected void setTransport(Transport transport) {
        if (transport == null) {
            NullPointerException exception = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetTransport"));
            if ( ORBRas.isTrcLogging )  ORBRas.orbTrcLogger.trace(4112, this, "setTransport:780", exception.toString());

            throw exception;
        }

        synchronized(fTransportKey) {
            if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "setTransport:788", "Setting Transport plugin", transport);

            getTransportManager().setTransport(transport);
        }
    }

    private void setWLMPlugin(WLMPlugin plugin)
    {
        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "setWLMPlugin:815", "Setting WLM plugin", plugin);

        fWLMPlugin = plugin;
    }

    public WLMPlugin getWLMPlugin() {
        return fWLMPlugin;
    }

    protected ObjectResolver getObjectResolver() {
        return objectResolver;
    }

    /**
     * Register a servant with ORB. The instance key is automatically computed. <br>
     * @param impl the servant
     * @param profile the profile to advertise
     */
    public void register(org.omg.CORBA.Object impl, Profile profile) {
        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.entry(4100, this, "register:876", impl.getClass().getName());

        if (objectResolver == null) {
            if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "register:882", com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));

            throw new OBJ_ADAPTER("error registering - objectResolver is null",
                             1229126548,
                             CompletionStatus.COMPLETED_NO);
        }

        try {
            // register uses the extended subcontract id, whereas connect uses the generic one.
            ServerSubcontract sc =
                (ServerSubcontract) getSubcontractRegistry().getServerSubcontract(scInit.extendedSCID());
            // A null key lets the subcontract compute the instance key.
            sc.createObjref((byte[]) null, impl, profile);
        }
        catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104, this, "register:900", ex);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1)", 1229126539,
                             CompletionStatus.COMPLETED_NO);
        }

        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit(4100, this, "register:910");
    }

    /**
     * Register a servant with ORB using the specified instance key.
     */
    public void register(org.omg.CORBA.Object impl, byte[] key, Profile profile) {
        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.entry(4100, this, "register:931", impl.getClass().getName());

        if (objectResolver == null) {
            if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "register:937", com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));

            throw new OBJ_ADAPTER("error registering - objectResolver is null",
                    1229126549,
                    CompletionStatus.COMPLETED_NO);
        }

        try {
            ServerSubcontract sc =
                (ServerSubcontract) getSubcontractRegistry().getServerSubcontract(scInit.extendedSCID());
            sc.createObjref(key, impl, profile);
        }
        catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104, this, "register:955", ex);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract",
                    1229126540,
                    CompletionStatus.COMPLETED_NO);
        }

        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit(4100, this, "register:965");
    }

    /**
     * Unregister removes the servant from the ORB.  Subsequent requests
     * on this object will fail.
     */
    public void unregister(org.omg.CORBA.Object impl)
    {
        try {
            disconnect(impl);
        }
        catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104, this, "unregister:983", ex);

            // Any failure from disconnect, including its own OBJ_ADAPTER, is reported with this
            // single minor code.
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call",
                    1229126541,
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Sets up the ORB for connecting to the network if necessary
     * from an applet-based client.
     */
    protected void set_parameters(Applet app, Properties props) {
        isRunningInApplet = true;
        initApplet = app;
        initProps = props;

        if (app != null) {
            // With a null applet, appletHost stays "" and checkAppletPropertyDefaults then sets
            // BootstrapHost to "".
            appletHost = app.getCodeBase().getHost();
            appletCodeBase = app.getCodeBase();
        }

        // Now call to common routine to process ORBs parameters
        orbParameters(null, app, props);
    }

    /**
     * Sets up the ORB for connecting to the network if necessary.
     */
    protected void set_parameters(String[] params, Properties props) {
        // Transports are started here only when a listener port ended up in propList, either
        // directly or mapped from com.sun.CORBA.ORBServerPort.
        isRunningInApplet = false;
        arguments = params;
        initProps = props;

        // Check if an objectResolver has been passed in
        if (props != null) {
            // Read straight from the init properties before the properties are parsed. register
            // fails with OBJ_ADAPTER while this stays null.
            objectResolver = (ObjectResolver) props.get("com.ibm.CORBA.ObjectResolver");
        }

        // Now call to common routine to process ORBs parameters
        orbParameters(params, null, props);

        // If a listener port is set then initialize transports
        if (propList.getProperty("com.ibm.CORBA.ListenerPort") != null)
            getTransportManager().initTransports();
    }

    protected void orbParameters(String[] params, Applet app, Properties props)
    {
        // Create the plugin registry and interceptor manager
        pluginRegistry = new PluginRegistry(this);
        interceptorManager = new com.ibm.rmi.pi.InterceptorManager(this);

        // find interceptors and plugins from properties file(s)
        interceptorList = new ArrayList();
        pluginList = new ArrayList();
        propManagers = new HashMap();
        // propManagers is recreated just before the built-in manager is made, so property
        // ownership starts empty for each parameter pass. propList is the built-in manager's
        // property set and is what parseProperties and the getters read.
        orbPropMgr = new BuiltinPropertyManager( (com.ibm.CORBA.iiop.ORB) this );
        propList = orbPropMgr.getProperties();
        extractPlugins( interceptorList, pluginList,
                        getSystemPropertyList(), props );

        // Now process these properties and set appropriate variables
        parseProperties(propList);

        // Now start the ORB.  This starts with registering plugins because
        // we are preparing to register interceptors.
        initializePrereqPlugins( pluginList );

        // Set default properties in initialRefs hashtable
        initialReferenceClient.setDefaultRefs(params);
        initialReferenceClient.setDefaultRefsFromProperties(props);

        // Have interceptors register some default IORs and start ORB
        initializeInterceptors( interceptorList );

        // Now register all other default IORs and non-prereq plugins
        initializePlugins( pluginList );

    }

    /*
     * Return the set of Builtin property names.
     */
    protected String[] getPropertyNames() {
        // Returns a copy, so callers cannot alter the manager's own array.
        String[] names = orbPropMgr.getPropertyNames();
        int len = names.length;
        String[] propNames = new String[len];
        System.arraycopy(names, 0, propNames, 0, len);

        return propNames;
    }

    /**
     * Always false here, so every -ORB option consumes the next argument as its value. Overriding
     * this makes an option stand alone and store itself as its own value.
     */
    protected boolean singleParam(String arg) {
        // no single parameter arguments are handled (yet)
        return false;
    }

    // Pre process properties from command line option.
    protected void findPropertiesFromArgs(Properties props, String[] vs, String[] defaultPropertyNames) {
        String s2;

        if (vs == null) return;

        for (int i = 0; i < vs.length; i++) {
            if (vs[i] == null)
                continue;

            // "-ORBInitialPort 1050" stores 1050 under both org.omg.CORBA.ORBInitialPort and
            // com.ibm.CORBA.InitialPort. substring(1) drops the dash and substring(4) drops
            // "-ORB". Arguments are not filtered by defaultPropertyNames. A trailing -ORB option
            // with no following value is ignored.
            if (vs[i].startsWith("-ORB")) {
                if (singleParam(vs[i])) {
                    s2 = vs[i];
                    props.put("org.omg.CORBA." + s2.substring(1), s2);
                    props.put("com.ibm.CORBA." + s2.substring(4), s2);
                }
                else if (i + 1 < vs.length && vs[i + 1] != null) {
                    s2 = vs[i];
                    String s3 = vs[++i];
                    props.put("org.omg.CORBA." + s2.substring(1), s3);
                    props.put("com.ibm.CORBA." + s2.substring(4), s3);
                }
            }
        }
    }

    // Pre process properties from applet.
    protected void findPropertiesFromApplet(Properties props, Applet app, String[] defaultPropertyNames, String[] defaultUrlPropertyNames) {
        if (app == null)
            return;

        for (int i = 0; i < defaultPropertyNames.length; i++) {
            String s1 = app.getParameter(defaultPropertyNames[i]);
            if (s1 != null)
                props.put(defaultPropertyNames[i], s1);
        }

        for (int j = 0; j < defaultUrlPropertyNames.length; j++)
        {
            // Reads props, so a relative URL value from any earlier source is also resolved
            // against the document base. A value that does not form a URL is left unchanged.
            String s2 = props.getProperty(defaultUrlPropertyNames[j]);

            if (s2 != null) {
                try {
                    URL url = new URL(app.getDocumentBase(), s2);
                    props.put(defaultUrlPropertyNames[j], url.toExternalForm());
                }
                catch (MalformedURLException ios){}
            }
        }
    }

    /**
     * Privileged so system properties can be read even when the calling code lacks that
     * permission.
     */
    private static String getSystemProperty(final String key) {
        return (String)AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return System.getProperty(key);
                    }
                });
    }

    private static Properties getSystemPropertyList() {
        return (Properties)AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return System.getProperties();
                    }
                });
    }

    protected Properties readProperties(PropertyManager mgr, String[] managedPropNames, String[] defaultUrlPropertyNames) {
        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.entry(4100, this, "readProperties:1268", mgr.getClass().getName());

        Properties props = new Properties();

        // No work to be done, return
        if (managedPropNames == null || managedPropNames.length == 0)
            return props;

        // A null PropertyManager is rejected
        if (mgr == null)
            throw new BAD_PARAM("PropertyManager is null", 1229124129, CompletionStatus.COMPLETED_NO);

        // Here's where we ensure that a property is only under one property manager's control.
        for (int i=0, len=managedPropNames.length; i<len; i++) {
            // Each property name may belong to only one PropertyManager. On a duplicate name, the
            // names earlier in managedPropNames have already been bound to mgr and stay bound when
            // BAD_PARAM is thrown.
            if (propManagers.containsKey(managedPropNames[i])) {
                throw new BAD_PARAM("Invalid property name: " + managedPropNames[i] + " already managed by " + propManagers.get(managedPropNames[i]), 1229124130, CompletionStatus.COMPLETED_NO);
            }
            else {
                propManagers.put(managedPropNames[i], mgr);
            }
        }

        // initialize variables
        String javaHome = System.getProperty("java.home");
        String file = javaHome + File.separator + "lib" + File.separator + Constants.orb_properties;
        String s1 = System.getProperty("user.home") + File.separator + Constants.orb_properties;

        // Sources are applied from lowest to highest precedence, and each later source overwrites
        // earlier ones. For an application the order is the java.home file, the user.home file,
        // system properties, init properties, then command-line arguments. For an applet it is the
        // two files, init properties, then applet parameters. Deprecated names are mapped before
        // defaults are filled in, so a deprecated value wins over a default.
        if (isRunningInApplet == false) {
            // get the property from the java.home properties file
            findPropertiesFromProperties(props, getPropertiesFromFile(file), managedPropNames);
            // get the property from the user properties file
            findPropertiesFromProperties(props, getPropertiesFromFile(s1), managedPropNames);
            // get the property from system
            findORBPropertiesFromSystem(props, managedPropNames);
            // get the property from init args
            findPropertiesFromProperties(props, initProps, managedPropNames);
            // get the property from command line
            findPropertiesFromArgs(props, arguments, managedPropNames);
            // sort out deprecated properties
            checkForDeprecatedProperties(props);
            // set the current values to that of the application defaults
            // if they have not been already set
            checkApplicationPropertyDefaults(props);
        }
        else {
            // get the property from the java.home properties file
            findPropertiesFromProperties(props, getPropertiesFromFile(file), managedPropNames);
            // get the property from the user properties file
            findPropertiesFromProperties(props, getPropertiesFromFile(s1), managedPropNames);
            // get the property from init args
            findPropertiesFromProperties(props, initProps, managedPropNames);
            // get the property from applet
            findPropertiesFromApplet(props, initApplet, managedPropNames, defaultUrlPropertyNames);
            // sort out deprecated properties
            checkForDeprecatedProperties(props);
            // set the current values to that of the applet defaults
            // if they have not been already set
            checkAppletPropertyDefaults(props);
        }

        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit(4100, this, "readProperties:1315", props.toString().replace(' ', '\n'));
        return props;
    }

    private Properties getPropertiesFromFile(final String file) {
        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.entry(4100, this, "getPropertiesFromFile:1325", "file: " + file);

        // Runs privileged so the ORB's own permissions apply to the file read. A missing file
        // gives an empty set. A read error is only logged, and whatever was loaded before it is
        // kept.
        Properties props = (Properties)AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        Properties file_= new Properties();
                        try {
                            File f = new File(file);
                            if (!f.exists()){
                                return file_;
                            }

                            FileInputStream fileInputStream = new FileInputStream(f);

                            try {
                                InputStream in = fileInputStream;
                                try {
                                    file_.load(in);
                                }
                                finally {
                                    in.close();
                                }
                            }
                            finally {
                                fileInputStream.close();
                            }
                        }
                        catch (Exception exception) {
                            ORBRas.orbTrcLogger.exception(4104, this, "getPropertiesFromFile:1356", exception);
                        }

                        // return value
                        return file_;
                }});

        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit(4100, this, "getPropertiesFromFile:1367", "file successfully read");

        return props;
    }

    private void findORBPropertiesFromSystem(Properties props, String[] managedPropNames) {
        for (int i = 0; i < managedPropNames.length; i++) {
            String s2 = System.getProperty(managedPropNames[i]);
            if (s2 != null)
                props.put(managedPropNames[i], s2);
        }
    }

    // only add the ORB properties to "props" from the given defaultProperties.
    protected void findPropertiesFromProperties(Properties props, Properties defaultProperties, String[] defaultPropertyNames) {
        if (defaultProperties == null)
            return;

        for (int i = 0; i < defaultPropertyNames.length; i++) {
            // A null source such as absent initProps is skipped. Only the listed names are copied.
            String s = defaultProperties.getProperty(defaultPropertyNames[i]);
            if (s != null && s instanceof String)
                props.put(defaultPropertyNames[i], s);
        }
    }


    /**
     * Searches through four levels of properties for plugin-related ORB properties.
     * The pre-defined ORBPluginClass.* and ORBInitializerClass.* properties can be set
     * in (in order):
     *
     * <ol>
     * <li> the ORB properties file in ${java.home}/lib</li>
     * <li> the ORB properties file in ${user.home}</li>
     * <li> system properties</li>
     * <li> Applet parameters or arguments passed in through ORB.init()</li>
     * </ol>
     *
     * @param interceptorList The list of interceptors specified so far.  This list will be
     * updated with the specified interceptors
     *
     * @param pluginList The list of plugins specified so far.  This list will be
     * updated with the specified plugins
     *
     * @param system_properties The set of properties for the system
     *
     * @param args The set of properties specified by an application through
     * ORB.init() or params given on an applet.  May be null.
     */
    protected void extractPlugins( List interceptorList, List pluginList,
        Properties system_properties, Properties args ) {
        Properties props;

        // initialize variables
        String javaHome    = getSystemProperty("java.home");
        String orbProperties
            =   javaHome + File.separator + "lib"
              + File.separator + Constants.orb_properties;
        String userFile
            =   getSystemProperty("user.home") + File.separator + Constants.orb_properties;

        // A plugin or interceptor already found in an earlier source is
        // skipped when it shows up again in a later one.

        // Process the java.home properties file
        props = getPropertiesFromFile( orbProperties );
        // The first source to name a plugin or interceptor fixes its place in the list. Within one
        // source the order follows Properties enumeration, which is not sorted.
        extractPlugins( interceptorList, pluginList, props );

        // Process the user.home properties file
        props = getPropertiesFromFile( userFile );
        extractPlugins( interceptorList, pluginList, props );

        // Process Java command line properties
        extractPlugins( interceptorList, pluginList, system_properties );

        // Process applet parameters, or arguments passed in through ORB.init()
        extractPlugins( interceptorList, pluginList, args );
    }


    /**
     * Extracts ORBPluginClass.* and ORBInitializerClass.* properties from "properties"
     * and merges them into "interceptorList" and "pluginList".
     *
     * We need to do this for each property set that we want to search through.
     *
     * @param interceptorList Updated with all ORBInitializerClass.* properties
     * found in "properties"
     *
     * @param pluginList Updated with all ORBPluginClass.* properties
     * found in "properties"
     */

    protected void extractPlugins (List interceptorList, List pluginList,
        Properties props) {

        if (props == null) return;
        Enumeration propNames = props.propertyNames();

        while(propNames.hasMoreElements()) {
            String propertyName = (String)propNames.nextElement();

            // Extract interceptors specified as ORBInitializerClass.* properties from the Properties
            // Specified the property name is of the format ORBInitializerClass.value,
            // then get the "value" part and store it separately.  This value will be used
            // to set the ORBInitializerClass plugin at a later stage.
            if (propertyName.startsWith( INIT_CLASS ) ) {
                // A bare prefix with nothing after it adds nothing.
                String pluginType = propertyName.substring (INIT_CLASS.length());
                if (pluginType.length() > 0){

                    // If the entry has already been specified, skip it.
                    if (interceptorList.contains(pluginType)) {
                        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "extractPlugins:1446", "Interceptor: " + pluginType + " skipped, already specified ");

                        continue;
                    }
                    else {
                        interceptorList.add(pluginType);
                    }
                }
            }

            // Extract plugins specified as ORBPluginClass.* properties from the Properties.
            // Similar to the above.
            else if (propertyName.startsWith( PLUG_CLASS ) ) {
                String pluginType = propertyName.substring( PLUG_CLASS.length());
                if (pluginType.length() > 0) {

                    if (pluginList.contains(pluginType)){
                        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "extractPlugins:1458", "Plugin: " + pluginType + " skipped, already specified ");

                        continue;
                    }
                    else {
                        pluginList.add(pluginType);
                    }
                }
            }

        }
    }

    /**
     * If property "name" is not specified in "properties", but a
     * deprecated property is, move the deprecated property to its
     * correct name.
     *
     * An example of a deprecated property would be
     * "org.omg.CORBA.ORBInitialHost".  We now use
     * "com.ibm.CORBA.BootstrapHost".  So if the former is specified
     * but not the latter, move the value of the former to the
     * "correct" name.
     */
     protected void checkForDeprecatedProperty(Properties properties,
                                               String key,
                                               String deprecated_key)
     {
        String val = properties.getProperty(key);

        // If prop does not have it's value set and the deprecated
        // property does, then set the property.
        if ((val == null) || (val.equals("")) ) {
            // An empty value counts as unset. The deprecated key is copied, not removed.
            String deprecated_val = properties.getProperty(deprecated_key);
            if (deprecated_val != null) {
                properties.put(key, deprecated_val);
            }
        }
     }

     protected void checkForDeprecatedProperties(Properties props) {
        // Check for deprecated properties
        checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapHost",    "org.omg.CORBA.ORBInitialHost");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapPort",    "org.omg.CORBA.ORBInitialPort");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.ListenerPort",     "com.sun.CORBA.ORBServerPort");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.LocalHost",        "com.sun.CORBA.ORBServerHost");
     }

    /**
     * Sets the default property settings if none are set.  Difference
     * to application defaults is that the bootstrap host defaults to
     * the applet host.
     */
    protected void checkAppletPropertyDefaults( Properties props ) {
        String val;

        val = props.getProperty("com.ibm.CORBA.BootstrapHost");
        if ( (val == null) || (val.equals("")) ) {
            // Every default here fills only a null or empty value.
            props.put("com.ibm.CORBA.BootstrapHost", appletHost);
        }

        val = props.getProperty("com.ibm.CORBA.BootstrapPort");
        if ( (val == null) || (val.equals("")) ) {
            props.put("com.ibm.CORBA.BootstrapPort", String.valueOf(defaultInitialServicesPort));
        }

        // Note:  localhost is set to connection.getLocalHost() if it is not in the property
        // list.
        val = props.getProperty("com.ibm.CORBA.LocalHost");
        if ( (val == null) || (val.equals("")) ) {
            props.put("com.ibm.CORBA.LocalHost", Connection.getLocalHost());
        }
    }

    /**
     * Sets the default property settings if none are set.  Difference
     * to applet defaults is that the bootstrap host defaults to the
     * local host.
     */
    protected void checkApplicationPropertyDefaults(Properties props) {
        String val;

        val = props.getProperty("com.ibm.CORBA.BootstrapHost");
        if ( (val == null) || (val.equals("")) ) {
            props.put("com.ibm.CORBA.BootstrapHost", Connection.getLocalHost());
        }

        val = props.getProperty("com.ibm.CORBA.BootstrapPort");
        if ( (val == null) || (val.equals("")) ) {
            props.put("com.ibm.CORBA.BootstrapPort", String.valueOf(defaultInitialServicesPort));
        }

        // Note:  localhost is set to connection.getLocalHost() if it is not in the property
        // list.
        val = props.getProperty("com.ibm.CORBA.LocalHost");
        if ( (val == null) || (val.equals("")) ) {
            props.put("com.ibm.CORBA.LocalHost", Connection.getLocalHost());
        }
    }

    protected void parseProperties(Properties props) {
        String prop;

        // Initialize the ORB runtime library.
        // ORBRas must be initialized before any other ORB code is executed.
        prop = props.getProperty("com.ibm.CORBA.RasManager");
        // RAS must come first because every later step here may write to ORBRas.orbTrcLogger or
        // orbMsgLogger.
        initializeORBRas(prop, isRunningInApplet);

        // Presence of the property alone enables logging, whatever its value. Its value only
        // selects which logger is switched on.
        if (props.getProperty("com.ibm.CORBA.Debug") != null) setDebug(true);
        if (props.getProperty("com.ibm.CORBA.Debug.Output") != null) setDebugFile();

        // Versions are logged after the debug settings take effect.
        Version.logVersions();

        prop = props.getProperty("com.ibm.CORBA.BootstrapHost");
        if (prop != null) ORBInitialHost = prop;

        prop = props.getProperty("com.ibm.CORBA.BootstrapPort");
        if (prop != null) {
            try {
                ORBInitialPort = Integer.parseInt(prop);
                // The initial-reference client gets the port only when it parses. On failure
                // ORBInitialPort keeps its previous value.
                initialReferenceClient.setInitialServicesPort(ORBInitialPort);

            } catch (NumberFormatException nfe) {
                ORBRas.orbTrcLogger.exception(4104, this, "parseProperties:1589", nfe);

            }
        }

        prop = props.getProperty("com.ibm.CORBA.LocalHost");
        if (prop != null) ORBServerHost = prop;

        prop = props.getProperty("com.ibm.CORBA.ListenerPort");
        if (prop != null) {
            try  {
                ORBServerPort = Integer.parseInt(prop);
            } catch (NumberFormatException nfe) {
                ORBRas.orbTrcLogger.exception(4104, this, "parseProperties:1606", nfe);
            }
        }

        prop = props.getProperty("com.ibm.CORBA.InitialReferencesURL");
        if (prop != null) {
            try {
                initialReferenceClient.setServicesURL(new URL( prop ));
            } catch (IOException e) {
                ORBRas.orbTrcLogger.exception(4104, this, "parseProperties:1617", e);
            }
        }

        prop = props.getProperty("com.ibm.CORBA.ORBCharEncoding");
        if ( prop != null ) {
            // Only set when the property is present. Otherwise the field keeps its initial value.
            charEncoding = CodeSetMapping.mapFromJavaEncoding( prop );

            // If we received an unknown or wide encoding, fall back to the default
            if ((charEncoding == 0) || (charEncoding == 65792)
                               || (charEncoding == 65801)) {
                if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1631", "Unrecognized ORBCharEncoding specificed: " + prop);

                charEncoding = 83951617;
            }
        }

        if ( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1640", "ORB Native Codeset (char) = " +
                        CodeSetMapping.mapToJavaEncoding( charEncoding ) +
                        " (" + Integer.toHexString( charEncoding ) + ")");

            ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1646", "ORB Native Codeset (wchar) = " +
                        CodeSetMapping.mapToJavaEncoding( wcharEncoding ) +
                        " (" + Integer.toHexString( wcharEncoding ) + ")");
        }

        prop = props.getProperty("com.ibm.CORBA.ORBWCharDefault");

        // Only "UCS2", in any case, changes the default. Any other value leaves wcharDefault at 0.
        if ( (prop != null) && (prop.equalsIgnoreCase("UCS2")) )
            wcharDefault = 65792;

        prop = props.getProperty("com.ibm.CORBA.enableClientCallbacks");
        // Exact, case-sensitive "true" enables callbacks. Anything else, including absence, sets
        // the flag to false.
        if (prop != null && prop.equals("true"))
            clientCallback = true;
        else
            clientCallback = false;

        prop = props.getProperty("com.ibm.CORBA.enableLocateRequest");
        // This and NoLocalInterceptors can only be switched on here, never back off.
        if (prop != null && prop.equals("true"))
            useLocateRequest = true;

        prop = props.getProperty("com.ibm.CORBA.NoLocalInterceptors");
        if (prop != null && prop.equals("true"))
            noLocalInterceptors = true;

        prop = props.getProperty("com.ibm.CORBA.BufferSize");
        if (prop != null) {
            try {
                bufferSize = Integer.parseInt(prop);
                // Example: a BufferSize of 10 becomes 24. An unparsable value keeps 2048.
                if (bufferSize < 24)
                    bufferSize = 24;
            }
            catch (NumberFormatException nfe){
                // Just keep the default bufferSize.
            }
        }

        prop = props.getProperty("com.ibm.CORBA.FragmentSize");
        if (prop != null) {
            try {
                fragmentSize = Integer.parseInt(prop);
            }
            catch (NumberFormatException nfe){
                // Just keep the default fragmentSize.
            }
        }

        // A fragment size of 0 is left as is; any other value is raised to
        // at least 64 and rounded down to a multiple of 8.
        if (fragmentSize != 0) {
            if (fragmentSize < 64) {
                fragmentSize = 64;
            }

            // Example: 100 becomes 96 and 1000 stays 1000. Anything below 64, including a negative
            // number, becomes 64. This rounding also runs when the property is absent, so the 1024
            // default passes through unchanged.
            fragmentSize = 8 * (fragmentSize / 8);
        }

        prop = props.getProperty("com.ibm.CORBA.requestRetriesCount");
        if (prop != null) {
            try {
                // Clamped to 1..MAX_RETRY_COUNT: 0 becomes 1 and 15 becomes 10. An unparsable
                // value keeps the previous count.
                requestRetriesCount = Integer.parseInt(prop);
                // assume at least one try
                if (requestRetriesCount < 1) {
                    if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1724", "requestRetriesCount was " + requestRetriesCount + "; set to 1");

                    requestRetriesCount = 1;
                }

                // put an upper bound on retries
                if (requestRetriesCount > MAX_RETRY_COUNT) {
                    if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1733", "requestRetriesCount was " + requestRetriesCount + "; set to " + MAX_RETRY_COUNT);

                    requestRetriesCount = MAX_RETRY_COUNT;
                }
            }
            catch (NumberFormatException nfe){
                ORBRas.orbTrcLogger.exception(4104, this, "parseProperties:1741", nfe);
            }
        }

        prop = props.getProperty("com.ibm.CORBA.requestRetriesDelay");
        if (prop != null) {
            try {
                // Taken as milliseconds with no conversion, and clamped to 0..60000.
                requestRetriesDelay = Integer.parseInt(prop);
                // don't allow negative delay
                if (requestRetriesDelay < 0) {
                    if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1755", "requestRetriesDelay was " + requestRetriesDelay + "; set to 0");

                    requestRetriesDelay = 0;
                }

                // put an upper bound on delay
                if (requestRetriesDelay > MAX_RETRY_DELAY) {
                    if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1764", "requestRetriesDelay was " + requestRetriesDelay + "; set to " + MAX_RETRY_DELAY);

                    requestRetriesDelay = MAX_RETRY_DELAY;
                }
            }
            catch (NumberFormatException nfe){
                ORBRas.orbTrcLogger.exception(4104, this, "parseProperties:1772", nfe);
            }
        }

        prop = props.getProperty("com.ibm.CORBA.RequestTimeout");
        if (prop != null) {
            try {
                // The value is given in seconds and multiplied by 1000 in int arithmetic. For
                // example 30 becomes 30000 ms, and 400 becomes 400000, which is capped at 300000.
                // Zero means no timeout. Inputs above 2147483 seconds overflow the multiply;
                // 2147484, for instance, wraps to a negative number and so ends up as 0.
                requestTimeout = Integer.parseInt(prop);
                // convert to milliseconds
                // assume no timeout on 0 or negative value
                requestTimeout *= 1000;
                if (requestTimeout < 0) {
                    if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1788", "requestTimeout was " + requestTimeout + "; set to 1");

                    requestTimeout = 0;
                }

                // put an upper bound on the timeout
                if (requestTimeout > MAX_REQUEST_TIMEOUT) {
                    if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1797", "requestTimeout was " + requestTimeout + "; set to " + MAX_REQUEST_TIMEOUT);

                    requestTimeout = MAX_REQUEST_TIMEOUT;
                }
            }
            catch (NumberFormatException nfe){
                ORBRas.orbTrcLogger.exception(4104, this, "parseProperties:1805", nfe);
            }
        }

        prop = props.getProperty("com.ibm.CORBA.LocateRequestTimeout");
        if (prop != null) {
            try {
                // Same seconds-to-milliseconds rule as RequestTimeout, with the same int overflow:
                // 10 becomes 10000 ms, anything over 300 s is capped at 300000, and a negative
                // result becomes 0, meaning no timeout.
                locateRequestTimeout = Integer.parseInt(prop);
                // convert to milliseconds
                locateRequestTimeout *= 1000;
                // assume no timeout on 0 or negative value
                if (locateRequestTimeout < 0) {
                    if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1819", "locateRequestTimeout was " + locateRequestTimeout + "; set to 0");

                    locateRequestTimeout = 0;
                }
                // put an upper bound on the timeout
                if (locateRequestTimeout > MAX_LOCATE_REQUEST_TIMEOUT) {
                    if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1828", "locateRequestTimeout was " + locateRequestTimeout + "; set to " + MAX_LOCATE_REQUEST_TIMEOUT);

                    locateRequestTimeout = MAX_LOCATE_REQUEST_TIMEOUT;
                }
            }
            catch (NumberFormatException nfe){
                ORBRas.orbTrcLogger.exception(4104, this, "parseProperties:1836", nfe);
            }
        }

        prop = props.getProperty("com.ibm.CORBA.FragmentTimeout");
        if (prop != null) {
            try {
                // Unlike the other two timeouts, a negative result here falls back to the 300 s
                // default rather than to 0. A value of 0 is kept as given. The cap is 600 s, so
                // 900 becomes 600000.
                fragmentTimeout = Integer.parseInt(prop);
                // convert to milliseconds
                fragmentTimeout *= 1000;
                // a negative value falls back to the default
                if (fragmentTimeout < 0) {
                    if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1852", "fragmentTimeout was " + fragmentTimeout / 1000 + "; set to " + DEFAULT_FRAGMENT_TIMEOUT / 1000 + " s");

                    fragmentTimeout = DEFAULT_FRAGMENT_TIMEOUT;
                }
                // put an upper bound on the timeout
                if (fragmentTimeout > MAX_FRAGMENT_TIMEOUT) {
                    if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1861", "fragmentTimeout was " + fragmentTimeout / 1000 + "; set to " + MAX_FRAGMENT_TIMEOUT / 1000 + " s");

                    fragmentTimeout = MAX_FRAGMENT_TIMEOUT;
                }
            }
            catch (NumberFormatException nfe){
                ORBRas.orbTrcLogger.exception(4104, this, "parseProperties:1869", nfe);
            }
        }

        prop = props.getProperty("com.ibm.CORBA.ServerId");
        // Ignored when running in an applet, so serverId stays -1 there.
        if (prop != null && !isRunningInApplet) {
            try  {
                serverId = Integer.parseInt(prop);
            }
            catch (NumberFormatException nfe) {
                ORBRas.orbTrcLogger.exception(4104, this, "parseProperties:1884", nfe);
            }
        }

        // Both marks are reset to their defaults on every parse, so values from an earlier call do
        // not carry over.
        highWaterMark = DEFAULT_HIGH_WATER_MARK;
        lowWaterMark  = DEFAULT_LOW_WATER_MARK;

        String wmValue = null;
        try {
            wmValue = (String ) props.getProperty ("com.ibm.CORBA.MaxOpenConnections");
            if (wmValue != null && !wmValue.equals("")) {
                int hwm = Integer.parseInt (wmValue);
                // Only values above MIN_HIGH_WATER_MARK are accepted. A MaxOpenConnections of 10
                // or less leaves highWaterMark at the 240 default.
                if (hwm > MIN_HIGH_WATER_MARK) {
                    highWaterMark = hwm;
                }
            }
        }
        catch (NumberFormatException nfe) {
            ORBRas.orbTrcLogger.exception(4104, this, "parseProperties:1903", nfe);
        }

        if ( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1909", "The value of the property com.ibm.CORBA.MaxOpenConnections" + "\" is "
             + wmValue + " The highWaterMark has been set to " + highWaterMark);

        try {
            wmValue = (String ) props.getProperty ("com.ibm.CORBA.MinOpenConnections");
            if (wmValue != null && !wmValue.equals("")) {
                int lwm = Integer.parseInt (wmValue);
                if (lwm > 0) {
                    lowWaterMark = lwm;
                }
            }

            // The low mark is kept at least MIN_HIGH_LOW_DELTA below the high mark, even when
            // MinOpenConnections is absent. With high 240 and Min 300 it becomes 235; with Max 20
            // and the default low of 100 it becomes 15.
            if (lowWaterMark >= (highWaterMark - MIN_HIGH_LOW_DELTA)) {
                lowWaterMark = (highWaterMark - MIN_HIGH_LOW_DELTA);
            }

        } catch (NumberFormatException nfe) {
            ORBRas.orbTrcLogger.exception(4104, this, "parseProperties:1931", nfe);
        }

        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1937", "The value of the property \"com.ibm.CORBA.MinOpenConnections\" is "
                  + wmValue + " The lowWaterMark has been set to " + lowWaterMark);

        prop = props.getProperty("com.ibm.CORBA.ServerSocketQueueDepth");

        if (prop != null) {
            try
            {
                queueDepth = Integer.parseInt(prop);
            }
            catch (NumberFormatException nfe) {
                // Leave value unchanged
            }

            // The floor applies only when the property is present. A value of 20 becomes 50, and
            // an unparsable value also becomes 50 because queueDepth keeps its old 0. When the
            // property is absent, queueDepth stays 0.
            if (queueDepth < MIN_SOCKET_QUEUE_DEPTH) {
                queueDepth = MIN_SOCKET_QUEUE_DEPTH;
            }

            if ( ORBRas.isTrcLogging ) {
                ORBRas.orbTrcLogger.trace(8208, this, "parseProperties:1957", "ServerSocketQueueDepth is " + prop + ". Value set to " + queueDepth);
            }
        } // end if
    }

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

    protected int getSocketQueueDepth() {
        return queueDepth;
    }

    protected String getAppletHost() {
        return appletHost;
    }


    protected URL getAppletCodeBase()
    {
        return appletCodeBase;
    }

    public OutputStream create_output_stream()
    {
        return new CDROutputStream(this);
    }


    /**
     * Record the version Id of our partner.
     */
    protected void setPartnerExtended(short partnerExtended)
    {
        extendedVersionId = partnerExtended;
        partnerVersionCtx = null;
    }


    public short getPartnerExtended()
    {
        return extendedVersionId;
    }


    public int getPartnerVersion()
    {
        return 319815683;
    }


    protected ServiceContext getPartnerServiceCtx()
    {
        // Built lazily and cached. setPartnerExtended clears the cache so the next call rebuilds
        // it with the new id. Layout: endian flag, then the extended id as ushort, then
        // getPartnerVersion as ulong.
        if (partnerVersionCtx == null) {
            CDROutputStream versionStream = new CDROutputStream(this);
            versionStream.putEndian();
            versionStream.write_ushort(getPartnerExtended());
            versionStream.write_ulong(getPartnerVersion());

            partnerVersionCtx = new com.ibm.rmi.ServiceContext(1229081874, versionStream.toByteArray() );
        }
        return partnerVersionCtx;
    }


    protected CodeSetComponentInfo getCodeSetComponentInfo()
    {
        // Built from the encodings in force at the first call. Later changes to charEncoding or
        // wcharEncoding do not rebuild it.
        if (nativeCodeset == null)
            nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(getCharEncoding(), getWCharEncoding());
        return nativeCodeset;
    }


    protected String[] getArguments()
    {
        return arguments;
    }

    public Current get_current() {
        throw new NO_IMPLEMENT("get_current() not implemented", 1229125922, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Returns the maximum number of retries for a given request.
     */
    public int getRequestRetriesCount() {
        return requestRetriesCount;
    }

    /**
     * Returns the minimum delay in milliseconds before retrying
     * a given request.
     */
    public int getRequestRetriesDelay() {
        return requestRetriesDelay;
    }

   /**
    * Returns the amount of time that the ORB will block waiting for a response
    * to a client request
    * The value is expected in milliseconds.
    */
   public int getRequestTimeout() {
       return requestTimeout;
   }

   /**
    * Returns the amount of time that the ORB will block waiting for a response
    * to a LocateRequest
    * The value is expected in milliseconds.
    */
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

    /*** Request factories methods ***/

    public NVList create_list(int count) {
        return new NVListImpl(this, count);
    }

    public NVList create_operation_list(org.omg.CORBA.Object obj) {
        throw new NO_IMPLEMENT("create_operation_list() not implemented", 1229125924, CompletionStatus.COMPLETED_NO);
    }

    public NamedValue create_named_value(String s, Any any, int flags) {
        return new NamedValueImpl(this, s, any, flags);
    }

    public ExceptionList create_exception_list() {
        return new ExceptionListImpl();
    }

    public ContextList create_context_list() {
        return new ContextListImpl(this);
    }

    public Context get_default_context() {
        throw new NO_IMPLEMENT("get_default_context() not implemented", 1229125926, CompletionStatus.COMPLETED_NO);
    }

    public Environment create_environment() {
        return new EnvironmentImpl();
    }

    /*** Invocation ***/

    public void send_multiple_requests_oneway(Request requests[]) {
        for (int i = 0; i < requests.length; i++)
            requests[i].send_oneway();
    }

    public void send_multiple_requests_deferred(Request requests[]) {
        // keep track of every request
        for (int i = 0; i < requests.length; i++)
            _dynamicRequests.addElement(requests[i]);

        // send requests asynchronously
        for (int i = 0; i < requests.length; i++) {
            // Every element must be a RequestImpl. All requests are added to the pending list
            // before any thread starts, so a ClassCastException here leaves the remaining requests
            // listed but never sent. Each request gets its own thread.
            AsynchInvoke asyncClient = new AsynchInvoke(this, (RequestImpl) requests[i], true);
            new Thread(asyncClient).start();
        }
    }

    /*** Polling ***/

    public boolean poll_next_response() {
        Request request;
        // Unlike get_next_response, this leaves a completed request in the pending list.
        for (Enumeration e = _dynamicRequests.elements(); e.hasMoreElements();) {
            request = (Request) e.nextElement();
            if (request.poll_response()) {
                return true;
            }
        }
        return false;
    }

    public Request get_next_response() throws WrongTransaction {
        Request request;
        while (true) {
            synchronized (_svResponseReceived) {
                _svResponseReceived.reset();
            }
            // Scans the pending deferred requests and returns the first one that has a response,
            // removing it from the list. If none is ready it waits on _svResponseReceived for
            // notifyResponse, then scans again. With no pending requests it blocks until some
            // thread signals.
            synchronized (_dynamicRequests) {
                Enumeration e = _dynamicRequests.elements();
                while(e.hasMoreElements()) {
                    request = (Request) e.nextElement();
                    if (request.poll_response()) {
                        request.get_response();
                        // remove resolved request
                        _dynamicRequests.removeElement(request);
                        return request;
                    }
                }
            }
            // The flag is reset before scanning, so a signal set after the scan began ends the
            // wait. Interrupts are swallowed and the thread keeps waiting.
            synchronized (_svResponseReceived) {
                while (! _svResponseReceived.value()) {
                    try{
                        _svResponseReceived.wait();
                    }
                    catch(InterruptedException ex){}
                }
                _svResponseReceived.reset();
            }
        }
    }

    // Notified by a thread when response is received
    synchronized void notifyResponse() {
        // notify wakes at most one thread blocked in get_next_response.
        synchronized (_svResponseReceived) {
            _svResponseReceived.set();
            _svResponseReceived.notify();
        }
    }


    //***********************************************************************
    //
    // Stringification
    //
    //***********************************************************************

    /**
     * Converts an object to an IOR.
     */
    public IOR objectToIOR(org.omg.CORBA.Object obj)
    {
        // Check for a null object
        if (obj == null) {
            throw new BAD_PARAM("Cannot create IOR for null object reference", 1229124117, CompletionStatus.COMPLETED_NO);
        }

        if ( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry(4100, this, "objectToIOR:2401", obj.getClass().getName());

        ClientSubcontract sc = null;
        ObjectImpl objimpl = (ObjectImpl) obj;
        // First- check to see if connected
        try {
            // ObjectImpl._get_delegate throws BAD_OPERATION when no delegate is set. That case is
            // treated the same as a null delegate and triggers a connect.
            sc = (ClientSubcontract) objimpl._get_delegate();
        }
        catch (BAD_OPERATION badOp) {
            if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "objectToIOR:2420", badOp.toString());
        }

        // Connect if required
        if (sc == null) {
            // Plain objects are connected through this ORB. RMI stubs connect themselves, and a
            // RemoteException is only traced before the delegate is read again.
            if (!(objimpl instanceof Stub)) {
                connect(obj);
           }
           else {
                try {
                    ((Stub) objimpl).connect(this);
                }
                catch (RemoteException remEx) {
                    if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208, this, "objectToIOR:2435", remEx.toString());
                }
        }
            sc = (ClientSubcontract) objimpl._get_delegate();
        }

        IOR result = sc.marshal();
        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit(4100, this, "objectToIOR:2447");

        return result;
    }

 /**
     * Converts an IOR to an object.
     */
    public org.omg.CORBA.Object IORToObject(IOR ior)
    {
        if (ior == null)
            throw new BAD_PARAM("Cannot create object from null IOR", 1229124139, CompletionStatus.COMPLETED_NO);

        // A null IOR is rejected before any resolution is attempted.
        org.omg.CORBA.Object result = new IorURL(ior, this).resolve((com.ibm.CORBA.iiop.ORB)this);
        return result;
    }

    /**
     * Converts an object to a String.
     */
    public String object_to_string(org.omg.CORBA.Object obj)
    {
        if (obj == null) {
            // A null object yields the stringified null IOR, whereas objectToIOR rejects null with
            // BAD_PARAM.
            return com.ibm.rmi.IOR.NULL.stringify(this);
        }

        IOR ior = objectToIOR(obj);
        return ior.stringify();
    }

    /**
     * Converts a String to an object.
     */
    public org.omg.CORBA.Object string_to_object(String str)
    {
        ObjectURL ou = createObjectURL(str);
        org.omg.CORBA.Object result = ou.resolve((com.ibm.CORBA.iiop.ORB)this);
        return result;
    }

    // maximum number of URL indirections followed
    private static final int maxObjectURLIterations = 2;

    /**
     * Convert a stringified object to a suitable ObjectURL.
     * This routine is exposed so that a caller could ask for
     * the name of the implementation to which the URL
     * points, for example.
     */
    public ObjectURL createObjectURL(String url) {
        return createObjectURL(url, 0);
    }

    /**
     * Private helper method to prevent infinite loops
     * with references that point to other references.
     */
    private ObjectURL createObjectURL(String url, int iteration)
    {
        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.entry(4100, this, "createObjectURL:2507", url, Integer.toString(iteration));
        // iteration counts how many URL contents have been fetched so far. The check runs before
        // any prefix test, so once the count exceeds maxObjectURLIterations even a valid IOR
        // string is rejected.
        if (iteration > maxObjectURLIterations) {
            throw new BAD_PARAM("Too many ObjectURL indirections", 1330446343, CompletionStatus.COMPLETED_NO);
        }

        if (url == null) {
            throw new BAD_PARAM("String is null", 1330446343, CompletionStatus.COMPLETED_NO);
        }

        String normalized = url.trim();
        URL toc;

        // The corbaloc: and corbaname: prefixes are matched without regard to case. IOR: is
        // matched case-sensitively, so "ior:..." is treated as a URL and fails to parse.
        if (normalized.length() >= "corbaloc:".length() && "corbaloc:".equalsIgnoreCase(normalized.substring(0, "corbaloc:".length()))) {
            ObjectURL result = new Corbaloc(normalized);
            return result;
        }

        if (normalized.length() >= "corbaname:".length() && "corbaname:".equalsIgnoreCase(normalized.substring(0, "corbaname:".length()))) {
            ObjectURL result = new Corbaname(normalized);
            return result;
        }

        if (normalized.startsWith("IOR:")) {
            ObjectURL result = new IorURL(normalized, this);
            return result;
        }

        try {
            toc = new URL(normalized);
        }
        catch (MalformedURLException murl) {
            ORBRas.orbTrcLogger.exception(4104, this, "createObjectURL:2561", murl);
            throw new BAD_PARAM(murl.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
        }

        // Otherwise treat the string as a URL, load it and use the first
        // line of its content as the next object reference.
        try {
            // Only the first line of the fetched content is used. An empty stream makes readLine
            // return null, and the recursive call then fails with "String is null".
            String newIOR;
            BufferedReader input = new BufferedReader(new InputStreamReader(toc.openStream()));
            try {
                newIOR = input.readLine();
            }
            finally {
                input.close();
            }

            return createObjectURL(newIOR, iteration+1);
        }
        catch (IOException ex) {
            ORBRas.orbTrcLogger.exception(4104, this, "createObjectURL:2578", ex);

            throw new BAD_PARAM(ex.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Connects the servant to this ORB using the generic server subcontract
     * and the server IIOP profile.
     */
    public void connect(org.omg.CORBA.Object objimpl) {
        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.entry(4100, this, "connect:2604", objimpl.getClass().getName());

        try {
            // Uses the generic subcontract and the transport's server IIOP profile. Any failure is
            // wrapped into OBJ_ADAPTER, and the cause appears only in the trace log.
            ServerSubcontract sc =
                (ServerSubcontract) getSubcontractRegistry().getServerSubcontract(scInit.genericSCID());

            sc.createObjref((byte[]) null, objimpl, getTransportManager().getServerIIOPProfile());
        }
        catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104, this, "connect:2616", ex);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract", 1229126543, CompletionStatus.COMPLETED_NO);
        }

        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit(4100, this, "connect:2627");
    }


    private boolean clientCallback = false;

    public void internalConnect(org.omg.CORBA.Object objimpl) {

        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.entry(4100, this, "internalConnect:2638", objimpl.getClass().getName());

        // Without client callbacks use the default connect
        if (! clientCallback) {
            // With client callbacks off, this is exactly connect.
            connect(objimpl);
            if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit(4100, this, "internalConnect:2646");

            return;
        }

        try {
            // With callbacks on, the reference is built with no profile.
            ServerSubcontract sc =
                (ServerSubcontract) getSubcontractRegistry().getServerSubcontract(scInit.genericSCID());
            // build a reference with no profile

            sc.createObjref((byte[]) null, objimpl, (Profile) null);
        }
        catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104, this, "internalConnect:2661", ex);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract", 1229126544, CompletionStatus.COMPLETED_NO);
        }

        if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit(4100, this, "internalConnect:2671");
    }

    public void disconnect(org.omg.CORBA.Object ref) {
        try {
            // The server subcontract is found from the object key in the reference's own IOR. The
            // ref must be an ObjectImpl with a ClientSubcontract delegate, or the generic
            // OBJ_ADAPTER below is thrown.
            org.omg.CORBA.portable.Delegate d = ((ObjectImpl)ref)._get_delegate();
            ClientSubcontract sc = (ClientSubcontract)d;
            IOR ior = sc.marshal();
            byte[] okey = ior.getProfile().getObjectKey();
            ServerSubcontract server = (ServerSubcontract) getSubcontractRegistry().getServerSubcontract(okey);
            if (server != null)
                server.destroyObjref(ref);
            else
                throw new OBJ_ADAPTER( 1229126534,
                                       CompletionStatus.COMPLETED_MAYBE );
        }
        catch (OBJ_ADAPTER oa) {
            // Rethrown unchanged so the specific minor code above is not replaced by the generic
            // one below.
            throw oa;
        }
        catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104, this, "disconnect:2702", ex);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract", 1229126545, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /*** TypeCode factories ***/

    public TypeCode get_primitive_tc(TCKind kind) {
        return TypeCodeImpl.get_primitive_tc(kind);
    }

    public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
        return new TypeCodeImpl(this, TCKind._tk_struct, id, name, members);
    }

    public TypeCode create_union_tc(String id, String name, TypeCode discriminatorType, UnionMember[] members) {
        return new TypeCodeImpl(this, TCKind._tk_union, id, name, discriminatorType, members);
    }

    public TypeCode create_enum_tc(String id, String name, String[] members) {
        return new TypeCodeImpl(this, TCKind._tk_enum, id, name, members);
    }

    public TypeCode create_alias_tc(String id, String name, TypeCode originalType) {
        return new TypeCodeImpl(this, TCKind._tk_alias, id, name, originalType);
    }

    public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
        return new TypeCodeImpl(this, TCKind._tk_except, id, name, members);
    }

    public TypeCode create_interface_tc(String id, String name) {
        return new TypeCodeImpl(this, TCKind._tk_objref, id, name);
    }

    public TypeCode create_string_tc(int bound) {
        return new TypeCodeImpl(this, TCKind._tk_string, bound);
    }

    public TypeCode create_wstring_tc(int bound) {
        return new TypeCodeImpl(this, TCKind._tk_wstring, bound);
    }

    public TypeCode create_sequence_tc(int bound, TypeCode elementType) {
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, elementType);
    }

    public TypeCode create_recursive_sequence_tc(int bound, int offset) {
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, offset);
    }

    public TypeCode create_array_tc(int length, TypeCode elementType) {
        return new TypeCodeImpl(this, TCKind._tk_array, length, elementType);
    }

    public TypeCode create_native_tc(String id, String name) {
        return new TypeCodeImpl(this, TCKind._tk_native, id, name);
    }

    public TypeCode create_abstract_interface_tc(String id, String name) {
        return new TypeCodeImpl(this, TCKind._tk_abstract_interface, id, name);
    }

    public TypeCode create_fixed_tc(short digits, short scale) {
        return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
    }

    public TypeCode create_value_tc(String id, String name, short typeModifier, TypeCode concreteBase, ValueMember[] members) {
        return new TypeCodeImpl(this, TCKind._tk_value, id, name, typeModifier, concreteBase, members);
    }

    public TypeCode create_recursive_tc(String id) {
        return new TypeCodeImpl(this, id);
    }

    public TypeCode create_value_box_tc(String id, String name, TypeCode boxedType) {
        return new TypeCodeImpl(this, TCKind._tk_value_box, id, name, boxedType);
    }

    public Any create_any() {
        return new AnyImpl(this);
    }

    /**
     * Caches a TypeCode by repository id.  The first entry is kept in
     * fields; the shared table is only created for the second one.
     */
    public synchronized void setTypeCode(String id, TypeCodeImpl code) {
        // The first id and code are held in savedId and savedCode, and no table is built until a
        // second entry arrives. The table is static and therefore shared by every ORB instance,
        // while savedId and savedCode belong to this instance only.
        synchronized (thisClass) {
            if (typeCodeMap == null) {
                if (savedId == null) {
                    savedId = id;
                    savedCode = code;
                    return;
                }
                typeCodeMap = new Hashtable(64);
            }
            if (savedId != null) {
                typeCodeMap.put(savedId, savedCode);
                savedId = null;
                savedCode = null;
            }
            typeCodeMap.put(id, code);
        }
    }

    public TypeCodeImpl getTypeCode(String id) {
        // Once anything is cached, id must not be null: both String.equals on savedId and
        // Hashtable.get with a null key throw.
        synchronized (thisClass) {
            if (savedId != null && id.equals(savedId))
                return savedCode;
            if (typeCodeMap == null)
                return null;
            return (TypeCodeImpl) typeCodeMap.get(id);
        }
    }

    /*** Initial references ***/

    public String[] list_initial_services() {
        return initialReferenceClient.list_initial_services();
    }

    public org.omg.CORBA.Object resolve_initial_references(String identifier) throws InvalidName {
        return initialReferenceClient.resolve_initial_references(identifier);
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String identifier, String[] args) throws InvalidName {
        return initialReferenceClient.resolve_initial_references_remote(identifier, args);
    }

    protected String[] list_initial_services_remote(String[] args) {
        return initialReferenceClient.list_initial_services_remote(args);
    }

    /*** Server loop ***/

    public void run() {
        // Blocks until shutdown notifies shutdownObj. An interrupt also ends the wait and returns.
        synchronized (shutdownObj) {
            try {
                shutdownObj.wait();
            }
            catch (InterruptedException ex) {}
        }
    }

    public void shutdown(boolean waitForCompletion) {
        // Only the non-waiting form is supported.
        if (waitForCompletion)
            throw new NO_IMPLEMENT("shutdown with wait_for_completion==true not implemented.", 1229125928, CompletionStatus.COMPLETED_NO);

        synchronized (shutdownObj) {
            // notify wakes a single thread blocked in run, and the transports are shut down
            // afterwards.
            shutdownObj.notify();
        }
        getTransportManager().shutdown();
    }

    public boolean work_pending() {
        throw new NO_IMPLEMENT("work_pending() not implemented", 1229125929, CompletionStatus.COMPLETED_NO);
    }

    public void perform_work() {
        throw new NO_IMPLEMENT("perform_work() not implemented", 1229125930, CompletionStatus.COMPLETED_NO);
    }

    /*** Value factories ***/

    public ValueFactory register_value_factory(String id, ValueFactory factory) {
        // Returns the factory previously registered for id, or null. A null id or factory is
        // rejected.
        if (id != null && factory != null)
            return (ValueFactory) valueFactoryCache.put(id, factory);

        throw new BAD_PARAM(1330446337, CompletionStatus.COMPLETED_NO);
    }

    public void unregister_value_factory(String id) {
        // An id with no registered factory is rejected with BAD_PARAM.
        if (valueFactoryCache.remove(id) == null)
            throw new BAD_PARAM(1330446337, CompletionStatus.COMPLETED_NO);
    }

    public ValueFactory lookup_value_factory(String id) {
        ValueFactory factory = (ValueFactory) valueFactoryCache.get(id);
        if (factory != null)
            return factory;

        // Factories found through Utility are not added to valueFactoryCache, so each miss repeats
        // the lookup.
        try {
            return Utility.getFactory(null, null, null, id);
        }
        catch (MARSHAL ex) {
            ORBRas.orbTrcLogger.exception(4104, this, "lookup_value_factory:3181", ex);
            throw new BAD_PARAM(ex.getMessage(), 1330446337, CompletionStatus.COMPLETED_NO);
        }
    }

    /*** Code base servant ***/

    protected IOR getServantIOR(PartnerVersion partner) {
        // Older partners get a separately cached IOR
        if (partner.getPartnerMajor() < 4880) {
            // Each IOR is created once per ORB and reused for every partner on the same side of
            // the 4880 boundary.
            if (servantIOROld == null)
                servantIOROld = createServantIOR(partner);
            return servantIOROld;
        }

        if (servantIORNew == null)
            servantIORNew = createServantIOR(partner);
        return servantIORNew;
    }

    private IOR createServantIOR(PartnerVersion partner) {
        // The value handler's codebase is told the partner's version before it is wrapped in a tie
        // and connected.
        RunTime codeBase = Util.createValueHandler().getRunTimeCodeBase();
        if (codeBase instanceof PartnerVersion) {
            ((PartnerVersion) codeBase).setPartnerVersion(partner.getPartnerMajor(), partner.getPartnerMinor());
            ((PartnerVersion) codeBase).setPartnerExtended(partner.getPartnerExtended());
        }

        ObjectImpl tie = new CodeBase_Tie((CodeBaseOperations) codeBase);
        connect(tie);
        return ((ClientSubcontract) tie._get_delegate()).marshal();
    }

    protected void register_initial_reference(String identifier, org.omg.CORBA.Object obj) throws InvalidName {
        initialReferenceClient.register_initial_reference(identifier, obj);
    }

    INSRegistry getINSRegistry() {
        // Created on first use and handed to the subcontract registry at the same time.
        if (insRegistry == null) {
            insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB) this);
            ((SubcontractRegistry) getSubcontractRegistry()).setINSRegistry(insRegistry);
        }
        return insRegistry;
    }

    public PMIPlugin getPMIServer() {
        // A null result is not cached, so the lookup is retried on every call until the plugin
        // exists.
        if (pmiServer == null && pluginRegistry != null)
            pmiServer = (PMIPlugin) pluginRegistry.getElement("com.ibm.CORBA.iiop.PMIPlugin");
        return pmiServer;
    }

    public LSDPlugin getLSDPlugin() {
        if (lsdPlugin == null && pluginRegistry != null)
            lsdPlugin = (LSDPlugin) pluginRegistry.getElement("com.ibm.CORBA.iiop.LSDPlugin");
        return lsdPlugin;
    }

    /*** Proxy invocation ***/

    public void setProxyInvoke(ServantObjectImpl servantObject) {
        // proxyInvoke is a static ThreadLocal, so the setting is per thread and shared by all ORBs
        // used on that thread.
        proxyInvoke.set(servantObject);
    }

    public ServantObjectImpl getProxyInvoke() {
        return (ServantObjectImpl) proxyInvoke.get();
    }

    public void clearProxyInvoke() {
        proxyInvoke.set(null);
    }

    public boolean getCopyObjectProxyFlag() {
        boolean flag = false;
        // false when no servant object is set on this thread.
        ServantObjectImpl servantObject = (ServantObjectImpl) proxyInvoke.get();
        if (servantObject != null)
            flag = servantObject.typeMismatch;
        return flag;
    }


    // Property name prefixes for interceptor initializers and plugins
    private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
    private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";

    // attributes for resilient request invocation
    private static final int MAX_RETRY_COUNT = 10;
    /**
     * Limits in milliseconds, for example 60 * 1000 is one minute.
     */
    private static final int MAX_RETRY_DELAY = 60 * 1000;
    private static final int MAX_REQUEST_TIMEOUT = 300 * 1000;
    private static final int MAX_LOCATE_REQUEST_TIMEOUT = 300 * 1000;

    private static final int MAX_FRAGMENT_TIMEOUT = 600 * 1000;
    private static final int DEFAULT_FRAGMENT_TIMEOUT = 300 * 1000;

    /**
     * Defaults and bounds for the open-connection marks checked in parseProperties.
     */
    private static final int DEFAULT_HIGH_WATER_MARK = 240;
    private static final int DEFAULT_LOW_WATER_MARK  = 100;
    private static final int MIN_HIGH_WATER_MARK = 10;
    private static final int MIN_HIGH_LOW_DELTA = 5;

    private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

    private short extendedVersionId = 0;
    private ServiceContext partnerVersionCtx = null;
    private CodeSetComponentInfo nativeCodeset = null;
    /**
     * Bootstrap port used when none is configured or it does not parse.
     */
    static final int defaultInitialServicesPort = 2809;

    protected InitialReferenceClient initialReferenceClient;
    protected IOR servantIOROld = null;
    protected IOR servantIORNew = null;

    // local private vectors
    private Vector _dynamicRequests;

    // Signalled when a deferred response has been received
    SynchVariable _svResponseReceived;

    private INSRegistry insRegistry = null;

    /**
     * Static, so RAS setup happens once for all ORBs in the JVM.
     */
    private static Boolean ORBRasInitialized = new Boolean(false);
    /** Per-thread servant object used for proxy invocations. */
    private static ThreadLocal proxyInvoke = new ThreadLocal();

    protected String ORBInitialHost = "";
    /**
     * 0 until parseProperties reads a BootstrapPort that parses.
     */
    protected int ORBInitialPort;
    protected String ORBServerHost = "";
    protected int ORBServerPort = 0;
    protected String appletHost = "";
    protected URL appletCodeBase = null;
    protected int charEncoding  = 65537;
    protected int wcharEncoding = 65792;
    protected int wcharDefault  = 0;
    protected int serverId  = -1;
    protected String[] arguments = null;

    private static Class thisClass = ORB.class;

    protected Properties propList;
    protected List interceptorList;
    protected List pluginList;
    protected Map propManagers; // Map<String propName, PropertyManager manager>
    protected BuiltinPropertyManager orbPropMgr;
    protected Properties initProps = null;

    protected Applet initApplet = null;

    protected int bufferSize     = 2048;
    protected int fragmentSize   = 1024;
    protected boolean useLocateRequest = false;
    protected int queueDepth = 0;          // Queue Depth (Backlog)

    // Plugin Registry for subcontract, Transport and thread pool
    protected PluginRegistry pluginRegistry;

    // Plugin for subcontract
    protected SubcontractInit scInit;

    /*
     *  ORB interceptor manager
     */
    protected InterceptorManager interceptorManager;

    protected ObjectResolver objectResolver = null;

    protected boolean debug = false;

    protected boolean isRunningInApplet = false;

    // Lock used by run() to wait for shutdown
    protected Object shutdownObj  = new Object();
    private   ThreadPool fThreadPool = null;
    /**
     * Created with new Boolean so each ORB locks its own object rather than the shared
     * Boolean.TRUE.
     */
    private   Boolean fThreadPoolKey = new Boolean(true);
    private   ReaderPool fReaderPool = null;
    private   Boolean fReaderPoolKey = new Boolean(true);
    private   Boolean fTransportKey = new Boolean(true);

    // Workload management plugin
    private   WLMPlugin fWLMPlugin = null;


    // Private variables used for TypeCode management
    private static Hashtable typeCodeMap;
    /**
     * Holds the single cached TypeCode until a second one forces creation of the shared table.
     */
    private String savedId = null;
    private TypeCodeImpl savedCode = null;

    protected Hashtable valueFactoryCache = new Hashtable();

   // attributes for resilient request invocation

    private int requestRetriesCount = 1; // default for request retry
    private int requestRetriesDelay = 0; // and delay
    /**
     * 0 means the read is not timed. Set values are in milliseconds.
     */
    private int requestTimeout = 0; // Do not time the read of the request
    private int locateRequestTimeout = 0; // Do not time the read of the locate request
    /**
     * Milliseconds. Negative configured values fall back to this default.
     */
    protected int fragmentTimeout = DEFAULT_FRAGMENT_TIMEOUT; // waiting for more fragments

    private boolean noLocalInterceptors = false;

    private int highWaterMark = DEFAULT_HIGH_WATER_MARK;
    private int lowWaterMark  = DEFAULT_LOW_WATER_MARK;

    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;

}
