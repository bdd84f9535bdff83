package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.CORBA.transport.TransportConnectionFactory;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.PluginRegistry;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.rmi.transport.ListenerThread;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.Utility;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.Current;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;

/**
 * IIOP-facing ORB whose instance methods forward straight to com.ibm.rmi.iiop.ORB, so any change
 * in behaviour belongs in the superclass. The static methods are factories that return concrete
 * com.ibm.rmi and com.ibm.rmi.iiop classes behind this package's types. Each call builds a new
 * object. Methods marked final here cannot be overridden again by subclasses.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {
    //////////////////////////////////////
    //////////////////////////////////////
    //
    // access
    //
    //////////////////////////////////////
    //////////////////////////////////////

    public PluginRegistry	pluginRegistry()	{ return super.pluginRegistry(); }

    /**
     * Final, so subclasses always see the superclass host value and cannot substitute their own.
     */
    public final String getLocalHost()                 { return super.getLocalHost(); }
    protected ServiceContext getPartnerServiceCtx()
					    { return super.getPartnerServiceCtx(); }
    protected IOR	getServantIOR(	PartnerVersion partner) {
	return super.getServantIOR( partner );
    }
    protected CDRInputStream newInputStream() {
	    return super.newInputStream();
    }
    protected CDRInputStream newInputStream( byte[] data, int pad)  {
        return super.newInputStream( data, pad);
    }
    protected CDRInputStream newInputStream(
    	byte[] buf, int bLen, int sLen, int size) {
        return super.newInputStream( buf, bLen, sLen, size);
    }
    protected CDRInputStream newInputStream( byte[] buf, int size, boolean swapBytes) {
	return super.newInputStream( buf, size, swapBytes);
    }
    /**
     * The boolean sits at a different position than in the three-argument overload above, so
     * argument order picks the overload.
     */
    protected CDRInputStream newInputStream( byte[] buf, int bLen, boolean swapBytes, int sLen, int size)  {
        return super.newInputStream( buf, bLen, swapBytes, sLen, size);
    }
    protected CDROutputStream newOutputStream() {
       return super.newOutputStream();
    }
    /**
     * Byte overload. Calls with int literals, such as newOutputStream(1, 2), bind to the int
     * overload below; cast to byte to reach this one.
     */
    protected CDROutputStream newOutputStream( byte major, byte minor) {
        return super.newOutputStream( major, minor);
    }
    protected CDROutputStream newOutputStream( int major, int minor) {
        return super.newOutputStream( major, minor);
    }
    protected IIOPOutputStream newOutputStream( Connection connection) {
        return super.newOutputStream( connection);
    }
    protected IIOPOutputStream newOutputStream(	Connection	connection,
					       		byte 		major,
									byte 		minor)
    {
        return super.newOutputStream( connection, major, minor);
    }
   
    public  int		getTransientServerId()	{ return super.getTransientServerId(); }
    protected String	getORBInitialHost()	{ return super.getORBInitialHost(); }
    protected int	getORBInitialPort()	{ return super.getORBInitialPort(); }	
    public String	getORBServerHost()	{ return super.getORBServerHost(); }	
    protected int	getCharEncoding()	{ return super.getCharEncoding(); }
    protected int	getWCharEncoding()	{ return super.getWCharEncoding(); }
    protected int	getWCharDefault()	{ return super.getWCharDefault(); }
    protected int	getFragmentSize()	{ return super.getFragmentSize(); }
    public int		getHighWaterMark()	{ return super.getHighWaterMark(); }
    public int		getLowWaterMark()	{ return super.getLowWaterMark(); }

    protected void initializePrereqPlugins( List environment) 
        { super.initializePrereqPlugins( environment); }
    protected void initializePlugins( List environment) 
        { super.initializePlugins( environment); }
    protected void initializeInterceptors( List environment)
        { super.initializeInterceptors( environment); }

    /**
     * getBootstrapHost, getBootstrapPort and getInitialReferencesURL are all final, so subclassing
     * cannot change where bootstrap lookups go.
     */
    public final String getBootstrapHost()
        { return super.getBootstrapHost(); }
    public final int getBootstrapPort(	)
        { return super.getBootstrapPort(); }
    protected final URL getInitialReferencesURL()
        { return super.getInitialReferencesURL(); }

    protected ThreadPool getThreadPool()    { return super.getThreadPool(); }
    /**
     * Public and final, so any caller may replace the thread pool, but no subclass can intercept
     * the change.
     */
    public final	void setThreadPool( ThreadPool threadPool)	{
	super.setThreadPool( threadPool);
    }
        public	ReaderPool	getReaderPool()	{ return super.getReaderPool(); }
	/**
	 * Protected and final, like setTransport below: only subclasses may set these, and they cannot
	 * override the setter itself.
	 */
	protected final	void	setReaderPool(ReaderPool readerPool)	{
		super.setReaderPool( readerPool);
	}
	protected final	void	setTransport( Transport	transport) 	{
		super.setTransport( transport);
	}
    public final WLMPlugin getWLMPlugin() {
		return super.getWLMPlugin(); 
    } 

    /**
     * Returns the inherited field itself rather than calling a super accessor.
     */
    public final ObjectResolver getObjectResolver() {
	            return objectResolver;
    }

    //////////////////////////////////////
    //////////////////////////////////////
    //
    // servant registration
    //
    //////////////////////////////////////
    //////////////////////////////////////
		
    public void register( org.omg.CORBA.Object obj, Profile profile) {
    	super.register(obj, profile);
    }
    public void register( org.omg.CORBA.Object obj, byte[] key, Profile profile) {
    	super.register(obj, key, profile);
    }
    public void unregister( org.omg.CORBA.Object obj) {
    	super.unregister(obj);
    }

    ///////////////////////////////////////////
    ///////////////////////////////////////////
    //
    // configuration
    //
    ///////////////////////////////////////////
    ///////////////////////////////////////////

    protected void		orbParameters(String[] args, Applet applet,	Properties props) {
	super.orbParameters(args, applet,props);
    }
    protected String[]		getPropertyNames()	{ return super.getPropertyNames(); }
    protected boolean		singleParam( String key){return super.singleParam(key);}
    protected void		findPropertiesFromArgs( Properties props, String[] args,    String[] defaultKeys) {
	super.findPropertiesFromArgs(props, args, defaultKeys);
    }
    protected void		findPropertiesFromApplet( Properties props, Applet applet, String[] args,    String[] defaultKeys) {
	super.findPropertiesFromApplet( props, applet, args, defaultKeys);
    }
    protected void		findPropertiesFromProperties( Properties props, Properties newProps, String[] defaultKeys) {
	super.findPropertiesFromProperties( props, newProps, defaultKeys);
    }
    protected void		extractPlugins(		List		newPlugins, 
							List		removeNew, 
							Properties	props) {
	super.extractPlugins(newPlugins, removeNew, props);
    }
    protected void		checkForDeprecatedProperty( Properties props, String oldName, String newName)	{
	super.checkForDeprecatedProperty(props, oldName, newName);
    }
    protected void		checkForDeprecatedProperties( Properties props)	{
	super.checkForDeprecatedProperties(props);
    }
    protected void		checkAppletPropertyDefaults( Properties props)		{
	super.checkAppletPropertyDefaults(props);
    }
    protected void		checkApplicationPropertyDefaults( Properties props){
	super.checkApplicationPropertyDefaults(props);
    }
    protected void		parseProperties( Properties props)			{
	super.parseProperties(props);
    }

    protected int    getBufferSize()	{ return super.getBufferSize(); }
    protected String getAppletHost()	{ return super.getAppletHost(); }
    protected URL    getAppletCodeBase(){ return super.getAppletCodeBase(); }

    protected void	setPartnerExtended(short v)	{ super.setPartnerExtended(v); }
	
    protected String[]	getArguments()		{ return super.getArguments(); }

    ///////////////////////////////////////////
    ///////////////////////////////////////////
    //
    // remote get implementation
    //
    ///////////////////////////////////////////
    ///////////////////////////////////////////

    public org.omg.CORBA.Object
		    resolve_initial_references_remote	(String name, String[] properties) throws InvalidName {
	return super.resolve_initial_references_remote(name, properties);
    }
    public String[]
		    list_initial_services_remote	(String[] properties) {
	return super.list_initial_services_remote(properties);
    }



    //////////////////////////////////////
    //////////////////////////////////////
    //
    // object lookup
    //
    //////////////////////////////////////
    //////////////////////////////////////

    protected org.omg.CORBA.Object	lookupLocalObject(Class cls, Class defaultCls, IOR ior, byte[] key) {
	return super.lookupLocalObject(cls, defaultCls, ior, key);
    }

    //////////////////////////////////////
    //////////////////////////////////////
    //
    // tracing and logging
    //
    //////////////////////////////////////
    //////////////////////////////////////

    protected final boolean	CommTraceIsEnabled()	{ return super.CommTraceIsEnabled(); }
    /**
     * Enabling and disabling comm trace are final, so subclasses cannot hook the switch.
     */
    protected final void	enableCommTrace()	{ super.enableCommTrace(); }
    protected final void	disableCommTrace()	{ super.disableCommTrace(); }

    // ------>
    // access to package methods required by transport manager
    public ORBForTransports getORBForTransports() {
	return super.getORBForTransports();
    }
    // override methods from ORBForTransports so we can delegate to super class
    public IOR		locate(		byte[] objectKey){
	return super.locate(objectKey);
    }
    public ServerResponse	process(ServerRequest	      req){
	return super.process(req);
    }

    // ~~~~~~~~~~~~~~~ Delegation Methods for Transport Manager ~~~~~~~~~~~~~~~

    // Delegation methods for ORBForTransports interface

    public ThreadGroup threadGroup() {
	return super.threadGroup();
    }

    // <-----


    public InterceptorManager getInterceptorManager()  { return super.getInterceptorManager(); }
    
    /**
     * Final, so the reported listener port always comes from the superclass.
     */
    public final int getListenerPort() {
    	return super.getListenerPort();
    }

    public int getLocateRequestTimeout() {
	return super.getLocateRequestTimeout();
    }
    
    protected CodeSetComponentInfo getCodeSetComponentInfo() {
    	return super.getCodeSetComponentInfo();
    }

	protected TransportManager getTransportManager() {
	return super.getTransportManager();
	}

    // ------>
    // access to package-protected classes for Transport Manager
    // Delegators for attributes

    protected void set_parameters(String[] args, Properties props) { super.set_parameters(args, props); }
    protected void set_parameters(Applet applet, Properties props) { super.set_parameters(applet, props); }
    public ClientGIOP getClientGIOP() { return super.getClientGIOP(); }

    // <------
    public SubcontractRegistry getSubcontractRegistry() { return super.getSubcontractRegistry(); }
    public int getFragmentTimeout() { return super.getFragmentTimeout(); }
    public boolean getLocateRequest() { return super.getLocateRequest(); }
    public short getPartnerExtended() { return super.getPartnerExtended(); }
    public int getPartnerVersion() { return super.getPartnerVersion(); }
    public int getRequestRetriesCount() { return super.getRequestRetriesCount(); }
    public int getRequestRetriesDelay() { return super.getRequestRetriesDelay(); }
    public int getRequestTimeout() { return super.getRequestTimeout(); }
    public int getSocketQueueDepth() { return super.getSocketQueueDepth(); }
    public TypeCodeImpl getTypeCode(String _id) { return super.getTypeCode(_id); }
    public void internalConnect(org.omg.CORBA.Object ref) { super.internalConnect(ref); }
    public org.omg.CORBA.Object IORToObject(IOR ior) {return super.IORToObject(ior);}
    public boolean noLocalInterceptors() { return super.noLocalInterceptors(); }
    public IOR objectToIOR(org.omg.CORBA.Object object) { return super.objectToIOR(object); }
    public void setTypeCode(String _id, TypeCodeImpl tc) { super.setTypeCode(_id, tc); }

    // ================== Factory Methods ===========================

    public static ConnectionTable createConnectionTable(ORB orb, 
                                                                Transport transport) 
    {
        // A new table is built on every call. Callers that need one shared table must keep and
        // pass on the result themselves.
        return new ConnectionTableImpl(orb, transport);
    }
    public static Thread createListenerThread(
            ConnectionTable connectionTable,
            ServerSocket listenSock, int port, String host, TransportConnectionFactory connFactory)
    {
        // The thread is returned as constructed; this method itself does not call start().
        return new ListenerThread( connectionTable, listenSock, port, host, connFactory);
    }

    public static  IOR	createIOR		( ORB orb) {
        // Every createIOR overload builds a com.ibm.rmi.IOR, so callers always get that class
        // behind the IOR type.
        return new com.ibm.rmi.IOR(orb);
    }

    public static  IOR	createIOR		( ORB orb, String repositoryId) throws SystemException {
        return new com.ibm.rmi.IOR(orb, repositoryId);
    }

    public static  IOR	createIOR		( ORB orb, String repositoryId, Profile profile) throws SystemException {
            // The cast needs profile to be a com.ibm.rmi.Profile; any other Profile implementation
            // throws ClassCastException. A null profile passes the cast unchanged.
            return new com.ibm.rmi.IOR(orb, repositoryId, (com.ibm.rmi.Profile) profile);
    }

    public static  IOR	createIOR		( ORB orb, String repositoryId, Profile profile, byte[] objectId) throws SystemException{
            // Same cast rule as above. The fifth constructor argument is always null from this
            // factory.
            return new com.ibm.rmi.IOR(orb, repositoryId, (com.ibm.rmi.Profile) profile, objectId, null);
    }

    public static  IOR	createIOR		( ORB orb, String repositoryId, String host, int port, byte[] objectId) throws SystemException{
        return new com.ibm.rmi.IOR(orb, repositoryId, host, port, objectId);
    }

    public static  IOR	createIOR		( ORB orb, String repositoryId, String host, int port, byte[] objectId, Object tag) throws SystemException{
        // The tag is passed through as a plain Object, with no type check here.
        return new com.ibm.rmi.IOR(orb, repositoryId, host, port, objectId,tag);
    }

    public static  IOR	createBootstrapIOR	( ORB orb, String host, int port, byte[] objectId) throws SystemException{
        // The bootstrap form takes no repository id, unlike the other createIOR overloads.
        return new com.ibm.rmi.IOR(orb, host, port, objectId);
    }

    /**
     * The last constructor argument is always null from this factory.
     */
    public static  Profile      createProfile	( ORB orb, String host, int port) {
        // Internal contract uses the concrete RMI Profile implementation
        return new com.ibm.rmi.Profile(orb, host, port, null); 
    }

    public static  Profile	createProfile	( Profile profile) {
        // Copies through clone(), and the cast requires the copy to be a Profile. A null argument
        // throws NullPointerException.
        return (Profile) profile.clone();
    }
    public static  Profile.TaggedComponent	createTaggedComponent	() {
        return new com.ibm.rmi.Profile.TaggedComponent();
    }
    public static  Profile.TaggedComponent	createTaggedComponent	(int tag, byte[] component_data) {
        return new com.ibm.rmi.Profile.TaggedComponent(tag, component_data);
    }

