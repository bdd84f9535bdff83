package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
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

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.PortableServer.Servant;

/**
 * An abstract IIOP-level ORB that owns the GIOP transport and handles
 * incoming server requests.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB
        implements RequestHandler
{
    // Class name for printing messages and for tracing
    private static final String CLASS = ORB.class.getName();

    // Our GIOP transport instance that supports this ORB
    protected GIOPImpl giopTransport;

    // The transient server ID, which is used for iiop
    private int  transientServerId = 0;

    // Our thread group
    protected ThreadGroup threadGroup;

    // The (relative) time that this process was loaded by the JVM
    public static long   orbLoadTime = System.currentTimeMillis() % 1000000L;

    /**
     * This is shared by every ORB built through this class and is read and written only under
     * lock_obj. Starting at -1 means the first ORB only has to avoid -1, which the loop rejects
     * anyway.
     */
    protected static int lastTransientServerId = -1;

    // Lock used while generating the transient server id
    private static final Object lock_obj = new Object();

    // Number of ORB instances; used to supply the ORB instance number
    public static int instanceCounter = 0;

    // Instance number
    public int thisInstanceNumber;

    // Argument types of the old connectRemote(Remote, boolean) method
    private static final Class[] oldConnectRemoteArgs = new Class[] {java.rmi.Remote.class, boolean.class};

    // Whether this class declares the old connectRemote method
    protected boolean hasOldConnectRemote = false;

    // Creators for each current object (set via registerCurrentCreator)
    private Hashtable currentCreators = new Hashtable();

    // Shutdown hook to shutdown transport when JVM is going down
    private java.lang.Thread exitHook = null;

    // ServiceContext holding GIOP stream format version
    private ServiceContext streamFormatCtx = null;

    protected ORB() {
        super();

        this.threadGroup = Thread.currentThread().getThreadGroup();

        synchronized(lock_obj)
        {
            do
            {
                // The low 32 bits of the clock become the id, so it can be negative; for example
                // 0x0000018A12345678 gives 0x12345678. If two ORBs are built in the same
                // millisecond, the loop spins until the clock moves on.
                this.transientServerId = (int) (System.currentTimeMillis() & 0x00000000FFFFFFFFL);
            }
            // The server id can't be -1 and must differ from the last one handed out
            while(transientServerId == -1 || transientServerId == lastTransientServerId);

            lastTransientServerId = transientServerId;
        }

        // Create our GIOP transport object
        this.giopTransport = new GIOPImpl(this,this);

        // The first ORB gets instance number 0; the number appears in the thread name below.
        synchronized(lock_obj)
        {
            this.thisInstanceNumber = instanceCounter++;
        }

        String name = Thread.currentThread().getName();
        // Only a creating thread that is unnamed or called "main" is renamed, e.g.
        // "P=123456:O=0:CT". The P part is orbLoadTime, which lies in 0..999999. setName runs
        // privileged so a security manager check uses this class's permissions.
        if (name == null || name.length() == 0 || name.equals("main"))
        {
            final String threadName = "P=" + orbLoadTime + ":" + "O=" + thisInstanceNumber + ":CT";

            java.security.AccessController.doPrivileged(
                new java.security.PrivilegedAction()
                    {
                        public Object run()
                        {
                            Thread.currentThread().setName(threadName);
                            return null;
                        }
                    }
            );
        }

        try
        {
            // The hook shuts the transport down at JVM exit. Its exceptions are swallowed so a
            // failing shutdown can't hold up exit. If registering fails, the ORB carries on with
            // exitHook left null, and shutdown then skips removing it.
            this.exitHook = (java.lang.Thread) java.security.AccessController.doPrivileged(
                new java.security.PrivilegedAction()
                    {
                        public Object run()
                        {
                            java.lang.Thread exitHook = new java.lang.Thread()
                                {
                                    public void run()
                                    {
                                        try
                                        {
                                            getTransport().shutdown();
                                        }
                                        catch(Exception ex)
                                        {
                                        }
                                    }
                                };

                            java.lang.Runtime.getRuntime().addShutdownHook(exitHook);

                            return exitHook;
                        }
                    }
            );
        }
        catch(Exception ex)
        {
            // If the failure arrives wrapped in a PrivilegedActionException, the wrapped cause is
            // traced instead of the wrapper.
            Exception nestedEx = ex;
            if(nestedEx instanceof java.security.PrivilegedActionException)
            {
                nestedEx = ((java.security.PrivilegedActionException) nestedEx).getException();
            }

            if(Trc.enabled())
            {
                Trc.info(Trc.FINE, nestedEx, CLASS, "<init>:315");
            }
        }

        try
        {
            // getDeclaredMethod looks only at the runtime class itself, so the flag is true only
            // when that concrete subclass declares connectRemote(Remote, boolean). Inherited
            // declarations don't count. A missing method throws NoSuchMethodException rather than
            // returning null, so the catch is what leaves the flag false.
            hasOldConnectRemote = (null != this.getClass().getDeclaredMethod("connectRemote", oldConnectRemoteArgs));
        }
        catch (Exception ex)
        {
           // Just leave hasOldConnectRemote = false
        }
    }
