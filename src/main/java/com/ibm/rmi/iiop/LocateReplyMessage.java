package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.EncoderInputHandler;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;

/**
 * LocateReplyMessage represents a GIOP LocateReply message
 */

public final class LocateReplyMessage extends Message 
{
    private static final String CLASS = LocateReplyMessage.class.getName();
  
    // LocateStatus values
    public static final int UNKNOWN_OBJECT = 0;
    public static final int OBJECT_HERE = 1;
    public static final int OBJECT_FORWARD = 2;
    public static final int OBJECT_FORWARD_PERM = 3;
    public static final int LOC_SYSTEM_EXCEPTION = 4;
    public static final int LOC_NEEDS_ADDRESSING_MODE = 5;

    /**
     * Gets the locate reply status.
     * @return the locate reply status
     */
    public int getLocateReplyStatus()
    {
	return status;
    }

    int	status;
    protected String exClassName;	// used if status is LOC_SYSTEM_EXCEPTION
    protected int minorCode;		// minor code of system exception
    protected org.omg.CORBA.CompletionStatus completionStatus;
    protected short addressingDisposition = 0;

    /* If the server returns a LOC_NEEDS_ADDRESSING_MODE message, the
       client must then change the addressing disposition in the
       message */
    protected boolean needsReAddressing;

    /* These accessor methods are used to respond to
    LOC_NEEDS_ADDRESSING_MODE messages from the server. When the client
    gets one of these messages, it must look at these accessor methods
    to see what the server expects in the next put_request message. And
    then the put_request message must be remarshalled. */
    public boolean needsReAddressing() {
	return needsReAddressing;
    }

    /**
     * Gets the addressing disposition of the target of the request.
     * @return the addressing disposition
     */
    public short getAddressingDisposition() {
	return addressingDisposition;
    }


    /**
     * LocateReplyMessage constructor 
     * @param major GIOP major version
     * @param minor GIOP minor version
     */ 
    public LocateReplyMessage(byte major, byte minor)
    {
        super(major, minor);
    }


    /**
     * LocateReplyMessage constructor used to create message for sending.
     * @param id     the request ID
     * @param status the locate reply status
     * @param major  GIOP major version
     * @param minor  GIOP minor version
     */
    public LocateReplyMessage(int id, int status, byte major, byte minor)
    {
        super(major, minor);
        	// 4 is the GIOP LocateReply message type.
        	setType(4);
	requestId = id;
	this.status = status;
    }


    /**
     * LocateReplyMessage constructor used for reading message.
     */
    public LocateReplyMessage() 
    {
    }


    /**
     * Reconstructs a SystemException from the values.
     * @return the system exception
     * @exception INTERNAL the exception cannot be instantiated
     */

    public SystemException getSystemException() 
    {
		if (Trc.enabled())
			Trc.begin1(Trc.FINEST, exClassName, CLASS, "getSystemException109");

		SystemException e;        
		try {
		    Class c;
	
		    try {
		    	c = Util.loadClass(exClassName, null, null);
		    } 
		    catch (ClassNotFoundException cnfe) {
				if (Trc.enabled())
					Trc.warn(cnfe.toString(), CLASS, "getSystemException121");
				// An exception class that cannot be loaded here is reported as UNKNOWN rather than
				// failing.
				c = UNKNOWN.class;
		    }
	
		    // newInstance needs an accessible no-argument constructor; minor and completed are
		    // filled in afterwards.
		    e = (SystemException) c.asSubclass(SystemException.class).newInstance();
		} 
		catch (Throwable t) {
		    /* a wide variety of exceptions can be thrown */
		    if (t instanceof ThreadDeath)
		    {
		    	// ThreadDeath is rethrown so a thread being stopped is not turned into an INTERNAL
		    	// exception.
		    	throw (ThreadDeath) t;
		    }
		    else if (t instanceof Exception)
		    {
				Trc.ffdc ((Exception)t, CLASS, "getSystemException134");
		    }
		    else
		    {
				Trc.warn(t.toString(), t, CLASS, "getSystemException136");
		    }
	
		    // Any other failure, including a loaded class that is not a SystemException, ends here
		    // as INTERNAL with completion maybe.
		    throw new INTERNAL(
			"BAD SystemException(2): " + exClassName,
			1229125019,
			CompletionStatus.COMPLETED_MAYBE);
		}
   	    
		e.minor = minorCode;
		e.completed = completionStatus;

		if (Trc.enabled())
			Trc.complete(Trc.FINEST, e.toString(), CLASS, "getSystemException148");
	
		return e;
    }

