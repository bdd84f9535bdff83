/*
 * Stand-in for the application server's channel framework (com.ibm.websphere.channel.framework), a host that cannot be had.
 * The direction of a chain.
 */
package com.ibm.websphere.channel.framework;

public final class FlowType {
    public static final FlowType INBOUND = new FlowType("INBOUND");
    public static final FlowType OUTBOUND = new FlowType("OUTBOUND");

    private final String name;

    private FlowType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
