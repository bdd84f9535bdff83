package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.TransportInterface;
import com.ibm.rmi.util.Interop;

/**
 * A generic ORB object with static ORB params.
 * This class extends org.omg.CORBA_2_3.ORB and 
 * adds abstract methods for other ORB params.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {
    /**
     * The interop settings of this ORB, made by initializeInteropObject when the ORB is built;
     * the full ORB reads them from its properties (Interop.readProperties).
     */
    protected Interop interop;

    protected ORB() {
        interop = initializeInteropObject();
    }

    /**
     * Makes the interop settings of this ORB: Interop.NO_IBM_ORB for an ORB that reads no
     * properties, such as the singleton ORB; the full ORB makes its own.
     */
    protected Interop initializeInteropObject() {
        return Interop.NO_IBM_ORB;
    }

    /**
     * The interop settings a stream of this ORB works with.
     */
    public Interop getInterop(Object stream) {
        return interop;
    }

    /**
     * An object key read from a profile.
     */
    public ObjectKey createObjectKey(byte[] key) {
        return new ObjectKey(key);
    }

    /**
     * Each subclass supplies its own GIOP client, which is the entry point for building client
     * requests.
     */
    protected abstract  ClientGIOP getClientGIOP ();

    public abstract ServerGIOP getServerGIOP();

    public abstract BufferPool getBufferPool();

    public abstract BufferPool getLargeDataBufferPool();

    public abstract com.ibm.CORBA.iiop.SubcontractRegistry getSubcontractRegistry ();

    public abstract boolean registerServerSubcontract(String name, int scid, int type);

    /**
     * The stream factories are abstract so each subclass picks the concrete CDR stream classes.
     */
    protected abstract  CDRInputStream newInputStream ();
    /**
     * TaggedComponent.getComponentData uses this form over a whole component array and then
     * consumes the endian flag itself.
     */
    protected abstract  CDRInputStream newInputStream (byte [] buf, int size);
    /** A stream over buf with the given char and wchar code sets. */
    protected abstract  CDRInputStream newInputStream (byte buf[], int size,
                int charEncoding, int wcharEncoding);
    protected abstract  CDRInputStream newInputStream (byte buf[], int size,
                boolean littleEndian) ;
    protected abstract  CDRInputStream newInputStream (byte buf[], int size,
                boolean littleEndian, int charEncoding,
                int wcharEncoding);
    protected abstract  CDROutputStream newOutputStream () ;

    /** An output stream with the given char and wchar code sets. */
    protected abstract  CDROutputStream newOutputStream (int charEncoding,
                int wcharEncoding) ;

    public abstract  int           getTransientServerId();
    protected abstract  int           getORBInitialPort();
    protected abstract  String        getORBInitialHost();
    public abstract  String        getORBServerHost();
    public abstract  int           getCharEncoding();
    public abstract  int           getWCharEncoding();
    public abstract  int           getWCharDefault();
    protected abstract  com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo();
    protected abstract  com.ibm.CORBA.iiop.ServiceContext getPartnerServiceCtx(); 
    /** The codebase (SendingContext RunTime) servant shown to a partner of the given version. */
    protected abstract  org.omg.CORBA.portable.ObjectImpl getCodeBaseServant(PartnerVersion version);
    protected abstract  int           getFragmentSize();

    public abstract Plugin getPlugin(String id);

    public abstract Plugin[] getPlugins(String id);

    public abstract Plugin[] getPlugins();

    public abstract org.omg.PortableInterceptor.Interceptor[] getInterceptors();

    /** The transport the ORB's GIOP runs over. */
    public abstract TransportInterface getTransport();

    /** Tells the ORB's GIOP which transport to use (pluggable or channel framework). */
    protected abstract void setTransportMode();

    public abstract boolean useChannelFramework();
}
