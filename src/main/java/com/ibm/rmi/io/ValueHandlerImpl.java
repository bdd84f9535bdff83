/*
 * Marshals Serializable values for RMI-IIOP by routing them through two bridge streams, one for
 * writing and one for reading. Each bridge is created on first use and kept for this handler's
 * lifetime. Every call rebinds the bridge to the ORB stream it is given. The repository ID and
 * custom-marshaling checks take the partner's version from THREAD_LOCAL_PV, which is per thread.
 * reset clears whichever bridges exist, and the two getters hand out the same instances that
 * writeValue and readValue reuse.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBaseHelper;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;

import java.io.Serializable;

public final class ValueHandlerImpl 
	implements javax.rmi.CORBA.ValueHandlerMultiFormat
{
    private static final String CLASS = ValueHandlerImpl.class.getName();

    // RMI/IIOP stream format versions
    final static byte kFormatVersion1 = (byte) 0x01;
	final static byte kFormatVersion2 = (byte) 0x02;

    /**
     * Maximum format version that we support.
     */
    public final static byte kMaxFormatVersion = kFormatVersion2;

    private IIOPOutputStream outputStreamBridge = null;

    private IIOPInputStream inputStreamBridge = null;

    /**
     * Holds the partner version for the current thread. getRMIRepositoryID and isCustomMarshaled
     * read it. When nothing is set, each method falls back to its own default.
     */
    public static ThreadLocal THREAD_LOCAL_PV = new ThreadLocal();

    ValueHandlerImpl ()
    {
    }

    public String getRMIRepositoryID(Class clz)
    {
    	if (Trc.enabled()) 
	    	Trc.begin1(Trc.FINEST, clz, CLASS, "getRMIRepositoryID74");

        // Obtain the current PartnerVersion from the TLS.
        PartnerVersion pv = (PartnerVersion)THREAD_LOCAL_PV.get();
        // With no version on this thread, IDs are built for PartnerVersion.SPECIAL.
        // isCustomMarshaled falls back to UNKNOWN instead, so the two methods can judge the same
        // class under different versions.
        if (null == pv)
            pv = PartnerVersion.SPECIAL;

        String id = RepositoryId.createForJavaType(clz, false,
                                                   pv.getPartnerMajor(),
                                                   pv.getPartnerMinor());
    	if (Trc.enabled()) 
	    	Trc.complete(Trc.FINEST, id, CLASS, "getRMIRepositoryID84");

        return id;
    }

    public boolean isCustomMarshaled(Class cls)
    { 
        // Obtain the current PartnerVersion from the TLS.
        PartnerVersion pv = (PartnerVersion) THREAD_LOCAL_PV.get();
        // The fallback here is UNKNOWN, not the SPECIAL used by getRMIRepositoryID.
        if (null == pv)
            pv = PartnerVersion.UNKNOWN;

        ObjectStreamClass osc = ObjectStreamClass.
            lookup(cls, pv.getPartnerMajor(), pv.getPartnerMinor());

        boolean retVal = osc.isCustomIDL();
        
        if (retVal == true)
        {
        	if (Trc.enabled())
        		Trc.info(Trc.FINEST, cls + " is custom marshaled", CLASS, "isCustomMarshaled103");
        }
        return retVal;
    }

    public org.omg.SendingContext.RunTime getRunTimeCodeBase()
    { 
        return (new FVDCodeBaseImpl ()); 
    }

    public Serializable writeReplace (Serializable s)
    { 
        // Looks up the class descriptor with version 0.0 and ignores the thread's partner version.
        return ObjectStreamClass.lookup(s.getClass(), (short)0, (short)0)
            .writeReplace(s);
    }

    public byte getMaximumStreamFormatVersion()
    {
        return kMaxFormatVersion;
    }

    public void writeValue(org.omg.CORBA.portable.OutputStream out, 
                           Serializable s)
    { 
        // The two-argument form always writes format version 1, even though
        // getMaximumStreamFormatVersion reports 2.
        writeValue(out, s, kFormatVersion1);
    }
    public void writeValue(org.omg.CORBA.portable.OutputStream out, 
                           Serializable s, byte streamFormatVersion)
    { 
    	if (Trc.enabled()) 
	    	Trc.begin2(Trc.FINEST, 
    	           (s == null ? s : s.getClass()), 
    	           Byte.toString(streamFormatVersion), 
    	           CLASS, 
    	           "writeValue148");

        org.omg.CORBA_2_3.portable.OutputStream corbaOS = 
            (org.omg.CORBA_2_3.portable.OutputStream)out;
        // The bridge is created once and then reused; only its bound stream and format version
        // change from call to call.
        if (outputStreamBridge == null)
            outputStreamBridge = JDKBridge.createOutputStream ();
        // The ORB stream and the format version must both be set before simpleWriteObject, because
        // the bridge writes to whatever stream and version were set last.
        outputStreamBridge.setOrbStream (corbaOS);
        outputStreamBridge.setFormatVersion(streamFormatVersion);
        outputStreamBridge.simpleWriteObject(s);
    	if (Trc.enabled()) 
	    	Trc.complete(Trc.FINEST, CLASS, "writeValue160");
    }

    public java.io.Serializable readValue (org.omg.CORBA.portable.InputStream in, 
				 int offset,
				 Class clz,
				 String repositoryID,
				 org.omg.SendingContext.RunTime runtimeCodeBase)
    {
    	if (Trc.enabled()) 
	    	Trc.begin1(Trc.FINEST, clz, CLASS, "readValue181");

        // The RunTime code base is narrowed to CodeBase so it can be handed to the input bridge as
        // the sender of this value.
        CodeBase asender = CodeBaseHelper.narrow (runtimeCodeBase);
        org.omg.CORBA_2_3.portable.InputStream ins = 
            (org.omg.CORBA_2_3.portable.InputStream)in;
        if (inputStreamBridge == null)
            inputStreamBridge = JDKBridge.createInputStream ();
        inputStreamBridge.setOrbStream (ins);
        inputStreamBridge.setSender(asender);
        // The expected class, the repository ID and the stream offset all go to the bridge, and
        // its result is cast to Serializable.
        Serializable value = 
            (Serializable) inputStreamBridge.simpleReadObject (clz, repositoryID, offset);
    	if (Trc.enabled()) 
	    	Trc.complete(Trc.FINEST, 
    	             (value == null ? null : value.getClass()), 
    	             CLASS, 
    	             "readValue196");
        return value;
    }

    public void reset ()
    {
        // Each bridge is checked for null, so calling reset before any read or write does nothing.
        if (outputStreamBridge != null)
            outputStreamBridge.clearStream ();
        if (inputStreamBridge != null)
            inputStreamBridge.clearStream ();
    }

    public IIOPOutputStream getOutputStreamBridge ()
    {
        // Creates the bridge lazily in the same way as writeValue, so callers get the very
        // instance later writes will reuse.
        if (outputStreamBridge == null)
            outputStreamBridge = JDKBridge.createOutputStream ();
        return outputStreamBridge;
    }

    public IIOPInputStream getInputStreamBridge ()
    {
        if (inputStreamBridge == null)
            inputStreamBridge = JDKBridge.createInputStream ();
        return inputStreamBridge;
    }

}
