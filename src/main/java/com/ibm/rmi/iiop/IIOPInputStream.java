package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.util.LinkedList;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TIMEOUT;
import org.omg.CORBA.TRANSIENT;

public class IIOPInputStream extends EncoderInputStream implements com.ibm.CORBA.iiop.IIOPInputStream, IIOPReader {
   private static final String CLASS = IIOPInputStream.class.getName();
    
    private GIOPConnectionContext giopConnCtx = null;

    /** The Connection that this stream will read data from */
    protected Connection conn = null;
    
    /** The Message with which this stream is associated */
    protected Message msg;

    /** True until the stream moves on to a later fragment */
    boolean firstFragment = true;
    boolean dumpBuffer = true;
    boolean dumpMsgHeader = true;

    /** Data for implementing mark/reset */
    private int markOffset;
    private int markIndex;
    private boolean markFirstFragment;
    private long markBlockLength;
    private LinkedList /* of SavedBuf */ bufsFromMark = null;
    private LinkedList /* of SavedBuf */ resetBufs = null;
    
    private boolean useCFW = false;
    
    private LinkedList fragmentList;

    /**
     * Default constructor
     */
    public IIOPInputStream() {
    }

    /**
     * Partially constructs the instance.
     */
    public IIOPInputStream(com.ibm.rmi.ORB orb_) {
        super(orb_, null, 0);
    }

    /**
     * Constructs a IIOPInputStream bound to a Connection, without any buffer yet.
     */
    public IIOPInputStream(ORB orb_, Connection conn_) {
        super(orb_, null, 0, conn_);
        conn = conn_;
    }

    /**
     * Constructs a IIOPInputStream directly from a byte[] associated with the given Message.
     */
    public IIOPInputStream(ORB orb_, byte buffer[], int size, boolean littleEndian_, Message msg_) {
        super(orb_, buffer, size, littleEndian_);
        msg = msg_;
        setGIOPVersion(msg.getGIOPMajor(), msg.getGIOPMinor(), true);
        logCommTrace(buffer, size, 0);
    }

    /**
     * Partially constructs the instance from a byte[] without a Message.
     */
    public IIOPInputStream(ORB orb_, byte buffer[], int size, boolean littleEndian_) {
        super(orb_, buffer, size, littleEndian_);
        logCommTrace(buffer, size, 0);
    }
    
    /**
     * Constructor which constructs the stream and positions after the message header in the provided byte[].
     */
    public IIOPInputStream(Connection conn_, byte buffer[], Message msg_, int offset) throws IOException {
        // The fragment list is looked up by the request id that setUpHeader has just read, so the
        // header must be parsed first.
        this(conn_.getORB(), conn_);
        
        initMsgData(buffer, msg_, offset);
        setUpHeader(msg_);
        if (conn != null)
        	 fragmentList = conn.getFragmentsList(msg_.getRequestId());
        
        logCommTrace(buffer, getSize(), offset);
    }

    /**
     * Called back while processing the request/reply to read the header when the channel framework is used.
     * 
     * @param msg_ the message whose header is read
     * @param wsBBufs the buffers holding the message
     * @param tcpConn the transport connection used for comm tracing
     * @return the buffers passed in
     */
    public WsByteBuffer[] readWholeHeader(Message msg_, WsByteBuffer[] wsBBufs, TransportConnection tcpConn) {
    	
    	// This is set before setUpHeader so that the whole header is read even when further
    	// fragments follow.
    	useCFW = true;
    	
    	initMsgData(wsBBufs, msg_);
    	setUpHeader(msg_);
    	
    	// This records where the body starts, which is just past the header and request id that
    	// were consumed above.
    	msg_.setBodyOffset(get_offset());
    	if (Trc.enabled()){
    		Trc.info(Trc.FINEST, //
    				"reqId=", Trc.str(msg_.getRequestId()), // +
                    " buffer length=",Trc.str(wsBBufs.length), // + +
                    " bodyOffset =",Trc.str(msg_.bodyOffset),
    				CLASS,"readWholeHeader:191");
    	}
    	if (tcpConn != null) {
    		boolean enabled = false;
            if (orb() instanceof ORB) {
                final ORB internalORB = (ORB) orb();
                // Use the instance trace flag so there's no need to
                // synchronize
                if (internalORB.CommTraceIsEnabled()) {
                	enabled = true;
                }
            } else {
            	enabled = Trc.enabled();
            }
            
            if (enabled && tcpConn != null){
            	
            	 Trace.dump(Utility.getMessage("Trace.inComing"), // +
                         dumpMsgHeader, dumpBuffer, // +
                         WsByteBufferUtils.asByteArray(wsBBufs), getSize(), getStreamOffset(), // +
                         tcpConn);
            }
        }
    	
    	
    		
    	return wsBBufs;
    }
    
