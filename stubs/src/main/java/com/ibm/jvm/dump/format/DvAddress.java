// Stand-in for the dump viewer host's address class (com.ibm.jvm.dump.format, not in this
// program): an address in a dump's address space.
package com.ibm.jvm.dump.format;

public class DvAddress {
  protected long address;

  public DvAddress() {
  }

  public DvAddress(long address) {
    this.address = address;
  }

  public long getAddressAsLong() {
    return address;
  }

  /** Moves this address by delta bytes. */
  public void offsetBy(long delta) {
    address += delta;
  }

  /** Positive when other is the higher address, negative when it is lower, 0 when equal. */
  public int compare(DvAddress other) {
    return Long.compare(other.getAddressAsLong(), address);
  }

  public String toString() {
    return "0x" + Long.toHexString(address);
  }
}
