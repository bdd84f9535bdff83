// Stand-in for the dump viewer host's base plug-in (not in this program): its memory display, a
// window of the dump's bytes in hex from an address.
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.format.Dumpviewer;
import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

public class DvBaseCommands {
  public static void displayMemory(DvAddress address, long length) {
    DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
    StringBuffer s = new StringBuffer();
    try {
      byte[] bytes = as.readBytes(address, length);
      for (int i = 0; i < bytes.length; i++) {
        if (0 == i % 16) s.append((0 == i ? "" : "\n") + Long.toHexString(address.getAddressAsLong() + i) + ":");
        s.append(" " + Integer.toHexString(0x100 | (bytes[i] & 0xFF)).substring(1));
      }
    } catch (DvAddressException e) {
      s.append(e.getMessage());
    }
    JInternalFrame frame = Dumpviewer.theIFM.createNewFrame("Memory at " + address, Dumpviewer.theIFM.getDefaultProperties(), 0);
    Dumpviewer.theIFM.addContentToFrame(frame, new JTextArea(s.toString()));
    Dumpviewer.addIFrameToDesktop(frame, 600, 300, 40, 40);
  }
}
