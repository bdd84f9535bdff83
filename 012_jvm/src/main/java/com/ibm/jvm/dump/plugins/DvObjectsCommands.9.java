package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvClassDetailsDisplay;
import com.ibm.jvm.dump.format.DvClassObjects;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvMenu;
import com.ibm.jvm.dump.format.DvMenuItem;
import com.ibm.jvm.dump.format.DvUtils;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
 * <p>Class to handle objects and locks</p>
 * 
 */

public class DvObjectsCommands extends CommandPlugin implements ActionListener
{
  /**
   * All state is static and shared by every frame. Instance work goes through the single object
   * held in that.
   */
  private static String objSummary;
  private static String thisName = "com.ibm.jvm.dump.plugins.DvObjectsCommands";
  private static JMenuItem disObjects = null;
  private static JMenuItem disClass = null;
  static JTree objTree = null;
  private static boolean is64bit;

  static JTree ltTree = null;

  /**
   * The three Locks items that share displayLockedThreads are told apart by their label. The
   * labels must stay exactly equal to the strings compared in displayLockedThreads, or the item
   * falls through to the thread view.
   */
  public Vector guiMenus()
  {
    Vector items = new Vector();
    items.add(new DvMenu("Objects", KeyEvent.VK_O, false));
    items.add(new DvMenuItem("Objects", "Object Summary (text)", -1, null,
                             false, "displayObjectSummary", thisName, null,
                             null, null, null, true));
    items.add(new DvMenuItem("Objects", "Object tree", -1, null, false,
                             "displayObjectSummary", thisName, null,
                             "osDoubleClick", "osRightClick", null, true));
    items.add(new DvMenuItem("Objects", "Heap Analysis", -1, null, false,
                             "heapAnalyse", thisName, null, null, null,
                             null, true));
    items.add(new DvMenu("Locks", KeyEvent.VK_L, false));
    items.add(new DvMenuItem("Locks", "Lock Summary (text)", -1, null, false,
                             "displayLockSummary", thisName, null, null, null,
                             null, true));
    items.add(new DvMenuItem("Locks", "Locked Objects", -1, null, false,
                             "displayLockedThreads", thisName, null, null, null,
                             null, true));
    items.add(new DvMenuItem("Locks", "Locked Threads", -1, null, false,
                             "displayLockedThreads", thisName, null, null, null,
                             null, true));
   items.add(new DvMenuItem("Locks", "Registered Monitor Locks", -1, null, false,
                             "displayLockedThreads", thisName, null, null, null,
                             null, true));
    items.add(new DvMenuItem("Locks", "Deadlock detection", -1, null, false,
                             "displayDeadLocks", thisName, null, null, null,
                             null, true));
    return items;
  }

