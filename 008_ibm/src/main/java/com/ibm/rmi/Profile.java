package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.ras.Utility;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;

/**
 * Profile is an implementation of a standard IIOP profile. It provides
 * the profile data encapsulation and supports the TaggedComponent super
 * class.
 */

public class Profile implements com.ibm.CORBA.iiop.Profile {
    /**
     * <code>TaggedComponent</code>
     * provides a convenience structure to access the tagged components
     */
    public static class TaggedComponent implements com.ibm.CORBA.iiop.Profile.TaggedComponent {
        /**
         * The default constructor sets -1 here, meaning "not read yet"; read() overwrites it.
         */
        public int tag;
        /**
         * Holds the whole encapsulation, leading endian flag included; getComponentData skips that
         * flag. It is null after the no-arg constructor until read() or setComponentData runs.
         */
        public byte[] component_data;

        public TaggedComponent() {
            this.tag = -1;
            this.component_data = null;
        }

        public TaggedComponent(int tag, byte[] component_data) {
            this.tag = tag;
            this.component_data = component_data;
        }

        public void read(CDRInputStream inStream) {
            // A ulong read into an int keeps all 32 bits, so a tag above 2147483647 comes back
            // negative. Comparisons with int literals still match.
            tag = inStream.read_ulong();
            // The length is read as signed so that a value with the top bit set shows up as
            // negative and is rejected before any allocation.
            int length = inStream.read_long();

            if (length < 0) {
                throw new org.omg.CORBA.MARSHAL( "Encountered malformed request while " +
                    "reading Profile",
                    1229126035,
                    CompletionStatus.COMPLETED_NO );
            }

            // A huge but positive length can exhaust memory. That OutOfMemoryError is turned into
            // MARSHAL/COMPLETED_NO so malformed input ends as a CORBA error.
            try {
                component_data = (byte[]) ExtendedSystem.newArray(byte.class, length, this);
            } catch ( java.lang.OutOfMemoryError e ) {
                throw new org.omg.CORBA.MARSHAL( "Encountered malformed request while " +
                    "reading Profile",
                    1229126035,
                    CompletionStatus.COMPLETED_NO );
            }
            inStream.read_octet_array(component_data, 0, length);
        }

        public void write(CDROutputStream outStream) {
            // The layout mirrors read(): tag, length, raw bytes. component_data must be non-null.
            outStream.write_ulong(tag);
            outStream.write_long(component_data.length);
            outStream.write_octet_array(component_data, 0, component_data.length);
        }

        public CDRInputStream getComponentData(com.ibm.CORBA.iiop.ORB orb){
            return getComponentData((ORB)orb);
        }

        /**
         * <code>getComponentData</code>
         * returns an input stream over the component data, positioned
         * after the endian flag
         */
        public CDRInputStream getComponentData(ORB orb) {
            // The stream spans the whole array. Its first octet is the endian flag, which sets the
            // byte order for the rest.
            CDRInputStream inStream = orb.newInputStream(component_data, component_data.length);
            inStream.consumeEndian();  // Consume the endianess
            return inStream;
        }

        public int tag() {
            return tag;
        }

        public void setTag(int tag) {
            this.tag = tag;
        }

        /**
         * Returns a copy, so callers cannot change the stored bytes. setComponentData copies in
         * the same way; both throw NullPointerException on a null array.
         */
        public byte[] componentData() {
            int len = component_data.length;
            byte[] comp_data = new byte[len];
            System.arraycopy(component_data, 0, comp_data, 0, len);
            return comp_data;
        }

        public void setComponentData(byte[] comp_data) {
            int len = comp_data.length;
            component_data = new byte[len];
            System.arraycopy(comp_data, 0, component_data, 0, len);
        }

    }  // TaggedComponent

    protected String host;
    protected int port;
    /**
     * These defaults apply only to locally built profiles; read() replaces them with the wire
     * values. When minor is 0, no component list is written or read.
     */
    protected byte major = 1;
    protected byte minor = 2;

    protected byte[] objectKey;
    /**
     * Set by the first getEncapsulation and never reset in this class. Later setHost, setPort,
     * setObjectKey, setMinor or component changes do not reach it.
     */
    private byte[] data;
    protected Profile.TaggedComponent[] components;
    private ORB factory;
    // cached value for the dotted decimal IP address of the 'host'
    private String dottedDecimalHostAddress =  null;
    /**
     * Comes from the factory, or from a tag 1 component. It stays null when a supplied or read
     * profile has none.
     */
    private CodeSetComponentInfo cs = null;

