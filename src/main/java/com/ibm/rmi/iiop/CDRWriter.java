package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jvm.packed.PackedObject;
import com.ibm.rmi.corba.DisconnectedDelegate;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.io.ValueUtility;
import com.ibm.rmi.util.IdentityHashtable;
import com.ibm.rmi.util.PackedObjectSupportCheck;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.Hashtable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.ValueBase;

public abstract class CDRWriter extends DataValueWriter {

    /** RAS trace facility */
    private static final String CLASS = CDRWriter.class.getName();

    private static final long serialVersionUID = 0L;

    // Values already written, mapped to their stream positions
    IdentityHashtable valueCache = null;

    // Collection for used repository IDs
    Hashtable repositoryIdCache = null;

    // Used to detect the beginning of a new chunk.
    protected boolean startNewChunk;

    // Used during writing to differentiate actually writing chunk
    // markers vs. writing data or padding after writing a buffer.
    protected boolean writingChunkMarker;

    protected abstract byte[] convertStringToTcsBytes(String repositoryId);

    /**
     * A repeated codebase within this stream is written as an indirection to its first occurrence
     * rather than as the string again. The cache is created on the first write.
     */
    private final void write_codebase(String codebase, int offset) {

        if (codebaseCache != null) {
            if (codebaseCache.containsKey(codebase)) {
                Integer posInteger = (Integer) codebaseCache.get(codebase);
                writeIndirection(posInteger.intValue());
                return;
            }
        }

        encoderStream.write_string(codebase);
        if (codebaseCache == null) {
            codebaseCache = new Hashtable();
        }

        codebaseCache.put(codebase, offset);
    }

    private final int writeValueTag(boolean chunk, boolean isRecursive, Class codebaseClass) {

        final String entryMethod = "writeValueTag";
        int vtag = 0;
        int index_hex = 0;

        // For value record only
        String codebase = null;
        if (codebaseClass != null) {
            // If the ORB has codebase URLs disabled, no codebase is looked up and the tag variant
            // without a codebase is used.
            if ((orb instanceof ORB) && !((ORB) orb).getCodebaseURLEnabled()) {
                codebase = null;
            } else {
                codebase = javax.rmi.CORBA.Util.getCodebase(codebaseClass);
            }
        }

        if (chunk && isRecursive) {
            if (codebase == null) {
                vtag = RepositoryId.kPreComputed_StandardRMIChunked_NoRep;
                encoderStream.write_long(vtag);
                // index_hex is the offset of the value tag just written, which is why 4 is
                // subtracted. It is the position cached in valueCache, so later indirections to
                // this value point at its tag.
                index_hex = get_offset(true) - 4;
            } else {
                vtag = RepositoryId.kPreComputed_CodeBaseRMIChunked_NoRep;
                encoderStream.write_long(vtag);
                index_hex = get_offset(true) - 4;
                // The codebase offset is taken right after the 4-byte tag, so it is already
                // 4-aligned where the string's length field begins.
                write_codebase(codebase, get_offset());
            }

        } else if (chunk && !isRecursive) {
            if (codebase == null) {
                vtag = RepositoryId.kPreComputed_StandardRMIChunked;
                encoderStream.write_long(vtag);
                index_hex = get_offset(true) - 4;
            } else {
                vtag = RepositoryId.kPreComputed_CodeBaseRMIChunked;
                encoderStream.write_long(vtag);
                index_hex = get_offset(true) - 4;
                write_codebase(codebase, get_offset());
            }
        } else {
            if (codebase == null) {
                // Any call with chunk false takes this unchunked branch, whatever isRecursive is.
                vtag = RepositoryId.kPreComputed_StandardRMIUnchunked;
                encoderStream.write_long(vtag);
                index_hex = get_offset(true) - 4;
            } else {
                vtag = RepositoryId.kPreComputed_CodeBaseRMIUnchunked;
                encoderStream.write_long(vtag);
                index_hex = get_offset(true) - 4;
                write_codebase(codebase, get_offset());
            }
        }

        Trc.info("write value tag ", Trc.hex(vtag), " index_hex ", Trc.hex(index_hex), CLASS, entryMethod + ":1379");
        return index_hex;
    }

    protected abstract void writeEndTag(int endTag);

    // Start a chunked sequence of value(s).
    public final void start_block() {
        checkPadding();
        // The chunk size field is a CDR long, so its position must be 4-aligned before it is
        // remembered.
        align(4);
        rememberBlockSizePosition();
        // The size placeholder is written by checkChunkStart on the first data, not here.
        startNewChunk = true;
        inBlock = true;
    }

    private final void end_block() {
        end_block(0, false);
    }

    /**
     * With contFragment the block is not closed; inBlock stays true and only the current chunk's
     * size is fixed up. Without it, a block that never started a chunk is forgotten, so no size is
     * rewritten.
     */
    private final void end_block(int lastDataPosition, boolean contFragment) {
        if (!inBlock) {
            return;
        }

        if (!contFragment) {
            inBlock = false;
            if (startNewChunk) {
                // The block must be empty. Forget it.
                forgetBlockSizePosition();
                startNewChunk = false;
                return;
            }
        }

        startNewChunk = false;

        // Fixup the block length
        rewriteBlockSize(lastDataPosition, addIndirectionBytes);
        forgetBlockSizePosition();
    }

    protected abstract void rewriteBlockSize(int lastDataPosition, int indirectionBytes);

    public CDRWriter(org.omg.CORBA.ORB orb, boolean littleEndian, int initialOffset, EncoderOutputStream stream) {
        super(orb, littleEndian, initialOffset, stream);
    }

    public CDRWriter(EncoderOutputStream newStream) {
        super(newStream);
    }

    /**
     * The new stream takes its ORB, byte order, type map and GIOP version from the old one. 4
     * bytes are reserved in the old stream.
     */
    public CDRWriter(EncoderOutputStream oldStream, EncoderOutputStream newStream) {
        this(oldStream.orb(), oldStream.littleEndian(), 0, newStream);
        typeMap = oldStream.getTypeMap();

        oldStream.alignAndReserve(4, 4);

        // The new stream's offsets continue from the old stream's position plus the 4 reserved
        // bytes.
        initialOffset = oldStream.get_offset(true) + 4;

        setGIOPVersion(oldStream.getGIOPMajor(), oldStream.getGIOPMinor(), false);
    }

    public CDRWriter(org.omg.CORBA.ORB orb, byte major, byte minor, EncoderOutputStream stream) {
        super(orb, major, minor, stream);
    }

    public CDRWriter(org.omg.CORBA.ORB orb, int major, int minor, EncoderOutputStream stream) {
        super(orb, major, minor, stream);
    }

