package com.ibm.rmi.channel.giop;

import com.ibm.jtc.orb.nio.CDRInputHandler;

/**
 * The CDR reader of a channel GIOP decoder: it decodes headers and service contexts from the
 * buffer handler its GIOPEncoderInputHandler is given for each of them.
 */
public class GIOPCDRInputHandler extends CDRInputHandler {
    private static final long serialVersionUID = 0L;

    public GIOPCDRInputHandler(GIOPEncoderInputHandler owner) {
        super(owner);
    }
}
