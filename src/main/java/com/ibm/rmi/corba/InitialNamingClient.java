package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.SubcontractRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

/**
 * This class encapsulates all the behavior on the client side to deal with
 * initial and true naming.
 */
public class InitialNamingClient {
    
	
	
	// -------------------------------------------------------------------------
	//                      ----- Class Identification -----
	// -------------------------------------------------------------------------
    
    /** Class name */
    private static final String CLASS = InitialNamingClient.class.getName();
    
    
    
	// -------------------------------------------------------------------------
	//                          ----- Member data -----
	// -------------------------------------------------------------------------
    
    /** The services URL */
    private URL servicesURL = null;
    
    /** List of initial services */
    private String[] listOfInitialServices;
    
    /** Set of resolved initial references */
    private Properties resolvedInitialReferences = null;
    
    /** The ORB instance */
    protected ORB orb;
	
    
    
	// -------------------------------------------------------------------------
	//                          ----- Methods ------          
	// -------------------------------------------------------------------------       
	
    protected InitialNamingClient(ORB theOrb) {
    	this.orb = theOrb;
    }
    
    
    /**
     * On an ORB that is not a SINO client the URL is dropped and servicesURL stays null.
     */
    void setServicesURL(URL servicesURL) {
    	//
        // if this is the SINO client ORB, set the servicesURL
      	//
        if (orb.isSINOClient()) {
            this.servicesURL = servicesURL;
        }
    }
    
    
    URL getServicesURL() {
    	return servicesURL;
    }
    
    
    String[] list_initial_services() {
    	// 
    	// Only a SINO client ORB returns the list of services.
    	// 
        if (orb.isSINOClient()) {
          return cachedServices();
        }
        // On an ORB that is not a SINO client, callers get null rather than an empty array.
        return null;
      }
    
    
    /**
     * The cache is loaded at most once, under this object's lock. A servicesURL set after the
     * first load is not read.
     */
    private synchronized Properties getInitialReferenceCache() {
      // 
      // This code is common to remote as well as non-remote.
      // 
      if (resolvedInitialReferences == null) {
        // The cache is filled in a local and published only after the load succeeds. A failed load
        // leaves the cache null, so the next call tries again.
        Properties tmp = new Properties();
        //
        // Load the references from the services URL, if one was given.
        // 
        if (servicesURL != null) {
          try {
            InputStream in = servicesURL.openConnection().getInputStream();
            try {
              tmp.load(in);
            } finally {
              in.close();
            }
          }
          catch (IOException e) {       	  
        	Trc.ffdc( e, CLASS, "getInitialReferenceCache:144" );
        	// I/O failures reach callers as COMM_FAILURE with COMPLETED_NO.
        	throw new COMM_FAILURE (e.toString(), 1229124376, CompletionStatus.COMPLETED_NO);
          }
        }
        resolvedInitialReferences = tmp;
      }
      return resolvedInitialReferences;
    }
    
    
    /*
     * Return the cached list of initial services, fetching it on first use
     * either from the services URL or from the remote SINO server.
     */
    private String[] cachedServices() {
    	
    	// If we haven't cached the list, then go and fetch it
    	if ( listOfInitialServices == null ) {
    		String[] list;
    		
    		// If the ORB was initialized with full bootstrap information ...
    		if ( listOfInitialServices==null && servicesURL!=null ) {
    			Properties   ref = getInitialReferenceCache();
    			// Properties methods lock on the instance, so holding its lock stops a concurrent
    			// put from changing the size between size() and the enumeration.
    			synchronized ( ref ) {
    				list = new String[ref.size()];
					Enumeration keys = ref.keys();
					for( int i=0; keys.hasMoreElements(); i++ )
						list[i] = (String)keys.nextElement();
    			}
    			
    		// Otherwise we must fetch the list from the remote ORB
    		} else {
    			// Without a services URL, the list comes from a "list" request to the initial host
    			// and port.
    			list = getInitialServices( orb.getORBInitialHost(), orb.getORBInitialPort() );
    		}
    		// The list is cached from either source and never refreshed, so later additions on the
    		// server are not seen.
    		listOfInitialServices = list;
    		
    	// In any case we return the list of active services
    	}
    	
		return listOfInitialServices;
	}
     
    
    /**
     * Return the list of bootstrap services available on the target
     * SINO server.
     *
     * @return an array of strings containing the list.
     */
    private String[] getInitialServices( String host, int port ) {
    
    	// Build a subcontract client side instance
    	ClientSubcontract subcontract = getInitialRep( host, port );
    	
    	// Build a skeleton object with this subcontract instance
    	ObjectImpl objectImpl = new _ObjectStub();
    	objectImpl._set_delegate( subcontract );
    	
    	// Build the request
    	ClientRequest request = subcontract.createRequest( objectImpl, "list", false );
    	
    	// A RemarshalException retries by calling this method again. Each retry builds a new
    	// subcontract and request, and the number of retries is not capped.
    	try {
    		// Invoke the request
    		ClientResponse response = subcontract.invoke( request );
    		
    		// Rethrow any exception
    		if ( response.isSystemException() )
    		    throw response.getSystemException();
            
    		// Read the response ...
    		int  length = response.read_long();
    		// A negative count is rejected before any strings are read. Otherwise exactly length
    		// strings are read, so zero gives an empty array.
    		if ( length < 0 )
    		    throw new MARSHAL( "Invalid length of initial services list: " + length );
    		ArrayList<String> list = new ArrayList<String>();
    		for ( int i=0; i<length; i++ )
    		    list.add( response.read_string() );
    		return list.toArray( new String[ list.size() ] );
    	} catch ( RemarshalException exc ) {
    		// Retry with a fresh request
    		return getInitialServices( host, port );
    	}
    }
	
    
	/*
	 * The object key used for bootstrap requests.
	 */
	private static final ObjectKey initialKey = ObjectKey.getSINOKey();
  
	
	private ClientSubcontract getInitialRep( String host, int port ) {
		com.ibm.CORBA.iiop.ORB iiopOrb = (com.ibm.CORBA.iiop.ORB)orb;
		// All bootstrap requests use the shared SINO key. The profile's GIOP minor version is
		// forced to 0 after the IOR is built.
		IOR iior = (com.ibm.rmi.IOR)com.ibm.CORBA.iiop.ORB.createBootstrapIOR( (com.ibm.CORBA.iiop.ORB)orb, host, port, initialKey ); 
	    // use GIOP minor version 0
	    iior.getProfile().setMinor( (byte)0 );
	    return ((SubcontractRegistry)orb.getSubcontractRegistry()).getClientSubcontract( iior );
	}
	
  
	/**
	 * Only a SINO client resolves initial references. Any other ORB gets InvalidName for every
	 * identifier.
	 */
	org.omg.CORBA.Object resolve_initial_references( String identifier ) throws InvalidName {
		if (orb.isSINOClient()) {   
        	return cachedInitialReferences( identifier );
        }
        throw new InvalidName( identifier );
	}

	
    private org.omg.CORBA.Object resolve( String identifier, String host, int port ) {
        
    	// Build a subcontract client side instance
    	ClientSubcontract subcontract = getInitialRep( host, port );
    	
    	// Build a skeleton object with this subcontract instance
    	ObjectImpl objectImpl = new _ObjectStub();
    	objectImpl._set_delegate( subcontract );
    	
    	// Send the request until successful
    	while ( true ) {
    		
    		// Build the request
    		ClientRequest request = subcontract.createRequest( objectImpl, "get", false );
    		// The identifier is written on each pass because each pass builds a new request. The
    		// loop repeats only on RemarshalException and may return null if the reply carries a
    		// null reference. The bootstrap service reads the identifier as plain CDR, whatever ORB
    		// serves it.
    		((com.ibm.rmi.iiop.EncoderOutputStream) request).setMode( (byte) 1 );
    		request.write_string( identifier );
    		
     		try {
     			// Invoke the request
     			ClientResponse response = subcontract.invoke( request );
     			
     			// Rethrow any exception
     			if ( response.isSystemException() )
     			    throw response.getSystemException();
                
     			// Read the response ...
     			return response.read_Object();
     			
     		} catch ( RemarshalException exc ) {
     			// The object is to be reread in the loop
     		}
    	}
    }
	
    
	private org.omg.CORBA.Object resolve_initial_references( 
		String identifier, String modifier ) throws InvalidName 
	{
    	// The modifier must be "host:port", e.g. "myhost:2809" gives host "myhost" and port 2809.
    	// A missing colon or an empty host is rejected.
    	int colon = modifier.indexOf( ":" );
		if ( colon <= 0 )
			throw new DATA_CONVERSION( 
				"BAD_MODIFIER (1) ':' missing from modifier", 1229124485, CompletionStatus.COMPLETED_NO );
		
		try {
			return this.resolve_initial_references( 
				identifier, 
				modifier.substring( 0, colon ),
				Integer.parseInt( modifier.substring( colon+1, modifier.length() ) ) 
			); 
		} catch ( Exception exc ) {
			// Any failure, including a bad port number or an InvalidName from the lookup, is
			// reported as DATA_CONVERSION.
			Trc.ffdc( exc, CLASS, "resolve_initial_references:306" );
			throw new DATA_CONVERSION( "BAD_MODIFIER (2)", 1229124486, CompletionStatus.COMPLETED_NO );
		}
	}
	
	
	protected org.omg.CORBA.Object resolve_initial_references(
			String identifier, String host, int port) throws InvalidName
	{
        // See if this is a SINO client. If so, go SINO it
		if ( !orb.isSINOClient() )  {
			// The InvalidName text takes the form host:port/identifier.
			throw new InvalidName( host + ":" + port + "/" + identifier );
		}
                         
        org.omg.CORBA.Object ref = resolve( identifier, host, port );
        if ( ref == null )
            throw new InvalidName( "Unable to resolve initial references (1)" );
        return ref;
	}
	
    
    private org.omg.CORBA.Object cachedInitialReferences( String identifier ) throws InvalidName {
    	
        org.omg.CORBA.Object ref = null;
        String value = null;
        Properties initRefs = getInitialReferenceCache();
        // The cache is checked first. An entry whose value is empty counts as unknown.
        value = initRefs.getProperty( identifier );
        // The remote lookup happens only without a services URL. With a URL, an identifier missing
        // from the loaded properties is InvalidName.
        if ((value == null) && (servicesURL == null)) {
          ref = resolve(identifier, orb.getORBInitialHost(), orb.getORBInitialPort());
          if ( ref != null) {
            // The reference is cached in stringified form, so later hits for this identifier go
            // through string_to_object.
            value = orb.object_to_string(ref);
            initRefs.put( identifier, value );
          }
        }
        // If the identifier didn't match a known service, throw error.
        if ( value == null || value.length() == 0)
            throw new InvalidName( "Unable to resolve initial reference" );
        
        //-------------------------------
        // Convert this into an object
        //-------------------------------
        if (ref == null) ref = orb.string_to_object( value );
        return ref;
      }
    
    
    /**
     * Entries are tried in order and the first reference found is returned. Only the last failure
     * is kept, and a null modifierList throws before the loop.
     */
    org.omg.CORBA.Object resolve_initial_references_remote(     
            String identifier, String[] modifierList) throws InvalidName
      {
        org.omg.CORBA.Object candidate = null;
        org.omg.CORBA.Object result = null;
        Exception exception = null;
    
        // make sure we're a client ORB.
        if (!orb.isSINOClient())
        {
          if (Trc.enabled()) Trc.info(Trc.FINEST,
            "this ORB is not a SINO client,therefore resolve_initial_references_remote is not supported", 
            CLASS, "resolve_initial_references_remote:400");
          throw new InvalidName(identifier);
        }
    
        // modifierList is an array of corbaloc strings listed in
        // the order in which they should be attempted.
          
        for (int i=0; i<modifierList.length; i++)
        {
          String host = null;
          int    port = 0;
          try
          {        
            String modifier = modifierList[i];
            // The prefix check ignores case. An entry shorter than 7 characters throws inside the
            // try and counts as a failed entry.
            String prefix = modifier.substring(0,7);
            // We only support IIOP right now.
            if (!prefix.toLowerCase().equals("iiop://")) 
              exception = new BAD_PARAM(
                "resolve_initial_references_remote() - Syntax of modifierList" + 
                " - Only iiop is currently supported", 
                1229124128, CompletionStatus.COMPLETED_NO);          
            else // iiop
            {
              String hostAndPort = modifier.substring(7);
              
              // hostAndPort can be:
              // hostname
              // hostname:port
              // :port
              
              int colonIndex = hostAndPort.indexOf(":");
              if (colonIndex < 0)
              {
                host = hostAndPort;
                port = orb.getBootstrapPort();
              }
              else if (colonIndex == 0)
              {
                host = orb.getBootstrapHost();
                port = Integer.parseInt(hostAndPort.substring(1));
              }
              else
              {
                host = hostAndPort.substring(0,colonIndex);
                port = Integer.parseInt(hostAndPort.substring(colonIndex+1));
              }          
              
              candidate = this.resolve_initial_references(identifier,host,port);
              if (candidate != null) 
              {
                result = candidate;
                return result;
              }        
            }
          }
          catch (Exception ex)
          {
            Trc.ffdc(ex, CLASS, "resolve_initial_references_remote:453");  
            exception = ex;
          }
        }
        // return what we got  
        if (result != null) return result;
        // With no entries the result is null. A last failure of InvalidName or a SystemException
        // is rethrown, and any other exception type yields null.
        if (exception == null) return null;
        if (exception instanceof InvalidName)
          throw (InvalidName) exception;
        if (exception instanceof SystemException)
          throw (SystemException) exception;
        return null;
      }
    
	  
    //
    // Get list of initial references for a remote server.
    String[] list_initial_services_remote(     
      String[] modifierList)
    {
      String[] candidate = null;
      String[] result = null;
      Exception exception = null;
        
      // make sure we're a client ORB.
      if (!orb.isSINOClient())
      {
        if (Trc.enabled()) Trc.info(Trc.FINEST,
          "this ORB is not a SINO client,  therefore list_initial_services_remote is not supported", 
          CLASS, "list_initial_services_remote:500");
        // Unlike the resolve path, an ORB that is not a SINO client gets null here instead of an
        // exception.
        return null;
      }
    
      // modifierList is an array of corbaloc strings listed in
      // the order in which they should be attempted.
        
      for (int i=0; i<modifierList.length; i++)
      {
        String host = null;
        int    port = 0;
        try
        {        
          String modifier = modifierList[i];
          String prefix = modifier.substring(0,7);
          // We only support IIOP right now.
          if (!prefix.toLowerCase().equals("iiop://")) 
            exception = new BAD_PARAM(
              "list_initial_services_remote() - Syntax of modifierList" + 
              " - Only iiop is currently supported", 
              1229126547, CompletionStatus.COMPLETED_NO);          
          else // iiop
          {
            String hostAndPort = modifier.substring(7);
            
            // hostAndPort can be:
            // hostname
            // hostname:port
            // :port
            
            int colonIndex = hostAndPort.indexOf(":");
            if (colonIndex < 0)
            {
              host = hostAndPort;
              port = orb.getBootstrapPort();
            }
            else if (colonIndex == 0)
            {
              host = orb.getBootstrapHost();
              port = Integer.parseInt(hostAndPort.substring(1));
            }
            else
            {
              host = hostAndPort.substring(0,colonIndex);
              port = Integer.parseInt(hostAndPort.substring(colonIndex+1));
            }          
            
            // getInitialServices returns an array on success, so an empty list from the first
            // reachable server ends the search.
            candidate = getInitialServices(host,port);
            if (candidate != null) 
            {
              result = candidate;
                return result;
            }        
          }
        }
        catch (Exception ex)
        {
          Trc.ffdc(ex, CLASS, "list_initial_services_remote:554");  
          exception = ex;
        }
      }
      // return what we got  
      if (result != null) return result;

      // Only a last failure that is a SystemException is rethrown. Anything else, or no entries at
      // all, yields null.
      if (exception instanceof SystemException)
        throw (SystemException) exception;
      return null;
    }
  }
