package com.ibm.rmi.iiop;

import java.io.IOException;

/**
 * A GIOP header that cannot be served: bad magic, or a GIOP version (or a use of it) this ORB does
 * not accept. The receiver answers it with a MessageError message.
 */
public class GIOPVersionException extends IOException {
    private static final long serialVersionUID = 1L;

    public GIOPVersionException() {
        super();
    }

    public GIOPVersionException(String message) {
        super(message);
    }
}
