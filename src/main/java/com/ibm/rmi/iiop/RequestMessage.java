package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.jtc.orb.nio.EncoderInputHandler;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.util.Validator;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.ObjectOutput;

/**
 * This class is the implementation of the request message in the following GIOP 
 * specifications: <br>
 * The version number of the specifications is 1.2 <br>
 * http://www.omg.org/cgi-bin/apps/doc?formal/99-10-07.pdf <br>
 * The version number of the specifications is 1.1 <br> 
 * http://www.omg.org/cgi-bin/apps/doc?formal/99-10-07.pdf <br>
 * The version number of the specifications is 1.0 <br> 
 * http://www.omg.org/cgi-bin/apps/doc?formal/99-10-07.pdf <br>
 */
public final class RequestMessage extends Message implements com.ibm.CORBA.iiop.RequestMessage, PseudoRequestMessage {

    /** List of service context in the service context field */
    private ServiceContextList serviceContexts = new ServiceContextList();

    /** contexts (possibly null) saved for comparison in same() */
    private ServiceContext[] oldContexts = null;

    /**
     * byte that indicates if a response is desired for this request or
     * not.
     */
    protected boolean responseExpected;

    /** GIOP response flag written for GIOP 1.2 and later. */
    protected byte responseFlag;

    /**
     * ObjectKey to be used during for obtaining the server's Portable Object
     * oid and the POA name.
     *
     * oid identifies the Object in the RootPOA.
     */
    protected ObjectKey objectKey;

    /**
     * The initial IOR passed when the request was set up.
     */
    protected IOR initialIOR;

    /**
     * IOR having the target object info.
     */
    protected IOR ior;

    /**
     * profile of ior having the target object info.
     * used for ReqMsg Type 1.2
     */
    protected Profile profile;

    /** the name of the method on the target object being invoked */
    protected String operation;

    /** principal data structure, used for
     *  identifying the originator of the request.
     */
    protected org.omg.CORBA.Principal principal;

    /** What 1.2 Object Reference addressing has been requested (0, 1 or 2) */
    protected short addressingDisposition;

    /** == the ORB handling this Message == */
    protected com.ibm.CORBA.iiop.ORB orb;

    /**
     * Set to true when a request addressed with ProfileAddr carried profile
     * data that was skipped, so the request has to be re-addressed.
     */
    protected boolean needsReAddressing;

    /**
     * Constructs a partial RequestMessage with just a minimal
     * GIOP header. This message instance is to be flushed to a
     * message context or partially written.
     *
     * No service contexts are initialized
     */
    public RequestMessage(byte GIOPmajor, byte GIOPminor) {
        super(GIOPmajor, GIOPminor);
    }

    /**
     * Construct a full RequestMessage to be written to a stream
     * or a byte array.  This message instance
     * is to be written to an output stream.
     */
    private RequestMessage(ServiceContext [] serviceContexts,
    int requestId,
    boolean responseExpected,
    String operation,
    org.omg.CORBA.Principal principal,
    byte GIOPmajor, byte GIOPminor) {
        super(GIOPmajor, GIOPminor);
        setType(0); // GIOP Request message type
        this.requestId = requestId;
        this.responseExpected = responseExpected;
        this.operation = operation;
        this.principal = principal;
        setServiceContextList(serviceContexts);
    }

    /**
     * Construct a full RequestMessage to be written to a stream
     * or a byte array.  This message instance
     * is to be written to an output stream.
     */
    public RequestMessage(ServiceContext [] serviceContexts,
    int requestId,
    boolean responseExpected,
    com.ibm.CORBA.iiop.IOR initialIor,
    com.ibm.CORBA.iiop.IOR targetIor,
    String operation,
    org.omg.CORBA.Principal principal,
    byte GIOPmajor, byte GIOPminor,
    short addressingDisposition) {
        this(serviceContexts, requestId, responseExpected, operation,
        principal, GIOPmajor, GIOPminor);
        this.initialIOR = (IOR) initialIor;
        this.ior = (IOR) targetIor;
        // A null target leaves profile and objectKey null. write() then needs an object key from
        // setObjectKey whenever it writes a key, and a profile for PROFILE_ADDR.
        if (null != targetIor) {
            this.profile = (Profile) targetIor.getProfile();
            this.objectKey = profile.getObjectKeyObject();
        }
        this.addressingDisposition = addressingDisposition;
    }

