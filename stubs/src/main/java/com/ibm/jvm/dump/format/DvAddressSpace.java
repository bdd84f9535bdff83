// Stand-in for the dump viewer host's address space of a dump (com.ibm.jvm.dump.format, not in
// this program): memory reads in the dump's byte order and word length, its memory ranges and its
// processes. A dump reader (DvTextDump, SDFFAddressSpace) gives the bytes; the reads of values
// here serve the readers that have none of their own.
package com.ibm.jvm.dump.format;

public abstract class DvAddressSpace {

  public abstract String id();

  public abstract DvProcess[] getProcesses();

  public abstract DvMemRanges[] getMemRanges();

  /**
   * The bytes from address on, fewer when the dump's range ends first. Throws (SDFFAddressSpace:
   * gives null) when the dump does not hold address.
   */
  public abstract byte[] readBytes(DvAddress address, long length) throws DvAddressException;

  public byte[] readBytes(long address, int length) throws DvAddressException {
    return readBytes(createAddress(address), length);
  }

  public DvAddress createAddress(long address) {
    return new DvAddress(address);
  }

  public DvProcess getCurrentProcess() {
    return getProcesses()[DvConsole.getCurrentProcessIndex()];
  }

  public int pointerSize() {
    return DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture()) ? 8 : 4;
  }

  public byte readByte(DvAddress address) throws DvAddressException {
    return (byte) read(address, 1);
  }

  public int readInt(DvAddress address) throws DvAddressException {
    return (int) read(address, 4);
  }

  public long readLong(DvAddress address) throws DvAddressException {
    return read(address, 8);
  }

  public DvAddress readPointer(DvAddress address) throws DvAddressException {
    long value = (8 == pointerSize()) ? readLong(address) : (readInt(address) & 0xFFFFFFFFL);
    return createAddress(value);
  }

  private long read(DvAddress address, int size) throws DvAddressException {
    byte[] bytes = readBytes(address, size);
    if (bytes.length < size) {
      throw new DvAddressException("0x" + Long.toHexString(address.getAddressAsLong() + bytes.length) + " is not in the dump");
    }
    boolean bigEndian = DvUtils.isBigEndian(DvConsole.theDump.getArchitecture());
    long value = 0;
    for (int i = 0; i < size; i++) {
      int b = bytes[bigEndian ? i : size - 1 - i] & 0xFF;
      value = (value << 8) | b;
    }
    return value;
  }
}
