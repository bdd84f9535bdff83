package com.ibm.rmi.util;

/**
 * The interoperability switches of one ORB: behaviours kept for partners that need them, each
 * turned on by an ORB property. NO_IBM_ORB is used by streams with no ORB of this vendor; it has
 * every switch off.
 */
public class Interop {

    /** One switch, read from the ORB property of its name. */
    public static final class Switch {
        private final String property;
        private volatile boolean inUse;

        Switch(String property) {
            this.property = property;
        }

        public boolean inUse() {
            return inUse;
        }
    }

    public static final Interop NO_IBM_ORB = new Interop(null);

    /** Java chars and bytes sent as raw octets (before OMG issue 4591). */
    public final Switch omg4591 = new Switch("com.ibm.CORBA.UseOMG4591");

    /** Repository ids sent in the transmission code set and kept escaped. */
    public final Switch useAlternativeRepIDEncoding = new Switch("com.ibm.CORBA.UseAlternativeRepIDEncoding");

    private final Switch[] switches = { omg4591, useAlternativeRepIDEncoding };

    private final com.ibm.CORBA.iiop.ORB orb;

    public Interop(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /**
     * Sets each switch from the ORB's property of the same name: true, yes, on, enable or enabled
     * (any case) turns it on; any other value, or none, turns it off.
     */
    public void readProperties() {
        if (orb == null)
            return;
        for (int i = 0; i < switches.length; i++) {
            String value = orb.getProperty(switches[i].property);
            switches[i].inUse = value != null
                && value.trim().matches("(?i)(true|yes|on|enable|enabled)");
        }
    }
}
