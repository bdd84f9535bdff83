package com.ibm.rmi.ras;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * Utility class to dump a LocateRequest message to a Print Writer
 */
public class LocateRequestMessage extends Message
{
	/**
	 * Constructor.
	 * 
	 * @param buf the trace buffer contents.
	 */
	public LocateRequestMessage(byte buf[]) {
		super(buf, buf.length); 		
	}

	/**
	 * Constructor.
	 * 
	 * @param buf the trace buffer contents.
	 * @param iLimit the length of the trace buffer.
	 */
	public LocateRequestMessage (byte buf[], int iLimit) {
		super(buf, iLimit);	 		
	}

	/**
	 * Dumps the LocateRequest message to the given PrintWriter.
	 *
	 * @param pw the PrintWriter to dump the LocateRequest message to.

	 */
	public void dumpMessage(PrintWriter pw, Socket socket) {

		this.pw = pw;
		resetStream();

		pw.println();

		pw.println(Utility.getMessage("Trace.LocateRequestMessage"));
		// A null socket, as passed by dumpMessage(pw), uses the header dump that never touches a
		// socket.
		if (socket != null)
			super.dumpMessage(pw, socket);
		else 
			super.dumpMessage(pw);
			
		int requestid = is.read_long();
		{
			int i = requestid;
			pw.println(Utility.getMessage( "Trace.RequestID" , (Integer.toString(i) + 
									   " (0x" + 
									   Integer.toHexString(i).toUpperCase() 
									   + ")" )));
		}

		// version 1.0 and 1.1 is not too different.
		if ((GIOPMajor == 1) && ((GIOPMinor == 0) || (GIOPMinor == 1))) { 
			// In 1.0 and 1.1 a bare object key follows the request id.
			dumpObjectKey(); 
		}
		else { 			
			// When the header is marked fragmented, stop after the request id.
			if (!dumpMessageHeader())
				return;
			// In 1.2 the key is replaced by a TargetAddress union.
			dumpTargetAddress();
		}

		pw.println();
	} // LocateRequestMessage.dumpMessage()


	public void dumpMessage(PrintWriter pw) {
		dumpMessage(pw, null);
	}
} // class LocateRequestMessage
