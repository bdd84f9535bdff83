package com.ibm.rmi.io;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.IdentityHashMap;

import org.omg.CORBA.ORB;

/**
 * Copies the serializable fields of one class level of an object into an already allocated copy,
 * for calls between collocated objects.
 */
abstract class DeepCopier {

    /**
     * The copier to use. The vendor VM's own copier (vmDeepCopy) needs that VM; every other VM
     * copies through reflection.
     */
    static DeepCopier getInstance(boolean vmDeepCopy) {
        return new ReflectionDeepCopier();
    }

    abstract Object performDeepCopy(Object orig, Object copy, ClassLoader loader, ORB orb,
                                    IdentityHashMap originalToCopy, Class declaringClass,
                                    ObjectStreamClass origOSC, ObjectStreamClass copyOSC)
        throws IOException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException, Exception;

    /**
     * True when the two descriptors are of different classes whose serializable fields differ
     * (their RMI hash codes differ), so fields must be matched by name.
     */
    final boolean areDifferentVersionsOfClasses(ObjectStreamClass origOSC, ObjectStreamClass copyOSC) {
        return origOSC.forClass() != copyOSC.forClass()
            && origOSC.getRMIHashCode(false) != copyOSC.getRMIHashCode(false);
    }

    /**
     * The copy's field that matches origField: same name and same type name. The guess (the field
     * at the same position) is tried first, then every field of copyFields. Null if none matches.
     */
    final Field returnDestField(Field origField, Field guess, Object[] copyFields) {
        if (matches(origField, guess))
            return guess;
        for (int i = 0; i < copyFields.length; i++) {
            Field f = (Field) copyFields[i];
            if (matches(origField, f))
                return f;
        }
        return null;
    }

    private static boolean matches(Field a, Field b) {
        return b != null && a.getName().equals(b.getName()) && a.getType().getName().equals(b.getType().getName());
    }
}