    /**
     * The header is not parsed here. The read position comes only from reset(offset).
     */
    public IIOPInputStream(Connection conn_, WsByteBuffer[] buffer, Message msg_, int offset) {
        this(conn_.getORB(), conn_);
        
        initMsgData(buffer, msg_);
        reset(offset);
    }

    /**
     * Sets the message data from the given buffers
     */
    private void initMsgData(WsByteBuffer[] wsBBufs, Message msg_){
    	initMsgData(WsByteBufferUtils.asByteArray(wsBBufs),msg_,0);
    }
    
    /**
     * The stream ends at the message size plus offset, and reading starts right after the 12-byte
     * GIOP header at that offset.
     */
    private void initMsgData(byte buffer[], Message msg_, int offset){
    	setByteBuffer(buffer);
        msg = msg_;
        setGIOPVersion(msg.getGIOPMajor(), msg.getGIOPMinor(), true);
        setLittleEndian(msg.isLittleEndian());
        setSize(msg.getSize() + offset);
        setStart(offset);
        // Skip the 12 byte GIOP message header
        setBufferIndex(offset + Message.GIOPMessageHeaderLength);
    }
    
    /**
     * Reads the request id and the message-specific header. The caller's stream mode is switched
     * to 1 for the header read and restored afterwards.
     */
    private void setUpHeader(Message msg_){
    	int type = msg_.getType();
        byte streamMode = getMode();

        setMode((byte) 1);
        // From GIOP 1.2 on, Request (0), Reply (1), LocateRequest (3), LocateReply (4) and Fragment (7)
        // carry the request id as the first field after the message header
        if (!msg.preGIOP12() && (type == Message.GIOPRequest || type == Message.GIOPLocateRequest
                || type == Message.GIOPReply || type == Message.GIOPLocateReply || type == Message.GIOPFragment)) {
            msg.setRequestId(read_long());
            // With the channel framework the full header is always read. Otherwise it is read only
            // for a non-Fragment message that has no fragment to follow. A Fragment (7) carries
            // only the request id.
            if (useCFW) {
                msg.read(this);
            } else if (!msg.isFragmentToFollow() && type != Message.GIOPFragment) {
                msg.read(this);
            } else if (type != Message.GIOPFragment) {
                // The rest of the header is not read while further fragments follow
                dumpMsgHeader = false;
            }
        } else {
        	msg.read(this);
        }

        setMode(streamMode);   	
    }
    
    /** {@inheritDoc} */
    @Override
    public final Connection getConnection() {
        return conn;
    }

    @Override
    public final void setConnection(Connection conn_) {
        conn = conn_;

        setOrb(conn.getORB());
    }

