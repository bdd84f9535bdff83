package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;

import java.util.HashMap;
import java.util.Properties;

final class BootstrapServiceProperties {
    private static final String CLASS = BootstrapServiceProperties.class.getName();

    private HashMap allProps;

    public BootstrapServiceProperties(Properties props) {
	if (props == null) {
	    // A null Properties gives an empty map, so get returns null and keys returns an empty
	    // array.
	    allProps = new HashMap(0);
	} else {
	    // Create a hashmap that can contain as many entries as
	    // the 'props' object because we're going to add all the
	    // entries of "props".
	    allProps = new HashMap(props.size());
	    // Only the entries held directly in props are copied; defaults chained behind props are
	    // not. Later changes to props are not seen.
	    allProps.putAll(props);
	}

	if (Trc.enabled()) 
	    Trc.info(Trc.FINEST, allProps.toString(), CLASS, "<init>160");
    }

    public String get(String key) {
	return (String)allProps.get(key);
    }

    /**
     * Returns a new array on each call, in HashMap iteration order.
     */
    public String[] keys() {
	return (String[])allProps.keySet().toArray(
	    new String[allProps.size()]);
    }
}
