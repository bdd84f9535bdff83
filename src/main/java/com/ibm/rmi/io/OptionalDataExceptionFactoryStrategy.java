/*
 * Builds OptionalDataException instances for code that must report optional data the way java.io
 * does. The single Reflective instance chooses how to construct them once, while this class is
 * initialized, and every later createException call reuses that choice.
 */
package com.ibm.rmi.io;

import java.io.OptionalDataException;
import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.reflect.ReflectionFactory;

/**
 * Makes an OptionalDataException, whose constructors are not public: through its (boolean eof)
 * constructor where java.io is open to the ORB, else through Throwable's constructor with the
 * public eof and length fields then set.
 */
abstract class OptionalDataExceptionFactoryStrategy {

    /**
     * This is created during class initialization, so the reflective lookups run once, when the
     * class is first set up.
     */
    static final OptionalDataExceptionFactoryStrategy EXCEPTION_FACTORY = new Reflective();

    abstract OptionalDataException createException(boolean eof);

    private static final class Reflective extends OptionalDataExceptionFactoryStrategy {
        private final Constructor eofConstructor;
        private final Constructor fallback;

        Reflective() {
            Constructor[] found = (Constructor[]) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Constructor eof = null;
                    Constructor other = null;
                    try {
                        // Any failure here, including the runtime exception setAccessible throws
                        // when the package is not open to this code, leaves eof null and moves on
                        // to the fallback.
                        eof = OptionalDataException.class.getDeclaredConstructor(new Class[] { boolean.class });
                        eof.setAccessible(true);
                    } catch (Exception e) {
                        eof = null;
                    }
                    if (eof == null) {
                        try {
                            // The constructor this returns allocates an OptionalDataException but
                            // runs only Throwable's no-argument constructor, so none of
                            // OptionalDataException's own constructors execute.
                            other = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(
                                OptionalDataException.class, Throwable.class.getDeclaredConstructor((Class[]) null));
                            other.setAccessible(true);
                        } catch (Exception e) {
                            other = null;
                        }
                    }
                    // At most one of the two entries is non-null, and both are null when neither
                    // lookup worked.
                    return new Constructor[] { eof, other };
                }
            });
            eofConstructor = found[0];
            fallback = found[1];
        }

        OptionalDataException createException(boolean eof) {
            try {
                if (eofConstructor != null)
                    return (OptionalDataException) eofConstructor.newInstance(new Object[] { Boolean.valueOf(eof) });
                // If both lookups failed, fallback is null here and the resulting
                // NullPointerException lands in the catch below.
                OptionalDataException e = (OptionalDataException) fallback.newInstance((Object[]) null);
                // Both public fields are set by hand because no OptionalDataException constructor
                // ran; length is set to 0.
                e.eof = eof;
                e.length = 0;
                return e;
            } catch (Exception e) {
                // Any reflective failure becomes an unchecked IllegalStateException with the
                // original as cause, so createException declares no checked exception.
                IllegalStateException ise = new IllegalStateException("cannot create OptionalDataException");
                ise.initCause(e);
                throw ise;
            }
        }
    }
}
