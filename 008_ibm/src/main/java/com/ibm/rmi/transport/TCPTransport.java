/*
 * Provides the TCP transport for the ORB: outgoing connections are looked up in, or added to, a
 * connection table keyed by host and port, and incoming connections arrive through daemon listener
 * threads accepting on server sockets. init must run before the other methods, since it sets the
 * ORB, the connection table, the transport-facing ORB view and the listener set that they read.
 * initTransports starts the listener on the configured port and builds the server profile from the
 * port actually bound. shutdown only flags each recorded listener to stop.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.TransportBase;
import com.ibm.CORBA.transport.TransportConnection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

public class TCPTransport extends TransportBase{

    protected ORB fORB;

    protected ConnectionTable fConnectionTable;

    protected ORBForTransports fORBForTransports;

    protected long globalCounter = 0l;

    /**
     * Built lazily by initTransports or getIIOPProfile; once set, neither of them replaces it.
     */
    protected Profile serverProfile = null;

    /**
     * Passed to each listener thread; init keeps it within 0..5000, and uses 0 when the property
     * is missing or cannot be parsed.
     */
    protected int acceptTimeout = 0;

    /**
     * Threads started by startListening; access is guarded by synchronizing on the set itself, and
     * shutdown walks it.
     */
    protected Set listeners;


    public TCPTransport()
    {
    }

    @Override
    public void init(ORB orb)
    {
        fORB = orb;

        // Connection table
        fConnectionTable = ORB.createConnectionTable(fORB, this);

        fORBForTransports = fORB.getORBForTransports();

        // Initial capacity of one; the set grows if more ports are opened through startListening.
        listeners = new HashSet(1);

        // get value of property that indicates server accept timeout
        // config might have specified too large or negative timeout
        try
        {
            acceptTimeout = Integer.parseInt(fORB.getProperty("com.ibm.CORBA.AcceptTimeout"));

            // Example: a configured -1 or 9000 becomes 5000, while 300 is kept as it is.
            if ((acceptTimeout < 0) ||                      // if below min allowed ...
                    (acceptTimeout > 5000))                 // or above max allowed ...
            {
                acceptTimeout = 5000;                       // then use the maximum
            }
        }
        catch (Exception e)
        {   // include NullPointerException and NumberFormatException
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "init:109",
                        e.toString());
            }

            acceptTimeout = 0;                              // Default: no timeout
        }

    }

    /**
     * Returns the shared connection for the profile's host and port, creating and connecting one
     * only when the table has none. A fast unsynchronized look-up serves existing connections, and
     * the repeated look-up under the lock keeps two callers from both adding an entry for the same
     * key. operation is used only in the trace, and delegate is not read here.
     */
    @Override
    public ORBConnection getConnection(Profile p, String operation, Delegate delegate)
    {
        String host = p.getHost();
        int port = p.getPort();

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "getConnection:129",
                    "host=" + host + ",port=" + port + ",operation=" + operation);
        }

        // The same key value is used for both the look-up and the insertion, so later callers for
        // this host and port find the entry added below.
        ConnectionKeyImpl key = new ConnectionKeyImpl(host, port);
        ORBConnection result;

        result = (ORBConnection) fConnectionTable.getConnection(key);

        if (result != null)
        {
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.exit(4100L,
                        this,
                        "getConnection:140",
                        result);
            }

            return result;
        }

        // The read above is done without a lock; repeat the look-up under
        // the lock before creating and adding a new connection.
        synchronized (this)
        {
            result = (ORBConnection) fConnectionTable.getConnection(key);

            if (result != null)
            {
                return result;
            }

            // need to create a new connection

            result = fORBForTransports.createORBConnection();

            // The entry is added before connect() runs outside the lock, so a concurrent caller
            // for the same key can receive this connection while it is still connecting.
            fConnectionTable.addConnection(key, result);
        }

        (new TCPTransportConnection(fORBForTransports,
                fConnectionTable,
                key,
                result,
                fORB.getReaderPool(),
                p)).connect();

        fConnectionTable.checkConnectionTable();

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "getConnection:189",
                    result);
        }

        return result;
    }

    @Override
    public void createListener(int port)
    {
        startListening(port);
    }

    /**
     * Opens a server socket on port, starts a daemon listener thread for it, and returns the port
     * actually bound, which differs from the argument when port is 0 and the system picks one. Any
     * failure closes a socket that was opened but whose listener never started, and is then
     * rethrown as CORBA INTERNAL with the original exception as its cause.
     */
    public int startListening(final int port) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                    this, "startListening:211",
                    "port=" + port);

        }

        ServerSocket ss = null;
        boolean started = false;
        final ConnectionTable finalTable = fConnectionTable;

        try {
            final String finalThreadName;

            // A queue depth of 0 or less leaves the backlog to the ServerSocket default.
            int queueDepth = fORB.getSocketQueueDepth();

            if(queueDepth > 0) // Then use this size
                ss = new ServerSocket(port,queueDepth);
            else // Use the default size.
                ss = new ServerSocket(port);

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L,
                        this, "startListening:226",
                        "new socket=" + ss);
            }


            // The name joins the ORB load time, this ORB's instance number and the bound port; for
            // instance, instance 2 on port 900 gives a name ending in O=2:port=900.
            finalThreadName = new StringBuffer().append("P=")
                    .append(ORB.orbLoadTime)
                    .append(":")
                    .append("O=")
                    .append(fORB.thisInstanceNumber)
                    .append(":")
                    .append("port=")
                    .append(ss.getLocalPort())
                    .toString();

            final boolean bKeepAlive = fORB.getServerKeepAlive();

            final ServerSocket finalServerSocket = ss;
            // Creating the thread inside doPrivileged checks it against this code's own
            // permissions rather than those of the calling code.
            Thread listener = (Thread) AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    Thread result = createListenerThread(finalTable, finalServerSocket,
                            acceptTimeout, bKeepAlive,
                            finalThreadName);
                    result.setDaemon(true);
                    return result;
                }
            });

            listener.start();
            // From here on the socket belongs to the running listener, so the catch block must not
            // close it.
            started = true;

            // add reference to the listener controlling the port
            synchronized (listeners) {
                listeners.add(listener);
            }

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L,
                        this, "startListening:253",
                        "new listener=" + listener);
            }

        }
        catch (Exception e)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "startListening:259", e);
            if (ss != null && !started) {
                try {
                    ss.close();
                } catch (IOException closeEx) {
                    // nothing more can be done here
                }
            }
            INTERNAL tmpEx = new INTERNAL(e.toString(), 0x4942F584, CompletionStatus.COMPLETED_NO);
            tmpEx.initCause(e);
            throw tmpEx;
        }


        // Return the actual port.
        return ss.getLocalPort();
    }

    /**
     * Starts the listener on the configured port, then builds the server profile from the returned
     * port, so a configured port of 0 is published as the port really bound. A profile already
     * built by an earlier getIIOPProfile call is kept.
     */
    @Override
    public void initTransports() {
        int port = fORB.getListenerPort();

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "initTransports:282",
                    "ORB.getListenerPort() returned " + port);
        }

        // Start listening for remote connections.
        port = startListening(port);

        if (serverProfile == null)
        {
            serverProfile = ORB.createProfile(fORB, fORB.getORBServerHost(), port);
        }
    }

    /**
     * If called before initTransports, the profile uses the configured listener port, and
     * initTransports will not replace it afterwards.
     */
    @Override
    public Profile getIIOPProfile()
    {
        if (serverProfile == null)
        {
            serverProfile = ORB.createProfile(fORB, fORB.getORBServerHost(), fORB.getListenerPort());
        }

        return serverProfile;
    }

    /**
     * Wraps a socket accepted by a listener into a server-side connection that shares this
     * transport's connection table and reader pool; listenerThread is not used here.
     */
    @Override
    public TransportConnection createTransportConnection(Socket s, Thread listenerThread)
    {
        return new TCPTransportConnection(fConnectionTable, s, fORB.getReaderPool(), fORBForTransports);
    }

    /**
     * Only sets a pending flag on each listener; it neither closes sockets nor waits for the
     * threads, and the set is not cleared. Each element is cast to ListenerThread, so the threads
     * built by createListenerThread must be of that type.
     */
    @Override
    public void shutdown() {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                ListenerThread next = (ListenerThread) iterator.next();
                next.setShutdownPending(true);
            }
        }
    }

}
