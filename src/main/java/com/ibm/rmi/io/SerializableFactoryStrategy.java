/*
 * Creates objects of Serializable classes without running their own constructors.
 * createSerializable first asks the class descriptor for a stored constructor. When none is there,
 * it builds one with serializationConstructor and hands it to the descriptor, so later calls with
 * the same descriptor skip the superclass walk and the access checks.
 */
package com.ibm.rmi.io;

import java.io.InvalidClassException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.reflect.ReflectionFactory;

/**
 * Makes the new instance of a Serializable class as Java serialization does: only the no-argument
 * constructor of its first non-serializable superclass runs. The constructor made for a class is
 * kept on its class descriptor.
 */
abstract class SerializableFactoryStrategy {

    /**
     * This is the only strategy instance; its ReflectionFactory is obtained inside a privileged
     * block when the nested class initializes.
     */
    static final SerializableFactoryStrategy SERIALIZABLE_FACTORY = new ReflectionFactoryStrategy();

    abstract Serializable createSerializable(Class clz, ObjectStreamClass desc) throws InvalidClassException;

    private static final class ReflectionFactoryStrategy extends SerializableFactoryStrategy {
        private static final ReflectionFactory reflectionFactory = (ReflectionFactory) AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return ReflectionFactory.getReflectionFactory();
                }
            });

        Serializable createSerializable(Class clz, ObjectStreamClass desc) throws InvalidClassException {
            // desc may be null; then nothing is stored and the constructor is rebuilt on every
            // call.
            Constructor ctor = desc == null ? null : (Constructor) desc.getSerializableFactoryData();
            if (ctor == null) {
                ctor = serializationConstructor(clz);
                if (desc != null)
                    ctor = (Constructor) desc.getSerializableFactoryData(ctor);
            }
            try {
                // A failure inside the base constructor is unwrapped. Any other reflective
                // failure, such as IllegalAccessException, is wrapped as an InvalidClassException
                // naming clz.
                return (Serializable) ctor.newInstance((Object[]) null);
            } catch (InvocationTargetException e) {
                throw invalid(clz, e.getTargetException());
            } catch (Exception e) {
                throw invalid(clz, e);
            }
        }

        private static Constructor serializationConstructor(Class clz) throws InvalidClassException {
            Class base = clz;
            // Walks up while the class is Serializable. For C extends B implements Serializable,
            // where B extends a non-serializable A, base becomes A, and A's constructor is the one
            // that runs.
            while (base != null && Serializable.class.isAssignableFrom(base))
                base = base.getSuperclass();
            // The walk ends at null only when the chain never leaves Serializable types, as for an
            // interface; Object's constructor is used then.
            if (base == null)
                base = Object.class;
            Constructor baseCtor;
            try {
                baseCtor = base.getDeclaredConstructor((Class[]) null);
            } catch (NoSuchMethodException e) {
                throw invalid(clz, e);
            }
            int mods = baseCtor.getModifiers();
            // A private constructor is never usable. A package-private one is usable only when clz
            // and base share a runtime package, as in Java serialization.
            if (Modifier.isPrivate(mods) || (!Modifier.isPublic(mods) && !Modifier.isProtected(mods)
                                             && !samePackage(clz, base)))
                throw new InvalidClassException(clz.getName(), "no valid constructor");
            // The result allocates an instance of clz but runs only baseCtor's body.
            final Constructor ctor = reflectionFactory.newConstructorForSerialization(clz, baseCtor);
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    ctor.setAccessible(true);
                    return null;
                }
            });
            return ctor;
        }

        private static boolean samePackage(Class a, Class b) {
            // A matching package name is not enough on its own; the two classes must also share a
            // class loader.
            return a.getClassLoader() == b.getClassLoader() && a.getPackageName().equals(b.getPackageName());
        }

        private static InvalidClassException invalid(Class clz, Throwable cause) {
            InvalidClassException ice = new InvalidClassException(clz.getName(), String.valueOf(cause));
            ice.initCause(cause);
            return ice;
        }
    }
}