////////////////////////////////////////////////////////////////////////////////////////////////

    public static CodeSetComponentInfo createCodeSetComponentInfo() {
        return new com.ibm.rmi.CodeSetComponentInfo();
    }

    public static CodeSetComponentInfo createCodeSetComponentInfo( int charType, int wcharType) {
        return new com.ibm.rmi.CodeSetComponentInfo( charType, wcharType);
    }

    public static CodeSetComponentInfo.CodeSetComponent
    createCodeSetComponent( int num, int[] ids) {
        return new com.ibm.rmi.CodeSetComponentInfo.CodeSetComponent(num, ids);
    }

////////////////////////////////////////////////////////////////////////////////////////////////


    public static CodeSetComponentInfo.CodeSetContext createCodeSetContext() {
        return new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext();
    }

    public static CodeSetComponentInfo.CodeSetContext createCodeSetContext( 
					    int char_data, int wchar_data) {
        return new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext( 
					    char_data, wchar_data);
    }

////////////////////////////////////////////////////////////////////////////////////////////////

    public static  CDRInputStream	createCDRInputStream()	 {
        return new com.ibm.rmi.iiop.CDRInputStream();
    }

    public static  CDRInputStream    createCDRInputStream(ORB orb, 
	    				byte[] data, int headerPadding) {
        return new com.ibm.rmi.iiop.CDRInputStream(orb, data, headerPadding);
    }


    public static  CDRInputStream    createCDRInputStream(ORB orb, 
	    				byte[] data, int headerPadding, Connection conn) {
        return new com.ibm.rmi.iiop.CDRInputStream(orb, data, headerPadding, conn);
    }
 


    public static  CDRInputStream   createCDRInputStream(ORB orb, 
						    byte[] data, int size,  boolean littleEndian){
	// The littleEndian flag distinguishes this overload from the five-argument one below it. size
	// comes before the flag.
	return new com.ibm.rmi.iiop.CDRInputStream(orb, data, size, littleEndian);
    }

    public static  CDRInputStream   createCDRInputStream(ORB orb, 
				    byte[] buffer, int size,  boolean littleEndian, int bufSize, int offset){
	// Same arguments as the overload below plus littleEndian. Keep bufSize and offset in this
	// order, since both are ints and the compiler cannot catch a swap.
	return new com.ibm.rmi.iiop.CDRInputStream(orb, buffer, size,littleEndian, bufSize, offset);
    }

    public static  CDRInputStream	createCDRInputStream(ORB orb, 
					    byte[] buffer, int size, int bufSize, int offset){
	return new com.ibm.rmi.iiop.CDRInputStream(orb,buffer, size, bufSize, offset);
    }

    public static  CDRInputStream	createCDRInputStream( CDRInputStream stream) {
	// The argument must be a com.ibm.rmi.iiop.CDRInputStream; any other implementation throws
	// ClassCastException.
	return new com.ibm.rmi.iiop.CDRInputStream((com.ibm.rmi.iiop.CDRInputStream) stream);
    }
   
