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

    /** The partner's codebase reference, decoded from its bytes if not known yet. */
    com.ibm.CORBA.iiop.IOR getCodeBaseRef(WsByteBuffer[] codeBaseRefBytes);

    /** Keeps a decoded codebase reference (and its bytes) for the connection. */
    void cacheCodeBaseRef(com.ibm.CORBA.iiop.IOR codeBaseRef, WsByteBuffer[] codeBaseRefBytes);
}
