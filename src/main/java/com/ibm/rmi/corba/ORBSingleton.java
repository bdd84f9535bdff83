/*
 * A restricted ORB that builds TypeCodes, Anys, NVLists, named values, exception and context
 * lists, environments and CDR encoder streams, each bound to this instance where the constructor
 * takes an ORB. Almost every operation that would send requests, convert object references, run an
 * event loop, register value factories or expose transport, GIOP, plugin or code-set configuration
 * throws SecurityException, and three throw NO_IMPLEMENT instead. The only state is a codec
 * factory, one buffer pool and a channel-framework flag, all per instance. Every stream is
 * constructed inside AccessController.doPrivileged. Serialization never carries an instance:
 * writeReplace writes null, and readResolve swaps in the result of ORB.init().
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.TransportInterface;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.util.Interop;

import java.applet.Applet;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.Interceptor;

/*
 * The Singleton ORB provides a minimal implementation of the ORB to support
 * the creation of TypeCodes and Anys via the ORB.
 */
public final class ORBSingleton extends com.ibm.rmi.ORB
    implements GIOPVersionProvider, Serializable
{
    /**
     * Built once per instance with this ORB as its owner. resolve_initial_references returns this
     * same object for the name "CodecFactory", the only name it accepts.
     */
    private CodecFactory codecFactory = new CodecFactoryImpl(this);

    // cached TypeCode constants
    static private final TypeCodeImpl kNullTypeCode
        = new TypeCodeImpl(TCKind._tk_null);

    /**
     * If an instance of this class is ever read from an object stream, the deserialized object is
     * discarded and whatever ORB.init() returns is used in its place.
     */
    protected Object readResolve()
        throws ObjectStreamException
    {
        return ORB.init();
    }

    /**
     * Returning null makes object serialization write a null reference instead of this ORB, so the
     * codec factory, buffer pool and flag never reach a stream.
     */
    protected Object writeReplace()
        throws ObjectStreamException
    {
        return null;
    }

    /**
     * Both set_parameters overloads ignore their applet, argument and property inputs, so
     * initialising this ORB with configuration changes nothing in it.
     */
    protected void set_parameters(Applet app, Properties props) {}
    protected void set_parameters(String args[], Properties props) {}

    //
    // Methods supporting GIOPVersionProvider
    //

    public byte getMaxGIOPMinor() {
        // Always reports 2 as the maximum GIOP minor version to callers that use this ORB as a
        // GIOPVersionProvider.
        return 2;
    }

    //
    // TypeCode creation
    //

    public OutputStream create_output_stream()
    {
        // The constructor runs inside doPrivileged, so any permission check it makes is judged
        // against this code's protection domain rather than the callers'. Every stream factory
        // further down uses the same pattern.
        return (OutputStream)
               AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new com.ibm.rmi.iiop.EncoderOutputStream(ORBSingleton.this);
            }
        });
    }

    /**
     * Primitive kinds come from TypeCodeImpl's static lookup and are not built with this ORB,
     * unlike the create_*_tc methods below, which pass this as owner.
     */
    public TypeCode get_primitive_tc(TCKind tcKind)
    {
        return TypeCodeImpl.get_primitive_tc(tcKind);
    }

    /**
     * create_struct_tc and create_exception_tc use the same constructor shape and differ only in
     * the kind they pass, tk_struct versus tk_except.
     */
    public TypeCode create_struct_tc(String id, String name,
                                     StructMember members[])
    {
        return new TypeCodeImpl(this, TCKind._tk_struct, id, name, members);
    }

    public TypeCode create_union_tc(String id, String name,
                                    TypeCode discriminator_type,
                                    UnionMember members[])
    {
        return new TypeCodeImpl(this, TCKind._tk_union, id, name,
                                discriminator_type, members);
    }

    /**
     * Enum members are plain label strings, which selects the String[] constructor rather than the
     * StructMember[] one used for structs.
     */
    public TypeCode create_enum_tc(String id, String name, String members[])
    {
        return new TypeCodeImpl(this, TCKind._tk_enum, id, name, members);
    }

    public TypeCode create_alias_tc(String id, String name,
                                    TypeCode original_type)
    {
        return new TypeCodeImpl(this, TCKind._tk_alias, id, name,
                                original_type);
    }

    public TypeCode create_exception_tc(String id, String name,
                                        StructMember members[])
    {
        return new TypeCodeImpl(this, TCKind._tk_except, id, name, members);
    }

    public TypeCode create_interface_tc(String id, String name)
    {
        return new TypeCodeImpl(this, TCKind._tk_objref, id, name);
    }

    /**
     * The bound is passed through unchanged. Under the CORBA standard a bound of 0 means an
     * unbounded string, and the same holds for create_wstring_tc.
     */
    public TypeCode create_string_tc(int bound)
    {
        return new TypeCodeImpl(this, TCKind._tk_string, bound);
    }

    public TypeCode create_wstring_tc(int bound) {
        return new TypeCodeImpl(this, TCKind._tk_wstring, bound);
    }

    public TypeCode create_sequence_tc(int bound, TypeCode element_type)
    {
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, element_type);
    }

    /**
     * Passes an offset in place of an element TypeCode, which selects the (kind, int, int)
     * constructor. The plain sequence form passes (bound, element_type).
     */
    public TypeCode create_recursive_sequence_tc(int bound, int offset)
    {
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, offset);
    }

    /**
    * @see org.omg.CORBA.ORB#create_array_tc(int, TypeCode)
    */
    public TypeCode create_array_tc(int length, TypeCode element_type)
    {
        // Uses the same (int, TypeCode) constructor shape as create_sequence_tc, but here the int
        // is a fixed array length rather than a sequence bound.
        return new TypeCodeImpl(this, TCKind._tk_array, length, element_type);
    }

    /**
     * @see org.omg.CORBA.ORB#create_native_tc(String, String)
     */

    public TypeCode create_native_tc(String id,
                                     String name) {
        return new TypeCodeImpl(this, TCKind._tk_native, id, name);
    }

    /**
     * @see org.omg.CORBA.ORB#create_abstract_interface_tc(String, String)
     */

    public TypeCode create_abstract_interface_tc(String id, String name) {
        return new TypeCodeImpl(this, TCKind._tk_abstract_interface, id, name);
    }

    /**
     * @see org.omg.CORBA.ORB#create_fixed_tc(short, short)
     */

    public TypeCode create_fixed_tc(short digits,
                                    short scale) {
        // Digits and scale are shorts, which selects the (short, short) constructor for tk_fixed.
        return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
    }

    /**
     * @see org.omg.CORBA.ORB#create_value_tc(String, String, short, TypeCode, ValueMember[])
     */

    public TypeCode create_value_tc(String id,
                                    String name,
                                    short type_modifier,
                                    TypeCode concrete_base,
                                    ValueMember members[]) {
        // A null concrete base is replaced by the shared tk_null TypeCode, so the value TypeCode
        // never holds a null base. For example, create_value_tc(id, name, mod, null, members)
        // builds its TypeCode with kNullTypeCode as the base.
        TypeCode realConcreteBase = concrete_base == null
                                    ? kNullTypeCode
                                    : concrete_base;
        return new TypeCodeImpl(this, TCKind._tk_value,
                                id, name, type_modifier,
                                realConcreteBase, members);
    }

    /**
     * @see org.omg.CORBA.ORB#create_recursive_tc(String)
     */
    public TypeCode create_recursive_tc(String id) {
        // Only the repository id is given, which selects the single-String constructor for a
        // recursive placeholder.
        return new TypeCodeImpl(this, id);
    }

    /**
     * @see org.omg.CORBA.ORB#create_value_box_tc(String, String, TypeCode)
     */

    public TypeCode create_value_box_tc(String id,
                                        String name,
                                        TypeCode boxed_type) {
        return new TypeCodeImpl(this, TCKind._tk_value_box,
                                id, name, boxed_type);
    }

    //
    // Any creation
    //

    public Any create_any()
    {
        return new AnyImpl(this);
    }

    //
    // Operations delegated to the ORB
    //

    public String[] list_initial_services()
    {
        // Always returns an empty array, even though resolve_initial_references below accepts
        // "CodecFactory".
        return new String[0]; // No initial services are listed
    }

    public org.omg.CORBA.Object resolve_initial_references(String obj_name)
        throws InvalidName
    {
        // The match is exact and case-sensitive. Any other name throws InvalidName, and a null
        // name throws NullPointerException from equals.
        if (obj_name.equals("CodecFactory"))
            return codecFactory;
        // anything else throws
        throw new InvalidName("ORBSingleton: resolve_initial_references "
                              + "not implemented");
    }

    public NVList create_list(int count)
    {
        return new NVListImpl(this, count);
    }

    public NVList create_operation_list(org.omg.CORBA.Object oper)
    {
        // create_operation_list, get_default_context and get_current throw NO_IMPLEMENT with
        // COMPLETED_NO. Most other unsupported operations in this class throw SecurityException
        // instead.
        throw new NO_IMPLEMENT("ORBSingleton: "
                               + "create_operation_list not implemented",
                               1229125925,
                               CompletionStatus.COMPLETED_NO);
    }

    public NamedValue create_named_value(String s, Any any, int flags)
    {
        return new NamedValueImpl(this, s, any, flags);
    }

    public ExceptionList create_exception_list()
    {
        // ExceptionListImpl is built without an ORB reference, while ContextListImpl below
        // receives this ORB.
        return new ExceptionListImpl();
    }

    public ContextList create_context_list()
    {
        return new ContextListImpl(this);
    }

    public Context get_default_context()
    {
        throw new NO_IMPLEMENT("ORBSingleton: get_default_context not "
                               + "implemented",
                               1229125927,
                               CompletionStatus.COMPLETED_NO);
    }

    public Environment create_environment()
    {
        return new EnvironmentImpl();
    }

    public Current get_current()
    {
        throw new NO_IMPLEMENT("ORBSingleton: get_current not implemented",
                               1229125923,
                               CompletionStatus.COMPLETED_NO);
    }

    /**
     * Every method from here through lookup_value_factory throws an unchecked SecurityException
     * before doing anything. This covers request sending and polling, object stringification,
     * connect and disconnect, the run and shutdown loop, and value-factory registration.
     */
    public void send_multiple_requests_oneway(Request[] reqs)
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void send_multiple_requests_deferred(Request[] reqs)
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public boolean poll_next_response()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public Request get_next_response()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public String object_to_string(org.omg.CORBA.Object obj)
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public org.omg.CORBA.Object string_to_object(String str)
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    /**
     * The method declares RemoteException but throws the unchecked SecurityException, so a caller
     * that catches only RemoteException will not catch it.
     */
    public Remote string_to_remote(String str) throws RemoteException
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void connect(org.omg.CORBA.Object anObject)
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void disconnect(org.omg.CORBA.Object anObject)
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void run()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void shutdown(boolean wait_for_completion)
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public boolean work_pending()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void perform_work()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public ValueFactory register_value_factory(String id, ValueFactory factory)
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void unregister_value_factory(String id)
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public ValueFactory lookup_value_factory(String id)
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    //
    // Overridden implementation methods
    //

    /*
     * @see com.ibm.rmi.ORB#getClientGIOP() */
    public ClientGIOP getClientGIOP()
    {
        // Client and server GIOP access and the subcontract registry are denied as well, so this
        // ORB cannot take part in remote invocation.
        throw new SecurityException("ORBSingleton: access denied");
    }

    /*
     * @see com.ibm.rmi.ORB#getServerGIOP() */
    public ServerGIOP getServerGIOP()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public SubcontractRegistry getSubcontractRegistry() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public boolean registerServerSubcontract(String name, int scid, int version)
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public CDRInputStream newInputStream()
    {
        // Each call allocates a new zero-filled 1024-byte array and gives the stream all 1024
        // bytes as its size.
        return (CDRInputStream)
            AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new com.ibm.rmi.iiop.EncoderInputStream(ORBSingleton.this,
                                                           new byte[1024],
                                                           1024);
            }
        });
    }

    public CDRInputStream newInputStream(final byte[] src, final int size)
    {
        return (CDRInputStream)
            AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // The caller's array and size are handed directly to the stream constructor.
                return new com.ibm.rmi.iiop.EncoderInputStream(ORBSingleton.this,
                                                           src, size);
            }
        });
    }

    public CDRInputStream newInputStream(final byte[] src, final int size,
            final int charEncoding, final int wcharEncoding)
    {
        return (CDRInputStream)
            AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                com.ibm.rmi.iiop.EncoderInputStream in = new com.ibm.rmi.iiop.EncoderInputStream(
                    ORBSingleton.this, src, size);
                // Called before the stream is returned, so the caller receives it with the
                // requested char and wchar encodings already set. getCharEncoding and
                // getWCharEncoding on this ORB throw, so callers that need specific encodings must
                // pass them here.
                in.setCodeSets(charEncoding, wcharEncoding);
                return in;
            }
        });
    }

    public CDRInputStream newInputStream(final byte[] src, final int size,
                                         final boolean recordBoundaries)
    {
        return (CDRInputStream)
            AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // The recordBoundaries flag is passed through to the stream. The next overload
                // combines it with explicit code sets.
                return new com.ibm.rmi.iiop.EncoderInputStream(
                    ORBSingleton.this, src, size, recordBoundaries);
            }
        });
    }

    public CDRInputStream newInputStream(final byte[] src, final int size,
                                         final boolean recordBoundaries,
                                         final int charEncoding,
                                         final int wcharEncoding)
    {
        return (CDRInputStream)
            AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                com.ibm.rmi.iiop.EncoderInputStream in = new com.ibm.rmi.iiop.EncoderInputStream(
                    ORBSingleton.this, src, size, recordBoundaries);
                in.setCodeSets(charEncoding, wcharEncoding);
                return in;
            }
        });
    }

    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream()
    {
        return (com.ibm.CORBA.iiop.CDROutputStream)
            AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // Builds the same stream type as create_output_stream, but it is returned typed as
                // the IBM CDROutputStream.
                return new com.ibm.rmi.iiop.EncoderOutputStream(ORBSingleton.this);
            }
        });
    }

    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream(
        final int charEncoding,
        final int wcharEncoding)
    {
        return (com.ibm.CORBA.iiop.CDROutputStream)
            AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // The encodings go straight into the constructor, unlike the input-stream
                // overloads, which call setCodeSets after construction.
                return new com.ibm.rmi.iiop.EncoderOutputStream(ORBSingleton.this,
                                                            charEncoding,
                                                            wcharEncoding);
            }
        });
    }

    public int getTransientServerId()
    {
        // This method and the accessors through getFragmentSize throw SecurityException. Code
        // running against this ORB cannot read server ids, initial or server hosts and ports,
        // encodings, code-set info, partner service contexts, codebase servants or the fragment
        // size.
        throw new SecurityException("ORBSingleton: access denied");
    }

    /**
     * @see com.ibm.rmi.ORB#getORBInitialPort()
     */
    public int getORBInitialPort()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    /**
     * @see com.ibm.rmi.ORB#getORBInitialHost()
     */
    public String getORBInitialHost()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public String getORBServerHost()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public int getCharEncoding()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public int getWCharEncoding()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public int getWCharDefault()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public CodeSetComponentInfo getCodeSetComponentInfo()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    protected ServiceContext getPartnerServiceCtx()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    protected ObjectImpl getCodeBaseServant(PartnerVersion key)
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public int getFragmentSize()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    /* The singleton ORB uses one plain buffer pool, returned both by
     * getBufferPool and getLargeDataBufferPool.
     */
    private BufferPool bufferPool = new BufferPool();

    public BufferPool getBufferPool()
    {
        // Returns the single pool created for this instance, the same object
        // getLargeDataBufferPool returns, so normal and large-data buffers come from one pool.
        return bufferPool;
    }

    public BufferPool getLargeDataBufferPool()
    {
        return bufferPool;
    }

    public Plugin getPlugin(String protocol)
    {
        // Plugin lookups, interceptors and transport access below are denied in the same way.
        throw new SecurityException("ORBSingleton: access denied");
    }

    public Plugin[] getPlugins(String protocol)
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public Plugin[] getPlugins()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public Interceptor[] getInterceptors()
    {
        throw new SecurityException("ORBSingleton: access denied");
    }

    /**
     * @see ORB#initializeInteropObject()
     */
    protected Interop initializeInteropObject() {
        // Unlike the surrounding configuration methods, this one returns a value instead of
        // throwing: the fixed Interop.NO_IBM_ORB.
        return Interop.NO_IBM_ORB;
    }

    public TransportInterface getTransport() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    protected void setTransportMode() {
        // Selecting a transport mode is denied, in line with getTransport above.
        throw new SecurityException("ORBSingleton: access denied");
    }

    //
    // CFW related parts.
    private boolean useCFW = false;
    public boolean useChannelFramework() {
        // The flag starts false. setToUseChannelFramework only ever sets it to true, and nothing
        // in this class sets it back.
        return useCFW;
    }
    public void setToUseChannelFramework() {
        useCFW = true;
    }
}
