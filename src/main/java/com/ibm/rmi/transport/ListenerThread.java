package com.ibm.rmi.transport;

import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.TransportBase;
import com.ibm.rmi.ras.Utility;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * ListenerThread listens for connections from clients at a server.
 * On receiving a connection, a transport connection is created
 * to handle it.
 */

public class ListenerThread extends com.ibm.CORBA.transport.ListenerThread {

    private static final String CLASS = ListenerThread.class.getName();

    /*
     * Initialisation constants and parameters
     */
    protected static final int MAX_CLEANUP_RETRIES = 5;

    /* The server socket for accepting connections */
    protected ServerSocket serverSocket;

    /*
     * Timeout time for waiting for a connection in accept.
     * value of 0 means don't timeout
     */
    protected int acceptTimeout;

    /* the connection table */
    protected ConnectionTable connectionTable;

    /* Whether accepted sockets get keep-alive turned on */
    protected boolean bKeepAlive;

    protected TransportBase transportBase = null;

    /**
     * Numbers each listener for its thread name.
     */
    static int instanceCounter = 0;

    int thisInstanceNumber;

    /**
     * ListenerThread constructor.
     *
     * @param serverSocket the server socket to listen on
     */
    public ListenerThread(ConnectionTable connectionTable,
                          ServerSocket     serverSocket,
                          String           defaultName,
                          TransportBase transportBase) {
        this(connectionTable, serverSocket, 0, false, defaultName, transportBase);
    }

    public ListenerThread(ConnectionTable connectionTable,
            ServerSocket     serverSocket,
            int acceptTimeout,
            boolean          bKeepAlive,
            String           defaultName,
            TransportBase transportBase) {

        super(defaultName);

        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "serverSocket=" + serverSocket + " timeout=" + acceptTimeout, CLASS, "<init>:105");

        this.serverSocket = serverSocket;
        this.acceptTimeout = acceptTimeout;
        this.bKeepAlive = bKeepAlive;
        this.connectionTable = connectionTable;
        thisInstanceNumber = instanceCounter++;
        this.transportBase = transportBase;

        if (Trc.enabled())
  Trc.complete(Trc.FINEST, CLASS, "<init>:115");
    }

    /*
     * Accepts connections until a shutdown is pending.
     */
    public void run () {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "run122");

        // Example: the fourth listener created with default name "X" becomes "LT=3:X".
        final String threadName = "LT=" + thisInstanceNumber + ":" + getName();
        // Thread.setName runs a security check, so it is done with this class's privileges.
        AccessController.doPrivileged(new PrivilegedAction () {
            public Object run() {
                setName(threadName);
                return null;
            }
        });

        int cleanupRetries = 0;

        try {
          // A timeout of 0 blocks accept indefinitely. Otherwise accept throws
          // InterruptedIOException periodically so the shutdown flag gets checked. A failure to
          // set it is logged and listening continues.
          serverSocket.setSoTimeout( acceptTimeout );
        } catch ( SocketException se ) {
          Trc.ffdc( se, CLASS, "run154");
        }

        for(;;) {
            try {
                Socket socket = serverSocket.accept();

                if (Trc.enabled())
                    Trc.warn(Utility.getMessage("ListenerThread.acceptSocket", socket.toString()), CLASS, "run172");

                try {
                    socket.setTcpNoDelay(true);
                    if( bKeepAlive )
                      socket.setKeepAlive(true);

                } catch (Exception e) {
                    // failing to set the socket options is not fatal
                    if (Trc.enabled())
                        Trc.warn(e.toString(), CLASS, "run183");
                }

                // create a new transport connection to handle the input connection.
                transportBase.createTransportConnection(socket, this);

                // A successful accept resets the cleanup retry budget.
                cleanupRetries = 0; // got connection
            } catch (InterruptedIOException ioe) {
                if (isShutdownPending()) {
                    if (Trc.enabled())
                       Trc.warn("accept interrupted with shutdown pending", CLASS, "run198");
                    break;
                }
                continue;
            } catch (SocketException se) {
                // Closing the server socket during shutdown lands here and ends the loop. Any
                // other socket error tries to free resources by trimming the connection table.
                if (isShutdownPending()) {
                    if (Trc.enabled())
                        Trc.warn(se.getMessage() + " with shutdown pending", CLASS, "run209");
                    break;
                }
                Trc.ffdc(se, CLASS, "run213");
                // Only cleanups that succeed are counted. After MAX_CLEANUP_RETRIES of them,
                // cleanUp is skipped until an accept succeeds, but the loop keeps accepting.
                if (cleanupRetries == MAX_CLEANUP_RETRIES || !connectionTable.cleanUp()) {
                    // no retry counted
                } else {               
                    // the connection table was cleaned up, count the retry
                    cleanupRetries++;
                }
            } catch (Exception e) {
                Trc.ffdc(e, CLASS, "run234");
                // ignore
                continue;
            }
        }// for to loop forever

        if (Trc.enabled())
            Trc.info(Trc.FINER, "ListenerThread shutting down", CLASS, "run240");

        // The table is cleaned once more after the listener stops accepting.
        connectionTable.cleanUp();

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "run249");
    }

    // close the socket so that a pending accept terminates
    public void setShutdownPending(boolean pending) {
        // The flag is set before the socket is closed, so the SocketException from accept is seen
        // with shutdown pending.
        super.setShutdownPending(pending);
        if (pending)
            try {
                serverSocket.close();
            } catch (IOException e) {
                Trc.ffdc(e, CLASS, "setShutdownPending265");
            }
    }
    
}
