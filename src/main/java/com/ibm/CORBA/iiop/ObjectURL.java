package com.ibm.CORBA.iiop;

import java.util.Iterator;

/**
 * An object URL the ORB turns into an object reference (ORB.string_to_object): an IOR: string
 * (com.ibm.rmi.corba.IorURL), a corbaloc: (Corbaloc) or a corbaname: (Corbaname) URL.
 */
public interface ObjectURL {
    /** An address of a corbaloc URL: its protocol token and the address in that protocol. */
    public interface ProtAddr {
        public String getProtToken();

        public String getProtAddr();
    }

    /** An iiop address: version, host and port. */
    public interface IIOPAddr extends ProtAddr {
        public String getHost();

        public int getPort();

        public byte getMajor();

        public byte getMinor();
    }

    public boolean isCorbaloc();

    public boolean isCorbaname();

    public boolean isIOR();

    /** Whether the URL is corbaloc:rir:, a name of the ORB's initial references. */
    public boolean isRir();

    /** The addresses of the URL, as ProtAddrs, in URL order. */
    public Iterator getProtList();

    /** The iiop addresses of the URL, as IIOPAddrs, in URL order. */
    public Iterator getIIOPList();

    public ObjectKey getObjectKey();

    /** The key as the URL gives it, unescaped. */
    public String getKeyString();

    /** The name of a corbaname URL, or null. */
    public String getStringName();
}
