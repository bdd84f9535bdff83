package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.Validator;

import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * An interoperable object reference: a repository id and a sequence of tagged profiles. The IIOP
 * profiles (TAG_INTERNET_IOP) are kept as com.ibm.rmi.Profile objects, every other profile as its
 * encapsulated bytes, so that a reference passes through this ORB unchanged. Requests go to the
 * IIOP profile in use: the first one, unless the peer chose another (setIIOPProfileIndex).
 *
 * A nil reference has an empty repository id and no profiles (NULL). A bootstrap reference names
 * the initial-references service of an ORB (corbaloc and SINO lookups); a headless reference has
 * an IIOP profile without host, for a client that accepts callbacks on its own connections.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {
    private static final String CLASS = IOR.class.getName();

    /** The profile tag of IIOP (IOP::TAG_INTERNET_IOP). */
    public static final int TAG_INTERNET_IOP = 0;

    /** The nil reference. */
    public static final IOR NULL = new IOR((ORB) null);

    private final ORB orb;
    private String typeId = "";
    private int[] tags = new int[0];
    /** Per profile: the IIOP Profile, or null for a profile of another protocol. */
    private Profile[] iiopProfiles = new Profile[0];
    /** Per profile: the encapsulated data of a profile of another protocol. */
    private byte[][] otherData = new byte[0][];
    /** The index, among all profiles, of the IIOP profile in use; -1 when there is none. */
    private int usedIndex = -1;
    private boolean bootstrap = false;

    /** An empty reference, to be read from a stream. */
    public IOR(ORB orb) {
        this.orb = orb;
    }

    /** A reference with a repository id and no profile. */
    public IOR(ORB orb, String typeId) {
        this(orb);
        this.typeId = typeId == null ? "" : typeId;
    }

    /** A reference with one IIOP profile (none when profile is null). */
    public IOR(ORB orb, String typeId, com.ibm.CORBA.iiop.Profile profile) {
        this(orb, typeId);
        if (profile != null)
            setProfiles(new Profile[] {(Profile) profile});
    }

    /**
     * The reference of a servant of this ORB: a copy of the server's template profile (null for a
     * headless reference) with the object key. The IOR interceptors add their components.
     */
    public IOR(ORB orb, String typeId, com.ibm.CORBA.iiop.Profile template, ObjectKey key, Object servant) {
        this(orb, typeId);
        Profile profile = newProfile(template, key);
        runInterceptors(profile, servant, null);
        setProfiles(new Profile[] {profile});
    }

    public IOR(ORB orb, String typeId, com.ibm.CORBA.iiop.Profile template, byte[] key, Object servant) {
        this(orb, typeId, template, orb.createObjectKey(key), servant);
    }

    /** The reference of an object of a POA; the IOR interceptors see the POA. */
    public IOR(ORB orb, String typeId, com.ibm.CORBA.iiop.Profile template, byte[] key, Object servant, POAImpl poa) {
        this(orb, typeId);
        Profile profile = newProfile(template, orb.createObjectKey(key));
        runInterceptors(profile, servant, poa);
        setProfiles(new Profile[] {profile});
    }

    /** A reference to the object with the key at host:port. */
    public IOR(ORB orb, String typeId, String host, int port, ObjectKey key) {
        this(orb, typeId, new Profile(orb, host, port, key));
    }

    /**
     * A bootstrap reference: the initial-references service with the key at host:port. The ORB
     * there is not known yet, so its profile carries an unknown partner version.
     */
    public IOR(ORB orb, String host, int port, ObjectKey key) {
        this(orb, "", new Profile(orb, host, port, key, true));
        bootstrap = true;
    }

    private Profile newProfile(com.ibm.CORBA.iiop.Profile template, ObjectKey key) {
        if (template == null)
            return new Profile(orb, key);
        com.ibm.CORBA.iiop.Profile.TaggedComponent[] components = template.getTaggedComponents();
        Profile.TaggedComponent[] copy = new Profile.TaggedComponent[components.length];
        System.arraycopy(components, 0, copy, 0, components.length);
        Profile profile = new Profile(orb, template.getHost(), template.getPort(), key, copy);
        profile.major = template.getMajor();
        profile.setMinor(template.getMinor());
        return profile;
    }

    /**
     * Runs the IOR interceptors' establish_components for the new profile and adds the components
     * they give for IIOP profiles.
     */
    private void runInterceptors(Profile profile, Object servant, POAImpl poa) {
        if (!(orb instanceof com.ibm.rmi.corba.ORB))
            return;
        com.ibm.rmi.pi.InterceptorManager manager = (com.ibm.rmi.pi.InterceptorManager)
            ((com.ibm.rmi.corba.ORB) orb).getInterceptorManagerWithoutStateCheck();
        if (manager == null || !manager.haveIORInterceptors())
            return;
        com.ibm.rmi.pi.IORInfoImpl info = manager.createIORInfo(profile, servant, poa);
        manager.iterateEstablishComponents(info);
        profile.addTaggedComponents(info.getComponents(TAG_INTERNET_IOP));
        profile.interceptorsRun(true);
    }

    private void setProfiles(Profile[] profiles) {
        tags = new int[profiles.length];
        iiopProfiles = profiles;
        otherData = new byte[profiles.length][];
        usedIndex = profiles.length > 0 ? 0 : -1;
    }

    public String getTypeId() {
        return typeId;
    }

    /** The IIOP profile in use, or null. */
    public com.ibm.CORBA.iiop.Profile getProfile() {
        return usedIndex < 0 ? null : iiopProfiles[usedIndex];
    }

    /** The index-th IIOP profile (counting IIOP profiles only), or null. */
    public com.ibm.CORBA.iiop.Profile getProfile(int index) {
        for (int i = 0; i < iiopProfiles.length; i++) {
            if (iiopProfiles[i] != null && index-- == 0)
                return iiopProfiles[i];
        }
        return null;
    }

    /** The index among all profiles of the IIOP profile in use, as GIOP 1.2 addressing sends it. */
    public int getUsedProfileIndex() {
        return usedIndex;
    }

    /**
     * Uses the profile at the index among all profiles, if it is an IIOP profile, and returns it;
     * else returns null and keeps the profile in use.
     */
    public Profile setIIOPProfileIndex(int index) {
        if (index < 0 || index >= iiopProfiles.length || iiopProfiles[index] == null)
            return null;
        usedIndex = index;
        return iiopProfiles[index];
    }

    public String getCodebase() {
        Profile p = (Profile) getProfile();
        return p == null ? null : p.getCodebase();
    }

    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        Profile p = (Profile) getProfile();
        return p == null ? null : p.getCodeSetComponentInfo();
    }

    public short getPartnerExtended() {
        Profile p = (Profile) getProfile();
        return p == null ? 0 : p.getPartnerExtended();
    }

    public boolean is_nil() {
        return tags.length == 0 && typeId.length() == 0;
    }

    public boolean isBootstrap() {
        return bootstrap;
    }

    /** Whether the IIOP profile in use has no host (a client callback reference). */
    public boolean isHeadless() {
        Profile p = (Profile) getProfile();
        return p != null && p.getHost() == null;
    }

    /** Whether both references lead to the same object: same host, port and object key. */
    public boolean isEquivalent(com.ibm.CORBA.iiop.IOR other) {
        com.ibm.CORBA.iiop.Profile mine = getProfile();
        com.ibm.CORBA.iiop.Profile theirs = other == null ? null : other.getProfile();
        if (mine == null || theirs == null)
            return mine == theirs && other != null && typeId.equals(other.getTypeId());
        return mine.isEquivalent(theirs);
    }

    /** Reads the reference from a stream of this ORB (a CDRInputStream). */
    public void read(org.omg.CORBA.portable.InputStream is) {
        CDRInputStream in = (CDRInputStream) is;
        typeId = in.read_string();
        int count = in.read_long();
        if (!Validator.isValidPostiveInteger(count) && count != 0) {
            throw new MARSHAL("Invalid profile count " + count, 1229126036, CompletionStatus.COMPLETED_NO);
        }
        int[] newTags = new int[count];
        Profile[] newProfiles = new Profile[count];
        byte[][] newData = new byte[count][];
        int used = -1;
        for (int i = 0; i < count; i++) {
            newTags[i] = in.read_ulong();
            if (newTags[i] == TAG_INTERNET_IOP) {
                newProfiles[i] = new Profile(orb);
                newProfiles[i].read(in);
                if (used < 0)
                    used = i;
            } else {
                int length = in.read_long();
                if (!Validator.isValidPostiveInteger(length) && length != 0) {
                    throw new MARSHAL("Invalid profile length " + length, 1229126036, CompletionStatus.COMPLETED_NO);
                }
                newData[i] = new byte[length];
                in.read_octet_array(newData[i], 0, length);
            }
        }
        tags = newTags;
        iiopProfiles = newProfiles;
        otherData = newData;
        usedIndex = used;
        if (Trc.enabled())
            Trc.info(Trc.FINEST, "read ", this, CLASS, "read");
    }

    /** Writes the reference to a stream of this ORB (a CDROutputStream). */
    public void write(org.omg.CORBA.portable.OutputStream os) {
        CDROutputStream out = (CDROutputStream) os;
        out.write_string(typeId);
        out.write_long(tags.length);
        for (int i = 0; i < tags.length; i++) {
            out.write_ulong(tags[i]);
            if (iiopProfiles[i] != null) {
                iiopProfiles[i].write(out);
            } else {
                out.write_long(otherData[i].length);
                out.write_octet_array(otherData[i], 0, otherData[i].length);
            }
        }
    }

    /** The "IOR:" string form: the hex digits of the reference in an encapsulation. */
    public String stringify() {
        return stringify(orb);
    }

    public String stringify(org.omg.CORBA.ORB anOrb) {
        CDROutputStream out = ((ORB) anOrb).newOutputStream();
        out.putEndian();
        write(out);
        byte[] bytes = out.toByteArray();
        out.releaseBuffer();
        return "IOR:" + Utility.bytesToHexString(bytes);
    }

    public boolean equals(Object o) {
        if (!(o instanceof IOR))
            return false;
        IOR other = (IOR) o;
        if (!typeId.equals(other.typeId) || !Arrays.equals(tags, other.tags))
            return false;
        for (int i = 0; i < tags.length; i++) {
            if (iiopProfiles[i] != null ? !iiopProfiles[i].equals(other.iiopProfiles[i])
                                        : !Arrays.equals(otherData[i], other.otherData[i]))
                return false;
        }
        return true;
    }

    public int hashCode() {
        com.ibm.CORBA.iiop.Profile p = getProfile(0);
        return typeId.hashCode() + (p == null ? 0 : p.hashCode());
    }

    public String toString() {
        com.ibm.CORBA.iiop.Profile p = getProfile();
        return "IOR[" + typeId + (p == null ? "" : ", " + p.getHost() + ":" + p.getPort() + ", key "
                + Utility.bytesToHexString(p.getObjectKey())) + ", profiles " + tags.length + "]";
    }
}
