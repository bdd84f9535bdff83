package com.ibm.rmi.corba;

/**
 * The ORB's transport mode: the pluggable socket transport (PLUGGABLE, the default) or the channel
 * framework (CFW). The property com.ibm.CORBA.TransportMode names a mode by its toString; the
 * plug-ins the ORB is given may decide it (ORB.decideTransportMode).
 */
public class TransportPolicy {
    public static final TransportPolicy CFW = new TransportPolicy("CFW");
    public static final TransportPolicy PLUGGABLE = new TransportPolicy("PLUGGABLE");
    public static final TransportPolicy DEFAULT = PLUGGABLE;

    private final String name;
    private TransportPolicy mode;

    private TransportPolicy(String name) {
        this.name = name;
    }

    /** An ORB's policy, starting in the DEFAULT mode. */
    public TransportPolicy() {
        this.name = null;
        this.mode = DEFAULT;
    }

    public TransportPolicy getMode() {
        return mode;
    }

    public void setMode(TransportPolicy mode) {
        this.mode = mode;
    }

    public String toString() {
        return name != null ? name : "TransportPolicy(" + mode + ")";
    }
}
