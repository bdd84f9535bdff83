// Stand-in for the dump viewer host's class objects window (com.ibm.jvm.dump.format, not in this
// program): the objects of one class, as the console's "dis obj" shows them.
package com.ibm.jvm.dump.format;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

public class DvClassObjects {
  public DvClassObjects(String className) {
    String text = Dumpviewer.dvConsole.execute("dis obj(" + className + ")");
    JInternalFrame frame = Dumpviewer.theIFM.createNewFrame("Objects of " + className, Dumpviewer.theIFM.getDefaultProperties(), 0);
    Dumpviewer.theIFM.addContentToFrame(frame, new JTextArea(text));
    Dumpviewer.addIFrameToDesktop(frame, 500, 400, 60, 60);
  }
}
