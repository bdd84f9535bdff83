package com.ibm.CORBA.iiop;

/**
 * The ORB's trace logger. Trc and the ORB classes pass each trace point here: the level key, the
 * object or class name that traces, the method, and the values.
 */
public interface OrbTrcLogger {
    void entry(long level, Object obj, String method);

    void entry(long level, Object obj, String method, Object parm1);

    void entry(long level, Object obj, String method, Object parm1, Object parm2);

    void entry(long level, Object obj, String method, Object[] parms);

    void exit(long level, Object obj, String method);

    void exit(long level, Object obj, String method, Object retValue);

    void trace(long level, Object obj, String method, String text);

    void trace(long level, Object obj, String method, String text, Object parm1);

    void trace(long level, Object obj, String method, String text, Object parm1, Object parm2);

    void trace(long level, Object obj, String method, String text, Object[] parms);

    void exception(long level, Object obj, String method, Throwable throwable);

    void setLogging(boolean logging);

    boolean isLogging();

    /** "stderr", "stdout" or a file name. */
    void setLoggingOutput(String output);
}
