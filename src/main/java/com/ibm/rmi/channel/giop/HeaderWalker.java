package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.util.Arrays;

import org.omg.CORBA.MARSHAL;

/**
 * The HeaderWalker walks through the entire GIOP header of a message, resumes a walk
 * from the progress made on a previous fragment, and merges the fragments read so far
 * into a single buffer set with an updated GIOP header.
 */
class HeaderWalker extends GIOPUtil {

    /** Tracing classname */
    private final static String CLASS = HeaderWalker.class.getName();

    // Target addressing disposition values.
    static final short KEY_ADDR = 0, PROFILE_ADDR = 1, REFERENCE_ADDR = 2;

    // The order of the sections of the various header formats, indexed by the GIOP
    // minor version.
    //
    //                  0 -> request id
    //                  1 -> four fixed bytes to skip
    //                  2, 3, 6 -> unsigned long length followed by that many bytes to skip
    //                  4 -> unsigned long count of tagged entries (tag, length, data)
    //                  5, 8 -> unsigned long reply or locate status
    //                  7 -> target address, selected by an unsigned short discriminator:
    //                       0 - object key
    //                       1 - tagged profile
    //                       2 - IOR (type id followed by tagged profiles)
    //
    static final byte[] REQ_ORDER_1_0 = { 4, 0, 1, 6, 2, 3 };
    /**
     * In 1.2 the request id comes first and the tagged list moves to the end.
     */
    static final byte[] REQ_ORDER_1_2 = { 0, 1, 7, 2, 4 };
    static final byte[] REP_ORDER_1_0 = { 4, 0, 8 };
    static final byte[] REP_ORDER_1_2 = { 0, 8, 4 };
    static final byte[] LOC_REQ_ORDER_1_0 = { 0, 6 };
    static final byte[] LOC_REQ_ORDER_1_2 = { 0, 7 };
    static final byte[] LOC_REP_ORDER_1_0 = { 0, 5 };

    /**
     * Indexed by the minor version. readGiopHeader limits it to 0..2, so 1.0 and 1.1 share a
     * layout. The tables must keep three entries.
     */
    static final byte[][] REQ_ORDER = { REQ_ORDER_1_0, REQ_ORDER_1_0, REQ_ORDER_1_2 };
    static final byte[][] REP_ORDER = { REP_ORDER_1_0, REP_ORDER_1_0, REP_ORDER_1_2 };
    static final byte[][] LOC_REQ_ORDER = { LOC_REQ_ORDER_1_0, LOC_REQ_ORDER_1_0, LOC_REQ_ORDER_1_2 };
    /**
     * Locate replies use the same layout in every minor version.
     */
    static final byte[][] LOC_REP_ORDER = { LOC_REP_ORDER_1_0, LOC_REP_ORDER_1_0, LOC_REP_ORDER_1_0 };

    /**
     * Marker to indicate a reference to event info data for a previous fragment of a
     * message fragment is not needed, since the header walk for this buffer set is
     * complete.
     */
    final static Progress HEADER_WALK_COMPLETE = null;

    private Connection conn;

    // GIOP header values of the current message
    private byte major;
    private byte minor;
    private byte msgType;
    private int reqId = -1;
    private int msgSize;
    private boolean littleEndian;
    private boolean fragToFollow;

    // index and buffer are used to remember where the walk is stopped in case fragmented
    // processing/inserting is needed
    private int index = 0;
    private WsByteBuffer buffer;
    private WsByteBuffer[] buffers;
    private int bytesRead = 0;

    // the furthest point that bytesRead has reached, which is used by rewindBuffers to
    // determine where to skip to.
    private int furthestRead;

    private int repStat;

    // extended capabilities reported by the partner connection
    short partnerExtended;

    // 1 reads aligned CDR values, 0 reads ints in variable length encoding
    byte readMode = 1;

    /**
     * The constructor takes a reference to the connection.
     * 
     * @param conn_ the Connection
     */
    public HeaderWalker(Connection conn_) {
        conn = conn_;
    }

    /**
     * Resets values/fields/etc. in this HeaderWalker with data from the specified
     * HeaderWalker.
     * 
     * @param hw the HeaderWalker whose data is to be shared
     */
    protected void setGIOPHeaderData(HeaderWalker hw) {
        buffer = hw.buffer;
        buffers = hw.buffers;
        bytesRead = hw.bytesRead;
        conn = hw.conn;
        fragToFollow = hw.fragToFollow;
        furthestRead = hw.furthestRead;
        index = hw.index;
        littleEndian = hw.littleEndian;
        major = hw.major;
        minor = hw.minor;
        if (conn != null) {
            partnerExtended = conn.getPartnerExtended();
        }
        msgSize = hw.msgSize;
        msgType = hw.msgType;
        repStat = hw.repStat;
        reqId = hw.reqId;
    }

