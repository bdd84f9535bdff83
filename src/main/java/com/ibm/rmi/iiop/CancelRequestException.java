package com.ibm.rmi.iiop;

/**
 * Thrown when the request being served or sent has been cancelled (a CancelRequest arrived, or
 * the reply was cancelled): the work in hand stops without a reply.
 */
public class CancelRequestException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CancelRequestException() {
        super();
    }

    public CancelRequestException(String message) {
        super(message);
    }
}
