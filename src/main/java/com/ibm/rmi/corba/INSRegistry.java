package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.Trc;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * The services an ORB publishes under INS object keys (ORB.register_initial_reference): a
 * corbaloc URL such as corbaloc::host:port/NameService sends the key "NameService" to this ORB,
 * whose subcontract registry finds here the INSAgent that forwards the client to the object.
 */
public class INSRegistry {
    private static final String CLASS = INSRegistry.class.getName();

    private final com.ibm.rmi.iiop.ORB orb;
    /** INS key (the key bytes as ISO 8859-1 text, as Corbaloc makes them) to its INSAgent. */
    private final Map agents = new HashMap();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    /** Publishes obj under the key id; a later registration under the same id replaces it. */
    public synchronized void registerService(String id, org.omg.CORBA.Object obj) {
        if (Trc.enabled())
            Trc.info(Trc.FINE, "INS service ", id, CLASS, "registerService");
        agents.put(id, new INSAgent(orb, id, obj));
    }

    /** The agent of the service published under the object key, or null. */
    public synchronized ServerSubcontract getSubcontract(byte[] objectKey) {
        try {
            return (ServerSubcontract) agents.get(new String(objectKey, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            return (ServerSubcontract) agents.get(new String(objectKey));
        }
    }
}
