package com.ibm.rmi.ras;

import com.ibm.rmi.iiop.EncoderInputStream;
import org.omg.CORBA.MARSHAL;

import java.io.PrintWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;

/**
 * Base class for GIOP messages, containing common and useful functions.
 * 
 */
public abstract class Message 
{
    /**
     * Constant defining GIOP types to subclasses of Message
     */
    static final int GIOPRequest 		= 0;
    static final int GIOPReply 			= 1;
    static final int GIOPCancelRequest 	= 2;
    static final int GIOPLocateRequest 	= 3;
    static final int GIOPLocateReply	= 4;
    static final int GIOPCloseConnection = 5;
    static final int GIOPMessageError 	= 6;
    static final int GIOPFragment 		= 7;

		
	/**
	 * Version bytes are taken raw from buffer positions 4 and 5 at construction; all version
	 * branches test these fields, not the octets read from the stream.
	 */
	protected int GIOPMajor; // any version
	protected int GIOPMinor;

	// address type used in targetAddress
	protected short KeyAddr       = 0;
	protected short ProfileAddr   = 1;
	protected short ReferenceAddr = 2;
    
    /**
     * The message
     */
    protected byte buf[] = null;


    /**
     * The length of the message
     */
    protected int size = 0;
    
    /**
     * CDRInputStream used to encapsulate the message and from which the messages's
     * fields are read
     */
    protected EncoderInputStream is = null;
    
	/**
	 * Keep track of how much of the message has been dumped
	 */
    protected int dataOffset = 0;
    
    /**
     * True unless cleared through setDumpMessageHeader; when false the header dump adds a note and
     * the locate dumps stop after the request id.
     */
    private boolean dumpMsgHeader = true; 
    
	/**
	 * Constructor.
	 * 
	 * @param buf the trace buffer contents.
	 * @param iLimit the length of the trace buffer.
	 */
	public Message(byte buf[], int iLimit) {
		// The array is kept by reference, and the buffer must hold at least six bytes or the
		// version read throws.
		this.buf = buf;
		this.size = iLimit;

		// GIOP Version always in position 4 and 5
		setGIOPMajorMinor();
	}


