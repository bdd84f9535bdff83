/*
 * Prints a GIOP Reply message as readable trace lines: a title, the common header through the
 * superclass, then the reply header fields in the order that GIOP version lays them out. Fields
 * are read from the shared stream is and printed to the shared writer pw, which is set before
 * anything is printed. For versions other than 1.0 to 1.2, printing stops after the common header.
 */
package com.ibm.rmi.ras;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * Utility class to dump a Reply message to a Print Writer
 */
public class ReplyMessage extends Message {
    /**
     * Indexed by the reply status value. For example, status 3 prints LOCATION_FORWARD, while 6 or
     * a negative value prints the unknown-status message with the number.
     */
    private static final String[] STATUS = {
        "NO_EXCEPTION", "USER_EXCEPTION", "SYSTEM_EXCEPTION", "LOCATION_FORWARD",
        "LOCATION_FORWARD_PERM", "NEEDS_ADDRESSING_MODE" };

    public ReplyMessage(byte[] buffer) {
        this(buffer, buffer.length);
    }

    public ReplyMessage(byte[] buffer, int length) {
        super(buffer, length);
    }

    public void dumpMessage(PrintWriter pw, Socket socket) {
        this.pw = pw;
        resetStream();
        pw.println();
        pw.println(Utility.getMessage("Trace.ReplyMessage"));
        if (socket != null)
            super.dumpMessage(pw, socket);
        else
            super.dumpMessage(pw);

        // GIOP 1.0 and 1.1 put the service contexts first; 1.2 puts them after the reply status.
        if (GIOPMajor == 1 && (GIOPMinor == 0 || GIOPMinor == 1)) {
            dumpServiceContextList();
            pw.println(Utility.getMessage("Trace.RequestID", Integer.toString(is.read_ulong())));
            dumpReplyStatus();
        } else if (GIOPMajor == 1 && GIOPMinor == 2) {
            pw.println(Utility.getMessage("Trace.RequestID", Integer.toString(is.read_ulong())));
            if (!dumpMessageHeader())
                return;
            dumpReplyStatus();
            dumpServiceContextList();
        } else {
            return;
        }

        // In split mode, the offset where the reply body starts is kept in dataOffset. Otherwise
        // it is printed in hex, so an offset of 24 prints as 18.
        if (Trace.split)
            dataOffset = is.mark();
        else
            pw.println(Utility.getMessage("Trace.DataOffset", Integer.toString(is.mark(), 16)));
        pw.println();
    }

    public void dumpMessage(PrintWriter pw) {
        dumpMessage(pw, null);
    }

    private void dumpReplyStatus() {
        int status = is.read_ulong();
        if (status >= 0 && status < STATUS.length)
            pw.println(Utility.getMessage("Trace.ReplyStatus", STATUS[status]));
        else
            pw.println(Utility.getMessage("Trace.UnknownReplyStatus", Integer.toString(status)));
    }
}
