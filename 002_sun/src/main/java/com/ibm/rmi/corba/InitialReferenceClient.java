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
 * This class provides an implementation of the
 * resolve_initial_references call on ORB.  It make liberal use of
 * options to search for the entry.  We want to allow the user a way
 * to "force" a set of objrefs rather than having to wait for a lookup
 * operation.
 */
public class InitialReferenceClient
    extends InitialNamingClient
{
    // If set, add to all resolve_initial_reference calls.
    private String defaultInitRef = null;
    // Lookup table for resolve_initial_reference: hash from object
    // keys to ObjectURL.
    private Hashtable initRefs = new Hashtable();
    // Lookup table for resolve_initial_reference: hash from object
    // keys to objrefs: cache set at register_initial_reference.
    private Hashtable localRefs = new Hashtable();

    private static final String initRefParm = "-ORBInitRef";
    private static final String defaultInitRefParm = "-ORBDefaultInitRef";

    private static final String initRefProperty = "com.ibm.CORBA.ORBInitRef.";
    private static final String defaultInitRefProperty = "com.ibm.CORBA.ORBDefaultInitRef";

    InitialReferenceClient(ORB orb)
    {
        super(orb);
    }

    String[] list_initial_services()
    {
        // The HashSet merges names from every source, so an id known in more than one place is
        // listed once.
        HashSet allServices = new HashSet(initRefs.keySet());
        allServices.addAll(localRefs.keySet());
 
        // If the superclass lookup fails, the failure is only logged and the names gathered so far
        // are still returned.
        try {
   	    allServices.addAll(Arrays.asList(super.list_initial_services()));
        }
        catch(Exception ex) {
            ORBRas.orbTrcLogger.exception(4104, this, "list_initial_services:96", ex);
        }
        
        String[] results = new String[allServices.size()];
        return (String[])allServices.toArray(results);
    }

    protected org.omg.CORBA.Object resolve_initial_references(String id)
        throws InvalidName
    {
        // Collect a exception to be used in case we cannot resolve
        // id as other than an invalid name.
        RuntimeException pendingRuntimeException = null;

        // Lookup order is: explicit init refs, then locally registered refs, then the default init
        // ref, then the superclass. The first success wins, so a registered local ref can be
        // shadowed by an init ref with the same id.
        if (initRefs.containsKey(id)) 
            try {
                ObjectURL iorURL = (ObjectURL)initRefs.get(id);
                // A rir URL whose key is its own id would resolve back to this same entry and
                // never end.
                if ((iorURL.isRir()) && ((iorURL.getKeyString()).equals(id))) {
                    // This is a rir object that points to itself,
                    // and we should throw, rather than
                    // looping, as if reference wasn't set in the first place.
                    if (ORBRas.isTrcLogging) 
                        ORBRas.orbTrcLogger.trace(4112, this, "resolve_initial_references:129", "rir object " + id + " points to itself : throwing BAD_PARAM");
                    throw new org.omg.CORBA.BAD_PARAM("rir object " + id + 
                                                      " points to itself",
                                                      org.omg.CORBA.OMGVMCID.value | 10,
                                                      org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                }

                return iorURL.resolve((com.ibm.CORBA.iiop.ORB)orb);
            }
            catch (RuntimeException ex) {
                // Kept so that, if every later source fails, the caller sees this failure instead
                // of a generic one.
                pendingRuntimeException = ex;
                ORBRas.orbTrcLogger.exception(4104, this, "resolve_initial_references:142", ex);
            }

        // We have registered a localobj as an initial reference
        if (localRefs.containsKey(id))
            return (org.omg.CORBA.Object)localRefs.get(id);

        if (defaultInitRef != null)
            try {
                // For example, "corbaloc::h:2809" with id "NameService" gives
                // "corbaloc::h:2809/NameService". setDefaultInitRef rejects any '/', so this is
                // the only separator.
                return orb.string_to_object(defaultInitRef + '/' + id);
            }
            catch (RuntimeException ex) {
                // Only the first failure is kept, so an init-ref failure takes priority over a
                // default-ref failure.
                if (pendingRuntimeException == null)
                    pendingRuntimeException = ex;
                ORBRas.orbTrcLogger.exception(4104, this, "resolve_initial_references:158", ex);
            }

        try
            {
                return super.resolve_initial_references(id);
            }
        catch (RuntimeException ex)
            {
                // A saved failure from an earlier source is more specific than the superclass
                // failure, so it is thrown instead.
                ORBRas.orbTrcLogger.exception(4104, this, "resolve_initial_references:177", ex);
                // Throw the previous runtime exception we may have saved, otherwise 
                // the last one we got.
                throw (pendingRuntimeException != null)
                    ? pendingRuntimeException
                    : ex;
            }
        catch (InvalidName ex)
            {
                // An earlier runtime failure means the id was known but broken, so that failure is
                // reported rather than InvalidName.
                ORBRas.orbTrcLogger.exception(4104, this, "resolve_initial_references:187", ex);
                // Throw the previous runtime exception we may have saved, otherwise 
                // the exception we got.
                if (pendingRuntimeException != null)
                    throw pendingRuntimeException;
                throw ex;
            }
    }

    // This is a callback used by the ORBSingleton/ORBImpl to set the
    // default init refs. 
    void setDefaultRefs(String[] argv)
    {
        // If argv is null, there is nothing to do.
        if (argv == null)
            return;

        // We look for -ORBDefaultInitRef and -ORBInitRef parms.
        // Values that themselves look like -ORB parameters are ignored.
        for (int i=0; (i+1) < argv.length; i++) {
            // The flags are matched ignoring case. withNoEqual can only be true when the argument
            // is not -ORBInitRef.
            boolean withEqual = initRefParm.equalsIgnoreCase(argv[i]);
            boolean withNoEqual = withEqual
                ? false
                : defaultInitRefParm.equalsIgnoreCase(argv[i]);

            if (withEqual | withNoEqual) {
                // A value that looks like an -ORB flag is skipped here and is examined as a flag
                // on the next pass. The loop bound means a flag given as the last argument is
                // ignored.
                String s = argv[i+1].trim();
 
                // Is this argument itself looking like a parameter?
                if (s == null || s.length() == 0 || s.toUpperCase().startsWith("-ORB"))
                    continue;

                if (withEqual) {
                    int e = s.indexOf('=');
                    // The cases rejected are a missing '=', an empty id (e == 0) and an empty URL.
                    // The split is at the first '=', so the URL part may contain more '='
                    // characters.
                    if ( e == -1 || e == 0 || e+1 == s.length()) {
                        throw new BAD_PARAM(argv[i] +" " + s + " should be <ObjectID>=<ObjectURL>", 1229124131,
                                            CompletionStatus.COMPLETED_NO);
                    }
                    // This is a -ORBInitRef parameter.
                    createInitRef(s.substring(0, e).trim(),
                                  s.substring(e+1).trim(),
                                  true);
                }
                else if (withNoEqual) {
                    // This is a -ORBDefaultInitRef parameter.
                    setDefaultInitRef(s, true);
                }
            }
        }
    }

    // This is a callback used by the ORBSingleton/ORBImpl to set the
    // default init refs, based on property values. The ORB params
    // values take precedence.
    void setDefaultRefsFromProperties(Properties props)
    {
        String rethis = "setDefaultRefsFromProperties";
        // If props is null, there is nothing to do.
        if (props == null)
            return;

        // We look for com.ibm.CORBA.ORBDefaultInitRef and com.ibm.CORBA.ORBInitRef properties
        String initRef = props.getProperty(defaultInitRefProperty);
        // If a default ref was already set from the arguments, the property is ignored. Arguments
        // only win when setDefaultRefs runs before this method.
        if (initRef != null && defaultInitRef == null) 
            setDefaultInitRef(initRef, false);
        else 
            if (ORBRas.isTrcLogging) { 
                ORBRas.orbTrcLogger.trace(4112, this, rethis+":272", 
                                          defaultInitRefProperty+
                                          '='+initRef+
                                          ", has already been registered as and ORB parameter. (1)");
            }

        // keys() lists only entries held directly in this table and not the Properties defaults,
        // although getProperty below does consult the defaults.
        Enumeration propKeys = props.keys();

        // Iterate through the property keys,
        // parsing ones containing the init ref property header
        while (propKeys.hasMoreElements()) {
            try {
                // A key that is not a String throws ClassCastException here, and that key is
                // skipped.
                String propKey = (String)propKeys.nextElement();

                // The prefix can appear anywhere in the key, and the id is whatever follows it.
                // For example, "com.ibm.CORBA.ORBInitRef.NameService" gives "NameService".
                int target = propKey.indexOf(initRefProperty);

                if (target != -1 ) { 
                    target = target + initRefProperty.length();
                    String objectID = propKey.substring(target);
                    // This is a -ORBInitRef parameter.
                    createInitRef(objectID,
                                  props.getProperty(propKey),
                                  false);
                }
            } catch (ClassCastException e) {
                // Do nothing with this exception when iterating
            }
        }
    }

    /**
     * The default ref must contain no '/' and must start with corbaloc: or corbaname:. It must
     * also parse as an ObjectURL before it replaces the current value.
     */
    private void setDefaultInitRef(String defaultRef, boolean fromInit)
    {
        String rethis = "setDefaultInitRef";
        // resolve_initial_references appends "/" plus the id, so a '/' here would produce a
        // malformed URL.
        if (defaultRef.indexOf('/') != -1) {
            throw new BAD_PARAM((fromInit ? (defaultInitRefParm + " ") : (defaultInitRefProperty + "=")) + 
                                defaultRef + ": should not contain a /", 
                                1229124133, 
                                CompletionStatus.COMPLETED_NO);
        }

        // The prefix is compared ignoring case.
        if (defaultRef.toLowerCase().startsWith("corbaloc:")
            || defaultRef.toLowerCase().startsWith("corbaname:"))
            ;
        else {
            throw new BAD_PARAM((fromInit ? defaultInitRefParm : defaultInitRefProperty) + " must be " +
                                "corbaloc:" + " or " +
                                "corbaname:",
                                1229124134,
                                CompletionStatus.COMPLETED_NO);
        }

        // This throws BAD_PARAM on failure.
        orb.createObjectURL(defaultRef.trim());
        defaultInitRef = defaultRef;
        if (ORBRas.isTrcLogging) 
            ORBRas.orbTrcLogger.trace(4112, this, rethis+":330", (fromInit ? "-ORBDefaultInitRef:" : (defaultInitRefProperty+ "=")) + defaultRef);
    }

    private void createInitRef(String objectID, String ref, boolean fromInit)
    {
        String rethis = "createInitRef";

        // The first registration of an id wins and later duplicates are only traced. Arguments are
        // processed before properties, so arguments take precedence.
        if (initRefs.containsKey(objectID)) {
            if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.trace(4112, this, rethis+":344", (fromInit ? (initRefParm + ":" + objectID) : (initRefProperty+"."+objectID)) +
                                          '=' + ref + ", has already been registered as and ORB parameter. (2)");
            return;
        }

        // A null result is treated as an invalid URL and reported as BAD_PARAM.
        ObjectURL url = orb.createObjectURL(ref);
        if (url == null) {
            throw new BAD_PARAM((fromInit ? initRefParm +" " : initRefProperty + ".") + objectID + " objectURL is invalid", 1229124132,
                                CompletionStatus.COMPLETED_NO);
        }

        initRefs.put(new String(objectID), url);
        if (ORBRas.isTrcLogging) 
            ORBRas.orbTrcLogger.trace(4112, this, rethis+":364", (fromInit ? initRefParm + ":" + objectID : initRefProperty+"."+objectID) +
                                      '=' + url);
    }

    // Names disallowed for register_initial_reference
    private String[] reservedNames = {
        "RootPOA", "POACurrent", "InterfaceRepository",
        "SecurityCurrent", "TransactionCurrent", "DynAnyFactory",
        "ORBPolicyManager", "PolicyCurrent", "ComponentHomeFinder",
        "TypeCodeFactory", "PSS"};
    
    /**
     * Names are compared exactly, so the comparison is case-sensitive.
     */
    private boolean isReservedName(String name)
    {
        for (int nm = 0; nm < reservedNames.length; nm++)
        {
            if (name.equals(reservedNames[nm]))
                return true;
        }
        return false;
    }

    void register_initial_reference(String id, org.omg.CORBA.Object obj)
        throws InvalidName
    {
        String rethis = "register_initial_reference";
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100, this, rethis+":412", id);
        
        // Id problems raise InvalidName and are checked before the null-object test, which raises
        // BAD_PARAM.
        if (id == null || id.equals(""))
            throw new InvalidName("Invalid initial reference id");

        if (isReservedName(id))
            throw new InvalidName("Initial reference id already registered");
        
        // Since we don't allow re-registration, we check it already exists
        // then throw.

        if (localRefs.get(id) != null)
            throw new InvalidName("Initial reference id already registered");
            
        if (obj == null)
            throw new BAD_PARAM("null obj encountered registering initial reference",
                                org.omg.CORBA.OMGVMCID.value | 27,
                                CompletionStatus.COMPLETED_NO);


        // If we register_initial_ref("NameService", obj) we
        // have to ensure obj is a NamingContext.

        if (id.equals("NameService") && !obj._is_a(NamingContextHelper.id()))
            throw new BAD_PARAM("The NameService object is not an org.omg.CosNaming.NamingContext");
        
        // Only objects that are not LocalObject instances are also registered with the INS
        // registry.
        localRefs.put(id, obj);
        
        // Register with the local name service, if we are
        // an iiop objref (local are only "local" and are never registered
        // with the server side name service.

        if (!(obj instanceof LocalObject))
            orb.getINSRegistry().registerService(id, obj);

        if (ORBRas.isTrcLogging) 
            ORBRas.orbTrcLogger.exit(4100, this, rethis+":442");
    }
}
