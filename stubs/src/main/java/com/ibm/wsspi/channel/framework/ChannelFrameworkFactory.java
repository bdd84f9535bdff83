/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.framework), a host that cannot be had.
 * Hands out the one framework of this JVM.
 */
package com.ibm.wsspi.channel.framework;

import com.ibm.ws.channel.framework.impl.ChannelFrameworkImpl;

public class ChannelFrameworkFactory {
    private static ChannelFramework framework;

    public static synchronized ChannelFramework getChannelFramework() {
        if (framework == null)
            framework = new ChannelFrameworkImpl();
        return framework;
    }
}
