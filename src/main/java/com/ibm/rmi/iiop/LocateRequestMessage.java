package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.EncoderInputHandler;
import com.ibm.rmi.Profile;
import com.ibm.rmi.util.Validator;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

/**
 * LocateRequestMessage represents a GIOP LocateRequest message
 */

public final class LocateRequestMessage extends Message 
{
    private static final String CLASS = LocateRequestMessage.class.getName(); 	
		
    private ObjectKey objectKey;
    private short addressingDisposition = 0;

    protected boolean            needsReAddressing;

    protected com.ibm.CORBA.iiop.ORB orb;
	
	protected Profile            profile;
    protected IOR                initialIOR;
    protected IOR                ior;
    

    /**
     * Gets the addressing disposition of the target of the request.
     * @return the addressing disposition
     */
    public short getAddressingDisposition() {
	return addressingDisposition;
    }

    /**
     * Gets the ior.
     * @return the ior 
     */
    public IOR getIOR() {
	return ior;
    }

    /**
     * Gets the initialIOR.
     * @return the initialIOR
     */
    public IOR getInitialIOR() {
	return initialIOR;
    }

	/* During addressing disposition changes, we need to point
	   to the "new" IOR in some cases */
	public void setIOR(IOR ior) {
		this.ior = ior;
	}
    
	public GIOPMessageContext flushToMessageContext(ByteBuffer messageBuffer) throws Exception
	{
		// Each call replaces the context held in msgContext.
		msgContext = new GIOPLocateRequestContext(this, messageBuffer);
		return msgContext;
		
	}

	public GIOPMessageContext createMessageContext(WsByteBuffer [] buffs) throws Exception 
	{
		msgContext = new GIOPLocateRequestContext(this, buffs, getBodyOffset());
		return msgContext;
	}
	

	/**
	 * Reads the profile from the current ior, so after setIOR it reflects the new reference,
	 * unlike the profile field set by the constructor or read().
	 */
	public Profile getProfile(){
		return (Profile) ior.getProfile();
	}


    /**
     * LocateRequestMessage constructor 
     * @param major GIOP major version
     * @param minor GIOP minor version
     */ 
    public LocateRequestMessage(byte major, byte minor)
    {
        super(major, minor);
    }


    /**
     * LocateRequestMessage constructor used to create message for sending.
     * @param id      the request ID
     * @param ior     the target IOR
     * @param initial the initial IOR
     * @param major   GIOP major version
     * @param minor   GIOP minor version
     * @param ad      the addressing disposition
     */
    public LocateRequestMessage(int id, IOR ior, IOR initial, byte major, byte minor, short ad)
    {
        super(major, minor);
        	// 3 is the GIOP LocateRequest message type.
        	setType(3);
	requestId = id;
	this.ior = ior;
	this.initialIOR = initial;

	// Without an IOR, profile and objectKey stay null; setObjectKeyObject can supply the key
	// later.
	if(null != ior)
	{
		profile = (Profile) ior.getProfile();
		objectKey = profile.getObjectKeyObject();
	}

	this.addressingDisposition = ad;
    }


    /**
     * Gets the ObjectKey. The possibility exists, that under some REQUEST_FORWARD
     * conditions, that the ObjectKey returned could be null. For example,
     * in ADDRESSING_MODE_ChANGE, if the object adapter fails to find a match, 
     * it can throw a REQUEST_FORWARD. In this case, the new ObjectReference's
     * objectKey can be null.
     *
     * @return the ObjectKey
     */
    public ObjectKey getObjectKeyObject() {
	return objectKey;
    } 
 

    /**
     * Sets the objectKey.
     * @param okey the object key
     */
    public void setObjectKeyObject(ObjectKey okey) {
	objectKey = okey;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
	this.orb = orb;
    }

    /**
     * LocateRequestMessage constructor used for reading message.
     */
    public LocateRequestMessage() 
    {
    }

