package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

public abstract class TransportConnectionBase implements TransportConnection, SocketConnection
{
    private static final String CLASS = TransportConnectionBase.class.getName() ;

    private int MAX_SOCKET_RETRIES = 5;

    private Socket socket = null;

    private ConnectionKey key = null;

    private ORBConnection conn = null;

    private InputStream inputStream = null;

    private OutputStream outputStream = null;

    private ReaderPool readerPool = null;

    private ConnectionTable table = null;

    private Object readerHandle = null;

    private ORBForTransports orbForTransports = null;

    // The host name of the connection at the remote (server) end:
    private String remoteHostName = null;
    private int remotePort = 0;

    // The IP address (as a string) of the connection at the remote (server) end:
    private String remoteHost = null;

    private String localHostName = null;
    private int localPort = -1;
    private String localHost = null;

    private InetAddress localInetAddress = null;
    private int connectTimeout = 0;

    private static final String DEFAULT_LOCAL_HOST = "127.0.0.1";
    private static final String DEFAULT_LOCAL_HOST_NAME = "localHost";

    // There are two different ways of creating a TransportConnection - one
    // using a pre-existing socket from a listener or one created from a
    // connection table cache miss.  The first method, using the pre-existing
    // socket, is used on the server side after a client connection has been
    // accepted.  The second method is used to finish the initialization
    // begun by the ConnectionTable.getConnection method.

    /**
     * Server-side constructor, using an accepted socket.
     */
    protected TransportConnectionBase(ConnectionTable table,
                                      Socket socket,
                                      ReaderPool readerPool,
                                      ORBForTransports orbForTransports)
    {
        if (Trc.isLoggable(1024L))
            Trc.begin1(1024L, "socket=" + socket,
                       Trc.clz(this), "<init> (server-side):166");
        try
        {
            this.table = table;
            this.socket = socket;
            this.readerPool = readerPool;
            this.orbForTransports = orbForTransports;

            // Any failure from here on, including the TRANSIENT from getIOStreams, is logged and
            // the accepted socket closed. The exception does not leave the constructor.
            getIOStreams();

            // InetAddress.getHostName may perform a reverse name lookup.
            remoteHostName = socket.getInetAddress().getHostName();
            remotePort = socket.getPort();
            conn = orbForTransports.createORBConnectionForServer();

            conn.setStreams(inputStream, outputStream, this);
        }
        catch (Exception e)
        {
            Trc.ffdc(e, Trc.clz(this), "<init> (server-side):191");
            try
            {
                socket.close();
            }
            catch (Exception e2)
            {
                if (Trc.isLoggable(1024L))
                    Trc.warn(e2.toString(), Trc.clz(this), "<init> (server-side):198"); // ignore
            }
        }
        if (Trc.isLoggable(1024L))
            Trc.complete(1024L,Trc.clz(this), "<init> (server-side):204");
    }

    /**
     * Client-side constructor, completing a connection created by the connection table.
     */
    protected TransportConnectionBase(ORBForTransports orbForTransports,
                                      ConnectionTable table,
                                      ConnectionKey key,
                                      ORBConnection conn,
                                      ReaderPool readerPool,
                                      Profile profile)
    {
        if (Trc.isLoggable(1024L))
            Trc.begin1(1024L, "key=" + key,
                       Trc.clz(this), "<init> (client-side):243");
        this.orbForTransports = orbForTransports;
        this.table = table;
        this.key = key;
        this.conn = conn;
        this.readerPool = readerPool;

        // The remote address is the server.
        remoteHostName = profile.getHostIPAddress();
        remotePort = profile.getPort();

        // The local address is resolved once and cached as transport data on the ORB.
        localInetAddress = getLocalInetAddress();
        if (Trc.isLoggable(1024L))
            Trc.complete(1024L,
                         "localHost=" + localInetAddress, Trc.clz(this), "<init> (client-side):261");

        // The ORB timeout is read once here, and getConnectTimeout returns this value.
        connectTimeout = orbForTransports.getConnectTimeout();
    }

