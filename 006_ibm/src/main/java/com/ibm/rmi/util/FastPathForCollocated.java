/*
 * Makes deep copies of objects for collocated calls, so the receiving side gets fresh instances
 * whose classes are resolved through the given class loader (etcl) instead of sharing the caller's
 * objects. deepCopy is the entry point. Immutable value types come back unchanged. The
 * IdentityHashMap copiedObjects maps each source to its copy and is shared by every recursive
 * call, which keeps shared references shared and ends cycles. Other objects are routed by kind:
 * enums by name, a fixed set of JDK collections element by element, Remote, CORBA and Class
 * objects through the ORB, arrays per element, Externalizable objects through a CDR stream round
 * trip, and Serializable objects one class level at a time through writeObject/readObject or the
 * DeepCopier. deepCopyForWriteReplaceObjects is a variant without writeReplace/readResolve
 * handling, used for replacement objects. Failures surface as MARSHAL with COMPLETED_NO.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.io.CustomByteArrayOutputStream;
import com.ibm.rmi.io.CustomObjectInputStream;
import com.ibm.rmi.io.IIOPInputStream;
import com.ibm.rmi.io.IIOPOutputStream;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.SerializableFactoryStrategy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Comparator;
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
import java.util.TreeMap;
import java.util.TreeSet;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;

/**
 * A means of making a deep copy to facilitate the fast path for collocated calls.
 */
public final class FastPathForCollocated {

    /**
     * Class name passed to every Trc trace call in this class.
     */
    private static final String CLASS = FastPathForCollocated.class.getName();

    /**
     * isVMDeepCopySupported returns a constant false, so the copier below is always requested with
     * false.
     */
    private static final boolean isJ9VM = isVMDeepCopySupported();
    /**
     * Single DeepCopier shared by all calls; writeNonStaticNonTransientFields delegates each
     * per-level field copy to it.
     */
    private static final DeepCopier copier = DeepCopier.getInstance(isJ9VM);

