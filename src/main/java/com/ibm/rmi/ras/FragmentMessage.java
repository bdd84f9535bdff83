package com.ibm.rmi.ras;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * Utility class to dump a Fragment message to a Print Writer
 */
public class FragmentMessage extends Message {

    public FragmentMessage(byte[] buffer) {
        this(buffer, buffer.length);
    }

    public FragmentMessage(byte[] buffer, int length) {
        super(buffer, length);
    }

    public void dumpMessage(PrintWriter pw, Socket socket) {
        this.pw = pw;
        resetStream();
        pw.println();
        pw.println(Utility.getMessage("Trace.FragmentMessage"));
        if (socket != null)
            super.dumpMessage(pw, socket);
        else
            super.dumpMessage(pw);

        // Only a GIOP 1.2 or later fragment has a header: the request id it continues.
        if (GIOPMajor == 1 && GIOPMinor >= 2)
            pw.println(Utility.getMessage("Trace.RequestID", Integer.toString(is.read_ulong())));

        if (Trace.split)
            dataOffset = is.mark();
        else
            pw.println(Utility.getMessage("Trace.DataOffset", Integer.toString(is.mark(), 16)));
        pw.println();
    }

    public void dumpMessage(PrintWriter pw) {
        dumpMessage(pw, null);
    }
}
