package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.util.MethodNames;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.RepositoryId;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA.portable.Streamable;

/**
 * Dynamic proxy based RMI stub.  Marshals and unmarshals request parameters and return value using
 * streams obtained through the delegate.  For a co-located servant, it uses ProxyUtil.copyObject()
 * and ProxyUtil.copyObjects() to copy request parameters and return value.
 */
public class ProxyStub extends javax.rmi.CORBA.Stub implements InvocationHandler {
    private static final long serialVersionUID = -8706313479903292541L;

    private static final String CLASS = ProxyStub.class.getName();
    private transient MethodNames nameMapper;
    private String repId;
    private Class rmiInterface;

/**
 * Constructor is private, so must call this to create an instance.
 */
public static DynamicStub createProxyStub(Class implementingClass, ClassLoader classLoader, Delegate delegate) {
    Class[] proxyInterfaces = null;

    // Proxy.newProxyInstance rejects a repeated interface, so Remote is added only when the
    // implementing class does not already extend it.
    if ((Remote.class).isAssignableFrom(implementingClass)) {
        proxyInterfaces = new Class[]{implementingClass, org.omg.CORBA.Object.class, DynamicStub.class};
    } else {
        proxyInterfaces = new Class[]{implementingClass, Remote.class, org.omg.CORBA.Object.class, DynamicStub.class};
    }
    // This ProxyStub is the invocation handler, so every call on the returned proxy arrives in
    // invoke().
    return (DynamicStub) Proxy.newProxyInstance(classLoader, proxyInterfaces, new ProxyStub(implementingClass, delegate));
}

/**
 * Constructor
 */
private ProxyStub(Class implClass, Delegate delegate) {
    this.rmiInterface = implClass;
    // Repository id is derived from the interface and is the only id reported by _ids().
    this.repId = RepositoryId.createForJavaType(implClass);
    this.nameMapper = MethodNames.createMapper(implClass);
    this._set_delegate(delegate);
}

/**
 * Return the repository id for the remote interface to which this stub delegates.
 * @return String array of repository ids (contains a single String).
 */
@Override
public String[] _ids() {
    return new String[] {repId};
}

/**
 * Processes a method invocation by delegating it to remote server, remapping method signatures along the way.
 * @param proxy the object we should use for "this"
 * @param method the Method to invoke
 * @param args the arguments for the invocation
 * @return the value returned by invoking the given method
 * @exception Throwable exception to be thrown by the invoked method, or SystemException for internal errors
 */
@Override
public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    Class methodDeclaringClass = method.getDeclaringClass();
    if (methodDeclaringClass == Object.class || methodDeclaringClass == org.omg.CORBA.Object.class) {
        // Object and CORBA Object methods (e.g. toString(), equals()) are handled by this stub itself.
        return method.invoke(this, args);
    } else if (methodDeclaringClass == DynamicStub.class) {
        // Any method declared on DynamicStub returns this handler, not the proxy.
        return this;
    } else if (permitMethodInvocation(proxy, method)) {
        return invokeRMI(proxy, method, args);
    }
    throw new SecurityException("Method invocation " + (method == null ? "null" : method.getName()) +
                                " is not permitted on Object  " + (proxy == null ? "null" : proxy.getClass().getName()));
}

/**
 * Perform the requested Remote method invocation.  Determines whether a remote or local invocation is required.
 * For a local object, try to get a servant and invoke on it.  Use streams otherwise.
 * @param proxy used to pass the remote object reference in the case of callbacks
 * @param method the Method to invoke
 * @param args the arguments for the invocation
 * @return the value returned by invoking the given method
 * @exception Exception exception to be thrown by the invoked method, or mapped SystemException for internal errors
 */
