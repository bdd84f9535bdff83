package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * This class is the abstract superclass which all Transport classes must extend.
 * Transports (socket factories) provide 
 * information and logic used by the core ORB to manage sockets and connections.
 */

public abstract class TransportBase implements Transport {
	
    // State variables
    // ***************
    final static String thisClassName = "com.ibm.CORBA.Transport";
    


    /**
     * Create a thread for listening for client connections.
     * If your transport mixes subclasses of ListenerThread, you'll have to override this.
     *
     * @param table ConnectionTable The connection table used when a new client connection is accepted.
     * @param serverSocket ServerSocket The created ServerSocket of this transport.
     * @param port int The port of the ServerSocket
     * @param listenerThreadName String The name of the ListenerThread
     */
    public Thread createListenerThread(ConnectionTable table, ServerSocket serverSocket, int port, String listenerThreadName) {
        // No accept timeout and no keep-alive on accepted sockets.
        return createListenerThread(table, serverSocket, 0, false, listenerThreadName);
    }

    /**
     * Create a thread for listening for client connections, with an accept timeout and whether
     * accepted sockets are kept alive.
     */
    public Thread createListenerThread(ConnectionTable table, ServerSocket serverSocket, int acceptTimeout,
                                       boolean keepAlive, String listenerThreadName) {
        // The listener is handed this transport as its last argument; a transport that needs a
        // different ListenerThread subclass overrides this method.
        return new com.ibm.rmi.transport.ListenerThread(table, serverSocket, acceptTimeout, keepAlive,
                                                        listenerThreadName, this);
    }

    /** The data kept for the ORB's transports (see setTransportData). */
    private Object transportData;

    public void setTransportData(Object data) {
        transportData = data;
    }

    public Object getTransportData() {
        return transportData;
    }

    /** The table of this transport's connections. */
    public abstract ConnectionTable getConnectionTable();
    
    
    /**
     * Resolve a host identifier (e.g. host name or IP address) to an IP address.
     * @param hostname String
     * @exception INTERNAL if the host cannot be resolved
     */
    public String getHostIPAddress(String hostname) {
        
        String hostIPAddress = null;  // Local string used to obtain result
        
        try {
            // Accepts either a host name or a literal IP address; getHostAddress always yields the
            // textual IP form.
            InetAddress remoteAddress = InetAddress.getByName(hostname);
            hostIPAddress = remoteAddress.getHostAddress();
        } catch (UnknownHostException ex) {
            // An unresolvable host is logged and then reported as INTERNAL with COMPLETED_MAYBE,
            // unlike getLocalHost, which uses COMPLETED_NO.
            ORBRas.orbTrcLogger.exception(4104L, this, "getHostIPAddress:110", ex);
            throw ( new INTERNAL("In TransportBase.getHostIPAddress, InetAddress.getByName("+
                                 hostname+") threw an UnknownHostException", 1229125046,  CompletionStatus.COMPLETED_MAYBE) );
        }
        
        return hostIPAddress;
    }
    
    /**
     * Obtain the IP address of the current host.
     * @return String
     */
    public String getLocalHost() {
        
        String localHost = null;  // Local string used to obtain result
        
        try {
            // Any exception from the local lookup is caught here, not only UnknownHostException.
            localHost = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getLocalHost:142", ex);
            // The cause's message becomes the INTERNAL message and may be null.
            throw ( new INTERNAL(ex.getMessage(), 1229124995, CompletionStatus.COMPLETED_NO) );
        }
        
        return localHost;
    }
    

	
    
    /**
	 * Obtain a client connection for the specified profile.
	 * Delegates to the ClientDelegate variant.
     * @return ORBConnection
     */
	public ORBConnection getConnection( Profile     activeProfile,
                                        String      targetContactInfoList,
				                        Delegate    delegate )
	{
		// The argument order differs between the two overloads. The cast throws ClassCastException
		// when the delegate is not a ClientDelegate.
		return getConnection( activeProfile, (ClientDelegate)delegate, targetContactInfoList );
	}

	
    /**
	 * Obtain a client connection for a target profile.
	 * Not supported by this base class; subclasses must override it.
     * @return ORBConnection
     */
    public ORBConnection getConnection( Profile     targetProfile,
				                        ClientDelegate  clientDelegate,
                                        String      targetContactInfoList )
    {
	    // This overload is reached by both getConnection variants, so a subclass that supports
	    // client connections must override it.
	    ORBRas.orbTrcLogger.trace(4104L, this, "getConnection:171", " invalid method call");
	    throw (new INTERNAL("getConnection call invalid", 0, CompletionStatus.COMPLETED_NO));
    }	
    
    
    /**
     * Create and return the TransportConnection object 
     * for an accepted socket on the server side.
     * @return TransportConnection
     */
    public abstract TransportConnection createTransportConnection(Socket socket, Thread listenerThread);

    
} // TransportBase
