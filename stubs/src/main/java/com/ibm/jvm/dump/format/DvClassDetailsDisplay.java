// Stand-in for the dump viewer host's class details window (com.ibm.jvm.dump.format, not in this
// program): shows the class plug-in's details text in the given frame.
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.DvClassCommands;
import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

public class DvClassDetailsDisplay {
  public DvClassDetailsDisplay(JInternalFrame frame, DvConsole console, String className, DvClassCommands classCommands, String details) {
    JTextArea text = new JTextArea(details);
    text.setEditable(false);
    Dumpviewer.theIFM.addContentToFrame(frame, text);
  }
}
