package com.ibm.jvm.dump.sdff;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The 32-byte header that starts each SDFF section: section length (long, counted from the
 * start of this header), eyecatcher (8 bytes), section type (int), version (int), 8 bytes
 * reserved.
 */
public class SdffStd {
    private static final int SIZE = 32;

    public long sectionLen;
    public byte[] sectionEye = new byte[8];
    public int sectionType;
    public int version;

    public SdffStd(byte[] b) {
        ByteBuffer buffer = ByteBuffer.wrap(b);
        sectionLen = buffer.getLong();
        buffer.get(sectionEye);
        sectionType = buffer.getInt();
        version = buffer.getInt();
    }

    public SdffStd(int type, int version) {
        sectionType = type;
        this.version = version;
        sectionEye = SdffConstants.SEGMENT_Eyes[type].getBytes();
    }

    public static int getSize() {
        return SIZE;
    }

    /**
     * Whether this is the header of a known section of this version: its eyecatcher is the one
     * of its type, and it is at least as long as the header itself.
     */
    public boolean checkMatch() {
        return sectionType > 0 && sectionType < SdffConstants.SEGMENT_Eyes.length
                && SdffConstants.SEGMENT_Eyes[sectionType].equals(new String(sectionEye))
                && version == SdffConstants.VERSION1_0_0 && sectionLen >= SIZE;
    }

    /** Writes the header; its length is filled in later by Sdff.printLength. */
    public void printSdff(Sdff sdff) throws IOException {
        sdff.writeLong(sectionLen);
        sdff.write(sectionEye);
        sdff.writeInt(sectionType);
        sdff.writeInt(version);
        sdff.writeLong(0);
    }
}
