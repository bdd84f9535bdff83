package com.ibm.rmi.util;

import com.ibm.rmi.io.ObjectStreamClass;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.ValueBase;

/**
 * Repository ids of the Java to IDL mapping, and the value tags that carry them.
 *
 * An RMI id is "RMI:" class name ":" hash code ":" serial version UID, the two numbers as 16
 * upper-case hex digits; classes that are not Serializable, and interfaces, have a zero hash code
 * and no UID. Arrays use the class name of the array ("[Lpkg.Foo;") and the numbers of their
 * element class. Characters outside ISO Latin-1 in a class name are written as \\U and four hex
 * digits. IDL types use "IDL:" ids.
 */
public class RepositoryId {

    private static final String kValuePrefix = "RMI:";
    private static final String kIDLPrefix = "IDL:";
    private static final String kZeroHash = "0000000000000000";
    private static final String kCustomPrefix = "org.omg.custom.";
    private static final String kWStringValueRepID = "IDL:omg.org/CORBA/WStringValue:1.0";

    /** The id of javax.rmi.CORBA.ClassDesc, the value sent for a java.lang.Class. */
    public static final String kClassDescValueRepID =
        "RMI:javax.rmi.CORBA.ClassDesc:2BABDA04587ADCCC:CFBF02CF5294176B";

    // Value tags: 0x7fffff00, plus 0x01 codebase, 0x02 one repository id, 0x06 a list, 0x08 chunked.
    private static final int kInitialValueTag = 0x7fffff00;
    private static final int kCodeBaseFlag = 0x01;
    private static final int kTypeInfoMask = 0x06;
    private static final int kChunkedFlag = 0x08;
    private static final int kSingleRepTypeInfo = 0x02;

    public static final int kPreComputed_StandardRMIUnchunked = kInitialValueTag | kSingleRepTypeInfo;
    public static final int kPreComputed_CodeBaseRMIUnchunked = kInitialValueTag | kSingleRepTypeInfo | kCodeBaseFlag;
    public static final int kPreComputed_StandardRMIChunked = kInitialValueTag | kSingleRepTypeInfo | kChunkedFlag;
    public static final int kPreComputed_CodeBaseRMIChunked = kInitialValueTag | kSingleRepTypeInfo | kChunkedFlag | kCodeBaseFlag;
    public static final int kPreComputed_StandardRMIChunked_NoRep = kInitialValueTag | kChunkedFlag;
    public static final int kPreComputed_CodeBaseRMIChunked_NoRep = kInitialValueTag | kChunkedFlag | kCodeBaseFlag;

    private static final Map parsed = new ConcurrentHashMap();
    private static final Map byteArrays = new ConcurrentHashMap();

    private final String repId;
    private final boolean isRMI;
    private final boolean isIDL;
    private final String className;
    private final String hashCode;
    private final String suid;

    private RepositoryId(String repId) {
        this.repId = repId;
        isRMI = repId.startsWith(kValuePrefix);
        isIDL = repId.startsWith(kIDLPrefix);
        String body = (isRMI || isIDL) ? repId.substring(4) : repId;
        String name = body;
        String hash = null;
        String uid = null;
        if (isRMI) {
            String[] parts = body.split(":", -1);
            name = unescape(parts[0]);
            if (parts.length > 1)
                hash = parts[1];
            if (parts.length > 2)
                uid = parts[2];
        } else if (isIDL) {
            int colon = body.lastIndexOf(':');
            if (colon >= 0)
                body = body.substring(0, colon);
            name = idlToClassName(body);
        }
        className = name;
        hashCode = hash;
        suid = uid == null ? "" : uid;
    }

    /** The parsed form of a repository id; parses are shared. */
    public static RepositoryId get(String repId) {
        RepositoryId r = (RepositoryId) parsed.get(repId);
        if (r == null) {
            r = new RepositoryId(repId);
            parsed.put(repId, r);
        }
        return r;
    }

