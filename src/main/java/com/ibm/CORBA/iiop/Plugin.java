package com.ibm.CORBA.iiop;

/**
 * An ORB plug-in, named by com.ibm.CORBA.ORBPluginClass.&lt;class&gt; or a default of the ORB. The
 * plug-in registry makes it with its no-arg constructor and calls init once the ORB is set up.
 */
public interface Plugin {
    public void init(ORB orb);
}
