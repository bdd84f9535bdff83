// Stand-in for the dump viewer host's class plug-in (not in this program): the members the
// objects plug-in calls. It has no console commands of its own; instance values are shown as the
// object's words, by offset from the object reference.
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvUtils;
import java.util.Hashtable;
import java.util.Vector;

public class DvClassCommands extends CommandPlugin {
  public static DvClassCommands that;
  /** Upper-case class name -> its position in the list getClasses gives. */
  public static Hashtable classHashByName = new Hashtable();

  public DvClassCommands() {
    that = this;
  }

  public String[] getSyntax() {
    return new String[0];
  }

  public String pluginName() {
    return "Class commands (stand-in)";
  }

  /** The class names of the heap walk's names index. */
  public void getClasses(Vector classes) {
    classes.clear();
    classHashByName.clear();
    if (null != DvObjectsCommands.namesIndexFile) classes.addAll(DvObjectsCommands.namesIndexFile.getAllClassNames());
    for (int i = 0; i < classes.size(); i++) classHashByName.put(((String) classes.get(i)).toUpperCase(), Integer.valueOf(i));
  }

  /** The class named by paramString and its instances, from the names index. */
  public void displayClasses(Vector out) {
    long[] instances = (null == DvObjectsCommands.namesIndexFile) ? null : DvObjectsCommands.namesIndexFile.getInstancesForClass(paramString);
    out.add(paramString + ": " + ((null == instances) ? 0 : instances.length) + " instances");
    for (int i = 0; null != instances && i < instances.length; i++) {
      out.add("    @ 0x" + Long.toHexString(instances[i] + DvUtils.pointerLength()));
    }
  }

  /** The words of the object at address (its reference), from its header's length. */
  public static String getInstanceValues(long address, String className, DvDump dump, Vector output) {
    DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(dump, "A");
    int ptr = as.pointerSize();
    StringBuffer s = new StringBuffer();
    try {
      long header = address - ptr;
      long length = (8 == ptr) ? as.readLong(as.createAddress(header)) & 0x3FFFFFFFFFFFFFF8L : as.readInt(as.createAddress(header)) & 0x3FFFFFF8L;
      for (long at = address; at < header + length; at += 4) {
        String word = Integer.toHexString(as.readInt(as.createAddress(at)));
        s.append("    +0x" + Long.toHexString(at - address) + "  0x" + "00000000".substring(word.length()) + word + "\n");
      }
    } catch (DvAddressException e) {
      s.append("    " + e.getMessage() + "\n");
    }
    return s.toString();
  }
}
