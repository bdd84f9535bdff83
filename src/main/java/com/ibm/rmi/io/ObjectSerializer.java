/*
 * Serializes and deserializes java.io.Serializable values over the IIOP encoder streams. write and
 * read first walk up the chain of Serializable superclasses and register each subclass level with
 * the IIOP stream as pending. They then hand the topmost class to its own Serializer or to the
 * stream's generic object path; when the class has no Serializable parent they go straight to
 * writeFn or readFn. Those choose between the class's writeObject/readObject route and direct
 * field copying, which handles primitive fields, then reference fields, then Packed fields. When a
 * nested value cannot finish at once, the reference-field loops record the object, descriptor and
 * field index with the stream and return early.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jvm.packed.PackedObject;
import com.ibm.jvm.packed.PackedObjectSupport;
import com.ibm.rmi.iiop.DataValueReader;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.lang.reflect.Field;

//------------------------------------------------------------------------------
// ObjectSerializer class
//   This class is the wrapper for custom marshaling java.io.Serializables
//------------------------------------------------------------------------------
public class ObjectSerializer extends Serializer {

    /**
     * Class name passed to the Trc tracing calls.
     */
    static final String CLASS = ObjectSerializer.class.getName();
    
    /**
     * Fixed once at class initialisation: when the inherited unsafe handle exists, primitive
     * fields are copied by field offset; otherwise they go through ReflectField getters and
     * setters.
     */
    static boolean isUsingUnsafe = (unsafe!=null);

    /**
     * Shared instance handed out by getObjectSerializerInstance; the class keeps no per-call state
     * of its own, and all progress is held by the streams.
     */
    private static final ObjectSerializer instance = new ObjectSerializer();
    
    /**
     * Protected rather than private so that subclasses such as TreeMapSerializer can extend it
     * while callers use the shared instance.
     */
    protected ObjectSerializer() {}
        
    public final static ObjectSerializer getObjectSerializerInstance() {
        return instance;
    }

    //--------------------------------------------------------------------------
    // write - callback from Encoder
    //--------------------------------------------------------------------------
    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        
        // Externalizable classes bypass the superclass walk entirely and are written whole by the
        // IIOP stream.
        Trc.begin(CLASS,"write");
        
        // Topmost Serializable class reached so far
        ObjectStreamClass currentObjectStreamClass = osc;
        // Child, first Serializable class
        ObjectStreamClass objectStreamClassChild = osc;
        IIOPOutputStream iiopOutputStream = getIIOPOutputStream(stream);
        
        if(osc.isExternalizable()) {
            Trc.begin(CLASS,"write:88");
            iiopOutputStream.writeExternalizable(object);
            return null;
        }
        
        // Parent setup
        ObjectStreamClass objectStreamClassParent = osc.getSuperclass();
        
        // Climbs while the parent is Serializable, registering each lower level before moving up.
        // For C extends B extends A, where only A's parent is not Serializable: (object, C) and
        // (object, B) are added as pending and the loop stops with current = A.
        while( objectStreamClassParent!=null && objectStreamClassParent.isSerializable()) {   
            iiopOutputStream.addPendingSubClass(object, currentObjectStreamClass);
            currentObjectStreamClass = objectStreamClassParent;
            objectStreamClassParent = objectStreamClassParent.getSuperclass();
        }

        // A differs from the starting class only when at least one Serializable parent exists, so
        // the topmost class's data is written first, by its own Serializer if it has one, else by
        // the stream's outputObject.
        if(currentObjectStreamClass!=objectStreamClassChild) {
            Serializer objectStreamClassParentSerializer = currentObjectStreamClass.getSerializer();
            if(objectStreamClassParentSerializer!=null) {
                return objectStreamClassParentSerializer.write(stream, object, currentObjectStreamClass);
            } else {
                return iiopOutputStream.outputObject(object, currentObjectStreamClass);
            }
        }
        
        // No Serializable parent: this class's own data is written directly.
        return writeFn(stream, object, osc);
    }
    
    //--------------------------------------------------------------------------
    // writeFields - functional callback from ObjectSerializer.writeFn
    //--------------------------------------------------------------------------
    public Object writeFields(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
            
        // IllegalAccessException can only come from the reflective getters, that is when
        // isUsingUnsafe is false.
        try {
            // Write primitive types first since they are read first
            //   by default serialization and Encoder serialization
            if(osc.getPrimitiveIndexEnd()!=-1) {

                ObjectStreamField fields[] = null;
                fields = osc.getFields();

                // Primitive fields occupy indexes 0 to getPrimitiveIndexEnd inclusive, and -1
                // means there are none. For example an end of 2 gives a limit of 3, so fields 0, 1
                // and 2 are written.
                int nonRefLimit = osc.getPrimitiveIndexEnd() + 1;

                for(int i = 0; i < nonRefLimit; i++) {
                
                    ObjectStreamField osf = fields[i];
                    ReflectField rf = osf.getReflectField();

                    // Each type code picks the wire form: boolean and octet as themselves, char as
                    // wchar, int and long as varints, float and double as fixed-size values.
                    // readFields reads these codes back in the same field order, so the two
                    // switches must stay in step.
                    switch(osf.getTypeCode()) {
                    case 'Z': 
                        if(isUsingUnsafe) {
                            stream.write_boolean(unsafe.getBoolean(object, rf.getFieldOffset()));
                        } else {
                            stream.write_boolean(fields[i].getReflectField().getBoolean(object)); 
                        }
                        break;
                    case 'B': 
                        if(isUsingUnsafe) {
                            stream.write_octet(unsafe.getByte(object, rf.getFieldOffset()));
                        } else {
                            stream.write_octet(fields[i].getReflectField().getByte(object)); 
                        }
                        break;
                    case 'C': 
                        if(isUsingUnsafe) {
                            stream.write_wchar(unsafe.getChar(object, rf.getFieldOffset()));
                        } else {
                            stream.write_wchar(fields[i].getReflectField().getChar(object)); 
                        }
                        break;
                    case 'S': 
                        if(isUsingUnsafe) {
                            stream.write_short(unsafe.getShort(object, rf.getFieldOffset()));
                        } else {
                            stream.write_short(fields[i].getReflectField().getShort(object)); 
                        }
                        break;
                    case 'I': 
                        if(isUsingUnsafe) {
                            stream.write_longInVarint(unsafe.getInt(object, rf.getFieldOffset()));
                        } else {
                            stream.write_longInVarint(fields[i].getReflectField().getInt(object)); 
                        }
                        break;
                    case 'J': 
                        if(isUsingUnsafe) {
                            stream.write_longlongInVarint(unsafe.getLong(object, rf.getFieldOffset()));
                        } else {
                            stream.write_longlongInVarint(fields[i].getReflectField().getLong(object)); 
                        }
                        break;
                    case 'F': 
                        if(isUsingUnsafe) {
                            stream.write_float(unsafe.getFloat(object, rf.getFieldOffset()));
                        } else {
                            stream.write_float(fields[i].getReflectField().getFloat(object)); 
                        }
                        break;
                    case 'D': 
                        if(isUsingUnsafe) {
                            stream.write_double(unsafe.getDouble(object, rf.getFieldOffset()));
                        } else {
                            stream.write_double(fields[i].getReflectField().getDouble(object)); 
                        }
                        break;
                    default:
                        // No-op
                        break;
                    }       
                }
            }
        } catch(IllegalAccessException iae) {
                // The access failure is wrapped in an IOException with the original kept as its
                // cause, as the write signature only allows IOException.
                IOException ioe = new IOException(iae.getMessage());
            ioe.initCause(iae);
                throw ioe;
        }
        
        Object exceptionThrown = null;
        
        // Write the reference fields
        int referenceFieldsStart = osc.getReferenceIndexStart();
        
        // -1 means the class has no reference fields; the result is then null, otherwise whatever
        // writeReferenceFields returns: null when complete, or the stream's current object when a
        // nested write is pending.
        if(osc.getReferenceIndexStart()!=-1) {
            exceptionThrown = writeReferenceFields(stream, object, osc, referenceFieldsStart);
        }
        
        return exceptionThrown;
    }
    
    //--------------------------------------------------------------------------
    // readFields - functional callback from ObjectSerializer.readFn
    //--------------------------------------------------------------------------
    public Object readFields(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        
        // Mirror of writeFields: primitive fields are filled in the same order and wire forms,
        // then reference fields.
        try {
            if(osc.getPrimitiveIndexEnd()!=-1) {
            
                ObjectStreamField fields[] = null;
                fields = osc.getFields();

                // Same inclusive range as in writeFields; an end of -1 skips the loop.
                int nonRefLimit = osc.getPrimitiveIndexEnd() + 1;
            
                for(int i = 0; i < nonRefLimit; i++) {
                
                    ObjectStreamField osf = fields[i];
                    ReflectField rf = osf.getReflectField();

                    switch(osf.getTypeCode()) {
                    case 'Z': 
                        if(isUsingUnsafe) {
                            unsafe.putBoolean(object, rf.getFieldOffset(),stream.read_boolean());
                        } else {
                            fields[i].getReflectField().setBoolean(object, stream.read_boolean());
                        }
                        break;
                    case 'B': 
                        if(isUsingUnsafe) {
                            unsafe.putByte(object, rf.getFieldOffset(),stream.read_octet());
                        } else {
                            fields[i].getReflectField().setByte(object, stream.read_octet());
                        }
                        break;
                    case 'C': 
                        if(isUsingUnsafe) {
                            unsafe.putChar(object, rf.getFieldOffset(),stream.read_wchar());
                        } else {
                            fields[i].getReflectField().setChar(object, stream.read_wchar());
                        }
                        break;
                    case 'S': 
                        if(isUsingUnsafe) {
                            unsafe.putShort(object, rf.getFieldOffset(),stream.read_short());
                        } else {
                            fields[i].getReflectField().setShort(object, stream.read_short());
                        }
                        break;
                    case 'I': 
                        if(isUsingUnsafe) {
                            unsafe.putInt(object, rf.getFieldOffset(),stream.read_longInVarint());
                        } else {
                            fields[i].getReflectField().setInt(object, stream.read_longInVarint());
                        }
                        break;
                    case 'J': 
                        if(isUsingUnsafe) {
                            unsafe.putLong(object, rf.getFieldOffset(),stream.read_longlongInVarint());
                        } else {
                            fields[i].getReflectField().setLong(object, stream.read_longlongInVarint());
                        }
                        break;
                    case 'F': 
                        if(isUsingUnsafe) {
                            unsafe.putFloat(object, rf.getFieldOffset(),stream.read_float());
                        } else {
                            fields[i].getReflectField().setFloat(object, stream.read_float());
                        }
                        break;
                    case 'D': 
                        if(isUsingUnsafe) {
                            unsafe.putDouble(object, rf.getFieldOffset(),stream.read_double());
                        } else {
                            fields[i].getReflectField().setDouble(object, stream.read_double());
                        }
                        break;
                    default:
                        // No-op
                        break;
                    }      
                }
            }
        } catch(IllegalAccessException iae) {
                IOException ioe = new IOException(iae.getMessage());
            ioe.initCause(iae);
                throw ioe;
        }            

        // Without reference fields the filled object itself is the result. Otherwise the result is
        // whatever readReferenceFields returns, which may be DataValueReader.PENDING_READ when a
        // nested read has been deferred.
        Object objectResult = object;
        
        // Read the reference fields
        int referenceFieldsStart = osc.getReferenceIndexStart();
        
        if(osc.getReferenceIndexStart()!=-1) {
            objectResult = readReferenceFields(stream, object, osc, referenceFieldsStart);
        }
        
        return objectResult;
    }
    
    //--------------------------------------------------------------------------
    // writeFn - functional callback from ObjectSerializer.write
    //--------------------------------------------------------------------------
    public Object writeFn(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
                   
        IIOPOutputStream iiopOutputStream = getIIOPOutputStream(stream);
    
        // Classes that are not custom-marshaled have their fields copied directly.
        if(osc.isCustomMarshaled()==false) {
            return writeFields(stream, object, osc);
        }
        
        // Technically we are custom marshaling
        if(osc.hasWriteObjectMethod()) {
            // Only a class with its own writeObject goes through outputObject, after the stream is
            // told which object and descriptor are current; a custom-marshaled class without
            // writeObject falls back to direct field copying below.
            iiopOutputStream.setCurrentObjectAndClassDesc(object, osc);
            iiopOutputStream.outputObject(object, osc);
            
            return null;
            
        } else {
            return writeFields(stream, object, osc);
        }                
    }
        
    //--------------------------------------------------------------------------
    // writeReferenceFields - writes the reference and Packed fields
    //--------------------------------------------------------------------------
    public Object writeReferenceFields(EncoderOutputStream stream, Object object, ObjectStreamClass osc, int referenceFieldsStart) throws IOException {
        
        // A caller may pass -1 to start at the class's first reference field.
        if(referenceFieldsStart==-1) {        
            referenceFieldsStart = osc.getReferenceIndexStart();
        }

        ObjectStreamField fields[] = osc.getFields();

        for(int i = referenceFieldsStart; i < fields.length; i++) {

            ObjectStreamField osf = fields[i];
            ReflectField rf = osf.getReflectField();
            // Each reference value is fetched by field offset and handed to the inherited
            // writeObject together with the field's declared descriptor.
            Object fieldObject = unsafe.getObject(object, rf.getFieldOffset());
            
            // PENDING_WRITE means the nested value has not been completed. The object, descriptor,
            // index of this field and the chunking flag are recorded with the stream, and this
            // call returns the stream's current object without touching the remaining reference
            // fields or any Packed field.
            if(writeObject(stream, fieldObject, osf.getObjectStreamClass()) == EncoderOutputStream.PENDING_WRITE) {
                boolean prevMustChunk = stream.getPrevMustChunk();
                IIOPOutputStream iiopOutputStream = getIIOPOutputStream(stream);
                iiopOutputStream.addPendingResumeFields( object, osc, i, prevMustChunk);
                return stream.getCurrentObject();
            }
        }
                
        // Write Packed fields
        IIOPOutputStream iiopOutputStream = getIIOPOutputStream(stream);
        // Packed fields are written only after every reference field has completed, one at a time
        // through PackedObjectSupport, each followed by completePackedObjectWrite on the IIOP
        // stream.
        Field packedFields[] = osc.getPackedFields();
                    
        for(int i=0; i<packedFields.length; i++) {
            PackedObject packedObject = null;
            Class extensionClass = packedFields[i].getType();
            try {
                Trc.info("Attempting to serialize Packed field ", extensionClass, CLASS, "writeReferenceFields");
                packedObject = (PackedObject)packedFields[i].get(object);
                PackedObjectSupport.writePackedObject(packedObject, iiopOutputStream);
                iiopOutputStream.completePackedObjectWrite();
                Trc.info("Serialized Packed field ", extensionClass, CLASS, "writeReferenceFields");
            } catch(IllegalAccessException iae) {
                // A Packed field that cannot be read reflectively is reported as an
                // InvalidClassException, carrying only the message.
                InvalidClassException ice = new InvalidClassException(iae.getMessage());
                throw ice;
            }
        }                   
        return null;
    }    
    
    //--------------------------------------------------------------------------
    // read - reads a Serializable value, walking up its Serializable
    //   superclasses before reading the fields
    //------------------------------------------------------------------------
    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
       
        // Read-side counterpart of write, with the same order: Externalizable check, superclass
        // walk, then dispatch.
        IIOPInputStream iiopInputStream = getIIOPInputStream(stream);
        
        if(osc.isExternalizable()) {
            try {
                // The value class and repository ID come from the value header already read by the
                // stream.
                return iiopInputStream.readExternalizable(stream.getValueClass(), osc, stream.getRepositoryIDString());
            } catch(java.lang.ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
            ioe.initCause(cnfe);
                throw ioe;
            }
        }
        
        // With no object supplied, an instance is created by the serializable factory for the
        // descriptor's type and added to the stream's value cache before any of its fields is
        // read.
        if(object == null) {
            object = SerializableFactoryStrategy.SERIALIZABLE_FACTORY.createSerializable(osc.getType(), osc );
            stream.addToValueCache(object);
        }
        
        Object currentObject = object;
        ObjectStreamClass objectStreamClassChild = osc;
        ObjectStreamClass objectStreamClassParent = osc.getSuperclass();
        ObjectStreamClass currentObjectStreamClass = osc;            
                          
        // Same walk as in write; the extra null argument is passed with each pending level.
        while(objectStreamClassParent!=null && objectStreamClassParent.isSerializable()) {               
            iiopInputStream.addPendingSubClass(currentObject, currentObjectStreamClass, null);
            currentObjectStreamClass = objectStreamClassParent;
            objectStreamClassParent = objectStreamClassParent.getSuperclass();
        }
        
        // When there is a Serializable parent, reading starts at the topmost class, matching the
        // order used by write.
        if( currentObjectStreamClass!=objectStreamClassChild) {
            Serializer objectStreamClassParentSerializer = null;
            objectStreamClassParentSerializer = currentObjectStreamClass.getSerializer();
            if(objectStreamClassParentSerializer!=null) {
                // A parent with its own Serializer reads the data itself; otherwise the IIOP
                // stream reads it through the class descriptor.
                return objectStreamClassParentSerializer.read(stream, currentObject, currentObjectStreamClass);
            }            
            try {
                return iiopInputStream.inputObjectUsingClassDesc(currentObject, currentObjectStreamClass);
            } catch(java.lang.ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
            ioe.initCause(cnfe);
                throw ioe;
            }
        }        
        return readFn(stream, object, osc);
    }
    
    //--------------------------------------------------------------------------
    // readFn - functional callback from ObjectSerializer.read
    //--------------------------------------------------------------------------
    public Object readFn(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
       
            Object objectResult = object;

            try {
                IIOPInputStream iiopInputStream = getIIOPInputStream(stream);      
                // The current object and descriptor are set on the stream before either branch
                // runs.
                iiopInputStream.setCurrentObjectAndClassDesc(object, osc);
                
                // Fields are read directly only when the class is neither custom-marshaled nor has
                // a readObject method; in every other case the stream's descriptor-driven path
                // runs, and this method returns the object it was given rather than that path's
                // result.
                if((osc.isCustomMarshaled()==false)&&(osc.hasReadObjectMethod()==false)) {
                    objectResult = readFields(stream, object, osc);
                } else {
                    iiopInputStream.inputObjectUsingClassDesc(object, osc);
            }

            } catch(java.lang.ClassNotFoundException cnfe) {
                
                // Unlike the other wrappers here, this IOException gets no message; the
                // ClassNotFoundException is only attached as its cause.
                IOException ioe = new IOException();
            ioe.initCause(cnfe);
                throw ioe;
            }

        return objectResult;
    }
  
    //--------------------------------------------------------------------------
    // readReferenceFields - reads the reference and Packed fields
    //--------------------------------------------------------------------------
    public Object readReferenceFields(EncoderInputStream stream, Object object, ObjectStreamClass osc, int referenceFieldsStart) throws IOException {
        
        // As in writeReferenceFields, -1 means start at the descriptor's first reference field.
        if(referenceFieldsStart==-1) {        
            referenceFieldsStart = osc.getReferenceIndexStart();
        }

        ObjectStreamField fields[] = osc.getFields();
           
        for(int i = referenceFieldsStart; i < fields.length; i++) {

            ObjectStreamField osf = fields[i];            
            ReflectField rf = osf.getReflectField();
            Object fieldObject = readObject(stream, osf.getObjectStreamClass());
            // A deferred nested read leaves this field unset. The object, descriptor, this field's
            // index, the chunking flag and the value indirection are recorded with the stream, and
            // the PENDING_READ marker itself is returned so callers can see the read is
            // incomplete.
            if(fieldObject == DataValueReader.PENDING_READ) {
                boolean prevIsChunked = stream.getPrevIsChunked();
                int valueIndirection = stream.getValueIndirection();
                IIOPInputStream iiopInputStream = getIIOPInputStream(stream);
                iiopInputStream.addPendingResumeFields( object, osc, i, prevIsChunked, valueIndirection);
                return fieldObject;
            } else {
                // Completed values are stored straight into the field by offset.
                unsafe.putObject(object, rf.getFieldOffset(), fieldObject);
            }
        }

        // Read Packed fields
        IIOPInputStream iiopInputStream = getIIOPInputStream(stream);
        Field packedFields[] = osc.getPackedFields();
         
        // The stream's default-write flag is cleared before the Packed fields are read.
        iiopInputStream.setDefaultWriteObject(false);

        // Packed fields are read in the same order as writeReferenceFields wrote them; each is
        // completed on the stream and then set reflectively on the object.
        for(int i=0; i<packedFields.length; i++) {
            Class extensionClass = packedFields[i].getType();
            try { 
                Trc.info("Attempting to deserialize Packed field ", extensionClass, CLASS, "readReferenceFields");
                PackedObject packedObject = PackedObjectSupport.readPackedObject(iiopInputStream);
                iiopInputStream.completePackedObjectRead();
                Trc.info("Deserialized Packed field ", extensionClass, CLASS, "readReferenceFields");
                packedFields[i].set(object, packedObject);
            } catch(java.lang.ClassNotFoundException cnfe) {
                // Class lookup failures become IOException, while reflective access and
                // instantiation failures become InvalidClassException, all keeping only the
                // message.
                throw new IOException(cnfe.getMessage());
            } catch(IllegalAccessException iae) {
                throw new InvalidClassException(iae.getMessage());
            } catch(InstantiationException ie) {
                throw new InvalidClassException(ie.getMessage());
            }
        }
        
        return object;
    }

    //--------------------------------------------------------------------------
    // Tie in from Abstract Interface / Any processing
    //--------------------------------------------------------------------------
    protected void writeToLoop(EncoderOutputStream stream, Object object) throws IOException {
        
        IIOPOutputStream iiopOutputStream = getIIOPOutputStream(stream);
        
        // Writes an abstract-interface value, the path used for map keys and values; the cast
        // means a non-Serializable object fails here with ClassCastException.
        if( stream.fast_write_abstract_interface((Serializable)object) == EncoderOutputStream.PENDING_WRITE)
        {
            // When the fast write is pending, a recursion break is added and the chunking flag is
            // captured before simpleWriteObjectLoop runs, then handed to postFastWriteVal
            // afterwards.
            iiopOutputStream.addRecursionBreak();
            boolean prevMustChunk = stream.getPrevMustChunk();
            iiopOutputStream.simpleWriteObjectLoop(stream.getCurrentObject());
            stream.postFastWriteVal(prevMustChunk);
        }                  
    }
    
    //--------------------------------------------------------------------------
    // Tie in from Abstract Interface / Any processing
    //--------------------------------------------------------------------------    
    protected Object readFromLoop(EncoderInputStream stream) throws IOException {
        
        try {
            IIOPInputStream iiopInputStream = getIIOPInputStream(stream);
            Object object = stream.fast_read_abstract_interface();
            // A deferred read is finished here: the chunking flag and value indirection are
            // captured first, the object loop runs after a recursion break, and
            // doPostReadProcessing produces the value returned.
            if ( object == DataValueReader.PENDING_READ ) {
                boolean prevIsChunked   = stream.getPrevIsChunked();
                int valueIndirection    = stream.getValueIndirection();
                iiopInputStream.addRecursionBreak();
                object = iiopInputStream.simpleReadObjectLoop( object );
                object = iiopInputStream.doPostReadProcessing( object, prevIsChunked, valueIndirection );
            }
            return object;
        } catch(java.lang.ClassNotFoundException cnfe) {
            IOException ioe = new IOException(cnfe.getMessage());
            ioe.initCause(cnfe);
            throw ioe;
        }
    }
    
    //--------------------------------------------------------------------------
    // Reads a single field value described by the given class descriptor
    //--------------------------------------------------------------------------
    public Object readFieldForMeta(EncoderInputStream stream, ObjectStreamClass osc) throws IOException 
    {
        Object object = null;
        // The result of the inherited readObject is returned as is, including any PENDING_READ
        // marker it produces.
        object = readObject(stream, osc);
        return object;
    }
}