    // Field for capturing version of server
    private int partnerVersion = 0;
    // Field for capturing version extension of server
    private short  partnerExtended = 0;

    /**
     * Only stored and returned here.
     */
    private boolean interceptorsRun = false;

    public Profile(ORB factory) {
        this.factory = factory;
        // components is never null, so the loops over it need no null check. host, port and
        // objectKey stay unset.
        components = new Profile.TaggedComponent[0];
    }

    public Profile(ORB factory, byte[] objectKey) {
        this(factory);
        this.objectKey = objectKey;
    }

    public Profile (ORB factory, String host, int port, byte[] objectKey) {
        // Passing null components makes the full constructor build the standard components.
        this(factory, host, port, objectKey, null);
    }

    /**
     * <code>Profile</code>
     * this constructor initializes the data members of a Profile object
     * the components param contains already constructed TaggedComponents
     * if the components param is not given, the standard TaggedComponents
     * are created and added
     */

    public Profile (ORB factory, String host, int port, byte[] objectKey,
                    com.ibm.CORBA.iiop.Profile.TaggedComponent[] components) {
        this.factory = factory;
        this.host = host;
        this.port = port;
        this.objectKey = objectKey;

        if (components == null){
            // Two standard entries: code sets (tag 1) and partner version (tag 1229081866).
            this.components = new Profile.TaggedComponent[2];
            // add the standard codeset info TaggedComponent and
            // the partner version TaggedComponent
            this.components[0] = createCodeSetComponent();
            this.components[1] = createPartnerComponent();
        }
        else{
            // The array's runtime type must be Profile.TaggedComponent[], or a ClassCastException
            // is thrown. The array is kept, not copied, so later changes by the caller show
            // through. cs and the partner fields stay at their defaults if the tags are absent.
            this.components = (Profile.TaggedComponent[])components;
            // extract the codeset information and return it
            // when IIOP related calls are invoked on this
            // successfully unmarshalled IOR/Profile object
            setCodeSetInfo();

            // extract the partner version info
            setPartnerInfo();
        }
    }


    // tag 1 is the code sets component
    private Profile.TaggedComponent createCodeSetComponent(){
        CDROutputStream comp_data = (CDROutputStream)factory.newOutputStream();
        // Stored so that getCodeSetComponentInfo matches the component written here.
        cs = (CodeSetComponentInfo)factory.getCodeSetComponentInfo();
        // The endian flag goes first so getComponentData can read the data as a self-describing
        // encapsulation.
        comp_data.putEndian();
        cs.write(comp_data);
	byte[] component_data = comp_data.toByteArray();
        // The bytes are taken before the buffer is released.
        comp_data.releaseBuffer();
        return new Profile.TaggedComponent(1,component_data);
    }


    /**
     * <code>createPartnerComponent</code>
     * create a TAG_PARTNER_VERSION tagged component (tag 1229081866) to store
     * the partner extension and version of this ORB. 
     */
    private TaggedComponent createPartnerComponent(){
        CDROutputStream comp_data = (CDROutputStream)factory.newOutputStream();
        comp_data.putEndian();
        // add the current version and extension info of
        // this ORB instance as a tagged component
        partnerExtended = ((com.ibm.rmi.corba.ORB)factory).getPartnerExtended() ;
	comp_data.write_ushort(partnerExtended);
        partnerVersion = ((com.ibm.rmi.corba.ORB)factory).getPartnerVersion() ;
	comp_data.write_ulong(partnerVersion);
        byte[] component_data = comp_data.toByteArray();
        comp_data.releaseBuffer();
        return new Profile.TaggedComponent(1229081866,component_data);
    }


    public void setCodeSetInfo() {

        // With several tag 1 components the last one wins. With none, cs keeps its previous value.
        for( int i = 0; i < components.length; ++i ) {
            if( components[i].tag == 1 ) {
                // found the codesets component
                CDRInputStream comp_data =
                    components[i].getComponentData(factory);
                cs = new CodeSetComponentInfo();
                cs.read(comp_data);
            }
        }
    }


