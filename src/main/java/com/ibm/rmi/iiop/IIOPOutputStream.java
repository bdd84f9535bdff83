package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.orb.ORBClientCallLink;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.rmi.util.buffer.HollowByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.portable.InputStream;

public class IIOPOutputStream extends EncoderOutputStream implements com.ibm.CORBA.iiop.IIOPOutputStream {
    private static final String CLASS = IIOPOutputStream.class.getName();  
    
    protected Connection conn;

    protected Message msg;

    boolean firstFragSent;

    boolean lastFragSent;

    boolean requestCancelled;

    int firstMsgType = -1;

    OutCallDesc call;
    
    /**
     * Socket write time out taken from the ORB; 0 means none
     */
    private long socketWriteTimeout;

    /**
     * Constructs the stream for the given Connection.
     */
    public IIOPOutputStream(ORB orb_, Connection connection) {
        super(orb_, connection);
        setConnection(connection);
        socketWriteTimeout=orb_.getSocketWriteTimeout();
    }

    /**
     * Constructs the stream without a Connection.
     */
    public IIOPOutputStream(final ORB orb_, final boolean littleEndian) {
        super(orb_, littleEndian);
        socketWriteTimeout=orb_.getSocketWriteTimeout();
    }

    /**
     * Constructs the stream for the given Connection and GIOP version.
     */
    public IIOPOutputStream(ORB orb_, Connection connection, byte iiopMajor, byte iiopMinor) {
        super(orb_, connection);
        setGIOPVersion(iiopMajor, iiopMinor, false);
        setConnection(connection);
        socketWriteTimeout=orb_.getSocketWriteTimeout();
    }

    /**
     * Constructs the stream using the ORB, Connection and GIOP version of the given input stream.
     */
    public IIOPOutputStream(IIOPInputStream inStr) {
        super(inStr.orb(), inStr.getConnection());
        setGIOPVersion(inStr.getGIOPMajor(), inStr.getGIOPMinor(), false);
        setConnection(inStr.getConnection());
        socketWriteTimeout=((ORB)inStr.orb()).getSocketWriteTimeout();
    }

    /**
     * @return the Connection associated with this stream or null if there is none
     */
    @Override
    public final Connection getConnection() {
        return conn;
    }

    /**
     * Set the Connection associated with this stream.
     *
     * @param connection_
     */
    @Override
    public final void setConnection(Connection connection_) {
        conn = connection_;
        setConnectionInfo(conn);
    }

    /** {@inheritDoc} */
    @Override
    public final com.ibm.CORBA.iiop.Message getMessage() {
        return msg;
    }

    /** {@inheritDoc} */
    @Override
    public final void setMessage(com.ibm.CORBA.iiop.Message message) {
        msg = (com.ibm.rmi.iiop.Message)message;
    }

    /*
     * Called when the last fragment goes out
     */
    public void lastFragSent() {
        lastFragSent = true;
    }
    public boolean isFirstFragSent(){
    	return firstFragSent;
    }

    /**
     * Holds the OutCallDesc so that the stream can hang onto it in case it needs to be cancelled.
     */
    public void setCall(OutCallDesc call_) {
        call = call_;
    }

    public OutCallDesc getCall() {
        return call;
    }
    
    /**
     * Called by EncoderOutputStream to send the fragment.
     * 
     * A COMM_FAILURE with minor code 1229124368 or a NO_RESPONSE from the connection is rethrown;
     * any other failure is rethrown as a MARSHAL.
     */
    @Override
    protected void sendFragment() {
        // Without the channel framework, the next buffer begins with a 16-byte Fragment header and
        // request id (written below), so 16 is subtracted. For example, 1024 bytes sent gives
        // +1008, and after the 16 header bytes the offset reads 1024 again.
        setInitialOffset(getInitialOffset() + getByteBuffer().getWriteOffset());
        
        if ( !((ORB)orb()).useChannelFramework() ) {
            setInitialOffset(getInitialOffset() - 16);   
        }
        
        // The message is flagged as having a fragment to follow before it goes out, since more
        // data is coming.
        msg.setFragmentToFollow(true);
        Connection connection = getConnection();

        if (connection == null) {
        	 INTERNAL r = new INTERNAL("ClientRequest without connection details",1229125053,CompletionStatus.COMPLETED_NO);
        	 Trc.ffdc(r,CLASS,"sendFragment214");
             throw r;		
        }
        
        try {
            connection.sendFragment(this, msg.getRequestId(), msg.getType(), firstFragSent);

            // The type of the first message is recorded only after a successful first send.
            // cancelRequest uses it to decide whether a CancelRequest is allowed.
            if (!firstFragSent) {
                firstMsgType = msg.getType();
                firstFragSent = true;
            }
        } catch (Exception e) {
        	Trc.warn(e,CLASS,"sendFragment:229");
            // This COMM_FAILURE minor code and NO_RESPONSE are rethrown unchanged. Every other
            // failure becomes a MARSHAL with the original as its cause.
            if (e instanceof COMM_FAILURE &&   ((COMM_FAILURE)e).minor == 1229124368){
                handleSendFragmentException((RuntimeException)e,"sendFragment");
            } else if (e instanceof NO_RESPONSE) {
                handleSendFragmentException((RuntimeException)e,"sendFragment");
            } else {
                MARSHAL m = new MARSHAL("Error sending fragment",1229125820,CompletionStatus.COMPLETED_NO);
                m.initCause(e);
                handleSendFragmentException(m, "sendFragment");
            }
            // remove all data in saved fragment by disconnecting the ByteBuffer
            setByteBuffer(HollowByteBuffer.INSTANCE);
            if ( Trc.enabled() ) {
                Trc.info(Trc.FINEST, "reqId "+msg.getRequestId()+" buffer replaced by a hollow buffer." +
                        " All data beyond this point will be "+
                        " discarded.",CLASS,"sendFragment246");
            }
        }
        
        // Continue with a Fragment message
        msg = msg.createAssociatedMessage((byte) Message.GIOPFragment);

        if (!((ORB)orb()).useChannelFramework()) {

            boolean startNewChunk = getStartNewChunk();

            // The chunk flag is cleared while the header is written and then restored, so the
            // header write does not consume it.
            setStartNewChunk(false);

            msg.write(this);

            setStartNewChunk(startNewChunk);

            // A Fragment body begins with the request id.
            write_long(msg.getRequestId(), false);
        }
        if ( Trc.enabled() ) {
            Trc.info(Trc.FINEST, "reqId "+msg.getRequestId()+" next fragment offset_hex "
                    +Integer.toHexString(get_offset()) ,CLASS,"sendFragment274");
        }
    }

