// Stand-in for the dump viewer host's exception (com.ibm.jvm.dump.format, not in this program):
// an address that the dump does not hold.
package com.ibm.jvm.dump.format;

public class DvAddressException extends Exception {
  public DvAddressException(String message) {
    super(message);
  }
}