    /** "omg.org/CosNaming/NamingContext" names org.omg.CosNaming.NamingContext. */
    private static String idlToClassName(String scoped) {
        String[] parts = scoped.split("/");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (i == 0 && p.indexOf('.') >= 0 && parts.length > 1) {
                String[] dom = p.split("\\.");
                for (int j = dom.length - 1; j >= 0; j--) {
                    if (sb.length() > 0)
                        sb.append('.');
                    sb.append(dom[j]);
                }
                continue;
            }
            if (sb.length() > 0)
                sb.append('.');
            sb.append(p);
        }
        return sb.toString();
    }

    public String getClassName() {
        return className;
    }

    /** The serial version UID part of an RMI id, as sent (hex digits); "" if there is none. */
    public String getSerialVersionUID() {
        return suid;
    }

    public boolean isIDLType() {
        return isIDL;
    }

    public boolean isSequence() {
        return isRMI && className.startsWith("[");
    }

    /** The id of a dynamic proxy class: its simple name starts with $Proxy. */
    public boolean isProxy() {
        if (!isRMI)
            return false;
        String simple = className.substring(className.lastIndexOf('.') + 1);
        return simple.startsWith("$Proxy");
    }

    public Class getClassFromType() throws ClassNotFoundException {
        return getClassFromType(null, null);
    }

    public Class getClassFromType(String codebase, ClassLoader loader) throws ClassNotFoundException {
        if (isIDL && repId.equals(kWStringValueRepID))
            return String.class;
        if (repId.equals(kClassDescValueRepID))
            return Class.class;
        return Util.loadClass(className, codebase, loader);
    }

    /**
     * The class of this id for a value read from a partner of the given version: the class the
     * reader expects when it is the one named, else the class loaded as above.
     */
    public Class getClassFromType(Class expected, String codebase, ClassLoader loader, short major, short minor) throws ClassNotFoundException {
        if (expected != null && expected.getName().equals(className))
            return expected;
        return getClassFromType(codebase, loader);
    }

    public String toString() {
        return repId;
    }

    // ---- creation

    public static String createForAnyType(Class c) {
        return createForAnyType(c, false, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
    }

    /**
     * The id for any Java type: "" for none, arrays as sequences, String and Class by their
     * standard ids, IDL entities by their IDL id and everything else as an RMI type.
     */
    public static String createForAnyType(Class c, boolean old, short major, short minor) {
        if (c == null)
            return "";
        if (c.isArray())
            return createSequenceRepID(c, old, major, minor);
        if (c == String.class)
            return kWStringValueRepID;
        if (c == Class.class)
            return kClassDescValueRepID;
        if (IDLEntity.class.isAssignableFrom(c))
            return createForIDLType(c);
        return createForJavaType(c, old, major, minor);
    }

    public static String createForJavaType(Class c) {
        return createForJavaType(c, false, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
    }

    public static String createForJavaType(Class c, boolean old, short major, short minor) {
        if (c.isArray())
            return createSequenceRepID(c, old, major, minor);
        return kValuePrefix + escape(c.getName()) + ":" + numbers(c, old, major, minor);
    }

    /** The id of the value that encloses the custom data of a class (stream format 2). */
    public static String createForCustomJavaType(Class c, short major, short minor) {
        return kValuePrefix + kCustomPrefix + escape(c.getName()) + ":" + numbers(c, false, major, minor);
    }

    public static String createSequenceRepID(Class arrayClass, boolean old, short major, short minor) {
        Class element = arrayClass;
        while (element.isArray())
            element = element.getComponentType();
        String numbers = element.isPrimitive() ? kZeroHash : numbers(element, old, major, minor);
        return kValuePrefix + escape(arrayClass.getName()) + ":" + numbers;
    }

    /** Hash code and UID of a class, or a zero hash code alone for one that is not Serializable. */
    private static String numbers(Class c, boolean old, short major, short minor) {
        if (c.isInterface() || !Serializable.class.isAssignableFrom(c))
            return kZeroHash;
        ObjectStreamClass osc = ObjectStreamClass.lookup(c, major, minor);
        return hex16(osc.getRMIHashCode(old)) + ":" + hex16(osc.getSerialVersionUID(old));
    }

    private static String hex16(long v) {
        String h = Long.toHexString(v).toUpperCase();
        return kZeroHash.substring(h.length()) + h;
    }

    /** The IDL id of an IDL entity, from its Helper's id() when there is one. */
    private static String createForIDLType(Class c) {
        try {
            Class helper = Class.forName(c.getName() + "Helper", false, c.getClassLoader());
            Method id = helper.getMethod("id", (Class[]) null);
            return (String) id.invoke(null, (Object[]) null);
        } catch (Exception e) {
            return Utility.repositoryIdOf(c.getName());
        }
    }

    /**
     * An IDL abstract interface: a Java interface that is an IDL entity but neither a CORBA object
     * nor a value type.
     */
    public static boolean isAbstractBase(Class c) {
        return c.isInterface() && IDLEntity.class.isAssignableFrom(c)
            && !ValueBase.class.isAssignableFrom(c) && !org.omg.CORBA.Object.class.isAssignableFrom(c);
    }

    /**
     * True when the sender's version of the class differs from the local one (the hash codes
     * differ) so that its full value description is needed to read it.
     *
     * @throws IOException if the serial version UIDs differ
     */
    public static boolean useFullValueDescription(Class c, String repId, boolean old, short major, short minor)
        throws IOException {
        String localId = createForAnyType(c, old, major, minor);
        if (localId.equals(repId))
            return false;
        RepositoryId remote = get(repId);
        RepositoryId local = get(localId);
        if (!remote.isRMI || !local.isRMI)
            return false;
        if (!remote.suid.equalsIgnoreCase(local.suid))
            throw new IOException("Mismatched serialization UIDs : Source (Rep. ID" + local + ") = "
                + local.suid + " whereas Target (Rep. ID " + repId + ") = " + remote.suid);
        return remote.hashCode == null || !remote.hashCode.equalsIgnoreCase(local.hashCode);
    }

    // ---- value tags

    public static String getKValuePrefix() {
        return kValuePrefix;
    }

    public static boolean isCodeBasePresent(int valueTag) {
        return (valueTag & kCodeBaseFlag) != 0;
    }

    /** 0 no type information, 2 one repository id, 6 a list of them. */
    public static int getTypeInfo(int valueTag) {
        return valueTag & kTypeInfoMask;
    }

    public static boolean isChunkedEncoding(int valueTag) {
        return (valueTag & kChunkedFlag) != 0;
    }

    // ---- encoded forms of ids, kept for reuse by the writers

    public static byte[] getByteArray(String repId) {
        return (byte[]) byteArrays.get(repId);
    }

    public static void setByteArray(String repId, byte[] bytes) {
        byteArrays.put(repId, bytes);
    }

    // ---- escapes

    /** Characters above ISO Latin-1 (and the backslash) become \\U and four hex digits. */
    public static String escape(String s) {
        StringBuffer sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 255 || c == '\\') {
                if (sb == null)
                    sb = new StringBuffer(s.substring(0, i));
                String h = Integer.toHexString(c).toUpperCase();
                sb.append("\\U");
                for (int k = h.length(); k < 4; k++)
                    sb.append('0');
                sb.append(h);
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }

    public static String unescape(String s) {
        int i = s.indexOf("\\U");
        if (i < 0)
            return s;
        StringBuffer sb = new StringBuffer(s.substring(0, i));
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\' && i + 6 <= s.length() && s.charAt(i + 1) == 'U') {
                try {
                    sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape: kept as it is
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