//-----------------------------------------
//     Portable Server methods
//-----------------------------------------

    public void set_delegate(Object target) {
        // Each Servant gets a fresh DelegateImpl bound to this ORB on every call. Anything else is
        // handled by the parent ORB.
        if (target instanceof org.omg.PortableServer.Servant) {
            DelegateImpl delegate = new DelegateImpl(this);
            ((Servant) target)._set_delegate(delegate);
        } else {
            super.set_delegate(target);
        }
    }

//-----------------------------------------
//     Access to GIOP Impl
//-----------------------------------------

    /**
     * Return the giopTransport as a client.
     */
    public ClientGIOP getClientGIOP()
    {
        checkState();
        return this.giopTransport;
    }

    /**
     * Return the giopTransport as a server.
     */
    public ServerGIOP getServerGIOP()
    {
        checkState();
        return this.giopTransport;
    }

    /**
     * Return the giopTransport as a TransportInterface.
     */
    public TransportInterface getTransport()
    {
        checkState();
        return this.giopTransport.getTransportInterface();
    }

    public boolean useChannelFramework()
    {
        return useCFW();
    }

    public void setTransportMode()
    {
        if(useCFW())
        {
            if(Trc.enabled())
            {
                Trc.info(Trc.FINE, "ChannelFramework", CLASS, "setTransportMode:379");
            }
            this.giopTransport.useChannelFrameworkTransport();
        }
        else
        {
            if(Trc.enabled())
            {
                Trc.info(Trc.FINE, "Pluggable", CLASS, "setTransportMode:383");
            }
            this.giopTransport.usePluggableTransport();
        }
    }

    /**
     * Return the Profile object representing the local implementation.
     */
    public Profile getServerIIOPProfile() {
        return getTransport().getServerIIOPProfile();
    }

