/*
 * Adapts an ORB and its GIOP implementation to a pluggable Transport that must be supplied through
 * setTransport before any forwarding method is used. Client connection requests, listener changes,
 * host lookups, transport data and shutdown are passed to that Transport; new Connection objects,
 * properties and timeouts come from the ORB side. Server-side transport setup succeeds at most
 * once and is guarded by two atomic flags, and getServerIIOPProfile runs that setup before reading
 * the profile.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.Transport;
import com.ibm.CORBA.transport.TransportBase;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.transport.ConnectionTableImpl;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to manage the various transports supported by the ORB.
 * 
 */
public class TransportManager implements ORBForTransports, TransportInterface
{

   /**
    * Class name passed to every trace call as the source label.
    */
   private static final String CLASS = TransportManager.class.getName();
 
   // the Transport to which we delegate
   private Transport theTransport = null;

   /**
    * Handed unchanged to every Connection this manager creates, for both client and server
    * connections.
    */
   private GIOPImpl theGIOPImpl = null;

   // The ORB that instantiated us
   private ORB theORB = null;

   /**
    * Set only after Transport.initTransports returns normally; together with serverInitStarted
    * being true, this marks the setup as done.
    */
   private AtomicBoolean serverHasBeenInitialized = new AtomicBoolean(false);
   /**
    * Claimed by the first caller of initTransports and also used as the lock for that setup; it is
    * reset to false if the setup throws, so a later call can retry.
    */
   private AtomicBoolean serverInitStarted = new AtomicBoolean(false);

   /*
    * Constructor
    * @param theORB - the ORB we are to provide an interface to
    */
   public TransportManager(ORB theORB, GIOPImpl theGIOPImpl) {
      this.theGIOPImpl = theGIOPImpl;
      this.theORB = theORB;
   }

   // interface ORBForTransports methods -----------------------------------------

   @Override
   public Connection getConnection(IOR ior, 
                              ClientDelegate cd,
                              String forcedAddress) {
      // Delegates to get with the IOR's profile cast to Profile, so both entry points share the
      // partner-version handling.
      return get((Profile)ior.getProfile(), cd, forcedAddress);
   }

   /*
    * @see ORBForTransports#get(Profile,ClientSubcontract,String)
    */
   @Override
   public Connection get(Profile iiopProfile, 
                         ClientSubcontract subcontract, 
                         String forcedAddress) {
      if ( Trc.enabled() )
         Trc.info(Trc.FINEST, "before calling Transport.getConnection", CLASS, "get94");
      // The Transport picks or opens the connection; its result is cast to this package's
      // Connection type, so the plugged-in Transport must return that type.
      Connection myConnection = (Connection) theTransport.getConnection(iiopProfile, 
                                                                             forcedAddress, 
                                                                             subcontract);
      // With a null profile the connection is returned without any partner version being set.
      if ( iiopProfile != null ) {
         int partnerVersion = iiopProfile.getPartnerVersion(); 
         // The packed version keeps one value in the high 16 bits and one in the low 16 bits; for
         // example 0x00010002 gives 1 and 2.
         myConnection.setPartnerVersion((short)(partnerVersion>>>16),
                                      (short)(partnerVersion & 0x0000FFFF),
                                      iiopProfile.getPartnerExtended());
      }
      return myConnection;
   }

   /**
    * Nothing checks for null, so every forwarding method fails until this has been called.
    */
   public void setTransport(Transport theTransport) {
      this.theTransport = theTransport;
   }

   /*
    * @see ORBForTransports#createORBConnection
    */
   @Override
   public ORBConnection createORBConnection() {
      // The false flag marks a client-side connection; createORBConnectionForServer passes true.
      Connection c = new Connection(theORB,theGIOPImpl,false);
      if ( Trc.enabled() )
         Trc.info(Trc.FINEST," created "+c, CLASS, "createORBConnection122");
      return  c;
   }
   /*
    * @see ORBForTransports#createORBConnectionForServer
    */
   @Override
   public ORBConnection createORBConnectionForServer() {
      Connection c = new Connection(theORB,theGIOPImpl,true);
      if ( Trc.enabled() )
         Trc.info(Trc.FINEST," created "+c, CLASS, "createORBConnectionForServer137");
      return c;
   }

   /*
    * @see ORBForTransports#initTransports
    */
   @Override
   public void initTransports() {
      // Fast path without locking once setup has succeeded.
      if ( serverInitStarted.get() && serverHasBeenInitialized.get() ) {
         return;
      }
      // Only the caller that wins this compare-and-set runs the transport init. Concurrent callers
      // wait on the lock until that init has finished or failed.
      synchronized (serverInitStarted) {
      // Only a false-to-true change runs the setup, so callers that were blocked on the lock and
      // acquire it after success do nothing.
      if ( serverInitStarted.compareAndSet(false, true) ) {
         if ( Trc.enabled() ) Trc.info(Trc.FINEST, "before calling Transport.initTransports", CLASS, "initTransports153");
         try {
            // If this throws, serverHasBeenInitialized stays false, the finally block clears
            // serverInitStarted, and the exception reaches the caller.
            theTransport.initTransports();
            serverHasBeenInitialized.set(true);
         } finally {
            // probably an exception leaving here
            if ( ! serverHasBeenInitialized.get() ) serverInitStarted.set(false);
         }
      }
      }
   }

   /* @see TransportInterface#getServerIIOPProfile
    */
   @Override
   public Profile getServerIIOPProfile() {
      // The profile is read only after setup has run, or after setup has already succeeded on an
      // earlier call.
      initTransports();
      return (Profile) theTransport.getIIOPProfile();
   }

   /**
    * @see com.ibm.CORBA.iiop.ORBForTransports#getProperty(java.lang.String)
    */
   @Override
   public String getProperty(String name) {
   	return theORB.getProperty(name);
   }
   
   /**
    * Listener creation and removal are passed to the Transport without change.
    */
   @Override
   public void createListener(int port) {
      theTransport.createListener(port);
   }
   
   @Override
   public void destroyListener(int port) {
      theTransport.destroyListener(port);
   }
   
   /**
    * @see com.ibm.CORBA.transport.Transport#shutdown()
    */
   @Override
   public void shutdown() {
      theTransport.shutdown();
   }

   /**
    * @see com.ibm.CORBA.transport.Transport#getHostIPAddress(java.lang.String)
    */
   @Override
   public String getHostIPAddress(String hostName) {
      return theTransport.getHostIPAddress(hostName);
   }

   public String getLocalHost() {
      return theTransport.getLocalHost();
   }

   @Override
   public void setTransportData(Object data) {
      theTransport.setTransportData(data);
   }

   @Override
   public Object getTransportData() {
      return theTransport.getTransportData();
   }

   @Override
   public int getConnectTimeout() {
      return theORB.getConnectTimeout();   
   }

   /**
    * @see com.ibm.CORBA.iiop.ORBForTransports#getUserSpecifiedLocalHost()
    */
   @Override
   public String getUserSpecifiedLocalHost() {
      return theORB.getUserSpecifiedLocalHost();
   }
   
   /**
    * Package-level access to the Transport set by setTransport; this is null before that call.
    */
   Transport getTheTransport() {
      return theTransport;
   }
   
   /**
    * @return Returns the connectionTable.
    */
   public ConnectionTableImpl getConnectionTable() {
     // Returns null for any Transport that is not a TransportBase.
     if (theTransport instanceof TransportBase)
       return (ConnectionTableImpl) ((TransportBase)theTransport).getConnectionTable();
     else
       return null;
   }

}
