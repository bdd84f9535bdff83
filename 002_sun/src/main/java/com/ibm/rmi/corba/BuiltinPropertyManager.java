/*
 * Builds an ORB's initial property set from a fixed list of property names. The constructor asks
 * the ORB to read the properties inside a privileged action, passing this manager, the full name
 * list and the subset of names whose values are URLs. The result is installed as the initial
 * properties, and getProperties later hands that inherited props field to package code.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.DefaultPropertyManager;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

/**
 * This class is used to filter out JavaIDL properties that are meant to be used by the RMI-IIOP ORB.
 */
public class BuiltinPropertyManager
        extends DefaultPropertyManager
{
    /**
     * Names handed to orb.readProperties through getPropertyNames; every property the constructor
     * reads must appear here.
     */
    private static final String[] JavaIDLPropertyNames =
    { "com.ibm.CORBA.BootstrapHost",
      "com.ibm.CORBA.BootstrapPort",
      "com.ibm.CORBA.InitialReferencesURL",
      "com.ibm.CORBA.ListenerPort",
      "com.ibm.CORBA.LocalHost",
      "org.omg.CORBA.ORBInitialHost",
      "org.omg.CORBA.ORBInitialPort",
      "org.omg.CORBA.ORBInitialServices",
      "com.sun.CORBA.ORBServerPort",
      "com.sun.CORBA.ORBServerHost",
      "com.ibm.CORBA.AcceptTimeout",
      "com.ibm.CORBA.ServerId",
      "com.ibm.CORBA.Debug",
      "com.ibm.CORBA.Debug.Output",
      "com.ibm.CORBA.CommTrace",
      "com.ibm.CORBA.CommTraceSplit",
      "com.ibm.CORBA.RasManager",
      "com.ibm.CORBA.ORBCharEncoding",
      "com.ibm.CORBA.ORBWCharDefault",
      "com.ibm.CORBA.BufferSize",
      "com.ibm.CORBA.FragmentSize",
      "com.ibm.CORBA.requestRetriesCount",
      "com.ibm.CORBA.requestRetriesDelay",
      "com.ibm.CORBA.RequestTimeout",
      "com.ibm.CORBA.LocateRequestTimeout",
      "com.ibm.CORBA.FragmentTimeout",
      "com.ibm.CORBA.enableClientCallbacks",
      "com.ibm.CORBA.enableLocateRequest",
      "com.ibm.CORBA.MaxOpenConnections",
      "com.ibm.CORBA.MinOpenConnections",
      "com.ibm.CORBA.NoLocalInterceptors",
      "com.ibm.CORBA.ShortExceptionDetails",
      "com.ibm.CORBA.ServerSocketQueueDepth"
    };

    /**
     * Both entries also appear in JavaIDLPropertyNames; this shorter list only marks which of
     * those names hold URL values.
     */
    private static final String[] JavaIDLURLPropertyNames =
    { "com.ibm.CORBA.InitialReferencesURL",
      "org.omg.CORBA.ORBInitialServices",
    };

    BuiltinPropertyManager(final ORB orb)
    {
	super();
	// The read runs under doPrivileged, so permission checks stop at this class rather than also
	// requiring the application code that created the ORB to hold property-read rights.
	setInitialProperties
            ((Properties) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    // The name lists come through the public getters, so a subclass overriding
                    // them changes what is read even though this runs during construction.
                    return orb.readProperties(BuiltinPropertyManager.this,
                                              getPropertyNames(),
                                              getAppletURLPropertyNames());
                }
            }));
    }

    public String[] getPropertyNames()
    {
	return JavaIDLPropertyNames;
    }

    public String[] getAppletURLPropertyNames()
    {
	return JavaIDLURLPropertyNames;
    }

    /**
     * Returns the props field inherited from DefaultPropertyManager, which is filled from what
     * setInitialProperties received in the constructor.
     */
    Properties  getProperties() {
        return props;
    }
}
