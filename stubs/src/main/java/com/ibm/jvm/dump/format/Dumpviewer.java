// Stand-in for the dump viewer host's desktop window (com.ibm.jvm.dump.format, not in this
// program): the members the plug-ins' window code calls. Nothing in the console opens it.
package com.ibm.jvm.dump.format;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Properties;
import java.util.Vector;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;

/**
 * Holds the static window state the plug-ins reach: one frame whose desktop pane takes each
 * internal frame added, a factory whose frames take resizability from their properties, and
 * messages shown as a dialog only when modal, else on standard error.
 */
public class Dumpviewer {
  public static final JFrame selfRef = new JFrame("Dump viewer");
  private static final JDesktopPane desktop = new JDesktopPane();
  /** The object summary lines, one Vector a summary. */
  public static final Vector objectStats = new Vector();
  public static final Vector savedConsoleOutput = new Vector();
  public static DvConsole dvConsole;
  public static final FrameFactory theIFM = new FrameFactory();

  static {
    selfRef.setContentPane(desktop);
    selfRef.setSize(1000, 750);
  }

  public static class FrameFactory {
    public Properties getDefaultProperties() {
      Properties p = new Properties();
      p.setProperty("resizable", "true");
      return p;
    }

    public JInternalFrame createNewFrame(String title, Properties props, int kind) {
      boolean resizable = Boolean.parseBoolean(props.getProperty("resizable"));
      return new JInternalFrame(title, resizable, true, resizable, true);
    }

    public void addContentToFrame(JInternalFrame frame, Component content) {
      frame.getContentPane().add(new JScrollPane(content));
    }
  }

  public static JInternalFrame getInternalFrame(String title, Properties props, int kind, String name) {
    JInternalFrame frame = theIFM.createNewFrame(title, props, kind);
    frame.setName(name);
    return frame;
  }

  public static void addIFrameToDesktop(JInternalFrame frame, int width, int height, int x, int y) {
    frame.setBounds(x, Math.max(0, y), width, height);
    desktop.add(frame);
    frame.setVisible(true);
    selfRef.setVisible(true);
  }

  /** Passes the tree's mouse clicks on to the listeners of its frame. */
  public static void addMouseListener(final JInternalFrame frame, JTree tree) {
    tree.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        MouseListener[] ls = frame.getMouseListeners();
        for (int i = 0; i < ls.length; i++) ls[i].mouseClicked(e);
      }
    });
  }

  public static void showMessage(String message, boolean modal) {
    if (modal) JOptionPane.showMessageDialog(selfRef, message);
    else System.err.println(message);
  }
}
