package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/** What a GIOP connection has negotiated: code sets, partner version, stream format, codebase. */
public interface GIOPConnectionInfo {
    int getCharCodeSet();

    int getWCharCodeSet();

    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();

    byte getStreamFormatVersion();

    com.ibm.rmi.IOR getCodeBaseRef(WsByteBuffer[] codeBaseRefBytes);
}
