/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.base), a host that cannot be had.
 * The common part of connection links: the connection and the links above and below.
 */
package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

public abstract class BaseChannelLink implements ConnectionLink {
    protected VirtualConnection vc;
    private ConnectionLink deviceLink;
    private ConnectionLink appLink;

    public void init(VirtualConnection vc) {
        this.vc = vc;
    }

    public VirtualConnection getVirtualConnection() {
        return vc;
    }

    public ConnectionLink getDeviceLink() {
        return deviceLink;
    }

    public void setDeviceLink(ConnectionLink link) {
        deviceLink = link;
    }

    public ConnectionLink getApplicationCallback() {
        return appLink;
    }

    public void setApplicationCallback(ConnectionLink link) {
        appLink = link;
    }

    public void close(VirtualConnection vc, Exception e) {
        if (deviceLink != null)
            deviceLink.close(vc, e);
    }

    public void destroy(Exception e) {
        vc = null;
    }
}
