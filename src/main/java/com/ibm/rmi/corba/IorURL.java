package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.INSUtil;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.Utility;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

/**
 * This class represents an object URL of the IOR: form.
 */
public class IorURL implements ObjectURL
{
    // Types of object URLs: (exactly one will be true)

      public boolean isCorbaloc()   { return false; }
      public boolean isCorbaname()  { return false; }
      public boolean isIOR()        { return true;  }
      public boolean isRir()        { return false; }

    private org.omg.CORBA.Object objref;     // The corresponding object reference
    private String url;                      // The IOR URL
    private IOR ior;                  // The parsed IOR
    private ArrayList iiopList = new ArrayList(1); // IIOP addresses for objref
    private ObjectKey objectKey;
    private byte[] iorBytes;

    // We don't resolve here but on demand
    private boolean resolved = false;

    /**
     * The object reference is built lazily on the first call and cached, so later calls return the
     * same reference. Once resolved, the IOR fields are always available.
     */
    public org.omg.CORBA.Object resolve(final ORB orb)
    {
        if (!resolved)
        {
            // Build the object reference from the IOR bytes.
            iorbytesToObjref(orb);

            // Only the IOR constructor sets ior. A URL parsed from a string keeps it null until
            // here, and then derives it from the object reference just read (none for a null
            // reference, which resolves to null).
            if (ior == null && objref != null)
            {
                // If the IOR is not already set then compute it too.
                ior = orb.objectToIOR(objref);
                extractIorFields();
            }
        }
        return objref;
    }

    /*
     * Resolve the IOR into its corresponding object reference.
     */
    private void iorbytesToObjref(ORB tmporb) {
        final ORB orb = tmporb;
        EncoderInputStream is = (EncoderInputStream)
                            AccessController.doPrivileged(
                                              new PrivilegedAction() {
            public Object run() {
                return new EncoderInputStream(orb, iorBytes, iorBytes.length);
            }
        });
        // The bytes start with the encapsulation's byte-order flag, which both constructors put
        // first. It must be consumed before read_Object can decode the rest in the right order.
        is.consumeEndian();
        objref = is.read_Object();
        resolved = true;
    }

    IorURL(String nUrl)
    {
        url = nUrl;
        // parse nUrl
        if (!url.startsWith("IOR:"))
        {
            throw new BAD_PARAM(url + " does not start with IOR:", 1330446343, CompletionStatus.COMPLETED_NO);
        }

        // "IOR:" has four characters and each byte takes two hex digits, so a valid URL always has
        // even length.
        if ((url.length() & 1) != 0)
        {
            throw new DATA_CONVERSION(url + " not an even length", 1229124482, CompletionStatus.COMPLETED_NO);
        }

        // For example, "IOR:0A1B" has length 8, which gives (8 - 4) / 2 = 2 bytes: 0x0A and 0x1B.
        iorBytes = new byte[(url.length() - 4)/2];
        for (int i=4, j=0; i<url.length(); i+=2, j++)
        {
            // The first digit of each pair fills the high nibble and the second fills the low one.
            // The masks keep each nibble in its own half.
            iorBytes[j] = (byte)((Utility.hexOf(url.charAt(i)) << 4) & 0xF0);
            iorBytes[j] |= (byte)((Utility.hexOf(url.charAt(i+1)) << 0) & 0x0F);
        }
    }

    IorURL(IOR ior, final ORB orb)
    {
        this.ior = ior;
        extractIorFields();

        final EncoderOutputStream os =
            (EncoderOutputStream) AccessController.doPrivileged(
                                            new PrivilegedAction() {
                public Object run() {
                    return new EncoderOutputStream(orb);
                }
            });

        // The byte-order flag is written first so iorBytes has the same layout the string
        // constructor decodes.
        os.putEndian();
        ior.write(os);
        iorBytes = os.toByteArray();
        os.releaseBuffer();
        iorbytesToObjref(orb);
    }

    /**
     *Parse the IOR creating the IIOP list and the object key.
     */
    private void extractIorFields()
    {
        // A single profile is assumed.
        Profile p = ior.getProfile();
        // This appends to the list, so it runs once per IOR. Only the single profile from
        // getProfile is recorded.
        IIOPAddrImpl addr = new IIOPAddrImpl(p.getHost(), p.getPort(), p.getMajor(), p.getMinor());
        iiopList.add(addr);

        objectKey = p.getObjectKeyObject();
    }

    public String getStringName()
    {
        return null;
    }

    public ObjectKey getObjectKey()
    {
        return objectKey;
    }

    // Get the string version of the object key.
    public String getKeyString()
    {
        // This returns null until the key is known, which is the case for a string-built URL that
        // has not been resolved.
        return objectKey != null ? INSUtil.encode2936(new String(objectKey.getBytes(), 0)) : null;
    }

    public Iterator getProtList()
    {
        return getIIOPList();
    }
    public Iterator getIIOPList()
    {
        return iiopList != null ? iiopList.iterator() : null;
    }

    public String toString()
    {
        // A string-built URL returns its original text. Otherwise the IOR is stringified once and
        // cached here.
        if (url != null)
            return url;

        // Create url from the IOR
        url = ior.stringify().trim();
        return url;
    }
}
