package com.ibm.rmi.iiop;

/**
 * The GIOP MessageError message (header only), sent back when a message cannot be understood,
 * such as one of a GIOP version this ORB does not serve.
 */
public class MessageErrorMessage extends Message {
    private static final long serialVersionUID = 1L;

    public MessageErrorMessage() {
    }

    public MessageErrorMessage(byte major, byte minor) {
        super(major, minor);
        setType(GIOPMessageError);
    }
}
