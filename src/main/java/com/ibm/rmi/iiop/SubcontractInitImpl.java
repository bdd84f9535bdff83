package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.SubcontractInit;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.ras.ORBRas;

import javax.rmi.CORBA.Util;

/**
 * Plugin that installs the subcontracts listed in scTable when the ORB calls init.
 */
public class SubcontractInitImpl implements Plugin, SubcontractInit {
    protected com.ibm.CORBA.iiop.ORB orb;

    public void init(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
        installSubcontracts();
    }

    /**
     * This method installs the "standard" subcontracts in the ORB.
     */
    protected void installSubcontracts() {
   
        // Gets the ORB's subcontractRegistry.
        SubcontractRegistry subcontractRegistry = orb.getSubcontractRegistry();

        // Here, we loop through an array of subcontracts and add them to
        // the ORB's subcontract registry.
        for (int i = 0; i < scTable.length; i++) {
 
            // Each row is handled on its own. A failure to load, decode or instantiate is logged
            // and the loop continues, and the failed row's client class is not registered either.
            try {
                // Get the client and server subcontract classes.
                Object context=null;
                Class clientDelegateClass = Util.loadClass(scTable[i][0], null, null);
                Class serverDelegateClass= Util.loadClass(scTable[i][1], null, null);

                // Gets the subcontract ID
                int scIdValue = ((Integer.decode(scTable[i][2])).intValue());      
                
                ServerSubcontract serverSubcontract =
                    (ServerSubcontract)(serverDelegateClass.newInstance());        
                serverSubcontract.setOrb(orb);
                serverSubcontract.setId(scIdValue);

                // Registers the ServerSubcontract obj with the registry.
                subcontractRegistry.registerServer(serverSubcontract, scIdValue); 
                // A bootstrap server is created only for the row whose server class is exactly
                // ServerDelegate, after that row is registered.
                if (serverDelegateClass == com.ibm.CORBA.iiop.ServerDelegate.class){
                    orb.createBootstrapServer((java.util.Properties) context);
                }
                
                // register the client subcontract class with the registry.    

                subcontractRegistry.registerClient(clientDelegateClass, scIdValue);
            
            }      
            catch (Exception ex) {
                ORBRas.orbTrcLogger.exception( 0x1008L, this, "installSubcontracts:123",ex );
            }
        }

    }

    /**
     * This is a table of standard subcontracts.  The first string is the
     * name of the client subcontract class.  The second string is the name
     * of the server subcontract class.  The third string is the subcontract
     * ID.
     */   
	private static String[][] scTable = {
        {
            "com.ibm.CORBA.iiop.ClientDelegate",
            "com.ibm.CORBA.iiop.ServerDelegate",
            Integer.toString(16)
        },
        {
            "com.ibm.CORBA.iiop.ClientDelegate",
            "com.ibm.CORBA.iiop.ExtendedServerDelegate",
            Integer.toString(18)
        }
    };
 
	/**
	 * Returns the ORB's GenericID.
	 * 
	 * @return The GenericID.
	 */
	public int genericSCID() {
		// Must match the IDs in scTable (16 and 18).
		return 16;
	}
	
	/**
	 * Returns the ORB's ExtendedID.
	 * 
	 * @return The ExtendedID.
	 */
	public int extendedSCID() {
		return 18;
	}
}
