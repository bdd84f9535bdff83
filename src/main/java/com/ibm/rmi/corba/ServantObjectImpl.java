package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.classloader.TransientAllocation;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.Streamable;

/**
 * The servant object of a reference whose servant this ORB serves (ClientDelegate.setServant),
 * and the servant object of each collocated call made from it (the two-argument constructor).
 * The reference's servant object counts the requests under way on the servant, so that an
 * unexported servant keeps serving them; a call's servant object keeps the cookie of its
 * ObjectResolver preinvoke. As the handler of a dynamic proxy over the servant, invoke calls the
 * servant of the reference's servant object.
 */
public class ServantObjectImpl extends com.ibm.CORBA.iiop.ServantObject implements TransientAllocation {

    public Object cookie;
    public boolean preinvoked = false;
    protected int requestCount = 0;
    static Class streamableClass;

    public ServantObjectImpl() {
        super(null);
    }

    public ServantObjectImpl(com.ibm.CORBA.iiop.ORB orb) {
        super(orb);
    }

    /**
     * The servant object of one call on the reference whose servant object is so: it shares the
     * servant and tie of so.
     */
    public ServantObjectImpl(com.ibm.CORBA.iiop.ORB orb, ServantObjectImpl so) {
        super(orb);
        setLocalServantObject(so);
        this.servant = so.servant;
        this.tie = so.tie;
    }

    public synchronized int incrementRequestCounter() {
        return ++requestCount;
    }

    public synchronized int decrementRequestCounter() {
        return --requestCount;
    }

    public synchronized int requestCount() {
        return requestCount;
    }
    public ObjectImpl tie() {
        return (ObjectImpl) tie;
    }
    public void setTie(ObjectImpl t) {
        tie = t;
    }
    /**
     * InvocationHandler
     * This is the reflective invocation of the method invoked on the Proxy,
     * copying the arguments and results by value when the types don't match.
     */
    public final Object invoke(final Object proxy, final Method method, final Object args[]) throws Throwable {
	if(ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.trace(4112L,this,"invoke:131",String.valueOf(method),String.valueOf(typeMismatch));
	}
        // When the types match, the servant is called directly with the caller's arguments and
        // nothing is copied.
        if (!typeMismatch) {
            try {
                try {
                    return AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            return method.invoke(getLocalServantObject().servant, args);
                        }
                    });
                } finally {
                    // Runs after the call whether or not it throws.
                    orb.setProxyInvoke(this);
                }
            } catch (PrivilegedActionException pae) {
                // Unwrapped so the caller sees the servant's own exception rather than the
                // reflection wrapper.
                Throwable t = pae.getException();
                if (t instanceof InvocationTargetException) {
                    t = ((InvocationTargetException)t).getTargetException();
                }
                throw t;
            }
        }
        // On a mismatch, arguments are copied into the servant's loader and results back into the
        // proxy's loader.
        ClassLoader proxyCl = proxy.getClass().getClassLoader();
        ClassLoader targetCl = getLocalServantObject().servant.getClass().getClassLoader();
        try {
        int streamable = 0;
        final String name = method.getName();
        final Class[] param = method.getParameterTypes();
        final Class[] _fParam = (param != null ? new Class[param.length] : null);
        if (param != null) {
            for (int i=0; i<param.length; i++) {

                // The parameter types are generally going to already be loaded,
                // so need to force load using the target classloader.

                _fParam[i] = (param[i].isPrimitive() ? param[i] : Class.forName(param[i].getName(), false, targetCl));

                // Looked up once and cached in the static field.
                final Class streamableType = (streamableClass == null
                                                ? (streamableClass = ServantObjectImpl.classForName("org.omg.CORBA.portable.Streamable"))
                                                : streamableClass);
                // Any Streamable (holder) parameter means values must be copied back to the caller
                // after the call.
                if (streamableType.isAssignableFrom(param[i])) {
                    streamable = 1;
                }
            }
        }
        final Method _fMethod = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                return getLocalServantObject().servant.getClass().getMethod(name, _fParam);
            }
        });

        Object[] newArgs = args;
        if (streamable == 1) { newArgs = new Object[args.length]; System.arraycopy(args, 0, newArgs, 0, args.length); }

        // Copy the parameters
        final Object[] _fArgs = ProxyUtil.copyObjects(newArgs, orb, targetCl, _fParam, null);

        // Make the call
        Object answer = null;
        try {
            answer = AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return _fMethod.invoke(getLocalServantObject().servant, _fArgs);
                }
            });
        } finally {
            orb.setProxyInvoke(this);
        }
        if (streamable == 1) {
            // Holders and the return value go back in one copy, with the result in the extra last
            // slot. Non-holders are null and are not copied. Example: for two arguments where the
            // first is a holder, the array is [holder, null, answer].
            Object[] returnedValues = new Object[args.length+1];
            for (int i=0; i<args.length; i++) {
                if (args[i] instanceof Streamable) {
                    returnedValues[i] = newArgs[i];
                } else {
                    returnedValues[i] = null;
                }
            }
            returnedValues[args.length] = answer;
            returnedValues = ProxyUtil.copyObjects(returnedValues, orb, proxyCl, param, args);
            for (int i=0; i<args.length; i++) {
                // Only holder slots in the caller's array are overwritten.
                if (returnedValues[i] != null) {
                    args[i] = returnedValues[i];
                }
            }
            answer = returnedValues[args.length];
        } else {
            answer = ProxyUtil.copyObject(answer, orb, proxyCl, method.getReturnType());
        }

        return answer;

        } catch (PrivilegedActionException pae2) {
            Throwable t = pae2.getException();
            if (t instanceof InvocationTargetException) {
                t = ((InvocationTargetException)t).getTargetException();
            }
            // Exceptions are copied into the proxy's loader as well, so the caller can catch them
            // by its own types.
            throw (Throwable)ProxyUtil.copyObject(t, orb, proxyCl, null);
        } catch (Throwable t) {
            throw (Throwable)ProxyUtil.copyObject(t, orb, proxyCl, null);
        }
    }
    static Class classForName(String clss)
    {
        try
        {
            return Class.forName(clss);
        }
        catch (ClassNotFoundException e)
        {
            // Turns the checked exception into an unchecked error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