    /**
     * This leaves every field at its default, to be filled later by read() or readExternal.
     */
    public RequestMessage() {
    }

    /**
     * Method to return the addressing disposition requested.
     */
    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    /**
     * ObjectKey to be used during for obtaining the server's Portable Object
     * oid and the POA name.
     *
     * oid identifies the Object in the RootPOA.
     */
    public com.ibm.CORBA.iiop.ObjectKey getObjectKeyObject() {
        return objectKey;
    }

    /**
     * @see com.ibm.CORBA.iiop.RequestMessage#getObjectKey
     */
    public byte[] getObjectKey() {
        // This requires an object key to have been set or read. Otherwise objectKey is null and
        // the call throws NullPointerException.
        return objectKey.getBytes();
    }

    /**
     * Sets the object key of this request.
     */
    public void setObjectKey(com.ibm.CORBA.iiop.ObjectKey oKey) {
        objectKey = oKey;
    }

    /**
     * Sets the object key of this request from its raw bytes.
     */
    public void setObjectKey(byte [] oKey) {
        objectKey = new ObjectKey(oKey);
    }

    /**
     * Sets the ORB handling this message.
     * @param iorb the ORB
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB iorb) {
        this.orb = iorb;
    }

    public byte[] getAdapterId() {
        byte[] poaName = objectKey.getPOAName();
        // The server id is passed as the bytes of its decimal digits in the platform default
        // charset, so server id 1234 becomes the bytes of "1234".
        return POAImpl.getId(objectKey.getSCID() == 21, Integer.toString(objectKey.getServerId()).getBytes(), poaName);
    }

    /**
     * This method will simply send the ServiceContext list
     * associated with the ServiceContexts member.
     *
     * @return com.ibm.CORBA.iiop.ServiceContext [] service contexts
     */
    public ServiceContext[] getServiceContextList() {
        return serviceContexts.get();
    }

    /**
     * Sets and overrides the service context list attribute.
     *
     * @param list
     */
    public void setServiceContextList(com.ibm.CORBA.iiop.ServiceContext[] list) {
        serviceContexts.set(list);
    }

    /**
     * This method will simply return the ServiceContextList
     * associated with this RequestMessage.
     *
     * @return ServiceContextList
     */
    public ServiceContextList getServiceContexts() {
        return serviceContexts;
    }

    /**
     * This method will explicitly set the ServiceContextList on
     * the RequestMessage.
     *
     * @param joServiceContexts the ServiceContextList to set
     */
    public void setServiceContexts(ServiceContextList joServiceContexts) {
        // This replaces the list object itself. The saved oldContexts array is left untouched, so
        // same() compares against whatever was saved last.
        serviceContexts = joServiceContexts;
    }
    
    /**
     * Returns the service context with the given id.
     */
    public com.ibm.CORBA.iiop.ServiceContext getServiceContext(int sid) {
        return serviceContexts.getServiceContext(sid);
    }
    
    /**
     * Adds a service context, optionally replacing an existing one.
     */
    public boolean setServiceContext(com.ibm.CORBA.iiop.ServiceContext sc,
                                     boolean replaceExisting) {
        return serviceContexts.add(sc, replaceExisting);
    }

    /**
     * Sets the service context field to the provided array. Also the original
     * service context field is saved for comparison in same().
     *
     * @param newContextList replaces the existing service context field
     */
    public void resetServiceContextList(ServiceContext[] newContextList) {
        // save away the old list might be null.
        oldContexts = getServiceContextList();
        // now set to the new list
        setServiceContextList(newContextList);
    }

    /**
     * This method will simply return the operation associated with
     * this RequestMessage.
     *
     * @return String operation
     */
    public String getOperation() {
        return operation;
    }

    /**
     * @return Principal
     */
    public org.omg.CORBA.Principal getPrincipal() {
        return principal;
    }