    // Apply pending padding up to an 8 byte boundary before the body.
    protected void checkPadding() {
        // The pending 8-byte alignment is applied once, before the first data, and the body start
        // is recorded after it.
        if (paddingPending) {
            paddingPending = false;
            align(8);
            encoderStream.recordBodyPosition();
        }
    }

    protected abstract void pad(int size);

    protected abstract void align(int alignment);

    protected abstract int alignAndReserve(int alignment, int size);

    // Close the current chunk (if any) before sending the fragment, and
    // start a new chunk once the next data is written.
    protected final void completeFragment(int lastDataPosition) {
        // This closes the current chunk only when it has data and the boundary did not fall inside
        // a chunk marker. The block stays open, and startNewChunk is set so the next data begins a
        // continuation chunk in the next fragment.
        if (inBlock && !startNewChunk && !writingChunkMarker) {
            end_block(lastDataPosition, true);
            encoderStream.sendFragment();
            startNewChunk = true;
        } else {
            encoderStream.sendFragment();
            // The fragment ended while the chunk size was being written. The size position is
            // aligned and remembered again so rewriteBlockSize patches the copy in the new buffer.
            if (writingChunkMarker) {
                align(4);
                rememberBlockSizePosition();
            }
        }
        clearEndFlagMarker();
    }

    boolean getStartNewChunk() {
        return startNewChunk;
    }

    void setStartNewChunk(boolean startNewChunk) {
        this.startNewChunk = startNewChunk;
    }

    protected abstract void rememberBlockSizePosition();

    protected abstract void forgetBlockSizePosition();

    protected abstract void writeBlockSizeHere(int size);

    protected abstract void clearEndFlagMarker();

    protected abstract void allocateBuffer();

    // Write the block size placeholder of a new chunk before its first data.
    protected final void checkChunkStart() {
        // The size placeholder for a chunk is written lazily, just before its first data. An
        // opened block that receives no data never gets a chunk header, and end_block discards it.
        if (startNewChunk) {
            // writingChunkMarker tells completeFragment that a fragment boundary fell inside the
            // size placeholder itself. In that case no chunk is closed, and the placeholder
            // position is recorded again in the new fragment. startNewChunk is cleared first so
            // any write reached from writeBlockSizeHere does not emit a second placeholder.
            writingChunkMarker = true;
            startNewChunk = false;
            writeBlockSizeHere(0);
            writingChunkMarker = false;
            inBlock = true;
        }
    }

    public abstract void write_octet(byte i);

    public void write_boolean(boolean b) {
        // The order matters: body padding, then the chunk header, then alignment for the data.
        // Writing data first would place it before its chunk's size field.
        checkPadding();
        checkChunkStart();
        alignAndReserve(1, 1);
        writeBoolean(b);
    }

