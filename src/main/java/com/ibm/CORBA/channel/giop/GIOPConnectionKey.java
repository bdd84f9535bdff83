package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.GIOPConnectionProfile;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;

/** Where an outbound GIOP connection goes, and the chain that makes it. */
public interface GIOPConnectionKey {
    VirtualConnectionFactory getVirtualConnectionFactory();

    GIOPConnectionProfile getGIOPConnectionProfile();

    String getRemoteHost();

    int getRemotePort();

    /** Records the connection made for this key. */
    void addConnection(GIOPConnectionContext connection);
}
