/*
 * Implements an RMI-IIOP client stub as a java.lang.reflect.Proxy whose invocation handler is a
 * ProxyStub bound to one remote interface and an ORB delegate. createProxyStub builds the proxy,
 * and every call on it enters invoke. invoke serves java.lang.Object and CORBA Object methods from
 * the stub itself, answers DynamicStub methods with the stub, and sends everything else to
 * invokeRMI. invokeRMI either marshals the call through the delegate or, when the servant is
 * colocated, calls it directly by reflection. The static Class fields are filled lazily and shared
 * by all instances.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.DynamicStub;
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
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class ProxyStub extends Stub implements InvocationHandler {

    /**
     * Transient, so readObject rebuilds it from rmiInterface after deserialization.
     */
    private transient MethodNames nameMapper;
    /**
     * The only entry in the array that _ids returns.
     */
    private String repId;
    private java.lang.Class rmiInterface;

    /**
     * Null until first needed, then loaded through classForName and reused by every stub.
     */
    static java.lang.Class remoteClass;
    static java.lang.Class corbaObjectClass;
    static java.lang.Class dynamicStubClass;
    static java.lang.Class objectClass;

    /** Create a proxy stub for the given interface that delegates to the given delegate. */
    public static DynamicStub createProxyStub(java.lang.Class serverInterface,
											   ClassLoader loader, 
											   Delegate delegate) {
	// The interface list must not repeat an entry, because Proxy.newProxyInstance rejects
	// duplicate interfaces; so Remote is added only when the server interface does not already
	// extend it.
	java.lang.Class corbaInterfaces[] = null;
	if (remoteClass == null)
	    remoteClass = classForName("java.rmi.Remote");
	if (remoteClass.isAssignableFrom(serverInterface)) {
	    if (corbaObjectClass == null)
		corbaObjectClass = classForName("org.omg.CORBA.Object");
	    if (dynamicStubClass == null)
		dynamicStubClass = classForName("com.ibm.CORBA.iiop.DynamicStub");
	    corbaInterfaces = new java.lang.Class[]{serverInterface, corbaObjectClass, dynamicStubClass};
	} else {
	    if (remoteClass == null)
		remoteClass = classForName("java.rmi.Remote");
	    if (corbaObjectClass == null)
		corbaObjectClass = classForName("org.omg.CORBA.Object");
	    if (dynamicStubClass == null)
		dynamicStubClass = classForName("com.ibm.CORBA.iiop.DynamicStub");
	    corbaInterfaces = new java.lang.Class[]{serverInterface,
											    remoteClass,
											    corbaObjectClass,
											    dynamicStubClass};
	}

	// Every listed interface must be visible from the given loader, or Proxy.newProxyInstance
	// fails.
	return (DynamicStub) Proxy.newProxyInstance(loader, corbaInterfaces,
							 new ProxyStub(serverInterface, delegate));
    }

    public ProxyStub(java.lang.Class serverInterface, Delegate delegate) {
	rmiInterface = serverInterface;
	// The interface's repository id and the Java-to-IDL name mapping are computed once here and
	// used for every call.
	repId = RepositoryId.createForJavaType(serverInterface);
	nameMapper = MethodNames.createMapper(serverInterface);
	_set_delegate(delegate);
    }

    public String[] _ids() {
	return new String[] {repId};
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

	java.lang.Class methodOwnerClass = method.getDeclaringClass();

	// Methods such as equals, hashCode and toString, and the CORBA object operations, run
	// reflectively on this stub, which is itself a CORBA object through Stub.
	if (methodOwnerClass == (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass) ||
	    methodOwnerClass == (corbaObjectClass == null ? (corbaObjectClass = classForName("org.omg.CORBA.Object")) : corbaObjectClass)) {

	    // Invocation is on a method declared by java.lang.Object or org.omg.CORBA.Object: invoke on this stub
	    return method.invoke(this, args);
	} else if (methodOwnerClass == (dynamicStubClass == null ? (dynamicStubClass = classForName("com.ibm.CORBA.iiop.DynamicStub")) : dynamicStubClass)) {

	    // Invocation is on a method declared by DynamicStub -- return this
	    return this;

	} else {

	    // Invocation is on a remote object - invoke remotely
	    return invokeRMI(proxy, method, args);
	    
	}
    }


    private Object invokeRMI(Object proxy, Method method, Object[] args) throws RemoteException {

		// The IDL operation name sent on the wire can differ from the Java method name, for
		// example for overloaded methods.
		String methodName = nameMapper.mapMethod(method);

		// If this stub is not colocated.
		if (!Util.isLocal(this)) {

			try {
				Class      params[] = method.getParameterTypes();
				Class      retval   = method.getReturnType();
				Object     ret      = null;
				InputStream in      = null;

				try {

					// The true flag requests a reply stream for the result.
					OutputStream out = (OutputStream)_request(methodName, true);
					
					// Reflection passes null args for a no-argument method, so nothing is written.
					if (args != null)
						marshalParameters(out, params, args);
	
					in = (InputStream)_invoke(out);
					
					// Void methods read no result and return null.
					if (retval != Void.TYPE)
						ret = unmarshalReply(in, retval);
	
					return ret;
	
				} catch(ApplicationException e) {

					in = (InputStream)e.getInputStream();
	
					// The exception reply begins with a string, which becomes the message of the
					// UnexpectedException.
					String t         = in.read_string();
	
					throw new UnexpectedException(t);

				} catch(RemarshalException e) {

					// The delegate has asked for the request to be sent again, so the whole call
					// is repeated with the same arguments.
					return invokeRMI(proxy, method, args);

				} finally {

					// Runs on every exit path; in is still null if the failure came before a reply
					// arrived.
					_releaseReply(in);
				}

			} catch(SystemException ex) {
				// Turns a CORBA system exception into the matching RemoteException for the caller.
				throw Util.mapSystemException(ex);
			}
		} else {

			// A null result means the local servant cannot serve this call, so the dispatch is
			// repeated from the start.
			ServantObject so     = _servant_preinvoke(methodName, rmiInterface);

			if (so == null) {

				return invokeRMI(proxy, method, args);

			} else {

				try {
					org.omg.CORBA.ORB orb = _orb();
					
					// The servant's class implements the method's declaring class as loaded here,
					// so the Method can be invoked on it directly.
					if( method.getDeclaringClass().isAssignableFrom( so.servant.getClass() ) )  {
						return ProxyUtil.invokeWithPrivilege( orb, method, args, so.servant );
					}

					// The servant does not implement the method's declaring class as loaded here,
					// so the call has to go across class loaders.
					return ProxyUtil.invokeWithClassLoaders( orb, method, args, so.servant, proxy );

				} catch (Throwable t) {

					// Any failure of the local call, including one thrown by the servant, is
					// rethrown as a RemoteException.
					throw Util.wrapException(t);
	
				} finally {

					// Pairs with _servant_preinvoke on every path, success or exception.
					_servant_postinvoke(so);
				}

			}
		}
    }

    /**
     * params and args are parallel arrays taken from the same Method. Primitives arrive boxed and
     * are written with their IDL types; for example, an int 5 goes through write_long as a 4-byte
     * long, and a Java long goes through write_longlong.
     */
    private void marshalParameters(OutputStream out, Class params[], Object args[]) {
	for(int i = 0; i < args.length; i++) {
	    Class pc = params[i];
	    Object a = args[i];
	    if (pc.isPrimitive()) {
	        if (pc == Boolean.TYPE)
	            out.write_boolean(((Boolean) a).booleanValue());
	        else if (pc == Byte.TYPE)
	            out.write_octet(((Byte) a).byteValue());
	        else if (pc == Short.TYPE)
	            out.write_short(((Short) a).shortValue());
	        else if (pc == Integer.TYPE)
	            out.write_long(((Integer) a).intValue());
	        else if (pc == Long.TYPE)
	            out.write_longlong(((Long) a).longValue());
	        else if (pc == Character.TYPE)
	            out.write_wchar(((Character) a).charValue());
	        else if (pc == Float.TYPE)
	            out.write_float(((Float) a).floatValue());
	        else if (pc == Double.TYPE)
	            out.write_double(((Double) a).doubleValue());
            } else if (pc.isArray()) {
		// Arrays are always sent as value types.
		out.write_value((Serializable) a, pc);
            } else {
	        // Other classes are classified by ObjectStreamClass. The first matching kind wins:
	        // value type, then remote interface, then abstract interface, then any.
	        ObjectStreamClass desc = ObjectStreamClass.lookup(pc);
	
	        if (desc.isValueType())
		    out.write_value((Serializable) a, pc);
	        else if (desc.isRemoteInterface()) 
		    Util.writeRemoteObject(out, a);
	        else if (desc.isAbstractInterface()) 
		    Util.writeAbstractObject(out, a);
	        else if (desc.isAny())
		    Util.writeAny(out, a);
	        else
		    throw new MARSHAL("Proxy stub unable to marshal " + pc,
				      1229125865,
				      CompletionStatus.COMPLETED_NO);
	    }
	}
    }
    
    /**
     * Mirrors marshalParameters for the single return value, using the same mapping, so a Java int
     * result is read with read_long.
     */
    private Object unmarshalReply(InputStream in, Class ret) {
	Object result = null;

	if (ret.isPrimitive()) {
	    if (ret == Boolean.TYPE)
		result = new Boolean(in.read_boolean());
	    else if (ret == Byte.TYPE)
		result = new Byte(in.read_octet());
	    else if (ret == Short.TYPE)
		result = new Short(in.read_short());
	    else if (ret == Integer.TYPE)
		result = new Integer(in.read_long());
	    else if (ret == Long.TYPE)
		result = new Long(in.read_longlong());
	    else if (ret == Character.TYPE)
		result = new Character(in.read_wchar());
	    else if (ret == Float.TYPE)
		result = new Float(in.read_float());
	    else if (ret == Double.TYPE)
		result = new Double(in.read_double());
        } else if (ret.isArray()) {
	    result = in.read_value(ret);
        } else {
	    // Uses the same classification order as marshalParameters, so a value sent as one kind is
	    // read back as that kind.
	    ObjectStreamClass desc = ObjectStreamClass.lookup(ret);
		
	    if (desc.isValueType()) 
		result = in.read_value(ret); 
	    else if (desc.isRemoteInterface()) 
		result = in.read_Object(ret);
	    else if (desc.isAbstractInterface()) 
		result = in.read_abstract_interface(ret);
	    else if (desc.isAny())
		result = Util.readAny(in);
	    else
		throw new MARSHAL("Proxy stub unable to unmarshal " + ret,
				  1229125866,
				  CompletionStatus.COMPLETED_NO);
	}
	return result;
    }

    /**
     * The default fields, including rmiInterface, must be restored before the mapper can be
     * rebuilt from them.
     */
    private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException {
	in.defaultReadObject();
	nameMapper = MethodNames.createMapper(rmiInterface);
    }
    
    // Loads a class by name, turning a missing class into NoClassDefFoundError
    static java.lang.Class classForName(String name) {
        try {
            // Resolves through the caller's defining loader, so these names must be visible to the
            // loader of ProxyStub.
            return java.lang.Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // A missing platform class becomes an Error, so callers need not declare
            // ClassNotFoundException.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
