package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The base of all GIOP messages: the 12-byte GIOP header (magic, version, flags, type, size) and
 * what every message shares. A message writes its header to a stream through
 * <code>write</code>; the size and the fragment flag are known only later, so their places in the
 * stream are remembered and rewritten by <code>setSize</code> and
 * <code>setFragmentToFollow</code>. Received messages are made from their header bytes by
 * <code>createMessage</code>, then read their own header from the stream (<code>read</code>).
 */
public class Message implements com.ibm.CORBA.iiop.Message, Externalizable {
    private static final String CLASS = Message.class.getName();
    private static final long serialVersionUID = 1L;

    // Values of bit 0 of the flags byte.
    static final int GIOPBigEndian = 0;
    static final int GIOPLittleEndian = 1;
    /** Length of the request id that starts a GIOP 1.2 fragment. */
    static final int FragHdrLength = 4;

    /** "GIOP" read as a big-endian long, and as a little-endian one. */
    static final int GIOPBigMagic = ('G' << 24) + ('I' << 16) + ('O' << 8) + 'P';
    static final int GIOPLittleMagic = ('G' << 0) + ('I' << 8) + ('O' << 16) + ('P' << 24);

    // GIOP LocateReply status values.
    public static final int GIOPLocateReplyUnknownObject = 0;
    public static final int GIOPLocateReplyObjectHere = 1;
    public static final int GIOPLocateReplyObjectForward = 2;
    public static final int GIOPLocateReplyObjectForwardPerm = 3;
    public static final int GIOPLocateReplyLocSystemException = 4;
    public static final int GIOPLocateReplyLocNeedsAddressingMode = 5;

    // GIOP 1.2 TargetAddress dispositions.
    public static final short KEY_ADDR = 0;
    public static final short PROFILE_ADDR = 1;
    public static final short IOR_ADDR = 2;

    // Highest GIOP version supported.
    public static final byte HighestGIOPMajor = 1;
    public static final byte HighestGIOPMinor = 2;

    private static final String[] TYPE_NAMES = { "Request", "Reply", "CancelRequest", "LocateRequest",
            "LocateReply", "CloseConnection", "MessageError", "Fragment" };

    private int magic = GIOPBigMagic;
    private byte flags;
    private byte type;
    private int size;
    private byte GIOPMajor = 1;
    private byte GIOPMinor = 2;
    private boolean hdrWritten = false;

    protected int requestId;

    /** Where the body starts in the message's bytes (past the header and its padding). */
    protected int bodyOffset;

    /** The channel-framework context this message was last flushed to. */
    protected transient GIOPMessageContext msgContext;

    /** The stream the header was written to, and the places of its flags and size there. */
    private transient EncoderOutputStream headerStream;
    private transient Object flagsPosition;
    private transient Object sizePosition;

    public Message() {
    }

    public Message(byte major, byte minor) {
        GIOPMajor = major;
        GIOPMinor = minor;
    }

    // ------------------------------------------------------------------ header fields

    public boolean preGIOP12() {
        return GIOPMajor == 1 && GIOPMinor <= 1;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int id) {
        requestId = id;
    }

    public final int getType() {
        return type;
    }

    protected void setType(int t) {
        type = (byte) t;
    }

    /** Sets the type here and in byte 7 of a header. */
    public void setType(int t, byte[] header) {
        header[7] = (byte) t;
        type = (byte) t;
    }

    public String getTypeName() {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "Unknown(" + type + ")";
    }

    public int getSize() {
        return size;
    }

    /**
     * Sets the total size (header included); the header's size field, if the header was written,
     * is rewritten to the size less the 12 header bytes.
     */
    public void setSize(int size) {
        this.size = size;
        if (headerStream != null && sizePosition != null)
            headerStream.rewriteLong(size - GIOPMessageHeaderLength, sizePosition);
    }

    /** Sets the size and writes it into bytes 8 to 11 of a header. */
    public void setSize(byte[] header, int size) {
        this.size = size;
        int n = size - GIOPMessageHeaderLength;
        for (int i = 0; i < 4; i++) {
            int shift = isLittleEndian() ? 8 * i : 8 * (3 - i);
            header[8 + i] = (byte) (n >>> shift);
        }
    }

