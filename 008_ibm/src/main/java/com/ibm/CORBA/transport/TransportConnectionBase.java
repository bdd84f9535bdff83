package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TRANSIENT;

//
// A client-side or server-side connection via TCP/IP
//
public abstract class TransportConnectionBase
                      implements TransportConnection
{
   //
   // Number of retries for connect.
   //
   private int MAX_SOCKET_RETRIES = 5;

   //
   // Underlying socket for connection.
   //
   private Socket socket = null;

   //
   // Connection key for this connection.
   //
   private ConnectionKey key = null;

   //
   // The ORBConnection associated with this transport connection
   //
   private ORBConnection conn = null;

   //
   // Streams for I/O on socket.
   //
   private InputStream inputStream = null;
   private OutputStream outputStream = null;

   //
   // Reader pool and table for matching request/replies.
   //
   private ReaderPool readerPool = null;
   private ConnectionTable table = null;

   //
   // Cookie from reader pool returned on addConnection() call.  Used for w/drawing connection.
   //
   private Object readerHandle = null;

   //
   // The internal interface which allows access to ORB internals needed by transport plug-ins.
   //
   private ORBForTransports orbForTransports = null;

   // For logging & validation purposes
   private String host = null;
   private int port = 0;

  
// ---------------------------------- Constructors -----------------------------------

   //
   // In case of server -- not really a connection, but a stub to get servers started.
   //
   public TransportConnectionBase(
	 ConnectionTable        table, 
	 Socket                 socket, 
	 ReaderPool             readerPool,
	 ORBForTransports       orbForTransports)
   {
      // The TRANSIENT thrown below does not leave this constructor. The outer catch takes it,
      // closes the socket and returns normally, so a failed setup leaves conn unset.
      if (ORBRas.isTrcLogging)
      {
         ORBRas.orbTrcLogger.entry ( 4100L, this, "<init> (server-side):129",
                         "Server side constructor, socket=" + socket);
      }
      try 
      {
         this.table = table;
         this.socket = socket;
         this.readerPool = readerPool;
         this.orbForTransports = orbForTransports;

         //
         // Get the streams from the socket.
         //
         try 
         {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
         }
         catch( Exception e )
         {
            ORBRas.orbTrcLogger.exception ( 4104L, this, "<init> (server-side):148", e );
            throw new org.omg.CORBA.TRANSIENT(e.getMessage()+":socket="+socket, 1229124356, CompletionStatus.COMPLETED_NO);
         }

         //
         // Remember the remote host and port
         //
         host = socket.getInetAddress().getHostName();
         port = socket.getPort();

         //
         // Create an ORBConnection and set the streams on it
         //
         conn = orbForTransports.createORBConnectionForServer();
         // The streams go to the ORBConnection together with this object and the socket, so the
         // ORBConnection can reach back to the transport connection.
         conn.setStreams(inputStream, outputStream, this, socket);
      
      }
      catch( Exception e )
      {
         //
         // An exception occurred on the creation on this connection.
         // Close our socket and return to caller.
         //
         ORBRas.orbTrcLogger.exception ( 4104L, this, "<init> (server-side):173", e );
         try
         {
            socket.close();
         }
         catch ( Exception ex )
         {
            if (ORBRas.isTrcLogging)
            {
               ORBRas.orbTrcLogger.trace( 8208L, this, "<init> (server-side):182",
                               ex.toString());
            }
         }
      }

      if (ORBRas.isTrcLogging)
      {
         ORBRas.orbTrcLogger.exit ( 4100L, this, "<init> (server-side):191");
      }
      return;
   }


   //
   // For client use
   //
   public TransportConnectionBase(
	 ORBForTransports	orbForTransports,
	 ConnectionTable	table,
	 ConnectionKey		key,
	 ORBConnection          conn,
         ReaderPool             readerPool,
         Profile                profile)
   {
      if (ORBRas.isTrcLogging)
      {
         ORBRas.orbTrcLogger.entry ( 4100L, this, "<init> (client-side):226",
                         "Client side constructor, ConnectionKey=" + key);
      }
 
      this.orbForTransports = orbForTransports;
      this.table = table;
      this.key = key;
      this.conn = conn;
      this.readerPool = readerPool;
      // On the client side only host and port are known here. The socket, streams and reader pool
      // registration come later in connect().
      this.host = profile.getHost();
      this.port = profile.getPort();

      if (ORBRas.isTrcLogging)
      {
         ORBRas.orbTrcLogger.exit ( 4100L, this, "<init> (client-side):243");
      }

   }

   //
   // -------------------------------------------- Client-side operations ---------------------------------------
   //

   /**
    * Open the socket connection.
    *
    * This method calls to the implementing class createSocket to get
    * a socket.  It then sets the no-delay option and adds the
    * ORBConnection to the reader pool.
    */
   public final void connect() {
      // Counts failed attempts that are worth retrying. With a limit of 5 there are at most 6
      // attempts (the first plus 5 retries), and fewer if table.cleanUp() returns false.
      int socketTries  = 0;

      while (true)
      {
         try 
         {
            //
            // Create a new socket to the specified host/port.
            //
            socket = createSocket( host, port );

            if (ORBRas.isTrcLogging)
            {
               ORBRas.orbTrcLogger.trace( 4112L, this, "connect:266",
                               "Client side constructor, successfully created a new " + socket);
            }
          
	    //
            // Disable Nagle's algorithm.
            //
            try 
            {
                // A failure to disable Nagle's algorithm is only traced. The connection goes on
                // without it.
                socket.setTcpNoDelay(true);
            }
            catch (Exception e)
            {
               if (ORBRas.isTrcLogging)
               {
                  ORBRas.orbTrcLogger.trace( 8208L, this, "connect:278",
                                  e.toString());
               }
            }

            //
            // Get the streams from the socket.
            //
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            //
            // Now set streams on the ORBConnection
            //
            conn.setStreams(inputStream, outputStream, this, socket);
	 }
         catch (SocketException se)
         {
             //
             // An exception occurred on the creation on this connection.
             //
             ORBRas.orbTrcLogger.exception ( 4104L, this, "connect:291", se );
             closeSocket();

             // Bind, refused-connection and no-route errors fail at once. The table entry is
             // dropped and the ORBConnection aborted before TRANSIENT is thrown.
             if ( (se instanceof BindException) || (se instanceof ConnectException) || (se instanceof NoRouteToHostException))
  	     {
                //
    	        // No retries will do any good, user either mis-specified host/port or no server
                // running on the specified hostname/port
                //
    	       	table.removeConnection( key );
  		conn.abortConnection();
		throw new org.omg.CORBA.TRANSIENT(se.getMessage()+":host="+host+",port="+Integer.toString(port), 
					    1229124353, CompletionStatus.COMPLETED_NO);
	     }
	     else
	     {
	        //
    	        // Clean up the connection table and retry the connection.
    	        //
	        if ( socketTries == MAX_SOCKET_RETRIES || !table.cleanUp())
	        {
                   // give up and don't bother to even cache this partially created connection
    	       	   table.removeConnection( key );
                   conn.abortConnection();
                   throw new org.omg.CORBA.TRANSIENT(se.getMessage()+":host="+host+",port="+Integer.toString(port), 
                                                   1229124354, CompletionStatus.COMPLETED_NO);
	        }
	     }
	    
	    // Reached only for other SocketExceptions, when the retry limit is not yet hit and
	    // cleanUp() returned true.
	    socketTries++;
	    continue;
         }
         catch ( Exception e )
         {
           //
           // An exception occurred on the creation on this connection.
           //
           ORBRas.orbTrcLogger.exception ( 4104L, this, "connect:322", e );
           closeSocket();
           // Any non-socket failure, including one from createSocket, is never retried.
           table.removeConnection( key );
           conn.abortConnection();
           throw new org.omg.CORBA.TRANSIENT(e.getMessage()+":host="+host+",port="+Integer.toString(port),
                                             1229124355, CompletionStatus.COMPLETED_NO);
         }
         // Leave the loop only after setStreams has succeeded. The reader pool registration below
         // therefore always sees a connection with its streams set.
         break;
      }      
	
      //
      // ReaderPool should work fine with the new ORBConnection
      //
      readerHandle = readerPool.addConnection( conn );
   }

   /**
    * Closes the socket created by a failed connect attempt, if any.
    */
   private void closeSocket()
   {
      if (socket != null)
      {
         try
         {
            socket.close();
         }
         catch ( Exception ex )
         {
            if (ORBRas.isTrcLogging)
            {
               ORBRas.orbTrcLogger.trace( 8208L, this, "closeSocket", ex.toString());
            }
         }
      }
   }
   
   /**
    * Removes the connection from the ConnectionTable.
    */
   public void removeConnection()
   {
      // Remove from table.  This prevents other threads for sending requests on this
      // connection because the table has a reference to the defunct ORBConnection.
      // Then we close the streams and socket fd's.

      if (ORBRas.isTrcLogging)
      {
         ORBRas.orbTrcLogger.entry ( 4100L, this, "removeConnection:350",
                         "removing connection for " + socket);
      }

      //
      // Drop from connection table
      //
      table.removeConnection( key );

      //
      // Drop from reader pool
      //
      readerPool.removeConnection( conn,  readerHandle );
      // The cookie is valid for one withdrawal only. It is cleared once the connection has left
      // the reader pool.
      readerHandle = null;

      //
      // Close the streams and socket
      //
      try 
      {
         // The three closes share one try. An exception from an earlier close skips the later ones
         // and is only traced.
         inputStream.close();
         outputStream.close();
         socket.close();
      }
      catch( Exception e ) 
      {
        if (ORBRas.isTrcLogging)
        {
           ORBRas.orbTrcLogger.trace( 4104L, this, "removeConnection:377",
                           e.toString());
        }
      }

      if (ORBRas.isTrcLogging)
      {
         ORBRas.orbTrcLogger.exit ( 4100L, this, "removeConnection:385");
      }

   }

   /**
    * Server-side counterpart of connect(). It keys the connection on the remote host and port from
    * the constructor and adds it to the table before handing it to the reader pool.
    */
   protected void activateServer()
   {
      key = createKey(host, port);
      table.addConnection(key, conn);
      table.checkConnectionTable();
      readerHandle = readerPool.addConnection(conn);
   }
 
   //
   // -------------------------------------------- Debugging ---------------------------------------
   //


   private String theParameterString = null;


   /**
    * Used for RAS logging only
    */
   public String getConnectionParameterString ()
   {
      // Built once and cached, so localPort reflects the socket at the first call. It needs a
      // socket, so on the client side this applies only after connect().
      if (theParameterString == null)
      {
         theParameterString = getClass().getName() + " "
                            + "remoteHost=" + host + " "
                            + "remotePort=" + port + " "
                            + "localPort=" + socket.getLocalPort() ;
      }
      return theParameterString;
   }


   public String toString ()
   {
      String s = getClass().getName() + '@' + Integer.toHexString( hashCode() );
       s += " socket="+socket;
        s += " key="+key;
       
       return s;
   }
   
   //
   // -------------------------------------------- Overridable methods ---------------------------------------
   //
   
   /**
    * Create a new key for use by this class.
    */
   public abstract ConnectionKey createKey( String h, int p );
   
    /**
    * Open the socket connection.
    */
    public abstract Socket createSocket( String host, int port )
    throws Exception;

    //
    // Implementors must override.
    // Used to obtain extra connection information, typically for the
    // locate_service_info through com.ibm.ws.orbimpl.transport.WSConnectionDataImpl
    // (that is to obtain the local and remote host and port)
    //
    abstract public Object getConnectionData ();

    //
    // -------------------------------------------- Accessors ---------------------------------------
    //
    
    public ReaderPool getReaderPool()
    {
       return readerPool;
    }
    
    public ConnectionTable getConnectionTable()
    {
       return table;
    }
    
    public ORBForTransports getORBForTransports()
    {
       return orbForTransports;
    }
    
    public Socket getSocket()
    {
       // Null on the client side until connect() has created the socket.
       return socket;
    }
}
