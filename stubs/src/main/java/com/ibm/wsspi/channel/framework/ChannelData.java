/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.framework), a host that cannot be had.
 * A channel's own view of its configuration.
 */
package com.ibm.wsspi.channel.framework;

public interface ChannelData extends com.ibm.websphere.channel.framework.ChannelData {
    String getExternalName();

    int getDiscriminatorWeight();
}
