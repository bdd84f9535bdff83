package com.ibm.rmi.util;

/**
 * This ORB's version and the tests on a partner's version that the ORB classes share.
 * Versions compare numerically in release order (see PartnerVersion).
 *
 * A partner major of -1 (or 0) is a partner whose version is not known, such as another vendor's
 * ORB: it gets the behaviour of the specifications, so every "old" test below is false for it.
 * The extended version is a set of flags the partner sends: 0x1 request contexts cached, 0x2
 * channel framework, 0x4 client callbacks, 0x8 schema (IDR) encoding, 0x10 packed objects; -1 is
 * not known.
 */
public final class PartnerVersionUtil {
    /** This ORB: level 7.2.7. */
    public static final short ORB_MAJOR = 0x1727;
    public static final short ORB_MINOR = 0x0000;

    private static final short EXT_REQUEST_CONTEXTS_CACHED = 0x01;
    private static final short EXT_CFW = 0x02;
    private static final short EXT_CLIENT_CALLBACKS = 0x04;
    private static final short EXT_SCHEMA = 0x08;
    private static final short EXT_PACKED_OBJECTS = 0x10;

    private PartnerVersionUtil() {
    }

    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    public static short getORB11() {
        return PartnerVersion.ORB11;
    }

    public static short getORB50() {
        return PartnerVersion.ORB50;
    }

    /** Major in the high 16 bits, minor in the low 16 bits. */
    public static int pack(short major, short minor) {
        return ((major & 0xFFFF) << 16) | (minor & 0xFFFF);
    }

    public static short unpackMajor(int packed) {
        return (short) (packed >>> 16);
    }

    public static short unpackMinor(int packed) {
        return (short) packed;
    }

    /** A known partner of this vendor older than release. */
    private static boolean olderThan(short major, short release) {
        return major > 0 && major < release;
    }

    private static boolean hasFlag(short extended, short flag) {
        return extended != -1 && (extended & flag) != 0;
    }

    public static boolean isORB14OrGreater(short major, short minor) {
        return !olderThan(major, PartnerVersion.ORB14);
    }

    // ---- extended flags

    public static boolean isUseSchemaEnabled(short extended) {
        return hasFlag(extended, EXT_SCHEMA);
    }

    /** Partners on the channel framework send the whole message header in the first fragment. */
    public static boolean hasCompleteHeaderInFirstFragment(short extended) {
        return hasFlag(extended, EXT_CFW);
    }

    public static boolean requestContextsAreCached(short major, short minor, short extended) {
        return hasFlag(extended, EXT_REQUEST_CONTEXTS_CACHED);
    }

    public static boolean useSameConnectionForCallbacks(short extended) {
        return hasFlag(extended, EXT_CLIENT_CALLBACKS);
    }

    public static boolean isPackedObjectsSupported(short major, short minor, short extended) {
        return hasFlag(extended, EXT_PACKED_OBJECTS);
    }

    // ---- behaviour of older releases

    /** Releases before 1.3 send Java chars as IDL chars, not wchars. */
    public static boolean useOldChar(short major, short minor) {
        return olderThan(major, PartnerVersion.ORB13);
    }

    public static boolean sendJavaCharAsIDLChar(short major, short minor) {
        return olderThan(major, PartnerVersion.ORB13);
    }

    /** Releases before 1.3 cannot take wide characters at all. */
    public static boolean useWChar(short major, short minor) {
        return !olderThan(major, PartnerVersion.ORB13);
    }

    public static boolean noWCharCodeset(short major, short minor) {
        return olderThan(major, PartnerVersion.ORB13);
    }

    /** Releases before 1.3 nest chunked values with the old end-tag depths. */
    public static boolean useOldNestingDepths(short major, short minor) {
        return olderThan(major, PartnerVersion.ORB13);
    }

    /** Releases before 1.3.1 read the default fields even when none were flagged as sent. */
    public static boolean consumeDefaultFields(short major, short minor) {
        return olderThan(major, PartnerVersion.ORB131);
    }

    /** Releases before 1.3.1 compute serial version UIDs and repository ids the old way. */
    public static boolean useOldSUID(short major, short minor) {
        return olderThan(major, PartnerVersion.ORB131);
    }

    public static boolean useOldRepID(short major, short minor) {
        return olderThan(major, PartnerVersion.ORB131);
    }

    /** Releases before 1.4 know only the default fields of java.util.Calendar and SimpleTimeZone. */
    public static boolean needAnOldCalendar(short major, short minor) {
        return olderThan(major, PartnerVersion.ORB14);
    }

    /** Releases before 1.4 read Throwable without its stack trace value caching. */
    public static boolean needOldThrowable(short major, short minor) {
        return olderThan(major, PartnerVersion.ORB14);
    }

    /** From 1.3.1 on, abstract interfaces are told by their declared methods' exceptions. */
    public static boolean useSmartMarshaling(short major, short minor) {
        return !olderThan(major, PartnerVersion.ORB131);
    }

    /** From 5.0 on, inherited methods count when telling abstract interfaces. */
    public static boolean useInheritedMethods(short major, short minor) {
        return !olderThan(major, PartnerVersion.ORB50);
    }

    /** Enums as OMG issue 10336 resolved it (no Externalizable enums, no leading long): from 5.0. */
    public static boolean isCompliantWithIssue10336(short major, short minor) {
        return !olderThan(major, PartnerVersion.ORB50);
    }
}