    /**
     * Returns null for null input. The sourceClass argument is only passed on to the collection
     * and remote copiers. Any exception other than MARSHAL is wrapped in a MARSHAL carrying the
     * original as its cause, so callers only have to handle CORBA system exceptions.
     */
    public static Object deepCopy(Object source, ClassLoader etcl, ORB orb, IdentityHashMap copiedObjects, Class sourceClass) {
        Class<?> targetClass = null;
        Object destObject = null;
        boolean serializable = false;
        ObjectStreamClass sourceOSC = null;
        ObjectStreamClass targetOSC = null;

        if (source == null) {
            return destObject;
        }
        // These value types are returned as the same instance, so caller and callee share them,
        // and they are never entered in copiedObjects.
        if ((source instanceof String) || 
        	(source instanceof Float) || 
        	(source instanceof Double) ||
        	(source instanceof Character) ||
        	(source instanceof Short) || 
        	(source instanceof Byte) ||
        	(source instanceof Integer) || 
        	(source instanceof Long) || 
        	(source instanceof Boolean) ||
        	(source instanceof BigDecimal) || 
        	(source instanceof BigInteger)) {
            return source;
        }

        // Copies are registered before their contents are filled in. A reference back to an object
        // still being copied therefore returns the partly built copy and ends the recursion. For
        // example, a list that contains itself yields a copied list that contains the copy.
        destObject = copiedObjects.get(source);
        if (destObject != null) {
            Trc.info(CLASS, "deepCopy:116");
            return destObject;
        }

        Class runtimeClass = source.getClass();
        String sourceFullyQualifiedName = runtimeClass.getName();

        try {
            // Enum constants are not copied. They are looked up by name in the enum class as
            // loaded by etcl, and the result is not recorded in copiedObjects.
            if (source instanceof Enum) {
                Object enumObject = processEnum(source, etcl);
                return enumObject;
            }

            // Exact class match only, so subclasses of these collections fall through to the
            // general serialization path below.
            if (  (runtimeClass == LinkedList.class)
            	|| (runtimeClass == ArrayList.class)	
            	|| (runtimeClass == HashMap.class)
                || (runtimeClass == Hashtable.class) 
                || (runtimeClass == TreeMap.class)
                || (runtimeClass == LinkedHashMap.class) 
                || (runtimeClass == HashSet.class)
                || (runtimeClass == TreeSet.class) 
                || (runtimeClass == LinkedHashSet.class)
            	) {
                return cloneAList(source, etcl, orb, copiedObjects, sourceClass);
            }

            // Remote objects, CORBA object references and Class objects need ORB-level handling
            // instead of field copying; their results are not stored in copiedObjects.
            if  (  (source instanceof Remote) 
                || (source instanceof org.omg.CORBA.Object) 
                || (source instanceof Class<?>) 
                ) {
                return copyUsingOldMethod(source, orb, etcl, sourceClass);
            }

            // Descriptor of the source's runtime class, looked up for the partner ORB version, so
            // its serialization rules match what a remote call would use.
            sourceOSC = ObjectStreamClass.lookup(runtimeClass, PartnerVersionUtil.getORB_MAJOR(), 
            		PartnerVersionUtil.getORB_MINOR());

            // No target class is resolved when writeReplace substitutes the object without a readResolve
            if (!sourceOSC.hasWriteReplace() || sourceOSC.hasReadResolve()) {
                // The class is resolved by name through etcl. The serialVersionUID check makes
                // sure both sides describe the same serial form; a mismatch raises IOException,
                // which the catch below turns into MARSHAL.
                targetClass = getTargetClass(etcl, runtimeClass);
                Trc.info(CLASS, "deepCopy:171" + targetClass.getName());
                targetOSC = ObjectStreamClass.lookup(targetClass, PartnerVersionUtil.getORB_MAJOR(), 
                		PartnerVersionUtil.getORB_MINOR());

                long srcSerialVersionUID = sourceOSC.getSerialVersionUID(false);
                long targetSerialVersionUID = targetOSC.getSerialVersionUID(false);

                if (srcSerialVersionUID != targetSerialVersionUID) {
                    String failMessage = "Mismatched serialization UIDs : Source (SUID = " 
                    	+ srcSerialVersionUID + ") " + " whereas Target (SUID = " 
                    	+ targetSerialVersionUID + ") ";
                    throw new IOException(failMessage);
                }
            } 

            // targetClass stays null when the writeReplace-only case skipped resolution, so that
            // case never takes the array branch.
            if ((targetClass != null) && (targetClass.isArray())) {
                Class<?> componentType = targetClass.getComponentType();
                if (componentType.isPrimitive()) {
                    destObject = copyPrimitiveArrays(componentType, source);
                    // The primitive array copy is recorded here. copyObjectArray already registers
                    // its array before recursing, and this put stores the same array again.
                    copiedObjects.put(source, destObject);
                    return destObject;
                } else {
                    Class sourceComponentType = componentType;
                    destObject = copyObjectArray(sourceComponentType, source, copiedObjects, etcl, orb, componentType);
                    copiedObjects.put(source, destObject);
                    return destObject;
                }
            }

            // targetOSC is null in the writeReplace-only case, so no target instance is
            // pre-created there.
            if (null != targetOSC) {
                if (targetOSC.isExternalizable()) {
                    destObject = invokeWriteAndReadExternalMethods(source, etcl, orb);
                    copiedObjects.put(source, destObject);
                    return destObject;
                }
    
                // A class that is neither Externalizable nor Serializable is rejected, except
                // plain java.lang.Object. For that class an instance is created, serializable
                // stays false, and the method returns it with nothing further copied.
                if (targetOSC.isSerializable())
                    serializable = true;
                else if (!sourceFullyQualifiedName.equals("java.lang.Object")) {
                    String failMessage = sourceFullyQualifiedName + " is not Serializable and not Externalizable";
                    throw new MARSHAL(failMessage, 1229125874, CompletionStatus.COMPLETED_NO);
                }

                // The target instance is created from the descriptor and registered before its
                // fields are copied, so cyclic references inside the fields resolve to it.
                destObject = SerializableFactoryStrategy.SERIALIZABLE_FACTORY.createSerializable(targetClass, targetOSC);

                copiedObjects.put(source, destObject);
            }

            // The short-circuit OR matters: when writeReplace exists, targetOSC may be null and is
            // not dereferenced. The pre-created instance is removed from the map because the
            // readResolve path copies source again through deepCopyForWriteReplaceObjects, and
            // that copy would otherwise return the empty instance from the map without filling it.
            if (sourceOSC.hasWriteReplace() || targetOSC.hasReadResolve()) {
                copiedObjects.remove(source);
                destObject = invokeWriteReplaceAndReadResolveMethods(sourceOSC, targetOSC, source, etcl, orb,
                        copiedObjects);
                copiedObjects.put(source, destObject);
                return destObject;
            }

            if (!serializable) {
                return destObject;
            }

            Object object = null;
            // A non-null result means the hierarchy walk fell back to whole-object Java
            // serialization. Otherwise destObject has been filled in place and is the copy.
            object = invokeWriteAndReadObjects(source, destObject, sourceOSC, targetOSC, orb, copiedObjects, etcl);
    
            if (null != object)
                return object;
            return destObject;
        } catch (MARSHAL m) {
            throw m;
        } catch (Exception e) {
            RuntimeException re = new MARSHAL(e.getMessage(), 1229125809, CompletionStatus.COMPLETED_NO);
            re.initCause(e);
            throw re;
        }
    }

