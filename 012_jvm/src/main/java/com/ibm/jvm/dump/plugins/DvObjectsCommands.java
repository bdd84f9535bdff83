package com.ibm.jvm.dump.plugins;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTree;

/**
 *  This class generates objects information.
 */


public class DvObjectsCommands extends CommandPlugin implements ActionListener{
  private static String thisName = "com.ibm.jvm.dump.plugins.DvObjectsCommands";

  /**
   * Output lines build up here across a command and are sent to cpr and cleared only in reset.
   */
  private static Vector theOutput = new Vector();
  //input defn  DISPLAY,DIS,OBJECT,obj,displayObjects,Y,Y
  //           DISPLAY,DIS,OBJECTSUMMARY,os,displayObjectSummary,Y,N
  //           DISPLAY,DIS,LOCK,loc,displayLocks,Y,Y
  //           DISPLAY,DIS,LOCKSUMMARY,ls,displayLockSummary,Y,Y
  //           DISPLAY,DIS,LOCKEDOBJECTS,lo,displayLockedObjects,Y,Y
  //           DISPLAY,DIS,THREADLOCKS,lt,displayThreads,Y,Y
  //           DISPLAY,DIS,LOCKEDREGISTERS,lr,displayLockedReg,Y,Y
  //           DEADLOCK,DL,VERBOSE,v,findDeadlockVerbose,Y,Y
  //           DEADLOCK,DL,*,*,findDeadlock,Y,Y

  private static String objSummary;

  final static private String oSeperator = "\n============================================";

  /**
   * The heap walk results are kept until reset, so later commands in the same cycle reuse the
   * counts.
   */
  private static boolean heapsTraversed = false;
  private static boolean unknownSystem = false;
  private static int totalObjectCount,totalSwappedObjectCount;
  private static long totalSwappedObjectLength;
  private static int totalLockedObjectCount;
  private static JMenuItem disObjects = null;
  private static JMenuItem disClass = null;
  private static long[][] rangeArray;
  static JTree objTree=null;
  private static int middlewareH,transientH,systemH,acsH;
  static int threadLocalH;
  private static int ptrLength;
  private static boolean is64bit;
  private static boolean isBigEndian;
  private static long allocBitsAddress = 0;
  //mask is "1000 0000", "0100 0000", "0010 0000", "0001 0000", "0000 1000", "0000 0100", "0000 0010", "0000 0001"
  private static final byte[] allocBitsTestBytes={-128,64,32,16,8,4,2,1};
  //switches for verbose output
  private static boolean verboseTLH=false;
  //names index file 
  public static DvNamesIndexFile namesIndexFile;
  private static boolean address_index_built=false;
  private static boolean names_index_built=false;
  private static boolean monitorsProcessed=false;
  private static int javaThreadsWithoutTLH;
  private static int javaThreadsWithTLH;
  private static int javaThreadsWithoutTHTLH;
  private static int javaThreadsWithTHTLH;
  //routines for locks
  static JTree ltTree=null; //thread lock , displayLocks
  static JInternalFrame lockedThreadsJif=null;
  private static byte[] extendedAllocBits = null;
  private static byte[] lockedAllocBits = null;
  private static long startOfMHeap = 0;
  private static long endOfMHeap = 0;
  private static long startOfTransHeap = 0;
  private static long endOfTransHeap = 0;
  private static HashSet systemHeapHashByAddr = new HashSet();
  private static HashSet acsHeapHashByAddr = new HashSet();
  //routines for lock
  private static Vector lockedObjects = new Vector();
  private static Vector inflMonList = new Vector();
  private static Vector regMonList = new Vector();
  private static Vector threadList = new Vector();
  private static Vector deadlocks = new Vector();
  private static Hashtable threadsBySysthr;
  private static Hashtable threadsById;
  private static Hashtable monitorsByAddr;
  private static Hashtable monitorsBySysmon;
  private static Hashtable lockedObjectsByAddr;
  /**
   * Constructing an instance stores it here so the static displayObjectSummary can reach the
   * instance fields paramString and enhancers; the most recently constructed instance is the one
   * used.
   */
  public static DvObjectsCommands that;
  private static String[] commandsSupported = {
    "DISPLAY,DIS,OBJECT,obj,displayObjects,Y,Y",
    "DISPLAY,DIS,OBJECTSUMMARY,os,displayObjectSummary,Y,N",
    "DISPLAY,DIS,LOCK,loc,displayLocks,Y,Y",
    "DISPLAY,DIS,LOCKSUMMARY,ls,displayLockSummary,Y,Y",
    "DISPLAY,DIS,LOCKEDOBJECTS,lo,displayLockedObjects,Y,Y",
    "DISPLAY,DIS,THREADLOCKS,lt,displayThreads,Y,Y",
    "DISPLAY,DIS,LOCKEDREGISTERS,lr,displayLockedReg,Y,Y",
    "DEADLOCK,DL,VERBOSE,v,findDeadlockVerbose,Y,Y",
    "DEADLOCK,DL,*,*,findDeadlock,Y,Y"};
	private static DvAddressSpace as;


