package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.rmi.corba.DisconnectedDelegate;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.iiop.EncoderInputStream;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Helpers shared by the ORB classes: stubs and ties of RMI-IIOP objects, system exceptions on the
 * wire, value factories and helpers, class values and byte conversions.
 */
public final class Utility {
    public static final String LINE_SEP = System.getProperty("line.separator", "\n");

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** BAD_PARAM minor code for a value that is not serializable. */
    private static final int NOT_SERIALIZABLE_MINOR = 1330446342;

    /** The stub made for each tie (identity keyed). */
    private static final Map tieToStub = new IdentityHashMap();

    /**
     * Stubs made for a tie that was not yet connected, so they can be connected later (identity
     * keyed: a connected stub's hash needs its ORB, which may be shut down when the tie is purged).
     */
    private static final Map stubToTie = new IdentityHashMap();

    private static final UNKNOWN unknownForUserException =
        new UNKNOWN("unknown user exception", 0, CompletionStatus.COMPLETED_MAYBE);

    private Utility() {
    }

    /** Two hex digits per byte, no separators; "null" for a null array. */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null)
            return "null";
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /** The value of a hex digit. */
    public static int hexOf(char c) {
        int d = Character.digit(c, 16);
        if (d < 0)
            throw new DATA_CONVERSION("invalid hex digit " + c, 1330446337, CompletionStatus.COMPLETED_NO);
        return d;
    }

    // ---- big-endian conversions

    public static int bytesToInt(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
            | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }

    public static void intToBytes(int value, byte[] b, int offset) {
        b[offset] = (byte) (value >>> 24);
        b[offset + 1] = (byte) (value >>> 16);
        b[offset + 2] = (byte) (value >>> 8);
        b[offset + 3] = (byte) value;
    }

    // ---- exceptions

    public static void throwNotSerializableForCorba(String className) {
        throw new BAD_PARAM(className + " is not serializable", NOT_SERIALIZABLE_MINOR, CompletionStatus.COMPLETED_MAYBE);
    }

    /** The shared marker returned for a user exception whose class cannot be had. */
    public static Exception getUnknownForUserException() {
        return unknownForUserException;
    }

    /** "org.omg.CORBA.UNKNOWN" gives "IDL:omg.org/CORBA/UNKNOWN:1.0". */
    public static String repositoryIdOf(String className) {
        // The OMG prefix "omg.org" stays one segment: org.omg.CORBA.X is IDL:omg.org/CORBA/X:1.0.
        if (className.startsWith("org.omg."))
            return "IDL:omg.org/" + className.substring("org.omg.".length()).replace('.', '/') + ":1.0";
        return "IDL:" + className.replace('.', '/') + ":1.0";
    }

    /** The Java class name an IDL repository id names. */
    public static String classNameOf(String repositoryId) {
        return RepositoryId.get(repositoryId).getClassName();
    }

    /** True for the id of a standard CORBA system exception. */
    public static boolean isSystemException(String repositoryId) {
        if (repositoryId == null || !repositoryId.startsWith("IDL:omg.org/CORBA/"))
            return false;
        try {
            return SystemException.class.isAssignableFrom(Class.forName(classNameOf(repositoryId)));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The standard CORBA class an exception is, or extends. */
    private static Class standardClass(SystemException ex) {
        Class c = ex.getClass();
        while (!c.getName().startsWith("org.omg.CORBA.") && c.getSuperclass() != SystemException.class)
            c = c.getSuperclass();
        return c;
    }

    /** Repository id, minor code and completion status. */
    public static void writeSystemException(SystemException ex, OutputStream out) {
        // The reply body's exception is read in header (CDR) mode, also over IDR.
        com.ibm.rmi.iiop.EncoderOutputStream eos = out instanceof com.ibm.rmi.iiop.EncoderOutputStream
            ? (com.ibm.rmi.iiop.EncoderOutputStream) out : null;
        byte mode = eos == null ? 0 : eos.getMode();
        if (eos != null)
            eos.setMode((byte) 1);
        try {
            out.write_string(repositoryIdOf(standardClass(ex).getName()));
            out.write_long(ex.minor);
            out.write_long(ex.completed.value());
        } finally {
            if (eos != null)
                eos.setMode(mode);
        }
    }

    public static SystemException readSystemException(InputStream in) {
        String id = in.read_string();
        int minor = in.read_long();
        CompletionStatus completed = CompletionStatus.from_int(in.read_long());
        SystemException ex;
        try {
            Class c = Class.forName(classNameOf(id));
            Constructor ctor = c.getConstructor(new Class[] { String.class, int.class, CompletionStatus.class });
            ex = (SystemException) ctor.newInstance(new Object[] { "", Integer.valueOf(minor), completed });
        } catch (Exception e) {
            ex = new UNKNOWN(id, minor, completed);
        }
        return ex;
    }

    /** The TypeCode of a system exception: an exception with a minor code and a completion status. */
    public static TypeCode typeSystemException(SystemException ex) {
        ORB orb = ORB.init();
        Class c = standardClass(ex);
        TypeCode completion = orb.create_enum_tc("IDL:omg.org/CORBA/CompletionStatus:1.0", "CompletionStatus",
            new String[] { "COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE" });
        StructMember[] members = {
            new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null),
            new StructMember("completed", completion, null) };
        String name = c.getName().substring(c.getName().lastIndexOf('.') + 1);
        return orb.create_exception_tc(repositoryIdOf(c.getName()), name, members);
    }

    /** The TypeCode of a user exception, from its Helper, or one with no members. */
    public static TypeCode typeUserException(Exception ex, String repositoryId) {
        try {
            Class helper = Class.forName(ex.getClass().getName() + "Helper", true, ex.getClass().getClassLoader());
            return (TypeCode) helper.getMethod("type", (Class[]) null).invoke(null, (Object[]) null);
        } catch (Exception e) {
            String name = ex.getClass().getName();
            return ORB.init().create_exception_tc(repositoryId, name.substring(name.lastIndexOf('.') + 1),
                new StructMember[0]);
        }
    }

    // ---- values: factories, helpers and classes

    /**
     * Loads a class by name through the RMI rules (codebase and loader), then through the loader of
     * a related type.
     */
    public static Class loadClassForClass(String className, String codebase, ClassLoader loader,
                                          Class relatedType, ClassLoader relatedLoader)
        throws ClassNotFoundException {
        try {
            return Util.loadClass(className, codebase, loader);
        } catch (ClassNotFoundException e) {
            ClassLoader l = relatedLoader;
            if (l == null && relatedType != null)
                l = relatedType.getClassLoader();
            if (l == null)
                throw e;
            return Class.forName(className, false, l);
        }
    }

    private static Class classFor(Class clz, String codebase, String repositoryId, String suffix)
        throws ClassNotFoundException {
        String name = (clz != null ? clz.getName() : RepositoryId.get(repositoryId).getClassName()) + suffix;
        ClassLoader loader = clz == null ? null : clz.getClassLoader();
        return loadClassForClass(name, codebase, loader, clz, loader);
    }

    /**
     * The value factory for a value type: the ORB's registered one, else its DefaultFactory class.
     */
    public static ValueFactory getFactory(Class clz, String codebase, ORB orb, String repositoryId) {
        if (orb instanceof org.omg.CORBA_2_3.ORB) {
            try {
                ValueFactory f = ((org.omg.CORBA_2_3.ORB) orb).lookup_value_factory(repositoryId);
                if (f != null)
                    return f;
            } catch (BAD_PARAM e) {
                // none registered: the default factory below
            }
        }
        try {
            return (ValueFactory) classFor(clz, codebase, repositoryId, "DefaultFactory").newInstance();
        } catch (Exception e) {
            MARSHAL m = new MARSHAL("No value factory for " + repositoryId, 1229125790, CompletionStatus.COMPLETED_MAYBE);
            m.initCause(e);
            throw m;
        }
    }

    /** The boxed value helper of a value box type. */
    public static BoxedValueHelper getHelper(Class clz, String codebase, String repositoryId) {
        try {
            return (BoxedValueHelper) classFor(clz, codebase, repositoryId, "Helper").newInstance();
        } catch (Exception e) {
            MARSHAL m = new MARSHAL("No helper for " + repositoryId, 1229125790, CompletionStatus.COMPLETED_MAYBE);
            m.initCause(e);
            throw m;
        }
    }

    /**
     * A java.lang.Class is sent as the body of a javax.rmi.CORBA.ClassDesc value: its codebase,
     * then its repository id, each a string value.
     */
    public static void writeClassValue(OutputStream out, Class c) {
        org.omg.CORBA_2_3.portable.OutputStream out23 = (org.omg.CORBA_2_3.portable.OutputStream) out;
        out23.write_value(Util.getCodebase(c), String.class);
        out23.write_value(RepositoryId.createForAnyType(c), String.class);
    }

    public static Class readClassValue(EncoderInputStream in) {
        String codebase = (String) in.read_value(String.class);
        String repositoryId = (String) in.read_value(String.class);
        RepositoryId rid = RepositoryId.get(repositoryId);
        Class primitive = primitiveClass(rid.getClassName());
        if (primitive != null)
            return primitive;
        try {
            return rid.getClassFromType(JDKBridge.useCodebaseOnly() ? null : codebase, null);
        } catch (ClassNotFoundException e) {
            MARSHAL m = new MARSHAL("Unable to load class " + rid.getClassName(), 1229125786, CompletionStatus.COMPLETED_MAYBE);
            m.initCause(e);
            throw m;
        }
    }

    private static Class primitiveClass(String name) {
        Class[] p = { Boolean.TYPE, Character.TYPE, Byte.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE,
                      Float.TYPE, Double.TYPE, Void.TYPE };
        for (int i = 0; i < p.length; i++) {
            if (p[i].getName().equals(name))
                return p[i];
        }
        return null;
    }

    // ---- object references

    /** Reads an object reference and narrows it to the type asked for. */
    public static Object readObjectAndNarrow(InputStream in, Class type) {
        org.omg.CORBA.Object obj = in.read_Object();
        if (obj == null)
            return null;
        return javax.rmi.PortableRemoteObject.narrow(obj, type);
    }

    /** Reads an abstract interface: an object reference is narrowed, a value is returned as it is. */
    public static Object readAbstractAndNarrow(InputStream in, Class type) {
        Object obj = ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface();
        if (obj instanceof org.omg.CORBA.Object)
            return javax.rmi.PortableRemoteObject.narrow(obj, type);
        return obj;
    }

    public static void checkNotDisconnectedDelegate(String where, Delegate delegate) {
        if (delegate instanceof DisconnectedDelegate)
            throw new BAD_OPERATION(where + ": the object is disconnected", 1229124866, CompletionStatus.COMPLETED_NO);
    }

    private static boolean isStub(Object obj) {
        return (obj instanceof ObjectImpl) || (obj instanceof DynamicStub);
    }

    /**
     * Exported RMI objects are replaced by a reference: their tie is connected to orb if it is not
     * connected yet, and either the stub (convertToStub) or the tie's reference is returned. Stubs
     * are connected to orb if they are not. Other objects are returned as they are.
     *
     * @throws INV_OBJREF for a Remote object that is not exported over IIOP
     */
    public static Object autoConnect(Object obj, ORB orb, boolean convertToStub) {
        if (obj == null)
            return null;
        if (isStub(obj)) {
            connectStub(obj, orb);
            return obj;
        }
        if (obj instanceof Remote) {
            Tie tie = Util.getTie((Remote) obj);
            if (tie == null)
                throw new INV_OBJREF("object not exported: " + obj.getClass().getName(), 1229125646, CompletionStatus.COMPLETED_NO);
            connectTie(tie, orb);
            if (convertToStub) {
                Remote stub = loadStub(tie, null, null, true);
                if (stub == null)
                    throw new INV_OBJREF("no stub for " + obj.getClass().getName(), 1229125646, CompletionStatus.COMPLETED_NO);
                return stub;
            }
            return tie.thisObject();
        }
        return obj;
    }

    /**
     * As autoConnect, for a copy made for a call between two class loaders: the stub is made in
     * loader, for the type clsCur.
     */
    public static Object autoConnect(Object obj, ORB orb, ClassLoader loader, Class clsCur, boolean convertToStub) {
        if (loader == null)
            return autoConnect(obj, orb, convertToStub);
        try {
            if (isStub(obj)) {
                connectStub(obj, orb);
                return ProxyUtil.copyCORBAObject(obj, orb, loader, clsCur);
            }
            if (obj instanceof Remote) {
                Tie tie = Util.getTie((Remote) obj);
                if (tie == null)
                    throw new INV_OBJREF("object not exported: " + obj.getClass().getName(), 1229125646, CompletionStatus.COMPLETED_NO);
                connectTie(tie, orb);
                Object stub = loadStub(tie.thisObject(), clsCur, loader, null, true);
                if (stub == null)
                    stub = autoConnect(obj, orb, convertToStub);
                return stub;
            }
        } catch (SystemException e) {
            throw e;
        } catch (Exception e) {
            INV_OBJREF ex = new INV_OBJREF(e.toString(), 1229125646, CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
        return obj;
    }

    private static void connectTie(Tie tie, ORB orb) {
        try {
            if (tie.orb() != null)
                return;
        } catch (SystemException e) {
            // not connected yet
        }
        tie.orb(orb);
    }

    private static void connectStub(Object obj, ORB orb) {
        if (!(obj instanceof ObjectImpl))
            return;
        try {
            ((ObjectImpl) obj)._get_delegate();
        } catch (BAD_OPERATION e) {
            if (obj instanceof Stub) {
                try {
                    ((Stub) obj).connect(orb);
                } catch (java.rmi.RemoteException re) {
                    INV_OBJREF ex = new INV_OBJREF(re.toString(), 1229125646, CompletionStatus.COMPLETED_NO);
                    ex.initCause(re);
                    throw ex;
                }
            } else {
                orb.connect((org.omg.CORBA.Object) obj);
            }
        }
    }

    // ---- stubs and ties

    /** The tie class of an RMI object: _Impl_Tie for the class or one of its superclasses. */
    public static Tie loadTie(Remote obj) {
        Class c = obj.getClass();
        while (c != null && c != Object.class) {
            String tieName = tieName(c.getName());
            for (int i = 0; i < 2; i++) {
                String name = i == 0 ? tieName : "org.omg.stub." + tieName;
                try {
                    Class tieClass = loadClassForClass(name, Util.getCodebase(c), c.getClassLoader(), c, c.getClassLoader());
                    return (Tie) tieClass.newInstance();
                } catch (Exception e) {
                    // try the next name
                } catch (LinkageError e) {
                    // try the next name
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    private static String tieName(String className) {
        int dot = className.lastIndexOf('.');
        return className.substring(0, dot + 1) + "_" + className.substring(dot + 1) + "_Tie";
    }

    private static String stubName(String className) {
        int dot = className.lastIndexOf('.');
        return className.substring(0, dot + 1) + "_" + className.substring(dot + 1) + "_Stub";
    }

    /** "pkg.Foo" gives "pkg._Foo_Stub". */
    public static String stubNameFromRepID(RepositoryId repositoryId) {
        return stubName(repositoryId.getClassName());
    }

    /**
     * The stub class for a repository id: _Foo_Stub beside the interface, else under org.omg.stub.
     * An empty id uses the expected type.
     */
    public static Class loadStubClass(String repositoryId, String codebase, Class expectedType, ClassLoader loader)
        throws ClassNotFoundException {
        String className = (repositoryId == null || repositoryId.length() == 0)
            ? expectedType.getName() : RepositoryId.get(repositoryId).getClassName();
        String name = stubName(className);
        ClassLoader typeLoader = expectedType == null ? null : expectedType.getClassLoader();
        try {
            return loadClassForClass(name, codebase, loader, expectedType, typeLoader);
        } catch (ClassNotFoundException e) {
            return loadClassForClass("org.omg.stub." + name, codebase, loader, expectedType, typeLoader);
        }
    }

    /** The remote interfaces of a class, most derived first. */
    private static List remoteInterfaces(Class c) {
        List result = new ArrayList();
        for (Class k = c; k != null; k = k.getSuperclass()) {
            Class[] intfs = k.getInterfaces();
            for (int i = 0; i < intfs.length; i++) {
                if (Remote.class.isAssignableFrom(intfs[i]) && intfs[i] != Remote.class && !result.contains(intfs[i]))
                    result.add(intfs[i]);
            }
        }
        return result;
    }

    private static Delegate delegateOf(Object ref) {
        try {
            return ((ObjectImpl) ref)._get_delegate();
        } catch (SystemException e) {
            return null;
        }
    }

    /**
     * The stub of a tie's target, made once and kept until purgeStubForTie. A tie with no ORB yet
     * gives a stub with no delegate, which its StubDelegate connects later through
     * getAndForgetTie.
     */
    public static Remote loadStub(Tie tie, Class stubClass, String codebase, boolean onlyMostDerived) {
        synchronized (tieToStub) {
            Remote stub = (Remote) tieToStub.get(tie);
            if (stub != null)
                return stub;
        }
        Remote target = tie.getTarget();
        if (target == null)
            return null;
        Delegate delegate = null;
        try {
            delegate = delegateOf(tie.thisObject());
        } catch (SystemException e) {
            // not connected
        }
        Object stub = null;
        List intfs = remoteInterfaces(target.getClass());
        int n = onlyMostDerived ? Math.min(1, intfs.size()) : intfs.size();
        for (int i = 0; i < n && stub == null; i++) {
            Class intf = (Class) intfs.get(i);
            try {
                Class c = stubClass != null ? stubClass
                    : loadStubClass("", codebase, intf, target.getClass().getClassLoader());
                stub = c.newInstance();
                if (delegate != null)
                    ((ObjectImpl) stub)._set_delegate(delegate);
            } catch (Exception e) {
                stub = null;
            }
            if (stub == null) {
                // a tie with no ORB yet goes by the system property; its stub is connected later
                ORB orb = delegate == null ? null : tie.orb();
                String dynamic = System.getProperty("com.ibm.CORBA.DynamicStubs");
                if (orb == null ? "true".equalsIgnoreCase(dynamic) || "always".equalsIgnoreCase(dynamic)
                    : orb instanceof com.ibm.rmi.corba.ORB && ((com.ibm.rmi.corba.ORB) orb).useProxyStubs())
                    stub = ProxyStub.createProxyStub(intf, target.getClass().getClassLoader(), delegate);
            }
        }
        if (stub == null)
            return null;
        synchronized (tieToStub) {
            Remote old = (Remote) tieToStub.get(tie);
            if (old != null)
                return old;
            tieToStub.put(tie, stub);
            if (delegate == null) // keyed by the Stub its StubDelegate is given
                stubToTie.put(stub instanceof DynamicStub ? ((DynamicStub) stub).getStub() : stub, tie);
        }
        return (Remote) stub;
    }

    public static void purgeStubForTie(Object tie) {
        synchronized (tieToStub) {
            Object stub = tieToStub.remove(tie);
            if (stub != null)
                stubToTie.remove(stub instanceof DynamicStub ? ((DynamicStub) stub).getStub() : stub);
        }
    }

    /** The tie a delegate-less stub was made for, forgotten once handed out. */
    public static Tie getAndForgetTie(Stub stub) {
        synchronized (tieToStub) {
            return (Tie) stubToTie.remove(stub);
        }
    }

    /**
     * A stub of class stubClass (or of the stub class for the servant's or expected type) that
     * shares the servant's delegate. Null if none can be made.
     */
    public static org.omg.CORBA.Object loadStub(Object servant, Class stubClass, Class expectedType,
                                                String codebase, boolean onlyMostDerived) {
        Delegate delegate = delegateOf(servant);
        if (delegate == null)
            return null;
        Class type = expectedType;
        if (type == null && servant instanceof Tie) {
            List intfs = remoteInterfaces(((Tie) servant).getTarget().getClass());
            type = intfs.isEmpty() ? null : (Class) intfs.get(0);
        }
        try {
            Class c = stubClass;
            if (c == null) {
                String id = type != null ? RepositoryId.createForAnyType(type) : ((ObjectImpl) servant)._ids()[0];
                c = loadStubClass(id, codebase, type == null ? servant.getClass() : type,
                                  type == null ? servant.getClass().getClassLoader() : type.getClassLoader());
            }
            ObjectImpl stub = (ObjectImpl) c.newInstance();
            stub._set_delegate(delegate);
            return stub;
        } catch (Exception e) {
            if (type != null && Remote.class.isAssignableFrom(type))
                return (org.omg.CORBA.Object) ProxyStub.createProxyStub(type, type.getClassLoader(), delegate);
            return null;
        }
    }

    /**
     * A stub for the servant's reference, of the stub class of clsCur in loader (a copy for a call
     * between class loaders).
     */
    public static org.omg.CORBA.Object loadStub(Object servant, Class clsCur, ClassLoader loader,
                                                String codebase, boolean onlyMostDerived) {
        Delegate delegate = delegateOf(servant);
        if (delegate == null)
            return null;
        try {
            Class type = clsCur;
            if (type == null || !Remote.class.isAssignableFrom(type) || !type.isInterface()) {
                List intfs = remoteInterfaces(servant instanceof Tie ? ((Tie) servant).getTarget().getClass() : servant.getClass());
                if (!intfs.isEmpty())
                    type = (Class) intfs.get(0);
            }
            String id = type != null ? RepositoryId.createForAnyType(type) : ((ObjectImpl) servant)._ids()[0];
            Class c = loadStubClass(id, codebase, type == null ? servant.getClass() : type, loader);
            ObjectImpl stub = (ObjectImpl) c.newInstance();
            stub._set_delegate(delegate);
            return stub;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A stub of targetClass for an object reference: a proxy stub when DynamicStubs is "always",
     * else the generated stub, else a proxy stub when DynamicStubs allows one.
     */
    public static Object loadStub(ObjectImpl ref, Class targetClass) throws ClassNotFoundException {
        Remote forced = loadProxyStub(ref, targetClass, targetClass.getClassLoader(), true);
        if (forced != null)
            return forced;
        Delegate delegate = ref._get_delegate();
        try {
            Class c = loadStubClass(RepositoryId.createForAnyType(targetClass), null, targetClass, targetClass.getClassLoader());
            ObjectImpl stub = (ObjectImpl) c.newInstance();
            stub._set_delegate(delegate);
            return stub;
        } catch (ClassNotFoundException e) {
            Remote proxy = loadProxyStub(ref, targetClass, targetClass.getClassLoader(), false);
            if (proxy == null)
                throw e;
            return proxy;
        } catch (InstantiationException e) {
            throw new ClassNotFoundException(targetClass.getName(), e);
        } catch (IllegalAccessException e) {
            throw new ClassNotFoundException(targetClass.getName(), e);
        }
    }

    /**
     * A dynamic proxy stub for ref, of the remote interface clsCur, when the ORB's DynamicStubs
     * setting allows it: "true" or "always", or only "always" when onlyIfForced.
     */
    public static Remote loadProxyStub(ObjectImpl ref, Class clsCur, ClassLoader loader, boolean onlyIfForced) {
        if (clsCur == null || !clsCur.isInterface())
            return null;
        ORB orb = ref._orb();
        if (!(orb instanceof com.ibm.rmi.corba.ORB))
            return null;
        com.ibm.rmi.corba.ORB ibmOrb = (com.ibm.rmi.corba.ORB) orb;
        if (onlyIfForced ? !ibmOrb.forceProxyStubs() : !ibmOrb.useProxyStubs())
            return null;
        return (Remote) ProxyStub.createProxyStub(clsCur, loader == null ? clsCur.getClassLoader() : loader, ref._get_delegate());
    }
}
