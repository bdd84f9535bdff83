/*
 * Makes the com.ibm.rmi ORB usable from the com.ibm.CORBA.iiop package. Nearly every instance
 * method forwards straight to the same method of com.ibm.rmi.iiop.ORB, redeclared here as public,
 * protected or final so that this package's classes can call it and subclasses cannot replace the
 * final ones. The class keeps no state of its own: each value read or set lives in the superclass,
 * so a getter here reflects whatever the superclass holds, for example after set_parameters has
 * parsed the properties. The static factories take this package's interface types, cast them down
 * to the concrete classes a constructor needs, and return the result typed as the interface.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.PluginRegistry;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.rmi.util.Utility;

import java.applet.Applet;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.Current;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;

/**
 * The ORB class the applications name (org.omg.CORBA.ORBClass=com.ibm.CORBA.iiop.ORB). Its
 * behaviour is that of com.ibm.rmi.iiop.ORB and com.ibm.rmi.corba.ORB; this class opens to the
 * ORB's other packages the members they call, and holds the static factories that return
 * concrete com.ibm.rmi and com.ibm.rmi.iiop classes behind this package's types. Each factory
 * call builds a new object.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {

    /**
     * org.omg.CORBA.ORB.init makes the ORB with this constructor, then calls set_parameters.
     */
    public ORB() {
        super();
    }

    /**
     * The interop switches of this ORB, read from its properties when it parses them.
     */
    protected com.ibm.rmi.util.Interop initializeInteropObject() {
        // Passes this ORB to the new Interop, so the switches come from this instance's
        // properties; each call returns a separate Interop.
        return new com.ibm.rmi.util.Interop(this);
    }

    //////////////////////////////////////
    //
    // access for the ORB's other packages
    //
    //////////////////////////////////////

    public String getProperty(String key) {
        // A public override of an inherited method makes it callable through a reference typed as
        // this class from any package, which is what the package's plug-ins and transports hold.
        return super.getProperty(key);
    }

    /** The arguments given to ORB.init (ORBInitInfo.arguments). */
    public String[] getArguments() {
        return super.getArguments();
    }

    public int getSocketQueueDepth() {
        return super.getSocketQueueDepth();
    }

    public ObjectResolver getObjectResolver() {
        return super.getObjectResolver();
    }

    /**
     * A PropertyManager plug-in claims its property names here, at its init
     * (DefaultPropertyManager.init).
     */
    public Properties readProperties(PropertyManager propertyManager, String[] names, String[] urlNames) {
        return super.readProperties(propertyManager, names, urlNames);
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        super.register_initial_reference(id, obj);
    }

    public void createBootstrapServer(Properties props) {
        super.createBootstrapServer(props);
    }

    public void createBootstrapServer(int port, Properties props) {
        super.createBootstrapServer(port, props);
    }

    /**
     * Marks the servant object a collocated call by proxy runs on, for this thread (see
     * getProxyServantInvoke).
     */
    public void setProxyInvoke(ServantObject servant) {
        // Forwards to the inherited setProxyServantInvoke under a different name; the state it
        // marks belongs to the superclass, not to this class.
        setProxyServantInvoke(servant);
    }

    /**
     * The part of the ORB the transports use: the transport the ORB's GIOP runs over.
     */
    public ORBForTransports getORBForTransports() {
        // The transport is cast, not converted. A transport that does not implement
        // ORBForTransports throws ClassCastException here, while a null transport passes the cast
        // and is returned as null.
        return (ORBForTransports) getTransport();
    }

    //////////////////////////////////////
    //////////////////////////////////////
    //
    // access
    //
    //////////////////////////////////////
    //////////////////////////////////////

    public PluginRegistry	pluginRegistry()	{ return super.pluginRegistry(); }

    /**
     * Declared final, so no subclass of this ORB can change the host the other packages read.
     */
    public final String getLocalHost()                 { return super.getLocalHost(); }
    protected ServiceContext getPartnerServiceCtx()
					    { return super.getPartnerServiceCtx(); }
    protected IOR	getServantIOR(	PartnerVersion partner) {
	return super.getServantIOR( partner );
    }
    /**
     * A protected method redeclared in this class is also accessible to every class in
     * com.ibm.CORBA.iiop, because protected includes package access for the declaring class.
     * Deleting one of these stream overrides would therefore hide it from this package's code,
     * even though the behaviour would not change.
     */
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
    protected CDRInputStream newInputStream( byte[] buf, int bLen, boolean swapBytes, int sLen, int size)  {
        return super.newInputStream( buf, bLen, swapBytes, sLen, size);
    }
    protected CDROutputStream newOutputStream() {
       return super.newOutputStream();
    }
    protected CDROutputStream newOutputStream( byte major, byte minor) {
        return super.newOutputStream( major, minor);
    }
    /**
     * Overload resolution picks this int form for int arguments, such as newOutputStream(1, 2),
     * and the byte form above only when both arguments are typed byte.
     */
    protected CDROutputStream newOutputStream( int major, int minor) {
        return super.newOutputStream( major, minor);
    }
    /**
     * The connection forms return IIOPOutputStream rather than CDROutputStream, so a caller
     * sending on a connection gets the IIOP-level type without a cast.
     */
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
    public int	getCharEncoding()	{ return super.getCharEncoding(); }
    public int	getWCharEncoding()	{ return super.getWCharEncoding(); }
    public int	getWCharDefault()	{ return super.getWCharDefault(); }
    protected int	getFragmentSize()	{ return super.getFragmentSize(); }
    public int		getHighWaterMark()	{ return super.getHighWaterMark(); }
    public int		getLowWaterMark()	{ return super.getLowWaterMark(); }

    /**
     * The environment list goes unchanged to the superclass, which decides how each entry is used.
     */
    protected void initializeInterceptors( List environment)
        { super.initializeInterceptors( environment); }

    public final String getBootstrapHost()
        { return super.getBootstrapHost(); }
    public final int getBootstrapPort(	)
        { return super.getBootstrapPort(); }
    /**
     * Final and protected, so only this package and subclasses can read the URL, and subclasses
     * cannot redefine it.
     */
    protected final URL getInitialReferencesURL()
        { return super.getInitialReferencesURL(); }

    public ThreadPool getThreadPool()    { return super.getThreadPool(); }
    /**
     * Final, so the pool setter cannot be intercepted by a subclass; getThreadPool above stays
     * overridable.
     */
    public final	void setThreadPool( ThreadPool threadPool)	{
	super.setThreadPool( threadPool);
    }
        public	ReaderPool	getReaderPool()	{ return super.getReaderPool(); }
	/**
	 * Protected final: a subclass may install a transport but cannot override how it is stored.
	 * getORBForTransports reads back whatever was set here through getTransport.
	 */
	protected final	void	setTransport( Transport	transport) 	{
		super.setTransport( transport);
	}
    public final WLMPlugin getWLMPlugin() {
		return super.getWLMPlugin(); 
    } 

    //////////////////////////////////////
    //////////////////////////////////////
    //
    // servant registration
    //
    //////////////////////////////////////
    //////////////////////////////////////
		
    public void register( org.omg.CORBA.Object obj, Profile profile) {
    	// Both register forms and unregister pass the object reference through untouched; the key
    	// and profile are handed to the superclass as given.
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

    protected int    getBufferSize()	{ return super.getBufferSize(); }
    protected String getAppletHost()	{ return super.getAppletHost(); }
    protected URL    getAppletCodeBase(){ return super.getAppletCodeBase(); }

    ///////////////////////////////////////////
    ///////////////////////////////////////////
    //
    // remote get implementation
    //
    ///////////////////////////////////////////
    ///////////////////////////////////////////

    public org.omg.CORBA.Object
		    resolve_initial_references_remote	(String name, String[] properties) throws InvalidName {
	// Both remote forms pass the properties array through unchanged, and InvalidName from the
	// superclass propagates to the caller.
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

    protected org.omg.CORBA.Object	lookupLocalObject(Class cls, Class defaultCls, IOR ior, ObjectKey key) {
	// Passes both classes, the IOR and the key to the superclass unchanged; what happens when no
	// local object matches is decided there.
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
    protected final void	enableCommTrace()	{ super.enableCommTrace(); }
    protected final void	disableCommTrace()	{ super.disableCommTrace(); }

    // ------>
    // override methods from ORBForTransports so we can delegate to super class
    public IOR		locate(		ObjectKey objectKey){
	// locate and process are the calls a transport makes into the ORB for incoming traffic, and
	// here they simply forward.
	return super.locate(objectKey);
    }
    public ServerResponse	process(ServerRequest	      req){
	return super.process(req);
    }

    // ~~~~~~~~~~~~~~~ Delegation Methods for Transport Manager ~~~~~~~~~~~~~~~

    // Delegation methods for ORBForTransports interface

    public ThreadGroup threadGroup() {
	// Returned to the transport layer as part of the ORBForTransports delegation.
	return super.threadGroup();
    }

    // <-----


    public InterceptorManager getInterceptorManager()  { return super.getInterceptorManager(); }
    
    /**
     * Final, so the listener port seen by the other packages always comes from the superclass.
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

    // ------>
    // access to package-protected classes for Transport Manager
    // Delegators for attributes

    protected void set_parameters(String[] args, Properties props) { super.set_parameters(args, props); }
    /**
     * The applet form mirrors the argument-array form; which one ran decides what
     * isRunningInApplet later returns.
     */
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
    public TypeCodeImpl getTypeCode(String _id) { return super.getTypeCode(_id); }
    public void internalConnect(org.omg.CORBA.Object ref) { super.internalConnect(ref); }
    /**
     * IORToObject and objectToIOR are the two directions of the same mapping, both implemented in
     * the superclass.
     */
    public org.omg.CORBA.Object IORToObject(IOR ior) {return super.IORToObject(ior);}
    public boolean noLocalInterceptors() { return super.noLocalInterceptors(); }
    public IOR objectToIOR(org.omg.CORBA.Object object) { return super.objectToIOR(object); }
    public void setTypeCode(String _id, TypeCodeImpl tc) { super.setTypeCode(_id, tc); }

    // ================== Factory Methods ===========================

    public static ConnectionTable createConnectionTable(ORB orb, Transport transport) {
        // The table is built over the ORB and transport passed in, not over any ORB held by this
        // class, since the factory is static.
        return new ConnectionTableImpl(orb, transport);
    }

    public static IOR createIOR(ORB orb) {
        return new com.ibm.rmi.IOR(orb);
    }

    public static IOR createIOR(ORB orb, String repositoryId) throws SystemException {
        return new com.ibm.rmi.IOR(orb, repositoryId);
    }

    public static IOR createIOR(ORB orb, String repositoryId, Profile profile) throws SystemException {
        // The profile must be a com.ibm.rmi.Profile; any other implementation of this package's
        // Profile throws ClassCastException here, while null passes the cast.
        return new com.ibm.rmi.IOR(orb, repositoryId, (com.ibm.rmi.Profile) profile);
    }
    public static  IOR	createIOR		( ORB orb, String repositoryId, Profile profile, byte[] objectId) throws SystemException{
            // Passes null as the constructor's fifth argument, so only the four given values are
            // supplied.
            return new com.ibm.rmi.IOR(orb, repositoryId, (com.ibm.rmi.Profile) profile, objectId, null);
    }

    public static  IOR	createIOR		( ORB orb, String repositoryId, String host, int port, ObjectKey objectKey) throws SystemException{
        // Unlike the forms above, this one takes host, port and key directly and builds the
        // reference from them instead of from a profile.
        return new com.ibm.rmi.IOR(orb, repositoryId, host, port, objectKey);
    }

    /**
     * The bootstrap form takes no repository id: the reference names the initial-references
     * service at host:port with the given object key.
     */
    public static IOR createBootstrapIOR(ORB orb, String host, int port, ObjectKey objectKey) throws SystemException {
        return new com.ibm.rmi.IOR(orb, host, port, objectKey);
    }

    public static Profile createProfile(ORB orb, String host, int port) {
        // Casting null to ObjectKey gives it a static type, so overload resolution chooses the
        // constructor whose fourth parameter is an ObjectKey.
        return new com.ibm.rmi.Profile(orb, host, port, (ObjectKey) null);
    }

    public static Profile createProfile(Profile profile) {
        // Copies through clone(). A null argument throws NullPointerException.
        return (Profile) profile.clone();
    }

    public static  Profile.TaggedComponent	createTaggedComponent	() {
        return new com.ibm.rmi.Profile.TaggedComponent();
    }
    public static Profile.TaggedComponent createTaggedComponent(int tag, byte[] component_data) {
        // The tag and the component bytes go to the constructor as given.
        return new com.ibm.rmi.Profile.TaggedComponent(tag, component_data);
    }

    public static CodeSetComponentInfo createCodeSetComponentInfo() {
        return new com.ibm.rmi.CodeSetComponentInfo();
    }

    public static CodeSetComponentInfo createCodeSetComponentInfo(int charType, int wcharType) {
        // The two int arguments carry the native char and wchar code sets; the no-argument form
        // above leaves them to the constructor's defaults.
        return new com.ibm.rmi.CodeSetComponentInfo(charType, wcharType);
    }

    public static CodeSetComponentInfo.CodeSetComponent
    createCodeSetComponent( int num, int[] ids) {
        // num and ids go to the constructor in that order.
        return new com.ibm.rmi.CodeSetComponentInfo.CodeSetComponent(num, ids);
    }

    public static CodeSetComponentInfo.CodeSetContext createCodeSetContext() {
        return new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext();
    }

    public static CodeSetComponentInfo.CodeSetContext createCodeSetContext( 
					    int char_data, int wchar_data) {
        // char_data and wchar_data become the char and wchar code sets of the new context.
        return new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext( 
					    char_data, wchar_data);
    }

    /**
     * An input stream over data received on the connection (con may be null).
     */
    public static CDRInputStream createCDRInputStream(ORB orb, byte[] data, int size, Connection con) {
        // Returns an EncoderInputStream typed as CDRInputStream, so callers see only the CDR
        // interface.
        return new com.ibm.rmi.iiop.EncoderInputStream(orb, data, size, con);
    }

    public static  IIOPInputStream	createIIOPInputStream()		{
	return new com.ibm.rmi.iiop.IIOPInputStream();
    }

    public static 	IIOPInputStream	createIIOPInputStream( ORB	orb,
							     Connection		connection )	{
	// Takes the ORB and the connection only; unlike the buffer forms below, no message bytes are
	// supplied.
	return new com.ibm.rmi.iiop.IIOPInputStream(orb, connection );
    }

    public static IIOPInputStream	
            createIIOPInputStream(	ORB  orb,
					byte[]        buffer,
					int           size,
					boolean	      littleEndian,
					Message       header)		{
	// The header must be a com.ibm.rmi.iiop.Message, or the cast throws ClassCastException.
	// littleEndian and size pass through unchanged.
	return new com.ibm.rmi.iiop.IIOPInputStream(orb, buffer,size, littleEndian, (com.ibm.rmi.iiop.Message) header );
    }

    public static 	IIOPInputStream	
            createIIOPInputStream(	Connection connection,
					byte[] buffer,
					Message header,
					int size )		throws IOException 	{
	// May throw IOException from the constructor, unlike the other input-stream factories.
	return new com.ibm.rmi.iiop.IIOPInputStream(connection, buffer, (com.ibm.rmi.iiop.Message) header, size );
    }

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
	// Builds the output stream from an existing input stream, which must be a
	// com.ibm.rmi.iiop.IIOPInputStream for the cast to succeed.
	return new com.ibm.rmi.iiop.IIOPOutputStream((com.ibm.rmi.iiop.IIOPInputStream) stream);
    }

    public static  Message	createMessage( byte major, byte minor){
	// Makes a message header for the given GIOP major and minor version.
	return new com.ibm.rmi.iiop.Message(major, minor);
    }

    public static   Message	 createMessage(	byte cache[],
					 	int offset) 
			 		throws SystemException,
			 		       IOException{
	com.ibm.rmi.iiop.Message msg = null;
	try
	{
	    // Parses a message from cache starting at offset. If parsing throws GIOPVersionException,
	    // the exception is caught and msg keeps its null, so this method returns null instead of
	    // throwing. SystemException and IOException still propagate to the caller.
	    msg = com.ibm.rmi.iiop.Message.createMessage(cache, offset);
	} catch (GIOPVersionException gve)
	{
	    
	}
	return msg;
    }

    public static ServiceContext createServiceContext() {
        return new com.ibm.rmi.ServiceContext();
    }

    public static ServiceContext createServiceContext(int contextId, byte[] contextData) {
        // The id and the data bytes become the new context as given.
        return new com.ibm.rmi.ServiceContext(contextId, contextData);
    }
    
    public Current	get_current(		String current_name) {
	// Returns whatever the superclass maps to current_name; registerCurrentCreator below supplies
	// those creators.
	return super.get_current(current_name);
    }
    protected void			registerCurrentCreator(	String 	       name,
								CurrentCreator currentCreator) {
	super.registerCurrentCreator(name, currentCreator);
    }

    public  boolean	setProperty( String key, String value)	{
        // Returns the superclass's boolean result unchanged.
        return super.setProperty(key,value);
    }

    public int  getServerId( )	{
        return super.getServerId();
    }

    public  String[]	list_initial_services() {
        return super.list_initial_services();
    }

    public  org.omg.CORBA.Object		resolve_initial_references( String id) throws InvalidName {
        // InvalidName from the superclass propagates unchanged.
        return super.resolve_initial_references( id);
    }

    public void createListener(int port) {
    	// Asks the superclass to listen on the given port.
    	super.createListener(port);
    }
    
    public PMIPlugin getPMIServer() {
    	// Like getLSDPlugin below, returns the plug-in the superclass holds.
    	return super.getPMIServer();
    }
    
    public LSDPlugin getLSDPlugin() {
    	return super.getLSDPlugin();
    }
    
    public final static void intToBytes(int value, byte[] array, int offset) {
    	// Static, so transports can call it without an ORB instance. Writes value into array
    	// starting at offset; the byte layout is Utility's, and bytesToInt reads it back from the
    	// same offset.
    	Utility.intToBytes(value,array,offset);
    }
    
    public final static int bytesToInt(byte[] array, int offset) {
    	// Reads the int that intToBytes wrote at the same offset.
    	return Utility.bytesToInt(array,offset);
    }

    public boolean isRunningInApplet() {
    	// Reads the inherited field directly rather than through a superclass getter.
    	return  isRunningInApplet;
    }

}
