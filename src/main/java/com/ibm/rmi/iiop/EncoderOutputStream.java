package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
   Output stream for the Encoder. All operations are delegated to a
   DataValueWriter, which is either a CDR or an IDR (schema) stream.
*/
public class EncoderOutputStream extends com.ibm.CORBA.iiop.CDROutputStream implements org.omg.CORBA.DataOutputStream, org.omg.CORBA.portable.ValueOutputStream, PartnerVersion {
    private static final String CLASS = EncoderOutputStream.class.getName();
    /**
     * Identity sentinels: each is a distinct Object, so only a reference comparison can match
     * them.
     */
    public static final Object PENDING_WRITE = new Object();
    public static final Object PREVIOUS_WRITE = new Object();
    /**
     * Assigned by every constructor and replaced only by switchIfSchemaEnabled. Every delegating
     * method below dereferences it.
     */
    protected DataValueWriter writer = null;

    private static final long serialVersionUID = 0L;

    //The writer can be switched between CDR and IDR dynamically; this flag tells whether the IDR (schema) stream is used.
    protected boolean useSchemaForStream;

    /**
     * Creates a new encoder output stream.
     */
    public EncoderOutputStream(org.omg.CORBA.ORB orb) {
        // Big-endian CDR writer with bufSize 0. The schema flag stays false.
        this(orb, false);
    }

    /**
     * Creates an encoder output stream using the given writer.
     */
    public EncoderOutputStream(DataValueWriter valueWriter) {
        // The writer is stored as given, and useSchemaForStream stays false whatever kind of
        // writer is passed in.
        writer = valueWriter;
    }

    /**
     * Creates a new encoder output stream.
     */
    public EncoderOutputStream(org.omg.CORBA.ORB orb, byte major, byte minor) {
        // this(orb, false) has already created a big-endian CDR writer, and that writer receives
        // the GIOP version.
        this(orb, false);
        setGIOPVersion(major, minor, false);
    }

    /**
     * Creates a new encoder output stream.
     */
    public EncoderOutputStream(org.omg.CORBA.ORB orb, boolean littleEndian) {
        this(orb, littleEndian, 0);
    }

    /**
     * Creates a new encoder output stream.
     */
    public EncoderOutputStream(org.omg.CORBA.ORB orb, boolean littleEndian, int bufSize) {
        // The CDR writer gets this stream as a back-reference. useSchemaForStream stays false, so
        // this constructor and every one chained to it produce a CDR stream.
        writer = new CDROutputStream(orb, littleEndian, bufSize, this);
    }

    /**
     * Creates a new encoder output stream.
     */
    public EncoderOutputStream(org.omg.CORBA.ORB orb, int charCodeSet, int wcharCodeSet) {
        // The code sets go to the CDR writer created by this(orb, false).
        this(orb, false);
        setCodeSets(charCodeSet, wcharCodeSet);
    }

    /**
     * Creates an encoder output stream using the ORB returned by
     * org.omg.CORBA.ORB.init().
     */
    public EncoderOutputStream() {
        // use orb.init to create a base ORB if necessary
        this(org.omg.CORBA.ORB.init(), false, 0);
    }

    /**
     * Copy existing EncoderOutputStream, keeping the same kind of
     * writer (IDR or CDR) and the schema setting.
     */
    public EncoderOutputStream(EncoderOutputStream stream) {
        // The copy keeps the source's writer kind and schema flag. The new writer is built from
        // the source stream and points back to this one.
        if (stream.getWriter() instanceof IDROutputStream) {
            writer = new IDROutputStream(stream, this);
        } else {
            writer = new CDROutputStream(stream, this);
        }
        useSchemaForStream = stream.isSchemaEnabledForStream();
    }

    public EncoderOutputStream(org.omg.CORBA.ORB orb, Connection connection) {
        // Use the IDR (schema) stream only if the ORB supports schema
        // and the partner of the connection supports it too.
        if (orb instanceof com.ibm.rmi.corba.ORB) {
            // Only this ORB type can enable schema. For any other ORB the flag keeps its default
            // false and a CDR writer is used.
            useSchemaForStream = ((com.ibm.rmi.corba.ORB)orb).isSchemaEnabled();
            // Partner values 0 and -1 force CDR even when the ORB enables schema.
            if ((connection.getPartnerExtended() == 0) || (connection.getPartnerExtended() == -1)) {
                useSchemaForStream = false;
            } else {
                useSchemaForStream = (useSchemaForStream && PartnerVersionUtil.isUseSchemaEnabled(connection.getPartnerExtended()));
            }
        }
        if (useSchemaForStream) {
            writer = new IDROutputStream(orb, false, 0, this);
        } else {
            writer = new CDROutputStream(orb, false, 0, this);
        }
        Trc.info("useSchemaForStream --> " + useSchemaForStream, " writer " + writer, CLASS, "init<orb, conn>:145");
        // Runs after the writer is chosen, so the connection info reaches the writer actually in
        // use.
        writer.setConnectionInfo(connection);
    }

