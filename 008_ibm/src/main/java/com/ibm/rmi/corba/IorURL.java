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

/**
 * This is a wrapper for a stringified IOR in the format
 * IOR:hex-digits.  It can be used to obtain a
 * reference to the associated object.
 */
public class IorURL implements ObjectURL {

  // configuration
  private org.omg.CORBA.Object objref;
  /**
   * Null when the object is built from an IOR; toString fills it on first use.
   */
  private String url;
  private IOR ior;
  private ArrayList iiopList = new ArrayList (1);
  private byte   objectKey[] = null;

  /**
   * Overriden method from ObjectURL to indicate that this is not a Corbaloc URL.
   */
  public boolean isCorbaloc ()
  {
    return false;
  }

  /**
   * Overriden method from ObjectURL to indicate that this is not a Corbaname URL.
   */
  public boolean isCorbaname ()
  {
    return false;
  }

  /**
   * Overriden method from ObjectURL to indicate that this is an IorURL.
   */
  public boolean isIOR ()
  {
    return true;
  }

  /**
   * Overriden method from ObjectURL to indicate that this is not an RIR URL.
   */
  public boolean isRir ()
  {
    return false;
  }

  /**
   * Overriden method from ObjectURL to resolve the object reference.
   */
  public org.omg.CORBA.Object resolve(com.ibm.CORBA.iiop.ORB orb)
  {
    return this.objref;
  }
 

  /**
   * Construct this IOR URL from a string formated as follows
   *
   * <pre>
   * IOR: [1234567890ABCDEF]+
   * </pre>
   *
   * @param url the URL as a string
   */
  IorURL (String url, ORB orb)
  {
    this.url = url;

    // The prefix check is case-sensitive.
    if (! url.startsWith ("IOR:")) {
      throw new BAD_PARAM (url+"does not start with IOR:",
			   1330446343,
			   CompletionStatus.COMPLETED_NO);
    }

    // Each byte takes two hex digits and "IOR:" has four characters, so the whole string must have
    // even length: "IOR:0A1B" (8 chars) gives 2 bytes.
    if ((url.length() & 0x01) != 0) {
      throw new DATA_CONVERSION ("Not an even length",
				 1229124482,
				 CompletionStatus.COMPLETED_NO);
    }

    // Get the bytes of the IOR.
    byte IOR[] = new byte[(url.length()-4)/2];
    int j;
    int k;
    for (j=4, k=0; j < url.length(); j+=2, k++) {
      // The first digit is the high nibble and the second the low one: "0A" gives 0x0A.
      IOR[k] = (byte) ((Utility.hexOf(url.charAt(j)) << 4) & 0xF0);
      IOR[k] |= (byte) ((Utility.hexOf(url.charAt(j+1)) << 0) & 0x0F);
    }

    // Demarshal the IOR.
    CDRInputStream in = new CDRInputStream (orb, IOR, IOR.length);
    // The first byte of the encapsulation is the byte-order flag and must be consumed before
    // reading the object.
    in.consumeEndian();
    this.objref = in.read_Object();
    // The IOR is taken from the demarshalled object rather than from the raw bytes.
    this.ior = orb.objectToIOR(this.objref);
    setupIorURL(ior);
  }
 
  IorURL (IOR ior, ORB orb)
  {
    // Marshal the IOR.
    this.ior = ior;
    // The IOR is round-tripped through CDR to obtain an object reference; url stays null here.
    CDROutputStream out = new CDROutputStream (orb);
    out.putEndian();
    this.ior.write(out);
    byte bytes[] = out.toByteArray();
    out.releaseBuffer();

    // Turn the marshalled IOR into an object reference.
    CDRInputStream in = new CDRInputStream (orb, bytes, bytes.length);
    in.consumeEndian();
    this.objref = in.read_Object();

    setupIorURL(this.ior);
  }

  private void setupIorURL(IOR ior) 
  {
    // Create iiopList with one entry
    Profile profile = ior.getProfile();
    IIOPAddrImpl entry = new IIOPAddrImpl(profile.getHost(),
                                          profile.getPort(),
                                          profile.getMajor(),
                                          profile.getMinor());
    iiopList.add(entry);    
    this.objectKey = profile.getObjectKey();
  }

  /**
   * This type of URL has no stringName.
   */
  public String getStringName ()
  {
    return null;
  }

  /**
   * Return the object key as a byte array.
   */
  public byte[] getObjectKey ()
  {
    return this.objectKey;
  }

  /**
   * Return the encoded object key as a string.
   */
  public String getKeyString ()
  {
    // Each key byte becomes one char (0x00-0xFF) before it is encoded, whatever the platform charset.
    return INSUtil.encode2936(new String(this.objectKey, 0));
  }

  /**
   * Return an iterator over the IIOP addresses.
   */
  public Iterator getIIOPList () 
  {
    if (iiopList != null) {
      return iiopList.iterator();
    }
    return null;
  }


  /**
   * Print out the URL in stringified form.
   *
   * @return the stringified URL
   */
  public String toString () 
  {
    if (this.url != null) {
      return this.url;
    }
    // The stringified IOR is cached so later calls return the same text.
    this.url = ior.stringify().trim();
    return this.url;
  }
}