  /**
   * <p>CONFORMING GUI METHOD( params contain 1 string)</p>
   * <p>This method is called from a GUI component (JMenuItem). The parameter
   * this name has been preset by the creating factory
   * This method creates an internal frame and adds it to the desktop</p>
   */
  public static void displayObjectSummary(final String thisName)
  {
    DvUtils.writetoTrace(" displayObjectSummary (gui) entry: "+thisName);
    Vector objectNames = new Vector();
    boolean tree = false;

    // Tree or text view is chosen by the menu label: "Object tree" contains "tree", "Object
    // Summary (text)" does not.
    if (-1 != thisName.indexOf("tree"))
      tree = true;

    if (true == tree)
    {
      final JInternalFrame frame = Dumpviewer.getInternalFrame(thisName, Dumpviewer.theIFM.getDefaultProperties(), 0, thisName);
      // The frame is placed 530 pixels above the bottom of the main window.
      Dumpviewer.addIFrameToDesktop(frame, 430, 450, 5, (Dumpviewer.selfRef.getHeight() - 530));

      // collect object lines from the saved object statistics
      for (int i = 0; i < Dumpviewer.objectStats.size(); i++)
      {
        Object anObject =  Dumpviewer.objectStats.get(i);
        if(anObject instanceof Vector)
        {
          java.util.Vector vec = (java.util.Vector)anObject;
          if(0 == vec.size())
            continue;

          // pick out the interesting strings
          for(int k=0;  k<vec.size(); k++)
          {
            String line = (String)vec.get(k);
            // Only lines containing " (=" are kept for the tree.
            if(-1 != line.indexOf(" (="))
              objectNames.add(line);
          }
        }
      }

      // fill tree
      try
      {
        String[] noname = new String[1];
        // toArray never returns null, so the else branch is not reached. An empty vector yields
        // noname itself, holding one null element.
        Object names[] = objectNames.toArray(noname);
        if (null != names)
          objTree = fillNamesTree((String[])names, "Objects");
        else
          objTree = fillNamesTree(noname, "Objects");
      }
      catch (Exception e)
      {
        System.out.println( e.toString());
        e.printStackTrace();
      }
      Dumpviewer.theIFM.addContentToFrame(frame, objTree);
      Dumpviewer.addMouseListener(frame, objTree);
    }
    else
    {
      final JInternalFrame frame = Dumpviewer.getInternalFrame(thisName, Dumpviewer.theIFM.getDefaultProperties(), 0, thisName);
      Dumpviewer.addIFrameToDesktop(frame, 230, 450, 5, (Dumpviewer.selfRef.getHeight() - 530));

      // fill text area
      JTextArea textArea = new JTextArea(objSummary, 8, 25);
      textArea.setEditable(false);
      Dumpviewer.theIFM.addContentToFrame(frame, textArea);
    }
    DvUtils.writetoTrace(" displayObjectSummary (gui) exit");
  }

  /**
   * <p>Helper method for displayObjectSummary</p>
   * <p>This method will fill a JTree object</p>
   * <p>@param nodeNames An array of strings listing object names</p>
   * <p>@param topNodeText Text for root node</p>
   */
  private static JTree fillNamesTree(String[] nodeNames, String topNodeText)
  {
    DvUtils.writetoTrace("fillNamesTree entry: "+topNodeText);
    JTree names;
    int i;
    int length = nodeNames.length;
    String lastObject = new String("");

    // create a tree hierarchy
    DefaultMutableTreeNode topNode   = new DefaultMutableTreeNode(topNodeText);
    DefaultMutableTreeNode nameNode  = topNode;
    DefaultMutableTreeNode allocNode = topNode;


    for(i=0; i<length; i++)
    {
      StringTokenizer tokens = new StringTokenizer( nodeNames[i], "/");

      // An empty or null line throws here, and the exception is caught in displayObjectSummary, so
      // objTree keeps its earlier value.
      String objectName = tokens.nextToken();
      // Names starting with "[" are skipped entirely.
      if(true == objectName.startsWith("["))
        continue;

      int index;
      String text = "";
      String text1 = "";
      // Only consecutive lines with the same first "/" token are grouped. A name that reappears
      // later starts a second group node. The line that opens a group becomes only the group node,
      // not one of its children.
      if (objectName.equals(lastObject))  // allocation
      {
        if (-1 != (index = nodeNames[i].indexOf(":")))
        {
          // Drops the colon and the two characters before it, matching the "  : " separator that
          // osRightClick strips. For example, "abc  : 7" gives "abc" and "instances: 7". A colon
          // at index 0 or 1 throws, and the caller's catch ends the fill.
          text = nodeNames[i].substring(0,index-2);
          text1 = "instances:"+ nodeNames[i].substring(index+1);
        }
        nameNode = new DefaultMutableTreeNode(text);
        allocNode.add(nameNode);
        nameNode.add(new DefaultMutableTreeNode(text1));
      }
      else  // new name element
      {
        allocNode = new DefaultMutableTreeNode(objectName);
        topNode.add(allocNode);
        lastObject = new String (objectName);
      }
    }
    names = new JTree(topNode);
    names.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    Icon nonIcon = null;
    names.setFont(new Font("Monospaced", Font.BOLD, 14));
    DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
    renderer.setLeafIcon(nonIcon);
    renderer.setClosedIcon(nonIcon);
    renderer.setOpenIcon(nonIcon);
    names.setCellRenderer(renderer);
    DvUtils.writetoTrace("fillNamesTree exit: "+topNodeText);
    return names;
  }

