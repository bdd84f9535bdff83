/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.base), a host that cannot be had.
 * A link of an outbound protocol channel: connect() connects the link below, then runs postConnectProcessing.
 */
package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.framework.VirtualConnection;

public abstract class OutboundProtocolLink extends BaseChannelLink {
    public void connect(Object address) throws Exception {
        Object below = getDeviceLink();
        if (below instanceof OutboundProtocolLink)
            ((OutboundProtocolLink) below).connect(address);
        postConnectProcessing(getVirtualConnection());
    }

    public void ready(VirtualConnection vc) {
        if (getApplicationCallback() != null)
            getApplicationCallback().ready(vc);
    }

    protected abstract void postConnectProcessing(VirtualConnection vc);
}
