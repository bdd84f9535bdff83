package com.ibm.rmi.ras;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * Utility class to dump a CancelRequest message to a Print Writer
 */
public class CancelRequestMessage extends Message
{
	/**
	 * Constructor.
	 * 
	 * @param buf the trace buffer contents.
	 */
	public CancelRequestMessage(byte buf[]) {
		super(buf, buf.length); 		
	}

	/**
	 * Constructor.
	 * 
	 * @param buf the trace buffer contents.
	 * @param iLimit the length of the trace buffer.
	 */
	public CancelRequestMessage (byte buf[], int iLimit) {
		super(buf, iLimit); 		
	}

	/**
	 * Dumps the CancelRequest message to the given PrintWriter.
	 *
	 * @param pw the PrintWriter to dump the CancelRequest message to.

	 */
	public void dumpMessage(PrintWriter pw, Socket socket) {

		this.pw = pw;
		// Rewind so the header reader starts again at byte 0; without it a second dump would
		// continue from where the last one stopped.
		resetStream();

		pw.println();
		pw.println(Utility.getMessage("Trace.CancelRequestMessage"));
		// The base dump reads the socket's ports and addresses (left out without a socket), and it
		// leaves the stream just past the 12-byte header.
		if (socket != null)
			super.dumpMessage(pw, socket);
		else
			super.dumpMessage(pw);
			
		// The request id is the only body field read; it is printed in decimal and hex.
		int requestid = is.read_long();
		{
			int i = requestid;
			pw.println(Utility.getMessage( "Trace.RequestID" , (Integer.toString(i) + 
									   " (0x" + 
									   Integer.toHexString(i).toUpperCase() 
									   + ")" )));
		}

		pw.println();
	} // CancelRequestMessage.dumpMessage()


	public void dumpMessage(PrintWriter pw) {

		this.pw = pw;
		resetStream();

		pw.println();
		pw.println(Utility.getMessage("Trace.CancelRequestMessage"));
		super.dumpMessage(pw);
			
		pw.println(Utility.getMessage("Trace.RequestID" , ( Integer.toString(is.read_long()))));

		pw.println();
	}

} // class CancelRequestMessage
