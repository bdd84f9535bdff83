package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.channel.framework.VirtualConnection;
import java.io.IOException;

/** Told when a queued message write ends. */
public interface GIOPWriteCompletedCallback {
    void completeWrite(VirtualConnection vc, GIOPMessageContext msg);

    void errorWrite(VirtualConnection vc, GIOPMessageContext msg, IOException ioe);
}
