package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPReadContext;
import com.ibm.CORBA.channel.giop.GIOPReadSchedulingPolicy;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.jtc.orb.iiop.IIOPInputHandler;
import com.ibm.jtc.orb.iiop.MessageHandler;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.LocateRequestMessage;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.MessageErrorMessage;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.RequestMessage;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.runtime.ThreadPool;
import com.ibm.wsspi.runtime.ThreadPoolRepositoryManager;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

/**
 * READ contexts are given to the channel framework.
 */
public class MessageReader extends GIOPReadContext
    implements NextMessageHandler, Runnable {
    
    //------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------

    // For trace/log messages.
    private static final String CLASS = MessageReader.class.getName();

    // Read buffers are allocated with this size unless we're asked to read
    // more data than that.
    private final int bufferSize;

    // Length of the GIOP header in bytes.
    private static final int GIOP_HDR_LEN = 12;

    // Empty buffers and buffer arrays (used to initialize 'this.buffers')
    private static WsByteBuffer[] EMPTY = new WsByteBuffer[0];
    private static WsByteBuffer[][] EMPTY_SPARES = { MessageReader.EMPTY };

    /**
     * The VirtualConnection of this channel.
     */
    private VirtualConnection virtualConnection;

    /**
     * The TCPReadRequestContext for use with this MessageReader.
     */
    private TCPReadRequestContext tcpContext;

    /**
     * The WAS ThreadPool to use for parallel dispatching.
     */
    private ThreadPool threadPool;

    /**
     * The name of the WAS ThreadPool to use for parallel dispatching.
     * If this is null, we'll use the default ThreadPool.
     */
    private String threadPoolName;

    // The plugin that incoming messages and contexts are passed to.
    private final GIOPChannelPlugin giopPlugin;

    // The GIOPConnection associated with this message reader.
    private final GIOPConnection giopConn;

    // The ORB
    private ORB orb;
    
    // A place to put the bytes that make up the GIOP header so it can be 
    // examined easily, e.g. to determine the GIOP message size.
    private final byte[] giopHeaderBytes = new byte[GIOP_HDR_LEN];  // All GIOP headers are 12 bytes.

    // buffers[] holds the data read so far that has not yet been handed
    // on as a complete message.
    private WsByteBuffer[][] spareBufferArrays = EMPTY_SPARES;
    /**
     * Starts as the zero-length EMPTY, so buffers[] is never null. Invariant: bytesAvailable
     * equals the total remaining bytes across buffers[].
     */
    private WsByteBuffer[] buffers = spareBufferArrays[0];
    private int bytesAvailable = 0;  // number of bytes remaining in buffers[]

    // True if the MessageReader is reading in the server part, false if
    // reading in the client part.
    private final boolean isServer;

    // The transport connection (used for comm tracing)
    private final TransportConnection transport;

    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------

    /**
     * Full constructor.  Creates a message reader that's used to receive
     * and handle GIOP messages.
     *
     * @param virtualConnection VirtualConnection to receive requests on
     * @param transport TransportConnection, for communication tracing
     * @param tcpContext TCPReadRequestContext to receive and accumulate data on
     * @param giopConn GIOPConnection representing this ORB connection
     * @param config Channel configuration
     * @param giopPlugin GIOPChannelPlugin to notify when messages arrive
     * @param threadPoolName name of ThreadPool to use for parallel dispatching
     * @param isServer true if reading on the server side
     */
    MessageReader(VirtualConnection virtualConnection,
                  TransportConnection transport,
                  TCPReadRequestContext tcpContext,
                  GIOPConnection giopConn,
                  GIOPChannelConfig config,
                  GIOPChannelPlugin giopPlugin,
                  String threadPoolName,
                  boolean isServer) {

        this.virtualConnection = virtualConnection;
        this.transport = transport;
        this.tcpContext = tcpContext;
        this.giopConn = giopConn;
        this.orb = config.getOrb();
        this.threadPoolName = threadPoolName;
        this.giopPlugin = giopPlugin;
        this.isServer = isServer;
        this.bufferSize = config.getBufferSize();
    }

    //------------------------------------------------------------------------
    // GIOP Message Handling
    //------------------------------------------------------------------------

    /**
     * Called by startReading when data is available.
     * Extracts one complete GIOP message and hands it off to the plugin
     * and the core to handle.
     *
     * @return true if this thread should go on reading.
     * @throws Exception if this was a fatal error.
     */
    private boolean readGIOPMessage() throws Exception {

        if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "readGIOPMessage:211");
        boolean readRequired = true;

        try {
            // Remove the first message from buffers[].  This may reduce the size
            // of buffers[] or get 'null' if the wait for more data callback is set
            // up.
            WsByteBuffer[] fullGIOPMessage = getJustOneMessage();
            if (fullGIOPMessage == null) {
                // No full message yet
                if (Trc.enabled()) Trc.complete(Trc.FINEST, "waiting for partial message, readRequired=false", CLASS, "readGIOPMessage:219");
                return false;  // Next read is outstanding
            }
            if (Trc.enabled()) Trc.info(Trc.FINEST,
                                        "Got whole message ", Trc.array(fullGIOPMessage),
                                        " : ", Trc.hex(fullGIOPMessage), CLASS, "readGIOPMessage:224");

            // Let the plugin chain process the incoming message.
            WsByteBuffer[] newFullGIOPMsg = null;
            
            try {
                // A CloseConnectionMessageException signals an incoming
                // GIOPCloseConnection message, which is not sent to the core ORB.
                newFullGIOPMsg = giopPlugin.processIncomingMsg(giopConn, fullGIOPMessage);

            } catch (CloseConnectionMessageException ex) {
                // The connection is marked before it is closed. No read is left pending, so no
                // thread keeps reading this connection.
                giopConn.markCloseConnection(ex);
                giopConn.closeConnection(ex);
                if (Trc.enabled()) Trc.complete(Trc.FINEST, "Received GIOPCloseConnection", " - closing down connection", CLASS, "readGIOPMessage:235");
                return false;  // No read is now outstanding.
            }

            // Check whether the plugin returned a new array of buffers.
            if ( newFullGIOPMsg == fullGIOPMessage ) {
                if (Trc.enabled()) Trc.info(Trc.FINEST, "Plugin returned same array.", CLASS, "readGIOPMessage:241");
            } else {
                if (Trc.enabled()) Trc.info(Trc.FINEST, "Plugin returned different array ", Trc.array(newFullGIOPMsg), " : ", Trc.hex(newFullGIOPMsg), CLASS, "readGIOPMessage:246");
            }
            /*
             * A null return from processIncomingMsg means that this message has been
             * consumed by one of the plugins and should not be sent to the core.
             */
            if ( newFullGIOPMsg != null ) {
                readRequired = dealWithMessage(
                    newFullGIOPMsg,
                    giopConn, // Pass to onward plugins.
                    transport, // For comm tracing
                    giopPlugin,
                    this,  // Call back for scheduling
                    this.getOrb(),
                    isServer);
            } else {
                if (Trc.enabled()) Trc.info(Trc.FINEST, "Nothing to do for this message", CLASS, "readGIOPMessage:255");
            }

            if (Trc.enabled()) Trc.complete(Trc.FINEST, "readRequired=", Trc.str(readRequired), CLASS, "readGIOPMessage:261");
            return readRequired;

        } catch (GIOPVersionException e) {
            Trc.ffdc(e, CLASS, "readGIOPMessage:263");

            // The error message is sent before rethrowing. The rethrow reaches handleReadError in
            // the caller, which closes the connection.
            sendGIOPExceptionMessage(e);  // Inform sender side that the version is bad.
            throw e;
        }
    }

    /**
     * Form incoming GIOP message from the GIOP header and body buffers that
     * were read in, and pass it to the route... method of the plugin
     * that matches the connection mode.
     */
    private static boolean dealWithMessage(WsByteBuffer[] newFullGIOPMessage,
                                           GIOPConnection conn, // Pass to onward plugins
                                           TransportConnection transport, // For comm tracing
                                           final GIOPChannelPlugin giopPlugin,
                                           NextMessageHandler nmh, 
                                           ORB orb,
                                           boolean serverSide) throws Exception {

        if (Trc.enabled()) Trc.begin1(Trc.FINEST, Trc.array(newFullGIOPMessage), CLASS, "dealWithMessage:309");

        GIOPMessageContext ctx = null;
        GIOPMessageContext newCtx = null;
        Message msg = null;
        // The message as soon as its header is read, so that a failure in the rest of it can still
        // be routed to its request.
        Message[] decoded = new Message[1];
        // The comm trace shows the whole message, header included: taken before decoding reads on.
        byte[] wholeMessage = conn.isCommTraceEnabled() ? WsByteBufferUtils.asByteArray(newFullGIOPMessage) : null;

        boolean readRequired = true;
        // The next message is dispatched to another thread whenever 'ready'
        // counts down to zero; under LATE scheduling it never does.
        int ready = giopPlugin.getGiopReadSchedulingPolicy() == GIOPReadSchedulingPolicy.LATE ?
                                        Integer.MAX_VALUE : 0;
        boolean flowOK = true;
        // The countdown gives three chances to hand the next read to the pool: after decoding
        // starts, after the context is built, and before routing. handleNextMessageEarly returns
        // -1 on success, so ready goes negative and stays negative on later checks. For example,
        // if the first dispatch succeeds, ready goes -1, then -2 at the second check and -3 at the
        // third. On failure it returns 0, so the next check tries again. Under LATE, ready starts
        // at Integer.MAX_VALUE and only shrinks by three, so no dispatch is ever made.
        if (ready-- == 0) {
            ready = nmh.handleNextMessageEarly();
        }
        try {
            try {
                ctx = createGIOPMessageContext(orb, conn.getConnection(), newFullGIOPMessage, decoded);
                if (ready-- == 0) {
                    ready = nmh.handleNextMessageEarly();
                }

                msg = (Message)ctx.getMessage();
                
                // Inform the message object about the size of its body.
                byte[] bodyBytes = WsByteBufferUtils.asByteArray(((GIOPMessageContextBase)ctx).getMessageBody());
                // The size set here is the body length only, without the 12-byte header.
                msg.setSize(bodyBytes.length);
                
                // Do comm tracing here if we have success getting this far.
                if ( conn.isCommTraceEnabled() ){
                    Trace.dump(Utility.getMessage("Trace.inComing"),true,true,
                               wholeMessage,wholeMessage.length,0,transport);
                }
            }
            catch (GIOPVersionException e) {
                Trc.warn(e, CLASS, "dealWithMessage:352");
                throw e;
            }
            catch (IOException e) {
                Trc.warn(e, CLASS, "dealWithMessage:356");
                throw e;
            }
            
            // Cache the contexts of the first message of type 1 so that
            // they can be used later.
            if (!conn.isPostInitialRequestContexts()
                    && msg.getType() == 1) {
                conn.setPostInitialRequestContexts(ctx);
            }
            /*
             * Store the service contexts on the connection.
             */
            try {
                // Contexts that do not support these calls throw UnsupportedOperationException,
                // which is ignored below.
                if (ctx.getServiceContexts() != null) {
                    conn.consumeServiceContexts(ctx);
                }
                /*
                 * Fall back to the connection's code base information.
                 */
                if ( ctx.getSendingContextBytes() == null )
                    ((GIOPMessageContextBase)ctx).setSendingContextBytes(conn.getCodeBaseRefBytes()) ;
            } catch (UnsupportedOperationException ex) {
                // Ignore: the context does not support this.
            }

            // Let the plugin process the decoded context; it may return a
            // different one.
            newCtx = giopPlugin.processIncomingContext(conn, ctx);
        }
        catch (Exception e) {
            // The message is not routed after a failure. A server replies with an exception only
            // if the request expects a response. A client can only route the error once the
            // message header was read, since it needs the request id.
            Trc.warn(e, CLASS, "dealWithMessage:382");
            flowOK = false;
            if (msg == null)
                msg = decoded[0];
            if (serverSide) {
                if (ctx != null && ctx.isResponseExpected())
                    conn.sendExceptionResponse(e, ctx, -1);
            } else {
                if ( msg != null )
                    giopPlugin.routeErrorResponse(conn, msg.getRequestId(), e);
            }
        }

        // This check runs even after a failure, so reading of later messages goes on.
        if (ready-- == 0) {
            ready = nmh.handleNextMessageEarly();
        }

        if ( flowOK && newCtx != null) {
            // isServerMode decides whether the context is routed as a request or as a reply.
            if ( conn.isServerMode(newCtx, true) ) {
                giopPlugin.routeIncomingRequest(conn, newCtx);
            } else {
                giopPlugin.routeIncomingReply(conn, newCtx);
            }
        }

        // False only when another thread was dispatched to read on. That thread now owns buffers[]
        // and bytesAvailable, so this thread must stop its read loop. If all three dispatches
        // failed, ready ends at 0 and this thread keeps reading.
        readRequired = ready >= 0;
        if (Trc.enabled()) Trc.complete(Trc.FINEST, "readRequired=", Trc.str(readRequired), CLASS, "dealWithMessage:414");
        return readRequired;
    }
    
    /**
     * Builds the GIOPMessageContext for a complete incoming message; decoded[0] receives the
     * message as soon as its GIOP header is read.
     */
    public static GIOPMessageContext createGIOPMessageContext(final ORB orb,
                                                final Connection conn,
                                                WsByteBuffer[] _byteBuffers,
                                                Message[] decoded) throws Exception {
        final MessageHandler handler = new MessageHandler(orb,
                                                          conn,
                                                          _byteBuffers);
        // Create and initialize an encoder for the message header.
        GIOPEncoderInputHandler geih = GIOPEncoderInputHandler.getHandler(handler);
        // The data handler is set only while the header is decoded into a Message and is unset
        // again afterwards.
        geih.setDataHandler(handler);
        Message msg = GIOPMessageContextBase.createMessage(geih, _byteBuffers);
        handler.setMessage(msg);
        decoded[0] = msg;
        geih.unsetDataHandler();

        IIOPInputHandler input = (IIOPInputHandler)AccessController.doPrivileged(
            new PrivilegedAction() {
                @Override
                public Object run() {
                    return new IIOPInputHandler(handler);
                }
            });

        // Requests and locate requests addressed by profile build it with the ORB, as on the
        // socket transport.
        if (msg instanceof RequestMessage)
            ((RequestMessage)msg).setOrb((com.ibm.CORBA.iiop.ORB)orb);
        else if (msg instanceof LocateRequestMessage)
            ((LocateRequestMessage)msg).setOrb((com.ibm.CORBA.iiop.ORB)orb);
        msg.read(input);

        // The context is built from the input handler's buffers after the body is read, not from
        // the array passed in.
        WsByteBuffer[] bufferArray = input.getBufferHandler().getBuffers();

        input.getReader().unsetDataHandler();

        return msg.createMessageContext(bufferArray);
    }

	/*
	 * Dispatches this reader to the thread pool to read the next message.
	 * Returns -1 if the dispatch succeeded, 0 otherwise.
	 */

    @Override
    public int handleNextMessageEarly() {
        // Any failure, including a missing thread pool, leaves 0, so the caller keeps reading on
        // its own thread.
        int result = 0;

        if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "handleNextMessageEarly:486");
        try {
            // The pool runs this same reader, so the current thread must stop touching the buffers
            // once this succeeds. See readRequired in dealWithMessage.
            if (getThreadPool().execute(this) == 0) {
                result = -1;  // Dispatched: another thread reads on.
                if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "handleNextMessageEarly:492");

            } else {
                if (Trc.enabled()) Trc.fail("Thread dispatch failed", CLASS, "handleNextMessageEarly:495");
            }
        }
        catch (ChannelException e) {
            if (Trc.enabled()) Trc.fail(e, CLASS, "handleNextMessageEarly:499");
        }

        return result;
    }
    
    /**
     * Duplicates the buffers in src into dest.  src[src_i : src_i+len] are
     * copied into dest[dest_i : dest_i+len].  Note that
     * WsByteBuffer.duplicate() duplicates position and limit.
     */
    private void arrayDuplicate(WsByteBuffer[] src_bsList,
                                int src_index,
                                WsByteBuffer[] dest_bsList,
                                int dest_index,
                                int len){

        assert src_bsList.length >= src_index + len;
        assert dest_bsList.length >= dest_index + len;

        // Each duplicate shares content with its source but has its own position and limit. This
        // lets a split move one copy without disturbing the other.
        for ( int i=0; i < len; ++i ){

            dest_bsList[dest_index+i] =
                src_bsList[src_index+i].duplicate();
        }
    }

    /**
     * Get exactly one message, including header, from the buffers array.
     * When there is a complete new message, return an array of buffers that
     * contains just one message and subtract that message from buffers[].
     * Returns null when a callback has been set up.
     */
    private WsByteBuffer[] getJustOneMessage() throws IOException {

        if (Trc.enabled()) Trc.info(Trc.FINEST,
                                    Trc.str(bytesAvailable), " bytes available", CLASS, "getJustOneMessage:554");

        // Check if the current buffers[] does not have enough data collected
        // and if so wait for more data.
        // First make sure the current buffers[] has a full GIOP header.
        if (bytesAvailable < GIOP_HDR_LEN) {
            // A false return means a read callback is pending and complete() will resume.
            // Returning null tells the caller to stop looping.
            if (!retrieveData(GIOP_HDR_LEN - bytesAvailable)) {
                if (Trc.enabled()) Trc.info(Trc.FINEST,
                                            Trc.str(GIOP_HDR_LEN - bytesAvailable), " bytes not available for header yet", CLASS, "getJustOneMessage:561");
                return null;
            }
        }

        int bodyLen;
        // The 12 header bytes may span several buffers, so they are copied out without moving any
        // position. The header stays part of the message handed on.
        if (this.buffers[0].remaining() < GIOP_HDR_LEN) {
            // We can't be sure that buffers[0] contains the whole GIOP header.
            peekBuffersInto(this.buffers, giopHeaderBytes);
            bodyLen = GIOPUtil.msgSize(giopHeaderBytes);
        } else {
            // Optimize for the common case that the GIOP header is contained
            // in buffers[0].
            assert this.buffers[0].remaining() >= GIOP_HDR_LEN;
            bodyLen = GIOPUtil.msgSize(this.buffers[0]);
        }

        // Rejects sizes for which GIOP_HDR_LEN + bodyLen would overflow int. The IOException
        // reaches handleReadError, which closes the connection.
        if (bodyLen < 0 || bodyLen > Integer.MAX_VALUE - GIOP_HDR_LEN) {
            throw new IOException("invalid GIOP message size: " + bodyLen);
        }

        if (Trc.enabled()) Trc.info(Trc.FINEST,
                                    "buffers=", Trc.array(this.buffers), ", msgSize=", Trc.str(bodyLen), CLASS, "getJustOneMessage:574");

        // Then make sure we have a full body.  We know the body length.
        if (bytesAvailable < GIOP_HDR_LEN + bodyLen &&
            !retrieveData(GIOP_HDR_LEN + bodyLen - bytesAvailable)) {
            if (Trc.enabled()) Trc.info(Trc.FINEST,
                                        Trc.str(GIOP_HDR_LEN + bodyLen - bytesAvailable), " bytes not available for body yet", CLASS, "getJustOneMessage:583");
            return null;
        }

        WsByteBuffer[] firstBuffs;

        // The message uses every byte held, so the whole array is handed over and no split is
        // needed.
        if (GIOP_HDR_LEN + bodyLen == bytesAvailable) {
            // No new array is needed.  Just take away the array of buffers
            // that only contains a full message.
            firstBuffs = this.buffers;
            // The shared zero-length array is never written into, so reusing it is harmless.
            // Clearing it is a no-op.
            this.buffers = MessageReader.EMPTY;
            bytesAvailable = 0;
        } else {
            // More data than one message.  Find the index left1 of the buffer
            // holding the last byte of the message; buffers[0..left1] go to
            // firstBuffs and the rest becomes the new buffers[].
            int left0 = GIOP_HDR_LEN + bodyLen;
            int bytesLeft = left0;
            int left1 = 0;
            int remaining = this.buffers[left1].remaining();
            // Cannot run past the array, because bytesAvailable is at least left0 by the time this
            // runs.
            while (bytesLeft > remaining) {
                bytesLeft -= remaining;
                ++left1;
                remaining = this.buffers[left1].remaining();
            }
            firstBuffs = reserveBufferArray(left1 + 1);
            arrayDuplicate(this.buffers, 0,    /* src */
                           firstBuffs, 0,        /* dest */
                           left1 + 1);           /* len */
            int right0 = this.buffers.length - firstBuffs.length;
            WsByteBuffer[] newBuffers;
            if (bytesLeft == remaining) {
                // Message ends exactly on a buffer boundary.
                newBuffers = new WsByteBuffer[right0];
                arrayDuplicate(this.buffers, left1 + 1,    /* src */
                               newBuffers, 0,        /* dest */
                               right0);
            } else {
                // Message ends in the middle of a buffer.
                newBuffers = new WsByteBuffer[right0 + 1];
                // position(bytesLeft) is absolute, so this relies on the buffer starting at
                // position 0, as the flipped and sliced buffers kept here do. The slice takes the
                // bytes after the message, and flip then sets this copy's limit to the message
                // end.
                firstBuffs[left1].position(bytesLeft);
                newBuffers[0] = firstBuffs[left1].slice();
                firstBuffs[left1].flip();
                arrayDuplicate(this.buffers, left1 + 1,    /* src */
                               newBuffers, 1,        /* dest */
                               right0);
            }
            // Only the array is cleared, not released: the duplicates in firstBuffs and newBuffers
            // still share the same data.
            emptyBufferArray(this.buffers);
            this.buffers = newBuffers;
            bytesAvailable -= GIOP_HDR_LEN + bodyLen;
        }

        return firstBuffs;
    }

    /**
     * Reserve a WsByteBuffer array for a required length.
     */
    private WsByteBuffer[] reserveBufferArray(int size) { return new WsByteBuffer[size]; }

    /**
     * A buffer array is being abandoned.  All entries of the array are
     * nulled-out.
     */
    private void emptyBufferArray(WsByteBuffer[] bufferArray) {

        Arrays.fill(bufferArray, null);
    }

    /**
     * A buffer array is being abandoned AND all the data buffers are no
     * longer in use.  The buffers are released and all entries of the
     * array are nulled-out.
     */
    private void releaseBufferArray(WsByteBuffer[] bufferArray) {

        // Forces release of buffers.
        WsByteBufferUtils.releaseBufferArray(bufferArray);
        emptyBufferArray(bufferArray);
    }

    //------------------------------------------------------------------------
    // Methods from TCPReadInterface
    //------------------------------------------------------------------------

    public TCPConnectionContext getInterface() {
        return giopConn;
    }

    public void complete(VirtualConnection vc, TCPReadRequestContext rrc) {

        if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "complete:749");

        // The callback thread goes on reading messages until data runs out or another thread takes
        // over.
        postRead();  // Prepare for another read.
        grabNewBuffers(); // rc -> buffers[]

        try {
            startReading();
        } catch (Exception ex) {
            Trc.warn(ex, CLASS, "complete:761");
            handleReadError(ex);
        }

        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "complete:766");
    }

    public void error(VirtualConnection vc, TCPReadRequestContext rrc, IOException ex) {
        Trc.warn("VC=", vc, " TCP read=", rrc, ex.toString(), CLASS, "error:778");

        postRead();  // Prepare for another read.
        handleReadError(ex);
    }

    //------------------------------------------------------------------------
    // Callback
    //------------------------------------------------------------------------

    // Take the data already read and start reading messages.
    protected void readFirstMessage() throws Exception {
 
        grabNewBuffers();  // rc -> buffers[]

        try {
            startReading();
        } catch (Exception ex) {
            Trc.warn(ex, CLASS, "readFirstMessage:797");
            handleReadError(ex);
            // Unlike complete(), the failure is rethrown after the connection is closed, so the
            // caller sees it too.
            throw ex;
        }
    }

    /**
     * Loop on:
     * (1) Gather data until you have a GIOP header.
     * (2) Gather data until you have GIOP head and message body.
     * (3) Process message.
     */
    private void startReading() throws Exception
    {
        boolean readMoreData;  
        do
        { // Non-recursive implementation to read in a loop

            // With nothing held, a successful read only fills buffers[]; the next pass parses it.
            // The loop ends when a callback is pending, the connection closed, or another thread
            // took over reading.
            if (bytesAvailable == 0) {
               // Just started or started again after dealWithMessage
               // Read the first data for a new GIOP message.
               readMoreData = retrieveData(GIOP_HDR_LEN);
            } else {
               // Continue to extract another request if available without waiting
               // for the next TCP read.
               readMoreData = readGIOPMessage();
            }
        } while (readMoreData == true);
    }
    
    /**
     * Copies buffers[] (bytes 0 .. bbs.length-1) into bbs without moving
     * the buffer positions.
     */
    private static void peekBuffersInto(WsByteBuffer[] buffers, byte[] bbs) {
        assert buffers != null;
        assert bbs != null;

        int bb_i = 0;
        int buffer_i = 0;
        int length = bbs.length;

        // Requires at least bbs.length bytes remaining across buffers, or the index runs off the
        // end. The only caller checks that bytesAvailable covers the header first.
        while (true) {
            int bytesToGet =
                Math.min(length - bb_i,
                         buffers[buffer_i].remaining());
            int mark = buffers[buffer_i].position();
            buffers[buffer_i].get(bbs, bb_i, bytesToGet);
            // Restoring the position makes this a peek: the header bytes are still consumed later
            // as part of the message.
            buffers[buffer_i].position(mark);
            bb_i += bytesToGet;

            if (bb_i == length) break;  // return when total is got.

            ++buffer_i;
        }
    }
    
    /**
     * Synchronously try to read at least numBytes.
     * If the data isn't available yet, returns false and the Channel
     * Framework calls complete later.
     * We add the new data to this.buffers[] and adjust this.bytesAvailable.
     *
     * @return true if we got the data.
     */
    private boolean retrieveData(int numBytes) throws IOException {

        if (Trc.enabled()) Trc.begin1(Trc.FINEST,
                                      "numBytes=", Trc.str(numBytes), CLASS, "retrieveData:865");
        boolean havedata;
        // Zero or a negative count means buffers[] already holds enough.
        if ( numBytes <=0) {
            havedata = true;  // Nothing to do!
            if (Trc.enabled()) Trc.complete(Trc.FINEST, "Nothing to do!", CLASS, "retrieveData:869");

        } else {

            preRead(numBytes);

            // The read is attempted synchronously. A null result means the data will arrive later
            // through complete().
            WsByteBuffer[] nullBuffs = tcpContext.read(numBytes, this, false, -1);

            if ( nullBuffs == null ) {
                // We wait for the callback to complete.
                havedata = false;
                if (Trc.enabled()) Trc.complete(Trc.FINEST, "no more bytes yet - call me back later", CLASS, "retrieveData:878");
            } else {

                postRead();  // Prepare for another read.
    
                havedata = grabNewBuffers(); // rc -> buffers[]
                // No data came back although the read returned, so the caller is told no data is
                // available.
                if (!havedata) {
                    if (Trc.enabled()) Trc.complete(Trc.FINEST, "bytes not available unexpectedly", " - workaround for a TCPChannel bug", CLASS, "retrieveData:886");
                } else {
                    havedata = true;
                    if (Trc.enabled()) Trc.complete(Trc.FINEST, "bytes were available", CLASS, "retrieveData:891");
                }
            }
        }
        
        return havedata;
    }

    /**
     * Request a read for more data.
     * We return immediately and expect to receive a callback to complete when
     * more data is available.
     */
    protected void retrieveDataLater(int numBytes) throws IOException {
        if (Trc.enabled()) Trc.info(Trc.FINEST, "requested callback: numBytes=", Trc.str(numBytes), CLASS, "retrieveDataLater:907");

        preRead(numBytes);  // Prepare for reading.

        tcpContext.read(numBytes, this, true, -1);
    }

    /**
     * Called before we attempt to read data.
     *
     * Tell the virtual connection that we're trying to read, then set the
     * buffer allocation size (this is a property on the channel).
     */
    private void preRead(int numBytes) throws IOException {

        // Failure throws, which ends the read loop and closes the connection through
        // handleReadError.
        if ( !virtualConnection.requestPermissionToRead())
            throw new IOException("request to read failed");

        // Read in a block of at least the size that the channel suggests.
        int promisedBytes = Math.max(bufferSize, numBytes);
        tcpContext.setBuffers(null);  //  ensure that the passed in buffers aren't returned to us this time around.
        tcpContext.setJITAllocateSize(promisedBytes);
    }

    /**
     * Called after we attempt to read data.
     *
     * Tell the virtual connection that we've finished reading.
     */
    private void postRead() {

       // Must run after each read before preRead is called again. Both complete() and error() call
       // it first.
       virtualConnection.setReadStateToDone();
    }

    /**
     * Get the returned new bb[] data from tcpContext and put it in
     * this.buffers[].
     *
     * Can expect both WsByteBuffer[0] and null to indicate no new data.
     *
     * @return true if we got actual new data.
     */
    private boolean grabNewBuffers() {

        if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "grabNewBuffers:963");

        WsByteBuffer[] newBuffers = tcpContext.getBuffers();
        WsByteBuffer[] oldBuffers = this.buffers;

        // Both null and a zero-length array mean no new data, and buffers[] is left unchanged.
        if (newBuffers == null || newBuffers.length == 0) {

            if (Trc.enabled()) Trc.complete(Trc.FINEST, "nothing to do", CLASS, "grabNewBuffers:968");
            return false;
        }

        if (Trc.enabled()) Trc.info(Trc.FINEST, "new buffers retrieved: ", Trc.array(newBuffers), CLASS, "grabNewBuffers:974");

        // flip back buffers
        WsByteBufferUtils.flip(newBuffers);

        // Append the new buffers to the old ones if there is data left,
        // otherwise just take the new buffers.
        long bytesAddedPlus = bytesAvailable;
        // The sum is built in a long before it is stored back into the int count.
        if (bytesAddedPlus != 0) {

            bytesAddedPlus += WsByteBufferUtils.lengthOf(newBuffers);

            if (Trc.enabled()) Trc.info(Trc.FINEST,
                                        "adding ", Trc.str(newBuffers.length), " new buffers to existing ", Trc.str(buffers.length), CLASS, "grabNewBuffers:984");
            // Leftover bytes from a partial message come first, so the message keeps its byte
            // order across reads.
            this.buffers = reserveBufferArray(oldBuffers.length + newBuffers.length);
            System.arraycopy(oldBuffers, 0, this.buffers, 0, oldBuffers.length);
            if (Trc.enabled()) Trc.info(Trc.FINEST,
                                        "Copied ", Trc.array(oldBuffers), " into ", Trc.array(this.buffers), " now working on ", Trc.array(newBuffers), CLASS, "grabNewBuffers:1001");
            System.arraycopy(newBuffers, 0, this.buffers, oldBuffers.length, newBuffers.length);
        } else {
            // this.bytesAvailable == 0.
            // So just replace old buffers with new buffers.
            bytesAddedPlus = WsByteBufferUtils.lengthOf(newBuffers);
            this.buffers = reserveBufferArray(newBuffers.length);
            System.arraycopy(newBuffers, 0, this.buffers, 0, newBuffers.length);
        }
        if (Trc.enabled()) Trc.info(Trc.FINEST,
                                    "Copied ", Trc.array(newBuffers), " into ", Trc.array(this.buffers), CLASS, "grabNewBuffers:1019");
        this.bytesAvailable=(int)bytesAddedPlus;

        // Remove old buffers, the new grabbed set now resides in this.buffers.
        emptyBufferArray(oldBuffers);
        emptyBufferArray(newBuffers);

        if (Trc.enabled()) Trc.complete(Trc.FINEST,
                                        "buffers.length=", Trc.str(this.buffers.length), " bytesAvailable=", Trc.str(bytesAvailable), CLASS, "grabNewBuffers:1025");
        return true;
    }

    private ORB getOrb() { return orb; }

    /**
     * @return the ThreadPool
     * @throws ChannelException if the ThreadPool isn't found
     */
    private ThreadPool getThreadPool() throws ChannelException {

        if (Trc.enabled()) Trc.begin1(Trc.FINEST, threadPool, CLASS, "getThreadPool:1045");

        // The pool is looked up once and cached. A missing named pool throws rather than falling
        // back to the default pool.
        if (threadPool == null) {
            ChannelFramework chfw = ChannelFrameworkFactory.getChannelFramework();

            if (threadPoolName != null) {
                threadPool = ThreadPoolRepositoryManager.getThreadPoolRepository().getThreadPool(threadPoolName);
                if (threadPool == null) {
                    String msg = threadPoolName + " not found";
                    Trc.warn(msg, CLASS, "getThreadPool:1065");
                    throw new ChannelException(msg);
                }
            } else {
                threadPool = chfw.getDefaultThreadPool();
                if (threadPool == null) {
                    String msg = "default ThreadPool not found";
                    Trc.warn(msg, CLASS, "getThreadPool:1076");
                    throw new ChannelException(msg);
                }
            }
        }

        if (Trc.enabled()) Trc.complete(Trc.FINEST, threadPool, CLASS, "getThreadPool:1083");
        return threadPool;
    }

    //------------------------------------------------------------------------
    // Error handling
    //------------------------------------------------------------------------

    private void handleReadError(Exception ex) {

        releaseBuffers();
        giopConn.closeConnection(ex);
    }

    /**
     * Release buffers resources:  buffers[] is released and the TCPRRC
     * buffers are released.
     */
    private void releaseBuffers() {

        // Releases both the buffers held here and any buffers still attached to the TCP read
        // context.
        if (buffers != null) {
            releaseBufferArray(buffers);
        }
        WsByteBuffer[] newBuffers = tcpContext.getBuffers();
        if (newBuffers != null) {
            WsByteBufferUtils.releaseBufferArray(newBuffers);
        }
    }


    /**
     * @param ex The exception that informs that the version is not supported
     */
    private void sendGIOPExceptionMessage(GIOPVersionException ex){

        IIOPOutputStream stream =
            (IIOPOutputStream) AccessController.doPrivileged(
               new PrivilegedAction() {
                @Override
                public Object run() {
                    return new IIOPOutputStream(getOrb() , null);
                }});

        // The error message carries the ORB's highest GIOP minor version.
        stream.setMessage(new MessageErrorMessage((byte) 1,
                getOrb().getMaxGIOPMinor()));

        try {
            // Must only be written to a MessageWriter and not the MessageReader.
            stream.writeTo((MessageWriter)giopConn.getWriteInterface());
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "sendGIOPExceptionMessage:1135");
        }
    }
    
    //------------------------------------------------------------------------
    // run method
    //------------------------------------------------------------------------

    /**
     * Allows this class to be used as a Runnable, which is dispatched to the
     * thread pool by handleNextMessageEarly().
     */
    @Override
    public void run() {

        if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "run:1145");

        try {
            startReading();
            if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "run:1149");
        } catch (Exception e) {
            Trc.fail(e, CLASS, "run:1151");
            // There is no caller to report to on a pool thread, so a failure closes the connection
            // here.
            handleReadError(e); // i.e. close
        }
    }


}
