package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.GIOPVersionProvider;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Validator;

import java.io.IOException;
import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;

/**
 * The Profile is the unit that contains information about a specific object
 * reference to an object. It is a way to point to a specific object,
 * particularly a remote object, and to any of the bindings that can be used
 * to gain access to that object. For an IIOP connection, the Profile, along
 * with other Profiles that might be part of an IOR, contain the information
 * necessary to make a successful invocation on the object that represents
 * the IOR.
 */
public class Profile implements com.ibm.CORBA.iiop.Profile {

  private static final String CLASS = Profile.class.getName();

/**
 * Represents any tagged component of a Profile
 */
  public static class TaggedComponent implements com.ibm.CORBA.iiop.Profile.TaggedComponent {
    /**
     * A tag of -1 and null data mark a component that has not been read yet.
     */
    private int    tag;
    private byte[] data;

/**
 * Create a default tagged component
 */
    public TaggedComponent() { tag = -1; data = null; }

/**
 * Create a tagged component with the specified tag and data
 */
    public TaggedComponent(int tag, byte[] data) {
      this.tag  = tag;
      this.data = data;
    }

/**
 * Read the tagged component data from a CDR buffer
 */
    public void read(CDRInputStream in) {
      tag = in.read_ulong();
      final int length = in.read_long();
      // The length comes from the stream and is checked before any allocation.
      if (!Validator.isValidPostiveInteger(length)) {
        throw new MARSHAL("Invalid Component data length " + length);
      }
      byte[] tmp = null;
      // An out-of-memory error from a huge claimed length becomes a MARSHAL with COMPLETED_NO. A
      // bad stream then fails the unmarshal rather than the thread.
      try {
        tmp = new byte[length];
      }
      catch (OutOfMemoryError e) {
        throw new MARSHAL("Component data of length 0x" + Integer.toHexString(length) + " while reading Profile",
                          1229126035,
                          CompletionStatus.COMPLETED_NO);
      }
      in.read_octet_array(tmp, 0, length);
      // The field is set only after the whole array is read, so a failed read keeps the old data.
      data = tmp;
    }

/**
 * Write this tagged component to a CDR buffer
 */
    public void write(CDROutputStream out) {
      out.write_ulong(tag);
      // Written as tag, length, octets, the same layout that read expects.
      out.write_long(data.length);
      out.write_octet_array(data, 0, data.length);
    }

/**
 * Get a CDR stream over this component's data
 */
    public CDRInputStream getComponentData(com.ibm.CORBA.iiop.ORB orb) {
       return getComponentData((ORB)orb);
    }
    public CDRInputStream getComponentData(ORB orb) {
      CDRInputStream in = orb.newInputStream(data,data.length);
      // Component data is an encapsulation that starts with its own endian flag. That flag must be
      // consumed before any other read.
      in.consumeEndian();
      return in;
    }

/**
 * Get the tag for this component
 */
    public int tag() { return tag; }

/**
 * Get the data for this component
 */
    public byte[] componentData() { return data; }

/**
 * Replace the data of this component
 */
    private void setData(byte[] data) { this.data = data; }
  }

/**
 * Major version of the IIOP protocol that this object uses
 */
    protected byte major                 = 1;
/**
 * Minor version of the IIOP protocol that this object uses
 */
    protected byte minor                 = 2; // default to GIOP 1.2
    /**
     * Fixed from the ORB at construction. setMinor never lets minor exceed it.
     */
    private final byte maxMinor;

/**
 * The host name on which the object represented by this profile is located
 */
    protected String     host;
/**
 * The port number for the host at which the object represented by this profile is located
 */
    protected int        port;
/**
 * The ObjectKey for the object represented by this profile
 */
    protected ObjectKey objectKey;
/**
 * The array of data for all the TaggedComponent objects contained in this Profile
 */
    private byte[]       data;
/**
 * The array of all TaggedComponent objects contained in this object
 */
    protected TaggedComponent[] components;

/**
 * The Factory in which this Profile is contained
 */
    private ORB             factory;
    private String       dottedDecimalHostAddress = null;