    public boolean isFragmentToFollow() {
        return (flags & 0x02) != 0;
    }

    /** Sets the fragment flag, rewriting it in the header if the header was written. */
    public void setFragmentToFollow(boolean fragToFollow) {
        flags = (byte) (fragToFollow ? flags | 0x02 : flags & ~0x02);
        if (headerStream != null && flagsPosition != null)
            headerStream.rewriteOctet(flags, flagsPosition);
    }

    /** Sets the fragment flag here and in byte 6 of a header. */
    public void setFragmentToFollow(byte[] header, boolean fragToFollow) {
        flags = (byte) (fragToFollow ? flags | 0x02 : flags & ~0x02);
        header[6] = flags;
    }

    public boolean isLittleEndian() {
        return (flags & 0x01) == GIOPLittleEndian;
    }

    public byte getGIOPMajor() {
        return GIOPMajor;
    }

    public byte getGIOPMinor() {
        return GIOPMinor;
    }

    public int getBodyOffset() {
        return bodyOffset;
    }

    public void setBodyOffset(int offset) {
        bodyOffset = offset;
    }

    protected void setHeaderWritten(boolean b) {
        hdrWritten = b;
    }

    protected boolean headerWritten() {
        return hdrWritten;
    }

    /** The offset in the stream after what the message has written so far. */
    public int getWriteOffset() {
        return headerStream == null ? 0 : headerStream.get_offset(false);
    }

    /** Forgets where the header was written, before it is written again. */
    public void resetPositions() {
        headerStream = null;
        flagsPosition = null;
        sizePosition = null;
        hdrWritten = false;
    }

    /** Sets the header fields of a message whose header was read elsewhere. */
    public void initializeData(int magic, byte flags, byte type, int size, int bodyOffset) {
        this.magic = magic;
        this.flags = flags;
        this.type = type;
        this.size = size;
        this.bodyOffset = bodyOffset;
    }

    // ------------------------------------------------------------------ header writing and reading

    /**
     * Writes the 12-byte GIOP header: "GIOP", the version, the flags (byte order and fragment
     * bits), the type and a size to be set later by <code>setSize</code>.
     */
    public void write(EncoderOutputStream out) throws SystemException {
        headerStream = out;
        flags = (byte) ((flags & ~0x01) | (out.littleEndian() ? GIOPLittleEndian : GIOPBigEndian));
        out.write_octet((byte) 'G');
        out.write_octet((byte) 'I');
        out.write_octet((byte) 'O');
        out.write_octet((byte) 'P');
        out.write_octet(GIOPMajor);
        out.write_octet(GIOPMinor);
        flagsPosition = out.writePlaceHolderOctet(flags);
        out.write_octet(type);
        sizePosition = out.writePlaceHolderLong(size > GIOPMessageHeaderLength ? size - GIOPMessageHeaderLength : 0);
    }

    /** Writes the header to a stream that is not an encoder stream (big-endian, size 0). */
    public void write(OutputStream out) throws SystemException {
        if (out instanceof EncoderOutputStream) {
            write((EncoderOutputStream) out);
            return;
        }
        out.write_octet((byte) 'G');
        out.write_octet((byte) 'I');
        out.write_octet((byte) 'O');
        out.write_octet((byte) 'P');
        out.write_octet(GIOPMajor);
        out.write_octet(GIOPMinor);
        out.write_octet((byte) (flags & ~0x01));
        out.write_octet(type);
        out.write_long(0);
    }

    /** Reads what follows the GIOP header; a plain message has nothing there. */
    public void read(InputStream in) throws SystemException {
    }

    /** Rounds up to a multiple of 4. */
    protected static int alignToWordBoundary(int n) {
        return (n + 3) & ~3;
    }

    /**
     * The id of the service context that pads a pre-1.2 header (this ORB's vendor range); a
     * receiver ignores a context it does not know.
     */
    static final int ALIGNMENT_CONTEXT_ID = 0x49424D0F;

