package com.ibm.rmi.ras;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * Utility class to dump an Error message to a Print Writer
 */
public class ErrorMessage extends Message
{
	/**
	 * Constructor.
	 * 
	 * @param buf the trace buffer contents.
	 */
	public ErrorMessage(byte buf[]) {
		super(buf, buf.length); 
	}

	/**
	 * Constructor.
	 * 
	 * @param buf the trace buffer contents.
	 * @param iLimit the length of the trace buffer.
	 */
	public ErrorMessage (byte buf[], int iLimit) {
		super(buf, iLimit);
	}

	/**
	 * Dumps the Message Error message to the given PrintWriter.
	 *
	 * @param pw the PrintWriter to dump the Message Error message to.

	 */
	public void dumpMessage(PrintWriter pw, Socket socket) {

		this.pw = pw;
		// Rewind so repeated dumps reread the header from byte 0.
		resetStream();

		pw.println();
		pw.println(Utility.getMessage("Trace.ErrorMessage"));
		// Only the header is printed; this message type carries no body. Without a socket the
		// socket lines are left out.
		if (socket != null)
			super.dumpMessage(pw, socket);
		else
			super.dumpMessage(pw);

		pw.println();
	} // ErrorMessage.dumpMessage()


	public void dumpMessage(PrintWriter pw) {
		this.pw = pw;
		resetStream();

		pw.println();
		pw.println(Utility.getMessage("Trace.ErrorMessage"));
		super.dumpMessage(pw);

		pw.println();
	}
} // class ErrorMessage
