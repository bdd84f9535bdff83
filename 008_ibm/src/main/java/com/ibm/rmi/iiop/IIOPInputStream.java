package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;

import java.io.IOException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * The input stream for IIOP.
 * Handles messages that arrive in fragments.
 */
public class IIOPInputStream extends CDRInputStream
                            implements com.ibm.CORBA.iiop.IIOPInputStream {

    private final static int DEFAULT_BUFFER_SIZE = 1024;

    protected Connection conn;
    protected com.ibm.CORBA.iiop.Message msg;

    public IIOPInputStream() {
    }

    public IIOPInputStream(ORB orb,
        Connection conn) {
        super(orb,(byte[]) null,0);
        this.conn = conn;
    }

    public IIOPInputStream(ORB orb,
        byte[] buf,
        int size,
        boolean littleEndian,
        com.ibm.CORBA.iiop.Message msg) {
        super(orb,buf,size,littleEndian);
        this.msg = msg;
        setGIOPVersion(msg.getGIOPMajor(),msg.getGIOPMinor());
        logCommTrace(buf,size,0);
    }

    /**
     * Constructor. Reads in the rest of the message after the GIOP header.
     * @param conn The connection object
     * @param header GIOP header read by the connection object.
     */
    public IIOPInputStream(Connection conn,
                           byte[] header,
                           com.ibm.CORBA.iiop.Message msg)
        throws IOException {

        this(conn.getORB(),conn);
        buf = header;
        markBuf = buf;
        this.msg = msg;

        setGIOPVersion(this.msg.getGIOPMajor(),this.msg.getGIOPMinor());
        index = 12; // skip magic (4), version (2), flags (1), message type (1), size (4)

        littleEndian = this.msg.isLittleEndian();
        int type = this.msg.getType();

        size = this.msg.getSize(); // unsigned long (4)
        if(size > buf.length) {
            byte[] bufold = buf;
            buf = new byte[size];
            System.arraycopy(bufold,0,buf,0,bufold.length);
        }
        Message.readFully(conn.getInputStream(),buf,index,size-index);

        if((msg.preGIOP12()) ||
           (type != 0 &&
            type != 3 &&
            type != 1 &&
            type != 4 &&
            type != 7)) {
            // read header which contains request id
            this.msg.read(this);
        } else {

            msg.setRequestId(read_long());
            // Parse the message header unless more fragments follow;
            // fragment messages (type 7) carry none.
            if(!msg.isFragmentToFollow() && type != 7) {
                msg.read(this);
            }

            // the header arrives with the following fragments
            else if( type != 7)
                dumpMsgHeader = false;
        }
        logCommTrace(buf,size,0);
    }

    /**
     * Constructor for a message already held in a buffer.
     * @param conn The connection object
     * @param buf   byte[] internal buffer
     * @param msg   Header of message
     * @param start Index of start of message within buffer
     */
    public IIOPInputStream(Connection conn,
                           byte buf[],
                           com.ibm.CORBA.iiop.Message msg,
                           int start)
        throws IOException {

        this(conn.getORB(),conn);
        this.buf = buf;
        markBuf = buf;
        this.msg = msg;

        setGIOPVersion(this.msg.getGIOPMajor(),this.msg.getGIOPMinor());
        littleEndian = this.msg.isLittleEndian();
        int type = this.msg.getType();

        this.size = start + this.msg.getSize();
        this.start = start;
        // Advance the pointer past the first 12 bytes which
        // hold the header.  You don't need to read the header
        // because Message.getSize() already returned the size
        // of everything after the header.
        // GIOP 1.2 messages have more header to read.
        index = start + 12;   // skip magic (4), version (2), flags (1), message type (1), size (4)

        if((msg.preGIOP12()) ||
           (type != 0 &&
            type != 3 &&
            type != 1 &&
            type != 4 &&
            type != 7)) {
            // read header which contains request id
            this.msg.read(this);
        } else {

            msg.setRequestId(read_long());
            // Parse the message header unless more fragments follow;
            // fragment messages (type 7) carry none.
            if(!msg.isFragmentToFollow() && type != 7) {
                msg.read(this);
            }

            // the header arrives with the following fragments
            else if( type != 7)
                dumpMsgHeader = false;
        }

        conn.updateTimeStamp();

        logCommTrace(buf, size, start);
    }

    public final Connection getConnection() {
        return conn;
    }
    public final void setConnection(Connection conn) {
        this.conn = conn;
        this.orb = (ORB) conn.getORB();
    }
    public final com.ibm.CORBA.iiop.Message getMessage() {
        return msg;
    }


    protected boolean isFirstFragment() { return firstFragment; }
    boolean firstFragment = true;


    public void getNextBuffer() {

        offset += index - start;
        offset -= 16;

        // Use the fragment put back by reset, else fetch the next one.
        if(nextStream != null) {
            is = nextStream;
            nextStream = null;
        } else {
            is = conn.getNextFragment(msg.getRequestId(),msg.getType());
        }

        fragmentCount++;
        firstFragment = false;
        msg = ((IIOPInputStream)is).msg;
        buf = is.buf;
        start = is.start;
        index = is.start+12;
        size = is.size;

        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                                      this,"getNextBuffer:230","reqId "+msg.getRequestId()+" new fragment offset_hex "+
                                      Integer.toHexString(get_offset()+4));
    }


    private int markOffset;
    private int markStart;
    private int markIndex;
    private int markSize;
    private com.ibm.CORBA.iiop.Message markMsg;
    private boolean markFirstFragment;
    private byte[] markBuf;
    private CDRInputStream is;
    private CDRInputStream markIs;
    // Fragment stream put back by reset, taken by the next getNextBuffer.
    private CDRInputStream nextStream;

    private int fragmentCount;
    private int markFragmentCount;
    private long markBlockLength;

    // saves the stream state, including the current fragment

    public int mark() {
        markOffset = offset;
        markStart = start;
        markIndex = index;
        markSize = size;
        markMsg = msg;
        markFirstFragment = firstFragment;
        markBuf = buf;
        markIs = is;
        markFragmentCount = fragmentCount;
        markBlockLength = blockLength;
        return index;
    }

    public void reset(int i) {

        if(fragmentCount == markFragmentCount)
            // in the same buffer
            index = i;
        else if(((fragmentCount - markFragmentCount) > 1) ||
                (i != markIndex))
            throw new MARSHAL("Stream reset error",1229125823,CompletionStatus.COMPLETED_NO);
        else {
            // in the next buffer after mark
            nextStream = is;
            buf = markBuf;
            offset = markOffset;
            start = markStart;
            index = markIndex;
            size = markSize;
            msg = markMsg;
            firstFragment = markFirstFragment;
            fragmentCount = markFragmentCount;
            is = markIs;
            blockLength = markBlockLength;
        }
    }

    protected void grow(int additional,
                        int align) {
        throw new MARSHAL("Read beyond end of input stream",1229125844,CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Logs the contents of CDRInputStream when CommTrace is
     * turned on.
     */
    protected void logCommTrace() {
        dumpBuffer = false;
        dumpMsgHeader = true;
        logCommTrace(buf, size, start);
    }

    private void logCommTrace(byte buffer[], int size, int start) {
        ORB aOrb = (ORB) orb;
        if (aOrb.CommTraceIsEnabled())
            Trace.dump(Utility.getMessage("Trace.inComing"),
                       dumpMsgHeader,
                       dumpBuffer,
                       buffer,
                       size,
                       start,
                       (com.ibm.CORBA.iiop.ORB)orb,
                       ((GIOPConnection)conn).getSocket());
    }

    boolean dumpBuffer = true;
    boolean dumpMsgHeader = true;
}
