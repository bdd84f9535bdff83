/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.base), a host that cannot be had.
 * A link of an inbound protocol channel: ready() is called when data arrives.
 */
package com.ibm.wsspi.channel.base;

public abstract class InboundProtocolLink extends BaseChannelLink {
}
