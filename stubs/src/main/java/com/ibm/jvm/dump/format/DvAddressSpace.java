package com.ibm.jvm.dump.format;

/**
 * Stand-in for the dump viewer's address space: memory reads and the processes in it.
 */
public abstract class DvAddressSpace {
    public abstract String id();

    public abstract DvProcess[] getProcesses();

    public abstract DvProcess getCurrentProcess();

    public abstract DvMemRanges[] getMemRanges();

    public abstract DvAddress createAddress(long address);

    public abstract byte[] readBytes(DvAddress address, long length);

    public abstract byte readByte(DvAddress address) throws DvAddressException;

    public abstract short readShort(DvAddress address) throws DvAddressException;

    public abstract int readInt(DvAddress address) throws DvAddressException;

    public abstract long readLong(DvAddress address) throws DvAddressException;

    public abstract DvAddress readPointer(DvAddress address);

    public abstract int pointerSize();
}