    /**
     * Uses getDeclaringClass rather than getClass, so constants with bodies, which are anonymous
     * subclasses, still map to the enum type. If the target enum lacks the name, Enum.valueOf
     * throws IllegalArgumentException, which the callers wrap in MARSHAL.
     */
    private static Object processEnum(Object source, ClassLoader etcl) throws Exception {
        String theMethod = "processEnum";
        String enumName = ((Enum) source).name();
        Class sourceClass = ((Enum) source).getDeclaringClass();
        Class destClass = getTargetClass(etcl, sourceClass);

        Trc.info(CLASS, theMethod + ":265" + "Declaring class of enum: " + destClass.getName() + " enumName: "
                + enumName);

        return Enum.valueOf(destClass, enumName);
    }

    /**
     * Checks ClassCache by name and loader first. On a miss it loads the class through
     * Util.loadClass with the source class's codebase. A ClassNotFoundException becomes a MARSHAL
     * with a minor code distinct from the general failure code.
     */
    private static Class getTargetClass(ClassLoader etcl, Class sourceClass) {
        Trc.begin2(sourceClass, etcl, CLASS, "getTargetClass:277");
        String sourceFullyQualifiedName = sourceClass.getName();
        Class<?> targetClass = ClassCache.get(sourceFullyQualifiedName, etcl);
        if (null == targetClass) {
            String codebase = Util.getCodebase(sourceClass);
            try {
                targetClass = Util.loadClass(sourceFullyQualifiedName, codebase, etcl);
            } catch (ClassNotFoundException cnfe) {
                String failMessage = cnfe.getMessage();
                RuntimeException re = new MARSHAL(failMessage, 1229125808, CompletionStatus.COMPLETED_NO);
                re.initCause(cnfe);
                throw re;
            }
        }
        return targetClass;
    }

    /**
     * Copies one class level's fields from source into destObject through the DeepCopier; callers
     * replace their destObject with the returned value. Failures are printed and wrapped in
     * MARSHAL, with class-loading failures given their own minor code.
     */
    public static Object writeNonStaticNonTransientFields(Object source, Object destObject, ClassLoader etcl, ORB orb,
            IdentityHashMap copiedObjects, Class sourceClass, ObjectStreamClass sourceOSC,
            ObjectStreamClass targetOSC) throws IOException {
        try {
            Object retVal = copier.performDeepCopy(source, destObject, etcl, orb, copiedObjects, sourceClass, sourceOSC, targetOSC);

            return retVal;
        } catch (ClassNotFoundException cnfe) {
            String failMessage = cnfe.getMessage();
            cnfe.printStackTrace();
            RuntimeException re = new MARSHAL(failMessage, 1229125808, CompletionStatus.COMPLETED_NO);
            re.initCause(cnfe);
            throw re;
        } catch (Exception e) {
            e.printStackTrace();
            RuntimeException re = new MARSHAL(e.getMessage(), 1229125809, CompletionStatus.COMPLETED_NO);
            re.initCause(e);
            throw re;
        }
    }

    /**
     * Returns a constant false.
     */
    static boolean isVMDeepCopySupported() {
        return false;
    }

    /**
     * Runs three independent checks, so an object that is both Remote and a CORBA object ends with
     * the CORBA proxy copy when etcl is non-null. A CORBA object that is not Remote, copied with a
     * null etcl, gets null back.
     */
    private static Object copyUsingOldMethod(Object source, ORB orb, ClassLoader etcl, Class sourceClass)
            throws Exception {
        Object destObject = null;

        if (source instanceof Remote) {
            destObject = Utility.autoConnect(source, orb, etcl, sourceClass, true);
        }

        if ((source instanceof org.omg.CORBA.Object) && (etcl != null)) {
            destObject = ProxyUtil.copyCORBAObject(source, orb, etcl, sourceClass);
        }

        if (source instanceof Class<?>) {
            // The Class is round-tripped through a CDR stream. setClassLoader makes read_value
            // resolve the class through etcl rather than the writer's loader.
            CDRWriter cdrO = (CDRWriter) orb.create_output_stream();
            cdrO.write_value((Serializable) source);
            CDRReader cdrI = (CDRReader) cdrO.create_input_stream();
            cdrI.setClassLoader(etcl);
            destObject = cdrI.read_value();
        }
        return destObject;
    }