    /**
     * <code>setPartnerInfo</code>
     * look in the profile for the partner version tagged component
     * and read the partner extension and version from it.
     */
    public void setPartnerInfo() {
        // scan for a Partner Version tagged component
        CDRInputStream inStream = null;

        // With several matches the last one wins. With none, the partner fields keep their
        // previous values.
        for( int i = 0; i < components.length; ++i ) {
            if( components[i].tag == 1229081866 ) {
                // found the TAG_PARTNER_VERSION component

                // read the partner's version info from the encapsulation
                inStream = components[i].getComponentData( factory );
                partnerExtended = inStream.read_ushort();
                partnerVersion = inStream.read_ulong();
            }
        }
    }


    /**
     * <code>getEncapsulation</code>
     * this function returns a marshalled octet sequence of the CDR
     * encoded Profile Data; the result is cached after the first call
     */
    public byte[] getEncapsulation() throws SystemException{
        // Every call returns the same array instance, so callers share it.
        if (data != null)
            return data;

        int i;

        CDROutputStream outStream = (CDROutputStream)factory.newOutputStream();
        // Layout: endian, major, minor, host, port, key length, key, then components when minor >
        // 0. It matches write() and read().
        outStream.putEndian();
        outStream.write_octet(major);
        outStream.write_octet(minor);
        outStream.write_string(host);
        // The short cast keeps the low 16 bits; read() masks them back to an unsigned port.
        outStream.write_short((short)port);
        outStream.write_long(objectKey.length);
        outStream.write_octet_array(objectKey, 0, objectKey.length);

        // write the tagged components
        if (minor > 0){
            int num = components.length;
            outStream.write_long(num);
            for (i=0; i<num; i++)
                components[i].write(outStream);
        }

        data = outStream.toByteArray();
        outStream.releaseBuffer();
        return data;
    }

    /**
     * Returns the live array, not a copy.
     */
    public com.ibm.CORBA.iiop.Profile.TaggedComponent[] getTaggedComponents() {
        return components;
    }

    public com.ibm.CORBA.iiop.Profile.TaggedComponent[] getTaggedComponents(int id) {
        // Two passes: count the matches, then fill an array of exactly that size. The result is
        // empty when nothing matches.
        int count = 0;

        // Count the number of components
        for (int i=0; i<components.length; i++) {
            if (components[i].tag == id)
                count++;
        }

        // Collect them into a new array
        TaggedComponent[] taggedComponents = new TaggedComponent[count];
        for (int i=0,j=0; i<components.length; i++) {
            if (components[i].tag == id)
                taggedComponents[j++] = components[i];
        }

        return taggedComponents;
    }

    /**
     * <code>getTaggedComponent</code>
     * @param id
     * @return the data of the first tagged component with the given id,
     * or null if there is none
     */
    public byte[] getTaggedComponent(int id) {
        // Returns the first match's stored array, not a copy.
        for (int i=0; i<components.length; i++) {
            if (components[i].tag == id)
                return components[i].component_data;
        }

        return null;
    }

    public void putTaggedComponent(int id,byte[] component_data) {
        putTaggedComponent(id, component_data, true);
    }

    /**
     * <code>putTaggedComponent</code>
     * if replace is true, this function searches for a Tagged Component
     * with the same ID and replaces its data; otherwise a new
     * TaggedComponent is added
     */
    public void putTaggedComponent(int id, byte[] component_data,
    boolean replace) {

        TaggedComponent oldComponent = null;

        // With several matching components, the last one is replaced.
        if(replace) {
            for (int i=0; i<components.length; i++) {
                if (components[i].tag == id)
                    oldComponent = components[i];
            }
        }

        if (oldComponent == null) {
            // create a new TaggedComponent
            int length = components.length;
            // Grows the array by one; the new component goes at the end.
            components = (Profile.TaggedComponent[])ExtendedSystem.resizeArray(
                length + 1,
                components, 0, length);
            components[length] = new Profile.TaggedComponent(id, component_data);
        }
        else {
            // replace the old component data with the new component data
            oldComponent.component_data = component_data;
        }

        // Keeps cs and the partner fields in step with these two tags.
        if (id == 1)
            setCodeSetInfo();
        else if (id == 1229081866)
            setPartnerInfo();
    }

    /**
     * Removes every component with this tag. When none match, the array instance is left
     * untouched.
     */
    public void removeTaggedComponent(int  id) {
        // Count the number that don't match the id
        int count = 0;
        for (int i=0; i<components.length; i++) {
            if (components[i].tag != id)
                count++;
        }

        // Don't do it, if the component does not exist
        if (count == components.length) return;

        // Collect them into a new array
        TaggedComponent[] newcomponents = new TaggedComponent[count];
        for (int i=0,j=0; i<components.length; i++) {
            if (components[i].tag != id)
                newcomponents[j++] = components[i];
        }

        components = newcomponents;
    }

