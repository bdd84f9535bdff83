package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.ChannelTransportConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.base.OutboundProtocolLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

import java.io.IOException;

/**
 * GIOPClientLink is the channel link corresponding to a client-side
 * connection for the GIOP protocol.
 */
public class GIOPClientLink extends OutboundProtocolLink
{
   /** Class name for tracing */
   static final String CLASS = GIOPClientLink.class.getName();

   /** Ptr to GIOPConnection which holds reference to GIOPConnectionContext. */
   private GIOPConnection             giopConn = null;

   /** channel-wide configuration */
   private GIOPChannelConfig          giopConfig;

   private GIOPChannelPlugin          giopPlugin;

   /** com.ibm.rmi.iiop Connection associated with this GIOPClientLink (not always 1:1) */
   private Connection                 conn;

   /** key identifying the outbound connection; also tracks its GIOPConnections */
   private GIOPConnectionKey          key;

   /** reference to the connection cache */
   private GIOPConnectionTable        connTable;



   /**
    * Constructor, which remembers channel global config info.
    *
    * @param inVC the virtual connection of this link
    * @param config GIOPChannelConfig(only 1 set per Channel)
    */
   public GIOPClientLink(VirtualConnection inVC, GIOPChannelConfig config)
   {
      super();
      init(inVC);
      giopConfig = config;
   }



   /**
    * Sets up the GIOPConnection once the outbound connect has completed
    * and starts reading the first message header.
    */
   protected void postConnectProcessing(VirtualConnection inVC)
   {
      TCPConnectionContext connectionContext =
         (TCPConnectionContext) getDeviceLink().getChannelAccessor();

      if (Trc.enabled()) Trc.info(Trc.FINEST,"local=", connectionContext.getLocalAddress().getHostName(), ":", Trc.str(connectionContext.getLocalPort()), " remote ", connectionContext.getRemoteAddress().getHostName() , ":", Trc.str(connectionContext.getRemotePort()) , CLASS, "postConnectProcessing:127");

      try {
         // A failure is only recorded; giopPlugin then keeps its previous value, possibly null,
         // and setup continues.
         giopPlugin = giopConfig.getGIOPChannelPlugin();
      } catch(Exception e){ Trc.ffdc(e,CLASS,"postConnectProcessing:133"); };

      ChannelTransportConnection transport = new ChannelTransportConnection(giopConfig.getOrb());
      // conn and key were set in connect() before the outbound connect, so both are available
      // here.
      giopConn = new GIOPConnection(inVC,this,conn,transport,giopConfig,giopPlugin,connectionContext);
      transport.setConnectionContext(giopConn);
      conn.setContext(transport,giopConn,key.getGIOPConnectionProfile());
      key.addConnection(giopConn);

      MessageReader reader = (MessageReader) giopConn.getReadInterface();

      try {
         // the GIOP message header is 12 bytes long
         reader.retrieveDataLater(12);
      } catch (IOException ioe) {
         Trc.ffdc(ioe,CLASS,"postConnectProcessing:154");
         // If the header read cannot be scheduled, the connection is closed because no read would
         // be pending on it.
         giopConn.closeConnection(ioe);
      }
   }


   /**
    *
    * @see com.ibm.wsspi.channel.base.BaseChannelLink#close(VirtualConnection, Exception)
    */
   public void close(VirtualConnection inVC, Exception e)
   {
      // The device link is closed only after the GIOPConnection grants permission.
      giopConn.waitForPermissionToClose(e);

      getDeviceLink().close(inVC,e);
   }

   /**
    *
    * @see com.ibm.wsspi.channel.base.BaseChannelLink#destroy(Exception)
    */
   public void destroy(Exception e) {}

   /**
    * Null until postConnectProcessing runs or a cached connection is reused.
    */
   public Object getChannelAccessor() {
      return giopConn;
   }

   public void connect(Object virtualConnectionKey) throws Exception {
      key = (GIOPConnectionKey) virtualConnectionKey;

      ORB orb = giopConfig.getOrb();
      if (giopConfig.getOrb() == null) {
          // The ORB has not been set up for this chain yet, so pick it up now.
          // If this call fails, we must propagate the exception
          giopConfig.setORBForChain(key);
          orb = giopConfig.getOrb();
      }

      // check to see if cached GIOPConnection already exists
      connTable = giopConfig.getConnectionTable();
      // Lookup, creation and caching happen under the table lock, so at most one Connection is
      // created per key at a time.
      Connection cached;
      synchronized(connTable) {
          conn = connTable.getConnection(key);
          cached = conn;
          if (conn == null) {
              // At this point, a new connection must be created.
              conn = new Connection(orb, orb.getServerGIOP(),false);
              // The new Connection is cached before the outbound connect starts, so a concurrent
              // caller with the same key finds it and blocks in checkEstablished() rather than opening
              // a second socket.
              connTable.addConnection(key, conn);
              try {
                  super.connect(key);
              } catch(Exception e) {
                  // drop the failed connection from the cache
                  connTable.removeConnection(conn);
                  // The entry is removed before rethrowing so later callers do not wait on a
                  // connection that never completes.
                  throw e;
              }
          }
      }
      if (cached != null) {
          // block until connection finished is called
          conn.checkEstablished();
          // Reuse the cached link's GIOPConnection so getChannelAccessor() returns the shared
          // one.
          giopConn = (GIOPConnection)conn.getGiopConnCtx();
          // the cached connection is used, so this device link can be closed
          getDeviceLink().close(vc,new Exception("cached GIOPConnection found"));
      }
   }
}