  /**
   * <p>Double click callback on Object tree.</p>
   * <p>We will identify the instance being displayed and pop up a memory display window
   * with that start address</p>
   * <p>@param frame The frame in which the tree is being displayed</p>
   * <p>@param event The mouse click event</p>
   */
  public static void osDoubleClick(final JInternalFrame frame, MouseEvent event)
  {
    DvUtils.writetoTrace("DVObjectsCommands:osDoubleClick entry");
    // Only events coming from a JTree are handled. Anything else is just traced.
    if(event.getSource() instanceof JTree )
    {
      JTree  tree = (JTree)event.getSource();
      int x = event.getX();
      int y = event.getY();
      int selRow = tree.getClosestRowForLocation(x, y);

      // -1 means the tree has no rows, and nothing is displayed.
      if(-1 != selRow)
      {
        // Collapsed rows include leaves. The text is read from the current selection, not from the
        // row under the pointer.
        if (tree.isCollapsed(selRow))       // instance level
        {
          String  instance = tree.getLastSelectedPathComponent().toString();

          // find address
          int locAt = 4;
          // The address is taken from "@ 0x" (4 characters skipped) or else from " 0x" (3
          // skipped), up to the end of the text. For example, "...@ 0x1a2b" gives "1a2b", which is
          // 6699. Any trailing text makes parseLong fail, and the click is then ignored.
          int index = instance.indexOf("@ 0x");
          if (-1 == index)
          {
            index = instance.indexOf(" 0x");
            locAt = 3;
          }
          if (-1 != index)
          {
            String address     = instance.substring(index+locAt);
            try
            {
              // Sixteen hex digits with the top bit set exceed Long.MAX_VALUE and throw here, so
              // such addresses are silently ignored as well.
              long locAddress = Long.parseLong(address, 16);
              // display memory at that location in a new internal frame
              DvBaseCommands.displayMemory(new DvAddress(locAddress), (long)512);
            }
            catch (NumberFormatException e) {}
          }
        }
      }
      else
      {
        System.out.println(" getClosestRowForLocation returned -1");
      }
    }
    else
    {
      DvUtils.writetoTrace(" .... event not associated with our JTree !!! ");
    }
    DvUtils.writetoTrace("DVObjectsCommands:osDoubleClick exit");
  }