////////////////////////////////////////////////////////////////////////////////////////////////

    public static  CDROutputStream	createCDROutputStream()	  {
        return new com.ibm.rmi.iiop.CDROutputStream();
    }

    public static  CDROutputStream	createCDROutputStream( ORB orb) { 
        return new com.ibm.rmi.iiop.CDROutputStream(orb);
    }

    /**
     * The glassFish flag is passed through unchanged.
     */
    public static  CDROutputStream	createCDROutputStream( ORB orb, boolean glassFish) { 
	return new com.ibm.rmi.iiop.CDROutputStream(orb, glassFish);
    }

    public static  CDROutputStream	createCDROutputStream( ORB orb, 
                                                     boolean 	 glassFish,
						 int 	 bufferSize) {
	return new com.ibm.rmi.iiop.CDROutputStream(orb,glassFish,bufferSize);
    }

    public static  CDROutputStream	createCDROutputStream( ORB orb, 
                                            int 	 majorVersion,
			                    int              minorVersion)	{
	// Version numbers are ints here, while createIIOPOutputStream and createMessage take bytes.
	return new com.ibm.rmi.iiop.CDROutputStream(orb,majorVersion,minorVersion);
    }

////////////////////////////////////////////////////////////////////////////////////////////////


    public static  IIOPInputStream	createIIOPInputStream()		{
	return new com.ibm.rmi.iiop.IIOPInputStream();
    }

    public static 	IIOPInputStream	createIIOPInputStream( ORB	orb,
							     Connection		connection )	{
	return new com.ibm.rmi.iiop.IIOPInputStream(orb, connection );
    }

    public static IIOPInputStream	
            createIIOPInputStream(	ORB  orb,
					byte[]        buffer,
					int           size,
					boolean	      littleEndian,
					Message       header)		{
	return new com.ibm.rmi.iiop.IIOPInputStream(orb, buffer,size, littleEndian, header );
    }

    public static  IIOPInputStream	
            createIIOPInputStream(	Connection connection, byte[] buffer, Message header)		throws IOException 	{
	// Declared to throw IOException, unlike the ORB-based overloads above, so callers must handle
	// it.
	return new com.ibm.rmi.iiop.IIOPInputStream(connection, buffer, header );
    }

    public static 	IIOPInputStream	
            createIIOPInputStream(	Connection connection,
					byte[] buffer,
					Message header,
					int size )		throws IOException 	{
	return new com.ibm.rmi.iiop.IIOPInputStream(connection, buffer, header, size );
    }

