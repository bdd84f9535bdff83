/*
 * Servant for the bootstrap service. get turns the stringified reference stored under a key into
 * an object reference through the ORB, and list returns the stored keys; BootstrapRequestHandler
 * calls both.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;

final class BootstrapObjectImpl extends org.omg.CORBA.portable.ObjectImpl {
    private static final String CLASS = BootstrapObjectImpl.class.getName();
    private static String[] __ids = {"IDL:ibm.com/BootstrapServer:1.0"};
    private BootstrapServiceProperties props;
    private ORB orb;
    public String[] _ids() {
	// Hands out a copy so callers cannot alter the shared static array.
	return __ids.clone();
    }

    public BootstrapObjectImpl(ORB orb,
			       BootstrapServiceProperties props) {
	this.orb = orb;
	this.props = props;
    }

    public org.omg.CORBA.Object get(String key) {
	String value = props.get(key);
	org.omg.CORBA.Object obj = null;

	if(value != null) {
	    try {
		obj = orb.string_to_object(value);
	    } catch(org.omg.CORBA.SystemException e) {
		// A failed conversion is logged and get returns null, the same as for an unknown key.
		Trc.ffdc(e, CLASS, "get485");
	    }
	}

	if (Trc.enabled()) 
	    Trc.info(Trc.FINEST, "BootstrapRequestHandler: get(" + key + ") -> " + value, CLASS, "get491");
	return obj;
    }

    public String[] list() {
	String[] keys = props.keys();
	
	if (Trc.enabled()) 
	    Trc.info(Trc.FINEST, "BootstrapRequestHandler: list() ->" + keys.length + " entries.", CLASS, "list503");
	return keys;
    }
}
