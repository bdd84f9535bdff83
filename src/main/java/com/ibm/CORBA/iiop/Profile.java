package com.ibm.CORBA.iiop;

/**
 * An IIOP profile of an object reference: the GIOP version, host, port and object key of the
 * object, and its tagged components (com.ibm.rmi.Profile).
 */
public interface Profile extends GIOPConnectionProfile, Cloneable {

    /** A tagged component of a profile: a tag and its encapsulated data. */
    public interface TaggedComponent {
        public int tag();

        public byte[] componentData();

        /** A stream over the component's encapsulation, its endian flag consumed. */
        public CDRInputStream getComponentData(ORB orb);

        public void read(CDRInputStream in);

        public void write(CDROutputStream out);
    }

    public byte[] getEncapsulation();

    public TaggedComponent[] getTaggedComponents();

    public TaggedComponent[] getTaggedComponents(int tag);

    /** The data of the first component with the tag, or null. */
    public byte[] getTaggedComponent(int tag);

    public void putTaggedComponent(int tag, byte[] data);

    public void putTaggedComponent(int tag, byte[] data, boolean replace);

    public void removeTaggedComponent(int tag);

    public String getHost();

    public void setHost(String host);

    public String getHostIPAddress();

    public int getPort();

    public void setPort(int port);

    public byte[] getObjectKey();

    public ObjectKey getObjectKeyObject();

    public void setObjectKey(ObjectKey objectKey);

    public byte getMajor();

    public byte getMinor();

    public void setMinor(byte minor);

    public CodeSetComponentInfo getCodeSetComponentInfo();

    public int getPartnerVersion();

    public short getPartnerExtended();

    public byte getStreamFormatVersion();

    public String getCodebase();

    public boolean isEquivalent(Profile profile);

    public void read(CDRInputStream in);

    public void write(CDROutputStream out);

    public Object clone();

    public void interceptorsRun(boolean run);

    public boolean interceptorsRun();
}
