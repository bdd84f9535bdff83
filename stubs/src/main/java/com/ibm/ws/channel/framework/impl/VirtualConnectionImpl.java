/*
 * Stand-in for the application server's channel framework (com.ibm.ws.channel.framework.impl), a
 * host that cannot be had: a connection's state map and its read/write/close permissions.
 */
package com.ibm.ws.channel.framework.impl;

import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.base.OutboundApplicationLink;
import com.ibm.wsspi.channel.framework.OutboundVirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VirtualConnectionImpl implements OutboundVirtualConnection {
    private final Map stateMap = Collections.synchronizedMap(new HashMap());
    private boolean reading;
    private boolean writing;
    private boolean closing;
    private ConnectionLink appLink;

    public Map getStateMap() {
        return stateMap;
    }

    /** The top link of the chain this connection runs over (outbound connections). */
    public void setApplicationLink(ConnectionLink link) {
        appLink = link;
    }

    public Object getChannelAccessor() {
        return appLink == null ? null : appLink.getChannelAccessor();
    }

    public void connect(Object address) throws Exception {
        if (!(appLink instanceof OutboundApplicationLink))
            throw new ChannelException("no outbound chain under this connection");
        ((OutboundApplicationLink) appLink).connect(address);
    }

    public synchronized boolean requestPermissionToRead() {
        if (closing) return false;
        reading = true;
        return true;
    }

    public synchronized void setReadStateToDone() {
        reading = false;
        notifyAll();
    }

    /** One write at a time: refused while another write is in progress or a close is asked for. */
    public synchronized boolean requestPermissionToWrite() {
        if (closing || writing) return false;
        writing = true;
        return true;
    }

    public synchronized void setWriteStateToDone() {
        writing = false;
        notifyAll();
    }

    /** Waits up to waitTime for a write in progress to end; a read waiting for data ends with the close. */
    public synchronized boolean requestPermissionToClose(long waitTime) {
        long end = System.currentTimeMillis() + waitTime;
        while (writing) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            try {
                wait(left);
            } catch (InterruptedException e) {
                return false;
            }
        }
        closing = true;
        return true;
    }
}