    private CodeSetComponentInfo cs               = null;
    private int          partnerVersion           = 0;
    private short        partnerExtended          = 0;
    private byte         streamFormatVersion      = 0;
    private String       codebase                 = null;
    private boolean      interceptorsRun          = false;
    private Connection   connection               = null;

/**
 * Create a default Profile
 */
  public Profile(ORB factory) { this(factory,null,0,null,new TaggedComponent[0]); }

/**
 * Create a default Profile from an ObjectKey
 */
  public Profile(ORB factory, ObjectKey objectKey)  { this(factory,null,0,objectKey,new TaggedComponent[0]); }

/**
 * Create a default Profile from a host, port, and objectKey with partner version information
 */
  public Profile(ORB factory,
                 String host,
                 int    port,
                 ObjectKey objectKey,
                 boolean createPartnerInfo)
    {
      // An empty array skips the default components. Null creates them. With partner info, both
      // partner fields are set to -1 after the delegate constructor returns.
      this(factory, host, port, objectKey, (createPartnerInfo ? new TaggedComponent[0] : null));

      if (createPartnerInfo == true) {
          partnerVersion = PartnerVersionUtil.pack((short)-1, (short)-1);
          partnerExtended = -1;
      }
    }

/**
 * Create a default Profile from a host, port, and objectKey with default partner version information
 */
  public Profile(ORB factory,
                 String host,
                 int    port,
                 ObjectKey objectKey)
    {
      this(factory, host, port, objectKey, (TaggedComponent[]) null);
    }

/**
 * Create a Profile from specified data
 */
   public Profile(ORB factory,
                 String host,
                 int    port,
                 ObjectKey objectKey,
                 TaggedComponent[] components)
    {
      this.factory   = factory;
      this.host      = host;
      this.port      = port;
      this.objectKey = objectKey;
      // The ORB must implement GIOPVersionProvider. Otherwise this cast throws.
      maxMinor       = ((GIOPVersionProvider)factory).getMaxGIOPMinor();
      minor          = maxMinor;
      if (components == null) { // if no list of TaggedComponents specified
        // Major is still its initial value 1 here. For example, a maxMinor of 2 gives 3 default
        // components and a maxMinor of 1 gives 2.
        int n = ((major == 1) && (minor == 2)) ? 3 : 2; // we create a set of default components
        this.components = new TaggedComponent[n]; // 2 or 3
        this.components[0] = createCodeSetComponent();        // always add a code set component
        this.components[1] = createPartnerComponent();        // always add a partner component
        if (n > 2) {
          this.components[2] = createStreamFormatComponent(); // add a strem format component if GIOP 1.2
        }
      }
      else {      //add components
          this.components = components;
          // Supplied components are parsed so cs, codebase, stream format and partner fields match
          // them.
          setCachedComponentInfo();
      }
    }

    private TaggedComponent createCodeSetComponent()  {
        CDROutputStream out = factory.newOutputStream();
        // Also caches the ORB's code set info in cs, as setCachedComponentInfo would for a parsed
        // component.
        cs = (CodeSetComponentInfo) factory.getCodeSetComponentInfo();
        out.putEndian();
        cs.write(out);
        byte[] data = out.toByteArray();
        out.releaseBuffer();
        return new TaggedComponent(1,data);
    }

    private TaggedComponent createPartnerComponent() {
        CDROutputStream out = factory.newOutputStream();
        // Each component starts with an endian flag, matching the consumeEndian in
        // getComponentData.
        out.putEndian();
        partnerExtended = ((com.ibm.rmi.corba.ORB )factory).getPartnerExtended();
        out.write_ushort(partnerExtended);
        partnerVersion = ((com.ibm.rmi.corba.ORB )factory).getPartnerVersion();
        out.write_ulong(partnerVersion);
        byte[] data = out.toByteArray();
        out.releaseBuffer();
        return new TaggedComponent(0x49424D0A,data);

    }

