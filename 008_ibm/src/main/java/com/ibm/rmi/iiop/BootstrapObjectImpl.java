/*
 * Serves bootstrap lookups: get maps a name through the BootstrapServiceProperties given at
 * construction to a stringified object reference and turns it into a live reference with the ORB,
 * while list returns every known name.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Define a class that implements the BootstrapServer interface.
 */
final class BootstrapObjectImpl extends ObjectImpl {
    private static String[] ids = { "IDL:ibm.com/BootstrapServer:1.0" };

    @Override
    public String[] _ids() {
        // A copy is returned so callers cannot change the shared static repository id array.
        return ids.clone();
    }

    private BootstrapServiceProperties props;

    private ORB orb;

    public BootstrapObjectImpl(ORB orb, BootstrapServiceProperties props) {
        this.orb = orb;
        this.props = props;
    }

    public org.omg.CORBA.Object get(String name) {
        org.omg.CORBA.Object result = null;
        // A name with no entry leaves nameString null, so no conversion is tried and get returns
        // null, the same result as a failed conversion.
        String nameString = props.get(name);
        if (nameString != null) {
            try {
                result = orb.string_to_object(nameString);
            } catch (SystemException sex) {
                // The failure is only logged; the caller gets null.
                ORBRas.orbTrcLogger.exception(4104L, this, "get:511", sex);
            }
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "get:519", "BootstrapRequestHandler: get(" + name + ")"
                                                                    + " -> " + nameString);
        }
        return result;
    }

    public String[] list() {
        String[] result = props.keys();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "list:537", "BootstrapRequestHandler: list()" + " ->"
                                                                    + result.length + " entries.");
        }
        return result;
    }

}
