/*
 * Computes a class's default serial version UID by writing the class name, masked modifiers,
 * sorted interface names, non-private fields, a static-initializer marker, constructors and
 * methods into a SHA digest, then packing the first eight digest bytes into a long. The static
 * block runs once at class load and looks up the JDK's ObjectStreamClass.hasStaticInitializer
 * reflectively inside a privileged action. The resulting Method and the available flag decide
 * whether the hash is built here or the JDK's own ObjectStreamClass value is returned.
 * hasStaticInitializer depends on that Method, so it is only reached after the availability check.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.Trc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

public class IBMComputeSerialVersionUIDStrategy
    extends ComputeSerialVersionUIDFactoryStrategy {

    final private static String CLASS =
        IBMComputeSerialVersionUIDStrategy.class.getName();

    /**
     * Set in the static block's finally to whether the reflective lookup succeeded, and InitAction
     * also clears it on failure; when it is false, _computeSerialVersionUID returns the JDK's
     * value instead.
     */
    private static boolean available = false;
    /**
     * Reflective handle to the JDK's non-public hasStaticInitializer, or null when the lookup
     * failed, which is why callers must check available before using it.
     */
    private static final Method HASSTATICINITIALIZER;

    static final IBMComputeSerialVersionUIDStrategy INSTANCE =
        new IBMComputeSerialVersionUIDStrategy();

    private static final String thisClassName =
        IBMComputeSerialVersionUIDStrategy.class.getName();

    /*
     * Modifier masks used when calculating a serial version.
     */
    private static final int CLASS_MASK = 1553;
    private static final int FIELD_MASK = 223;
    private static final int METHOD_MASK = 3391;

    static
    {
        // Stays null if the privileged action throws, so the finally block marks the class
        // unavailable instead of failing class initialization.
        Method hasStaticInitializer = null;
        // Try to initialize the class and test to be sure the appropriate
        // features are available
        try
        {
            hasStaticInitializer = (Method)java.security.AccessController
                .doPrivileged(new InitAction());
        }
        catch(Exception e)
        {
            // The failure is only traced at the finest level; the class still loads and uses the
            // JDK fallback.
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, e, thisClassName, "<clinit>:70");
            }
        }
        finally
        {
            HASSTATICINITIALIZER = hasStaticInitializer;
            available = (null != HASSTATICINITIALIZER);
        }
    }

    /**
     * Arrays always get 0. For other classes the digest input order below is fixed, and changing
     * the order, the masks or the string forms changes the resulting UID for every class.
     */
    long _computeSerialVersionUID(Class cl, boolean isArray)
    {
        long svUID = 0;

        if (isArray)
            return svUID;

        // Without access to java.io.ObjectStreamClass.hasStaticInitializer (java.io not opened to
        // the ORB), the JDK's own computation of the same default UID is used.
        if (!available)
            return java.io.ObjectStreamClass.lookupAny(cl).getSerialVersionUID();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            // The bytes only pass through here to feed the digest; the buffer's contents are never
            // read back.
            ByteArrayOutputStream devnull = new ByteArrayOutputStream(512);
            DigestOutputStream mdo = new DigestOutputStream(devnull, md);
            DataOutputStream out = new DataOutputStream(mdo);

            out.writeUTF(cl.getName());

            int classMods = cl.getModifiers() & CLASS_MASK;
            Method methods[] = ObjectStreamClass.getDeclaredMethods(cl);

            // An interface is marked abstract only if it declares methods.
            if ((classMods & Modifier.INTERFACE) != 0) {
                // Example: an interface that declares no methods ends up with ABSTRACT cleared,
                // and one that declares any method gets it set, whatever getModifiers reported.
                classMods &= ~Modifier.ABSTRACT;
                if (methods.length > 0) {
                    classMods |= Modifier.ABSTRACT;
                }
            }

            out.writeInt(classMods & CLASS_MASK);

            Class interfaces[] = cl.getInterfaces();
            // Sorting by name makes the hash independent of the order in which reflection returns
            // interfaces; fields below are sorted for the same reason.
            Arrays.sort(interfaces, ObjectStreamClass.compareClassByName);

            for (int i = 0; i < interfaces.length; i++) {
                out.writeUTF(interfaces[i].getName());
            }

            Field fields[] = ObjectStreamClass.getDeclaredFields(cl);
            Arrays.sort(fields, ObjectStreamClass.compareMemberByName);

            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                int mods = field.getModifiers();

                // Private static and private transient fields are left out of the hash; every
                // other field contributes its name, masked modifiers and type signature.
                if (Modifier.isPrivate(mods) &&
                    (Modifier.isTransient(mods) || Modifier.isStatic(mods))) {
                    continue;
                }

                out.writeUTF(field.getName());

                out.writeInt(mods & FIELD_MASK);

                out.writeUTF(ObjectStreamClass
                             .getSignature(field.getType()));
            }

            // A static initializer is represented as a synthetic <clinit> entry with STATIC
            // modifiers and a ()V descriptor.
            if (hasStaticInitializer(cl)) {
                out.writeUTF("<clinit>");
                out.writeInt(Modifier.STATIC);
                out.writeUTF("()V");
            }

            ObjectStreamClass.MethodSignature[] ctors =
                ObjectStreamClass.MethodSignature.removePrivateAndSort(
                ObjectStreamClass.getDeclaredConstructors(cl));

            for (int i = 0; i < ctors.length; ++i) {
                ObjectStreamClass.MethodSignature sig = ctors[i];
                // Descriptors are hashed in dotted form, so slashes in the signature are rewritten
                // before writing.
                String desc = sig.signature.replace('/', '.');
                out.writeUTF("<init>");

                out.writeInt(sig.member.getModifiers() & METHOD_MASK);
                out.writeUTF(desc);
                sig.clearMember();
            }

            ObjectStreamClass.MethodSignature[] mtds =
                ObjectStreamClass.MethodSignature.removePrivateAndSort
                (methods);

            for (int i = 0; i < mtds.length; ++i) {
                ObjectStreamClass.MethodSignature sig = mtds[i];
                String desc = sig.signature.replace('/', '.');
                out.writeUTF(sig.member.getName());
                out.writeInt(sig.member.getModifiers() & METHOD_MASK);
                out.writeUTF(desc);
                sig.clearMember();
            }

            // Flushing pushes any buffered bytes through the DigestOutputStream before digest()
            // finalizes the hash.
            out.flush();

            byte hasharray[] = md.digest();
            for (int i = 0; i < Math.min(8, hasharray.length); i++) {
                // Bytes are assembled little-endian, with digest byte i landing in bits 8i to
                // 8i+7. Masking with 255 stops sign extension: first bytes 0x10 and 0xFF give 16 +
                // (255 << 8) = 65296 in the low 16 bits, whereas an unmasked 0xFF would contribute
                // -256.
                svUID += (long)(hasharray[i] & 255) << (i * 8);
            }
        } catch (IOException ignore) {
            // A write failure while feeding the digest is reported to callers as -1.
            svUID = -1;
        } catch (NoSuchAlgorithmException ex) {
            // A missing SHA provider is recorded and rethrown as an unchecked exception that names
            // the class and keeps the original as its cause.
            Trc.ffdc(ex, thisClassName, "_computeSerialVersionUID:227");
            SecurityException se =
                new SecurityException(cl.getName()+":"+ex.toString());
            se.initCause(ex);
            throw se;
        }

        return svUID;


    }

    /**
     * Invokes the JDK method statically, with a null receiver. Any reflective failure, including
     * one thrown inside the target, is wrapped in a RuntimeException whose message is the class
     * name.
     */
    static boolean hasStaticInitializer(Class cl) {

        try
        {
            return ((Boolean)HASSTATICINITIALIZER.invoke(null, cl))
                    .booleanValue();
        }
        catch (Exception exc)
        {
            Trc.ffdc(exc, thisClassName, "hasStaticInitializer:243");
            RuntimeException re = new RuntimeException(cl.getName());
            re.initCause(exc);
            throw re;
        }
    }

    /*
     * This inner class does the PrivilegedExceptionAction for
     * determining if ObjectStreamClass.hasStaticInitializer
     * is available and if Method.setAccessible() is available.
     */
    private static class InitAction
        implements PrivilegedExceptionAction
    {
        /**
         * Runs inside doPrivileged so the getDeclaredMethod and setAccessible checks use this
         * code's permissions; returning null instead of throwing lets the static block record the
         * class as unavailable.
         */
        public Object run()
            throws Exception
        {
            Class[] paramType = {Class.class};
            Class osc = java.io.ObjectStreamClass.class;
            Method hSINonFinal = null;
            try
            {
                // This call will throw an exception if it is
                // not available.  I.e., we must be able to
                // call this method and have it NOT throw an exception.
                hSINonFinal = osc.getDeclaredMethod(
                    "hasStaticInitializer",
                    paramType);
                hSINonFinal.setAccessible(true);
            }
            catch (Exception exc)
            {
                available = false;
                hSINonFinal = null;
            }
            return hSINonFinal;
        }
    }

    public static boolean isAvailable()
    {
        return available;
    }


}
