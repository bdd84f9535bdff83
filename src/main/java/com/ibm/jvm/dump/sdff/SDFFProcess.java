package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvProcess;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A process of an address space. Its segment: length, eyecatcher, pid, start tick, length of
 * the command line, a reserved long, the name (8 bytes), the command line (256 bytes) and the
 * offset of its threads (0: none).
 */
public class SDFFProcess extends DvProcess {
    long pid;
    long tick;
    long cmdLen;
    long reserved;
    String name;
    String cmd;
    long offset;
    long length;
    RandomAccessFile raf;
    SDFFAddressSpace addressSpace;

    public SDFFProcess(long pid, long tick, long cmdLen, long reserved, String name, String cmd,
                       long offset, long length, RandomAccessFile raf,
                       SDFFAddressSpace addressSpace) {
        this.pid = pid;
        this.tick = tick;
        this.cmdLen = cmdLen;
        this.reserved = reserved;
        this.name = name;
        this.cmd = cmd;
        this.offset = offset;
        this.length = length;
        this.raf = raf;
        this.addressSpace = addressSpace;
    }

    public void printSdff(Sdff sdff, SDFFMemoryMap memorymap) throws IOException {
        long start = sdff.getFilePointer();
        sdff.writeLong(0L);
        sdff.write(SdffConstants.SEGMENT_Eye_SdffProc.getBytes());
        sdff.writeLong(pid);
        sdff.writeLong(tick);
        sdff.writeLong(cmdLen);
        sdff.writeLong(reserved);
        sdff.write(fixed(name, 8));
        sdff.write(fixed(cmd, 256));
        sdff.writeLong(0L);
        sdff.printLength(start);
    }

    private static byte[] fixed(String s, int length) {
        byte[] b = new byte[length];
        byte[] text = s.getBytes();
        System.arraycopy(text, 0, b, 0, Math.min(text.length, length));
        return b;
    }
}
