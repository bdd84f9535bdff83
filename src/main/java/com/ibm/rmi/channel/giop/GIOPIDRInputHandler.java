package com.ibm.rmi.channel.giop;

import com.ibm.jtc.orb.nio.IDRInputHandler;

/**
 * The IDR (schema) reader of a channel GIOP decoder, for partners that use schemas: it decodes
 * from the buffer handler its GIOPEncoderInputHandler is given for each message part.
 */
public class GIOPIDRInputHandler extends IDRInputHandler {
    private static final long serialVersionUID = 0L;

    public GIOPIDRInputHandler(GIOPEncoderInputHandler owner) {
        super(owner);
    }
}