////////////////////////////////////////////////////////////////////////////////////////////////
 
    public static 	IIOPOutputStream	
            createIIOPOutputStream(	ORB	orb,
					Connection		connection      ) 	{
	return new com.ibm.rmi.iiop.IIOPOutputStream(orb, connection );
    }

    public static	IIOPOutputStream	
            createIIOPOutputStream( ORB	orb,
				    Connection		connection,
				    byte		major,
				    byte		minor      ) 	{
	return new com.ibm.rmi.iiop.IIOPOutputStream(orb,connection, major, minor);
    }

    public static	IIOPOutputStream	
            createIIOPOutputStream( IIOPInputStream stream ) 			{
	// Builds an output stream from an input stream. The cast requires a
	// com.ibm.rmi.iiop.IIOPInputStream, otherwise ClassCastException.
	return new com.ibm.rmi.iiop.IIOPOutputStream((com.ibm.rmi.iiop.IIOPInputStream) stream);
    }
 
////////////////////////////////////////////////////////////////////////////////////////////////
  
    public static  Message	createMessage( byte major, byte minor){
	return new com.ibm.rmi.iiop.Message(major, minor);
    }

    public static   Message	 createMessage(	byte cache[],
					 	int offset) 
			 		throws SystemException,
			 		       IOException{
	// Starts as null, so a rejected GIOP version falls through to return null.
	com.ibm.rmi.iiop.Message msg = null;
	try
	{
	    // A GIOPVersionException is caught and dropped, so this method returns null for it.
	    // SystemException and IOException still propagate, and callers must handle a null result.
	    msg = com.ibm.rmi.iiop.Message.createMessage(cache, offset);
	} catch (GIOPVersionException gve)
	{
	    
	}
	return msg;
    }

    public static   Message	 createMessage(	byte cache[], InputStream sock) 
			 		throws SystemException,
	                                       IOException{
	// Starts as null for the same reason as in createMessage(byte[], int).
	com.ibm.rmi.iiop.Message msg = null;
	try
	{
	    // Same rule: a GIOPVersionException yields null, while IOException and SystemException
	    // reach the caller.
	    msg = com.ibm.rmi.iiop.Message.createFromStream(cache, sock);
	} catch (GIOPVersionException gve)
	{
	    
	}
	return msg;	
    }

