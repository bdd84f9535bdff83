package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvRas;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The RAS section: after the section header, the address and length (longs) of the JVM's
 * typedef data in the dump's memory.
 */
public class SDFFRas extends DvRas {
    public long typedefs;
    public long typedefsLen;

    /** Returns null if the section cannot be read. */
    public static SDFFRas loadFromFile(long offset, long length, RandomAccessFile raf) {
        SDFFRas ras = new SDFFRas();
        try {
            raf.seek(offset + SdffStd.getSize());
            ras.typedefs = raf.readLong();
            ras.typedefsLen = raf.readLong();
        } catch (IOException e) {
            return null;
        }
        return ras;
    }
}
