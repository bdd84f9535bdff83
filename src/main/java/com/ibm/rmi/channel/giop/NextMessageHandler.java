package com.ibm.rmi.channel.giop;

/**
 * Hands the reading of the next message of a connection to another thread, so that it does not
 * wait for the message in hand to be dispatched.
 */
public interface NextMessageHandler {
    /** -1 when another thread now reads the next message, 0 when the caller must read on. */
    int handleNextMessageEarly();
}
