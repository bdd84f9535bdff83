package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;

import java.util.Properties;

/**
 * The bootstrap (SINO "INIT" key) server of an ORB: it answers the operations "get" and "list"
 * over the given properties, which map service names to stringified object references. The ORB
 * registers it as the subcontract of bootstrap object keys; the port form also opens a listener
 * on the port, as a naming server does on its initial port.
 */
public class BootstrapServer {
    private static final String CLASS = BootstrapServer.class.getName();

    private final BootstrapRequestHandler handler;

    public BootstrapServer(ORB orb, Properties props) {
        handler = new BootstrapRequestHandler(orb, new BootstrapServiceProperties(props));
        orb.getSubcontractRegistry().registerBootstrapServer(handler);
        if (Trc.enabled())
            Trc.info(Trc.FINE, "bootstrap server registered", CLASS, "<init>");
    }

    public BootstrapServer(ORB orb, int port, Properties props) {
        this(orb, props);
        orb.createListener(port);
    }
}
