/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.framework.exception), a host that cannot be had.
 * A failure of a chain.
 */
package com.ibm.wsspi.channel.framework.exception;

public class ChainException extends Exception {
    public ChainException(String message) {
        super(message);
    }

    public ChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
