package com.ibm.CosNaming;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CosNaming.NamingContextExt;

/**
* The TransientNameService class is a wrapper for a root TransientNameContext
* used to expose a stringified name for the TransientNameServer.
*
*/
public class TransientNameService
{
   /**
    * The root naming context created by this service.
    */
   private NamingContextExt theInitialNamingContext;


   /**
    * Public Constructor.
    * The TransientNameService attempts to create a root TransientNamingContext.
    * Our orb is needed so the TransientNamingContext can create remote references
    * when binding and resolving.
    *
    */
   public TransientNameService( ORB orb )
   throws INITIALIZE
   {
      // Every failure while building the root context is reported as INITIALIZE, so callers see a
      // single exception type.
      try 
      {
         //create the root naming context
         TransientNamingContext namingContext = new TransientNamingContext( orb, null );
	 // The field is set before localRoot, because localRoot is assigned from it. The root context
	 // therefore points at itself.
	 theInitialNamingContext = namingContext;

         // Need to set the localRoot because the remoteRoot is optional.
         // The localRoot is the local root context that can be accessed directly, ie, there is
         // no need to make system calls to access the root.
         // In this case, the TransientNamingContext has no remote root. 
         namingContext.localRoot = theInitialNamingContext;

      }
      catch( INTERNAL internal )
      {
         // INTERNAL is converted without printing. Other system exceptions are printed and given
         // the same minor code.
         throw new INITIALIZE("Transient Naming Service - system exception creating initial nc", 1229124865, CompletionStatus.COMPLETED_NO);
      }
      catch( SystemException se )
      {
         NamingUtils.printException(se);
         throw new INITIALIZE("Transient Naming Service - system exception creating initial nc", 1229124865, CompletionStatus.COMPLETED_NO);
      }
      catch( Exception e )
      {
         NamingUtils.printException(e);
         throw new INITIALIZE("Transient Naming Service - exception creating initial nc", 1229124866, CompletionStatus.COMPLETED_NO);
      }
   }

   /**
    * Get the TransientNameContext which was created at start up time for this service.
    */
   public NamingContextExt initialNamingContext()
   {
      // This is never null once the constructor has returned, since every construction failure
      // throws.
      return theInitialNamingContext;
   }

}//TransientNameService