     /**
      * @return the initial IOR
      */
    public IOR getInitialIOR() {
        return initialIOR;
    }

    public IOR getIOR() {
        return ior;
    }

    public void setIOR(IOR i) {
        ior = i;
    }

    /**
     * Set Object Principal in the Message.
     */
    public void setPrincipal(org.omg.CORBA.Principal p) {
        principal = p;
    }

    /**
     * @return response expected
     */
    public boolean isResponseExpected() {
        return responseExpected;
    }

    /**
     * Sets the request id as part of the request message.
     */
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    /**
     * @return boolean needsReAddressing
     */
    public boolean needsReAddressing() {
        return needsReAddressing;
    }

    /**
     * Method that flushes the information in the message to a newly
     * created message context.
     */
    public GIOPMessageContext flushToMessageContext(ByteBuffer buffer) throws Exception {
        // Each call replaces the stored message context with a new one over this buffer.
        msgContext = new GIOPRequestContext(this, buffer);
        return msgContext;
    }

    /**
     * Creates a message context over the given buffers, starting at the body offset.
     */
    public GIOPMessageContext createMessageContext(WsByteBuffer[] wsbba) throws Exception {
        // The context starts at the body offset recorded by the last read().
        msgContext = new GIOPRequestContext(this, wsbba, getBodyOffset());
        return msgContext;
    }

    /* 
     * check if an alignment context is necessary
     * no matter what used service context ID is
     */

    private boolean needAlignmentContext(int currentOffset) {

        // currentOffset should be set to where the offset will be once AC is written.
        // (should be set to where offset is before writing new service context that 
        //  will toggle whether an AC is necessary or not)
        currentOffset = alignToWordBoundary(currentOffset);

        // call alignToWordBoundary to account for possible boundary problems.
        currentOffset += 20 // fixed-size header fields
                + alignToWordBoundary(objectKey.length())
                + alignToWordBoundary(operation.length() + 1)
                + (principal == null ?
                        0 :
                        alignToWordBoundary(principal.name().length));

        // The sum predicts where the end of the pre-1.2 header will fall once this context is
        // written. It counts the fixed fields (request id, response flag padded to 4, and the
        // object key, operation and principal length longs, 4 bytes each, 20 in all), the object
        // key bytes, the operation with its terminating null, and the principal bytes, each
        // rounded by alignToWordBoundary.
        currentOffset = alignToWordBoundary(currentOffset);

        // An alignment context is needed only when the predicted header end is not a multiple of
        // 8. For example, a total of 44 gives 44 % 8 = 4, so a context is added; a total of 48
        // needs none.
        return ((currentOffset % 8 == 0) ? false : true);
    }

