package com.ibm.CORBA.channel.giop;

import java.io.IOException;

/** The partner closed the connection (a CloseConnection message arrived). */
public class CloseConnectionMessageException extends IOException {
    private static final long serialVersionUID = 1L;

    public CloseConnectionMessageException(String message) {
        super(message);
    }
}
