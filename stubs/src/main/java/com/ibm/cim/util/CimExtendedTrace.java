// Stand-in for the CIM configuration server's plug-in trace (com.ibm.cim.util.CimExtendedTrace):
// while cvTrcLvl is on, each call writes one entry to the current System.err.
package com.ibm.cim.util;

/**
 * Each method builds one line headed "CIMTRACE" and a kind word such as ENTRY, EXIT, INFO or FLOW,
 * and prints it to whatever System.err is when it is called.
 */
public class CimExtendedTrace extends CimTrace {
    public static boolean cvTrcLvl = false;

    public void externalCall(String text, boolean entry, String className, String methodName) {
        call("external", text, entry, className + "." + methodName);
    }
    public void externalCall(String text, boolean entry) {
        call("external", text, entry, "");
    }
    public void internalCall(String text, boolean entry, String className, String methodName) {
        call("internal", text, entry, className + "." + methodName);
    }
    public void information(String text, String className, String methodName) {
        write("INFO " + className + "." + methodName + ": " + text);
    }
    public void information(String text) {
        write("INFO " + text);
    }
    public void diagnostic(String text) {
        write("DIAG " + text);
    }
    public void verboseInfo(String text) {
        write("VERBOSE " + text);
    }
    public void controlFlow(String path, String text) {
        write("FLOW " + path + getIndentString() + text);
    }
    public void resourceAccess(String resource, String action, String details) {
        write("RESOURCE " + resource + ": " + action + getIndentString() + details);
    }
    public void traceException(Throwable t) {
        write("EXCEPTION " + t);
    }
    public void logFileMessage(String path, String key, String text, String explanation,
                               String systemAction, String userAction) {
        write("MESSAGE " + path + " " + key + ": " + text);
    }

    private void call(String kind, String text, boolean entry, String where) {
        write((entry ? "ENTRY " : "EXIT ") + kind + " " + where + (null == text ? "" : ": " + text));
    }
    private void write(String entry) {
        System.err.println("CIMTRACE " + entry);
    }
}
