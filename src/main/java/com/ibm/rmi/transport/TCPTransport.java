package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;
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
import org.omg.CORBA.NO_IMPLEMENT;

/** 
 * TCP transport 
 */
public class TCPTransport
    extends TransportBase
{
    // Class name string for tracing
    private static final String CLASS = TCPTransport.class.getName();
    
    private ORB orb;                              // parent orb
    private ConnectionTable connTable;            // connection table
    private ORBForTransports tOrb;                // pointer to ORB used by transports
    private Profile serverProfile = null;         // to be created on server-side
    /**
     * Accept timeout in milliseconds, kept in 0..5000; 0 means wait forever.
     */
    private int acceptTimeout = 0;                // accept timeout for listeners
    private Set listeners;
       

    //------------------------------
    // initialise the transport
    //------------------------------
    /*
     * @see com.ibm.CORBA.transport.TransportBase#init(com.ibm.CORBA.iiop.ORB)
     */
    public void init(ORB _orb) 
    {
        orb = _orb;
        connTable = ORB.createConnectionTable(orb, this); 

        // Obtain the ORB view used by the transports
        tOrb = orb.getORBForTransports();

        listeners = new HashSet(1);

        // obtain the accept timeout property for the listener
        try {
            String propName = "com.ibm.CORBA.AcceptTimeout";

            // A missing property makes parseInt throw, which leaves 0. Out-of-range values become
            // 5000, so both -1 and 60000 give 5000.
            acceptTimeout = Integer.parseInt(orb.getProperty(propName));
            if (acceptTimeout < 0 || acceptTimeout > 5000 /* msec */)
                acceptTimeout = 5000;
             
        } catch (Exception ex) {
            if (Trc.enabled())
                Trc.info(Trc.FINEST, ex.toString(), CLASS, "init:102");
            
            acceptTimeout = 0;  // assume SO_TIMEOUT=infinite
        }
    }

    //------------------------------
    // get a connection for client
    //------------------------------    
    /* (non-Javadoc)
     * @see com.ibm.CORBA.transport.TransportBase#getConnection(com.ibm.CORBA.iiop.Profile, java.lang.String, com.ibm.CORBA.iiop.Delegate)
     */
    public ORBConnection getConnection(Profile _profile, String reason, Delegate delegate) 
    {
        // Returns the existing connection for this host and port if any; otherwise creates,
        // registers and then connects a new one.
        String host = _profile.getHost();
        int port = _profile.getPort();
        
        if(Trc.enabled())
            Trc.begin1(Trc.FINE, "host=" + host + ", port=" + port + ", operation=" + reason, CLASS, "getConnection:121");        
        
        // ConnectionKeyImpl is the private class used by TCPTransport
        // ConnectionKeyImpl wraps hostname, port# and other key attributes.
        ConnectionKeyImpl connectionKey = new ConnectionKeyImpl(host, port);
        ORBConnection tcpORBConnection;

        // Synchronize multiple client threads trying to obtain a connection
        // by using the ConnectionTable.
        synchronized(connTable) {
            // Check to see if a connection for this particular connection key 
            // already exists else if allowed to create a new connection.
            tcpORBConnection = connTable.getConnection(connectionKey);
            
            if(tcpORBConnection != null) {
                if(Trc.enabled())
                    Trc.complete(Trc.FINE, tcpORBConnection, CLASS, "getConnection:131");
                return tcpORBConnection;
            }
            
            // create a Connection start it and add it to the ConnectionTable
            tcpORBConnection = tOrb.createORBConnection();
            // Registered before connecting so concurrent callers for the same key share this
            // connection instead of opening a second socket. They may receive it while connect is
            // still running.
            connTable.addConnection(connectionKey, tcpORBConnection);
        } // This is where we release the lock on the connTable.
        
        // create a TransportConnection to wire the connection and socket
        TCPTransportConnection tcpConnectionHelper = new TCPTransportConnection(tOrb, connTable, connectionKey, tcpORBConnection, orb.getReaderPool(), _profile);
        // Connects outside the table lock, so a slow connect does not block lookups for other
        // hosts.
        tcpConnectionHelper.connect();
     
        connTable.checkConnectionTable();
                
        if(Trc.enabled())
            Trc.complete(Trc.FINE, tcpORBConnection, CLASS, "getConnection:157");
        
        return tcpORBConnection;
    }


    /*
     * @see com.ibm.CORBA.transport.TransportBase#createListener(int)
     */
    public void createListener(int _port) 
    {
        startListening(_port);
    }


    
    //------------------------------
    // start listening (server-side)
    //------------------------------
    /**
     * Starts a listener thread on the given port.
     *
     * @param _port
     * @return the local port the server socket is bound to
     */
    public int startListening(int _port)
    {
        if(Trc.enabled())
            Trc.begin1(Trc.FINEST, "port=" + _port, CLASS, "startListening:176");
        
        ServerSocket serverSocket = null;
        boolean started = false;
        final ConnectionTable connTableRef = connTable;
        try {
            int queueDepth = orb.getSocketQueueDepth();
            
            // A depth of 0 or less falls back to the ServerSocket default backlog of 50.
            if (queueDepth > 0) {
                serverSocket = new ServerSocket(_port, queueDepth);
            } else {
                serverSocket = new ServerSocket(_port);
            }
            
            if(Trc.enabled())
                Trc.info(Trc.FINEST, "new socket=" + serverSocket, CLASS, "startListening:189");
            
            final ServerSocket ss = serverSocket;

            // Multi-ORB.
            final String listenerThreadName = "P=" + ORB.orbLoadTime + ":" +
                                        "O=" + orb.thisInstanceNumber + 
                                        ":" +  "port=" + ss.getLocalPort();

            final boolean bKeepAlive = orb.getServerKeepAlive();

            // Thread creation is privileged, and the thread is a daemon so it never keeps the JVM
            // alive.
            Thread listener = 
                (Thread)AccessController.doPrivileged(
                    new PrivilegedAction() {
                        public Object run() {
                            Thread listenerThread = 
                                createListenerThread(connTableRef, 
                                                     ss, 
                                                     acceptTimeout,
                                                     bKeepAlive,
                                                     listenerThreadName);
                            
                            listenerThread.setDaemon(true);
                            return listenerThread;
                        }
                    }
                ); 
            listener.start();
            started = true;

            // Add the started listener to the listener set of this transport.
            synchronized (listeners) {                             
                // Only started listeners are recorded; shutdown walks this set.
                listeners.add(listener); 
            }
            
            if(Trc.enabled())
                Trc.info(Trc.FINEST, "new listener=" + listener, CLASS, "startListening:213");
            
        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "startListening:216");
            // A socket bound without a started listener is closed, so its port is not kept.
            if (serverSocket != null && !started) {
                try {
                    serverSocket.close();
                } catch (IOException closeEx) {
                    // nothing more can be done here
                }
            }
            
            // Any failure, such as the port already being bound, reaches the caller as INTERNAL
            // with the original cause attached.
            INTERNAL inex = new INTERNAL(ex.toString(), 1229124996, CompletionStatus.COMPLETED_NO);
            inex.initCause(ex);
            throw inex;
        }
        // May differ from _port: passing 0 binds an ephemeral port, and that port is returned.
        return serverSocket.getLocalPort();
    }


    /* (non-Javadoc)
     * @see com.ibm.CORBA.transport.TransportBase#destroyListener(int)
     */
    public void destroyListener(int port)
    {
        // Listeners are not destroyed individually here; only a warning is traced.
        
        Exception myEx = new NO_IMPLEMENT("No implementation provided here as the BaseORB never uses the orb.createListener(int port)" +
        "for creating listeners");
        // The listener on this port keeps running; only a warning is traced.
        Trc.warn(myEx, CLASS, "destroyListener:246");
    }

 
    /* (non-Javadoc)
     * @see com.ibm.CORBA.transport.TransportBase#initTransports()
     */
    public void initTransports() 
    {
        // Find port to listen on
        int listenerPort = orb.getListenerPort();
        
        if(Trc.enabled())
            Trc.info(Trc.FINEST, "listenerPort = " + listenerPort, CLASS, "initTransports:256");
        
        // Finally start the listener
        // Use startListening() to get new port if automatically assigned.
        listenerPort = startListening(listenerPort);
        // The profile gets the bound port only if getIIOPProfile has not already built one. An
        // earlier profile is kept with the configured port.
        if (serverProfile == null) {
            serverProfile = ORB.createProfile(orb, 
                                              orb.getORBServerHost(), 
                                              listenerPort);
        }
    }


    /* (non-Javadoc)
     * @see com.ibm.CORBA.transport.TransportBase#getIIOPProfile()
     */
    public Profile getIIOPProfile()
    {
        // Built lazily from the configured listener port, not from a bound one.
        if (serverProfile == null) {
            serverProfile = ORB.createProfile(orb, orb.getORBServerHost(), 
                                             orb.getListenerPort());
        }
        return serverProfile;
    }
    
    
    /* (non-Javadoc)
     * @see com.ibm.CORBA.transport.TransportBase#createTransportConnection(java.net.Socket, java.lang.Thread)
     */
    public TransportConnection createTransportConnection(Socket socket, Thread listenerThread)
    {   
        // Server side: the constructor activates the connection for the accepted socket.
        return new TCPTransportConnection(connTable, socket, orb.getReaderPool(), tOrb);
    }
    /*
     * @see com.ibm.CORBA.transport.TransportBase#shutdown()
     */
    public void shutdown()
    {
        synchronized(listeners) {
            // Only marks each listener as pending shutdown; sockets are not closed and threads are
            // not joined here. The cast requires createListenerThread to have returned a
            // ListenerThread.
            for(Iterator i = listeners.iterator(); i.hasNext(); ) ((ListenerThread) i.next()).setShutdownPending(true);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.CORBA.transport.TransportBase#getConnectionTable()
     */
    public ConnectionTable getConnectionTable()
    {
        return connTable;
    }
}
