/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel), a host that cannot be had.
 * Tells whether inbound data belongs to a channel.
 */
package com.ibm.wsspi.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

public interface Discriminator {
    int YES = 1;
    int NO = 0;
    int MAYBE = -1;

    int discriminate(VirtualConnection vc, Object data);

    void cleanUpState(VirtualConnection vc);

    Class getDiscriminatoryDataType();

    Channel getChannel();

    int getWeight();

    Class getDiscriminatoryType();
}
