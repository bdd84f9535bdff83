package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContextList;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/** One GIOP message with its body buffers, as it travels through the channels. */
public interface GIOPMessageContext {
    int getType();

    com.ibm.CORBA.iiop.Message getMessage();

    int getRequestId();

    Object getRequestIdToken();

    boolean isResponseExpected();

    boolean isFragmentToFollow();

    ServiceContextList getServiceContexts() throws UnsupportedOperationException;

    WsByteBuffer[] getSendingContextBytes() throws UnsupportedOperationException;

    IOR getCurrentIOR() throws UnsupportedOperationException;

    IOR getInitialIOR() throws UnsupportedOperationException;

    /** Gives the buffers back to the pool. */
    void release();
}
