package com.ibm.rmi.ras;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * Utility class to dump a CloseConnection message to a Print Writer
 */
public class CloseConnectionMessage extends Message
{
	/**
	 * Constructor.
	 * 
	 * @param buf the trace buffer contents.
	 */
	public CloseConnectionMessage(byte buf[]) {
		super(buf, buf.length);	
	}

	/**
	 * Constructor.
	 * 
	 * @param buf the trace buffer contents.
	 * @param iLimit the length of the trace buffer.
	 */
	public CloseConnectionMessage (byte buf[], int iLimit) {
		super(buf, iLimit);	
	}

	/**
	 * Dumps the CloseConnection message to the given PrintWriter.
	 *
	 * @param pw the PrintWriter to dump the CloseConnection message to.

	 */
	public void dumpMessage(PrintWriter pw, Socket socket) {

		this.pw = pw;
		// Rewind so the shared header reader starts again at the magic bytes on every call.
		resetStream();

		pw.println();

		pw.println(Utility.getMessage("Trace.CloseConnectionMessage"));
		// This message type has no body, so nothing is read after the header. A connection of the
		// channel framework has no socket: the header dump then leaves the socket lines out.
		if (socket != null)
			super.dumpMessage(pw, socket);
		else
			super.dumpMessage(pw);

		pw.println();
	} // CloseConnectionMessage.dumpMessage()


	public void dumpMessage(PrintWriter pw) {

		this.pw = pw;
		resetStream();

		pw.println();

		pw.println(Utility.getMessage("Trace.CloseConnectionMessage"));
		super.dumpMessage(pw);

		pw.println();
	} 
} // class CloseConnectionMessage
