/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.framework), a host that cannot be had.
 * One connection as seen by all channels of a chain. Only the members the ORB calls.
 */
package com.ibm.wsspi.channel.framework;

import java.util.Map;

public interface VirtualConnection {
    Map getStateMap();

    boolean requestPermissionToRead();

    void setReadStateToDone();

    boolean requestPermissionToWrite();

    void setWriteStateToDone();

    boolean requestPermissionToClose(long waitTime);
}
