package com.ibm.CORBA.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;

/** The ORB's end of a call over the channels: it gets the messages and errors of its calls. */
public interface CallLink {
    void processMessage(GIOPMessageContext msg);

    void errorResponse(Exception e);

    void setGIOPConnectionContext(GIOPConnectionContext ctx);

    GIOPConnectionContext getGIOPConnectionContext();

    void destroy(Exception e);
}
