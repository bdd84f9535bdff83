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

/**
 * Shared base for both connection directions. The server side wraps a socket that has already been
 * accepted. The client side only records where to connect, and connect() creates the socket later.
 * Both sides keep the streams, the reader-pool handle and the connection table together.
 */
public abstract class TransportConnectionBase
        implements TransportConnection, SocketConnection {

    private static final String CLASS = TransportConnectionBase.class.getName();

    /**
     * connect() retries only while retryCount differs from this value, so there are at most 6
     * attempts: the first one plus 5 retries.
     */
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

    private String remoteHostName = null;

    private int remotePort = 0;

    private String remoteHost = null;

    private String localHostName = null;

    /**
     * -1 means the port has not been read yet. getLocalPort() fills it in from the socket once one
     * exists.
     */
    private int localPort = -1;

    private String localHost = null;

    private InetAddress localInetAddress = null;

    private int connectTimeout = 0;

    private static final String DEFAULT_LOCAL_HOST = "127.0.0.1";

    private static final String DEFAULT_LOCAL_HOST_NAME = "localHost";

    /**
     * Create a server-side connection object
     */
    protected TransportConnectionBase(ConnectionTable contable, Socket sock,
                                      ReaderPool rpool, ORBForTransports impl)
    {
        // Failures are logged and end with the accepted socket closed. This constructor never
        // throws, so streams or conn may still be null afterwards.
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, "socket=" + sock, CLASS, "<init> (server-side):164");
        try {
            table = contable;
            socket = sock;
            readerPool = rpool;
            orbForTransports = impl;

            // The streams must exist before setStreams() below hands them to the ORB connection.
            getIOStreams();

            // getHostName() on the socket's address may need a reverse lookup.
            remoteHostName = socket.getInetAddress().getHostName();
            remotePort = socket.getPort();

            // Create a new connection object.
            conn = orbForTransports.createORBConnectionForServer();
            conn.setStreams(inputStream, outputStream, this);
        }
        catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "<init> (server-side):189");
            // Close the socket.
            try {
                sock.close();
            }
            catch (Exception ex2) {
                if (Trc.enabled()) Trc.warn(ex2.toString(), CLASS, "<init> (server-side):195");
            }
        }
        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "<init> (server-side):199");
    }

    /**
     * Create a client-side connection object
     */
    protected TransportConnectionBase(ORBForTransports impl, ConnectionTable contable,
                                      ConnectionKey ckey, ORBConnection aorbconnection,
                                      ReaderPool rpool, Profile prof)
    {
        // No socket is opened here; connect() does that.
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, "key=" + ckey, CLASS, "<init> (client-side):235");
        orbForTransports = impl;
        table = contable;
        key = ckey;
        conn = aorbconnection;
        readerPool = rpool;

        try {
            // The profile's IP address is preferred. If it cannot be obtained, the plain host name
            // from the profile is used.
            remoteHostName = prof.getHostIPAddress();
        } catch (Exception ex) {
            remoteHostName = prof.getHost();
        }
        remotePort = prof.getPort();
        // This depends on orbForTransports being assigned above.
        localInetAddress = getLocalInetAddress();
        if (Trc.enabled()) Trc.complete(Trc.FINEST, "localHost="+localInetAddress, CLASS, "<init> (client-side):253");
        connectTimeout = impl.getConnectTimeout();
    }

    /**
     * The result is stored as ORB transport data, so later connections reuse it without resolving
     * it again. When no local host is configured, null is stored, so the property is read again on
     * every call. A null return makes connect() use the unbound createSocket(host, port). On the
     * cached path, localHost and localHostName are left for the getters to fill in from the
     * socket.
     */
    private InetAddress getLocalInetAddress () {

        InetAddress localInetAddr = null;
        Object trData =  orbForTransports.getTransportData();

        if (trData == null) {

            // get the address from the custom property
            String userLocalHost = orbForTransports.getUserSpecifiedLocalHost();
            if (userLocalHost != null && userLocalHost.length() > 0 ) {
                try {
                    localInetAddr = InetAddress.getByName(userLocalHost);
                    localHost = localInetAddr.getHostAddress();
                    localHostName = localInetAddr.getHostName();
                } catch (UnknownHostException ex ) {
                    if (Trc.enabled()) Trc.ffdc(ex, CLASS, "getLocalInetAddress:283");
                }
            }

             // if the local address hasn't been set in the custom property,
             // use the loopback address in the connection
            if (localInetAddr == null) {
                    // These loopback values are only what the getters report. Nothing is bound to
                    // them, because localInetAddr stays null.
                    localHost = DEFAULT_LOCAL_HOST;
                    localHostName = DEFAULT_LOCAL_HOST_NAME;
            } else {
                    localHost = localInetAddr.getHostAddress();
                    localHostName = localInetAddr.getHostName();
            }

            orbForTransports.setTransportData(localInetAddr);
        } else {
            localInetAddr = (InetAddress) trData;
        }

        return localInetAddr;
    }

    /**
     * Get the input and output streams from the socket.
     */
    private void getIOStreams() {
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }
        catch (Exception ex) {
            // This means that the socket could not be contacted.
            Trc.ffdc(ex, CLASS, "getIOStreams:317");
            // COMPLETED_NO holds because nothing has been sent on the socket yet. The original
            // exception is kept as the cause.
            TRANSIENT cex = new TRANSIENT(ex.toString() + ":socket=" + socket,
                                          1229127173,
                                          CompletionStatus.COMPLETED_NO);
            cex.initCause(ex);
            throw cex;
        }
    }

    /**
     * Connect client to remote server.
     *
     * This code will block until a connection can be made and
     * create a new ORBConnection for the connection and add a
     * handler to the ReaderPool to act on network reads.
     */
    @Override
    public final void connect() {
        // Only SocketExceptions are retried, and not BindException, ConnectException or
        // NoRouteToHostException. A retry also needs table.cleanUp() to return true. Because of
        // the && order, cleanUp() runs only when the other two conditions already hold.
        int retryCount = 0;
        while (true) {
            try {
                // Get a new socket.
                if (localInetAddress == null)
                    socket = createSocket(remoteHostName, remotePort);
                else
                    socket = createSocket(new InetSocketAddress(remoteHostName, remotePort),
                            new InetSocketAddress(localInetAddress, 0));
                if (Trc.enabled()) Trc.info(Trc.FINEST, "new socket " + socket, CLASS, "connect:350");

                // Set socket options
                try {
                    // If the options cannot be set, this is only logged and the connection still
                    // goes ahead.
                    socket.setKeepAlive(true);
                    socket.setTcpNoDelay(true);
                }
                catch (Exception ex) {
                    if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "connect:358");
                }

                // Get I/O streams.
                getIOStreams();
                conn.setStreams(inputStream, outputStream, this);

                // Add connection to the reader pool and store handle for later removal.
                synchronized (this) {
                    readerHandle = readerPool.addConnection(conn);
                }

                return; // Connect successful. Return now that everything is set up.
            }
            catch (Exception ex) {
                boolean retry = false;

                if (ex instanceof SocketException) {
                    retry = !((ex instanceof BindException) ||
                              (ex instanceof ConnectException) ||
                              (ex instanceof NoRouteToHostException));
                }

                // Refused connections and timeouts are expected, so they are logged only when
                // tracing is on. Every other failure is always logged.
                if (Trc.enabled() || !((ex instanceof ConnectException) || (ex instanceof SocketTimeoutException))) {
                    Trc.ffdc(ex, CLASS, "connect:386");
                }

                // Retry up to MAX_SOCKET_RETRIES times, as long as the connection table could be cleaned up.
                if (retry &&
                    retryCount != MAX_SOCKET_RETRIES &&
                    table.cleanUp()) {

                    retryCount++;
                    continue; // Loop around and try again.
                }
                else {
                    // Housekeeping
                    if (ex instanceof INTERNAL) {
                        // Kill the other reader thread and connection.
                        try {
                            conn.cleanUp();
                        }
                        catch (Exception ex1) {
                            // ignore
                        }
                    }
                    else {
                        table.removeConnection(conn);
                        conn.abortConnection();
                        // The socket of the failed attempt is closed, so it does not leak.
                        if (socket != null) {
                            try {
                                socket.close();
                            }
                            catch (Exception ex1) {
                                // ignore
                            }
                        }
                    }

                    // rethrow any system exception without change
                    if (ex instanceof SystemException)
                        throw (SystemException) ex;

                    // Other exceptions map to TRANSIENT
                    int minor = (ex instanceof SocketTimeoutException) ?
                                1229127174 :
                                1229127170;
                    TRANSIENT trans =
                                new TRANSIENT(ex.toString() + ":host=" + remoteHostName + ",port=" + remotePort,
                                              minor,
                                              CompletionStatus.COMPLETED_NO);
                    trans.initCause(ex);
                    throw trans;
                }
            }
            catch(Error err) {
                // Errors are never retried and skip the table removal. Only conn is cleaned up
                // before the Error is rethrown.
                Trc.ffdc(err.getMessage(), this.toString(), "connect:426");
                try {
                    conn.cleanUp();
                } catch (Exception cle) {
                    // ignore
                }
                // Rethrow the error.
                throw err;
            }
        }
    }

    @Override
    public void removeConnection()
    {
        // Order of teardown: table, then reader pool, then streams and socket. Close failures are
        // only logged.
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, "socket=" + socket, CLASS, "removeConnection:452");
        table.removeConnection(conn);

        // off to reader pool to let it know this connection can be recycled.
        synchronized (this) {
            readerPool.removeConnection(conn, readerHandle);
            readerHandle = null;
        }

        // Clean up.
        try {
            inputStream.close();
            outputStream.close();
            socket.close();
        }
        catch (Exception ex) {
            if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "removeConnection:472");
        }
        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "removeConnection:475");
    }

    /**
     * Server-side counterpart of the end of connect(). The key is built from the peer's host and
     * port, and conn is registered in the table before it goes to the reader pool. An INTERNAL or
     * Error from the pool cleans up conn and is then rethrown.
     */
    protected void activateServer() {
        // Add the connection to the lookup table.
        key = createKey(remoteHostName, remotePort);
        table.addConnection(key, conn);

        // Clean up old connections if necessary.
        table.checkConnectionTable();

        try {
            // Add connection to the reader pool and store handle later for removal
            synchronized (this) {
                readerHandle = readerPool.addConnection(conn);
            }
        } catch (INTERNAL e) {
            try {
                    conn.cleanUp();
            } catch (Exception ex) {
                    // ignore
            }
            throw e;
        } catch (Error e) {
           try {
              conn.cleanUp();
           } catch (Exception ex) {
              // ignore
           }
             Trc.ffdc(e.getMessage(), this.toString(), "activateServer:515");
             throw e;
        }
    }

    private String theParameterString = null;

    @Override
    public String getConnectionParameterString()
    {
        if (theParameterString == null) {
           String className = getClass().getName();
           int dotPosition = className.lastIndexOf('.');
           String shortName = ((dotPosition == -1)?className: className.substring(dotPosition+1));
           theParameterString = shortName+"[addr="+getRemoteHost() +
                               ",port=" + getRemotePort() + ",local=" + getLocalPort() + "]";
        }
        return theParameterString;
    }

    @Override
    public String toString()
    {
        return getClass().getName()+'@'+Integer.toHexString(hashCode())
                +" socket="+socket+" key="+key;
    }

    //--------------------------------------------------------------------------
    // Abstract methods
    //--------------------------------------------------------------------------

    abstract public ConnectionKey createKey(String remoteHost, int remotePort);

    /**
     * Create the Socket that will be used throughout the life of this connection,
     * bound to the given local address.
     * This default implementation ignores the local address.
     *
     * @return A new Socket object.
     * @exception Exception if the Socket cannot be created.
     *
     * @see #connect()
     * @see #getSocket()
     * @see #createSocket(String remoteHost, int remotePort)
     *
     * @param remoteHost  The address of the destination system.
     * @param localHost   The local address to bind to.
     */
    public Socket createSocket(InetSocketAddress remoteHost, InetSocketAddress localHost)
            throws Exception {

            // This default ignores the local address. Transports that must bind to it override
            // this method.
            if (Trc.enabled()) Trc.warn("createSocket(InetAddress remote,  InetAddress local) is not implemented by this transport. Using default values for local address.", CLASS, "createSocket:595");
            return createSocket(remoteHost.getHostName(), remoteHost.getPort());
    }

    /**
     * Create the Socket that will be used throughout the life of this connection.
     *
     * @return A new Socket object.
     * @exception Exception if the Socket cannot be created.
     *
     * @see #connect()
     * @see #getSocket()
     * @see #createSocket(InetSocketAddress remoteHost, InetSocketAddress localHost)
     *
     * @param remoteHost  The host name of the destination system.
     * @param remotePort  The port number to connect to on the destination system.
     */
    abstract public Socket createSocket(String remoteHost, int remotePort) throws Exception;

    /**
     * Get the connect timeout that will be used when creating the socket.
     * @see #createSocket(String remoteHost, int remotePort)
     *
     * @return The connectTimeout to associate with a newly created Socket.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    //--------------------------------------------------------------------------
    // SocketConnection interface
    //--------------------------------------------------------------------------

    /**
     * Get connection data object.
     *
     * @return A connection data object with properties sufficient to uniquely
     * identify a transport connection.
     */
    @Override
    abstract public Object getConnectionData();

    /**
     * @see com.ibm.CORBA.transport.SocketConnection#getORBForTransports();
     */
    public ORBForTransports getORBForTransports()
    {
        return orbForTransports;
    }

    /**
     * @see com.ibm.CORBA.transport.SocketConnection#getSocket();
     */
    @Override
    public Socket getSocket()
    {
        return socket;
    }

    /**
     * @see com.ibm.CORBA.transport.SocketConnection#getRemotePort()
     */
    @Override
    public int getRemotePort()
    {
        return remotePort;
    }

    /**
     * @see com.ibm.CORBA.transport.SocketConnection#getRemoteHost();
     */
    @Override
    public String getRemoteHost()
    {
        // This stays null until a socket exists. After that, the socket's address is cached.
        if ((remoteHost == null) && (socket != null)) {
           remoteHost = socket.getInetAddress().getHostAddress();
        }
        return remoteHost;
    }

    /**
     * @see com.ibm.CORBA.transport.SocketConnection#getRemoteHostName();
     */
    @Override
    public String getRemoteHostName() {
        return remoteHostName;
    }

    /**
     * @see com.ibm.CORBA.transport.SocketConnection#getLocalPort()
     */
    @Override
    public int getLocalPort()
    {
        if ((localPort < 0) && (socket != null)) {
           localPort = socket.getLocalPort();
        }
        return localPort;
    }

    /**
     * @see com.ibm.CORBA.transport.SocketConnection#getLocalHost();
     */
    @Override
    public String getLocalHost()
    {
        // Before a socket exists, the loopback default is returned but not cached, so a later call
        // can pick up the real address.
        if (localHost == null) {
            if (socket != null) {
                localHost = socket.getLocalAddress().getHostAddress();
            } else {
                return DEFAULT_LOCAL_HOST;
            }
        }
        return(localHost);
    }

    /**
     * @see com.ibm.CORBA.transport.SocketConnection#getLocalHostName();
     */
    @Override
    public String getLocalHostName() {
        // A failed or null lookup falls back to the default name, and that fallback is cached.
        if (localHostName == null) {
            if (socket != null) {
                try {
                    localHostName = socket.getLocalAddress().getHostName();
                } catch (Throwable thrToCatch) {
                    localHostName = DEFAULT_LOCAL_HOST_NAME;
                }
                // fall back to the default name if none was resolved
                if (localHostName == null)
                    localHostName = DEFAULT_LOCAL_HOST_NAME;
            } else {
                return DEFAULT_LOCAL_HOST_NAME;
            }
        }
        return(localHostName);
    }

    /**
     * @see com.ibm.CORBA.transport.TransportConnection#preWrite(boolean)
     */
    @Override
    public void preWrite(boolean sentRequest) {
    }

    /**
     * @see com.ibm.CORBA.transport.TransportConnection#preReply()
     */
    @Override
    public void preReply() {
    }
}
