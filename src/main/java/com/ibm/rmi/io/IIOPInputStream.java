package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.IOInputStream;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jvm.packed.PackedObject;
import com.ibm.jvm.packed.PackedObjectSupport;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.DataValueReader;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.IDRInputStream;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.JVMVersionCheck;
import com.ibm.rmi.util.PackedObjectSupportCheck;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.Version;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.ObjectInputValidation;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Stack;
import java.util.Vector;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.IndirectionException;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.CORBA_2_3.portable.InputStream;

public class IIOPInputStream extends InputStreamHook implements IOInputStream {

    private static final String CLASS = IIOPInputStream.class.getName();

    private static final int ENCLOSE_NONE = 0;
    private static final int ENCLOSE_START = 1;
    private static final int ENCLOSE_END = 2;
    private static final int ENCLOSE_EMPTY = 3;

    private int enumValueIndirection;

    private static final SerializableFactoryStrategy SERIALIZABLE_FACTORY = SerializableFactoryStrategy.SERIALIZABLE_FACTORY;
    private static final OptionalDataExceptionFactoryStrategy optionalDataExceptionFactory = OptionalDataExceptionFactoryStrategy.EXCEPTION_FACTORY;

    private PartnerVersion pv = PartnerVersion.UNKNOWN;

    private boolean isCollocated;

    private IdentityHashMap deepCopyMap;

    private HashMap markers;

    private int currPointer = 0;

    private ByteArrayInputStream bis = null;

    private byte[] customByteArray;

    private boolean areFieldsDeepCopied = false;

    private Object srcObject = null;

    private ObjectStreamClass srcClzDesc = null;
    
    private boolean isWriteFieldsInvoked;

    private boolean isJ9VM = JVMVersionCheck.isIBMJ9VM;

    private HashMap crossReferenceMap;

    private boolean usingORB;

    private boolean defaultWriteObject = false;

    private static abstract class ValueConverter {
        abstract Object process (Object o);
    }
    
    private static final class PreJava5ValueConverter
        extends ValueConverter {
            
        static final ValueConverter instance = new PreJava5ValueConverter();
            
        Object process (Object o) {
            return o;
        }
    }
        
    private static final class Java5ValueConverter
        extends ValueConverter {
        
        static final ValueConverter instance = new Java5ValueConverter();
        
        Object process (Object o) {
            Object newobj = o;
            if (o.getClass().isEnum()) {
                String enumValueName = ((Enum) o).name();
                newobj = Enum.valueOf((Class) o.getClass(), enumValueName);
            }
            return newobj;
        }
    }
        
    private static final ValueConverter valueConverter =
            Version.sdkVersionLowerThan(1,5,0)
            
            ? PreJava5ValueConverter.instance
                    
         : Java5ValueConverter.instance;
                
    public static boolean usePortableInterface = false;
    /**
     * Forces the full value description path; set through setTestFVDFlag().
     */
    private static boolean useFVDOnly = false;

    public static void setTestFVDFlag (boolean value) {
        useFVDOnly = value;
    }

    public IIOPInputStream()
            throws IOException {
        super();
    }

    public void setDefaultWriteObject (final boolean dwo) {
        this.defaultWriteObject = dwo;
    }

    public final void setOrbStream (InputStream stream) {
        orbStream = stream;

        pv = (stream instanceof PartnerVersion)
                ? (PartnerVersion) stream
                : PartnerVersion.UNKNOWN;

        if (stream instanceof EncoderInputStream) {
            orbStream2 = (EncoderInputStream) stream;
            vStream = (ValueInputStream) orbStream;
            interop = orbStream2.getInterop();
            wrapper.setPreferredCL(orbStream2.getClassLoader());
        } else {
            if (stream instanceof ValueInputStream) {
                vStream = (ValueInputStream) stream;
            }
        }

        if (usePortableInterface) {
            orbStream2 = null;
            pv = PartnerVersion.UNKNOWN;
        }
        
        doesPartnerSupportPackedObjects = isPackedObjectsSupported(pv);
    }

    public final void setSender (CodeBase codebase) {
        cbSender = codebase;
    }

