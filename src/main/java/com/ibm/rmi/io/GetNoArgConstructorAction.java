package com.ibm.rmi.io;

import java.io.InvalidClassException;
import java.lang.reflect.Constructor;
import java.security.PrivilegedExceptionAction;

/**
 * Finds the no-argument constructor of a class and makes it accessible; a class without one gives
 * InvalidClassException.
 */
final class GetNoArgConstructorAction implements PrivilegedExceptionAction {
    private final Class clz;

    GetNoArgConstructorAction(Class clz) {
        this.clz = clz;
    }

    public Object run() throws InvalidClassException {
        try {
            Constructor c = clz.getDeclaredConstructor((Class[]) null);
            c.setAccessible(true);
            return c;
        } catch (NoSuchMethodException e) {
            InvalidClassException ice = new InvalidClassException(clz.getName(), "no default constructor");
            ice.initCause(e);
            throw ice;
        }
    }
}