  public  DvObjectsCommands() {
    that = this;
  }

  public String[] getSyntax() {
    return commandsSupported;
  }

  public String pluginName() {
    return "Object commands Plugin";
  }
  /** This method resets the plugin for the next command.
    * It flushes the pending output and resets the static global state of the plugin.
    */


  public void reset() {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.reset");

    // Pending output must be handed to cpr before it is cleared, or the lines of the last command
    // would be lost.
    cpr.output(theOutput);
    theOutput.clear();
    heapsTraversed=false;
    unknownSystem = false;
    rangeArray = null;
    allocBitsAddress = 0;
    extendedAllocBits = null;
    lockedAllocBits = null;
    startOfMHeap = 0;
    endOfMHeap = 0;
    startOfTransHeap = 0;
    endOfTransHeap = 0;
    // The Hashtables below have no initializer and may still be null here, so every collection is
    // cleared through DvUtils.safeClear.
    DvUtils.safeClear(systemHeapHashByAddr);
    DvUtils.safeClear(acsHeapHashByAddr);
    DvUtils.safeClear(lockedObjects);
    DvUtils.safeClear(inflMonList);
    DvUtils.safeClear(regMonList);
    DvUtils.safeClear(threadList);
    DvUtils.safeClear(deadlocks);
    DvUtils.safeClear(threadsBySysthr);
    DvUtils.safeClear(threadsById);
    DvUtils.safeClear(monitorsByAddr);
    DvUtils.safeClear(monitorsBySysmon);
    DvUtils.safeClear(lockedObjectsByAddr);

    totalObjectCount = 0;
    totalLockedObjectCount = 0;
    middlewareH = 0;
    transientH = 0;
    systemH = 0;
    acsH = 0;
    threadLocalH = 0;
    // ptrLength goes back to 0 and is set again by initPtrLength in the commands that call it.
    ptrLength = 0;

    // Clearing these flags makes the next command rebuild the indexes and reprocess monitors
    // instead of reusing state from this dump.
    names_index_built=false;
    address_index_built=false;
    monitorsProcessed=false;

    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.reset");
  }