    /**
     * Returns the local InetAddress to be used when connecting. This is only used on client
     * connections. If null is returned, then the local address will not be bound to.
     *
     * Null will be returned for any UnknownHost exceptions
     */
    private InetAddress getLocalInetAddress()
    {
        InetAddress address = null;

        // In case the transport has already used the InetAddress for something (e.g. we may have
        // cached it for use when creating sockets), try to pick it up now
        Object transportData = orbForTransports.getTransportData();
        // Only when the ORB has no transport data yet is the address resolved and stored. Later
        // calls cast the stored data back to InetAddress and leave localHost and localHostName
        // null, so the getters fill them lazily from the socket.
        if (transportData == null)
        {
            String localHostValue = orbForTransports.getUserSpecifiedLocalHost();
            // A null or empty value means no local address is requested.
            if ((localHostValue != null) && (localHostValue.length() > 0))
            {
                try
                {
                    // if the localHost parameter is specified, attempt to use it
                    address = java.net.InetAddress.getByName(localHostValue);
                    localHost = address.getHostAddress();
                    localHostName = address.getHostName();
                }
                catch (UnknownHostException unhe)
                {
                    if (Trc.isLoggable(1024L))
                        Trc.warn(unhe, Trc.clz(this), "getLocalInetAddress:292");
                }
            }

            // When no value was given or resolution failed, address stays null, so connect() does
            // not bind a local address, and the default loopback strings are reported.
            if (address == null)
            {
                // No usable localHost parameter - fall back to the defaults
                localHost = DEFAULT_LOCAL_HOST;
                localHostName = DEFAULT_LOCAL_HOST_NAME;
            }
            else
            {
                localHost = address.getHostAddress();
                localHostName = address.getHostName();
            }

            // Set this cached InetAddress on the transport for later use in other calls to this
            // method within this ORB.
            orbForTransports.setTransportData(address);
        }
        else
        {
            address = (InetAddress) transportData;
        }

        return address;
    }

    /**
     * Shared code for getting IO streams.
     */
    private void getIOStreams()
    {
        try
        {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }
        catch (Exception e)
        {
            Trc.ffdc(e, Trc.clz(this), "getIOStreams:326");
            // COMPLETED_NO records that nothing was sent on this socket.
            TRANSIENT transientException = new TRANSIENT(e.toString() + ":socket=" + socket,
                              1229127173,
                              CompletionStatus.COMPLETED_NO);
            transientException.initCause(e);
            throw transientException;
        }
    }

