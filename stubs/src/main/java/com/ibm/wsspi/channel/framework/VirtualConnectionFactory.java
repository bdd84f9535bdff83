/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.framework), a host that cannot be had.
 * Opens connections over an outbound chain.
 */
package com.ibm.wsspi.channel.framework;

import com.ibm.wsspi.channel.framework.exception.ChainException;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

public interface VirtualConnectionFactory {
    String getName();

    VirtualConnection createConnection() throws ChannelException, ChainException;
}