    /** {@inheritDoc} */
    @Override
    public final com.ibm.CORBA.iiop.Message getMessage() {
        return msg;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFirstFragment() {
        return firstFragment;
    }
    
    public void setGIOPConnectionContext( GIOPConnectionContext gcc ) {
    	giopConnCtx = gcc;
    }
    
    public void setFragmentsList( LinkedList list ) {
    	fragmentList = list;
    }

    /**
     * Called by EncoderInputStream to move on to the next fragment
     */
    @Override
    public void getNextBuffer() {
        // The current buffer must match the position of the previous one
    	setStreamOffset(getStreamOffset() + (getBufferIndex() - getStart()));
    	// The next fragment's body starts 16 bytes past its start (see processNextBuffer), so 16
    	// is taken off to keep the logical offset continuous. For example, a start of 0 and an
    	// index of 100 give 100 - 16 = 84, and the new index at start + 16 brings it back to 100.
    	setStreamOffset(getStreamOffset() - 16);

        // Buffers already consumed after a mark are replayed before any new fragment is fetched.
        // They are passed with saveBuf false, so they are not recorded a second time.
        if (resetBufs != null) {
            SavedBuf sb = (SavedBuf) resetBufs.removeFirst();

            if (resetBufs.size() == 0) resetBufs = null;

            processNextBuffer(sb.buf, sb.start, sb.size, sb.msg, false);
        } else if (null != giopConnCtx){
        	  try {
        		  int requestId = msg.getRequestId();
                  WsByteBuffer[] wsBBufs = giopConnCtx.getNextFragment(requestId);
                  byte[] buffer = WsByteBufferUtils.asByteArray(wsBBufs);
                  // The pooled buffers are released here, and only the byte array is read from
                  // afterwards.
                  WsByteBufferUtils.releaseBufferArray(wsBBufs);
                  processNextBuffer(buffer);
                  
              } catch (TIMEOUT te) {
            	  Trc.warn("Timed out waiting for next fragment",CLASS,"getNextBuffer:350");
                  throw te;
              } catch (Exception e) {
            	  Trc.ffdc(e,CLASS,"getNextBuffer:353");
                  throw new INTERNAL(e.toString(),1229125060,CompletionStatus.COMPLETED_NO);
              }
        	
        } else {

            if (null == conn) {
            	Trc.ffdc("Client response without connection details",CLASS,"getNextBuffer:364");
            	throw new INTERNAL("ClientResponse without connection details",1229125052,CompletionStatus.COMPLETED_NO);
            } else {
                processNextBuffer(conn.getNextFragment(msg.getRequestId(), fragmentList));
            }
        }
    }

    /**
     * The buffer is recorded for replay only while a mark is set, that is, when bufsFromMark is
     * not null.
     */
    private void processNextBuffer(byte buffer[], int offset, int size, Message msg_, boolean saveBuf) {
        if (saveBuf && bufsFromMark != null) {
            SavedBuf sb = new SavedBuf(buffer, offset, size, msg_);
            bufsFromMark.addLast(sb);
        }

        firstFragment = false;
        setByteBuffer(buffer);
        setStart(offset);
        setSize(size);
        msg = msg_;
        // Skip the message header and the request id of the fragment
        setBufferIndex(offset + Message.GIOPMessageHeaderLength + 4);

        if (Trc.enabled()){
        	Trc.info(Trc.FINEST, //
        			"reqId", Trc.str(msg_.getRequestId()),  //+
                    "new frag offset_hex", Trc.hex(get_offset()), //+
        		CLASS,"processNextBuffer:392");
        }
    }
    
    private void processNextBuffer(IIOPInputStream inStr) {
        processNextBuffer(inStr.getByteBuffer(), inStr.getStart(), inStr.getSize(), inStr.msg, true);
    }
    private void processNextBuffer(SavedBuf sb) {
        processNextBuffer(sb.buf, sb.start, sb.size, sb.msg, false);
    }
    private void processNextBuffer(byte buffer[]){
    	if (buffer == null){
    		Trc.ffdc("Null buffer for next fragment",CLASS,"processNextBuffer:413");
    		throw new INTERNAL("Null buffer for next fragment",1229125059,CompletionStatus.COMPLETED_NO);
    	}
    	processNextBuffer(buffer, 0, buffer.length, msg, true);
    }

    /**
     * Mark the stream with the current stream offset
     *
     * @return the buffer index
     */
    @Override
    public int mark() {
        markOffset = getStreamOffset();

        // markIndex is zero-based
        markIndex = getBufferIndex();

        markFirstFragment = firstFragment;
        markBlockLength = getBlockLength();

        SavedBuf sb = new SavedBuf(getByteBuffer(), getStart(), getSize(), msg);

        if (bufsFromMark != null) {
            // We already have a mark set so drop the buffers saved before the current one
            SavedBuf current;
            // Saved buffers are dropped up to and including the current one, which is matched by
            // array identity and start. The current buffer is pushed back at the head below.
            do {
                current = (SavedBuf) bufsFromMark.removeFirst();
            } while (current.buf != getByteBuffer() || current.start != getStart());

            // A matching array and start with a different size or message means the saved list no
            // longer describes the stream.
            if (current.size != getSize() || !current.msg.equals(msg)) {
            	throw new MARSHAL("Stream mark error",1229125871,CompletionStatus.COMPLETED_NO);
            }
        } else {
            // Any buffers still waiting for replay are copied in, because they follow the new mark
            // and must come back again on a later reset.
            bufsFromMark = resetBufs == null ? new LinkedList() : (LinkedList) resetBufs.clone();
        }

        // The current buffer goes at the head, so reset() restores it before any later ones.
        bufsFromMark.addFirst(sb);

        if (Trc.enabled()){
        Trc.info(Trc.FINEST, "New or updated mark buffer: ",  //+
                "markOffset=", Trc.str(markOffset), ", markIndex=", Trc.str(markIndex),//+
                ", bufsFromMark.size()=", Trc.str(bufsFromMark.size()), CLASS,"mark:453");
        }

        return getBufferIndex();
    }

    @Override
    public void reset(int resetIdx) {
        // Only the index returned by the latest mark() is accepted.
        if (resetIdx == markIndex)
            reset();
        else
            throw new MARSHAL("resetIndex (" + resetIdx + ") is not equal to markIndex (" + markIndex + ")",1229125823,CompletionStatus.COMPLETED_NO);
    }

    @Override
    public void reset() {
        String mn = "reset";

        if (bufsFromMark != null) {
        	
            if (Trc.enabled()){
            Trc.info(Trc.FINEST, "Resetting stream: ", // +
            "markOffset=", Trc.str(markOffset), ", markIndex=", Trc.str(markIndex),//+
            ", bufsFromMark.size()=", Trc.str(bufsFromMark.size()),//+
            CLASS,mn+":475");
            }
            
            setStreamOffset(markOffset);
            setBufferIndex(markIndex);
            firstFragment = markFirstFragment;
            setBlockLength(markBlockLength);
            // The buffers after the marked one become the replay queue that getNextBuffer
            // consumes.
            resetBufs = bufsFromMark;
            bufsFromMark = null;

            SavedBuf sb = (SavedBuf) resetBufs.removeFirst();

            setByteBuffer(sb.buf);
            setStart(sb.start);
            setSize(sb.size);
            msg = sb.msg;

            if (resetBufs.isEmpty()) resetBufs = null;
        } else {
            throw new MARSHAL("Stream reset error",1229125823,CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Called to indicate a read beyond the end of the current buffer
     *
     * @param offset
     * @param n number of bytes to read
     */
    @Override
    protected void grow(int offset, int n) {
        // An input stream never grows. Reading past the end is a MARSHAL error, marked
        // COMPLETED_MAYBE.
        throw new MARSHAL("Read beyond end of input stream",1229125844,CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Data only dump when tracing is on.
     */
    @Override
    public void logCommTrace() {
        // These flags stay set for every later dump from this stream.
        dumpBuffer = false;
        dumpMsgHeader = true;
        logCommTrace(getByteBuffer(), getSize(), getStart());
    }

    private static final class SavedBuf {
        private final int start;
        private final int size;
        private final Message msg;
        private final byte[] buf;
        
        private SavedBuf(byte[] b, int start_, int size_, Message msg_) {
            buf = b;
            start = start_;
            size = size_;
            msg = msg_;
        }
    }
    
    private void logCommTrace(byte[] buffer, int size, int offset){
    	if (conn != null && ((ORB) orb()).CommTraceIsEnabled()) {
    		TransportConnection sc = null;
    		try{
    			sc = conn.getTransportConnection();
    		}catch(TRANSIENT e){
    			Trace.dump(Utility.getMessage("Trace.inComing"), // +
                        dumpMsgHeader, dumpBuffer, // +
                        buffer, size, offset, // +
                        conn);
    			return;
    		}

            Trace.dump(Utility.getMessage("Trace.inComing"), // +
                       dumpMsgHeader, dumpBuffer, // +
                       buffer, size, offset, // +
                       sc);
        }
    }
}
