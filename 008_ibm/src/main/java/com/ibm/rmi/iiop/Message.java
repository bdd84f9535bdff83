package com.ibm.rmi.iiop;

import java.io.IOException;
import java.io.InputStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;

/**
 * Message serves as the base class for all GIOP messages.
 * It contains methods for creating and writing GIOP messages.
 */
public class Message implements com.ibm.CORBA.iiop.Message
{
    /**
     * Constant false, so every debug-guarded branch is dropped at compile time.
     */
    protected static final boolean debug = false;

    // Flags for message headers.
    static final int defaultBufferSize   = 1024;
    /**
     * Values of bit 0 of the flags byte; createMessage copies that bit straight into byteOrder.
     */
    static final int GIOPBigEndian    = 0;
    static final int GIOPLittleEndian = 1;
    /**
     * Length in bytes of a fragment header, as opposed to the 12-byte message header.
     */
    static final int FragHdrLength = 4;

    // GIOP Header Constants.
    // The value stored in a 32-bit word is computed as a sum of (byte << bitposition)
    // for the big and litle-endian variants, which makes is endian-dependent.
    static final int GIOPBigMagic    = ('G' << 24) + ('I' << 16) + ('O' << 8) + 'P';
    /**
     * createMessage always assembles the first four bytes big-endian, so this is the value it sees
     * when the same bytes arrive in reverse order.
     */
    static final int GIOPLittleMagic = ('G' << 0) + ('I' << 8) + ('O' << 16) + ('P' << 24);

    // GIOP Locate Reply Constants.
    public static final int GIOPLocateReplyUnknownObject              = 0;
    public static final int GIOPLocateReplyObjectHere                 = 1;
    public static final int GIOPLocateReplyObjectForward              = 2;
    public static final int GIOPLocateReplyObjectForwardPerm          = 3;
    public static final int GIOPLocateReplyLocSystemException         = 4;
    public static final int GIOPLocateReplyLocNeedsAddressingMode     = 5;

    // Constants for GIOPAddressingDisposition
    public static final int KeyAddr          = 0;
    public static final int ProfileAddr      = 1;
    public static final int ReferenceAddr    = 2;


    // Highest GIOP Major and Minor values supported.
    public static final byte HighestGIOPMajor = 1;
    public static final byte HighestGIOPMinor = 2;

    private int magic;		// The magic number (read)
    private byte byteOrder;	// 1 if little-endian (read)
    private byte flags;		// The flags field (read)
    private boolean fragToFollow ; 	//  true if fragments follow this message (read)
    private byte type;			// The message type (read)
    private int size;			// The size of this message (read)
    private byte GIOPMajor;	// Major version, set by constructor
    private byte GIOPMinor;	// Minor version, set by constructor
    // true if pre GIPO 1.2 
    private boolean isPreGIOP12; 
    private boolean requestCancelled;
	
    private boolean hdrWritten = false;
    
    protected int requestId;

    /**
     * Message Constructor giving the major and minor GIOP
     * version numbers.
     */
    public Message(byte major, byte minor)
    {
	GIOPMajor = major;
	GIOPMinor = minor;
        // Only major version 1 is treated as pre-1.2, so 1.0 and 1.1 set the flag and 1.2 does
        // not.
        if(major == 1 && minor <= 1)
            isPreGIOP12 = true;
    }

    //****************************************************************************
    // Message class public instance methods.
    //****************************************************************************

