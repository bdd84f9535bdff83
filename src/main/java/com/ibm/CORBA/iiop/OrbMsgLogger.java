package com.ibm.CORBA.iiop;

/**
 * The ORB's message logger.
 */
public interface OrbMsgLogger {
    void setLogging(boolean logging);

    boolean isLogging();

    /** "stderr", "stdout" or a file name. */
    void setLoggingOutput(String output);
}
