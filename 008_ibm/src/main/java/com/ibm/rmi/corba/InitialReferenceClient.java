package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.ras.ORBRas;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.NamingContextHelper;

/**
 * Resolves initial references from -ORBInitRef/-ORBDefaultInitRef arguments, ORB properties and
 * locally registered objects, and falls back to the bootstrap protocol in the superclass.
 */
public class InitialReferenceClient extends InitialNamingClient {

  /**
   * Default init ref.
   */
  private String defaultInitRef = null;

  /**
   * Maps an id to the ObjectURL configured for it by argument or property; the first registration
   * of an id wins.
   */
  private Hashtable initRefs = new Hashtable();
  /**
   * Maps an id to the object passed to register_initial_reference.
   */
  private Hashtable localRefs = new Hashtable();

  /**
   * Constants for arguments and properties
   */
  private static final String initRefParm = "-ORBInitRef";
  private static final String defaultInitRefParm = "-ORBDefaultInitRef";
  private static final String initRefProperty = "com.ibm.CORBA.ORBInitRef.";
  private static final String defaultInitRefProperty = "com.ibm.CORBA.ORBDefaultInitRef";

  InitialReferenceClient (ORB orb) {
    super (orb);
  }

  /**
   * Overriden list_initial_services operation.
   */
  String[] list_initial_services ()
  {
    HashSet services;

    // The HashSet merges ids that appear in more than one source into one entry.
    services = new HashSet (initRefs.keySet());
    services.addAll (localRefs.keySet ());

    // A failing superclass lookup is only traced, so the configured and local ids are still
    // returned.
    try {
      services.addAll (Arrays.asList (super.list_initial_services()));
    } catch (Exception e) {
      // ignore attempted nameservice call
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L,
                                  this,
                                  "list_initial_services:98",
                                  e.toString());
      }
    }

    return (String[])services.toArray (new String[services.size ()]);
  }

  /**
   * Overriden resolve_initial_references operation.
   */
  protected org.omg.CORBA.Object resolve_initial_references (String id) 
    throws InvalidName
  {
    // The order is configured URL, then local registration, then default init ref, then bootstrap;
    // the first failure is kept and preferred over later ones.
    RuntimeException savedSysex = null;

    // Try to resolve the initial reference from corbaloc or IOR
    if (initRefs.containsKey (id)) {
      try {
        ObjectURL objectURL = (ObjectURL)initRefs.get (id);
        // An rir URL whose key is this same id would resolve back to itself. The BAD_PARAM thrown
        // here is caught below and saved like any other failure.
        if ((objectURL.isRir()) && (objectURL.getKeyString().equals(id))) {
          if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L,
                                      this,
                                      "resolve_initial_references:131",
                                      "rir object " + id + 
                                      " points to itself" + 
                                      " : throwing BAD_PARAM");
          }
          throw new BAD_PARAM ("rir object " + id + " points to itself", 1330446346, CompletionStatus.COMPLETED_NO);
        } else {
          return objectURL.resolve( (com.ibm.CORBA.iiop.ORB)orb);
        }
      } catch (RuntimeException rex) {
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(4112L,
                                    this,
                                    "resolve_initial_references:144",
                                    rex.toString ());
        }
        // Saving instead of rethrowing lets the remaining sources still be tried.
        savedSysex = rex; 
      } 
    }

    // Reached only when no configured URL produced an object, so that source takes precedence
    // over a local registration.
    if (localRefs.containsKey (id)) {
      return (org.omg.CORBA.Object)localRefs.get (id);
    }

    // Try to use the default init ref to resolve the initial reference
    // if we have one.
    if (defaultInitRef != null) {
      try {
        // For example, default "corbaloc::host:2809" and id "NameService" give
        // "corbaloc::host:2809/NameService"; this is why the default may not contain a '/'.
        return orb.string_to_object (defaultInitRef + '/' + id);
      } catch (RuntimeException rex) {
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(4112L,
                                    this,
                                    "resolve_initial_references:160",
                                    rex.toString ());
        }
        // Only save this if we haven't received a more descriptive exception.
        if (savedSysex == null) {
          savedSysex = rex;
        }
      }
    }

    // Try to use the bootstrap protocol to resolve the initial reference
    try {
      return super.resolve_initial_references (id);
    } 
    // Prefer the exception saved from an earlier attempt, if any.
    catch (RuntimeException rex) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L,
                                  this,
                                  "resolve_initial_references:182",
                                  rex.toString ());
      }
      if (savedSysex != null) {
        throw savedSysex;
      } else {
        throw rex;
      }
    }
    // If there was an error with the bootstrap protocol and we
    // have a saved exception, then throw the saved exception.
    catch (InvalidName iex) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L,
                                  this,
                                  "resolve_initial_references:193",
                                  iex.toString ());
      }
      if (savedSysex != null) {
        throw savedSysex;
      } else {
        throw iex;
      }
    }
  }

  void setDefaultRefs (String [] args) 
  {
    if (args == null) {
      return;
    }

    // Each flag needs a following value, so a flag in the last position is ignored.
    for (int i = 0; i+1 < args.length; i++) {
      boolean isInitRef        = initRefParm.equalsIgnoreCase(args[i]);
      // An argument counts as at most one of the two flags.
      boolean isDefaultInitRef = ! isInitRef && defaultInitRefParm.equalsIgnoreCase(args[i]);

      if ( isInitRef | isDefaultInitRef ) {
	String value = args[i+1].trim();

	if ((value == null) || (value.length() == 0)) {
	  continue;
	}
	// A value that is itself an -ORB flag means this flag has no value; the flag is skipped and
	// the next iteration handles the following flag.
	if (value.toUpperCase().startsWith("-ORB")) {
	  continue;
	}
	if (isInitRef) {
	  int equals = value.indexOf('=');
	  // Rejects a value with no '=', an empty id ("=x") and an empty URL ("x=").
	  if (equals == -1 || equals == 0 ||
	      equals+1 == value.length ()) {
	    throw new BAD_PARAM (args[i] + " " + value +
				 " should be <ObjectID>=<ObjectURL>",
				 1229124131,
				 CompletionStatus.COMPLETED_NO);
	  }
	  String id  = value.substring (0, equals);
	  String url = value.substring (equals+1);
	  // For "NameService=corbaloc::h:2809/NameService" the id is "NameService" and the rest is the
	  // URL.
	  createInitRef (id.trim(), url.trim(), true);
	} else if (isDefaultInitRef) {
	  setDefaultInitRef (value, true);
	}
      }
    }
  }

  /**
   * Sets the default init ref and the init refs from the ORB properties.
   *
   * @param props
   */
  void setDefaultRefsFromProperties (Properties props) 
  {
    final String mn = "setDefaultRefsFromProperties";
    if (props == null) {
      return;
    }

    // Populate the default initial reference if one was specified.
    String defaultRef = props.getProperty (defaultInitRefProperty);
    // A default init ref that is already set, for example by -ORBDefaultInitRef, is kept and the
    // property is ignored.
    if (defaultRef != null && defaultInitRef == null) {
      setDefaultInitRef (defaultRef, false);
    } else {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this,
                                  mn + ":278",
                                  defaultInitRefProperty + "=" + defaultRef +
                                  ", has already been registered as and ORB parameter. " + "(1)");
      }
    }

    // process the ORBInitRef properties.
    for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
      try {
	String prop = (String) keys.nextElement ();
	// The prefix is matched anywhere in the key, and the id is whatever follows it:
	// "com.ibm.CORBA.ORBInitRef.NameService" gives "NameService".
	if (prop.indexOf (initRefProperty) != -1) {
	  String id = prop.substring (prop.indexOf (initRefProperty) + 
				      initRefProperty.length());
	  String url = props.getProperty (prop);
	  createInitRef (id, url, false);
	} 
      } catch (ClassCastException ex) {}
    }
  }

  /**
   * Set the default init ref.
   */
  private void setDefaultInitRef (String defaultInitRef, boolean isParm) 
  {
    final String mn = "setDefaultInitRef";
    // Check for a slash.
    if (defaultInitRef.indexOf ('/') != -1) {
      throw new BAD_PARAM (((isParm) ?
			    defaultInitRefParm + " " :
			    defaultInitRefProperty + "=") +
			   defaultInitRef + ": should not contain a /",
			   1229124133,
			   CompletionStatus.COMPLETED_NO);
    }

    // Check to ensure that this is a legitimate corbaloc/name 
    if (! (defaultInitRef.toLowerCase().startsWith("corbaloc:") || 
           defaultInitRef.toLowerCase().startsWith("corbaname:")) ) {
      throw new BAD_PARAM (((isParm) ?
                            defaultInitRefParm :
                            defaultInitRefProperty) +
                           " must be " + "corbaloc:" + 
                           " or " + "corbaname:",
                           1229124134,
                           CompletionStatus.COMPLETED_NO);
    }

    // Check that the URL format is OK
    orb.createObjectURL(defaultInitRef.trim());

    this.defaultInitRef = defaultInitRef;
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(4112L, this,
                                mn + ":336",
                                ((isParm) ?
                                 defaultInitRefParm + ":" :
                                 defaultInitRefProperty + "=") +
                                defaultInitRef);
    }
  }


  private void createInitRef (String id, String url, boolean isParm)
  {
    final String mn = "createInitRef";
    // Later registrations of the same id are traced and dropped.
    if (initRefs.containsKey (id)) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this,
                                  mn + ":350",
                                  ((isParm) ?
                                   (initRefParm + ":" + id) :
                                   (initRefProperty + "." + id)) +
                                  "=" + url +
                                  ", has already been registered as and ORB parameter. " + "(2)");
      }

      return;
    }

    ObjectURL objectURL = orb.createObjectURL(url);
    // A null result means the URL could not be parsed.
    if (objectURL == null) {
      throw new BAD_PARAM (((isParm) ? 
			    initRefParm + " " :
			    initRefProperty + ".") + 
			   id + " objectURL is invalid",
			   1229124132,
			   CompletionStatus.COMPLETED_NO);
    }

    initRefs.put (new String(id), objectURL);
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(4112L, this,
                                mn + ":370",
                                ((isParm) ?
                                 (initRefParm + ":" + id) :
                                 (initRefProperty + "." + id)) + 
                                "=" + objectURL);
    }
  }

  /**
   * Reserved names that cannot be registered as local initial references.
   */
  private String[] reservedNames = { "RootPOA", 
				     "POACurrent",
				     "InterfaceRepository",
				     "SecurityCurrent",
				     "TransactionCurrent",
				     "DynAnyFactory",
                                     "ORBPolicyManager",
				     "PolicyCurrent", 
                                     "ComponentHomeFinder", 
                                     "TypeCodeFactory",
                                     "PSS"};

  /**
   * The match is exact and case-sensitive.
   */
  private boolean isReservedName(String n) {
    for (int i=0; i<reservedNames.length; i++) {
      if (n.equals(reservedNames[i])) 
        return true;
    }
    return false;
  }

  void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
    final String mn = "register_initial_reference";
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this,
				mn + ":418",
				id);
    }
    // Check for invalid name.
    if (id == null || id.equals("")) {
      throw new InvalidName("Invalid initial reference id");
    }
    // Reserved or already registered ids cannot be overwritten.
    if (isReservedName(id) || localRefs.get(id) != null) {
      throw new InvalidName("Initial reference id already registered");
    }    
    // A null reference cannot be registered.
    if (obj == null) {
      throw new BAD_PARAM("null obj encountered registering initial reference",
			  1330446363,
			  CompletionStatus.COMPLETED_NO);
    }    
    
    // If the id is "NameService" check if the object is a namingcontext
    if(id.equals("NameService")) {
      if(!obj._is_a(NamingContextHelper.id())) {
	throw new BAD_PARAM("The NameService object is not an org.omg.CosNaming.NamingContext");
      }  
    }  
    
    // The entry is stored before the INS registry call, so it stays in localRefs even if that call
    // throws.
    localRefs.put (id, obj);
    
    // Register with the INS registry only if the object is not local.
    if(!(obj instanceof LocalObject)) {
      orb.getINSRegistry().registerService(id, obj);           
    }      
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this,
			       mn + ":448");
    }    
  }

}
