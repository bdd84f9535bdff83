/*
 * Binds the TCP socket layer to an ORB connection. The server-side constructor wraps an accepted
 * socket and activates it at once, while the client-side constructor only records the key,
 * connection and profile, leaving TCPTransport.getConnection to call connect afterward. Keys are
 * ConnectionKeyImpl host and port pairs, and outbound sockets are opened by createSocket using the
 * connect timeout.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.TransportConnectionBase;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCPTransportConnection is a helper class used by TCPTransport
 * to wire the ORBConnection to the output stream of the outbound Socket.
 * It also builds a socket on an outbound connnection.
 */

public class TCPTransportConnection
    extends TransportConnectionBase
{
    private static final String CLASS = TCPTransportConnection.class.getName();

    /**
     * Create the server-side TCP connection for an accepted socket.
     */
    public TCPTransportConnection(ConnectionTable conTable, Socket socket, ReaderPool readerPool, ORBForTransports orbForTransports)
    {
        super(conTable, socket, readerPool, orbForTransports);
        if(Trc.enabled())
            Trc.info(Trc.FINEST, "socket=" + socket, CLASS, "<init> (server-side):80");
        activateServer();
    }
    /**
     * Create the client-side TCP connection for the given connection key.
     */
    public TCPTransportConnection(ORBForTransports orbForTransports, ConnectionTable conTable, ConnectionKey connectionKey, ORBConnection tcpORBConnection, ReaderPool readerPool, Profile profile)
    {
        super(orbForTransports, conTable, connectionKey, tcpORBConnection, readerPool, profile);
        if(Trc.enabled())
            Trc.info(Trc.FINEST, "connectionKey=" + connectionKey, CLASS, "<init> (client-side):101");
    }
    
    public Object getConnectionData()
    {
        // No transport-specific data accompanies a TCP connection, so callers get null.
        return null;
    }
    
    public ConnectionKey createKey(String host, int port)
    {
        if(Trc.enabled())
            Trc.begin1(Trc.FINEST, "host=" + host, ",port=" + port, CLASS, "createKey:113");
        
        // Built the same way TCPTransport.getConnection builds its lookup key, from host and port
        // only.
        ConnectionKeyImpl key = new ConnectionKeyImpl(host, port);
        
        if(Trc.enabled())
            Trc.complete(Trc.FINEST, key, CLASS, "createKey:117");
        
        return key;
    }
    public Socket createSocket(InetSocketAddress destination, InetSocketAddress source)
        throws Exception
    {
        if(Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "createSocket:130");
        
        Socket tempSocket = new Socket();
        
        // A null source leaves the local address and port to the operating system; binding must
        // happen before connect, since a connected socket cannot be rebound.
        if(source != null) {
            if(Trc.enabled())
                Trc.info(Trc.FINEST, "binding socket to " + source, CLASS, "createSocket:138");
            
            tempSocket.bind(source);
        }
        if(Trc.enabled())
            Trc.info(Trc.FINEST, "connecting socket to " + destination + " with timeout=" + this.getConnectTimeout(), CLASS, "createSocket:146");
        
        // Blocks until connected or until getConnectTimeout milliseconds pass; a timeout of 0
        // waits without limit. Failures such as a refused connection or a timeout leave as
        // exceptions through the throws clause.
        tempSocket.connect(destination, this.getConnectTimeout());
        
        if(Trc.enabled())
            Trc.complete(Trc.FINEST, tempSocket.toString(), CLASS, "createSocket:151");
        
        return tempSocket;
    }
    /**
     * Create a socket connection to the host and port given.
     */
    public Socket createSocket(String host, int port)
        throws Exception        
    {
        // Resolves host while building the address; an unresolved host makes connect throw, and a
        // port outside 0 to 65535 makes the InetSocketAddress constructor throw.
        return createSocket(new InetSocketAddress(host, port), null);
    }
}