    /**
     * Appends an alignment service context to a pre-1.2 header and patches the context count to
     * <code>count</code>. The context (id, length 4, four zero octets) moves the end of the header
     * by 12 bytes, from a 4-byte to an 8-byte boundary, so the body starts on 8.
     */
    protected void addAlignmentContext(EncoderOutputStream out, int count, Object countPosition) {
        out.rewriteLong(count, countPosition);
        out.write_long(ALIGNMENT_CONTEXT_ID);
        out.write_long(4);
        for (int i = 0; i < 4; i++)
            out.write_octet((byte) 0);
    }

    /** A message of the given type for the same request, version and byte order. */
    public Message createAssociatedMessage(byte newType) {
        Message m = newType == GIOPCancelRequest ? new CancelRequestMessage(GIOPMajor, GIOPMinor)
                                                 : new Message(GIOPMajor, GIOPMinor);
        m.type = newType;
        m.requestId = requestId;
        m.flags = (byte) (flags & 0x01);
        return m;
    }

    /** The GIOP header bytes of a received message, as a message (header fields set). */
    public static Message createMessage(byte[] header, int offset) throws GIOPVersionException {
        int magic = discriminate(header, offset);
        byte major = header[offset + 4];
        byte minor = header[offset + 5];
        if (major != 1 || minor > HighestGIOPMinor || minor < 0)
            throw new GIOPVersionException(major + "." + minor);
        Message message;
        try {
            message = createMessage(major, minor, header[offset + 7]);
        } catch (IllegalArgumentException e) {
            throw new INTERNAL("Bad GIOP request (4)", 1229125003, CompletionStatus.COMPLETED_NO);
        }
        byte f = header[offset + 6];
        boolean little = (f & 0x01) == GIOPLittleEndian;
        int bodySize = 0;
        for (int i = 0; i < 4; i++) {
            int shift = little ? 8 * i : 8 * (3 - i);
            bodySize |= (header[offset + 8 + i] & 0xFF) << shift;
        }
        if (bodySize < 0 || bodySize > Integer.MAX_VALUE - GIOPMessageHeaderLength)
            throw new INTERNAL("Bad GIOP request (4)", 1229125003, CompletionStatus.COMPLETED_NO);
        message.initializeData(magic, f, header[offset + 7], bodySize + GIOPMessageHeaderLength, 0);
        return message;
    }

    /** An empty message of the given type; an unknown type is refused. */
    public static Message createMessage(byte major, byte minor, byte type) {
        Message m;
        switch (type) {
            case GIOPRequest:
                m = new RequestMessage(major, minor);
                break;
            case GIOPReply:
                m = new ReplyMessage(major, minor);
                break;
            case GIOPCancelRequest:
                m = new CancelRequestMessage(major, minor);
                break;
            case GIOPLocateRequest:
                m = new LocateRequestMessage(major, minor);
                break;
            case GIOPLocateReply:
                m = new LocateReplyMessage(major, minor);
                break;
            case GIOPMessageError:
                m = new MessageErrorMessage(major, minor);
                break;
            case GIOPCloseConnection:
            case GIOPFragment:
                m = new Message(major, minor);
                break;
            default:
                throw new IllegalArgumentException("GIOP message type " + type);
        }
        m.type = type;
        return m;
    }

    /**
     * The magic of a GIOP header ("GIOP" in either byte order); anything else is no GIOP and
     * throws.
     */
    public static int discriminate(byte[] header, int offset) throws GIOPVersionException {
        int magic = ((header[offset] & 0xFF) << 24) | ((header[offset + 1] & 0xFF) << 16)
                    | ((header[offset + 2] & 0xFF) << 8) | (header[offset + 3] & 0xFF);
        if (magic != GIOPBigMagic && magic != GIOPLittleMagic)
            throw new GIOPVersionException("Bad GIOP magic: 0x" + Integer.toHexString(magic));
        return magic;
    }

    // ------------------------------------------------------------------ channel framework

    /** Puts the message and the body in the buffer into a new message context. */
    public GIOPMessageContext flushToMessageContext(ByteBuffer body) throws Exception {
        msgContext = new GIOPMessageContextBase(this, body);
        return msgContext;
    }

