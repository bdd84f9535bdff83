package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvMemRanges;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A memory range of the mmap section. The section holds, after its header, the count of
 * entries (long) and then the entries, four longs each: the index of the address space, the
 * start address, the length, and the offset of the bytes in the memory file (the mem section
 * of a flat SDFF file, or the original dump of an archive).
 */
public class SDFFMemRanges extends DvMemRanges {
    private static final int ENTRY_SIZE = 32;

    public long as_id;
    public long memory_start;
    public long memory_length;
    public long memory_offset;

    public static int countThem(long mmapOffset, long mmapLength, RandomAccessFile raf) {
        try {
            raf.seek(mmapOffset + SdffStd.getSize());
            long count = raf.readLong();
            // no more entries than the section holds
            long room = (mmapLength - SdffStd.getSize() - 8) / ENTRY_SIZE;
            return (int) Math.max(0, Math.min(count, room));
        } catch (IOException e) {
            return 0;
        }
    }

    /** Reads entry number index of the section into this range. */
    public void loadFromFile(long mmapOffset, long mmapLength, RandomAccessFile raf,
                             int index, int slot, SDFFMemRanges[] ranges) {
        try {
            raf.seek(mmapOffset + SdffStd.getSize() + 8 + (long) index * ENTRY_SIZE);
            as_id = raf.readLong();
            memory_start = raf.readLong();
            memory_length = raf.readLong();
            memory_offset = raf.readLong();
        } catch (IOException e) {
            memory_length = 0;
        }
    }

    public DvAddress addressStart() {
        return new DvAddress(memory_start);
    }

    public long length() {
        return memory_length;
    }

    public long getOffset() {
        return memory_offset;
    }
}