    /**
     * Writes the RequestMessage to an output stream.
     * @param outStream where the data will be marshalled.
     */
    public void write(EncoderOutputStream outStream)
            throws org.omg.CORBA.SystemException {
        // save the stream's code sets; the header is written without them

        int codeSet = outStream.getCharCodeSet();
        int wideCharCodeSet = outStream.getWCharCodeSet();

        outStream.setCodeSets(0, 0);

        super.write(outStream); // write header

        // save the outer mode
        byte saveMode = outStream.getMode();

        outStream.setMode((byte) 1);
        Object seekPlaceholder = null;

        ServiceContext[] serviceContexts = getServiceContextList();
        if (preGIOP12()) {
            // write service contexts
            if (serviceContexts != null) {
                // The count is written as a placeholder so it can be overwritten later if an
                // alignment context is appended after the existing contexts.
                seekPlaceholder = outStream.writePlaceHolderLong(serviceContexts.length);
                for (int i = 0; i < serviceContexts.length; i++)
                    ((com.ibm.rmi.ServiceContext) serviceContexts[i]).write(outStream);

                // add alignmentcontext if necessary
                if (needAlignmentContext(outStream.get_offset())) {
                    // Both the size check and the count patch have to happen after every existing
                    // context is written, because the check uses the offset at that point. The
                    // patched count is one more than the array length.
                    addAlignmentContext(outStream, serviceContexts.length + 1, seekPlaceholder);
                }
            } else {
                // A null list is still written as a patchable count of 0, so an alignment context
                // can raise it to 1.
                seekPlaceholder = outStream.writePlaceHolderLong(0);

                // add alignmentcontext if necessary
                if (needAlignmentContext(outStream.get_offset())) {
                    addAlignmentContext(outStream, 1, seekPlaceholder);
                }
            }

            // write requestid
            outStream.write_long(requestId);
            outStream.write_boolean(responseExpected);
            // The object key goes out as a length-prefixed octet sequence, the form read() expects
            // for pre-1.2.
            outStream.write_long(objectKey.length());
            outStream.write_octet_array(objectKey.getBytes(), 0, objectKey.length());
            outStream.write_string(operation);
            if (principal != null) {
                outStream.write_Principal(principal);
            } else {
                // A missing principal is written as an empty sequence (length 0), so the reader
                // still finds a length field.
                outStream.write_long(0);
            }
        } else {
            outStream.write_long(requestId);
            // responseFlag is only ever raised to 0x03 here. When no response is expected,
            // whatever value the field already holds is written. The reader looks only at bit
            // 0x01.
            if (responseExpected)
                responseFlag = (byte) 0x03;
            outStream.write_octet(responseFlag);
            // These are three reserved octets that follow the response flag in the GIOP 1.2
            // header.
            outStream.write_octet((byte) 0);
            outStream.write_octet((byte) 0);
            outStream.write_octet((byte) 0);

            // The disposition decides which target form follows. Any other value writes no target
            // data at all before the operation.
            outStream.write_short(addressingDisposition);  // GIOP 1.2 content rules.
            switch (addressingDisposition) {
                case KEY_ADDR:
                    outStream.write_long(objectKey.length());
                    outStream.write_octet_array(objectKey.getBytes(), 0, objectKey.length());
                    break;

                case PROFILE_ADDR:
                    // The leading 0 makes the reader parse the profile. A nonzero value there
                    // would make read() skip the profile data and mark the request for
                    // re-addressing.
                    outStream.write_long(0);
                    profile.write(outStream);
                    break;

                case IOR_ADDR:
                    // The index of the profile in use is written ahead of the IOR, so the reader
                    // can reselect it once the IOR has been rebuilt.
                    outStream.write_long(ior.getUsedProfileIndex());
                    ior.write(outStream);
                    break;

                default:
                    break;
            }

            outStream.write_string(operation);

            // If we got some contexts, write them now ..
            if (serviceContexts != null) {
                // In GIOP 1.2 the contexts come after the operation and are never patched. On the
                // read side, alignment is handled by aligning the body to 8 after the header.
                outStream.write_long(serviceContexts.length);
                for (int i = 0; i < serviceContexts.length; i++)
                    ((com.ibm.rmi.ServiceContext) serviceContexts[i]).write(outStream);
            } else {
                // if no contexts, just write length. no addressing context in GIOP 1.2
                outStream.write_long(0);
            }
        }
        
        // Padding is marked pending before the code sets are restored and the header is flagged as
        // written.
        outStream.setPaddingPending();

        // set the code set on the outgoing stream
        outStream.setCodeSets(codeSet, wideCharCodeSet);
        // Anything written from this point on belongs to the body and uses the code sets restored
        // above.
        setHeaderWritten(true);

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L, this, "write:479", "offset = " + getWriteOffset()); }

        // restore the outer mode
        outStream.setMode(saveMode);
    }

    /**
     * Reads the data from the provided InputStream and initializes
     * the RequestMessage data structure.
     * @param inputStream from where the data will be unmarshalled.
     */
    public void read(org.omg.CORBA.portable.InputStream inputStream)
            throws org.omg.CORBA.SystemException {
        EncoderInputStream in = (EncoderInputStream) inputStream;
        // save the stream's code sets; the header is read without them
        int codeSet = in.getCharCodeSet();
        int wideCharCodeSet = in.getWCharCodeSet();
        in.setCodeSets(0, 0);

        // Lengths read from a malformed request could be large enough to cause OOM,
        // so allocations based on them are guarded and reported as MARSHAL.

        // save current mode
        byte oldMode = in.getMode();

        in.setMode((byte) 1);

        if (preGIOP12()) {
            // read service contexts
            int nelements = inputStream.read_long();
            // A count that is negative or larger than the stream size cannot be valid. It is
            // rejected before it is used to size an array, which keeps a malformed request from
            // forcing a huge allocation.
            if (nelements < 0 || nelements > in.getSize()) {
                throw new org.omg.CORBA.MARSHAL("Encountered malformed request"
                                                + " when reading request message (1): number of"
                                                + " ServiceContexts=0x" + Integer.toHexString(nelements),
                                                0x4942F98C, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
            com.ibm.rmi.ServiceContext[] serviceContexts = new com.ibm.rmi.ServiceContext[nelements];
            for (int i = 0; i < serviceContexts.length; i++) {
                serviceContexts[i] = new com.ibm.rmi.ServiceContext();
                serviceContexts[i].read(inputStream);
            }
            setServiceContextList(serviceContexts);
            
            requestId = inputStream.read_long();
            responseExpected = inputStream.read_boolean();
            int objKeyLen = inputStream.read_long();
            if (!Validator.isValidPostiveInteger(objKeyLen)) {
                throw new org.omg.CORBA.MARSHAL("Invalid ServiceContext data length " + objKeyLen);
            }
            // The length is checked against the stream size before allocating, so an oversized key
            // fails as MARSHAL rather than exhausting memory.
            if (objKeyLen > in.getSize()) {
                throw new org.omg.CORBA.MARSHAL("Encountered malformed request"
                                                + " when reading request message (2): ObjectKey length=0x"
                                                + Integer.toHexString(objKeyLen),
                                                0x4942F98D, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
            byte[] objKey = new byte[objKeyLen];
            inputStream.read_octet_array(objKey, 0, objKeyLen);
            objectKey = new ObjectKey(objKey);

            operation = inputStream.read_string();
            principal = inputStream.read_Principal();
        } else {
            // A reassembling handler has not consumed the request id, so read it here.
            if (inputStream instanceof EncoderInputHandler)
                requestId = inputStream.read_long();
            // Only bit 0x01 of the flag sets responseExpected. The other bits are dropped, and the
            // responseFlag field is left unchanged.
            responseExpected = (inputStream.read_octet() & 0x01) == 0x01;
            //Ignoring GIOP1.2 reserved bytes when messages reassembled by the server
            //Not ignoring GIOP1.2 reserved bytes when receiving  unfragmented messages
            if (inputStream instanceof EncoderInputStream && !(inputStream instanceof EncoderInputHandler)) {
                // Unfragmented streams skip the three reserved octets in one call. A reassembling
                // handler reads them one at a time.
                in.ignoreReserved();
            } else {
                inputStream.read_octet();
                inputStream.read_octet();
                inputStream.read_octet();
            }
            addressingDisposition = inputStream.read_short();
            switch (addressingDisposition) {
                case KEY_ADDR:
                    int objectKeyLength = inputStream.read_long();
                    if (!Validator.isValidPostiveInteger(objectKeyLength)) {
                        throw new org.omg.CORBA.MARSHAL("Invalid ObjectKey length " + objectKeyLength);
                    }
                    
                    byte[] objectKeyBytes;
                    try {
                    	// Here the length is checked only by the validator and not against the
                    	// stream size, so an allocation failure is reported as MARSHAL with
                    	// COMPLETED_NO.
                    	objectKeyBytes = new byte[objectKeyLength];
                    } catch (OutOfMemoryError exOutOfMemory) {
                        throw new org.omg.CORBA.MARSHAL("Encountered malformed request"
                                                     + " while reading request message (3): ObjectKey length=0x"
                                                     + Integer.toHexString(objectKeyLength),
                                                     0x4942F98E, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                    }

                    inputStream.read_octet_array(objectKeyBytes, 0, objectKeyLength);
                    objectKey = new ObjectKey(objectKeyBytes);
                    break;
                case PROFILE_ADDR:
                    int len = inputStream.read_long();
    
                    // A zero selector means the profile is parsed and supplies the object key. Any
                    // other value makes the profile data be read and discarded, leaving objectKey
                    // unchanged and setting needsReAddressing.
                    if (len == 0) {
                        // The profile is built with the ORB given to setOrb. If read() is called
                        // before setOrb, this is null.
                        profile = new Profile(orb);
                        
                        // let the profile read directly from a CDR stream
                        
                        if (inputStream instanceof EncoderInputStream && 
                                ((EncoderInputStream)inputStream).getReader() instanceof CDRInputStream){
                            // A CDR reader lets the profile decode itself straight from the
                            // stream.
                            profile.read((EncoderInputStream)inputStream);
                        }
                        else { //read the profile data into a byte array first
                        	// For other readers the profile data arrives as a length-prefixed
                        	// octet sequence and is first read into an array.
                        	int profileDataLen = inputStream.read_long();
                            if (!Validator.isValidPostiveInteger(profileDataLen)) {
                                throw new org.omg.CORBA.MARSHAL("Invalid ProfileData length " + profileDataLen);
                            }
                            
                            byte[] profileData;
                            try {
                            	profileData = new byte[profileDataLen];
                            } catch (OutOfMemoryError exOutOfMemory) {
                                throw new org.omg.CORBA.MARSHAL("Encountered malformed request"
                                                               + " while reading request message (4): Profile length=0x"
                                                               + Integer.toHexString(profileDataLen),
                                                               0x4942F98F,
                                                               org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                            }
                            
                            inputStream.read_octet_array(profileData, 0, profileData.length);
                            
                            profile.read(profileData);
                        }
                        objectKey = profile.getObjectKeyObject();
                    } else {
                        // skip the profile data; the request has to be re-addressed
                        int profileDataLen = inputStream.read_long();
                        if (!Validator.isValidPostiveInteger(profileDataLen)) {
                            throw new org.omg.CORBA.MARSHAL("Invalid ProfileData length " + profileDataLen);
                        }
                        
                        byte[] profileData;
                        try {
                        	profileData = new byte[profileDataLen];
                        } catch (OutOfMemoryError exOutOfMemory) {
                            throw new org.omg.CORBA.MARSHAL("Encountered malformed request"
                                                           + " while reading request message (5): Profile length=0x"
                                                           + Integer.toHexString(profileDataLen),
                                                           0x4942F990,
                                                           org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                        }
                        
                        inputStream.read_octet_array(profileData, 0, profileData.length);
                        // This flag is only ever set here. The shown code never clears it.
                        needsReAddressing = true;
                    }
                    break;
                case IOR_ADDR:
                    // This is an index into the profiles of the IOR that follows.
                    int selectedProfile = inputStream.read_long();
                    
                        // read the entire ior & reselect the profile
                        // (one with the indicated key or null)
                    ior = new IOR(orb);
                    ior.read(inputStream);
                        // set active profile and get its object key
                    profile = ior.setIIOPProfileIndex(selectedProfile);
                    if (profile != null) {
                        objectKey = profile.getObjectKeyObject();
                    } else {
                        throw new org.omg.CORBA.INV_OBJREF(
                                                           "The profile indexed in the IOR is not an IIOP Profile",
                                                           0x4942F79D,
                                                           org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                    }
                    break;
            }
            
            // An unrecognised disposition reads no target data, and reading continues with the
            // operation.
            operation = inputStream.read_string();
            
            int nelements = inputStream.read_long();
            if (nelements < 0 || nelements > in.getSize()) {
                throw new org.omg.CORBA.MARSHAL("Encountered malformed request"
                                               + " while reading request message (6): number of"
                                               + " ServiceContexts=0x" + Integer.toHexString(nelements),
                                               0x4942F991,
                                               org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
            com.ibm.rmi.ServiceContext[] serviceContexts;
            try {
            	// The count is already bounded by the stream size. An allocation failure is still
            	// mapped to the same MARSHAL as the bound check.
            	serviceContexts = new com.ibm.rmi.ServiceContext[nelements];
            } catch (OutOfMemoryError exOutOfMemory) {
                throw new org.omg.CORBA.MARSHAL("Encountered malformed request"
                                               + " while reading request message (6): number of"
                                               + " ServiceContexts=0x" + Integer.toHexString(nelements),
                                               0x4942F991,
                                               org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
            
            for (int i = 0; i < serviceContexts.length; i++) {
                serviceContexts[i] = new com.ibm.rmi.ServiceContext();
                serviceContexts[i].read(inputStream);
            }
            setServiceContextList(serviceContexts);
            
            // align the body to an 8 byte boundary after the header
            if (!in.isAtEnd()) {
                // The body is aligned only when bytes remain. A request with no body can end right
                // after the header without padding.
                in.alignAndCheck(Aligner.EIGHT, 8, 0);
            }
        }

        //restore the code set
        in.setCodeSets(codeSet, wideCharCodeSet);
        // The body offset is taken after the alignment, so createMessageContext starts past the
        // padding. This means read() has to run before createMessageContext.
        setBodyOffset(in.get_offset());
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L, this, "read:703", this + " bodyOffset =" + bodyOffset); }

        in.setMode(oldMode);
    }

    ////////////////////////////////////////////////////////////////////////////
    //// These methods implement Serializable for message passing
    ////////////////////////////////////////////////////////////////////////////
    public void writeExternal(ObjectOutput s) throws IOException {
        super.writeExternal(s);
        s.writeObject(operation);
        // The flag tells readExternal whether a list object follows.
        if (serviceContexts == null) {
            s.writeBoolean(false);
        } else {
            s.writeBoolean(true);
            s.writeObject(serviceContexts);
        }
        s.writeBoolean(responseExpected);
        s.writeByte(responseFlag);
        // The pre-1.2 and 1.2 branches write different fields. readExternal has to mirror this
        // order exactly.
        if (preGIOP12()) {
            s.writeObject(objectKey);
            if (principal == null) {
                s.writeBoolean(false);
            } else {
                s.writeBoolean(true);
                s.writeObject(principal);
            }
        } else {
            s.writeShort(addressingDisposition);
        }
        // For pre-1.2 the disposition is not written, so readExternal switches on whatever
        // addressingDisposition its own instance already holds. Values outside the three cases
        // write nothing more.
        switch (addressingDisposition) {
            case KEY_ADDR:
                s.writeObject(objectKey);
                break;
            case PROFILE_ADDR:
                writeProfile(s, profile);
                break;
            case IOR_ADDR:
                // The profile index is written before the IOR so readExternal can reselect the
                // profile once the IOR is read.
                s.writeInt(ior.getUsedProfileIndex());
                writeIOR(s, ior);
                break;
        }
    }

    public void readExternal(java.io.ObjectInput s) throws java.io.IOException, ClassNotFoundException {
        super.readExternal(s);
        operation = (String) s.readObject();
        // When the flag is false, the list created at construction is kept.
        if (s.readBoolean())
            serviceContexts = (ServiceContextList) s.readObject();
        responseExpected = s.readBoolean();
        responseFlag = s.readByte();
        if (preGIOP12()) {
            objectKey = (ObjectKey) s.readObject();
            if (s.readBoolean())
                principal = (org.omg.CORBA.Principal) s.readObject();
        } else {
            addressingDisposition = s.readShort();
        }
        switch (addressingDisposition) {
            case KEY_ADDR:
                objectKey = (ObjectKey) s.readObject();
                break;
            case PROFILE_ADDR:
                profile = readProfile(s);
                break;
            case IOR_ADDR:
                int index = s.readInt();
                ior = (IOR) readIOR(s);
                // This reselects the profile exactly as read() does, with the same INV_OBJREF when
                // the index is not an IIOP profile.
                profile = ior.setIIOPProfileIndex(index);
                if (profile != null) {
                    objectKey = profile.getObjectKeyObject();
                } else {
                    throw new org.omg.CORBA.INV_OBJREF("The profile indexed in the IOR is not an IIOP Profile",
                                                       0x4942F79D, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                }
                break;
        }
    }

    /**
     * @return whether the current service contexts equal those saved by resetServiceContextList
     */
    protected boolean same() {
        // oldContexts is null until resetServiceContextList has run once.
        return serviceContexts.isEqual(oldContexts);
    }
}