    public EncoderOutputStream(org.omg.CORBA.ORB orb, boolean littleEndian, boolean isSchemaEnabledForStream) {
        // The caller decides directly here. No ORB type or partner check is made.
        if (isSchemaEnabledForStream) {
            writer = new IDROutputStream(orb, littleEndian, 0, this);
        } else {
            writer = new CDROutputStream(orb, littleEndian, 0, this);
        }
        useSchemaForStream = isSchemaEnabledForStream;
    }

    public EncoderOutputStream(org.omg.CORBA.ORB orb, byte major, byte minor, Connection connection) {
        // Use the IDR (schema) stream only if the ORB supports schema
        // and the partner of the connection supports it too.
        if (orb instanceof com.ibm.rmi.corba.ORB) {
            // Same selection as the ORB and connection constructor: the ORB setting, overridden by
            // a partnerExtended of 0 or -1.
            useSchemaForStream = ((com.ibm.rmi.corba.ORB)orb).isSchemaEnabled();
            if ((connection.getPartnerExtended() == 0) || (connection.getPartnerExtended() == -1)) {
                useSchemaForStream = false;
            } else {
                useSchemaForStream = (useSchemaForStream && PartnerVersionUtil.isUseSchemaEnabled(connection.getPartnerExtended()));
            }
        }
        if (useSchemaForStream) {
            writer = new IDROutputStream(orb, false, 0, this);
        } else {
            writer = new CDROutputStream(orb, false, 0, this);
        }
        Trc.info("useSchemaForStream --> " + useSchemaForStream, " writer " + writer, CLASS, "init<orb, giopMajor, giopMinor, conn>:180");
        // Must follow writer creation, since setGIOPVersion only delegates to writer.
        setGIOPVersion(major, minor, false);
    }

    public boolean isSchemaEnabledForStream() {
        return useSchemaForStream;
    }

    /**
     * Returns the writer current at call time. A later switchIfSchemaEnabled replaces it, so a
     * reference kept by a caller may no longer be the one this stream writes to.
     */
    public DataValueWriter getWriter() {
        return writer;
    }

    /**
     * Passes the connection info on to the writer.
     */
    void setConnectionInfo(GIOPConnectionInfo connectionInfo) {
        writer.setConnectionInfo(connectionInfo);
    }

    /**
     * Switch from CDR to IDROutputStream if schema enabled
     */
    public void switchIfSchemaEnabled(short partnerExtended) {
        String methodName = "SwitchIfSchemaEnabled";

        Trc.begin(CLASS, methodName + ":209" + partnerExtended);
        // Switch only if this is a CDR stream; an IDR stream never needs to switch.
        // A collocated stream is not switched either.
        if (!(writer instanceof IDROutputStream)) {
            // The ORB comes from the current writer, not from a field of this class.
            org.omg.CORBA.ORB orb = orb();

            // An ORB that is not a com.ibm.rmi.corba.ORB leaves both the writer and
            // useSchemaForStream untouched.
            if (orb instanceof com.ibm.rmi.corba.ORB) {
                boolean useSchemaForThisStream = false;
                // A collocated stream returns here before useSchemaForStream is assigned, so it
                // keeps its CDR writer and whatever schema flag it already had.
                if(writer.isCollocated){
                    return ;  //no need to switch   
                    
                }
                
                boolean schemaEnabled = ((com.ibm.rmi.corba.ORB)orb).isSchemaEnabled();
                // A partnerExtended of 0 or -1 turns schema off whatever the ORB setting. Any
                // other value needs both the ORB and PartnerVersionUtil to allow it.
                if ((partnerExtended == 0) || (partnerExtended == -1)) {
                    useSchemaForThisStream = false;
                } else {
                    useSchemaForThisStream = (schemaEnabled && PartnerVersionUtil.isUseSchemaEnabled(partnerExtended));
                }
                if (useSchemaForThisStream) {
                    // The IDR writer is built from the current one, so the current writer must be
                    // a CDROutputStream here. Any other non-IDR DataValueWriter fails this cast
                    // with ClassCastException.
                    writer = new IDROutputStream((CDROutputStream)writer, this);
                    Trc.info("Switching the writer to IDR", CLASS, methodName + ":235");

                }
                // Assigned on every pass through this branch, including false when no switch
                // happens, so the flag reflects the last partnerExtended checked.
                useSchemaForStream = useSchemaForThisStream;
            }

        }

    }