    /**
     * One branch per primitive component type. Each branch allocates an array of the same length
     * and uses System.arraycopy, so a zero-length array yields a new empty array. If no branch
     * matches, null is returned.
     */
    private static Object copyPrimitiveArrays(Class<?> componentType, Object source) {
        Object destObject = null;

        if (componentType == Integer.TYPE) {
            int arrLength = ((int[]) source).length;
            int arr[] = new int[arrLength];
            System.arraycopy(source, 0, arr, 0, arrLength);
            destObject = arr;
        } else if (componentType == Long.TYPE) {
            int arrLength = ((long[]) source).length;
            long arr[] = new long[arrLength];
            System.arraycopy(source, 0, arr, 0, arrLength);
            destObject = arr;
        } else if (componentType == Float.TYPE) {
            int arrLength = ((float[]) source).length;
            float arr[] = new float[arrLength];
            System.arraycopy(source, 0, arr, 0, arrLength);
            destObject = arr;
        } else if (componentType == Double.TYPE) {
            int arrLength = ((double[]) source).length;
            double[] arr = new double[arrLength];
            System.arraycopy(source, 0, arr, 0, arrLength);
            destObject = arr;
        } else if (componentType == Character.TYPE) {
            int arrLength = ((char[]) source).length;
            char arr[] = new char[arrLength];
            System.arraycopy(source, 0, arr, 0, arrLength);
            destObject = arr;
        } else if (componentType == Byte.TYPE) {
            int arrLength = ((byte[]) source).length;
            byte arr[] = new byte[arrLength];
            System.arraycopy(source, 0, arr, 0, arrLength);
            destObject = arr;
        } else if (componentType == Short.TYPE) {
            int arrLength = ((short[]) source).length;
            short arr[] = new short[arrLength];
            System.arraycopy(source, 0, arr, 0, arrLength);
            destObject = arr;
        } else if (componentType == Boolean.TYPE) {
            int arrLength = ((boolean[]) source).length;
            boolean arr[] = new boolean[arrLength];
            System.arraycopy(source, 0, arr, 0, arrLength);
            destObject = arr;
        }
        return destObject;
    }

    /**
     * The new array's component type is the resolved target component type passed in as
     * sourceClass. It is registered before any element is copied, so an element that refers back
     * to the array gets the new array. Null elements stay null.
     */
    private static Object copyObjectArray(Class sourceClass, Object source, IdentityHashMap copiedObjects, ClassLoader etcl,
            ORB orb, Class<?> componentType) throws Exception {
        Object[] sourceArray = (Object[]) source;
        int length = sourceArray.length;
        Object objArray[] = (Object[]) Array.newInstance(sourceClass, length);
        copiedObjects.put(source, objArray);

        Object element = null;
        Object valueObject;
        for (int i = 0; i < length; i++) {
            element = sourceArray[i];
            if (element != null) {
                if ((element instanceof String) || (element instanceof Float) || (element instanceof Double)
                        || (element instanceof Character) || (element instanceof Short) || (element instanceof Byte)
                        || (element instanceof Integer) || (element instanceof Long) || (element instanceof Boolean)
                        || (element instanceof BigDecimal) || (element instanceof BigInteger))
                    objArray[i] = sourceArray[i];

                // An element that is already copied reuses its copy; otherwise it is copied
                // recursively. Immutable elements come back from deepCopy as the same instance.
                valueObject = null;
                if ((copiedObjects.get(sourceArray[i])) != null) {
                    valueObject = copiedObjects.get(sourceArray[i]);
                    objArray[i] = valueObject;
                } else {
                    objArray[i] = deepCopy(sourceArray[i], etcl, orb, copiedObjects, sourceClass);
                }
            }
        }

        return objArray;
    }

    /**
     * Walks the source and target descriptors upward in step, one class level at a time, starting
     * from the runtime class. It stops at the first non-serializable level. It returns an object
     * only when a level forces whole-object Java serialization; otherwise it returns null and
     * destObject has been filled in place.
     */
    private static Object invokeWriteAndReadObjects(Object source, Object destObject, ObjectStreamClass sourceOSC, 
    		ObjectStreamClass targetOSC, ORB orb, IdentityHashMap copiedObjects, ClassLoader etcl)
            throws IllegalAccessException, InvocationTargetException, Exception {
        ObjectStreamClass traverseSOSC = sourceOSC;
        ObjectStreamClass traverseTOSC = targetOSC;
        Object retObject = null;

        // The first stream only seeds the IIOPOutputStream. Each level with custom methods gets a
        // fresh CDR stream, so the target readObject reads only the data that level's writeObject
        // wrote.
        CDRWriter cdrO = (CDRWriter) orb.create_output_stream();
        IIOPOutputStream iiopOS = initializeFunction(cdrO, traverseSOSC, source, destObject, traverseTOSC, orb, copiedObjects, etcl);

        // Walk the source and target class hierarchies level by level
        while (traverseSOSC != null) {
            if (!traverseSOSC.isSerializable())
                break;

            boolean writeObjectMethod = traverseSOSC.hasWriteObjectMethod();
            // Both levels need a custom method to use the paired path. For example, source
            // writeObject present and target readObject present means writing into the stream,
            // then reading back into destObject.
            boolean readObjectMethod = traverseTOSC.hasReadObjectMethod();

            if (writeObjectMethod && readObjectMethod) {
                cdrO = (CDRWriter) orb.create_output_stream();
                iiopOS.setOrbStream(cdrO);
                iiopOS.setCurrentObjectAndClassDesc(source, traverseSOSC);
                iiopOS.setDestObjectClassDescAndClassLoader(destObject, traverseTOSC, etcl);
                // Invoking methods using reflection
                Object params[] = new Object[1];
                params[0] = iiopOS;
                try {
                	// The source's writeObject runs reflectively with the IIOP stream, which
                	// carries both the current source object and destination details for
                	// collocated copying.
                	traverseSOSC.getWriteObjectMethod().invoke((Object) source, params);
                } catch (IllegalAccessException ite) {
                	throw ite;
                } catch (InvocationTargetException ite) {
                    ite.getTargetException().printStackTrace();
                    throw ite;
                }
                
                if ((traverseTOSC != null) && (traverseTOSC.isSerializable())) {
                    // The bytes just written by this level are read back into destObject by the
                    // target class's readObject.
                    invokeReadObjectMethod(cdrO, traverseTOSC, destObject, orb, copiedObjects, etcl);
                }

            } else if (writeObjectMethod || readObjectMethod) {
                // Only one side has a custom method: copy the whole object through Java serialization
                CustomByteArrayOutputStream cbaos = new CustomByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(cbaos);
                oos.writeObject(source);
                oos.flush();
                byte[] b = cbaos.getByteArray();
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                // The whole object, with all its levels, is serialized and read back, resolving
                // classes through etcl and the ORB. The result is returned at once, ending the
                // walk.
                CustomObjectInputStream cois = new CustomObjectInputStream(bais, etcl, orb);
                retObject = cois.readObject();
                return retObject;

            } else {
                // Without custom methods at this level, the DeepCopier copies this level's fields;
                // its return value replaces destObject for the remaining levels.
                destObject = writeNonStaticNonTransientFields(source, destObject, etcl, orb, copiedObjects, source.getClass(),
                        traverseSOSC, traverseTOSC);
            }
            // Source and target descriptors advance together, so each level is paired with the
            // same level on the other side.
            traverseSOSC = traverseSOSC.getSuperclass();
            traverseTOSC = traverseTOSC.getSuperclass();
        }

        return null;
    }

