/*
 * Builds dynamic proxies that act as RMI-IIOP stubs for a remote interface, with one ProxyStub as
 * each proxy's invocation handler and CORBA delegate. invoke sends each proxied call down one of
 * three paths: methods of java.lang.Object and org.omg.CORBA.Object run on the handler itself,
 * DynamicStub methods return the handler, and every other method goes to invokeRMI. invokeRMI
 * either sends a request, using marshalParameters and unmarshalReply to encode by declared type,
 * or calls a local servant directly. rmiInterface and repId are serialized; nameMapper is
 * transient and readObject rebuilds it from rmiInterface.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.util.MethodNames;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.RepositoryId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class ProxyStub extends Stub implements InvocationHandler
{
    /**
     * Turns a Method into the operation name used both for the remote request and for
     * _servant_preinvoke.
     */
    private transient MethodNames nameMapper;
    private Class rmiInterface;
    /**
     * Derived from rmiInterface in the constructor and the only id that _ids reports.
     */
    private String repId;

    /**
     * The proxy must implement remoteClass, java.rmi.Remote, org.omg.CORBA.Object and DynamicStub.
     * If remoteClass already extends Remote, three interfaces are listed, otherwise four; listing
     * Remote twice would make Proxy reject the array as a duplicate.
     */
    public static DynamicStub createProxyStub(Class remoteClass, ClassLoader classLoader, Delegate delegate)
    {
        Class[] interfaces;
        if(loadClass("java.rmi.Remote").isAssignableFrom(remoteClass))
        {
            interfaces = new Class[]{remoteClass, loadClass("org.omg.CORBA.Object"), loadClass("com.ibm.CORBA.iiop.DynamicStub")};
        }
        else
        {
            // the proxy has to implement java.rmi.Remote as well
            interfaces = new Class[]{remoteClass, loadClass("java.rmi.Remote"), loadClass("org.omg.CORBA.Object"), loadClass("com.ibm.CORBA.iiop.DynamicStub")};
        }
        // classLoader must be able to see every listed interface or Proxy.newProxyInstance fails.
        return (DynamicStub) Proxy.newProxyInstance(classLoader, interfaces, new ProxyStub(remoteClass, delegate));
    }

    public ProxyStub(Class rmiInterface, Delegate delegate)
    {
        this.rmiInterface = rmiInterface;
        repId = RepositoryId.createForJavaType(rmiInterface);
        nameMapper = MethodNames.createMapper(rmiInterface);
        // The delegate is set last; repId and nameMapper depend only on rmiInterface.
        _set_delegate(delegate);
    }

    public String[] _ids()
    {
        return new String[]{repId};
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        Class declaringClass = method.getDeclaringClass();
        // Stub already implements these methods (equals, hashCode, toString, _is_a and so on), so
        // they are called reflectively on this handler and never go over the wire.
        if(declaringClass == loadClass("java.lang.Object") || declaringClass == loadClass("org.omg.CORBA.Object"))
        {
            // handle java.lang.Object or any org.omg.CORBA.Object methods locally
            return method.invoke(this, args);
        }
        // Any DynamicStub method, whatever it is, returns the handler itself, giving callers the
        // stub behind the proxy.
        if(declaringClass == loadClass("com.ibm.CORBA.iiop.DynamicStub"))
        {
            return this;
        }
        return invokeRMI(proxy, method, args);
    }

    private Object invokeRMI(Object proxy, Method method, Object[] args) throws Exception
    {
        String operation = nameMapper.mapMethod(method);

        // The path is chosen on every call; a remote object may later become local and the
        // reverse.
        if(!Util.isLocal(this))
        {
            try
            {
                Class[] paramTypes = method.getParameterTypes();
                Class returnType = method.getReturnType();
                // Starts as null so that the finally block can release the reply even when
                // _request or _invoke throws before any reply exists.
                InputStream in = null;
                try
                {
                    OutputStream out = (OutputStream) _request(operation, true);
                    // Proxy passes null args for methods with no parameters, so no marshalling is
                    // needed then.
                    if(args != null)
                    {
                        marshalParameters(out, paramTypes, args);
                    }
                    in = (InputStream) _invoke(out);

                    Object ret = null;
                    // Void methods get null, which Proxy accepts for a void return.
                    if(returnType != void.class)
                    {
                        ret = unmarshalReply(in, returnType);
                    }
                    return ret;
                }
                catch(ApplicationException e)
                {
                    in = (InputStream) e.getInputStream();

                    // An exception reply begins with a repository id string; the cache resolves it
                    // to a Java class name.
                    String className = in.read_string();
                    String throwsClassName = RepositoryId.cache.getId(className).getClassName();
                    // Example: if the id resolves to "a.b.FooEx", exName is "a.b.Foo" and exwName
                    // is "a.b.FooException". The first declared exception whose name equals either
                    // one is read as a value and thrown.
                    if(throwsClassName.endsWith("Ex"))
                    {
                        String exName = throwsClassName.substring(0, throwsClassName.length() - 2);
                        String exwName = exName + "Exception";
                        Class[] throwables = method.getExceptionTypes();
                        for(int i = 0; i < throwables.length; i++)
                        {
                            if(throwables[i].getName().equals(exName) || throwables[i].getName().equals(exwName))
                            {
                                throw (Exception) in.read_value(throwables[i]);
                            }
                        }
                    }
                    // No declared exception matched, so the caller gets UnexpectedException
                    // carrying the raw id string.
                    if(ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(4112L, this, "invokeRMI:186", e.toString(), className);
                    }
                    throw new UnexpectedException(className);
                }
                catch(RemarshalException e)
                {
                    // A remarshal retries the whole call with the same arguments; this method sets
                    // no limit on retries.
                    return invokeRMI(proxy, method, args);
                }
                finally
                {
                    _releaseReply(in);
                }
            }
            catch(SystemException ex)
            {
                // Catches system exceptions from every step above, including MARSHAL from
                // marshalParameters and unmarshalReply, and throws the mapped RemoteException.
                throw Util.mapSystemException(ex);
            }
        }
        //method is a local invocation, invoke the object directly
        ServantObject null_so = _servant_preinvoke(operation, rmiInterface);

        // A null result means no local servant is available; the call restarts, and isLocal is
        // checked again.
        if(null_so == null)
        {
            // no local servant available, retry the invocation
            return invokeRMI(proxy, method, args);
        }

        try
        {
            ORB orb = _orb();

            // Holds only when the servant's class implements the method's interface as loaded
            // here, so the Method can be applied to the servant directly.
            if(method.getDeclaringClass().isAssignableFrom(null_so.servant.getClass()))
            {
                // arguments, result and thrown exception are copied
                try
                {
                    Object o = ProxyUtil.invokeWithPrivilege(orb, method, ProxyUtil.copyObjects(args, orb, null, null, null), null_so.servant);
                    return ProxyUtil.copyObject(o, orb, null, null, null);
                }
                catch(Throwable t)
                {
                    if(ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(4112L, this, "invokeRMI:220", t.toString());
                    }
                    // The thrown exception is copied through the ORB as well, and then wrapped.
                    throw Util.wrapException((Throwable) ProxyUtil.copyObject(t, orb, null, null, null));
                }
            }

            // the servant's class does not match the declaring class, so invoke through the class loaders
            try
            {
                // The proxy is passed so that the call can be resolved against a servant whose
                // interface comes from another class loader.
                return ProxyUtil.invokeWithClassLoaders(orb, method, args, null_so.servant, proxy);
            }
            catch(Throwable t)
            {
                if(ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.trace(4112L, this, "invokeRMI:232", t.toString());
                }
                // RemoteException subclasses are always wrapped, even when the method declares
                // them.
                if(loadClass("java.rmi.RemoteException").isAssignableFrom(t.getClass()))
                {
                    //standard exception with RemoteException, don't unwrap
                    throw Util.wrapException(t);
                }
                // rethrow the exception unchanged if the method declares it
                Class[] throwables = method.getExceptionTypes();
                // Other exceptions are rethrown unchanged if any declared exception type is
                // assignable from them, and wrapped otherwise.
                for(int i = 0; i < throwables.length; i++)
                {
                    if(throwables[i].isAssignableFrom(t.getClass()))
                    {
                        throw (Exception)t;
                    }
                }
                throw Util.wrapException(t);
            }
        }
        finally
        {
            // Runs after every successful preinvoke, whether the local call returns or throws.
            _servant_postinvoke(null_so);
        }
    }

    /**
     * Writes each argument in order according to its declared parameter type rather than its
     * runtime class. Primitives come boxed from Proxy and are unboxed: int is written as a CORBA
     * long, long as longlong, char as wchar, byte as octet.
     */
    private void marshalParameters(OutputStream out, Class[] paramTypes, Object[] params)
    {
        for(int i = 0; i < params.length; i++)
        {
            Class paramType = paramTypes[i];
            Object param = params[i];
            if(paramType.isPrimitive())
            {
                if(paramType == boolean.class)
                {
                    out.write_boolean(((Boolean) param).booleanValue());
                }
                else if(paramType == byte.class)
                {
                    out.write_octet(((Byte) param).byteValue());
                }
                else if(paramType == short.class)
                {
                    out.write_short(((Short) param).shortValue());
                }
                else if(paramType == int.class)
                {
                    out.write_long(((Integer) param).intValue());
                }
                else if(paramType == long.class)
                {
                    out.write_longlong(((Long) param).longValue());
                }
                else if(paramType == char.class)
                {
                    out.write_wchar(((Character) param).charValue());
                }
                else if(paramType == float.class)
                {
                    out.write_float(((Float) param).floatValue());
                }
                else if(paramType == double.class)
                {
                    out.write_double(((Double) param).doubleValue());
                }
            }
            else if(paramType.isArray())
            {
                // Arrays are always written as value types with the declared array type.
                out.write_value((Serializable) param, paramType);
            }
            else
            {
                // Other reference types are placed by their stream class into one of four
                // categories: value type, remote interface, abstract interface, or any.
                ObjectStreamClass streamClass = ObjectStreamClass.lookup(paramType);
                if(streamClass.isValueType())
                {
                    out.write_value((Serializable)param, paramType);
                }
                else if(streamClass.isRemoteInterface())
                {
                    Util.writeRemoteObject(out, param);
                }
                else if(streamClass.isAbstractInterface())
                {
                    Util.writeAbstractObject(out, param);
                }
                else if(streamClass.isAny())
                {
                    Util.writeAny(out, param);
                }
                else
                {
                    // A type in none of these categories ends the call with COMPLETED_NO before
                    // any request is sent.
                    throw new MARSHAL("Proxy stub unable to marshal " + paramType, 1229125865, CompletionStatus.COMPLETED_NO);
                }
            }
        }
    }

    /**
     * The reverse of marshalParameters for the single return value. It reads the same CORBA types,
     * using the same type mapping, and boxes primitives for Proxy.
     */
    private Object unmarshalReply(InputStream in, Class returnType)
    {
        Object ret = null;
        if(returnType.isPrimitive())
        {
            if(returnType == boolean.class)
            {
                ret = new Boolean(in.read_boolean());
            }
            else if(returnType == byte.class)
            {
                ret = new Byte(in.read_octet());
            }
            else if(returnType == short.class)
            {
                ret = new Short(in.read_short());
            }
            else if(returnType == int.class)
            {
                // A CORBA long is 32 bits, so it becomes an Integer.
                ret = new Integer(in.read_long());
            }
            else if(returnType == long.class)
            {
                ret = new Long(in.read_longlong());
            }
            else if(returnType == char.class)
            {
                ret = new Character(in.read_wchar());
            }
            else if(returnType == float.class)
            {
                ret = new Float(in.read_float());
            }
            else if(returnType == double.class)
            {
                ret = new Double(in.read_double());
            }
        }
        else if(returnType.isArray())
        {
            ret = in.read_value(returnType);
        }
        else
        {
            ObjectStreamClass streamClass = ObjectStreamClass.lookup(returnType);
            if(streamClass.isValueType())
            {
                ret = in.read_value(returnType);
            }
            else if(streamClass.isRemoteInterface())
            {
                // Remote interfaces come back as object references narrowed to returnType.
                ret = in.read_Object(returnType);
            }
            else if(streamClass.isAbstractInterface())
            {
                ret = in.read_abstract_interface(returnType);
            }
            else if(streamClass.isAny())
            {
                ret = Util.readAny(in);
            }
            else
            {
                // A return type in none of the categories throws MARSHAL, which invokeRMI maps
                // like any other system exception.
                throw new MARSHAL("Proxy stub unable to unmarshal " + returnType, 1229125866, CompletionStatus.COMPLETED_NO);
            }
        }
        return ret;
    }

    /**
     * nameMapper is transient, so it is rebuilt after the serialized fields are restored, or later
     * invocations would have no operation names.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // Perform the normal deserialization of a Stub
        stream.defaultReadObject();
        nameMapper = MethodNames.createMapper(rmiInterface);
    }

    /**
     * Resolves a class through Class.forName from this class, and turns a missing class into
     * NoClassDefFoundError; invoke calls this on every dispatch.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
