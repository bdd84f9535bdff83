/*
 * Wraps a no-argument constructor as a privileged action. A caller can run it under
 * AccessController.doPrivileged and get back either the new object or an InvalidClassException
 * naming the constructor's declaring class.
 */
package com.ibm.rmi.io;

import java.io.InvalidClassException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.PrivilegedExceptionAction;

/**
 * Makes a new instance through a no-argument constructor; any failure gives InvalidClassException.
 */
final class NoArgNewInstanceAction implements PrivilegedExceptionAction {
    private final Constructor constructor;

    NoArgNewInstanceAction(Constructor constructor) {
        this.constructor = constructor;
    }

    public Object run() throws InvalidClassException {
        try {
            // A null argument array is accepted for a constructor that has no parameters.
            return constructor.newInstance((Object[]) null);
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so the exception reported is the one the constructor body
            // threw, not the reflective wrapper.
            throw invalid(e.getTargetException());
        } catch (Exception e) {
            throw invalid(e);
        }
    }

    private InvalidClassException invalid(Throwable cause) {
        // The message is the cause's toString, e.g. "java.lang.IllegalStateException: boom", and
        // initCause keeps the original attached.
        InvalidClassException ice = new InvalidClassException(constructor.getDeclaringClass().getName(), String.valueOf(cause));
        ice.initCause(cause);
        return ice;
    }
}
