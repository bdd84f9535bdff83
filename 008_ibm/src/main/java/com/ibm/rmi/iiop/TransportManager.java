/*
 * Links the ORB's GIOP layer to a pluggable Transport. It asks the transport for connections and
 * stamps them with the partner version from the target profile. It also creates GIOP connection
 * objects and forwards listener, profile and shutdown calls. setTransport must be called before
 * any method that uses the transport.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.Profile;

public class TransportManager implements ORBForTransports {
    
    private Transport theTransport = null;

    
    private GIOPImpl theGIOPImpl = null;
    private ORB theORB = null;
    private boolean serverHasBeenInitialized = false;
    
    public TransportManager (ORB orb, GIOPImpl giopImpl) {
        theGIOPImpl = giopImpl;
        theORB = orb;
    }
    
    /**
     * Obtains a connection from the transport, which must be a GIOPConnection that is also a
     * Connection. The profile's packed partner version is split into major from the high 16 bits
     * and minor from the low 16, e.g. 0x00050003 becomes 5 and 3. A null profile leaves the
     * connection's version untouched.
     */
    public Connection get(Profile profile, ClientDelegate clientDelegate, String productId) 
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace( 0x1010L, this, "get:78", "before calling Transport.getConnection");
        ORBConnection connToGet = theTransport.getConnection(profile, clientDelegate, productId);
        
        GIOPConnection giopConnToGet = (GIOPConnection)connToGet;

        if (profile != null) {
          int pv = profile.getPartnerVersion();
          
          giopConnToGet.setPartnerVersion((short)(pv >>> 16), 
                              (short)(pv & 0xFFFF));
          
          giopConnToGet.setPartnerExtended(profile.getPartnerExtended());
        }
        
        return (Connection)connToGet;
    }
    
    public void setTransport(Transport theTransport) {
        this.theTransport = theTransport;
    }    

    public ORBConnection createORBConnection() {
        // Differs from createORBConnectionForServer only in passing false as the last constructor
        // flag.
        GIOPConnection cnx = new GIOPConnection(theORB, theGIOPImpl, false);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace( 0x1010L, this, "createORBConnection:112", " created "+cnx); 
        return cnx;
    }

    public ORBConnection createORBConnectionForServer() {
        GIOPConnection cnx = new GIOPConnection(theORB, theGIOPImpl, true);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace( 0x1010L, this, "createORBConnectionForServer:133", " created "+cnx);        
        return cnx;
    }
    
    /**
     * Initializes the transport at most once; later calls do nothing once serverHasBeenInitialized
     * is true.
     */
    public void initTransports() {
        if (serverHasBeenInitialized == false) {
        
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace( 0x1010L, this, "initTransports:151", "before calling Transport.initTransports");
            theTransport.initTransports();
            serverHasBeenInitialized = true;
        }
    }
 
   public Profile getServerIIOPProfile()
    {
        // Makes sure the transport is initialized before asking for its profile, so this may be
        // the call that triggers initialization.
        this.initTransports();
        return (Profile)theTransport.getIIOPProfile();
    }

    public String getProperty(String property)
    {       
        return theORB.getProperty(property);        
    }
    
    public void createListener(int layer)
    {
        theTransport.createListener(layer);    
    }    
    
    public void shutdown()
    {
        theTransport.shutdown();
    }
}
