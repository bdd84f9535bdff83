package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CancelRequestException;
import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.jtc.orb.iiop.MessageHandler;
import com.ibm.jtc.orb.iiop.ServerRequestHandler;
import com.ibm.jtc.orb.nio.ByteBufferUtils;
import com.ibm.jtc.orb.nio.SimpleBufferHandler;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.ReplyMessage;
import com.ibm.rmi.iiop.ServiceContextList;
import com.ibm.rmi.iiop.TransportService;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.SSLConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPReadCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Set;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.UNKNOWN;

/**
 * Represents a connection between the ORB run-time code and a channel
 * framework virtual connection.
 *
 * This class provides methods for reading and writing data :
 *
 * getReadInterface() Gives access to the read interface of the network
 * connection.
 *
 * getWriteInterface() Gives access to the write interface of the network
 * connection.
 *
 * The actual reads and writes are done by the MessageReader and
 * MessageWriter instances owned by this connection.
 */
public class GIOPConnection extends RequestDataStore
                implements GIOPConnectionContext
{
    /**
     * Class name passed to every Trc call as the tracing component.
     */
    private static final String CLASS = GIOPConnection.class.getName();

    /**
     * Flag value for a connection acting as the server side.
     */
    private static final boolean SERVER = true;

    /**
     * Flag value for a connection acting as the client side.
     */
    private static final boolean CLIENT = false;

    // / Reference to the transport orb instance.
    private ORB orb;

    /**
     * One of SERVER or CLIENT depending on the role we assume for this
     * connection.
     */
    private final boolean isServer;

    // The underlying CFW connection on which this transport interface is built.
    private VirtualConnection virtualConnection;

    /**
     * String representation of this class.
     */
    private String theParameterString;

    /**
     * The CFW callback for reads not associated with any Message Registration.
     */
    private MessageReader messageReader;

    /**
     * The CFW callback for writes.
     */
    private MessageWriter messageWriter;

    // The IIOPConnection instance for this connection.
    private Connection conn;

    /**
     * The CFW "connection link" for this virtual connection.
     */
    private ConnectionLink connLink;

    /**
     * The header walker object that will parse the GIOP header.
     */
    private HeaderWalker walker = null;

    /**
     * The Chain that this connection is associated with.
     */
    private GIOPChannelPlugin giopPlugin;

    /**
     * The monitor that synchronizes access to the is write in progress
     * variable.
     */
    private final Object WRITE_LOCK = new String("WRITE_LOCK");

    /**
     * This boolean indicates if a write operation is in progress.
     */
    private boolean writeInProgress = false;

    /**
     * String identifying the Server Channel that accepted this connection.
     * This is null when isServer is CLIENT.
     */
    private String serverChannelName;

    /**
     * Used to cache this info to avoid going to the connection for it.
     */
    private InetAddress localAddress;

    /**
     * Used to cache this info to avoid going to the connection for it.
     */
    private String localHost;

    /**
     * Used to cache this info to avoid going to the connection for it.
     */
    private String localHostName;

    /**
     * Used to cache this info to avoid going to the connection for it.
     */
    private int localPort;

    /**
     * Used to cache this info to avoid going to the connection for it.
     */
    private InetAddress remoteAddress;

    /**
     * Used to cache this info to avoid going to the connection for it.
     */
    private String remoteHost;

    /**
     * Used to cache this info to avoid going to the connection for it.
     */
    private String remoteHostName;

    /**
     * Used to cache this info to avoid going to the connection for it.
     */
    private int remotePort;

    /**
     * Used to cache this info to avoid going to the connection for it.
     */
    private SSLConnectionContext sslContext;

    /**
     * A cache of requests sent that are NOT bootstrap requests and that
     * have not been responded to yet.
     */
    private Set nonBootstrapReq = new HashSet();

    /**
     * Cache whether the communication trace is enabled for this connection.
     */
    private final boolean commTraceEnabled;

    /**
     * Cache whether enabling the client callback.
     */
    private boolean enableClientCallback = false;

    /**
     * A cache of fragmented requests from client that will get server reply.
     */
    private Set clientAsServerRep = new HashSet();

    /**
     * The header walker object that will parse the message header to
     * get reply status.
     */
    private ReplyStatusWalker repStatWalker = null;

    private static final long serialVersionUID = 0L;

    /**
     * Used to construct a GIOPConnection created by a client making outbound
     * connections.
     */
    public GIOPConnection(
                    VirtualConnection virtualConnection, ConnectionLink connLink, Connection conn, TransportConnection transport,
                    GIOPChannelConfig chainConfig, GIOPChannelPlugin giopPlugin, TCPConnectionContext tcc
                    )
    {
        // The delegated constructor must run first because it assigns orb; the callback flag can
        // only be read after that.
        this(virtualConnection, connLink, conn, transport, chainConfig, giopPlugin, tcc, null, CLIENT);

        enableClientCallback = orb.getClientCallback();
    }

    /**
     * Used to construct a GIOPConnection created by an inbound network
     * connection.
     */
    public GIOPConnection(
                    VirtualConnection virtualConnection, ConnectionLink connLink, Connection conn, TransportConnection transport,
                    GIOPChannelConfig chainConfig, GIOPChannelPlugin giopPlugin, TCPConnectionContext tcc, String threadPoolName)
    {
        this(virtualConnection, connLink, conn, transport, chainConfig, giopPlugin, tcc, threadPoolName, SERVER);

        // Inbound connections must arrive through a GIOPServerLink, or this cast throws. Client
        // connections leave serverChannelName null.
        serverChannelName = ((GIOPServerLink) connLink).getChannel().getChannelName();
    }

    /*
     * Note that in both cases, MessageReader and MessageWriter objects are
     * constructed.
     */
    public GIOPConnection(
                    VirtualConnection virtualConnection, ConnectionLink connLink, Connection conn, TransportConnection transport,
                    GIOPChannelConfig chainConfig, GIOPChannelPlugin giopPlugin, TCPConnectionContext tcc, String threadPoolName,
                    boolean isServer)
    {
        // Shared constructor. The reader is given the isServer argument directly because the field
        // is assigned only after the reader and writer are built.
        this.virtualConnection = virtualConnection;
        this.connLink = connLink;
        this.conn = conn;

        this.giopPlugin = giopPlugin;

        this.messageReader = new MessageReader(virtualConnection, transport, tcc.getReadInterface(), this, chainConfig, giopPlugin, threadPoolName, isServer);
        this.messageWriter = new MessageWriter(virtualConnection, transport, tcc.getWriteInterface(), this, chainConfig, giopPlugin);
        this.isServer = isServer;

        // orb must be set before the next line, which reads the comm trace flag from its
        // transport.
        this.orb = chainConfig.getOrb();

        // Read once. A later change to the transport's setting does not reach an existing
        // connection.
        this.commTraceEnabled = ((TransportService) orb.getTransport()).isCommTraceEnabled();

        // Cache the values for easy access.
        localAddress = tcc.getLocalAddress();
        // Addresses, host names and ports are fixed here for the life of the connection.
        // InetAddress.getHostName may do a reverse lookup, so doing it once keeps that cost out of
        // the getters.
        localHost = localAddress.getHostAddress();
        localHostName = localAddress.getHostName();
        localPort = tcc.getLocalPort();
        remoteAddress = tcc.getRemoteAddress();
        remoteHost = remoteAddress.getHostAddress();
        remoteHostName = remoteAddress.getHostName();
        remotePort = tcc.getRemotePort();
        // SSL support
        sslContext = tcc.getSSLContext();

    } // GIOPConnection()

    @Deprecated
    protected void updateActivityIndicator()
    {
    }

    protected ConnectionLink getConnectionLink()
    {
        return connLink;
    }

    /**
     * Always throws. Reads go through the MessageReader returned by getReadInterface.
     */
    public VirtualConnection read(long numBytes, TCPReadCompletedCallback callback, boolean forceQueue, int timeout)
    {
        // Intentionally unsupported. Use the read interface instead.
        throw new UnsupportedOperationException("Async read should not be called directly");
    }

    public TCPReadRequestContext getReadInterface()
    {
        return messageReader;
    }

    public TCPWriteRequestContext getWriteInterface()
    {
        return messageWriter;
    }

    /**
     * Get the remote address for this connection.
     */
    public InetAddress getRemoteAddress()
    {
        return remoteAddress;
    }

    /**
     * Get the remote port for this connection.
     *
     * @return remotePort An Integer containing the remote port.
     */
    public int getRemotePort()
    {
        return remotePort;
    }

    /**
     * @return an InetAddress for the local host.
     */
    public InetAddress getLocalAddress()
    {
        return localAddress;
    }

    /**
     * @return The local port
     */
    public int getLocalPort()
    {
        return localPort;
    }

    /**
     * @return an SSLConnectionContext for this connection.
     */
    public SSLConnectionContext getSSLContext()
    {
        return sslContext;
    }

    public String getLocalHostName()
    {
        return localHostName;
    }

    public String getLocalHost()
    {
        return localHost;
    }

    public String getRemoteHost()
    {
        return remoteHost;
    }

    public String getRemoteHostName()
    {
        return remoteHostName;
    }

    /**
     * Writes a message on this connection. The write is handled by the
     * <code>MessageWriter</code>.
     *
     * @param callLink the call link of the message.
     * @param msgCtx the context for the message to be written.
     * @param timeout the write timeout.
     */
    public void writeMessage(CallLink callLink, GIOPMessageContext msgCtx, int timeout)
                    throws CancelRequestException, CloseConnectionMessageException, IOException
    {
        messageWriter.writeMessage(callLink, msgCtx, timeout);
    }

    /**
     * Writes a message on this connection. The write is handled by the
     * <code>MessageWriter</code>.
     *
     * @param callLink the call link of the message.
     * @param msgCtx the context for the message to be written.
     * @param callback the callback to notify when the write has finished.
     * @param forceQueue whether to force the write to be queued.
     * @param timeout the write timeout.
     */
    public VirtualConnection writeMessage(
                    CallLink callLink, GIOPMessageContext msgCtx, GIOPWriteCompletedCallback callback, boolean forceQueue, int timeout
                    )
        throws CancelRequestException, CloseConnectionMessageException, IOException
    {
        return messageWriter.writeMessage(callLink, msgCtx, callback, forceQueue, timeout);
    }

    /**
     * Gets the GIOPConnectionInfo of the connection.
     */
    public GIOPConnectionInfo getGIOPConnectionInfo()
    {
        return conn;
    }

    /**
     * Closes the connection.
     * Note that this needs to be called whenever an error occurs on reading or
     * writing, before receiving an indication of a completed IO action from
     * CFW.
     */
    public void closeConnection(Exception exception)
    {
        // Order: mark the IIOP connection aborted, close the channel link, drop the entry from the
        // connection table, then tell the plugin.
        conn.abortConnection();
        connLink.close(virtualConnection, exception);
        try
        {
            TransportService transport = (TransportService) orb.getTransport();
            try
            {
                // A failed removal is recorded by FFDC and does not stop the close.
                transport.getConnectionTable().removeConnection(conn);
            } catch (Exception e)
            {
                Trc.ffdc(e, CLASS, "closeConnection:467");
            }
        } catch (Exception e)
        {
            if (Trc.enabled())
            {
                Trc.info(Trc.FINEST, exception.getMessage(), CLASS, "closeConnection:473");
            }
        } finally
        {
            // Runs whether or not the table removal succeeded, so the plugin always learns of the
            // close once the link has been closed.
            giopPlugin.routeCloseConnection(this, exception);
        }
    }

    /**
     * Gets permission to write on the Connection. This call with block until it
     * can be granted permission.
     */
    public void obtainPermissionToWrite() throws IOException
    {
        // Loops until the virtual connection grants write permission. It leaves by returning with
        // writeInProgress set, or by throwing IOException once the connection is closed.
        boolean permissionToWriteGranted = false;

        do
        {
            synchronized (WRITE_LOCK)
            {
                // The grant and writeInProgress are set under one lock. waitForPermissionToClose
                // therefore never sees a granted write with the flag still false.
                permissionToWriteGranted = virtualConnection.requestPermissionToWrite();
                if (permissionToWriteGranted)
                {
                    writeInProgress = true;
                }
            } // synchronized

            // Checked on each failed round, so a waiter notices a close even if no notify reaches
            // it.
            if (permissionToWriteGranted == false)
            {
                // If the connection is now closed then bail out now rather than waiting to be notified. The
                // connection may have shutdown without waking up this thread.
                if (this.isClosed())
                {
                    if (Trc.enabled())
                    {
                        Trc.info(Trc.FINEST, "Connection closed", CLASS, "obtainPermissionToWrite:501");
                    }

                    throw new IOException("Connection is closed");
                }

                synchronized (WRITE_LOCK)
                {
                    try
                    {
                        if (Trc.enabled())
                        {
                            Trc.info(Trc.FINEST, "Waiting ...", CLASS, "obtainPermissionToWrite:507");
                        }

                        // The 100 ms timed wait bounds a missed wakeup to one poll interval. An
                        // interrupt only ends this wait, and the loop carries on.
                        WRITE_LOCK.wait(100);
                    } // try
                    catch (InterruptedException e)
                    {}
                } // synchronized
            } // if ..
        } while (permissionToWriteGranted == false);

    }

    /**
     * Relinquishes permission to write and wakes up the threads waiting
     * for write permission or to close.
     */
    public void relinquishPermissionToWrite()
    {
        // Must be called once for each successful obtainPermissionToWrite. It clears the flag that
        // waitForPermissionToClose waits on.
        synchronized (WRITE_LOCK)
        {
            writeInProgress = false;
            virtualConnection.setWriteStateToDone();

            if (Trc.enabled())
            {
                Trc.info(Trc.FINEST, "Relinquishing permission", CLASS, "relinquishPermissionToWrite:531");
            }

            // Wakes all waiting threads, so both writers and a closer waiting for
            // writeInProgress to clear are woken.
            WRITE_LOCK.notifyAll();
        } // synchronized
    }

    /**
     * Waits until no write is in progress and then requests permission to
     * close from the virtual connection.
     */
    public void waitForPermissionToClose(Exception exception)
    {
        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, this, CLASS, "waitForPermissionToClose:551");
        }

        // Precondition: the connection is already closed. Otherwise the waiting writers woken
        // below would not give up. A violation is only recorded; the method still proceeds.
        if (this.isClosed() == false)
        {
            Trc.ffdc("Connection is not marked as being closed!", CLASS, "waitForPermissionToClose:560");
        }

        boolean permissionGranted = false;

        synchronized (WRITE_LOCK)
        {
            if (Trc.enabled())
            {
                Trc.info(Trc.FINEST, "Notifying all threads waiting to write", CLASS, "waitForPermissionToClose:569");
            }

            // Notify all threads, even if a write isn't in progress.
            WRITE_LOCK.notifyAll();

            // Waits until relinquishPermissionToWrite clears the flag. This wait has no timeout.
            while (writeInProgress)
            {
                try
                {
                    if (Trc.enabled())
                    {
                        Trc.info(Trc.FINEST, "Waiting for write in progress", CLASS, "waitForPermissionToClose:576");
                    }

                    WRITE_LOCK.wait();
                }
                catch (InterruptedException e)
                {}
            }

            if (Trc.enabled())
            {
                Trc.info(Trc.FINEST, "Requestiong close permission", CLASS, "waitForPermissionToClose:584");
            }

            // Wait at most five seconds for permission to close.
            permissionGranted = virtualConnection.requestPermissionToClose(5000);

            // The close-permission result is only traced; the method returns normally whether it
            // was granted or denied. WRITE_LOCK is held throughout, so no writer can obtain
            // permission meanwhile.
            if (Trc.enabled())
            {
                Trc.info(Trc.FINEST, "Close permission ", permissionGranted ? "granted" : "denied", CLASS, "waitForPermissionToClose:591");
            }
        }

    }

    /**
     * @return String A string describing this object.
     */
    @Override
    public String toString()
    {
        // Built once and cached. The fields it uses never change after construction. The
        // unqualified runtime class name is used, e.g. "a.b.GIOPConnection" gives
        // "GIOPConnection[remote host=... port=..., local host=... port=...]".
        if (theParameterString == null)
        {
            // Get the unqualified classname and prepend it to the rest of the info.
            String tempName = this.getClass().getName();
            String className = tempName.substring(tempName.lastIndexOf(".") + 1);
            theParameterString = className + "[remote host=" + remoteHost + " port=" + remotePort + ", local host=" + localHost + " port=" + localPort + "]";
        }

        return theParameterString;
    }

    /**
     * Builds the reply for a failed request. The reply is always a system exception UNKNOWN with
     * COMPLETED_NO, whatever exception is passed; the exception only appears in trace.
     */
    private IIOPOutputStream prepareExceptionResponse(Exception exception, GIOPMessageContext msgCtx) throws IOException
    {
        final MessageHandler msgHandler = new MessageHandler(orb, conn, msgCtx);
        // The ServerRequestHandler is created inside doPrivileged, so its construction runs with
        // this code's own permissions.
        final ServerRequestHandler srh = (ServerRequestHandler) AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                return new ServerRequestHandler(msgHandler);
            }
        });

        IIOPOutputStream os = (IIOPOutputStream) srh.createSystemExceptionResponse(new UNKNOWN("proxy exception", 0x4942FB04, CompletionStatus.COMPLETED_NO));

        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, "prepare ", exception, " for msg ", msgCtx.getMessage(), " in ", os, CLASS, "prepareExceptionResponse:643");
        }

        return os;
    }

    @Override
    public VirtualConnection sendExceptionResponse(Exception exception, GIOPMessageContext msgCtx, GIOPWriteCompletedCallback callback, boolean forceQueue, int timeout)
                    throws CancelRequestException, IOException, UnsupportedOperationException
    {
        // msgCtx is the incoming message, so a request (type 0) is read as the server's, like
        // dealWithMessage routes it; a reply cannot be answered (see isServerMode).
        if (!isServerMode(msgCtx, SERVER))
        {
            throw new UnsupportedOperationException("sendExceptionResponse is not allowed for Client");
        }

        if (!msgCtx.isResponseExpected())
        {
            throw new UnsupportedOperationException("Message is not expecting a response");
        }

        IIOPOutputStream os = prepareExceptionResponse(exception, msgCtx);

        ((GIOPMessageContextBase) msgCtx).setExceptionResponse(os);

        // The stream is recorded on the message context before the write starts. It is not
        // released here, unlike the synchronous variant. Any write failure reaches the caller as
        // an IOException carrying only the original's text.
        try
        {
            return os.writeAsyncExceptionResponse(this, callback, forceQueue, timeout);
        } catch (Exception writeEx)
        {
            throw new IOException(writeEx.toString());
        }
    }

    @Override
    public void sendExceptionResponse(Exception exception, GIOPMessageContext msgCtx, int timeout)
                    throws CancelRequestException, IOException, UnsupportedOperationException
    {
        if (!isServerMode(msgCtx, SERVER))
        {
            throw new UnsupportedOperationException("sendExceptionResponse is not allowed for Client");
        }

        if (!msgCtx.isResponseExpected())
        {
            throw new UnsupportedOperationException("Message is not expecting a response");
        }

        IIOPOutputStream os = prepareExceptionResponse(exception, msgCtx);

        try
        {
            // The buffer is released whether or not the write succeeds.
            os.writeTo(null, this);
        } catch (Exception writeEx)
        {
            throw new IOException(writeEx.toString());
        } finally
        {
            os.releaseBuffer();
        }
    }

    @Override
    public VirtualConnection getVirtualConnection()
    {
        return virtualConnection;
    }

    @Override
    public WsByteBuffer[] getNextFragment(int timeout) throws CancelRequestException, CloseConnectionMessageException, IOException
    {
        return giopPlugin.getNextFragment(this, timeout);
    }

    @Override
    public void finishRequest(int timeout)
    {
        giopPlugin.finishRequest(this, timeout);
    }

    // / Getter/Setter methods

    /**
     * Gets the <code>HeaderWalker</code> object that will walk through the
     * GIOP message to find certain things.
     *
     * @return HeaderWalker The walker tha can look through the header.
     */
    HeaderWalker getHeaderWalker()
    {
        // Created on first use and reused for every later header walk on this connection.
        if (walker == null)
        {
            walker = new HeaderWalker(conn);
        }
        return walker;
    }

    protected ReplyStatusWalker getReplyStatusWalker()
    {
        if (repStatWalker == null)
        {
            repStatWalker = new ReplyStatusWalker(conn);
        }
        return repStatWalker;
    }

    /**
     * GIOPConnections are not serializable.
     */
    public Object writeReplace() throws ObjectStreamException
    {
        // Any attempt to serialize a GIOPConnection fails here.
        throw new NotSerializableException(getClass().getName());
    }

    protected boolean isServer()
    {
        return isServer;
    }


    @Override
    public void writeMessage(GIOPMessageContext msgCtx, int timeout) throws CancelRequestException, CloseConnectionMessageException, IOException
    {
        writeMessage(null, msgCtx, timeout);
    }


    @Override
    public VirtualConnection writeMessage(GIOPMessageContext msgCtx, GIOPWriteCompletedCallback callback, boolean forceQueue,
                                          int timeout) throws CancelRequestException, CloseConnectionMessageException, IOException
    {
        return writeMessage(null, msgCtx, callback, forceQueue, timeout);
    }


    /**
     * Sets various state of the connection based upon data from the service
     * contexts.
     *
     * @param msgCtx the context for the message being received.
     */
    public synchronized void consumeServiceContexts(GIOPMessageContext msgCtx)
    {
        // Holds the instance lock, so service contexts from concurrent messages update the
        // connection's code sets, partner version and stream format one message at a time. SERVER
        // is the default: type-0 messages are read as a server and type-1 messages as a client.
        SimpleBufferHandler handler = new SimpleBufferHandler(orb, conn);
        GIOPEncoderInputHandler inputHandler = GIOPEncoderInputHandler.getHandler(handler);
        ServiceContextList serviceContexts = (ServiceContextList) msgCtx.getServiceContexts();

        // Process the service contexts depending on which side of the
        // connection we are.
        if (isServerMode(msgCtx, SERVER))
        {
            consumeForServer(inputHandler, handler, serviceContexts);
        }
        else
        {
            consumeForClient(inputHandler, handler, serviceContexts);
        }
    }

    private void consumeCodeSets(GIOPEncoderInputHandler inputHandler, SimpleBufferHandler handler, ServiceContext sc)
    {
        // Each decode binds the shared handler to this context's buffer and reads the endian flag
        // before any value. The handler is unbound afterwards so the next context can rebind it.
        handler.setBuffers(((com.ibm.rmi.ServiceContext) sc).getContextBuffer());
        inputHandler.setDataHandler(handler);
        inputHandler.consumeEndian();
        CodeSetComponentInfo.CodeSetContext codeset = new CodeSetComponentInfo.CodeSetContext();
        codeset.read(inputHandler);
        inputHandler.unsetDataHandler();
        int char_data = codeset.getCharCodeSet();
        int wchar_data = codeset.getWCharCodeSet();
        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, "CODE_SETS ", "char_data=0x", Trc.hex(char_data),
                            " wchar_data=0x", Trc.hex(wchar_data), CLASS, "consumeCodeSets:852");
        }

        // A code set that fails validation is rejected, with one exception: char_data 0x00010001
        // while the connection's char code set is still 0. In that case nothing is stored, so the
        // connection stays unset.
        if (!((CodeSetComponentInfo) conn.getCodeSetComponentInfo()).validate(codeset))
        {
            if (char_data == 0x00010001 && conn != null && conn.getCharCodeSet() == 0)
            {
                // Latin-1 is allowed as a special case while no char code set is set.
                if (Trc.enabled())
                {
                    Trc.info(Trc.FINEST, "Ignoring unexpected Latin-1 codeset",
                             CLASS, "consumeCodeSets:866");
                }
            }
            else
            {
                // The error text carries the raw context bytes in hex.
                byte[] bytes = WsByteBufferUtils.asByteArray(handler.getBuffers());
                throw new DATA_CONVERSION("CodeSetComponent 0x" + Utility.bytesToHexString(bytes) + " appears to be invalid.", 0x4942F388, CompletionStatus.COMPLETED_NO);
            }
        }
        else
        {
            // Set the code sets ...
            int conn_char = conn.getCharCodeSet();
            int conn_wchar = conn.getWCharCodeSet();
            // Zero means not yet negotiated. Repeating the values already set is accepted. Any
            // other value is rejected, e.g. conn char A with incoming A passes, but incoming B
            // throws MARSHAL.
            if ((conn_char != 0 && conn_char != char_data) ||
                (conn_wchar != 0 && conn_wchar != wchar_data))
            {
                throw new MARSHAL("Codeset has already been set.", 0x4942F8E3, CompletionStatus.COMPLETED_NO);
            }
            conn.setCodeSets(char_data, wchar_data);
        }
    }

    private void consumeSendingContextRuntime(ServiceContext sc)
    {
        WsByteBuffer[] buffers = ByteBufferUtils.clone(((com.ibm.rmi.ServiceContext) sc).getContextBuffer(), false);
        conn.setCodeBaseRefBytes(buffers, true);
    }

    private void consumeIBMORBVersion(GIOPEncoderInputHandler inputHandler, SimpleBufferHandler handler, ServiceContext sc)
    {
        handler.setBuffers(((com.ibm.rmi.ServiceContext) sc).getContextBuffer());
        inputHandler.setDataHandler(handler);
        inputHandler.consumeEndian();
        // Wire order is an unsigned short sub-version, then an unsigned long packed version.
        // Reading them in any other order misreads both.
        short _subver = inputHandler.read_ushort();
        int enc_ver = inputHandler.read_ulong();
        inputHandler.unsetDataHandler();
        short ver = PartnerVersionUtil.unpackMajor(enc_ver), minor = PartnerVersionUtil.unpackMinor(enc_ver);
        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, Trc.str(ver), " (0x", Trc.hex(ver), "):", Trc.str(minor), ":", Trc.str(_subver), CLASS, "consumeIBMORBVersion:928");
        }

        // A packed version of 0 is mapped to the ORB11 partner version with minor 0, instead of
        // the unpacked 0:0.
        if (enc_ver == 0)
            conn.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0, _subver);
        else
            conn.setPartnerVersion(ver, minor, _subver);
    }

    private void consumeCustomMaxStreamFormat(GIOPEncoderInputHandler inputHandler, SimpleBufferHandler handler, ServiceContext sc)
    {
        handler.setBuffers(((com.ibm.rmi.ServiceContext) sc).getContextBuffer());
        inputHandler.setDataHandler(handler);
        // The stream format version is a single octet read after the endian flag.
        inputHandler.consumeEndian();
        // Set the custom set so we use it ...
        conn.setStreamFormatVersion(inputHandler.read_octet());

        if (Trc.enabled())
        {
            Trc.info(Trc.FINEST, "RMICustomMaxStreamFormat=", Trc.str(conn.getStreamFormatVersion()), CLASS, "consumeCustomMaxStreamFormat:956");
        }

        inputHandler.unsetDataHandler();
    }

    /**
     * Consumes the service contexts of a message handled in server mode.
     *
     * @param inputHandler the handler used to decode the context data.
     * @param handler the buffer handler for the context data.
     * @param sc the service contexts of the message.
     */
    public final void consumeForServer(GIOPEncoderInputHandler inputHandler, SimpleBufferHandler handler, ServiceContextList sc)
    {
        if (Trc.enabled())
        {
            Trc.begin(Trc.FINEST, CLASS, "consumeForServer:973");
        }
        // Contexts are applied in list order. Unknown ids are skipped. A repeated CodeSets context
        // passes only if it matches the values already set.
        ServiceContext[] _sc = sc.get();
        for (int i = 0; i < _sc.length; i++)
        {
            switch (_sc[i].getId())
            {
                case 1: // CodeSets
                    this.consumeCodeSets(inputHandler, handler, _sc[i]);
                    break;
                case 6: // SendingContextRunTime
                    this.consumeSendingContextRuntime(_sc[i]);
                    break;
                case 17: // RMICustomMaxStreamFormat
                    this.consumeCustomMaxStreamFormat(inputHandler, handler, _sc[i]);
                    break;
                case 0x49424D12: // IBM ORB version
                    this.consumeIBMORBVersion(inputHandler, handler, _sc[i]);
                    break;
            } // switch
        } // for
        if (Trc.enabled())
        {
            Trc.complete(Trc.FINEST, CLASS, "consumeForServer:1000");
        }
    }

    /**
     * Consumes the service contexts of a message handled in client mode.
     *
     * @param inputHandler the handler used to decode the context data.
     * @param handler the buffer handler for the context data.
     * @param sc the service contexts of the message.
     */
    public final void consumeForClient(GIOPEncoderInputHandler inputHandler, SimpleBufferHandler handler, ServiceContextList sc)
    {
        if (Trc.enabled())
        {
            Trc.begin(Trc.FINEST, CLASS, "consumeForClient:1016");
        }
        // A client applies only the SendingContextRunTime and ORB version contexts. CodeSets and
        // RMICustomMaxStreamFormat are ignored in this direction.
        ServiceContext[] _sc = sc.get();
        for (int i = 0; i < _sc.length; i++)
        {
            switch (_sc[i].getId())
            {
                case 6: // SendingContextRunTime
                    this.consumeSendingContextRuntime(_sc[i]);
                    break;
                case 0x49424D12: // IBM ORB version
                    this.consumeIBMORBVersion(inputHandler, handler, _sc[i]);
                    break;
            } // switch
        } // for

        if (Trc.enabled())
        {
            Trc.complete(Trc.FINEST, CLASS, "consumeForClient:1036");
        }
    }

    public WsByteBuffer[] getCodeBaseRefBytes()
    {
        return conn.getCodeBaseRefBytes();
    }

    protected ServiceContext[] getReplyServiceContexts()
    {
        return conn.getServiceContextReplyList();
    }

    protected ServiceContext[] getRequestServiceContexts(IOR ior, byte rmi_maj, byte rmi_min)
    {
        return conn.getServiceContexts(ior, rmi_maj, rmi_min);
    }

    protected boolean isPostInitialRequestContexts()
    {
        return conn.isPostInitialRequestContexts();
    }

    protected boolean isPostInitialReplyContexts()
    {
        return conn.isPostInitialReplyContexts();
    }

    protected void setPostInitialRequestContexts(GIOPMessageContext messageContext)
    {
        // Only replies to requests recorded by storeNonBootstrapRequest can move the connection
        // past its initial request contexts. removeNonBootstrapRequest also drops the record
        // either way.
        if (removeNonBootstrapRequest(messageContext.getRequestIdToken()))
        {
            ReplyMessage replyMessage = (ReplyMessage) messageContext.getMessage();

            // A reply to a non-bootstrap request marks the connection as past
            // its initial request contexts, unless the reply is a
            // LOCATION_FORWARD (3), a NEEDS_ADDRESSING_MODE (5) or a
            // SYSTEM_EXCEPTION (2) that did not complete.
            if (replyMessage.getReplyStatus() != 3 &&
                replyMessage.getReplyStatus() != 5 &&
                (replyMessage.getReplyStatus() != 2 ||
                 replyMessage.getSystemException().completed == CompletionStatus.COMPLETED_YES))
            {
                conn.setPostInitialRequestContexts();
                synchronized (nonBootstrapReq)
                {
                    // Recorded ids are no longer needed once the flag is set.
                    // storeNonBootstrapRequest checks the flag under this same lock, so nothing is
                    // added after the clear.
                    nonBootstrapReq.clear();
                }
            }
        }
    }

    protected void storeNonBootstrapRequest(Object requestIdToken)
    {
        synchronized (nonBootstrapReq)
        {
            // Once the connection is past its initial request contexts, new requests are not
            // tracked.
            if (!isPostInitialRequestContexts())
                nonBootstrapReq.add(requestIdToken);
        }
    }

    protected boolean removeNonBootstrapRequest(Object requestIdToken)
    {
        boolean nonBootstrapRequest;
        synchronized (nonBootstrapReq)
        {
            nonBootstrapRequest = nonBootstrapReq.remove(requestIdToken);
        }
        return nonBootstrapRequest;
    }

    protected void setPostInitialReplyContexts()
    {
        conn.setPostInitialReplyContexts();
    }

    /**
     * Asks the plugin whether this connection is busy.
     *
     * @return true if the new request cannot be sent on this connection or false if it can
     */
    public boolean isBusy()
    {
        return giopPlugin.isBusy(this);
    }

    /**
     * This checks with the underlying connection to see whether it has been closed.
     *
     * @return false if the connection is open and true if it has been closed
     */
    public boolean isClosed()
    {
        return conn.isClosed();
    }

    protected String getServerChannelName()
    {
        return serverChannelName;
    }

    /**
     * @return the <code>Connection</code> associated with this GIOPConnection.
     */
    public Connection getConnection()
    {
        return conn;
    }

    /**
     * Return whether comm trace is enabled for this connection.
     * This is taken from the transport service when the connection is
     * constructed.
     *
     * @return boolean true if comm trace is enabled.
     */
    public boolean isCommTraceEnabled()
    {
        return commTraceEnabled;
    }

    /**
     * Return whether this message is in server mode.
     */
    protected boolean isServerMode(GIOPMessageContext msgCtx, boolean defaultValue)
    {
        // Type 0 returns the caller's default. Type 1 returns its opposite. In GIOP these are
        // Request and Reply.
        if (msgCtx.getType() == 0)
        {
            return defaultValue;
        }
        if (msgCtx.getType() == 1)
        {
            // If on client side and enable client callback, track the fragmented
            // requests to support server reply using existing client connection.
            if (enableClientCallback && !defaultValue && msgCtx.isFragmentToFollow())
                synchronized (clientAsServerRep)
                {
                    clientAsServerRep.add(msgCtx.getRequestIdToken());
                }
            return !defaultValue; // reverse default value
        }
        // Type 7 is a GIOP Fragment. Example: id 5 recorded; a fragment for 5 with more to follow
        // returns true and keeps the record. The last fragment for 5 returns true and removes it.
        // Any later fragment for 5 returns false.
        if (enableClientCallback && !defaultValue && msgCtx.getType() == 7)
        {
            boolean isCallbackReply = false;
            // If it is a reply to a recorded callback request, treat it as a
            // server reply; the record is dropped with the last fragment.
            synchronized (clientAsServerRep)
            {
                if (msgCtx.isFragmentToFollow())
                {
                    if (clientAsServerRep.contains(msgCtx.getRequestIdToken()))
                    {
                        isCallbackReply = true;
                    }
                }
                else
                {
                    if (clientAsServerRep.remove(msgCtx.getRequestIdToken()))
                    {
                        isCallbackReply = true;
                    }
                }
            }
            return isCallbackReply;
        }
        // All other message types, and fragments when callback tracking does not apply, follow the
        // role fixed at construction.
        return isServer;
    }

    public String getProtocol()
    {
        return "IIOP";
    }
}
