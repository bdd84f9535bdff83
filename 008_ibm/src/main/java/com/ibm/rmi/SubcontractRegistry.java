package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.INSRegistry;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * class SubcontractRegistry is the registry for a set of client and server
 * subcontracts. This contract of this class is only known by other ORB
 * internals.
 */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {
    // maximum size of subcontract registry
    protected int size;
    // populate only indices corresponding to SCID's of the server's objects
    protected ServerSubcontract[] serverRegistry;
    /*
     * for both conveniences and efficiency, this is another array based
     * on SCID's to access the client factory.  by doing this, we only 
     * have to dereference the pointer in order to get the factory without
     * having to search through the hashtable
     */
    protected Class[] clientFactory;
    /**
     * The SCID whose client factory is used when a key gives no registered one.
     */
    protected int defaultId;
    // serves requests for magic keyed objects
    protected ServerSubcontract bootstrapServer = null ;

    // reference to registry of interoperable name objects
    private INSRegistry insRegistry = null ;

    public SubcontractRegistry(int defaultId) {
	// 256 slots by default, so SCIDs 0 to 255.
	this(defaultId, 256);
    }
    
    public SubcontractRegistry(int defaultId, int size) {
        // Both arrays are fixed at this size and never grow. A scid of size or more is refused.
        this.size = size;
        this.defaultId = defaultId;
        serverRegistry = new ServerSubcontract[size];
        clientFactory = new Class[size];
    }
    
    /**
     * 
     * <code>registerClient</code>
     * 
     * this function should be synchronized
     * 
     */
    public synchronized boolean registerClient(Class factory, int scid){
        // Only the upper bound is checked, so scid must be non-negative. A later registration for
        // the same scid replaces the earlier one.
        if(scid<size){
            clientFactory[scid] = factory;
            return true;
        }
        else
            return false;
    }
    
    /**
     * 
     * <code>registerServer</code>
     * 
     * this function should be synchronized
     * 
     */
    public synchronized boolean registerServer(ServerSubcontract servant,
            int scid) {
        if (scid < size) {
            // Server registration also tells the servant its scid and registers its client factory
            // under the same scid. The nested registerClient re-enters the same lock.
            serverRegistry[scid] = servant;
            //indicate the SCID to the servant
            servant.setId(scid);
            // registering a server subcontract implicitly registers
            // the accompanying client subcontract
            Class clientSubcontractClass = servant.getClientSubcontractClass() ;
            
            if( clientSubcontractClass != null )
                this.registerClient ( clientSubcontractClass, scid ) ;
            
            return true;
        }
        
        return false;
    }
    
    /**
     * 
     * <code>registerBootstrapServer</code>
     * 
     * This subcontract is used for all requests for magic keyed objects.
     */
    public void registerBootstrapServer ( ServerSubcontract servant ) {
        // Not synchronized, unlike the other register methods. The value may stay null if no
        // bootstrap server is registered.
        this.bootstrapServer = servant ;
    }
    
    public void setDefaultClientSCID(int scid){
        defaultId = scid;
    }
    
    public void setINSRegistry ( INSRegistry insreg ) {
        this.insRegistry = insreg ;
    }
    
    /**
     * An out-of-range or empty slot throws INTERNAL; this overload never returns null.
     */
    public ServerSubcontract getServerSubcontract(int scid) {
        ServerSubcontract subcontract = null;
        
        if (scid < size)
            subcontract = serverRegistry[scid];
        
        if (subcontract == null)
            throw new INTERNAL( "Unknown scid:"+scid, 
                                1229125018, 
                                CompletionStatus.COMPLETED_NO);
        
        return subcontract;
    }
    
    /**
     * Lookup order: 4-byte magic keys, then the INS registry, then the SCID in an MBI key. Unlike
     * the scid overload, this can return null.
     */
    public ServerSubcontract getServerSubcontract(byte[] objectKey) {
        ServerSubcontract subcontract = null;
        
        com.ibm.CORBA.iiop.ObjectKey key = new com.ibm.CORBA.iiop.ObjectKey(objectKey) ;
        
        // check if this is one of the magic keys
        if( objectKey.length == 4 ) {
            int magic = key.getMagic() ;
            
            if( magic == 1229867348 ||
                magic == 1414090313 )
                return bootstrapServer ;
        }
        
        // check the INS registry
        if( this.insRegistry != null ) {
            // this function returns null if not INS key
            subcontract = insRegistry.getSubcontract ( objectKey ) ;
            
            if( subcontract != null )
                return subcontract;
        }
        
        // Any exception while parsing the key means no subcontract, so the method returns null.
        try {
            if( key.isMBI() ) {
                int scid = key.getSCID();
                
                if (scid<size) 
                    subcontract = serverRegistry[scid] ;
            }
        } catch (Exception e) {
            // unreadable key: no subcontract
        }
        
        return subcontract;
    }

    /**
     *
     * <code>getClientSubcontract</code>
     *
     * this function should be synchronized
     */
    public ClientSubcontract getClientSubcontract(byte[] objectKey) {
        Class factory = null;
        // On fallback after an MBI key whose scid has no factory, setId still receives the key's
        // scid, not defaultId.
        int scid = defaultId ;

        try {
            com.ibm.CORBA.iiop.ObjectKey key = new com.ibm.CORBA.iiop.ObjectKey(objectKey) ;

            try {
                if( key.isMBI() ) {
                    scid = key.getSCID();
                    if (scid < size)
                        factory = clientFactory[scid];
                }
            } catch (Exception e) {
                // unreadable key: fall back to the default factory
            }

            // Also covered: non-MBI keys, out-of-range scids, and keys that fail to parse.
            if (factory == null){
                // not a magic key or was not recognized
                factory = clientFactory[defaultId];
            }

            // Each call creates a new instance, so the factory class needs an accessible no-arg
            // constructor. Any failure, including a null default factory, becomes
            // INTERNAL/COMPLETED_NO.
            ClientSubcontract subcontract = (ClientSubcontract)factory.newInstance();
            subcontract.setId(scid);
            return subcontract;
        } catch (Exception _exc){
            ORBRas.orbTrcLogger.exception(4104L,this,"getClientSubcontract (byte[]):204",_exc) ;
            throw new INTERNAL( "Unable to create ClientSubcontract for scid:"+scid, 
                                1229125021, 
                                CompletionStatus.COMPLETED_NO);
        }
    }

} // class SubcontractRegistry
