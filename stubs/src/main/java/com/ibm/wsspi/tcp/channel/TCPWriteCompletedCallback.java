/*
 * Stand-in for the application server's TCP channel (com.ibm.wsspi.tcp.channel), a host that cannot be had.
 * Told when a queued write ends.
 */
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;
import java.io.IOException;

public interface TCPWriteCompletedCallback {
    void complete(VirtualConnection vc, TCPWriteRequestContext wrc);

    void error(VirtualConnection vc, TCPWriteRequestContext wrc, IOException ioe);
}