  public void displayObjects() {
    //-----------------------------------
    // Main loop to handle dis obj command
    //  - handle displayObjects()
    //
    // commands:
    //   Dis obj(abc,?,ab*,*)
    //   Dis obj(!def*)
    //   Dis obj(+abc+)
    //   Dis obj(0xnnnnnnnn)
    //
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObjects");
    // 0 = false, 1 = true
    int processAll = 0;
    Vector paramList = new Vector();
    DvDump theDump = DvConsole.theDump;
    initPtrLength();
    is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
    isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
    // Get APT
    as = (DvAddressSpace) (DvUtils.getAPT(theDump,"A"));

    // With no parameter, the command points the user to "dis os" rather than listing every object.
    if (null == paramString) {
      theOutput.add("\"dis obj\" without parameters is invalid ... did you mean \"dis os\"?");
      returnControl();
      DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayObjects");
      return;
    }

    if (null != paramString) {
      try {
        if ( paramString.charAt(0) == '0'
            && (paramString.charAt(1) == 'x' || paramString.charAt(1) == 'X') ) {
          // we have hexadecimal address of an object
          long objectAddress = Long.parseLong( (paramString.substring(2)), 16 );
          if (!DvUtils.checkAddressInDump(as.createAddress(objectAddress), as)) {
            theOutput.add("Not a valid address");
            returnControl();
            DvUtils.writetoTrace("Exit: 3 DvObjectsCommands.displayObjects");
            return;
          }
          // The given address is one pointer length past the object's start, so ptrLength is
          // subtracted before the lookup. For example, with a ptrLength of 8, 0x1008 is checked as
          // 0x1000.
          if (true==checkForKnownObject(objectAddress-ptrLength))
            showObjects( getObjectDetails(objectAddress-ptrLength) );
          else theOutput.add("@ 0x"+Long.toHexString(objectAddress)+" not the start of an object in the heap");
          returnControl();
          DvUtils.writetoTrace("Exit:4 DvObjectsCommands.displayObjects");
          return;
        }
      } catch ( NumberFormatException ne ) {
        returnControl();
        DvUtils.writetoTrace("Exit:5 DvObjectsCommands.displayObjects The address is not valid hex");
        return;
      } catch ( StringIndexOutOfBoundsException se) {
        returnControl();
        DvUtils.writetoTrace("Exit:6 DvObjectsCommands.displayObjects noStringIndexOutOfBoundsException:The address is not valid");
        return;
      }

      //
      // First character should not be a digit: an address must be given with a
      // leading 0x, anything else is taken as an object name which must start
      // with a letter.
      //
      if (Character.isDigit(paramString.charAt(0))) {
        returnControl();
        DvUtils.writetoTrace("Exit:7 DvObjectsCommands.displayObjects Object names must start with letter");
        return;
      }

      //Since we allow multiple entries as long as they are all class names
      // we have to break the string into its respective parts
      StringTokenizer pieces=new StringTokenizer(paramString,",");
      while(pieces.hasMoreTokens()){
        String aPiece=pieces.nextToken().trim();
        //is there a wildcard in the display object command
        if(aPiece.startsWith("*")|| aPiece.endsWith("*")||aPiece.startsWith("!")) processAll=1;
        paramList.add(aPiece);
      }
    }

    // With a wildcard (or no names at all) go through all classes and
    // filter them against the parameters.
    if (!(paramList.size()>0 &&  0 == processAll)) {
      // Go through all classes.
      Vector allClassNames = namesIndexFile.getAllClassNames();
      // A parameter made only of commas gives no tokens, so paramList is empty and every instance
      // of every class is shown.
      for(int j=0;j<allClassNames.size();j++) {
        String className=(String)allClassNames.get(j);
        boolean match=true; //if no filtering required must display all
        if(0!= paramList.size()) match = DvUtils.filtrate(className,paramList);
        if (match) {
          // There this class is deemed to be of interest.
          long[] instances = namesIndexFile.getInstancesForClass(className);
          // May not be any instances of the class
          if (null != instances) {
            // Show each instance.
            for (int i=0;i<instances.length;i++) {
              // Addresses from the names index are passed on unchanged, with no ptrLength
              // adjustment as on the hex-address path.
              showObjects(getObjectDetails(instances[i]));
            }
          }
        }
      }
      returnControl();
      DvUtils.writetoTrace("Exit:8 DvObjectsCommands.displayObjects");
      return;
    }
    // Show objects of specified classes.
    for(int j=0;j<paramList.size();j++) {
      String placeHolder=(String)paramList.get(j);
      // Load in the class name;
      String className = placeHolder;
      // Get the instances for this class.
      long[] instances = namesIndexFile.getInstancesForClass(className);
      // May not be any instances of the class
      if (null != instances) {
        // A name wrapped in '+' is looked up with the plus signs included, as in "+IsSwapped+",
        // and only the instance addresses are listed, not the objects.
        if (!placeHolder.startsWith("+")) {
          // Show each instance.
          for (int i=0;i<instances.length;i++) {
            showObjects(getObjectDetails(instances[i]));
          }
        } else {
          // Show each instance address but not the object
          for (int i=0;i<instances.length;i++) {
            theOutput.add(className +" : 0x"+Long.toHexString(instances[i]));
          }
        }
      }
    }
    returnControl();
    DvUtils.writetoTrace("Exit:8 DvObjectsCommands.displayObjects");
  }
  public void displayObjectSummary() {
    //-----------------------------------
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObjectSummary (nongui) ");
    int numberOfEnhancers=0;
    Vector enhancerList= new Vector();
    Vector summaryText = new Vector();
    DvDump theDump = DvConsole.theDump;

    // A null text area makes the joint method read its enhancers from the command parameter.
    displayObjectSummary(summaryText,null);
    //Copy the summary lines to the output
    if(0!=summaryText.size()) {
      for(int i=0;i<summaryText.size();i++) {
        theOutput.add(summaryText.get(i));
      }
    }
    theOutput.add("Finished..");
    returnControl();
    DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayObjectSummary (nongui)");
    return;
  }
  //
  //
  public static boolean displayObjectSummary(Vector theText,JTextArea stagePTA) {
    //display switches
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObjectSummary (joint) ");
    boolean showThreads=false;
    boolean showInstances=false;
    boolean showNames=false;
    boolean showAllocs=false;
    boolean showDetails=false;
    //Validation switches
    boolean badEnhancers=false;
    int numberOfEnhancers=0;
    new Vector();

    theText.clear();

    if (null == stagePTA) {
      // Enhancers are split from the parameter on spaces only when they have not already been set.
      if ((null==that.enhancers) && (null != that.paramString)) that.enhancers=DvUtils.splitIntoPieces(that.paramString," ");
      if(null != that.enhancers) {
        int enhancerCount=0;
        String authenticEnhancers[] = {"i","t","n","a","d"};
        if(true==that.enhancersCheck(authenticEnhancers)) {
          //Set appropriate switches
          showInstances=that.enhancerIsPresent("i");
          if(true==showInstances) enhancerCount++;
          showThreads=that.enhancerIsPresent("t");
          if(true==showThreads) enhancerCount++;
          showNames=that.enhancerIsPresent("n");
          if(true==showNames) enhancerCount++;
          showAllocs=that.enhancerIsPresent("a");
          showDetails=that.enhancerIsPresent("d");
        } else{
          badEnhancers=true;
        }
        // The i, t and n enhancers pick one summary form. When none is given, instances are shown.
        if (0==enhancerCount && (false == showNames) ) showInstances=true;
        // The a and d enhancers pick allocation or detail output. When neither is given, a is
        // shown.
        if(false ==showAllocs && false == showDetails) showAllocs=true; //default to printing this out
        // More than one of i, t and n, or both a and d, is rejected. For example, "t d" is
        // accepted, while "i n" and "a d" give the invalid-combination message.
        if (enhancerCount > 1 || (true== showAllocs && true== showDetails) ) badEnhancers=true;
      } else {
        showInstances=true;
        showAllocs=true; // just so we see consistent output in this case
      }
    } else  showNames=true;

    // This also covers the GUI path, so one of allocations or details is always selected.
    if ((false==showAllocs)&&(false==showDetails))  showAllocs=true;

    if (badEnhancers) {
      theText.add("\n"+" Invalid combination of command enhancers; "+that.enhancers+"\n");
    } else {
      initPtrLength();
      is64bit = DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture());
      isBigEndian = DvUtils.isBigEndian(DvConsole.theDump.getArchitecture());
      as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump,"A");
      // The heaps are walked only once per command cycle, and reset clears heapsTraversed.
      // objSummary is cleared first so a stale summary is not kept.
      if ( false==heapsTraversed) {
        objSummary=null;
        traverseAllHeaps(stagePTA);
      }
      // Monitors are processed only when a separate locking global pointer exists, and only once
      // per cycle.
      if (1==checkLKGLOBALPTR() && (false==monitorsProcessed)) processMonitors();  // force lock processing
      // Threads are gathered on demand when no thread list has been built yet.
      if (0== threadList.size()) processThreads();