    public boolean needsReAddressing() {
	return needsReAddressing;
    }

    
    public void write(EncoderOutputStream os) throws SystemException  
    {
		super.write(os);
		byte oldMode = os.getMode();
		os.setMode((byte) 1);
		os.write_long(requestId);
		
		if (preGIOP12())
		{	    
		    int length = objectKey.length();
		    os.write_long(length);
		    os.write_octet_array(objectKey.getBytes(), 0, length);
		}
		else
		{		
		    os.write_short(addressingDisposition);		    	    
		    
		    // Disposition 0 sends the object key, 1 the IIOP profile behind a 0 tag, and 2 the
		    // used profile index followed by the whole IOR; read() expects this same layout.
		    switch(addressingDisposition)
		    {
		    	case 0:
		    	{
		    	    int length = objectKey.length();
		                os.write_long(length);
		    	    os.write_octet_array(objectKey.getBytes(), 0, length);
		    	}
		    	break;
		    	
		    	case 1:
		    	    os.write_long(0);
		    	    profile.write(os);
		    	break;
		    	
		    	case 2:
		    		os.write_long(((com.ibm.rmi.IOR)ior).getUsedProfileIndex());
		    		ior.write(os);
		    	break;
		    }
		}   
		    	
        setHeaderWritten(true);
        
		if (Trc.enabled()) Trc.info(Trc.FINEST, "offset = " + getWriteOffset(), CLASS, "write279");

		os.setMode(oldMode);
    }
   
    // read message from inputstream
    public void read(InputStream is) throws SystemException 
    {
	EncoderInputStream eis = (EncoderInputStream) is;

	    byte oldMode = eis.getMode();
	    // The stream mode is switched only while the header is read and restored at the end, so
	    // the caller sees its own mode afterwards.
	    eis.setMode((byte) 1);
	
	if (preGIOP12())
	{    // use this for 1.2 or lower
	    requestId = is.read_long();
	    
	    int lenRnoId = is.read_long();

	    // The length is checked for sign and then against the stream size before the array is
	    // allocated, so a corrupt length fails as MARSHAL instead of requesting a huge array.
	    if (!Validator.isValidPostiveInteger(lenRnoId))
	    {
			throw new MARSHAL("Invalid array size " + lenRnoId);
	    }
	
            //Check if length is valid
	    if(lenRnoId > ((EncoderInputStream)is).getSize())
	    {
		throw new MARSHAL("Encountered malformed request while reading locate request message (1) : ObjectKey length=0x"+Integer.toHexString(lenRnoId), 1229126022, CompletionStatus.COMPLETED_NO);
	    }
	    byte[] keyArray = new byte[lenRnoId];
	    is.read_octet_array(keyArray, 0, lenRnoId);
	
	    objectKey = new ObjectKey(keyArray); 	    
	   
	} 
	else 
	{ 

		// Only unmarshal request ID if this class created the stream (i.e. pre-unmarshaled the header)
		// If another class pre-unmarshaled the header, we just need to unmarshal the status etc.

	    if (is instanceof EncoderInputHandler)
			requestId = is.read_long();
	    // The disposition decides which target form follows; values other than 0, 1 and 2 leave
	    // the target fields as they were.
	    addressingDisposition = is.read_short();
	    int lenRnoId;
	    
	    switch(addressingDisposition)
	    {		
		    case 0:			
		    {
			lenRnoId = is.read_long();

			if (!Validator.isValidPostiveInteger(lenRnoId))
			{
			    throw new MARSHAL("Invalid ObjectKey length " + lenRnoId);
			}
			
			byte[] keyArray;
			// An allocation that exceeds the heap is turned into MARSHAL with COMPLETED_NO, so a
			// corrupt length rejects only this message.
			try {
			    keyArray = new byte[lenRnoId];
			} 
			catch(OutOfMemoryError eoom)    
			{
			    throw new MARSHAL("Encountered malformed request while reading locate request message (2): ObjectKey length=0x"+Integer.toHexString(lenRnoId), 1229126023, CompletionStatus.COMPLETED_NO);
			}

        		is.read_octet_array(keyArray, 0, lenRnoId);    
        
        		objectKey = new ObjectKey(keyArray);			
		    }
		    break;
		
  	        case 1:			
			// 0 is the IIOP profile tag (TAG_INTERNET_IOP); for any other tag the length-prefixed
			// profile data is read and discarded, and needsReAddressing tells the caller to supply
			// a new IOR.
			if (is.read_long() == 0)  // profile starts
			{
				// The profile and the IOR below are built with the orb given to setOrb, so it has
				// to be set before read() handles dispositions 1 and 2.
				profile = new Profile(orb);
			

				// Streams backed by a CDR or IDR reader parse the profile in place; any other
				// stream has the length-prefixed profile bytes read into an array, which the
				// profile decodes.
				if (is instanceof EncoderInputStream && ((((EncoderInputStream)is).getReader() instanceof CDRInputStream )
								|| (((EncoderInputStream)is).getReader() instanceof IDRInputStream))) 	{
					profile.read((EncoderInputStream) is);
				}
				else
				{
					
					lenRnoId = is.read_long();
					   
					if (!Validator.isValidPostiveInteger(lenRnoId))
					{
						throw new MARSHAL("Invalid Profile data length " + lenRnoId);
					}
					
					byte[] data;
					try {
						data = new byte[lenRnoId];
					}
					catch(OutOfMemoryError oom)
					{
						throw new MARSHAL("Encountered malformed request while reading locate request message (3): Profile length=0x"+Integer.toHexString(lenRnoId), 1229126024, CompletionStatus.COMPLETED_NO);
					}
					is.read_octet_array(data, 0, data.length);
							
					// the profile decodes its data from a stream of its own
					profile.read(data);
				}
				
				objectKey = profile.getObjectKeyObject();  // set up IOR
		    }
            else {    // no profile follows; skip the data
				lenRnoId = is.read_long();
				
				if (!Validator.isValidPostiveInteger(lenRnoId))
				{
					throw new MARSHAL("Invalid Profile data length " + lenRnoId);
				}
				
				byte[] data;
				try {
					data = new byte[lenRnoId];
				}
				catch(OutOfMemoryError oom)
				{
					throw new MARSHAL("Encountered malformed request while reading locate request message (4): Profile length=0x"+Integer.toHexString(lenRnoId), 1229126025, CompletionStatus.COMPLETED_NO);
				}
				
				is.read_octet_array(data, 0, data.length);
				
				/* Go get new ior (profile) and then try again */
				needsReAddressing = true;			
			}
			break;
		
		    case 2:			
				// The index comes before the IOR because the sender writes it first; it picks the
				// target profile within that IOR.
				int index = is.read_long();
		
				ior = new com.ibm.rmi.IOR(orb);  	
				ior.read(is);                             
				profile  = ((com.ibm.rmi.IOR) ior).setIIOPProfileIndex(index);
				if (profile != null) 
					objectKey = profile.getObjectKeyObject();
				else { 
			    	throw new INV_OBJREF("The profile indexed in the IOR is not an IIOP Profile", 
									  1229125534,
									  CompletionStatus.COMPLETED_NO);
				}			
			break;				
	    }	    
	}    

	    // Records where the body starts, just past the target address.
	    setBodyOffset(eis.get_offset());

		if (Trc.enabled()) Trc.info(Trc.FINEST, this + " bodyOffset =" + getBodyOffset(), CLASS, "read432");

	    eis.setMode(oldMode);


    }