    private void setFormatVersion (byte formatVersion) {

        if (1 == formatVersion && Trc.enabled()) {
            Trc.info(Trc.FINEST,
                    "This GIOP message has a custom format version 1",
                    CLASS, "setFormatVersion:368");
        }

        this.formatVersion = formatVersion;

        if (formatVersion > 2) {
            throw new MARSHAL("Requested stream format not supported",
                    1330446343,
                    CompletionStatus.COMPLETED_MAYBE);
        }

        if (formatVersion > 1 && vStream == null) {
            throw new BAD_PARAM("ORB stream does not support format version",
                    1330446377,
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    protected HashMap readClassFields()
            throws IOException, ClassNotFoundException {
        if (!defaultWriteObject) {
            throw new StreamCorruptedException(
                    "defaultWriteObject or writeFields not called on the sender's side");
        }

        int currenclose = this.currentEnclose;
        this.currentEnclose = ENCLOSE_NONE;

        Object fields;
        if (currentFVD != null) {
            fields = (Object) readClassFields(currentFVD.members);
        } else {
            fields = (Object) readClassFields(
                    currentClassDesc.getFieldsNoCopy());
        }

        this.currentEnclose = currenclose;
        defaultWriteObject = false;
        return (HashMap) fields;
    }

    public final Object readObjectDelegate()
            throws IOException, ClassNotFoundException {
        Object result = null;
        Object data = null;
        boolean chunked;
        int offset = -1;
        int currenclose = this.currentEnclose;
        try {
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                orbStream2.end_block();
            }
            
            startEnclosure();
            currenclose = this.currentEnclose;
            this.currentEnclose = ENCLOSE_NONE;

            if (orbStream2 == null) {
                try {
                    // unmarshal an RMI-IIOP value instance
                    result = orbStream.read_abstract_interface();
                } catch (IndirectionException e) {
                    Integer intRep = (Integer) (e.offset);
                    result = marshalledObjectTable.get(intRep);
                }
            } else {
                if (isCollocated) {
                    orbStream2.setIsCollocated(isCollocated);
                }
                data = orbStream2.fast_read_abstract_interface();
               
                if (data instanceof DataValueReader.COLLOCATED_REF_VALUE) {
                    data =
                            readValueFromCrossReferenceMap(data);
                }
                if (data == DataValueReader.PENDING_READ) {
                    chunked = orbStream2.getPrevIsChunked();
                    offset = currentOffset = orbStream2.getValueIndirection();
                    
                    if (!pendingReadStack.isEmpty()) {
                        pendingReadStack.addRecursionBreak();
                    }

                    data = simpleReadObjectLoop(data);
                    result = doPostReadProcessing(data, chunked, offset);
                } else {
                    result = data;
                }
            }
        } catch (MARSHAL ex) {
            if (ex.minor == 1330446344) {
                // nothing left, expects OptionalDataException
                currentEnclose = currenclose;

                OptionalDataException optDataEx =
                        optionalDataExceptionFactory.createException(true);
                optDataEx.initCause(ex);
                throw optDataEx;
            }
            throw ex;
        }

        currentEnclose = currenclose;
        return result;
    }

    /*
     *  This method is called for incoming RMI-IIOP serializable and
     *  externalizable objects, as well as for any CORBA arrays or
     *  primitives.
     */
    private final Object simpleReadObjectInternal(Class clz,
            String repID) throws ClassNotFoundException,
            IOException {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "simpleReadObjectInternal");
        }
        Object data = null;
        ObjectStreamClass tmpOSC;

        // Packed objects are recognised by their repository id and
        // handled here.
        if (repID.equals("SPO:2.0")) {
            try {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST,
                            "Attempting to deserialize SimplePackedObject ",
                            clz, CLASS, "simpleReadObjectInternal");
                }
                //disable ability to read fields as we are reading packed object
                defaultWriteObject = false;
                data = PackedObjectSupport.readPackedObject(this);
                addToCache(data);
                //complete enclosure for packed objects
                completePackedObjectRead();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Deserialized SimplePackedObject ",
                            (data == null) ? "NULL" : data.getClass().getName(),
                            CLASS, "simpleReadObjectInternal");
                }
                return data;
            } catch (InstantiationException ie) {
                throw new IOException(ie.getMessage());
            }
        } else if (repID.equals("MPO:2.0")) {
            try {
                setCurrentClass(clz);
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST,
                            "Attempting to deserialize MixedPackedObject ",
                            clz, CLASS, "simpleReadObjectInternal");
                }
                //disable ability to read fields as we are reading packed object
                defaultWriteObject = false;
                int vindir = orbStream2.getValueIndirection();
                data = PackedObjectSupport.readPackedObject(this);
                orbStream2.addToValueCache(vindir, data);
                //complete enclosure for packed objects
                completePackedObjectRead();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Deserialized MixedPackedObject ",
                            (data == null) ? "NULL" : data.getClass().getName(),
                            CLASS, "simpleReadObjectInternal");
                }
                return data;
            } catch (InstantiationException ie) {
                throw new IOException(ie.getMessage());
            }
        }

        if (null == clz) {
            RepositoryId rid = RepositoryId.get(repID);
            if (rid.isSequence()) {
                return readArray(clz);
            } else {
                data = inputObjectFVD(null, repID, null);
            }
            return data;
        }

        if (clz.isArray()) { // handle all array cases here
            return readArray(clz);
        }

        Object result = null;

        if ((null != cachedOSC) && (cachedOSC.getType() == clz)) {
            tmpOSC = cachedOSC;
        } else {
            tmpOSC = ObjectStreamClass.lookup(clz,
                    pv.getPartnerMajor(),
                    pv.getPartnerMinor());
            cachedOSC = tmpOSC; // cache it for next call to simpleReadObjectInternal
        }

        final boolean schemaIsEnabledForStream;
        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            schemaIsEnabledForStream = true;
        } else {
            schemaIsEnabledForStream = false;
        }
        if (orbStream2 != null && !schemaIsEnabledForStream && clz.isEnum()) {
            readResolveClassDesc = tmpOSC;
            result = readEnum(clz, repID);
        } else if (tmpOSC.isExternalizable()) {
            // An Externalizable reads its own data, so default field reads are disabled.
            defaultWriteObject = false;
            result = readExternalizable(clz, tmpOSC, repID);
        } else if (tmpOSC.isSerializable()) {
            result = readSerializable(clz, tmpOSC, repID);
        } else {
            throw new MARSHAL(clz.getName() +
                    " is not Serializable and not Externalizable",
                    1229125874,
                    CompletionStatus.COMPLETED_NO);
        }

        return result;
    }

    public final Object simpleReadObject(Class clz,
            String repid,
            int offset) {

        Object result;
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, clz, CLASS, "simpleReadObject:672");
        }
        this.currentOffset = offset;
        boolean isTopLevelObject = false;
        if (!inUse) {
            isTopLevelObject = true;
            inUse = true;
        }
        Object read = null;
        try {
            /**
             * We should not be trying to add a RecursionBreak
             * marker for the non recursive case.
             */
            if(!pendingReadStack.isEmpty()) {
                pendingReadStack.addRecursionBreak();
            }
            read = simpleReadObjectInternal(clz, repid);
            read = simpleReadObjectLoop(read);
            if (readResolveClassDesc != null) {
                result = readResolveClassDesc.readResolve(read);
            } else {
                result = read;
            }

            // handle calling the validateObject() methods if top-level object
            if (isTopLevelObject) {
                doValidation();
            }

        } catch (ClassNotFoundException ex) {

            Trc.ffdc(ex, CLASS, "simpleReadObject:702");
            MARSHAL nex = new MARSHAL(ex.getMessage(),
                    1229125808,
                    CompletionStatus.COMPLETED_NO);
            throw nex;

        } catch (IOException ex) {

            Trc.ffdc(ex, CLASS, "simpleReadObject:707");
            MARSHAL nex = new MARSHAL(ex.getMessage(),
                    1229125809,
                    CompletionStatus.COMPLETED_NO);
            nex.initCause(ex);
            throw nex;

        }
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST,
                    (result == null) ? null : result.getClass(),
                    CLASS,
                    "simpleReadObject:717");
        }

        return result;
    }

    Object simpleReadObjectLoop(Object readVal)
            throws ClassNotFoundException, IOException {
        // An obj could contain w/in it a nested hierarchy of multiple other objects.
        // Instead of recursing, we loop, processing each object as it appears
        // in the pendingReadStack.

        PendingRead pendingRead;
        Object result = readVal;
        do {
            if (result == DataValueReader.PENDING_READ) {
                String repID =
                        orbStream2.getRepositoryIDString();
                Class clz = orbStream2.getValueClass();
                result = simpleReadObjectInternal(clz, repID);
            } else {
                pendingRead = pendingReadStack.getNextPendingRead();
                if (pendingRead != null) {
                    if (pendingRead.isRecursionBreak()) {
                        break;
                    } else {
                        result = continueSimpleReadObject(result, pendingRead);
                        result = valueConverter.process(result);
                        if (result.getClass().isEnum()) {
                            if (orbStream2 != null) {
                                orbStream2.addToValueCache(enumValueIndirection, result);
                            }
                        }
                    }

                } else {
                    // this is the terminating condition,
                    // when no more objects to be read.
                    break;
                }
            }
        } while (true);
        // Either we're at the end of somebody else's recursion, or at the end of _our_ pendingReadStack
        return result;
    }

    // This method should only be called from simpleReadObjectLoop()
    private final Object continueSimpleReadObject(
            Object readVal,
            PendingRead pendingRead)
            throws IOException, ClassNotFoundException {

        Object obj = pendingRead.obj;
        ObjectStreamClass desc = pendingRead.classDesc;
        FullValueDescription fvd = pendingRead.fvd;
        Object result = readVal;

        if (pendingRead.isSubclass()) {
            if (fvd == null) {
                if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                    ObjectSerializer mySerializer = (ObjectSerializer)desc.getSerializer();
                    if (mySerializer != null){
                        result = mySerializer.readFn(orbStream2, obj, desc);
                    } else {
                        // without a serializer the java style is used
                        result = inputObjectUsingClassDesc(obj, desc);
                    }
                } else {
                    result = inputObjectUsingClassDesc(obj, desc);
                }
            }else{
                if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                    result = inputObjectUsingFVDWithSerializer(obj, fvd, desc);
                }else{
                    result = inputObjectUsingFVD(obj, fvd, desc);
                }
            }
        } else if (pendingRead.isBeginFields()) {
            if (fvd == null) {
                result = inputClassFields(obj, desc, 0);
            } else { // pendingRead.fvd != null;
                if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                    result = inputClassFieldsWithSerializerAndFVD(obj, desc, fvd, 0);
                } else{
                    result = inputClassFields(obj, desc, fvd, 0);
                }
            }
        } else { // isResumeFields || isResumeArray
            /* do post read processing on readValue */
            Object field;
            field = doPostReadProcessing(readVal,
                    pendingRead.isChunked,
                    pendingRead.offset);
            int fldidx = pendingRead.index;

            if (pendingRead.isResumeFields()) {

                inputObjectField(obj, field, desc.getFieldsNoCopy()[fldidx]);

                if (fvd == null) {
                    if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                        ObjectSerializer mySerializer = (ObjectSerializer) desc.getSerializer();
                        if (mySerializer != null) {
                            fldidx = fldidx + 1;
                            result = mySerializer.readReferenceFields(orbStream2, obj, desc, fldidx);
                            // set the readResolveClassDesc to this class descriptor
                            readResolveClassDesc = desc;
                        } else {
                            result = inputClassFields(obj, desc, fldidx+1);
                        }
                    } else {
                        result = inputClassFields(obj, desc, fldidx+1);
                    }
                } else { // pendingRead.fvd != null
                    short fvdidx = pendingRead.fvdIndex;
                    if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                        fvdidx = (short)(fvdidx + 1);
                        result = inputClassFieldsWithSerializerAndFVD(obj, desc, fvd, fvdidx);
                    } else {
                        fvdidx = (short)(fvdidx + 1);
                        result = inputClassFields(obj, desc, fvd, fvdidx);
                    }
                }

            } else if (pendingRead.isResumeArray()) {

                Object[] array = (Object[])obj;
                if ( array != null ) {
                    array[fldidx] = field;
                    fldidx++;
                    result = inputArray(array, desc, fldidx);
                } else {
                    fldidx--;
                    result = inputArray(array, desc, fldidx);
                }

            } else {
                throw new MARSHAL("Unknown PendingRead type",
                        1229125826,
                        CompletionStatus.COMPLETED_NO);
            }
        }
        return result;
    }

    public void doValidation(Vector<Object> callbacks) throws InvalidObjectException {
        this.callbacks = callbacks;
        doValidation();
    }

    public Vector<Object> getCallbacks() {
        return this.callbacks;
    }

    private void doValidation() throws InvalidObjectException {
        Comparator priorityComparator = null;

        if (callbacks != null && callbacks.size() > 0) {
            priorityComparator = (Comparator)callbacks.firstElement();
            Collections.sort(callbacks, priorityComparator);
            for(Object o: callbacks) {
                ObjectValidation obj = (ObjectValidation)o;
                try {
                    obj.obj.validateObject();
                } catch (InvalidObjectException ioe) {
                    throw ioe;
                } catch (Throwable t) {
                    InvalidObjectException e = new InvalidObjectException(t.toString());
                    e.initCause(t);
                    throw e;
                }
            }
        }
    }

    /**
     * Reads the next object on behalf of a class's readObject() method.
     */
    protected final Object readObjectOverride()
            throws OptionalDataException,
            ClassNotFoundException,
            IOException {
        Object data = this.currentObject;
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        if(isCollocated && !isWriteFieldsInvoked) {
            currPointer++;
            if (markers.size() < currPointer) {
                throw new MARSHAL("No available data: " +
                        "Read beyond end of input stream ",
                        1229125786,
                        CompletionStatus.COMPLETED_NO);
            }
            Object obj = markers.get(currPointer);
            boolean edge1 = (obj instanceof Remote);
            boolean edge2 = (obj instanceof Remote[]);
            if (edge1 || edge2) {
                data = readObjectDelegate();
            } else {
                Class clz = (obj != null) ? obj.getClass() : null;
                data = FastPathForCollocated.deepCopy(obj,
                        orbStream2.getClassLoader(),
                        orbStream.orb(),deepCopyMap,
                        clz,
                        false);
            }
        } else {
            Object prevObject = data;
            try {
                reComputeAndCacheLUDCL();

                data = readObjectDelegate();

            } finally {
                this.currentObject = prevObject;
                popCachedLUDCL(this.currentObject);
                defaultWriteObject = false;
            }
        }
        return data;
    }

    /**
     * Reads the default fields of the current object on behalf of a
     * class's defaultReadObject() call.
     */
    public final void defaultReadObject()
            throws IOException,
            ClassNotFoundException,
            java.io.NotActiveException {
        if (!defaultWriteObject) {
            throw new StreamCorruptedException(
                    "defaultWriteObject or writeFields not called on the sender's side");
        }
        this.currentObject.getClass(); // fails fast when there is no current object
        if(isCollocated && !usingORB && !isWriteFieldsInvoked) {
            defaultWriteObject = false;
            if (!areFieldsDeepCopied) {
                FastPathForCollocated.writeNonStaticNonTransientFields(srcObject,
                        this.currentObject,
                        orbStream2.getClassLoader(),
                        orbStream2.orb(),
                        deepCopyMap,
                        this.currentObject.getClass(),
                        srcClzDesc,
                        currentClassDesc);
            }
            return;
        }
        if (this.currentObject == null || currentClassDesc == null) {
            throw new NotActiveException("defaultReadObject");
        }
        Object obj = this.currentObject;
        try {
            int currencl = currentEnclose;
            currentEnclose = ENCLOSE_NONE;

            if (orbStream2 == null) {
                if (currentFVD == null) {
                    inputClassFields(this.currentObject, currentClassDesc, 0);
                } else {
                    inputClassFields(this.currentObject,
                            currentClassDesc, currentFVD, 0);
                }
            } else {
                reComputeAndCacheLUDCL();
                /*
                 * Add a recursion breaker to the stack since we're going to read
                 * a bunch of fields on the readObject() level, but then we need to
                 * read the remaining object hierarchy of the class.
                 */
                if (!pendingReadStack.isEmpty()) {
                    pendingReadStack.addRecursionBreak();
                }

                if (currentFVD == null) {
                    final ObjectSerializer mySerializer;
                    if (orbStream2.isSchemaEnabledForStream() &&
                            ((mySerializer = (ObjectSerializer) currentClassDesc.getSerializer()) != null)) {

                        simpleReadObjectLoop(mySerializer.readFields(orbStream2, this.currentObject, currentClassDesc));
                        currentEnclose = currencl;
                        return;
                    } // else continue
                    pendingReadStack.addBeginFields(
                            this.currentObject,
                            currentClassDesc,
                            null);
                } else {
                    pendingReadStack.addBeginFields(
                            this.currentObject,
                            currentClassDesc,
                            currentFVD);
                }
                simpleReadObjectLoop(this.currentObject);
            }

            currentEnclose = currencl;
        } finally {
            // handle the reset for defaultReadObject call
            if (null != orbStream2) {
                this.currentObject = obj;
                popCachedLUDCL(this.currentObject);
            }
            defaultWriteObject = false;
        }
    }

    public final int available()
            throws IOException {
        return 0;
    }

    public final void close()
            throws IOException {
    }

    public final int read()
            throws IOException {
        int ch;

        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            ch = orbStream.read_octet();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                return -1;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, err.toString() + err, CLASS, "read:1064");
            }
            throw new IOException(err.getMessage());
        }
        return (ch << 0) & 0x000000ff;
    }

    public final int read(byte[] buf,
            int offset,
            int len)
            throws IOException {
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            orbStream.read_octet_array(buf, offset, len);
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                return -1;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            Trc.ffdc(err.toString() + err, CLASS, "read:1083");
            throw new IOException(err.getMessage());
        }
        return len;
    }

    public final boolean readBoolean()
            throws IOException {
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            return orbStream.read_boolean();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException eofe = new EOFException();
                eofe.initCause(marshal);
                throw eofe;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, err.toString() + err, CLASS, "readBoolean:1105");
            }
            throw new IOException(err.getMessage());
        }
    }

    public final byte readByte()
            throws IOException {
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            return orbStream.read_octet();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                EOFException eofe = new EOFException();
                eofe.initCause(marshal);
                throw eofe;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, err.toString() + err, CLASS, "readByte:1126");
            }
            throw new IOException(err.getMessage());
        }
    }

    public final char readChar()
            throws IOException {
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            char ch;
            if (interop.omg4591.inUse()) {
                ch = (char) ((orbStream.read_octet() << 8) |
                        (orbStream.read_octet() & 0x00FF));
            } else {
                ch = orbStream.read_wchar();
            }
            return ch;
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                EOFException eofe = new EOFException();
                eofe.initCause(marshal);
                throw eofe;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            Trc.ffdc(err.toString() + err, CLASS, "readChar:1154");
            throw new IOException(err.getMessage());
        }
    }

    public final double readDouble()
            throws IOException {
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            return orbStream.read_double();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                EOFException eofe = new EOFException();
                eofe.initCause(marshal);
                throw eofe;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            Trc.ffdc(err.toString() + err, CLASS, "readDouble:1175");
            throw new IOException(err.getMessage());
        }
    }

    public final float readFloat()
            throws IOException {
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            return orbStream.read_float();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                EOFException eofe = new EOFException();
                eofe.initCause(marshal);
                throw eofe;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            Trc.ffdc(err.toString() + err, CLASS, "readFloat:1196");
            throw new IOException(err.getMessage());
        }
    }

    public final void readFully(byte[] buf)
            throws IOException {
        readFully(buf, 0, buf.length);
    }

    public final void readFully(byte[] buf,
            int offset,
            int len)
            throws IOException {
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            orbStream.read_octet_array(buf, offset, len);
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                EOFException eofe = new EOFException();
                eofe.initCause(marshal);
                throw eofe;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            Trc.ffdc(err.toString() + err, CLASS, "readFully:1224");
            throw new IOException(err.getMessage());
        }
    }

    public final int readInt()
            throws IOException {
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            return orbStream.read_long();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                EOFException eofe = new EOFException();
                eofe.initCause(marshal);
                throw eofe;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            Trc.ffdc(err.toString() + err, CLASS, "readInt:1245");
            throw new IOException(err.getMessage());
        }
    }

    public final String readLine()
            throws IOException {
        throw new IOException("Method readLine not supported");
    }

    public final long readLong()
            throws IOException {
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            return orbStream.read_longlong();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                EOFException eofe = new EOFException();
                eofe.initCause(marshal);
                throw eofe;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            Trc.ffdc(err.toString() + err, CLASS, "readLong:1270");
            throw new IOException(err.getMessage());
        }
    }

    public final short readShort()
            throws IOException {
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            return orbStream.read_short();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                EOFException eofe = new EOFException();
                eofe.initCause(marshal);
                throw eofe;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            Trc.ffdc(err.toString() + err, CLASS, "readShort:1291");
            throw new IOException(err.getMessage());
        }
    }

    protected final void readStreamHeader()
            throws IOException,
            StreamCorruptedException {
        // not needed
    }

    public final int readUnsignedByte()
            throws IOException {
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            return (orbStream.read_octet() << 0) & 0x000000ff;
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                EOFException eofe = new EOFException();
                eofe.initCause(marshal);
                throw eofe;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            Trc.ffdc(err.toString() + err, CLASS, "readUnsignedByte:1317");
            throw new IOException(err.getMessage());
        }
    }

    public final int readUnsignedShort()
            throws IOException {
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            return (orbStream.read_ushort() << 0) & 0x0000ffff;
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                EOFException eofe = new EOFException();
                eofe.initCause(marshal);
                throw eofe;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            Trc.ffdc(err.toString() + err, CLASS, "readUnsignedShort:1338");
            throw new IOException(err.getMessage());
        }
    }

    public final String readUTF()
            throws IOException {
        if (defaultWriteObject) {
            throw new StreamCorruptedException(
                    "Default data must be read first");
        }
        try {
            startEnclosure();
            if (PartnerVersionUtil.sendJavaCharAsIDLChar(
                    pv.getPartnerMajor(),
                    pv.getPartnerMinor())) {
                return orbStream.read_string();
            } else {
                return orbStream.read_wstring();
            }
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                EOFException eofe = new EOFException();
                eofe.initCause(marshal);
                throw eofe;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            Trc.ffdc(err.toString() + err, CLASS, "readUTF:1363");
            throw new IOException(err.getMessage());
        }
    }

    public final void registerValidation(ObjectInputValidation obj,
            int prio)
            throws java.io.NotActiveException,
            java.io.InvalidObjectException {
        if (currentObject == null || currentClassDesc == null) {
            throw new NotActiveException("registerValidation");
        }

        if (obj == null) {
            throw new InvalidObjectException("object is null");
        }

        if (callbacks == null) {
            callbacks = new Vector<Object>();
        }
        ObjectValidation o = new ObjectValidation(obj, prio);
        callbacks.add(o);
    }

    protected final Class resolveClass(ObjectStreamClass v)
            throws IOException,
            ClassNotFoundException {
        throw new IOException("Method resolveClass not supported");
    }

    protected final Object resolveObject(Object obj)
            throws IOException {
        throw new IOException("Method resolveObject not supported");
    }

    public final int skipBytes(int len)
            throws IOException {
        byte[] buf;
        if (len < 0) {
            return 0;
        }
        try {
            startEnclosure();
            buf = new byte[len];
            orbStream.read_octet_array(buf, 0, len);
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // nothing left
                EOFException eofe = new EOFException();
                eofe.initCause(marshal);
                throw eofe;
            }
            throw marshal;
        } catch (Error err) {
            // IBM-ORB reported failure
            // use IOException since this method does't allow
            // either CORBA exceptions or Error objects
            Trc.ffdc(err.toString() + err, CLASS, "skipBytes:1407");
            throw new IOException(err.getMessage());
        }
        return len;
    }

    /*
     *  This should only be called from simpleReadObjectInternal, and only in cases where
     *  we're reading an Externalizable object.  For an object, the object itself is
     *  allocated (and initialized).
     */
    Object readExternalizable(Class theClz,
            ObjectStreamClass theDesc,
            String repID)
            throws IOException,
            ClassNotFoundException {
        Object oldCurrentObject = null;
        Object externalObj = null;
        boolean balanceLUCDLstack = false;
        try {
            // Make sure all stack frames that get pushed by reads on the externalizable
            // have a consistent stack state
            if (isJ9VM) {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, CLASS, "readExternalizable:1426");
                }
                pushMarkedValue(LUDCLStackWalkOptimizer.LUDCLMarkFrame());
                balanceLUCDLstack = true;
            }

            if (Trc.enabled()) {
                Trc.begin1(Trc.FINEST, theClz, CLASS, "readExternalizable:1434");
            }

            Object read = allocateNewExternalizableObject(theClz, theDesc);

            addToCache(read);

            int currencl = currentEnclose;
            currentEnclose = ENCLOSE_NONE;
            externalObj = oldCurrentObject = read;
            currentObject = read;

            reComputeAndCacheLUDCL();
            if (useFullValueDescription(theClz, repID)) {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST,
                            "RepositoryID mismatch between sender and receiver",
                            CLASS,
                            "readExternalizable");
                }

                FullValueDescription tmpFVD = orbStream2.getFVDCodeBase().meta(repID);
                if (tmpFVD.isExternalizable()) {
                    // do nothing - ok
                } else {
                    throw new IOException(theClz.getName() + " is incompatible between sender and receiver");
                }
            }

            int vers = 1;

            byte tempVers = 0;

            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                tempVers = orbStream2.read_octet();
            } else {
                tempVers = readByte();
            }

            if (tempVers >= 1 && tempVers <= 2) {
                vers = tempVers;
            } else {
                throw new IOException("Invalid stream format version - " +
                        tempVers);
            }

            Externalizable ex = (Externalizable) read;
            ex.readExternal(this);

            // Make sure the Externalizable terminated the encapsulation block.
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                if (currentEnclose != ENCLOSE_NONE) {
                    endEnclosure();
                }
            }

            currentEnclose = currencl;
            readResolveClassDesc = theDesc;

            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST,
                        (read == null) ? null : read.getClass(),
                        CLASS,
                        "readExternalizable:1489");
            }

            return read;
        } finally {
            currentObject = oldCurrentObject;
            popCachedLUDCL(currentObject);
            if (isJ9VM && balanceLUCDLstack) {
                try {
                    Long value = popMarkedValue();
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, CLASS, "readExternalizable:1497");
                    }
                    LUDCLStackWalkOptimizer.LUDCLUnmarkFrame(value);    
                } catch (IllegalStateException ex) {
                    Trc.ffdc(ex, CLASS, "readExternalizable:1500");
                }
            }
        }
    }

    private Object readSerializable(Class theClz,
            ObjectStreamClass theDesc,
            String repID)
            throws IOException,
            ClassNotFoundException {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "readSerializable");
        }

        Object result = null;

        Serializable serr =
                SERIALIZABLE_FACTORY.createSerializable(theClz, theDesc);
        addToCache(serr);
        if (orbStream2 != null &&
                orbStream2.isSchemaEnabledForStream() &&
                theDesc.getSerializer() != null) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "clz = " + theClz, CLASS, "readSerializable:1524");
            }
            result = readSerializableForSchema(theClz, serr, theDesc, repID);
        } else if (useFullValueDescription(theClz, repID)) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "clz = " + theClz, CLASS, "readSerializable:1532");
            }
            result = inputObjectFVD(serr, repID, theDesc);
        } else {
            result = inputObjectClassDesc(serr, theDesc);
        }

        return result;
    }

    private Object readSerializableForSchema(Class theClz,
            Object result,
            ObjectStreamClass theDesc,
            String repID)
            throws IOException,
            ClassNotFoundException {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "readSerializableForSchema");
        }
        if (useFullValueDescription(theClz, repID)) {
            return inputObjectFVD(result, repID, theDesc);
        }
        Object obj = theDesc.getSerializer().read(
                orbStream2,
                result,
                theDesc);
        this.readResolveClassDesc = theDesc;
        return obj;
    }

    /*
     *  Reads an enum constant by name, after checking that the sender's
     *  serialization UID matches the local one.
     */
    private Object readEnum(Class theClz,
            String repID)
            throws ClassNotFoundException,
            IOException,
            IllegalArgumentException {
        short major = orbStream2.getPartnerMajor();
        short minor = orbStream2.getPartnerMinor();
        String localRepID = RepositoryId.createForAnyType(theClz, false, major, minor);
        RepositoryId remoteRid = RepositoryId.get(repID);
        RepositoryId localRid = RepositoryId.get(localRepID);
        if (!remoteRid.getSerialVersionUID().equals(localRid.getSerialVersionUID())) {
            throw new IOException("Mismatched serialization UIDs : Source (RepId " + localRid + ") = "
                    + localRid.getSerialVersionUID() + " whereas Target (RepId " + repID + ") = "
                    + remoteRid.getSerialVersionUID());
        }

        boolean compliant = PartnerVersionUtil.isCompliantWithIssue10336(major, minor);
        if (!compliant) {
            // skip the leading long sent by non-compliant partners
            orbStream2.read_long();
        }

        int vindir = orbStream2.getValueIndirection();
        Serializable enumName = orbStream2.fast_read_value((Class) null);
        orbStream2.setValueIndirection(vindir);
        Enum value = Enum.valueOf(theClz, (String) enumName);
        orbStream2.addToValueCache(value);

        if (!compliant) {
            // non-compliant partners also send the fields of the enum's class hierarchy
            ObjectStreamClass desc = ObjectStreamClass.lookup(theClz, pv.getPartnerMajor(), pv.getPartnerMinor());
            pendingReadStack.addRecursionBreak();
            processClassHierarchy(null, desc);
            simpleReadObjectLoop(null);
        }
        return value;
    }

    /*
     *  This method will be called to handle arrays.  It handles
     *  both primitive and non-primitive cases.  It will call inputArray
     *  to actually input the elements of a non-primitive array.
     */
    private Object readArray(Class theClz)
            throws InvalidClassException {

        Object arrayVal;
        int length = 0;

        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            length = orbStream2.read_longInVarint();
        } else {
            length = orbStream.read_ulong();
        }

        if (length < 0) {
            throw new MARSHAL("Invalid array length: " + (length & 0xFFFFFFFFL),
                    1229125771,
                    CompletionStatus.COMPLETED_NO);
        }

        // Without a local array type the elements are skipped.
        if (theClz == null) {
            return inputArray(null, null, length);
        }

        Class compType = theClz.getComponentType();

        if (compType.isPrimitive() == true) {

            arrayVal = readPrimArray(compType, length);
            addToCache(arrayVal);
            readResolveClassDesc = null;

        } else {
            // Note: We create an array of the appropriate type here because
            // it might be a user-defined IDL type, in which case we can't
            // create the Object[] equivalent.

            arrayVal = Array.newInstance(compType, length);
            addToCache(arrayVal);

            ObjectStreamClass elementDesc = ObjectStreamClass.lookup(compType, pv.getPartnerMajor(), pv.getPartnerMinor());
            return inputArray((Object[]) arrayVal, elementDesc, 0);

        }

        return arrayVal;
    }

    private Object inputArray(Object[] array, ObjectStreamClass elementDesc, int start)
            throws InvalidClassException {
        Object readVal = null;
        if (array == null) {
            readVal = skipArray(start);
        } else if (elementDesc.isValueType(orbStream2)) {
            readVal = readValueArray(array, elementDesc, start);
        } else if (elementDesc.isAny()) {
            readVal = readObjectArray(array, elementDesc, start);
        } else if (elementDesc.isRemoteInterface()) {
            readVal = readRemoteInterfaceArray(array, elementDesc, start);
        } else if (elementDesc.isAbstractInterface(orbStream2)) { // element is interface
            readVal = readAbstractInterfaceArray(array, elementDesc, start);
        } else {
            throw new MARSHAL("Unknown array type "
                    + elementDesc.forClass().getName(),
                    1229125771,
                    CompletionStatus.COMPLETED_NO);
        }
        return readVal;
    }

    private void addToCache(Object obj) {
        // special handling for non-RMI-IIOP
        if (orbStream2 == null) {
            if (marshalledObjectTable == null) {
                marshalledObjectTable = new Hashtable();
            }
            Integer intRep = currentOffset;
            marshalledObjectTable.put(intRep, obj);
        } else {
            orbStream2.addToValueCache(obj);
            if (obj instanceof Enum) {
                enumValueIndirection = orbStream2.getValueIndirection();
            }
        }
    }

    /*
     * skipArray reads and discards the remaining elements, ignoring
     * indirection exceptions; an element that is still pending is pushed
     * on the pendingReadStack so skipping resumes after it.
     */
    private Object skipArray(int start) {
        Object newVal = null;
        for (int idx = start; idx > 0; idx--) {
            if (orbStream2 != null) {
                try {
                    if (isCollocated) {
                        orbStream2.setIsCollocated(isCollocated);
                    }
                    Object value = readValueFromCrossReferenceMap(orbStream2.fast_read_value((java.lang.Class) null));
                    if (value == DataValueReader.PENDING_READ) {
                        boolean chunked = orbStream2.getPrevIsChunked();
                        pendingReadStack.addResumeArray(null, null, idx, chunked, -1);
                        return value;
                    }
                }
                catch (IndirectionException e2) {}
            } else {
                try {
                    newVal = orbStream.read_value((java.lang.Class) null);
                }
                catch (IndirectionException e2) {}
            }
        }
        readResolveClassDesc = null;
        return null;
    }

    private Object readValueArray(Object[] array, ObjectStreamClass elementDesc, int start)
            throws InvalidClassException {
        Object arrayElem;
        elementDesc.forClass();

        for (int idx = start; idx < array.length; ++idx) {
            arrayElem = readObjectField(elementDesc);
            if (arrayElem == DataValueReader.PENDING_READ) {
                boolean chunked = orbStream2.getPrevIsChunked();
                currentOffset = orbStream2.getValueIndirection();
                pendingReadStack.addResumeArray(array,
                        elementDesc,
                        idx,
                        chunked,
                        currentOffset);
                return arrayElem;
            } else {
                array[idx] = arrayElem;
            }
        }
        readResolveClassDesc = null;
        return array;
    }

    private Object readObjectArray(Object[] array, ObjectStreamClass elementDesc, int start) {
        Object arrayElem;
        for (int idx = start; idx < array.length; ++idx) {

            if (isCollocated) {
                orbStream2.setIsCollocated(isCollocated);
            }

            arrayElem = readAny();

            arrayElem = readValueFromCrossReferenceMap(arrayElem);
            if (arrayElem == DataValueReader.PENDING_READ) {
                boolean chunked = orbStream2.getPrevIsChunked();
                currentOffset = orbStream2.getValueIndirection();
                pendingReadStack.addResumeArray(array,
                        elementDesc,
                        idx,
                        chunked,
                        currentOffset);
                return arrayElem;
            } else {
                array[idx] = arrayElem;
            }
        }
        readResolveClassDesc = null;
        return array;
    }

    private Object readAbstractInterfaceArray(Object[] array, ObjectStreamClass elementDesc, int start) {
        Object arrayElem;
        Class theClz = elementDesc.forClass();

        if (isCollocated) {
            orbStream2.setIsCollocated(isCollocated);
        }

        for (int idx = start; idx < array.length; ++idx) {
            arrayElem = readAbstractInterface(theClz);

            if (arrayElem == DataValueReader.PENDING_READ) {
                boolean chunked = orbStream2.getPrevIsChunked();
                currentOffset = orbStream2.getValueIndirection();
                pendingReadStack.addResumeArray(array,
                        elementDesc,
                        idx,
                        chunked,
                        currentOffset);
                return arrayElem;
            } else {
                array[idx] = arrayElem;
            }
        }
        readResolveClassDesc = null;
        return array;
    }

    private Object readRemoteInterfaceArray(Object[] array, ObjectStreamClass elementDesc, int start) {
        Object arrayElem;
        Class theClz = elementDesc.forClass();
        Class stubClz = getStubClass(theClz);

        for (int idx = start; idx < array.length; ++idx) {
            arrayElem = readRemoteInterface(theClz, stubClz);
            array[idx] = arrayElem;
        }

        readResolveClassDesc = null;
        return array;
    }

    private Object readPrimArray(Class compType, int length) {
        Object arrayVal;

        if (compType == Integer.TYPE) {

            int[] intArray = new int[length];
            orbStream.read_long_array(intArray, 0, length);
            arrayVal = intArray;

        } else if (compType == Byte.TYPE) {

            byte[] byteArray = new byte[length];
            orbStream.read_octet_array(byteArray, 0, length);
            arrayVal = byteArray;

        } else if (compType == Boolean.TYPE) {

            boolean[] boolArray = new boolean[length];
            orbStream.read_boolean_array(boolArray, 0, length);
            arrayVal = boolArray;

        } else if (compType == Long.TYPE) {

            long[] longArray = new long[length];
            orbStream.read_longlong_array(longArray, 0, length);
            arrayVal = longArray;

        } else if (compType == Float.TYPE) {

            float[] floatArray = new float[length];
            orbStream.read_float_array(floatArray, 0, length);
            arrayVal = floatArray;

        } else if (compType == Double.TYPE) {

            double[] doubleArray = new double[length];
            orbStream.read_double_array(doubleArray, 0, length);
            arrayVal = doubleArray;

        } else if (compType == Short.TYPE) {

            short[] shortArray = new short[length];
            orbStream.read_short_array(shortArray, 0, length);
            arrayVal = shortArray;

        } else if (compType == Character.TYPE) {

            char[] charArray = new char[length];

            if (PartnerVersionUtil.useOldChar(pv.getPartnerMajor(),
                    pv.getPartnerMinor())) {
                orbStream.read_char_array(charArray, 0, length);
            } else {
                orbStream.read_wchar_array(charArray, 0, length);
            }
            arrayVal = charArray;

        } else {
            throw new Error("Invalid primitive type: " + compType.getName());
        }

        return arrayVal;
    }

    /*
     * This method determines whether the value is read using the sender's
     * full value description instead of the local class description.
     */
    private boolean useFullValueDescription(Class theClz, String repID)
            throws IOException {
        if (useFVDOnly) {
            return true;
        }

        boolean oldSUID = false; // default value

        if (orbStream2 != null) {
            oldSUID = orbStream2.getOldSUID();
        }

        if (RepositoryId.useFullValueDescription(theClz, repID, oldSUID,
                pv.getPartnerMajor(), pv.getPartnerMinor())) {
            return true;
        } else {
            return false;
        }
    }

    private ObjectStreamClass processClassHierarchy(Object obj, ObjectStreamClass desc) {
        ObjectStreamClass prevDesc, superDesc;
        for (prevDesc = desc, superDesc = desc.getSuperclass();
                (superDesc != null) && superDesc.isSerializable();
                prevDesc = superDesc, superDesc = superDesc.getSuperclass()) {
            pendingReadStack.addSubclass(obj, prevDesc, null);
        }
        return (prevDesc);
    }

    private Object inputObjectClassDesc(Object obj, ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        ObjectStreamClass oscl;

        oscl = processClassHierarchy(obj, desc);
        return inputObjectUsingClassDesc(obj, oscl);
    }

    Object inputObjectUsingClassDesc(Object obj, ObjectStreamClass desc) throws IOException, ClassNotFoundException {

        defaultWriteObject = true;
        currentEnclose = ENCLOSE_NONE;

        if (desc.hasWriteObject()) {

            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                // Entry point for new style stream for custom marshaled objects
                currentEnclose = ENCLOSE_START;
                //set the formatVersion to be used for backwards compatiblity of later versions
                setFormatVersion(orbStream2.read_octet());
                defaultWriteObject = orbStream2.read_boolean();
            } else { // old barrier
                defaultWriteObject = false;
                //set the formatVersion to be used for backwards compatiblity of later versions
                setFormatVersion(readByte());
                defaultWriteObject = readBoolean();
            }

            if (formatVersion >= 2) {
                currentEnclose = ENCLOSE_START;
            }

            if (!defaultWriteObject && desc.readObjectMethod == null) {
                throw new StreamCorruptedException("No default data sent");
            }
        }

        this.currentFVD = null;
        this.currentObject = obj;
        this.currentClassDesc = desc;

        if (invokeObjectReader(desc, obj, desc.hasWriteObject())) {
            readResolveClassDesc = desc;
        } else if (orbStream2 == null || defaultWriteObject ||
                PartnerVersionUtil.consumeDefaultFields(
                pv.getPartnerMajor(),
                pv.getPartnerMinor())) {
            if (currentEnclose != ENCLOSE_NONE) {
                int currencl = currentEnclose;

                // A recursion breaker limits the loop below to the fields of this class.
                if (!pendingReadStack.isEmpty()) {
                    pendingReadStack.addRecursionBreak();
                }
                if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                    ObjectSerializer mySerializer = (ObjectSerializer) desc.getSerializer();
                    if (mySerializer != null) {
                        Object result = simpleReadObjectLoop(mySerializer.readFields(orbStream2, obj, desc));
                        currentEnclose = currencl;
                        if (currentEnclose != ENCLOSE_NONE) {
                            endEnclosure();
                        }
                        readResolveClassDesc = desc;
                        return result;
                    } // else continue
                }

                pendingReadStack.addBeginFields(obj, desc, null);
                simpleReadObjectLoop(obj);
                currentEnclose = currencl;
            } else {
                int currencl = currentEnclose;

                if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                    ObjectSerializer mySerializer = (ObjectSerializer) desc.getSerializer();
                    if (mySerializer != null) {
                        Object result = simpleReadObjectLoop(mySerializer.readFields(orbStream2, obj, desc));
                        currentEnclose = currencl;
                        readResolveClassDesc = desc;
                        return result;
                    } //else continue
                }

                obj = inputClassFields(obj, desc, 0);
                currentEnclose = currencl;
            }
        } else {
            // No default data was sent and the partner does not expect
            // default fields to be consumed.
            readResolveClassDesc = desc;
        }

        if (currentEnclose != ENCLOSE_NONE) {
            endEnclosure();
        }
        return obj;
    }

    private Object inputObjectFVD(Object obj, String repID, ObjectStreamClass clazzDesc) throws IOException, ClassNotFoundException {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "inputObjectFVD");
        }

        FullValueDescription completeFVD = null;
        FullValueDescription parentFVD = null;
        ObjectStreamClass oscl = null;
        if (cbSender == null) {
            if (orbStream2 != null) {
                cbSender = orbStream2.getFVDCodeBase();
            }

            if (cbSender == null) {
                IOException x = new IOException("No sending context");

                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST,
                            x.toString() + " " + repID + " " + (clazzDesc == null ? null : clazzDesc.getName()),
                            x,
                            CLASS,
                            "inputObjectFVD:1658");
                }

                throw x; // can't do anything
            }
        }

        if (clazzDesc != null && clazzDesc.getPackedFields().length > 0) {
            throw new MARSHAL("Unsupported feature for PackedObjects");
        }

        /*
         * For collocated calls, set the Partner Version (PV) on FVDCodeBaseImpl
         */
        if (orbStream2 != null && orbStream2.getIsCollocated() && (cbSender instanceof FVDCodeBaseImpl)) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST,
                        "Set PartnerVersion for FVDCodeBaseImpl",
                        CLASS,
                        "inputObjectFVD:2044");
            }

            ((FVDCodeBaseImpl) cbSender).setPartnerVersion(
                    orbStream2.getPartnerMajor(),
                    orbStream2.getPartnerMinor(),
                    orbStream2.getPartnerExtended());
        }

        parentFVD = cbSender.meta(repID);
        RepositoryId rid;

        // check if we have the corresponding class on our side or it's truncatable
        if (clazzDesc == null && !parentFVD.is_truncatable) {
            String msgstr =
                    "The sender's class " + repID + " is not " + "present on the "
                    + "local classpath, and the class is not marked as "
                    + "truncatable, so it cannot be unmarshaled.";
            throw new NO_IMPLEMENT(msgstr,
                    1330446337,
                    CompletionStatus.COMPLETED_NO);
        }

        for (;;) {
            completeFVD = parentFVD;
            rid = RepositoryId.get(parentFVD.id);

            for (oscl = clazzDesc; (oscl != null); oscl = oscl.getSuperclass()) {
                if (!oscl.isSerializable()) {
                    oscl = null;
                    break;
                }
                if (oscl.forClass().getName().equals(rid.getClassName())) {
                    clazzDesc = oscl;
                    break;
                }
            }

            // a missing local class cannot be read when the sender marshals it custom
            if ((oscl == null) && parentFVD.is_custom) {
                final String msgstr =
                        "The sender's class " + repID + " is not " + "present on the local "
                        + "classpath, and the class " + "is marked as custom marshalled, so "
                        + "it cannot be " + "unmarshaled.";
                throw new NO_IMPLEMENT(msgstr,
                        1330446337,
                        CompletionStatus.COMPLETED_NO);
            }

            if (((parentFVD.base_value == null) || (parentFVD.base_value.length() == 0)) ||
                    ((parentFVD = cbSender.meta(parentFVD.base_value)) == null)) {
                break;
            }
            pendingReadStack.addSubclass(obj, oscl, completeFVD);
        }

        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, CLASS, "inputObjectFVD:2109");
            }

            return inputObjectUsingFVDWithSerializer(obj, completeFVD, oscl);
        } else {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, CLASS, "inputObjectFVD:2113");
            }

            return inputObjectUsingFVD(obj, completeFVD, oscl);
        }
    }

    private Object inputObjectUsingFVD(Object obj, FullValueDescription actualFVD, ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (desc == null) {
            skipFields(actualFVD.members);
            return obj;
        }

        if (desc.getPackedFields().length > 0) {
            throw new MARSHAL("Unsupported feature for PackedObjects");
        }

        defaultWriteObject = true;
        currentEnclose = ENCLOSE_NONE; // no enclosure, so far...

        if (actualFVD.is_custom) {

            if (actualFVD.isExternalizable()) { // sender thinks it's Externalizable
                 throw new StreamCorruptedException(desc.getType().getName() + " is incompatible between sender and receiver");
            }
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                // Entry point for new style stream for custom marshaled objects
                //set the formatVersion to be used for backwards compatiblity of later versions
                setFormatVersion(orbStream2.read_octet());
                defaultWriteObject = orbStream2.read_boolean();
            } else {
                defaultWriteObject = false;
                //set the formatVersion to be used for backwards compatiblity of later versions
                setFormatVersion(readByte());
                defaultWriteObject = readBoolean();
            }

            if (formatVersion >= 2) {
                currentEnclose = ENCLOSE_START; // enclosure started
            }

            if (!defaultWriteObject && desc.readObjectMethod == null) {
                throw new StreamCorruptedException("No default data sent");
            }
        }

        this.currentFVD = actualFVD;
        this.currentObject = obj;
        this.currentClassDesc = desc;

        if (invokeObjectReader(desc, obj, actualFVD.is_custom)) { // class implements readObject()
            readResolveClassDesc = desc;
        } else {
            /*
             * If the sender side class uses custom marshaling but the local
             * class has no readObject, read the default fields field by field.
             */
            if (actualFVD.is_custom) {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST,
                            "Local class for " + RepositoryId.get(actualFVD.id) +
                            " not custom marshal capable whereas remote class is.",
                            CLASS,
                            "inputObjectUsingFVD:2763");
                }
                if (!defaultWriteObject) {
                    throw new StreamCorruptedException("defaultWriteObject or writeFields not called on the sender's side");
                }
            }
            if (currentEnclose != ENCLOSE_NONE) {

                // A recursion breaker limits the loop below to the fields of this class.
                int currencl = currentEnclose;
                if (!pendingReadStack.isEmpty()) {
                    pendingReadStack.addRecursionBreak();
                }
                pendingReadStack.addBeginFields(obj, desc, actualFVD);
                simpleReadObjectLoop(obj);
                currentEnclose = currencl;
            } else {
                obj = inputClassFields(obj, desc, actualFVD, 0);
            }
        }

        if (currentEnclose != ENCLOSE_NONE) {
            endEnclosure();
        }

        return obj;
    }

    private Object inputObjectUsingFVDWithSerializer(Object obj, FullValueDescription actualFVD, ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "inputObjectUsingFVDWithSerializer");
        }

        if (desc == null) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, CLASS, "inputObjectUsingFVDWithSerializer:2218");
            }
            skipFieldsWithSerializer(actualFVD.members);
            return obj;
        }

        if (desc.getPackedFields().length > 0) {
            throw new MARSHAL("Unsupported feature for PackedObjects");
        }

        defaultWriteObject = true;
        currentEnclose = ENCLOSE_NONE; // no enclosure, so far...

        if (actualFVD.is_custom) {

            if (actualFVD.isExternalizable()) { // sender thinks it's Externalizable
                 throw new StreamCorruptedException(desc.getType().getName() + " is incompatible between sender and receiver");
            }
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                // Entry point for new style stream for custom marshaled objects
                //set the formatVersion to be used for backwards compatiblity of later versions
                setFormatVersion(orbStream2.read_octet());
                defaultWriteObject = orbStream2.read_boolean();
            } else {
                defaultWriteObject = false;
                //set the formatVersion to be used for backwards compatiblity of later versions
                setFormatVersion(readByte());
                defaultWriteObject = readBoolean();
            }

            if (formatVersion >= 2) {
                currentEnclose = ENCLOSE_START; // enclosure started
            }

            if (!defaultWriteObject && desc.readObjectMethod == null) {
                throw new StreamCorruptedException("No default data sent");
            }
        }
        this.currentFVD = actualFVD;
        this.currentObject = obj;
        this.currentClassDesc = desc;

        if (invokeObjectReader(desc, obj, actualFVD.is_custom)) { // class implements readObject()
            readResolveClassDesc = desc;
        } else {
            /*
             * If the sender side class uses custom marshaling but the local
             * class has no readObject, read the default fields field by field.
             */
            if (actualFVD.is_custom) {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST,
                            "Local class for " + RepositoryId.get(actualFVD.id) +
                            " not custom marshal capable whereas remote class is.",
                            CLASS,
                            "inputObjectUsingFVDWithSerializer:2276");
                }
                if (!defaultWriteObject) {
                    throw new StreamCorruptedException(
                            "defaultWriteObject or writeFields not called on the sender's side");
                }
            }
           if (currentEnclose != ENCLOSE_NONE) {

                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, CLASS, "inputObjectUsingFVDWithSerializer:2288");
                }

                // A recursion breaker limits the loop below to the fields of this class.
                int currencl = currentEnclose;
                if (!pendingReadStack.isEmpty()) {
                    pendingReadStack.addRecursionBreak();
                }

                pendingReadStack.addBeginFields(obj, desc, actualFVD);
                simpleReadObjectLoop(obj);
                currentEnclose = currencl;
            } else {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, CLASS, "inputObjectUsingFVDWithSerializer:2298");
                }
                obj = inputClassFieldsWithSerializerAndFVD(obj, desc, actualFVD, 0);
            }
        }
        if (currentEnclose != ENCLOSE_NONE) {
            endEnclosure();
        }
        return obj;
    }

    /**
     * List of LUDCL mark frame values that are unmarked at the end of
     * invokeObjectReader and readExternalizable.
     */
    private static ThreadLocal<Stack<Long>> threadLocalMarkReturnValues =
        new ThreadLocal<Stack<Long>>() {

            @Override
            protected Stack<Long> initialValue() {
                return new Stack<Long>();
            }
        };
    private void pushMarkedValue(Long value) {
        threadLocalMarkReturnValues.get().push(value);
    }

    /**
     * Remove the latest LUDCL mark frame value for this thread.
     * @return <code>null</code> if the latest value has already been removed.
     */
    private Long popMarkedValue() {
        Stack stack = threadLocalMarkReturnValues.get();
        Long retVal = null;
        if (!stack.empty()) {
            retVal = (Long) stack.pop();
        }
        return retVal;
    }

    /**
     * @param o - the Object for custom REad/Write methods to provide data to
     * @param hasWriteObject - a flag set at marshal time describing if Java
     *        style custom marshaling takes place for the class
     * @return boolean if the user wrote a readObject method.
     * false means that there was no readObject method on this object
     */
    boolean invokeObjectReader(ObjectStreamClass desc,
            Object o,
            boolean hasWriteObject)
            throws ClassNotFoundException,
            IOException {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "invokeObjectReader");
        }

        if (desc.readObjectMethod == null) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, CLASS, "invokeObjectReader:2348");
            }
            return false;
        }

        try {
            if (!hasWriteObject) {
                // If this class doesn't have a writeObject we know that it can't have an
                // enclosure so we set the state to EMPTY.
                currentEnclose = ENCLOSE_EMPTY;
            }

            // For some partner versions only the default fields of
            // java.util.Calendar are read and its readObject is not called.
            if (desc.getName().equals("java.util.Calendar") && orbStream != null){
                short major = pv.getPartnerMajor();
                short minor = pv.getPartnerMinor();
                if (PartnerVersionUtil.needAnOldCalendar(major, minor)){
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, "WARNING: IBM partner version major="+major+" and minor="+minor+": Only default fields of java.util.Calendar were read", CLASS, "invokeObjectReader:2381");
                    }
                    defaultReadObject();
                    return true;
                }
            }

            if (isJ9VM) {
                pushMarkedValue(LUDCLStackWalkOptimizer.LUDCLMarkFrame());
            }

            try {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, CLASS, "invokeObjectReader:2394");
                }
                desc.readObjectMethod.invoke(o, readObjectArglist);
            } finally {
                if (isJ9VM) {
                    try {
                        Long value = popMarkedValue();
                        LUDCLStackWalkOptimizer.LUDCLUnmarkFrame(value);    
                    } catch (IllegalStateException ex) {
                        Trc.ffdc(ex, CLASS, "invokeObjectReader:2419");
                    }
                }
            }

            return true;
        } catch (InvocationTargetException e1) { // getTargetException
            Trc.warn(e1, CLASS, "invokeObjectReader:2398");

            Throwable ex = e1.getTargetException();
            if (ex instanceof ClassNotFoundException) {
                throw (ClassNotFoundException) ex;
            }

            if (ex instanceof IOException) {
                throw (IOException) ex;
            }

            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }

            if (ex instanceof Error) {
                throw (Error) ex;
            }

            throw new Error("internal error");
        } catch (IllegalAccessException e3) {
            Trc.ffdc(e3, CLASS, "invokeObjectReader:2411");
            return false;
        }
    }

    protected void clearStream() {

        pendingReadStack.reset();

        wrapper.reset();

        orbStream = null;
        orbStream2 = null;
        pv = PartnerVersion.UNKNOWN;
        ValueHandlerImpl.THREAD_LOCAL_PV.remove();
        vStream = null;
        formatVersion = 0;
        if (marshalledObjectTable != null) {
            marshalledObjectTable.clear();
        }

        cbSender = null;
        currentObject = null;
        currentClassDesc = null;
        readResolveClassDesc = null;

        currentOffset = 0;
        currentFVD = null;
        currentEnclose = 0;
        if (callbacks != null) {
            callbacks.clear();
        }
        inUse = false;

        interop = Interop.NO_IBM_ORB;
        
        if (PackedObjectSupportCheck.VM_SUPPORTS_PACKEDOBJECT &&
            doesPartnerSupportPackedObjects) {                
            PackedObjectSupport.resetContext(this);
        }
    }

    Object readPrimGetField(ObjectStreamField field)
            throws IOException {

        switch (field.getTypeCode()) {
            case 'Z':
                return orbStream.read_boolean();
            case 'B':
                return orbStream.read_octet();
            case 'C':
                return orbStream.read_wchar();
            case 'S':
                return orbStream.read_short();
            case 'I':
                return (orbStream2 != null &&
                        orbStream2.isSchemaEnabledForStream()) ?
                        orbStream2.read_longInVarint()
                        : orbStream.read_long();
            case 'J':
                return (orbStream2 != null &&
                        orbStream2.isSchemaEnabledForStream()) ?
                        orbStream2.read_longlongInVarint()
                        : orbStream.read_longlong();
            case 'F':
                return orbStream.read_float();
            case 'D':
                return orbStream.read_double();
        }
        throw new InvalidClassException(field.getObjectStreamClass().getName());
    }

    private HashMap readClassFields(ObjectStreamField[] fields)
            throws IOException, ClassNotFoundException {
        HashMap fieldMap = new HashMap();
        Object value = null;

        if(isCollocated && !usingORB && !isWriteFieldsInvoked) {
            if (!areFieldsDeepCopied) {
                FastPathForCollocated.writeNonStaticNonTransientFields(srcObject,
                        this.currentObject,
                        orbStream2.getClassLoader(),
                        orbStream2.orb(),
                        deepCopyMap,
                        currentObject.getClass(),
                        srcClzDesc,
                        currentClassDesc); 
            }
            for(int i = 0; i < fields.length; i++){
              java.lang.reflect.Field reflectField = fields[i].getField();
              if(reflectField != null) {
                int modifiers = reflectField.getModifiers();
                if(!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                   if(!Modifier.isPublic(modifiers)) {
                      setAccessible(reflectField);
                   }
                   try {
                        value = reflectField.get(this.currentObject);
                        fieldMap.put(reflectField.getName(), value);
                        setDefaultValues(this.currentObject, reflectField);
                   } catch (IllegalAccessException ie) {
                        IOException e = new IOException("Illegal Access of field "+reflectField.getName());
                        e.initCause(ie);
                        throw e;
                   }
                }
              }
            }
            return fieldMap;
        } else {
            for (int i = 0; i < fields.length; i++) {

                ObjectStreamField field = fields[i];
                if (field.isPrimitive()) {
                    value = readPrimGetField(field);
                } else { // object   
                    value = readObjectField(field.getObjectStreamClass());
                    if (value == DataValueReader.PENDING_READ) {
                        boolean chunked = orbStream2.getPrevIsChunked();
                        this.currentOffset = orbStream2.getValueIndirection();
                        int offset = this.currentOffset;

                        /*
                         * A recursion breaker keeps the nested simpleReadObjectLoop
                         * from consuming the pending reads of enclosing objects.
                         */
                        if (!pendingReadStack.isEmpty()) {
                            pendingReadStack.addRecursionBreak();
                        }
                        value = simpleReadObjectLoop(value);
                        value = doPostReadProcessing(value, chunked, offset);
                    }
                }
                fieldMap.put(field.getName(), value);
            }
        }
        return fieldMap;
    }

    private HashMap readClassFields(ValueMember[] members)
            throws IOException, ClassNotFoundException {
        HashMap fieldMap = new HashMap();
        Object value;
        ObjectStreamClass currClazzDesc = this.currentClassDesc;

        for (int i = 0; i < members.length; i++) {

            ValueMember member = members[i];
            ObjectStreamField field = currClazzDesc.getField(member);

            if (field == null) {
                skipField(member);
                continue;
            }

            if (field.isPrimitive()) {
                value = readPrimGetField(field);
            } else { // object
                wrapper.setValueMember(member);
                value = readObjectField(field.getObjectStreamClass());
                if (value == DataValueReader.PENDING_READ) {
                    boolean chunked = orbStream2.getPrevIsChunked();
                    this.currentOffset = orbStream2.getValueIndirection();
                    int offset = this.currentOffset;

                    /*
                     * A recursion breaker keeps the nested simpleReadObjectLoop
                     * from consuming the pending reads of enclosing objects.
                     */
                    if (!pendingReadStack.isEmpty()) {
                        pendingReadStack.addRecursionBreak();
                    }

                    value = simpleReadObjectLoop(value);
                    value = doPostReadProcessing(value, chunked, offset);
                }
            }
            fieldMap.put(field.getName(), value);
        }

        return fieldMap;
    }

    private Object inputClassFields(Object obj,
            ObjectStreamClass clazzDesc,
            int startField)
            throws InvalidClassException,
            StreamCorruptedException,
            ClassNotFoundException,
            IOException {
        Object readVal = null;
        ObjectStreamField[] fields = clazzDesc.getFieldsNoCopy();

        for (int f = startField; f < fields.length; f++) {

            ObjectStreamField field = fields[f];
            if (field.isPrimitive()) {
                inputPrimitiveField(obj, field);
            } else {
                ObjectStreamClass refDesc = field.getObjectStreamClass();
                readVal = null;

                readVal = readObjectField(refDesc);
                if (readVal == DataValueReader.PENDING_READ) {
                    boolean chunked = orbStream2.getPrevIsChunked();
                    currentOffset = orbStream2.getValueIndirection();
                    pendingReadStack.addResumeFields(obj,
                            clazzDesc,
                            f,
                            chunked,
                            currentOffset);
                    return readVal;
                } else {
                    inputObjectField(obj, readVal, field);
                }
            }
        }

        Field[] packedFields = clazzDesc.getPackedFields();

        for (int i = 0; i < packedFields.length; i++) {
            Class fieldType = packedFields[i].getType();
            try {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST,
                            "Attempting to deserialize Packed field ",
                            fieldType,
                            CLASS,
                            "inputClassFields");
                }
                //disable ability to read fields as we are reading packed object
                defaultWriteObject = false;
                PackedObject po = PackedObjectSupport.readPackedObject(this);
                completePackedObjectRead();
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST,
                            "Deserialized Packed field ",
                            fieldType,
                            CLASS,
                            "inputClassFields");
                }
                packedFields[i].set(obj, po);
            } catch (IllegalAccessException e) {
                throw new InvalidClassException(e.getMessage());
            } catch (InstantiationException ie) {
                throw new InvalidClassException(ie.getMessage());
            }
        }

        this.readResolveClassDesc = clazzDesc;

        return obj;
    }

    private void inputObjectField(Object obj, Object value, ObjectStreamField field)
            throws InvalidClassException {

        ReflectField reflectField = field.getReflectField();

        if (obj == null || reflectField == null || value == null) {
            return;
        }

        try {
            reflectField.set(obj, value);
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "inputObjectField:2716");
            InvalidClassException x = new InvalidClassException(value.getClass().getName(), "Assigning instance to field " + field.getField().getName() + " of type " + field.getType().getName());
            x.initCause(e);
            throw x;
        }
    }

    private Object inputClassFields(Object obj,
            ObjectStreamClass clazzDesc,
            FullValueDescription fvd,
            int startIdx)
            throws InvalidClassException,
            StreamCorruptedException,
            ClassNotFoundException,
            IOException {
        Object readVal = null;
        ValueMember[] members = fvd.members;

        for (int i = startIdx; i < members.length; i++) {

            ValueMember member = members[i];
            ObjectStreamField localField = clazzDesc.getField(member);

            if (localField == null) {
                skipField(member);
                continue;
            }

            if (localField.isPrimitive()) {
                inputPrimitiveField(obj, localField);
            } else { // object

                wrapper.setValueMember(member);
                readVal = readObjectField(localField.getObjectStreamClass());

                if (readVal == DataValueReader.PENDING_READ) {
                    boolean chunked = orbStream2.getPrevIsChunked();
                    int fieldDescIdx = getFieldOffset(clazzDesc, localField);
                    currentOffset = orbStream2.getValueIndirection();
                    pendingReadStack.addResumeFields(obj,
                            clazzDesc,
                            fieldDescIdx,
                            fvd,
                            i,
                            chunked,
                            currentOffset);
                    return readVal;
                } else if (readVal != null) {
                    Class localFieldClass = localField.getType();
                    Class readValClass = readVal.getClass();
                    if (localFieldClass.isAssignableFrom(readValClass)) {
                        inputObjectField(obj, readVal, localField);
                    } else {
                        // incompatible value: the field is left unset
                        readVal = null;
                    }
                }
            }
        }
        this.readResolveClassDesc = clazzDesc;
        return obj;
    }

    /**
     * Input all class fields whilst the stream has custom marshaling turned on.
     * Object fields are read with the serializer of the class descriptor.
     */
    private Object inputClassFieldsWithSerializerAndFVD(Object obj,
            ObjectStreamClass clazzDesc,
            FullValueDescription fvd,
            int startIdx)
            throws InvalidClassException,
            StreamCorruptedException,
            ClassNotFoundException,
            IOException {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST,
                    CLASS, "inputClassFieldsWithSerializerAndFVD");
        }

        Object readVal = null;
        ValueMember[] members = fvd.members;

        for (int i = startIdx; i < members.length; i++) {

            ValueMember member = members[i];
            ObjectStreamField localField = clazzDesc.getField(member);

            if (localField == null) {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST,
                            CLASS, "inputClassFieldsWithSerializerAndFVD:2799");
                }
                try {
                    skipFieldWithSerializer(member);
                } catch (MARSHAL ex) {
                    if (ex.minor != 1229125877) {
                        throw ex;
                    }
                }
                continue;
            }

            if (localField.isPrimitive()) {
                inputPrimitiveField(obj, localField);
            } else { // object
                try {
                    wrapper.setValueMember(member);
                    localField.getType();
                    ObjectSerializer mySerializer = (ObjectSerializer) clazzDesc.getSerializer();
                    readVal = mySerializer.readFieldForMeta(orbStream2, localField.getObjectStreamClass());

                    if (readVal == DataValueReader.PENDING_READ) {
                        boolean chunked = orbStream2.getPrevIsChunked();
                        int fieldDescIdx = getFieldOffset(clazzDesc, localField);
                        currentOffset = orbStream2.getValueIndirection();
                        pendingReadStack.addResumeFields(obj,
                                clazzDesc,
                                fieldDescIdx,
                                fvd,
                                i,
                                chunked,
                                currentOffset);
                        return readVal;
                    } else if (readVal != null) {
                        Class localFieldClass = localField.getType();
                        Class readValClass = readVal.getClass();
                        if (localFieldClass.isAssignableFrom(readValClass)) {
                            inputObjectField(obj, readVal, localField);
                        } else {
                            // incompatible value: the field is left unset
                            readVal = null;
                        }
                    }
                } catch (MARSHAL marshal) {
                    boolean chunked = orbStream2.getPrevIsChunked();

                    int currenclose = this.currentEnclose;
                    this.currentEnclose = ENCLOSE_NONE;
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST,
                                "About to skip field " + member.type,
                                CLASS,
                                "inputClassFieldsWithSerializerAndFVD");
                    }

                    try {
                        orbStream2.skipFieldsUsingTypeCode(marshal, member.type);
                    } catch (MARSHAL ex2) {
                        if (ex2.minor != 1229125877) {
                            throw ex2;
                        }
                    }
                    this.currentEnclose = currenclose;
                    orbStream2.post_fast_read_value2(chunked);
                }
            }
        }
        this.readResolveClassDesc = clazzDesc;
        return obj;
    }

    private int getFieldOffset(ObjectStreamClass clazzDesc, ObjectStreamField field) {
        ObjectStreamField[] fields = clazzDesc.getFieldsNoCopy();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == field) {
                return i;
            }
        }
        return -1;
    }

    Object doPostReadProcessing(Object value, boolean chunked, int offset) {

        orbStream2.post_fast_read_value(chunked);

        if (readResolveClassDesc != null) {
            Object temp = value;
            value = readResolveClassDesc.readResolve(value);
            if (value != temp) {
                // If readResolve has been applied to value,
                // then replace current value with result
                // of readResolve().
                orbStream2.addToValueCache(offset, value);
            }
        }

        return value;
    }

    private void skipFields(ValueMember[] members)
            throws InvalidClassException,
            StreamCorruptedException,
            ClassNotFoundException,
            IOException {

        for (int i = 0; i < members.length; i++) {
            ValueMember member = members[i];
            skipField(member);
        }
    }

    private void skipFieldWithSerializer(ValueMember member)
            throws IOException, ClassNotFoundException {
        wrapper.setValueMember(member);
        Object readVal = null;

        if (wrapper.isPrimitive()) {
            skipPrimField(member);
        } else { // object
            try {
                Class localType = wrapper.getType();
                if (localType != null) {
                    ObjectStreamClass osc = ObjectStreamClass.lookup(localType, true);
                    readVal = ((ObjectSerializer) osc.getSerializer()).readFieldForMeta(orbStream2, osc);
                } else {
                    // Without a local type the value is read through the
                    // member wrapper so that it can be discarded.
                    readVal = readObjectField(wrapper);
                }

                if (readVal == DataValueReader.PENDING_READ) {
                    boolean chunked = orbStream2.getPrevIsChunked();
                    this.currentOffset = orbStream2.getValueIndirection();
                    int offset = this.currentOffset;

                    /*
                     * A recursion breaker keeps the nested simpleReadObjectLoop
                     * from consuming the pending reads of enclosing objects.
                     */
                    if (!pendingReadStack.isEmpty()) {
                        pendingReadStack.addRecursionBreak();
                    }

                    int currenclose = this.currentEnclose;
                    this.currentEnclose = ENCLOSE_NONE;
                    readVal = simpleReadObjectLoop(readVal);
                    readVal = doPostReadProcessing(readVal, chunked, offset);
                    this.currentEnclose = currenclose;
                }
            } catch (MARSHAL marshal) {
                boolean chunked = orbStream2.getPrevIsChunked();

                int currenclose = this.currentEnclose;
                this.currentEnclose = ENCLOSE_NONE;
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST,
                            "About to skip field " + member.type,
                            CLASS,
                            "skipFieldWithSerializer");
                }
                orbStream2.skipFieldsUsingTypeCode(marshal, member.type);
                this.currentEnclose = currenclose;
                orbStream2.post_fast_read_value2(chunked);
            }
        }
    }

    private void skipField(ValueMember member)
            throws IOException, ClassNotFoundException {
        wrapper.setValueMember(member);

        if (wrapper.isPrimitive()) {
            skipPrimField(member);
        } else { // object
            Class localType = wrapper.getType();
            Object readVal = null;
            if (localType != null) {
                readVal = readObjectField(ObjectStreamClass.lookup(localType, false));
            } else {
                // Without a local type the value is read through the
                // member wrapper so that it can be discarded.
                readVal = readObjectField(wrapper);
            }
            if (readVal == DataValueReader.PENDING_READ) {
                boolean chunked = orbStream2.getPrevIsChunked();
                this.currentOffset = orbStream2.getValueIndirection();
                int offset = this.currentOffset;

                /*
                 * A recursion breaker keeps the nested simpleReadObjectLoop
                 * from consuming the pending reads of enclosing objects.
                 */
                if (!pendingReadStack.isEmpty()) {
                    pendingReadStack.addRecursionBreak();
                }

                int currenclose = this.currentEnclose;
                this.currentEnclose = ENCLOSE_NONE;
                readVal = simpleReadObjectLoop(readVal);
                readVal = doPostReadProcessing(readVal, chunked, offset);
                this.currentEnclose = currenclose;
            }
        }
    }

    private void skipFieldsWithSerializer(ValueMember[] members) throws InvalidClassException, StreamCorruptedException, ClassNotFoundException, IOException {
        Object readVal = null;

        for (int i = 0; i < members.length; i++) {
            ValueMember member = members[i];
            wrapper.setValueMember(member);

            if (wrapper.isPrimitive()) {
                skipPrimField(member);
            } else { // object
                Class localType = wrapper.getType();
                if (localType != null) {
                    ObjectStreamClass osc = ObjectStreamClass.lookup(localType, true);
                    readVal = ((ObjectSerializer) osc.getSerializer()).readFieldForMeta(orbStream2, osc);
                } else {
                    // Without a local type the value is read through the
                    // member wrapper so that it can be discarded.
                    readVal = readObjectField(wrapper);
                }

                if (readVal == DataValueReader.PENDING_READ) {
                    boolean chunked = orbStream2.getPrevIsChunked();
                    this.currentOffset = orbStream2.getValueIndirection();
                    int offset = this.currentOffset;

                    /*
                     * A recursion breaker keeps the nested simpleReadObjectLoop
                     * from consuming the pending reads of enclosing objects.
                     */
                    if (!pendingReadStack.isEmpty()) {
                        pendingReadStack.addRecursionBreak();
                    }

                    int currenclose = this.currentEnclose;
                    this.currentEnclose = ENCLOSE_NONE;
                    readVal = simpleReadObjectLoop(readVal);
                    readVal = doPostReadProcessing(readVal, chunked, offset);
                    this.currentEnclose = currenclose;
                }
            }
        }
    }

    private void skipPrimField(ValueMember member) {
        TCKind kind = member.type.kind();

        switch (kind.value()) {
            case TCKind._tk_boolean:
                orbStream.read_boolean();
                break;
            case TCKind._tk_char:
                // char got sent as a wchar
                orbStream.read_wchar();
                break;
            case TCKind._tk_wchar:
                orbStream.read_wchar();
                break;
            case TCKind._tk_octet:
                orbStream.read_octet();
                break;
            case TCKind._tk_short:
                orbStream.read_short();
                break;
            case TCKind._tk_long:
                if (orbStream2 != null &&
                        orbStream2.isSchemaEnabledForStream()) {
                    orbStream2.read_longInVarint();
                } else {
                    orbStream.read_long();
                }
                break;
            case TCKind._tk_longlong:
                if (orbStream2 != null &&
                        orbStream2.isSchemaEnabledForStream()) {
                    orbStream2.read_longlongInVarint();
                } else {
                    orbStream.read_longlong();
                }
                break;
            case TCKind._tk_float:
                orbStream.read_float();
                break;
            case TCKind._tk_double:
                orbStream.read_double();
                break;
            default:
                break;
        }
    }

    private void inputPrimitiveField(Object obj, ObjectStreamField field)
            throws InvalidClassException, IOException {

        ReflectField reflectField = field.getReflectField();
        if (reflectField == null) {
            readPrimGetField(field);
            return;
        }
        try {
            switch (field.getTypeCode()) {
                case 'Z':
                    reflectField.setBoolean(obj, orbStream.read_boolean());
                    break;
                case 'B':
                    reflectField.setByte(obj, orbStream.read_octet());
                    break;
                case 'C':
                    reflectField.setChar(obj, orbStream.read_wchar());
                    break;
                case 'S':
                    reflectField.setShort(obj, orbStream.read_short());
                    break;
                case 'I':
                    reflectField.setInt(obj, (orbStream2 != null &&
                            orbStream2.isSchemaEnabledForStream()) ?
                            orbStream2.read_longInVarint()
                            : orbStream.read_long());
                    break;
                case 'J':
                    reflectField.setLong(obj, (orbStream2 != null &&
                            orbStream2.isSchemaEnabledForStream()) ?
                            orbStream2.read_longlongInVarint()
                            : orbStream.read_longlong());
                    break;
                case 'F':
                    reflectField.setFloat(obj, orbStream.read_float());
                    break;
                case 'D':
                    reflectField.setDouble(obj, orbStream.read_double());
                    break;
                default:
                    throw new IllegalArgumentException("field is not a primitive");
            }
        } catch (IllegalAccessException e1) {
            Trc.ffdc(e1, CLASS, "inputPrimitiveField:3193");
            throw new InvalidClassException(field.getClazz().getName(), "IllegalAccessException");
        } catch (IllegalArgumentException e2) {
            Trc.ffdc(e2, CLASS, "inputPrimitiveField:3200");
            throw new InvalidClassException(field.getClazz().getName(), "Assigning instance of class " + field.getType().getName() + " to field " + field.getField().getName());
        }
    }

    private Object readObjectField(ClassDescription desc) {
        if (isCollocated) {
            orbStream2.setIsCollocated(isCollocated);
        }
        Object read;
        Class fieldClass = desc.getType();

        if (desc.isValueType(orbStream2)) {
            read = readValueFromCrossReferenceMap(readValueType(fieldClass));

        } else if (desc.isRemoteInterface()) {
            read = readRemoteInterface(fieldClass, getStubClass(fieldClass));

        } else if (desc.isAbstractInterface(orbStream2)) {
            read = readAbstractInterface(fieldClass);

        } else if (desc.isAny()) { // we have an Any/TCKind sequence
            read = readValueFromCrossReferenceMap(readAny());
        } else {
            throw new MARSHAL("Unknown field type " + fieldClass.getName(),
                    1229125815,
                    CompletionStatus.COMPLETED_NO);
        }
        return read;
    }

    private Object readValueType(Class fieldClass) {
        Object readVal;
        if (orbStream2 == null) {
            try {
                readVal = orbStream.read_value(fieldClass);
            } catch (IndirectionException e) {
                Integer intRep = (Integer) (e.offset);
                readVal = marshalledObjectTable.get(intRep);
            }
        } else {
            readVal = orbStream2.fast_read_value(fieldClass);
        }
        return readVal;
    }

    private Object readAny() {
        Object ret;
        if (orbStream2 == null) {
            try {
                ret = Util.readAny(orbStream);
            } catch (IndirectionException e) {
                Integer intRep = (Integer) (e.offset);
                ret = marshalledObjectTable.get(intRep);
            }
        } else {
            ret= orbStream2.fast_readAnyOpt();
        }
        return ret;
    }

    Object readAbstractInterface(Class fldCls) {
        Object narrowed = null, streamVal = null;

        if (orbStream2 == null) {
            try {
                narrowed = Utility.readAbstractAndNarrow(orbStream, fldCls);
            } catch (IndirectionException e) {
                Integer intRep = (Integer) (e.offset);
                narrowed = marshalledObjectTable.get(intRep);
            }
        } else {
            streamVal = orbStream2.fast_read_abstract_interface();
            
            if (streamVal instanceof DataValueReader.COLLOCATED_REF_VALUE) {
                return readValueFromCrossReferenceMap(streamVal);
            }
            
            if (streamVal != null && streamVal != DataValueReader.PENDING_READ) {
                narrowed = PortableRemoteObject.narrow(streamVal, fldCls);
            } else {
                narrowed = streamVal;
            }
        }
        return narrowed;
    }

    Object readRemoteInterface(Class fldCls, Class stubCls) {
        if (stubCls == null) {
            return Utility.readObjectAndNarrow(orbStream, fldCls);
        } else {
            return orbStream.read_Object(stubCls);
        }
    }

    Class getStubClass(Class fldCls) {
        try {
            String codebase = Util.getCodebase(fldCls);
            String stubName = RepositoryId.createForAnyType(fldCls, false, pv.getPartnerMajor(), pv.getPartnerMinor());

            ClassLoader loader = null;

            if (orbStream instanceof EncoderInputStream &&
                (((EncoderInputStream) orbStream).getReader() instanceof CDRInputStream ||
                 ((EncoderInputStream) orbStream).getReader() instanceof IDRInputStream)) {
                loader = ((EncoderInputStream) orbStream).getClassLoader();
            }

            return Utility.loadStubClass(stubName, codebase, fldCls, loader);
        } catch (ClassNotFoundException e) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, e.toString(), CLASS, "getStubClass:3323");
            }
            return null;
        }
    }

    private static Object allocateNewExternalizableObject(
            Class serializableClz,
            ObjectStreamClass desc)
            throws InvalidClassException {

        Object result = null;
        try {
            PrivilegedExceptionAction action =
                    (PrivilegedExceptionAction) desc.getSerializableFactoryData();

            if (null == action) {
                action =
                        (PrivilegedExceptionAction) desc.getSerializableFactoryData(getNewExternalizableAction(serializableClz));
            }

            result = AccessController.doPrivileged(action);
        } catch (PrivilegedActionException pea) {

            Throwable cause = pea.getCause();
            InvalidClassException ex;
            if (cause instanceof InvalidClassException) {
                ex = (InvalidClassException) cause;
            } else {
                ex = new InvalidClassException(serializableClz.getName(), cause.getMessage());
                ex.initCause(cause);
            }
            Trc.ffdc(ex, CLASS, "allocateNewExternalizableObject:3356");
            throw ex;

        } catch (InvalidClassException ice) {
            Trc.ffdc(ice, CLASS, "allocateNewExternalizableObject:3359");
            throw ice;
        }

        return result;
    }

    private static PrivilegedExceptionAction getNewExternalizableAction(final Class serializableClz)
            throws InvalidClassException {
        Constructor constructor =
                null;
        try {
            constructor = (Constructor) AccessController.doPrivileged(
                    new GetNoArgConstructorAction(serializableClz));
        } catch (PrivilegedActionException ex) {
            throw (InvalidClassException) ex.getCause();
        }

        if ((constructor.getModifiers() & Modifier.PUBLIC) == 0) {
            throw new InvalidClassException(serializableClz.getName(),
                    "Default constructor of Externalizable should be public");
        }

        return new NoArgNewInstanceAction(constructor);

    }

    /*
     * Starts the enclosure of custom marshaled data.  Throws a MARSHAL when the
     * state is ENCLOSE_EMPTY; otherwise moves to ENCLOSE_END and starts the
     * value in the ORB stream, when schema is enabled or the enclosure state
     * is ENCLOSE_START.
     */
    private void startEnclosure()
            throws StreamCorruptedException {
        if (currentEnclose == ENCLOSE_EMPTY) {
            throw new MARSHAL("No custom marshaled data present",
                    1330446344,
                    CompletionStatus.COMPLETED_MAYBE);
        }

        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            currentEnclose = ENCLOSE_END;
            vStream.start_value();
        } else if (currentEnclose == ENCLOSE_START) { // old barrier
            vStream.start_value();
            currentEnclose = ENCLOSE_END;
        }
    }

    private boolean isPackedObjectsSupported(PartnerVersion partnerVersion){
        short major = partnerVersion.getPartnerMajor();
        short minor = partnerVersion.getPartnerMinor();
        short extended = partnerVersion.getPartnerExtended();

        return PartnerVersionUtil.isPackedObjectsSupported(major,minor, extended);
    }
    /*
     *  Used to complete Packed Object reads
     */
    public void completePackedObjectRead()
            throws StreamCorruptedException {
        endEnclosure();
    }

    /**
     * Ends the enclosure of custom marshaled data.  An enclosure that was only
     * started (ENCLOSE_START) is opened first; a value in ENCLOSE_END state
     * is then ended in the ORB stream.
     */
    private void endEnclosure()
            throws StreamCorruptedException {
        if (currentEnclose == ENCLOSE_START) {
            try {
                startEnclosure();
            } catch (MARSHAL marshal) {
                if (marshal.minor == 1330446344) {
                    // Nothing left
                } else {
                    throw marshal;
                }
            }
        }
        if (currentEnclose == ENCLOSE_END) {
            vStream.end_value(); // new stream
        }
    }

    public void setIsCollocated(boolean isCollocated) {
        this.isCollocated = isCollocated;
    }

    public void setCurrentObjectAndClassDesc(
            Object o1,
            ObjectStreamClass classDesc) {
        this.currentObject = o1;
        this.currentClassDesc = classDesc;
    }

    private void setCurrentClass(
            Class currentClass) {
        this.currentClass = currentClass;
    }

    public void setMapOfMarkers(HashMap map) {
        this.markers = map;
    }

    public final void setByteArray(byte[] data) {
        customByteArray = data;
    }

    public final void setDeepCopyMap(IdentityHashMap map) {
        deepCopyMap = map;
        orbStream2.setDeepCopyMap(map);
    }

    public void setSerializedFieldsInfo(HashMap map) {
        orbStream2.setSerializedFieldsInfo(map);
    }
    
    public final void setIsWriteFieldsInvoked(boolean value) {
        this.isWriteFieldsInvoked = value;
    }

    public final void setSrcObjectAndClassDesc(Object srcObj,
            ObjectStreamClass srcClzDesc) {
        this.srcObject = srcObj;
        this.srcClzDesc = srcClzDesc;
    }

    /**
     * Utility method
     *
     * Pushes the latest user-defined class loader for the current object's class.
     */
    protected Object reComputeAndCacheLUDCL() {
        Class objClass = (currentObject == null) ? currentClass: currentObject.getClass();
        if (isJ9VM && objClass.getClassLoader() != null) {
            ClassLoader latestUserDefinedClassLoader = DataValueReader.latestUserDefinedLoader();
            if (latestUserDefinedClassLoader != null) {
                DataValueReader.pushLUDCL(latestUserDefinedClassLoader, true);
            } else {
                DataValueReader.incrementRecursiveCallCounter();
            }
        }

        return currentObject; // store current reference for restoring in caller
    }

    /**
     * Utility method.
     * Restore the "thread-local" latest user-defined class loader from the
     * previously cached value
     */
    protected void popCachedLUDCL(Object objRef) {
        Class objClass = (objRef == null) ? currentClass: objRef.getClass();
        if (isJ9VM && objClass.getClassLoader() != null) {
            DataValueReader.popLUDCL();
        }
    }

    // Routines to help manipulate the java.lang.reflect stuff
    private static void setAccessible(final AccessibleObject ao) {
        if (ao != null && !ao.isAccessible()) {
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    ao.setAccessible(true);
                    return null;
                }
            });
        }
    }

    private void setDefaultValues(Object pojo, Field field) throws IllegalAccessException {
        Class classType = field.getType();
        if(classType.isPrimitive()){
            if(classType == int.class){
                field.set(pojo, 0);
            }else if(classType == long.class){
                field.set(pojo, 0L);
            }else if(classType == float.class){
                field.set(pojo, 0F);
            }else if(classType == double.class){
                field.set(pojo, 0D);
            }else if(classType == char.class){
                field.set(pojo, '\u0000');
            }else if(classType == byte.class){
                field.set(pojo, (byte)0);
            }else if(classType == short.class){
                field.set(pojo, (short)0);
            }else if(classType == boolean.class){
                field.set(pojo, false);
            }
        }else{
            field.set(pojo, null);
        }
    }
    
    public final void setCrossReferenceMap(HashMap crossRefMap) {
        this.crossReferenceMap = crossRefMap;
    }

    Object readValueFromCrossReferenceMap(Object value) {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "readValueFromCrossReferenceMap:3552");
        }
    
        if (isCollocated) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, CLASS, "readValueFromCrossReferenceMap:3555");
            }
    
            if (value instanceof DataValueReader.COLLOCATED_REF_VALUE) {
                int crossRefPtr = ((DataValueReader.COLLOCATED_REF_VALUE) value).getCrossRefPointer();
                value = crossReferenceMap.get(crossRefPtr);
    
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "crossRefPtr = " + crossRefPtr, CLASS, "readValueFromCrossReferenceMap:3565");
                }
    
                if (markers.containsValue(value)) {
                    ClassLoader loader = orbStream2.getClassLoader();
                    ORB orb = orbStream2.getOrb();
                    Class clz = (value != null) ? value.getClass() : null;
                    value = FastPathForCollocated.deepCopy(value, loader, orb, deepCopyMap, clz, false);
                }
    
                if (Trc.enabled()) {
                    Trc.complete(Trc.FINEST, CLASS, "readValueFromCrossReferenceMap:3579");
                }
    
                return value;
            } else {
                if (Trc.enabled()) {
                    Trc.complete(Trc.FINEST, CLASS, "readValueFromCrossReferenceMap:3588");
                }
    
                return value;
            }
        } else {
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, CLASS, "readValueFromCrossReferenceMap:3584");
            }
    
            return value;
        }
    }

    public final void setFieldsAreDeepCopied(boolean value) {
        areFieldsDeepCopied = value;
    }

    /**
     * Set usingOrb
     */
    public final void setUsingORB(boolean value) {
        usingORB = value;
    }

    final void addRecursionBreak() {
        pendingReadStack.addRecursionBreak();
    }

    final void addPendingSubClass(Object obj, ObjectStreamClass desc, FullValueDescription fvd) {
        pendingReadStack.addSubclass(obj, desc, fvd);
    }

    final void addPendingResumeFields(Object obj, ObjectStreamClass desc, int index, boolean chunked, int offset) {
        pendingReadStack.addResumeFields(obj, desc, index, chunked, offset);
    }

    static private class ObjectValidation implements Comparator {
        int priority;
        ObjectInputValidation obj;

        public ObjectValidation(ObjectInputValidation vobj, int prio) {
            this.obj = vobj;
            this.priority = prio;
        }

        public int compare(Object arg0, Object arg1) {
            ObjectValidation o1 = (ObjectValidation)arg0;
            ObjectValidation o2 = (ObjectValidation)arg1;
            if (o1.priority == o2.priority) {
                return 0;
            } else if (o1.priority < o2.priority) {
                return 1;
            } else {
                return -1;
            }
        }

        public boolean equals(Object obj) {
            if (obj != null && obj instanceof ObjectValidation) {
                return this.priority == ((ObjectValidation)obj).priority;
            }
            return false; // not equal
        }

        public int hashCode() {
            return this.priority;
        }
    }

    // Stack of reads that are still to be continued by simpleReadObjectLoop().
    static private class PendingReadStack {
        private static final int INIT_SIZE = 8;
        private PendingRead[] pendingReads = new PendingRead[INIT_SIZE];
        private int size = 0;
        private int maxDepth = 0;

        protected void reset() {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "max recursion was " + maxDepth, IIOPInputStream.CLASS, "reset:3665");
            }
            for (int i = 0; i < maxDepth; i++) {
                pendingReads[i].reset();
            }
            if (maxDepth > INIT_SIZE) {
                // shrink back to the initial size
                PendingRead[] oldReads = pendingReads;
                pendingReads = new PendingRead[INIT_SIZE];
                System.arraycopy(oldReads, 0, pendingReads, 0, INIT_SIZE);
            }
            size = 0;
            maxDepth = 0;
        }

        protected boolean isEmpty() {
            return size == 0;
        }

        protected void addRecursionBreak() {
            PendingRead pendingRead = createPendingRead();
            pendingRead.reset();
            pendingRead.type = PendingRead.RECURSION_BREAK;
        }

        protected void addSubclass(Object obj, ObjectStreamClass classDesc, FullValueDescription fvd) {
            PendingRead pendingRead = createPendingRead();
            pendingRead.type = PendingRead.SUBCLASS;
            pendingRead.obj = obj;
            pendingRead.classDesc = classDesc;
            pendingRead.fvd = fvd;
        }

        protected void addBeginFields(Object obj, ObjectStreamClass classDesc, FullValueDescription fvd) {
            PendingRead pendingRead = createPendingRead();
            pendingRead.type = PendingRead.BEGIN_FIELDS;
            pendingRead.obj = obj;
            pendingRead.classDesc = classDesc;
            pendingRead.fvd = fvd;
        }

        protected void addResumeFields(Object obj, ObjectStreamClass classDesc, int index,
                boolean isChunked, int offset) {
            PendingRead pendingRead = createPendingRead();
            pendingRead.type = PendingRead.RESUME_FIELDS;
            pendingRead.obj = obj;
            pendingRead.classDesc = classDesc;
            pendingRead.index = index;
            pendingRead.fvd = null;
            pendingRead.isChunked = isChunked;
            pendingRead.offset = offset;
        }

        protected void addResumeFields(Object obj, ObjectStreamClass classDesc, int index,
                FullValueDescription fvd, int fvdIndex, boolean isChunked, int offset) {
            PendingRead pendingRead = createPendingRead();
            pendingRead.type = PendingRead.RESUME_FIELDS;
            pendingRead.obj = obj;
            pendingRead.classDesc = classDesc;
            pendingRead.index = index;
            pendingRead.fvd = fvd;
            pendingRead.fvdIndex = (short) fvdIndex;
            pendingRead.isChunked = isChunked;
            pendingRead.offset = offset;
        }

        protected void addResumeArray(Object obj, ObjectStreamClass classDesc, int index,
                boolean isChunked, int offset) {
            PendingRead pendingRead = createPendingRead();
            pendingRead.type = PendingRead.RESUME_ARRAY;
            pendingRead.obj = obj;
            pendingRead.classDesc = classDesc;
            pendingRead.index = index;
            pendingRead.fvd = null;
            pendingRead.isChunked = isChunked;
            pendingRead.offset = offset;
        }

        private PendingRead createPendingRead() {
            if (size == pendingReads.length) {
                int oldLength = pendingReads.length;
                int newLength = Math.min(oldLength * 2, oldLength + 50);
                PendingRead[] oldReads = pendingReads;
                pendingReads = new PendingRead[newLength];
                System.arraycopy(oldReads, 0, pendingReads, 0, oldLength);
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "grew from " + oldLength + " to " + newLength, IIOPInputStream.CLASS,
                            "createPendingRead:3764");
                }
            }
            // entries are reused between reads
            PendingRead pendingRead = pendingReads[size];
            if (pendingRead == null) {
                pendingRead = new PendingRead();
                pendingReads[size] = pendingRead;
            }
            size++;
            if (size > maxDepth) {
                maxDepth = size;
            }
            return pendingRead;
        }

        protected PendingRead getNextPendingRead() {
            if (size == 0) {
                return null;
            }
            return pendingReads[--size];
        }
    }

    static private class PendingRead {
        protected static final byte RECURSION_BREAK = 0;
        protected static final byte SUBCLASS = 1;
        protected static final byte BEGIN_FIELDS = 2;
        protected static final byte RESUME_FIELDS = 3;
        protected static final byte RESUME_ARRAY = 4;
        protected byte type;
        protected Object obj;
        protected ObjectStreamClass classDesc;
        protected int index;
        protected FullValueDescription fvd;
        protected short fvdIndex;
        protected boolean isChunked;
        protected int offset;

        protected boolean isRecursionBreak() {
            return type == RECURSION_BREAK;
        }

        protected boolean isSubclass() {
            return type == SUBCLASS;
        }

        protected boolean isBeginFields() {
            return type == BEGIN_FIELDS;
        }

        protected boolean isResumeFields() {
            return type == RESUME_FIELDS;
        }

        protected boolean isResumeArray() {
            return type == RESUME_ARRAY;
        }

        protected void reset() {
            obj = null;
            classDesc = null;
            fvd = null;
        }
    }

    static private class LUDCLStackWalkOptimizer {
        public static native long LUDCLMarkFrame();

        public static void LUDCLUnmarkFrame(long frame) throws IllegalStateException {
            if (!LUDCLUnmarkFrameImpl(frame)) {
                throw new IllegalStateException();
            }
        }

        private static native boolean LUDCLUnmarkFrameImpl(long frame);
    }

    private final Object[] readObjectArglist = new Object[]{ this };

    // Reads that are still to be continued by simpleReadObjectLoop().
    private final PendingReadStack pendingReadStack = new PendingReadStack();

    private final ValueMemberWrapper wrapper = new ValueMemberWrapper();

    private InputStream orbStream;
    private EncoderInputStream orbStream2;
    private ValueInputStream vStream;
    private byte formatVersion;

    protected Hashtable marshalledObjectTable = null;

    private CodeBase cbSender;

    private Object currentObject = null;                        // ptr to object unmarshaled
    private Class currentClass = null;
    private ObjectStreamClass currentClassDesc = null;          // descriptor for the object
    private ObjectStreamClass readResolveClassDesc = null;

    private int currentOffset;

    private FullValueDescription currentFVD = null;

    private int currentEnclose = ENCLOSE_NONE;

    /**
     * Collection containing objects which are to be validated according to the
     * protocol specified in the stream.
     */
    private java.util.Vector callbacks = null;

    /**
     * indicates whether the stream is currently being used.
     */
    private boolean inUse = false;

    private Interop interop = Interop.NO_IBM_ORB;

    private ObjectStreamClass cachedOSC;
    
    private boolean doesPartnerSupportPackedObjects = false;
}