////////////////////////////////////////////////////////////////////////////////////////////////
    
    public static  ServiceContext createServiceContext() {
        return new com.ibm.rmi.ServiceContext();
    }

    public static  ServiceContext createServiceContext( int contextId, byte[] contextData) {
    	return new com.ibm.rmi.ServiceContext( contextId, contextData);
    }
    
    public Current	get_current(		String current_name) {
	return super.get_current(current_name);
    }
    protected void			registerCurrentCreator(	String 	       name,
								CurrentCreator currentCreator) {
	super.registerCurrentCreator(name, currentCreator);
    }


    public  String	getProperty( String key)		{
	return super.getProperty(key);
    }
    
    public  boolean	setProperty( String key, String value)	{
        return super.setProperty(key,value);
    }

    protected Properties readProperties( PropertyManager propertyManager, String[] args, String applArgs[])
    {
        return super.readProperties( propertyManager,  args,  applArgs);
    }

    public int  getServerId( )	{
        return super.getServerId();
    }

    public  void 	register_initial_reference( String id, org.omg.CORBA.Object obj)  throws InvalidName { 
        super.register_initial_reference( id, obj);
    }
    
    public  String[]	list_initial_services() {
        return super.list_initial_services();
    }

    public  org.omg.CORBA.Object		resolve_initial_references( String id) throws InvalidName {
        return super.resolve_initial_references( id);
    }

    public  ObjectURL	createObjectURL( String urlString) {
        return super.createObjectURL( urlString);
    }
    
    public void createListener(int defaultValue) {
    	super.createListener(defaultValue);
    }
    
    public void createBootstrapServer(Properties props) {
    	super.createBootstrapServer(props);
    }
    
    public void createBootstrapServer(int defaultValue, Properties props) {
    	super.createBootstrapServer(defaultValue, props);
    }

    public PMIPlugin getPMIServer() {
    	return super.getPMIServer();
    }
    
    public LSDPlugin getLSDPlugin() {
    	return super.getLSDPlugin();
    }
    
    /**
     * Static forwarders to Utility, so no ORB instance is needed. Byte order and bounds checking
     * are whatever Utility does.
     */
    public final static short bytesToShort(byte[] array, int offset) {
    	return Utility.bytesToShort(array,offset);
    }
 
    public final static void intToBytes(int value, byte[] array, int offset) {
    	Utility.intToBytes(value,array,offset);
    }
    
    public final static void shortToBytes(short value, byte[] array, int offset) {
    	Utility.shortToBytes(value,array,offset);
    }

    public final static int bytesToInt(byte[] array, int offset) {
    	return Utility.bytesToInt(array,offset);
    }

    /**
     * Reads the inherited field directly rather than going through a super accessor.
     */
    public boolean isRunningInApplet() {
    	return  isRunningInApplet;
    }

	public Profile getTransportProfile() {
		// Goes through getTransportManager(), so a subclass override of that method changes the
		// source. A null transport manager throws NullPointerException here.
		return getTransportManager().getServerIIOPProfile();
	}

}