    /**
     * Builds the collocated IIOP output stream. It shares copiedObjects as its deep-copy map, so
     * objects written inside a custom writeObject reuse copies already made. It creates a CDR
     * stream if none is given.
     */
    private static IIOPOutputStream initializeFunction(CDRWriter cdrO, ObjectStreamClass sCurObjectStreamClass, Object source, 
    		Object destObject, ObjectStreamClass tCurObjectStreamClass, ORB orb, IdentityHashMap copiedObjects, ClassLoader etcl) {
    	
        if (cdrO == null) {
            cdrO = (CDRWriter) orb.create_output_stream();
        }
        IIOPOutputStream iiopOS = JDKBridge.createOutputStream();
        iiopOS.setOrbStream(cdrO);

        iiopOS.setIsCollocated(true);
        iiopOS.setCurrentObjectAndClassDesc(source, sCurObjectStreamClass);

        iiopOS.setDeepCopyMap(copiedObjects);

        iiopOS.setDestObjectClassDescAndClassLoader(destObject, tCurObjectStreamClass, etcl);

        return iiopOS;
    }

    /**
     * Builds the matching collocated input stream over the bytes in cdrO, resolving classes
     * through etcl and sharing the same copy map. It then invokes the target level's readObject on
     * dO. Without cdrO, no ORB stream is attached. Reflection exceptions are passed to the caller
     * unchanged.
     */
    private static void invokeReadObjectMethod(CDRWriter cdrO, ObjectStreamClass classDesc, Object dO, ORB orb,
            IdentityHashMap copiedObjects, ClassLoader etcl) throws IllegalAccessException, InvocationTargetException {
        IIOPInputStream iiopIS = JDKBridge.createInputStream();
        if (cdrO != null) {
            CDRReader cdrRead = (CDRReader) cdrO.create_input_stream();
            cdrRead.setClassLoader(etcl);
            iiopIS.setOrbStream((CDRReader) cdrRead);
        }
        iiopIS.setIsCollocated(true);
        iiopIS.setDeepCopyMap(copiedObjects);
        iiopIS.setCurrentObjectAndClassDesc(dO, classDesc);

        // Invoking methods using reflection
        Object parms[] = new Object[1];
        parms[0] = iiopIS;
        try {
        	classDesc.getReadObjectMethod().invoke(dO, parms);
        } catch (IllegalAccessException ite) {
        	throw ite;
        } catch (InvocationTargetException ite) {
            throw ite;
        }
    }

    /**
     * Copies the object by writing it as a CDR value and reading it back with etcl as the class
     * loader, rather than copying fields directly; the result is a new object.
     */
    private static Object invokeWriteAndReadExternalMethods(Object source, ClassLoader etcl, ORB orb) {
        Object destObject = null;

        CDRWriter cdrO = (CDRWriter) orb.create_output_stream();
        cdrO.write_value((Serializable) source);
        CDRReader cdrI = (CDRReader) cdrO.create_input_stream();
        cdrI.setClassLoader(etcl);
        destObject = cdrI.read_value();

        return destObject;
    }

