package com.ibm.rmi.ras;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * A buffer that is no GIOP message, or of a GIOP type that has no dump: only its title is
 * printed, and dumpBuffer shows its bytes.
 */
public class UnknownMessage extends Message {

    public UnknownMessage(byte[] buffer) {
        this(buffer, buffer.length);
    }

    public UnknownMessage(byte[] buffer, int length) {
        super(buffer, length);
    }

    public void dumpMessage(PrintWriter pw, Socket socket) {
        this.pw = pw;
        pw.println();
        pw.println(Utility.getMessage("Trace.UnknownMessage"));
        pw.println();
    }

    public void dumpMessage(PrintWriter pw) {
        dumpMessage(pw, null);
    }
}