private Object invokeRMI(Object proxy, Method method, Object[] args) throws Exception {
    // The mapped operation name is computed once and used by both the local and the remote path.
    String rmicName = nameMapper.mapMethod(method);

    // A servant in the same ORB is called through invokeRMILocal instead of streams.
    if (Util.isLocal(this)) {
        return invokeRMILocal(rmicName, proxy, method, args);
    }

    try {
        Class[] paramTypes = method.getParameterTypes();
        Class returnType = method.getReturnType();
        org.omg.CORBA_2_3.portable.InputStream is = null;

        try {
            org.omg.CORBA_2_3.portable.OutputStream os = (org.omg.CORBA_2_3.portable.OutputStream) this._request(rmicName, true);
            // Proxy passes null args for a method with no parameters, so nothing is marshalled
            // then.
            if (args != null) {
                marshalParameters(os, paramTypes, args);
            }
            is = (org.omg.CORBA_2_3.portable.InputStream) _invoke(os);
            Object returnValue = null;
            // A void method reads nothing from the reply.
            if (returnType != void.class) {
                returnValue = unmarshalReply(is, returnType);
            }
            return returnValue;
        } catch (ApplicationException cuex) {
            // read and return the exception
            is = (org.omg.CORBA_2_3.portable.InputStream) cuex.getInputStream();
            // A user exception reply starts with its repository id, followed by the exception
            // value.
            String id = is.read_string();
            String excClassName = RepositoryId.get(id).getClassName();
            // Only ids whose class name ends in "Ex" are matched to declared exceptions:
            // "pkg.FooEx" is tried as "pkg.Foo" and "pkg.FooException". A declared type with
            // either name is read from the stream and thrown.
            if (excClassName.endsWith("Ex")) {
                excClassName = excClassName.substring(0, excClassName.length() - 2);
                String excName2 = excClassName + "Exception";
                Class[] excClasses = method.getExceptionTypes();
                for (int i = 0; i < excClasses.length; i++) {
                    if (excClasses[i].getName().equals(excClassName) || excClasses[i].getName().equals(excName2)) {
                        throw (Exception) is.read_value(excClasses[i]);
                    }
                }
            }
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, cuex.toString(), id, CLASS, "invokeRMI:220");
            }
            // A user exception that matches no declared type reaches the caller as
            // UnexpectedException carrying its id.
            throw new UnexpectedException(id);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // A remarshal request restarts the whole call, including name mapping and the local
            // check, by recursion.
            return invokeRMI(proxy, method, args);
        } finally {
            // The reply stream is released on every exit, including after an exception. is is
            // still null if the failure came before _invoke.
            _releaseReply(is);
        }
    } catch (SystemException e) {
        // CORBA system exceptions reach the caller as the RemoteException that Util maps them to.
        throw Util.mapSystemException(e);
    }
}

/**
 * Provides a hook to allow restricting method invocations on proxies.  We can restrict by making conditions
 * more specific than just "proxy" and "method" not being null.
 * @param proxy used to pass the remote object reference in the case of callbacks
 * @param method the Method to be invoked
 * @return true => go ahead and invoke the method.
 * false => throw SecurityException to caller.
 */
private boolean permitMethodInvocation(Object proxy, Method method) {
    return proxy != null && method != null && Proxy.isProxyClass(proxy.getClass());
}

/**
 * Perform a local Remote method invocation.  Obtain a servant for the given method and invoke the method on it
 * through reflection.
 * @param rmicName the method name mapped for RMI/CORBA
 * @param proxy used to pass the remote object reference in the case of callbacks
 * @param method the Method to invoke
 * @param args the arguments for the invocation
 * @return the value returned by invoking the given method
 * @exception Exception exception to be thrown by the invoked method, or wrapped exception for internal errors
 */
