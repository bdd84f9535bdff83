package com.ibm.CORBA.channel.giop;

/** When the next read of a connection is handed to another thread: before or after dispatch. */
public final class GIOPReadSchedulingPolicy {
    public static final GIOPReadSchedulingPolicy EARLY = new GIOPReadSchedulingPolicy("EARLY");
    public static final GIOPReadSchedulingPolicy LATE = new GIOPReadSchedulingPolicy("LATE");

    private final String name;

    private GIOPReadSchedulingPolicy(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
