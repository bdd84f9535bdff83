/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.base), a host that cannot be had.
 * The base of inbound protocol channels: holds the configuration.
 */
package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.ChannelData;

public abstract class InboundProtocolChannel implements Channel {
    private ChannelData config;

    public InboundProtocolChannel(ChannelData config) {
        this.config = config;
    }

    public ChannelData getConfig() {
        return config;
    }

    public String getName() {
        return config.getName();
    }

    public void update(ChannelData config) {
        this.config = config;
    }
}
