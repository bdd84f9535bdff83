/*
 * Stand-in for the application server's channel framework (com.ibm.websphere.channel.framework), a host that cannot be had.
 * The configuration of a channel. Only the members the ORB calls.
 */
package com.ibm.websphere.channel.framework;

import java.util.Map;

public interface ChannelData {
    String getName();

    Class getFactoryType();

    Map getPropertyBag();
}