      theText.add("\n"+"\n"+" Objects Summary"+"\n"+" ===============\n");
      objSummary =
        "\n"+" Number of objects found via Thread Local Heap   = "+ threadLocalH + "\n"+
        " Number of objects found via Middleware Heap     = "+ middlewareH + "\n"+
        " Number of objects found via Transient Heap      = "+ transientH + "\n"+
        " Number of objects found via System Heap         = " + systemH + "\n"+
        " Number of objects found via ACS Classes Heap    = " + acsH + "\n\n"+
        " Total number of objects found via all Heaps     = " + totalObjectCount + "\n\n"+
        " Total number of \"Swapped\" objects            = " + totalSwappedObjectCount+" ("+ totalSwappedObjectLength+" bytes)\n\n";
      theText.add(objSummary);

      theText.add(namesIndexFile.summary(showInstances, showThreads, showNames,showAllocs));

      theText.add("\n Number of Locked objects  = " + totalLockedObjectCount + "\n");
      if (0 != totalSwappedObjectCount) {
        theText.add("\n *** As various heap objects were marked as \"Swapped\" then\n"+
          "    its likely that heap compaction was taking place when this\n"+
          "    jvm was dumped. The addresses of the marked objects can be\n"+
          "    found via \" Dis obj(+IsSwapped+) \" *** \n");
      }
    }
    DvUtils.writetoTrace("Exit:DvObjectsCommands.displayObjectSummary (joint) ");
    // This always returns true. A bad combination of enhancers is reported in theText, not through
    // the return value.
    return true;
  }
  //  -----------------------------------
  // Main loop to handle dis lock command
  //  - handle displayLocks()
  //
  // commands:
  //   Dis loc(abc,?,ab*,*)
  //   Dis loc(!def*)
  //   Dis loc(0xnnnnnnnn)
  public void displayLocks() {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayLocks");
    int processAll = 0;
    Vector paramList = new Vector();
    DvDump theDump = DvConsole.theDump;
    // Get APT
    as = (DvAddressSpace) DvUtils.getAPT(theDump,"A");

    // Unlike dis obj, this command gives no default for a missing parameter.
    if (null == paramString ) {
      theOutput.add("This commands needs a parameter\n");
      returnControl();
      DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayLocks");
      return;
    }
    try {
      if ( paramString.charAt(0) == '0'
          && (paramString.charAt(1) == 'x' || paramString.charAt(1) == 'X') ) {
        // we have hexadecimal address of an object
        long objectAddress = Long.parseLong( (paramString.substring(2)), 16 );
        if( !DvUtils.checkAddressInDump ( as.createAddress( objectAddress ), as) ){
          theOutput.add("Not a valid address");
          returnControl();
          DvUtils.writetoTrace("Exit:3 DvObjectsCommands.displayLocks");
          return;
        }
        if (true==checkForKnownObject(objectAddress-ptrLength))
          showObjects( getObjectDetails( objectAddress-ptrLength) );
        else theOutput.add("@ 0x"+Long.toHexString(objectAddress)+" not the start of an object in the heap");
        returnControl();
        DvUtils.writetoTrace("Exit:4 DvObjectsCommands.displayLocks");
        return;
      }
    } catch ( NumberFormatException ne ) {
      returnControl();
      DvUtils.writetoTrace("Exit:5 DvObjectsCommands.displayLocks The address is not valid hex");
      return;
    } catch ( StringIndexOutOfBoundsException se) {
      returnControl();
      DvUtils.writetoTrace("Exit:6 DvObjectsCommands.displayLocks StringIndexOutOfBoundsException:The address is not valid");
      return;
    }

    //
    // First character should not be a digit: an address must be given with a
    // leading 0x, anything else is taken as an object name which must start
    // with a letter.
    //
    if (Character.isDigit(paramString.charAt(0))) {
      returnControl();
      DvUtils.writetoTrace("Exit:7 DvObjectsCommands.displayLocks Object names must start with letter");
      return;
    }

    //Since we allow multiple entries as long as they are all class names
    // we have to break the string into its respective parts
    StringTokenizer pieces=new StringTokenizer(paramString,",");
    while(pieces.hasMoreTokens()){
      String aPiece=pieces.nextToken().trim();
      //is there a wildcard in the display object command
      if(aPiece.startsWith("*")|| aPiece.endsWith("*")||aPiece.startsWith("!")) processAll=1;
      paramList.add(aPiece);
    }

    as = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
    // Show locks of specified classes.
    if (paramList.size()>0 &&  0 == processAll) {
      // Go through the named classes.
      for(int j=0;j<paramList.size();j++) {
        // Names given without wildcards are looked up exactly as typed.
        String placeHolder=(String)paramList.get(j);
        // Get the instances for this class.
        long[] instances = namesIndexFile.getInstancesForClass(placeHolder);
        // May not be any instances of the class
        if (null != instances) {
          // Show each instance.
          for (int i=0;i<instances.length;i++) {
            showLocks(getObjectDetails(instances[i]));
          }
        }
      }
    } else {
      // Go through all classes.
      Vector allClassNames = namesIndexFile.getAllClassNames();
      for(int j=0;j<allClassNames.size();j++) {
        String aClassName=(String)allClassNames.get(j);
        boolean match=true;
        //filtration only happens when there is actually something to filter on
        if(0!= paramList.size()) match = DvUtils.filtrate(aClassName,paramList);
        if (match) {
          // Load in the class name;
          String className = aClassName;
          // Get the instances for this class.
          long[] instances = namesIndexFile.getInstancesForClass(className);
          // May not be any instances of the class
          if (null != instances) {
            // Show each instance.
            for (int i=0;i<instances.length;i++) {
              showLocks(getObjectDetails(instances[i]));
            }
          }
        }
      }
    }
    returnControl();
    DvUtils.writetoTrace("Exit:8 DvObjectsCommands.displayLocks");
  }
  //
  //  ------------------------------------
  // Main loop to handle dis ls command
  //
  public void displayLockSummary() {

    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayLockSummary");
    DvDump theDump = DvConsole.theDump;
    initPtrLength();
    is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
    isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());

    theOutput.add("");
    theOutput.add("");
    theOutput.add("LOCKING INFORMATION:");
    theOutput.add("");

    String hexString;
    long locglobalptr;
    // Each call re-reads the hints. The pool and system monitor dumps are added only when the
    // check returns 1, while the thread, Java monitor and deadlock output is always produced.
    if (1==checkLKGLOBALPTR()) {
      hexString=DvUtils.getJVMHint(as,"LKGLOBALPTR");
      // The hint is hex text without a prefix. It is printed back with 0x so it can be used in a
      // format command.
      locglobalptr=Long.parseLong(hexString,16);
      theOutput.add("To view the locking global data:");
      theOutput.add("format 0x"+Long.toHexString(locglobalptr)+" as _lkgldata");
      theOutput.add("");
    } else DvUtils.writetoTrace("Continue:1 DvObjectsCommands.displayLockSummary No locking global pointer displayMonitorPoolDump(\"dis ls\")");
    if (1==checkLKGLOBALPTR()) theOutput.addAll(displayMonitorPoolDump("dis ls",null));
    else DvUtils.writetoTrace("Continue:2 DvObjectsCommands.displayLockSummary No locking global pointer displayMonitorPoolDump(\"dis ls\",null)");
    if (1==checkLKGLOBALPTR()) theOutput.addAll(displaySysMonitorDump("dis ls"));
    else DvUtils.writetoTrace("Continue:3 DvObjectsCommands.displayLockSummary No locking global pointer displaySysMonitorDump(\"dis ls\")");
    theOutput.addAll(displayThreadIdent("dis ls"));
    theOutput.addAll(displayJavaObjMonDump("dis ls"));
    findDeadlock();


    theOutput.add("Finished..");
    returnControl();
    DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayLockSummary");
  }

  /**
   * This returns 0 when the LKGLOBALPTR hint equals the DGGLOBALPTR hint, which is taken to mean
   * there is no separate locking global data, and 1 otherwise. Both hints are parsed as hex
   * without a 0x prefix. This also reassigns the shared address space field.
   */
  private static int checkLKGLOBALPTR() {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.checkLKGLOBALPTR");
    as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump,"A");
    if ( ( Long.parseLong(DvUtils.getJVMHint(as,"LKGLOBALPTR"),16) ==  Long.parseLong(DvUtils.getJVMHint(as,"DGGLOBALPTR"),16)) ) {
      DvUtils.writetoTrace("Exit:1 DvObjectsCommands.checkLKGLOBALPTR");
      return 0;
    }
    DvUtils.writetoTrace("Exit:2 DvObjectsCommands.checkLKGLOBALPTR");
    return 1;
  }


  /**
   * Only Java threads of the process are searched. This returns null when none matches.
   */
  private DvThread getDvThread(String thrID) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.getDvThread");
    DvProcess theProcess = (DvProcess) DvUtils.getAPT(DvConsole.theDump,"P");
    DvThread  threads[] = theProcess.getThreads();
    for (int i = 0; i < threads.length; i++) {
      if (threads[i].isJava()) {
        if (thrID == threads[i].id()) {
          DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getDvThread");
          return threads[i];
        }
      }
    }
    DvUtils.writetoTrace("Exit:2 DvObjectsCommands.getDvThread");
    return null;
  }

  private Vector displayMonitorPoolInfo(String mode) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayMonitorPoolInfo");
    Vector theStrings=new Vector();
    // Javacore mode puts a tag line before each text line and ends with "NULL", while other modes
    // give plain text only. The counts 32 and 5 are fixed text and are not read from the dump.
    if (mode.equals(new String("javacore"))) {
      theStrings.add("1LKPOOLINFO");
      theStrings.add("Monitor pool info:");
      theStrings.add("2LKPOOLINIT");
      theStrings.add("  Initial monitor count: 32");
      theStrings.add("2LKPOOLEXPNUM");
      theStrings.add("  Minumum number of free moniors before expansion: 5");
      theStrings.add("2LKPOOLEXPBY");
      theStrings.add("  Pool will next be expanded by: <unknown>");
      theStrings.add("2LKPOOLTOTAL");
      theStrings.add("  Current total number of free monitors: <unknown>");
      theStrings.add("2LKPOOLFREE");
      theStrings.add("  Current number of free monitors: <unknown>");
      theStrings.add("NULL");
      theStrings.add("");
    } else {
      theStrings.add("");
      theStrings.add("Monitor pool info:");
      theStrings.add("  Initial monitor count: 32");
      theStrings.add("  Minumum number of free moniors before expansion: 5");
      theStrings.add("  Pool will next be expanded by: <unknown>");
      theStrings.add("  Current total number of free monitors: <unknown>");
      theStrings.add("  Current number of free monitors: <unknown>");
      theStrings.add("");
    }
    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayMonitorPoolInfo");
    return theStrings;
  }






}
