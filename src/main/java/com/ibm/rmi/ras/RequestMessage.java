/*
 * Formats a GIOP Request message into a PrintWriter for tracing. dumpMessage resets the inherited
 * input stream, prints a heading and the common header through the superclass, then hands off to a
 * reader for GIOP 1.0, 1.1 or 1.2, which reads each field in wire order. Versions 1.0 and 1.1
 * start with the service contexts and end with the principal, 1.1 adding three reserved octets;
 * 1.2 reads its service contexts after the operation name. Any other version gets only the common
 * header.
 */
package com.ibm.rmi.ras;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * Request message structure.
 *
 **/
public class RequestMessage extends Message {

    /**
     * The whole array is taken as the message.
     */
    public RequestMessage(byte[] buffer) {

        this(buffer, buffer.length);
    }

    public RequestMessage(byte[] buffer, int length) {
        super(buffer, length);
    }

    public void dumpMessage(PrintWriter pw, Socket socket) {
        // The helper methods print through this field, so it must be set before any of them runs.
        this.pw = pw;

        // Called before any field is read, so the reads below start from the stream's reset
        // position.
        resetStream();

        pw.println();

        pw.println(Utility.getMessage("Trace.RequestMessage"));

        if (socket != null) {
            super.dumpMessage(pw, socket);
        } else {
            super.dumpMessage(pw);
        }

        if ((GIOPMajor == 1) && (GIOPMinor == 0)) {
            dumpGIOP10();
        } else if ((GIOPMajor == 1) && (GIOPMinor == 1)) {
            dumpGIOP11();
        } else if ((GIOPMajor == 1) && (GIOPMinor == 2)) {
            // When this returns false, only the request id is printed, read as an unsigned long,
            // and the body dump is skipped.
            if (!dumpMessageHeader()) {
                pw.println(Utility.getMessage("Trace.RequestID",
                               Integer.toString(is.read_ulong())));

                return;
            }

            dumpGIOP12();
        }
    }

    public void dumpMessage(PrintWriter pw) {

        dumpMessage(pw, null);
    }

    /**
     * Dumps the principal of a GIOP 1.0 or 1.1 request.
     */
    private void dumpPrincipal() {

        byte[] principal = is.read_Principal().name();

        // The length is shown in decimal and in upper-case hex, for example 20 prints as "20
        // (0x14)".
        pw.println(Utility.getMessage("Trace.Principal",
                                      Integer.toString(principal.length)
                                      + " (0x"
                                      + Integer.toHexString(principal.length)
                                                .toUpperCase() + ")"));

        // An empty principal prints only its length line.
        if (principal.length != 0) {
            dumpHexTidily("                   ", principal);
        }
    }

    /**
     * GIOP 1.0 specific request message dump.
     */
    private void dumpGIOP10() {

        // If this is a request:
        dumpServiceContextList();

        pw.println(Utility.getMessage("Trace.RequestID",
                                      Integer.toString(is.read_long())));

        // The response flag is a single boolean octet in these versions.
        if (is.read_boolean()) {
            pw.println(Utility.getMessage("Trace.ResponceIsExpected"));
        } else {
            pw.println(Utility.getMessage("Trace.ResponceIsNotExpected"));
        }

        dumpObjectKey();

        pw.println(Utility.getMessage("Trace.Operation", is.read_string()));

        dumpPrincipal();

        // With Trace.split on, the body offset is kept in dataOffset for the caller; otherwise it
        // is printed in hex.
        if (Trace.split) {
            dataOffset = is.mark();
        } else {
            pw.println(Utility.getMessage("Trace.DataOffset",
                                          Integer.toString(is.mark(), 16)));
        }

        pw.println();
    }

    /**
     * GIOP 1.1 specific request message dump.
     */
    private void dumpGIOP11() {

        // If this is a request:
        dumpServiceContextList();

        pw.println(Utility.getMessage("Trace.RequestID",
                                      Integer.toString(is.read_long())));

        if (is.read_boolean()) {
            pw.println(Utility.getMessage("Trace.ResponceIsExpected"));
        } else {
            pw.println(Utility.getMessage("Trace.ResponceIsNotExpected"));
        }

        // The three reserved octets are read and discarded so the stream lines up with the object
        // key.
        for (int i = 0; i < 3; i++) {
            is.read_octet();  // reserved bytes
        }

        dumpObjectKey();

        pw.println(Utility.getMessage("Trace.Operation", is.read_string()));

        dumpPrincipal();

        if (Trace.split) {
            dataOffset = is.mark();
        } else {
            pw.println(Utility.getMessage("Trace.DataOffset",
                                          Integer.toString(is.mark(), 16)));
        }

        pw.println();
    }

    /**
     * GIOP 1.2 specific request message dump.
     */
    private void dumpGIOP12() {

        int requestId = is.read_ulong();

        pw.println(Utility.getMessage("Trace.RequestID",
                                      Integer.toString(requestId)));

        // Index 2 is blank. The octet indexes this array directly, so any value outside 0 to 3
        // throws ArrayIndexOutOfBoundsException.
        String[] responseFlagValues = {
                                          "NONE or WITH_TRANSPORT",
                                          "Empty Body (Void Operation)", "",
                                          "WITH_TARGET" };

        int responseFlags = is.read_octet();

        pw.println(Utility.getMessage("Trace.ResponseFlag",
                                      responseFlagValues[responseFlags]));

        for (int i = 0; i < 3; i++) {
            is.read_octet();  // reserved bytes
        }

        dumpTargetAddress();

        pw.println(Utility.getMessage("Trace.Operation", is.read_string()));

        // In GIOP 1.2 the service context list follows the operation name.
        dumpServiceContextList();

        if (Trace.split) {
            dataOffset = is.mark();
        } else {
            pw.println(Utility.getMessage("Trace.DataOffset",
                                          Integer.toString(is.mark(), 16)));
        }

        pw.println();
    }
}