  /**
   * <p>CONFORMING GUI METHOD( params contain 1 string)</p>
   * <p>This method is called from a GUI component (JMenuItem). The parameter
   * this name has been preset by the creating factory
   * This method creates an internal frame and adds it to the desktop</p>
   */
  public static void displayLockedThreads(final String thisName)
  {
    DvUtils.writetoTrace(" displayLockedThreads entry: "+thisName);
    JInternalFrame frame;
    int i;
    int j = 0;
    boolean lockedObjects = false;
    boolean regMonitorLocks = false;

    Vector convertedStrings = new Vector();
    // The display methods called below write into cpr, so it must point at convertedStrings first.
    // Element 0 of the result is expected to be a Vector of lines.
    that.cpr = new CommandPluginResponse(convertedStrings);

    if(thisName.equals("Registered Monitor Locks"))
    {
      that.displayLockedReg();
      regMonitorLocks = true;
    }
    else
    {
      if(thisName.equals("Locked Objects"))
      {
        that.displayLockedObjects();
        lockedObjects = true;
      }
      else
        that.displayThreads();
    }

    Vector displayedThreads = (Vector)convertedStrings.get(0);
    String  text            = null;
    DefaultMutableTreeNode topNode;
    if(regMonitorLocks)
      topNode = new DefaultMutableTreeNode("Registered Monitors");
    else
      if(lockedObjects)
        topNode = new DefaultMutableTreeNode("Objects");
      else
        topNode = new DefaultMutableTreeNode("Threads");

    int numOfDisplayed = displayedThreads.size();

    for(i=0; i<numOfDisplayed; i++)
    {
      Object thread = displayedThreads.get(i);
      if( (!regMonitorLocks) && thread instanceof String)
      {
        Vector       lockConditions, flags;
        String       threadName;
        int          nodeElement, first;

        flags = new Vector();
        lockConditions = new Vector();

        if( ((!lockedObjects) && (-1 != ((String)thread).indexOf(" \"")))      ||       // new thread
            ((lockedObjects) && (((String)thread).startsWith("    (0x"))) )             // new object
        {

          threadName = (String)thread;
          first = 0;
          nodeElement = (i+1);    // command result for begining of info for this thread
          lockConditions.clear();
          flags.clear();
          while ((0 == first) && (nodeElement < numOfDisplayed))
          {
             // gather lock information for this thread
             Object threadEl = displayedThreads.get(nodeElement);
             if( threadEl instanceof String)
             {
               if((!lockedObjects) && (-1 != ((String)threadEl).indexOf(" \"")))      // new thread
               {
                 first = 1;
                 // Resumes the outer scan just before the next header line, so that header starts
                 // its own group instead of being counted as lock information of this one.
                 nodeElement--;     //backup to previous ready for next major outer loop
                 i=nodeElement-1;
               }
               if((lockedObjects) && (((String)threadEl).startsWith("    (0x")))      // new object
               {
                 first = 1;
                 nodeElement--;     //backup to previous ready for next major outer loop
                 i=nodeElement-1;
               }
               if((-1 != ((String)threadEl).indexOf("lock on")) ||          // running thread awaiting a lock
                  (-1 != ((String)threadEl).indexOf("locked by")))          // waiting thread locked by self but waiting
                                                                            //  for a lock
               {
                 flags.add(threadEl);
               }
               if((-1 != ((String)threadEl).indexOf("Owns Objects")) ||     // running thread owning other locks
                  (-1 != ((String)threadEl).indexOf("Owns Registered Monitors")))
               {
                 flags.add(threadEl);
               }

               if((-1 != ((String)threadEl).indexOf("Waiting to be notified"))  ||  // waiting
                  (-1 != ((String)threadEl).indexOf("waiting on"))              ||
                  (-1 != ((String)threadEl).indexOf("Waiting to enter"))        ||
                  (-1 != ((String)threadEl).indexOf("<unowned>")))
               {
                  lockConditions.add(threadEl);
               }

               // In thread mode a line containing " \"" has already set first to 1 above, so this
               // only adds lines in object mode. There, lines naming a thread are recorded as lock
               // conditions.
               if((-1 != ((String)threadEl).indexOf(" \"")) &&  // not owner of own waiting lock (must be new thread)
                                                                // this check may be redudant because of outer loop
                   (-1 == ((String)threadEl).indexOf("locked by")) && (0 == first))
               {
                 lockConditions.add(threadEl);
               }
            }
            nodeElement++;
          }

          // Headers with neither flag lines nor lock conditions are left out of the tree.
          if((0 != lockConditions.size()) || (0 != flags.size()))
          {
            DefaultMutableTreeNode parentNode = topNode;
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(threadName);
            parentNode.add(node);
            parentNode = node;

            if(0 != flags.size())
            {
              for(j=0; j<flags.size(); j++)
              {
                text = (String)flags.get(j);
                node = new DefaultMutableTreeNode(text);
                parentNode.add(node);
              }
            }

            if(0 != lockConditions.size())
            {
              for(j=0; j<lockConditions.size(); j++)
              {
                text = (String)lockConditions.get(j);
                node = new DefaultMutableTreeNode(text);
                parentNode.add(node);
              }
            }
          }
        }
      }

      if((regMonitorLocks) && (thread instanceof Vector))
      {
        // registered monitor section in verbose response
        // Possible forms:(start fm regular or enhanced, extended displays)
        //     (0x00000FFFFE0EE440: com/ibm/dte/util/misc/Lock@0x287bd168[Thin Lock: 0 (2774178)])
        //     (0x00000FFFFFF1D3A8: java/util/jar/JarFile@0x287a3c58/JarFile.unlockFile)
        //     (0x00000FFFFE0DD9B0: java/util/jar/JarFile@0x287a3c58/JarFile.unlockFile)
        int subI = 0;
        // Entries starting with "(" open a monitor, and the lines that follow until the next "("
        // are gathered for it. Only the monitor line itself is added to the tree.
        int regMoSize = ((Vector)thread).size();
        while(subI < regMoSize)
        {
          Object rmObject = ((Vector)thread).get(subI);
          String common = (String)rmObject;
          Vector activeLocks = new Vector();

          // Gathered lines are visited again by the outer loop but skipped, since they do not
          // start with "(".
          if(common.startsWith("("))
          {
            int first = 0;
            String threadName = common;
            int nodeElement = (subI+1);
            activeLocks.clear();

            while ((0 == first) && (nodeElement < regMoSize))
            {
              // gather lock information for this thread
              Object telm = ((Vector)thread).get(nodeElement);
              if( telm instanceof String)
              {
                String eltext = (String)telm;
                 if(eltext.startsWith("("))
                {
                   first = 1;
                   nodeElement--;     //backup to previous ready for next major outer loop
                 }
                 else
                 {
                   activeLocks.add(telm);
                 }
              }
              nodeElement++;
            }

            DefaultMutableTreeNode parentNode = topNode;
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(threadName);
            parentNode.add(node);
            parentNode = node;

            if(0 != activeLocks.size())
            {
              for(j=0; j<activeLocks.size(); j++)
              {

                text = (String)activeLocks.get(j);
              }
            }
          }
          subI++;
        }
      }
    }

    Dumpviewer.savedConsoleOutput.clear();
    frame = Dumpviewer.theIFM.createNewFrame(thisName, Dumpviewer.theIFM.getDefaultProperties(), 0);
    Dumpviewer.addIFrameToDesktop(frame, 430, 450, 5, (Dumpviewer.selfRef.getHeight() - 530));

    // fill tree
    ltTree = new JTree(topNode);
    ltTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    Icon nonIcon = null;
    ltTree.setFont(new Font("Monospaced", Font.PLAIN, 12));
    DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
    renderer.setLeafIcon(nonIcon);
    renderer.setClosedIcon(nonIcon);
    renderer.setOpenIcon(nonIcon);
    ltTree.setCellRenderer(renderer);

    Dumpviewer.theIFM.addContentToFrame(frame, ltTree);
    DvUtils.writetoTrace(" displayLockedThreads exit");
  }