    private TaggedComponent createStreamFormatComponent() {
        CDROutputStream out = factory.newOutputStream();
        out.putEndian();
        streamFormatVersion = 2;
        out.write_octet(streamFormatVersion);
        byte[] data = out.toByteArray();
        out.releaseBuffer();
        return new TaggedComponent(38, data);
    }

    /**
     * Appends without checking for an existing tag 25 and sets codebase directly.
     */
    void addCodebaseComponent( String url ) {
        CDROutputStream out = factory.newOutputStream();
        out.putEndian();
        out.write_string(url);
        byte[] data = out.toByteArray();
        out.releaseBuffer();
        addTaggedComponent(new TaggedComponent(25, data));
        codebase = url;
    }

    private void setCachedComponentInfo() {
        for (int i = 0; i < components.length; i++)
            setCachedComponentInfo(components[i]);
   }

    /**
     * Unknown tags are ignored. With duplicate tags, the last one processed sets the cached value.
     */
    private void setCachedComponentInfo(TaggedComponent component) {
            CDRInputStream in = null;
            switch ( component.tag() ) {
            case 1:/*TAG_CODE_SETS */
              in = component.getComponentData(factory);
              cs = new CodeSetComponentInfo();
              cs.read(in);
              break;
            case 25:/*TAG_JAVA_CODEBASE*/
                in = component.getComponentData(factory);
                codebase = in.read_string();
                break;
            case 38:/*TAG_JAVA_STREAM_FORMAT*/
                in = component.getComponentData(factory);
                streamFormatVersion = in.read_octet();
                break;
            case 0x49424D0A:/*ORB_PARTNERS*/
                in = component.getComponentData(factory);
                partnerExtended = in.read_ushort();
                partnerVersion = in.read_ulong();

                // A partner version of 0 is replaced by the packed ORB 1.1 version, so
                // getPartnerVersion never returns 0 for a parsed partner component.
                if( partnerVersion == 0x0 ){
                    // no partner version given: treat the partner as an ORB 1.1
                    partnerVersion = PartnerVersionUtil.pack( PartnerVersionUtil.getORB11(), (short)0 );
                }
                break;
            }

    }

/**
 * Get the profile encapsulation as a byte array
 */
  public byte[] getEncapsulation() throws SystemException {
    // Built once and cached. Changes to host, port, minor or components made after the first call
    // do not change what this returns.
    if (data != null) return data;
    CDROutputStream out = factory.newOutputStream();
    out.putEndian();
    out.write_octet(major);
    out.write_octet(minor);
    out.write_string(host);
    // The port is written as a short. A port of 65535 goes out as -1 and read masks it back to
    // 65535.
    out.write_short((short)port);
    out.write_long(objectKey.length());
    out.write_octet_array(objectKey.getBytes(), 0, objectKey.length());
    // Components are written only for minor versions above 0, as read expects.
    if (minor > 0) {
      out.write_long(components.length);
      for (int i = 0; i < components.length; i++) {
        components[i].write(out);
      }
    }
    data = out.toByteArray();
    out.releaseBuffer();
    return data;
  }

/**
 * Get any TaggedComponent associated with this object
 */
  public com.ibm.CORBA.iiop.Profile.TaggedComponent[] getTaggedComponents() { return components; }

/**
 * Get any TaggedComponent associated with this Profile for which the tag matches the specified value
 */
  public com.ibm.CORBA.iiop.Profile.TaggedComponent[] getTaggedComponents(int tag) {
    // Two passes give an exactly sized array. When nothing matches, the result is empty, not null.
    int count = 0;
    for (int i = 0; i < components.length; i++) {
      if (components[i].tag() == tag) count++;
    }
    TaggedComponent[] list = new TaggedComponent[count];
    int index = 0;
    for (int i = 0; i < components.length; i++) {
      if (components[i].tag() == tag) list[index++] = components[i];
    }
    return list;
  }

/**
 * Get the component data for the TaggedComponent for which the tag matches the specified value
 */
  public byte[] getTaggedComponent(int tag){
    // Returns the first match only.
    for (int i = 0; i < components.length; i++) {
      if (components[i].tag() == tag) return components[i].componentData();
    }
    return null;
  }

/**
 * Add a TaggedComponent to this Profile
 */
  public void putTaggedComponent(int tag, byte[] data) { putTaggedComponent(tag, data, true); }

/**
 * Add a TaggedComponent to this Profile
 */
  public void putTaggedComponent(int tag, byte[] data, boolean replace) {
    TaggedComponent component=null;
    if(replace){
      // The loop does not stop, so the last component with this tag is updated. With replace
      // false, a new entry is always appended.
      for (int i = 0; i < components.length; i++) {
        if (components[i].tag() == tag) component = components[i];
      }
    }
    if (component == null) { // create a new component
     int                    length = components.length;
     TaggedComponent[] tmpComponents = components;
     components = new TaggedComponent[length + 1];
     System.arraycopy(tmpComponents, 0, components, 0, length);
     component = new TaggedComponent(tag, data);
     components[length] = component;
    }
    else { // update existing component
        component.setData(data); //replaces the old components data with new data
    }
    // update cached info for component
    setCachedComponentInfo(component);
  }

/**
 * Remove a TaggedComponent from this Profile
 */
  public void removeTaggedComponent(int tag){
    // Counts the entries to keep. When the tag is absent, the array is left unchanged.
    int count = 0;
    for(int i=0;i<components.length;i++){
      if(components[i].tag()!=tag) count++;
    }
    if (count < components.length) {
      TaggedComponent[] newList = new TaggedComponent[count];
      int           index   = 0;
      for (int i = 0; i < components.length; i++) {
        if (components[i].tag() != tag) newList[index++] = components[i];
      }
      components = newList;
      // TODO we need to remove the component raw data also!
    }
  }

/**
 * Add a TaggedComponent to this Profile
 */
  public void addTaggedComponent(TaggedComponent component) {
    // Unlike putTaggedComponent, this does not refresh the cached code set, codebase, stream
    // format or partner fields.
    TaggedComponent[] tmpComponents = components;
    components = new TaggedComponent[tmpComponents.length + 1];
    System.arraycopy(tmpComponents, 0, components, 0, tmpComponents.length);
    components[tmpComponents.length] = component;
  }

/**
 * Add a TaggedComponent to this Profile
 */
  public void addTaggedComponents(TaggedComponent[] newComponents) {
    TaggedComponent[] tmpComponents = components;
    components = new TaggedComponent[tmpComponents.length + newComponents.length];
    System.arraycopy(tmpComponents, 0, components, 0, tmpComponents.length);
    System.arraycopy(newComponents, 0, components, tmpComponents.length, newComponents.length);
  }

/**
 * Get the name of the host for the object represented by this Profile
 */
  public String getHost() { return host; }

/**
 * Set the name of the host for the object represented by this Profile
 */
  public void setHost(String host) {
    this.host                  = host;
    // Clearing the cache makes getHostIPAddress look up the new host.
    this.dottedDecimalHostAddress = null; // forces calculation of host address
  }

