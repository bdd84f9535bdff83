package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CancelRequestException;
import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.Message;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ServiceContextList;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.ReplyMessage;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class contains helper functions to process outgoing GIOP messages.
 */
public class MessageWriter extends OutputStream implements TCPWriteRequestContext,
                                                                   TCPWriteCompletedCallback {

    /**
     * Class name used for tracing.
     */
    private static final String CLASS = MessageWriter.class.getName();

    // Instance variables.
    private TCPWriteRequestContext devWriteContext;
    private GIOPChannelPlugin giopPlugin;
    private GIOPConnection giopConn;
    private GIOPChannelConfig giopConfig;
    /**
     * Set before each asynchronous write starts; read by complete and error.
     */
    private TCPWriteCompletedCallback appCallback;

    /**
     * The transport connection.
     */
    private final TransportConnection transport;

    /**
     * The ORB
     */
    private ORB orb;

    /**
     * Constructor.
     *
     * @param conn virtual connection
     * @param transport transport connection
     * @param devWriteContext the device Write request context
     * @param giopConn GIOP connection
     * @param giopConfig GIOP channel configuration
     * @param giopPlugin GIOP channel plugin
     */
    public MessageWriter(
        VirtualConnection conn,
        TransportConnection transport,
        TCPWriteRequestContext devWriteContext,
        GIOPConnection giopConn,
        GIOPChannelConfig giopConfig,
        GIOPChannelPlugin giopPlugin)
    {
        // Set instance variables.
        this.transport       = transport;
        // Every actual send goes through this context. This object's own TCPWriteRequestContext
        // write and buffer methods always throw.
        this.devWriteContext = devWriteContext;
        this.giopConn        = giopConn;
        this.giopConfig      = giopConfig;
        this.orb             = giopConfig.getOrb();
        this.giopPlugin      = giopPlugin;
    }

    /**
     * Writes the specified byte to the output stream. This method should
     * not be called directly.
     *
     * @param b the byte
     */
    public void write(int b) {
        // Byte-at-a-time output is not supported; a message always goes out whole through the
        // write(Message, ...) methods.
        throw  new UnsupportedOperationException(
            "write should not be called directly");
    }


    /**
     * Update the connection context with a message context.
     *
     * @param messageContext the Message context
     * @param connectionContexts the connection contexts to add
     */
    private void updateConnectionContext(
        GIOPMessageContext messageContext,
        ServiceContext[] connectionContexts)
    {
        // If we have some connection contexts to send back.
        if (connectionContexts != null && connectionContexts.length > 0)
        {
            // Get the message context list.
            ServiceContextList messageContextList = messageContext.getServiceContexts();

            // Add each of the connection contexts to the message context list.
            for (int i = 0; i < connectionContexts.length; i++)
            {
                // A null or empty array never reaches here, so the message's list stays as it was.
                messageContextList.add(connectionContexts[i], true);
            }
        }
    }


    /**
     * Process a message context before writing it.
     *
     * @param callLink the call link
     * @param messageContext the outgoing message context
     * @return the processed outgoing message context
     */
    private GIOPMessageContext processMessageContext(
        CallLink callLink,
        GIOPMessageContext messageContext)
        throws
            CancelRequestException,
            CloseConnectionMessageException,
            IOException
    {
        // Declare local variables.
        GIOPMessageContext processedMessageContext = null;

        // If this is a reply.
        if (messageContext.getType() == 1)
        {
            // Add any post-initial connection contexts to the message.
            updateConnectionContext(
                messageContext,
                giopConn.getReplyServiceContexts());
        }
        // Else if this is a request.
        else if (messageContext.getType() == 0)
        {
            // Get the request message.
            Message requestMessage = messageContext.getMessage();

            // Add any post-initial connection contexts to the message.
            updateConnectionContext(
                messageContext,
                giopConn.getRequestServiceContexts(
                    messageContext.getCurrentIOR(),
                    requestMessage.getGIOPMajor(),
                    requestMessage.getGIOPMinor()));

            // If we haven't sent a non-bootstrap request already, and this isn't
            // a bootstrap request.
            if (!giopConn.isPostInitialRequestContexts() &&
                !messageContext.getInitialIOR().isBootstrap())
            {
                // Store the request message information to indicate that we have
                // sent a non-bootstrap request.
                giopConn.storeNonBootstrapRequest(
                    messageContext.getRequestIdToken());
            }
        }

        // Try to process the message.
        try
        {            
            // Call the GIOP channel plug-in to process the message context.
            processedMessageContext = giopPlugin.processOutgoingContext(
                callLink, giopConn, messageContext);
        }
        catch (CloseConnectionMessageException cce)
        {
            // Rethrown unchanged; these two catches must stay ahead of the catch of Exception, or
            // cancel and close would arrive as plain IOExceptions.
            throw cce;
        }
        catch (CancelRequestException cre)
        {
            throw cre;
        }
        catch(Exception ex)
        {
            // Any other plug-in failure becomes an IOException carrying only the original message
            // text.
            throw new IOException(ex.getMessage());
        }

        // Return the processed GIOP message context.
        return processedMessageContext;
    }


    /**
     * Writes the specified message.
     *
     * @param callLink the call link
     * @param messageContext the GIOP message context
     * @param timeout the timeout value
     * @return the number of bytes written
     * @exception CancelRequestException the cancel request exception
     * @exception CloseConnectionMessageException the close connection message exception
     * @exception IOException the I/O exception
     */
    public long writeMessage(
        CallLink callLink, GIOPMessageContext messageContext, int timeout)
        throws CancelRequestException, CloseConnectionMessageException, IOException
    {
        // Process the message context.
        GIOPMessageContext processedMessageContext =
            processMessageContext(callLink, messageContext);

        // Declare local variables.
        long bytesWritten = 0;

        // If we returned a message context, then write the message.
        if (processedMessageContext != null)
        {
            // A null context from the plug-in means nothing is sent and 0 is returned. Any other
            // context must be a GIOPMessageContextBase for this cast.
            bytesWritten = ((GIOPMessageContextBase)processedMessageContext).write(this, timeout);
        }

        // Return the result.
        return bytesWritten;
    }


    /**
     * Asynchronously writes the specified message.
     *
     * @param callLink the call link
     * @param messageContext the GIOP message context
     * @param callback the callback
     * @param forceQueue the queue flag
     * @param timeout the timeout value
     * @return the virtual connection
     * @exception CancelRequestException the cancel request exception
     * @exception CloseConnectionMessageException the close connection message exception
     * @exception IOException the I/O exception
     */
    public VirtualConnection writeMessage(
        CallLink callLink,
        GIOPMessageContext messageContext,
        GIOPWriteCompletedCallback callback,
        boolean forceQueue,
        int timeout)
        throws CancelRequestException, CloseConnectionMessageException, IOException
    {
        // Process the message context.
        GIOPMessageContext processedMessageContext =
            processMessageContext(callLink, messageContext);

        // Declare local variables.
        VirtualConnection nextConnection = null;

        // If we returned a message context, then write the message.
        if (processedMessageContext != null)
        {
            // A null context from the plug-in means nothing is sent and null is returned.
            nextConnection = ((GIOPMessageContextBase)processedMessageContext).write(
                this, callback, forceQueue, timeout);
        }

        // Return the result.
        return nextConnection;
    }


    /**
     * Write a GIOP message to the remote communication partner.
     *
     * @param msg           message to be written
     * @param buffers       buffers holding the message
     * @param msgSize       size of the message
     * @param timeout        timeout value for write
     *
     * @exception  IOException
     */
    public long write(final Message msg,
                      WsByteBuffer[] buffers,
                      long msgSize,
                      int timeout) 
        throws IOException
    {
        if (Trc.enabled())
        {
            Trc.begin1(
                Trc.FINEST,
                "writeRequestContext=" + devWriteContext + 
                " giopConn=" + giopConn + 
                " msg=" + msg + 
                " buffer=" + buffers +
                " size=" + msgSize +
                " timeout=" + timeout,
                CLASS,
                "write:263");
        }

        // The plug-in may replace the buffers; a null result means nothing is sent and 0 bytes are
        // reported.
        WsByteBuffer[] checkedBuffers = buffers;
        try
        {            
            // Call the GIOP channel plug-in to process the buffers.
            checkedBuffers = 
                giopPlugin.processOutgoingMsg(giopConn, checkedBuffers);
        }
        catch(Exception ex)
        {
            throw new IOException(ex.getMessage());
        }

        long bytesWritten = 0;

        if (checkedBuffers != null)
        {
            // Takes the connection's write permission, which every path below must give back:
            // postWrite on success, handleWriteError on an IOException.
            preWrite();

            ((com.ibm.rmi.iiop.Message) msg).dumpMessageIfTracing(orb, checkedBuffers, transport);

            try
            {
                devWriteContext.setBuffers(  checkedBuffers );
                // Blocks for at most the timeout while msgSize bytes are written.
                bytesWritten = devWriteContext.write( msgSize, timeout);
                // Permission is released as soon as the bytes are out, before any further
                // bookkeeping.
                postWrite();

                // Runs only after a successful write, so a failed reply leaves the connection
                // contexts marked as unsent.
                setPostInitialConnectionContexts(msg);

                if (Trc.enabled())
                {
                    Trc.complete(Trc.FINEST, 
                        "written=" + bytesWritten, CLASS, "write:283");
                }
            } 
            catch (IOException e) 
            {
                Trc.warn(e, 
                    CLASS,
                    "write:286");
                // Releases the write permission and closes the connection; the same exception is
                // still rethrown to the caller.
                handleWriteError(e);
                throw e;
            }
        }
        
        return bytesWritten;
    }

    /**
     * Asynchronous write
     *
     * @param msg the GIOP message
     * @param buffer the wsbytebuffer reference
     * @param msgSize the size of the message.
     * @param callback the callback
     * @param forceQueue the queue flag
     * @param timeout the timeout value
     * @exception IOException the I/O exception
     */
    public VirtualConnection write(Message msg, 
                                   WsByteBuffer[] buffer,
                                   long msgSize, 
                                   TCPWriteCompletedCallback callback,
                                   boolean forceQueue,
                                   int timeout)
        throws IOException
    {
       if (Trc.enabled())
        {
            Trc.begin1(    
                Trc.FINEST,
                "msg=" + msg + 
                " buffer=" + buffer.toString() + 
                " size=" + msgSize +
                " callback=" + callback +
                " forceQueue=" + forceQueue +
                " timeout=" + timeout,          
                CLASS,
                "write:329");         
        }       

        ((com.ibm.rmi.iiop.Message) msg).dumpMessageIfTracing(orb, buffer, transport);

        WsByteBuffer[] checkedBuffers = buffer;

        try
        {            
            // Call the GIOP channel plug-in to process the buffers.
            checkedBuffers = 
                giopPlugin.processOutgoingMsg(giopConn, checkedBuffers);
        }
        catch(Exception ex)
        {
            throw new IOException(ex.getMessage());
        }

        VirtualConnection vc = null;

        if (checkedBuffers != null)
        {          
            // The permission taken here is released right below when the write finishes at once,
            // or later in complete or error.
            preWrite();
            ((com.ibm.rmi.iiop.Message) msg).dumpMessageIfTracing(giopConfig.getOrb(), checkedBuffers,
                                                                      transport);
            devWriteContext.setBuffers(   checkedBuffers );
            // The caller's callback is stored before the write starts, because a deferred write
            // may complete on another thread before write returns.
            appCallback = callback;
            // This object is passed as the completion callback, so a deferred result arrives at
            // complete or error below, which forward it to the stored caller's callback.
            vc = devWriteContext.write( msgSize, this, forceQueue, timeout);

            // A non-null result means the write already finished, so the permission is released
            // here and the stored callback is not used.
            if (vc != null)
            {
                postWrite();
            } 

            // This runs whether the write finished or is still pending.
            setPostInitialConnectionContexts(msg);                    
        }
        if (Trc.enabled())
        {
            Trc.complete(    
                Trc.FINEST,    
                "vc=" + vc,
                CLASS,
                "write:363");       
        }

        // Null both while the write is pending and when the plug-in dropped the buffers.
        return vc;
    }

    /**
     * Set the post initial connection contexts flag if we've sent some connection contexts.
     *
     * @param msg the message
     */
    private void setPostInitialConnectionContexts(Message msg) 
    {
        // If this a reply message, it doesn't have post initial reply contexts
        // and it carries service contexts, then mark the post initial reply
        // contexts as sent.
        if (msg.getType() == 1 &&
            !giopConn.isPostInitialReplyContexts() &&
            ((ReplyMessage)msg).getServiceContexts() != null)
        {
            // Once set, later replies skip this marking.
            giopConn.setPostInitialReplyContexts();
        }
    }

    /**
     * Pre-write processing.
     */
    private void preWrite() 
        throws IOException
    {
        giopConn.obtainPermissionToWrite();
    }

    /**
     * Post-write processing.
     */
    private void postWrite() 
    {
        giopConn.relinquishPermissionToWrite();
    }

    /**
     * Handle write error by closing connection.
     */
    private void handleWriteError(Exception e) 
    {
        // Permission is released before the close.
        postWrite();
        giopConn.closeConnection(e);
    }

    /**
     * Returns the <code>TCPConnectionContext</code> associated with this
     * <code>MessageWriter</code>.
     *
     * @return the <code>TCPConnectionContext</code>
     */
    public TCPConnectionContext getInterface()    
    {
        // The GIOP connection serves as the TCP connection context.
        return giopConn;                
    }


    /**
     * write should not be called directly.
     */
    public long write(long len, int timeout)
        throws IOException
    {
        // Callers must use the writeMessage methods, which run plug-in processing and permission
        // handling around the device write.
        throw  new UnsupportedOperationException(
            "write should not be called directly.  You should call " +
            " the writeMessage methods of GIOPConnectionContext.");
    }


    /**
     * write should not be called directly.
     */
    public VirtualConnection write(
        long len,
        TCPWriteCompletedCallback callback, 
        boolean forceQueue, 
        int timeout)
    {
        throw  new UnsupportedOperationException(
                "write should not be called directly.  You should call " +
                " the writeMessage methods of GIOPConnectionContext.");
    }

    /**
     * clearBuffers should not be called directly.
     */
    public void clearBuffers()
    {
        throw  new UnsupportedOperationException(
                "clearBuffers should not be called directly");
    }

    /**
     * getBuffers should not be called directly.
     */
    public WsByteBuffer[] getBuffers()
    {
        throw  new UnsupportedOperationException(
                "getBuffers should not be called directly");
    }


    /**
     * setBuffers should not be called directly.
     */
    public void setBuffers(WsByteBuffer[] buffers)
    {
        throw  new UnsupportedOperationException(
                "setBuffers should not be called directly");
    }


    /**
     * getBuffer should not be called directly.
     */
    public WsByteBuffer getBuffer()
    {
        throw  new UnsupportedOperationException(
                "getBuffer should not be called directly");
    }


    /**
     * setBuffer should not be called directly.
     */
    public void setBuffer(WsByteBuffer buffer) 
    {
        throw  new UnsupportedOperationException(
                "setBuffer should not be called directly");
    }


    /**
     * Called by asynchronous write when it completes.
     */
    public void complete(VirtualConnection vc, 
                         TCPWriteRequestContext writeRequestContext) 
    {
        // The callback is copied before the write permission is released, because once it is
        // released another write may store its own callback in the shared field.
        TCPWriteCompletedCallback callback = appCallback;

        postWrite();
                
        callback.complete(vc, writeRequestContext);
    }

    /**
     * Called by asynchronous write when it fails.
     */
    public void error(VirtualConnection vc, 
                      TCPWriteRequestContext writeRequestContext, 
                      IOException ioe) 
    {
        // The caller hears of the failure first; only then is the write permission released and
        // the connection closed.
        appCallback.error(vc, writeRequestContext, ioe);

        handleWriteError(ioe);
    }
}
