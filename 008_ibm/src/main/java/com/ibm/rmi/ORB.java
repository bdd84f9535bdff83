package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.util.PartnerVersion;

/**
 * A generic ORB object with static ORB params.
 * This class extends org.omg.CORBA_2_3.ORB and 
 * adds abstract methods for other ORB params.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {
    /**
     * Each subclass supplies its own GIOP client, which is the entry point for building client
     * requests.
     */
    protected abstract  ClientGIOP getClientGIOP ();

    public abstract BufferPool getBufferPool();
    protected abstract  TransportManager getTransportManager ();
    protected abstract  com.ibm.CORBA.iiop.SubcontractRegistry getSubcontractRegistry ();

    /**
     * The stream factories are abstract so each subclass picks the concrete CDR stream classes.
     * Profile and its components get their streams here, except Profile.read, which builds a
     * com.ibm.rmi.iiop.CDRInputStream directly.
     */
    protected abstract  CDRInputStream newInputStream ();
    /**
     * TaggedComponent.getComponentData uses this form over a whole component array and then
     * consumes the endian flag itself.
     */
    protected abstract  CDRInputStream newInputStream (byte [] buf, int size);
    protected abstract  CDRInputStream newInputStream (byte buf[], int start,
                int size, int boundary);
    protected abstract  CDRInputStream newInputStream (byte buf[], int size,
                boolean includeEncaps) ;
    protected abstract  CDRInputStream newInputStream (byte buf[], int size,
                boolean includeEncaps, int wcharEncoding,
                int bytesRead);
    protected abstract  CDROutputStream newOutputStream () ;

    protected abstract  CDROutputStream newOutputStream (int bufSize,
                int wcharEncoding) ;

    protected abstract  int           getTransientServerId();
    protected abstract  int           getORBInitialPort();
    protected abstract  String        getORBInitialHost();
    protected abstract  String        getORBServerHost();
    protected abstract  int           getCharEncoding();
    protected abstract  int           getWCharEncoding();
    protected abstract  int           getWCharDefault();
    protected abstract  com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo();
    protected abstract  com.ibm.CORBA.iiop.ServiceContext getPartnerServiceCtx(); 
    protected abstract  com.ibm.CORBA.iiop.IOR getServantIOR( PartnerVersion version ); 
    protected abstract  int           getFragmentSize();
}