  /**
   * Get the host IP address for the object represented by this Profile
   */
  public String getHostIPAddress(){
    if (dottedDecimalHostAddress == null){
      // Looked up through the ORB's transport on first use, then cached until the host changes.
      dottedDecimalHostAddress = factory.getTransport().getHostIPAddress(host);
    }
    return dottedDecimalHostAddress;
  }

/**
 * Get the port for the object represented by this Profile
 */
  public int getPort() { return port; }

/**
 * Set the port on which the represented by this object receives information as a Profile
 */
  public void setPort(int port) { this.port = port; }

/**
 * Get the key that uniquely identifies the object represented by this Profile on the host on which the object runs
 */
  public byte[] getObjectKey() { return objectKey.getBytes(); }

/**
 * Get the ObjectKey object for the object represented by this Profile
 */
  public ObjectKey getObjectKeyObject() { return objectKey; }

/**
 * Set the ObjectKey object for the object represented by this Profile
 */
  public void setObjectKey(ObjectKey objectKey) { this.objectKey = objectKey; }

/**
 * Get the ORB in which this Profile was created
 */
  public ORB getFactory() { return factory; }

/**
 * Get the major version of GIOP with which this Profile is associated
 */
  public byte getMajor() { return major; }

/**
 * Get the minor version of GIOP with which this Profile is associated
 */
  public byte getMinor() { return minor; }

/**
 * Set the minor version of GIOP with which this Profile is associated
 */
  public void setMinor(byte newMinor) {
      // Clamps to 0..maxMinor. With a maxMinor of 2, a request for 5 sets 2 and a request for -1
      // sets 0. Any change is traced.
      if (newMinor < 0) {
          minor = 0;
      }
      else if (newMinor > maxMinor) {
          minor = maxMinor;
      } else
          minor = newMinor;
      if ((minor != newMinor) && Trc.isLoggable(16L))
          Trc.info(16L, "requested GIOP minor = " + newMinor +
                   " out of range, reset to " + minor, CLASS, "setMinor:543");
  }