    public boolean preGIOP12() {
        return isPreGIOP12;
    }
	
    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int id) {
        requestId = id;
    }

    public final int getType() {
	return type ; 
    }	
	
    protected void setCancelRequest() {
	requestCancelled = true;
    } 

    protected boolean getCancelRequest() {
	return requestCancelled;
    }
		
    protected void setType(int t) {
        type = (byte) t;        
    }

    public void setType(int type, byte[] header) {
	// Byte 7 of the 12-byte header holds the message type, matching the byte createMessage
	// dispatches on.
	header[7] = (byte)type;
        this.type = (byte)type; 
    }
	
    protected void setHeaderWritten(boolean b) {
        hdrWritten = b;
    }
	
    protected boolean headerWritten() { 
        return hdrWritten;
    }

    public int getSize () {
    	return size ; 
    }

    public boolean isFragmentToFollow() {
	return fragToFollow ; 
    }	
	
    public boolean isLittleEndian() {
        return byteOrder == GIOPLittleEndian;
    }
	
    byte getByteOrder() {
        return byteOrder;
    }
	
    public byte getGIOPMajor () {
    	return GIOPMajor ; 
    }

    public byte getGIOPMinor () {
        return GIOPMinor ;
    }

    // default offset value.
    public void setSize (byte []header, int pos)
    {
     	// The second argument is passed as the total size, and the header is taken to start at
     	// index 0.
     	setSize (header, pos, 0);   	
    }

    /**
    * Sets the size in a message
    * @param header  The byte array containing the message header
    * @param size	The total size of the message, including the 12 byte header
    * @param offset The offset in the array where the header starts
    **/
    public void setSize (byte []header, int size, int offset)
    {
       	this.size = size;
    	int newsize ;
        // The header field excludes the 12-byte header itself, e.g. a total of 268 is written as
        // 256.
        newsize = size - 12;
        // The byte order of this message decides the layout: 256 becomes 00 00 01 00 big-endian
        // and 00 01 00 00 little-endian, in bytes 8 to 11.
        if (byteOrder == GIOPBigEndian) {
            header[offset+8] = (byte) ((newsize >>> 24) & 0xFF);
            header[offset+9] = (byte) ((newsize >>> 16) & 0xFF);
            header[offset+10] = (byte) ((newsize >>> 8) & 0xFF);
            header[offset+11] = (byte) ((newsize >>> 0) & 0xFF);
        }
        else {
            header[offset+8] = (byte) ((newsize >>> 0) & 0xFF);
            header[offset+9] = (byte) ((newsize >>> 8) & 0xFF);
            header[offset+10] = (byte) ((newsize >>> 16) & 0xFF);
            header[offset+11] = (byte) ((newsize >>> 24) & 0xFF);
        } 
    }    	
    
    /**
     * Sets the fragmentToFollow flag in a message
     *
     * @param header - holds the flags byte (offset 6)
     * @param fragToFollow
     */
    public void setFragmentToFollow(byte[] header, boolean fragToFollow)
    {
        // flags
	header[6] = fragToFollow ?
			    (byte)((header[6] | 0x02)) :
			    (byte)((header[6] & (~0x02)));

			    // setting this value
	this.fragToFollow = fragToFollow;
    }



    //****************************************************************************
    // Message class implementation methods.
    //****************************************************************************
    // Create a message reading the various values from the input stream.
    public static Message createFromStream(byte[] header, InputStream in)
                                    throws SystemException, IOException, 
					   GIOPVersionException
    {
        // read the Header
        readFully(in,header, 0, 12);

        // build the message from the header
        return createMessage(header,0);
    }

    /**
     * The header bytes are magic in 0 to 3, major in 4, minor in 5, flags in 6, type in 7 and body
     * size in 8 to 11. Validation runs before any message object is built, so a bad header never
     * yields a partly filled Message.
     */
    public static Message createMessage(byte[] header, int offset)
                                    throws SystemException, IOException, 
					   GIOPVersionException
    {
        Message message;
        int magic = ((header[offset+0] << 24) & 0xFF000000)
                       | ((header[offset+1] << 16) & 0x00FF0000)
                       | ((header[offset+2] << 8) & 0x0000FF00)
                       | ((header[offset+3] << 0) & 0x000000FF);
        
        if( (magic != GIOPBigMagic) && (magic != GIOPLittleMagic) )
            // Magic number wrong!
            throw new GIOPVersionException();

        // only GIOP 1.0 to 1.2 is accepted
        if (!((header[offset+4] == 1) && ((header[offset+4] != 1) || (header[offset+5] <= 2))))
               throw new GIOPVersionException();

        // dispatch on the type
        switch (header[offset+7]) {
           case 0:
               message = new RequestMessage(header[offset+4], header[offset+5]);
               break;
           case 1:
               message = new ReplyMessage (header[offset+4], header[offset+5]);
               break;
           case 2:
               message = new CancelRequestMessage (header[offset+4], header[offset+5]);
               break;
           case 3:
               message = new LocateRequestMessage (header[offset+4], header[offset+5]);
               break;
           case 4:
               message = new LocateReplyMessage(header[offset+4], header[offset+5]);
               break;
           case 5: // messages not handled by the runtime.
           case 6:
           case 7:
             message = new Message(header[offset+4], header[offset+5]);
               break;
            default:
            	throw new INTERNAL("Bad GIOP request (4)", 1229125003, CompletionStatus.COMPLETED_NO);
        }

        // set all the fields in the messages, then return it
	message.magic = magic;
	message.flags  = header[offset+6];
	// Bit 0 of the flags gives the byte order of the size field and of the body; bit 1 marks
	// fragments to follow.
	message.byteOrder = (byte)(message.flags & 0x01);	
        
	// set the "fragments to follow" flag ( 2nd 1 bit marks it)
	message.fragToFollow = (message.flags & 2) == 2;
	message.type = header[offset+7];

        // decode the size
        int sizebyte1, sizebyte2, sizebyte3, sizebyte4;
        // Each byte is masked after shifting because Java bytes are signed, and an unmasked
        // negative byte would set every higher bit.
        if (message.byteOrder == GIOPBigEndian) {
             sizebyte1 = ((header[offset+8] << 24) & 0xFF000000);
             sizebyte2 = ((header[offset+9] << 16) & 0x00FF0000);
             sizebyte3 = ((header[offset+10] << 8) & 0x0000FF00);
             sizebyte4 = ((header[offset+11] << 0) & 0x000000FF);
        } else {
             sizebyte1 = ((header[offset+11] << 24) & 0xFF000000);
             sizebyte2 = ((header[offset+10] << 16) & 0x00FF0000);
             sizebyte3 = ((header[offset+9] << 8) & 0x0000FF00);
             sizebyte4 = ((header[offset+8] << 0) & 0x000000FF);
        }

        int bodySize = sizebyte1 | sizebyte2 | sizebyte3 | sizebyte4;
        // A negative value means the top bit was set. The upper bound keeps bodySize + 12 from
        // overflowing an int.
        if (bodySize < 0 || bodySize > Integer.MAX_VALUE - 12)
            throw new INTERNAL("Bad GIOP request (4)", 1229125003, CompletionStatus.COMPLETED_NO);

        // The stored size includes the header, e.g. a body of 256 gives a size of 268.
        int size = bodySize + 12;

        message.size = size;
        return message;
    }

   /**
    * Blocks until exactly size bytes are stored from offset, accumulating short reads.
    */
   public static void readFully(InputStream in, byte[] header,
                                           int offset, int size )
                                    throws IOException
    {
        int totalbytes = 0;
        int count = 0;

        while (totalbytes < size)  {
            // The failure count is reset for every chunk, so the limit applies per read and not to
            // the whole call.
            int failCount = 0;
            // retry a failing read up to five times
            // before giving up.
            while (true){
                try {
                      count = in.read(header, offset + totalbytes, size - totalbytes);
                      break;
                }
                catch (IOException ex) {
                    // The first attempt plus five retries: the sixth consecutive IOException is
                    // rethrown.
                    if (failCount++ < 5 ) {
                        continue;
                    } else {
                         throw ex;
                    }
                }
            }

            // A negative count means end of stream before the header was complete.
            if( count < 0 ) {
                throw new IOException();
            }
            totalbytes += count;
        }
    }

    /**
     * Always writes the big-endian magic and a flags byte of zero. The size field goes out as 0,
     * and setSize can later fill bytes 8 to 11 once the total length is known.
     */
    public void write(OutputStream out)
	throws SystemException {
        out.write_long(GIOPBigMagic);
        out.write_octet((byte)GIOPMajor);
        out.write_octet((byte)GIOPMinor);
        out.write_boolean( false );
        out.write_octet((byte)type);
        out.write_long(0);
    }
    
    /**
     * Does nothing here; the body of a plain Message is not read.
     */
    public void read(org.omg.CORBA.portable.InputStream in)
                                    throws SystemException
    {
    }
}
