/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.framework.exception), a host that cannot be had.
 * A failure of a channel.
 */
package com.ibm.wsspi.channel.framework.exception;

public class ChannelException extends Exception {
    public ChannelException(String message) {
        super(message);
    }

    public ChannelException(String message, Throwable cause) {
        super(message, cause);
    }
}
