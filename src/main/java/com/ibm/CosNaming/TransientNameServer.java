package com.ibm.CosNaming;

import com.ibm.CORBA.iiop.ORB;

import java.util.Properties;
import java.util.Vector;

import org.omg.CosNaming.NamingContextExt;

/**
* Main is used to start a TransientNameServer.
* 
 * Input parameters:  -ORBInitialPort <port number>
*/
public class TransientNameServer
{
   /**
    * Main method
    */
   public static void main( String args[] )
   {
      // The port is chosen in order: this default, then the ORBInitialPort system property, then a
      // -ORBInitialPort argument. The last one found wins.
      int port = 2809; // the default port
      try
      {
         // get a port from the environment if possible
         try
         {
            String property = System.getProperty("org.omg.CORBA.ORBInitialPort");
            if ((property != null) && (property.length() > 0))
            {
               // A non-numeric property is ignored and the default stays.
               port = Integer.parseInt(property);
            }
         }
         catch(NumberFormatException nfe)
         {
            //ignore
         }

       	 //Process any arguments
         Vector unrecognized = new Vector();
         boolean printUsage = false;

         for(int i = 0; i < args.length; i++)
         {
            // The option needs a following value. As the last argument it counts as unrecognised,
            // and a non-numeric value throws into the outer catch.
            if(args[i].equals("-ORBInitialPort") && (i < (args.length - 1)))
            {
               port = Integer.parseInt(args[++i]);
            }
            else
            {
               unrecognized.addElement(args[i]);
               printUsage = true;
            }
         }

         if(printUsage)
         {
            System.out.println("TransientNameServer: unrecognised option(s):");
            for(int j = 0; j < unrecognized.size(); ++j)
            {
            System.out.println("     " + unrecognized.elementAt(j));
            }
            System.out.println("usage:  tnameserv <-ORBInitialPort> <portNumber>");
            // Any unrecognised argument ends the process with status 1 before the ORB starts.
            System.exit(1);
         }

         // start up orb
         Properties props = new Properties();
         props.put("com.ibm.CORBA.ListenerPort", Integer.toString(port)); //Set the port.
         // use the default orb class
         props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");

         // The raw arguments go to the ORB too, alongside the ListenerPort property built above.
         ORB orb = (ORB) org.omg.CORBA.ORB.init(args, props);

         //create the root
         TransientNameService service = new TransientNameService( orb );
         NamingContextExt root = service.initialNamingContext();

         //Get the stringified IOR of the root for proxy creatation
         String rootIOR = orb.object_to_string( root );

         System.out.println("Initial Naming Context:\n" + rootIOR );

         //set up the bootstrap server to handle protocol for us
         Properties initRefs = new Properties();
         initRefs.put("NameService", rootIOR);

         System.out.println("TransientNameServer: setting port for initial object references to: " + port);

         // The bootstrap server answers initial-reference requests for NameService with the root
         // IOR.
         orb.createBootstrapServer(initRefs);

         //set initial reference
         orb.register_initial_reference( "NameService", root );

      }
      catch (Exception e)
      {
         System.out.println("TransientNameServer: caught a exception while starting on port " + port + ".");
         System.out.println("TransientNameServer: try using a different port with commandline arguments -ORBInitialPort <portno>");
         NamingUtils.printException( e );
         return;
      }

      try
      {
         // block forever so the server keeps running
         Object lock = new Object();
         // Nothing notifies this private lock, so main blocks here until interrupted while the ORB
         // serves requests.
         synchronized(lock)
         {
            lock.wait();
         }//synchronized
         
      }
      catch(Exception e)
      {
         System.out.println("TransientNameServer: Caught exception: " + e.toString());
         NamingUtils.printException( e );
      }
   }


   /**
    * Constructor
    */
   private TransientNameServer()
   {
   }

}//TransientNameServer