	private void setGIOPMajorMinor() {
		GIOPMajor = buf[4];
		GIOPMinor = buf[5];
	}


	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] buffer() {
		return buf;
	}

	/**
	 * Set by each dump entry point; every helper prints to the most recently set writer.
	 */
	protected PrintWriter pw = null;

	/**
	 * Method that does the hex dump of the message, one row at a time.
	 *
	 * @param pw the PrintWriter to dump the message to
	 */
	public void dumpBuffer(PrintWriter pw) {
		this.pw = pw;

		int iBuf=0;
		// One row per 16 bytes: row 1 starts at 0, row 2 at 16. A size of 0 prints only the final
		// blank line.
		for (int row=1 ; iBuf < size ; row++, iBuf = (row-1)*16) {

			// A row is split when dataOffset falls in (iBuf, iBuf+16]; e.g. dataOffset 24 splits
			// the row at 16 after 8 bytes. A dataOffset of 0 never splits.
			if ((iBuf < dataOffset) && (dataOffset <= (iBuf+16)))
				dumpSplitRow(iBuf);
			else 	 
				dumpRow(iBuf);

		} // for
		pw.println();
	}


	/**
	 * Dump a single, complete row of message dump information
	 */
	private void dumpRow(int iBuf) {

		pw.println();
		// Only the low 16 bits of the offset are shown, so 0x10010 prints as 0010.
		dumpHex((iBuf >> 12) & 0x0f);
		dumpHex((iBuf >> 8)  & 0x0f);
		dumpHex((iBuf >> 4)  & 0x0f);
		dumpHex( iBuf        & 0x0f);
		pw.print(": ");

		// print out row as 4 bytes followed by blank, 4 bytes followed by
		// blank, 4 followed by blank, 4 followed by the ASCII character
		// representation
		for (int col = 0 ; col < 16 ; col++) {
			if ((iBuf+col) < size) {
				// The shifted byte is sign-extended, so it is masked back to one nibble;
				// (byte)0xA5 >> 4 is -6, and -6 & 0x0f is 0xA.
				dumpHex( (buf[iBuf+col] >> 4) & 0x0f );
				dumpHex(  buf[iBuf+col]       & 0x0f );
			}
			else
				pw.print("  ");

			if ((col+1) % 4 == 0)
				pw.print(" ");
		} 

		pw.print("  ");

		// Now, dump the ASCII characters
		for (int col = 0 ; col < 16 ; col++) {
			if ((iBuf+col)<size) {
				// A negative byte becomes a char of 0xFF80 or above, so it fails the < 0x80 test
				// and prints as '.'.
				char c = (char) buf[iBuf+col];
				if ( (c > 0x1F) && (c < 0x80) ) // dump only printable chars
					pw.print( c ) ;
				else
					pw.print( '.' );
			} else
				pw.print( ' ' );
		} 

	}


	/**
	 * Dump a single, partial row of message dump information
	 */
        private void dumpSplitRow(int iBuf) {

		pw.println();
		dumpHex((iBuf >> 12) & 0x0f);
		dumpHex((iBuf >> 8)  & 0x0f);
		dumpHex((iBuf >> 4)  & 0x0f);
		dumpHex( iBuf        & 0x0f);
		pw.print(": ");

		// The first line holds the bytes before dataOffset; the second line holds the rest and is
		// indented so they stay in their columns. With dataOffset-iBuf = 5, 5 bytes print and 11
		// pad.
		for (int col = 0 ; col < (dataOffset-iBuf) ; col++) {
			if ((iBuf+col)<size) {
				dumpHex( (buf[iBuf+col] >> 4) & 0x0f );
				dumpHex(  buf[iBuf+col]       & 0x0f );
			}
			else
				pw.print("  ");

			if ((col+1) % 4 == 0)
				pw.print(" ");
		} 

		// pad the rest of the first line's hex columns
		for (int col = 0 ; col < 16 - dataOffset + iBuf ; col++) {
			pw.print("  ");

			if ((col+1) % 4 == 0)
				pw.print(" ");
		} 
		pw.print("  ");

		// Now, dump the ASCII characters
		for (int col = 0 ; col < (dataOffset-iBuf) ; col++) {
			if ((iBuf+col)<size) {
				char c = (char) buf[iBuf+col];
				if ( (c > 0x1F) && (c < 0x80) ) // dump only printable chars
					pw.print( c );
				else
					pw.print( '.' );
			} else
				pw.print( ' ' );
		} 

		// Now print the second line
		pw.println();

		// print 6 spaces to indent past the offset column and ": "
		pw.print("      ");

		// Hex characters are indented this much
		for (int col = 0 ; col < dataOffset-iBuf ; col++) {
			// The indent matches the hex width of the first line, group blanks included.
			pw.print("  ");
			if ((col+1) % 4 == 0)
				pw.print(" ");
		} 

		// The column index continues from the split point, so group blanks fall where they would
		// in a full row.
		for (int col = dataOffset-iBuf ; col < 16 ; col++) {
			if ((iBuf+col)<size) {
				dumpHex( (buf[iBuf+col] >> 4) & 0x0f );
				dumpHex(  buf[iBuf+col]       & 0x0f );
			}
			else
				pw.print("  ");

			if ((col+1) % 4 == 0)
				pw.print(" ");
		} 

		// Now more 1-char bytes + blank come after the 2-char bytes, 
		// so indent same amount as above
		pw.print("  ");

		// One blank for each ASCII character already shown on the first line.
		for (int col = 0 ; col < dataOffset-iBuf ; col++) {
			pw.print(" ");
		} 

		// Now, dump the ASCII characters
		for (int col = dataOffset-iBuf ; col < 16 ; col++) {
			if ((iBuf+col)<size) {
				char c = (char) buf[iBuf+col];
				if ( (c > 0x1F) && (c < 0x80) ) // dump only printable chars
					pw.print( c );
				else
					pw.print( '.' );
			} else
				pw.print( ' ' );
		} 
	}

    
	/**
	 * Dump a single hex digit in the hex portion of the message dump.  Values
	 * outside 0-15 print nothing.
	 */
	protected void dumpHex(int i) {
		// Callers must mask to 0-15 first; any other value prints nothing.
		switch (i) {
			case 0:
				pw.print('0');
				break;
			case 1:
				pw.print('1');
				break;
			case 2:
				pw.print('2');
				break;
			case 3:
				pw.print('3');
				break;
			case 4:
				pw.print('4');
				break;
			case 5:
				pw.print('5');
				break;
			case 6:
				pw.print('6');
				break;
			case 7:
				pw.print('7');
				break;
			case 8:
				pw.print('8');
				break;
			case 9:
				pw.print('9');
				break;
			case 10:
				pw.print('A');
				break;
			case 11:
				pw.print('B');
				break;
			case 12:
				pw.print('C');
				break;
			case 13:
				pw.print('D');
				break;
			case 14:
				pw.print('E');
				break;
			case 15:
				pw.print('F');
				break;
			default:
				break;
		}
	}


	/** 
	 * Resets the stream so it faithfully includes all of the data in the buffer.  
	 * This resets the alignment.  Each call builds a new 'is' over the buffer, replacing any
	 * earlier one.
	 */
	protected void resetStream() {
		// Bit 0 of byte 6 selects little endian; the other bits, such as more fragments, are
		// ignored.
		// buf[6] is the endian flag: 0=big endian, 1=little endian
		boolean littleendian = 
			((buf[6] & 1) == 1) ? (true) : (false);			  		
		// A new stream over the buffer starts the reading again from the magic bytes.
		is = new EncoderInputStream( null, buf, size, littleendian);
	}

	
	/** 
	 * Prints the passed byte array in a pretty format, with 16 bytes to the row and each byte
	 * printed in two-character hex code.
	 */
	protected void dumpHexTidily(String prefix, byte bytes[]) {
		int totalLength = bytes.length;
        // 16 bytes per row, each row starting with prefix; an empty array prints nothing.
        for (int row=0 ; row < totalLength ; row+=16) {
			pw.print(prefix);
			for (int col = 0 ; col < 16 ; col++) {
				if ((row+col) < totalLength) {
					dumpHex( (bytes[row+col] >> 4) & 0x0f );
					dumpHex( bytes[row+col]        & 0x0f );
				}
				else
					pw.print("  ");

				if ((col+1) % 4 == 0)
					pw.print(" ");
			} 
			pw.println();
		}
				
	}


	/** 
	 * Print the contents of a service context list in the readable portion of the dump
	 */
	protected void dumpServiceContextList() {

        // we don't understand service context so we will just
        // read them as plain old bytes
        int sclLength = 0;
        
        // A count, then for each entry a ulong id and a length-prefixed octet sequence shown only
        // as hex.
        sclLength = is.read_long();
		{
			int i = sclLength;
			pw.println(Utility.getMessage( "Trace.ServiceContext" , (Integer.toString(i) + 
										" (0x" + 
										Integer.toHexString(i).toUpperCase() 
										+ ")" ))); 
		}
        
		if (sclLength != 0) {
            // there are service contexts
            for (int scls = 0 ; scls < sclLength ; scls++) {
				{
					// The ulong arrives as an int, so ids above 0x7FFFFFFF print negative in
					// decimal: 0xFFFFFFFF shows as -1 (0xFFFFFFFF).
					int i = is.read_ulong();
					pw.println(Utility.getMessage( "Trace.ContextID" , (Integer.toString(i) + 
												" (0x" + 
												Integer.toHexString(i).toUpperCase() 
												+ ")" ))); 
				}


                int scdlen = is.read_long();
                if (scdlen == 0) {
                    pw.println(Utility.getMessage("Trace.NoContextData"));
                }
                else {
                    // checkLength throws MARSHAL for negative or over-size lengths before the
                    // array is allocated.
                    byte scdbuf[] = new byte[checkLength(scdlen)];
  	                is.read_octet_array(scdbuf, 0, scdlen);

					{
						int i = scdlen;
						pw.println(Utility.getMessage( "Trace.ContextData" , (Integer.toString(i) + 
										" (0x" + 
										Integer.toHexString(i).toUpperCase() 
										+ ")" ))); 
					}

				    dumpHexTidily("                   ", scdbuf);
                }
            }
        }
	}	

	
	protected void dumpObjectKey() {
		// A length-prefixed octet sequence; a length of 0 prints only the count.
		int oklen = is.read_long();
		{
			int i = oklen;
			pw.println(Utility.getMessage( "Trace.ObjectKey" , (Integer.toString(i) + 
						   " (0x" + 
						   Integer.toHexString(i).toUpperCase() 
						   + ")" ))); 
		}

		if (oklen != 0) {

			byte okbuf[] = new byte[checkLength(oklen)];
			is.read_octet_array(okbuf, 0, oklen);
			dumpHexTidily("                   ", okbuf);
		}
	}


	// AKA print IIOP profile body
	protected void dumpProfileData() {

		// Profile id, then a length-prefixed body that is shown only as raw hex.
		int id = is.read_ulong();
		pw.println(Utility.getMessage( "Trace.ProfileID" , Integer.toString(id)));

		int pbsize = is.read_long();
		{
			int i = pbsize;
			pw.println(Utility.getMessage( "Trace.ProfileData" , (Integer.toString(i) + 
												" (0x" + 
												Integer.toHexString(i).toUpperCase() 
												+ ")" ))); 
		}

		if (pbsize != 0) {
			byte pbbuf[] = new byte[checkLength(pbsize)];
			is.read_octet_array(pbbuf, 0, pbsize);
        	dumpHexTidily("                   ", pbbuf);
		} 

	}


	/** 
	 * Prints the GIOP message fields that are applicable to all of the GIOP messages.  As the 
	 * message is read, this also sets the InputStream to read the message so that it is ready
     * for the next method call
	 */
    public void dumpMessage(PrintWriter pw, Socket socket) {

		// skip that which has already been read
		is.read_long(); 

        // ****************** GIOP Header - 12 bytes ***********************************
			
		//  GIOP version 1.0, 1.1, or 1.2
        String version_major = Byte.toString(is.read_octet());
        String version_minor = Byte.toString(is.read_octet());
		// The time and thread are those of the dump, not of the message.
		Date date = new Date();
		DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		pw.println(Utility.getMessage( "Trace.fulldate" , sdf.format(date)));
		pw.println(Utility.getMessage( "Trace.threadName" , Thread.currentThread().getName()));
		{
			// socket must not be null; subclasses that allow null route to dumpMessage(pw)
			// instead.
			int i = socket.getLocalPort();
			pw.println(Utility.getMessage( "Trace.localPort" , (Integer.toString(i) + 
												" (0x" + 
												Integer.toHexString(i).toUpperCase() 
												+ ")" )));
		}
		pw.println(Utility.getMessage( "Trace.localIP" , socket.getLocalAddress().toString())); 
		{
			int i = socket.getPort();
			pw.println(Utility.getMessage( "Trace.remotePort" , (Integer.toString(i) + 
									   " (0x" + 
									   Integer.toHexString(i).toUpperCase() 
									   + ")" )));
		}
		pw.println(Utility.getMessage( "Trace.remoteIP" , socket.getInetAddress().toString()));		

		pw.println(Utility.getMessage("Trace.GIOPVersion", new String[] { version_major, version_minor }));
	
		// In 1.0 byte 6 is a boolean byte order. In 1.1 and 1.2 it is a flags octet: bit 0 is byte
		// order and bit 1 is more fragments, so flags 3 prints little endian with a fragment to
		// follow.
		if ((GIOPMajor == 1) && (GIOPMinor == 0)) {
			boolean littleendian = is.read_boolean();
			if (littleendian) 
				pw.println(Utility.getMessage("Trace.LittleEndian"));
			else 
				pw.println(Utility.getMessage("Trace.BigEndian"));
		}
		else if ((GIOPMajor == 1) && ((GIOPMinor == 1) || (GIOPMinor == 2))){
			byte flags = is.read_octet();
			if (flags % 2 == 1) {
				pw.println(Utility.getMessage("Trace.LittleEndian"));
			}
			else {
			  pw.println(Utility.getMessage("Trace.BigEndian"));
			}
			if ((flags >> 1) % 2 == 1) {
				pw.println(Utility.getMessage("Trace.FragmentToFollow"));
			}
			else {
				pw.println(Utility.getMessage("Trace.NoFragmentToFollow"));
			}
		}
        
		{
			// GIOP message size, counting the body bytes after the 12-byte header.
			int i = is.read_long();
			pw.println(Utility.getMessage( "Trace.MsgSize" , (Integer.toString(i) + 
									  " (0x" + 
									  Integer.toHexString(i).toUpperCase()
									  + ")" ))); 
		}
		
		pw.println("--");
		
		if (!dumpMsgHeader)
			pw.println("Message header fragmented");
    }

		
    /**
     * Same header walk without the time, thread and socket lines; no socket is needed.
     */
    public void dumpMessage(PrintWriter pw) {

		// skip that which has already been read
		is.read_long(); 

        // ****************** GIOP Header - 12 bytes ***********************************
			
		//  GIOP version 1.0, 1.1, or 1.2
        String version_major = Byte.toString(is.read_octet());
        String version_minor = Byte.toString(is.read_octet());
		pw.println(Utility.getMessage("Trace.GIOPVersion", new String[] { version_major, version_minor}));
	
		if ( (GIOPMajor == 1) && (GIOPMinor == 0) ) {
			boolean littleendian = is.read_boolean();
			if (littleendian) 
				pw.println(Utility.getMessage("Trace.LittleEndian"));
			else 
				pw.println(Utility.getMessage("Trace.BigEndian"));
		}
		else if ((GIOPMajor == 1) && ((GIOPMinor == 1) || (GIOPMinor == 2))){
			byte flags = is.read_octet();
			if (flags % 2 == 1) {
				pw.println(Utility.getMessage("Trace.LittleEndian"));
			}
			else {
			  pw.println(Utility.getMessage("Trace.BigEndian"));
			}
			if ((flags >> 1) % 2 == 1) {
				pw.println(Utility.getMessage("Trace.FragmentToFollow"));
			}
			else {
				pw.println(Utility.getMessage("Trace.NoFragmentToFollow"));
			}
		}
        
		{
			int i = is.read_long();
			pw.println(Utility.getMessage("Trace.MsgSize" , (Integer.toString(i) + 
									  " (0x" + 
									  Integer.toHexString(i).toUpperCase()
									  + ")" ))); 
		}
		
		pw.println("--");
		if (!dumpMsgHeader)
			pw.println("Message header fragmented");
    }


	/**
	 * Creates the correct kind of message subclass
	 * 
	 * @param buf the trace buffer contents.
	 * @param iLimit the length of the trace buffer.
	 * @param start where in the buffer to start
	 */
	public static Message createMessage( byte buf[], int iLimit, int start) {
		// if starting at an offset, copy the message out from that point
		if (start > 0) {
			byte[] localbuf = buf;
			// The tail from start is copied into a new array and iLimit shrinks to match: iLimit
			// 100 with start 20 copies bytes 20-99 into an 80-byte buffer.
			iLimit -= start;
			buf = new byte[iLimit];
			System.arraycopy(localbuf, start, buf, 0, iLimit);
		}
		
		// make sure it is a GIOP message
		if ((buf[0] != 'G') || (buf[1] != 'I') || (buf[2] != 'O') || (buf[3] != 'P')) 
			return (new UnknownMessage(buf, iLimit));

		// Byte 7 is the message type, matched against the GIOP constants; a bad magic or an
		// unlisted type gives an UnknownMessage.
		switch (buf[7]) {
			case GIOPRequest:
					return (new RequestMessage(buf, iLimit));
			case GIOPReply:
					return (new ReplyMessage(buf, iLimit));
			case GIOPCancelRequest:
					return (new CancelRequestMessage(buf, iLimit));
			case GIOPLocateRequest:
					return (new LocateRequestMessage(buf, iLimit));
			case GIOPLocateReply:
					return (new LocateReplyMessage(buf, iLimit));
			case GIOPCloseConnection:
					return (new CloseConnectionMessage(buf, iLimit));
			case GIOPMessageError:
					return (new ErrorMessage(buf, iLimit));
			case GIOPFragment:
					return (new FragmentMessage(buf, iLimit));
			default:
					return (new UnknownMessage(buf, iLimit));
		}
	}

	
	/**
	 * Prints the TargetAddress contents.  Must only be called if GIOP version 1.2.
	 */
	protected void dumpTargetAddress() {
		// Dispositions 0, 1 and 2 match KeyAddr, ProfileAddr and ReferenceAddr; any other value
		// prints a line and reads nothing further.
		short disposition =	is.read_short();
		pw.println(Utility.getMessage("Trace.TargetAddress", Short.toString(disposition)));
		
		switch (disposition) {
			case 0:
				// KeyAddr - object key as an array of octets
				dumpObjectKey();
				break;
			case 1:
				// ProfileAddr - Same way to read IOR profile
				dumpProfileData();  
				break;
			case 2:
				// ReferenceAddr - Same way to read IOR reference
				getReferenceAddr();
				break;
			default:
				pw.println("Bad Target address");
				break;
		}
	}


	private void getReferenceAddr() {
		pw.println(Utility.getMessage("Trace.SelectedProfileIndex", Integer.toString(is.read_ulong())));

		String ior_typeid = is.read_string();
		pw.println(Utility.getMessage("Trace.IORTypeID", ior_typeid));  

		// A count above 0x7FFFFFFF arrives negative, so the loop runs zero times.
		int iprofilesize = is.read_ulong();
		for (int i=0; i<iprofilesize; i++) {
			dumpProfileData();
		}
	}

	
	protected void setDumpMessageHeader(boolean b) {
		dumpMsgHeader = b;
	}


	/**
	 * Returns the given length if it can fit within the message buffer.
	 */
	private int checkLength(int len) {
		// The bound is the whole message size, not the bytes left, and a length equal to size
		// passes.
		if (len < 0 || len > size)
			throw new MARSHAL("Invalid length " + len + " in message of size " + size);
		return len;
	}

	
	protected boolean dumpMessageHeader() {
		return dumpMsgHeader;
	}
}