    /**
     * Try to cancel the request across the wire if we can. If we can't, ignore the fact
     */
    protected void cancelRequest() {
        // With no connection this only records an FFDC and returns without throwing, unlike
        // cancelReply.
        Connection connection = getConnection();

        if (connection == null) {
        	INTERNAL r = new INTERNAL("ClientRequest without connection details",1229125054,CompletionStatus.COMPLETED_NO);
        	Trc.ffdc(r, CLASS,"cancelRequest288");
        	
        } else if (firstFragSent && !lastFragSent && !requestCancelled) {
            // Only a Request (0) or LocateRequest (3) can be cancelled
            if (firstMsgType == Message.GIOPRequest || firstMsgType == Message.GIOPLocateRequest) {
                // The buffer is cut back to the header, so the cancel message carries no body
                // data.
                getByteBuffer().reset(); // Just header

                // CancelRequest message
                msg = msg.createAssociatedMessage((byte) Message.GIOPCancelRequest);

                if (!((ORB)orb()).useChannelFramework()) {

                    boolean startNewChunk = getStartNewChunk();

                    setStartNewChunk(false);

                    msg.write(this);

                    setStartNewChunk(startNewChunk);

                }

                try {
                    // A failure to send the cancel is only traced. requestCancelled stays false in
                    // that case.
                    connection.sendFragment(this, msg.getRequestId(), msg.getType(), firstFragSent);
                    requestCancelled = true;

                	// With the channel framework, the request id is cleared from the connection
                	// context on every path that has a connection.
                	if ( ((ORB)orb()).useChannelFramework() ) 
                	{
                		// Clean out request Id in connection context. 
                		connection.getGiopConnCtx().finishRequest(msg.getRequestId());
                	}
                	
                } catch (Exception e) {
                	Trc.warn(e, CLASS,"cancelRequest:330");
                }
            } else {
            	if ( ((ORB)orb()).useChannelFramework() ) 
            	{
            		// Clean out request Id in connection context. 
            		connection.getGiopConnCtx().finishRequest(msg.getRequestId());
            	}
            }
        } else {
        	if ( ((ORB)orb()).useChannelFramework() ) 
        	{
        		// Clean out request Id in connection context. 
        		connection.getGiopConnCtx().finishRequest(msg.getRequestId());
        	}
            // else the request can't be cancelled since it's either not started
            // or it's finished, or we've sent a Cancel message in an earlier
            // fragment
        }
    }

    /**
     * Try to cancel the reply across the wire.
     */
    public void cancelReply() {
        Connection connection = getConnection();

        if (connection == null) {
        	INTERNAL r = new INTERNAL("ClientRequest without connection details",1229125055,CompletionStatus.COMPLETED_NO);
            Trc.ffdc(r,CLASS,"cancelReply344");
            throw r;
        } else if (firstFragSent && !lastFragSent && !requestCancelled) {
            getByteBuffer().reset(); // Just header

            // Fragment message carrying only the request id
            msg = msg.createAssociatedMessage((byte) Message.GIOPFragment);

            if (!((ORB)orb()).useChannelFramework()) {
                boolean startNewChunk = getStartNewChunk();

                setStartNewChunk(false);

                msg.write(this);

                write_long(msg.getRequestId());
                setStartNewChunk(startNewChunk);
            } else {
                write_long(msg.getRequestId()); // no chunk
            }

            try {
                getConnection().sendFragment(this, msg.getRequestId(), msg.getType(), firstFragSent);
            } catch (Exception e) {
            	Trc.ffdc(e,CLASS,"cancelReply380");
            }

            // This is set and the exception thrown whether or not the send succeeded, so the
            // caller always stops writing the reply.
            requestCancelled = true;
            throw new CancelRequestException();
        } else {
            // The reply can't be cancelled since it's either not started
            // or it's finished, or we've sent a Cancel message in an earlier
            // fragment
        }
    }