    /**
     * Major GIOP version
     * 
     * @return byte the major
     */
    byte getMajor() {
        return major;
    }

    /**
     * Minor GIOP version
     * 
     * @return byte the minor
     */
    byte getMinor() {
        return minor;
    }

    /**
     * Encoding type - little or big endian
     * 
     * @return boolean true = little
     */
    boolean msgIsLittleEndian() {
        return littleEndian;
    }

    /**
     * Fragment to follow flag
     * 
     * @return boolean true = fragment
     */
    boolean msgHasFragmentToFollow() {
        return fragToFollow;
    }

    /**
     * Message type
     * 
     * @return byte the message type code
     */
    byte getMsgType() {
        return msgType;
    }

    /**
     * Message type name
     * 
     * @return String the message type name
     */
    String getMsgTypeName() {
        return messageTypeName(msgType);
    }

    /**
     * Request Id
     * 
     * @return int the request id
     */
    int getRequestId() {
        return reqId;
    }

    /**
     * Message Size
     * 
     * @return int size in bytes
     */
    int getMsgSize() {
        return msgSize;
    }

    /**
     * Reply status
     * 
     * @return int the reply status
     */
    int getReplyStatus() {
        assert getMsgType() == 1;
        return repStat;
    }

    /**
     * Sets the buffers.
     * 
     * @param buffers_ the buffers
     */
    void setBuffers(WsByteBuffer[] buffers_) {
        // The array must hold at least one element, since buffer is taken from index 0.
        buffers = buffers_;
        bytesRead = 0;
        furthestRead = 0;
        index = 0;
        buffer = buffers[index];
    }