    /**
     * Connects the client side of the TransportConnection to the server.
     * This is even though the TransportConnection is capable of understanding
     * both sides of the connection on communications.
     */
    public final void connect()
    {
        int count = 0;
        boolean retry;
        // Failed socket creation is retried after a ConnectionTable cleanup,
        // up to MAX_SOCKET_RETRIES times.

        while (true)
        {
            try
            {
                // With no local address the plain host/port createSocket is used. Otherwise local
                // port 0 lets the system pick any free port while binding to the chosen local
                // address.
                if (localInetAddress == null)
                {
                    socket = createSocket(remoteHostName, remotePort);

                }
                else
                {
                    socket = createSocket(new InetSocketAddress(remoteHostName, remotePort),
                                                 new InetSocketAddress(localInetAddress, 0));
                }
                if (Trc.isLoggable(1024L))
                    Trc.info(1024L, "new socket " + socket,
                             Trc.clz(this), "connect:361");

                // Enable TCP Keep Alive for client side sockets.
                try
                {
                    // A failure setting either option is only traced and does not stop the
                    // connect.
                    socket.setKeepAlive(true);
                    socket.setTcpNoDelay(true);
                }
                catch (Exception e)
                {   // ignore any exceptions
                    if (Trc.isLoggable(1024L))
                        Trc.warn(e.toString(), Trc.clz(this), "connect:371");
                }

                // Streams must exist before conn.setStreams below.
                getIOStreams();

                // Note that this sets only the input and output streams
                // necessary for communication between client and server.
                // It does not add anything to the ConnectionTable, since the
                // ConnectionTable initiated this entire process and will
                // do so after we return.
                conn.setStreams(inputStream, outputStream, this);

                // Since the connection to the server has successfully been
                // established, add this new connection to the reader pool.
                synchronized (this)
                {
                    // readerHandle is set and cleared only while holding this object's monitor,
                    // here, in activateServer and in removeConnection.
                    readerHandle = readerPool.addConnection(conn);
                }

                return;
            }
            catch (Exception e)
            {
                // Only a SocketException other than BindException, ConnectException or
                // NoRouteToHostException counts as retryable. Every other exception, including the
                // TRANSIENT thrown by getIOStreams, goes straight to cleanup and is thrown to the
                // caller.
                if (e instanceof SocketException &&
                    ((e instanceof BindException == false) &&
                     (e instanceof ConnectException == false) &&
                     (e instanceof NoRouteToHostException == false)))
                {
                    retry = true;
                }
                else
                {
                    // do not retry in this case - just queue up the exception
                    retry = false;
                }

                // With tracing on, every failure is warned. With tracing off, ConnectException and
                // SocketTimeoutException are not logged here and reach the caller only as the
                // thrown TRANSIENT.
                if (Trc.isLoggable(1024L) ||
                    (!(e instanceof ConnectException) &&
                     !(e instanceof SocketTimeoutException)))
                    Trc.warn(e, Trc.clz(this), "connect:399");

                // Because && short-circuits, table.cleanUp() runs only for a retryable error with
                // retries left, and a retry happens only if it returns true. count runs from 0 to
                // MAX_SOCKET_RETRIES, so with 5 the socket is attempted at most six times.
                if (retry &&
                    (count != MAX_SOCKET_RETRIES) &&
                    table.cleanUp())
                {
                    count++;
                    continue;
                }

                // An INTERNAL only cleans up the ORBConnection. Any other failure also removes
                // conn from the connection table and aborts it before the exception leaves.
                if (e instanceof INTERNAL)
                {
                    try
                    {
                        conn.cleanUp();
                    }
                    catch (Exception e2)
                    {
                        // ignore
                    }
                }
                else
                {
                    table.removeConnection(conn);
                    conn.abortConnection();
                }

                // A SystemException is rethrown unchanged, keeping its own minor code. Anything
                // else becomes a TRANSIENT with COMPLETED_NO, naming host and port and carrying
                // the original as its cause; a timeout gets a different minor code from other
                // failures.
                if (e instanceof SystemException)
                    throw (SystemException) e;

                int minorCode = 0;

                if (e instanceof SocketTimeoutException)
                {
                    minorCode = 1229127174;
                }
                else
                {
                    minorCode = 1229127170;
                }

                TRANSIENT transientException = new TRANSIENT(
                    e.toString() + ":host=" + remoteHostName + ",port=" + remotePort,
                    minorCode, CompletionStatus.COMPLETED_NO);
                transientException.initCause(e);
                throw transientException;
            }
            catch (Error e)
            {
                // An Error skips the retry logic and the table removal. Only conn.cleanUp runs,
                // and the Error is rethrown as is.
                Trc.ffdc(e.getMessage(), Trc.clz(this), "connect:440");
                try
                {
                    conn.cleanUp();
                }
                catch (Exception e2)
                {
                    // ignore
                }
                throw e;
            }
        }
    }

    /**
     * Removes the connection from the reader pool and the connection table.
     */
    public void removeConnection()
    {
        // Unregister this socket from the connection table
        if (Trc.isLoggable(1024L))
            Trc.begin1(1024L, "socket=" + socket,
                       Trc.clz(this), "removeConnection:467");
        // The connection leaves the table first, then the reader pool, and only then are the
        // streams and socket closed.
        table.removeConnection(conn);

        // Remove this socket from the managed threads list.
        synchronized (this)
        {
            readerPool.removeConnection(conn, readerHandle);
            // Cleared under the same lock used when it is assigned.
            readerHandle = null;
        }

        // Clean up socket streams and sockets regardless
        try
        {
            inputStream.close();
            outputStream.close();
            socket.close();
        }
        catch (Exception e)
        {
            if (Trc.isLoggable(1024L))
                Trc.info(1024L, e.toString(), Trc.clz(this), "removeConnection:489");
        }
        if (Trc.isLoggable(1024L))
            Trc.complete(1024L, Trc.clz(this), "removeConnection:493");
    }

