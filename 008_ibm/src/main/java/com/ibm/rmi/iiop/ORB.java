package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.Utility;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * The ORB class is the top level class in the ORB.
 * It creates listeners and streams and dispatches
 * incoming requests to the server subcontracts.
 * 
 **/
public abstract class ORB
	extends com.ibm.rmi.corba.ORB
	implements RequestHandler 
{
	protected SubcontractRegistry subcontractRegistry; 
	protected int transientServerId = 0 ;
	protected GIOPImpl giopTransport ; 
	protected ThreadGroup threadGroup ; 
    /** The start time for this process.
      * Used to differentiate this controller's thread names from those left
      * over from a prior controller instance in this same process.
      */
    
    public static long orbLoadTime = System.currentTimeMillis() % 1000000;

	/** Instance number for this ORB.  Used to differentiate this controller's
	  * thread names from those left
	  * over from a prior controller instance in this same process.
      */
    public static int instanceCounter = 0;
    /** Current instance number for this ORB.
      */
    public int thisInstanceNumber;



    /**
     * Our init method creates a new subcontractRegistry.  This holds
     * all the server side subcontracts. We also create a new
     * GIOPTransport.
     */
    protected ORB() {
	// The thread group of the thread that constructs the ORB, returned by threadGroup().
	threadGroup = Thread.currentThread().getThreadGroup() ;
	// Keeps only the low 32 bits of the clock, so the value can be negative.
	transientServerId = (int)(System.currentTimeMillis() & 0xFFFFFFFFL);
	subcontractRegistry = new com.ibm.rmi.SubcontractRegistry(16);
	giopTransport = new GIOPImpl(this, this);

    	// Each ORB gets the next number in this process, starting at 0.
    	synchronized (ORB.class) {
    	    thisInstanceNumber = instanceCounter++;
    	}

    	String name = Thread.currentThread().getName();
    	// Only an unnamed thread or the "main" thread is renamed; threads that already have a
    	// custom name keep it.
    	if(name == null || name.length()==0 ||name.equals("main"))
    	{
    	// For example "P=123456:O=0:CT", built from the load time and the instance number.
    	final String threadName = "P=" + orbLoadTime + ":" +
	      			  "O=" + thisInstanceNumber + ":" +
	      			  "CT";
		// Run as privileged because Thread.setName can be refused by a security manager.
		AccessController.doPrivileged(
		new PrivilegedAction() {
		public Object run() {
		    Thread.currentThread().setName(threadName);
		    return null;      
		}
	    });
    	}
    }

	
    public ClientGIOP getClientGIOP() {
	return giopTransport; 
    }

    protected TransportManager getTransportManager() {
	return giopTransport.getTransportManager(); 
    }

    public ORBForTransports getORBForTransports()
    {
	return giopTransport.getTransportManager();
    }

	    // Creating input streams, override methods and pass ourselves in.
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream()
    {
        return new CDRInputStream(this, new byte[Message.defaultBufferSize], Message.defaultBufferSize);
    }

	protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] bytes, int size)
    {
        return new CDRInputStream(this, bytes, size) ;
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] bytes, 
    int size, boolean littleEndian) 
    {
        return new CDRInputStream(this, bytes, size, littleEndian) ;
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] bytes, 
    int size, boolean littleEndian, int index, int count) 
    {
        return new CDRInputStream(this, bytes, size, littleEndian, index, count) ;
    }
	
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] bytes, int size, int index, int count)
    {
      return new CDRInputStream(this, bytes, size, index, count) ;
    }

	// In the ORB, they are responsible for creating the appropriate
	// GIOP type.
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream()
    {
        return new CDROutputStream(this) ;
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int size, int littleEndian)
    {
        return new CDROutputStream(this,  size, littleEndian);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(byte major, byte minor) {
        return new CDROutputStream(this, major, minor);
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection conn)
    {
        return new IIOPOutputStream(this, conn);
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection conn, byte major, byte minor)
    {
        return new IIOPOutputStream(this, conn, major, minor);
    }

    public int getTransientServerId ()
    {
        int serverId = getServerId ();
 	// A negative server id falls back to the id derived from the clock at construction.
 	if (serverId < 0)
 		return transientServerId;
 	else 
 		return serverId ;
     }

    
    /**
     * Returns the subcontract registry for this ORB
     */
    public SubcontractRegistry getSubcontractRegistry() {
		return subcontractRegistry;
    }

    
    /**
     * The server process routine. The ServerRequest holds all the
     * parsed method information. We hand it off to the appropriate
     * subcontract dispatcher and return what it created.
     */
    public ServerResponse process(ServerRequest sr) {
	ServerSubcontract ss = 
		subcontractRegistry.getServerSubcontract(sr.getObjectKey());

	// An unknown object key becomes an OBJ_ADAPTER reply to the caller, not an exception thrown
	// here.
	if(ss==null) {
	    SystemException sx = new OBJ_ADAPTER(
                                         1229126529, CompletionStatus.COMPLETED_NO);
	    return sr.createSystemExceptionResponse(sx, null);
	}

	try {
	    return ss.dispatch(sr);
	} catch (ForwardRequestWrapper wrapper)  {
                    // There are no service contexts to add, so just forward.
            return sr.createLocationForward(objectToIOR(wrapper.forward.forward), null);
        }
    }

    /**
     * Locate handling. We use our subcontract to check if this object
     * exists, and return the appropriate status.
     */
    public IOR locate(byte[] objectKey) {
	ServerSubcontract ss = 
		subcontractRegistry.getServerSubcontract(objectKey);

	// Unlike process, a missing subcontract is thrown here rather than wrapped in a reply.
	if(ss==null)
	    throw new OBJECT_NOT_EXIST(1229126533, CompletionStatus.COMPLETED_NO);

	return ss.locate(objectKey);
    }
    
    /**
     * Retrieve the thread group so use can be made of that
     */
    public ThreadGroup threadGroup() {
    	return threadGroup ; 
    }


    /**
     * Returns null whenever the object cannot be served in this process. The checks run from
     * cheapest to costliest: host, server id, subcontract, servant, stub.
     */
    protected org.omg.CORBA.Object lookupLocalObject
    (
	Class stubClass, Class remoteClass, IOR ior, byte[] objectKey
    ) {
	if (ORBRas.isTrcLogging)
	    ORBRas.orbTrcLogger.entry(4100L, this,
    	                 "lookupLocalObject:355", 
	                 stubClass);

	// Short-circuit if the object is not on this host.
	if (!((Profile) ior.getProfile()).getHost().equalsIgnoreCase(getORBServerHost())) {
	    if (ORBRas.isTrcLogging)
		ORBRas.orbTrcLogger.exit(4100L, this,
    		                 "lookupLocalObject:372", 
				 "returning null");
	    return null;
	}


	// The object must belong to this server.
	if (new ObjectKey (objectKey).getServerId() != getTransientServerId()) {
	    if (ORBRas.isTrcLogging)
		ORBRas.orbTrcLogger.exit(4100L, this,
    		                 "lookupLocalObject:387", 
			         "returning null");
	    return null;
	}
    
	ServerSubcontract ss = 
	    subcontractRegistry.getServerSubcontract(objectKey);
	if (ss==null) {
	    if (ORBRas.isTrcLogging)
		ORBRas.orbTrcLogger.exit(4100L, this,
    		                 "lookupLocalObject:402", 
                                 "returning null");
	    return null;
	}
    
	Object servant = ss.getServant(objectKey);
	if (servant == null) {
	    if (ORBRas.isTrcLogging)
		ORBRas.orbTrcLogger.exit(4100L, this,
    		                 "lookupLocalObject:414", 
                                 "returning null");
	    return null;
	}


	// servant found.
	// We will try to load the stub.
	// If the IDL skeleton is bound to the given objectkey, then
	// we will be able to load the stub. In other words, if the
	// servant is in the IDL world, then the stub will load. In
	// this case, we return the stub.

	org.omg.CORBA.Object object = Utility.loadStub(servant,
					stubClass, remoteClass, 
					ior.getCodebase(), false);

	if (object != null) { 
	    if (ORBRas.isTrcLogging)
		ORBRas.orbTrcLogger.exit(4100L, this,
    		                 "lookupLocalObject:437", 
				 "returning stub");
	    return object;
	}
	    

	// Can't load the stub. servant is NOT in the IDL world.

	if (servant instanceof Tie) {
	    // servant is in RMI world but no stub could be loaded,
	    // so a MARSHAL exception is thrown.
            if (ORBRas.isTrcLogging)
		ORBRas.orbTrcLogger.exit(4100L, this,
    		                 "lookupLocalObject:447", 
                                 "failed to load stub, throwing MARSHAL");
	    throw new MARSHAL ( "Read Object Exception (2)", 1229125826, 
                                CompletionStatus.COMPLETED_NO ) ;
	}


	// servant is in the IDL world.
	// We will return the servant to be used by stubless dispatch.

	if (ORBRas.isTrcLogging)
	    ORBRas.orbTrcLogger.exit(4100L, this,
    		                 "lookupLocalObject:465", 
                                 "failed to load stub, returning IDL servant");
	// Returns the servant itself as the object, for stubless dispatch.
	return (org.omg.CORBA.Object)servant; 
    }

    private Hashtable    currentCreators = new Hashtable();

    /**
     * Returns null when no creator is registered under the identifier.
     */
    protected Current get_current(String identifier) {
	CurrentCreator creator = (CurrentCreator) currentCreators.get(identifier);
	if (creator != null)
	    return creator.create_current();
	return null;
    }
      
    public org.omg.CORBA.Object resolve_initial_references( String identifier )
	throws InvalidName {
	if (ORBRas.isTrcLogging)
	    ORBRas.orbTrcLogger.entry(4100L, this,
    		                 "resolve_initial_references:520", 
				 identifier);
	
	org.omg.CORBA.Object obj = get_current(identifier);
	// A registered CurrentCreator takes precedence over the superclass for the same name.
	if (obj == null)
	    obj = super.resolve_initial_references(identifier);

	if (ORBRas.isTrcLogging)
	    ORBRas.orbTrcLogger.exit(4100L, this,
    		                 "resolve_initial_references:532", 
				 obj);
	return obj;
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote
    (
	String identifier, String [] args
    ) throws InvalidName {
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L, this,
    		                 "resolve_initial_references_remote:547", 
				 identifier);
	    ORBRas.orbTrcLogger.trace(4112L, this,
    		                 "resolve_initial_references_remote:550", 
				 "modifierList is: ", args);
	}

	org.omg.CORBA.Object obj = super.resolve_initial_references_remote(identifier, args);

	if (ORBRas.isTrcLogging)
	    ORBRas.orbTrcLogger.exit(4100L, this,
    		                 "resolve_initial_references_remote:559", 
				 obj);
	return obj;
    }

    public String[] list_initial_services()
    {
	// Registered creator names come first, then the superclass names. A name registered in both is
	// listed twice.
	String mine[] = super.list_initial_services();
	String all[] = new String[mine.length+currentCreators.size()];
	// Starts at -1 because it is incremented before each store.
	int i = -1;

	Enumeration kp = currentCreators.keys();
	while (kp.hasMoreElements())
	{
	    i++; 
	    all[i] = (String) kp.nextElement();
	}

	for (int j=0; j<mine.length; j++)
	{
	    i++; all[i] = mine[j];
	}

	return all;
    }

    protected void registerCurrentCreator(String name, CurrentCreator cc)
    {
	// Registering a name again replaces the earlier creator.
	currentCreators.put(name, cc);
    }
	
    // Communication trace settings.
    private boolean commTraceEnabled = false;
    private boolean commTraceVarSet = false;
      
    protected boolean CommTraceIsEnabled()
    {
	// The property is read only on the first call. After that, or after enableCommTrace or
	// disableCommTrace, later changes to the property are ignored.
	if (!commTraceVarSet)
	{
	    commTraceVarSet = true;
		String cte = propList.getProperty("com.ibm.CORBA.CommTrace");
	    // Only "true", ignoring case, enables tracing; a missing property leaves it off.
	    commTraceEnabled = (cte != null) ? cte.equalsIgnoreCase("true") : false;
	    // Any value, including "false", turns on split output.
	    if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null)
	    {
	        Trace.split = true;	
	    }
	}
	return commTraceEnabled;
    }	

    protected void enableCommTrace()
    {
	commTraceVarSet = true;
	commTraceEnabled = true;
	if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null)
	{
	  Trace.split = true;	
	}
    }

    protected void disableCommTrace()
    {
	commTraceVarSet = true;
	commTraceEnabled = false;
    }

    /**
     * The pass-through overrides below make these protected superclass members callable from other
     * classes in this package.
     */
    protected int getCharEncoding()
    {
	return super.getCharEncoding();
    }

    protected int getWCharEncoding()
    {
	return super.getWCharEncoding();
    }

	protected int getWCharDefault() {
		return super.getWCharDefault() ;
	}
    
    protected String getProperty(String name)
    {
	return super.getProperty(name);
    }

    protected int getFragmentSize()
    {
	return super.getFragmentSize();
    }

    protected int getBufferSize()
    {
	return super.getBufferSize();
    }

    protected ThreadPool getThreadPool()
    {
	return super.getThreadPool();
    }

    protected IOR getServantIOR (PartnerVersion pv)
    {
	return super.getServantIOR(pv);
    }

    protected ServiceContext getPartnerServiceCtx()
    {
	return super.getPartnerServiceCtx();
    }
    
    protected CodeSetComponentInfo getCodeSetComponentInfo()
    {
	return super.getCodeSetComponentInfo();
    }

    protected int getSocketQueueDepth()
    {
	return super.getSocketQueueDepth();
    }

	// Pass through to the transport manager.


    public void createListener(int port) {
	getTransportManager().createListener(port);
    }
    
    protected void createBootstrapServer(Properties props) {
    	    // The created server is not kept by this class.
    	    new BootstrapServer(this, props);
    }

    protected void createBootstrapServer(int port, Properties props) {
	    new BootstrapServer(this, port, props);
    }


    public boolean isShortExceptionDetails()
    {
	String stackDetails = propList.getProperty("com.ibm.CORBA.ShortExceptionDetails");
	// Any value at all, including "false", selects short details.
	return stackDetails != null ;
    }
    
}