    public void write_short(short s) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(2, 2);
        writeShort(s, littleEndian);
    }

    public void write_ushort(short s) {
        // Unsigned values share the signed encoding; only the bit pattern is written.
        encoderStream.write_short(s);
    }

    public void write_longlong(long l) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(8, 8);
        writeLongLong(l, littleEndian);
    }

    public void write_ulonglong(long l) {
        encoderStream.write_longlong(l);
    }

    public void write_float(float f) {
        // floatToIntBits collapses every NaN to one canonical pattern, so NaN payload bits are not
        // kept.
        encoderStream.write_long(Float.floatToIntBits(f));
    }

    public void write_double(double d) {
        encoderStream.write_longlong(Double.doubleToLongBits(d));
    }

    public void write_Principal(org.omg.CORBA.Principal p) {
        // The name is written as a length-prefixed octet sequence.
        encoderStream.write_long(p.name().length);
        encoderStream.write_octet_array(p.name(), 0, p.name().length);
    }

    public void write_any(org.omg.CORBA.Any a) {
        if (a == null) {
            throw new org.omg.CORBA.BAD_PARAM("Null Param (5) - any", 1229124101, CompletionStatus.COMPLETED_MAYBE);
        }

        encoderStream.write_TypeCode(a.type());
        a.write_value(encoderStream);
    }

    public void write_TypeCode(org.omg.CORBA.TypeCode tc) {
        if (tc == null) {
            throw new org.omg.CORBA.BAD_PARAM("Null Param (6) - TypeCode", 1229124102, CompletionStatus.COMPLETED_MAYBE);
        }

        TypeCodeImpl tcImpl = null;
        if (tc instanceof TypeCodeImpl) {
            tcImpl = (TypeCodeImpl) tc;
        } else {
            // A TypeCode from another implementation is wrapped so it can be marshalled by
            // TypeCodeImpl.
            tcImpl = new TypeCodeImpl(orb, tc);
        }

        tcImpl.write_value(encoderStream);
    }

    public void writeAnyOpt(Object arg) {
        boolean useOpt = isOptimisedTCVersion();

        // Check if the object is a String
        if (arg instanceof String) {
            writeStringAnyOpt((String) arg, useOpt);
            return;
        }

        // Null is a special case.
        if (arg == null) {
            writeNullAnyOpt(useOpt);
            return;
        }

        // Get the TypeCodeImpl from the value using a ValueUtility
        arg = Utility.autoConnect(arg, orb, false);
        // Strings and null are handled before this point, so they skip autoConnect and type code
        // derivation.
        TypeCodeImpl any_tc = (TypeCodeImpl) ValueUtility.getTypeCode(orb, arg, this);

        if (useOpt) {
            // Check if we've encountered this typecode before
            int pos = getTypePosition(any_tc);
            // getTypePosition returns -1 when an equal TypeCode has not yet been written in this
            // stream.
            if (pos != -1) {
                // the position is not -1, so we have a TC
                // with the same value in the stream already
                writeIndirection(pos);
            } else {
                any_tc.write_value(encoderStream);
            }
        } else {
            any_tc.write_value(encoderStream);
        }

        // Switch on the type code and write accordingly
        int kind = any_tc.kind().value();
        // Values and boxed values are both marshalled as valuetypes. Any other kind raises
        // BAD_PARAM after the TypeCode has already been written.
        if (kind == TCKind._tk_value) {
            encoderStream.write_value((Serializable) arg);
        } else if (kind == TCKind._tk_value_box) {
            encoderStream.write_value((Serializable) arg);
        } else if (kind == TCKind._tk_objref) {
            encoderStream.write_Object((org.omg.CORBA.Object) arg);
        } else if (kind == TCKind._tk_abstract_interface) {
            encoderStream.write_abstract_interface(arg);

        } else {
            throw new org.omg.CORBA.BAD_PARAM("Unexpected type for any", 1229125805, CompletionStatus.COMPLETED_NO);
        }

    }

    /**
     * Implementation of methods called by anys. This allows the "tunnelling" of the extra info without affecting the
     * transient info required by the transient information in the fast path. This returns PENDING_WRITE if the value
     * still has to be written by the caller.
     */
    public final Object fast_writeAnyOpt(Object arg) {
        // This mirrors writeAnyOpt. It returns PENDING_WRITE when the value body remains for the
        // caller, and otherwise returns the value it wrote.
        boolean useOpt = isOptimisedTCVersion();

        // Null is a special case.
        if (arg == null) {
            writeNullAnyOpt(useOpt);
            return arg;
        }

        // check for cross referencing valuetype
        // or RunTime Exceptions
        if (isCollocated && crossReferencePointer != -1) {
            // Unlike writeAnyOpt, a pending collocated cross reference takes precedence over the
            // String and type-code paths.
            encoderStream.write_long(-16);
            encoderStream.write_long(crossReferencePointer);

            crossReferencePointer = -1;
            isCollocated = false;

            return arg;
        }

        // Check if the object is a String
        if (arg instanceof String) {
            writeStringAnyOpt((String) arg, useOpt);
            return arg;
        }

        // Get the TypeCodeImpl from the value using a ValueUtility
        arg = Utility.autoConnect(arg, orb, false);
        TypeCodeImpl any_tc = (TypeCodeImpl) ValueUtility.getTypeCode(orb, arg, this);

        if (useOpt) {
            // Check if we've encountered this typecode before
            int pos = getTypePosition(any_tc);
            if (pos != -1) {
                // the position is not -1, so we have a TC
                // with the same value in the stream already
                writeIndirection(pos);
            } else {
                any_tc.write_value(encoderStream);
            }
        } else {
            any_tc.write_value(encoderStream);
        }

        // Switch on the type code and write accordingly
        int kind = any_tc.kind().value();
        if (kind == TCKind._tk_value) {
            return fastWriteVal((Serializable) arg);
        } else if (kind == TCKind._tk_value_box) {
            return fastWriteVal((Serializable) arg);
        } else if (kind == TCKind._tk_objref) {
            encoderStream.write_Object((org.omg.CORBA.Object) arg);
            return arg;
        } else if (kind == TCKind._tk_abstract_interface) {
            return fast_write_abstract_interface(arg);
        } else {
            throw new org.omg.CORBA.BAD_PARAM("Unexpected type for any", 1229125811, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Write an ANY that contains a String.
     *
     * @param arg
     *            The object in the any - this method assumes it's a <code>java.lang.String</code>
     */
    private final void writeStringAnyOpt(String arg, boolean useOpt) {
        // if the firstStringTc value is -1, then we have not seen a String any.
        // so writing out the stream has to be done the long way
        if ((firstStringTc != -1) && useOpt) {
            // optimisation to the second and subsequent String anys
            writeIndirection(firstStringTc);
        } else {
            // String any being written for the first time
            firstStringTc = BOX_STRING_TC.writeValueOpt(encoderStream);
        }
        // The string itself is written on both paths. With optimisation off, firstStringTc is
        // overwritten by each new TypeCode position.
        encoderStream.write_value(arg);
    }

    /**
     * After the first null any, later ones with optimisation on write only an indirection to its
     * TypeCode followed by a null abstract interface.
     */
    private final void writeNullAnyOpt(boolean useOpt) {
        // if the firstNullTc value is -1, then we have not seen a null any.
        // so writing out the stream has to be handled here. Since we cannot
        // tell what perviously null etc have been written.
        if ((firstNullTc != -1) && useOpt) {
            // A null any was written before. Set the indirection to the first null.
            writeIndirection(firstNullTc);
            encoderStream.write_abstract_interface(null);
        } else {
            // useOldNullTC selects between a value TypeCode with a null value and an abstract
            // interface TypeCode with a null abstract interface.
            if (useOldNullTC()) {
                firstNullTc = TypeCodeImpl.get_primitive_tc(TCKind.tk_value).writeValueOpt(encoderStream);
                encoderStream.write_value(null);
            } else {
                firstNullTc = ABSTRACT_INTERFACE_TC.writeValueOpt(encoderStream);
                encoderStream.write_abstract_interface(null);
            }
        }
    }

    // Implementation of methods for RMI-IIOP Support
    public final void writeIndirection(int index) {
        // Indirections are required to be 4-byte
        // aligned and consume an additional four bytes so the
        // block size of an enclosing chunk can be fudged.
        checkPadding();
        checkChunkStart();

        // Ask for 4 for now - if we find out later that this is
        // a new chunk, then we'll need to go back and add 4 to
        // the block size. We always write 4, but set the number
        // to ask for again to 0 so we don't push the block size.
        //
        addIndirectionBytes = 4;
        alignAndReserve(4, 4);
        // The -1 is the CDR indirection tag. addIndirectionBytes is 4 only while this tag is
        // reserved, so if the reservation opens a new chunk, that chunk's size is later raised by
        // 4 for the offset word that follows. Resetting it to 0 before the second reserve keeps
        // those 4 bytes from being counted twice.
        writeLong(-1, littleEndian);
        addIndirectionBytes = 0;
        alignAndReserve(4, 4);
        // The offset is relative and negative. For example, a target recorded at 16 and a current
        // offset of 48 give -32. Cached positions must therefore come from the same offset base as
        // get_offset().
        writeLong(index - get_offset(), littleEndian);
    }

    // Writes an abstract_interface type to the stream
    public void write_abstract_interface(Object object) {
        final String entryMethod = "write_abstract_interface";

        Trc.begin(CLASS, entryMethod + ":613");
        // The boolean discriminator has already been written by the call: true for an object
        // reference, false for a value.
        if (fast_write_abstract_interface_as_Object(object)) {

            Trc.complete((object == null ? null : object.getClass().getName()), CLASS, entryMethod + ":616");
            return;
        } else {
            try {
                encoderStream.write_value((Serializable) object);
            } catch (java.lang.ClassCastException cce) {
                Trc.ffdc(cce, CLASS, entryMethod + ":622");
                // A Serializable object means the ClassCastException came from deeper in the
                // write, so it is rethrown unchanged. Otherwise the not-serializable error is
                // raised.
                if (object instanceof java.io.Serializable) {
                    throw cce;
                }
                Utility.throwNotSerializableForCorba(object.getClass().getName());
            }
            Trc.complete((object == null ? null : object.getClass().getName()), CLASS, entryMethod + ":632");
        }

    }

    /**
     * The discriminator is written in both outcomes, so callers must not write it again. null,
     * non-CORBA objects and references without a usable delegate all yield false.
     */
    private final boolean fast_write_abstract_interface_as_Object(Object object) {

        // Write false if the object is not an org.omg.CORBA.Obejct
        // or, if it is a Dynamic.DynamicStub, then if the delegate
        // is not set.
        if ((object != null) && (object instanceof org.omg.CORBA.Object)) {

            // A DynamicStub is replaced by the stub it holds before its delegate is inspected.
            if (object instanceof DynamicStub) {
                object = ((DynamicStub) object).getStub();
            }

            org.omg.CORBA.portable.ObjectImpl xRef = (org.omg.CORBA.portable.ObjectImpl) object;

            // A reference with a disconnected delegate is not written
            // as an object reference; the data is sent by value instead.
            try {
                // _get_delegate throws BAD_OPERATION when no delegate is set; that case falls
                // through to writing false.
                if (!(xRef._get_delegate() instanceof DisconnectedDelegate)) {
                    encoderStream.write_boolean(true);
                    encoderStream.write_Object(xRef);
                    return true;
                }
            } catch (org.omg.CORBA.BAD_OPERATION bo) {
                // Ignore this. If we get this exception then the Delegate isnt set.
            }
        }

        encoderStream.write_boolean(false);
        return false;
    }

    /**
     * This returns PENDING_WRITE if the value still has to be written by the caller.
     */
    public final Object fast_write_abstract_interface(Object object) {

        // When false was written, the object is sent as a value and may come back as
        // PENDING_WRITE.
        if (fast_write_abstract_interface_as_Object(object)) {
            return object;
        } else {
            return fastWriteVal((Serializable) object);
        }
    }

    public void write_value(Serializable object, java.lang.Class clz) {
        encoderStream.write_value(object);
    }

    /**
     * Values handled on the fast path are finished there. Otherwise the header is already written,
     * and the body is written here by the ValueHandler.
     */
    public final void write_value(Serializable arg, String rep_id) {
        final String entryMethod = "write_value";

        Object result = fastWriteVal(arg, rep_id);

        if (result != EncoderOutputStream.PENDING_WRITE) {
            return;
        } else {

            boolean useGlobalValueHandler = false;
            try {
                // A pooled ValueHandler is borrowed only when none is set. It is returned and the
                // field cleared in finally, even on failure.
                if (valueHandler == null) {
                    useGlobalValueHandler = true;
                    valueHandler = ValueHandlerPool.getValueHandler();
                }

                // This copy must be taken before writeValue. Nested values written by the handler
                // call fastWriteVal, which overwrites prevMustChunk, so this value's outer
                // chunking state would otherwise be lost.
                boolean currentMustChunk = prevMustChunk;

                valueHandler.writeValue(encoderStream, currentObject, streamFormatVersion);
                postFastWriteVal(currentMustChunk);

            } catch (OutOfMemoryError ex) {
                Trc.ffdc("Caught OOM: " + ex, CLASS, entryMethod + ":703");
                throw new org.omg.CORBA.NO_MEMORY("Unable to write value : " + ex.getMessage(), 1229126020, CompletionStatus.COMPLETED_NO);
            } finally {
                if (useGlobalValueHandler) {
                    ValueHandlerPool.returnValueHandler(valueHandler);
                    valueHandler = null;
                }
            }

        }
    }

    public void write_value(Serializable object) {
        write_value(object, (String) null);
    }

    /**
     * This closes this value's chunk and writes its end tag when it was chunked. It then restores
     * the outer chunking state and, if the outer value chunks, opens a new block for the outer
     * value's remaining data.
     */
    public final void postFastWriteVal(boolean currentMustChunk) {
        if (mustChunk) {
            end_block();
            writeEndTag(true);
        } else {
            writeEndTag(false);
        }

        mustChunk = currentMustChunk;
        if (mustChunk)
            start_block();
    }

    public final Object fastWriteVal(Serializable arg) {
        return fastWriteVal(arg, null);
    }

    /**
     * Returns PENDING_WRITE only for values that are not null, already cached, String, Class,
     * ValueBase or IDLEntity. In that case nothing has been written except possibly closing the
     * enclosing block.
     */
    private final Object fastWriteValInternal(Serializable arg, String rep_id) {
        // Handle null
        if (arg == null) {
            // 0 is the CDR null value tag.
            encoderStream.write_long(0);
            return arg;
        }

        Object objectInfo = null;

        // see if we already encountered this instance.
        if (valueCache != null) {
            // Lookup is by identity, so an equal but distinct object is written in full again.
            objectInfo = valueCache.get(arg);
            if (objectInfo != null) {
                Integer objPos = (Integer) objectInfo;
                writeIndirection(objPos.intValue());
                return arg;
            }
        }
        // check for cross referencing valuetype
        // or RunTime Exceptions
        if (isCollocated && crossReferencePointer != -1) {
            // A pending collocated cross reference is written as the marker -16 followed by the
            // pointer. Both fields are then reset, so only the next value written uses it.
            encoderStream.write_long(-16);
            encoderStream.write_long(crossReferencePointer);

            crossReferencePointer = -1;
            isCollocated = false;

            return arg;
        }

        // mustChunk is captured before writing, because writeValueBase and writeIDLEntity force it
        // to true. postFastWriteVal restores this value afterwards.
        boolean currentMustChunk = mustChunk;
        // A value header must not be inside the enclosing chunk, so the open block is closed
        // first. postFastWriteVal reopens it if the outer value is still chunking.
        if (inBlock)
            end_block();

        if (arg instanceof String) {
            writeString((String) arg);
        }

        else if (arg instanceof java.lang.Class) {
            if (rep_id == null) {
                writeClass(RepositoryId.kClassDescValueRepID, (java.lang.Class) arg);
            } else {
                writeClass(rep_id, (java.lang.Class) arg);
            }
        }

        else if (arg instanceof ValueBase) {
            ValueBase valueBase = (ValueBase) arg;
            java.lang.Class clz = arg.getClass();
            writeValueBase(valueBase, clz);
        }

        else if (arg instanceof IDLEntity) {
            writeIDLEntity((IDLEntity) arg);
        }

        // We've got some kind of custom value or serializable
        // object, so return PENDING_WRITE and let the caller
        // perform the write_value and invoke postFastWriteVal.
        else {
            return EncoderOutputStream.PENDING_WRITE;
        }

        postFastWriteVal(currentMustChunk);

        return arg;
    }

    public final Object fastWriteVal(Serializable obj, String rep_id) {
        // Give the installed ValueWriteTransformer an opportunity to replace the value
        Serializable arg = writeValueTransformer.transformValue(obj, getPartnerMajor());

        // Attempt to write the value assuming it is an instance
        // of ValueBase, IDLEntity, Class, or String.
        Object result = fastWriteValInternal(arg, rep_id);
        if (result != EncoderOutputStream.PENDING_WRITE) {
            return result;
        }

        // The value could not be written on the fast path. Write the
        // value header here and leave the value body to the caller.
        Serializable serializableArg = arg;

        // Remember the chunking state to restore after the value is written.
        prevMustChunk = mustChunk;

        // The value header is written here, but the body is left to the caller. Because this
        // method returns PENDING_WRITE, the caller must write the body and then call
        // postFastWriteVal.
        boolean currentMustChunk = mustChunk;

        java.lang.Class clz = serializableArg.getClass();

        // Value types
        String idl_name;

        // Packed objects
        if (PackedObjectSupportCheck.isPackedObject(clz)) {
            // Packed objects are always written with an unchunked tag. The identity entry is added
            // before the element types so a cycle back to this object becomes an indirection.
            boolean isMixedPacked = PackedObject.isMixedPacked(clz);

            // write value tag to stream
            int vtag = writeValueTag(false, false, clz);

            // add to cache before encoding element types so that we detect
            // a cycle.
            updateIndirectionTable(vtag, serializableArg, serializableArg);

            if (isMixedPacked) {
                writeRepositoryId("MPO:2.0");
                write_wstring(clz.getName());
            } else {
                writeRepositoryId("SPO:2.0");
            }

            currentObject = serializableArg;
            return EncoderOutputStream.PENDING_WRITE;
        } else if (clz.isArray()) {
            idl_name = RepositoryId.createSequenceRepID(clz, getOldSUID(), getPartnerMajor(), getPartnerMinor());

            int vtag;
            if (mustChunk) {
                vtag = writeValueTag(true, false, clz);

                // add to cache even before encoding element types so that we detect
                // a cycle.
                updateIndirectionTable(vtag, serializableArg, serializableArg);

                writeRepositoryId(idl_name);

                start_block();
                // A chunked value takes one nesting level. writeEndTag gives it back.
                end_flag--;

            } else {
                vtag = writeValueTag(false, false, clz);

                // add to cache even before encoding element types so that we detect
                // a cycle.
                updateIndirectionTable(vtag, serializableArg, serializableArg);

                writeRepositoryId(idl_name);
                // Add any empty empty end flag for old versions...
                if (useOldNestingDepths())
                    end_flag--;
            }

            currentObject = serializableArg;
            return EncoderOutputStream.PENDING_WRITE;

        }

        // Serializable/Externalizable value types
        else {
            Serializable replacement;
            ObjectStreamClass osc = ObjectStreamClass.lookup(clz, getPartnerMajor(), getPartnerMinor());

            // A null replacement is written as the null value tag 0 and returned, not as
            // PENDING_WRITE, so the caller writes nothing more for it.
            replacement = osc.writeReplace(serializableArg);
            if (replacement != serializableArg) {

                // Handle null
                if (replacement == null) {
                    encoderStream.write_long(0);
                    return replacement;
                }

                java.lang.Class replacementClazz = clz;
                clz = replacement.getClass();

                // A change of type requires the ObjectStreamClass of the replacement.
                if (clz != replacementClazz) {
                    Trc.info(replacementClazz, clz, CLASS, "fastWriteVal:885");
                    osc = ObjectStreamClass.lookup(clz, getPartnerMajor(), getPartnerMinor());
                }

                // A replacement that is a String, Class, ValueBase or IDLEntity is completed on
                // the fast path. Otherwise the header is written for the replacement's class.
                Object replacementResult = fastWriteValInternal(replacement, rep_id);
                if (replacementResult != EncoderOutputStream.PENDING_WRITE) {
                    return replacementResult;
                }
            }

            // Custom-marshalled classes always require chunking.
            if (osc.isCustomIDL()) {
                mustChunk = true;
            }

            String rmi_iiop_rep_id = RepositoryId.createForJavaType(clz, getOldSUID(), getPartnerMajor(), getPartnerMinor());

            int vtag;
            if (mustChunk) {
                vtag = writeValueTag(true, false, clz);

                // add to cache even before encoding element types so that we detect
                // a cycle. Add both the replacement and serializableArg
                updateIndirectionTable(vtag, replacement, serializableArg);

                writeRepositoryId(rmi_iiop_rep_id);

                // Both the replacement and the original are cached under the same tag, so a later
                // occurrence of either is written as an indirection.
                end_flag--;
                start_block();

            } else {
                vtag = writeValueTag(false, false, clz);

                // add to cache even before encoding element types so that we detect
                // a cycle. Add both the replacement and serializableArg
                updateIndirectionTable(vtag, replacement, serializableArg);

                writeRepositoryId(rmi_iiop_rep_id);
                // Add empty end flag for old versions...
                if (useOldNestingDepths())
                    end_flag--;
            }

            currentObject = replacement;
            return EncoderOutputStream.PENDING_WRITE;
        }
    }

    /**
     * The boxed value is cached after its repository ID has been written.
     */
    public void write_value(Serializable object, BoxedValueHelper factory) {
        try {
            if (object == null) { // handle null pointer
                encoderStream.write_long(0);
                return;
            }

            // A value already in this stream becomes an indirection to its tag.
            if ((valueCache != null) && valueCache.containsKey(object)) {
                writeIndirection(((Integer) valueCache.get(object)).intValue());
                return;
            }

            // Remember the previous chunk depth for the nested
            // chunks.
            boolean currentMustChunk = mustChunk;

            int vtag;
            if (mustChunk) {
                if (inBlock) {
                    end_block();
                }

                vtag = writeValueTag(true, false, object.getClass());
                writeRepositoryId(factory.get_id());

                updateIndirectionTable(vtag, object, object);
                start_block();

                end_flag--;
            } else {
                vtag = writeValueTag(false, false, object.getClass());
                writeRepositoryId(factory.get_id());

                updateIndirectionTable(vtag, object, object);

                // Place an empty end flag for old versions.
                if (useOldNestingDepths())
                    end_flag--;
            }

            factory.write_value(encoderStream, object);

            postFastWriteVal(currentMustChunk);

        } catch (OutOfMemoryError ex) {
            final String entryMethod = "write_value(Serializable,BoxedValueHelper)";
            Trc.ffdc("Caught OOM: " + ex, CLASS, entryMethod + ":960");
            throw new org.omg.CORBA.NO_MEMORY("Unable to write value : " + ex.getMessage(), 1229126021, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * This always opens a chunked value without a codebase. The caller must pair it with
     * end_value.
     */
    public final void start_value(String rep_id) {
        end_block();

        // Handle nested chunks now.
        mustChunk = true;
        writeValueTag(true, false, null);

        writeRepositoryId(rep_id);
        start_block();
        end_flag--;
    }

    /**
     * This closes the value's chunk, writes its end tag and reopens a block for the data that
     * follows.
     */
    public final void end_value() {
        end_block();

        // Terminate the value with a tag.
        // This will be closing the most recent value type
        // opened up in the stream.
        writeEndTag(true);

        // Start a new block for the data that follows.
        start_block();
    }

    /**
     * Write a sequence of <code>boolean</code>s to the stream, ensuring that chunk and alignment is taken into account.
     */
    public void write_boolean_array(boolean[] v, int offset, int length) {
        if (v == null) {
            throw new org.omg.CORBA.BAD_PARAM("Null Param (7) - boolean array", 1229124103, CompletionStatus.COMPLETED_MAYBE);
        }

        // A zero or negative length returns before padding or chunk start, so no chunk is opened
        // for an empty array.
        if (length <= 0) {
            return;
        }

        checkPadding();
        checkChunkStart();

        int available = 0;
        int elementsProcessed = 0;

        while (elementsProcessed < length) {
            // alignAndReserve may reserve less than requested when the buffer fills. Its result is
            // used as the number of elements to write before reserving again.
            available = alignAndReserve(1, length - elementsProcessed);
            int rightEdge = elementsProcessed + available;
            while (elementsProcessed < rightEdge) {
                writeBoolean(v[offset + elementsProcessed]);
                elementsProcessed++;
            }
        }
    }

    /**
     * Write a sequence of <code>short</code>s to the stream, ensuring that chunk and alignment is taken into account.
     */
    public void write_short_array(short[] v, int offset, int length) {
        if (v == null) {
            throw new org.omg.CORBA.BAD_PARAM("Null Param (10) - short_array", 1229124106, CompletionStatus.COMPLETED_MAYBE);
        }

        if (length <= 0) {
            return;
        }

        checkPadding();
        checkChunkStart();

        int available = 0;
        int elementsProcessed = 0;

        while (elementsProcessed < length) {
            available = alignAndReserve(2, (length - elementsProcessed) * 2);
            int rightEdge = elementsProcessed + available;
            while (elementsProcessed < rightEdge) {
                writeShort(v[offset + elementsProcessed], littleEndian);
                elementsProcessed++;
            }
        }
    }

    /**
     * Write a sequence of <code>short</code>s to the stream, ensuring that chunk and alignment is taken into account.
     */
    public void write_ushort_array(short[] v, int offset, int length) {
        encoderStream.write_short_array(v, offset, length);
    }

    /**
     * Write a sequence of <code>int</code>s to the stream, ensuring that chunk and alignment is taken into account.
     */
    public void write_long_array(int[] v, int offset, int length) {
        if (v == null) {
            throw new org.omg.CORBA.BAD_PARAM("Null Param (11) - ushort_array", 1229124107, CompletionStatus.COMPLETED_MAYBE);
        }

        if (length <= 0) {
            return;
        }

        checkPadding();
        checkChunkStart();

        int available = 0;
        int elementsProcessed = 0;

        while (elementsProcessed < length) {
            available = alignAndReserve(4, (length - elementsProcessed) * 4);
            int rightEdge = elementsProcessed + available;
            while (elementsProcessed < rightEdge) {
                writeLong(v[offset + elementsProcessed], littleEndian);
                elementsProcessed++;
            }
        }
    }

    /**
     * Write a sequence of <code>int</code>s to the stream, ensuring that chunk and alignment is taken into account.
     */
    public void write_ulong_array(int[] v, int offset, int length) {
        encoderStream.write_long_array(v, offset, length);
    }

    /**
     * Write a sequence of <code>long</code>s to the stream, ensuring that chunk and alignment is taken into account.
     */
    public void write_longlong_array(long[] v, int offset, int length) {
        if (v == null) {
            throw new org.omg.CORBA.BAD_PARAM("Null Param (12) - ulong_array", 1229124108, CompletionStatus.COMPLETED_MAYBE);
        }

        if (length <= 0) {
            return;
        }

        checkPadding();
        checkChunkStart();

        int available = 0;
        int elementsProcessed = 0;

        while (elementsProcessed < length) {
            available = alignAndReserve(8, (length - elementsProcessed) * 8);
            int rightEdge = elementsProcessed + available;
            while (elementsProcessed < rightEdge) {
                writeLongLong(v[offset + elementsProcessed], littleEndian);
                elementsProcessed++;
            }
        }
    }

    /**
     * Write a sequence of <code>long</code>s to the stream, ensuring that chunk and alignment is taken into account.
     */
    public void write_ulonglong_array(long[] v, int offset, int length) {
        encoderStream.write_longlong_array(v, offset, length);
    }

    /**
     * Write a sequence of <code>float</code>s to the stream, ensuring that chunk and alignment is taken into account.
     */
    public void write_float_array(float[] v, int offset, int length) {
        if (v == null) {
            throw new org.omg.CORBA.BAD_PARAM("Null Param (13) - ulonglong_array", 1229124109, CompletionStatus.COMPLETED_MAYBE);
        }

        if (length <= 0) {
            return;
        }

        checkPadding();
        checkChunkStart();

        int available = 0;
        int elementsProcessed = 0;
        int pos = 0;

        while (elementsProcessed < length) {
            available = alignAndReserve(4, (length - elementsProcessed) * 4);
            int rightEdge = elementsProcessed + available;
            while (elementsProcessed < rightEdge) {
                writeLong(Float.floatToIntBits(v[offset + elementsProcessed]), littleEndian);
                elementsProcessed++;
            }
        }
    }

    /**
     * Write a sequence of <code>double</code>s to the stream, ensuring that chunk and alignment is taken into account.
     */
    public void write_double_array(double[] v, int offset, int length) {
        if (v == null) {
            throw new org.omg.CORBA.BAD_PARAM("Null Param (14) - double_array", 1229124110, CompletionStatus.COMPLETED_MAYBE);
        }

        if (length <= 0) {
            return;
        }

        checkPadding();
        checkChunkStart();

        int available = 0;
        int elementsProcessed = 0;

        while (elementsProcessed < length) {
            available = alignAndReserve(8, (length - elementsProcessed) * 8);
            int rightEdge = elementsProcessed + available;
            while (elementsProcessed < rightEdge) {
                writeLongLong(Double.doubleToLongBits(v[offset + elementsProcessed]), littleEndian);
                elementsProcessed++;
            }
        }
    }

    public final void write_string_array(String[] v, int offset, int length) {
        if (v == null) {
            throw new org.omg.CORBA.BAD_PARAM("Null Param (15) - string_array", 1229124111, CompletionStatus.COMPLETED_MAYBE);
        }

        // No length check is needed; a length of 0 or less writes nothing.
        for (int i = 0; i < length; i++) {
            encoderStream.write_string(v[i + offset]);
        }
    }

    public final void write_any_array(org.omg.CORBA.Any[] v, int offset, int length) {
        for (int i = 0; i < length; i++) {
            encoderStream.write_any(v[i + offset]);
        }
    }

    /**
     * Reset the buffer data of the stream. The end flag is reset when the buffer data was reset.
     */
    public final void reset() {
        // end_flag is reset only when resetBufferData reports true.
        boolean setAppBuffer = resetBufferData();

        // Reset end block flag
        if (setAppBuffer) {
            end_flag = 0;
        }
    }

    protected abstract boolean resetBufferData();

    private final void updateValueCache(int vtag, Object arg) {

        // For partners that need the old Throwable format, stack trace elements are not cached.
        // Each occurrence is then written in full instead of as an indirection.
        if (((arg instanceof java.lang.StackTraceElement[]) || (arg instanceof java.lang.StackTraceElement))
                && PartnerVersionUtil.needOldThrowable(getPartnerMajor(), getPartnerMinor())) {
            // do nothing
        } else {
            valueCache.put(arg, vtag);
        }
    }

    /**
     * The original and its replacement map to the same tag, so either one resolves to the same
     * value record.
     */
    private final void updateIndirectionTable(int vtag, Object obj, Object serializableObj) {
        if (valueCache == null) {
            valueCache = new IdentityHashtable(); // lazy initialization
        }

        updateValueCache(vtag, obj);
        if (serializableObj != obj) {
            updateValueCache(vtag, serializableObj);
        }

        // Collocated writes also record field information under the tag.
        if (isCollocated) {
            setSerializedFieldsInfo(vtag, obj);
        }
    }

    private final void writeRepositoryId(String rep_id) {
        boolean alternativeCDREncoding = interop.useAlternativeRepIDEncoding.inUse();

        // In this mode the cache key is the unescaped form, so escaped and unescaped spellings of
        // one ID share an entry.
        if (alternativeCDREncoding) {
            // Convert the given repository ID string into a normalised Java
            // Unicode form.
            rep_id = RepositoryId.unescape(rep_id);
        }

        // see if we already encountered this repository id.
        if (repositoryIdCache != null && repositoryIdCache.containsKey(rep_id)) {
            // A repeated repository ID is written as an indirection to the length field of its
            // first occurrence.
            Integer objectInfo = (Integer) repositoryIdCache.get(rep_id);
            writeIndirection(objectInfo.intValue());
            return;
        }

        // Optimize the repositoryId marshalling by caching the
        // string as a null terminated octet array.
        byte[] bytes = null;
        if (!alternativeCDREncoding) {
            bytes = RepositoryId.getByteArray(rep_id);

            // The value is expected to get serialized many times, but
            // it has never been serialized yet, so fill it in.
            if (bytes == null) {
                // The encoded form is NUL-terminated, and the length includes the NUL. For
                // example, "IDL:A:1.0" has 9 characters, giving 10 bytes and a written length of
                // 10.
                int bytesLength = rep_id.length() + 1;
                bytes = new byte[bytesLength];

                char[] rep_idArray = rep_id.toCharArray();
                for (int i = 0; i < rep_idArray.length; i++) {
                    // Check whether the character fits in a single octet and
                    // throw an exception if not.
                    if (rep_idArray[i] > 255) {
                        // Each character must fit in one octet; any code above 255 aborts the
                        // write with INTERNAL.
                        throw new INTERNAL("Tried to marshal a Repository ID containing characters that are not part of the ISO Latin-1 character set. Repository ID=" + rep_id, 1229125061, CompletionStatus.COMPLETED_NO);
                    }
                    // Single octet in the Latin-1 range. Marshal it as-is
                    bytes[i] = (byte) rep_idArray[i];
                }
                bytes[bytesLength - 1] = 0;

                // Cache the encoded stringified name for other objects.
                RepositoryId.setByteArray(rep_id, bytes);
            }
        }
        // In alternative encoding mode, marshal it using tcs encoding.
        else {
            // In alternative mode the bytes are not taken from or stored in the shared
            // RepositoryId byte cache.
            bytes = convertStringToTcsBytes(rep_id);
        }

        // length field
        int length = bytes.length;

        // Align at a four byte boundary and allocate 4 for the
        // length and n for the array and write the length.
        checkPadding();
        checkChunkStart();
        // The length field and all the bytes are reserved together after 4-alignment.
        alignAndReserve(4, 4 + length);
        writeLong(length, littleEndian);

        // Assure that the cache for this stream exists.
        if (repositoryIdCache == null) {
            repositoryIdCache = new Hashtable();
        }

        // Remember the position of the repository ID's length field.
        repositoryIdCache.put(rep_id, get_offset() - 4);

        // The cached position is get_offset() minus 4, which is the length field just written, not
        // the first byte of the string.
        write_octet_array(bytes, 0, length, false);
    }

    /**
     * IDL entities are always chunked. The body is written by the static write(OutputStream, type)
     * method of the type's "Helper" class, loaded with the type's codebase and class loader.
     */
    private void writeIDLEntity(IDLEntity entity) {
        mustChunk = true;
        java.lang.Class clz = entity.getClass();
        String rep_id = RepositoryId.createForJavaType(clz, false, getPartnerMajor(), getPartnerMinor());
        String codebase = javax.rmi.CORBA.Util.getCodebase(clz);

        // Make room for the vtag and record it for caching
        int vtag = writeValueTag(true, false, clz);

        updateIndirectionTable(vtag, entity, entity);

        // Write the repository ID and then place the correct headers
        // in the stream, then exploit the generated helper class.
        // The helper has the logic to marshal the object.
        writeRepositoryId(rep_id);

        // Helper results in a normal (null) end flag
        // being sent.
        end_flag--;

        start_block();

        try {
            ClassLoader classLoader = (clz == null) ? null : clz.getClassLoader();
            String helperClassName = (clz.getName() + "Helper");
            final java.lang.Class helper = Utility.loadClassForClass(helperClassName, codebase, classLoader, clz, classLoader);

            final java.lang.Class[] intfParamType = { org.omg.CORBA.portable.OutputStream.class, clz };

            // The method lookup runs inside doPrivileged. A NoSuchMethodException comes out as
            // PrivilegedActionException and is reported as MARSHAL.
            java.lang.reflect.Method writeMethod = (java.lang.reflect.Method) java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction() {
                public Object run() throws NoSuchMethodException {
                    return helper.getMethod("write", intfParamType);
                }
            });

            Object[] writeArgs = new Object[2];
            writeArgs[0] = encoderStream;
            writeArgs[1] = entity;

            writeMethod.invoke(null, writeArgs);
        } catch (java.lang.ClassNotFoundException cnfe) {
            Trc.ffdc(cnfe, CLASS, "writeIDLEntity:1426");
            MARSHAL marshal = new MARSHAL("ClassNotFoundException: " + cnfe.getMessage(), 1229125798, CompletionStatus.COMPLETED_NO);
            marshal.initCause(cnfe);
            throw (marshal);
        } catch (java.security.PrivilegedActionException pae) {
            Exception cause = pae.getException();
            Trc.ffdc(cause, CLASS, "writeIDLEntity:1434");
            MARSHAL marshal = new MARSHAL("PrivilegedActionException:" + cause.getMessage(), 1229125799, CompletionStatus.COMPLETED_NO);
            marshal.initCause(cause);
            throw (marshal);
        } catch (java.lang.IllegalAccessException iae) {
            Trc.ffdc(iae, CLASS, "writeIDLEntity:1441");
            MARSHAL marshal = new MARSHAL("IllegalAccessException :" + iae.getMessage(), 1229125800, CompletionStatus.COMPLETED_NO);
            marshal.initCause(iae);
            throw (marshal);
        } catch (java.lang.reflect.InvocationTargetException ite) {
            Throwable targetEx = ite.getTargetException();
            // BAD_PARAM from the helper is rethrown unchanged, and ThreadDeath is never wrapped.
            // Other non-Exception throwables become MARSHAL.
            if (targetEx instanceof org.omg.CORBA.BAD_PARAM) {
                Trc.ffdc((Exception) targetEx, CLASS, "writeIDLEntity:1450");
                throw (org.omg.CORBA.BAD_PARAM) targetEx;
            }
            if (targetEx instanceof java.lang.ThreadDeath) {
                throw (java.lang.ThreadDeath) targetEx;
            }
            if (!(targetEx instanceof Exception)) {
                Trc.ffdc(targetEx + ":" + targetEx.getMessage(), CLASS, "writeIDLEntity:1458");
                MARSHAL marshal = new MARSHAL("InvocationTargetException:" + targetEx.getMessage(), 1229125801, CompletionStatus.COMPLETED_NO);
                marshal.initCause(targetEx);
                throw marshal;
            }

            Trc.ffdc((Exception) targetEx, CLASS, "writeIDLEntity:1456");
            MARSHAL marshal = new MARSHAL("InvocationTargetException:" + targetEx.getMessage(), 1229125801, CompletionStatus.COMPLETED_NO);
            marshal.initCause(targetEx);
            throw marshal;

        }
    }

    private void writeIDLValue(Serializable value, String repositoryId) {

        // Streamable values write themselves, custom values marshal themselves, and any other
        // value is written through its helper.
        if (value instanceof org.omg.CORBA.portable.StreamableValue) {
            // Streamable writes itself
            ((org.omg.CORBA.portable.StreamableValue) value)._write(encoderStream);
        } else if (value instanceof org.omg.CORBA.portable.CustomValue) {
            // Write the custom value
            ((org.omg.CORBA.portable.CustomValue) value).marshal(encoderStream);
        } else {
            // Get the value's helper and write it
            Utility.getHelper(value.getClass(), null, repositoryId).write_value(encoderStream, value);
        }
    }

    // Writes the end tag if requested and keeps end_flag positioned for nesting.
    private void writeEndTag(boolean hasEnd) {

        // This keeps end_flag balanced with the decrements made when a value header is written.
        // With the newer nesting depths, only values that write an end tag were decremented, so
        // only they increment it here. With old depths, every value was decremented, so it always
        // increments. For example, end_flag starts at 0, a chunked value takes it to -1, the end
        // tag -1 is written, and the flag returns to 0.
        if (hasEnd) {
            writeEndTag(end_flag);
            if (!useOldNestingDepths()) {
                end_flag++;
            }
        }
        if (useOldNestingDepths()) {
            // keep end_flags properly positioned for nesting of
            // valuetypes of any depth.
            end_flag++;
        }
    }

    private void writeClass(String rep_id, java.lang.Class clazz) {
        if (mustChunk) {
            int vtag = writeValueTag(true, false, null);
            updateIndirectionTable(vtag, clazz, clazz);

            // A null rep_id falls back to the class descriptor repository ID.
            if (rep_id != null) {
                writeRepositoryId(rep_id);
            } else {
                writeRepositoryId(RepositoryId.kClassDescValueRepID);
            }

            start_block();
            end_flag--;

            Utility.writeClassValue(encoderStream, clazz);

        } else {
            int vtag = writeValueTag(false, false, null);
            updateIndirectionTable(vtag, clazz, clazz);

            if (rep_id != null) {
                writeRepositoryId(rep_id);
            } else {
                writeRepositoryId(RepositoryId.kClassDescValueRepID);
            }

            if (useOldNestingDepths())
                end_flag--;

            Utility.writeClassValue(encoderStream, clazz);
        }
    }

    private void writeString(String str) {
        if (mustChunk) {
            int vtag = writeValueTag(true, false, null);
            updateIndirectionTable(vtag, str, str);

            // Strings are sent as boxed wide-string values.
            writeRepositoryId("IDL:omg.org/CORBA/WStringValue:1.0");

            start_block();
            end_flag--;

            encoderStream.write_wstring(str);
        } else {
            int vtag = writeValueTag(false, false, null);

            updateIndirectionTable(vtag, str, str);

            writeRepositoryId("IDL:omg.org/CORBA/WStringValue:1.0");

            if (useOldNestingDepths())
                end_flag--;

            encoderStream.write_wstring(str);
        }
    }

    private void writeValueBase(ValueBase valueBase, java.lang.Class clz) {
        mustChunk = true;
        // Make room for the vtag and record it for caching
        int vtag = writeValueTag(true, false, clz);

        updateIndirectionTable(vtag, valueBase, valueBase);

        // Write the repository ID and then place the correct headers
        // in the stream, then write the value itself.
        String rep_id = valueBase._truncatable_ids()[0];
        // The first truncatable ID is the most derived one and is used as the value's repository
        // ID.
        writeRepositoryId(rep_id);

        end_flag--;

        start_block();

        writeIDLValue(valueBase, rep_id);

    }

    public void write_Abstract(java.lang.Object obj) {
        encoderStream.write_abstract_interface(obj);
    }

    public void write_Value(java.io.Serializable obj) {

        encoderStream.write_value(obj);
    }

    /**
     * This releases the identity cache and ValueHandler so a closed writer keeps no references to
     * written values.
     */
    public void close() {
        typeMap = null;
        currentObject = null;

        if (valueCache != null) {
            valueCache.clear();
            valueCache = null;
        }
        if (valueHandler != null) {
            valueHandler.reset();
            valueHandler = null;
        }
        serializedFieldsInfo.clear();
        serializedFieldsInfo = null;
    }

    /**
     * The writer itself cannot be Java-serialized.
     */
    private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
        NotSerializableException nsex = new java.io.NotSerializableException(this.getClass().getName());
        Trc.ffdc(nsex, CLASS, "writeObject:1618");
        throw nsex;
    }

    /**
     * Writes the given number of padding bytes.
     */
    public void writeSpecialPadding(int specialPadding) {
        // Each padding byte is one false boolean, written without alignment, padding or chunk
        // checks.
        for (int i = 0; i < specialPadding; i++) {
            writeBoolean(false);
        }
    }

}
