package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.ras.Trc;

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
 * This class implements the resolve_initial_references function associated with
 * the OMG ORB interface, using the initial references and the default initial
 * reference passed in from a property or an argument.
 */
public class InitialReferenceClient extends InitialNamingClient {

    private static final String CLASS = InitialReferenceClient.class.getName();

    // Default-Initial-Reference - points to a name server

    private String defaultInitRef = null;

    // Initial-Reference Objects

    private Hashtable initRefs = new Hashtable();

    // Local References

    private Hashtable localRefs = new Hashtable();

    // Command-line parameter and property name Information

    private static final String initRefParm = "-ORBInitRef";

    private static final String defaultInitRefParm = "-ORBDefaultInitRef";

    private static final String initRefProperty = "com.ibm.CORBA.ORBInitRef.";

    private static final String defaultInitRefProperty = "com.ibm.CORBA.ORBDefaultInitRef";

    /**
     * Constructor
     */
    InitialReferenceClient(ORB orb) {
        super(orb);
    }

    /**
     * Query initial references on current list of references
     * and call up to map.
     */
    String[] list_initial_services() {
        // The key sets are merged into a new set so that ids present in several sources appear
        // once and the tables are not modified.
        HashSet initSet = new HashSet(initRefs.keySet());
        initSet.addAll(localRefs.keySet());
        if (orb.isSINOClient()) {
            try {

                // Failure to list the superclass services is only traced. The locally known ids
                // are still returned.
                initSet.addAll(Arrays.asList(super.list_initial_services()));
            } catch (Exception e) {
                if (Trc.enabled())
                Trc.info(Trc.FINEST,e.toString(),CLASS,"list_initial_services:105");
            } // ignore
        }
        return (String[]) initSet.toArray(new String[initSet.size()]);
    }

    /**
     * resolve_initial_references native member function. Checks the local
     * references, then the registered initial references, then the default
     * initial reference, and for SINO clients finally the superclass.
     */
    protected org.omg.CORBA.Object resolve_initial_references(String id)
            throws org.omg.CORBA.ORBPackage.InvalidName {

        org.omg.CORBA.Object obj = null;
        RuntimeException rte = null;

        // first check for local references
        obj = (org.omg.CORBA.Object) localRefs.get(id);
        if (obj != null) {
            return obj;
        }

        ObjectURL objURL = (ObjectURL) initRefs.get(id);
        if (objURL != null) {
            try {
                // rir objects can point to themselves (used to ensure IORs
            	// stringified by ORB.object_to_string point to this ORB)
                // we cannot allow this here as it causes infinite loops in
                // the ORB

                if (objURL.isRir()) {
                    // This only catches an entry that names itself directly. The BAD_PARAM thrown
                    // here is caught below, so resolution still goes on to the default reference.
                    if (objURL.getKeyString().equals(id)) {
                        if (Trc.enabled()) {
                            Trc.warn("rir object " + id + " points to itself : throwing BAD_PARAM",CLASS,"resolve_initial_references:149");
                        }	
                        throw new org.omg.CORBA.BAD_PARAM(
                                "rir object " + id + " points to itself",
                                1330446346, CompletionStatus.COMPLETED_NO);
                    }
                }
                return orb.objectURLToObject(objURL);
            } catch (RuntimeException localrte) {
                // log it and continue
                if (Trc.enabled()) Trc.info(Trc.FINEST,localrte.toString(),CLASS,"resolve_initial_references:160");
                // Keep the first failure and fall through to the default reference. This first
                // error is what gets reported if every later step also fails.
                rte = localrte;
            }
        }

        // if not there see if the default Name service is set up
        if (defaultInitRef == null) {
            // Built only once and cached, so any later setDefaultInitRef call sees a value and is
            // ignored. For example, host "h" and port 2809 give "corbaloc::h:2809".
            defaultInitRef = "corbaloc::" + orb.getORBInitialHost() + ":"
                    + orb.getORBInitialPort();
        }

        try {
            // The id is appended after a slash, e.g. "corbaloc::h:2809/NameService". This is why
            // setDefaultInitRef rejects a URL that already contains '/'.
            return orb.string_to_object(defaultInitRef + '/' + id);
        } catch (RuntimeException localrte) {
            // log the exception then attempt resolve via NS
            if (Trc.enabled()) {Trc.info(Trc.FINEST,localrte.toString(),CLASS,"resolve_initial_references:177");}
            // if we get here, the first rte is most useful
            if (rte == null) rte = localrte;
        }

        if (orb.isSINOClient()) {
            try {
                // Failures here are only traced. The error reported to the caller always comes
                // from the earlier steps.
                return super.resolve_initial_references(id);
            } catch (RuntimeException e) {
                if (Trc.enabled()) {Trc.info(Trc.FINEST,e.toString(),CLASS,"resolve_initial_references:195");}
            } catch (InvalidName ine) {
                if (Trc.enabled()) {Trc.info(Trc.FINEST,ine.toString(),CLASS,"resolve_initial_references:200");}
            }
        }

        // With no recorded runtime failure there is no cause to attach, so a plain InvalidName is
        // thrown.
        if (rte == null) {
            throw new org.omg.CORBA.ORBPackage.InvalidName(id);
        }
        
        // The cause is chained so the underlying error is not lost behind the checked InvalidName.
        org.omg.CORBA.ORBPackage.InvalidName in = new org.omg.CORBA.ORBPackage.InvalidName(id+":"+rte.toString());
        
        in.initCause(rte);
                
        throw in;
    }