    /**
     * Appends without refreshing cs or the partner fields, unlike putTaggedComponent.
     */
    public void addTaggedComponent(TaggedComponent _component) {
        int l = components.length;
        TaggedComponent[] _components = components;
        components = new TaggedComponent[l+1];
        System.arraycopy(_components, 0, components, 0, l);
        components[l] = _component;
    }

    /**
     * Appends in order. A null argument throws NullPointerException.
     */
    public void addTaggedComponents(TaggedComponent[] _components) {
        int l1 = components.length;
        int l2 = _components.length;
        TaggedComponent[] _components1 = components;
        components = new TaggedComponent[l1+l2];
        System.arraycopy(_components1, 0, components, 0, l1);
        System.arraycopy(_components, 0, components, l1, l2);
    }


    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
        this.dottedDecimalHostAddress = null ;  // invalidate cached value
    }

    /**
     * <code>getHostIPAddress</code>
     * return with the dotted decimal format of the 'host' internet address.
     * cache computed dotted decimal result so that only first call has the cost of
     * the host to IP address conversion.
     *
     * @return  the dotted decimal IP address string
     */
    public String getHostIPAddress() {
        // Resolves once per host value. An UnknownHostException leaves the cache null, so the next
        // call tries again.
        if (this.dottedDecimalHostAddress == null) {
            try {
                // use the Profile 'host' String as the parameter to the 
                // inet static method that 
                // converts this host to a dotted decimal string
                this.dottedDecimalHostAddress = InetAddress.getByName(this.getHost()).getHostAddress() ;
            } catch(UnknownHostException e) {
                String args[] = new String[] {this.getHost()} ;
                ORBRas.orbTrcLogger.exception(4104L,this,"getHostIPAddress():416",e) ;
                // A host that cannot be resolved becomes INTERNAL with COMPLETED_MAYBE.
                throw new org.omg.CORBA.INTERNAL(Utility.getMessage("Profile.getHostIPAddress", args),
                                                 1229125046, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        return  this.dottedDecimalHostAddress ;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns the stored array, not a copy.
     */
    public byte[] getObjectKey() {
        return objectKey;
    }

    public ObjectKey getObjectKeyObject() {
        return new com.ibm.CORBA.iiop.ObjectKey(objectKey);
    }

    public void setObjectKey(byte[] objectKey) {
        this.objectKey = objectKey;
    }

    public ORB getFactory() {
        return factory;
    }

    public byte getMajor() {
        return major;
    }

    public byte getMinor() {
        return minor;
    }

    /**
     * Setting 0 drops the components from later encodings.
     */
    public void setMinor(byte minor) {
        this.minor = minor;
    }

    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo(){
        return cs;
    }

    /**
     * <code>getPartnerVersion</code>
     * return the version read from the TAG_PARTNER_VERSION component.
     */
    public int getPartnerVersion(){
        return partnerVersion;
    }

    /**
     * <code>getPartnerExtended</code>
     * return the extension read from the TAG_PARTNER_VERSION component.
     */
    public short getPartnerExtended(){
        return partnerExtended;
    }

    /**
     * helper function to simplify comparison of two profiles
     * 
     * @param nwprofile node-wrapped profile to test for equivalency
     * 
     * @return true if this profile is same as nwprofile, false otherwise
    **/
    public boolean isEquivalent ( com.ibm.CORBA.iiop.Profile nwprofile ) {
        // Host is compared ignoring case, port exactly, and the key byte by byte. Components and
        // versions are ignored. A null host on this side throws NullPointerException.
        if ((this.getPort() == nwprofile.getPort()) && 
            (this.getHost().equalsIgnoreCase(nwprofile.getHost())) && 
            (this.getObjectKey().length == (nwprofile.getObjectKey()).length)) {            

            byte[] objKey = nwprofile.getObjectKey();

            for (int i=0; i < this.objectKey.length; i++) {
                if (this.objectKey[i] != objKey[i])
                    return false;
            }

            return true;
        }

        return false;
    }

    /**
     * This method should only be called once, after instantiation.
     */
    public void read(CDRInputStream inStream) {
        CDRInputStream stream;
        byte[] profile_data;
        int i;

            dottedDecimalHostAddress = null ;  // invalidate cached address
            // A ulong above 2147483647 comes back negative and is rejected below.
            int length = inStream.read_ulong();

            if (length < 0) {
                throw new MARSHAL( "Encountered malformed request while " +
                    "reading Tagged Component (1)",
                    1229126036,
                    CompletionStatus.COMPLETED_NO );
            }

            // A huge allocation that fails becomes MARSHAL/COMPLETED_NO instead of an Error.
            try {
                profile_data = new byte[length];
            } catch ( java.lang.OutOfMemoryError e ) {
                throw new MARSHAL( "Encountered malformed request while " +
                    "reading Tagged Component (1)",
                    1229126036,
                    CompletionStatus.COMPLETED_NO );
            }

            inStream.read_octet_array(profile_data, 0, length);

            // The nested stream reads the profile body. Its own endian flag sets the byte order,
            // independent of the outer stream.
            stream = new com.ibm.rmi.iiop.CDRInputStream(factory, profile_data, length);
            stream.consumeEndian();
            major = stream.read_octet();
            minor = stream.read_octet();
            host = stream.read_string();
            // The short is sign-extended; the mask restores the unsigned port, for example -1
            // becomes 65535.
            port = 0xFFFF & (int)stream.read_short();
            length = stream.read_long();

            // The key cannot be longer than the profile bytes that contain it. This bounds the
            // allocation by the data actually received.
            if (length < 0 || length > profile_data.length) {
                throw new MARSHAL( "Encountered malformed request while " +
                    "reading Tagged Component (2)",
                    1229126037,
                    CompletionStatus.COMPLETED_NO );
            }

            try {
                objectKey = new byte[length];
            } catch ( java.lang.OutOfMemoryError e ) {
                throw new MARSHAL( "Encountered malformed request while " +
                    "reading Tagged Component (2)",
                    1229126037,
                    CompletionStatus.COMPLETED_NO );
            }
            stream.read_octet_array(objectKey, 0, length);

            if (minor > 0) {
                int nelems = stream.read_long();
                // Each component takes at least eight octets (tag and length), so a count above
                // profile_data.length cannot be valid.
                if (nelems < 0 || nelems > profile_data.length) {
                    throw new MARSHAL( "Encountered malformed request while " +
                        "reading Tagged Component (3)",
                        1229126038,
                        CompletionStatus.COMPLETED_NO );
                }
                try {
                    components = new Profile.TaggedComponent[nelems];
                } catch ( java.lang.OutOfMemoryError e ) {
                    throw new MARSHAL( "Encountered malformed request while " +
                        "reading Tagged Component (3)",
                        1229126038,
                        CompletionStatus.COMPLETED_NO );
                }
                for (i=0; i<nelems; i++) {
                    components[i] = new Profile.TaggedComponent();
                    // Each component checks its own length against the nested stream.
                    components[i].read(stream);
                }
            }
            else components = new Profile.TaggedComponent[0];

            // extract the codeset information and return it
            // when IIOP related calls are invoked on this
            // successfully unmarshalled IOR/Profile object
            setCodeSetInfo();

            // extract the partner version info
            setPartnerInfo();
    }  // read

    public void write(CDROutputStream outStream) {
        int i;

        // The body is always rebuilt here rather than taken from the getEncapsulation cache.
        CDROutputStream stream = (CDROutputStream)factory.newOutputStream();
        stream.putEndian();
        stream.write_octet(major);
        stream.write_octet(minor);
        stream.write_string(host);
        stream.write_short((short)port);
        stream.write_long(objectKey.length);
        stream.write_octet_array(objectKey, 0, objectKey.length);

        // write the tagged components
        if (minor > 0) {
            int nelems = components.length;
            stream.write_long(nelems);
            for (i=0; i<nelems; i++)
                components[i].write(stream);
        }

        // Hands the built encapsulation to outStream; read() expects it as a ulong length followed
        // by that many octets.
        stream.writeOctetSequenceTo(outStream);
        stream.releaseBuffer();
    }

    public Object clone()   {
        try {
            // Object.clone is shallow: the components, objectKey and cached encapsulation arrays
            // are shared with the copy.
            return super.clone();
        } catch (java.lang.CloneNotSupportedException _exc) {
            ORBRas.orbTrcLogger.exception(4104L,this,"clone:577",_exc) ;
            throw new INTERNAL( "failed to clone Profile", 
                                1229125048, 
                                CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public void interceptorsRun(boolean b) {
        interceptorsRun = b;
    }

    public boolean interceptorsRun() {
        return interceptorsRun;
    }
}