    protected void activateServer()
    {
        // The key comes from the accepted socket's peer host name and port.
        key = createKey(remoteHostName, remotePort);

        table.addConnection(key, conn);
        table.checkConnectionTable();

        try
        {
            // The connection is now registered with the ConnectionTable.
            // Next: add to the list of reader threads to start communicating.
            synchronized (this)
            {
                // If adding to the reader pool throws INTERNAL or an Error, conn is cleaned up and
                // the exception rethrown.
                readerHandle = readerPool.addConnection(conn);
            }
        }
        catch (INTERNAL ie)
        {
            try
            {
                conn.cleanUp();
            }
            catch (Exception e)
            {
                // ignore
            }
            throw ie;
        }
        catch (Error e)
        {
            try
            {
                conn.cleanUp();
            }
            catch (Exception e2)
            {
                // ignore
            }
            Trc.ffdc(e.getMessage(), Trc.clz(this), "activateServer:533");
            throw e;
        }
    }

    private String theParameterString = null;


    public String getConnectionParameterString()
    {
        if (theParameterString == null)
        {
            String name = getClass().getName();
            int lastDot = name.lastIndexOf('.');
            String cls;

            // A class without a package has no dot, so the full name is used.
            if (lastDot == -1)
            {
                cls = name;
            }
            else
            {
                cls = name.substring(lastDot+1);
            }

            StringBuffer rc = new StringBuffer(cls);

            rc.append("[addr=");
            rc.append(getRemoteHost());
            rc.append(",port=");
            rc.append(getRemotePort());
            rc.append(",local=");
            rc.append(getLocalPort());
            rc.append("]");

            theParameterString = rc.toString();
        }

        return theParameterString;
    }

    /**
     * @return The conection as a pretty string
     */
    @Override
    public String toString()
    {
        StringBuffer resultBuffer = new StringBuffer();

        resultBuffer.append(getClass().getName());
        resultBuffer.append('@');
        resultBuffer.append(Integer.toHexString(hashCode()));
        resultBuffer.append(" socket=");
        resultBuffer.append(socket);
        resultBuffer.append(" key=");
        resultBuffer.append(key);
        return resultBuffer.toString();
    }

    /**
     * Each connection must be able to provide a connection key which uniquely
     * identifies that connection.  The key will be used in a hash table and
     * should have an optimized equals and hashCode method.
     * <p>
     * The connection table will use this key as well as the connectionKeysMatch
     * and makeCacheable methods to cache client connections for re-use.
     *
     * @return ConnectionKey
     */
    public abstract ConnectionKey createKey(String remoteHostName, int remotePort);

    /**
     * Called by client connection to create a socket for a given remote address,
     * bound to a given local address.
     *
     * @return The newly-created Socket.
     */
    public Socket createSocket(InetSocketAddress remoteAddress, InetSocketAddress localAddress)
        throws Exception
    {
        // This default implementation ignores the local address: it logs a
        // warning and creates the socket from the remote host name and port only.
        if (Trc.isLoggable(1024L))
        {
            Trc.warn("createSocket(InetAddress remote, InetAddress local) is not implemented " +
                     "by this transport. Using default values for local address.", Trc.clz(this), "createSocket:616");
        }
        return createSocket(remoteAddress.getHostName(), remoteAddress.getPort());
    }
    /**
     * Called by client connection to create a socket for a given remote hostname and port
     * number.
     *
     * @return The newly-created Socket.
     */
    public abstract Socket createSocket(String hostName, int portNumber) throws Exception;

