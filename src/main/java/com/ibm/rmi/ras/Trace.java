package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.SocketConnection;
import com.ibm.CORBA.transport.TransportConnection;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * This class dumps formatted information about a request/reply
 *
 **/
public class Trace {

    /**
     * Synchronized on the class, so concurrent dumps are serialized. Each dump builds its own
     * buffer and is logged as a single trace record.
     */
    static final String className = "com.ibm.rmi.ras.Trace";

    /**
     * If <code>true</code>, the data offset of a dumped message is
     * stored in its <code>dataOffset</code> field instead of being
     * written to the trace output.
     */
    public static boolean split = false;

    /**
     * Dump this message to the ORB trace logger.
     *
     * @param prefix Text written before the message dump.
     * @param hdr    Show message header information.
     * @param hex    Show hex data following message header.
     * @param buf    The marshaled GIOP message.
     * @param length Index within buffer at which the GIOP message ends (its length when start is 0).
     * @param start  Offset within buffer at which the GIOP message starts.
     * @param orb    Calling ORB instance (unused).
     * @param socket Socket to be displayed, or <code>null</code>.
     **/
    public synchronized static void dump(String prefix, boolean hdr,
                                         boolean hex, byte[] buf, int length,
                                         int start, ORB orb,
                                         Socket socket) {
        // ByteArrayOutputStream source to trace
        ByteArrayOutputStream bab = new ByteArrayOutputStream();
        // With autoflush on, each println pushes the text into bab before bab.toString() is read.
        PrintWriter pw = new PrintWriter(bab, true);

        pw.println();

        // Only the bytes from start up to length are treated as the message.
        Message message = Message.createMessage(buf, length, start);
        message.setDumpMessageHeader(hdr);

        pw.print(prefix);

        message.dumpMessage(pw, socket);

        // The hex dump follows the formatted fields in the same record.
        if (hex) {
            message.dumpBuffer(pw);
        }

        ORBRas.orbTrcLogger.trace(8208L,
                                  "com.ibm.rmi.ras.Trace", "dump", bab.toString());
    }

    /**
     * Dump a message sent or received over a transport connection: the message is the bytes of
     * buf from start up to length, and the connection's socket, if it has one, is shown.
     */
    public static void dump(String prefix, boolean hdr, boolean hex, byte[] buf, int length,
                            int start, TransportConnection connection) {
        Socket socket = connection instanceof SocketConnection
            ? ((SocketConnection) connection).getSocket() : null;
        dump(prefix, hdr, hex, buf, length, start, null, socket);
    }

    /**
     * Dump a message sent or received over an ORB connection, showing its socket when it runs
     * over one.
     */
    public static void dump(String prefix, boolean hdr, boolean hex, byte[] buf, int length,
                            int start, ORBConnection connection) {
        Socket socket = null;
        try {
            socket = connection == null ? null : connection.getSocket();
        } catch (UnsupportedOperationException e) {
            // a connection of the channel framework has no socket of its own
        }
        dump(prefix, hdr, hex, buf, length, start, null, socket);
    }
}