    //partnerExtended is used to decide whether IDR needs to be switched on.
    public void setGIOPVersions(byte giopMajor, byte giopMinor, short partnerMajor, short partnerMinor, short partnerExtended, byte stream_format_version) {
        // The seven-argument overload runs the same check again with the same partnerExtended. The
        // second run reaches the same outcome, because an IDR writer is skipped and a CDR writer
        // gets the same answer.
        switchIfSchemaEnabled(partnerExtended);
        setGIOPVersions(giopMajor, giopMinor, partnerMajor, partnerMinor, partnerExtended, stream_format_version, false);
    }

    public void setGIOPVersions(byte giopMajor, byte giopMinor, short partnerMajor, short partnerMinor, short partnerExtended, byte stream_format_version, boolean otherSideConstrained) {
        switchIfSchemaEnabled(partnerExtended);
        // The switch must run before the versions are passed on, because it may replace writer.
        // Versions set first would land on the discarded CDR writer.
        writer.setGIOPVersions(giopMajor, giopMinor, partnerMajor, partnerMinor, partnerExtended, stream_format_version, otherSideConstrained);
    }

    /**
     * Set the GIOP version for the encoder output stream.
     */
    public void setGIOPVersion(byte giopMajor, byte giopMinor) {
        // Defaults otherSideConstrained to false.
        setGIOPVersion(giopMajor, giopMinor, false);
    }

    public void setGIOPVersion(byte giopMajor, byte giopMinor, boolean otherSideConstrained) {
        writer.setGIOPVersion(giopMajor, giopMinor, otherSideConstrained);
    }

    public byte getGIOPMajor() {
        return writer.getGIOPMajor();
    }

    public byte getGIOPMinor() {
        return writer.getGIOPMinor();
    }

    protected final boolean isPreGiop12() {
        return writer.isPreGiop12();
    }

    public void setStreamFormatVersion(byte streamFormatVersion) {
        writer.setStreamFormatVersion(streamFormatVersion);
    }

    public short getPartnerMajor() {
        return writer.getPartnerMajor();
    }

    public short getPartnerMinor() {
        return writer.getPartnerMinor();
    }

    public short getPartnerExtended() {
        return writer.getPartnerExtended();
    }

    /**
     * Set the code set information. The charCodeSet and wcharCodeSet
     * may be taken from a negotiating process (LocateRequest/Locate Reply
     * or request/reply exchange) and may include a fallback component
     * encoded by the vendor. Alternatively, these may be default code
     * set values supported by the implementation.
     */
    public void setCodeSets(int charCodeSet, int wcharCodeSet) {
        writer.setCodeSets(charCodeSet, wcharCodeSet);
    }

    public void setPartnerVersion(int partnerVersion) {
        writer.setPartnerVersion(partnerVersion);
    }

    public final byte getStreamFormatVersion() {
        return writer.getStreamFormatVersion();
    }

    public int getCharCodeSet() {
        return writer.getCharCodeSet();
    }

    public int getWCharCodeSet() {
        return writer.getWCharCodeSet();
    }

    public void addTypePosition(TypeCodeImpl tc, int position) {
        writer.addTypePosition(tc, position);
    }

    public int getTypePosition(TypeCodeImpl tc) {
        return writer.getTypePosition(tc);
    }

    public void enableLargeDataBufferPool() {
      // This is a no-op!
    }

    /**
     * This is a no-op.
     */
    public void disableLargeDataBufferPool() {
    }


    /**
     * This method must be called to return the byte buffer used by the
     * stream to the pool.
     */
    public void releaseBuffer() {
        writer.releaseBuffer();
    }

    public byte[] toByteArray() {
        return writer.toByteArray();
    }