    public void writeTo(CallLink callLink, GIOPConnectionContext connection) throws IOException {
        //
        // Writes to the GIOP layer, which takes care of sending the data
        // to the connection, so no connection needs to be associated with
        // this stream.
        //

        GIOPMessageContext msgCtx = null;
        try {
            // The message context is released in the finally block even when the write fails.
            msgCtx = msg.flushToMessageContext(getByteBuffer());
        
            if (callLink instanceof ORBClientCallLink) {
                ORBClientCallLink clientCall = (ORBClientCallLink)callLink;
                // The client call link takes the request id from the message context before the
                // message is written.
                clientCall.setRequestId(msgCtx.getRequestId());
            }
            connection.writeMessage(callLink, msgCtx, -1);
        } catch (Exception e) {
            // Only the text of the original exception is kept.
            throw new IOException(e.toString());
        } finally {
            if (null != msgCtx) {
                msgCtx.release();
            }
        }
    }
    
    public VirtualConnection writeAsyncExceptionResponse(GIOPConnectionContext connection, GIOPWriteCompletedCallback callback, boolean isFinalMessage, int msgHeaderSize) throws IOException {
        VirtualConnection vc = null;
        try {
           vc = connection.writeMessage(null, msg.flushToMessageContext(getByteBuffer()), callback, isFinalMessage, msgHeaderSize);
        } catch (Exception e) {
           throw new IOException(e.getMessage());
        }
        return vc;
    }
    
    /**
     * The message context is released even when writing fails.
     */
    private void writeTo(OutputStream outStr, ByteBuffer byteBuf) throws IOException {
        try{
            msg.writeContext(outStr, byteBuf);
        } finally {
            msg.getMessageContext().release();
        }
    }
    
    /**
     * Writes the whole stream to an output stream. This includes setting the messages size before writing it.
     *
     * @param outStr the destination.
     */
    @Override
    public void writeTo(OutputStream outStr) throws IOException {
    
        if (Trc.enabled()){
        	Trc.begin(Trc.FINEST,CLASS,"writeTo475");
        }

        // The channel framework path returns early without setting the message size from the write
        // offset.
        if (((ORB)orb()).useChannelFramework()) {
            writeTo(outStr, getByteBuffer());
            if (Trc.enabled()){
            	Trc.complete(Trc.FINEST,CLASS,"writeTo482");
            }
            return;
        }

        msg.setSize(getByteBuffer().getWriteOffset());

        if (conn != null) {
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

            if (enabled) {
                boolean header = true;
                int msgType = msg.getType();
                
                // Request (0), LocateRequest (3), Reply (1), LocateReply (4) and Fragment (7)
                if (!firstFragSent
                        && !msg.headerWritten()
                        && (msgType == Message.GIOPRequest || msgType == Message.GIOPLocateRequest
                                || msgType == Message.GIOPReply || msgType == Message.GIOPLocateReply
                                || msgType == Message.GIOPFragment)) {
                    header = false;
                }

                byte[] buffer = getBuffer();

                Trace.dump(Utility.getMessage("Trace.outGoing"), header, true, buffer, buffer.length, 0, conn.getTransportConnection());
            }
        }
        
        // A timeout of 0 means none, so the plain flush is used. Otherwise the connection is
        // passed to the flush.
        if(socketWriteTimeout==0) {
        	getByteBuffer().flushTo(outStr);	
        }else{
        	getByteBuffer().flushTo(outStr,conn);
        }
        
        if (Trc.enabled()){
        	Trc.complete(Trc.FINEST,CLASS,"writeTo538");
        }
    }
    
    public static class SocketWriteTimeOutException extends java.io.IOException {
    	public SocketWriteTimeOutException(String msg){
    		super(msg);
    	}
    }

    /*
     * Turns this OutputStream into an InputStream that shares the same buffer data.
     */
    @Override
    public InputStream create_input_stream() {
        // The new input stream reads the array returned by getBuffer, with this stream's byte
        // order and message, and is created inside a privileged action.
        final byte buffer[] = getBuffer();

        return (InputStream) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                return new IIOPInputStream((ORB)orb(), buffer, buffer.length, littleEndian(), msg);
            }
        });
    }
    /**
     * This always throws the given exception, after tracing it when tracing is on.
     */
    void handleSendFragmentException(RuntimeException e, String methodName){  
        if(Trc.enabled()){
           	Trc.warn("Exception While sending a Fragment " + e,CLASS,methodName+"566");	
        }	
        throw e;	
    }
}
