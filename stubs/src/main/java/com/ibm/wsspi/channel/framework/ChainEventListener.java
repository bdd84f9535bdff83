/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.framework), a host that cannot be had.
 * Told of the life-cycle events of a chain.
 */
package com.ibm.wsspi.channel.framework;

import com.ibm.websphere.channel.framework.ChainData;

public interface ChainEventListener {
    void chainInitialized(ChainData chain);

    void chainStarted(ChainData chain);

    void chainStopped(ChainData chain);

    void chainUpdated(ChainData chain);

    void chainDestroyed(ChainData chain);
}
