/*
 * Acts as a restricted ORB that can build TypeCodes, Anys, NVLists, named values, exception and
 * context lists, environments and CDR streams, while its methods for object references,
 * connections, request dispatch, value factories, transport and ORB configuration throw
 * SecurityException. Each TypeCode factory hands this ORB and a TCKind constant to a TypeCodeImpl
 * constructor, and the Anys and streams it creates also keep a reference to this ORB. A static
 * Hashtable shared by all instances maps repository ids to TypeCodeImpl objects and is created on
 * the first setTypeCode call. A static BufferPool is shared the same way, and
 * resolve_initial_references always throws InvalidName.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.util.PartnerVersion;

import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

public class ORBSingleton extends com.ibm.rmi.ORB implements TypeCodeFactory {

    /**
     * Registry of TypeCodes by repository id, shared across every instance; it stays null until
     * setTypeCode first runs, so readers must handle null.
     */
    private static Hashtable typeCodeMap = null;
    /**
     * Kind 0, which is tk_null in the CORBA TCKind numbering, used by create_value_tc when a value
     * type has no concrete base.
     */
    private static final TypeCodeImpl kNullTypeCode = new TypeCodeImpl(0);

    /**
     * One pool for the whole class, returned by getBufferPool to every instance.
     */
    private static BufferPool bufferPool = new BufferPool();

    /**
     * Left empty, so neither applet nor command-line properties change this ORB's settings.
     */
    protected void set_parameters(java.applet.Applet app, Properties props) {}

    protected void set_parameters(String args[], Properties props) {}

    public ORBSingleton() {}

    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        return new com.ibm.rmi.iiop.CDROutputStream(this);
    }

    public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind tcKind) {
        return com.ibm.rmi.corba.TypeCodeImpl.get_primitive_tc(tcKind);
    }

    public org.omg.CORBA.TypeCode create_struct_tc(String id, String name, org.omg.CORBA.StructMember[] members) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_struct, id, name, members);
    }

    public org.omg.CORBA.TypeCode create_union_tc(String id, String name, org.omg.CORBA.TypeCode discriminator_type, org.omg.CORBA.UnionMember[] members) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_union, id, name, discriminator_type, members);
    }

    public org.omg.CORBA.TypeCode create_enum_tc(String id, String name, String[] members) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_enum, id, name, members);
    }

    public org.omg.CORBA.TypeCode create_alias_tc(String id, String name, org.omg.CORBA.TypeCode original_type) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_alias, id, name, original_type);
    }

    public org.omg.CORBA.TypeCode create_exception_tc(String id, String name, org.omg.CORBA.StructMember[] members) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_except, id, name, members);
    }

    public org.omg.CORBA.TypeCode create_interface_tc(String id, String name) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_objref, id, name);
    }

    public org.omg.CORBA.TypeCode create_string_tc(int bound) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_string, bound);
    }

    public org.omg.CORBA.TypeCode create_wstring_tc(int bound) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_wstring, bound);
    }

    public org.omg.CORBA.TypeCode create_sequence_tc(int bound, org.omg.CORBA.TypeCode element_type) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_sequence, bound, element_type);
    }

    /**
     * The offset is passed where other sequence factories pass an element type, so the (kind, int,
     * int) constructor overload is chosen and the element type is taken from an enclosing TypeCode
     * at that offset.
     */
    public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int bound, int offset) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_sequence, bound, offset);
    }

    public org.omg.CORBA.TypeCode create_array_tc(int length, org.omg.CORBA.TypeCode element_type) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_array, length, element_type);
    }

    public org.omg.CORBA.TypeCode create_native_tc(String id, String name) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_native, id, name);
    }

    public org.omg.CORBA.TypeCode create_abstract_interface_tc(String id, String name) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_abstract_interface, id, name);
    }

    /**
     * Both short arguments select a TypeCodeImpl constructor that takes a kind plus digits and
     * scale, separate from the int-bound overloads used for strings and sequences.
     */
    public org.omg.CORBA.TypeCode create_fixed_tc(short digits, short scale) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_fixed, digits, scale);
    }

    public org.omg.CORBA.TypeCode create_value_tc(String id, String name, short type_modifier, org.omg.CORBA.TypeCode concrete_base, org.omg.CORBA.ValueMember[] members) {
        // A null base is swapped for the shared tk_null TypeCode, so the TypeCodeImpl always
        // receives a non-null concrete base.
        if (concrete_base == null) {
            concrete_base = kNullTypeCode;
        }
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_value, id, name, type_modifier, concrete_base, members);
    }

    /**
     * Only the id is given, so the resulting TypeCode stands as a placeholder that refers back to
     * an enclosing type with that repository id.
     */
    public org.omg.CORBA.TypeCode create_recursive_tc(String id) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, id);
    }

    public org.omg.CORBA.TypeCode create_value_box_tc(String id, String name, org.omg.CORBA.TypeCode boxed_type) {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_value_box, id, name, boxed_type);
    }

    public org.omg.CORBA.Any create_any() {
        return new AnyImpl(this);
    }

    public void setTypeCode(String id, TypeCodeImpl typeCode) {
        // Locking on the class object rather than on this guards the static map, because separate
        // instances share it; the lock also keeps two first callers from each creating a table and
        // losing entries.
        synchronized (ORBSingleton.class) {
            if (typeCodeMap == null) {
                typeCodeMap = new Hashtable(64);
            }
            // A repeated id replaces the earlier TypeCodeImpl, since Hashtable.put keeps one value
            // per key.
            typeCodeMap.put(id, typeCode);
        }
    }

    /**
     * Returns null both when nothing has been registered yet (the map is still null) and when the
     * id is not present.
     */
    public TypeCodeImpl getTypeCode(String id) {
        if (typeCodeMap == null) {
            return null;
        } else {
            return (TypeCodeImpl) typeCodeMap.get(id);
        }
    }

    public String[] list_initial_services() {
        // An empty array, not null, so callers can iterate without a null check.
        String[] rc = new String[0];
        return rc;
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws org.omg.CORBA.ORBPackage.InvalidName {
        throw new org.omg.CORBA.ORBPackage.InvalidName();
    }

    public NVList create_list(int a) {
        return new NVListImpl(this, a);
    }

    public NVList create_operation_list(org.omg.CORBA.Object oper) {
        // NO_IMPLEMENT with COMPLETED_NO tells the caller that no part of the operation took
        // place.
        throw new NO_IMPLEMENT("create_operation_list  not implemented", 1229125925, CompletionStatus.COMPLETED_NO);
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
        throw new NO_IMPLEMENT("get_default_context  not implemented", 1229125927, CompletionStatus.COMPLETED_NO);
    }

    public Environment create_environment() {
        return new EnvironmentImpl();
    }

    public org.omg.CORBA.Current get_current() {
        throw new NO_IMPLEMENT("get_current  not implemented", 1229125923, CompletionStatus.COMPLETED_NO);
    }

    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] req) {
        // The request, reference, connection, lifecycle and value-factory methods below all fail
        // the same way, so a caller gets an unchecked SecurityException instead of a result.
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] req) {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public boolean poll_next_response() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public org.omg.CORBA.Request get_next_response() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public String object_to_string(org.omg.CORBA.Object obj) {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public org.omg.CORBA.Object string_to_object(String s) {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public java.rmi.Remote string_to_remote(String str) throws java.rmi.RemoteException {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void connect(org.omg.CORBA.Object obj) {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void disconnect(org.omg.CORBA.Object obj) {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void run() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void shutdown(boolean wait_for_completion) {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public boolean work_pending() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void perform_work() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public org.omg.CORBA.portable.ValueFactory register_value_factory(String id, org.omg.CORBA.portable.ValueFactory value_factory) {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public void unregister_value_factory(String id) {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public org.omg.CORBA.portable.ValueFactory lookup_value_factory(String id) {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public ClientGIOP getClientGIOP() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public TransportManager getTransportManager() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public ServerGIOP getServerGIOP() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public SubcontractRegistry getSubcontractRegistry() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public CDRInputStream newInputStream() {
        // The no-argument form reads from a fresh zero-filled 1024-byte buffer whose stated size
        // is also 1024.
        return new com.ibm.rmi.iiop.CDRInputStream(this, new byte[1024], 1024);
    }

    public CDRInputStream newInputStream(byte[] buf, int size) {
        return new com.ibm.rmi.iiop.CDRInputStream(this, buf, size);
    }

    public CDRInputStream newInputStream(byte[] buf, int offset, int count, int size) {
        return new com.ibm.rmi.iiop.CDRInputStream(this, buf, offset, count, size);
    }

    public CDRInputStream newInputStream(byte[] buf, int size, boolean isLittleEndian) {
        return new com.ibm.rmi.iiop.CDRInputStream(this, buf, size, isLittleEndian);
    }

    /**
     * Passes the two extra ints through unchanged; how they are used is up to the CDRInputStream
     * constructor.
     */
    public CDRInputStream newInputStream(byte[] buf, int size, boolean isLittleEndian, int v4Buffer, int v4Count) {
        return new com.ibm.rmi.iiop.CDRInputStream(this, buf, size, isLittleEndian, v4Buffer, v4Count);
    }

    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream() {
        return new com.ibm.rmi.iiop.CDROutputStream(this);
    }

    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int headerSize, int bufferSize) {
        return new com.ibm.rmi.iiop.CDROutputStream(this, headerSize, bufferSize);
    }

    public int getTransientServerId() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public int getORBInitialPort() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public String getORBInitialHost() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public String getORBServerHost() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public int getCharEncoding() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public int getWCharEncoding() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public int getWCharDefault() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public CodeSetComponentInfo getCodeSetComponentInfo() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    /**
     * Empties the shared registry and sets it back to null, so the next setTypeCode call builds a
     * new 64-slot table and getTypeCode returns null until then.
     */
    private static boolean ibmJVMTidyUp() {
        boolean rc = true;

        try {
            if (null != typeCodeMap) {
                typeCodeMap.clear();
                typeCodeMap = null;
            }

        } catch (Exception e) {
            rc = true;
        }
        return rc;
    }

    protected ServiceContext getPartnerServiceCtx() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    protected IOR getServantIOR(PartnerVersion partnerVersion) {
        throw new SecurityException("ORBSingleton: access denied");
    }

    public int getFragmentSize() {
        throw new SecurityException("ORBSingleton: access denied");
    }

    /**
     * This is one of the few infrastructure getters that works here; callers receive the shared
     * static pool.
     */
    public BufferPool getBufferPool() {
        return bufferPool;
    }

}
