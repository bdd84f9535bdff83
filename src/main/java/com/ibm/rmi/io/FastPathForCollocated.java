/*
 * Makes deep copies of objects passed between caller and target in the same process, trying
 * shorter copy paths before falling back to a full ORB stream round trip. deepCopy is the entry
 * point and recurses through copyObjectArray, cloneAList, the writeObject/readObject,
 * writeExternal/readExternal and writeReplace/readResolve helpers, and the field copiers. The
 * recursive helpers share one IdentityHashMap that maps each source object to its copy, so shared
 * references and cycles keep their shape in the copy. Receiving classes are resolved through the
 * caller's ClassLoader and checked against the source by serial version UID or packed hash code.
 * Hook methods run reflectively on IIOP streams marked as collocated, and when deepCopy's own path
 * throws, it retries by writing the object to an ORB encoder stream and reading it back.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jvm.packed.PackedObject;
import com.ibm.jvm.packed.reflect.PackedArray;
import com.ibm.rmi.iiop.DataValueReader;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.ClassCache;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.PackedObjectSupportCheck;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;

public final class FastPathForCollocated {
    /**
     * Class name passed as the source to the trace calls in this class.
     */
    private static final String CLASS = FastPathForCollocated.class.getName();
    /**
     * Holds false, because isVMDeepCopySupported returns false unconditionally; the value only
     * selects which DeepCopier getInstance hands back.
     */
    private static final boolean isJ9VM = isVMDeepCopySupported();
    /**
     * Field copier used by writeNonStaticNonTransientFields for descriptors without packed fields;
     * as a static final it is shared by every call.
     */
    private static final DeepCopier copier = DeepCopier.getInstance(isJ9VM);
    /**
     * Reflection-based copier used instead of copier whenever the source descriptor reports packed
     * fields.
     */
    private static final DeepCopier reflectCopier = new ReflectionDeepCopier();
    // Deep copies the given object for a collocated call. The map (dest_map) holds the
    // objects already copied, which takes care of loops in the object graph.
    // Collection objects are copied by cloneAList, other objects by the local copy methods.
    public static Object deepCopy(Object src, ClassLoader loader, ORB orb,
                                  IdentityHashMap dest_map, Class originalClass, boolean validate) {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "deepCopy");

        // originalClass reaches only cloneAList and copyUsingOldMethod, and validate only the
        // writeObject/readObject and writeReplace/readResolve paths; nested array and collection
        // elements are always copied with validate false.
        Object dest = null;
        String className = null;
        ObjectStreamClass srcOSC = null;
        ObjectStreamClass destOSC = null;
        int type = 0;
        boolean isSerializable = false;
        Class c = null;
        // A null source yields null and makes no dest_map entry.
        if (src == null) {
            return dest;
        }
        // Instances of these types are shared, not copied, and get no dest_map entry; because the
        // test is instanceof, subclasses of BigDecimal and BigInteger are also passed through
        // unchanged.
        if (src instanceof String ||
            src instanceof java.lang.Float ||
            src instanceof java.lang.Double ||
            src instanceof java.lang.Character ||
            src instanceof java.lang.Short ||
            src instanceof java.lang.Byte ||
            src instanceof java.lang.Integer ||
            src instanceof java.lang.Long ||
            src instanceof java.lang.Boolean ||
            src instanceof BigDecimal ||
            src instanceof BigInteger) {
            return src;
        }

        // Identity lookup of earlier copies. The paths below that recurse register their copy
        // before descending into its contents, so a cycle such as a node whose child points back
        // to it resolves here to the half-built copy instead of recursing forever, and two
        // references to one source object give two references to one copy.
        Object val = dest_map.get(src);
        if (val != null) {
            if (Trc.enabled())
                Trc.complete(Trc.FINEST, "Destination object found in map.", CLASS, "deepCopy:156");
            return val;
        }
        try {
            type = 0;

            c = src.getClass();
            className = c.getName();

            // Enum constants are never copied: processEnum returns the constant of the same name
            // from the receiving class, and nothing is stored in dest_map.
            if (src instanceof Enum) {
                dest = processEnum(src, loader);
                if (Trc.enabled())
                    Trc.complete(Trc.FINEST, "Its Enum", CLASS, "deepCopy:172");
                return dest;
            } else if (c == LinkedList.class ||
                       c == ArrayList.class ||
                       c == HashMap.class ||
                       c == Hashtable.class ||
                       c == LinkedHashMap.class ||
                       c == HashSet.class ||
                       c == LinkedHashSet.class) {
                // Only these exact classes take this route; a subclass of ArrayList, for example,
                // fails the == test and goes through the descriptor path below. cloneAList records
                // its own dest_map entry.
                dest = cloneAList(src, loader, orb, dest_map, originalClass);
                if (Trc.enabled())
                    Trc.complete(Trc.FINEST, "Its collection", CLASS, "deepCopy:189");
                return dest;
            } else if (src instanceof Remote ||
                       src instanceof org.omg.CORBA.Object ||
                       src instanceof Class) {
                // Remote objects, CORBA object references and Class instances go to
                // copyUsingOldMethod, whose result is returned without a dest_map entry.
                dest = copyUsingOldMethod(src, orb, loader, originalClass);
                if (Trc.enabled())
                    Trc.complete(Trc.FINEST, "Its special case, copied using old method", CLASS, "deepCopy:203");
                return dest;
            }

            // Attempt to copy packed objects using a faster mechanism
            if (PackedObjectSupportCheck.isPackedObject(c)) {
                // Mixed packed classes skip the byte copy and go straight to the ORB stream round
                // trip.
                if (PackedObject.isMixedPacked(c)) {
                    if (Trc.enabled())
                        Trc.info(Trc.FINEST, "Attempting to copy MixedPackedObject ", c, CLASS, "deepCopy");

                    return copyUsingORBSerialization(null, src, loader, dest_map, orb);
                }

                // The receiving class is resolved through loader even for packed types, so the
                // copy is created as an instance of that class rather than of c.
                Class destClass = getTargetClass(loader, c);
                // Verify that the packed hash codes of src and dest match. If not, we
                // throw an exception
                ObjectStreamClass srcPackedOSC =
                    ObjectStreamClass.lookup(c, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
                ObjectStreamClass destPackedOSC =
                    ObjectStreamClass.lookup(destClass, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
                long srcUID = srcPackedOSC.getPackedHashCode();
                long destUID = destPackedOSC.getPackedHashCode();
                // Packed types are compared by packed hash code instead of serial version UID. The
                // MARSHAL thrown on a mismatch is caught by the catch at the end of this method,
                // which retries with copyUsingORBSerialization; it only surfaces, wrapped, if that
                // retry also fails.
                if (srcUID != destUID)
                    throw new MARSHAL("Mismatched serialization UIDs : Source (SUID = " + srcUID + ") " +
                                      " whereas Target (SUID = " + destUID + ") ",
                                      1229125876,
                                      CompletionStatus.COMPLETED_NO);

                // Okay, lets make a copy now
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, "Attempting to copy SimplePackedObject ", c, CLASS, "deepCopy");

                // copyPackedObject returns a fresh object holding the source's packed bytes; the
                // result is returned without a dest_map entry.
                return copyPackedObject((PackedObject)src, destClass);
            }

            if (Trc.enabled())
                Trc.info(Trc.FINEST, "Shorter copy path isn't available for this type of class", c, CLASS, "deepCopy");

            // Descriptors are looked up for the ORB major and minor version reported by
            // PartnerVersionUtil, and srcOSC drives every later choice between writeReplace,
            // Externalizable and Serializable handling.
            srcOSC = ObjectStreamClass.lookup(c, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());

            Class destClass = null;
            // With writeReplace and no readResolve, destClass and destOSC stay null; the array
            // test and the writeReplace test below both rely on that.
            if (srcOSC.hasWriteReplace() && !srcOSC.hasReadResolve()) {
                // No point to load the class for the destination side (special case if
                // the readResolve has been defined)
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, "hasWriteReplace", c, CLASS, "deepCopy");
            } else {
                destClass = getTargetClass(loader, c);
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, destClass.getName(), CLASS, "deepCopy:261 ");
                destOSC =
                    ObjectStreamClass.lookup(destClass, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());

                // Checking if the serial version UID's are the same, if not we throw
                // an exception for this.
                long srcUID = srcOSC.getSerialVersionUID(false);
                long destUID = destOSC.getSerialVersionUID(false);

                // A UID mismatch throws IOException inside the try, which the catch below turns
                // into a retry through copyUsingORBSerialization rather than an immediate failure.
                if (srcUID != destUID) {
                    throw new IOException("Mismatched serialization UIDs : Source (SUID = " + srcUID + ") " +
                                          " whereas Target (SUID = " + destUID + ") ");
                }
            }

            // The null test covers the writeReplace-only case, where destClass was never loaded;
            // arrays are copied here instead of through the descriptor hooks.
            if (destClass != null && destClass.isArray()) {
                Class comPO = destClass.getComponentType();
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, "Its an array", CLASS, "deepCopy:280 ");

                // The component type of the receiving array class picks the copy: primitive arrays
                // are duplicated with System.arraycopy, other arrays element by element.
                // copyObjectArray has already registered its result, so the put after it stores
                // the same value again.
                if (comPO.isPrimitive()) {
                    dest = copyPrimitiveArrays(comPO, src);
                    dest_map.put(src, dest);
                } else {
                    dest = copyObjectArray(comPO, src, dest_map, loader, orb, comPO);
                    dest_map.put(src, dest);
                }
            } else {

                // destOSC is null only in the writeReplace-only case, which skips allocation and
                // goes on to the writeReplace branch below.
                if (destOSC != null) {
                    boolean isExternalizable = destOSC.isExternalizable();
                    if (isExternalizable) {
                        // The empty Externalizable instance is registered before readExternal
                        // runs, so objects read during readExternal that point back to src receive
                        // this instance.
                        dest = ExternalizableFactory.allocateNewExternalizableObject(destClass, destOSC);
                        dest_map.put(src, dest);
                        dest = invokeWriteAndReadExternalMethods(src,
                                                                 dest,
                                                                 srcOSC, destOSC,
                                                                 orb, dest_map, loader);

                        if (Trc.enabled())
                            Trc.complete(Trc.FINEST, "Its Externalizable object", CLASS, "deepCopy:304");
                        return dest;
                    }
                    isSerializable = destOSC.isSerializable();
                    // A class that is neither Serializable nor Externalizable throws here, except
                    // java.lang.Object itself, which is allocated empty and returned with nothing
                    // to copy. Like the other throws in this block, the MARSHAL is caught below
                    // and triggers the ORB stream retry.
                    if (!isSerializable && !className.equals("java.lang.Object")) {
                        throw new MARSHAL(className + " is not Serializable and not Externalizable",
                                          1229125874, CompletionStatus.COMPLETED_NO);
                    }
                    // Registered before any field is copied, so a back-reference to src found
                    // while copying fields resolves to this same instance.
                    dest = SerializableFactoryStrategy.SERIALIZABLE_FACTORY.createSerializable(destClass, destOSC);
                    dest_map.put(src, dest);
                }

                // destOSC can be null here only when srcOSC.hasWriteReplace() is true, and the ||
                // evaluates that first, so destOSC is never dereferenced while null. The
                // preliminary instance is taken out so nothing reached while the hooks build the
                // result picks it up; the hook result is then stored for src.
                if (srcOSC.hasWriteReplace() || destOSC.hasReadResolve()) {
                    // in case of WriteReplace or ReadResolve methods are
                    // defined we are clearing the address, in the mapping table
                    dest_map.remove(src);
                    dest = invokeWriteReplaceAndReadResolveMethods(
                        srcOSC, destOSC, src, loader, orb, dest_map, validate);
                    dest_map.put(src, dest);

                    if (Trc.enabled())
                        Trc.complete(Trc.FINEST, "It has WriteReplace/ReadResolve", CLASS, "deepCopy:334 ");
                    return dest;
                } else if (isSerializable) {
                    if (Trc.enabled())
                        Trc.complete(Trc.FINEST, "Serializable, invoke write/read", CLASS, "deepCopy:342 ");
                    // Fills the already registered dest by replaying writeObject/readObject, or
                    // the field copier, across the serializable class hierarchy.
                    dest = invokeWriteAndReadObjects(src, dest, srcOSC, destOSC, orb, dest_map, loader, validate);
                }
            }
        } catch (Exception e) {
            if (Trc.enabled())
                Trc.info(Trc.FINEST, e, CLASS, "deepCopy:352");
            try {
                // The entry for src may point at a partly filled copy from the failed attempt, so
                // it is dropped before retrying; the retry records a new entry only when its ORB
                // read takes the pending path.
                dest_map.remove(src);
                return copyUsingORBSerialization(null, src, loader, dest_map, orb);
            } catch (Exception ne) {
                // When the retry also fails, the MARSHAL carries the first failure's message and
                // the retry's exception as its cause.
                MARSHAL marshal = new MARSHAL(e.getMessage(), 1229125809,
                                              CompletionStatus.COMPLETED_NO);
                marshal.initCause(ne);
                throw marshal;
            }
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "deepCopy:367 ");
        // Reached by the array, Serializable and java.lang.Object paths, with dest as those paths
        // left it.
        return dest;
    }

    /**
     * Maps a constant to its counterpart by name in the declaring enum class resolved through
     * loader. getDeclaringClass, not getClass, gives the enum type even for a constant with its
     * own body, which is an instance of an anonymous subclass. A name missing from the receiving
     * enum makes Enum.valueOf throw IllegalArgumentException; deepCopy then retries through the
     * ORB stream, while deepCopyForWriteReplaceObjects wraps it in MARSHAL.
     */
    private static Object processEnum(Object src_po, ClassLoader loader) throws Exception {
        String methodName = "processEnum";
        String enumConstantName = ((Enum)src_po).name();
        Class clz = getTargetClass(loader, ((Enum)src_po).getDeclaringClass());

        if (Trc.enabled())
            Trc.info(Trc.FINEST, CLASS, methodName + ":378" +
                     "Declaring class of enum: " + clz.getName() +
                     " enumName: " + enumConstantName);

        return Enum.valueOf(clz, enumConstantName);
    }

    /**
     * Resolves the class named like c on the receiving side. With a loader, ClassCache is asked
     * first by name; on a miss, or with a null loader, Util.loadClass is given the name, the
     * codebase of c and the loader. A ClassNotFoundException becomes MARSHAL with COMPLETED_NO,
     * keeping the original as its cause.
     */
    private static Class getTargetClass(ClassLoader loader, Class c) {
        if (Trc.enabled())
            Trc.begin2(Trc.FINEST, c, loader, CLASS, "getTargetClass:391");
        Class destClass = null;
        String srcClassName = c.getName();
        if (loader != null) {
            destClass = ClassCache.get(srcClassName, loader);
        }
        if (destClass == null) {
            String destClassCodeBase = Util.getCodebase(c);
            try {
                // This passes the name of the current class, its codebase and the
                // class loader used for user defined objects and returns
                // the corresponding class if any.
                destClass = Util.loadClass(srcClassName, destClassCodeBase, loader);
            } catch (ClassNotFoundException cnf) {
                MARSHAL marshal = new MARSHAL(cnf.getMessage(), 1229125808,
                                              CompletionStatus.COMPLETED_NO);
                marshal.initCause(cnf);
                throw marshal;
            }
        }
        return destClass;
    }

    /**
     * Copies the field state of po into o through a DeepCopier and returns what the copier
     * returns, which callers adopt as the copy. currClass, srcOSC and destOSC are handed through
     * unchanged; cloneAList passes one descriptor for both sides. Every failure leaves as MARSHAL
     * with COMPLETED_NO, with the original exception kept as cause.
     */
    public static Object writeNonStaticNonTransientFields(Object po,
                                                          Object o,
                                                          ClassLoader loader,
                                                          ORB orb,
                                                          IdentityHashMap dest_map,
                                                          Class currClass,
                                                          ObjectStreamClass srcOSC,
                                                          ObjectStreamClass destOSC) throws IOException {
        // Any packed field sends the whole object to reflectCopier; copier is not tried for it.
        if (srcOSC.getPackedFields().length > 0) { //Check if there are any packed attributes, if so use Reflection
            try {
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, "Attempting to copy Object with packed fields ", po, CLASS, "writeNonStaticNonTransientFields");
                return reflectCopier.performDeepCopy(po, o, loader, orb, dest_map, currClass, srcOSC, destOSC);
            } catch (Exception e) {
                MARSHAL marshal = new MARSHAL(e.getMessage(), 1229125809,
                                              CompletionStatus.COMPLETED_NO);
                marshal.initCause(e);
                throw marshal;
            }
        }

        try {
            // ClassNotFoundException gets its own minor code, distinct from the one used for all
            // other exceptions.
            return copier.performDeepCopy(po, o, loader, orb, dest_map, currClass, srcOSC, destOSC);
        } catch (ClassNotFoundException cnf) {
            MARSHAL marshal = new MARSHAL(cnf.getMessage(), 1229125808,
                                          CompletionStatus.COMPLETED_NO);
            marshal.initCause(cnf);
            throw marshal;
        } catch (Exception e) {
            MARSHAL marshal = new MARSHAL(e.getMessage(), 1229125809,
                                          CompletionStatus.COMPLETED_NO);
            marshal.initCause(e);
            throw marshal;
        }
    }

    /**
     * Returns false unconditionally, so isJ9VM is false and DeepCopier.getInstance is called with
     * false.
     */
    static boolean isVMDeepCopySupported() {
        return false;
    }

    // Copies remote objects, CORBA objects and Class objects
    private static Object copyUsingOldMethod(Object src,
                                             ORB orb,
                                             ClassLoader loader,
                                             Class currClass) throws Exception {
        // The three tests are independent, not else-if: an object that is both Remote and a CORBA
        // object, with a loader present, ends with the ProxyUtil copy. A CORBA object that is not
        // Remote comes back as null when loader is null.
        Object dest = null;
        if (src instanceof Remote) {
            dest = Utility.autoConnect(src, orb, loader, currClass, true);
        }

        if (src instanceof org.omg.CORBA.Object && loader != null) {
            dest = ProxyUtil.copyCORBAObject(src, orb, loader, currClass);
        }

        if (src instanceof Class) {
            // A Class is written as a value, with stream format 2 and the encoder set from the
            // ORB's code sets and partner version, then read back on a stream that uses loader, so
            // the name resolves to the receiving side's class. The casts require the ORB to be a
            // com.ibm.CORBA.iiop.ORB.
            EncoderOutputStream enc = (EncoderOutputStream) orb.create_output_stream();
            enc.setCodeSets(((com.ibm.CORBA.iiop.ORB)orb).getCharEncoding(),
                            ((com.ibm.CORBA.iiop.ORB)orb).getWCharEncoding());
            enc.setPartnerVersion(((com.ibm.CORBA.iiop.ORB)orb).getPartnerVersion());
            enc.setStreamFormatVersion((byte)2);
            enc.write_value((Serializable)src);
            EncoderInputStream in = (EncoderInputStream) enc.create_input_stream();
            in.setClassLoader(loader);
            dest = in.read_value();
        }
        return dest;
    }

    /**
     * The receiving array's component type picks one of eight branches, and src must be an array
     * of that same primitive type or the cast throws ClassCastException, which deepCopy's catch
     * handles. A zero-length source gives a zero-length copy.
     */
    private static Object copyPrimitiveArrays(Class t, Object src) {
        Object dest = null;
        if (t == Integer.TYPE) {
            int[] tts = (int[])src;

            int[] ttd = new int[tts.length];
            System.arraycopy(src, 0, ttd, 0, tts.length);
            dest = ttd;
        } else if (t == Long.TYPE) {
            long[] tts = (long[])src;
            long[] ttd = new long[tts.length];
            System.arraycopy(src, 0, ttd, 0, tts.length);
            dest = ttd;
        } else if (t == Float.TYPE) {
            float[] tts = (float[])src;
            float[] ttd = new float[tts.length];
            System.arraycopy(src, 0, ttd, 0, tts.length);
            dest = ttd;
        } else if (t == Double.TYPE) {
            double[] tts = (double[])src;
            double[] ttd = new double[tts.length];
            System.arraycopy(src, 0, ttd, 0, tts.length);
            dest = ttd;
        } else if (t == Character.TYPE) {
            char[] tts = (char[])src;
            char[] ttd = new char[tts.length];
            System.arraycopy(src, 0, ttd, 0, tts.length);
            dest = ttd;
        } else if (t == Byte.TYPE) {
            byte[] tts = (byte[])src;
            byte[] ttd = new byte[tts.length];
            System.arraycopy(src, 0, ttd, 0, tts.length);
            dest = ttd;
        } else if (t == Short.TYPE) {
            short[] tts = (short[])src;
            short[] ttd = new short[tts.length];
            System.arraycopy(src, 0, ttd, 0, tts.length);
            dest = ttd;
        } else if (t == Boolean.TYPE) {
            boolean[] tts = (boolean[])src;
            boolean[] ttd = new boolean[tts.length];
            System.arraycopy(src, 0, ttd, 0, tts.length);
            dest = ttd;
        }
        return dest;
    }

    // Copies an object array, deep copying each element that is not an immutable value

    private static Object copyObjectArray(Class t,
                                          Object src,
                                          IdentityHashMap dest_map,
                                          ClassLoader loader,
                                          ORB orb, Class originalClass) throws Exception {
        // The new array takes component type t from the receiving class, so it is typed by the
        // loader's view while its values come from src.
        Object[] tts = (Object[])src;
        Object[] ttd = (Object[])Array.newInstance(t, tts.length);
        // Registered before the loop: an element that refers back to this array, directly or
        // through other objects, gets ttd from dest_map.
        dest_map.put(src, ttd);

        for (int i = 0; i < tts.length; ++i) {
            // Null slots keep the new array's default null.
            if (tts[i] == null)
                continue;
            if (tts[i] instanceof String ||
                tts[i] instanceof java.lang.Float ||
                tts[i] instanceof java.lang.Double ||
                tts[i] instanceof java.lang.Character ||
                tts[i] instanceof java.lang.Short ||
                tts[i] instanceof java.lang.Byte ||
                tts[i] instanceof java.lang.Integer ||
                tts[i] instanceof java.lang.Long ||
                tts[i] instanceof java.lang.Boolean ||
                tts[i] instanceof BigDecimal ||
                tts[i] instanceof BigInteger) {
                ttd[i] = tts[i];
            } else {
                // Checked here as well as in deepCopy, so a repeated element is reused without a
                // nested call; new elements are copied with validate false and t as their
                // originalClass.
                Object val = dest_map.get(tts[i]);
                if (val != null) {
                    ttd[i] = val;
                } else {
                    ttd[i] = deepCopy(tts[i], loader, orb, dest_map, t, false);
                }
            }
        }
        return (Object)ttd;
    }

    /**
     * Rebuilds the state of src inside dest one class at a time, as Java serialization handles a
     * class hierarchy. The first loop walks the source descriptors from the most derived class
     * upward and pairs each with the same-named descriptor in the receiving hierarchy. The second
     * loop pops those pairs, so the topmost serializable class is restored first. Each pair uses
     * writeObject then readObject, only one of them, or the field copier when neither exists.
     * Validation callbacks gathered along the way run when the pair for the validation descriptor,
     * popped last when present, is reached.
     */
    private static Object invokeWriteAndReadObjects(Object src,
                                                    Object dest,
                                                    ObjectStreamClass srcOSC,
                                                    ObjectStreamClass destOSC,
                                                    ORB orb,
                                                    IdentityHashMap dest_map,
                                                    ClassLoader loader,
                                                    boolean validate) throws Exception {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "invokeWriteAndReadObjects:584");

        ObjectStreamClass currentClassDesc = srcOSC;
        // Assign the classDesc needing validation -- the top one in class hierarchy
        ObjectStreamClass validationClassDesc = validate ? currentClassDesc : null;
        ObjectStreamClass tempDestClassDesc = destOSC;
        ObjectStreamClass writeOSC = null;
        ObjectStreamClass readOSC = null;
        // Holds ObjectStreamClass and destClassDesc for which its super class was serializable.
        Stack writeOSStack = new Stack();
        Stack readOSStack = new Stack();

        Stack callbackStack = new Stack(); // for saving the call back factories for validation if at all present..
        while (true) {
            // Example: source C extends B extends A, and the receiving side has C and A but no B.
            // For A the search starts at the receiving C and steps up to A; for B it runs off the
            // top and ends at null.
            while (tempDestClassDesc != null && !currentClassDesc.getName().equals(tempDestClassDesc.getName())) {
                // We search the superclass hierarchy of the destination class to look for the current class in traversal
                // on the source-side.
                tempDestClassDesc = tempDestClassDesc.getSuperclass();
            }
            if (tempDestClassDesc == null && currentClassDesc.isCustomMarshaled()) {
                // If we did not find the current class on the source side in the super class hierarchy of the destination
                // class on the destination side and the class is custom marshaled, then we throw a no implementation exception
                String err = "The sender's class " +
                             RepositoryId.createForJavaType(currentClassDesc.forClass()) +
                             " is not present on the "
                             + "local classpath, and the class is not marked as "
                             + "truncatable, so it cannot be unmarshaled.";
                throw new NO_IMPLEMENT(err, 1330446337,
                                       CompletionStatus.COMPLETED_NO);
            }
            // We put the OSC in the stack only if the corresponding class exists on the destination side
            // otherwise, we would get a null pointer exception for destOSC, which we will use for
            // invocation of readObject method.
            if (tempDestClassDesc != null) {
                // Pushed together so the two stacks stay aligned, each source descriptor opposite
                // its receiving counterpart.
                writeOSStack.push(currentClassDesc);
                readOSStack.push(tempDestClassDesc);
            }
            currentClassDesc = currentClassDesc.getSuperclass();
            // for each superclass of the current srcOSC, restore tempDestClassDesc to the destOSC value itself
            tempDestClassDesc = destOSC;
            // The walk ends at the top of the hierarchy or at the first superclass that is not
            // serializable, which gets no pair.
            if (currentClassDesc == null || !currentClassDesc.isSerializable()) {
                break;
            }
        }
        // Pop the values of writeOSC and readOSC, starting at the top of the serializable hierarchy
        while (!writeOSStack.empty()) {
            try {
                // Both stacks were pushed in step, so each pop yields a source descriptor and the
                // same-named receiving descriptor.
                writeOSC = (ObjectStreamClass)writeOSStack.pop();
                readOSC = (ObjectStreamClass)readOSStack.pop();

                boolean writeObjectMethod = writeOSC.hasWriteObjectMethod();
                boolean readObjectMethod = readOSC.hasReadObjectMethod();

                // Presence is checked on different sides: writeObject on the source class,
                // readObject on the receiving class.
                if (writeObjectMethod && readObjectMethod) {
                    if (Trc.enabled())
                        Trc.info(Trc.FINEST, "Both writeObject and readObject are present", CLASS + "invokeWriteAndReadObjects" + ":637");
                    // the write and read objects are done one after another.
                    EncoderOutputStream ec = (EncoderOutputStream) orb.create_output_stream();
                    // wObjIsPresent is passed as false in this branch, where a readObject follows,
                    // and as true in the writeObject-only branch below; the returned stream
                    // carries the buffer, markers and cross-reference data the reader needs.
                    IIOPOutputStream wo_return =
                        invokeWriteObjectMethod(ec, writeOSC, src, dest, readOSC, orb, dest_map, loader, false);
                    HashMap mapOfMarkers = wo_return.getMapOfMarkers();
                    CustomByteArrayOutputStream data = wo_return.getCustomOutputStream();
                    // The name test holds for every pair pushed above, since the search stopped on
                    // a name match; the serializable test can still skip the readObject call.
                    if (readOSC != null && readOSC.isSerializable() && readOSC.getName().equals(writeOSC.getName())) {
                        byte[] buf = null;
                        if (data != null) {
                            buf = data.getByteArray();
                        }
                        // The last argument lets invokeReadObjectMethod run all pending callbacks
                        // right after the validation descriptor's readObject.
                        invokeReadObjectMethod(ec, buf, readOSC, dest, orb, mapOfMarkers, dest_map, loader, wo_return, src, writeOSC, validationClassDesc == writeOSC, callbackStack);

                    }
                } else if (!writeObjectMethod && !readObjectMethod) {
                    if (Trc.enabled())
                        Trc.info(Trc.FINEST, "Niether readObject present, nor writeObject present", CLASS + "invokeWriteAndReadObjects" + ":715");

                    // if no readObject method getFields is not invoked, so it is safe to call this method
                    dest =
                        writeNonStaticNonTransientFields(src, dest, loader, orb, dest_map, src.getClass(), writeOSC, readOSC);
                    // All vectors on callbackStack, newest first, are merged into one and run
                    // against a fresh collocated input stream bound to this pair, which also
                    // leaves the stack empty.
                    if (writeOSC == validationClassDesc) {
                        Vector vect = new Vector();
                        while (!callbackStack.isEmpty()) {
                            Vector v = (Vector)callbackStack.pop();
                            Object[] o = v.toArray();
                            for (int i = 0; i < o.length; i++)
                                vect.add(o[i]);
                        }
                        if (!vect.isEmpty()) {
                            EncoderInputStream ec =
                                (EncoderInputStream)((EncoderOutputStream)orb.create_output_stream()).create_input_stream();
                            ec.setClassLoader(loader);
                            IIOPInputStream ioInput = JDKBridge.createInputStream();
                            ioInput.setOrbStream(ec);
                            ioInput.setIsCollocated(true);
                            ioInput.setDeepCopyMap(dest_map);
                            ioInput.setCurrentObjectAndClassDesc(dest, readOSC);
                            ioInput.setSrcObjectAndClassDesc(src, writeOSC);
                            doValidation(ioInput, vect);
                        }
                    }
                } else {
                    EncoderOutputStream ec = (EncoderOutputStream) orb.create_output_stream();
                    // Created before the branch because the validation step at the end of this
                    // block uses it whichever hook is present.
                    IIOPInputStream ioInput = JDKBridge.createInputStream();
                    // Only one among writeObjectMethod and readObjectMethod is present
                    if (writeObjectMethod) {
                        if (Trc.enabled())
                            Trc.info(Trc.FINEST, "Only writeObject present", CLASS + "invokeWriteAndReadObjects" + ":667");

                        // The returned stream is not read here; initializeFunction has already
                        // given it dest, readOSC and loader.
                        invokeWriteObjectMethod(ec, writeOSC, src, dest, readOSC, orb, dest_map, loader, true);
                    } else {
                        // to handle the case where the read method is there, but no writeobject method
                        if (readOSC != null && readOSC.isSerializable() && readOSC.getName().equals(writeOSC.getName())) {
                            if (Trc.enabled())
                                Trc.info(Trc.FINEST, "Only readObject present", CLASS + "invokeWriteAndReadObjects" + ":674");

                            // creating the encoder input stream for each class
                            EncoderInputStream in =
                                (EncoderInputStream)((EncoderOutputStream)orb.create_output_stream()).create_input_stream();
                            // readObject is given an encoder stream with nothing written to it;
                            // the source object and descriptor are attached to ioInput, and the
                            // default-write flag is set before the call.
                            in.setIsCollocated(true);
                            in.setClassLoader(loader);
                            ioInput.setOrbStream(in);
                            ioInput.setIsCollocated(true);
                            ioInput.setDeepCopyMap(dest_map);
                            ioInput.setCurrentObjectAndClassDesc(dest, readOSC);
                            ioInput.setSrcObjectAndClassDesc(src, writeOSC);
                            Object[] args = new Object[1];
                            args[0] = ioInput;
                            ioInput.setDefaultWriteObject(true);
                            readOSC.getReadObjectMethod().invoke(dest, args);
                            Vector callback = null;
                            // Callbacks registered during readObject stay on callbackStack until
                            // the validation descriptor is reached.
                            callback = ioInput.getCallbacks();
                            if (callback != null) {
                                callbackStack.push(callback);
                            }
                        }
                    }
                    if (writeOSC == validationClassDesc) {
                        Vector vect = new Vector();
                        while (!callbackStack.isEmpty()) {
                            Vector v = (Vector)callbackStack.pop();
                            Object[] arrayObj = v.toArray();
                            for (int i = 0; i < arrayObj.length; i++) {
                                vect.add(arrayObj[i]);
                            }
                        }
                        if (!vect.isEmpty()) {
                            doValidation(ioInput, vect);
                        }
                    }
                }
            } catch (Exception e) {
                throw e;
            }
            writeOSC = writeOSC.getSuperclass();
            readOSC = readOSC.getSuperclass();
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "invokeWriteAndReadObjects:750");
        // dest is the instance passed in unless the field copier returned another object.
        return dest;
    }

    /**
     * Builds the IIOPOutputStream that writeObject or writeExternal writes into. It wraps an
     * encoder stream, created from the ORB when ec is null, set to the ORB's char and wide char
     * code sets, its partner version, stream format 2 and collocated mode, and it is told the
     * source object and descriptor, the receiving object, descriptor and loader, and the shared
     * dest_map. The ORB must be a com.ibm.CORBA.iiop.ORB for the casts to succeed.
     */
    private static IIOPOutputStream initializeFunction(EncoderOutputStream ec,
                                                       ObjectStreamClass srcOSC,
                                                       Object src,
                                                       Object dest,
                                                       ObjectStreamClass destOSC,
                                                       ORB orb,
                                                       IdentityHashMap dest_map,
                                                       ClassLoader loader) {
        if (ec == null) {
            ec = (EncoderOutputStream) orb.create_output_stream();
        }

        ec.setCodeSets(((com.ibm.CORBA.iiop.ORB)orb).getCharEncoding(),
                       ((com.ibm.CORBA.iiop.ORB)orb).getWCharEncoding());

        ec.setPartnerVersion(((com.ibm.CORBA.iiop.ORB)orb).getPartnerVersion());

        ec.setStreamFormatVersion((byte)2);
        ec.setIsCollocated(true);

        IIOPOutputStream wo_return = JDKBridge.createOutputStream();
        wo_return.setOrbStream(ec);
        wo_return.setIsCollocated(true);
        wo_return.setCurrentObjectAndClassDesc(src, srcOSC);
        wo_return.setDeepCopyMap(dest_map);
        wo_return.setDestObjectClassDescAndClassLoader(dest, destOSC, loader);

        wo_return.setFormatVersion((byte)2);
        return wo_return;
    }

    /**
     * Runs the receiving class's readObject on dest with an IIOPInputStream built from what the
     * matching writeObject left: the encoder data as an input stream, the captured byte array,
     * markers, cross-reference map, serialized field info and the writeFields, default-write and
     * deep-copied flags. Callbacks registered by readObject are pushed on the shared stack, and
     * for the validation descriptor every pending callback runs at once. Both streams are closed
     * in finally whether or not readObject succeeds.
     */
    private static void invokeReadObjectMethod(EncoderOutputStream ec,
                                               byte[] buf,
                                               ObjectStreamClass destOSC,
                                               Object dest,
                                               ORB orb,
                                               HashMap mapOfMarkers,
                                               IdentityHashMap dest_map,
                                               ClassLoader loader,
                                               IIOPOutputStream wo_return,
                                               Object src,
                                               ObjectStreamClass srcOSC,
                                               boolean isValidationDesc,
                                               Stack callback)
        throws IllegalAccessException,
            InvocationTargetException,
            InvalidObjectException {
        String methodName = "invokeReadObjectMethod";
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, methodName + ":787");

        EncoderInputStream ecis = null;
        IIOPInputStream in = JDKBridge.createInputStream();
        if (ec != null) {
            ecis = (EncoderInputStream)ec.create_input_stream();
            ecis.setClassLoader(loader);
            ecis.setIsCollocated(true);

            in.setOrbStream(ecis);
        }
        in.setDefaultWriteObject(wo_return.getDefaultWriteObjectFlag());

        in.setMapOfMarkers(mapOfMarkers);
        in.setIsCollocated(true);

        in.setDeepCopyMap(dest_map);
        in.setCurrentObjectAndClassDesc(dest, destOSC);

        in.setByteArray(buf);
        in.setSrcObjectAndClassDesc(src, srcOSC);

        // These values come from wo_return, the stream of the same writeObject call, so the reader
        // sees the fields and references that call produced.
        in.setIsWriteFieldsInvoked(wo_return.isWriteFieldsInvoked());
        in.setCrossReferenceMap(wo_return.getCrossReferenceMap());
        in.setSerializedFieldsInfo(wo_return.getSerializedFieldsInfo());
        in.setFieldsAreDeepCopied(wo_return.getFieldsDeepCopied());
        Object[] args = new Object[1];
        args[0] = in;
        try {
            destOSC.getReadObjectMethod().invoke(dest, args);
            Vector cb = null;
            cb = in.getCallbacks();
            if (cb != null)
                callback.push(cb);
            // Callbacks from all classes so far are merged, newest first, before a single
            // doValidation call.
            if (isValidationDesc) {
                Vector vect = new Vector();
                while (!callback.isEmpty()) {
                    Vector vt = (Vector)callback.pop();
                    Object[] o = vt.toArray();
                    for (int i = 0; i < o.length; i++) {
                        vect.add(o[i]);
                    }
                }
                if (!vect.isEmpty()) {
                    doValidation(in, vect);
                }
            }
        } catch (InvalidObjectException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw e;
        } finally {
            // The output stream initialized for the writeObject call is closed here
            ec.close();
            ecis.closeBuffer();
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, methodName + ":841");
    }

    private static void doValidation(IIOPInputStream in, Vector callback) throws InvalidObjectException {
        in.doValidation(callback);
    }

    /**
     * Invokes the source class's writeObject reflectively on src with a newly initialized output
     * stream and returns that stream, from which the caller takes the written bytes, markers and
     * cross references. Exceptions from the invocation pass on unchanged; a failure inside
     * writeObject arrives as InvocationTargetException.
     */
    private static IIOPOutputStream invokeWriteObjectMethod(EncoderOutputStream ec,
                                                            ObjectStreamClass srcOSC,
                                                            Object src,
                                                            Object dest,
                                                            ObjectStreamClass destOSC,
                                                            ORB orb,
                                                            IdentityHashMap dest_map,
                                                            ClassLoader loader,
                                                            boolean wObjIsPresent)
        throws IllegalAccessException, InvocationTargetException {
        // maintains all the buffering information during writing the object stream

        IIOPOutputStream wo_return = initializeFunction(ec, srcOSC, src, dest, destOSC, orb, dest_map, loader);
        // True only from the branch where the receiving class has no readObject.
        wo_return.setWriteObjectOnlyPresent(wObjIsPresent);
        Object[] args = new Object[1];
        args[0] = wo_return;
        try {
            srcOSC.getWriteObjectMethod().invoke(src, args);
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw e;
        }

        return wo_return;
    }

    /**
     * Replays Externalizable state: the source's writeExternal writes into a collocated output
     * stream, and the receiving class's readExternal on dest reads from an input stream built from
     * that output, its byte array, markers and cross-reference map. Reflection failures propagate
     * unchanged. encOutput is always closed, ecis only if it was created, since writeExternal may
     * throw before that point.
     */
    private static Object invokeWriteAndReadExternalMethods(Object src,
                                                            Object dest,
                                                            ObjectStreamClass srcOSC,
                                                            ObjectStreamClass destOSC,
                                                            ORB orb,
                                                            IdentityHashMap dest_map,
                                                            ClassLoader loader)
        throws IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException {
        ObjectStreamClass currentClassDesc = srcOSC;
        EncoderInputStream ecis = null;
        EncoderOutputStream encOutput = (EncoderOutputStream) orb.create_output_stream();
        IIOPOutputStream wo_return = initializeFunction(encOutput, srcOSC, src, dest, destOSC, orb, dest_map, loader);
        try {
            Object[] args = new Object[1];
            args[0] = wo_return;

            currentClassDesc.getWriteExternalMethod().invoke(src, args);
            // Write external method has been invoked on the source side; now we convert the output

            // Extract contents of the wo_return output stream and put it into the input stream
            CustomByteArrayOutputStream customStream = wo_return.getCustomOutputStream();
            byte[] buf = null;
            if (customStream != null)
                buf = customStream.getByteArray();
            ecis = (EncoderInputStream)encOutput.create_input_stream();
            ecis.setClassLoader(loader);
            ecis.setIsCollocated(true);
            // Create an IIOPInputStream
            IIOPInputStream wi_exec = JDKBridge.createInputStream();
            wi_exec.setOrbStream(ecis);
            wi_exec.setMapOfMarkers(wo_return.getMapOfMarkers());
            wi_exec.setIsCollocated(true);
            wi_exec.setDeepCopyMap(dest_map);
            wi_exec.setCurrentObjectAndClassDesc(dest, destOSC);
            wi_exec.setIsWriteFieldsInvoked(wo_return.isWriteFieldsInvoked());
            wi_exec.setByteArray(buf);
            wi_exec.setSrcObjectAndClassDesc(src, srcOSC);
            wi_exec.setCrossReferenceMap(wo_return.getCrossReferenceMap());

            // The default-write flag is cleared for readExternal, whereas the readObject paths
            // copy it from the writer.
            wi_exec.setDefaultWriteObject(false);
            args[0] = wi_exec;
            destOSC.getReadExternalMethod().invoke(dest, args);
        } catch (IllegalAccessException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw e;
        } finally {
            // The output stream initialized for the writeExternal call is closed here
            encOutput.close();
            if (ecis != null)
                ecis.closeBuffer();
        }
        return dest;
    }

    /**
     * Handles classes with writeReplace or readResolve. With writeReplace, the replacement is
     * copied by deepCopyForWriteReplaceObjects, which does not call these hooks again, then passed
     * through its own class's readResolve if it has one, and the map entry is keyed by the
     * replacement. With readResolve only, src itself is copied the same way and the receiving
     * class's readResolve is applied. Example: writeReplace returns P, P is copied to P2,
     * readResolve on P2 returns R; dest_map gets P to R, and deepCopy then stores src to R.
     */
    private static Object invokeWriteReplaceAndReadResolveMethods(ObjectStreamClass srcOSC,
                                                                  ObjectStreamClass destOSC,
                                                                  Object src,
                                                                  ClassLoader loader,
                                                                  ORB orb,
                                                                  IdentityHashMap dest_map,
                                                                  boolean validate) throws Exception {
        boolean hasWriteReplaceMethod = srcOSC.hasWriteReplace();
        Object[] args = new Object[0];
        Object dest = null;
        ObjectStreamClass desOSC = null;
        Object obj = null, objToCopy = null;
        Object objval = null;
        Class targetClass = null;

        try {
            if (hasWriteReplaceMethod) {
                obj = srcOSC.getWriteReplaceMethod().invoke(src, args);
                Object objCheck = dest_map.get(obj);
                // A replacement already copied elsewhere in the graph, such as one instance
                // returned by several writeReplace calls, is reused as is.
                if (objCheck != null)
                    return objCheck;
                objval = obj.getClass();
                objToCopy = obj;
                dest =
                    deepCopyForWriteReplaceObjects(obj, loader, orb, dest_map, (Class)objval, validate);
                // The descriptor comes from the copy's own class, so readResolve is looked up on
                // the replacement type, not on the class of src.
                desOSC = ObjectStreamClass.lookup(dest.getClass(), PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
                if (desOSC.hasReadResolve()) {
                    dest = desOSC.getReadResolveMethod().invoke(dest, args);
                    objval = dest.getClass();
                    dest_map.put(objToCopy, dest);
                } else {
                    dest_map.put(objToCopy, dest);
                }
            } else if (srcOSC.hasReadResolve()) {
                obj = src;
                objToCopy = obj;
                dest =
                    deepCopyForWriteReplaceObjects(obj, loader, orb, dest_map, srcOSC.getType(), validate);
                // Here readResolve is taken from the receiving class of src and applied to the
                // copy made just above.
                targetClass = getTargetClass(loader, obj.getClass());

                desOSC = ObjectStreamClass.lookup(targetClass, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
                dest = desOSC.getReadResolveMethod().invoke(dest, args);
                // Store the result of the read resolve methods corresponding to the src
                // in the dest_map
                dest_map.put(obj, dest);
            }
        } catch (Exception e) {
            if (Trc.enabled())
                Trc.info(Trc.FINEST, e, CLASS, "invokeWriteReplaceAndReadResolveMethods");

            try {
                // In the writeReplace case objToCopy is the replacement, so the retry serializes
                // that object rather than src.
                dest_map.remove(objToCopy);
                return copyUsingORBSerialization(null, objToCopy, loader, dest_map, orb);
            } catch (Exception ne) {
                throw ne;
            }
        }
        return dest;
    }

    /**
     * Copies the JDK list, map and set classes that deepCopy routes here. A new instance of the
     * source's own class is made with its no-argument constructor and registered before any
     * element is copied; keys, values and elements go through deepCopy with validate false, and
     * the class's remaining field state goes through the field copier. TreeMap and TreeSet are
     * excluded by exact class.
     */
    public static Object cloneAList(Object obj, ClassLoader loader, ORB orb, IdentityHashMap dest_map, Class originalClass) throws Exception {
        if (obj == null) {
            return null;
        }
        Class c = obj.getClass();
        // One descriptor serves as both source and receiving descriptor below, because the copy is
        // an instance of the source class itself, not of a class loaded through loader.
        ObjectStreamClass srcOSC = ObjectStreamClass.lookup(c, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());

        if (obj instanceof List) {
            List l = (List)dest_map.get(obj);
            if (l != null)
                return l;

            List list = (List)obj;
            List newList = (List)c.newInstance();
            dest_map.put(obj, newList);
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Object po = iter.next();
                Class destPOClass = null;
                if (po != null)
                    destPOClass = po.getClass();
                // Each element's own runtime class is passed as originalClass; null elements stay
                // null, since deepCopy returns null for them.
                Object copy = deepCopy(po, loader, orb, dest_map, destPOClass, false);

                newList.add(copy);
            }
            // Fields of a list or map are copied after its elements are added, while set fields
            // are copied before their entries are added. Copied first, a hash map's threshold
            // would size its new table, which must have a power-of-two size.
            newList =
                (java.util.List)writeNonStaticNonTransientFields(obj, newList, loader, orb, dest_map, originalClass, srcOSC, srcOSC);
            return newList;
        } else if (obj instanceof Map && obj.getClass() != TreeMap.class) {
            Map m = (Map)dest_map.get(obj);
            if (m != null)
                return m;

            Map mapObj = (Map)obj;
            Map mapMade = (Map)c.newInstance();
            dest_map.put(obj, mapMade);
            Set s = mapObj.entrySet();
            Iterator itr = s.iterator();
            while (itr.hasNext()) {
                Map.Entry val = (Map.Entry)itr.next();
                Object po = val.getKey();
                Class destPOClass = null;
                if (po != null)
                    destPOClass = po.getClass();
                Object key = deepCopy(po, loader, orb, dest_map, destPOClass, false);

                Object value = val.getValue();
                destPOClass = null;
                if (value != null)
                    destPOClass = value.getClass();

                value = deepCopy(value, loader, orb, dest_map, destPOClass, false);
                // Entries are put in the source's iteration order, so a LinkedHashMap copy keeps
                // the order of its source.
                mapMade.put(key, value);
            }
            mapMade = (Map)writeNonStaticNonTransientFields(obj, mapMade, loader, orb, dest_map, originalClass, srcOSC, srcOSC);
            return mapMade;
        } else if (obj instanceof Set && obj.getClass() != TreeSet.class) {
            Set m = (Set)dest_map.get(obj);
            if (m != null)
                return m;

            Set setObj = (Set)obj;
            Set setMade = (Set)c.newInstance();
            dest_map.put(obj, setMade);
            setMade = (Set)writeNonStaticNonTransientFields(obj, setMade, loader, orb, dest_map, originalClass, srcOSC, srcOSC);
            Iterator list = setObj.iterator();
            while (list.hasNext()) {
                Object po = list.next();
                Class destPOClass = null;
                if (po != null)
                    destPOClass = po.getClass();
                Object val = deepCopy(po, loader, orb, dest_map, destPOClass, false);
                setMade.add(val);
            }
            return setMade;
        }
        // Reached for types outside the three branches, and for TreeMap and TreeSet.
        return null;
    }

    // this is a wrapper function that takes a object and makes a copy of the object.
    // Unlike deepCopy, it does not invoke the writeReplace() or readResolve()
    // methods of the object being copied; it is used to copy the object
    // returned by writeReplace().

    public static Object deepCopyForWriteReplaceObjects(Object src, ClassLoader loader, ORB orb, IdentityHashMap dest_map, Class originalClass, boolean validate) {

        // Differs from deepCopy in four ways: there is no packed-object route, the receiving class
        // is always loaded, writeReplace and readResolve are never invoked, and failures are
        // thrown as MARSHAL instead of retried through ORB serialization.
        Object dest = null;
        String className = null;
        ObjectStreamClass srcOSC = null;
        ObjectStreamClass destOSC = null;
        int type = 0;
        boolean isSerializable = false;
        Class c = null;

        if (Trc.enabled())
            Trc.begin2(Trc.FINEST, src, loader, CLASS, "deepCopyForWriteReplaceObjects:1112");

        if (src == null) {
            return dest;
        }

        if (src instanceof String ||
            src instanceof java.lang.Float ||
            src instanceof java.lang.Double ||
            src instanceof java.lang.Character ||
            src instanceof java.lang.Short ||
            src instanceof java.lang.Byte ||
            src instanceof java.lang.Integer ||
            src instanceof java.lang.Long ||
            src instanceof java.lang.Boolean ||
            src instanceof BigDecimal ||
            src instanceof BigInteger) {
            dest = src;
            return dest;
        }

        // Same identity lookup as in deepCopy, so a replacement graph that reaches an object
        // already copied reuses that copy.
        Object val = dest_map.get(src);
        if (val != null) {
            if (Trc.enabled())
                Trc.info(Trc.FINEST, CLASS, "deepCopyForWriteReplaceObjects:1131");

            return val;
        }

        try {
            type = 0;

            c = src.getClass();
            className = c.getName();

            if (src instanceof Enum) {
                dest = processEnum(src, loader);
                return dest;
            } else if (c == LinkedList.class ||
                       c == ArrayList.class ||
                       c == HashMap.class ||
                       c == Hashtable.class ||
                       c == LinkedHashMap.class ||
                       c == HashSet.class ||
                       c == LinkedHashSet.class) {
                dest = cloneAList(src, loader, orb, dest_map, originalClass);
                return dest;

            } else if (src instanceof Remote ||
                       src instanceof org.omg.CORBA.Object ||
                       src instanceof Class) {
                dest = copyUsingOldMethod(src, orb, loader, originalClass);
                return dest;
            }

            // Loaded unconditionally, since this method has no writeReplace-only case that could
            // skip it.
            Class destClass = getTargetClass(loader, c);

            if (Trc.enabled())
                Trc.info(Trc.FINEST, CLASS, "deepCopyForWriteReplaceObjects:1174" + destClass.getName());

            if (destClass.isArray()) {

                Class comPO = destClass.getComponentType();

                if (comPO.isPrimitive()) {
                    dest = copyPrimitiveArrays(comPO, src);
                    dest_map.put(src, dest);
                } else {
                    dest = copyObjectArray(comPO, src, dest_map, loader, orb, comPO);
                    dest_map.put(src, dest);
                }
            } else {
                srcOSC = ObjectStreamClass.lookup(c, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
                destOSC = ObjectStreamClass.lookup(destClass, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
                // Checking if the serial version UID's are the same, if not we throw
                // an exception for this.
                long srcUID = srcOSC.getSerialVersionUID(false);
                long destUID = destOSC.getSerialVersionUID(false);

                // Here a mismatch is not retried: the catch at the end wraps the IOException into
                // MARSHAL.
                if (srcUID != destUID) {
                    throw new IOException("Mismatched serialization UIDs : Source (SUID = " + srcUID + ") " +
                                          " whereas Target (SUID = " + destUID + ") ");
                }

                if (destOSC != null) {
                    boolean isExternalizable = destOSC.isExternalizable();
                    if (isExternalizable) {
                        dest = ExternalizableFactory.allocateNewExternalizableObject(destClass, destOSC);
                        dest_map.put(src, dest);
                        dest = invokeWriteAndReadExternalMethods(src,
                                                                 dest,
                                                                 srcOSC, destOSC,
                                                                 orb, dest_map, loader);

                        return dest;
                    }
                    isSerializable = destOSC.isSerializable();
                    if (!isSerializable && !className.equals("java.lang.Object")) {
                        throw new MARSHAL(className + " is not Serializable and not Externalizable",
                                          1229125874, CompletionStatus.COMPLETED_NO);
                    }
                    dest = SerializableFactoryStrategy.SERIALIZABLE_FACTORY.createSerializable(destClass, destOSC);
                    dest_map.put(src, dest);
                }
                if (isSerializable) {
                    dest = invokeWriteAndReadObjects(src, dest, srcOSC, destOSC, orb, dest_map, loader, validate);
                }
            }
        } catch (MARSHAL marshal) {
            // MARSHAL and NO_IMPLEMENT, including those from getTargetClass and
            // invokeWriteAndReadObjects, pass through unchanged; any other exception is wrapped
            // with one common minor code and kept as the cause.
            throw marshal;
        } catch (NO_IMPLEMENT noImpl) {
            throw noImpl;
        } catch (Exception e) {
            MARSHAL marshal = new MARSHAL(e.getMessage(), 1229125809,
                                          CompletionStatus.COMPLETED_NO);
            marshal.initCause(e);
            throw marshal;
        }
        return dest;
    }

    /**
     * Copies src by marshalling it into a collocated encoder stream and unmarshalling it back.
     * fastWriteVal writes what it can by itself and returns PENDING_WRITE when the value must go
     * through the IIOPOutputStream; the read side mirrors this, with fast_read_value returning
     * PENDING_READ when simpleReadObject must build the object. Callers in this class always pass
     * obj as null, so a new output stream bound to dest_map is created each time.
     */
    private static Object copyUsingORBSerialization(IIOPOutputStream obj,
                                                    Object src, ClassLoader loader, IdentityHashMap dest_map, ORB orb) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, src, CLASS, "copyUsingORBSerialization");

        Object dest = null;
        EncoderOutputStream encOutputStream = (EncoderOutputStream) orb.create_output_stream();
        encOutputStream.setCodeSets(((com.ibm.CORBA.iiop.ORB)orb).getCharEncoding(),
                                    ((com.ibm.CORBA.iiop.ORB)orb).getWCharEncoding());
        encOutputStream.setIsCollocated(true);
        int partnerVersion = ((com.ibm.CORBA.iiop.ORB)orb).getPartnerVersion();
        // The ORB's partner version is split into major and minor parts and passed, with the
        // extended partner value, to the encoder stream's version settings.
        encOutputStream.setGIOPVersions((byte)1,
                                        (byte)2,
                                        PartnerVersionUtil.unpackMajor(partnerVersion),
                                        PartnerVersionUtil.unpackMinor(partnerVersion),
                                        ((com.ibm.rmi.corba.ORB)orb).getPartnerExtended(),
                                        (byte)2);

        if (obj == null) {
            obj = JDKBridge.createOutputStream();
            obj.setIsCollocated(true);
            obj.setDeepCopyMap(dest_map);
        }

        obj.setOrbStream(encOutputStream);

        obj.setFormatVersion((byte)2);
        obj.setUsingORB(true);
        if (encOutputStream.fastWriteVal((Serializable)src) == EncoderOutputStream.PENDING_WRITE) {
            // The chunking state from before the write is saved and handed to postFastWriteVal;
            // the read side does the same with getPrevIsChunked.
            boolean mustChunk = encOutputStream.getPrevMustChunk();
            obj.simpleWriteObject(src);
            encOutputStream.postFastWriteVal(mustChunk);
        }

        EncoderInputStream encInputStream =
            (EncoderInputStream)encOutputStream.create_input_stream();

        encInputStream.setClassLoader(loader);
        encInputStream.setIsCollocated(true);

        IIOPInputStream in = JDKBridge.createInputStream();
        in.setOrbStream(encInputStream);
        in.setIsCollocated(true);
        in.setDeepCopyMap(dest_map);

        in.setIsWriteFieldsInvoked(true);
        in.setFieldsAreDeepCopied(false);
        in.setUsingORB(true);
        // The reader takes the writer's markers and cross-reference map, so references written
        // during this copy resolve to the objects read back.
        in.setMapOfMarkers(obj.getMapOfMarkers());
        in.setCrossReferenceMap(obj.getCrossReferenceMap());

        Serializable result = encInputStream.fast_read_value();

        if (result == DataValueReader.PENDING_READ) {
            boolean isChunked = encInputStream.getPrevIsChunked();
            dest = in.simpleReadObject(encInputStream.getValueClass(),
                                       encInputStream.getRepositoryIDString(),
                                       encInputStream.get_offset());
            encInputStream.post_fast_read_value(isChunked);
            // Only this path records src in dest_map; a value returned directly by fast_read_value
            // gets no entry here.
            dest_map.put(src, dest);

            if (Trc.enabled())
                Trc.complete(Trc.FINEST, dest, CLASS, "copyUsingORBSerialization");
        } else {
            dest = result;
        }

        return dest;
    }

    // Copies a packed object into a new packed object or packed array of the target class
    private static PackedObject copyPackedObject(PackedObject src, Class dest_class) throws IOException {
        // Duplicates a packed object byte for byte: the source's packed data is read into a
        // temporary array and written into a new instance of dest_class, which keeps the source's
        // native or non-native layout and, for packed arrays, its length. getPackedDataSize is
        // narrowed to int for the buffer size. An InstantiationException comes back as an
        // IOException carrying only its message.
        PackedObject ret_val = null;
        boolean isNative = src.isNativePacked();
        // Retrieve the packed data from the source
        int sz = (int)src.getPackedDataSize();
        byte[] packet = new byte[sz];
        src.writePackedDataToByteArray((long)0, packet, 0, sz);
        // Create a copy of the destination
        boolean isPackedArray = PackedObject.isPackedArray(dest_class);
        try {
            if (isPackedArray)
                if (isNative) {
                    ret_val = PackedArray.newNativeArray(dest_class, PackedArray.getLength(src));
                } else {
                    ret_val = PackedArray.newArray(dest_class, PackedArray.getLength(src));
                }
            else if (isNative) {
                ret_val = PackedObject.newNativePackedObject(dest_class);
            } else {
                ret_val = PackedObject.newPackedObject(dest_class);
            }
        } catch (InstantiationException ex) {
            throw new IOException(ex.getMessage());
        }

        // Write data from "packet" into new copy.
        ret_val.readPackedDataFromByteArray(0, packet, 0, sz);
        // Return the Packed Object
        return ret_val;
    }
}
