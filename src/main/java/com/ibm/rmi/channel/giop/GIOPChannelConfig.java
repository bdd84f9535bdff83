package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelHelper;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.orb.ORBConfigConstants;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.TransportService;

import java.util.Map;

/**
 * Holds any configuration objects required by the GIOP Channel implementation
 */
public class GIOPChannelConfig implements ORBConfigConstants {

	/**
	 * The name of this class, used in trace
	 */
	@SuppressWarnings("all")
	private static final String CLASS = GIOPChannelConfig.class.getName();
	/** Name of a GIOPConnection */
	public static String CONNECTION = "Connection" ;

	/** The iiop orb associated with this chain */
	private ORB orb = null;

	/**
	 * The giop plugin impl.
	 */
	private GIOPChannelPlugin giopPlugin;
	
	/**
	 * The GIOP implementation class.
	 */
	private ServerGIOP giopImpl;

	/**
	 * The IIOP TransportService holding the channel factories
	 */
	private TransportService transportService;
	
	/**
	 * The receive buffer size, taken from the ORB when it is known
	 */
	private int bufferSize;

	/**
	 * Constructor - takes the ORB from the given config map
	 */
	GIOPChannelConfig(Map config){
		// The map may not hold an "ORB". In that case orb and transportService stay null and
		// bufferSize stays 0 until setORBForChain finds an ORB.
		orb = (ORB)config.get("ORB");
		if (orb != null) {
		    bufferSize = orb.getReceiveBufferSize();		
		    transportService = (TransportService)(orb.getTransport());
		}
	}

	/**
	 * Obtain the GIOP plugin instance for the ORB.
	 * @return the GIOP plugin
	 */
	GIOPChannelPlugin getGIOPChannelPlugin(){
		
		if( giopPlugin == null){
			
			// The plugin is looked up once and then cached. getOrb() must be non-null here, or
			// this throws NullPointerException.
			giopPlugin = (GIOPChannelPlugin) getOrb().getPlugin (
					GIOPChannelPlugin.class.getName ());
		}
		
		/* The plugin must have been set on the ORB */
		if( giopPlugin == null){
			final String msg = "GIOPChannelPlugin not set on registered ORB";
			Trc.ffdc(msg,CLASS,"getGIOPPlugin:97");
			
			// Thrown as an Error, so callers that catch only Exception do not absorb it.
			throw new Error (msg);
		}
		
		return giopPlugin;
	}	
	
	/**
		 * Get the ORB.
	 * @return ORB
	 */
	protected ORB getOrb() {
		    return orb;
	}

	/**
	 * get the ORB from the registry
	 */
	private ORB getORBForJVM(){
	    return GIOPChannelHelper.getOrb();
	}

    /**
     * Uses the value of the ORB in the property returned in the ConnectionKey
     * to set the "orb" attribute. 
     * Note the key should always have a valid vcf
     */
    protected void setORBForChain(GIOPConnectionKey key) {
        final String mID = "setORBForChain";

		// Use the key's vcf name to get the appropriate orb instance
		// if there is no ORB for the JVM
	    orb = getORBForJVM();
	    
	    // The JVM-wide ORB takes precedence. The ORB registered under the key's virtual connection
	    // factory name is used only when there is none for the JVM.
	    if (orb == null){ 
	        String vcfId = key.getVirtualConnectionFactory().getName();
	        orb = GIOPChannelHelper.getOrb(vcfId); 
	        
	        if (orb == null){ 
 	            Trc.warn("ORB not set for ", key.toString(), CLASS, mID + ":137");
 	            // Returning here leaves orb null and keeps the earlier bufferSize and
 	            // transportService.
 	            return;
 	        }
	    } else {  
 	        if( Trc.enabled() ){
 	            Trc.info(Trc.FINEST, "ORB for JVM ", key.toString(), CLASS, mID + ":143");
 	        }
	    }
       
        bufferSize = orb.getReceiveBufferSize(); 
	    transportService = (TransportService)(orb.getTransport());
	}

    /**
     * @return the connection table of the transport service
     */
    public synchronized GIOPConnectionTable getConnectionTable() {
		// Filled lazily when no ORB was known earlier. getOrb() must then be non-null.
		if ( transportService == null){ 
			transportService = (TransportService)(getOrb().getTransport());
		}
		
		return transportService.getConnectionTable();
    }

	/**
	 * Stays 0 until an ORB has been found.
	 */
	public int getBufferSize(){
		return bufferSize;
	}
}
//end of class