    /**
     * parses args. adds any parsed args to InitRef and DefaultInitRef arrays
     */
    void setDefaultRefs(String[] args) {

        // no args - no work
        if (args == null) return;

        // Stops before the last element so that args[i + 1] always exists. A flag given as the
        // final argument is silently ignored.
        for (int i = 0; (i + 1) < args.length; i++) {

            boolean isInitRef = false;
            boolean isDefaultRef = false;
            isInitRef = (initRefParm.equalsIgnoreCase(args[i]));
            if (!isInitRef) {
                isDefaultRef = (defaultInitRefParm.equalsIgnoreCase(args[i]));
            }

            if (isInitRef | isDefaultRef) {
			    // next token must be url or object key
				String nextArg = args[i + 1].trim();

				// A value starting with -ORB is taken as the next option, not as a missing value,
				// so the pair is skipped with a warning.
				if (nextArg == null || nextArg.length() == 0 || nextArg.toUpperCase().startsWith("-ORB")){
				    if (Trc.enabled()) Trc.warn("ignoring bad parameter "+args[i]+" "+args[i+1],CLASS, "setDefaultRefs:255");
				    continue;
				}

                // sort out args either as init refs or as normal args
                if (isInitRef) {
                    // must be of the form <ObjectID>=<ObjectURL>
                    int equals = nextArg.indexOf('=');
                    // Rejects "x", "=url" and "x=". The split uses the first '=', so "a=b=c" gives
                    // key "a" and URL "b=c".
                    if (equals == -1 || equals == 0
                            || equals + 1 == nextArg.length()) {
                        throw new org.omg.CORBA.BAD_PARAM(
                                args[i]+" "+nextArg+" should be <ObjectID>=<ObjectURL>",
                                1229124131,
                                CompletionStatus.COMPLETED_NO);
                    }
                    createInitRef(nextArg.substring(0, equals).trim(),
							      nextArg.substring(equals + 1).trim(),true);
                } else if (isDefaultRef) {
                    setDefaultInitRef(nextArg,true);
                }
            }
        }

    }

    /**
     * parses properties. adds any parsed args to INitRef and DefaultInitRef
     * arrays
     */
    void setDefaultRefsFromProperties(Properties props) {

        // if props unset - nothing to do
        if (props == null) return;

        // if DefaultRef set use it
        String defaultRef = props.getProperty(defaultInitRefProperty);
        if (defaultRef != null) {
            setDefaultInitRef(defaultRef,false);
        }

        // look for names containing initRefProperty and create initial references from them
        Enumeration propNames = props.keys();

        while (propNames.hasMoreElements()) {
        	try {
	            String name = (String) propNames.nextElement();
	            // if name contains initRefProperty
	            if (name.indexOf(initRefProperty) != -1) {
	                // The prefix may appear anywhere in the name, and the key is whatever follows
	                // it. For example, "com.ibm.CORBA.ORBInitRef.NameService" gives key
	                // "NameService".
	                createInitRef(name.substring(name.indexOf(initRefProperty)
	                        + initRefProperty.length()), props.getProperty(name),false);
	            }
            } catch (ClassCastException cce) {
                // key is not a String, so just log
            	if (Trc.enabled()) Trc.warn(cce.toString(),CLASS,"setDefaultRefsFromProperties:319");
                continue;
            }
        }

    }

    /**
     * check if value is valid and set it as the default initial reference
     */

    private void setDefaultInitRef(String url, boolean fromArgs) {
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, (fromArgs? "-ORBDefaultInitRef ":"com.ibm.CORBA.ORBDefaultInitRef=")+url, CLASS,"setDefaultInitRef:335");

        // url can't contain slash
        if (url.indexOf('/') != -1) {
            throw new org.omg.CORBA.BAD_PARAM(
                    (fromArgs?"-ORBDefaultInitRef ":"com.ibm.CORBA.ORBDefaultInitRef=")+url+": should not contain a /",
                    1229124133, CompletionStatus.COMPLETED_NO);
        }

        // only allowed one value here
        if (defaultInitRef != null) {
            if (Trc.enabled()) Trc.complete(Trc.FINEST, "ignoring value " + url
                    + " : already set to " + defaultInitRef,CLASS,"setDefaultInitRef:350");
            return;
        }

