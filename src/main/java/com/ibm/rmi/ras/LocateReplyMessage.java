/*
 * Prints a GIOP LocateReply message: the base class prints the 12-byte header, then this class
 * reads the request id and the locate status. GIOP 1.0 and 1.1 decode three status values; every
 * other version decodes six, but only when the header flag allows. The position reached is then
 * kept for the hex dump or printed.
 */
package com.ibm.rmi.ras;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * Utility class to dump a LocateReply message to a Print Writer
 */
public class LocateReplyMessage extends Message
{
	/**
	 * Status codes as they appear on the wire; values 3 to 5 are recognised only by
	 * dumpLocateStatus12.
	 */
	private static final int UNKNOWN_OBJECT 	  = 0;
	private static final int OBJECT_HERE 		  = 1;
	private static final int OBJECT_FORWARD 	  = 2;
	private static final int OBJECT_FORWARD_PERM  = 3;
	private static final int LOC_SYSTEM_EXCEPTION = 4;
	private static final int LOC_NEEDS_ADDRESSING_MODE = 5;

    
	/**
	 * Constructor.
	 * 
	 * @param buf the trace buffer contents.
	 */
	public LocateReplyMessage(byte buf[]) {
		super(buf, buf.length); 		
	}

	/**
	 * Constructor.
	 * 
	 * @param buf the trace buffer contents.
	 * @param iLimit the length of the trace buffer.
	 */
	public LocateReplyMessage (byte buf[], int iLimit) {
		super(buf, iLimit); 		
	}

	/**
	 * Dumps the LocateReply message to the given PrintWriter.
	 *
	 * @param pw the PrintWriter to dump the LocateReply message to.

	 */
	public void dumpMessage(PrintWriter pw, Socket socket) {

		this.pw = pw;
		// A fresh stream starts reading at the magic bytes, which the base dump then skips.
		resetStream();

		pw.println();
		pw.println(Utility.getMessage("Trace.LocateReplyMessage"));

		if (socket != null)
			super.dumpMessage(pw, socket);
		else 
			super.dumpMessage(pw);
			
		// Printed in decimal and hex, so 255 shows as "255 (0xFF)".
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
			dumpLocateStatus();  		
		}
		else { 
			// When the header flag is off, this returns before reading the status, so no offset
			// and no closing blank line are written.
			if (!dumpMessageHeader())
				return;
			dumpLocateStatus12();  			
		}

		// In split mode the offset goes to dataOffset, where dumpBuffer breaks its hex row;
		// otherwise it is printed in hex.
		if (Trace.split)
			dataOffset = is.mark();
		else
			pw.println(Utility.getMessage("Trace.DataOffset", Integer.toString(is.mark(),16))); 

		pw.println();
	} // LocateReplyMessage.dumpMessage()

	/**
	 * A null socket makes the header dump leave out the socket lines.
	 */
	public void dumpMessage(PrintWriter pw) {
		dumpMessage(pw, null);
	}

	private void dumpLocateStatus() {
		// An unlisted value is printed with its number rather than rejected.
		int replystatus = is.read_long();

		switch (replystatus) { 
			case UNKNOWN_OBJECT:
				pw.println(Utility.getMessage("Trace.ReplyStatus", "UNKNOWN_OBJECT"));
				break;
			case OBJECT_HERE:
				pw.println(Utility.getMessage("Trace.ReplyStatus", "OBJECT_HERE"));
				break;
			case OBJECT_FORWARD:
				pw.println(Utility.getMessage("Trace.ReplyStatus", "OBJECT_FORWARD"));
				break;
			default:
				pw.println(Utility.getMessage("Trace.UnknownReplyStatus", Integer.toString(replystatus)));
				break;
		}
	}

	private void dumpLocateStatus12() {
		int replystatus = is.read_long();

		switch (replystatus) { 
			case UNKNOWN_OBJECT:
				pw.println(Utility.getMessage("Trace.ReplyStatus", "UNKNOWN_OBJECT"));
				break;
			case OBJECT_HERE:
				pw.println(Utility.getMessage("Trace.ReplyStatus", "OBJECT_HERE"));
				break;
			case OBJECT_FORWARD:
				pw.println(Utility.getMessage("Trace.ReplyStatus", "OBJECT_FORWARD"));
				break;
			case OBJECT_FORWARD_PERM:
				pw.println(Utility.getMessage("Trace.ReplyStatus", "OBJECT_FORWARD_PERM"));
				break;
			case LOC_SYSTEM_EXCEPTION:
				pw.println(Utility.getMessage("Trace.ReplyStatus", "LOC_SYSTEM_EXCEPTION"));
				break;
			case LOC_NEEDS_ADDRESSING_MODE:
				pw.println(Utility.getMessage("Trace.ReplyStatus", "LOC_NEEDS_ADDRESSING_MODE"));
				break;
			default:
				pw.println(Utility.getMessage("Trace.UnknownReplyStatus", Integer.toString(replystatus)));
				break;
		}
	}
} // class LocateReplyMessage