private Object invokeRMILocal(String rmicName, Object proxy, Method method, Object[] args) throws Exception {
    ServantObject servantObj = null;

    // A null ServantObject means no local servant is available now; invokeRMI then runs the
    // isLocal check again.
    servantObj = _servant_preinvoke(rmicName, rmiInterface);
    if (servantObj == null) {
        return invokeRMI(proxy, method, args);
    }

    try {
        org.omg.CORBA.ORB orb = _orb();
        Object returnValue = null;

        Class declaringClass = method.getDeclaringClass();
        Class implClass = servantObj.servant.getClass();
        final Object servant = servantObj.servant;
        // When the servant's class implements the declaring interface, both sides see the same
        // classes and the proxy's Method can be used directly.
        if (declaringClass.isAssignableFrom(implClass)) {
            // Servant implements the method's declaring class: invoke the method directly.
            try {
                // Arguments are copied so the servant cannot change objects still held by the
                // caller.
                final Object[] copiedArgs = ProxyUtil.copyObjects(args, orb, null, null, null);
                final boolean isAccessible = method.isAccessible();
                if (!isAccessible) {
                    final String msg = method.getDeclaringClass().getName() + "." + method.getName() + " is not accessible";
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, msg, CLASS, "invokeLocal:275");
                    }
                }
                try {
                    returnValue =
                        AccessController.doPrivileged(new PrivilegedExceptionAction() {
                            public Object run() throws Exception {
                                if (!isAccessible) {
                                    // Accessibility is changed only inside doPrivileged, and only
                                    // when the method is not already accessible.
                                    method.setAccessible(true);
                                }
                                return method.invoke(servant, copiedArgs);
                            }
                        });
                } catch (PrivilegedActionException pex) {
                    Throwable exception = pex.getException();
                    // Unwrapping makes the caller see the servant's own exception, not the
                    // reflection wrapper.
                    if (exception instanceof InvocationTargetException) {
                        exception = ((InvocationTargetException)exception).getTargetException();
                    }
                    throw exception;
                }

                // Copy the return value so the caller does not share it with the servant.
                returnValue = ProxyUtil.copyObject(returnValue, orb, null, null);
            } catch (Throwable ex) {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, ex.toString(), CLASS, "invokeLocal:297");
                }
                // No exceptions are declared to be thrown from copyObject, so we just throw anything from it, not just RemoteExceptions.
                throw (Throwable) ProxyUtil.copyObject(ex, orb, null, null);
            }
        } else {
            // Servant does not implement the declaring class: look up the method by name on the servant.
            ClassLoader stubClassLoader = proxy.getClass().getClassLoader();
            ClassLoader servantClassLoader = servant.getClass().getClassLoader();

            try {
                boolean usedStreamable = false;
                final String name = method.getName();
                Class[] parmTypes = method.getParameterTypes();
                final Class retType = method.getReturnType();
                final Class[] parms = (parmTypes != null ? new Class[parmTypes.length] : null);
                if (parmTypes != null) {
                    for (int i = 0; i < parmTypes.length; i++) {
                        // Primitives and primitive arrays are kept as they are. Other types are
                        // reloaded by name in the servant's loader without running static
                        // initializers: a Foo[] parameter is looked up as "[Lpkg.Foo;".
                        Class parmbase = parmTypes[i].isArray() ? parmTypes[i].getComponentType() : parmTypes[i];
                        parms[i] = parmbase.isPrimitive() ? parmTypes[i] : Class.forName(parmTypes[i].getName(), false, servantClassLoader);
                        // A Streamable parameter, or an array of them, marks out/inout values that
                        // must be copied back after the call.
                        if (Streamable.class.isAssignableFrom(parmbase)) {
                            usedStreamable = true;
                        }
                    }
                }
                final Method servantMethod = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        // getMethod only finds public methods, so the servant must expose the
                        // operation publicly under the same name and parameter types.
                        Method testmethod = servant.getClass().getMethod(name, parms);
                        testmethod.setAccessible(true);
                        return testmethod;
                    }
                });

                // must copy parameters (including Streamable out parameters) to prevent mutation arising from call on servant.
                Object[] argsin = args;
                if (usedStreamable) {
                    argsin = new Object[args.length];
                    System.arraycopy(args, 0, argsin, 0, args.length);
                }

                // Arguments are copied into the servant's class loader, typed by the reloaded
                // parameter classes.
                final Object[] copiedArgs = ProxyUtil.copyObjects(argsin, orb, servantClassLoader, parms, null);
                try {
                    returnValue =
                        AccessController.doPrivileged(new PrivilegedExceptionAction() {
                            public Object run() throws Exception {
                                return servantMethod.invoke(servant, copiedArgs);
                            }
                        });
                } catch (PrivilegedActionException pex) {
                    Throwable exception = pex.getException();
                    if (exception instanceof InvocationTargetException) {
                        exception = ((InvocationTargetException)exception).getTargetException();
                    }
                    throw exception;
                }
                if (usedStreamable) {
                    // One extra slot holds the return value. For two arguments toCopy has length
                    // 3, and the return value sits at index 2.
                    Object[] toCopy = new Object[args.length + 1];
                    for (int i = 0; i < args.length; i++) {
                        if (args[i] instanceof Streamable) {
                            toCopy[i] = argsin[i];
                        } else {
                            // Non-Streamable slots stay null so copyObjects has nothing to copy
                            // back for them.
                            toCopy[i] = null;
                        }
                    }
                    toCopy[args.length] = returnValue;
                    // Holders and the return value are copied back into the stub's loader, with
                    // the original args passed along.
                    Object[] copy = ProxyUtil.copyObjects(toCopy, orb, stubClassLoader, parmTypes, args);
                    for (int i = 0; i < args.length; i++) {
                        // A null copy leaves the caller's argument in place.
                        if (copy[i] != null) {
                            args[i] = copy[i];
                        }
                    }
                    returnValue = copy[args.length];
                } else {
                    // Without Streamable parameters, only the return value is copied back, typed
                    // by the stub-side return type.
                    returnValue = ProxyUtil.copyObject(returnValue, orb, stubClassLoader, retType);
                }
            } catch (Throwable ex) {
                // No exceptions are declared to be thrown from copyObject, so we just throw anything from it,
                // not just RemoteExceptions.
                throw (Throwable) ProxyUtil.copyObject(ex, orb, stubClassLoader, null);
            }
        }
        return returnValue;
    } catch (Throwable e) {
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, e.toString(), CLASS, "invokeLocal:407");
        }
        // Rethrow declared non-remote exceptions as they are, wrap everything else.
        Class clz = e.getClass();
        if (!(RemoteException.class.isAssignableFrom(clz))) {
            Class[] declaredExceptions = method.getExceptionTypes();
            for (int i = 0; i < declaredExceptions.length; i++) {
                if (declaredExceptions[i].isAssignableFrom(clz)) {
                    throw (Exception)e;
                }
            }
        }
        throw Util.wrapException(e);
    } finally {
        // postinvoke runs after every preinvoke that produced a servant, whether or not the call
        // failed.
        _servant_postinvoke(servantObj);
    }
}

