/*
 * Stand-in for the application server's TCP channel (com.ibm.wsspi.tcp.channel), a host that cannot be had.
 * Told when a queued read ends.
 */
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;
import java.io.IOException;

public interface TCPReadCompletedCallback {
    void complete(VirtualConnection vc, TCPReadRequestContext rrc);

    void error(VirtualConnection vc, TCPReadRequestContext rrc, IOException ioe);
}
