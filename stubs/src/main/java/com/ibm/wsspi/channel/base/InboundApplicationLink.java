/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.base), a host that cannot be had.
 * A link of an inbound application channel, the top of a chain.
 */
package com.ibm.wsspi.channel.base;

public abstract class InboundApplicationLink extends BaseChannelLink {
    public Object getChannelAccessor() {
        return this;
    }
}
