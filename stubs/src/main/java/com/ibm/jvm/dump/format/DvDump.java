// Stand-in for the dump viewer host's dump (com.ibm.jvm.dump.format, not in this program): what
// the plug-ins ask of an open dump, and the JVM hints (hex text without "0x") that the viewer
// keeps for each JVM in it.
package com.ibm.jvm.dump.format;

import java.util.HashMap;
import java.util.Map;

public abstract class DvDump {
  private final Map hints = new HashMap();

  /** Word length (1 = 32-bit, 2 = 64-bit) plus byte order (4 = big endian, 8 = little endian). */
  public abstract int getArchitecture();

  /** The system type, which picks the layout of the lock structures (1 to 4). */
  public abstract int getSystemType();

  public abstract int getProcessor();

  public abstract DvRas getRas();

  /** Picks the Xe plug-in for this dump's JVM. */
  public abstract String getSuffix();

  public abstract DvAddressSpace[] getAddressSpaces();

  public void setHint(int jvm, String key, String hexValue) {
    hints.put(jvm + ":" + key, hexValue);
  }

  /** The hint, or null when the JVM has none of that name. */
  public String getHint(int jvm, String key) {
    return (String) hints.get(jvm + ":" + key);
  }
}
