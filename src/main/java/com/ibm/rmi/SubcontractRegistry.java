package com.ibm.rmi;

import com.ibm.CORBA.iiop.ExtendedServerDelegate;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.INSRegistry;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * Maps each subcontract type to a server subcontract and its SCID. The type is an index into the
 * parallel arrays. Registration stays open until registerDefaultSubcontracts closes it. After
 * that, every registerServerSubcontract call returns false.
 */
public class SubcontractRegistry
    implements
        com.ibm.CORBA.iiop.SubcontractRegistry
{
    private static final String CLASS = SubcontractRegistry.class.getName();

    // order of the default_server* parallel arrays is critical - the
    // index of each entry is its subcontract type; don't change it
    public static final String[] default_serverClassNames =
    {
        "com.ibm.CORBA.iiop.ServerDelegate",
        "com.ibm.CORBA.iiop.ExtendedServerDelegate",
        "com.ibm.CORBA.poa.POAServerDelegate",
        "com.ibm.CORBA.poa.POAServerDelegate"
    };
   
    /**
     * SCID for each subcontract type, parallel to default_serverClassNames. Types 2 and 3 load the
     * same class but carry different SCIDs, so the index, not the class, tells them apart.
     */
    public static final int[] default_scIds =
    {
        16,
        18,
        21,
        22
    };
   
    protected ServerSubcontract[] serverRegistry;  // subcontract type -> server SC
    protected int[]               scIds;           // subcontract type -> SCID
    protected ServerSubcontract   bootstrapServer = null;

    private INSRegistry           insRegistry = null;
    /**
     * WeakHashMap keyed by Profile, with values wrapped in WeakReference, so the cache pins
     * neither the profile nor the client subcontract. getClientSubcontract is not synchronized, so
     * the map is wrapped to guard its own state.
     */
    private Map	                  subcontractCache =
                                      Collections.synchronizedMap(new WeakHashMap());
                                        
    protected com.ibm.CORBA.iiop.ORB orb;
    protected boolean closed = false;
 
    public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
        initialize();
    }
  
    /**
     * Copies the defaults so this instance's scIds can be rewritten without touching the shared
     * static array. Both arrays take the default length, so only types 0 to 3 can ever hold a
     * subcontract.
     */
    protected void initialize()
    {		
	int length = default_scIds.length;
        scIds = new int[length];
        System.arraycopy(default_scIds, 0, scIds, 0, length);
        serverRegistry = new ServerSubcontract[length];
    }

    /**
     * Fills only the slots no plugin has claimed, then closes registration. A plugin registering
     * after this call is rejected.
     */
    public void registerDefaultSubcontracts()
    {
        for (int i = 0; i < serverRegistry.length; i++)
            if (serverRegistry[i] == null)
            {
                registerServerSubcontract(
                    default_serverClassNames[i],
                    i, default_scIds[i]);
            }
        closed = true;
    }

    /**
     * Associate a subcontract class with its subcontract type.
     *
     * @param  scClassName    the name of a serverSubcontract class
     *
     * @param  subcontractType a type for the subcontract - an index into
     * the registry
     *
     * @param  scid scid or equivalent number for the subcontractType
     *
     * @return true if the subcontract was registered, false on any error
     */
    public synchronized boolean registerServerSubcontract(
        String scClassName,
	int subcontractType,
	int scid)
    {
	boolean okay = true;

        try
        {
	    // Checked inside the try, so a late call gives false plus a warning rather than an
	    // exception to the caller.
	    if (closed)
	    {
	        throw new Exception("registration period is closed - " +
		    "this method should only be called by " +
		    "a SubcontractInit plugin during ORB init processing");
            }
            // Validation runs before the class is loaded, so a rejected type or SCID never
            // instantiates anything.
            validate(subcontractType, scid);
            ServerSubcontract sc = (ServerSubcontract)
                Util.loadClass(scClassName, null, null).newInstance();
 	    sc.setOrb(orb);
  	    sc.setId(scid);
            // Both arrays are written only after the instance is fully set up. Any failure above
            // leaves the slot null, so registerDefaultSubcontracts can still fill it.
            scIds[subcontractType] = scid;
            serverRegistry[subcontractType] = sc; 
        }
        catch (Exception ex)
        {
            okay = false;
            if (Trc.enabled())
	        Trc.warn("failed to register server subcontract: " +
			 scClassName + " subcontract type: " +
			 subcontractType + " subcontract id: " + scid, ex,
			 CLASS, "registerServerSubcontract160");
        }

	// don't need to register client subcontract here because
	// com.ibm.rmi.corba.ClientSubcontract class knows how to
	// unmarshal IOR and instantiate the correct client
	// subcontract based on the scid

	return okay;
    }

    /**
     * Requires a type in 0..length-1, an empty slot, and an scid equal to no other type's default.
     * The check is against default_scIds, not scIds. For example, type 0 with scid 18 fails
     * because 18 is type 1's default.
     */
    private void validate(int subcontractType, int scid)
    {
        if (subcontractType < 0 ||
            subcontractType > default_scIds.length-1)
            throw new IllegalArgumentException("Invalid subcontract type: " +
                subcontractType);

        if (serverRegistry[subcontractType] != null)
            throw new IllegalArgumentException("A server subcontract is already " +
                "registered for subcontract type: " + subcontractType);

        for (int i = 0; i < default_scIds.length; i++)
            if ((i != subcontractType) &&
                default_scIds[i] == scid)
            {
                throw new IllegalArgumentException("Subcontract id: " + scid + 
                    " is already registered for subcontract type: " + i);
            }
    }
    
    /**
     * Register a client subcontract class for unmarshalling 
     * @param c
     * @param scid
     * @return always true
     */
    public boolean registerClient(Class c, int scid)
    {
        // nothing to register
        return true;
    }
    
    /**
     * Register a server subcontract object for marshalling
     * @param serverSubcontract
     * @param scid
     */
    public boolean registerServer(ServerSubcontract serverSubcontract, int scid)
    {
	int subcontractType;
	// ExtendedServerDelegate is tested first, so an object matching both checks maps to type 1.
	if (serverSubcontract instanceof com.ibm.CORBA.iiop.ExtendedServerDelegate)
	    subcontractType = 1;
	else if (serverSubcontract instanceof com.ibm.CORBA.iiop.ServerDelegate)
	    subcontractType = 0;
	else // should use: orb.registerServerSubcontract(...)
        {
            if (Trc.enabled())
                Trc.warn("subcontract type cannot be inferred from the server subcontract - use "
                         +"orb.registerServerSubcontract ", serverSubcontract, CLASS, 
                         "registerServer210");
	    return false;
        }

	// Registers by class name, so a fresh instance is created and stored. The object passed in is
	// never stored itself.
	return registerServerSubcontract(serverSubcontract.getClass().getName(),
	    subcontractType, scid);
    }
 
    /**
     * Associate a SINO with a Server Subcontract for bootstrapping
     * @param bootstrapServer
     */
    public void registerBootstrapServer(ServerSubcontract bootstrapServer)
    {
        this.bootstrapServer = bootstrapServer;
    }

    public void setINSRegistry(INSRegistry insReg)
    {
        this.insRegistry = insReg;
    }

    /**
     * Obtain the ServerDelegate specific to a subcontract type
     * <p>
     *
     * @param subcontractType
     *
     * @exception INTERNAL if no subcontract is registered for the type
     */
    public ServerSubcontract getServerSubcontract(int subcontractType)
    {
        ServerSubcontract sc = null;

	// An out-of-range type and an empty slot both end in the same INTERNAL.
	if (subcontractType >= 0 && subcontractType < serverRegistry.length)
	    sc = serverRegistry[subcontractType];
        if (sc == null)
            throw new INTERNAL("Unknown subcontract type:"+subcontractType,
		1229125022, CompletionStatus.COMPLETED_NO);
        return sc;
    }

    private ServerSubcontract getServerSubcontractForId(int scid)
    {
	// The first slot whose SCID matches wins. If that slot is empty, getServerSubcontract throws
	// INTERNAL.
	for (int i = 0; i < scIds.length; i++)
        {
	    if (scIds[i] == scid)
            {
		return getServerSubcontract(i);
	    }
        }
	throw new INTERNAL("Unknown subcontract id:"+scid,
	    1229125018, CompletionStatus.COMPLETED_NO);
    }
 
    /**
     * Obtain the ServerDelegate specific to an ObjectKey
     * Note: <p>
     * It is critical that the return argument be retained by the caller
     * so that the request can be dispatched through that specific subcontract.
     *
     * @param  key         an ObjectKey
     *
     * @return the server subcontract, or null if none is found
     */
    public ServerSubcontract getServerSubcontract(ObjectKey key)
    {
        ServerSubcontract sc = null;

        // SINO keys return bootstrapServer, which is null if none was registered. The INS registry
        // is not consulted for them.
        if (key.isSINO())
          sc = bootstrapServer;
        else
        {
          // An unknown SCID throws here and is swallowed, so the key falls through to the INS
          // lookup and the method returns null instead of throwing.
          try
          {
	    // MBI only
	    if (key.isMBI())
	      sc = getServerSubcontractForId(key.getSCID());
          } catch (Exception ex) { /* don't care */ } 
	  // check INSRegistry for any indirection
	  if (sc == null && insRegistry != null)
            sc = insRegistry.getSubcontract(key.getBytes());
	}
        return sc;
    }

    private ClientSubcontract findClientSubcontract(com.ibm.CORBA.iiop.IOR ior,
						    Class clientscClass)
    {
        ClientSubcontract csc = null;
	int scid = scIds[0];
        try
        {
   	    Class ccc = clientscClass;
	    // A null class falls back to type 0's client subcontract class. If type 0 is unregistered,
	    // that lookup throws and ends in the INTERNAL below.
	    if (ccc == null)
	    {
	        // fall back to the client subcontract of the default server subcontract
	        ServerSubcontract ssc = getServerSubcontract(0);
		ccc = ssc.getClientSubcontractClass();
            }

	    csc = (ClientSubcontract)ccc.newInstance();

	    csc.unmarshal(ior);

	    csc.setOrb(orb);
	}
        catch (Exception ex)
        {
	    // Every failure here, including instantiation and unmarshal, is turned into the same
	    // INTERNAL.
	    Trc.ffdc(ex, CLASS, "findClientSubcontract311");
	    throw new INTERNAL("Unable to create ClientSubcontract for scid:"+scid,
		1229125021, CompletionStatus.COMPLETED_NO);
        }
        return csc;
    }

    
    /**
     * Obtain the ClientSubcontract specific to an IOR
     * Note: subcontracts for MBI keys are cached by profile
     *
     * @param  ior         an IOR
     *
     * @exception  INTERNAL  if the client subcontract cannot be created
     */
    public ClientSubcontract getClientSubcontract(com.ibm.CORBA.iiop.IOR ior)
    {
	Class cc = null;
        ClientSubcontract csc = null;
    
        com.ibm.CORBA.iiop.Profile prof = ior.getProfile();
	com.ibm.CORBA.iiop.ObjectKey key = prof.getObjectKeyObject();
    	// Non-MBI keys bypass the cache, so each call builds a new client subcontract from type
    	// 0's class.
    	if (!key.isMBI())
        {
	  csc = findClientSubcontract(ior, cc);
        }
    	else
        {
	  // is this a new mbi - not previously marshalled
	  WeakReference wr = (WeakReference)subcontractCache.get(prof);
	  // An entry can remain after its referent was collected. A null from get() rebuilds the
	  // subcontract.
	  if (wr != null)
	    csc = (ClientSubcontract)wr.get();
	  if (csc == null)
          {
	    try 
            {
	      ServerSubcontract ssc = 
		getServerSubcontractForId(key.getSCID());
              cc = ssc.getClientSubcontractClass();
            }
	    catch (Exception ex) { }
	    csc = findClientSubcontract(ior, cc);
	    // get and put are separate calls, so concurrent callers may each build a subcontract for
	    // the same profile. The later put replaces the earlier entry.
	    subcontractCache.put(prof, new WeakReference(csc));
	  }
        }
        return csc;
    }
}