  /**
   * <p>CONFORMING GUI METHOD( params contain 1 string)</p>
   * <p>This method is called from a GUI component (JMenuItem). The parameter
   * this name has been preset by the creating factory
   * This method creates an internal frame and adds it to the desktop</p>
   */
  public static void displayLockSummary(final String thisName)
  {
    DvUtils.writetoTrace(" displayLockSummary entry: "+thisName);
    Vector command = new Vector();
    that.cpr = new CommandPluginResponse(command);
    that.displayLockSummary();
    String output = DvUtils.convertResponse(command, true);

    JInternalFrame frame = Dumpviewer.theIFM.createNewFrame(thisName, Dumpviewer.theIFM.getDefaultProperties(), 0);
    Dumpviewer.addIFrameToDesktop(frame, 430, 450, 5, (Dumpviewer.selfRef.getHeight() - 530));
    JTextArea textArea = new JTextArea(output, 8, 25);
    textArea.setEditable(false);
    Dumpviewer.theIFM.addContentToFrame(frame, textArea);
    DvUtils.writetoTrace(" displayLockSummary exit");
  }

  /**
   * <p>CONFORMING GUI METHOD( params contain 1 string)</p>
   * <p>This method is called from a GUI component (JMenuItem). The parameter
   * this name has been preset by the creating factory
   * This method creates an internal frame and adds it to the desktop</p>
   */
  public static void displayDeadLocks(final String thisName)
  {
    DvUtils.writetoTrace(" displayDeadLocks entry");
    Vector command = new Vector();
    that.cpr = new CommandPluginResponse(command);
    that.findDeadlockVerbose();
    String output = DvUtils.convertResponse(command, true);

    JInternalFrame frame = Dumpviewer.theIFM.createNewFrame(thisName, Dumpviewer.theIFM.getDefaultProperties(),0);
    Dumpviewer.addIFrameToDesktop(frame, 430, 450, 5, (Dumpviewer.selfRef.getHeight() - 530));
    JTextArea textArea = new JTextArea(output, 8, 25);
    textArea.setEditable(false);
    Dumpviewer.theIFM.addContentToFrame(frame, textArea);
    DvUtils.writetoTrace(" displayDeadLocks exit");
  }

