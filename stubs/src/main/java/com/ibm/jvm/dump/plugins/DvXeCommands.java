// Stand-in for the dump viewer host's Xe plug-in (not in this program), the base of the
// JVM-specific Xe plug-ins such as DvXeCommandsSov. It picks the one whose getSuffixes() hold the
// dump's suffix and calls its static methods: "dis jm(filter)" lists the JIT-compiled methods of
// the committed code tree (filter: DvUtils.filtrate patterns, comma separated).
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvUtils;
import java.util.Arrays;
import java.util.Vector;

public class DvXeCommands extends CommandPlugin {
  /** Whether Java frames are shown with their arguments and locals. */
  public static boolean showDetail = false;
  /** Patterns the JIT method names must pass. */
  public static Vector filter = new Vector();

  private static final String[] xePlugins = {"com.ibm.jvm.dump.plugins.DvXeCommandsSov"};
  private static final String[] commandsSupported = {"DISPLAY,DIS,JITMETHODS,jm,displayJitMethods,Y,Y"};

  public String[] getSyntax() {
    return commandsSupported;
  }

  public String pluginName() {
    return "Xe commands (stand-in)";
  }

  /** The dump suffixes this plug-in serves; the base serves none. */
  public String[] getSuffixes() {
    return new String[0];
  }

  private static DvXeCommands forDump(DvDump dump) throws ReflectiveOperationException {
    for (int i = 0; i < xePlugins.length; i++) {
      DvXeCommands xe = (DvXeCommands) Class.forName(xePlugins[i]).getDeclaredConstructor().newInstance();
      if (Arrays.asList(xe.getSuffixes()).contains(dump.getSuffix())) return xe;
    }
    return null;
  }

  public void displayJitMethods() {
    Vector lines = new Vector();
    DvDump dump = DvConsole.theDump;
    filter = (null == paramString) ? new Vector() : DvUtils.splitIntoPieces(paramString, ",");
    try {
      DvXeCommands xe = forDump(dump);
      if (null == xe) {
        lines.add("No Xe plug-in for dumps with suffix \"" + dump.getSuffix() + "\"");
      } else {
        Class c = xe.getClass();
        DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(dump, "A");
        Object root = c.getMethod("findAvlTreeRoot", DvAddressSpace.class, DvDump.class).invoke(null, as, dump);
        if (null == root) {
          lines.add("No committed code tree in this dump");
        } else {
          c.getMethod("displayCC", CTypeObject.class, DvAddressSpace.class, Vector.class).invoke(null, root, as, lines);
          c.getMethod("getTotalJitMemUtilization", Vector.class).invoke(null, lines);
        }
      }
    } catch (ReflectiveOperationException e) {
      lines.add("*** " + e);
    }
    cpr.output(lines);
    forcedEnd = true;
  }

  /** What the Xe plug-in of the dump says of the address, or null. */
  public String whatIs(DvAddress address, String text, DvDump dump) {
    try {
      DvXeCommands xe = forDump(dump);
      return (null == xe) ? null : xe.whatIs(address, text, dump);
    } catch (ReflectiveOperationException e) {
      return "*** " + e;
    }
  }
}