    /**
     * Returns the currently configured timeout for the transport used when connecting to a
     * remote server. This may be overriden if the transport uses a different timeout.
     *
     * @return the connect timeout obtained from the ORB.
     */
    public int getConnectTimeout()
    {
        // Obtain timeout set by the ORB (since we have no transport specific setting)
        return connectTimeout;
    }

    /**
     * Returns the data associated with this connection, such as the
     * ORBConnection object, for clients that only have access to the
     * SocketConnection.
     *
     * @return Object
     */
    public abstract Object getConnectionData();

    /**
     * Returns the ORBForTransports this connection was created with.
     *
     * @return ORBForTransports
     */
    public ORBForTransports getORBForTransports()
    {
        return orbForTransports;
    }

    /**
     * Returns the socket of this connection.
     *
     * @return Socket
     */
    public Socket getSocket()
    {
        return socket;
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // SocketConnection interface
    //
    ///////////////////////////////////////////////////////////////////////

    /**
     * Returns the port of the connection at the remote (server) end.
     *
     * @return The port number.
     */
    public int getRemotePort()
    {
        return remotePort;
    }

    /**
     * Returns the IP address (as a string) of the connection at the remote (server) end.
     *
     * @return The IP Address, in "a.b.c.d." format.
     */
    public String getRemoteHost()
    {
        // Lazy init of remote address.
        if (remoteHost == null && socket != null)
            remoteHost = socket.getInetAddress().getHostAddress();
        return remoteHost;
    }

    /**
     * Returns the host name of the connection at the remote (server) end.
     *
     * @return The host name.
     */
    public String getRemoteHostName()
    {
        return remoteHostName;
    }

    /**
     * Returns the port of the connection at the local (client) end.
     *
     * @return The port number.
     */
    public int getLocalPort()
    {
        // Lazy init of local port.
        if (localPort < 0 && socket != null)
            localPort = socket.getLocalPort();

        return localPort;
    }

    /**
     * Returns the IP address (as a string) of the connection at the local (client) end.
     *
     * @return The IP Address, in "a.b.c.d." format.
     */
    public String getLocalHost()
    {
        // Lazy init of local address.
        if (localHost == null)
        {
            // The default is returned without caching, so a later call after the socket exists
            // reads the real address.
            if (socket == null)
                return DEFAULT_LOCAL_HOST; // this should only happen if there was an initialization error
            else
                localHost = socket.getLocalAddress().getHostAddress();
        }

        return localHost;
    }

    /**
     * Returns the host name of the connection at the local (client) end.
     *
     * @return The host name.
     */
    public String getLocalHostName()
    {
        // Lazy init of local hostname.
        if (localHostName == null)
        {
            if (socket == null)
            {
                // Not cached, for the same reason as in getLocalHost.
                return DEFAULT_LOCAL_HOST_NAME; // does not want to return null even if socket is not initialized yet
            }
            else
            {
                try
                {
                    // Any Throwable or a null result falls back to the default, so this method
                    // never returns null.
                    localHostName = socket.getLocalAddress().getHostName();
                }
                catch (Throwable t)
                {
                    // Ignore
                    localHostName = DEFAULT_LOCAL_HOST_NAME;
                }

                if (localHostName == null)
                    localHostName = DEFAULT_LOCAL_HOST_NAME;
            }
        }

        return localHostName;
    }

    /**
     * Called when the ORB needs to get a transport channel for the next
     * invocation.  This default implementation does nothing.
     * <p>
     * @param isRequest true if the channel will be used for a CORBA request,
     *                  false if the channel will be used for a CORBA reply.
     *
     * @see com.ibm.CORBA.transport.SocketConnection#preWrite(boolean)
     */
    public void preWrite(boolean isRequest)
    {
    }

    /**
     * Called before a reply is handled.  This default implementation does nothing.
     *
     * @see com.ibm.CORBA.transport.SocketConnection#preReply()
     */
    public void preReply()
    {
    }
}
