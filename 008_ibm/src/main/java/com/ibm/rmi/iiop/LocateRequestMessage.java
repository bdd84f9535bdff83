/*
 * Holds a GIOP LocateRequest: a request id plus the target to be located. write emits the request
 * id and the object key. Before GIOP 1.2 the key is written with a length prefix; from 1.2 on it
 * follows an addressing disposition short. read parses the same layout. For 1.2 it accepts three
 * target forms and reduces each to objectKey. When the target is a profile or reference of another
 * type, it sets needsReAddressing instead. Lengths read from the wire are checked before arrays
 * are allocated.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.Profile;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class LocateRequestMessage extends Message {

    public LocateRequestMessage(byte major, byte minor) { super(major,minor); }

    public LocateRequestMessage(int requestID,
                                byte[] objectKey,
                                byte major,
                                byte minor) {
        super(major,minor);
        setType(3);
        this.requestId = requestID;
        this.objectKey = objectKey;
    }

    private byte[] objectKey;
    public byte[] getObjectKey() {
        return objectKey;
    }
    // 0: key, 1: profile, 2: reference
    private short addressingDisposition = 0;
    protected boolean needsReAddressing;

    /**
     * Must be set with setOrb before read meets disposition 1 or 2, since those build a Profile or
     * IOR with it.
     */
    protected com.ibm.CORBA.iiop.ORB orb;

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    // True when the target address could not be resolved to an object key.
    public boolean needsReAddressing() {
        return needsReAddressing;
    }

    public void write(OutputStream output)
            throws SystemException
    {
        super.write(output);
        output.write_long(requestId);
        if(preGIOP12()) {
            // objectKey must be non-null here, so sending needs the key-taking constructor or a
            // prior read.
            output.write_long((int)objectKey.length);
            output.write_octet_array(objectKey,0,objectKey.length);
        } else {
            output.write_short(addressingDisposition);
            switch(addressingDisposition) {
            case 0:
                output.write_long((int)objectKey.length);
                output.write_octet_array(objectKey,0,objectKey.length);
                break;
            // For dispositions 1 and 2 only the short is written, with nothing after it.
            default:
                break;
            }
        }
        // Marks the header as written, which IIOPOutputStream.writeTo checks when tracing.
        setHeaderWritten(true);
    }

    public void read(InputStream input) throws SystemException
    {
        if(preGIOP12()) {
            requestId = input.read_long();
            int keyLen = input.read_long();
            // A negative length, or one larger than the stream's size, is rejected before
            // allocation; for example, a length of 5000 on a stream whose getSize is 1024 throws
            // MARSHAL.
            if(keyLen < 0 ||
               (input instanceof CDRInputStream &&
                keyLen > ((CDRInputStream)input).getSize()))
                throw new MARSHAL(
                    "Encountered malformed request while reading locate request message (1)",
                    1229126022,CompletionStatus.COMPLETED_NO);
            objectKey = (byte[]) ExtendedSystem.newArray(byte.class, keyLen, this);
            input.read_octet_array(objectKey,0, (int)objectKey.length);
        } else {
            addressingDisposition = input.read_short();
            switch(addressingDisposition) {
            case 0:
                int keyLength = input.read_long();
                if(keyLength < 0 ||
                   (input instanceof CDRInputStream &&
                    keyLength > ((CDRInputStream)input).getSize()))
                    throw new MARSHAL(
                        "Encountered malformed request while reading locate request message (2)",
                        1229126023,CompletionStatus.COMPLETED_NO);
                try {
                    objectKey = (byte[]) ExtendedSystem.newArray(byte.class, keyLength, this);
                } catch (OutOfMemoryError e) {
                    throw new MARSHAL(
                        "Encountered malformed request while reading locate request message (2)",
                        1229126023,CompletionStatus.COMPLETED_NO);
                }
                input.read_octet_array(objectKey,0, (int)objectKey.length);
                break;
            case 1:
                {
                    int profileType = input.read_long();
                    if( profileType == 0) {
                        Profile iiopProfile = new Profile(orb);
                        // A CDRInputStream is parsed in place; any other stream supplies a
                        // length-prefixed byte block, which is parsed through a new
                        // CDRInputStream.
                        if(input instanceof CDRInputStream) {
                            iiopProfile.read((CDRInputStream)input);
                        } else {
                            byte[] props;
                            try {
                                props = new byte[input.read_long()];
                            } catch (OutOfMemoryError e) {
                                throw new MARSHAL(
                                "Encountered malformed request while reading locate request message (3)",
                                1229126024,CompletionStatus.COMPLETED_NO);
                            }
                            input.read_octet_array(props,0, props.length);
                            iiopProfile.read(new CDRInputStream(orb,props,props.length));
                        }
                        objectKey = iiopProfile.getObjectKey();
                    } else {
                        // other profile types are skipped
                        byte[] props;
                        // The bytes of other profile types are read and discarded to keep the
                        // stream positioned, and objectKey stays null.
                        int propsLength = input.read_long();
                        if(propsLength < 0 ||
                           (input instanceof CDRInputStream &&
                            propsLength > ((CDRInputStream)input).getSize()))
                            throw new MARSHAL(
                            "Encountered malformed request while reading locate request message (4)",
                            1229126025,CompletionStatus.COMPLETED_NO);
                        try {
                            props = new byte[propsLength];
                        } catch (OutOfMemoryError e) {
                            throw new MARSHAL(
                            "Encountered malformed request while reading locate request message (4)",
                            1229126025,CompletionStatus.COMPLETED_NO);
                        }
                        input.read_octet_array(props,0, props.length);
                        needsReAddressing = true;
                    }
                }
                break;
            case 2:
                {
                    int refType = input.read_long();
                    IOR ior = new com.ibm.rmi.IOR(orb);
                    // The whole IOR is read for either reference type; only type 0 yields a key.
                    ior.read(input);
                    if(refType == 0) { // iiop profile
                        objectKey = ior.getProfile().getObjectKey();
                    }
                    else { // some other profile
                        needsReAddressing = true;
                    }

                }
                break;
            // An unknown disposition reads nothing more, leaving objectKey null and
            // needsReAddressing false.
            default:
                break;
            }
        }
    }
}
