/*
 * Holds one GIOP message frame together with its header and body byte buffers, and writes it to a
 * connection either synchronously or through write-completion callbacks. Body bytes arrive through
 * the constructors, setMessageBody or the OutputStream write method. The header is marshalled
 * later, just before sending, into its own buffers. When the message is marked as having fragments
 * to follow, the header goes out alone and the body follows as a separate GIOP Fragment message,
 * each in a child context of its own. The asynchronous path chains these two writes through
 * completeWrite and then reports to the caller's callback. The release method returns all pooled
 * buffers, including those of child contexts and of any exception response.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ServiceContextList;
import com.ibm.CORBA.nio.Sink;
import com.ibm.CORBA.nio.StreamFactory;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.ByteBufferUtils;
import com.ibm.jtc.orb.nio.EncoderInputHandler;
import com.ibm.jtc.orb.nio.EncoderOutputHandler;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferPoolManager;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;

public class GIOPMessageContextBase
    extends OutputStream
    implements GIOPMessageContext, TCPWriteCompletedCallback, GIOPWriteCompletedCallback, Sink, Externalizable
{

    /**
     * Class name passed to every trace call as the source identifier.
     */
    private static final String CLASS = GIOPMessageContextBase.class.getName();

    /**
     * Shared pool that supplies the direct buffers handed out by fastWrap and getBuffer.
     */
    private static final WsByteBufferPoolManager bBPoolManager = WsByteBufferPoolManagerImpl.getRef();

    // Callback to be notified when write is complete (application's callback)
    private GIOPWriteCompletedCallback appWriteCallback;

    // Parts of the current incoming message
    private Message msg;
    /**
     * Total bytes of header plus body, computed in flushMessageHeaderWithBody and passed to the
     * MessageWriter as the write length.
     */
    private int msgSize;
    /**
     * Buffers for the marshalled header; write(byte[],int,int) appends here once completedBody is
     * true, and each flush replaces the array.
     */
    private WsByteBuffer[] headerBuffers;
    private int headerSize = 0;
    /**
     * Body bytes; bodySize is kept equal to their total length by write and setMessageBody, and
     * zeroed by removeMessageBody.
     */
    private WsByteBuffer[] bodyBuffers;
    private int bodySize = 0;
    /**
     * Routes OutputStream writes: false sends bytes to the body, true sends them to the header, so
     * it must flip to true before the header is marshalled.
     */
    private boolean completedBody = false;

    // These will all be initialized to null.
    protected IOR initialIOR;
    protected IOR targetIOR;
    protected IOR currentIOR;

    protected ObjectKey targetObjectKey;
    protected ObjectKey initialObjectKey;

    protected ServiceContext[] serviceContexts;

    // Parts related to outgoing fragmentation
    private GIOPMessageContextBase headerFragmentContext;
    /**
     * Child contexts created only on the fragmenting write path; release frees them along with
     * this context's buffers.
     */
    private GIOPMessageContextBase bodyFragmentContext;
    /**
     * Saved by the asynchronous write so that completeWrite can send the body fragment later with
     * the same writer, queueing flag and timeout.
     */
    private MessageWriter appWriteContext;
    private boolean appForceQueue;
    private int appTimeout;

    /**
     * True only for the constructor that takes a marker; it disables fragmentation and makes the
     * write methods strip the original header from the body first.
     */
    private boolean inputMode; // this flag controls the calls for isProxy cases

    /**
     * Optional stream holding an exception reply; when it is set, release frees its buffer and its
     * message context.
     */
    private IIOPOutputStream exceptionResponse = null;

    /**
     * Boxed request id captured by the body-carrying constructors and writeExternal; it stays null
     * for contexts built by the other constructors until writeExternal runs.
     */
    private Object requestIdToken;

    /**
     * Copies the given body into this context's body buffers and clears the source ByteBuffer so
     * that the caller can reuse it.
     */
    public GIOPMessageContextBase(Message msg, ByteBuffer body)
        throws Exception
    {
        this.msg = msg;

        // Create the request id token
        this.requestIdToken = msg.getRequestId();

        // Write the MessageBody to the internal useBuffer...
        if (body != null && body.getSize() != 0)
        {
            // completedBody is still false here, so every byte flushed into this stream lands in
            // bodyBuffers rather than the header.
            body.flushTo(this); // Write and flip

            // Reset the passed buffer
            body.reset();
        }

        // From now on, writes to this stream are header bytes coming from marshalMessageHeader.
        completedBody = true;
        inputMode = false; // output mode
    }

    // Same constructor as above with different BODY arguments for Proxy Testing
    public GIOPMessageContextBase(Message msg, WsByteBuffer[] msgBody, int marker)
    {
        // setMessageBody sets completedBody to true, so later header marshalling still goes to
        // headerBuffers even though this constructor does not set it again.
        this.msg = msg;
        this.requestIdToken = msg.getRequestId();

        // Set the body data buffers
        setMessageBody(msgBody);

        // flag as inputMode instead of fragmenting the message for Proxy Testing - avoid redundant code
        // marker is ignored in this case and needs to be HERE to differentiate from the other/ORIGINAL
        // constructor which also includes 'body' message(bytes)
        inputMode = true;
    }

    /**
     * Copies msgBytes from start up to end into a newly allocated pooled direct buffer and rewinds
     * it to position 0; for example, start 4 and end 20 give a 16-byte buffer.
     */
    protected WsByteBuffer fastWrap(byte[] msgBytes, int start, int end)
    {
        int size = end - start;
        WsByteBuffer useBuffer = bBPoolManager.allocateDirect(size);

        useBuffer.put(msgBytes, start, end - start);
        useBuffer.position(0);

        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, "WsByteBuffer created: msgBytes[].length=", Trc.str(msgBytes.length), ", start=", Trc.str(start), ", end=", Trc.str(end), ", Result: ", useBuffer, CLASS, "fastWrap:236");
        }

        return useBuffer;
    }

    /**
     * Header-only context with no body, used as the header fragment when a message is split;
     * writes to it go straight into headerBuffers.
     */
    public GIOPMessageContextBase(Message msg)
    {
        this.msg = msg;
        completedBody = true;
    }

    /**
     * Context whose body is an existing buffer array; the fragmenting write uses it to carry the
     * body as a Fragment message.
     */
    public GIOPMessageContextBase(Message msg, WsByteBuffer[] body)
    {
        this.msg = msg;

        // Set the body data buffers
        setMessageBody(body);

        completedBody = true;
    }

    /**
     * Public no-argument constructor needed for Externalizable; readExternal fills in the fields
     * afterwards.
     */
    public GIOPMessageContextBase()
    {

    }

    /**
     * Internal static factory method used by the orb to create a new Message
     * object.
     * 
     * @throws GIOPVersionException
     */
    public static Message createMessage(EncoderInputHandler handler, WsByteBuffer[] buffers) throws GIOPVersionException
    {
        // Is there enough header data yet? (12 byte GIOP header)
        if (WsByteBufferUtils.lengthOf(buffers) < Message.GIOPMessageHeaderLength)
        {
            // Fewer than 12 bytes cannot hold magic, version, flags, type and size, so the buffers
            // are reported in hex in the exception.
            throw new GIOPVersionException("0x" + ByteBufferUtils.bytesToHexString(buffers));
        }

        // Check that we've got a valid magic header ("GIOP" in either byte order).
        int magicInt = handler.read_long();
        // The magic is read before the byte order is known, so it is compared against both the
        // big-endian and the little-endian form.
        if (magicInt != Message.GIOPBigMagic && magicInt != Message.GIOPLittleMagic)
        {
            throw new GIOPVersionException("0x" + Integer.toHexString(magicInt));
        }

        // Get the Major and minor versions of the request
        byte major = handler.read_octet();
        byte minor = handler.read_octet();
        // Rejects any major version other than 1 and any minor version above 2; for example, 1.2
        // passes and 1.3 or 2.0 throws.
        if ((major != 1) || ((major == 1) && (minor > 2))) // only GIOP 1.0 - 1.2 accepted
        {
            throw new GIOPVersionException(major + "." + minor);
        }

        // Get the flags
        byte byteorder_flags = handler.read_octet();
        // Bit 0 of the flags octet selects little-endian, and it is set on the handler before the
        // size field is read so that the size decodes in the sender's byte order.
        handler.setEndian((byteorder_flags & 0x01) == 1);

        // Get the type of the message
        byte type = handler.read_octet();

        // Message.createMessage picks the subclass for the version and type octet; an unknown type
        // becomes a CORBA INTERNAL error with a fixed minor code.
        Message message;
        try
        {
            message = Message.createMessage(major, minor, type);
        }
        catch (IllegalArgumentException e)
        {
            throw new INTERNAL("Bad GIOP request:" + type, 1229125003, CompletionStatus.COMPLETED_NO);
        }

        // Get the body length
        int bodysize = handler.read_long();

        // initialize the Message frame variables (total size includes the 12 byte header)
        message.initializeData(magicInt, byteorder_flags, type, Message.GIOPMessageHeaderLength + bodysize, 0); // set bodyOffset=0

        // The frame size recorded is the 12 header bytes plus the declared body length; a body
        // length of 100 gives 112.
        return message;
    }
    
    public com.ibm.CORBA.iiop.Message getMessage()
    {
        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, "msg = ", msg, CLASS, "getMessage373");
        }
        return msg;
    }

    /**
     * Returns the live array without copying, so the caller shares ownership with release.
     */
    public WsByteBuffer[] getMessageBody()
    {
    	if (Trc.enabled())
		{
			String messageInfo = (bodyBuffers == null) ? "Body data is null"
					: "Body length = " + WsByteBufferUtils.lengthOf(bodyBuffers) +
							", Body parts = " + bodyBuffers.length;
			if (Trc.enabled())
			{
				Trc.info(Trc.FINEST, messageInfo, CLASS, "getMessageBody390");
			}
		}
		return bodyBuffers;
    }
    
    // Copies the body bytes starting at the message's body offset into a single buffer
    private WsByteBuffer[] getMessageBodyOnly()
	{
    	// Flattens all body buffers into one array and releases the originals; the returned single
    	// buffer starts at the message's body offset, so a 40-byte body with offset 12 yields 28
    	// bytes.
    	byte[] arrayMessage = WsByteBufferUtils.asByteArray(bodyBuffers);
    	WsByteBufferUtils.releaseBufferArray(bodyBuffers);
    	WsByteBuffer newBB = ByteBufferUtils.fastWrap(arrayMessage, msg.getBodyOffset(),arrayMessage.length - msg.getBodyOffset(), true);
    	return new WsByteBuffer[]{newBB};
	}

    /**
     * Only one body may be attached: a second call throws until removeMessageBody or release
     * clears it. A null body sets bodySize to 0, which makes the write methods send the header
     * only.
     */
    public void setMessageBody(WsByteBuffer[] body)
    {
        if (bodyBuffers != null)
        {
            throw new IllegalStateException(CLASS + "." + "setMessageBody" + " cannot be used: body data already exists");
        }

        // Set the body data buffers
        bodySize = (body == null) ? 0 : WsByteBufferUtils.lengthOf(body);
        bodyBuffers = body;

        completedBody = true;

        if (Trc.enabled())
        {
            String messageInfo = (bodyBuffers == null) ? "Body data cleared"
                    : "Body length = " + bodySize + ", Body parts = " + bodyBuffers.length;
            if (Trc.enabled())
            {
                Trc.info(Trc.FINEST, messageInfo, CLASS, "setMessageBody427");
            }
        }
    }

    /**
     * Detaches the body without releasing it, so the caller becomes responsible for freeing the
     * returned buffers.
     */
    public WsByteBuffer[] removeMessageBody()
    {
        WsByteBuffer[] body = getMessageBody();

        // Clear the body data buffers
        bodyBuffers = null;
        bodySize = 0;

        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, "Body data removed", CLASS, "removeMessageBody448");
        }

        return body;
    }

    public int getRequestId()
    {
        return msg.getRequestId();
    }

    public int getType()
    {
        return msg.getType();
    }

    public String getTypeName()
    {
        return msg.getTypeName();
    }

    /**
     * For this base class, isRequest and isResponseExpected return false, and every IOR,
     * object-key, service-context and sending-context accessor throws
     * UnsupportedOperationException naming the message type.
     */
    public boolean isRequest()
    {
        return false;
    }

    public IOR getInitialIOR() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("getInitialIOR not supported for Message Type " + msg.getTypeName());
    }

    public IOR getTargetIOR() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("getTargetIOR not supported for Message Type " + msg.getTypeName());

    }

    public IOR getCurrentIOR() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("getIOR not supported for Message Type " + msg.getTypeName());
    }

    public void setCurrentIOR(IOR ior) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("setIOR not supported for Message Type " + msg.getTypeName());
    }

    public ObjectKey getInitialObjectKeyObject() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("getInitialObjectKeyObject not supported for Message Type " + msg.getTypeName());
    }

    public ObjectKey getObjectKeyObject() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("getObjectKeyObject not supported for Message Type " + msg.getTypeName());
    }

    public void setObjectKeyObject(ObjectKey objectKey) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("setObjectKeyObject not supported for Message Type " + msg.getTypeName());
    }

    /**
     * Assumes exceptionResponse is set: it frees the stream's buffer and then the message context
     * behind that stream's message.
     */
    public void releaseExceptionResponse()
    {
        exceptionResponse.releaseBuffer();
        ((Message) exceptionResponse.getMessage()).getMessageContext().release();
    }

    /**
     * Each resource is nulled after it is freed, so repeated calls release nothing twice; child
     * fragment contexts are released recursively.
     */
    public synchronized void release()
    {

        // Allow this method to be called multiple times then release resources
        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, "headerBuffers=", headerBuffers, " bodyBuffers=", bodyBuffers, " headerFragmentContext=", headerFragmentContext, " bodyFragmentContext=", bodyFragmentContext, CLASS, "release:617");
        }

        // Release the header buffer
        if (headerBuffers != null)
        {
            WsByteBufferUtils.releaseBufferArray(headerBuffers);
            headerBuffers = null;
        }

        // Release the body buffer
        if (bodyBuffers != null)
        {
            WsByteBufferUtils.releaseBufferArray(bodyBuffers);
            bodyBuffers = null;
        }

        // Release any auxillary message contexts
        if (headerFragmentContext != null)
        {
            headerFragmentContext.release();
            headerFragmentContext = null;
        }
        if (bodyFragmentContext != null)
        {
            bodyFragmentContext.release();
            bodyFragmentContext = null;
        }

        if (exceptionResponse != null)
        {
            releaseExceptionResponse();
            exceptionResponse = null;
        }

    }

    /**
     * TCP completion callback: forwards to whatever appWriteCallback the last write stored,
     * passing this context as the finished message.
     */
    public void complete(VirtualConnection vc, TCPWriteRequestContext wsc)
    {
        appWriteCallback.completeWrite(vc, this);
    }

    public void error(VirtualConnection vc, TCPWriteRequestContext wsc, IOException ioe)
    {
        appWriteCallback.errorWrite(vc, this, ioe);
    }

    // Single byte writes are not supported
    public void write(int b)
            throws IOException
    {
        // Data arrives only through the array form; single-byte writes raise a CORBA INTERNAL
        // error.
        throw new INTERNAL("write method should not be called");
    }

    public void write(byte data[], int offset, int length)
    {

        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, "data size=" + data.length + " offset=" + offset + " length=" + length, CLASS, "write710");
        }

        // Each call wraps the slice into a new buffer and appends it to the array selected by
        // completedBody; only bodySize is recomputed here, while headerSize is set when the header
        // is flushed.
        if (completedBody)
        {
            WsByteBuffer buff = ByteBufferUtils.fastWrap(data, offset, length, true);
            if(headerBuffers == null) {
                headerBuffers = new WsByteBuffer[] {buff};
            }
            else {
                headerBuffers = WsByteBufferUtils.expandBufferArray(headerBuffers, buff);
            }
        }
        else
        {
            WsByteBuffer buff = ByteBufferUtils.fastWrap(data, offset, length, true);
            if(bodyBuffers == null) {
                bodyBuffers = new WsByteBuffer[] {buff};
            }
            else {
                bodyBuffers = WsByteBufferUtils.expandBufferArray(bodyBuffers, buff);
            }
            bodySize = WsByteBufferUtils.lengthOf(bodyBuffers);
        }
    }

    /**
     * Synchronous write returning the byte count reported by the writer. It has three outcomes:
     * split into a header message plus a body Fragment, a single message with the body, or a
     * header-only message when there is no body.
     */
    public long write(MessageWriter writer, int timeout) throws IOException
    {
        long result = 0;
        if (bodySize > 0)
        {
            // Only the first fragment
            if (!(inputMode) && msg.isFragmentToFollow() && msg.getType() != Message.GIOPFragment)
            {
                // Create a new context for the header fragment
                headerFragmentContext = new GIOPMessageContextBase(msg);
                // forceAlign pads the lone header to an 8-byte boundary; the result is the sum of
                // the two writes.
                result = headerFragmentContext.writeHeader(writer, true, timeout);

                // Create a new context for the body fragment
                Message fragmentMsg = msg.createAssociatedMessage((byte) Message.GIOPFragment);
                // The body fragment also says more fragments follow, and writeHeaderWithBody with
                // true adds the request id after its GIOP header.
                fragmentMsg.setFragmentToFollow(true);
                bodyFragmentContext = new GIOPMessageContextBase(fragmentMsg,bodyBuffers);
                result += bodyFragmentContext.writeHeaderWithBody(writer, true, timeout);
            }
            else
            {
                if (inputMode)
                {
                    // Drops the original header bytes from the body and sets the offset to 0 so
                    // that the body is not offset a second time.
                    bodyBuffers = this.getMessageBodyOnly();
                    msg.setBodyOffset(0);

                    if (Trc.enabled())
                    {
                        Trc.info(Trc.FINEST, "write for Proxy Testing that should not be in production", CLASS, "write:788");
                    }
                }

                boolean hasMore = false;
                // Fragment messages carry a request id in their header, which writeHeaderWithBody
                // adds when hasMore is true.
                if (msg.getType() == Message.GIOPFragment)
                {
                    hasMore = true;
                }
                result = writeHeaderWithBody(writer, hasMore, timeout);
            }
        }
        else
        {
            result = writeHeader(writer, false, timeout);
        }

        return result;
    }

    /**
     * Plain-stream variant without splitting or body trimming: a Fragment-type message still gets
     * its request id, and any other message is sent with or without a body according to bodySize.
     */
    protected long write(OutputStream os, int timeout) throws IOException
    {

        long result = 0;
            if (bodySize > 0)
            {
                boolean hasMore = false;
                if (msg.getType() == Message.GIOPFragment)
                {
                    hasMore = true;
                }
                result = writeHeaderWithBody(os, hasMore, timeout);
            }
            else
            {
                result = writeHeader(os, false, timeout);
            }
        return result;
    }

    /**
     * Asynchronous write. A non-null returned connection means the writer finished inline;
     * otherwise completion arrives later through complete or error.
     */
    public VirtualConnection write(MessageWriter writer, GIOPWriteCompletedCallback callback, boolean forceQueue, int timeout) throws IOException
    {
        VirtualConnection vc = null;

        // Save the application write parameters
        this.appWriteContext = writer;
        // Stored so that the header fragment's completion, routed through completeWrite, can send
        // the body with the caller's original callback and settings.
        this.appWriteCallback = callback;
        this.appForceQueue = forceQueue;
        this.appTimeout = timeout;

        if (bodySize > 0)
        {
            // Only the first fragment
            if (!(inputMode) && msg.isFragmentToFollow() && msg.getType() != Message.GIOPFragment)
            {
                // Create a new context for the header fragment
                headerFragmentContext = new GIOPMessageContextBase(msg);

                // Create a new context for the body fragment
                Message fragmentMsg = msg.createAssociatedMessage((byte) Message.GIOPFragment);
                fragmentMsg.setFragmentToFollow(true);

                bodyFragmentContext = new GIOPMessageContextBase(fragmentMsg, bodyBuffers);

                // The header child gets this context as its callback, so its TCP completion calls
                // this completeWrite, which then sends the body fragment.
                vc = headerFragmentContext.writeHeader(writer, true, this, false, timeout);

                // If completed inline, just signal the callback now
                if (vc != null)
                {
                    // Inline completion produces no later callback, so the body fragment is
                    // started here directly.
                    completeWrite(vc, headerFragmentContext);
                }
            }
            else
            {
                if (inputMode)
                {
                    bodyBuffers = this.getMessageBodyOnly();
                    msg.setBodyOffset(0);

                    if (Trc.enabled())
                    {
                        Trc.info(Trc.FINEST, "write for Proxy Testing that should not be in production", CLASS, "write:902");
                    }
                }

                boolean hasMore = false;
                if (msg.getType() == Message.GIOPFragment)
                {
                    hasMore = true;
                }
                // The writer gets this context as its TCP callback, and complete then forwards to
                // the caller's callback.
                vc = writeHeaderWithBody(writer, hasMore, this.appWriteCallback, forceQueue, timeout);
            }
        }

        else
        {
            vc = writeHeader(writer, false, callback, forceQueue, timeout);
        }

        return vc;
    }

    /**
     * The header is always padded to 8 before the body. A MessageWriter gets header and body
     * buffers joined in one array with msgSize; a plain stream gets one copied byte array, and the
     * result is headerSize plus bodySize.
     */
    protected long writeHeaderWithBody(OutputStream os, boolean moreFragments, int timeout) throws IOException
    {
        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, "writeHeaderWithBody", CLASS, "writeHeaderWithBody:934");
        }

        long result = 0;

        flushMessageHeaderWithBody(moreFragments);

        WsByteBuffer[] buffers = WsByteBufferUtils.expandBufferArray(headerBuffers, bodyBuffers);

        // Write the entire buffer in one shot
        if (os instanceof MessageWriter)
    	{
    		result = ((MessageWriter) os).write(msg, buffers, msgSize, timeout);
    	}
    	else
    	{
    		os.write(WsByteBufferUtils.asByteArray(buffers));
    		result = headerSize + bodySize;
    	}
        return result;
    }

    /**
     * Marshals the header, joins it with the body and issues one write with this as the completion
     * callback; the caller's callback is stored for complete and error.
     */
    public VirtualConnection writeHeaderWithBody(MessageWriter writer, boolean moreFragments, GIOPWriteCompletedCallback callback, boolean forceQueue, int timeout) throws IOException
    {
        // Set the app callback
        this.appWriteCallback = callback;

        flushMessageHeaderWithBody(moreFragments);

        WsByteBuffer[] buffers = WsByteBufferUtils.expandBufferArray(headerBuffers, bodyBuffers);

        // Write the entire buffer in one shot
        VirtualConnection vc = writer.write(msg, buffers, msgSize, this, forceQueue, timeout);

        return vc;
    }

    /**
     * Header-only synchronous write; the message size is set to the header length, and a plain
     * stream gets a byte array copy.
     */
    protected long writeHeader(OutputStream os, boolean forceAlign, int timeout) throws IOException
    {
        long result = 0;

        flushMessageHeader(forceAlign);

        if (os instanceof MessageWriter)
    	{
    		result = ((MessageWriter) os).write(msg, headerBuffers, headerSize, timeout);
    	}
    	else
    	{
    		os.write(WsByteBufferUtils.asByteArray(headerBuffers));
    		result = headerSize;
    	}
        return result;
    }

    /**
     * Header-only asynchronous write; the returned connection is non-null only if the writer
     * completed inline.
     */
    public VirtualConnection writeHeader(MessageWriter writer, boolean forceAlign, GIOPWriteCompletedCallback callback, boolean forceQueue, int timeout) throws IOException
    {
        // Set the app callback
        this.appWriteCallback = callback;

        this.flushMessageHeader(forceAlign);

        VirtualConnection vc = writer.write(msg, headerBuffers, headerSize, this, forceQueue, timeout);

        return vc;
    }

    private EncoderOutputHandler marshalMessageHeader(boolean moreFragments, boolean forcePad8)
    {

        // The handler is built around this context as its sink, in the message's byte order;
        // header bytes come back through getBuffer, and a sink flush raises MARSHAL, so the header
        // must fit without fragmenting.
        EncoderOutputHandler barOS = (EncoderOutputHandler) StreamFactory.createCDROutputHandler(null, this, msg.isLittleEndian());
        barOS.setGIOPVersion(msg.getGIOPMajor(), msg.getGIOPMinor(), false);
        msg.write(barOS);

        // Write the fragment if applicable
        if (moreFragments)
        {
            // Appends the request id after the GIOP header when the message is followed by more
            // fragments, as Fragment messages require.
            barOS.write_long(msg.requestId, false);
        }

        if (forcePad8)
        {
            // Its illegal to start a body message on an offset that is not aligned on 8
            barOS.checkPadding();
        }

        return barOS;
    }

    /**
     * Replaces headerBuffers with freshly marshalled, flipped buffers and records their length as
     * both headerSize and the message size, since nothing follows the header.
     */
    private void flushMessageHeader(boolean forcePad8) throws IOException
    {
        headerBuffers = marshalMessageHeader(false, forcePad8).getBufferHandler().getFlippedBuffers();
        headerSize = WsByteBufferUtils.lengthOf(headerBuffers);
        msg.setSize(headerSize);

        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, "headerSize=", Trc.str(headerSize), " header bytes ", Trc.array(headerBuffers), " : ", Trc.hex(headerBuffers), CLASS, "flushMessageHeader:1063");
        }
    }

    /**
     * The message size becomes header plus body; for example, a 16-byte padded header and a
     * 200-byte body give a msgSize of 216.
     */
    private void flushMessageHeaderWithBody(boolean moreFragments) throws IOException
    {
        headerBuffers = marshalMessageHeader(moreFragments, true).getBufferHandler().getFlippedBuffers();
        headerSize = WsByteBufferUtils.lengthOf(headerBuffers);
        msgSize = headerSize + bodySize;
        
        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, "msgSize= ", Trc.str(msgSize), " headerSize=", Trc.str(headerSize), " bodySize=", Trc.str(bodySize), CLASS, "flushMessageHeaderWithBody:1084");
        }
        
        msg.setSize(msgSize);
        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, "header bytes ", Trc.array(headerBuffers),
                                 " : ", Trc.hex(headerBuffers), CLASS, "flushMessageHeaderWithBody:1088");
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Externalizable implementation methods

    public void writeExternal(ObjectOutput out) throws IOException
    {

        // The field order here must match readExternal exactly: message, body size, body only when
        // the size is non-zero, three IORs, then two object keys.
        out.writeObject(this.msg); // Write the Message frame data first
        out.writeInt(bodySize); // Write the body size
        if (bodySize != 0)
        {
            out.writeObject(this.bodyBuffers); // Write the body
        }

        // Write the ior
        Message.writeIOR(out, this.initialIOR);
        Message.writeIOR(out, this.targetIOR);
        Message.writeIOR(out, this.currentIOR);

        // Write the objectkeys
        out.writeObject(this.initialObjectKey);
        out.writeObject(this.targetObjectKey);

        this.requestIdToken = msg.getRequestId();

    }

    /**
     * Must run on a fresh instance: setMessageBody throws if a body is already attached.
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException
    {

        // Read the Message frame data first
        this.msg = (Message) in.readObject();
        bodySize = in.readInt(); // Read the body size
        WsByteBuffer[] buff = null;
        if (bodySize != 0)
        {
            buff = (WsByteBuffer[]) in.readObject(); // Read the body
        }
        // Called even for a null body so that completedBody becomes true and later header
        // marshalling goes to the header buffers.
        this.setMessageBody(buff);
        
        // Read the ior
        this.initialIOR = Message.readIOR(in);
        this.targetIOR = Message.readIOR(in);
        this.currentIOR = Message.readIOR(in);

        // Read the objectkeys
        this.initialObjectKey = (ObjectKey) in.readObject();
        this.targetObjectKey = (ObjectKey) in.readObject();
    }

    // //////////////////////////////////////////////////////////////////////
    public void completeWrite(VirtualConnection vc, GIOPMessageContext ws)
    {
        // Runs when the header fragment finishes. It sends the body fragment with the saved writer
        // settings and reports to the caller's callback, passing this context, either inline or
        // later through the body child's callbacks.
        VirtualConnection body_vc = null;
        try
        {
            // Write the body fragment
            body_vc = bodyFragmentContext.writeHeaderWithBody(this.appWriteContext, true, this.appWriteCallback, appForceQueue,
                    appTimeout);

            // If message completed inline, call the app's callback now
            if (body_vc != null)
            {
                appWriteCallback.completeWrite(body_vc, this);
            }
        }
        catch (IOException e)
        {
            // If the body write throws before returning, body_vc is still null when passed to the
            // caller's callback.
            appWriteCallback.errorWrite(body_vc, this, e);
        }
    }

    public void errorWrite(VirtualConnection vc, GIOPMessageContext ws, IOException ioe)
    {
        appWriteCallback.errorWrite(vc, this, ioe);
    }

    public ServiceContextList getServiceContexts() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("getServiceContexts not supported for Message Type " + msg.getTypeName());
    }

    public void setServiceContexts(ServiceContextList service_contexts) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("setServiceContexts not supported for Message Type " + msg.getTypeName());
    }

    public IIOPOutputStream getExceptionResponse()
    {
        return exceptionResponse;
    }

    public void setExceptionResponse(IIOPOutputStream exceptionResponse)
    {
        this.exceptionResponse = exceptionResponse;
    }

    public Object getRequestIdToken()
    {
        return requestIdToken;
    }

    public boolean isFragmentToFollow()
    {
        return msg.isFragmentToFollow();
    }

    public boolean isResponseExpected()
    {
        return false;
    }

    public WsByteBuffer[] getSendingContextBytes() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("getSendingContextBytes not supported for Message Type " + msg.getTypeName());
    }

    public void setSendingContextBytes(WsByteBuffer[] value)
    {
    }

    /**
     * Header marshalling must fit in the buffers handed out by getBuffer; a flush request means
     * the header would span a fragment, which is rejected with MARSHAL.
     */
    public void flush(WsByteBuffer[] buffers) {
        throw new MARSHAL("OutputStream fragmentation error: CFW Message header should not be fragmented", 1229125818, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Supplies the marshalling handler with pooled direct buffers of the requested size.
     */
    public WsByteBuffer getBuffer(int size) {
        return bBPoolManager.allocateDirect(size);
    }
}
