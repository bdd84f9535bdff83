// Stand-in for the dump viewer host's menu entry (com.ibm.jvm.dump.format, not in this program):
// a menu a plug-in adds to the viewer's window.
package com.ibm.jvm.dump.format;

public class DvMenu {
  public final String name;
  public final int mnemonic;
  public final boolean enabled;

  public DvMenu(String name, int mnemonic, boolean enabled) {
    this.name = name;
    this.mnemonic = mnemonic;
    this.enabled = enabled;
  }
}