    /** A message context over received buffers, the body starting at the body offset. */
    public GIOPMessageContext createMessageContext(WsByteBuffer[] buffers) throws Exception {
        msgContext = new GIOPMessageContextBase(this, buffers, getBodyOffset());
        return msgContext;
    }

    public GIOPMessageContext getMessageContext() {
        return msgContext;
    }

    /** Writes the message (header and the body in the buffer) to the stream through a context. */
    public void writeContext(java.io.OutputStream out, ByteBuffer body) throws IOException {
        GIOPMessageContextBase ctx;
        try {
            ctx = (GIOPMessageContextBase) flushToMessageContext(body);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException ioe = new IOException(e.toString());
            ioe.initCause(e);
            throw ioe;
        }
        ctx.writeHeaderWithBody(out, isFragmentToFollow(), 0);
    }

    /** Dumps the message's bytes to the comm trace when the ORB traces communication. */
    public void dumpMessageIfTracing(org.omg.CORBA.ORB orb, WsByteBuffer[] buffers, TransportConnection transport) {
        boolean enabled = orb instanceof ORB ? ((ORB) orb).CommTraceIsEnabled() : Trc.enabled();
        if (!enabled || buffers == null)
            return;
        byte[] bytes = WsByteBufferUtils.asByteArray(buffers);
        Trace.dump(Utility.getMessage("Trace.outGoing"), true, true, bytes, bytes.length, 0, transport);
    }

    // ------------------------------------------------------------------ Externalizable

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(magic);
        out.writeByte(GIOPMajor);
        out.writeByte(GIOPMinor);
        out.writeByte(flags);
        out.writeByte(type);
        out.writeInt(size);
        out.writeInt(requestId);
        out.writeInt(bodyOffset);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        magic = in.readInt();
        GIOPMajor = in.readByte();
        GIOPMinor = in.readByte();
        flags = in.readByte();
        type = in.readByte();
        size = in.readInt();
        requestId = in.readInt();
        bodyOffset = in.readInt();
    }

    /** The singleton ORB, which reads externalized references. */
    private static com.ibm.rmi.ORB externalORB() {
        return (com.ibm.rmi.ORB) org.omg.CORBA.ORB.init();
    }

    /** Writes an IOR (or its absence) as its CDR encoding. */
    public static void writeIOR(ObjectOutput out, com.ibm.CORBA.iiop.IOR ior) throws IOException {
        if (ior == null) {
            out.writeInt(-1);
            return;
        }
        EncoderOutputStream os = new EncoderOutputStream(externalORB());
        ior.write(os);
        byte[] b = os.toByteArray();
        out.writeInt(b.length);
        out.write(b);
    }

    public static com.ibm.CORBA.iiop.IOR readIOR(ObjectInput in) throws IOException {
        int len = in.readInt();
        if (len < 0)
            return null;
        byte[] b = new byte[len];
        in.readFully(b);
        IOR ior = new IOR(externalORB());
        ior.read(new EncoderInputStream(externalORB(), b, len));
        return ior;
    }

    /** Writes a profile (or its absence) as its CDR encoding. */
    public static void writeProfile(ObjectOutput out, Profile profile) throws IOException {
        if (profile == null) {
            out.writeInt(-1);
            return;
        }
        EncoderOutputStream os = new EncoderOutputStream(externalORB());
        profile.write(os);
        byte[] b = os.toByteArray();
        out.writeInt(b.length);
        out.write(b);
    }

    public static Profile readProfile(ObjectInput in) throws IOException {
        int len = in.readInt();
        if (len < 0)
            return null;
        byte[] b = new byte[len];
        in.readFully(b);
        Profile profile = new Profile(externalORB());
        profile.read(new EncoderInputStream(externalORB(), b, len));
        return profile;
    }

    public String toString() {
        return getTypeName() + "[GIOP " + GIOPMajor + "." + GIOPMinor + ", id=" + requestId + ", size=" + size
               + (isFragmentToFollow() ? ", more fragments" : "") + "]";
    }
}
