package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.transport.ConnectionTableImpl;

import java.util.Properties;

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
        return new com.ibm.rmi.util.Interop(this);
    }

    //////////////////////////////////////
    //
    // access for the ORB's other packages
    //
    //////////////////////////////////////

    public String getProperty(String key) {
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
        setProxyServantInvoke(servant);
    }

    /**
     * The part of the ORB the transports use: the transport the ORB's GIOP runs over.
     */
    public ORBForTransports getORBForTransports() {
        return (ORBForTransports) getTransport();
    }

    // ================== Factory Methods ===========================

    public static ConnectionTable createConnectionTable(ORB orb, Transport transport) {
        // A new table is built on every call. Callers that need one shared table must keep and
        // pass on the result themselves.
        return new ConnectionTableImpl(orb, transport);
    }

    public static IOR createIOR(ORB orb) {
        // Every createIOR overload builds a com.ibm.rmi.IOR, so callers always get that class
        // behind the IOR type.
        return new com.ibm.rmi.IOR(orb);
    }

    public static IOR createIOR(ORB orb, String repositoryId) throws SystemException {
        return new com.ibm.rmi.IOR(orb, repositoryId);
    }

    public static IOR createIOR(ORB orb, String repositoryId, Profile profile) throws SystemException {
        // The cast needs profile to be a com.ibm.rmi.Profile; any other Profile implementation
        // throws ClassCastException. A null profile passes the cast unchanged.
        return new com.ibm.rmi.IOR(orb, repositoryId, (com.ibm.rmi.Profile) profile);
    }

    /**
     * The bootstrap form takes no repository id: the reference names the initial-references
     * service at host:port with the given object key.
     */
    public static IOR createBootstrapIOR(ORB orb, String host, int port, ObjectKey objectKey) throws SystemException {
        return new com.ibm.rmi.IOR(orb, host, port, objectKey);
    }

    /**
     * The last constructor argument is always null from this factory.
     */
    public static Profile createProfile(ORB orb, String host, int port) {
        return new com.ibm.rmi.Profile(orb, host, port, (ObjectKey) null);
    }

    public static Profile createProfile(Profile profile) {
        // Copies through clone(). A null argument throws NullPointerException.
        return (Profile) profile.clone();
    }

    public static Profile.TaggedComponent createTaggedComponent(int tag, byte[] component_data) {
        return new com.ibm.rmi.Profile.TaggedComponent(tag, component_data);
    }

    public static CodeSetComponentInfo createCodeSetComponentInfo() {
        return new com.ibm.rmi.CodeSetComponentInfo();
    }

    public static CodeSetComponentInfo createCodeSetComponentInfo(int charType, int wcharType) {
        return new com.ibm.rmi.CodeSetComponentInfo(charType, wcharType);
    }

    /**
     * An input stream over data received on the connection (con may be null).
     */
    public static CDRInputStream createCDRInputStream(ORB orb, byte[] data, int size, Connection con) {
        return new com.ibm.rmi.iiop.EncoderInputStream(orb, data, size, con);
    }

    public static ServiceContext createServiceContext() {
        return new com.ibm.rmi.ServiceContext();
    }

    public static ServiceContext createServiceContext(int contextId, byte[] contextData) {
        return new com.ibm.rmi.ServiceContext(contextId, contextData);
    }
}
