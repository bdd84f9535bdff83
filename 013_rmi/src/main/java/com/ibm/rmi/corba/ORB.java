/*
 * Provides the shared core of a CORBA ORB: it gathers configuration, drives start-up, tracks a
 * lifecycle state, and implements the standard ORB operations. Start-up runs through
 * set_parameters and then orbParameters. That path sets the state to ACTIVE, collects plugin and
 * interceptor class names, and reads properties from the Java lib and user-home property files,
 * system properties, the init Properties and either command-line arguments or applet parameters.
 * It then parses those values into fields, loads plugins in groups, registers initial references,
 * runs interceptor initializers and finally sets the state to INITIALIZED. Most public operations
 * first call checkState against that state. The concrete subclass supplies stream creation and the
 * client GIOP object.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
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
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;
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
 * Subclasses must provide the stream factories and getClientGIOP. Several methods cast this to
 * com.ibm.CORBA.iiop.ORB or com.ibm.rmi.iiop.ORB, so a concrete instance that is not of those
 * types fails with ClassCastException during start-up or when connecting objects.
 */
public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory {

    /**
     * Requests handed to send_multiple_requests_deferred stay here until get_next_response returns
     * them; poll_next_response scans this list without removing anything.
     */
    private Vector _dynamicRequests;

    /**
     * Both a flag and a monitor: notifyResponse sets it and wakes a waiter, and get_next_response
     * clears it and waits on it.
     */
    SynchVariable _svResponseReceived;

    /**
     * Empties and drops the static type-code map shared by every instance, so getTypeCode falls
     * back to each instance's single saved entry until setTypeCode builds a new map; it reports
     * true whether or not clearing threw.
     */
    private static boolean ibmJVMTidyUp() {
        try {
            if (null != typeCodeMap) {
                typeCodeMap.clear();
                typeCodeMap = null;
            }
            return true;
        } catch (Exception exception) {
            return true;
        }
    }

    /**
     * Stays null until orbParameters creates the registry, which is why the plugin getters test it
     * for null.
     */
    public PluginRegistry pluginRegistry() {
        return pluginRegistry;
    }

    /**
     * Throws through checkState when the ORB is not initialized, shut down or destroyed.
     */
    public InterceptorManager getInterceptorManager() {
        checkState();
        return interceptorManager;
    }

    /**
     * Built on the first call and then reused, so every disconnected stub shares the same delegate
     * instance.
     */
    public DisconnectedDelegate getDisconnectedDelegate() {
        if (null == disconnectedDelegate)
            disconnectedDelegate = new DisconnectedDelegate();
        return disconnectedDelegate;
    }

    /**
     * The order matters: plugin groups one and two must already have put the thread pool and
     * reader pool elements into the registry, because setThreadPool and setReaderPool throw
     * NullPointerException on null. Group three is loaded only after both pools are set, and the
     * transport is read after it.
     */
    protected void initializePrereqPlugins(List list) {
        pluginRegistry.loadPrereqPluginsGroupOne(list);
        pluginRegistry.loadPrereqPluginsGroupTwo(list);
        // Default subcontracts must exist before the next line asks for server subcontract 0.
        getSubcontractRegistry().registerDefaultSubcontracts();
        // The class object is looked up once and cached in serverDelegateClass. The comparison is
        // on the exact class, so a subclass installed as subcontract 0 does not trigger creation
        // of the bootstrap server.
        if (getSubcontractRegistry().getServerSubcontract(0).getClass() == (serverDelegateClass != null ? serverDelegateClass
                : (serverDelegateClass = classForName("com.ibm.CORBA.iiop.ServerDelegate"))))
            ((com.ibm.CORBA.iiop.ORB) this).createBootstrapServer(null);
        setThreadPool((ThreadPool) pluginRegistry.getElement("com.ibm.CORBA.iiop.ThreadPool"));
        setReaderPool((ReaderPool) pluginRegistry.getElement("com.ibm.CORBA.transport.ReaderPool"));
        pluginRegistry.loadPrereqPluginsGroupThree(list);
        setTransport((Transport) pluginRegistry.getElement("com.ibm.CORBA.transport.Transport"));
    }

    /**
     * Runs last in orbParameters, after the POA, DynAnyFactory and interceptors, so these plugins
     * can rely on those initial references already existing.
     */
    protected void initializePlugins(List list) {
        pluginRegistry.loadPlugins(list);
    }

    /**
     * CodecFactory and PICurrent are registered before the initializers in list run, so they
     * already exist when pre-init and post-init are called. A name clash surfaces as InvalidName
     * and becomes INTERNAL with COMPLETED_NO.
     */
    protected void initializeInterceptors(List list) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "initializeInterceptors:420");
        CodecFactoryImpl codecfactoryimpl = new CodecFactoryImpl(this);
        CurrentImpl currentimpl = new CurrentImpl(this);
        try {
            register_initial_reference("CodecFactory", codecfactoryimpl);
            register_initial_reference("PICurrent", currentimpl);
        } catch (InvalidName invalidname) {
            ORBRas.orbTrcLogger.exception(4104L, this, "initializeInterceptors:432", invalidname);
            throw new INTERNAL("initializeInterceptors:" + invalidname.getMessage(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
        InterceptorManager interceptormanager = getInterceptorManager();
        // Whatever runPreInit returns is handed straight to runPostInit, so the same initializer
        // set passes through both phases in order.
        interceptormanager.runPostInit(interceptormanager.runPreInit(list));
        // The PICurrent created above is given to the manager only after both phases have
        // finished.
        interceptormanager.initComplete(currentimpl);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "initializeInterceptors:452");
    }

    /**
     * Any exception while building or registering the factory is logged and rethrown as INTERNAL,
     * so ORB start-up stops here on failure.
     */
    protected void initializeDynAnyFactory() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "initializeDynAnyFactory:463");
        try {
            register_initial_reference("DynAnyFactory", new DynAnyFactoryImpl(this));
        } catch (Exception exception) {
            ORBRas.orbTrcLogger.exception(4104L, this, "initializeDynAnyFactory:472", exception);
            throw new INTERNAL("initializeDynAnyFactory:" + exception.getMessage(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "initializeDynAnyFactory:481");
    }

    /**
     * POACurrent is registered before RootPOA. Creating the root POA needs this to be a
     * com.ibm.rmi.iiop.ORB, and any failure becomes INTERNAL.
     */
    protected void initializePOA() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "initializePOA:491");
        try {
            register_initial_reference("POACurrent", new POACurrent());
            register_initial_reference("RootPOA", POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB)this));
        } catch (Exception exception) {
            ORBRas.orbTrcLogger.exception(4104L, this, "initializePOA:502", exception);
            throw new INTERNAL("initializePOA:" + exception.getMessage(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "initializePOA:511");
    }

    /**
     * Sets up the two static RAS loggers once per class load; later calls see the flag set to TRUE
     * and return at once. The lock is taken on whatever Boolean the field holds at that moment,
     * and the field is switched to Boolean.TRUE only after both loggers exist.
     */
    private static void initializeORBRas(String className, boolean runningInApplet) {
        synchronized (ORBRasInitialized) {
            if (ORBRasInitialized.booleanValue())
                return;

            // A null or empty class name selects the default manager without trying to load
            // anything.
            boolean defaultORBRas = (className == null) || className.equals("") ? true : false;

            ORBRasManager orbrasmanager = null;
            if (!defaultORBRas)
                try {
                    // Loads the named manager class through the RMI-IIOP Util with no codebase or
                    // loader and needs a public no-argument constructor. Any failure prints to
                    // standard error and falls back to the default manager instead of aborting.
                    Class rasManagerClass = Util.loadClass(className, null, null);
                    orbrasmanager = (ORBRasManager) rasManagerClass.newInstance();
                } catch (Exception e) {
                    defaultORBRas = true;
                    System.err.println("Could not start RAS Manager " + className);
                    e.printStackTrace();
                }
            if (defaultORBRas)
                orbrasmanager = new DefaultORBRasManager();

            // Both loggers are created with the same four identifying strings and differ only in
            // the factory method used.
            ORBRas.orbMsgLogger = orbrasmanager.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas");

            ORBRas.orbTrcLogger = orbrasmanager.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas");

            // Recorded statically, so once one ORB has initialized RAS later instances do not
            // change this value.
            ORBRas.isRunningInApplet = runningInApplet;
            ORBRasInitialized = Boolean.TRUE;
        }
    }

    /**
     * Stores the flag, then lets the value of com.ibm.CORBA.Debug decide which loggers it applies
     * to.
     */
    private void setDebug(boolean flag) {
        debug = flag;
        setDebug(propList.getProperty("com.ibm.CORBA.Debug"), flag);
    }

    /**
     * "trace" affects only the trace logger and "message" only the message logger; null or any
     * other value, for example "all", switches both.
     */
    private void setDebug(String s, boolean flag) {
        if (s == null) {
            ORBRas.orbTrcLogger.setLogging(flag);
            ORBRas.orbMsgLogger.setLogging(flag);
        } else if (s.equals("trace"))
            ORBRas.orbTrcLogger.setLogging(flag);
        else if (s.equals("message"))
            ORBRas.orbMsgLogger.setLogging(flag);
        else {
            ORBRas.orbTrcLogger.setLogging(flag);
            ORBRas.orbMsgLogger.setLogging(flag);
        }
    }

    /**
     * Routes the output target from com.ibm.CORBA.Debug.Output with the same rule as setDebug:
     * trace only, message only, or both when Debug is unset or has any other value.
     */
    private void setDebugFile() {
        String s = propList.getProperty("com.ibm.CORBA.Debug.Output");
        String s1 = propList.getProperty("com.ibm.CORBA.Debug");
        if (s1 == null) {
            ORBRas.orbTrcLogger.setLoggingOutput(s);
            ORBRas.orbMsgLogger.setLoggingOutput(s);
        } else if (s1.equals("trace"))
            ORBRas.orbTrcLogger.setLoggingOutput(s);
        else if (s1.equals("message"))
            ORBRas.orbMsgLogger.setLoggingOutput(s);
        else {
            ORBRas.orbTrcLogger.setLoggingOutput(s);
            ORBRas.orbMsgLogger.setLoggingOutput(s);
        }
    }

    private void dprint(String s) {
        Utility.dprint(this, s);
    }

    /**
     * Returns -1 unless parseProperties read a numeric com.ibm.CORBA.ServerId outside applet mode.
     */
    protected int getServerId() {
        return serverId;
    }

    /**
     * Answers only for keys some PropertyManager claimed through readProperties; unclaimed or null
     * keys give null instead of reading propList.
     */
    protected String getProperty(String key) {
        if (key != null && propManagers.containsKey(key))
            return ((PropertyManager) propManagers.get(key)).getProperty(key);
        return null;
    }

    /**
     * Returns false without storing anything when no manager owns the key; otherwise the owning
     * manager decides.
     */
    public boolean setProperty(String key, String value) {
        if (key != null && propManagers.containsKey(key))
            return ((PropertyManager) propManagers.get(key)).setProperty(key, value);
        return false;
    }

    /**
     * Holds "" until com.ibm.CORBA.BootstrapHost is parsed.
     */
    protected String getBootstrapHost() {
        return ORBInitialHost;
    }

    protected String getLocalHost() {
        return ORBServerHost;
    }

    /**
     * Returns the local host's IP address as text; a lookup failure is logged and rethrown as
     * INTERNAL, which aborts whichever default-filling method called it.
     */
    private String getLocalHost2() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception exception) {
            ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.corba.ORB", "getLocalHost2:722", exception);
            throw new INTERNAL("getLocalHost2:" + exception.getMessage(), 1229124995, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * A missing property reaches parseInt as null and throws NumberFormatException just like bad
     * text, so both cases fall to 2809. The default is written back into propList, so later reads
     * see "2809" as if it had been configured; for example "abc" becomes 2809.
     */
    protected int getBootstrapPort() {
        int i = 0;
        try {
            i = Integer.parseInt(propList.getProperty("com.ibm.CORBA.BootstrapPort"));
        } catch (NumberFormatException numberformatexception) {
            if (debug)
                dprint("caught exception while reading bootstrap server port number " + numberformatexception);
            i = 2809;
            propList.put("com.ibm.CORBA.BootstrapPort", String.valueOf(i));
        }
        return i;
    }

    /**
     * A malformed value is only logged, and the method then returns null just as when the property
     * is absent.
     */
    protected URL getInitialReferencesURL() {
        URL url = null;
        String s = propList.getProperty("com.ibm.CORBA.InitialReferencesURL");
        if (s != null)
            try {
                url = new URL(s);
            } catch (MalformedURLException malformedurlexception) {
                ORBRas.orbTrcLogger.exception(4104L, this, "getInitialReferencesURL:768", malformedurlexception);
            }
        return url;
    }

    /**
     * Missing or non-numeric values both give 0.
     */
    public synchronized int getListenerPort() {
        int i = 0;
        String s = propList.getProperty("com.ibm.CORBA.ListenerPort");
        if (s != null)
            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException numberformatexception) {
                if (debug)
                    dprint("caught exception while reading listener port number " + numberformatexception);
                i = 0;
            }
        return i;
    }

    /**
     * The null test runs outside the lock, so a pool that was never set fails fast with a
     * localized NullPointerException; the read itself happens under fThreadPoolKey.
     */
    protected ThreadPool getThreadPool() {
        if (fThreadPool == null) {
            NullPointerException nullpointerexception = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetThreadPool"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "getThreadPool:817", nullpointerexception.toString());
            throw nullpointerexception;
        }
        synchronized (fThreadPoolKey) {
            return fThreadPool;
        }
    }

    /**
     * Null is rejected before locking. When a different pool replaces an existing one, the old
     * pool's cleanup runs first under the same lock; setting the same instance again skips
     * cleanup.
     */
    protected void setThreadPool(ThreadPool threadpool) {
        if (threadpool == null) {
            NullPointerException nullpointerexception = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetThreadPool"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "setThreadPool:840", nullpointerexception.toString());
            throw nullpointerexception;
        }
        synchronized (fThreadPoolKey) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "setThreadPool:847", "Setting ThreadPool plugin={0}", threadpool);
            if (threadpool != fThreadPool && fThreadPool != null)
                fThreadPool.cleanup();
            fThreadPool = threadpool;
        }
    }

    /**
     * Same null-check-then-lock pattern as getThreadPool, using its own key object.
     */
    public ReaderPool getReaderPool() {
        if (fReaderPool == null) {
            NullPointerException nullpointerexception = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetReaderPool"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "getReaderPool:882", nullpointerexception.toString());
            throw nullpointerexception;
        }
        synchronized (fReaderPoolKey) {
            return fReaderPool;
        }
    }

    /**
     * Unlike setThreadPool, a replaced reader pool gets no cleanup call.
     */
    protected void setReaderPool(ReaderPool readerpool) {
        if (readerpool == null) {
            NullPointerException nullpointerexception = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetReaderPool"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "setReaderPool:904", nullpointerexception.toString());
            throw nullpointerexception;
        }
        synchronized (fReaderPoolKey) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "setReaderPool:911", "Setting ReaderPool plugin={0}", readerpool);
            fReaderPool = readerpool;
        }
    }

    /**
     * The transport itself is not kept here; it is handed to the transport manager while
     * fTransportKey is held.
     */
    protected void setTransport(Transport transport) {
        if (transport == null) {
            NullPointerException nullpointerexception = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetTransport"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "setTransport:947", nullpointerexception.toString());
            throw nullpointerexception;
        }
        synchronized (fTransportKey) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "setTransport:955", "Setting Transport plugin", transport);
            getTransportManager().setTransport(transport);
        }
    }

    /**
     * checkState(true) lets a shut-down (INACTIVE) ORB through and returns the state. A missing
     * plugin is remembered only once the state is INITIALIZED or later; while still ACTIVE during
     * start-up every call looks again, so a plugin loaded late in initialization can still be
     * found. A plugin that is found is cached at once.
     */
    public WLMPlugin getWLMPlugin() {
        if (checkedWLMPlugin)
            return fWLMPlugin;
        int i = checkState(true);
        if (pluginRegistry != null)
            fWLMPlugin = (WLMPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.WLMPlugin");
        if (fWLMPlugin != null || i > 1)
            checkedWLMPlugin = true;
        return fWLMPlugin;
    }

    protected ObjectResolver getObjectResolver() {
        return objectResolver;
    }

    /**
     * Needs an ObjectResolver, which only the application form of set_parameters reads from the
     * init properties. Registration goes through server subcontract 1 with a null user key; any
     * failure there becomes OBJ_ADAPTER with COMPLETED_NO.
     */
    public void register(org.omg.CORBA.Object obj, Profile profile) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "register:1037", obj.getClass().getName());
        if (objectResolver == null) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "register:1043", com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
            throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126548, CompletionStatus.COMPLETED_NO);
        }
        try {
            getSubcontractRegistry().getServerSubcontract(1).createObjref(null, obj, profile);
        } catch (Exception exception) {
            ORBRas.orbTrcLogger.exception(4104L, this, "register:1059", exception);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + exception.getMessage(), 1229126539, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "register:1069");
    }

    /**
     * Wraps the raw bytes in a UserKeyImpl and takes the keyed path.
     */
    public void register(org.omg.CORBA.Object obj, byte abyte0[], Profile profile) {
        register(obj, new UserKeyImpl(abyte0), profile);
    }

    /**
     * Same checks as the key-less register, but passes the caller's key so the object reference is
     * created under it.
     */
    public void register(org.omg.CORBA.Object obj, UserKey key, Profile profile) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "register:1098", obj.getClass().getName());
        if (objectResolver == null) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "register:1104", com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
            throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126549, CompletionStatus.COMPLETED_NO);
        }
        try {
            getSubcontractRegistry().getServerSubcontract(1).createObjref(key, obj, profile);
        } catch (Exception exception) {
            ORBRas.orbTrcLogger.exception(4104L, this, "register:1121", exception);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:" + exception.getMessage(), 1229126540, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "register:1131");
    }

    /**
     * Every failure from disconnect, including an OBJ_ADAPTER it threw itself, is rewrapped with
     * COMPLETED_MAYBE and a new minor code.
     */
    public void unregister(org.omg.CORBA.Object obj) {
        try {
            disconnect(obj);
        } catch (Exception exception) {
            ORBRas.orbTrcLogger.exception(4104L, this, "unregister:1149", exception);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:" + exception.getMessage(), 1229126541, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Applet start-up: the applet's codebase host becomes appletHost before orbParameters runs,
     * and no ObjectResolver is taken from the properties.
     */
    protected void set_parameters(Applet applet, Properties properties) {
        isRunningInApplet = true;
        initApplet = applet;
        initProps = properties;
        if (applet != null) {
            appletHost = initApplet.getCodeBase().getHost();
            appletCodeBase = initApplet.getCodeBase();
        }
        orbParameters(null, applet, properties);
    }

    /**
     * The resolver is read with get rather than getProperty because it is an object, not a string.
     * Transports are started only when a listener port ended up in propList after parsing.
     */
    protected void set_parameters(String args[], Properties properties) {
        isRunningInApplet = false;
        arguments = args;
        initProps = properties;
        if (properties != null)
            objectResolver = (ObjectResolver) initProps.get("com.ibm.CORBA.ObjectResolver");
        orbParameters(args, null, properties);
        if (propList.getProperty("com.ibm.CORBA.ListenerPort") != null)
            getTransportManager().initTransports();
    }

    /**
     * The state becomes ACTIVE first so the checkState calls made during start-up pass. If any
     * later step throws, the state stays ACTIVE and never reaches INITIALIZED, which also keeps
     * the plugin getters from caching a missing plugin.
     */
    protected void orbParameters(String args[], Applet applet, Properties properties) {
        setState(ACTIVE);
        pluginRegistry = new PluginRegistry(this);
        interceptorManager = new InterceptorManager(this);
        interceptorList = new ArrayList();
        pluginList = new ArrayList();
        propManagers = new HashMap();
        // The built-in manager supplies propList, so the ORB's own property names are claimed by
        // it before any other manager can claim them.
        orbPropMgr = new BuiltinPropertyManager((com.ibm.CORBA.iiop.ORB)this);
        propList = orbPropMgr.getProperties();

        // Plugin and interceptor names are collected before properties are parsed, because parsing
        // and the later init steps need those lists already filled.
        extractPlugins(interceptorList, pluginList, getSystemPropertyList(), properties);
        parseProperties(propList);

        // A separate pool sized to fragments is created only when fragmentation is on and the
        // fragment size differs from the stream's default buffer size; otherwise getBufferPool
        // returns null.
        if ((fragmentSize > 0) && (fragmentSize != CDROutputStream.getDefaultBufferSize()))
            bufferPool = new BufferPool("fragBufferPool", fragmentSize, outputBufferListSize);

        initializePrereqPlugins(pluginList);
        // Initial references come first from the argument list and then from the init properties.
        initialReferenceClient.setDefaultRefs(args);
        initialReferenceClient.setDefaultRefsFromProperties(properties);
        // The POA, DynAnyFactory and interceptors are set up after the prerequisite plugins and
        // before the remaining plugins.
        initializePOA();
        initializeDynAnyFactory();
        initializeInterceptors(interceptorList);
        initializePlugins(pluginList);
        setState(INITIALIZED);
    }

    /**
     * Returns a fresh array copy, so callers cannot change the manager's own name array.
     */
    protected String[] getPropertyNames() {
        String names[] = orbPropMgr.getPropertyNames();
        int count = names.length;
        String _names[] = new String[count];
        System.arraycopy(names, 0, _names, 0, count);
        return _names;
    }

    /**
     * Here every -ORB option takes a value; a subclass can override this to mark options that
     * stand alone.
     */
    protected boolean singleParam(String s) {
        return false;
    }

    /**
     * Every argument starting with -ORB is copied under two names: substring(1) drops the dash and
     * substring(4) drops "-ORB". For example "-ORBInitialPort 900" stores
     * org.omg.CORBA.ORBInitialPort=900 and com.ibm.CORBA.InitialPort=900. A trailing option with
     * no value, or one followed by a null, is ignored.
     */
    protected void findPropertiesFromArgs(Properties properties, String args[], String propNames[]) {
        if (args == null)
            return;
        for (int i = 0; i < args.length; i++) {
            if ((args[i] == null) || !args[i].startsWith("-ORB")) {
                continue;
            }
            if (singleParam(args[i])) {
                // A single option stores itself as the value, so the value text includes the
                // leading dash.
                properties.put("org.omg.CORBA." + args[i].substring(1), args[i]);
                properties.put("com.ibm.CORBA." + args[i].substring(4), args[i]);
            } else if ((i + 1 < args.length) && (args[i + 1] != null)) {
                properties.put("org.omg.CORBA." + args[i].substring(1), args[i + 1]);
                properties.put("com.ibm.CORBA." + args[i].substring(4), args[i + 1]);
                // Skips the value just consumed so it is not examined as an option.
                i++;
            }
        }
    }

    /**
     * Copies each named applet parameter that is present, then rewrites every URL-valued property
     * as an absolute URL resolved against the applet's document base; a value that cannot be
     * resolved is left unchanged.
     */
    protected void findPropertiesFromApplet(Properties properties, Applet applet, String propNames[], String urlPropNames[]) {
        if (applet == null)
            return;

        for (int i = 0; i < propNames.length; i++) {
            String value = applet.getParameter(propNames[i]);
            if (value != null)
                properties.put(propNames[i], value);
        }

        for (int i = 0; i < urlPropNames.length; i++) {
            String value = properties.getProperty(urlPropNames[i]);
            if (value != null) {
                try {
                    URL urlValue = new URL(applet.getDocumentBase(), value);
                    properties.put(urlPropNames[i], urlValue.toExternalForm());
                } catch (MalformedURLException e) {
                }
            }
        }
    }

    /**
     * Runs inside doPrivileged, so the permission check is made against this class's code rather
     * than its callers.
     */
    private static String getSystemProperty(final String name) {
        return (String) AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                return System.getProperty(name);
            }
        });
    }

    /**
     * Same privileged pattern, returning the whole system property set used by extractPlugins.
     */
    private static Properties getSystemPropertyList() {
        return (Properties) AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                return System.getProperties();
            }
        });
    }

    /**
     * Claims every listed name for propManager; a name already claimed by any manager, including
     * this one, throws BAD_PARAM. Names claimed before the clash stay claimed. With no names it
     * returns empty Properties, claims nothing and allows a null manager.
     */
    protected Properties readProperties(PropertyManager propManager, String propNames[], String urlPropNames[]) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "readProperties:1449", propManager.getClass().getName());
        Properties properties = new Properties();
        if ((propNames != null) && (propNames.length != 0)) {
            if (propManager == null)
                throw new BAD_PARAM("PropertyManager is null", 1229124129, CompletionStatus.COMPLETED_NO);
            int count = propNames.length;
            for (int i = 0; i < count; i++) {
                if (propManagers.containsKey(propNames[i])) {
                    throw new BAD_PARAM("Invalid property name: " + propNames[i] + " already managed by " + propManagers.get(propNames[i]), 1229124130, CompletionStatus.COMPLETED_NO);
                }
                propManagers.put(propNames[i], propManager);
            }

            // Both candidate files use the same file name, one under the Java installation's lib
            // directory and one under the user's home.
            String libPropertiesFile = getSystemProperty("java.home") + File.separator + "lib" + File.separator + Constants.orb_properties;

            String homePropertiesFile = getSystemProperty("user.home") + File.separator + Constants.orb_properties;

            // Sources are merged in order, and each one overwrites the names set by earlier ones.
            // In an applet: lib file, home file, init properties, applet parameters. In an
            // application: lib file, home file, system properties, init properties, then
            // command-line arguments, so arguments win.
            if (isRunningInApplet) {
                findPropertiesFromProperties(properties, getPropertiesFromFile(libPropertiesFile), propNames);
                findPropertiesFromProperties(properties, getPropertiesFromFile(homePropertiesFile), propNames);
                findPropertiesFromProperties(properties, initProps, propNames);
                findPropertiesFromApplet(properties, initApplet, propNames, urlPropNames);
                // Deprecated names are checked last, so an old-style name fills a new one only
                // when no source set the new name.
                checkForDeprecatedProperties(properties);
            } else {
                findPropertiesFromProperties(properties, getPropertiesFromFile(libPropertiesFile), propNames);
                findPropertiesFromProperties(properties, getPropertiesFromFile(homePropertiesFile), propNames);
                findORBPropertiesFromSystem(properties, propNames);
                findPropertiesFromProperties(properties, initProps, propNames);
                findPropertiesFromArgs(properties, arguments, propNames);
                checkForDeprecatedProperties(properties);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "readProperties:1496", properties.toString().replace(' ', '\n'));
            return properties;
        } else {
            return properties;
        }
    }

    /**
     * Returns empty Properties when the file does not exist. Any read failure is logged, and
     * whatever was loaded before it is returned, so the result is never null.
     */
    private Properties getPropertiesFromFile(final String name) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getPropertiesFromFile:1507", "file: " + name);
        Properties properties = (Properties) AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                Properties properties = new Properties();
                try {
                    File file = new File(name);
                    if (!file.exists())
                        return properties;

                    FileInputStream fis = new FileInputStream(file);
                    try {
                        InputStream input = fis;
                        try {
                            properties.load(input);
                        } finally {
                            input.close();
                        }
                    } finally {
                        fis.close();
                    }
                } catch (Exception exception) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "getPropertiesFromFile:1539", exception);
                }
                return properties;
            }

        });
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getPropertiesFromFile:1551", "file successfully read");
        return properties;
    }

    /**
     * Only listed names are copied, and names absent from the system properties leave earlier
     * values in place.
     */
    private void findORBPropertiesFromSystem(Properties properties, String[] propNames) {
        for (int i = 0; i < propNames.length; i++) {
            String value = System.getProperty(propNames[i]);
            if (value != null)
                properties.put(propNames[i], value);
        }
    }

    /**
     * A null source is skipped. Only listed names are copied, and each copy overwrites the
     * destination's value, which is how later sources take precedence in readProperties.
     */
    protected void findPropertiesFromProperties(Properties destProperties, Properties sourceProperties, String propNames[]) {
        if (sourceProperties == null)
            return;

        for (int i = 0; i < propNames.length; i++) {
            Object value = sourceProperties.getProperty(propNames[i]);
            if (value != null) {
                if (value instanceof String)
                    destProperties.put(propNames[i], value);
            }
        }
    }

    /**
     * Scans the same two property files as readProperties, then system properties and the caller's
     * options. Because duplicates are skipped, each class keeps the position of its first
     * appearance in that order.
     */
    protected void extractPlugins(List interceptors, List plugins, Properties systemProperties, Properties optionsProps) {
        String sunPropertiesFile = getSystemProperty("java.home") + File.separator + "lib" + File.separator + Constants.orb_properties;

        String homePropertiesFile = getSystemProperty("user.home") + File.separator + Constants.orb_properties;

        extractPlugins(interceptors, plugins, getPropertiesFromFile(sunPropertiesFile));
        extractPlugins(interceptors, plugins, getPropertiesFromFile(homePropertiesFile));
        extractPlugins(interceptors, plugins, systemProperties);
        extractPlugins(interceptors, plugins, optionsProps);
    }

    /**
     * Only property names matter: the class name is the suffix after the prefix, and the value is
     * ignored. For example "org.omg.PortableInterceptor.ORBInitializerClass.a.B" adds "a.B" to
     * interceptors. An empty suffix or a name already listed is skipped.
     */
    protected void extractPlugins(List interceptors, List plugins, Properties properties) {
        if (properties == null)
            return;

        Enumeration props = properties.propertyNames();
        while (props.hasMoreElements()) {

            String propName = (String) props.nextElement();
            if (propName.startsWith(INIT_CLASS)) {

                String propValue = propName.substring(INIT_CLASS.length());
                if (propValue.length() > 0) {
                    if (interceptors.contains(propValue)) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, this, "extractPlugins:1631", "Interceptor: " + propValue + " skipped, already specified ");
                    } else {
                        interceptors.add(propValue);
                    }
                }
            } else if (propName.startsWith(PLUG_CLASS)) {
                String propValue = propName.substring(PLUG_CLASS.length());
                if (propValue.length() > 0) {
                    if (plugins.contains(propValue)) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, this, "extractPlugins:1643", "Plugin: " + propValue + " skipped, already specified ");
                    } else {
                        plugins.add(propValue);
                    }
                }
            }
        }
    }

    /**
     * The old name's value is used only when the new name is missing or empty, so an explicit
     * new-style setting always wins.
     */
    protected void checkForDeprecatedProperty(Properties properties, String newProperty, String oldProperty) {
        String value = properties.getProperty(newProperty);
        if (value == null || value.equals("")) {
            value = properties.getProperty(oldProperty);
            if (value != null)
                properties.put(newProperty, value);
        }
    }

    /**
     * Maps five standard or older property names onto the com.ibm.CORBA names that parseProperties
     * reads.
     */
    protected void checkForDeprecatedProperties(Properties properties) {
        checkForDeprecatedProperty(properties, "com.ibm.CORBA.BootstrapHost", "org.omg.CORBA.ORBInitialHost");
        checkForDeprecatedProperty(properties, "com.ibm.CORBA.BootstrapPort", "org.omg.CORBA.ORBInitialPort");
        checkForDeprecatedProperty(properties, "com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices");
        checkForDeprecatedProperty(properties, "com.ibm.CORBA.ListenerPort", "com.sun.CORBA.ORBServerPort");
        checkForDeprecatedProperty(properties, "com.ibm.CORBA.LocalHost", "com.sun.CORBA.ORBServerHost");
    }

    /**
     * For applets the bootstrap host defaults to the applet's codebase host. Like the application
     * variant, it fills the port with 2809 and the local host with this machine's address when
     * empty.
     */
    protected void checkAppletPropertyDefaults(Properties properties) {
        String s = properties.getProperty("com.ibm.CORBA.BootstrapHost");
        if (s == null || s.equals(""))
            properties.put("com.ibm.CORBA.BootstrapHost", appletHost);

        String s1 = properties.getProperty("com.ibm.CORBA.BootstrapPort");
        if (s1 == null || s1.equals(""))
            properties.put("com.ibm.CORBA.BootstrapPort", String.valueOf(2809));

        String s2 = properties.getProperty("com.ibm.CORBA.LocalHost");
        if (s2 == null || s2.equals(""))
            properties.put("com.ibm.CORBA.LocalHost", getLocalHost2());
    }

    /**
     * For applications both the bootstrap host and the local host default to this machine's IP
     * address; getLocalHost2 throws INTERNAL if it cannot be found.
     */
    protected void checkApplicationPropertyDefaults(Properties properties) {
        String s = properties.getProperty("com.ibm.CORBA.BootstrapHost");
        if (s == null || s.equals(""))
            properties.put("com.ibm.CORBA.BootstrapHost", getLocalHost2());

        String s1 = properties.getProperty("com.ibm.CORBA.BootstrapPort");
        if (s1 == null || s1.equals(""))
            properties.put("com.ibm.CORBA.BootstrapPort", String.valueOf(2809));

        String s2 = properties.getProperty("com.ibm.CORBA.LocalHost");
        if (s2 == null || s2.equals(""))
            properties.put("com.ibm.CORBA.LocalHost", getLocalHost2());
    }

    protected void checkPropertyDefaults(Properties properties) {
        if (isRunningInApplet)
            checkAppletPropertyDefaults(properties);
        else
            checkApplicationPropertyDefaults(properties);
    }

    /**
     * RAS must be initialized first, because every later branch logs through the static ORBRas
     * loggers. Unless noted otherwise, a malformed number leaves the field at its constructor
     * default and is logged.
     */
    protected void parseProperties(Properties properties) {
        initializeORBRas(properties.getProperty("com.ibm.CORBA.RasManager"), isRunningInApplet);

        if (properties.getProperty("com.ibm.CORBA.Debug") != null)
            setDebug(true);

        if (properties.getProperty("com.ibm.CORBA.Debug.Output") != null)
            setDebugFile();

        Version.logVersions();
        Version.checkVersions();
        String s = properties.getProperty("com.ibm.CORBA.BootstrapHost");
        if (s != null)
            ORBInitialHost = s;
        // The port goes to the initial-reference client only when it parses; a bad value leaves
        // ORBInitialPort at its previous value.
        String s1 = properties.getProperty("com.ibm.CORBA.BootstrapPort");
        if (s1 != null)
            try {
                ORBInitialPort = Integer.parseInt(s1);
                initialReferenceClient.setInitialServicesPort(ORBInitialPort);
            } catch (NumberFormatException numberformatexception) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:1783", numberformatexception);
            }
        s = properties.getProperty("com.ibm.CORBA.LocalHost");
        if (s != null)
            ORBServerHost = s;
        s1 = properties.getProperty("com.ibm.CORBA.ListenerPort");
        if (s1 != null)
            try {
                ORBServerPort = Integer.parseInt(s1);
            } catch (NumberFormatException numberformatexception1) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:1800", numberformatexception1);
            }
        String s2 = properties.getProperty("com.ibm.CORBA.InitialReferencesURL");
        if (s2 != null)
            try {
                initialReferenceClient.setServicesURL(new URL(s2));
            } catch (IOException ioexception) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:1812", ioexception);
            }
        // The Java encoding name is mapped to a code-set number. A result of 0 or either of the
        // two other listed codes is replaced with the fixed fallback value, and the unrecognized
        // name is traced.
        s2 = properties.getProperty("com.ibm.CORBA.ORBCharEncoding");
        if (s2 != null) {
            charEncoding = CodeSetMapping.mapFromJavaEncoding(s2);
            if ((charEncoding == 0) || (charEncoding == 65792) || (charEncoding == 65801)) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1827", "Unrecognized ORBCharEncoding specificed: " + s2);
                charEncoding = 83951617;
            }
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1836", "ORB Native Codeset (char) = " + CodeSetMapping.mapToJavaEncoding(charEncoding) + " (" + Integer.toHexString(charEncoding) + ")");
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1842", "ORB Native Codeset (wchar) = " + CodeSetMapping.mapToJavaEncoding(wcharEncoding) + " (" + Integer.toHexString(wcharEncoding) + ")");
        }
        // Any case of "UCS2" switches wcharDefault; other values leave it at 0.
        s2 = properties.getProperty("com.ibm.CORBA.ORBWCharDefault");
        if ((s2 != null) && s2.equalsIgnoreCase("UCS2"))
            wcharDefault = 65792;
        // Only the exact lower-case "true" enables callbacks; anything else, or no property,
        // disables them.
        String s3 = properties.getProperty("com.ibm.CORBA.enableClientCallbacks");
        if ((s3 != null) && s3.equals("true"))
            clientCallback = true;
        else
            clientCallback = false;
        // This flag can only be turned on here; it is never reset to false.
        s2 = properties.getProperty("com.ibm.CORBA.enableLocateRequest");
        if ((s2 != null) && s2.equals("true")) {
            useLocateRequest = true;
        }
        String s4 = properties.getProperty("com.ibm.CORBA.NoLocalInterceptors");
        if ((s4 != null) && s4.equals("true"))
            noLocalInterceptors = true;
        // Values below 24 are raised to 24, and a non-numeric value keeps 2048 silently without
        // logging.
        String s5 = properties.getProperty("com.ibm.CORBA.BufferSize");
        if (s5 != null)
            try {
                bufferSize = Integer.parseInt(s5);
                if (bufferSize < 24)
                    bufferSize = 24;
            } catch (NumberFormatException numberformatexception3) {
            }
        String s6 = properties.getProperty("com.ibm.CORBA.FragmentSize");
        if (s6 != null)
            try {
                fragmentSize = Integer.parseInt(s6);
            } catch (NumberFormatException numberformatexception4) {
            }
        // Applies to the 1024 default even without the property. A non-zero size is raised to at
        // least 64 and rounded down to a multiple of 8: 100 becomes 96, 30 becomes 64, and -5
        // becomes 64. Only 0 leaves fragmentation off.
        if (fragmentSize != 0) {
            if (fragmentSize < 64)
                fragmentSize = 64;
            fragmentSize = 8 * (fragmentSize / 8);
        }
        // The parsed value is used only by the fragment BufferPool created in orbParameters; a bad
        // value keeps 100 silently.
        String s7 = properties.getProperty("com.ibm.CORBA.MaxBufferPoolSize");
        if (s7 != null)
            try {
                outputBufferListSize = Integer.parseInt(s7);
            } catch (NumberFormatException numberformatexception5) {
            }
        // Clamped to the range 1 to MAX_RETRY_COUNT: 0 becomes 1 and 25 becomes 10.
        String s8 = properties.getProperty("com.ibm.CORBA.requestRetriesCount");
        if (s8 != null)
            try {
                requestRetriesCount = Integer.parseInt(s8);
                if (requestRetriesCount < 1) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1933", "requestRetriesCount was " + requestRetriesCount + "; set to 1");
                    requestRetriesCount = 1;
                }
                if (requestRetriesCount > MAX_RETRY_COUNT) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1942", "requestRetriesCount was " + requestRetriesCount + "; set to " + MAX_RETRY_COUNT);
                    requestRetriesCount = MAX_RETRY_COUNT;
                }
            } catch (NumberFormatException numberformatexception6) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:1950", numberformatexception6);
            }
        // Taken as given, with no scaling, and clamped to the range 0 to MAX_RETRY_DELAY.
        String s9 = properties.getProperty("com.ibm.CORBA.requestRetriesDelay");
        if (s9 != null)
            try {
                requestRetriesDelay = Integer.parseInt(s9);
                if (requestRetriesDelay < 0) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1964", "requestRetriesDelay was " + requestRetriesDelay + "; set to 0");
                    requestRetriesDelay = 0;
                }
                if (requestRetriesDelay > MAX_RETRY_DELAY) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1973", "requestRetriesDelay was " + requestRetriesDelay + "; set to " + MAX_RETRY_DELAY);
                    requestRetriesDelay = MAX_RETRY_DELAY;
                }
            } catch (NumberFormatException numberformatexception7) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:1981", numberformatexception7);
            }
        // The property is given in seconds and stored times 1000: 30 becomes 30000, and 400
        // becomes 400000, which is then capped at 300000. Inputs above 2147483 seconds overflow
        // int in the multiplication and are clamped according to the wrapped sign.
        String s10 = properties.getProperty("com.ibm.CORBA.RequestTimeout");
        if (s10 != null)
            try {
                requestTimeout = 1000 * Integer.parseInt(s10);
                if (requestTimeout < 0) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1997", "requestTimeout was " + requestTimeout + "; set to 1");
                    requestTimeout = 0;
                }
                if (requestTimeout > MAX_REQUEST_TIMEOUT) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2006", "requestTimeout was " + requestTimeout + "; set to " + MAX_REQUEST_TIMEOUT);
                    requestTimeout = MAX_REQUEST_TIMEOUT;
                }
            } catch (NumberFormatException numberformatexception8) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2014", numberformatexception8);
            }
        // Same seconds-to-thousandths scaling and clamping as RequestTimeout, with a separate
        // limit.
        String s11 = properties.getProperty("com.ibm.CORBA.LocateRequestTimeout");
        if (s11 != null)
            try {
                locateRequestTimeout = 1000 * Integer.parseInt(s11);
                if (locateRequestTimeout < 0) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2028", "locateRequestTimeout was " + locateRequestTimeout + "; set to 0");
                    locateRequestTimeout = 0;
                }
                if (locateRequestTimeout > MAX_LOCATE_REQUEST_TIMEOUT) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2037", "locateRequestTimeout was " + locateRequestTimeout + "; set to " + MAX_LOCATE_REQUEST_TIMEOUT);
                    locateRequestTimeout = MAX_LOCATE_REQUEST_TIMEOUT;
                }
            } catch (NumberFormatException numberformatexception9) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2045", numberformatexception9);
            }
        // Also scaled by 1000, but a negative value resets to DEFAULT_FRAGMENT_TIMEOUT instead of
        // 0, and values above 600000 are capped.
        String s12 = properties.getProperty("com.ibm.CORBA.FragmentTimeout");
        if (s12 != null)
            try {
                fragmentTimeout = 1000 * Integer.parseInt(s12);
                if (fragmentTimeout < 0) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2061", "fragmentTimeout was " + fragmentTimeout / 1000 + "; set to " + 300 + " s");
                    fragmentTimeout = DEFAULT_FRAGMENT_TIMEOUT;
                }
                if (fragmentTimeout > MAX_FRAGMENT_TIMEOUT) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2070", "fragmentTimeout was " + fragmentTimeout / 1000 + "; set to " + 600 + " s");
                    fragmentTimeout = MAX_FRAGMENT_TIMEOUT;
                }
            } catch (NumberFormatException numberformatexception10) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2078", numberformatexception10);
            }
        // Ignored when running in an applet, so serverId stays -1 there.
        String s13 = properties.getProperty("com.ibm.CORBA.ServerId");
        if ((s13 != null) && !isRunningInApplet)
            try {
                serverId = Integer.parseInt(s13);
            } catch (NumberFormatException numberformatexception11) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2093", numberformatexception11);
            }
        // Both marks are reset to their defaults on every call before the properties are applied.
        highWaterMark = DEFAULT_HIGH_WATER_MARK;
        lowWaterMark = DEFAULT_LOW_WATER_MARK;
        s2 = null;
        try {
            s2 = properties.getProperty("com.ibm.CORBA.MaxOpenConnections");
            if ((s2 != null) && !s2.equals("")) {
                int i = Integer.parseInt(s2);
                // Values of MIN_HIGH_WATER_MARK or less are ignored; for example 8 keeps 240.
                if (i > MIN_HIGH_WATER_MARK)
                    highWaterMark = i;
            }
        } catch (NumberFormatException numberformatexception12) {
            ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2112", numberformatexception12);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2118", "The value of the property com.ibm.CORBA.MaxOpenConnections\" is " + s2 + " The highWaterMark has been set to " + highWaterMark);
        s2 = null;
        try {
            s2 = properties.getProperty("com.ibm.CORBA.MinOpenConnections");
            if ((s2 != null) && !s2.equals("")) {
                int i = Integer.parseInt(s2);
                if (i > 0)
                    lowWaterMark = i;
            }
            // Keeps the low mark at least MIN_HIGH_LOW_DELTA below the high mark: with Max=20 and
            // Min=18, the low mark becomes 15.
            if (lowWaterMark >= highWaterMark - MIN_HIGH_LOW_DELTA)
                lowWaterMark = highWaterMark - MIN_HIGH_LOW_DELTA;
        } catch (NumberFormatException numberformatexception13) {
            ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2140", numberformatexception13);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2146", "The value of the property \"com.ibm.CORBA.MinOpenConnections\" is " + s2 + " The lowWaterMark has been set to " + lowWaterMark);
        // The floor of MIN_SOCKET_QUEUE_DEPTH applies only when the property is present; then even
        // a non-numeric value ends up as 50, while with no property queueDepth stays 0.
        s2 = properties.getProperty("com.ibm.CORBA.ServerSocketQueueDepth");
        if (s2 != null) {
            try {
                queueDepth = Integer.parseInt(s2);
            } catch (NumberFormatException numberformatexception14) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2163", numberformatexception14);
            }

            if (queueDepth < MIN_SOCKET_QUEUE_DEPTH)
                queueDepth = MIN_SOCKET_QUEUE_DEPTH;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2170", "ServerSocketQueueDepth is " + s2 + ". Value set to " + queueDepth);
        }
        String s14 = properties.getProperty("com.ibm.CORBA.GIOPAddressingDisposition");
        if (s14 != null) {
            try {
                // Only 0, 1 and 2 are accepted; any other short value becomes 0.
                addressingDisposition = Short.parseShort(s14);
                if ((addressingDisposition < 0) || (addressingDisposition > 2))
                    addressingDisposition = 0;
            } catch (NumberFormatException numberformatexception15) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2186", numberformatexception15);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties2191", "AddressingDisposition is " + s14 + ". Value set to " + addressingDisposition);
        }
        String s15 = properties.getProperty("com.ibm.CORBA.SendingContextRunTimeSupported");
        // Defaults to true when the property is absent; when present, Boolean.valueOf makes it
        // true only for "true" in any case.
        cbSupported = s15 == null ? true : Boolean.valueOf(s15).booleanValue();
        String s16 = properties.getProperty("com.ibm.CORBA.DynamicStubs");
        if (s16 != null) {
            // "true" enables proxy stubs (1) and "always" forces them (2); other values leave 0,
            // although the trace still reports them as enabled.
            if (s16.equals("true"))
                proxyStubs = 1;
            else if (s16.equals("always"))
                proxyStubs = 2;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2211", "Proxy stubs are enabled, value=" + s16);
        }
    }

    protected String getORBInitialHost() {
        return ORBInitialHost;
    }

    protected int getORBInitialPort() {
        return ORBInitialPort;
    }

    /**
     * Stays at the constructor's default code set unless ORBCharEncoding was parsed.
     */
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

    protected int getSocketQueueDepth() {
        return queueDepth;
    }

    /**
     * useProxyStubs is true for both "true" and "always"; forceProxyStubs only for "always".
     */
    public boolean useProxyStubs() {
        return proxyStubs > 0;
    }

    public boolean forceProxyStubs() {
        return proxyStubs > 1;
    }

    protected String getAppletHost() {
        return appletHost;
    }

    protected URL getAppletCodeBase() {
        return appletCodeBase;
    }

    /**
     * Uses the subclass's stream factory after the state check.
     */
    public OutputStream create_output_stream() {
        checkState();
        return newOutputStream();
    }

    /**
     * Clearing the cached context forces getPartnerServiceCtx to re-encode with the new extended
     * id on its next call.
     */
    protected void setPartnerExtended(short s) {
        extendedVersionId = s;
        partnerVersionCtx = null;
    }

    public short getPartnerExtended() {
        return extendedVersionId;
    }

    /**
     * Returns a fixed value that getPartnerServiceCtx encodes as an unsigned long.
     */
    public int getPartnerVersion() {
        return 336592897;
    }

    /**
     * Built once and cached: the endian marker, the extended id as an unsigned short and the
     * partner version as an unsigned long are written, and the bytes are wrapped in a service
     * context with a fixed id. The stream's buffer is released after its bytes have been taken.
     */
    protected ServiceContext getPartnerServiceCtx() {
        if (partnerVersionCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream cdroutputstream = newOutputStream();
            cdroutputstream.putEndian();
            cdroutputstream.write_ushort(getPartnerExtended());
            cdroutputstream.write_ulong(getPartnerVersion());
            partnerVersionCtx = new com.ibm.rmi.ServiceContext(1229081874, cdroutputstream.toByteArray());
            cdroutputstream.releaseBuffer();
        }
        return partnerVersionCtx;
    }

    /**
     * Built lazily from the encodings current at the first call, so later changes to charEncoding
     * or wcharEncoding are not reflected.
     */
    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        if (nativeCodeset == null)
            nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(getCharEncoding(), getWCharEncoding());
        return nativeCodeset;
    }

    /**
     * Cached after the first call: an endian marker and the single octet 2 under a fixed
     * service-context id, with the buffer released afterwards.
     */
    protected ServiceContext getStreamFormatVersionCtx() {
        if (streamFormatCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream cdroutputstream = newOutputStream();
            cdroutputstream.putEndian();
            cdroutputstream.write_octet((byte) 2);
            streamFormatCtx = new com.ibm.rmi.ServiceContext(17, cdroutputstream.toByteArray());
            cdroutputstream.releaseBuffer();
        }
        return streamFormatCtx;
    }

    protected String[] getArguments() {
        return arguments;
    }

    /**
     * Like create_operation_list, get_default_context, work_pending and perform_work, this always
     * throws NO_IMPLEMENT with its own minor code.
     */
    public Current get_current() {
        throw new NO_IMPLEMENT("get_current() not implemented", 1229125922, CompletionStatus.COMPLETED_NO);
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

    public boolean getCbSupported() {
        return cbSupported;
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

    public void setAddressingDisposition(short s) {
        addressingDisposition = s;
    }

    /**
     * The list and value factories below each pass checkState and then build the matching local
     * implementation object.
     */
    public NVList create_list(int i) {
        checkState();
        return new NVListImpl(this, i);
    }

    public NVList create_operation_list(org.omg.CORBA.Object obj) {
        throw new NO_IMPLEMENT("create_operation_list() not implemented", 1229125924, CompletionStatus.COMPLETED_NO);
    }

    public NamedValue create_named_value(String s, Any any, int i) {
        checkState();
        return new NamedValueImpl(this, s, any, i);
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
        throw new NO_IMPLEMENT("get_default_context() not implemented", 1229125926, CompletionStatus.COMPLETED_NO);
    }

    public Environment create_environment() {
        checkState();
        return new EnvironmentImpl();
    }

    /**
     * Sends in array order; an exception from one request stops the rest from being sent.
     */
    public void send_multiple_requests_oneway(Request request[]) {
        checkState();
        for (int i = 0; i < request.length; i++)
            request[i].send_oneway();
    }

    /**
     * All requests are added to the pending list before any thread starts, so poll_next_response
     * and get_next_response can see them at once. Each request gets its own new thread and must be
     * a RequestImpl or the cast fails.
     */
    public void send_multiple_requests_deferred(Request request[]) {
        checkState();
        for (int i = 0; i < request.length; i++)
            _dynamicRequests.addElement(request[i]);
        for (int i = 0; i < request.length; i++) {
            AsynchInvoke asynchinvoke = new AsynchInvoke(this, (RequestImpl) request[i], true);
            (new Thread(asynchinvoke)).start();
        }
    }

    /**
     * Reports true if any pending request has a response but removes nothing, so a following
     * get_next_response will return it.
     */
    public boolean poll_next_response() {
        checkState();
        for (Enumeration enumeration = _dynamicRequests.elements(); enumeration.hasMoreElements();) {
            Request request = (Request) enumeration.nextElement();
            if (request.poll_response())
                return true;
        }
        return false;
    }

    /**
     * Loops until some pending request is ready: it scans the list under its lock, completes the
     * first ready request with get_response, removes it and returns it. If none is ready it waits
     * on the response flag and scans again. Interrupts are swallowed, and with no pending requests
     * and no notification the call blocks indefinitely.
     */
    public Request get_next_response() throws WrongTransaction {
        checkState();
        do {
            synchronized (_svResponseReceived) {
                _svResponseReceived.reset();
            }
            Object obj = _dynamicRequests;
            synchronized (obj) {
                for (Enumeration enumeration = _dynamicRequests.elements(); enumeration.hasMoreElements();) {
                    Request request = (Request) enumeration.nextElement();
                    if (request.poll_response()) {
                        request.get_response();
                        _dynamicRequests.removeElement(request);
                        return request;
                    }
                }

            }
            obj = _svResponseReceived;
            synchronized (obj) {
                // The flag was cleared before the scan, so the wait loop ends on any signal raised
                // since then. The second reset leaves the flag cleared for the next round.
                do {
                    if (_svResponseReceived.value())
                        break;
                    try {
                        _svResponseReceived.wait();
                    } catch (InterruptedException interruptedexception) {
                    }
                } while (true);
                _svResponseReceived.reset();
            }
        } while (true);
    }

    /**
     * Sets the flag before notifying, so a get_next_response thread that is between its scan and
     * its wait still sees the signal; only one waiter is woken.
     */
    synchronized void notifyResponse() {
        synchronized (_svResponseReceived) {
            _svResponseReceived.set();
            _svResponseReceived.notify();
        }
    }

    /**
     * A DynamicStub is unwrapped to its real stub, and any other object must be an ObjectImpl. An
     * existing non-disconnected delegate is used as is; a missing delegate (BAD_OPERATION) or a
     * disconnected one causes the object to be connected first, through Stub.connect for RMI stubs
     * or connect otherwise. The delegate is then treated as a client subcontract and marshalled
     * into the IOR.
     */
    public IOR objectToIOR(org.omg.CORBA.Object obj) {
        if (obj == null)
            throw new BAD_PARAM("Cannot create IOR for null object reference", 1229124117, CompletionStatus.COMPLETED_NO);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "objectToIOR:2712", obj.getClass().getName());
        ObjectImpl stub = null;
        com.ibm.CORBA.iiop.ClientSubcontract clientsubcontract = null;
        if (obj instanceof DynamicStub)
            stub = ((DynamicStub) obj).getStub();
        else
            stub = (ObjectImpl) obj;
        try {
            Delegate delegate = stub._get_delegate();
            if (!(delegate instanceof DisconnectedDelegate))
                clientsubcontract = (com.ibm.CORBA.iiop.ClientSubcontract) delegate;
        } catch (BAD_OPERATION bad_operation) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "objectToIOR:2740", bad_operation.toString());
        }
        if (clientsubcontract == null) {
            if (!(stub instanceof Stub))
                connect(obj);
            else
                try {
                    ((Stub) stub).connect(this);
                } catch (RemoteException remoteexception) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "objectToIOR:2755", remoteexception.toString());
                }
            clientsubcontract = (com.ibm.CORBA.iiop.ClientSubcontract) stub._get_delegate();
        }
        IOR ior = clientsubcontract.marshal();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "objectToIOR:2769");
        return ior;
    }

    /**
     * Resolves through the same IorURL path used for stringified references instead of building
     * the object directly.
     */
    public org.omg.CORBA.Object IORToObject(IOR ior) {
        if (ior == null)
            throw new BAD_PARAM("Cannot create object from null IOR", 1229124139, CompletionStatus.COMPLETED_NO);
        ObjectURL objecturl = new IorURL(ior, this);
        return objecturl.resolve((com.ibm.CORBA.iiop.ORB)this);
    }

    /**
     * LocalObjects are rejected with MARSHAL, and null produces the stringified null IOR instead
     * of an error.
     */
    public String object_to_string(org.omg.CORBA.Object obj) {
        checkState();
        if ((obj != null) && (obj instanceof LocalObject))
            throw new MARSHAL("LocalObjects cannot be externalized with object_to_string", 1330446340, CompletionStatus.COMPLETED_NO);
        if (obj == null)
            return com.ibm.rmi.IOR.NULL.stringify(this);
        IOR ior = objectToIOR(obj);
        return ior.stringify();
    }

    /**
     * Parses the string into an ObjectURL and resolves it against this ORB after the state check.
     */
    public org.omg.CORBA.Object string_to_object(String s) {
        checkState();
        ObjectURL objecturl = createObjectURL(s);
        return objecturl.resolve((com.ibm.CORBA.iiop.ORB)this);
    }

    public static ObjectURL createObjectURL(String s) {
        return createObjectURL(s, 0);
    }

    /**
     * Chooses the parser by prefix: "corbaloc:" and "corbaname:" in any case, and "IOR:" only in
     * upper case. Anything else must be a URL whose first line is fetched and parsed again one
     * level deeper. Depths 0, 1 and 2 may each fetch; content that leads to depth 3 fails with
     * BAD_PARAM. An empty resource makes readLine return null, and the next level reports "String
     * is null".
     */
    private static ObjectURL createObjectURL(String s, int i) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4100L, "com.ibm.rmi.corba.ORB", "createObjectURL:2839", s, Integer.toString(i));
        if (i > MAX_OBJECT_URL_ITERATIONS)
            throw new BAD_PARAM("Too many ObjectURL indirections", 1330446343, CompletionStatus.COMPLETED_NO);
        if (s == null)
            throw new BAD_PARAM("String is null", 1330446343, CompletionStatus.COMPLETED_NO);
        s = s.trim();
        // The length test comes first so substring cannot throw on short input such as "corba".
        if (s.length() >= "corbaloc:".length() && "corbaloc:".equalsIgnoreCase(s.substring(0, "corbaloc:".length())))
            return new Corbaloc(s);
        if (s.length() >= "corbaname:".length() && "corbaname:".equalsIgnoreCase(s.substring(0, "corbaname:".length())))
            return new Corbaname(s);
        if (s.startsWith("IOR:"))
            return new IorURL(s);
        URL url;
        try {
            url = new URL(s);
        } catch (MalformedURLException malformedurlexception) {
            ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.corba.ORB", "createObjectURL:2894", malformedurlexception);
            throw new BAD_PARAM(s + ":" + malformedurlexception.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
        }
        // the URL's content is read as the actual object reference string
        try {
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(url.openStream()));
            try {
                s = bufferedreader.readLine();
            } finally {
                bufferedreader.close();
            }
        } catch (IOException ioexception) {
            ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.corba.ORB", "createObjectURL:2911", ioexception);
            throw new BAD_PARAM(s + ":" + ioexception.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
        }
        return createObjectURL(s, i + 1);
    }

    /**
     * Exports the object through server subcontract 0 using the transport manager's server IIOP
     * profile; any failure becomes OBJ_ADAPTER with COMPLETED_NO.
     */
    public void connect(org.omg.CORBA.Object obj) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "connect:2936", obj.getClass().getName());
        checkState();
        try {
            ServerSubcontract serversubcontract = getSubcontractRegistry().getServerSubcontract(0);
            serversubcontract.createObjref(null, obj, getTransportManager().getServerIIOPProfile());
        } catch (Exception exception) {
            ORBRas.orbTrcLogger.exception(4104L, this, "connect:2949", exception);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:" + exception.getMessage(), 1229126543, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "connect:2961");
    }

    /**
     * With client callbacks off this is plain connect. With them on, the object reference is
     * created with a null profile instead of the server profile.
     */
    public void internalConnect(org.omg.CORBA.Object obj) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "internalConnect:2971", obj.getClass().getName());
        if (!clientCallback) {
            connect(obj);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "internalConnect:2979");
            return;
        }
        try {
            ServerSubcontract serversubcontract = getSubcontractRegistry().getServerSubcontract(0);
            serversubcontract.createObjref(null, obj, null);
        } catch (Exception exception) {
            ORBRas.orbTrcLogger.exception(4104L, this, "internalConnect:2994", exception);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:" + exception.getMessage(), 1229126544, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "internalConnect:3005");
    }

    /**
     * Purges any cached stub for a tie first. Then it marshals the current delegate to find the
     * object key and asks the server subcontract that owns that key to destroy the reference. A
     * disconnected delegate, or a stub with no delegate (BAD_OPERATION), does nothing. An
     * OBJ_ADAPTER passes through unchanged, and any other failure becomes OBJ_ADAPTER with
     * COMPLETED_MAYBE.
     */
    public void disconnect(org.omg.CORBA.Object obj) {
        checkState();
        Utility.purgeStubForTie(obj);
        try {
            ObjectImpl stub = null;
            if (obj instanceof DynamicStub)
                stub = ((DynamicStub) obj).getStub();
            else
                stub = (ObjectImpl) obj;
            Delegate delegate = stub._get_delegate();
            if (!(delegate instanceof DisconnectedDelegate)) {
                IOR ior = ((com.ibm.CORBA.iiop.ClientSubcontract) delegate).marshal();
                ObjectKey objectkey = ior.getProfile().getObjectKeyObject();
                ServerSubcontract serversubcontract = getSubcontractRegistry().getServerSubcontract(objectkey);
                if (serversubcontract == null)
                    throw new OBJ_ADAPTER("Couldn't get subcontract for key " + objectkey, 1229126534, CompletionStatus.COMPLETED_MAYBE);
                serversubcontract.destroyObjref(obj);
            }
        } catch (BAD_OPERATION bad_operation) {
        } catch (OBJ_ADAPTER obj_adapter) {
            throw obj_adapter;
        } catch (Exception exception) {
            ORBRas.orbTrcLogger.exception(4104L, this, "disconnect:3053", exception);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + exception.getMessage(), 1229126545, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Primitive TypeCodes come from the implementation's static table; the factories below each
     * build a new TypeCodeImpl tied to this ORB after checkState.
     */
    public TypeCode get_primitive_tc(TCKind tckind) {
        checkState();
        return TypeCodeImpl.get_primitive_tc(tckind);
    }

    public TypeCode create_struct_tc(String s, String s1, StructMember astructmember[]) {
        checkState();
        return new TypeCodeImpl(this, 15, s, s1, astructmember);
    }

    public TypeCode create_union_tc(String s, String s1, TypeCode typecode, UnionMember aunionmember[]) {
        checkState();
        return new TypeCodeImpl(this, 16, s, s1, typecode, aunionmember);
    }

    public TypeCode create_enum_tc(String s, String s1, String as[]) {
        checkState();
        return new TypeCodeImpl(this, 17, s, s1, as);
    }

    public TypeCode create_alias_tc(String s, String s1, TypeCode typecode) {
        checkState();
        return new TypeCodeImpl(this, 21, s, s1, typecode);
    }

    public TypeCode create_exception_tc(String s, String s1, StructMember astructmember[]) {
        checkState();
        return new TypeCodeImpl(this, 22, s, s1, astructmember);
    }

    public TypeCode create_interface_tc(String s, String s1) {
        checkState();
        return new TypeCodeImpl(this, 14, s, s1);
    }

    public TypeCode create_string_tc(int i) {
        checkState();
        return new TypeCodeImpl(this, 18, i);
    }

    public TypeCode create_wstring_tc(int i) {
        checkState();
        return new TypeCodeImpl(this, 27, i);
    }

    public TypeCode create_sequence_tc(int i, TypeCode typecode) {
        checkState();
        return new TypeCodeImpl(this, 19, i, typecode);
    }

    public TypeCode create_recursive_sequence_tc(int i, int j) {
        checkState();
        return new TypeCodeImpl(this, 19, i, j);
    }

    public TypeCode create_array_tc(int i, TypeCode typecode) {
        checkState();
        return new TypeCodeImpl(this, 20, i, typecode);
    }

    public TypeCode create_native_tc(String s, String s1) {
        checkState();
        return new TypeCodeImpl(this, 31, s, s1);
    }

    public TypeCode create_abstract_interface_tc(String s, String s1) {
        checkState();
        return new TypeCodeImpl(this, 32, s, s1);
    }

    public TypeCode create_fixed_tc(short word0, short word1) {
        checkState();
        return new TypeCodeImpl(this, 28, word0, word1);
    }

    public TypeCode create_value_tc(String s, String s1, short word0, TypeCode typecode, ValueMember avaluemember[]) {
        checkState();
        // A null concrete base is replaced by a TypeCodeImpl built from 0, so the stored value
        // TypeCode never holds a null base.
        if (typecode == null)
            typecode = new TypeCodeImpl(0);
        return new TypeCodeImpl(this, 29, s, s1, word0, typecode, avaluemember);
    }

    public TypeCode create_recursive_tc(String s) {
        checkState();
        return new TypeCodeImpl(this, s);
    }

    public TypeCode create_value_box_tc(String s, String s1, TypeCode typecode) {
        checkState();
        return new TypeCodeImpl(this, 30, s, s1, typecode);
    }

    public Any create_any() {
        checkState();
        return new AnyImpl(this);
    }

    // The first entry is kept in savedId/savedCode; the shared map is only created for a second one.
    public synchronized void setTypeCode(String s, TypeCodeImpl codeimpl) {
        if (typeCodeMap == null) {
            if (savedId == null) {
                savedId = s;
                savedCode = codeimpl;
                return;
            }
            typeCodeMap = new Hashtable(64);
            typeCodeMap.put(savedId, savedCode);
            savedId = null;
            savedCode = null;
        }
        // typeCodeMap is static and shared by every instance, while the saved slot belongs to each
        // instance. Once any instance has created the map, other instances put their entries
        // straight into it.
        typeCodeMap.put(s, codeimpl);
    }

    /**
     * Not synchronized. Before the map exists, only the single saved id can match, and key must
     * then be non-null because equals is called on it.
     */
    public TypeCodeImpl getTypeCode(String key) {
        if (typeCodeMap == null) {
            if (savedId == null)
                return null;
            return key.equals(savedId) ? savedCode : null;
        } else
            return (TypeCodeImpl) typeCodeMap.get(key);
    }

    /**
     * Both this and resolve_initial_references delegate to the initial-reference client after the
     * state check.
     */
    public String[] list_initial_services() {
        checkState();
        return initialReferenceClient.list_initial_services();
    }

    public org.omg.CORBA.Object resolve_initial_references(String s) throws InvalidName {
        checkState();
        return initialReferenceClient.resolve_initial_references(s);
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String s, String remServices[]) throws InvalidName {
        return initialReferenceClient.resolve_initial_references_remote(s, remServices);
    }

    protected String[] list_initial_services_remote(String[] remServices) {
        return initialReferenceClient.list_initial_services_remote(remServices);
    }

    /**
     * Blocks until another thread notifies shutdownObj; an interrupt also ends the wait and the
     * method just returns.
     */
    public void run() {
        checkState();
        synchronized (shutdownObj) {
            try {
                shutdownObj.wait();
            } catch (InterruptedException interruptedexception) {
            }
        }
        return;
    }

    public boolean work_pending() {
        throw new NO_IMPLEMENT("work_pending() not implemented", 1229125929, CompletionStatus.COMPLETED_NO);
    }

    public void perform_work() {
        throw new NO_IMPLEMENT("perform_work() not implemented", 1229125930, CompletionStatus.COMPLETED_NO);
    }

    /**
     * A null id or factory gives BAD_PARAM. An installed J2EE container plugin may veto with
     * NO_PERMISSION, which is logged and rethrown. The result is the factory previously registered
     * under the id, or null.
     */
    public ValueFactory register_value_factory(String s, ValueFactory valuefactory) {
        if ((s == null) || (valuefactory == null))
            throw new BAD_PARAM((s == null ? "repositoryID" : s + ":valueFactory") + " is null", 1330446337, CompletionStatus.COMPLETED_NO);
        J2EEContainerPlugin j2eecontainerplugin = getJ2EEContainerPlugin();
        try {
            if (j2eecontainerplugin != null)
                j2eecontainerplugin.checkRegister_value_factory(s);
        } catch (NO_PERMISSION no_permission) {
            ORBRas.orbTrcLogger.exception(4104L, this, "register_value_factory:3515", no_permission);
            throw no_permission;
        }
        return (ValueFactory) valueFactoryCache.put(s, valuefactory);
    }

    /**
     * An id with no registered factory gives BAD_PARAM after the plugin check, so unregistering
     * twice fails the second time.
     */
    public void unregister_value_factory(String s) {
        if (s == null)
            throw new BAD_PARAM("repositoryID is null", 1330446337, CompletionStatus.COMPLETED_NO);
        J2EEContainerPlugin j2eecontainerplugin = getJ2EEContainerPlugin();
        try {
            if (j2eecontainerplugin != null)
                j2eecontainerplugin.checkUnregister_value_factory(s);
        } catch (NO_PERMISSION no_permission) {
            ORBRas.orbTrcLogger.exception(4104L, this, "unregister_value_factory:3549", no_permission);
            throw no_permission;
        }
        if (valueFactoryCache.remove(s) == null)
            throw new BAD_PARAM(s + " not in value factory cache", 1330446337, CompletionStatus.COMPLETED_NO);
        else
            return;
    }

    /**
     * The cache is tried first. A miss falls back to Utility.getFactory, and its result is not
     * stored in the cache. MARSHAL from that lookup is rethrown as BAD_PARAM.
     */
    public ValueFactory lookup_value_factory(String s) {
        ValueFactory valuefactory = (ValueFactory) valueFactoryCache.get(s);
        if (valuefactory != null)
            return valuefactory;
        try {
            valuefactory = Utility.getFactory(null, null, null, s);
        } catch (MARSHAL marshal) {
            ORBRas.orbTrcLogger.exception(4104L, this, "lookup_value_factory:3583", marshal);
            throw new BAD_PARAM(s + ":" + marshal.getMessage(), 1330446337, CompletionStatus.COMPLETED_NO);
        }
        return valuefactory;
    }

    /**
     * Keeps two cached codebase IORs: partners whose major version is below 0x1310 share one and
     * all others share the second. For example, major 0x1300 gets the old IOR. Each is created on
     * first use.
     */
    protected IOR getServantIOR(PartnerVersion partnerVersion) {
        if (partnerVersion.getPartnerMajor() < 0x1310)
            return servantIOROld != null ? servantIOROld : (servantIOROld = createServantIOR(partnerVersion));
        else
            return servantIORNew != null ? servantIORNew : (servantIORNew = createServantIOR(partnerVersion));
    }

    /**
     * Wraps a codebase implementation configured for the partner's versions in a tie and exports
     * it with connect. The tie's delegate is then marshalled into the IOR that gets cached.
     */
    private IOR createServantIOR(PartnerVersion partnerVersion) {
        FVDCodeBaseImpl codebaseimpl = new FVDCodeBaseImpl();
        codebaseimpl.setPartnerVersion(partnerVersion.getPartnerMajor(), partnerVersion.getPartnerMinor());
        codebaseimpl.setPartnerExtended(partnerVersion.getPartnerExtended());
        ObjectImpl objectimpl = new CodeBase_Tie(codebaseimpl);
        connect(objectimpl);
        com.ibm.CORBA.iiop.ClientSubcontract clientsubcontract = null;
        Delegate delegate = objectimpl._get_delegate();
        clientsubcontract = (com.ibm.CORBA.iiop.ClientSubcontract) delegate;
        return clientsubcontract.marshal();
    }

    protected void register_initial_reference(String s, org.omg.CORBA.Object obj) throws InvalidName {
        initialReferenceClient.register_initial_reference(s, obj);
    }

    /**
     * The existence test and the put run inside one synchronized block, so two registrations for
     * the same type cannot both succeed; the second gets BAD_INV_ORDER.
     */
    public void register_policy_factory(int i, PolicyFactory policyfactory) {
        Integer integer = new Integer(i);
        synchronized (policyFactories) {
            if (policyFactories.containsKey(integer))
                throw new BAD_INV_ORDER("A PolicyFactory already exists for PolicyType " + i, 1330446348, CompletionStatus.COMPLETED_NO);
            policyFactories.put(integer, policyfactory);
        }
    }

    public PolicyFactory get_policy_factory(int i) {
        Integer integer = new Integer(i);
        return (PolicyFactory) policyFactories.get(integer);
    }

    /**
     * A type with no registered factory gives PolicyError with reason 0; otherwise the factory
     * builds the policy from the Any.
     */
    public Policy create_policy(int i, Any any) throws PolicyError {
        checkState();
        Integer integer = new Integer(i);
        if (!policyFactories.containsKey(integer))
            throw new PolicyError("A PolicyFactory does not exist for PolicyType " + i, (short) 0);
        PolicyFactory policyfactory = (PolicyFactory) policyFactories.get(integer);
        return policyfactory.create_policy(i, any);
    }

    /**
     * Created on first use and handed to the subcontract registry at the same time, which requires
     * that registry to be a com.ibm.rmi.SubcontractRegistry.
     */
    INSRegistry getINSRegistry() {
        if (insRegistry == null) {
            insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB)this);
            ((com.ibm.rmi.SubcontractRegistry) getSubcontractRegistry()).setINSRegistry(insRegistry);
        }
        return insRegistry;
    }

    /**
     * Same caching rule as getWLMPlugin: a found plugin is kept, and a missing one is remembered
     * only once the state is INITIALIZED or later.
     */
    public PMIPlugin getPMIServer() {
        if (checkedPMIPlugin)
            return pmiServer;
        int i = checkState(true);
        if (pluginRegistry != null)
            pmiServer = (PMIPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.PMIPlugin");
        if (pmiServer != null || i > 1)
            checkedPMIPlugin = true;
        return pmiServer;
    }

    public LSDPlugin getLSDPlugin() {
        if (checkedLSDPlugin)
            return lsdPlugin;
        int i = checkState(true);
        if (pluginRegistry != null)
            lsdPlugin = (LSDPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.LSDPlugin");
        if (lsdPlugin != null || i > 1)
            checkedLSDPlugin = true;
        return lsdPlugin;
    }

    /**
     * Used by the value-factory methods to check permissions, with the same caching rule as the
     * other plugin getters.
     */
    public J2EEContainerPlugin getJ2EEContainerPlugin() {
        if (checkedJ2EEPlugin)
            return j2EEPlugin;
        int i = checkState(true);
        if (pluginRegistry != null)
            j2EEPlugin = (J2EEContainerPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.J2EEContainerPlugin");
        if (j2EEPlugin != null || i > 1)
            checkedJ2EEPlugin = true;
        return j2EEPlugin;
    }

    /**
     * Unlike the cached getters, this and both getPlugins methods look in the registry on every
     * call and reject a shut-down ORB.
     */
    public Plugin getPlugin(String s) {
        checkState();
        if (pluginRegistry == null)
            return null;
        return pluginRegistry.getPlugin(s);
    }

    public Plugin[] getPlugins(String s) {
        checkState();
        if (pluginRegistry == null)
            return null;
        return pluginRegistry.getPlugins(s);
    }

    public Plugin[] getPlugins() {
        checkState();
        if (pluginRegistry == null)
            return null;
        return pluginRegistry.getPlugins();
    }

    /**
     * The servant is stored per thread in a static ThreadLocal, so it is shared across ORB
     * instances on the same thread; clearProxyServantInvoke resets it to null.
     */
    public void setProxyServantInvoke(ServantObject servantObject) {
        proxyInvoke.set(servantObject);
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

    protected void setState(int i) {
        orbState = i;
    }

    protected void checkState() {
        checkState(false);
    }

    /**
     * NOTREADY throws BAD_INV_ORDER, and DESTROYED throws OBJECT_NOT_EXIST. INACTIVE throws
     * BAD_INV_ORDER unless flag is true. ACTIVE, INITIALIZED, SHUTDOWN and any unknown value pass,
     * and the state is returned for callers that compare it.
     */
    protected int checkState(boolean flag) {
        int i = getState();
        switch (i) {
        case ORB.NOTREADY:
            throw new BAD_INV_ORDER("ORB has not been initialized", 1229123845, CompletionStatus.COMPLETED_NO);

        case ORB.INACTIVE:
            if (!flag)
                throw new BAD_INV_ORDER("ORB has been shut down", 1330446340, CompletionStatus.COMPLETED_NO);
            break;

        case ORB.DESTROYED:
            throw new OBJECT_NOT_EXIST("ORB has been destroyed", 1229126692, CompletionStatus.COMPLETED_NO);

        case ORB.ACTIVE:
        case ORB.INITIALIZED:
        case ORB.SHUTDOWN:
        default:
            break;
        }
        return i;
    }

    public SubcontractRegistry getSubcontractRegistry() {
        return subcontractRegistry;
    }

    /**
     * The concrete ORB supplies its GIOP client and all CDR stream construction;
     * create_output_stream and the service-context builders depend on newOutputStream.
     */
    protected abstract ClientGIOP getClientGIOP();

    protected abstract CDRInputStream newInputStream(byte abyte0[], int i);

    protected abstract CDRInputStream newInputStream(byte abyte0[], int i, int j, int k);

    protected abstract CDRInputStream newInputStream(byte abyte0[], int i, boolean flag);

    protected abstract CDRInputStream newInputStream(byte abyte0[], int i, boolean flag, int j, int k);

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int i, int j);

    /**
     * Matches the fallback port that getBootstrapPort and the default-filling methods write.
     */
    static final int defaultInitialServicesPort = 2809;

    protected boolean debug;

    protected String ORBInitialHost;

    protected int ORBInitialPort;

    protected String ORBServerHost;

    protected int ORBServerPort;

    protected String appletHost;

    protected URL appletCodeBase;

    protected boolean isRunningInApplet;

    protected int charEncoding;

    protected int wcharEncoding;

    protected int wcharDefault;

    protected int bufferSize;

    protected int fragmentSize;

    protected int outputBufferListSize;

    protected int serverId;

    protected String arguments[];

    protected Properties initProps;

    protected Applet initApplet;

    protected boolean useLocateRequest;

    protected int queueDepth;

    protected int proxyStubs;

    protected PluginRegistry pluginRegistry;

    protected SubcontractRegistry subcontractRegistry;

    protected InterceptorManager interceptorManager;

    protected ObjectResolver objectResolver;

    /**
     * Monitor that run waits on until it is notified.
     */
    protected Object shutdownObj;

    protected InitialReferenceClient initialReferenceClient;

    /**
     * Static and shared across all ORB instances; it stays null until some instance stores a
     * second type code.
     */
    private static Hashtable typeCodeMap;

    /**
     * Together with savedCode, holds the first type code registered before the shared map exists.
     */
    private String savedId;

    private TypeCodeImpl savedCode;

    /**
     * Maps repository ids to registered value factories; lookups that fall back to
     * Utility.getFactory are not added here.
     */
    protected Hashtable valueFactoryCache;

    private int requestRetriesCount;

    private int requestRetriesDelay;

    private int requestTimeout;

    private int locateRequestTimeout;

    protected int fragmentTimeout;

    private boolean clientCallback;

    private boolean noLocalInterceptors;

    private boolean cbSupported;

    private int highWaterMark;

    private int lowWaterMark;

    private PMIPlugin pmiServer;

    private LSDPlugin lsdPlugin;

    private WLMPlugin fWLMPlugin;

    private J2EEContainerPlugin j2EEPlugin;

    private boolean checkedPMIPlugin;

    private boolean checkedLSDPlugin;

    private boolean checkedWLMPlugin;

    private boolean checkedJ2EEPlugin;

    private BufferPool bufferPool;

    private short addressingDisposition;

    private DisconnectedDelegate disconnectedDelegate;

    protected IOR servantIOROld;

    protected IOR servantIORNew;

    private static final String thisClassName = "com.ibm.rmi.corba.ORB";

    /**
     * Guards one-time RAS set-up for the whole class; it switches to TRUE only after both loggers
     * exist.
     */
    private static Boolean ORBRasInitialized;

    protected Properties propList;

    protected List interceptorList;

    protected List pluginList;

    protected Map propManagers;

    protected BuiltinPropertyManager orbPropMgr;

    private ThreadPool fThreadPool;

    /**
     * Each key is created with new Boolean, so every lock object is a distinct instance per ORB
     * rather than the shared Boolean.TRUE.
     */
    private Boolean fThreadPoolKey;

    private ReaderPool fReaderPool;

    private Boolean fReaderPoolKey;

    private Boolean fTransportKey;

    private static Class thisClass;

    /**
     * Lazily resolved class used to decide whether subcontract 0 needs a bootstrap server.
     */
    static Class serverDelegateClass;

    /**
     * Properties whose names start with this prefix name ORB initializer classes in their suffix.
     */
    private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";

    /**
     * Properties whose names start with this prefix name plugin classes in their suffix.
     */
    private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";

    /**
     * Upper bounds used to clamp the parsed retry, timeout and fragment settings; the timeouts are
     * in the property's seconds multiplied by 1000.
     */
    private static final int MAX_RETRY_COUNT = 10;

    private static final int MAX_RETRY_DELAY = 60000;

    private static final int MAX_REQUEST_TIMEOUT = 300000;

    private static final int MAX_LOCATE_REQUEST_TIMEOUT = 300000;

    private static final int MAX_FRAGMENT_TIMEOUT = 600000;

    private static final int DEFAULT_FRAGMENT_TIMEOUT = 300000;

    /**
     * Default and minimum values for the connection water marks and socket queue depth applied in
     * parseProperties.
     */
    private static final int DEFAULT_HIGH_WATER_MARK = 240;

    private static final int DEFAULT_LOW_WATER_MARK = 100;

    private static final int MIN_HIGH_WATER_MARK = 10;

    private static final int MIN_HIGH_LOW_DELTA = 5;

    private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

    private short extendedVersionId;

    private ServiceContext partnerVersionCtx;

    private ServiceContext streamFormatCtx;

    private CodeSetComponentInfo nativeCodeset;

    /**
     * Limits how deep createObjectURL may follow URL contents before failing.
     */
    private static final int MAX_OBJECT_URL_ITERATIONS = 2;

    private Map policyFactories;

    private INSRegistry insRegistry;

    /**
     * Per-thread slot for the proxy servant object, shared by every ORB instance.
     */
    private static ThreadLocal proxyInvoke;

    /**
     * Lifecycle states in ascending order. The plugin getters rely on the order, because they
     * treat any value above ACTIVE as final enough to cache a missing plugin.
     */
    public static final int NOTREADY = 0;

    public static final int ACTIVE = 1;

    public static final int INITIALIZED = 2;

    public static final int SHUTDOWN = 3;

    public static final int INACTIVE = 4;

    public static final int DESTROYED = 5;

    private int orbState;

    /**
     * Sets every configuration default and leaves the state at NOTREADY, so public operations fail
     * until orbParameters runs. The initial-reference client and subcontract registry are created
     * last, and the registry's cast requires this to be a com.ibm.CORBA.iiop.ORB.
     */
    protected ORB() {
        _dynamicRequests = new Vector();
        _svResponseReceived = new SynchVariable();
        debug = false;
        ORBInitialHost = "";
        ORBInitialPort = 0;
        ORBServerHost = "";
        ORBServerPort = 0;
        appletHost = "";
        appletCodeBase = null;
        isRunningInApplet = false;
        charEncoding = 65537;
        wcharEncoding = 65792;
        wcharDefault = 0;
        bufferSize = 2048;
        fragmentSize = 1024;
        outputBufferListSize = 100;
        serverId = -1;
        arguments = null;
        initProps = null;
        initApplet = null;
        useLocateRequest = false;
        queueDepth = 0;
        proxyStubs = 0;
        objectResolver = null;
        shutdownObj = new Object();
        requestRetriesCount = 1;
        requestRetriesDelay = 0;
        requestTimeout = 0;
        locateRequestTimeout = 0;
        fragmentTimeout = 300000;
        clientCallback = false;
        noLocalInterceptors = false;
        cbSupported = true;
        highWaterMark = 240;
        lowWaterMark = 100;
        checkedPMIPlugin = false;
        checkedLSDPlugin = false;
        checkedWLMPlugin = false;
        checkedJ2EEPlugin = false;
        addressingDisposition = 0;
        disconnectedDelegate = null;
        servantIOROld = null;
        servantIORNew = null;
        fThreadPool = null;
        fThreadPoolKey = new Boolean(true);
        fReaderPool = null;
        fReaderPoolKey = new Boolean(true);
        fTransportKey = new Boolean(true);
        extendedVersionId = 0;
        partnerVersionCtx = null;
        streamFormatCtx = null;
        nativeCodeset = null;
        policyFactories = Collections.synchronizedMap(new HashMap());
        insRegistry = null;
        orbState = NOTREADY;
        valueFactoryCache = new Hashtable();
        savedId = null;
        savedCode = null;
        initialReferenceClient = new InitialReferenceClient(this);
        subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB)this);
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so callers need no
     * checked-exception handling.
     */
    static Class classForName(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static {
        // Runs once per class load: RAS starts uninitialized, and the per-thread proxy slot is
        // created for all instances.
        ORBRasInitialized = new Boolean(false);
        thisClass = classForName("com.ibm.rmi.corba.ORB");
        proxyInvoke = new ThreadLocal();
    }
}