    /**
     * Set pad pending flag.
     */
    void setPaddingPending() {
        writer.setPaddingPending();
    }

    /**
     * Clear pad pending flag.
     */
    void clearPaddingPending() {
        writer.clearPaddingPending();
    }

    /**
     * Is padding pending?
     */
    boolean isPaddingPending() {
        return writer.isPaddingPending();
    }

    /**
     * Checks to see to writes need to be padded.
     */
    protected void checkPadding() {
        writer.checkPadding();
    }

    /**
     * Records position of body on first chunking write.
     */
    protected void recordBodyPosition() {
        // Default implementation is to do nothing.
    }

    /**
     * Write padding necessary to align to next N-byte boundary,
     * where N is 2, 4, or 8.
     */
    protected void pad(int N) {
        writer.pad(N);
    }

    /**
     * Align the internal buffer to an <code>n</code>-byte boundary.
     * Typically n is 2, 4, or 8.
     */
    protected void align(int n) {
        writer.align(n);
    }

    /**
     * Record new buffer position after padding etc.  Should be
     * at index of first data byte.
     */
    protected int alignAndReserve(int n, int size) {
        return writer.alignAndReserve(n, size);
    }

    /**
     * Updates single long block size value at start of fragments.
     */
    protected final void completeFragment(int size) {
        writer.completeFragment(size);
    }

    /**
     * Remember offset of previous fragment length.
     */
    protected void rememberBlockSizePosition() {
        writer.rememberBlockSizePosition();
    }

    /**
     * Forget previous fragment length offset position.
     */
    protected void forgetBlockSizePosition() {
        writer.forgetBlockSizePosition();
    }

    /**
     * Write a temporary fragment size.
     */
    protected void writeBlockSizeHere(int size) {
        writer.writeBlockSizeHere(size);
    }

    /**
     * Clear end flag marker bit for fragment just completed.
     */
    protected void clearEndFlagMarker() {
        writer.clearEndFlagMarker();
    }

    /**
     * Allocate buffer for the start of a new fragment.
     */
    protected void allocateBuffer() {
        writer.allocateBuffer();
    }