    public void writeExternal(ObjectOutput os)
	throws IOException
    {
		super.writeExternal(os);
		// writeExternal and readExternal must stay in step: same version check, same disposition
		// switch and, for disposition 2, the index before the IOR.
		if (preGIOP12())
		{
		    os.writeObject(objectKey);
		}
		else	    
		{
		    os.writeShort(addressingDisposition);
		    switch(addressingDisposition)
		    {		
		    	case 0:
		    	    os.writeObject(objectKey);
		    	    break;
			    case 1:
		    	    writeProfile(os, profile);
		    	    break;		
			    case 2:
		    		os.writeInt(((com.ibm.rmi.IOR)ior).getUsedProfileIndex());
		    		writeIOR(os, ior);
		    }
		}
    }

    public void readExternal(ObjectInput in) 
	throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
		int profileIndex;
	
	// read body of LocateRequestMessage
	    if (preGIOP12())
	    {
		    objectKey = (ObjectKey) in.readObject();
	    }
	    else
	    {
			addressingDisposition = in.readShort();
			switch(addressingDisposition)
		    {		
		    	case 0:
	    		    objectKey = (ObjectKey) in.readObject();
	    		    break;
	    	    case 1:
	    	    	profile = readProfile(in);
	    	    	objectKey = profile.getObjectKeyObject();
	    	    	break;			
	    	    case 2:
					profileIndex = in.readInt();
			    	ior = readIOR(in); 
				    profile = ((com.ibm.rmi.IOR) ior).setIIOPProfileIndex(profileIndex);
			    	if (profile != null) 
						objectKey = profile.getObjectKeyObject();
					else { 
						throw new INV_OBJREF("The profile indexed in the IOR is not an IIOP Profile", 
											  1229125534,
											  CompletionStatus.COMPLETED_NO);
				    }			
					break;
		   }
        }
 
    }
}
