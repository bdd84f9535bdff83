/*
 * Base class for IIOP transport connections. It keeps the ORB, the socket, a staleness timestamp
 * and lazily cached local endpoint values, leaves the actual transport to subclasses through
 * abstract methods, and implements locate() on top of the abstract send(). Timestamps come from
 * one counter shared by every connection, so isMoreStaleThan orders two connections by when
 * updateTimeStamp last ran on each.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.util.Utility;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;

public abstract class Connection
{
   static final String                thisClassName = "com.ibm.rmi.iiop.Connection";
   public static final int                    CONN_ABORT = 1;
   public static final int                    CONN_REBIND = 2;
   /**
    * Shared by all connections and advanced only inside updateTimeStamp while the Connection class
    * lock is held.
    */
   private static long                        globalTimeCounter;
   protected boolean                          debug = false;
   protected ORB                              orb;
   protected Socket                           socket;
   protected long                             timeStamp;
   protected boolean                          isServer;
   protected Hashtable                        fragments;
   /**
    * -1 and null mean the value has not been looked up yet; localPort and localHost fill them in
    * on first use.
    */
   private int                                socketLocalPort;
   private String                             socketLocalHost;
   /**
    * Set lazily by updateTimeStamp to the Connection Class object, which then serves as the lock.
    */
   static Class connectionClass = null;

   public Connection() {
      
      this.isServer = false;
      
      this.socketLocalPort = -1;
      this.socketLocalHost = null;
      
      this.timeStamp = 0L;
      // Each new connection takes the next counter value, so it starts out fresher than every
      // connection stamped before it.
      this.updateTimeStamp();
   }
   
   
   public void setDebug(boolean b) {
      this.debug = b;
   }


   public void dprint(String msg) {
     Utility.dprint(this,msg);
   }


   public ORB getORB() {
     return this.orb;
   }


   public Socket getSocket() {
      return this.socket;
   }
   public abstract CDRInputStream getNextFragment(int p0, int p1);
   public abstract IIOPInputStream invoke(IIOPOutputStream p0) throws SystemException;
   public abstract void delete();
   public abstract InputStream getInputStream();
   
   
   /**
    * Sends a GIOP LocateRequest and waits for the reply. Status 0 raises OBJECT_NOT_EXIST, 1
    * returns null, 2 and 3 return the forwarding IOR read from the reply body, 4 rethrows the reply's
    * system exception, and 5 raises NO_IMPLEMENT. Any other status raises INTERNAL.
    */
   public IOR locate(final int requestId, final byte[] objectKey, final byte giopMajor, final byte giopMinor) {
      final LocateRequestMessage request = new LocateRequestMessage(requestId, objectKey, giopMajor, giopMinor);
      // The header is written before setMessage, and send is called with false, which is the
      // oneway flag in ClientRequestImpl's use, so a LocateReply is expected back.
      final IIOPOutputStream requestStream = (IIOPOutputStream)this.orb.newOutputStream(this, giopMajor, giopMinor);
      request.write(requestStream);
      requestStream.setMessage(request);
      final IIOPInputStream responseStream = this.send(requestStream, false);
      final LocateReplyMessage reply = (LocateReplyMessage)responseStream.getMessage();
      switch (reply.getRequestStatus()) {
         case 0: {
            throw new OBJECT_NOT_EXIST(1229126657, CompletionStatus.COMPLETED_NO);
         }
         case 1: {
            return null;
         }
         case 2:
         case 3: {
            final com.ibm.rmi.IOR ir2 = new com.ibm.rmi.IOR(this.orb);
            // The forwarding IOR follows the reply header in the same stream, so it is read
            // straight from responseStream.
            ir2.read(responseStream);
            return ir2;
         }
         case 4: {
            final SystemException ex = reply.getSystemException();
            throw ex;
         }
         case 5: {
            throw new NO_IMPLEMENT("LocateReply. Requested addressing mode not implemented", 1229125935, CompletionStatus.COMPLETED_NO);
         }
         default: {
            throw new INTERNAL("Unknown LocateRequest status: " + reply.getRequestStatus(), 1229124997, CompletionStatus.COMPLETED_NO);
        }
      }
   }
   
   
   public abstract IIOPInputStream send(final IIOPOutputStream p0, final boolean p1);
   public abstract void  sendReply(final com.ibm.CORBA.iiop.CDROutputStream p0) throws Exception;
   public abstract void  sendFragment(final IIOPOutputStream p0, final int p1, final int p2, final boolean p3) throws Exception;
   public abstract IIOPInputStream   createInputStream() throws Exception;
   public abstract void  cleanUp() throws Exception;
   public abstract boolean isBusy();
   public abstract boolean isClosed();
   public abstract void  requestBegins();
   public abstract void  requestEnds();
   public abstract void  setStreams(final InputStream p0, final OutputStream p1, final TransportConnection p2, final Socket p3);
   public abstract void  abortConnection();
   public abstract boolean isPostInitialRequestContexts();
   public abstract boolean isPostInitialReplyContexts();
   public abstract void setPostInitialRequestContexts();
   public abstract void setPostInitialReplyContexts();
   public abstract void setCodeSets(final int p0, final int p1);
   public abstract int getCharCodeSet();
   public abstract int getWCharCodeSet();
   public abstract boolean isVersionIdSent();
   public abstract void setVersionIdSent();   
   
   public static String getLocalHost() {
      try {
         return InetAddress.getLocalHost().getHostAddress();
      }
      catch (Exception ex) {
         // The failure is traced before being rethrown as a CORBA INTERNAL with COMPLETED_NO.
         ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getLocalHost:497", ex);
         throw new INTERNAL(ex.getMessage(), 1229124995, CompletionStatus.COMPLETED_NO);
      }
   }
   
   public void updateTimeStamp()
   {
    // All callers lock the same Class object and the increment happens under that lock, so no two
    // connections receive the same stamp.
    synchronized (connectionClass == null ? (connectionClass = loadClass("com.ibm.rmi.iiop.Connection")) : connectionClass)
    {
      timeStamp = globalTimeCounter++;
    }
   }
   
   public boolean isMoreStaleThan(ORBConnection conn)
   {
      // A null argument counts as fresher, and equal stamps return false. The argument must be a
      // Connection, or the cast fails.
      if (conn == null)
         return true;
      else if (this.timeStamp < ((Connection)conn).timeStamp)
         return true;
      else
         return false;
   }
   
   public int localPort() {
      // With no socket this returns -1 and tries again on the next call; once read, the port is
      // kept even if the socket is later replaced.
      if (this.socketLocalPort < 0 && this.socket != null)
         this.socketLocalPort = this.socket.getLocalPort();
      
    return this.socketLocalPort;
   }

   
   public String localHost() {
      // Any failure, including there being no socket yet, leaves the literal "localHost" cached,
      // and the lookup is never repeated.
      if (this.socketLocalHost == null) {
         try {
            this.socketLocalHost = this.socket.getLocalAddress().getHostName();
         }
         catch (Throwable t) {
            this.socketLocalHost = "localHost";
         }
         if (this.socketLocalHost == null)
            this.socketLocalHost = "localHost";
      }
      return this.socketLocalHost;
   }
   
   
   public String toString() {
      String result = this.getClass().getName() + '@' + Integer.toHexString(this.hashCode());
      result = result + " timeStamp=" + this.timeStamp + " isServer=" + this.isServer;
      
      return result;
   }
   
   public abstract Object getConnectionData();
   
   
   static
   {
     globalTimeCounter = 0L;
   }  
   /**
    * A missing class becomes NoClassDefFoundError, an Error, so callers such as updateTimeStamp
    * need no checked handler.
    */
   static Class loadClass(final String clazzName) {
     Class clazz;
         try {
           clazz = Class.forName(clazzName);
       
    }
    catch (ClassNotFoundException cnfEx) {
      throw new NoClassDefFoundError(cnfEx.getMessage());
    }
    return clazz;
  }   
}