    public void write(EncoderOutputStream os) throws SystemException  
    {
	    super.write(os);
	    // The stream mode is switched only for the header and restored at the end, so the caller's
	    // mode is unchanged.
	    byte oldMode = os.getMode();
	    os.setMode((byte) 1);
	    os.write_long(requestId);
	    os.write_long(status);
	    setHeaderWritten(true);
		if (Trc.enabled())
			Trc.info(Trc.FINEST, "offset = " + getWriteOffset(), CLASS, "write168");
	    os.setMode(oldMode);	    
    }

    // read in header
    public void read(InputStream is) throws SystemException 
    {
	EncoderInputStream eis = (EncoderInputStream) is;

	    byte oldMode = eis.getMode();
	    eis.setMode((byte) 1);                



	// Before GIOP 1.2 the header ends after the status; exception details and the addressing
	// disposition are read only for later versions.
	if (preGIOP12())
	{    // use this for 1.2 or lower	    	
	    requestId = is.read_long();
	    status = is.read_long();
	} 
	else 
	{
		// Only unmarshal request ID if this class created the stream (i.e. pre-unmarshaled the header)
		// If another class pre-unmarshaled the header, we just need to unmarshal the status etc.

	    if (is instanceof EncoderInputHandler)
			requestId = is.read_long();
	    
	    status = is.read_long();
	    
	    // A permanent forward is reported as a plain OBJECT_FORWARD, so after read() callers never
	    // see status 3 and handle both kinds of forward the same way.
	    if (status == LocateReplyMessage.OBJECT_FORWARD_PERM)
		status = LocateReplyMessage.OBJECT_FORWARD;
	    
	    if (status == LOC_SYSTEM_EXCEPTION) 
	    {			
		// The string read here is stored only after passing through Utility.classNameOf, and
		// getSystemException loads a class by that stored name.
		exClassName = Utility.classNameOf(is.read_string());
		minorCode = is.read_long();
		completionStatus = 
		    org.omg.CORBA.CompletionStatus.from_int(is.read_long());
	    }
	    
	    if (status == LOC_NEEDS_ADDRESSING_MODE)  
	    {
		addressingDisposition = is.read_short();
		needsReAddressing = true;
	    }	   
	}

	// Records where the message body starts, just past the fields read above.
	bodyOffset = eis.get_offset();
  
		if (Trc.enabled()) Trc.info(Trc.FINEST, this + " bodyOffset =" + bodyOffset, CLASS, "read218");
    

	eis.setMode(oldMode);
    }

    /**
     * Serialize a locate reply message. 
     * @param os the output stream
     */
    public void writeExternal(ObjectOutput os)
	throws java.io.IOException
    {
		super.writeExternal(os);
		os.writeInt(status);
	
		// Fields after the status are written only for GIOP 1.2 and later, in the order
		// readExternal reads them back; writing also sets needsReAddressing for
		// LOC_NEEDS_ADDRESSING_MODE.
		if (!preGIOP12()) {
		    if (status == LocateReplyMessage.LOC_SYSTEM_EXCEPTION) {
			os.writeObject(exClassName);
			os.writeInt(minorCode);
			os.writeObject(completionStatus);
		    }
		
		    else if (status == LOC_NEEDS_ADDRESSING_MODE) {
			os.writeShort(addressingDisposition);
			/* If the server asks us to change addressing disposition,
			   the client must change, and remarshal */
			needsReAddressing = true;
		    }
		}
    }


    /**
     * Unserialize a locate reply message.
     * @param in the input stream
     */
    public void readExternal(ObjectInput in) 
	throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
    
	// read body of LocateReplyMessage
	status = in.readInt();

	if (!preGIOP12()) {
	    if (status == LOC_SYSTEM_EXCEPTION) {
			exClassName = (String) in.readObject();
			minorCode = in.readInt();
			completionStatus = 
			    (org.omg.CORBA.CompletionStatus) in.readObject();
	    }
	
	    else if (status == LOC_NEEDS_ADDRESSING_MODE) {
		addressingDisposition = in.readShort();
		/* If server requires change in addressing disposition, then
		   client will have to comply */
		needsReAddressing = true;
	    }
	}


    }
}
