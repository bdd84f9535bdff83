/*
 * Represents an object reference given as a stringified IOR, or as an IOR object, as an ObjectURL.
 * The string constructor turns the hex digits after "IOR:" into bytes and decodes an object
 * reference from them as CDR. The IOR constructor writes the IOR to CDR and reads it back to get
 * the reference. Both end in setupIorURL, which records a single endpoint and the object key from
 * the IOR's profile. resolve then returns the cached reference, and toString returns the given
 * string or builds one lazily.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.INSUtil;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

public class IorURL
    implements ObjectURL 
{
    private org.omg.CORBA.Object objref;
    private String url;
    private IOR ior;
    /**
     * Holds exactly one endpoint, added by setupIorURL from the IOR's profile.
     */
    private ArrayList iiopList = new ArrayList(1);
    /**
     * Stays null until setupIorURL copies the profile's key.
     */
    private byte[] objectKey = null;

    // The following methods are defined in the ObjectURL interface
    public boolean isCorbaloc()    { return false; }
    public boolean isCorbaname()   { return false; }
    public boolean isIOR()         { return true; }
    public boolean isRir()         { return false; }

    public String getStringName()  { return null; }
    /**
     * The key bytes become a String using the platform default charset before encode2936 is
     * applied.
     */
    public String getKeyString()   { return INSUtil.encode2936(new String(objectKey)); }
    public byte[] getObjectKey()   { return objectKey; }

    public Iterator getIIOPList()
    {
        if (iiopList != null)
           return iiopList.iterator();
        else
           return null;
    }

    /**
     * The orb argument is not used; the reference decoded in the constructor is returned.
     */
    public org.omg.CORBA.Object resolve(com.ibm.CORBA.iiop.ORB orb) {
        return objref;
    } 

    // Create an object url from the IOR: url.
    IorURL(final String iorURL, ORB orb ) {
        url = iorURL;

        // The prefix check is case-sensitive, so "ior:" is rejected.
        if (!iorURL.startsWith("IOR:")) {
            throw new BAD_PARAM(iorURL + 
                                "does not start with IOR:", 
                                org.omg.CORBA.OMGVMCID.value | 7,
                                CompletionStatus.COMPLETED_NO);
        }

        // The 4-character prefix is even, so this checks that the hex part has an even digit
        // count. For example, "IOR:0A1B" (length 8) passes.
        if ((url.length() & 1) != 0) {
            throw new DATA_CONVERSION("Not an even length", 
                                      1229124482, 
                                      CompletionStatus.COMPLETED_NO);
        }

        // Two hex digits make one byte: "IOR:0A1B" gives (8-4)/2 = 2 bytes.
        byte[] data = new byte[(url.length() - 4)/2];

        for (int i = 4, j = 0; i < url.length(); i+=2, j++) {
	    // get nibbles.
	    data[j] = (byte)((Utility.hexOf(url.charAt(i)) << 4) & 0xF0);
	    data[j] |= (byte)((Utility.hexOf(url.charAt(i+1)) << 0) & 0x0F);
        }

        CDRInputStream is = new CDRInputStream(orb, data, data.length);

        // The first byte in the stream is endianness
    	is.consumeEndian();
    
        // resolve the object ref from the input stream.
        objref = is.read_Object();
        // The IOR is derived from the decoded reference so that setupIorURL can read its profile.
        ior = orb.objectToIOR(objref);
        
        setupIorURL(ior);
    }

    // Create an object url from an IOR 
    IorURL(IOR iorURL, ORB orb ) {
        ior = iorURL;
    
        // The IOR is serialized with an endian marker and read back, because this is how a usable
        // object reference is obtained from it.
        CDROutputStream os = new CDROutputStream(orb);
        os.putEndian();
        ior.write(os);
        byte[] buf = os.toByteArray();

        CDRInputStream is = new CDRInputStream(orb, buf, buf.length);

        // The first byte in the stream is endianness
        is.consumeEndian();

        // resolve the object ref from the input stream.
        objref = is.read_Object();
        
        setupIorURL(ior);
    }

    private void setupIorURL(IOR iorURL) {
        // Only the profile returned by getProfile contributes the endpoint and object key.
        Profile profB = iorURL.getProfile();

        IIOPAddrImpl iiopEndPt = 
                        new IIOPAddrImpl( profB.getHost(), 
                                          profB.getPort(), 
                                          profB.getMajor(),
                                          profB.getMinor());
        iiopList.add(iiopEndPt);

        objectKey = profB.getObjectKey();
    }

    // This is the url string associated with this ObjectURL
    public String toString() {
        // The string-based constructor sets url; the IOR-based one leaves it null, so it is
        // stringified once and cached.
        if (url != null)
            return url;
    
        url = ior.stringify().trim();
        return url;
    };

}