    /**
     * Stub to force OutputStream fragmentation to fail.
     */
    protected void sendFragment() {
        // Always throws MARSHAL with COMPLETED_NO, so any fragment send that reaches this class
        // fails.
        throw new org.omg.CORBA.MARSHAL("OutputStream fragmentation error",	1229125818, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }


    /**
     * This method synchronizes the stream with the "encoding format" used by
     * externalize/internalize stream.
     */
    public final void putEndian()
        throws org.omg.CORBA.SystemException
    {
        writer.putEndian();
    }

    // ------------ RIDL operations follow ----------------

    /**
     *  @return true if little endian, false if big endian
     */
    public final boolean littleEndian() {
        return writer.littleEndian();
    } 

    /**
     * This method is from OutputStream
     * 
     * @param  value  value to write.
     *
     * @exception org.omg.CORBA.NO_IMPLEMENT  IDL "long double" not supported.
     */
    public void write_longdouble(double value) {
        // Always throws NO_IMPLEMENT with COMPLETED_MAYBE. IDL long double cannot be written
        // through this stream.
        throw new org.omg.CORBA.NO_IMPLEMENT(
				    "Long Double Not Implemented (3)",
					 1229124492,
					 org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);

    }

    protected final void checkChunkStart() {
        writer.checkChunkStart();
    }

    /**
     * Writes octet value onto output stream.
     *
     * @see org.omg.CORBA.DataOutputStream#write_octet(byte)
     */
    public void write_octet(byte value) {
        writer.write_octet(value);
    }

    /**
     * Writes boolean value onto output stream.
     *
     * @see org.omg.CORBA.DataOutputStream#write_boolean(boolean)
     */
    public void write_boolean(boolean value) {
        writer.write_boolean(value);
    }


    /**
     * Write a boolean value to the stream, and return a place-holder
     * object that can be passed to rewriteBoolean to overwrite the
     * value written at that stream position.
     * @param value boolean value
     * @return An Object that acts as a positional handle for rewriting 
     */
    public Object writePlaceHolderBoolean(boolean value) {
        return writer.writePlaceHolderBoolean(value);
    }

    /**
     * Re-write a boolean value to a position that was held open
     * for it previously.
     */
    public void rewriteBoolean(boolean x, Object posObj) {
        // Delegates to the writer current at rewrite time. That is not the writer that issued
        // posObj if switchIfSchemaEnabled replaced it in between.
        writer.rewriteBoolean(x, posObj);
    }

    /**
     * Write an octet value to the stream, and return a place-holder
     * object that can be passed to rewriteOctet to overwrite the
     * value written at that stream position.
     * @param value A byte of the octet to write
     * @return An Object that acts as a positional handle for rewriting
     */
    public Object writePlaceHolderOctet(byte value) {
        return writer.writePlaceHolderOctet(value);
    }

    /**
     * Re-write an octet value to a position that was held open
     * for it previously.
     */
    public void rewriteOctet(byte x, Object posObj) {
        // As with rewriteBoolean, posObj came from whichever writer was current when
        // writePlaceHolderOctet ran.
        writer.rewriteOctet(x, posObj);
    }

    /**
     * Writes short value onto output stream.
     *
     * @see org.omg.CORBA.DataOutputStream#write_short(short)
     */
    public void write_short(short value) {
        writer.write_short(value);
    }

    /**
     * From org.omg.CORBA.DataOutputStream. This operation writes an unsigned
     * short in CDR format to this output stream.  See CORBA ptc-98-09-01,
     * Chapter 10 for information on unsigned types.
     * 
     * @param value unsigned short to write.
     */
    public void write_ushort(short value) {
        // Signed and unsigned shorts share the same 16 bits: 65535 arrives as -1 and goes out as
        // 0xFFFF. The call goes through this.write_short rather than writer, so a subclass
        // override of write_short also covers ushort.
        write_short(value);
    }

    /**
     * Writes long long value onto output stream.
     *
     * @see org.omg.CORBA.DataOutputStream#write_longlong(long)
     */
    public void write_longlong(long value) {
        writer.write_longlong(value);
    }

    /**
     * From org.omg.CORBA.DataOutputStream. This operation writes an unsigned
     * long long in CDR format to this output stream.
     *
     * @param value unsigned long (long in Java) to write.
     */
    public void write_ulonglong(long value) {
        writer.write_ulonglong(value);
    }

    /**
     * Writes float value onto output stream.
     *
     * @see org.omg.CORBA.DataOutputStream#write_float(float)
     */
    public void write_float(float value) {
        writer.write_float(value);
    }

    /**
     * Writes double value onto output stream.
     *
     * @see org.omg.CORBA.DataOutputStream#write_double(double)
     */
    public void write_double(double value) {
        writer.write_double(value);
    }

    /**
     * From org.omg.CORBA.DataOutputStream.
     */
    public void write_Principal(org.omg.CORBA.Principal value) {
        writer.write_Principal(value);
    }

    /**
     * Write an Any containing an arbitrary IDL value onto this stream.
     *
     * @see org.omg.CORBA.DataOutputStream#write_any(org.omg.CORBA.Any)
     */
    public void write_any(org.omg.CORBA.Any value) {
        writer.write_any(value);
    }

    /**
     * Write a TypeCode for an arbitrary IDL type onto this stream.
     *
     * @see org.omg.CORBA.DataOutputStream#write_TypeCode(org.omg.CORBA.TypeCode)
     */
    public void write_TypeCode(org.omg.CORBA.TypeCode value) {
        writer.write_TypeCode(value);
    }

    /**
     * Writes Any using old PrimitiveTypeCodes.
     */
    public void writeAnyOpt(Object value) {
        writer.writeAnyOpt(value);
    }

    /**
     * Writes Any using old PrimitiveTypeCodes.
     */
    final public Object fast_writeAnyOpt(Object value) {
        return writer.fast_writeAnyOpt(value);
    }

    /**
     * Called to write an indirection value from an IDL value encoder
     * at the point where a tag word should be.  The tag is always negative
     * and always follows the architecture of the output stream.
     * It represents the negative byte offset, relative to the indirection
     * tag, of the IDL value tag.  (See RMI/IIOP V1.0 Spec, 10.5.1.6)
     *
     */
    final public void writeIndirection(int posOffset) {
        writer.writeIndirection(posOffset);
    }

    /**
     * Writes an org.omg.CORBA.Object to this stream.
     * @param value the object to write
     */
    public void write_Object(org.omg.CORBA.Object value) {
        writer.write_Object(value);
    }

    /**
     * From org.omg.CORBA.DataOutputStream. This operation writes an abstract
     * interface to the stream.  The abstract interface is written as
     * either a CORBA Object or a Value depending on the actual type of the
     * IDL abstract interface.
     *
     * @param obj IDL abstract interface
     */
    public void write_abstract_interface(java.lang.Object obj) {
        writer.write_abstract_interface(obj);
    }

    /**
     * This version of <code>write_abstract_interface</code> is more like that
     * originally defined in CORBA ptc-96-03-04.
     */
    final public Object fast_write_abstract_interface(Object value) {
        return writer.fast_write_abstract_interface(value);
    }

    /**
     * Writes a value type with the given class.
     */
    public void write_value(java.io.Serializable value, java.lang.Class clz) {
        writer.write_value(value, clz);
    }

    /**
     * Write an RMI/IIOP value type to the stream.
     * @param value The value to write to the stream
     * @param repository_id Repository id of the value.
     */
    final public void write_value(java.io.Serializable value, String repository_id) {
        writer.write_value(value, repository_id);
    }
    
    public void write_value(java.io.Serializable value) {
        writer.write_value(value);
    }

    /**
     * Used privately by RMI/IIOP for fast Valuetype writing.
     *
     * @see #fastWriteVal
     */
    final public void postFastWriteVal(boolean value) {
        writer.postFastWriteVal(value);
    }

    /**
     * Check if a special optimization is possible.
     * Usage pattern is to call this method, then call
     * postFastWriteVal to check for any special end part.
     *
     * @see #postFastWriteVal
     */
    final public Object fastWriteVal(java.io.Serializable value) {
        return writer.fastWriteVal(value);
    }

    /**
     * This is used where the static type is abstract
     * and we don't know (or care) what the actual ValueHandler class is,
     * but we will know the rep-id at compile-time.
     */
    final public Object fastWriteVal(java.io.Serializable value, String clsName)
    {
        return writer.fastWriteVal(value, clsName);
    }

    /**
     * Writes a boxed value using the given helper.
     */
    public void write_value(java.io.Serializable value, org.omg.CORBA.portable.BoxedValueHelper factory) {
        writer.write_value(value, factory);
    }

    /**
     * Returns write offset into output stream.
     */
    final public int get_offset() {
        return writer.get_offset();
    }

    /**
     * Returns write offset into output stream.<p>
     */
    public int get_offset(boolean align) {
        return writer.get_offset(align);
    }

    /*
     * Called directly when we know we only need to do this for blocks.
     */
    final public void start_block() {
        writer.start_block();
    }

    /*
     * Called directly when we know we only need to do this for blocks.
     */
    final public void end_block(int streamPos) {
        writer.end_block(streamPos);
    }

    /**
     * Start writing an IDL value to the stream.
     *
     * @see #write_value
     * @see #end_value
     */
    final public void start_value(String str) {
        writer.start_value(str);
    }

    /**
     * Finish writing an IDL value to the stream.
     *
     * @see #write_value
     */
    final public void end_value() {
        writer.end_value();
    }

    /**
     * Returns the ORB of the writer.
     */
    final public org.omg.CORBA.ORB orb() {
        return writer.orb();
    }

    /**
     * Returns true if optimisedTCVersion flag is set.
     */
    public final boolean isOptimisedTCVersion() {
        return writer.isOptimisedTCVersion();
    }

    protected final boolean useOldNullTC() {
        return writer.useOldNullTC();
    }

    /**
     * write_boolean_array - IDL operation.
     * See descriptions in org.omg.CORBA.DataOutputStream.
     */
    public void write_boolean_array(boolean[] value, int offset, int length) {
        writer.write_boolean_array(value, offset, length);
    }

    /**
     * write_short_array - IDL operation.
     * See description in org.omg.CORBA.DataOutputStream.
     */
    public void write_short_array(short[] value, int offset, int length) {
        writer.write_short_array(value, offset, length);
    }

    /**
     * write_ushort_array - IDL operation.
     * See description in org.omg.CORBA.DataOutputStream.
     */
    public void write_ushort_array(short[] value, int offset, int length) {
        // Same bits as the signed form, e.g. an element of 65535 is passed as -1. Routed through
        // this.write_short_array, so overrides apply.
        write_short_array(value, offset, length);
    }

    /**
     * write_long_array - IDL operation.
     * See description in org.omg.CORBA.DataOutputStream.
     */
    public void write_long_array(int[] value, int offset, int length) {
        writer.write_long_array(value, offset, length);
    }

    /**
     * write_ulong_array - IDL operation.
     * See description in org.omg.CORBA.DataOutputStream.
     */
    public void write_ulong_array(int[] value, int offset, int length) {
        // Same bits as the signed form, e.g. 4294967295 is passed as -1. Routed through
        // this.write_long_array.
        write_long_array(value, offset, length);
    }

    /**
     * write_longlong_array - IDL operation.
     * See descriptions in org.omg.CORBA.DataOutputStream.
     */
    public void write_longlong_array(long[] value, int offset, int length) {
        writer.write_longlong_array(value, offset, length);
    }

    /**
     * write_ulonglong_array - IDL operation.
     * See descriptions in org.omg.CORBA.DataOutputStream.
     */
    public void write_ulonglong_array(long[] value, int offset, int length) {
        // Same bits as the signed form, e.g. 2^64-1 is passed as -1L. Routed through
        // this.write_longlong_array.
        write_longlong_array(value, offset, length);
    }

    /**
     * write_float_array - IDL operation.
     * See descriptions in org.omg.CORBA.DataOutputStream.
     */
    public void write_float_array(float[] value, int offset, int length) {
        writer.write_float_array(value, offset, length);
    }

    /**
     * write_double_array - IDL operation.
     * See descriptions in org.omg.CORBA.DataOutputStream.
     */
    public void write_double_array(double[] value, int offset, int length) {
        writer.write_double_array(value, offset, length);
    }

    /**
     * write_string_array - IDL operation.
     * See descriptions in org.omg.CORBA.DataOutputStream.
     */
    final public void write_string_array(String[] value, int offset, int length) {
        writer.write_string_array(value, offset, length);
    }

    /**
     * write_any_array - IDL operation.
     * See descriptions in org.omg.CORBA.DataOutputStream.
     */
    final public void write_any_array(org.omg.CORBA.Any[] value, int offset, int length) {
        writer.write_any_array(value, offset, length);
    }

    /**
     * Return size of a fragment..
     */
    protected int fragmentSize() {
        return writer.fragmentSize();
    }

    /**
     * Return size of buffer.
     */
    protected int bufferSize() {
        return writer.bufferSize();
    }

    protected final int getTcsC() {
        return writer.getTcsC();
    }
    protected final int getTcsW() {
        return writer.getTcsW();
    }

    final public void reset() {
        writer.reset();
    }

    /**
     * Return true if previous write ended up at start of new chunk.
     */
    final public boolean getPrevMustChunk() {
        return writer.getPrevMustChunk();
    }

    /**
     * Return current object.
     */
    final public java.io.Serializable getCurrentObject() {
        return writer.getCurrentObject();
    }

    /**
     * Return true if using old 1.3.0 (RMI/IIOP 1.0) SUID format.
     */
    final public boolean getOldSUID() {
        return writer.getOldSUID();
    }

    public static int getDefaultBufferSize() {
        // Fixed value, independent of the ORB and of any bufSize given to a constructor.
        return 4096;
    }

    public void writeSystemException(SystemException exception) {
        // Passes this stream, not writer, so the exception is written through this class's
        // overridable methods.
        Utility.writeSystemException(exception, this);
    }

    public void write_Abstract(Object value) {
        // Same path as write_abstract_interface, straight to the writer.
        writer.write_abstract_interface(value);
    }

    public void write_Value(Serializable value) {
        // Same path as the one-argument write_value, straight to the writer.
        writer.write_value(value);
    }

    public void setIsCollocated(boolean isCollocated) {
        writer.setIsCollocated(isCollocated);
    }

    public void setCrossReferencePointer(int pointer) {
        writer.setCrossReferencePointer(pointer);
    }

    public void printBuffer() {
        writer.printBuffer();
    }

    protected boolean useOldNestingDepths() {
        return writer.useOldNestingDepths();
    }

    public final boolean isFragmentable() {
        return writer.isFragmentable();
    }

    public void close() {
        writer.close();
    }

    /**
     * The stream itself must never be serialized.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Always throws, after an FFDC record, so serializing the stream fails whatever state it
        // is in.
        NotSerializableException exception = new NotSerializableException(getClass().getName());
        Trc.ffdc(exception, CLASS, "writeObject:895");
        throw exception;
    }

    public void writeSpecialPadding(int size) {
        writer.writeSpecialPadding(size);
    }

    public void setSerializedFieldsInfo(Object key, Object info) {
        writer.setSerializedFieldsInfo(key, info);
    }

    public HashMap getSerializedFieldsInfo() {
        return writer.getSerializedFieldsInfo();
    }

    boolean getIsSchemaEnabledForStream() {
        return isSchemaEnabledForStream();
    }

    public Hashtable getTypeMap() {
        return writer.getTypeMap();
    }

    public String[] _truncatable_ids() {
        return writer._truncatable_ids();
    }

    public InputStream create_input_stream() {
        return writer.create_input_stream();
    }

    public int getSize() {
        return writer.getSize();
    }

    public WsByteBuffer[] toByteBuffer() {
        return writer.toByteBuffer();
    }

    public void writeOctetSequenceTo(OutputStream stream) {
        writer.writeOctetSequenceTo(stream);
    }

    public void writeTo(java.io.OutputStream stream) throws IOException {
        writer.writeTo(stream);
    }

    /**
     * Writes IDL char onto output stream.
     */
    public void write_char(char value) {
        writer.write_char(value);
    }

    public void write_char_array(char[] value, int offset, int length) {
        writer.write_char_array(value, offset, length);
    }

    /**
     * Writes long value onto output stream.
     */
    public void write_long(int value) {
        writer.write_long(value);
    }

    public void write_octet_array(byte[] value, int offset, int length) {
        writer.write_octet_array(value, offset, length);
    }

    public void write_string(String value) {
        writer.write_string(value);
    }

    public void write_ulong(int value) {
        writer.write_ulong(value);
    }

    /**
     * Writes IDL wchar onto output stream.
     */
    public void write_wchar(char value) {
        writer.write_wchar(value);
    }

    public void write_wchar_array(char[] value, int offset, int length) {
        writer.write_wchar_array(value, offset, length);
    }

    /**
     * Writes IDL wstring onto output stream.
     */
    public void write_wstring(String value) {
        writer.write_wstring(value);
    }

    public void rewriteLong(int value, Object posObj) {
        // As with rewriteBoolean, posObj came from whichever writer was current when
        // writePlaceHolderLong ran.
        writer.rewriteLong(value, posObj);
    }

    public Object writePlaceHolderLong(int value) {
        return writer.writePlaceHolderLong(value);
    }

    byte[] getBuffer() {
        return writer.getBuffer();
    }

    public ByteBuffer getByteBuffer() {
        return writer.getByteBuffer();
    }

    void setByteBuffer(ByteBuffer b) {
        writer.setByteBuffer(b);
    }

    boolean getStartNewChunk() {
        return writer.getStartNewChunk();
    }

    void setStartNewChunk(boolean startNewChunk) {
        writer.setStartNewChunk(startNewChunk);
    }

    public void write_long(int value, boolean littleEndian) {
        writer.write_long(value, littleEndian);
    }

    void setInitialOffset(int offset) {
        writer.setInitialOffset(offset);
    }

    int getInitialOffset() {
        return writer.getInitialOffset();
    }

    boolean isUseCFW() {
        return writer.isUseCFW();
    }
    
    public Interop getInterop() {
        return writer.getInterop();
    }

    public void writeOctetArrayPiece(byte[] value, int offset, int length, boolean isHead, int startBoundaryMarker) {
        writer.writeOctetArrayPiece(value, offset, length, isHead, startBoundaryMarker);
    }
    
    public boolean writeValueTagAndUpdateIndirectionForSchema(Object information, byte tag) {
        return writer.writeValueTagAndUpdateIndirectionForSchema(information, tag);
    }

    public final com.ibm.rmi.io.IIOPOutputStream getIOOutputStream() {
        return writer.getIOOutputStream();
    }

    public final void setMode(byte mode) {
        writer.setMode(mode);
    }

    public final byte getMode() {
        return writer.getMode();
    }

    /*  VARINT related changes  */
    public final void write_longInVarint(int value) {
        writer.write_longInVarint(value);
    }
    
    public void write_longlongInVarint(long value) {
        writer.write_longlongInVarint(value);
    }

    public ObjectStreamClass getPreviousOSC() {
        return writer.getPreviousOSC();
    }

    /** The declared class of the value written next (see IDRWriter.setOSC). */
    public void setOSC(ObjectStreamClass osc) {
        writer.setOSC(osc);
    }
}