/**
 * Marshal parameters using the appropriate stream method.
 * @param stream OutputStream through which parameters will be marshalled.
 * @param types Class of each parameter
 * @param args parameter values
 */
private void marshalParameters(org.omg.CORBA_2_3.portable.OutputStream stream, Class[] types, Object[] args) {
    // types and args must have the same length. The order written here must match the order the
    // server reads.
    for (int i = 0; i < args.length; i++) {
        Class type = types[i];
        Object arg = args[i];
        // primitive types
        if (type.isPrimitive()) {
            if (type == boolean.class) {
                stream.write_boolean(((Boolean)arg).booleanValue());
            } else if (type == byte.class) {
                stream.write_octet(((Byte)arg).byteValue());
            } else if (type == short.class) {
                stream.write_short(((Short)arg).shortValue());
            } else if (type == int.class) {
                // IDL long is 32 bits, so int goes out as long and Java long as longlong. char is
                // written as wchar.
                stream.write_long(((Integer)arg).intValue());
            } else if (type == long.class) {
                stream.write_longlong(((Long)arg).longValue());
            } else if (type == char.class) {
                stream.write_wchar(((Character)arg).charValue());
            } else if (type == float.class) {
                stream.write_float(((Float)arg).floatValue());
            } else if (type == double.class) {
                stream.write_double(((Double)arg).doubleValue());
            }
            // non-primitive types
        } else if (type.isArray()) {
            // arrays are written as value types
            stream.write_value((Serializable) arg, type);
        } else {
            // A stream that does not implement PartnerVersion is treated as an unknown partner.
            // The type's classification depends on the partner version.
            PartnerVersion partner = stream instanceof PartnerVersion ? (PartnerVersion) stream : PartnerVersion.UNKNOWN;
            ObjectStreamClass osc = ObjectStreamClass.lookup(type, partner.getPartnerMajor(), partner.getPartnerMinor());
            // The order of the checks decides the encoding for a type that fits more than one
            // category. Value type wins first.
            if (osc.isValueType(partner)) { // optimize value types first
                stream.write_value((java.io.Serializable) arg, type);
            } else if (osc.isRemoteInterface()) { // Remote interface next (via static type)
                Util.writeRemoteObject(stream, arg);
            } else if (osc.isAbstractInterface(partner)) {
                Util.writeAbstractObject(stream, arg);
            } else if (osc.isAny()) {
                Util.writeAny(stream, arg);
            } else {
                String msg = "Proxy stub unable to marshal " + type;
                // COMPLETED_NO: the failure happens before the request is sent.
                throw new org.omg.CORBA.MARSHAL(msg, 1229125865, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
        }
    }
}

/**
 * Unmarshal a parameter using the appropriate stream method.
 * @param stream InputStream through which parameters will be unmarshalled
 * @param type the Class to unmarshal into
 * @return Object representing the unmarshalled parameter
 */
private Object unmarshalReply(org.omg.CORBA_2_3.portable.InputStream stream, Class type) {
    // This must mirror marshalParameters' type handling, or the reply is read with the wrong
    // encoding.
    Object returnValue = null;
    // primitive types
    if (type.isPrimitive()) {
        if (type == boolean.class) {
            returnValue = new Boolean(stream.read_boolean());
        } else if (type == byte.class) {
            returnValue = new Byte(stream.read_octet());
        } else if (type == short.class) {
            returnValue = new Short(stream.read_short());
        } else if (type == int.class) {
            returnValue = new Integer(stream.read_long());
        } else if (type == long.class) {
            returnValue = new Long(stream.read_longlong());
        } else if (type == char.class) {
            returnValue = new Character(stream.read_wchar());
        } else if (type == float.class) {
            returnValue = new Float(stream.read_float());
        } else if (type == double.class) {
            returnValue = new Double(stream.read_double());
        }
        // non-primitive types
    } else if (type.isArray()) {
        returnValue = stream.read_value(type);
    } else {
        PartnerVersion partner = stream instanceof PartnerVersion ? (PartnerVersion) stream : PartnerVersion.UNKNOWN;
        ObjectStreamClass osc = ObjectStreamClass.lookup(type, partner.getPartnerMajor(), partner.getPartnerMinor());
        if (osc.isValueType(partner)) {
            returnValue = stream.read_value(type);
        } else if (osc.isRemoteInterface()) {
            returnValue = stream.read_Object(type);
        } else if (osc.isAbstractInterface(partner)) {
            returnValue = stream.read_abstract_interface(type);
        } else if (osc.isAny()) {
            returnValue = Util.readAny(stream);
        } else {
            String msg = "Proxy stub unable to unmarshal " + type;
            throw new org.omg.CORBA.MARSHAL(msg, 1229125866, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }
    return returnValue;
}

/**
 * Customize deserialization to handle transient variables not deserialized.
 */
private void readObject(java.io.ObjectInputStream input) throws IOException, ClassNotFoundException {
    // rmiInterface must be restored before nameMapper is rebuilt, because nameMapper is transient
    // and depends on it.
    input.defaultReadObject();
    // Need to recreate all non-serialized fields.
    this.nameMapper = MethodNames.createMapper(this.rmiInterface);
}

}