    /**
     * Two cases. If the source has writeReplace, the replacement is copied, the copy's readResolve
     * is applied, and replacement maps to result. Otherwise, if the source has readResolve, the
     * source is copied and the target class's readResolve is applied. Copies go through
     * deepCopyForWriteReplaceObjects, which never calls writeReplace, so replacement is not
     * repeated. Returns null if neither flag holds.
     */
    private static Object invokeWriteReplaceAndReadResolveMethods(ObjectStreamClass sourceOSC,
            ObjectStreamClass targetOSC, Object source, ClassLoader etcl, ORB orb, IdentityHashMap copiedObjects)
            throws ObjectStreamException, IllegalAccessException, InvocationTargetException,
            ClassNotFoundException {

        boolean writeReplaceMethod = sourceOSC.hasWriteReplace();
        // writeReplace and readResolve take no arguments, so one empty parameter array serves both
        // invocations.
        Object parms[] = new Object[0];

        Object replacementObject = null;
        Object resultObject = null;
        Object sourceClassObject = null;
        Object cachedRepObject = null;
        Object val;
        if (writeReplaceMethod) {

            replacementObject = sourceOSC.getWriteReplaceMethod().invoke(source, parms);
            cachedRepObject = null;
            // A replacement already copied is reused. For example, two source objects whose
            // writeReplace returns the same instance end up with the same copy.
            if ((cachedRepObject = copiedObjects.get(replacementObject)) != null) {
                val = cachedRepObject;
                return val;
            }
            Object destObject = deepCopyForWriteReplaceObjects(replacementObject, etcl, orb, copiedObjects, replacementObject.getClass());

            val = destObject;

            // readResolve is looked up on the copy's runtime class, which is the class as resolved
            // on the target side.
            ObjectStreamClass repOSC = ObjectStreamClass.lookup(destObject.getClass(), PartnerVersionUtil.getORB_MAJOR(), 
            		PartnerVersionUtil.getORB_MINOR());
            boolean readResolve = repOSC.hasReadResolve();
            if (readResolve) {
                val = repOSC.getReadResolveMethod().invoke(destObject, parms);
            }

            resultObject = val;
            sourceClassObject = resultObject.getClass();

            copiedObjects.put(replacementObject, resultObject);
            return resultObject;
        } else {
            
			boolean readResolveMethod = sourceOSC.hasReadResolve();

            if (readResolveMethod) {
                Object destObject = null;
                // The source entry was removed from copiedObjects by deepCopy, so this makes a
                // full copy instead of returning the pre-created instance. The target class's
                // readResolve is then applied to that copy.
                destObject = deepCopyForWriteReplaceObjects(source, etcl, orb, copiedObjects, sourceOSC.getType());
                ObjectStreamClass repOSC = ObjectStreamClass.lookup(getTargetClass(etcl, source.getClass()),
                        PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
                val = repOSC.getReadResolveMethod().invoke(destObject, parms);
                resultObject = val;
                copiedObjects.put(source, resultObject);
                return resultObject;
            }
        }
        return null;
    }

    /**
     * Copies the exact JDK list, map and set classes accepted by the callers. It creates an empty
     * instance of the source's own class through its no-argument constructor, without an etcl
     * lookup. The instance is registered before any element is copied, and each element is
     * deep-copied by its runtime class. The collection's non-static, non-transient fields are
     * copied by the DeepCopier with the source descriptor on both sides. Any other type returns
     * null.
     */
    public static Object cloneAList(Object source, ClassLoader etcl, ORB orb, IdentityHashMap copiedObjects,
            Class cd) throws Exception {

        if (source == null)
            return null;

        Class sourceClass = source.getClass();

        ObjectStreamClass osc = ObjectStreamClass.lookup(sourceClass, PartnerVersionUtil.getORB_MAJOR(), 
	    		PartnerVersionUtil.getORB_MINOR());
        
        if (source instanceof List<?>) {
            List<Object> cachedListObject = (List<Object>) copiedObjects.get(source);
            if (cachedListObject != null) {
                return cachedListObject;
            }
            List<Object> sourceListObject = (List<Object>) source;

            // A list's fields are copied only after every element has been added; the value
            // returned by the field copy replaces the list.
            List<Object> destListObject = (List<Object>) sourceClass.newInstance();

            copiedObjects.put(source, destListObject);

            Iterator<Object> liter = sourceListObject.iterator();

            Class<?> lObjCd = null;
            Object l;

            while (liter.hasNext()) {

                Object x = liter.next();

                lObjCd = null;

                if (x != null) {
                    lObjCd = x.getClass();
                }

                l = deepCopy(x, etcl, orb, copiedObjects, lObjCd);

                destListObject.add(l);

            }

            destListObject = (List<Object>) writeNonStaticNonTransientFields(source, destListObject, etcl, orb, copiedObjects, cd,
                    osc, osc);
            return destListObject;
        }

        else if (source instanceof Map<?, ?>) {

            Map<Object, Object> cachedHPObject = (Map<Object, Object>) copiedObjects.get(source);
            if (cachedHPObject != null) {
                return cachedHPObject;
            }
            Map<Object, Object> sourceHashMapObject = (Map<Object, Object>) source;

            Map<Object, Object> destHashMapObject = (Map<Object, Object>) sourceClass.newInstance();

            copiedObjects.put(source, destHashMapObject);

            // Fields are copied before any entry is put, except for HashMap types. Non-transient
            // settings such as TreeMap's comparator are then already in place when put() orders
            // the copied keys. HashMap's loadFactor and threshold are copied after the puts.
            if (!(destHashMapObject instanceof HashMap)) {
                destHashMapObject = (Map<Object, Object>) writeNonStaticNonTransientFields(source, destHashMapObject, etcl, orb,
                        copiedObjects, cd, osc, osc);
            }

            Set<Map.Entry<Object, Object>> hMapEntrySet = sourceHashMapObject.entrySet();
            Iterator<Map.Entry<Object, Object>> entryIter = hMapEntrySet.iterator();

            Map.Entry<Object, Object> valueObject = null;

            Object key = null;
            Class<?> keyClass = null;
            Object clnedKey = null;
            Object value = null;
            Class<?> valueClass = null;
            Object destDataObject = null;

            while (entryIter.hasNext()) {
                valueObject = entryIter.next();

                key = valueObject.getKey();
                keyClass = null;

                if (key != null) {
                    keyClass = key.getClass();
                }
                // Keys are deep-copied before put, so hashing and ordering in the new map use the
                // copied keys. Immutable keys such as Strings come back as the same instance.
                clnedKey = deepCopy(key, etcl, orb, copiedObjects, keyClass);

                value = valueObject.getValue();
                valueClass = null;

                if (value != null) {
                    valueClass = value.getClass();
                }
                destDataObject = deepCopy(value, etcl, orb, copiedObjects, valueClass);
                // Each copied value is stored under its copied key. Duplicate copied keys follow
                // the map's normal put rules.
                destHashMapObject.put(clnedKey, destDataObject);
            }

            if (destHashMapObject instanceof HashMap) {
                destHashMapObject = (Map<Object, Object>) writeNonStaticNonTransientFields(source, destHashMapObject, etcl, orb,
                        copiedObjects, cd, osc, osc);
            }

            return (Map<Object, Object>) destHashMapObject;
        }

        else if (source instanceof Set<?>) {

            Set<Object> cachedHPObject = (Set<Object>) copiedObjects.get(source);
            if (cachedHPObject != null) {
                return cachedHPObject;
            }
            Set<Object> sourceHashSetObject = (Set<Object>) source;

            Set<Object> destHashSetObject;
            // A TreeSet's comparator can only be given at construction. It is deep-copied first,
            // and the set is built with the copy, so copied elements are ordered by the copied
            // comparator. A null comparator stays null.
            if (sourceClass == TreeSet.class) {
                Object cmp = ((TreeSet<Object>) source).comparator();
                cmp = deepCopy(cmp, etcl, orb, copiedObjects, (cmp == null) ? null : cmp.getClass());
                destHashSetObject = new TreeSet<Object>((Comparator<Object>) cmp);
            } else {
                destHashSetObject = (Set<Object>) sourceClass.newInstance();
            }

            copiedObjects.put(source, destHashSetObject);

            // For sets, the fields are copied before any element is added.
            destHashSetObject = (Set<Object>) writeNonStaticNonTransientFields(source, destHashSetObject, etcl, orb,
                    copiedObjects, cd, osc, osc);

            Iterator<Object> entryIter = sourceHashSetObject.iterator();

            Object valueObject = null;

            Class clnedKey = null;
            Object destDataObject = null;

            while (entryIter.hasNext()) {
                valueObject = entryIter.next();

                clnedKey = null;

                if (valueObject != null)
                    clnedKey = valueObject.getClass();

                destDataObject = deepCopy(valueObject, etcl, orb, copiedObjects, clnedKey);
                destHashSetObject.add(destDataObject);
            }

            return destHashSetObject;
        }

        else {
            return null;
        }
    }

    /**
     * Copies a writeReplace result as it stands: the routing matches deepCopy, but this method
     * never checks writeReplace or readResolve, so it cannot start another round of replacement.
     * rCd is passed only to the collection and remote copiers. Failures other than MARSHAL are
     * wrapped in MARSHAL.
     */
    public static Object deepCopyForWriteReplaceObjects(Object source, ClassLoader etcl, ORB orb, IdentityHashMap copiedObjects, Class rCd) {
        Trc.begin2(source, etcl, CLASS, "deepCopyForWriteReplaceObjects:712");
        Object destObject = null;
        boolean serializable = false;
        ObjectStreamClass sourceOSC = null;
        ObjectStreamClass targetOSC = null;

        if (source == null) {
            return null;
        }

        if ((source instanceof String) || (source instanceof Float) || (source instanceof Double)
                || (source instanceof Character) || (source instanceof Short) || (source instanceof Byte)
                || (source instanceof Integer) || (source instanceof Long) || (source instanceof Boolean)
                || (source instanceof BigDecimal) || (source instanceof BigInteger)) {
            return source;
        }

        destObject = copiedObjects.get(source);
        if (destObject != null) {
            Trc.info(CLASS, "deepCopyForWriteReplaceObjects:730");
            return destObject;
        }

        Class sourceClass = source.getClass();
        String sourceFullyQualifiedName = sourceClass.getName();

        try {
			
            if (source instanceof Enum) {
                return processEnum(source, etcl);
            }

            if (  (sourceClass == LinkedList.class) ||
            	  (sourceClass == ArrayList.class) ||	
            	  (sourceClass == HashMap.class) || 
            	  (sourceClass == Hashtable.class) ||
                  (sourceClass == TreeMap.class) || (sourceClass == LinkedHashMap.class) ||
                  (sourceClass == HashSet.class) || (sourceClass == TreeSet.class) ||
                  (sourceClass == LinkedHashSet.class)) {
                return cloneAList(source, etcl, orb, copiedObjects, rCd);
            }

            if ((source instanceof Remote) || (source instanceof org.omg.CORBA.Object) || (source instanceof Class<?>)) {
                return copyUsingOldMethod(source, orb, etcl, rCd);
            }

            // Unlike deepCopy, the target class is always resolved here, before the array check,
            // and the serialVersionUID check always runs.
            Class<?> targetClass = getTargetClass(etcl, sourceClass);

            Trc.info(CLASS, "deepCopyForWriteReplaceObjects:774" + targetClass.getName());

            if (targetClass.isArray()) {

                Class<?> componentType = targetClass.getComponentType();
                if (componentType.isPrimitive()) {
                    destObject = copyPrimitiveArrays(componentType, source);
                    copiedObjects.put(source, destObject);
                    return destObject;
                } else {
                    Class sourceComponentType = componentType;
                    destObject = copyObjectArray(sourceComponentType, source, copiedObjects, etcl, orb, componentType);
                    copiedObjects.put(source, destObject);
                    return destObject;
                }
            }

            sourceOSC = ObjectStreamClass.lookup(sourceClass, PartnerVersionUtil.getORB_MAJOR(), 
		    		PartnerVersionUtil.getORB_MINOR());
            targetOSC = ObjectStreamClass.lookup(targetClass, PartnerVersionUtil.getORB_MAJOR(), 
		    		PartnerVersionUtil.getORB_MINOR());

            long srcSerialVersionUID = sourceOSC.getSerialVersionUID(false);
            long targetSerialVersionUID = targetOSC.getSerialVersionUID(false);

            if (srcSerialVersionUID != targetSerialVersionUID) {
                String failMessage = "Mismatched serialization UIDs : Source (SUID = " 
                	+ srcSerialVersionUID + ") " + " whereas Target (SUID = " 
                	+ targetSerialVersionUID + ") ";
                throw new IOException(failMessage);
            }

            if (targetOSC != null) {
                if (targetOSC.isExternalizable()) {
                    destObject = invokeWriteAndReadExternalMethods(source, etcl, orb);

                    copiedObjects.put(source, destObject);
                    return destObject;
                }

                // Same rule as deepCopy: a class that is not Serializable is rejected unless it is
                // plain java.lang.Object, which is returned as a new instance with nothing copied.
                if (targetOSC.isSerializable())
                    serializable = true;
                else {
                    if (!sourceFullyQualifiedName.equals("java.lang.Object")) {
                        String failMessage = sourceFullyQualifiedName + " is not Serializable and not Externalizable";
                        throw new MARSHAL(failMessage, 1229125874, CompletionStatus.COMPLETED_NO);
                    }
                }

                destObject = SerializableFactoryStrategy.SERIALIZABLE_FACTORY.createSerializable(targetClass, targetOSC);

                copiedObjects.put(source, destObject);
            }

            Object retObject = null;
            if (!serializable)
                return destObject;
            else {
                // A non-null result comes from the whole-object serialization fallback. Otherwise
                // the pre-created instance has been filled in place.
                retObject = invokeWriteAndReadObjects(source, destObject, sourceOSC, targetOSC, orb, copiedObjects, etcl);

                if (null != retObject)
                    return retObject;
                else
                    return destObject;
            }
        } catch (MARSHAL m) {
            throw m;
        } catch (Exception e) {
            RuntimeException re = new MARSHAL(e.getMessage(), 1229125809, CompletionStatus.COMPLETED_NO);
            re.initCause(e);
            throw re;
        }
    }
}