  /**
   * <p>Utility method</p>
   * <p>This method will return a value string padded on the left with spaces
   * to a specific length.
   * Useful for getting things to line up in a display</p>
   * <p>@param value        The string to pad</p>
   * <p>@param spaces       Length to pad the string out to</p>
   * <p>@return             The padded string</p>
   */
  public String r(String value, int spaces)
  {
    // Holds 39 spaces, so padding wider than 39 beyond the value's length throws. For example,
    // r("7", 4) gives "   7".
    String spaceString = "                                       ";

    // A value already at or beyond the width is returned unchanged, never truncated.
    if (spaces > value.length())
      return (spaceString.substring(0, (spaces-value.length())) + value);
    else
      return value;
  }

  /**
   * <p>Right click callback on Object tree.</p>
   * <p>Allows the user to request display of details regarding an object or class</p>
   * <p>@param frame The frame in which the tree is being displayed</p>
   * <p>@param event The mouse click event</p>
   */
  public static void osRightClick(final JInternalFrame frame, MouseEvent event)
  {
    DvUtils.writetoTrace("DVObjectsCommands:osRightClick entry");
    if(event.getSource() instanceof JTree )
    {
      JTree  tree = (JTree)event.getSource();
      int x = event.getX();
      int y = event.getY();
      int selRow = tree.getClosestRowForLocation(x, y);
      if(-1 != selRow)
      {
        tree.setSelectionRow(selRow);
        String  classInfo = tree.getLastSelectedPathComponent().toString();

        int index;
        // Strips the "  : count" suffix so only the class name is looked up.
        if (-1 != (index = classInfo.indexOf("  : ")))
          classInfo = classInfo.substring(0,index);

        Vector classes = new Vector();
        DvClassCommands.that.getClasses(classes);
        // Class names are matched upper-cased. Array entries bypass the lookup and get no
        // class-details item.
        if(null != ((Integer)DvClassCommands.classHashByName.get(classInfo.toUpperCase())) ||
          -1 != classInfo.indexOf("array "))
        {
          DvUtils.writetoTrace("   ... popup menu displayed");

          if(null == disObjects)
          {
            disObjects = new JMenuItem("Display objects for ");
            disObjects.addActionListener(that);
          }

          // disClass is created only on the first non-array click. Each later use re-checks it, so
          // it exists whenever its text is set below.
          if(null == disClass)
          {
            if(-1 == classInfo.indexOf("array "))
            {
              disClass = new JMenuItem("Display class details for ");
              disClass.addActionListener(that);
            }
          }
          // Both menu items are shared and reused. actionPerformed reads the class name back out
          // of this text after " for ".
          disObjects.setText("Display objects for "+classInfo);
          if(-1 == classInfo.indexOf("array "))
            disClass.setText("Display class details for "+classInfo);

          JPopupMenu popup = new JPopupMenu(classInfo);
          popup.add(disObjects);
          if(-1 == classInfo.indexOf("array "))
            popup.add(disClass);
          popup.setVisible(true);
          // Shows the popup 10 pixels below the pointer.
          popup.show((JTree)event.getSource(), event.getX(), (event.getY()+10));
        }
      }
    }
    DvUtils.writetoTrace("DVObjectsCommands:osRightClick exit");
  }

