/*
 * Stand-in for the application server's channel framework (com.ibm.websphere.channel.framework), a host that cannot be had.
 * A named group of chains. Only the members the ORB calls.
 */
package com.ibm.websphere.channel.framework;

public interface ChainGroupData {
    String getName();

    ChainData[] getChains();
}
