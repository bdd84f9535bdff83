package com.ibm.CORBA.channel.giop;

import java.io.IOException;

/** The request a channel read or write belongs to was cancelled. */
public class CancelRequestException extends IOException {
    private static final long serialVersionUID = 1L;

    public CancelRequestException(String message) {
        super(message);
    }
}