  public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo()
  {
    return cs;
  }

  public int getPartnerVersion()
  {
    return partnerVersion;
  }

  public short getPartnerExtended() {
      return partnerExtended;
  }

  public byte getStreamFormatVersion()
  {
    return streamFormatVersion;
  }

  public String getCodebase()
  {
    return codebase;
  }

/**
 * Determine whether the specified Profile is the same s this Profile
 *
 * @return true if the profiles are equivalent
 */
  public boolean isEquivalent(com.ibm.CORBA.iiop.Profile p){
    // Host names compare without case. Object keys use ObjectKey.equals.
    if(this.getPort()!=p.getPort() || !this.getHost().equalsIgnoreCase(p.getHost())) return false;
    return getObjectKeyObject().equals(p.getObjectKeyObject());
  }

/**
 * Read the profile from a CDR buffer
 */
  public void read(CDRInputStream in) {

    // The profile body arrives as a length-prefixed octet sequence and is read whole before
    // parsing.
    int dataLength = in.read_ulong();
    if (!Validator.isValidPostiveInteger(dataLength)) {
      throw new MARSHAL("Invalid Profile data length " + dataLength);
    }
    byte[] data = null;
    try {
      data = new byte[dataLength];
    }
    catch (OutOfMemoryError e) {
      throw new MARSHAL("Data of length 0x" + Integer.toHexString(dataLength) + " while reading Profile",
                        1229126036,
                        CompletionStatus.COMPLETED_NO);
    }
    in.read_octet_array(data, 0, dataLength);
    read(data);
  }

/**
 * Read the profile from an array of bytes
 */
  public void read(byte[] data) {
    dottedDecimalHostAddress = null; // force calculation of host IP
    // The body gets its own stream, so it is decoded in its own byte order, not the outer
    // stream's.
    CDRInputStream in = factory.newInputStream(data, data.length);
    in.consumeEndian();
    major      = in.read_octet();
    minor      = in.read_octet();
    host       = in.read_string();
    // Masks the signed short to recover ports above 32767.
    port       = in.read_short() & 0xFFFF;
    int length = in.read_long();
    if (!Validator.isValidPostiveInteger(length)) {
      throw new MARSHAL("Invalid ObjectKey length " + length);
    }
    byte[] tmp = null;
    try {
      tmp  = new byte[length];
    }
    catch (OutOfMemoryError e) {
      throw new MARSHAL("ObjectKey of length 0x" + Integer.toHexString(length) + " while reading Profile",
                        1229126037,
                        CompletionStatus.COMPLETED_NO);
    }
    in.read_octet_array(tmp, 0, length);
    objectKey  = factory.createObjectKey(tmp);
    if (minor > 0) {
      length = in.read_long();
      // Every component needs bytes of its own, so a count above the body's byte count is rejected
      // before the array is allocated.
      if (!Validator.isValidPostiveInteger(length) || length > data.length) {
        throw new MARSHAL("Invalid TaggedComponent sequence length " + length);
      }
      try {
        components = new TaggedComponent[length];
      }
      catch (OutOfMemoryError e) {
        throw new MARSHAL("TaggedComponent sequence of length 0x" + Integer.toHexString(length) + " while reading Profile",
                          1229126038,
                          CompletionStatus.COMPLETED_NO);
      }
      for (int i = 0; i < length; i++) {
        components[i] = new TaggedComponent();
        components[i].read(in);
      }
      // When no codebase component is present, the local codebase, if any, is appended as a new
      // component.
      setCachedComponentInfo();
      if( codebase == null ) {
          String localCodebase = JDKBridge.getLocalCodebase( );
          if( localCodebase != null )
              addCodebaseComponent( localCodebase );
      }
    } else {
      components = new TaggedComponent[0];
    }

    // A failure to close is only traced. The profile is already fully read.
    try{ in.close(); }catch(IOException e){if(Trc.isLoggable(1024L)) Trc.warn(e,CLASS,"read:669");}
  }

/**
 * Write this profile to a CDR buffer
 * @param out the stream to write to
 */
  public void write(CDROutputStream out) {

    // The body is built in a separate stream and copied as an octet sequence. It therefore gets
    // its own endian flag and length prefix, which read(CDRInputStream) expects.
    CDROutputStream bodyOut = factory.newOutputStream();
    bodyOut.putEndian();
    bodyOut.write_octet(major);
    bodyOut.write_octet(minor);
    bodyOut.write_string(host);
    bodyOut.write_short((short)port);
    bodyOut.write_long(objectKey.length());
    bodyOut.write_octet_array(objectKey.getBytes(), 0, objectKey.length());
    if (minor > 0) {
      bodyOut.write_long(components.length);
      for (int i = 0; i < components.length; i++) {
        components[i].write(bodyOut);
      }
    }

    bodyOut.writeOctetSequenceTo(out);
    bodyOut.releaseBuffer();
  }

/**
 * Clone.
 */
  public Object clone() {
    try {
      // Object.clone is shallow, so the copy shares components, objectKey, the cached
      // encapsulation and the connection.
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      Trc.ffdc(e, CLASS, "clone:707");
      throw new INTERNAL("failed to clone Profile:" + e.getMessage(), 
                         1229125048, 
                         CompletionStatus.COMPLETED_MAYBE);
    }
  }

/**
 * Flag to indicate interceptors were run on this profile.
 */
  public void interceptorsRun(boolean run) {
    interceptorsRun = run;
  }

/**
 * Flag to indicate whether interceptors were run on this profile.
 */
  public boolean interceptorsRun() {
    return interceptorsRun;
  }

/** 
 * Determine hashCode. This is based on the host, port and objectKey. 
 * @return int the object's hashCode.
 */
  public int hashCode() {
    return objectKey.hashCode() + host.hashCode() + port;
  }

/**
 * Compare the specified profile with this profile.
 */
  public boolean equals(Profile profile){
    // Compares encoded bytes, so byte order, GIOP version and component order all affect equality.
    return Arrays.equals(getEncapsulation(), profile.getEncapsulation());
  }

/**
 * Compare the specified object with this profile.
 */
  public boolean equals(Object obj){
    if (obj instanceof Profile) {
      return equals((Profile)obj);
    }
    return false;
  }

/**
 * Set this profile's connection.
 */
  public void setConnection(Connection connection) {
    this.connection = connection;
  }

/**
 * Get this profile's connection.
 */
  public Connection getConnection() {
    return connection;
  }
}
