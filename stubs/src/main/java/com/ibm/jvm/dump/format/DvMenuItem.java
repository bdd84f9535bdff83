// Stand-in for the dump viewer host's menu item (com.ibm.jvm.dump.format, not in this program):
// an item a plug-in adds, naming the static method(String label) of a class that the viewer
// calls, and the (JInternalFrame, MouseEvent) callbacks for double and right clicks.
package com.ibm.jvm.dump.format;

public class DvMenuItem {
  public final String menu;
  public final String label;
  public final String method;
  public final String className;
  public final String doubleClick;
  public final String rightClick;

  public DvMenuItem(String menu, String label, int mnemonic, Object icon, boolean checkBox, String method,
      String className, Object accelerator, String doubleClick, String rightClick, Object tooltip, boolean enabled) {
    this.menu = menu;
    this.label = label;
    this.method = method;
    this.className = className;
    this.doubleClick = doubleClick;
    this.rightClick = rightClick;
  }
}