        // The prefix check ignores case. The parsed object is not kept; only the string is stored
        // and later used by string_to_object.
        if (url.toLowerCase().startsWith("corbaloc:")
            || url.toLowerCase().startsWith("corbaname:")) {
            orb.createObjectURL(url.trim());
            defaultInitRef = url;
            if (Trc.enabled()) {Trc.complete(Trc.FINEST, "defaultInitRef set to "+defaultInitRef,CLASS,"setDefaultInitRef:373");}	
        } else {
            throw new org.omg.CORBA.BAD_PARAM(
                    (fromArgs?"-ORBDefaultInitRef ":"com.ibm.CORBA.ORBDefaultInitRef=") + url + "is invalid: must be "
                            + "corbaloc:" + " or "
                            + "corbaname:",
                    1229124134, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * check and create an Initial reference using supplied key and url
     */

    private void createInitRef(String key, String url,boolean fromArgs) {
        if ( Trc.enabled()) Trc.begin1(Trc.FINEST, (fromArgs ? "-ORBInitRef ":"com.ibm.CORBA.ORBInitRef..")+key+"="+url,CLASS,"createInitRef:382");
        // check for already set
        if (initRefs.containsKey(key)) {
            if ( Trc.enabled()) Trc.complete(Trc.FINEST, "ignoring value " + url
                    + ": initial value for " + key + " already set",CLASS,"createInitRef:389");
            return;
        }

        // check parses correctly 
        ObjectURL objectURL = orb.createObjectURL(url);

        // Only non-null ObjectURLs are stored, which resolve_initial_references relies on when it
        // casts the entry.
        if (objectURL == null) {
            throw new org.omg.CORBA.BAD_PARAM(
                    (fromArgs ? "-ORBInitRef ":"com.ibm.CORBA.ORBInitRef..")+ key + "=" + url + ": is invalid",
                    1229124132,
                    CompletionStatus.COMPLETED_NO);
        }

        initRefs.put(key, objectURL);
        if (Trc.enabled()) {Trc.complete(Trc.FINEST, key + "=" + objectURL+" :initial reference set",CLASS,"createInitRef:405");}	
    }

    /** 
     * Names that cannot be registered as local initial references.
     */
    private String[] reservedNames = { "InterfaceRepository",
                                       "SecurityCurrent",
                                       "TransactionCurrent",
                                       "ORBPolicyManager",
                                       "PolicyCurrent",
                                       "ComponentHomeFinder",
                                       "TypeCodeFactory",
                                       "PSS" };
    /**
     * The match is exact and case-sensitive.
     */
    private boolean isReservedName( String name ) {

        for ( int i=0; i < reservedNames.length; i++ )
            if ( name.equals( reservedNames[i] ) )
                return true;

        return false;

    }

    /**
     *  registers a local initial reference
     */
    void register_initial_reference(String id, org.omg.CORBA.Object obj)
            throws org.omg.CORBA.ORBPackage.InvalidName {
        if (Trc.enabled()) {Trc.begin1(Trc.FINEST, id, CLASS,"register_initial_reference:448");}	

        // check valid string sent
        if (id == null || id.equals(""))
            throw new org.omg.CORBA.ORBPackage.InvalidName(
                    "Invalid initial reference id");

        // Reserved names and existing ids are both rejected with the same message. An existing
        // local reference is never replaced.
        if ( isReservedName(id) || localRefs.get(id) != null ) {
            throw new org.omg.CORBA.ORBPackage.InvalidName(id + ":initial reference id already registered");
        }
		
        // ids starting xMBI are reserved for internal use

        if ( ObjectKey.isMBI(id) )
                throw new org.omg.CORBA.ORBPackage.InvalidName( id + ":reference ids starting xMBI are reserved for IBM internal usage");

        if ( obj == null )
           throw new org.omg.CORBA.BAD_PARAM( "null obj encountered registering initial reference", 1330446363,CompletionStatus.COMPLETED_NO ); 

        // Make sure if the NameService is registered, that it is an actual NamingContext
		if ( id.equals("NameService")) { 
           // Only the NameService id is type-checked. Other ids accept any non-null object.
           if ( obj._is_a( org.omg.CosNaming.NamingContextHelper.id()) == false ) {
			 throw new org.omg.CORBA.BAD_PARAM( "The object " + obj.getClass() + " is not an " + "org.omg.CosNaming.NamingContext",1229124143, 
                                                CompletionStatus.COMPLETED_NO);
		   }
		}

        // Stored before publishing, so if publishing throws, the local reference stays registered.
        localRefs.put(id, obj);

        // if obj is a localObject, this is a PI object which isn't needed on the Corba name service.
        if ( (obj instanceof LocalObject) == false ){
           // Local objects are kept only in localRefs; every other object is also published
           // through the ORB.
           orb.publishINSService(id, obj);
        }
        if (Trc.enabled()) {Trc.complete(Trc.FINEST,CLASS,"register_initial_reference:481");}	
    }

}