  /**
   * <p>Action Listener method</p>
   */
  public void actionPerformed(final ActionEvent event)
  {
    int index;
    if(event.getSource() == disObjects)
    {
      DvUtils.writetoTrace("   ....Display objects selected from popup ");
      String sourceName = disObjects.getText();
      if(-1 != (index = sourceName.indexOf(" for ")))   // advance past keyword
      {
        // Skips the 5 characters of " for ". For example, "Display objects for java/lang/String"
        // gives "java/lang/String".
        String className = sourceName.substring( index+5);
        new DvClassObjects(className);
      }
    }

    if(event.getSource() == disClass)
    {
      DvUtils.writetoTrace("   ....Display class details selected from popup ");
      String sourceName = disClass.getText();
      final JInternalFrame frame = Dumpviewer.theIFM.createNewFrame(sourceName+" details", Dumpviewer.theIFM.getDefaultProperties(), 6);
      Dumpviewer.addIFrameToDesktop(frame, 400, 420, 250, 150);

      if(-1 != (index = sourceName.indexOf(" for ")))  // advance past keyword
      {
        String className = sourceName.substring(index+5);
        // paramString is the class name that displayClasses reports on. Enhancers are cleared
        // first so none from an earlier command are applied.
        DvClassCommands.that.paramString = className;

        if(null != DvClassCommands.that.enhancers)
          DvClassCommands.that.enhancers.clear();
        Vector details = new Vector();
        DvClassCommands.that.displayClasses(details);
        String convertedDetails = DvUtils.convertResponse(details, true);
        new DvClassDetailsDisplay(frame, Dumpviewer.dvConsole, className,  DvClassCommands.that, convertedDetails);
      }
    }
  }

  /**
   * <p>Read Object Details from dump at an address and return as a string</p>
   * <p>@param object address</p>
   * <p>@return Object details as a string</p>
   */

  public static String getObjectDetailsAsString(long address)
  {
    ObjectDetails objectDetails = null;
    Vector details = new Vector();

    objectDetails = getObjectDetails(address);
    // getObjectDetails must return a non-null result, since its address and name are read straight
    // after.
    String result = objectDetails.toString();
    result+= DvClassCommands.getInstanceValues(objectDetails.address,
                                               objectDetails.objectName,
                                               DvConsole.theDump,
                                               details);
    return result;
  }

  /**
   * <p>Public utility that returns the length of a heap object,
   * read directly from the object header in memory.</p>
   * <p>@param Address of object (address object as used by the GUI, ie, does not
   * include any tags)</p>
   * <p>@return Length of object (0 if the memory cannot be read)</p>
   */

  public static long getObjectLength(long address)
  {
    // Stays 0 when the header cannot be read, so callers cannot tell an unreadable address from a
    // zero length.
    long length = 0;
    try
    {
      if (is64bit)
      {
        // The mask drops the top two bits and the low three bits of the header word, so the length
        // is always a multiple of 8; for example, a 32-bit header of 0x40000053 masked with
        // 0x3FFFFFF8 gives 0x50, which is 80 bytes.
        length = as.readLong(as.createAddress(address)) & 0x3FFFFFFFFFFFFFF8L;
      }
      else
      {
        length = as.readInt(as.createAddress(address)) & 0x3FFFFFF8;
      }
    }
    catch (DvAddressException e)
    {
      // length stays 0 if the address cannot be read
    }
    return length;

  }  
  
  public static DvObjectsCommands that;
  private static DvAddressSpace as;
  
}