//-----------------------------------------
//     Stream methods
//-----------------------------------------

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream()
    {
        return (com.ibm.CORBA.iiop.CDRInputStream) java.security.AccessController.doPrivileged(
            new java.security.PrivilegedAction()
            {
                public Object run()
                {
                    // The default input stream gets its own fresh 1024-byte buffer.
                    return new com.ibm.rmi.iiop.EncoderInputStream(ORB.this, new byte[1024], 1024);
                }
            }
        );
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(final byte[] buf, final int length)
    {
        return (com.ibm.CORBA.iiop.CDRInputStream) java.security.AccessController.doPrivileged(
            new java.security.PrivilegedAction()
            {
                public Object run()
                {
                return new com.ibm.rmi.iiop.EncoderInputStream(ORB.this, buf, length);
                }
            }
        );
    }

    // new string encoding for 'local' streams
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(final byte[] buf, final int length,
                                            final int char_encoding,final int wchar_encoding)
    {
         return (com.ibm.CORBA.iiop.CDRInputStream)
              java.security.AccessController.doPrivileged(
                  new java.security.PrivilegedAction()
                      {
                public Object run()
                {
                    // The stream reads its char and wchar data in the given code sets.
                    com.ibm.rmi.iiop.EncoderInputStream in = new com.ibm.rmi.iiop.EncoderInputStream(ORB.this, buf, length);
                    in.setCodeSets(char_encoding, wchar_encoding);
                    return in;
                }
            });
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(final byte[] buf, final int length, final boolean little_endian)
    {
        return (com.ibm.CORBA.iiop.CDRInputStream) java.security.AccessController.doPrivileged(
            new java.security.PrivilegedAction()
            {
                public Object run()
                {
                return new com.ibm.rmi.iiop.EncoderInputStream(ORB.this, buf, length, little_endian);
                }
            }
        );
    }

    // new string encoding for 'local' streams
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(final byte[] buf, final int length, final boolean little_endian,
                                            final int char_encoding, final int wchar_encoding)
    {
        return (com.ibm.CORBA.iiop.CDRInputStream) java.security.AccessController.doPrivileged(
           new java.security.PrivilegedAction()
           {
           public Object run()
           {
              com.ibm.rmi.iiop.EncoderInputStream in = new com.ibm.rmi.iiop.EncoderInputStream(ORB.this, buf, length, little_endian);
              in.setCodeSets(char_encoding, wchar_encoding);
              return in;
           }
        });
    }

    // create a new outputStream using the ORB's GIOP version.
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream()
    {
        return (com.ibm.CORBA.iiop.CDROutputStream) java.security.AccessController.doPrivileged(
            new java.security.PrivilegedAction()
            {
                public Object run()
                {
                return new com.ibm.rmi.iiop.EncoderOutputStream(ORB.this);
                }
            }
        );
    }

    // create a new outputstream using the supplied GIOP version.
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(final byte GIOPMajor,final byte GIOPMinor)
    {
        return (com.ibm.CORBA.iiop.CDROutputStream) java.security.AccessController.doPrivileged(
           new java.security.PrivilegedAction()
              {
            public Object run()
            {
                return new com.ibm.rmi.iiop.EncoderOutputStream(ORB.this, GIOPMajor, GIOPMinor);
            }
        });
    }

    // create a new outputStream using the ORB's GIOP version with the supplied char encodings.
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(final int char_encoding, final int wchar_encoding)
    {
        return (com.ibm.CORBA.iiop.CDROutputStream) java.security.AccessController.doPrivileged(
           new java.security.PrivilegedAction()
              {
               public Object run()
               {
                  return new com.ibm.rmi.iiop.EncoderOutputStream(ORB.this,
                                                                  char_encoding, wchar_encoding);
               }
                });
    }

    // create a new outputStream with the supplied connection using the ORB's GIOP version.
    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(final Connection c)
    {
        return (com.ibm.CORBA.iiop.IIOPOutputStream) java.security.AccessController.doPrivileged(
            new java.security.PrivilegedAction() {
            public Object run() {
                return new com.ibm.rmi.iiop.IIOPOutputStream(ORB.this, c);
            }
        });
    }

    // create a new outputStream with the supplied connection using the supplied GIOP version.
    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(final Connection c,
                                               final byte GIOPMajor, final byte GIOPMinor)
    {
        return (com.ibm.CORBA.iiop.IIOPOutputStream) java.security.AccessController.doPrivileged(
            new java.security.PrivilegedAction()
            {
                public Object run()
                {
                    return new com.ibm.rmi.iiop.IIOPOutputStream(ORB.this, c, GIOPMajor, GIOPMinor);
                }
            }
        );}

//-----------------------------------------
//     Lifecycle methods
//-----------------------------------------

    // -----------------------------------------
    // Protected methods overriding com.ibm.rmi.corba.ORB
    // -----------------------------------------

    public int getTransientServerId() {
        // The configured server id wins whenever it is non-negative, so this may not return the
        // transient id.
        return getServerId();
    }

    public String getORBId()
        {
            // With no ORB id set, the transient id in hex is used: 0x12345678 gives "12345678",
            // and a negative id such as -2 gives "fffffffe".
            String id = super.getORBId();
            if (id == null)
                return Integer.toHexString(this.transientServerId);
            return id;
        }

    // A negative server id means no server id is configured,
    // so the transientServerId is returned instead.
    public int getServerId() {

        int servId = super.getServerId();

        // Zero is a valid configured id; only negative values fall back to the transient id.
        if (servId < 0) return this.transientServerId;
        else
            return servId;
    }

    public org.omg.PortableInterceptor.Interceptor[] getInterceptors()
    {
        return ((InterceptorManager) getInterceptorManager()).getInterceptors();
    }

    public boolean registerServerSubcontract(String name,int serverId,int byteOffset) {
        return getSubcontractRegistry().registerServerSubcontract(name, serverId, byteOffset);
    }

    /**
     * Process a request received from a remote client and return a Response.
     * This method is provided so that non-IIOP transports can provide Requests
     * that can be processed by the ORB; the ServerRequest interface provides
     * all of the information necessary to exchange with the remote client.
     */
    public ServerResponse process(ServerRequest request)
    {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, "serverRequest=", request, CLASS, "process:590");
        }
        // Only ServerRequestReader requests are accepted; any other ServerRequest fails this cast
        // with ClassCastException.
        ServerRequestReader reader = (ServerRequestReader) request;

        // Get the ObjectKey and the Server Subcontract
        ObjectKey key = reader.getObjectKeyObject();

        if (Trc.enabled()) {
            Trc.info(Trc.FINER, "got object key: ", key, CLASS, "process:594");
        }

        ServerSubcontract server = subcontractRegistry.getServerSubcontract(key);

        if (Trc.enabled()) {
            Trc.info(Trc.FINER, "got server subcontract: ", server, CLASS, "process:597");
        }

        // An unknown key becomes an OBJ_ADAPTER reply with COMPLETED_NO, not a thrown exception.
        // The caller still gets a response to send.
        if (server == null) {
            return reader.createSystemExceptionResponse(new OBJ_ADAPTER(
                            1229126529,
                            CompletionStatus.COMPLETED_NO));
        }

        // A ForwardRequestWrapper is turned into a location forward reply;
        // any other exception is left to the caller.
        try {
            return server.dispatch(reader);
        } catch (ForwardRequestWrapper frw) {
            // A forward raised during dispatch becomes a location-forward reply carrying the
            // target's IOR.
            return reader.createLocationForward(objectToIOR(frw.forward.forward));
        }
    }

    /**
     * Return the IOR located by the server subcontract registered for the
     * given object key.  Throws OBJECT_NOT_EXIST if no subcontract is
     * registered for the key.
     */
    public IOR locate(ObjectKey key)
    {
        ServerSubcontract server = subcontractRegistry.getServerSubcontract(key);

        // Unlike process, locate throws for an unknown key instead of building a reply.
        if (server == null) {
            throw new OBJECT_NOT_EXIST("Couldn't find subcontract for key " + key,
                                       1229126533,
                                       CompletionStatus.COMPLETED_NO);
        }

        return server.locate(key);
    }

    /**
     * Return the ThreadGroup of all factory-created threads.
     */
    public ThreadGroup threadGroup()
    {
        return this.threadGroup;
    }

    /**
     * Return a reference to a possibly local implementation of the requested
     * object.  This call can return a reference that the caller doesn't have
     * the correct stub class for, in which case the caller must create one by
     * asking for a stub with the supplied IOR.  If this ORB is not the proper
     * owner of the local object, return null.
     */

    protected org.omg.CORBA.Object lookupLocalObject(Class target_class,
                                                     Class target_interface,
                                                     IOR   ior,
                                                     ObjectKey key)
    {
       if (Trc.enabled()) {
        Trc.begin1(Trc.FINEST, target_class, CLASS, "lookupLocalObject:643");
       }
       // Make sure this is supposed to be local
       // check the host name and value and the serverId value before proceeding
       Profile iiopProf = (Profile)ior.getProfile();
       String iiopProfHost = iiopProf.getHost();

       // A reference counts as local only when four things hold: its host matches by name
       // (case-insensitive) or by IP address, its key carries this ORB's server id, a subcontract
       // supporting servants owns the key, and a servant exists. Any miss returns null, so the
       // caller takes the remote path.
       if ( !iiopProfHost.equalsIgnoreCase(getORBServerHost())) {
         // host doesnt match. See if the IP addresses are the same.
         try {
            if ( !(iiopProf.getHostIPAddress().equals(
                     InetAddress.getByName(getORBServerHost()).getHostAddress())) ) {
              if (Trc.enabled()) {
               Trc.complete(Trc.FINEST, "host = ", iiopProfHost, " - returning null.", CLASS, "lookupLocalObject:662");
              }
              return null;
            }
         }
         catch ( java.net.UnknownHostException e ) {
               if (Trc.enabled()) {
                  Trc.fail("host = ", iiopProfHost, " - returning null.", CLASS, "lookupLocalObject:667");
               }
               return null;
         }
         catch ( org.omg.CORBA.INTERNAL cre) {
               // An INTERNAL whose cause is UnknownHostException is treated the same as the direct
               // exception above. Any other INTERNAL propagates.
               Throwable cause = cre.getCause();
               if ((cause != null) && (cause instanceof java.net.UnknownHostException)) {
                  if (Trc.enabled()) {
                     Trc.fail("host = ", iiopProfHost, " - returning null.", CLASS, "lookupLocalObject:673");
                  }
                  return null;
               } else {
                  throw cre;
               }
         }

       }


       // getServerId gives the configured id, or the transient one when none is configured. Keys
       // minted under a different transient id never match.
       int OServId = key.getServerId();
       if ( OServId != getServerId() ) {
        if (Trc.enabled()) {
           Trc.complete(Trc.FINEST, "serverId=0x", Trc.hex(OServId), " - returning null", CLASS, "lookupLocalObject:687");
        }
        return null;
       }

       // If no subcontract then don't even continue to see
       // if the object is known to the server ORB.
       ServerSubcontract servSubCont =  subcontractRegistry.getServerSubcontract(key);
       if ( servSubCont == null ) {
           if (Trc.enabled()) {
              Trc.complete(Trc.FINEST, "no subcontract for ObjectKey=", key, " - returning null", CLASS, "lookupLocalObject:697");
           }
           return null;
       }

       if ( servSubCont.isServantSupported() == false ) {
          if (Trc.enabled()) {
             Trc.complete(Trc.FINEST, "servant not supported - returning null", CLASS, "lookupLocalObject:704");
          }
          return null;
       }

       // We are supposed to have a servant in this address space.
       // Whether we have it or not, return the one we have. The
       // caller can worry about IOR compatibility.
       Object servant = servSubCont.getServant(key);
       if ( servant == null ) {
          if (Trc.enabled()) {
             Trc.complete(Trc.FINEST, "no servant for ObjectKey=", key, ":returning null", CLASS, "lookupLocalObject:711");
          }
          return null;
       }

       if (Trc.enabled()) {
        Trc.complete(Trc.FINEST, servant.getClass().getName(),
                     ", CL:", servant.getClass().getClassLoader(), CLASS, "lookupLocalObject:716");
       }

       // The servant must implement org.omg.CORBA.Object; otherwise this cast throws
       // ClassCastException.
       return (org.omg.CORBA.Object)servant;
    }

    /**
     * Lets the ORB provide a connection of a Remote; returns null here.
     */
    public Object connectRemote(java.rmi.Remote remote, boolean stub) {
        // Returns null here. hasOldConnectRemote records whether a subclass declares this method
        // itself.
        return null;
    }

    /**
     * Return the special "current" object denoted by id for a specific
     * plugin.  This will build the current Object via its CurrentCreator.
     * Return null if not registered with a creator.
     */
    protected Current get_current(String id)
    {
        // Hashtable.get throws NullPointerException for a null id.
        CurrentCreator creator = (CurrentCreator) currentCreators.get(id);
        if (creator != null)
            return creator.create_current();
        else
            return null;
    }

    /**
     * Overriden to provide "current" object.
     */
    public org.omg.CORBA.Object resolve_initial_references(String id)
        throws org.omg.CORBA.ORBPackage.InvalidName
    {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, id, CLASS, "resolve_initial_references:784");
        }
        // A registered creator takes priority over the inherited lookup for the same id.
        org.omg.CORBA.Object rvObj = get_current(id);
        if (rvObj == null)
            rvObj = super.resolve_initial_references(id);

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, rvObj, CLASS, "resolve_initial_references:793");
        }
        return rvObj;
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String id, String[] args)
        throws org.omg.CORBA.ORBPackage.InvalidName
    {
        if (Trc.enabled()) {
            Trc.beginN(Trc.FINEST, id, "modifierList=", args, CLASS, "resolve_initial_references_remote:803");
        }
        org.omg.CORBA.Object rvObj;
        rvObj = super.resolve_initial_references_remote(id, args);

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, rvObj, CLASS, "resolve_initial_references_remote:809");
        }
        return rvObj;
    }

    /**
     * Overriden to provide current object keys.
     */
    public String[] list_initial_services()
    {
        // Creator ids come first, in Hashtable enumeration order, then the inherited names. curr
        // starts at -1 because of the pre-increment. With 2 creators and 3 names, indices 0-1 hold
        // creator ids and 2-4 hold names. An id present in both lists appears twice.
        String[] names = super.list_initial_services();
        int currentLen = currentCreators.size();
        String[] retval = new String[names.length + currentLen];
        int curr = -1;
        Enumeration en = currentCreators.keys();
        while (en.hasMoreElements())
            retval[++curr] = (String) en.nextElement();
        for (int i = 0; i < names.length; i++)
            retval[++curr] = names[i];
        return retval;
    }

    // register the singleton creator for the given NS ID.
    protected void registerCurrentCreator(String id, CurrentCreator c)
        {
            // A second registration for the same id replaces the first. Hashtable rejects a null
            // id or creator with NullPointerException.
            currentCreators.put(id, c);
        }

    // Cached result of the CommTrace property lookup.
    private boolean commTraceEnabled = false;
    private boolean commTraceVarSet = false;

    /**
     * Check the runtime property com.ibm.CORBA.CommTrace. If it is set
     * and = true then comm trace is enabled, otherwise it is disabled.
     * The result is cached in this ORB's fields.
     */
    protected boolean CommTraceIsEnabled()
    {

        // The property is read only on the first call, and later changes to it are ignored. After
        // enableCommTrace or disableCommTrace the property is never consulted.
        if (commTraceVarSet)
        {
            return commTraceEnabled;
        }

        commTraceVarSet = true;

        String propValue = propList.getProperty("com.ibm.CORBA.CommTrace");
        // The default case is that commTraceEnabled = false.
        if (propValue != null)
        {

            // Any value other than "true" (any case) disables the trace. A missing property leaves
            // it false.
            if (propValue.equalsIgnoreCase("true"))
            {
                commTraceEnabled = true;
            }
            else
            {
                commTraceEnabled = false;
            }
        }

        propValue = propList.getProperty("com.ibm.CORBA.CommTraceSplit");
        if (propValue != null)
        {
            // Trace.split is static, so this affects every ORB. Any value, even "false", turns it
            // on, and nothing here turns it off.
            Trace.split = true;
        }

        return this.commTraceEnabled;

    }

    protected void enableCommTrace()
    {
        this.commTraceVarSet = true;
        this.commTraceEnabled = true;

        String propValue = propList.getProperty("com.ibm.CORBA.CommTraceSplit");
        if (propValue != null)
        {
            Trace.split = true;
        }
    }

    protected void disableCommTrace()
    {
        this.commTraceVarSet = true;
        this.commTraceEnabled = false;
    }

    // methods for the pluggable module ORB to get non-public values.
    protected String getProperty(String name) {
        return super.getProperty(name);
    }

    protected int getFragmentSize() {
        return super.getFragmentSize();
    }

    protected int getBufferSize() {
        return super.getBufferSize();
    }

    public int getReceiveBufferSize() {
        // The receive size is the same value as getBufferSize; there is no separate setting.
        return super.getBufferSize();
    }

    public com.ibm.CORBA.iiop.ThreadPool getThreadPool() {
        return super.getThreadPool();
    }

    protected org.omg.CORBA.portable.ObjectImpl getCodeBaseServant(com.ibm.CORBA.iiop.PartnerVersion pv) {
        return super.getCodeBaseServant(pv);
    }

    protected com.ibm.CORBA.iiop.ServiceContext getPartnerServiceCtx() {
        return super.getPartnerServiceCtx();
    }

    protected com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo()
    {
        return super.getCodeSetComponentInfo();
    }

    protected int getSocketQueueDepth()
    {
        return super.getSocketQueueDepth();
    }

    /**
     * Build our GIOP stream version service context if not already built.
     * This context holds a single octet giving the stream format version,
     * which is always 2.
     */
    protected com.ibm.CORBA.iiop.ServiceContext getStreamFormatVersionCtx() {
        // Built once and cached. The bytes are the endian marker followed by the single octet 2.
        // The buffer is released only after toByteArray has taken the bytes.
        if (streamFormatCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream str = newOutputStream();
            str.putEndian();
            str.write_octet((byte) 2);

            streamFormatCtx = new com.ibm.rmi.ServiceContext(
                      17,
                      str.toByteArray());
            str.releaseBuffer();
        }

        return streamFormatCtx;
    }

    // OMG 4796 flag
    protected boolean getAlwaysUseOMG4796() {
        return super.getAlwaysUseOMG4796();
    }

    protected boolean getAllowUserInterrupt() {
        return super.getAllowUserInterrupt();
    }

    // ibm extention - allows a user to dynamically create
    // the orb's listener on a port, independent of the corba
    // init.
    public void createListener(int port) {
        // delegate
        getTransport().createListener(port);
    }

    // ibm extention - allow the user to dynamically destroy
    // the orb's listener on a port.
    public void destroyListener(int port) {
        // delegate
        getTransport().destroyListener(port);

    }

    protected void createBootstrapServer(Properties orbInit) {
        new com.ibm.rmi.iiop.BootstrapServer(this, orbInit);
    }

    protected void createBootstrapServer(int port, Properties orbInit) {
        new com.ibm.rmi.iiop.BootstrapServer(this, port, orbInit);
    }

    public boolean isShortExceptionDetails() {
        // Presence alone enables short details; a value of "false" still counts as set.
        return propList.getProperty("com.ibm.CORBA.ShortExceptionDetails") == null ? false : true;
    }

    public synchronized void shutdown(final boolean wait_for_completion)
    {
        if (Trc.enabled()) {
           Trc.begin(Trc.FINEST, CLASS, "shutdown");
        }
        // The container's permission check comes before any state change. A refused shutdown is
        // logged and rethrown, leaving the ORB as it was.
        J2EEContainerPlugin containerPlugin = getJ2EEContainerPlugin();
        try {
            if (containerPlugin != null) {
                containerPlugin.checkShutdown();
            }
        } catch (org.omg.CORBA.NO_PERMISSION ex) {
            Trc.ffdc(ex, CLASS, "shutdown:1052");
            throw ex;
        }
        // In any case (null check or not), run the mandatory state checks.
        checkState();

        // State values used here: 1 initialized, 2 running, 3 shutting down, 4 shut down, 5
        // destroyed. A repeat call in state 3, 4 or 5 skips the teardown block but still reaches
        // the servant cleanup below.
        int state = getState();

        // Only an initialized (1) or running (2) ORB goes through
        // the shutting down state.
        if (state == 1 ||
            state == 2) {

            // Set the state of the ORB to shutting down.
            setState(3);

            try
            {
                // If this throws, the state stays at 3 because setState(4) below is never reached.
                // The transport and hook are also left in place.
                POAManagerImpl.shutdown(this, wait_for_completion);
            }
            catch (org.omg.CORBA.BAD_INV_ORDER e)
            {
                // Translate this minor code into a SERVANT_MANAGER_EXISTS
                // BAD_INV_ORDER for the user.
                if ( e.minor == 1330446342 )
                    throw new org.omg.CORBA.BAD_INV_ORDER( "SERVANT_MANAGER_EXISTS",
                                                           1330446339,
                                                           CompletionStatus.COMPLETED_NO);
                throw e;

            }

            // notify any threads which are calling ORB.run()
            // to stop blocking.
            synchronized ( shutdownObj ) {
                // This wakes a thread blocked in ORB.run on shutdownObj.
                shutdownObj.notify();
            }

            try
            {
                if(exitHook != null)
                {
                    // Removing the hook keeps the JVM from shutting the transport down a second
                    // time at exit. If the JVM is already exiting, this throws
                    // IllegalStateException, which is only traced.
                    java.lang.Runtime.getRuntime().removeShutdownHook(exitHook);
                }
            }
            catch(Exception ex)
            {
                if(Trc.enabled())
                {
                    Trc.info(Trc.FINER, ex, CLASS, "shutdown:1084");
                }
            }

            // Shut down the transport, then the work queue thread pool
            getTransport().shutdown();

            // The thread pool is cleaned up only when the work queue is in use. The transport is
            // shut down before it.
            if ( useWorkQueue() )
                getThreadPool().cleanup();

            if (getSocketTimer() != null)
               getSocketTimer().setShutdownPending();

            // Set our state to shutdown.
            setState(4);
        }

        // This runs on every call, whatever the state. The class test is exact, so a subclass of
        // ServerDelegate does not get destroyAllServants.
        ServerSubcontract server = getSubcontractRegistry().getServerSubcontract(0);
        if ( server.getClass() == ServerDelegate.class )
        {
            if (Trc.enabled()) {
               Trc.info(Trc.FINER, CLASS, "shutdown:1103");
            }
            ((ServerDelegate) server).destroyAllServants();
        }

        if (Trc.enabled()) {
               Trc.complete(Trc.FINEST, CLASS, "shutdown");
        }
    }

    public synchronized void destroy() {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "destroy");
        }
        J2EEContainerPlugin containerPlugin = getJ2EEContainerPlugin();
        try {
            if (containerPlugin != null) {
                containerPlugin.checkDestroy();
            }
        } catch (org.omg.CORBA.NO_PERMISSION ex) {
            Trc.ffdc(ex, CLASS, "destroy:1137");
            throw ex;
        }

        int state = getState();

        // If we are initialized or running then we need to go through
        // the shutdown state to do clean up.
        if (state == 1 ||
            state == 2) {

            // destroy goes through the full shutdown, including the container's checkShutdown, so
            // destroying a live ORB needs both permissions. In states 3 and 4 only checkDestroy
            // applies.
            shutdown(true);
        }

        if (servicing_an_invocation())
            throw new org.omg.CORBA.BAD_INV_ORDER(
                "ORB destroying while servicing a request",
                1330446339,
                CompletionStatus.COMPLETED_NO);

        // Set the ORB state to destroyed
        setState(5);
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "destroy");
        }
    }

    /**
     * Whether this ORB instance is currently servicing any invocations
     * outside of a call from destroy; currently always false.
     */
    private boolean servicing_an_invocation()
        {
            return false;
        }
}
