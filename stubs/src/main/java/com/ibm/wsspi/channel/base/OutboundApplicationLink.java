/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.base), a host that cannot be had.
 * A link of an outbound application channel, the top of a chain.
 */
package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.framework.VirtualConnection;

public abstract class OutboundApplicationLink extends BaseChannelLink {
    public void connect(Object address) throws Exception {
        Object below = getDeviceLink();
        if (below instanceof OutboundProtocolLink)
            ((OutboundProtocolLink) below).connect(address);
        postConnectProcessing(getVirtualConnection());
    }

    public Object getChannelAccessor() {
        return this;
    }

    public void ready(VirtualConnection vc) {
    }

    protected abstract void postConnectProcessing(VirtualConnection vc);
}
