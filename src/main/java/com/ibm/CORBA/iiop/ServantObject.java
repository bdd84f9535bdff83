package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.omg.CORBA.portable.Streamable;

/**
 * The servant object of a collocated call (ClientDelegate.servant_preinvoke): the servant the stub
 * calls, and how the call runs. byProxy marks a servant reached through a dynamic proxy, which
 * copies values between class loaders when typeMismatch is set (ClientDelegate.invoke0). The ORB
 * keeps, per thread, the servant object of the proxy call under way; previousProxy is the one this
 * call displaced, restored by servant_postinvoke. As the handler of a local proxy, invoke calls the
 * servant of localServantObject directly, copying arguments, results and exceptions between class
 * loaders when typeMismatch is set.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject
implements InvocationHandler {

	public ORB orb;
	/** The object the servant is exported as: the tie, or the servant itself. */
	public Object tie;
	/** The interceptor request of the call, when local interceptors run. */
	public Request localRequest;
	public boolean byProxy;
	public boolean typeMismatch;
	public ServantObject previousProxy;
	/** The servant object of the reference, which this call's servant object was made from. */
	private ServantObject localServantObject;
	/**
	 * Filled lazily in invoke. Concurrent first calls may both look it up, with the same result.
	 */
	static Class streamableClass;

	public ServantObject(ORB orb) {
		this.orb = orb;
	}

	public ServantObject getLocalServantObject() {
		return localServantObject;
	}

	public void setLocalServantObject(ServantObject localServantObject) {
		this.localServantObject = localServantObject;
	}

	public Object invoke(
		final Object proxy,
		final Method method,
		final Object[] args)
		throws Throwable {

		final Object localServant = getLocalServantObject().servant;
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace (4112L, this, "invoke (Object, Method, Object[])",
									   "Local proxy invoke, method=" + method +
									   ", typeMismatch=" + typeMismatch);
		}

		// If java types match, process locally
		if (!typeMismatch) {
			try {
				try {
					// invoke the servant method in a privileged block
					return
						AccessController.doPrivileged(
							new PrivilegedExceptionAction() { 
								public Object run() throws Exception {
									return method.invoke(localServant, args);
								}
							});
				} catch (PrivilegedActionException e) {
					// Unwraps both wrappers so the caller sees the exception the servant itself
					// threw.
					Throwable t = e.getException();
					if (t instanceof InvocationTargetException)
						t = ((InvocationTargetException)t).getTargetException();
					throw t;
				}
			} finally {
				// Runs whether the servant call returns or throws.
				orb.setProxyInvoke(this);
			}
		}
		
		// java types mismatch: copy arguments and results across class loaders

		ClassLoader callingLoader = proxy.getClass().getClassLoader();
		ClassLoader calleeLoader = localServant.getClass().getClassLoader();

		try {

			// create method,parameter classes in calleeLoader(servant)...
			// ...find method if java variant mismatch...
			// ...check if need to copy streamables array
			boolean copyStreamableArray = false;
			final String methodName = method.getName();
			Class[] parameterTypes = method.getParameterTypes();
			Class returnType = method.getReturnType();
			final Class[] parameterClasses =
				(parameterTypes != null ? new Class[parameterTypes.length] : null);
			final Object[] methodArgs;
			if (parameterTypes != null) {
				for(int i=0; i<parameterTypes.length; i++) {
					Class t = (parameterTypes[i].isArray() ? parameterTypes[i].getComponentType() : parameterTypes[i]);
					// Primitive types and primitive arrays are shared by all loaders. Other types
					// are looked up by name in the servant's loader without running static
					// initializers.
					parameterClasses[i] =
						(t.isPrimitive()
							? parameterTypes[i]
							: Class.forName(parameterTypes[i].getName(), false, calleeLoader));
					// if needed - copy streamable array...
					if ((streamableClass == null ?
						(streamableClass = classForName("org.omg.CORBA.portable.Streamable"))
						: streamableClass).isAssignableFrom(t)) {
						// Set when a parameter or its array component is a Streamable. Those
						// values are carried back to the caller by the response copy below.
						copyStreamableArray = true;
					}
				}
			}

			// get method in servant class...
			final Method fMethod =
				(Method)AccessController.doPrivileged(
					new PrivilegedExceptionAction() { 
						public Object run() throws Exception {
							// If the servant's class has no public method with the translated
							// signature, this fails and the error is rethrown below as a copied
							// exception.
							return localServant.getClass().getMethod(methodName, parameterClasses);
						}
					});

			// get copy of args if we need to copy streamable array
			if (copyStreamableArray) {
				methodArgs = new Object[args.length];
				System.arraycopy(args, 0, methodArgs, 0, args.length);
			} else {
				methodArgs = args;
			}
	
			// copy parameters by proxy for java semantics

			final Object[] fArgs =
				ProxyUtil.copyObjects(
					methodArgs,orb,calleeLoader,parameterTypes,null);

			// invoke using method in called classloader

			Object result;
			try {
				result = AccessController.doPrivileged(
					new PrivilegedExceptionAction() { 
						public Object run() throws Exception {
							return fMethod.invoke(localServant, fArgs);
						}
					});
			} finally {
				orb.setProxyInvoke(this);
			}
			Object fResult;

			// copy result and out parameters by proxy for java semantics

			if (copyStreamableArray) {
				// group out parameters with return value...
				Object[] rsp = new Object[args.length+1];
				// One slot per argument, null unless it is a Streamable, plus the result in the
				// last slot. Two arguments with a holder first give [holder, null, result].
				for (int i=0; i<args.length; i++) {
					if (args[i] instanceof Streamable) {
						rsp[i] = methodArgs[i];
					} else {
						rsp[i] = null;
					}
				}
				rsp[args.length] = result;
				// copy response...
				rsp = ProxyUtil.copyObjects(
						rsp,orb,callingLoader,parameterTypes,args);
				// store back out parameters...
				for (int i=0; i<args.length; i++)
					if (rsp[i] != null) args[i] = rsp[i];
				// extract result...
				fResult = rsp[args.length];
			} else {
				// no out parameters but maybe result...
				fResult = ProxyUtil.copyObject(result,orb,callingLoader,returnType);
			}
			return fResult;

		} catch(PrivilegedActionException e) {
			Throwable t = e.getException();
			if (t instanceof InvocationTargetException)
				t = ((InvocationTargetException)t).getTargetException();
			// Exceptions are copied into the caller's loader so the caller can catch them by its
			// own types.
			throw (Throwable)ProxyUtil.copyObject(t,orb,callingLoader,null);
		} catch(Throwable t) {

			// copy any throws/raises exception
			throw (Throwable)ProxyUtil.copyObject(t,orb,callingLoader,null);

		}

	}

	/**
	 * Turns the checked ClassNotFoundException into an error so the lookup can be used inside an
	 * expression.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnf) {
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}
}