    /**
     * Sets the input positions of the buffers to zero.
     */
    void rewindBuffers() {
        if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "rewindBuffers:246");
        if (Trc.enabled()) Trc.info(Trc.FINEST, "buffers=", Trc.array(buffers), CLASS,
                                    "rewindBuffers:247");
        // Entries can be null after a merge, so null slots are skipped.
        for (int i = 0; i < buffers.length; i++) {
            if (buffers[i] != null) {
                buffers[i].rewind();
            }
        }
        // Keeps the high-water mark so skipToFurthestRead can return past data already read before
        // a rewind.
        furthestRead = Math.max(furthestRead, bytesRead);
        bytesRead = 0;
        index = 0;
        buffer = buffers[index];
        if (Trc.enabled()) Trc.complete(Trc.FINEST, "buffers=", Trc.array(buffers), CLASS,
                                        "rewindBuffers:259");
    }

    /**
     * @return WsByteBuffer[] the message buffers
     */
    WsByteBuffer[] getBuffers() {
        return buffers;
    }

    /**
     * Forget the buffers without releasing them.
     */
    void forgetBuffers() {
        buffer = null;
        buffers = null;
    }

    /**
     * Read the GIOP header information into local fields.
     * 
     * @throws GIOPVersionException if there is trouble with the GIOP magic number, the
     *             protocol version, or there is a fragmentation flag set with a version
     *             of GIOP that is not capable of fragmentation.
     */
    void readGiopHeader() throws Exception {
        // Cleared before the first read so the magic and the version bytes are read in big-endian
        // order. The byte order is only known once the flags byte is read.
        littleEndian = false;

        int magic = getInt(); // get the magic
        if (magic != 1195986768) throw new GIOPVersionException("Bad GIOP magic:"
                                                                + Integer.toHexString(magic));

        major = (byte) getByte();
        if ((major <= 0) || (major > 1)) {
            throw new GIOPVersionException("Bad GIOP major:" + major);
        }
        minor = (byte) getByte();
        if ((minor < 0) || (minor > 2)) {
            throw new GIOPVersionException("Bad GIOP minor:" + minor);
        }
        int flags = getByte();
        // Flag bit 0 selects little-endian; bit 1 marks that another fragment follows.
        littleEndian = ((flags & 0x01) == 0x01);
        fragToFollow = ((flags & 0x02) == 0x02);
        // Fragmentation is only accepted for 1.2, so later code may assume a 1.2 body layout
        // whenever fragToFollow is set.
        if (major == 1 && minor < 2 && fragToFollow) {
            throw new GIOPVersionException("GIOP " + major + "." + minor
                                           + " fragmentation not supported");
        }

        msgType = (byte) getByte();
        msgSize = getInt();
        if (Trc.enabled()) Trc.info(Trc.FINEST, "msgType ", Trc.hex(msgType), " msgSize ",
                                    Trc.hex(msgSize), CLASS, "readGiopHeader:314");

        // If this is a fragment, we need to remember what request id this fragment takes
        // place in for this partner.
        switch (msgType) {

        // Before 1.2 a fragment has no request id, so this case breaks. In 1.2 it falls through to
        // read the id like type 2.
        case 7:
            // Fragments in GIOP 1.2 have the request ID at the beginning of the body.
            if (!(major >= 2 || minor >= 2)) break;
        case 2:
            reqId = getInt();
            break;

        default:
        }
    }

    //
    // ==============================================================
    // The following section contains methods used to walk through the
    // remaining portions of the GIOP header, looking for interesting
    // bits needed to determine the fragmentability of a message.
    // ==============================================================
    //

    /**
     * This method determines if we should not be doing a walk through the header.
     * 
     * @return true if we should not be doing a walk through the header, false otherwise
     */
    protected boolean disableWalking() {
        /*
         * 1) If our partner sends complete message headers, no walk is needed.
         * 2) If the fragment-to-follow flag is not set and the message is not a
         *    fragment, there are no fragmentation decisions to be made and
         *    therefore no need to decode the header.
         */
        return conn.partnerSendCompleteMsgHeader() || (msgType != 7 && !fragToFollow);
    }

    /**
     * Walks the message header. This method does as much as it can without blocking. Must
     * be used when message is already in buffers.
     * 
     * @return Progress null if the walk is complete or not needed, otherwise the progress
     *         made so far
     */
    Progress walkMessageHeader() throws Exception {

        if (disableWalking()) {
            // Read the request id of the first fragment for later use.
            if (fragToFollow && msgType != 7) {
                // Set the request id of the current fragment
                reqId = getInt();
                if (Trc.enabled()) Trc.info(Trc.FINEST, "reqId ", Trc.str(reqId),
                                            " for first fragment disabled", CLASS,
                                            "walkMessageHeader:359");
            }
            if (Trc.enabled()) Trc.info(Trc.FINEST, "disabled: msg has whole header=", Trc
                .str(conn.partnerSendCompleteMsgHeader()), ", msg type=", Trc.str(msgType),
                                        " fragToFollow=", Trc.str(fragToFollow), CLASS,
                                        "walkMessageHeader:365");

            return HEADER_WALK_COMPLETE;
        } else {
            // Do the full walking of the GIOP header.
            if (Trc.enabled()) Trc.info(Trc.FINEST, "walk msg header: fragToFollow=", Trc
                .str(fragToFollow), " partnerIsCFW=" + Trc
                                                .str(conn.partnerSendCompleteMsgHeader()), CLASS,
                                        "walkMessageHeader:371");

            return resumableWalk(HEADER_WALK_COMPLETE);

        }
    }

    /**
     * This version of an initial walkMessageHeader is called after a prior walk could not
     * be completed due to available buffer issues. This method requires that the walk be
     * restarted from the point where it left off, rather than at the beginning of the
     * header.
     * 
     * @return HeaderWalker.Progress indicates whether the walk is complete or not
     */
    Progress continueWalk(Progress progress) throws Exception {
        return resumableWalk(progress);
    }

    // Returns byte array describing order of sections in the header for the given
    // GIOP minor version and message type
    private static byte[] findHeaderOrder(byte major, byte minor, byte msgType)
                    throws GIOPVersionException {
        byte[] order;

        // Find info for requests, replies, locate requests and locate replies
        switch (msgType) {
        case 0:
            order = REQ_ORDER[minor];
            break;
        case 1:
            order = REP_ORDER[minor];
            break;
        case 3:
            order = LOC_REQ_ORDER[minor];
            break;
        case 4:
            order = LOC_REP_ORDER[minor];
            break;
        default:
            throw new GIOPVersionException("Invalid GIOP Header: fragmentable "
                                           + messageTypeName(msgType) + " message not allowed.");
        }
        return order;
    }

    private static short swapBytes(short x) {
        // Example: 0x1234 becomes 0x3412.
        return (short) (((x & 0xFF00) >> 8) | ((x & 0x00FF) << 8));
    }

    private static int swapBytes(int x) {
        // The top byte uses >>> so a negative value is not sign-extended. Example: 0x11223344
        // becomes 0x44332211.
        return (x & 0xff000000) >>> 24 | (x & 0x00ff0000) >> 8 | (x & 0x0000ff00) << 8 | (x & 0x000000ff) << 24;
    }

    /** 
     * This method obtains the needed information about a message in order to decide if
     * the message should be fragmented and, if so, on what boundaries.
     * 
     * @param progress Progress
     * @return Progress the next step.
     * @throws Exception
     */
    protected Progress resumableWalk(Progress progress) throws Exception {

        // Gather the order of sections blindly for the version of GIOP that is needed,
        // along with the needed update variables.
        int section, elements, bytesNeeded, discriminator, tag;
        byte[] complete_order;

        // A null progress means a fresh walk. Otherwise the message attributes and the per-section
        // counters come from the saved Progress.
        if (progress == null) {
            // We are starting from the beginning of the header.
            section = 0;
            elements = -1;
            bytesNeeded = -1;
            discriminator = -1;
            tag = -1;

            complete_order = findHeaderOrder(major, minor, msgType);
        } else {
            // We are picking up where we left off. We need to fill in the required
            // values as saved by the prior attempt.
            progress.restore(false);
            section = progress.hSection;
            elements = progress.hElements;
            bytesNeeded = progress.hBytesNeeded;
            discriminator = progress.hDiscriminator;
            tag = progress.hTag;
            complete_order = findHeaderOrder(major, minor, progress.mType);
        }

        // The following is a tight loop.  Try to make sure this is efficient, but still
        // correct and readable.
        loop: for (; section < complete_order.length; ++section) {
            if (Trc.enabled()) Trc.info(Trc.FINEST, "expected.length=", Trc
                .str(complete_order.length), " expected[", Trc.str(section), "]=", Trc
                                            .str(complete_order[section]), CLASS,
                                        "resumableWalk:478");
            switch (complete_order[section]) {
            case 0:
                // Every field is checked against the bytes left in the message before it is read.
                // A walk that stops therefore never consumes half a field, and it can resume on
                // the next fragment at the same section.
                if (cannotGetInt()) break loop;
                reqId = getInt();
                if (Trc.enabled()) Trc.info(Trc.FINEST, "reqId=", Trc.str(reqId), CLASS, "resumableWalk:485");
                break;
            case 1:
                if (bytesNeeded == -1) bytesNeeded = 4;
                bytesNeeded -= skipBytes(bytesNeeded);
                if (bytesNeeded != 0) break loop;
                break;
            case 2:
            case 3:
            case 6:
                if (bytesNeeded == -1) {
                    if (cannotGetInt()) break loop;
                    bytesNeeded = getInt();
                }
                bytesNeeded -= skipBytes(bytesNeeded);
                if (bytesNeeded != 0) break loop;
                break;
            case 4:
                if (elements == -1) {
                    if (cannotGetInt()) break loop;
                    elements = getInt();
                }
                while (elements > 0) {
                    if (tag == -1) {
                        if (cannotGetInt()) break loop;
                        tag = getInt();
                    }
                    if (bytesNeeded == -1) {
                        if (cannotGetInt()) break loop;
                        bytesNeeded = getInt();
                    }
                    bytesNeeded -= skipBytes(bytesNeeded);
                    if (bytesNeeded != 0) break loop;
                    elements--;
                    tag = -1;
                    bytesNeeded = -1;
                }
                break;
            case 5:
            case 8:
                // available() already counts the alignment padding, so aligning next cannot run
                // past the message end.
                if (cannotGetInt()) break loop;
                align(4);
                repStat = getInt();
                break;
            case 7:
                if (discriminator == -1) {
                    if (cannotGetShort()) break loop;
                    discriminator = getShort();
                }
                switch (discriminator) {
                case 0:
                    if (bytesNeeded == -1) {
                        if (cannotGetInt()) break loop;
                        bytesNeeded = getInt();
                    }
                    bytesNeeded -= skipBytes(bytesNeeded);
                    if (bytesNeeded != 0) break loop;
                    break;
                case 1:
                    if (tag == -1) {
                        if (cannotGetInt()) break loop;
                        tag = getInt();
                    }
                    if (bytesNeeded == -1) {
                        if (cannotGetInt()) break loop;
                        bytesNeeded = getInt();
                    }
                    bytesNeeded -= skipBytes(bytesNeeded);
                    if (bytesNeeded != 0) break loop;
                    break;
                case 2:
                    // Layout here: one int kept in tag, then a length-prefixed block, then the
                    // count of tagged entries. Once elements is set, this prefix is not read again
                    // on resume. If the walk stopped at the count with the skip done, bytesNeeded
                    // is 0, so only skipBytes(0) and the count read are repeated.
                    if (elements == -1) {
                        if (tag == -1) {
                            if (cannotGetInt()) break loop;
                            tag = getInt();
                        }
                        if (bytesNeeded == -1) {
                            if (cannotGetInt()) break loop;
                            bytesNeeded = getInt();
                        }
                        bytesNeeded -= skipBytes(bytesNeeded);
                        if (bytesNeeded != 0) break loop;
                        if (cannotGetInt()) break loop;
                        elements = getInt();
                        tag = -1;
                        bytesNeeded = -1;
                    }
                    while (elements > 0) {
                        if (tag == -1) {
                            if (cannotGetInt()) break loop;
                            tag = getInt();
                        }
                        if (bytesNeeded == -1) {
                            if (cannotGetInt()) break loop;
                            bytesNeeded = getInt();
                        }
                        bytesNeeded -= skipBytes(bytesNeeded);
                        if (bytesNeeded != 0) break loop;
                        elements--;
                        tag = -1;
                        bytesNeeded = -1;
                    }
                    break;
                default:
                    // Only disposition values 0, 1 and 2 are defined. Any other value means the
                    // rest of the header cannot be parsed.
                    throw new MARSHAL("Bad target discriminator in message header: addressing disposition = "
                                      + discriminator);
                }
                break;
            default:
                break;
            }
            // Reached only when a section finishes. An early "break loop" skips this reset, so the
            // partly read counters survive and are saved for the next fragment. A value of -1
            // means that field has not been read yet.
            elements = -1;
            bytesNeeded = -1;
            discriminator = -1;
            tag = -1;
        }

        boolean complete = (section == complete_order.length);
        // checkProgress returns null on completion, so updateProgress runs only for an incomplete
        // walk.
        Progress p = checkProgress(progress, complete);
        if (!complete) {
            p = updateProgress(p, false, section, elements, bytesNeeded, discriminator, tag);
        }
        return p;
    }

    /**
     * Finishes a complete walk, merging any earlier fragments with the current buffers.
     * 
     * @param progress the progress of earlier fragments, or null
     * @param complete whether the header walk is complete
     * @return null if complete, otherwise the given progress
     */
    protected Progress checkProgress(Progress progress, boolean complete) {
        // mark complete if needed and return, or save where we are enough so that
        // progress can be made again later.
        if (complete) {
            if (progress != null) {
                if (Trc.enabled()) Trc.info(Trc.FINEST, "Next fragment for ", messageTypeName(progress.mType), " message, request number ", 
                                            Trc.str(reqId), " (header complete): ", Trc.hex(buffers), CLASS, "checkProgress:660");
                progress.addCurrentBuffersAsNextFragment();
                progress.replaceCurrentBuffersWithFragmentSoFar();
            }
            return HEADER_WALK_COMPLETE;
        }

        // Determine how many bytes until the end of the message.
        int remaining = (msgSize + 12 - bytesRead);
        if (Trc.enabled()) Trc.info(Trc.FINEST, "remaining ", Trc.str(remaining), 
                                    " fragToFollow ", Trc.str(fragToFollow), CLASS, "checkProgress:673");
        // The walk stopped at the end of this fragment, so another fragment must follow.
        assert (remaining == 0);
        assert (fragToFollow);
        return progress;
    }

    /**
     * Saves the state of an incomplete walk.
     * 
     * @param progress the progress of earlier fragments, or null for the first fragment
     * @param repStatMode
     * @param section
     * @param elements
     * @param bytesNeeded
     * @param discriminator
     * @param tag
     * @return the updated progress
     */
    protected Progress updateProgress(Progress progress, boolean repStatMode, int section, 
                                      int elements, int bytesNeeded, int discriminator, int tag) {
        if (progress == null) {

            // first fragment that's incomplete
            progress = new Progress(repStatMode);
            progress.update(section, elements, bytesNeeded, discriminator, tag);
            if (Trc.enabled()) Trc.info(Trc.FINEST, "First fragment for ", messageTypeName(msgType), " message, request number ", 
                                        Trc.str(reqId), " (header incomplete): ", Trc.hex(buffers), CLASS, "resumableWalk:698");
            // Keeps a reference to the walker's current buffer array, not a copy.
            progress.setCurrentBuffersAsFirstFragment();
        } else {

            // next fragment that is incomplete
            progress.update(section, elements, bytesNeeded, discriminator, tag);
            if (Trc.enabled()) Trc.info(Trc.FINEST, "Next fragment for ", messageTypeName(progress.mType), " message, request number ", 
                                        Trc.str(reqId), " (header incomplete): ", Trc.hex(buffers), CLASS, "resumableWalk:705");
            progress.addCurrentBuffersAsNextFragment();
        }
        return progress;
    }

    // Methods to walk through the buffers looking for interesting fields in the
    // GIOP header.

    private int getByte() {

        // Empty buffers are stepped over. Running past the last buffer throws
        // IllegalStateException.
        while (buffer.remaining() == 0)
            advanceBufferOrThrow();
        bytesRead++;
        return 0xFF & buffer.get();
    }

    // Get a byte without incrementing the buffer position, ie. peek
    private byte peekByte() {

        while (buffer.remaining() == 0)
            advanceBufferOrThrow();
        // The absolute get leaves both the position and bytesRead unchanged.
        return buffer.get(buffer.position());
    }

    // Put one byte
    private void put(byte b) {

        while (buffer.remaining() == 0)
            advanceBufferOrThrow();
        // A write advances bytesRead like a read, keeping alignment math correct.
        bytesRead++;
        buffer.put(b);
    }

    // Move to next buffer in array
    private void advanceBufferOrThrow() {

        if (index < buffers.length - 1) {
            buffer = buffers[++index];
        } else {
            // We shouldn't reach this point, but protect other sections of code
            // here from logic errors.

            Trc.ffdc("Cannot advance buffer: index=" + index + ", buffers=" + Trc.array(buffers)
                     + ", current buffer=" + buffer, CLASS, "advanceBuffer2:751");
            Trc.ffdc("Call stack: " + Trc.stack(), CLASS, "advanceBuffer2:753");
            throw new IllegalStateException("Unexpected buffer deficit");

        }
    }

    /**
     * Unlike advanceBufferOrThrow, this reports the end of the array so skipBytes can return a
     * partial count.
     */
    private boolean advanceBuffer() {

        if (index < buffers.length - 1) {
            buffer = buffers[++index];
            return true;
        }
        return false;
    }

    // True if there is not enough data in buffers to read a short
    //
    protected boolean cannotGetShort() {

        // Mode 1 needs room for the padding to a 2-byte boundary plus 2 bytes.
        if (readMode == 1)
            return !available(2, 2);
        else
            return !available(2, 1);
    }

    // Reads a short in the byte order of the message.

    private short getShort() {

        if (readMode == 1) align(2);
        short response;
        if (buffer.remaining() >= 2) {
            response = buffer.getShort();
            bytesRead += 2;
        } else {
            // The value straddles buffers, so it is built big-endian from single bytes. The swap
            // below then applies the message byte order on both paths.
            response = (short) (getByte() << 8 | getByte());
        }
        return littleEndian ? swapBytes(response) : response;
    }

    // True if there is not enough data from buffers to read an int
    //
    protected boolean cannotGetInt() {

        // In mode 0 only one byte is required, the shortest varint.
        if (readMode == 1)
            return !available(4, 4);
        else
            return !available(1, 1);
    }

    protected int getInt() {

        // variable length encoding allows for negative values
        if (readMode == 0) return getIntInVarint();

        align(4);
        int response;
        if (buffer.remaining() >= 4) {
            response = buffer.getInt();
            bytesRead += 4;
        } else {
            // Straddles buffers; getByte advances across them. Example: bytes 11 22 33 44 give
            // 0x11223344 before any swap.
            response = ((getByte() << 8 | getByte()) << 8 | getByte()) << 8 | getByte();
        }
        return littleEndian ? swapBytes(response) : response;
    }

    /**
     * Reads a zigzag encoded variable length int.
     * 
     * @return int
     */
    private int getIntInVarint() {
        // Seven data bits per byte, lowest first; a set top bit means more bytes follow. Zigzag
        // decode: 4 gives 2, 3 gives -2, and bytes AC 02 give r=300, hence 150.
        int r = 0;
        byte b;
        for (int i = 0;; i++) {
            b = (byte) getByte();
            r += ((b & 0x7F) << (7 * i));
            if ((b & 0x80) == 0) return (r >>> 1) ^ (-(r & 0x00000001));
        }
    }

    // Put one int value, perform alignment
    private void put(int s) {

        // Aligns on bytesRead first. The bytes are then written in the message byte order, one at
        // a time, so the value may span buffers.
        align(4);
        if (littleEndian) {
            put((byte) s);
            put((byte) (s >> 8));
            put((byte) (s >> 16));
            put((byte) (s >> 24));
        } else {
            put((byte) (s >> 24));
            put((byte) (s >> 16));
            put((byte) (s >> 8));
            put((byte) s);
        }
    }

    // Skip the N bytes, but advance to next buffer if needed
    // Return the number skipped
    //
    protected int skipBytes(int targetSkipped) {

        // Lengths are read as signed ints, so a length above 2^31-1 shows up negative here.
        if (targetSkipped < 0) {
            throw new MARSHAL("Invalid length in message header: " + targetSkipped);
        }
        int nSkipped = 0;
        // Runs at least once, so a zero target returns 0. If the buffers run out, fewer bytes than
        // asked are skipped and the shortfall is left to the caller.
        do {
            int avail = buffer.remaining();
            int nToSkip = Math.min(targetSkipped - nSkipped, avail);
            nSkipped += nToSkip;
            buffer.position(buffer.position() + nToSkip);
        } while (nSkipped != targetSkipped && advanceBuffer());
        bytesRead += nSkipped;
        return nSkipped;
    }

    /**
     * Move the buffers position to the farthest point previously read at. This may cause
     * the position to be before or after the current bytesRead depending on previous
     * buffer management. Note this also calls rewindBuffers first to move back to the
     * beginning and calculate furthestRead.
     */
    protected void skipToFurthestRead() {
        rewindBuffers();
        skipBytes(furthestRead);
    }

    /**
     * Move current data position in Buffers forward to the next multiple of the given
     * size.
     * 
     * @param multibyteSize the alignment boundary
     * @return boolean true if alignment was accomplished and false if not
     */
    protected boolean align(int multibyteSize) {
        int padding = padding(multibyteSize);
        if (Trc.enabled()) Trc.info(Trc.FINEST, "padding=", Trc.str(padding), "bytesRead=",
                                    Trc.str(bytesRead), CLASS, "align:911");
        if (padding == 0) return true;
        // False when the buffers end before the padding is skipped.
        return (padding == skipBytes(padding));
    }

    /**
     * @param multibyteSize the alignment boundary, a power of 2
     * @return the number of bytes needed to reach the boundary
     */
    private int padding(int multibyteSize) {
        int alignment = multibyteSize - 1;

        // Rounds bytesRead up to a power-of-two boundary. Example: size 4, bytesRead 5 gives
        // (4-1)&3 = 3; bytesRead 8 gives 4&3 = 0.
        return multibyteSize - (bytesRead & alignment) & (alignment);
    }

    // True if the message holds userSize more bytes after aligning to baseSize.
    private boolean available(int userSize, int baseSize) {
        // Example: msgSize 20 gives 32 message bytes. With bytesRead 29, padding(4)=3 and 4 more
        // bytes, 36 > 32, so the int is not available.
        if ((msgSize + 12) >= (bytesRead + padding(baseSize) + userSize)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * This object holds the current state of message fragment processing for a particular
     * request, locate request, or reply.
     */
    final class Progress {

        // Message info
        final byte mType;
        final byte mMajor;
        final byte mMinor;
        private int mSize;
        protected int mRepStat;

        private WsByteBuffer[] mBuffers;
        private boolean mRepStatMode;

        private int mBytesRead;

        protected int hSection;
        protected int hElements;
        protected int hBytesNeeded;
        protected int hDiscriminator;
        protected int hTag;

        // Capture the message attributes from the current reader.
        private Progress(boolean repStatMode) {
            mType = HeaderWalker.this.msgType;
            mMajor = HeaderWalker.this.major;
            mMinor = HeaderWalker.this.minor;
            mSize = HeaderWalker.this.msgSize;
            mRepStat = HeaderWalker.this.repStat;
            mRepStatMode = repStatMode;
        }

        /**
         * Sets fields in the HeaderWalker to the values in this Progress object.
         * 
         * @param repStatMode
         */
        protected void restore(boolean repStatMode) {
            // Puts the message attributes from the first fragment back into the walker.
            // repStatMode is overwritten with the argument.
            HeaderWalker.this.major = mMajor;
            HeaderWalker.this.minor = mMinor;
            HeaderWalker.this.msgType = mType;
            HeaderWalker.this.repStat = mRepStat;
            mRepStatMode = repStatMode;
        }

        /**
         * Updates fields in this Progress object with the given values
         * 
         * @param section
         * @param elements
         * @param bytesNeeded
         * @param discriminator
         * @param tag
         */
        private void update(int section, int elements, int bytesNeeded, int discriminator, int tag) {
            hSection = section;
            hElements = elements;
            hBytesNeeded = bytesNeeded;
            hDiscriminator = discriminator;
            hTag = tag;
        }

        protected void initData() {
            hSection = 0;
            hElements = -1;
            hBytesNeeded = -1;
            hDiscriminator = -1;
            hTag = -1;
        }

        private void setCurrentBuffersAsFirstFragment() {
            mBuffers = HeaderWalker.this.buffers;
            mBytesRead = HeaderWalker.this.bytesRead;
        }

        /**
         * Merges this fragment into mBuffers. Each continuation fragment starts with a 12-byte
         * GIOP header and a 4-byte request id, 16 bytes in all. Those bytes are dropped from both
         * the size and the byte count. Example: a first fragment with msgSize 100 and a next
         * fragment with msgSize 40 give mSize 136.
         */
        private void addCurrentBuffersAsNextFragment() {
            // Add the size of the fragment without its request id field, and drop the
            // fragment header from the bytes read. The buffers are rewound to skip past
            // the fragment header.
            mSize += HeaderWalker.this.msgSize - 4;
            mBytesRead += HeaderWalker.this.bytesRead;
            mBytesRead -= 16;

            HeaderWalker.this.rewindBuffers();
            HeaderWalker.this.skipBytes(16);

            WsByteBuffer[] buffers = mBuffers;
            WsByteBuffer[] newBuffers = HeaderWalker.this.buffers;
            int first = HeaderWalker.this.index;

            // Release the buffers that only hold the fragment header.
            for (int i = 0; i < first; ++i) {
                newBuffers[i].release();
                newBuffers[i] = null;
            }
            WsByteBuffer holderBuffer = newBuffers[first];
            newBuffers[first] = holderBuffer.slice();
            holderBuffer.release();

            // Append this fragment's buffers into a temporary, larger buffer set.
            int length = newBuffers.length - first;
            WsByteBuffer[] buffers2 = new WsByteBuffer[buffers.length + length];
            System.arraycopy(buffers, 0, buffers2, 0, buffers.length);
            System.arraycopy(newBuffers, first, buffers2, buffers.length, length);

            // Assign no-longer-needed old buffer sets to null for GC aid
            Arrays.fill(buffers, null);
            Arrays.fill(newBuffers, null);

            mBuffers = buffers2;
        }

        /**
         * Rewrites the header at the front of the merged buffers so it describes one message. On
         * the last fragment, flag bit 1 (fragment to follow) is cleared. The size is then
         * overwritten with the combined mSize.
         */
        private void replaceCurrentBuffersWithFragmentSoFar() {
            // If this was the last fragment, the fragment-to-follow flag has to be
            // cleared in the merged header.
            boolean singleFrag = !fragToFollow;

            // Set the buffers and move to the beginning of the message, again
            HeaderWalker.this.setBuffers(mBuffers);
            HeaderWalker.this.rewindBuffers();
            if (singleFrag) {
                // Skip to the GIOP flags value, update it, and then skip the
                // message type.
                HeaderWalker.this.skipBytes(6);
                byte flags = (byte) (HeaderWalker.this.peekByte() & ~2);
                HeaderWalker.this.put(flags);
                HeaderWalker.this.skipBytes(1);
            } else {
                // Skip to the message size
                HeaderWalker.this.skipBytes(8);
            }

            // Update the size of the message to fit all these buffers
            HeaderWalker.this.msgSize = mSize;
            HeaderWalker.this.put(mSize);
            // Makes skipToFurthestRead land at the end of the merged data instead of the header.
            HeaderWalker.this.furthestRead = mBytesRead;
        }
        
        public boolean isReplyStatusMode()
        {
            return mRepStatMode;
        }

        /**
         * Returns a String description of this Progress. The String starts with the GIOP
         * major and minor version and the message type, followed by the current data
         * values.
         * 
         * @return String the string
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("GIOP ").append(mMajor).append(".").append(mMinor).append(" ").append(
                                                                                           GIOPUtil
                                                                                               .messageTypeName(mType)).append(
                                                                                                                               " header read progress {");
            sb.append("section=").append(hSection);
            // Counters still at -1 have not been read and are left out of the text.
            if (hElements != -1) {
                sb.append(",elements=").append(hElements);
            }
            if (hBytesNeeded != -1) {
                sb.append(",bytesNeeded=").append(hBytesNeeded);
            }
            if (hDiscriminator != -1) {
                sb.append(",discriminator=").append(hDiscriminator);
            }
            if (hTag != -1) {
                sb.append(",tag=").append(hTag);
            }
            sb.append("}");
            return sb.toString();
        }

    }
}
