/*
 * Makes a new instance of an Externalizable class by running a privileged action that calls the
 * class's no-argument constructor. The first call for a class descriptor looks up the constructor,
 * requires it to be public and stores the creating action on the descriptor. Later calls reuse
 * that action. Checked failures of the privileged actions come back as InvalidClassException
 * naming the class.
 */
package com.ibm.rmi.io;

import java.io.InvalidClassException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Makes the new instance of an Externalizable class through its public no-argument constructor.
 * The creating action is kept on the class descriptor for later instances.
 */
final class ExternalizableFactory {

    private ExternalizableFactory() {
    }

    static Object allocateNewExternalizableObject(Class clz, ObjectStreamClass desc) throws InvalidClassException {
        try {
            // A null here means no action is stored yet for this descriptor. The overload at the
            // store step takes the new action and gives back the action to run.
            PrivilegedExceptionAction action = (PrivilegedExceptionAction) desc.getSerializableFactoryData();
            if (action == null) {
                Constructor c = (Constructor) AccessController.doPrivileged(new GetNoArgConstructorAction(clz));
                // A non-public constructor is refused. This exception is thrown inside the try but
                // is not a PrivilegedActionException, so it passes the catch unchanged.
                if (!Modifier.isPublic(c.getModifiers()))
                    throw new InvalidClassException(clz.getName(), "Default constructor of Externalizable should be public");
                action = (PrivilegedExceptionAction) desc.getSerializableFactoryData(new NoArgNewInstanceAction(c));
            }
            return AccessController.doPrivileged(action);
        } catch (PrivilegedActionException e) {
            // An InvalidClassException raised by an action is rethrown as it is. Any other checked
            // cause is wrapped with the cause's text as the message and kept as the cause.
            // Unchecked exceptions from doPrivileged are not wrapped and do not reach this catch.
            Throwable cause = e.getCause();
            if (cause instanceof InvalidClassException)
                throw (InvalidClassException) cause;
            InvalidClassException ice = new InvalidClassException(clz.getName(), String.valueOf(cause));
            ice.initCause(cause);
            throw ice;
        }
    }
}
