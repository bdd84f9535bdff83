/*
 * Implements the dump viewer's object, lock and deadlock commands, for the console and for GUI
 * menu frames, over a JVM dump. traverseAllHeaps walks the thread local, middleware, transient,
 * system and ACS heaps in turn. Each object it finds is written to the names index file and marked
 * in a known-object bitmap or address set, and objects that look locked are queued in
 * lockedObjects. The lock commands build MonDetails and ThreadDetails from control blocks read
 * through CTypeObject, link each waiting thread to the thread blocking it, and record any cycle as
 * a deadlock. All of this state is static and shared, so reset and heapsNeedRetraversal must clear
 * it between commands or dumps, and queries such as checkForKnownObject and establishHeapName need
 * a traversal to have filled the bitmap and ranges first.
 */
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
import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvClassDetailsDisplay;
import com.ibm.jvm.dump.format.DvClassObjects;
import com.ibm.jvm.dump.format.DvMenu;
import com.ibm.jvm.dump.format.DvMenuItem;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
 *  This class generates objects information.
 */


public class DvObjectsCommands extends CommandPlugin implements ActionListener{
  /**
   * Class name handed to every GUI menu item built in guiMenus, so the menu can route a selection
   * back to a method of this class.
   */
  private static String thisName = "com.ibm.jvm.dump.plugins.DvObjectsCommands";

  /**
   * Shared buffer of output lines for all commands, including the static helpers. returnControl,
   * showObjects, reset and the traversal progress messages hand it to cpr and then clear it, so
   * lines added before a flush are not lost.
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

  /**
   * Separator text kept as a constant; showObjects writes the same text inline before each object
   * it prints.
   */
  final static private String oSeperator = "\n============================================";

  /**
   * Set once traverseAllHeaps finishes. displayObjectSummary skips a new traversal while it is
   * true, and whatIs declines to answer while it is false; reset and heapsNeedRetraversal clear
   * it.
   */
  private static boolean heapsTraversed = false;
  /**
   * Latch so that the unknown-system trace in the MonDetails constructor is written once per
   * command; returnControl and reset clear it.
   */
  private static boolean unknownSystem = false;
  /**
   * Running totals from the last traversal; traverseAllHeaps zeroes them before walking and
   * processFoundObject and the walkers add to them.
   */
  private static int totalObjectCount,totalSwappedObjectCount;
  private static long totalSwappedObjectLength;
  private static int totalLockedObjectCount;
  private static JMenuItem disObjects = null;
  private static JMenuItem disClass = null;
  /**
   * Rows of {start, end, index} describing thread local heap ranges and system heap extents. index
   * is -1 for a system extent, otherwise the position of the owning thread in its process thread
   * array. Kept sorted by start after traverseSystemHeaps so establishHeapName can stop early.
   */
  private static long[][] rangeArray;
  /**
   * Tree shown in the GUI object frame; replaced each time displayObjectSummary(String) builds a
   * tree.
   */
  static JTree objTree=null;
  /**
   * Object counts per heap from the last traversal, shown in the object summary.
   */
  private static int middlewareH,transientH,systemH,acsH;
  static int threadLocalH;
  /**
   * Pointer width in bytes, 4 or 8, set by initPtrLength. An object's header (length word) sits
   * one pointer before its user-visible address, so many methods subtract ptrLength to go from
   * that address to the header.
   */
  private static int ptrLength;
  /**
   * Architecture flags set by the command entry points and read by the heap walkers and
   * getObjectDetails to choose 4-byte or 8-byte header reads.
   */
  private static boolean is64bit;
  private static boolean isBigEndian;
  /**
   * Cached location of the JVM allocation bits, read from the ALLOCBITS hint the first time
   * checkAllocbit runs and cleared by reset and heapsNeedRetraversal.
   */
  private static long allocBitsAddress = 0;
  //mask is "1000 0000", "0100 0000", "0010 0000", "0001 0000", "0000 1000", "0000 0100", "0000 0010", "0000 0001"
  private static final byte[] allocBitsTestBytes={-128,64,32,16,8,4,2,1};
  //switches for verbose output
  private static boolean verboseTLH=false;
  //names index file 
  public static DvNamesIndexFile namesIndexFile;
  /**
   * Flags recording that the names index file is built; processFoundObject writes names only while
   * names_index_built is false.
   */
  private static boolean address_index_built=false;
  private static boolean names_index_built=false;
  /**
   * Set at the end of processMonitors so the monitor lists and deadlock cycles are computed once
   * per command; reset clears it.
   */
  private static boolean monitorsProcessed=false;
  /**
   * Counters reset by traverseEveryTLH and bumped by traverseOneTLH, reported as how many Java
   * threads had or lacked each kind of thread local cache block.
   */
  private static int javaThreadsWithoutTLH;
  private static int javaThreadsWithTLH;
  private static int javaThreadsWithoutTHTLH;
  private static int javaThreadsWithTHTLH;
  //routines for locks
  static JTree ltTree=null; //thread lock , displayLocks
  /**
   * Internal frame reference kept alongside ltTree for the locked threads view.
   */
  static JInternalFrame lockedThreadsJif=null;
  /**
   * Known-object bitmap: one bit per 8 bytes from startOfMHeap, so one byte per 64 bytes.
   * createEAB allocates it, flipEAB sets bits, checkForKnownObject tests them.
   */
  private static byte[] extendedAllocBits = null;
  private static byte[] lockedAllocBits = null;
  /**
   * Middleware and transient heap bounds. traverseMiddlewareHeap, traverseTransientHeap and
   * createEAB set them; checkForKnownObject, establishHeapName and whatIs compare addresses
   * against them.
   */
  private static long startOfMHeap = 0;
  private static long endOfMHeap = 0;
  private static long startOfTransHeap = 0;
  private static long endOfTransHeap = 0;
  /**
   * Header addresses, as Long, of objects found outside the bitmap-covered walks.
   * processFoundObject puts banding -4 into the system set and every other non-middleware banding
   * into the ACS set; checkForKnownObject accepts a hit in either.
   */
  private static HashSet systemHeapHashByAddr = new HashSet();
  private static HashSet acsHeapHashByAddr = new HashSet();
  //routines for lock
  private static Vector lockedObjects = new Vector();
  /**
   * Inflated monitors that have an owner or a wait queue, filled by processInflatedMonitors;
   * unowned, unwaited slots are not kept.
   */
  private static Vector inflMonList = new Vector();
  /**
   * Every registered monitor reachable from the lock global data list, owned or not.
   */
  private static Vector regMonList = new Vector();
  /**
   * One ThreadDetails per Java thread with a non-zero thread ident, filled by processThreads; many
   * methods call processThreads when it is empty.
   */
  private static Vector threadList = new Vector();
  /**
   * One ThreadDetails per deadlock cycle found by processMonitors, the thread at which the cycle
   * was first closed; displayDeadlockChain starts from it.
   */
  private static Vector deadlocks = new Vector();
  /**
   * ThreadDetails keyed by the hex string of the sys_thr address; used to resolve monitor owners
   * and waiters, which are stored as sys_thr addresses.
   */
  private static Hashtable threadsBySysthr;
  /**
   * ThreadDetails keyed by the hex string of the thread ident already shifted right by 16, which
   * matches the thread id that processThreadId extracts from a flat lock word.
   */
  private static Hashtable threadsById;
  /**
   * Every MonDetails ever constructed, keyed by hex monitor address, including those not kept in
   * inflMonList; also keyed by sys_mon address in monitorsBySysmon when that address is non-zero.
   */
  private static Hashtable monitorsByAddr;
  private static Hashtable monitorsBySysmon;
  /**
   * Cache of ObjectDetails for locked objects keyed by Long header address. It is created lazily
   * by whichever listing needs it first, and reset sets it to null so the next listing rebuilds
   * it.
   */
  private static Hashtable lockedObjectsByAddr;
  /**
   * Last constructed instance; static methods use it to reach the inherited cpr, paramString and
   * enhancers fields.
   */
  public static DvObjectsCommands that;
  /**
   * Command table returned by getSyntax; each entry is comma separated and its fifth field names
   * the method of this class that runs the command.
   */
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
	/**
	 * Address space of the current dump, reassigned at the start of most commands and helpers
	 * before any memory read.
	 */
	private static DvAddressSpace as;


  /**
   * Records this instance in the static field that, so static helpers and GUI callbacks can send
   * output through its cpr.
   */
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
    // Flushes pending lines before clearing state, so output from the last command still reaches
    // the console. Every cache tied to a dump is emptied and the traversal and monitor flags
    // cleared, so the next command rereads the dump; namesIndexFile is kept.
    DvUtils.writetoTrace("Entry:DvObjectsCommands.reset");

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
    // Nulled rather than only cleared so displayMonitorPoolDump, displayJavaObjMonDump and
    // showThread see no table and rebuild it from getObjectDetails.
    lockedObjectsByAddr = null;

    totalObjectCount = 0;
    totalLockedObjectCount = 0;
    middlewareH = 0;
    transientH = 0;
    systemH = 0;
    acsH = 0;
    threadLocalH = 0;
    // ptrLength goes back to 0 here; command entry points call initPtrLength before using it
    // again.
    ptrLength = 0;

    names_index_built=false;
    address_index_built=false;
    monitorsProcessed=false;

    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.reset");
  }

  /**
   * Handles "dis obj": a 0x address shows that one object, names without wildcards show every
   * instance of each class, and wildcard or "!" patterns filter every class name in the names
   * index.
   */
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
    Vector namePatterns = new Vector();
    DvDump theDump = DvConsole.theDump;
    // Pointer width and byte order must be known before the address arithmetic and header reads
    // below.
    initPtrLength();
    is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
    isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
    // Get APT
    as = (DvAddressSpace) (DvUtils.getAPT(theDump,"A"));

    // A missing parameter is rejected rather than listing every object; the message points to the
    // summary command instead.
    if (null == paramString) {
      theOutput.add("\"dis obj\" without parameters is invalid ... did you mean \"dis os\"?");
      returnControl();
      DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayObjects");
      return;
    }

    if (null != paramString) {
      try {
        // Address form: the user gives the object address, so one pointer is subtracted to reach
        // the header that checkForKnownObject and getObjectDetails expect; e.g. on 64-bit "0x1008"
        // checks the header at 0x1000.
        if ( paramString.charAt(0) == '0'
            && (paramString.charAt(1) == 'x' || paramString.charAt(1) == 'X') ) {
          // we have hexadecimal address of an object
          long objectAddress = Long.parseLong( (paramString.substring(2)), 16 );
          // Refuses addresses outside the dump before any header read is attempted.
          if (!DvUtils.checkAddressInDump(as.createAddress(objectAddress), as)) {
            theOutput.add("Not a valid address");
            returnControl();
            DvUtils.writetoTrace("Exit: 3 DvObjectsCommands.displayObjects");
            return;
          }
          if (true==checkForKnownObject(objectAddress-ptrLength))
            showObjects( getObjectDetails(objectAddress-ptrLength) );
          else theOutput.add("@ 0x"+Long.toHexString(objectAddress)+" not the start of an object in the heap");
          returnControl();
          DvUtils.writetoTrace("Exit:4 DvObjectsCommands.displayObjects");
          return;
        }
      } catch ( NumberFormatException ne ) {
        // Reached for input such as "0xZZ"; the command ends quietly after the flush.
        returnControl();
        DvUtils.writetoTrace("Exit:5 DvObjectsCommands.displayObjects The address is not valid hex");
        return;
      } catch ( StringIndexOutOfBoundsException se) {
        // Reached for a parameter "0", where charAt(1) does not exist; a single letter such as "a"
        // never gets here because the first test fails before charAt(1).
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
        // A leading digit that is not "0x" cannot be a class name, so the command ends without
        // output.
        returnControl();
        DvUtils.writetoTrace("Exit:7 DvObjectsCommands.displayObjects Object names must start with letter");
        return;
      }

      //Since we allow multiple entries as long as they are all class names
      // we have to break the string into its respective parts
      StringTokenizer pieces=new StringTokenizer(paramString,",");
      // Each trimmed comma-separated piece becomes a pattern; a leading "*", a trailing "*" or a
      // leading "!" in any piece switches to the scan of all class names, e.g. "java/lang/String,
      // ab*" sets processAll.
      while(pieces.hasMoreTokens()){
        String aPiece=pieces.nextToken().trim();
        //is there a wildcard in the display object command
        if(aPiece.startsWith("*")|| aPiece.endsWith("*")||aPiece.startsWith("!")) processAll=1;
        namePatterns.add(aPiece);
      }
    }

    // With a wildcard (or no names at all) go through all classes and
    // filter them against the parameters.
    if (!(namePatterns.size()>0 &&  0 == processAll)) {
      // Go through all classes.
      Vector allClassNames = namesIndexFile.getAllClassNames();
      // A parameter made only of commas gives no tokens, so namePatterns is empty and every instance
      // of every class is shown.
      for(int j=0;j<allClassNames.size();j++) {
        String className=(String)allClassNames.get(j);
        boolean match=true; //if no filtering required must display all
        // With patterns, DvUtils.filtrate decides a match against the whole pattern list; with
        // none, every class matches.
        if(0!= namePatterns.size()) match = DvUtils.filtrate(className,namePatterns);
        if (match) {
          // There this class is deemed to be of interest.
          long[] instances = namesIndexFile.getInstancesForClass(className);
          // May not be any instances of the class
          if (null != instances) {
            // Show each instance.
            for (int i=0;i<instances.length;i++) {
              // Each instance address from the names index is a header address, passed straight to
              // getObjectDetails.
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
    for(int j=0;j<namePatterns.size();j++) {
      // Exact names are looked up directly in the names index, with no scan of all classes.
      String placeHolder=(String)namePatterns.get(j);
      // Load in the class name;
      String className = placeHolder;
      // Get the instances for this class.
      long[] instances = namesIndexFile.getInstancesForClass(className);
      // May not be any instances of the class
      if (null != instances) {
        // A name starting with "+" lists only addresses. Swapped objects are indexed under the
        // literal name "+IsSwapped+" by processFoundObject, so "dis obj(+IsSwapped+)" lists their
        // addresses.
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
  /**
   * Console form of "dis os": runs the shared summary with no text area, so enhancers from the
   * command line apply, then copies its lines to the output.
   */
  public void displayObjectSummary() {
    //-----------------------------------
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObjectSummary (nongui) ");
    int numberOfEnhancers=0;
    Vector enhancerList= new Vector();
    Vector summaryText = new Vector();
    DvDump theDump = DvConsole.theDump;

    // The shared form clears summaryText first and fills it.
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
    // Display switches passed on to namesIndexFile.summary; only one of i, t, n may be chosen, and
    // a or d selects allocation or detail output.
    boolean showThreads=false;
    boolean showInstances=false;
    boolean showNames=false;
    boolean showAllocs=false;
    boolean showDetails=false;
    //Validation switches
    boolean badEnhancers=false;
    int numberOfEnhancers=0;
    new Vector();

    // The caller's vector is emptied, so the same vector can be reused across calls.
    theText.clear();

    // A null text area means console use: enhancers come from the space-separated parameter
    // string. A text area means GUI use, where only names are shown.
    if (null == stagePTA) {
      if ((null==that.enhancers) && (null != that.paramString)) that.enhancers=DvUtils.splitIntoPieces(that.paramString," ");
      if(null != that.enhancers) {
        int enhancerCount=0;
        // Any enhancer outside this set makes enhancersCheck fail and the combination is reported
        // as invalid.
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
        // With no i, t or n given, instances are shown by default; e.g. "a" alone gives instances
        // with allocations.
        if (0==enhancerCount && (false == showNames) ) showInstances=true;
        if(false ==showAllocs && false == showDetails) showAllocs=true; //default to printing this out
        // Two of i/t/n together, or a with d, is rejected; e.g. "i t" gives enhancerCount 2.
        if (enhancerCount > 1 || (true== showAllocs && true== showDetails) ) badEnhancers=true;
      } else {
        showInstances=true;
        showAllocs=true; // just so we see consistent output in this case
      }
    } else  showNames=true;

    // Guarantees one of the two output modes is on for the GUI path, where no enhancers were
    // parsed.
    if ((false==showAllocs)&&(false==showDetails))  showAllocs=true;

    if (badEnhancers) {
      theText.add("\n"+" Invalid combination of command enhancers; "+that.enhancers+"\n");
    } else {
      initPtrLength();
      is64bit = DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture());
      isBigEndian = DvUtils.isBigEndian(DvConsole.theDump.getArchitecture());
      as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump,"A");
      // Heaps are walked only once until heapsTraversed is cleared; objSummary is dropped first so
      // the GUI text is never left from an earlier dump.
      if ( false==heapsTraversed) {
        objSummary=null;
        traverseAllHeaps(stagePTA);
      }
      // Monitor processing runs here so totalLockedObjectCount and the lock tables are current; it
      // is skipped when the lock and DG global hints are equal.
      if (1==checkLKGLOBALPTR() && (false==monitorsProcessed)) processMonitors();  // force lock processing
      if (0== threadList.size()) processThreads();

      theText.add("\n"+"\n"+" Objects Summary"+"\n"+" ===============\n");
      // The summary text is kept in the static field as well, because the GUI text view of
      // displayObjectSummary(String) shows objSummary.
      objSummary =
        "\n"+" Number of objects found via Thread Local Heap   = "+ threadLocalH + "\n"+
        " Number of objects found via Middleware Heap     = "+ middlewareH + "\n"+
        " Number of objects found via Transient Heap      = "+ transientH + "\n"+
        " Number of objects found via System Heap         = " + systemH + "\n"+
        " Number of objects found via ACS Classes Heap    = " + acsH + "\n\n"+
        " Total number of objects found via all Heaps     = " + totalObjectCount + "\n\n"+
        " Total number of \"Swapped\" objects            = " + totalSwappedObjectCount+" ("+ totalSwappedObjectLength+" bytes)\n\n";
      theText.add(objSummary);

      // Per-class lines come from the names index, shaped by the display switches chosen above.
      theText.add(namesIndexFile.summary(showInstances, showThreads, showNames,showAllocs));

      theText.add("\n Number of Locked objects  = " + totalLockedObjectCount + "\n");
      // A non-zero swapped count adds a hint about heap compaction and the command that lists
      // swapped addresses.
      if (0 != totalSwappedObjectCount) {
        theText.add("\n *** As various heap objects were marked as \"Swapped\" then\n"+
          "    its likely that heap compaction was taking place when this\n"+
          "    jvm was dumped. The addresses of the marked objects can be\n"+
          "    found via \" Dis obj(+IsSwapped+) \" *** \n");
      }
    }
    DvUtils.writetoTrace("Exit:DvObjectsCommands.displayObjectSummary (joint) ");
    // Returns true on every path, including the invalid-enhancer path.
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
    // Handles "dis loc" with the same parameter forms as displayObjects, but prints lock state
    // through showLocks instead of object contents; a parameter is required.
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayLocks");
    int processAll = 0;
    Vector namePatterns = new Vector();
    DvDump theDump = DvConsole.theDump;
    // Get APT
    as = (DvAddressSpace) DvUtils.getAPT(theDump,"A");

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
        // As in displayObjects, the user address minus one pointer gives the header checked
        // against the known-object bitmap and sets.
        if (true==checkForKnownObject(objectAddress-ptrLength))
          showLocks( getObjectDetails( objectAddress-ptrLength) );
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
      namePatterns.add(aPiece);
    }

    as = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
    // Show locks of specified classes.
    if (namePatterns.size()>0 &&  0 == processAll) {
      // Go through the named classes.
      for(int j=0;j<namePatterns.size();j++) {
        // Without wildcards each piece is taken as an exact class name in the names index.
        String placeHolder=(String)namePatterns.get(j);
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
      // Wildcard path: every class name in the index is filtered against all patterns, and each
      // matching instance is shown.
      for(int j=0;j<allClassNames.size();j++) {
        String aClassName=(String)allClassNames.get(j);
        boolean match=true;
        //filtration only happens when there is actually something to filter on
        if(0!= namePatterns.size()) match = DvUtils.filtrate(aClassName,namePatterns);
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

    // Console "dis ls": prints the lock global data address, the inflated and registered monitor
    // sections, thread identifiers, the flat and inflated object-monitor listing, and finally the
    // deadlock check.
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
    // Lock-global sections are produced only when checkLKGLOBALPTR reports that the LKGLOBALPTR
    // and DGGLOBALPTR hints differ.
    if (1==checkLKGLOBALPTR()) {
      hexString=DvUtils.getJVMHint(as,"LKGLOBALPTR");
      locglobalptr=Long.parseLong(hexString,16);
      theOutput.add("To view the locking global data:");
      // Prints a ready-made format command so the user can view the _lkgldata block at that
      // address.
      theOutput.add("format 0x"+Long.toHexString(locglobalptr)+" as _lkgldata");
      theOutput.add("");
    } else DvUtils.writetoTrace("Continue:1 DvObjectsCommands.displayLockSummary No locking global pointer displayMonitorPoolDump(\"dis ls\")");
    if (1==checkLKGLOBALPTR()) theOutput.addAll(displayMonitorPoolDump("dis ls",null));
    else DvUtils.writetoTrace("Continue:2 DvObjectsCommands.displayLockSummary No locking global pointer displayMonitorPoolDump(\"dis ls\",null)");
    if (1==checkLKGLOBALPTR()) theOutput.addAll(displaySysMonitorDump("dis ls"));
    else DvUtils.writetoTrace("Continue:3 DvObjectsCommands.displayLockSummary No locking global pointer displaySysMonitorDump(\"dis ls\")");
    // Thread identifiers are always listed; processThreads fills threadList first if needed.
    theOutput.addAll(displayThreadIdent("dis ls"));
    theOutput.addAll(displayJavaObjMonDump("dis ls"));
    // findDeadlock also calls returnControl, so everything gathered so far is flushed before
    // "Finished.." is added and flushed again.
    findDeadlock();


    theOutput.add("Finished..");
    returnControl();
    DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayLockSummary");
  }

  /**
   * Returns 0 when the LKGLOBALPTR and DGGLOBALPTR hints hold the same value, 1 otherwise; callers
   * compare the result with 1 to decide whether lock control blocks are read.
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
   * Searches the Java threads of the process from the dump's APT; the test uses ==, so it matches
   * only when thrID is the same String reference as a thread's id().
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

  /**
   * Returns fixed monitor pool text; nothing is read from the dump. In "javacore" mode each text
   * line is preceded by its tag line and the block ends with "NULL" and a blank line.
   */
  private Vector displayMonitorPoolInfo(String mode) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayMonitorPoolInfo");
    Vector theStrings=new Vector();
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










	/**
	 * Lists inflated monitors from inflMonList. "javacore" and "dis ls" list every one; "dis lo"
	 * emits text only for the monitor whose object is objectKnown, so objectKnown may be null
	 * except in that mode.
	 */
	private Vector displayMonitorPoolDump(String option,ObjectDetails objectKnown)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayMonitorPoolDump(String, ObjectDetails)");

		// The monitor lists are built on first use and shared by all later listings of the
		// command.
		if (monitorsProcessed == false) {
			processMonitors();
		}

		long ecve = 0;

		Vector v=new Vector();

		if (option.equals (new String ("javacore")))
		{
			v.addElement("1LKMONPOOLDUMP");
			v.addElement("Monitor Pool Dump (flat & inflated object-monitors):");
		}

		if (option.equals (new String ("dis ls")))
		{
			v.add("");
			v.add("Inflated Object-Monitors:");
		}

		// -------------------------------------------------------------
		// Inflated
		// -------------------------------------------------------------

		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump,"A");

		if (option.equals (new String ("dis ls")))
		{
			long lkgldata = 0;
			String hex;

			hex = DvUtils.getJVMHint(as, "LKGLOBALPTR");
			lkgldata = Long.parseLong(hex, 16);

			// Reads the micb pointer from the lock global data so the console can show where the
			// inflated monitor table lives.
			long micbAddr = getControlBlockField("_lkgldata", "micb", lkgldata, as);

			v.add("     Information is from a table of inflated monitors:");
			v.add("         " + "monitor_index_cb_t 0x" + Long.toHexString(micbAddr));
			v.add("");
		}

		// If this call creates lockedObjectsByAddr it fills it as objects are met; if the table
		// already existed entries are read from it.
		boolean createTable = false;

		if (null == lockedObjectsByAddr)
		{
			createTable = true;
			lockedObjectsByAddr = new Hashtable();
		}

		for (int i =0; i < inflMonList.size(); i++)
		{
			MonDetails inflMon = (MonDetails) inflMonList.elementAt(i);

			if (option.equals(new String ("javacore")))
			{
				v.add("2LKMONINUSE");
				v.add("  sys_mon_t:0x" + Long.toHexString(inflMon.getSysMon()) + " infl_mon_t: 0x" + Long.toHexString(inflMon.getAddress()));
			}

			if (option.equals(new String ("dis ls")))
			{
				v.add("("+"0x"+Long.toHexString(inflMon.getAddress())+")");
			}

			// The monitor records the object's user address; one pointer is subtracted throughout
			// to reach the header used as key and by checkForKnownObject.
			ecve = inflMon.getObjectAddress();

			if (true == checkForKnownObject(ecve - ptrLength))
			{
				ObjectDetails madeUpObject = null;
				ObjectDetails lockedObject;
				//get the known object
				if (true != createTable)
				{
					lockedObject = (ObjectDetails) lockedObjectsByAddr.get(new Long(ecve - ptrLength));
				}
				else
				{
					//we get the object to add to locked objects table
					Long l = new Long(ecve - ptrLength);
					lockedObject = getObjectDetails(ecve - ptrLength);
					lockedObjectsByAddr.put(l, lockedObject);
				}


				String temp = "";

				if (option.equals(new String ("javacore")))
				{
					// The javacore line shows the object address and the address 8 bytes further
					// on, built as a prefix that the owner text completes below.
					temp = "    " + inflMon.getObjectName() + "@" + Long.toHexString(inflMon.getObjectAddress()) + "/" + Long.toHexString(inflMon.getObjectAddress() + 8) + ":";
				}
				//either generate entry for all objects, or output a common entry only when we know exactly which object is locked
				if (option.equals(new String ("dis ls")) || (option.equals(new String ("dis lo")) && (objectKnown.address == lockedObject.address)))
				{
					// For "dis lo" this line appears only when the monitor's object is the one
					// being shown, so one call prints one monitor.
					v.add("    (0x" + Long.toHexString(inflMon.getObjectAddress()) + ") " + inflMon.getObjectName());
					temp = "";
				}

				// An owner address that is non-zero and inside the dump means the inflated monitor
				// is owned; the entry count is read from the sys_mon block under a field name
				// chosen by system type.
				if (DvUtils.checkAddressInDump(as.createAddress(inflMon.getOwnerAddress()), as) && 0 != inflMon.getOwnerAddress())
				{
					long entryCount;
					if (4 == DvConsole.theDump.getSystemType())
					{
						// System type 4 keeps the count in monitor_usecount; all other types use
						// entry_count.
						entryCount = getControlBlockFieldInt("sys_mon", "monitor_usecount", inflMon.getSysMon(), as);
					}
					else
					{
						entryCount = getControlBlockFieldInt("sys_mon", "entry_count", inflMon.getSysMon(), as);
					}

					if (option.equals(new String ("javacore")))
					{
						temp = temp + " owner \"" + inflMon.getOwnerName() + "\" (0x" + Long.toHexString(inflMon.getOwnerAddress()) + ") " + "entry count " + entryCount;
					}

					if (option.equals(new String ("dis ls")) || (option.equals(new String ("dis lo")) && (objectKnown.address == lockedObject.address)))
					{
						temp = temp + "        inflated lock owned by " + r("0x" + inflMon.getOwnerThreadID(),10) +
						" \""+inflMon.getOwnerName()+"\", entry count " + entryCount;
					}
				}
				else if (true == lockedObject.lock && 0 == lockedObject.shapeBit)
				{
					if (option.equals(new String ("javacore")))
					{
						// No inflated owner, but the object's own lock word holds a flat lock
						// (shape bit 0): the owner comes from the lock word's thread id.
						temp = temp + " flat locked by thread ident " +r(Long.toString(lockedObject.threadId),8)+" " +
						r("(0x"+Long.toHexString(lockedObject.threadId)+")",12)+
						", entry count " + lockedObject.entryCount + " ";
					}

					if (option.equals(new String ("dis ls")) || (option.equals(new String ("dis lo")) && (objectKnown.address == lockedObject.address)))
					{
						if (0 == threadList.size())
						{
							processThreads();
						}

						// Flat lock thread ids are keyed in threadsById by hex value, matching
						// processThreadId's extraction; an id with no Java thread leaves temp
						// without an owner line.
						ThreadDetails flatOwner = (ThreadDetails) threadsById.get(Long.toHexString(lockedObject.threadId));

						if (null != flatOwner)
						{
							temp = temp + "        flat locked by " + r("0x"+flatOwner.getThreadID(),10)
							+ " " + "\""+flatOwner.getThreadName()+"\""+", entry count " +
							lockedObject.entryCount + " ";
						}
					}

				}
				else
				{
					if (option.equals(new String ("javacore")))
					{
						// Neither an inflated owner nor a flat lock: the monitor is listed as
						// unowned.
						temp = temp + "<unowned>";
					}
					if (option.equals(new String ("dis ls")) || (option.equals(new String ("dis lo")) && (objectKnown.address == lockedObject.address)))
					{
						temp = temp + "        <unowned>";
					}

				}

				if (option.equals (new String ("javacore")))
				{
					v.addElement("3LKMONOBJECT");
					v.addElement(temp);
				}

				if (option.equals(new String ("dis ls")) || (option.equals(new String ("dis lo")) && (objectKnown.address == lockedObject.address)))
				{
					v.add(temp);

					// Enter and notify queues follow the object line, with the same mode
					// filtering.
					waitAndEnterQ(option,inflMon,v);
				}

				String objName = "";

			}
			else
			{
				// The monitor points at something that is not a known object header, so only its
				// address is printed.
				if (option.equals(new String ("javacore")))
				{
					v.add("3LKWAITNOTIFY");
					v.add("    unknown object at: 0x"+ Long.toHexString(ecve - ptrLength) );
				}
				if (option.equals(new String ("dis ls")))
				{
					v.add("    unknown object at: 0x"+ Long.toHexString(ecve - ptrLength) );
				}
			}

			if (option.equals(new String ("dis ls")))
			{
				v.add("");
			}

		}

		if (option.equals(new String ("javacore")))
		{
			v.add("NULL");
			v.add("");
		}

		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayMonitorPoolDump(String, ObjectDetails)");
		return v;
	}
	/**
	 * Lists registered monitors from regMonList. In "dis ls" mode showReg produces each monitor's
	 * block, queues included; in "javacore" mode owner and queues are added here.
	 */
	private Vector displaySysMonitorDump(String option)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displaySysMonitorDump");

		if (monitorsProcessed == false) {
			processMonitors();
		}

		Vector v=new Vector();

		// -------------------------------------------------------------
		// Registered
		// -------------------------------------------------------------
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump,"A");

		if (option.equals (new String ("javacore")))
		{
			v.add("1LKREGMONDUMP");
			v.add("JVM System Monitor Dump (registered monitors): ");
		}

		if (option.equals(new String ("dis ls")))
		{
			v.add("");
			v.add("Registered Monitors: ");
		}

		if (option.equals(new String ("dis ls")))
		{
			long lkgldata = 0;
			String hex;

			hex = DvUtils.getJVMHint(as, "LKGLOBALPTR");
			lkgldata = Long.parseLong(hex, 16);

			// Reads the head of the registered monitor list from the lock global data for display.
			long regMonAddr = getControlBlockField("_lkgldata", "reg", lkgldata, as);

			v.add(" Pointer to first registry monitor" + " (0x"+ Long.toHexString(regMonAddr)+")");
			v.add("");
		}

		for (int i =0; i < regMonList.size(); i++)
		{
			MonDetails regMon = (MonDetails) regMonList.elementAt(i);

			long sysMon = regMon.getSysMon();

			long ownerTidAddr  = 0;


			if (option.equals(new String ("dis ls")))
			{
				// showReg already appends the queues for "dis ls", which is why the queue call
				// below is skipped in that mode.
				Vector w = showReg(regMon);
				v.addAll(w);
			}
			ownerTidAddr = regMon.getOwnerAddress();

			// Ownership uses the same test as the inflated listing: non-zero and inside the dump.
			if (DvUtils.checkAddressInDump(as.createAddress(ownerTidAddr), as) && 0 != ownerTidAddr)
			{
				long entryCount = 0;
				if (4 == DvConsole.theDump.getSystemType())
				{
					entryCount = getControlBlockFieldInt("sys_mon", "monitor_usecount", sysMon, as);
				}
				else
				{
					entryCount = getControlBlockFieldInt("sys_mon", "entry_count", sysMon, as);
				}

				if (option.equals(new String ("javacore")))
				{
					v.add("2LKREGMON");
					v.add("    " + regMon.getName() + ":" + "owner \"" + regMon.getOwnerName() + "\" (0x" + Long.toHexString(sysMon) +")"+ ", entry count " + entryCount);
				}
			}
			else
			{
				if (option.equals(new String ("javacore")))
				{
					v.add("2LKREGMON");
					v.add("    " + regMon.getName() + ": <unowned>");
				}
			}

			// Prevents the queues from being printed twice in "dis ls" mode.
			if (!(option.equals(new String ("dis ls"))))
				waitAndEnterQ(option,regMon,v);
		}

		if (option.equals(new String ("javacore")))
		{
			v.add("NULL");
			v.add("");
		}

		if (option.equals(new String ("dis ls")))
		{
			v.add("");
		}
		DvUtils.writetoTrace("Exit:5 DvObjectsCommands.displaySysMonitorDump");

		return v;
	}

	/**
	 * Appends the enter queue and then the notify queue of a monitor to vvv. "javacore" adds
	 * tagged lines with thread addresses; "dis ls" and "dis lo" add indented lines with padded
	 * thread ids; other modes add nothing.
	 */
	private void waitAndEnterQ(String text, MonDetails mon, Vector vvv)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.waitAndEnterQ");
		long enterSize = mon.getEnterSize();
		long waiterSize = mon.getWaiterSize();

		if ( 0 < enterSize)
		{
			if (text.equals(new String ("javacore")))
			{
				vvv.add("3LKENTERQ ");
				vvv.add("       Waiting to enter:");
			}
			if (text.equals(new String ("dis ls")) || (text.equals(new String ("dis lo"))))
			{
				vvv.add("            Waiting to enter:");
			}
			// The enter and waiter vectors of MonDetails are parallel, so index j addresses the
			// name, id and address of the same thread.
			for (int j =0; j < enterSize; j++)
			{
				if (text.equals(new String ("javacore")))
				{
					vvv.add("3LKWAITENTER ");
					vvv.add("          " + "\"" + mon.getEnterName(j)+"\"" + " (0x" + Long.toHexString(mon.getEnterAddress(j)) + ")");
				}
				if (text.equals(new String ("dis ls")) || (text.equals(new String ("dis lo"))))
				{
					vvv.add("              "+ r( "0x" + mon.getEnterThreadID(j), 10) + " " +  "\"" + mon.getEnterName(j) + "\"" + " ");
				}
			}
		}

		if ( 0 < waiterSize)
		{
			if (text.equals(new String ("javacore")))
			{
				vvv.add("3LKNOTIFYQ");
				vvv.add("       Waiting to be notified:");
			}
			if (text.equals(new String ("dis ls")) || (text.equals(new String ("dis lo"))))
			{
				vvv.add("            Waiting to be notified:");
			}
			for (int j =0; j < waiterSize; j++)
			{
				if (text.equals(new String ("javacore")))
				{
					vvv.add("3LKWAITNOTIFY");
					vvv.add("          " + "\"" + mon.getWaiterName(j) +"\"" + " (0x" + Long.toHexString(mon.getWaiterAddress(j)) + ")");
				}
				if (text.equals(new String ("dis ls")) || (text.equals(new String ("dis lo"))))
				{
					vvv.add("              "+ r("0x" + mon.getWaiterThreadID(j), 10) + " " + " " + "\"" + mon.getWaiterName(j) + "\"" + " ");
				}
			}

			DvUtils.writetoTrace("Exit:DvObjectsCommands.waitAndEnterQ");
		}
	}

	/**
	 * Lists each Java thread's identifier, either as javacore flat-monitor lines with ident,
	 * sys_thr and execenv, or for the console as padded thread id and name.
	 */
	private Vector displayThreadIdent(String option)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayThreadIdent");

		if (0 == threadList.size())
		{
			processThreads();
		}

		Vector v=new Vector();


		if (option.equals (new String ("javacore")))
		{
			v.add("1LKFLATMONDUMP");
			v.add("Thread identifiers (as used in flat monitors)");
		}

		if (option.equals (new String ("dis ls")))
		{
			v.add("");
			v.add("Thread Identifiers:");
			v.add("");
		}

		for (int i =0; i < threadList.size(); i++)
		{
			ThreadDetails threadDet = (ThreadDetails) threadList.elementAt(i);

			if (option.equals(new String ("javacore")))
			{
				v.add("2LKFLATMON");
				v.add("    ident 0x" + Long.toHexString(threadDet.getThreadIdent()) + " " +"\"" + threadDet.getThreadName() + "\"" + " (0x"+ Long.toHexString(threadDet.getSysThr()) +") "+"ee 0x"+Long.toHexString(threadDet.getEE()));
			}
			if (option.equals(new String ("dis ls")))
			{
				v.add(r("0x" + threadDet.getThreadID(), 10) + " " + " \"" + threadDet.getThreadName() + "\"");
				v.add("");
			}
		}

		if (option.equals(new String ("javacore")))
		{
			v.add("NULL");
			v.add("");
		}

		if (option.equals(new String ("dis ls")))
		{
			v.add("");
		}

		DvUtils.writetoTrace("Exit:3 DvObjectsCommands.displayThreadIdent unexpected exception");

		return v;
	}

	/**
	 * Builds the monitor tables and lists, links every thread to the thread blocking it, then
	 * walks those links to find cycles. MonDetails construction registers itself in monitorsByAddr
	 * and monitorsBySysmon, so the two lookups below depend on the two process calls running
	 * first.
	 */
	private static void processMonitors()
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitors");
		monitorsByAddr = new Hashtable(1000,1000);
		monitorsBySysmon = new Hashtable(1000,1000);

		processInflatedMonitors();
		processRegisteredMonitors();

		// A thread entering a monitor is blocked by that monitor's owner; enter monitors hold
		// sys_mon addresses, hence the lookup by sysmon.
		for (int i = 0; i < threadList.size(); i++)
		{
			ThreadDetails systhrd = (ThreadDetails) threadList.elementAt(i);
			long enterMon = systhrd.getEnterMon();
			if (0L != enterMon) {
				MonDetails enterMonDet =
				(MonDetails) monitorsBySysmon.get(Long.toHexString(enterMon));
				if (null != enterMonDet) {
					systhrd.addBlockingThread((ThreadDetails) threadsBySysthr.get(Long.toHexString(enterMonDet.getOwnerAddress())));
				}
			}

			// A wait monitor holds a monitor address, set by processMonitor. When a thread has
			// both, this later link replaces the enter link because addBlockingThread overwrites.
			long waitMon = systhrd.getWaitMon();

			if (0L != waitMon) {
				MonDetails waitMonDet = (MonDetails)
				monitorsByAddr.get(Long.toHexString(waitMon));
				if (null != waitMonDet)  {
					ThreadDetails threadToAdd =
					(ThreadDetails)
					threadsBySysthr.get
					(Long.toHexString(waitMonDet.getOwnerAddress
										()));
					// Fall back to the thread recorded in the object's flat lock
					if (threadToAdd == null)
					{
						// Fallback when the inflated monitor has no owner known by sys_thr: read
						// the object's lock word and use its flat-lock thread id.
						long addr = waitMonDet.getObjectAddress();
						if (0L != addr) {
							ObjectDetails obj = getObjectDetails(addr - ptrLength);
							threadToAdd =
							(ThreadDetails)
							threadsById.get
							(Long.toHexString(obj.threadId));
						}
					}
					systhrd.addBlockingThread(threadToAdd);
				}
			}
		}

		// Cycle detection. Each unprocessed thread starts a walk along blocking links, counting
		// visits per thread. The walk stops at a null link, at a thread already processed, or when
		// the next thread already has 3 visits, which inside a cycle happens after going round it.
		// E.g. A blocked by B blocked by A: visits go A1 B1 A2 B2 A3 B3, then the walk stops at A.
		for (int i = 0; i < threadList.size(); i++) {
			ThreadDetails td = (ThreadDetails) threadList.elementAt(i);
			ThreadDetails td2 = null;
			if (!td.processed) {
				td2 = td;
				do {
					td2.incDeadlocked();
					td2 = td2.getBlockingThread();
				} while
				(td2 != null && !td2.processed && td2.getDeadlocked() < 3);

				// The chain ended without a cycle: every thread on it is marked processed and its
				// count undone.
				if (td2 == null) {
					// Not a deadlock cycle
					td2 = td;
					while (td2 != null)
					{
						td2.processed = true;
						td2.decDeadlocked();
						td2 = td2.getBlockingThread();
					}
				} else {
					// The walk stopped at td2. If td2 was already processed, the chain joins known
					// territory and is only marked; otherwise td2 lies on a new cycle.
					td2.decDeadlocked();
					if (td2.processed == true) {
						ThreadDetails t = td;
						do {
							t.processed = true;
							t = t.getBlockingThread();
						} while (!t.processed);
					} else {
						// Mark the cycle and record its first thread as a deadlock
						ThreadDetails t2 = td2;
						// Marks every thread of the cycle once, going round until back at td2, and
						// records td2 as the cycle's entry for displayDeadlockChain. A tail
						// leading into the cycle is marked on its own later walk.
						do {
							t2.processed = true;
							t2 = t2.getBlockingThread();
						} while (!t2.processed);
						deadlocks.addElement(td2);
					}
				}
			}
		}
		monitorsProcessed = true;
	}

	/**
	 * Walks the inflated monitor index table from the lock global data: table pointer and entry
	 * count come from monitor_index_cb_t. Slots 1 up to count-1 are read; e.g. count 4 reads slots
	 * 1, 2 and 3. Each slot becomes a MonDetails, and only those with an owner or a queue are
	 * processed and kept.
	 */
	private static void processInflatedMonitors() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processInflatedMonitors");
		int i,j;
		long lkgldataAddr,micbAddr,tableAddr,tableAddrReg,first,count
				;
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump,"A");
		long systemType = DvConsole.theDump.getSystemType();

		lkgldataAddr = 0; first = 0;

		String hex = DvUtils.getJVMHint(as, "LKGLOBALPTR");
		lkgldataAddr = Long.parseLong(hex, 16);

		micbAddr =
		getControlBlockField
		("_lkgldata", "micb",
		 lkgldataAddr,
		 as);

		tableAddrReg =
				getControlBlockField("monitor_index_cb_t", "table", micbAddr,
					 as);

		count =
		getControlBlockFieldInt
		("monitor_index_cb_t", "count", micbAddr,
		 as);

		// the walk starts at the second table entry
		i = 1; j = 1;

		initPtrLength();

		// Slot 0 is read first; an unreadable slot 0 ends the walk.
		try {
			first =
					as.readPointer(as.createAddress(tableAddrReg)).getAddressAsLong();
		} catch (DvAddressException dae) {
			DvUtils.writetoTrace("Continue:1 processInflatedMonitors DvAddressException");
			return;
		}
		tableAddr = tableAddrReg + ptrLength;

        // A non-zero slot 0 ends the walk here, before any other slot is read.
        if (first != 0 ) {
            DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflatedMonitors(String, ObjectDetails)");
            return;
        }
		while ((count - i) > 0) {
			try {
				first =
						as.readPointer(as.createAddress(tableAddr)).getAddressAsLong();
			} catch (DvAddressException dae) {
				// An unreadable slot is skipped, advancing both the counter and the table address
				// one pointer.
				DvUtils.writetoTrace("Continue:3 DvObjectsCommands.processInflatedMonitors DvAddressException");
				i = i + j; tableAddr = tableAddr + ptrLength;
				continue;
			}

			MonDetails address = new MonDetails(first,true);

			if (address.isOwnedOrWaitedOn()) {
				processMonitor(address);
				inflMonList.add(address);
			} else {
				DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflSub(long)");
			}
			i = i + j; tableAddr = tableAddr + ptrLength;
		}
	}


	/**
	 * Follows the registered monitor linked list from the lock global data, through each reg_mon
	 * "next" field, until a zero link or an address outside the dump. Every monitor is processed
	 * and kept, owned or not.
	 */
	private static void processRegisteredMonitors() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processRegisteredMonitors");
		long value=0;
		long first = 0;
		String hex = "";
		long lkgldataAddr = 0;
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump,"A");

		try
		{
			lkgldataAddr = 0;
			hex = DvUtils.getJVMHint(as, "LKGLOBALPTR");
			lkgldataAddr = Long.parseLong(hex, 16);

			long regAddr = getControlBlockField("_lkgldata", "reg", lkgldataAddr, as);
			first = as.readPointer(as.createAddress(regAddr)).getAddressAsLong();
		}
		catch (DvAddressException dae)
		{
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processRegisteredMonitors DvAddressException in displaySysMonitorDump Unable to get the first reg_mon");
			return;
		}
		value = first;

		while ((value != 0) && DvUtils.checkAddressInDump(as.createAddress(value), as))
		{
			MonDetails value2 = new MonDetails(value,false);
			processMonitor(value2);
			regMonList.add(value2);
			value = getControlBlockField("reg_mon", "next", value, as);
		}

		DvUtils.writetoTrace("Exit:5 DvObjectsCommands.processRegisteredMonitors");
	}

	/**
	 * Records the waiters of a monitor by walking its first wait queue and then its second. If the
	 * first is empty the walk starts with the second, and qOffset marks that the second queue has
	 * begun so it is not walked twice.
	 */
	private static void processMonitor(MonDetails mon)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitor(MonDetails monitor)");
		long waitQ = mon.getWaitQ(0);
		long nextWaitQ = mon.getWaitQ(1);
		int qOffset = 0;

		if (waitQ == 0) {
			waitQ = nextWaitQ;
			qOffset = 1;
		}

		while (waitQ != 0) {
			// How an entry maps to a thread and its successor depends on system type, handled in
			// MonDetails.
			long tAddr = mon.getWaitQThread(waitQ);
			mon.addWaiter(tAddr);
			ThreadDetails thread = (ThreadDetails) threadsBySysthr.get(Long.toHexString(tAddr));
			if (null == thread) {
				// A waiter with no known Java thread gets a placeholder that is stored nowhere, so
				// only the trace records it; addWaiter above already ignored it.
				thread = new ThreadDetails(tAddr,"Dummy!!!",0,0,"Dummy!!!");
				DvUtils.trace("*** Unexpected event in DvObjectsCommands.processMonitor() \n" + "\"One or more of our threads may have gone astray ......\"" +
					"\n waitQ thread identified by  " + "\"" + Long.toHexString(tAddr) + "\"" +  "\n is specified in monitor with address 0x" +
					Long.toHexString(mon.monAddr) + "\n and couldn't be located in threadsBySysthr" + "\n" + "Further investigation suggested",0,true);
			}
			// Gives the waiting thread its wait monitor address, which processMonitors uses to
			// find the blocking thread.
			thread.addWaitMon(mon.getAddress());
			waitQ = mon.getNextWaitQ(waitQ);
			if ((waitQ == 0) && (qOffset == 0)) {
				waitQ = nextWaitQ;
				qOffset = 1;
			}
		}

	}

	/***************************************************************************
	 * processThreads
	 **************************************************************************/
	private static void processThreads() {
		// Builds threadList, threadsBySysthr and threadsById from the Java threads of every
		// process in the address space. Each execenv is read as a typed block: the thread ident
		// from lk_thread_local.lk.flc, the name through DvUtils, and the sys_thr field address as
		// the key.
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processThreads");

		DvAddress controlField = null;
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.getCurrentDump(), "A");

		DvAddress systemThread = null;
		DvProcess[] processes = as.getProcesses();

		for (int procIndex = 0; procIndex < processes.length; procIndex++) {

			DvThread[] threads = processes[procIndex].getThreads();

			// The two maps are created anew for each process, sized to that process's thread
			// count.
			threadsBySysthr = new Hashtable(threads.length);
			threadsById = new Hashtable(threads.length);

			for (int thrIndex = 0; thrIndex < threads.length; thrIndex++) {

				if (threads[thrIndex].isJava() == false) {
					DvUtils.writetoTrace("Continue:4 DvObjectsCommands.processThreads non-Java thread");
					continue;
				}

				CTypeObject theThreadObject = new CTypeObject("execenv",
						threads[thrIndex].eeAddress(), as);

				if (theThreadObject == null || as == null || threads[thrIndex] == null) {
					DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processThreads unexpected NULL variable");
					return;
				}

				// A zero execenv address ends the whole method, so threads after it in the array
				// are not recorded.
				if (threads[thrIndex].eeAddress().getAddressAsLong() == 0) {
					DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processThreads");
					return;
				}

				systemThread = null;

				CTypeObject temp = theThreadObject.getField("lk_thread_local.lk.flc");

				temp = temp.getField("thread_ident");

				if (temp == null) {
					DvUtils.writetoTrace("Continue:1 DvObjectsCommands.processThreads unexpected NULL variable");
					continue;
				}

				try {
					controlField = as.createAddress(temp.getAddr());
					systemThread = as.readPointer(controlField);
				} catch (DvAddressException e) {
					DvUtils.writetoTrace("Continue:2 DvObjectsCommands.processThreads() DvAddressException getThreadName");
				}

				long thrIdent = 0;

				if (null != systemThread) {
					thrIdent = systemThread.getAddressAsLong();
				} else {
					thrIdent = 0;
					DvUtils.trace(
						"*** Unexpected event in DvObjectsCommands.processThreads() \n for thread "
						+  threads[thrIndex].id() + "("
						+ DvUtils.getThreadName(threads[thrIndex], as) + ")"
						+  "\nMight be worthy of further investigation",
						0, true);
				}

				// Threads without a thread ident cannot hold flat locks and are left out of all
				// three collections.
				if (thrIdent == 0) {
					continue;
				}

				String threadName = "";

				try {
					threadName = threadName(threads[thrIndex], as);
				} catch (DvAddressException e) {
					DvUtils.writetoTrace("Continue:3 DvObjectsCommands.processThreads() DvAddressException getThreadName");
				}

				CTypeObject sysThread = theThreadObject.getField("sys_thr");

				// To convert pointer from threadIdent to threadID shift right
				// 16 bits

				ThreadDetails aThreadDetails = new ThreadDetails(
					(thrIdent >> 16), threadName, theThreadObject.getAddr(),
					sysThread.getAddr(), threads[thrIndex].id());

				threadList.add(aThreadDetails);

				long keyValue = sysThread.getAddr();

				// Keyed by hex sys_thr address, the form in which monitors record owners and
				// waiters.
				threadsBySysthr.put(Long.toHexString(keyValue), aThreadDetails);

				// Keyed by the shifted ident; e.g. a raw ident 0x00050000 becomes 5 and key "5",
				// the same key processThreadId yields for a lock word with thread bits 5.
				threadsById.put(
					Long.toHexString(aThreadDetails.thread_ident),
					aThreadDetails);

			}

		}
		DvUtils.writetoTrace("Exit:3 DvObjectsCommands.processThreads unexpected exception");
	}

	/***************************************************************************
	 * displayJavaObjMonDump
	 * 
	 * Builds the listing of flat and inflated object monitors, either in
	 * javacore form ("javacore") or for the console ("dis ls").
	 * 
	 * return Vector - lines of output
	 **************************************************************************/
	private Vector displayJavaObjMonDump(String comm) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayJavaObjMonDump(String)");

		Vector output = new Vector();

		if (comm.equals(new String("javacore"))) {
			output.add("1LKOBJMONDUMP");
			output.add("Java Object Monitor Dump (flat & inflated object-monitors):");
		}

		if (comm.equals(new String("dis ls"))) {
			output.add("");
			output.add("Flat & Inflated Object-Monitors:");
		}

		Long temp = null;

		int keySize = lockedObjects.size();

		// Set true when this call creates lockedObjectsByAddr, in which case every entry is
		// computed with getObjectDetails and stored.
		boolean tableAlreadyExists = false;

		if (null == lockedObjectsByAddr) {
			lockedObjectsByAddr= new Hashtable();
			tableAlreadyExists = true;
		}

		for (int i = 0; i < keySize; i++) {

			temp = (Long) lockedObjects.get(i);

			long objectAddr = temp.longValue();

			ObjectDetails theOneToBePrinted = null;

			if (tableAlreadyExists) {

				theOneToBePrinted = getObjectDetails(objectAddr);

				lockedObjectsByAddr.put(temp, theOneToBePrinted);
				
			} else {
				theOneToBePrinted = (ObjectDetails) lockedObjectsByAddr.get(temp);			
			}
			
			// Covers an existing table that lacks this object: the details are computed and stored
			// now.
			if (null == theOneToBePrinted) {

				theOneToBePrinted = getObjectDetails(objectAddr);

				lockedObjectsByAddr.put(temp, theOneToBePrinted);
			}

			if (theOneToBePrinted.shapeBit == 0) {

				if (comm.equals(new String("javacore"))) {
					output.add("2LKINFLATEDMON");
					output.add("    "
						+  theOneToBePrinted.objectName
						+  "@"
						+  Long.toHexString(theOneToBePrinted.address) + "/"
						+  Long.toHexString((theOneToBePrinted.address + 8))); //for each object header

					output.add("3LKINFLDETAILS");
					output.add(
						"        locknflags "
						+  Long.toHexString(theOneToBePrinted.locknflags)
						+  " flat locked by thread ident "
						+  theOneToBePrinted.threadId
						+  ", entry count "
						+  theOneToBePrinted.entryCount);
				}

				if (comm.equals(new String("dis ls"))) {
					if (0 == threadList.size()) {
						//populate the ThreadList
						processThreads();
					}

					ThreadDetails lockingThread = (ThreadDetails) threadsById.get(Long.toHexString(theOneToBePrinted.threadId));

					// A flat lock whose thread id matches no Java thread is not listed on the
					// console.
					if (lockingThread != null) {
						output.add("");
						output.add(
								"    (0x" + Long.toHexString(theOneToBePrinted.address) + ") "
								+  theOneToBePrinted.objectName + " ");
						output.add(
								"        flat locked by "+"0x" +  lockingThread.getThreadID()
								+ " \"" +  lockingThread.getThreadName() + "\""
								+  ", entry count "+ theOneToBePrinted.entryCount);
					}

					if (!monitorsProcessed) {
						//populate the inflMonList
						processMonitors();
					}

					MonDetails temp1;

					// A flat-locked object can still have an inflated monitor with waiters; the
					// monitor records the object address, which is compared with
					// ObjectDetails.address.
					for (int mon = 0; mon < inflMonList.size(); mon++) {
						temp1 = (MonDetails) inflMonList.elementAt(mon);

						if (temp1.getObjectAddress() == theOneToBePrinted.address){
							if (0 < temp1.getWaiterSize()) {
									output.add("            Waiting to be notified:");						
								for (int i1=0; i1<temp1.getWaiterSize(); i1++){
									output.add("              "
										+  r("0x"+temp1.getWaiterThreadID(i1),10)
										+  " \""
										+  temp1.getWaiterName(i1) + "\" ");
								}
							}
						}
					}
				}

			} else {

				if (comm.equals(new String("javacore"))) {
					output.add("2LKINFLATEDMON");
					output.add(
							"    "+ theOneToBePrinted.objectName + "@"
							+  Long.toHexString(theOneToBePrinted.address) + "/"
							+  Long.toHexString((theOneToBePrinted.address + 8))); //for each object header

					output.add("3LKINFLDETAILS");
					output.add(
						"        locknflags "
						+  Long.toHexString(theOneToBePrinted.locknflags)
						+  " Monitor inflated infl_mon 0x"
						+  Long.toHexString(theOneToBePrinted.inflMon));
				}

				if (comm.equals(new String("dis ls"))) {
					output.add("");
					// Produces only the monitor whose object is this one, because "dis lo" filters
					// on objectKnown.
					output.addAll(displayMonitorPoolDump("dis lo", theOneToBePrinted));
				}
			}

		}

		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayJavaObjMonDump(String)");
		return output;
	}

	/***************************************************************************
	 * getThreads
	 * 
	 * return Vector of the Java threads of the current dump
	 **************************************************************************/
	private Vector getThreads() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getThreads");

		DvThread[] threads;
		Vector javaThreads = new Vector();
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.getCurrentDump(), "A");

		try {

			DvProcess[] processes = as.getProcesses();

			for (int procIndex = 0; procIndex < processes.length; procIndex++) {
				threads = processes[procIndex].getThreads();

				for (int thrIndex = 0; thrIndex < threads.length; thrIndex++) {
					if (threads[thrIndex].isJava() == false) {
						DvUtils.writetoTrace("Continue:1 DvObjectsCommands.getThreads non-Java thread");
						continue; //non Java thread
					} else {
						javaThreads.add(threads[thrIndex]);
					}

				}
			}
		} catch (Exception e) {
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getThreads unexpected exception");
		}
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.getThreads");
		return javaThreads;
	}

	/***************************************************************************
	 * threadName
	 * 
	 * @param thrd
	 *            thread, as address space
	 **************************************************************************/
	private static String threadName(DvThread thrd, DvAddressSpace as)
			throws DvAddressException {

		return DvUtils.getThreadName(thrd, as);
	}

	/***************************************************************************
	 * getControlBlockFieldInt
	 * 
	 * This method returns an Int value from the field of a Control Block
	 * 
	 * @param block
	 *            name, FieldName, Address, DvAddressSpace as
	 **************************************************************************/
	private static long getControlBlockFieldInt(String blockName,
			String fieldName, long ctrlBlockAddr, DvAddressSpace as) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getControlBlockFieldInt");

		CTypeObject ctrlBlock = new CTypeObject(blockName, as.createAddress(ctrlBlockAddr), as);

		CTypeObject fieldAddr = ctrlBlock.getField(fieldName);

		long result = 0;

		try {
			result = as.readInt(as.createAddress(fieldAddr.getAddr()));
		} catch (DvAddressException e) {

			theOutput.add("DvAddressException in getControlBlockFieldInt");
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getControlBlockFieldInt");
		}
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.getControlBlockFieldInt");
		return result;
	}

	/***************************************************************************
	 * getControlBlockField
	 * 
	 * This method returns value from the field of a Control Block
	 * 
	 * @param block
	 *            name, FieldName, ControlBlock Address, DvAddressSpace as
	 **************************************************************************/
	private static long getControlBlockField(String blockName,
			String fieldName, long ctrlBlockAddr, DvAddressSpace as) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getControlBlockField");
		CTypeObject ctrlBlock = null;

		ctrlBlock = new CTypeObject(blockName, as.createAddress(ctrlBlockAddr), as);

		CTypeObject fieldAddr = null;

		if (null != ctrlBlock) {
			fieldAddr = ctrlBlock.getField(fieldName);
		} 
		DvAddress field = null;
		if (null != fieldAddr) {
			try {
				field = as.readPointer(as.createAddress(fieldAddr.getAddr()));
			} catch (DvAddressException e) {

				theOutput.add("DvAddressException in getControlBlockField");
				DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getControlBlockField");
			}
		}

		long returnAddr = 0;

		if (null != field) {
			returnAddr = field.getAddressAsLong();
		} else {
			DvUtils.trace(
				"!!! DvObjectsComands:getControlBlockField(): \n  "+
				"Problem finding field \""+ fieldName + "\" in control block \""
				+  blockName+ "\"\n at address: "+ Long.toHexString(ctrlBlockAddr), 0, true);
		}
		
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.getControlBlockField");
		return returnAddr;
	}

	/***************************************************************************
	 * getControlBlockField
	 * 
	 * traverses nested fields i.e. works with "lk.flc" within ctrlBlockAddr ret
	 * field Address
	 * 
	 * @param list
	 *            of field names, ControlBlock Address, DvAddressSpace as
	 **************************************************************************/
	private static long getControlBlockField(String blockName, String fieldName1,
			String fieldName2, long ctrlBlockAddr, DvAddressSpace as) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getControlBlockField");
		long returnAddr = 0;

		CTypeObject ctrlBlock = new CTypeObject(blockName,
				as.createAddress(ctrlBlockAddr), as);

		CTypeObject fieldAddr = ctrlBlock.getField(fieldName1);
		fieldAddr = fieldAddr.getField(fieldName2);

		DvAddress field = null;

		try {
			field = as.readPointer(as.createAddress(fieldAddr.getAddr()));
		} catch (DvAddressException e) {

			theOutput.add("DvAddressException in getControlBlockField");
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getControlBlockField");
		}
		if (null != field) {
			returnAddr = field.getAddressAsLong();
		} else {
			DvUtils.trace("!!! DvObjectsComands:getControlBlockField(): \n"+  
			"  Problem traversing "+"fields \""+ fieldName1 + ":" + fieldName2+"\" in control block \""
				+ blockName + "\"\n"+ " at address: "+ Long.toHexString(ctrlBlockAddr), 0, true);
		}
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.getControlBlockField");
		return returnAddr;
	}

	/***************************************************************************
	 * displayObject
	 * 
	 * arguments - long Address of object
	 **************************************************************************/
	public boolean displayObject(long rawAddrOfTheObject) throws DvAddressException {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObject(long)");
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

		if (!DvUtils.checkAddressInDump(as.createAddress(rawAddrOfTheObject), as)) {
			DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayObject(long) throw(Unable to comply as not a valid address)");
			throw new DvAddressException("Unable to comply as not a valid address");
		}

		if (true == checkForKnownObject(rawAddrOfTheObject - ptrLength)) {
			showObjects(getObjectDetails(rawAddrOfTheObject - ptrLength));
		} else {
			theOutput.add("@ 0x" + Long.toHexString(rawAddrOfTheObject) + " not the start of an object in the heap");
		}
		DvUtils.writetoTrace("Exit:3 DvObjectsCommands.displayObject(long)");
		return false;
	}

	/***************************************************************************
	 * displayObject
	 * 
	 * arguments - String, name of the class instantiated
	 **************************************************************************/
	public boolean displayObject(String classInstance) throws DvAddressException {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObject(String)");
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

		long[] addresses = namesIndexFile.getInstancesForClass(classInstance);

		if (null != addresses) {

			for (int i = 0; i < addresses.length; i++) {
				showObjects(getObjectDetails(addresses[i]));
			}
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayObject(String)");
			return true;
		}

		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayObject(String)");
		return false;
	}

	/***************************************************************************
	 * displayLockedObjects
	 * 
	 * string contains either * or is <BLANK> or [Name1,Name2,Name3..] return
	 * Console view with filtered lockedObjects
	 **************************************************************************/
	public void displayLockedObjects() {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayLockedObjects()");

		Vector classList = new Vector();
		boolean wildCardPresent = false;
		DvDump theDump = DvConsole.theDump;
		initPtrLength();
		is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
		as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");

		// A missing parameter becomes "*", so every locked object is listed.
		if (null == paramString) {
			paramString = "*";
		}

		if (null != paramString) {
			try {
				if (paramString.charAt(0) == '0'
						&& (paramString.charAt(1) == 'x' || paramString
								.charAt(1) == 'X')) {
					//convert hexNumber to decimal 
					long decNumber = 0;
					decNumber = Long.parseLong(paramString.substring(2), 16);
					if (!DvUtils.checkAddressInDump(as.createAddress(decNumber), as)) {
						theOutput.add("Not a valid address");
						returnControl();
						DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayLockedObjects()");
						return;
					}

					// The header one pointer below the user address is checked before it is read.
					if (true == checkForKnownObject(decNumber - ptrLength)) {
						ObjectDetails object = getObjectDetails(decNumber - ptrLength);

						if (object.lock) {
							showLocks(object);
						} else {
							theOutput.add("Object is not locked");
						}
					} else {
						theOutput.add("@ 0x" + Long.toHexString(decNumber) + " not the start of an object in the heap");
					}
					returnControl();
					DvUtils.writetoTrace("Exit:3 DvObjectsCommands.displayLockedObjects()");
					return;
				}
			} catch (NumberFormatException e) {
				theOutput.add("The address is not valid hex");
				returnControl();
				DvUtils.writetoTrace("Exit:4 DvObjectsCommands.displayLockedObjects() the address is not valid hex");
				return;
			} catch (StringIndexOutOfBoundsException e) {
				theOutput.add("The address is not valid     StringIndexOutOfBoundsException:");
				returnControl();
				DvUtils.writetoTrace("Exit:5 DvObjectsCommands.displayLockedObjects() StringIndexOutOfBoundsException: The address is not valid");
				return;
			}

			if (Character.isDigit(paramString.charAt(0))) {
				theOutput.add("Object names must start with letter");
				returnControl();
				DvUtils.writetoTrace("Exit:6 DvObjectsCommands.displayLockedObjects() Object names must start with letter");
				return;
			}

			StringTokenizer st = new StringTokenizer(paramString, ",");
			while (st.hasMoreTokens()) {
				String temp = st.nextToken().trim();
				if (temp.startsWith("*") || (temp.endsWith("*") || temp.startsWith("!"))) {
					wildCardPresent = true;
				}
				classList.add(temp);
			}

		}

		as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");

		//return Class List that is filtered
		if (classList.size() > 0 && wildCardPresent == false) {
			String temp = "";
			for (int i = 0; i < classList.size(); i++) {
				temp = (String) classList.get(i);
				for (int i1 = 0; i1 < lockedObjects.size(); i1++) {
					// Exact names are compared with each locked object's name; each locked object
					// is read once per name given.
					ObjectDetails object = getObjectDetails((Long) lockedObjects.get(i1));
					if (temp.equals(object.objectName)) {
						showLocks(object);
					}
				}
			}
		} else {
			//return filtered class list
			for (int i1 = 0; i1 < lockedObjects.size(); i1++) {
				ObjectDetails object = getObjectDetails((Long) lockedObjects.get(i1));
				boolean filterClass = false;
				if (0 != classList.size()) {
					filterClass = DvUtils.filtrate(object.objectName, classList);
				}
				if (filterClass) {
					showLocks(object);
				}
			}
		}

		returnControl();
		DvUtils.writetoTrace("Exit:7 DvObjectsCommands.displayLockedObjects()");

	}

	/***************************************************************************
	 * displayThreads
	 * 
	 * argument: string contains either * or is <BLANK> or [Name1,Name2,Name3..]
	 **************************************************************************/
	public void displayThreads() {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayThreads");

		Vector classList = new Vector();
		boolean wildCardPresent = false;
		DvDump theDump = DvConsole.theDump;
		initPtrLength();
		is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
		as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");

		if (null == paramString) {

			if (0 == threadList.size())
				//first check if ThreadList is populated
				processThreads();

			for (int i = 0; i < threadList.size(); i++) {
				showThread((ThreadDetails) threadList.elementAt(i));
			}
			theOutput.add("Finished..");

			returnControl();
			DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayThreads");
			return;
		}

		if (null != paramString) {
			StringTokenizer st = new StringTokenizer(paramString, ",");
			while (st.hasMoreTokens()) {
				String temp = st.nextToken().trim();		
				if (temp.startsWith("*") || (temp.endsWith("*")||temp.startsWith("!"))) {
					wildCardPresent = true;
				}
				classList.add(temp);
			}

		}

		if (0 == threadList.size())
			//first check if ThreadList is populated
			processThreads();

		//return Class List that is filtered
		if (classList.size() > 0) {
			ThreadDetails temp;
			String tempName;
			String tempID;
				for (int i = 0; i < threadList.size(); i++) {
					temp = (ThreadDetails) threadList.elementAt(i);

					boolean filterThread = true;
					tempName = temp.getThreadName();
					tempID = temp.getThreadID();
					if (0 != classList.size()) {
						// A thread is shown when either its name or its id matches the pattern
						// list.
						filterThread = (DvUtils.filtrate(tempName, classList)||DvUtils.filtrate(tempID, classList));
					}
					if (filterThread) {
						showThread(temp);
					}
				}
		} 
		returnControl();
		DvUtils.writetoTrace("Exit:8 DvObjectsCommands.displayThreads");
	}

	/*
	 ****************************************************************************
	 *                  Public methods - Command Information
	 ****************************************************************************
	 */


	/**
	 * Displays a listing of registered monitors, along with 
	 * 	their owner and any waiters or enter queue entries.
	 */
	public void displayLockedReg() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayReg");

		int errorCount = 0;
		String evalStr = null;
		boolean filtered = false;
		Vector regFilter = new Vector();
		
		// Without a dump there is nothing to read, so the command ends with a message.
		if (null == DvConsole.theDump) {			// no dump read yet
			theOutput.add("Unable to comply as no Dump opened yet" + "\n"); 
			returnControl();  
	  	DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayReg");
		    return; 
		}
		initPtrLength();

		is64bit = DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(DvConsole.theDump.getArchitecture());

   	as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

   	if (null == paramString) {
   	
			if (!monitorsProcessed) {
				processMonitors();
   		}
				
   		for (int i = 0; i < regMonList.size(); i++) {
   	
				MonDetails monitor = (MonDetails)regMonList.elementAt(i); 
				// showReg returns a Vector, which is added as one element; displayLockedThreads
				// relies on this when it builds the registered-monitor tree.
				theOutput.add(showReg(monitor));
				theOutput.add("");
   		}
   	
			theOutput.add("Finished..");

			returnControl();  
			
			DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayReg");
			return;
		}

   	if (null != paramString) {
			
			StringTokenizer st = new StringTokenizer(paramString, ",");
			while (st.hasMoreTokens()) {
		    evalStr = st.nextToken().trim();
     		if ((evalStr.startsWith("*")) || (evalStr.endsWith("*")) || (evalStr.startsWith("!"))) {
     			filtered = true;
				}
		 		regFilter.add(evalStr);
		  }
		  
		}
			
		if (!monitorsProcessed) {
			processMonitors();
   	}
   	
 		if (regFilter.size() > 0) { 
   		for (int i = 0; i < regMonList.size(); i++) {
   	
				MonDetails monitor = (MonDetails)regMonList.elementAt(i); 

   		
				String objNam = null;								// the monitor name
				String objAdd = null;								// the monitor address
				
				objNam = monitor.getName();
				objAdd = new String("0x" + Long.toHexString(monitor.getAddress()));
   	 		
   	 		boolean partial = true;		// shown unless a filter rejects it
   	 		if (0 != regFilter.size()) {
		  	  partial = false;	
		      if ((DvUtils.filtrate(objNam, regFilter))
    		    	  || (DvUtils.filtrate(objAdd, regFilter))) {
	 	         partial = true;
		      }
		    }
				 							
				if (partial) {
					theOutput.add(showReg(monitor));
					theOutput.add("");
				} 
   		}
   	
		}
		theOutput.add("Finished..");

		returnControl();  
		
		DvUtils.writetoTrace("Exit:8 DvObjectsCommands.displayReg");
		return;
	}

	/**
	 * Search for Deadlocks among Thread List, with Verbose Messages
	 */
	public void findDeadlockVerbose() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.findDeadlockVerbose");
		
		findDeadlock(true);			// Verbose
		
		returnControl();  
		
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.findDeadlockVerbose");
		return;
	}

	/**
	 * Search for Deadlocks among Thread List, no Verbose Messages
	 */
	public void findDeadlock() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.findDeadlock");
		
		findDeadlock(false);	// no verbose
		
		returnControl();  
		
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.findDeadlock");
		return;
	}

	/**
	 * Search for Deadlocks and display the chain of any found
	 */
	public void findDeadlock(boolean verbose) {
   	DvUtils.writetoTrace("Entry:DvObjectsCommands.findDeadlock");

		if (null == DvConsole.theDump) {			// no dump read yet
		  theOutput.add("Unable to comply as no Dump opened yet" + "\n"); 
		  returnControl(); 
   	  DvUtils.writetoTrace("Exit:1 DvObjectsCommands.findDeadlock");
		  return; 
	  }

	  initPtrLength();
	  if (!monitorsProcessed) {
	  	processMonitors();
 		}
		
		if (deadlocks.size() != 0) {
	 			theOutput.add("\n\nDeadlock(s) detected !!!\n");
				displayDeadlockChain(verbose);
		} else {
				theOutput.add("\nNo deadlocks detected\n");
		}  
		
		returnControl();  
		
   	DvUtils.writetoTrace("Exit:2 DvObjectsCommands.findDeadlock");
		return;
	}

	/**
	 * Display Deadlock chain
	 */
	private void displayDeadlockChain(boolean verbose) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayDeadlockChain");
		MonDetails monDet;         //monitor details

		for (int occurrence = 0; occurrence < deadlocks.size(); occurrence++) {
			//format blanks for every level of chain display
			String someBlanks = "  ";
			String moreBlanks = "  ";
			boolean firstOnly = true;
			theOutput.add("\n==============================\n");
			ThreadDetails deadlockThread = (ThreadDetails) deadlocks.elementAt(occurrence);
			ThreadDetails nextDeadlockThread = deadlockThread;
			//traverse the thread chain
			do {
				theOutput.add( someBlanks + "Thread 0x" + nextDeadlockThread.getThreadID() + " \"" +
					nextDeadlockThread.getThreadName() + "\"" );

				//process the thread
				long monitorAddr ;
				if ((monitorAddr = nextDeadlockThread.getWaitMon()) != 0) {
					theOutput.add(someBlanks + moreBlanks + "is waiting to be notified for: ");			
				} else {
					monitorAddr = nextDeadlockThread.getEnterMon();	
					theOutput.add(someBlanks + moreBlanks + "is waiting to enter: ");
				}

				// Wait monitors are stored by monitor address and enter monitors by sys_mon
				// address, so both tables are tried.
				monDet = (MonDetails) monitorsByAddr.get(Long.toHexString(monitorAddr));
				if (monDet == null) {
					monDet = (MonDetails) monitorsBySysmon.get(Long.toHexString(monitorAddr));
				}

				long objAddr = monDet.getObjectAddress();
				// Registered monitors have no object, so the monitor's own address is printed in
				// its place.
				if(objAddr == 0) {
					objAddr = monDet.getAddress();
				}
				theOutput.add(someBlanks + "    (0x" + Long.toHexString(objAddr) + 
					") \"" + monDet.getObjectName() + "\"" );
				theOutput.add(someBlanks + "     which is owned by:\n");
				someBlanks += "  ";
				nextDeadlockThread = nextDeadlockThread.getBlockingThread();
				if (firstOnly) {
					moreBlanks += "which ";
					firstOnly = false;
				}
			} while (nextDeadlockThread != deadlockThread);
			//print a repeat of the deadlock thread
			theOutput.add( someBlanks + "Thread 0x" + nextDeadlockThread.getThreadID() + " \"" +
				nextDeadlockThread.getThreadName() + "\"" );
		}
		theOutput.add("\n==============================\n");
	
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayDeadlockChain");
		return;
	}

	
  /**
   * Helper routine collecting the locking information for the javacore
   * 
   */
	public static Vector lkDumpRoutine() {
      DvUtils.writetoTrace("Entry:DvObjectsCommands.lkDumpRoutine()");
		Vector lkDumpVector = new Vector();
		DvObjectsCommands dvObjects = getCurrentInstance();

      lkDumpVector.addAll(dvObjects.displayMonitorPoolInfo("javacore"));

      if (1 == checkLKGLOBALPTR()) {
        lkDumpVector.addAll(dvObjects.displayMonitorPoolDump("javacore",null));
      } else {
        DvUtils.writetoTrace("Continue:1 DvObjectsCommands.lkDumpRoutine() No locking global pointer displayMonitorPoolDump(\"dis ls\",null)");
      }
      if (1 == checkLKGLOBALPTR()) {
        lkDumpVector.addAll(dvObjects.displaySysMonitorDump("javacore"));
      } else {
        DvUtils.writetoTrace("Continue:2 DvObjectsCommands.lkDumpRoutine() No locking global pointer displaySysMonitorDump(\"dis ls\")");
      }

      lkDumpVector.addAll(dvObjects.displayThreadIdent("javacore"));
      lkDumpVector.addAll(dvObjects.displayJavaObjMonDump("javacore"));
		
      DvUtils.writetoTrace("Exit:1 DvObjectsCommands.lkDumpRoutine()");
	   return lkDumpVector;

	}

	
	/*
	 ****************************************************************************
	 *                                                 
	 *                             helper Routines        
	 ****************************************************************************
	 */

	
	/**
	 * Helper Routine to call the plugin to display Values of the Instance Variables of the Objects
	 * selected
	 */
	 private void showObjects(ObjectDetails object) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.showObjects(ObjectDetails)");

		theOutput.add("\n============================================");
		theOutput.add(object);

		if (null != object) {
 	    theOutput.add(DvClassCommands.getInstanceValues(object.address, object.objectName, DvConsole.theDump, theOutput));
		} else {
 	    theOutput.add(" ---- Null or invalid object ---- ");
		}
		cpr.output(theOutput);
 	 	theOutput.clear();

		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.showObjects(ObjectDetails)");

		return;
	}
	 
	/**
	 * Helper Routine to display monitor information for legacy "DIS LO" command
	 */
	private void showLocks(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.showLocks(ObjectDetails)");

			String className = "";
			if (null != object.className) className = object.className;

			if (object.lock) {
 	 			if (0 == object.shapeBit) {				// flat lock 
 	 				
 	 				if (0 == threadList.size()) {
 	 					processThreads();
             }

             // The flat-lock thread id is looked up in threadsById; with no match the owner lines
             // are omitted but waiters are still listed.
             ThreadDetails ownerThrd = (ThreadDetails) threadsById.get(Long.toHexString(object.threadId));
 
 				if (ownerThrd != null) {
              theOutput.add("");
              theOutput.add("    (0x" + Long.toHexString(object.address) + ") " + 
				                        		object.objectName + " ");
              theOutput.add("        flat locked by " + r("0x"+ownerThrd.getThreadID(),10)
                            + " \"" + ownerThrd.getThreadName() + "\", entry count "
                            + object.entryCount + " " 
                            + className );
            }
 
            // Examine inflated monitor and determine whether there are waiters
			if (!monitorsProcessed) {
				processMonitors();
   		}
         
   			for (int iMon = 0; iMon < inflMonList.size(); iMon++) {
   
				MonDetails monitor = (MonDetails)inflMonList.elementAt(iMon); 
				if ((monitor.getObjectAddress() == object.address) && 0 < monitor.getWaiterSize()) {
                  theOutput.add("            Waiting to be notified:");
                  for (int iWaiter = 0; iWaiter < monitor.getWaiterSize(); iWaiter++) {
                  	
   				    theOutput.add( "               " + r("0x"+monitor.getWaiterThreadID(iWaiter),10)
                  			+ " \"" + monitor.getWaiterName(iWaiter) + "\" ");
                  }
                  
                  }
            }
         } else {	// inflate lock
		      
            theOutput.add("");
 	 			theOutput.addAll(displayMonitorPoolDump("dis lo",object));
         }
 			} else {		// unlocked object
				theOutput.add( "@ 0x"+ Long.toHexString(object.address) + " (" +
 	 				                object.objectName + ") " + className + "          type:" +
           	object.type);
			}

		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.showLocks(ObjectDetails)");
		return;
	}

	/**
	 * Helper routine for displaying Registered monitors
	 */
	private Vector showReg(MonDetails monitor) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.showReg(MonDetails)");

	   Vector regMonVec = new Vector(); 
	
		regMonVec.add("(0x" + Long.toHexString(monitor.getAddress()) + ") " + monitor.getName());
		if (0 != monitor.getOwnerAddress()) {
			regMonVec.add("    owned by thread " + r("0x"+monitor.getOwnerThreadID(),10)+ " \"" + monitor.getOwnerName()+"\"");
		}
			
	  waitAndEnterQ("dis ls", monitor, regMonVec);
			
	  regMonVec.add("");
	  
	  DvUtils.writetoTrace("Exit:1 DvObjectsCommands.showReg(MonDetails)");
	  return regMonVec;
	}

	/**
	 * Helper Routine for displaying Thread information.
	 */
	private void showThread(ThreadDetails thread) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.showThread(ThreadDetails)");

		theOutput.add( r("0x"+thread.getThreadID(),10) + " \"" + thread.getThreadName() + "\"");
 			
		if (!monitorsProcessed) {
			processMonitors();
  	}  	
   		
   	as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

		// set once something was listed, so a blank line goes before the registered monitors
		boolean skipNewline = false;

		boolean first = false;

   	// Waiters are stored by sys_thr address, so the thread is matched through getSysThr.
   	for (int iMon = 0; iMon < inflMonList.size(); iMon++) {
   		
			MonDetails monitor = (MonDetails)inflMonList.elementAt(iMon); 
        
      
			if (0 < monitor.getWaiterSize()) {					
 				for (int iWaiter = 0; iWaiter < monitor.getWaiterSize(); iWaiter++) {
         	if (monitor.getWaiterAddress(iWaiter) == thread.getSysThr()) {
 					  theOutput.add( "    waiting on: (0x" + Long.toHexString(monitor.getObjectAddress()) 
 					  	+  ") " + monitor.getObjectName());
							skipNewline = true;
         	}
        }
      }
   	}

   	// first controls a single "Owns Objects:" header shared by the inflated and flat sections, and
   	// is reset before the registered section gets its own header.
   	first = false;
   	
   	for (int iMon = 0; iMon < inflMonList.size(); iMon++) {
   		
			MonDetails monitor = (MonDetails)inflMonList.elementAt(iMon); 
        
     	long entryCount;
      if (monitor.getOwnerAddress() == thread.getSysThr()) {				
 				entryCount = 0;
				if (4 == DvConsole.theDump.getSystemType()) {
         	entryCount = getControlBlockFieldInt("sys_mon", "monitor_usecount", monitor.getSysMon(), as);
   			} else {
         	entryCount = getControlBlockFieldInt("sys_mon", "entry_count", monitor.getSysMon(), as);
 			}

				if (!first) {
				   theOutput.add( "        Owns Objects:");
					first = true; 
				}

 				theOutput.add( "                infl lock on (0x" + Long.toHexString(monitor.getObjectAddress()) 
 					  	+  ") " + monitor.getObjectName() + " "
      			  	+ ", entry count " + entryCount); 
							
				skipNewline = true;

      }

   	}
   	
	
// lockedObjects
		
		long threadId;
		
		with_flat_lock:
    {
    	// Flat lock owners are matched by thread ident, the form stored in lock words, not by
    	// sys_thr.
    	threadId = thread.getThreadIdent();
	  
	  	boolean createObjectHashTbl = false;
      // Same lazy table creation as the other listings: the creating call fills entries, later
      // calls read them.
      if (null == lockedObjectsByAddr) {
      	createObjectHashTbl = true;
        lockedObjectsByAddr = new Hashtable();
      }

    	for (int i = 0; i < lockedObjects.size(); i++) {
				Object  object;
				Long objectAddr = (Long) lockedObjects.get(i);
				long objAddress = objectAddr.longValue();
				
				if (true == createObjectHashTbl) {
 				  object = getObjectDetails(objAddress);
          lockedObjectsByAddr.put(objectAddr, object);
       	} else {
 				  object   =  (ObjectDetails)lockedObjectsByAddr.get(objectAddr);
				}

 	   		if (((ObjectDetails)object).lock) {
 	 	  	  if (0 == ((ObjectDetails)object).shapeBit) {				// flat lock 
 	 	   		if (((ObjectDetails)object).threadId == threadId) {
         		
   		    		if (!first) {
   						   theOutput.add( "        Owns Objects:");
							   first = true; 
   			    	}

 	 			  	theOutput.add( "          flat lock on (0x" + Long.toHexString(((ObjectDetails)object).address) 
 	 				    	+  ") " + ((ObjectDetails)object).objectName + " "
  		   				  + ", entry count " + ((ObjectDetails)object).entryCount + " ");

				    	skipNewline = true;
  			 	}
				 }
        }
			}
    }

  // Registered monitors get their own header, so first is cleared once more.
  first = false;
   	
   	for (int iMon = 0; iMon < regMonList.size(); iMon++) {
   		
			MonDetails monitor = (MonDetails)regMonList.elementAt(iMon); 
        
      if (monitor.getOwnerAddress() == thread.getSysThr()) {				
              
				long entryCount = 0;
				
       	if (4 == DvConsole.theDump.getSystemType()) {
         	entryCount = getControlBlockFieldInt("sys_mon", "monitor_usecount", monitor.getSysMon(), as);
   			} else {
          entryCount = getControlBlockFieldInt("sys_mon", "entry_count", monitor.getSysMon(), as);
         }
         
 			  if (skipNewline) {
						theOutput.add("");
						skipNewline = false;
 				}
 			
   			if (!first) {
				  theOutput.add( "        Owns Registered Monitors:");
					first = true; 
   			}
 				theOutput.add( "                lock on (0x" + Long.toHexString(monitor.getAddress()) 
 					  	+  ") " + monitor.getName() + " "
      			  	+ ", entry count " + entryCount);
      }
   	}
		theOutput.add("");

		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.showThread(ThreadDetails)");
		return;
	}

	/*
	 ****************************************************************************
	 *                                                 
	 *                         Helper / Utility routines        
	 ****************************************************************************
	 */


	/**
	 * Main driving Routine for traversing all the heaps
	 */
	public static void traverseAllHeaps(JTextArea textOut) {
   	DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseAllHeaps()");

	  if (null == namesIndexFile) openNamesIndexFile();

		totalObjectCount = 0;					// Initialize cummulative Objects on Heaps count	
		totalLockedObjectCount = 0;		// Initialize cummulative Objects on Heaps with locks count
		totalSwappedObjectCount = 0;	// Initialize cummulative Objects on Heaps  which are swapped count	
		totalSwappedObjectLength = 0;	// Initialize cummulative Objects on Heaps  which are swapped - total length

		DvConsole.bHeapTraversalInprogress = true;

  	traverseEveryTLH(textOut);
   	traverseMiddlewareHeap(textOut);
   	traverseTransientHeap(textOut);       
   	traverseSystemHeaps(textOut);
		traverseACSHeap(textOut);
    
    heapsTraversed = true;
    
  	// Marks the index file as fully built, so later runs can open it and skip rewriting names.
  	namesIndexFile.updateMagic();    		  // Indicate the file has been successfully built
  	names_index_built     = true;					  // set the flag
		address_index_built   = true;   				// set this flag too
    
    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseAllHeaps()");
    return;
	}

	

/**
 * helper to get middleware Heap bounds from the JVM date area and calls the heap traversal engine.
 * Updates the global variables on the minimum and maximum addresses of the Middleware heap;
 * 
 * 
 */

	private static void traverseMiddlewareHeap(JTextArea textOut) {
      DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseMiddlewareHeap()");

      int iSegment = 0;
      String finale = "\nTraversing the Middleware heap\n";
      
      if (null == textOut)  {
        theOutput.add(finale);
		    that.cpr.output(theOutput);
        theOutput.clear();
      } else {
        textOut.append(finale);
      } 

      
      startOfMHeap = Long.parseLong(DvUtils.getJVMHint(as,"CURHEAPMIN"),16);
      endOfMHeap   = Long.parseLong(DvUtils.getJVMHint(as,"CURHEAPMAX"),16);

      middlewareH = traverseHeap(startOfMHeap,endOfMHeap
      										,Long.parseLong(DvUtils.getJVMHint(as,"MH_HEAPBASE"),16), "Mid"
      										,(short)-1, textOut);
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseMiddlewareHeap()");
		return;
	}

		/**
		 * helper to call the Heap traversal engine to process transient heap from the JVM date area
		 */

	private static void traverseTransientHeap(JTextArea textOut) {
   	DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseTransientHeap()");
		
   	int iSegment = 0;
   	String finale = "\nTraversing the transient heap \n";
      
    if (null == textOut)  {
      theOutput.add(finale);
	    that.cpr.output(theOutput);
      theOutput.clear();
    } else {
      textOut.append(finale);
    } 
      
  	startOfTransHeap = DvUtils.hexToLong(DvUtils.getJVMHint(as,"TH_HEAPBASE"));
  	endOfTransHeap   = DvUtils.hexToLong(DvUtils.getJVMHint(as,"TH_HEAPLIMIT"));
    
  	transientH = traverseHeap(startOfTransHeap, endOfTransHeap
  														,DvUtils.hexToLong(DvUtils.getJVMHint(as,"MH_HEAPBASE")), "Tra"
  														,(short)-3,  textOut);
  
    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseTransientHeap()");
    return;
	}

    //PRIVATE METHODS ==============================================================

    private static void traverseSystemHeaps(JTextArea lastctl) {
        DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseSystemHeaps()");
        int count = 0;
        int extentIndex = 0;
        
        String messageString = "Traversing the system heaps \n";
        if (lastctl == null){
        	theOutput.add(messageString);
        	that.cpr.output(theOutput);
        	theOutput.clear();
        }
        else{
        	lastctl.append(messageString);
        }
        // used as we traverse heap extents, so we can store info in rangeArrray
        Vector rangeVector = new Vector();
        // If the rangeArray is not null, fill the vector with the data from the array
        if (rangeArray != null) {
            int temp = rangeArray.length;
            for (int i = 0; i < rangeArray.length; i++) {
                rangeVector.add(new Range(rangeArray[i][0], rangeArray[i][1], rangeArray[i][2]));
            }
        }
        // Get the address space for the thread and the JVM control block pointer
        DvAddressSpace as = (DvAddressSpace) (DvUtils.getAPT(DvConsole.theDump, "A"));
        DvAddress jvmControlBlockAddr = as.createAddress(DvUtils.hexToLong(DvUtils.getJVMHint(as, "STGLOBALPTR")));

        DvAddress nullAddr = as.createAddress(0L);

        long mh_heapbase = DvUtils.hexToLong(DvUtils.getJVMHint(as, "MH_HEAPBASE"));
        // The chain of control blocks: STGlobal to StorageJab to the current heap_extent_info.
        long storageJab = getControlBlockField("STGlobal", "st_jab", jvmControlBlockAddr.getAddressAsLong(), as);
        DvAddress savedHeapExtent = as.createAddress(getControlBlockField("StorageJab", "system_heap_this_extent", storageJab, as));

        // Traverse the saved heap extent.
        if ((0L != savedHeapExtent.getAddressAsLong()) && (DvUtils.checkAddressInDump(savedHeapExtent, as))) {
            long min = getControlBlockField("heap_extent_info", "base", savedHeapExtent.getAddressAsLong(), as);
            long max = getControlBlockField("StorageJab", "system_heap_next", storageJab, as);
            rangeVector.add(new Range(min, max, -1));
            // Only the first extent uses banding -4, so only its objects go into
            // systemHeapHashByAddr; later extents fall into acsHeapHashByAddr, and
            // checkForKnownObject accepts both.
            count += traverseHeap(min, max, mh_heapbase, "Sys " + extentIndex, (short) (-4 - extentIndex), lastctl);
            extentIndex = extentIndex + 1;
        }

        // traverse the rest of the linked list looking for more extents
        DvAddress nextHeapExtent = as.createAddress(getControlBlockField("heap_extent_info", "prev", savedHeapExtent.getAddressAsLong(), as));

        // Stops at a zero link or a link outside the dump.
        while (true) {
            // Check the address.
            if ((0L == nextHeapExtent.getAddressAsLong()) || !(DvUtils.checkAddressInDump(nextHeapExtent, as))) {
                break;
            }

            long min = getControlBlockField("heap_extent_info", "base", nextHeapExtent.getAddressAsLong(), as);
            long max = getControlBlockField("heap_extent_info", "limit", nextHeapExtent.getAddressAsLong(), as);

            rangeVector.add(new Range(min, max, -1));
            count += traverseHeap(min, max, mh_heapbase, "Sys " + extentIndex, (short) (-4 - extentIndex), lastctl);
            extentIndex = extentIndex + 1;
            nextHeapExtent = as.createAddress(getControlBlockField("heap_extent_info", "prev", nextHeapExtent.getAddressAsLong(), as));
        }

        // Sort the list of ranges and store in rangeArray.
        int[] sortedIndex = sortRanges(rangeVector);

        if (sortedIndex != null) {
            int length = rangeVector.size();
            rangeArray = new long[length][3];
            Range theRange;

            for (int i = 0; i < length; i++) {
                theRange = (Range) (rangeVector.get(sortedIndex[i]));
                rangeArray[i][0] = theRange.start;
                rangeArray[i][1] = theRange.end;
                rangeArray[i][2] = theRange.index;
            }
        }

        systemH = count;

        DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseSystemHeaps()");

    } //traverseSystemHeaps

    // walks the list of loaded ACS classes and processes each class object
    private static void traverseACSHeap(JTextArea lastctl) {
        DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseACSHeap()");
        DvDump theDump = DvConsole.theDump;
        int count = 0;

        DvAddressSpace as = (DvAddressSpace) (DvUtils.getAPT(theDump, "A"));
        int pointerSize = as.pointerSize();

        DvUtils.is64BitSystem(theDump.getArchitecture());

        // Retrieve the address of the linked class list that is stored in the dump
        String memberStart = DvUtils.getJVMHint(DvUtils.jvmFromThreadId(((DvThread) (DvUtils.getAPT(DvConsole.theDump, "T"))).id()), "LOADEDACSCLASSES");

        if (null != memberStart) {
            long current_start = DvUtils.hexToLong(memberStart);
            try {
                DvUtils.writetoTrace("  current_start = " + Long.toHexString(current_start));
                long contents = 0x0L;
                if (0x0L != current_start) {
                    contents = DvUtils.getFieldAddress(current_start, new String[]{"Hjava_lang_Class", "obj"}, as);
                }
                while (0x0L != contents) {
                    // the object header sits one pointer before the class
                    long objectStart = current_start - pointerSize;
                    long theClass = contents;

                    // stop at the first class that is not shared
                    if (as.readInt(as.createAddress(DvUtils.getFieldAddress(theClass, new String[]{"Classjava_lang_Class", "shared_class_id"}, as))) != 0) {
                        break;
                    }

                    boolean isSwapped = false;
                    long len;
                    try {
                        if (is64bit) {
                            long objectLength = as.readLong(as.createAddress(objectStart));
                            // bit 0 is 1 if the object is swapped out
                            if (1L == (objectLength & 0x1)) {
                                isSwapped = true;
                            }
                            // The mask clears the low three bits and the top two bits, e.g. a
                            // 64-bit word 0x31 gives length 0x30 with the swapped bit set.
                            len = (objectLength & 0x3ffffffffffffff8L);
                        } else {
                            long objectLength = as.readInt(as.createAddress(objectStart));
                            // bit 0 is 1 if the object is swapped out
                            if (1L == (objectLength & 0x1)) {
                                isSwapped = true;
                            }
                            // 32-bit form of the same mask: 0x29 gives length 0x28 and swapped.
                            len = (objectLength & 0x3ffffff8L);
                        }
                    } catch (DvAddressException e) {
                        DvUtils.trace("DvAddressException during traverseACSHeap (objLength calculation)\n" + "ACS Heap Traversal terminated.", 0, true);
                        return;
                    }
                    // Banding -2 sends the object to acsHeapHashByAddr; no allocation bit is
                    // tested.
                    processFoundObject(objectStart, false, (short) -2, len, isSwapped);
                    if (isSwapped) {
                        totalSwappedObjectCount++;
                        totalSwappedObjectLength += len;
                    }
                    count++;

                    // move on to the next class in the list
                    contents = DvUtils.getPtrFromPtr(theDump, as, DvUtils.getFieldAddress(theClass, new String[]{"MirroredClassData", "memory_table"}, as));
                    current_start = contents;
                    if (0x0L != contents) {
                        contents = DvUtils.getFieldAddress(contents, new String[]{"Hjava_lang_Class", "obj"}, as);
                    }
                }
            } catch (DvAddressException e) {
                DvUtils.trace("DvAddressException during traverseACSHeap\n" + "current_start: 0x" + Long.toHexString(current_start) + "\n" + "ACS Heap Traversal terminated", 0, true);
                return;
            }

            // acsH is updated only on this normal exit; the exception paths return with the
            // previous value.
            acsH = count;
            DvUtils.writetoTrace("Exit: DvObjectsCommands.traverseACSHeap() :" + count);
            return;
        }
        DvUtils.trace("Unable to find hint for LOADEDACSCLASSES\n" + "Possible error in control block analysis\n" + "ACS Heap Traversal terminated", 0, true);
    }//traverseACSHeap

    /**
     * Walks a contiguous heap from min to max. Each header word gives the object's length, with
     * bit 0 marking a swapped object, and the walk advances by that length, e.g. on 32-bit a
     * header 0x29 at 0x1000 gives length 0x28 and the next header at 0x1028. Returns the number of
     * objects processed.
     */
    private static int traverseHeap(long min, long max, long mhHeapBase, String type, short banding, JTextArea lastctl) {
        DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseHeap() - " + type);
        int count = 0;
        int lastPrintAt = 0;
        String theString;
        DvConsole.theDump.getArchitecture();
        long len = 0;
        DvAddressSpace as = (DvAddressSpace) (DvUtils.getAPT(DvConsole.theDump, "A"));
        boolean doAllocbitCheck = false;
        // Nothing is walked unless min is readable and the range is not empty; a max outside the
        // dump is only traced and the walk goes on.
        if (DvUtils.checkAddressInDump(as.createAddress(min), as) && (min != max)) {
            if (!(DvUtils.checkAddressInDump(as.createAddress(max), as))) {

                theString = "DvObjectsCommands.traverseHeap() max=" + Long.toHexString(max) + " value not in heap";
                DvUtils.writetoTrace("Continue:1 " + theString);
            }

            long pageEnding = min;

            // in these heaps an object is only processed when its allocbit is set
            if (type.compareToIgnoreCase("MIDDLEWARE") == 0 || type.compareToIgnoreCase("TRANSIENT") == 0 || type.compareToIgnoreCase("MID") == 0 || type.compareToIgnoreCase("TRA") == 0) {
                doAllocbitCheck = true;
            }

            while (pageEnding < max) {
                boolean isSwapped = false;
                try {
                    if (is64bit) {
                        long objectLength = as.readLong(as.createAddress(pageEnding));
                        // bit 0 is 1 if the object is swapped out
                        if (1L == (objectLength & 0x1)) {
                            isSwapped = true;
                        }
                        len = objectLength & 0x3ffffffffffffff8L;
                    } else {
                        long objectLength = as.readInt(as.createAddress(pageEnding));
                        // bit 0 is 1 if the object is swapped out
                        if (1L == (objectLength & 0x1)) {
                            isSwapped = true;
                        }
                        len = objectLength & 0x3ffffff8L;
                    }
                } catch (DvAddressException e) {
                    theString = "DvAddressException in traverseHeap";
                    if (lastctl == null){
	                    theOutput.add(theString);
                    }
                    else{
                    	lastctl.append(theString);
                    }
                    DvUtils.writetoTrace("Exit:3 DvObjectsCommands.traverseHeap() DvAddressException");
                    return count;
                }
                // A length of zero would never advance, so zero or negative lengths end the walk
                // as heap corruption.
                if (len > 0x0) {
                    //If do_allocbit_check flag is set, check bit of allocbit array corresponding
                    //to 'page_end'. Don't process object if bit isn't set.
                    if (!doAllocbitCheck || checkAllocbit((pageEnding - mhHeapBase), as)) {
                        boolean retCode = processFoundObject(pageEnding, doAllocbitCheck, banding, len, isSwapped);
                        count++;
                        if (isSwapped) {
                            totalSwappedObjectCount++;
                            totalSwappedObjectLength += len;
                        }
                        // processFoundObject returns false when the known-object bit was already
                        // set, and the walk stops at that point.
                        if (!retCode) {
                            pageEnding = max; // stop the traversal
                        }
                    }
                    // Progress every 5000 objects; e.g. min 0x1000, max 0x5000 and current 0x3000
                    // gives (0x2000 × 100) / 0x4000 = 50 percent.
                    if (count >= lastPrintAt + 5000) {
                        long complete = (((pageEnding - min) * 100) / (max - min));
                        theString = "\n  " + DvUtils.getTime() + " " + count + " objects processed...(" + complete + "% of range scanned so far)";
                        if (lastctl == null){
                            that.cpr.output(theString);
                        }
                        else{
                        	lastctl.append(theString);
                        }
                        lastPrintAt = count;
                    }
                } else {
                    // len <= 0
                    theString = "Exit:4 DvObjectsCommands.traverseHeap() Reached a point in the heap (" + Long.toHexString(pageEnding) + ")\n" +
                            " where the object length is 0 or less (" + Long.toHexString(len) + ")\n" +
                            "This suggests a corrupted heap and should be investigated!!!\n";
                    DvUtils.trace(theString, 0, true);
                    // Setting pageEnding to max ends the loop even after the length is added
                    // below.
                    pageEnding = max;
                }
                pageEnding = pageEnding + len;
            } // while
            that.cpr.output(theOutput);
            theOutput.clear();
            theString = "\t\n" + type + " traversal finished - " + count + " objects\n";
            if (lastctl == null){
            	that.cpr.output(theString);
            }
            else{
            	lastctl.append(theString);
            }
            DvUtils.writetoTrace("Exit:4 DvObjectsCommands.traverseHeap()");
            return count;

        } else {//if DvUtils
            theString = "Event traverseHeap min value not in dump";
            if (lastctl == null){
	            theOutput.add(theString);
            }
            else{
            	lastctl.append(theString);
            }
            DvUtils.writetoTrace("Exit:2 DvObjectsCommands.traverseHeap() error with min=" + Long.toHexString(min) + " max=" + Long.toHexString(max) + " value");
            return count;
        }
    }//traverseHeap()

    //Traverse the thread local heaps of every Java thread in the current JVM.
    private static void traverseEveryTLH(JTextArea lastctl) {
        DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseEveryTLH()");
        int count = 0;
        javaThreadsWithoutTLH = 0;
        javaThreadsWithTLH = 0;
        javaThreadsWithoutTHTLH = 0;
        javaThreadsWithTHTLH = 0;

        if (DvConsole.theDump == null) {
            theOutput.add("Unable to comply as no Dump opened yet\n");
            DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseEveryTLH()");
            return;
        }
        as = (DvAddressSpace) (DvUtils.getAPT(DvConsole.getCurrentDump(), "A"));

        String messageString = "\nTraversing Thread Local Heaps \n";
        if (lastctl == null){
        	theOutput.add(messageString);
        	that.cpr.output(theOutput);
            theOutput.clear();
        }
        else{
        	lastctl.append(messageString);
        }

        //used as we traverse each tlh range, so we can store info in rangeArrray
        Vector rangeVector = new Vector();

        try {
            DvProcess[] theProcs = as.getProcesses();

            for (int i = 0; i < theProcs.length; i++) {
                DvThread[] theThreads = theProcs[i].getThreads();

                for (int j = 0; j < theThreads.length; j++) {

                    DvThread t = theThreads[j];

                    if (!t.isJava()) {
                        if (verboseTLH) {
                            messageString = "        " + t + " non-Java thread";
                            if (lastctl == null){
                            	theOutput.add(messageString);
                            }
                            else{
                            	lastctl.append(messageString);
                            }
                        }
                        continue;
                    }
                    boolean test = DvUtils.threadWithinCurrentJVM(t);
                    if (test == true) {
                        // j is the thread's position in its process thread array; it is stored as
                        // the range index, and establishHeapName and whatIs use it to find the
                        // thread again.
                        count += traverseOneTLH(t, j, rangeVector, lastctl);
                    }
                } // j Threads loop
            } // i Processes loop
        }//try
        catch (Exception e) {
            messageString = "*** Exception received while traversing TLH - " + e.getMessage();
            if (lastctl == null){
            	theOutput.add(messageString);
                that.cpr.output(theOutput);
                theOutput.clear();
            }
            else{
            	lastctl.append(messageString);
            }
            e.printStackTrace();
        }

        int length = rangeVector.size();
        // With no thread local ranges, rangeArray keeps its previous value, null after reset.
        if (length != 0) {

            rangeArray = new long[length][3];
            Range theRange;

            for (int i = 0; i < length; i++) {
                theRange = (Range) (rangeVector.get(i));
                rangeArray[i][0] = theRange.start;
                rangeArray[i][1] = theRange.end;
                rangeArray[i][2] = theRange.index;
            }
        }
        messageString = "\n        " + javaThreadsWithoutTLH + " of " + (javaThreadsWithTLH + javaThreadsWithoutTLH) +
                " java threads did not have TLH cache blocks\n" + "        " + javaThreadsWithoutTHTLH +
                " of " + (javaThreadsWithTHTLH + javaThreadsWithoutTHTLH) + " java threads did not have TH-TLH cache blocks\n" +
                "TLH finished - " + count + " objects\n";
        if (lastctl == null){
        	theOutput.add(messageString);
        	that.cpr.output(theOutput);
            theOutput.clear();
        }
        else{
        	lastctl.append(messageString);
        }

        threadLocalH = count;
        DvUtils.writetoTrace("Exit:2 DvObjectsCommands.traverseEveryTLH()");
    }

    /**
     * One address range with an owner index: -1 for a system heap extent, otherwise a thread
     * position.
     */
    private static class Range {
        protected long start;
        protected long end;
        protected long index;

        protected Range(long start, long end, long index) {
            this.start = start;
            this.end = end;
            this.index = index;
        }
    }

	/**
	 * Traverse the MH and TH thread local heaps (TLHs) of one thread, found
	 * through the thread's execenv, and record their ranges.
	 *
	 * @return the number of objects found
	 */
	private static int traverseOneTLH(DvThread thread, int inThreadNumber, Vector ranges, JTextArea dvTextArea) {
        DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseOneTLH()");
        int numObjects = 0;
        Object tmpObject = null;
        long cacheBlk = 0;
        long cacheSz = 0;
        long cacheOrigSz = 0;
        int firstLoop = 0;
        int lastLoop = 1;

		long cacheBlkLimit;
		if (DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture())) {
			// The mask keeps bits 3 to 61 (bits 3 to 29 on 32-bit), matching the length masks used
			// elsewhere.
			cacheBlkLimit = 0x3FFFFFFFFFFFFFF8L;
		} else {
			cacheBlkLimit = 0x3FFFFFF8L;
		}

		// get "as"
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
		CTypeObject exEnv = new CTypeObject("execenv", thread.eeAddress(), as);
		if (exEnv == null || as == null || thread == null) {
			String aString = "        *** Warning: Unable to process TLH for thread - unexpected NULL variable";
			if (null == dvTextArea) {
				theOutput.add(aString);
				that.cpr.output(theOutput) ;
				theOutput.clear();
			} else {
				dvTextArea.append(aString);
			}
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseOneTLH(DvThread, int, Vector)");
			return 0;
		}

		if (thread.eeAddress().getAddressAsLong() == 0) {
			// No execenv for this thread, so nothing to traverse
			DvUtils.writetoTrace("Exit:2 DvObjectsCommands.traverseOneTLH(DvThread, int, Vector) Warning: ee address is ZERO - thread ignored.");
			return 0;
		}

        for (int i=firstLoop; i<=lastLoop ; i++) {
			CTypeObject tc;
            String typeCacheName; //MH- or TH- prefix for use in messages
            if (i==0) {
                typeCacheName = "MH-"; //Normal TLH
                tc = exEnv.getField("alloc_cache.c.tc"); // thread cache
            } else {
                typeCacheName = "TH-"; //TH TLH
                tc = exEnv.getField("TH_alloc_cache.c.tc"); // thread cache
        }
        // get cacheBlk
			if (tc == null) {
				String aString = "*** Error: Unable to get tc in DvObjectsCommands.traverseOneTLH()";
				if (null == dvTextArea) {
					theOutput.add(aString);
					that.cpr.output(theOutput) ;
					theOutput.clear();
				} else {
					dvTextArea.append(aString);
				}
			} else {
				CTypeObject cacheBlockCType = tc.getField("cache_block");
				CTypeObject cacheSzAddr = tc.getField("cache_size");
				CTypeObject cacheOrigSzAddr = tc.getField("cache_orig_size");
				CTypeObject cacheBusyAddr = tc.getField("cache_busy");
    
				if (cacheBlockCType == null || cacheSzAddr == null
					|| cacheOrigSzAddr == null || cacheBusyAddr == null) {
					String aString = "*** Error: Unexpected NULL variable in DvObjectsCommands.traverseOneTLH()";
					if (null == dvTextArea) {
						theOutput.add(aString);
						that.cpr.output(theOutput) ;
						theOutput.clear();
					} else {
						dvTextArea.append(aString);
					}
				} else {
					String tmpName;
					try {
						DvAddress tmpAddr = as.readPointer(as.createAddress(cacheBlockCType.getAddr()));
						if (null == tmpAddr) {
							cacheBlk = 0;
							DvUtils.trace("*** Unexpected event while getting cache block for " + typeCacheName + "TLH\n"
								+ " thread id is " + thread.id() + "(" + DvUtils.getThreadName(thread,as) + ")\n"
								+ "The Address pointed to by the cache_block was 0.\n"
								+ "Might be worthy of further investigation", 0, true);
						} else {
							cacheBlk = tmpAddr.getAddressAsLong();
						}
						if (0L == cacheBlk) {
							// if the cache has no objects, it will be 0
							// do some maintenance and move onto the next cache
							if (i==0) {
								javaThreadsWithoutTLH++;
							} else {
								javaThreadsWithoutTHTLH++;
							}
							// Moves on to the next pass, so a thread without an MH cache is still
							// checked for a TH cache.
							continue;
						} else {
							tmpName = "        " + typeCacheName + "TLH cache block located for thread with execenv=0x" + Long.toHexString(exEnv.getAddr());
                                if (null == dvTextArea) {
                                        theOutput.add(tmpName);
                                } else {
                                        dvTextArea.append(tmpName) ;
                                }
							if (i==0) {
								javaThreadsWithTLH++;
							} else {
								javaThreadsWithTHTLH++;
							}
						}
						cacheSz = as.readInt(as.createAddress(cacheSzAddr.getAddr()));
						cacheOrigSz = as.readInt(as.createAddress(cacheOrigSzAddr.getAddr()));
						ranges.add(new Range(cacheBlk, (cacheBlk + cacheOrigSz),
							inThreadNumber));
					} catch (Exception e) {
						tmpName = "*** Unexpected exception while getting cache block for " + typeCacheName + "TLH : thread id is "
							+ thread.id() + "(" + DvUtils.getThreadName(thread,as) + ")\n"
							+ "    Exception type = " + e.getMessage();
						if (null == dvTextArea) {
								theOutput.add(tmpName);
								that.cpr.output(theOutput) ;
								theOutput.clear();
						} else {
								dvTextArea.append(tmpName) ;
						}
						e.printStackTrace();
					}

					// Equal sizes mean no objects lie between cacheBlk+cache_size and the end of
					// the block.
					if (cacheOrigSz == cacheSz) {
						// The TLH is empty
						if (verboseTLH) {
							String aString = "        Nothing in "
								+ typeCacheName + "TLH for Thread " + "(" + thread
								+ ")";
							if (null == dvTextArea) {
								theOutput.add(aString);
							} else {
								dvTextArea.append(aString);
							}
						}
					} else {
						if (verboseTLH) {
							String aString = "        Objects in "
								+ typeCacheName + "TLH for Thread " + "(" + thread
								+ ")";
							if (null == dvTextArea) {
								theOutput.add(aString);
							} else {
								dvTextArea.append(aString);
							}
						}
						// E.g. block 0x10000, original size 0x1000 and size 0x400 give objects
						// from 0x10400 up to 0x11000.
						long objsBeginAddr = cacheBlk + cacheSz;
						int busyFlag = 0;
						long objFirstWordValue = 0L;
						try {
						    busyFlag = as.readInt(as.createAddress(cacheBusyAddr.getAddr()));

						    // First word of the objects area; if it is 0 the objects are not walked
						    objFirstWordValue = as.readPointer(as.createAddress(objsBeginAddr)).getAddressAsLong() & cacheBlkLimit;
						} catch (DvAddressException eoDvAddressException) {
						}
						if (verboseTLH) {
							String aString = "        " + typeCacheName + "TLH objects begin at : 0x" + Long.toHexString(objsBeginAddr);
							if (null == dvTextArea) {
								theOutput.add(aString);
							} else {
								dvTextArea.append(aString) ;
							}
						}
						// A zero first word means the area holds no complete object, so the block
						// is skipped and the cache_busy flag is reported.
						if (0L != objFirstWordValue) numObjects += traverseOneTLHCacheBlock(thread,
							  objsBeginAddr,
							  (cacheBlk + cacheOrigSz),
							  typeCacheName, dvTextArea);
						else {
							// first word of objects in cache is empty, so explain why the TLH is ignored
							String aString = "      TLH starting at 0x" + Long.toHexString(cacheBlk)
								+ " ignored \n     Dump may well have been taken while "
								+ "this thread was in process of allocating object\n"
								+ "        " + typeCacheName + "TLH objects begin at : 0x" + Long.toHexString(objsBeginAddr);
							if (0 != busyFlag) aString += "\n   cache_busy flag was set (EXPECTED)";
							else aString += "\n   cache_busy flag was NOT set (NOT EXPECTED)!!!";
							if (null == dvTextArea) {
								theOutput.add(aString);
							} else {
								dvTextArea.append(aString);
							}
						}
					}
				}
			}
		}
        DvUtils.writetoTrace("Exit:3 DvObjectsCommands.traverseOneTLH(DvThread, int, Vector)");
		return numObjects;
	}

	/**
	 * Traverse one TLH cache block that contains Java objects
	 *
	 * @param thread
	 * @param addr
	 * @param top
	 * @param typeCache
	 * @param dvTextArea
	 */
	private static int traverseOneTLHCacheBlock(DvThread thread, long addr, long top, 
                String typeCache, JTextArea dvTextArea) {
        DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseOneTLHCacheBlock(DvThread,long,long,String)");
        int processed = 0;
        Object tmpObject = null;

		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

		// The low bit of the header word marks a swapped object
		long mask = 1L;
		long addressMask = 0x3FFFFFF8L;

		if (DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture())) {
			addressMask = 0x3FFFFFFFFFFFFFF8L;
		}
		try {
			while (addr < top) {

				long locknflags = 0L;
				long methods = 0L;
				long lkReserved = 0L;
				long len = 0L;
				CTypeObject object = null;
				boolean tst = false;
				try {
					len = (as.readPointer(as.createAddress(addr))
						.getAddressAsLong());
					if (1L == (len & mask)) {
						tst = true;
					}

					len &= addressMask;
					if (0L == len) {
						break;
					}
					object = new CTypeObject("Hjava_lang_Object",
						as.createAddress(addr + ptrLength), as);
					CTypeObject tmpObj = object.getField("locknflags");
					// Only the low 32 bits of the read word are kept, since the lock word is 32
					// bits.
					locknflags = (as.readPointer(as.createAddress(tmpObj
						.getAddr())).getAddressAsLong()) & 4294967295L;
					tmpObj = object.getField("methods");
					methods = (as.readPointer(as.createAddress(tmpObj.getAddr()))
						.getAddressAsLong());
					tmpObj = object.getField("obj");
					lkReserved = (as.readPointer(as.createAddress(tmpObj.getAddr()))
						.getAddressAsLong());
				} catch (DvAddressException e) {
                    String aString = "*** Unexpected exception processing an object in " + typeCache
                        + "TLH\n" + "    objPointer=" + addr;
                    if (null == dvTextArea) {
    					theOutput.add(aString);
    					that.cpr.output(theOutput) ;
	                    theOutput.clear();
                    } else {
                        dvTextArea.append(aString);
                    }
					e.printStackTrace();
				}

				boolean isArray = false;
				// Bit 1 of the lock word is the array flag, as processTypes also reads it.
				if ((locknflags & 2L) != 0L) {
					isArray = true;
				}

				ObjectDetails details = new ObjectDetails();
				details.methods = methods;
				details.obj = lkReserved;
				details.heapName = typeCache + "TLH:0x"
					+ Long.toHexString(thread.eeAddress().getAddressAsLong());
				details.length = len;
				details.address = object.getAddr();
				details.locknflags = locknflags;

				details = processData(details);

				String type = details.type;
				if (verboseTLH) {
					if (isArray == true) {
						String aString = "            Array  @ 0x"
							+ Long.toHexString(addr + ptrLength)
							+ " (length=0x" + Long.toHexString(len) + ") - "
							+ type + "[" + methods + "]";
						if (null == dvTextArea) {
							theOutput.add(aString);
						} else {
							dvTextArea.append(aString) ;
						}
					} else {
						String aString = "            Object @ 0x"
							+ Long.toHexString(addr + ptrLength)
							+ " (length=0x" + Long.toHexString(len) + ") - "
							+ type;
						if (null == dvTextArea) {
							theOutput.add(aString);
						} else {
							dvTextArea.append(aString);
						}
					}
				}
				if (verboseTLH) {
					String aString = "            *** putting: "
						+ Long.toHexString(addr + ptrLength) + ", "
						+ totalObjectCount;
					if (null == dvTextArea) {
						theOutput.add(aString);
					} else {
						dvTextArea.append(aString);
					}
				}

				// Passed as middleware so flipEAB marks the object in the known-object bitmap;
				// banding 0 is recorded for the names index.
				processFoundObject(addr, true, (short) 0, len, tst);

				processed++;

				if (tst) {
					totalSwappedObjectCount++;
					totalSwappedObjectLength += len;
				}

				// Steps to the next header; e.g. length 0x20 at 0x10400 goes to 0x10420.
				addr += len;
			}
		} catch (Exception e) {
            String aString = "*** Unexpected exception recieved while examining items on " + typeCache + "TLH\n"
                + "  Thread=" + thread + ", objectPointer=" + addr
                + ", endOfCacheBlock=" + top;
			if (null == dvTextArea) {
				theOutput.add(aString);
				that.cpr.output(theOutput);
				theOutput.clear();
			} else {
				dvTextArea.append(aString);
			}
			e.printStackTrace();
		}
        DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseOneTLHCacheBlock(DvThread,long,long,String)");
        return processed;
	}

	/**
	 *     Function to work out the object details for an object table entry
	 */
	private static ObjectDetails processData(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processData(ObjectDetails)");

		object.type = processTypes(object);
		object.lock = false;
		object.lkSharedClassLockFlags = false;

		long sharedflg = object.locknflags & 0xFFFFFF00L;

		if (sharedflg == 0xFFFFFF00L) {
			// possible shared class lock word found on contention queue
			object.lkSharedClassLockFlags = true;
		}

		if ((0L == object.locknflags) || (sharedflg == 0xFFFFFF00L)) {
														// If the object has
														// no locks...
			object.entryCount = 0L;
			object.threadId = 0L;
			object.monitorIndex = 0L;
			object.inflMon = 0L;
			object.lock = false;
		} else {
			object.shapeBit = processShapeBit(object); // get  shape bit -
														// distinguishes
														// between 2 lock types
			if (object.shapeBit == 0L) {
				object.entryCount = processEntryCount(object); // get number of
						// lock entries on this

				object.threadId = processThreadId(object);
			} else {
				object.monitorIndex = processMonitorIndex(object);

				object.inflMon = processInflMon(object);
			}

			// Any non-zero thread, count or index marks the object locked; a word with only flag
			// bits stays unlocked.
			if ((0L != object.threadId)
				|| (0L != object.entryCount)
				|| (0L != object.monitorIndex)) {
				object.lock = true;
			}
		}

		object.objectName = processObjectName(object);
		object.className = processClassName(object);
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processData(ObjectDetails)");
		return object;
	}

	/**
	 * Gets the shape bit (bit 31) from the locknflags.
	 *
	 * If the shape bit is on, bits 8-30 hold the inflated monitor index.
	 * If it is off, bits 8-15 hold the entry count and bits 16-30 the
	 * thread id.
	 *
	 * @return shapeBit
	 */
	private static long processShapeBit(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processShapeBit(ObjectDetails)");
		long shapeBit;

		shapeBit = (object.locknflags >> 31) & 1;
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processShapeBit(ObjectDetails) 32bit");
		return shapeBit;
	}

	/**
	 * Bits 8 to 15; e.g. 0x00050300 gives 3.
	 */
	private static long processEntryCount(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processEntryCount(ObjectDetails)");
		long entryCount = (object.locknflags >> 8) & 255;

		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processEntryCount(ObjectDetails)");
		return entryCount;
	}

	/**
	 * Bits 16 to 30, 15 bits; e.g. 0x00050300 gives 5.
	 */
	private static long processThreadId(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processThreadId(ObjectDetails)");

		long threadId = (object.locknflags >> 16) & 32767;

		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processThreadId(ObjectDetails)");
		return threadId;
	}

	/**
	 * Bits 8 to 30, 23 bits; e.g. 0x80000A00 gives 0x80000A masked with 0x7FFFFF, that is 10.
	 */
	private static long processMonitorIndex(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitorIndex(ObjectDetails)");
		long inflatedMonitorIndex = (object.locknflags >> 8) & 8388607;
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processMonitorIndex(ObjectDetails)");
		return inflatedMonitorIndex;
	}

	/**
	 * Turns the inflated monitor index into the infl_mon address by reading the table entry at
	 * table + ptrLength × index; e.g. table 0x2000 on 64-bit with index 10 reads the pointer at
	 * 0x2050. Returns 0 when the lock and DG global hints are equal or the entry cannot be read.
	 */
	private static long processInflMon(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processInflMon(ObjectDetails)");
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
		long inflMonVal = 0;
		long inflReferenceAddr = 0;
		initPtrLength();
		long lkDataPtr = Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"), 16);
		if (lkDataPtr == Long.parseLong(DvUtils.getJVMHint(as, "DGGLOBALPTR"), 16)) {
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflMon(ObjectDetails) lk:dataP==dg:dataP");
			return 0;
		}
		long objAddr = object.address;
		try {
			long tmpValue = getControlBlockField("_lkgldata",
				"micb", lkDataPtr, as); //get monitor index control block
	    			getControlBlockFieldInt("monitor_index_cb_t",
	    			"count", tmpValue, as); // get the number of items
	    			long tmpValue1 = getControlBlockFieldInt("monitor_index_cb_t",
	    			"size", tmpValue, as); //get the size of each item
	    			tmpValue1 = getControlBlockField("monitor_index_cb_t",
	    			"table", tmpValue, as); // get the table address
	    			// index into the table to find the inflated monitor's pointer
	    			long inflRefAddr = tmpValue1 + (ptrLength * object.monitorIndex) ;
	    			DvAddress inflAddr = as.createAddress(inflRefAddr) ;
	    			DvAddress aAddr = as.readPointer(inflAddr) ;
	    			if (aAddr != null) inflReferenceAddr = aAddr.getAddressAsLong() ;

        }catch (DvAddressException e0) {
			theOutput.add("DvAddressException in processInflMon");
            DvUtils.writetoTrace("Contine:1 DvObjectsCommands.processInflMon(ObjectDetails) DvAddressException");
        }
        catch (NumberFormatException e1){
			theOutput.add("DvNumberFormatException in processInflMon");
			theOutput.add("Possible cause by not having hints setup properly");

            DvUtils.writetoTrace("Contine:2 DvObjectsCommands.processInflMon(ObjectDetails) NumberFormatException");
        }

		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflMon(ObjectDetails)");
		return inflReferenceAddr;
	}

	/**
	 * Same test processData applies: locked when thread id, entry count or monitor index is
	 * non-zero.
	 */
	private static boolean processLock(ObjectDetails object) {
        DvUtils.writetoTrace("Entry:DvObjectsCommands.processLocks(ObjectDetails)");
		if ((0L == object.threadId)
			&& (0L == object.entryCount)
			&& (0L == object.monitorIndex)) {
			DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processLocks(ObjectDetails)");
			return false;
		} else {
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processLocks(ObjectDetails)");
			return true;
		}

	}

	/**
	 * Passes the object's methods-field address, which ObjectDetails.address holds, to the address
	 * form.
	 */
	private static String processObjectName(ObjectDetails object) {
        DvUtils.writetoTrace("Entry:DvObjectsCommands.processObjectName(ObjectDetails)");
        String objectName = "";

        long methods = object.address;

        DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processObjectName(ObjectDetails)");
        return objectName = processObjectName(methods, (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A"));
	}

	/**
	 * methodsAddress points at the methods field, so the lock word sits one pointer above it. If
	 * the lock word has no type code and no array bit, the name is read through methods,
	 * methodtable.classdescriptor, Hjava_lang_Class.obj and Classjava_lang_Class.name, up to 256
	 * bytes. Otherwise, or if that chain fails, the lock word is decoded into type text instead,
	 * e.g. 0x52 gives "array int".
	 */
	private static String processObjectName(long methodsAddress,
		DvAddressSpace space) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.processObjectName(long, DvAddressSpace)");
		String objectName = "";
		boolean bNormalReadSuceeded = true; //Set to false on exception

        long methodsPtr = 0;
        initPtrLength(); //for use in cross 32/64 compatible pointer references

        long tmpReadData ;
        try {
			tmpReadData = as.readInt(as.createAddress(methodsAddress+(long)ptrLength)) ;
		} catch (DvAddressException e) {
			theOutput.add("DvAddressException in processObjectName ");
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processObjectName(long, DvAddressSpace) DvAddressException");
        	return objectName ;
		}

		if (((tmpReadData>>3)&0x1f) == 0L && ((tmpReadData>>1)&1) == 0L) {
            // no basic type and no array bit: read the class name through the method table
		    try {
				methodsPtr = getControlBlockField("Hjava_lang_Object", "methods",
					methodsAddress, space); // get the pointer to the methods

				// get the class descriptor address
				long classDescPtr = getControlBlockField("methodtable",
					"classdescriptor", methodsPtr, space);

				long dvAddress = DvUtils.getFieldAddress(classDescPtr,
					new String[] { "Hjava_lang_Class", "obj" }, space);
				// get name of class
				dvAddress = getControlBlockField("Classjava_lang_Class",
					"name", dvAddress, space);

				long maxLen = 256L;
				objectName = DvUtils.getStringFromBytes(space.readBytes(space.createAddress(dvAddress), maxLen));

			} catch (DvAddressException exDvAddress) {
    			DvUtils.writetoTrace("Continue:1 DvObjectsCommands.processObjectName(long, DvAddressSpace) DvAddressException");
    			if (DvConsole.bGuiRequested) Dumpviewer.showMessage("\n******************\n DvObjectsCommands.processObjectName failure(1)\n for 0x"+Long.toHexString(methodsAddress)+"\n******************\n", false);
			    bNormalReadSuceeded = false;
			}
            catch (java.lang.NullPointerException ex) {
                DvUtils.writetoTrace("Continue:2 DvObjectsCommands.processObjectName(long, DvAddressSpace) NullPointerException");
                if (DvConsole.bGuiRequested) Dumpviewer.showMessage("\n******************\n DvObjectsCommands.processObjectName failure(2)\n for 0x"+Long.toHexString(methodsAddress)+"\n******************\n", false);
			    bNormalReadSuceeded = false;
            }
		}
		else {
		    bNormalReadSuceeded = false;
		}

		if (!bNormalReadSuceeded) {     // normal read of item type failed so decode it now
		    long basicType = (tmpReadData>>3)&0x1f ;// the basic type code
            objectName = processTypes(tmpReadData);
		}
        DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processObjectName(long, DvAddressSpace)");
		return objectName;
	}

	/**
	 * Only java/lang/Class objects, compared without case, have a class name: it is read from
	 * Hjava_lang_Class.obj and Classjava_lang_Class.name. Other objects and unreadable ones give
	 * null.
	 */
	private static String processClassName(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processClassName(ObjectDetails)");
		String className = null;
		if (0 != object.objectName.compareToIgnoreCase("java/lang/Class")) { //If the object is not a java/lang/Class
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processClassName(ObjectDetails)");
			return className;
		}

		long objAddr = object.address;
		DvAddressSpace dvas = null;
		dvas = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
		try {

			long dvAddress = DvUtils.getFieldAddress(objAddr, new String[] { "Hjava_lang_Class", "obj" }, dvas);

			dvAddress = getControlBlockField("Classjava_lang_Class", "name",
				dvAddress, dvas);
			// get the first "maxLen" bytes at that address
			long maxLen = 256L;
			className = DvUtils.getStringFromBytes(dvas.readBytes(dvas.createAddress(dvAddress), maxLen));

		} catch (DvAddressException e) {
            DvUtils.writetoTrace("Continue:1 DvObjectsCommands.processClassName(ObjectDetails) DvAddressException");
        }
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processClassName(ObjectDetails)");
		return className;
	}
	
	/**
	 * Interpret the basic type from the locknflags word
	 */
	private static String processTypes(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processTypes(ObjectDetails)");
        long type = (object.locknflags);

        DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processTypes(ObjectDetails)");
        return processTypes(type);
	}

	/**
	 * Builds type text from a lock word: bits 0 to 2 add a flag word and bits 3 to 7 a type name.
	 * Values without a case add nothing, e.g. 0 gives "normal_object" and 0x52 gives "array int".
	 */
	private static String processTypes(long data)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processTypes(long)");
		String temp = "";

		switch ((int) (data) & 7)
		{
			case 0:
				temp = temp + "";
				break;
			case 1:
				temp = temp + "hashed ";
				break;
			case 2:
				temp = temp + "array ";
				break;
			case 4:
				temp = temp + "hashedAndMoved ";
				break;
		}

		switch ((int) (data >> 3) & 31)
		{
			case 0:
				temp = temp + "normal_object";
				break;
			case 6:
				temp = temp + "float";
				break;
			case 7:
				temp = temp + "double";
				break;
			case 8:
				temp = temp + "byte";
				break;
			case 9:
				temp = temp + "short";
				break;
			case 10:
				temp = temp + "int";
				break;
			case 11:
				temp = temp + "long";
				break;
			case 5:
				temp = temp + "char";
				break;
			case 2:
				temp = temp + "class";
				break;
			case 4:
				temp = temp + "boolean";
				break;
			case 12:
				temp = temp + "uintpointer";
				break;
		}
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processTypes(long)");
		return temp;
	}

	/**
	 * Tests the allocation bit of the object at offset addr from the heap base: one bit per 8
	 * bytes, so byte addr/64 and bit (addr%64)/8, counted from the high bit on big-endian dumps
	 * and from the low bit otherwise. E.g. offset 72 reads byte 1 with mask 64 on big-endian, or
	 * mask 2 on little-endian. If the hint is missing or the read fails, the byte stays 0 and the
	 * object counts as unallocated.
	 */
	private static boolean checkAllocbit(long addr, DvAddressSpace space)
	{
		DvUtils.writetoTrace("Entry:DvObjects.checkAllocbit  (0x"+Long.toHexString(addr)+")");
		boolean result = false;
		int index = 0;
		long pad = 0;

		byte allocByte = 0x00;
		
		//divide by 8 to take into account 8 bits to a byte, divide by 8 again to take
		//into account the pointer field is a long and there are 8 byte-sized fields
		//in a long
		long allocIndex = addr/64;

		if (0x00 == allocBitsAddress)
		{
			//read and cache the allocation bits location from the hint
			allocBitsAddress = DvUtils.hexToLong(DvUtils.getJVMHint(as, "ALLOCBITS"));
		}

		if (0x00 != allocBitsAddress)
		{
			try
			{
				allocByte = as.readByte(space.createAddress(allocBitsAddress + allocIndex));
			}
			catch (DvAddressException dae)
			{
				DvUtils.trace("Continue:1 DvObjects.checkAllocbit \n !!!!!!!!!!!!!!!!!!!!!!\n DvAddressException trying to read AllocBits\n Address = 0x"+Long.toHexString(allocBitsAddress+allocIndex)+"\n Address: "+"\n !!!!!!!!!!!!!!!!!!!!!!",0,true);
			}
		}
		else
		{
			//Cant get the offset of the alloc bits so we cant do any checking
			DvUtils.trace("Continue:2 DvObjects.checkAllocbit \n !!!!!!!!!!!!!!!!!!!!!!\n ALLOCBITS hint was 0 - suggests an error in control\n block structure or wrong types file information\n !!!!!!!!!!!!!!!!!!!!!!",0,true);
		}

		index = (int) (addr % 64)/8;

		if (false == DvUtils.isBigEndian(DvConsole.theDump.getArchitecture()))
		{
			index = 7 - index;
		}

		//check alloc bits test
		if ((allocByte & allocBitsTestBytes[index]) != 0)
		{
			result = true;
		}

		DvUtils.writetoTrace("Exit:1 DvObjects.checkAllocbit ("+((result)?"true":"false")+")");
		return result;
	}

	/**
	 * Gives static callers such as lkDumpRoutine the instance most recently constructed.
	 */
	protected static DvObjectsCommands getCurrentInstance()
	{
		DvUtils.writetoTrace("Entry/Exit:DvObjectsCommands.getCurrentInstance()");
		return that;
	}
	
	public static boolean heapsAlreadyTraversed()
	{
		return heapsTraversed;
	}
	
	 /**
	  * Clears everything tied to the heap contents when a new walk is needed, including
	  * namesIndexFile, so the next traversal reopens or recreates the index file.
	  */
	 public static void heapsNeedRetraversal()
	{
		DvUtils.writetoTrace("Entry: DvObjectsCommands.heapsNeedRetraversal()");
		DvConsole.bHeapTraversalInprogress = false;
	
		allocBitsAddress = 0x00;
		heapsTraversed = false;
		namesIndexFile = null;
		extendedAllocBits = null;
		lockedAllocBits = null;
		startOfMHeap = 0;
		endOfMHeap = 0;
		startOfTransHeap = 0;
		endOfTransHeap = 0;
		DvUtils.safeClear(systemHeapHashByAddr);
		DvUtils.safeClear(acsHeapHashByAddr);
		DvUtils.safeClear(lockedObjects);
		DvUtils.safeClear(inflMonList);
		DvUtils.safeClear(regMonList);
		DvUtils.safeClear(threadList);
		DvUtils.safeClear(deadlocks);
		//now the hashtables
		DvUtils.safeClear(threadsBySysthr);
		DvUtils.safeClear(threadsById);
		DvUtils.safeClear(monitorsByAddr);
		DvUtils.safeClear(monitorsBySysmon);
		DvUtils.writetoTrace("Exit: DvObjectsCommands.heapsNeedRetraversal()");
	}

	/**
	 * Walks the heaps first if needed so the names index exists, then decodes the name with
	 * address taken as a methods-field address.
	 */
	protected String getObjectNameAtAddress(long address)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getObjectNameAtAddress(long)");
		if(false == heapsTraversed)
		{
			theOutput.add("Traversing Heaps!");
			cpr.output(theOutput);
			theOutput.clear();
			DvObjectsCommands.traverseAllHeaps(null);
		}
		 DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getObjectNameAtAddress(long)");
		return DvObjectsCommands.processObjectName(address,as);
	}
	
	/**
	 * Builds ObjectDetails already named java/lang/Class so processClassName reads the class name
	 * at that address.
	 */
	protected String getClassNameAtAddress(long address)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getClassNameAtAddress(long)");
		if(false == heapsTraversed)
		{
			theOutput.add("Traversing Heaps!");
			cpr.output(theOutput);
			theOutput.clear();
			DvObjectsCommands.traverseAllHeaps(null);
		}
		ObjectDetails objDets = new ObjectDetails();
		objDets.address = address;
		objDets.objectName = "java/lang/Class";
		
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getClassNameAtAddress(long)");
		return DvObjectsCommands.processClassName(objDets);
	}

	/**
	 * Flushes the shared output and clears the unknown-system latch; it also sets the inherited
	 * forcedEnd flag.
	 */
	private void returnControl()
	{
		cpr.output(theOutput);
		theOutput.clear();
		unknownSystem = false;
		forcedEnd = true;
	}

	/**
	 * Details of inflated monitors are contained in these objects, the Attributes include:
	 * The monitor address and system monitor address of the monitor itself,
	 * the thread ID of the owning thread and the names of owner and waiter threads.
	 */
	private static class MonDetails
	{
		/**
		 * monAddr is the infl_mon or reg_mon address; sysMon the underlying sys_mon; ownerAddr the
		 * owner's sys_thr; waitQ1 and waitQ2 the queue heads read per system type.
		 */
		private long monAddr = 0;
		private long sysMon = 0;
		private long ownerAddr = 0;
		private long waitQ1 = 0;
		private long waitQ2 = 0;
		private String ownerThreadID = null;
		private String ownerName = null;
		/**
		 * Three parallel vectors each for waiters and entrants, kept in step by addWaiter and
		 * addEnter.
		 */
		private Vector waiterAddr = new Vector();
		private Vector waiterThreadID = new Vector();
		private Vector waiterName = new Vector();
		private Vector enterAddr = new Vector();
		private Vector enterThreadID = new Vector();
		private Vector enterName = new Vector();
		private long objectAddr = 0;
		private String nameTag = null;

		/**
		 * Most explicit constructor for reporting
		 */

		public MonDetails(long monAddr, boolean inflated)
		{
			// Reads one monitor. Inflated monitors give sys_mon and object from infl_mon;
			// registered ones give sys_mon and name from reg_mon. The owner and queue heads are
			// then read from sys_mon according to system type, and the owner is resolved to a Java
			// thread.
			DvUtils.writetoTrace("DvObjectsCommands.MonDetails(long "+monAddr+")");
		long pad = 0;
		// be sure the ptrLength variable has been set properly
		DvObjectsCommands.initPtrLength();
		
		// Owner and entrant resolution below scans threadList, so it is filled first.
		if(0 == DvObjectsCommands.threadList.size())
		{
			processThreads();
		}
			
			this.monAddr = monAddr;
			if(inflated)
			{
				//sets the sysmon
				sysMon = getControlBlockField("infl_mon", "_sysmon", monAddr, as);
				
				objectAddr = getControlBlockField("infl_mon", "object", monAddr, as);
				// The object's name is decoded only when its header is known; otherwise nameTag
				// stays null.
				if(checkForKnownObject(objectAddr - ptrLength))
				{
					nameTag = processObjectName(objectAddr, as); 
				}
				else
				{
					 DvUtils.writetoTrace("Exit:2 DvObjectsCommands.MonDetails() unknown object at: 0x"+
					 			Long.toHexString(objectAddr - ptrLength));
				}
			}
			else
			{
				//sets the sysmon
				sysMon = getControlBlockField("reg_mon", "mid", monAddr, as);
				//set the registered monitor name
				long nameAddr = getControlBlockField("reg_mon", "name", monAddr , as);
				try
				{
					this.nameTag = DvUtils.getStringFromBytes(as.readBytes(as.createAddress(nameAddr),256));
				}
				catch (DvAddressException dae)
				{
					 DvUtils.writetoTrace("Exit:2 DvObjectsCommands.MonDetails DvAddressException nameTag");
				}
			}

			// Registered in monitorsByAddr before the sys_mon check, so even a monitor with no
			// sys_mon can be looked up by displayDeadlockChain.
			DvObjectsCommands.monitorsByAddr.put(Long.toHexString(monAddr),this);
			
			//process only if it is a valid address
			if (0x00 == sysMon)
			{
				return;
			}

			int systemType = DvConsole.theDump.getSystemType();
			
			// Field names for owner and queues differ by system type; type 4 also reads a second,
			// sleep queue.
			switch (DvConsole.theDump.getSystemType())
			{
				case -1:
					if (!unknownSystem)
					{
						unknownSystem = true;
						 DvUtils.writetoTrace("Continue:5 DvObjectsCommands.processInflatedMonitors  Error SYSTEM IS UNKNOWN (" + systemType + ")");
					}
					break;
				case 1:
					ownerAddr = getControlBlockField("sys_mon", "monitor_owner", sysMon, as);
					waitQ1 = getControlBlockField("sys_mon", "monitor_waiter", sysMon, as);
					break;
				case 2:
				case 3:
					//find the owner
					ownerAddr = getControlBlockField("sys_mon", "monitor_owner", sysMon, as);
					waitQ1 = getControlBlockField("sys_mon", "mwait_queue", "head", sysMon, as);
					break;
				case 4:
					ownerAddr = getControlBlockField("sys_mon", "monitor_owner", sysMon, as);
					waitQ1 = getControlBlockField("sys_mon", "enter_waitq", "queue", sysMon, as);
					waitQ2 = getControlBlockField("sys_mon", "sleep_waitq", "queue", sysMon, as);
					break;
				default:
					if (!unknownSystem)
					{
						unknownSystem = true;
						 DvUtils.writetoTrace("Continue:"+6+" DvObjectsCommands.processInflatedMonitors Error SYSTEM IS UNKNOWN (" + systemType + ")");
						
					}						
			}
		
			// Entrants are collected only for owned monitors: threads whose enter monitor equals
			// this sys_mon.
			if (0x00 != ownerAddr)
			{ 
				//get the threadID for the monitor owner
				// search the thread list for the owner

				for (int i = 0; i < threadList.size(); i++)
				{
					ThreadDetails td = (ThreadDetails) threadList.elementAt(i);
					if (ownerAddr == td.getSysThr())
					{
						ownerName = td.getThreadName();
						ownerThreadID = td.getThreadID();
					}
					
					if(td.getEnterMon() == sysMon)
					{
						this.addEnter(td.getSysThr());
					}
				}
			}	//if (0x00 != ownerAddr)

			// Only monitors with a non-zero sys_mon are findable by sys_mon address.
			DvObjectsCommands.monitorsBySysmon.put(Long.toHexString(sysMon),this);
					 
		}

		/**
		 * Predicate to say if there is any tangible information stored in this monitor
		 */
		public boolean isOwnedOrWaitedOn()
		{
			// True when any of owner, first queue or second queue is non-zero;
			// processInflatedMonitors keeps only such monitors.
			return (ownerAddr|waitQ1|waitQ2)!= 0;	
		}





		/**
		 * Returns the address of the monitors themselves, used as a key
		 * when trying to retrieve this instance.
		 */
		public long getAddress()
		{
			return monAddr;
		}

		/**
		 * Adds the name from a register monitor, if relevant and known.
		 */
		public void addName(String nameTag)
		{
			this.nameTag = nameTag;
		}

 		/**
		 * Returns the name from a register monitor, if relevant and known.
		 */		
		public String getName()
		{
			return nameTag;
		}

		public void addSysMon(long sysMon)
		{
			this.sysMon = sysMon;
		}

 		/**
		 * Returns the system monitor address.
		 */
		public long getSysMon()
		{
			return sysMon;
		}
		
		/**
		 * Returns the either the first or second, zero-based, wait queue.
		 */
		public long getWaitQ(int i)
		{
			if (i==0)
				return waitQ1;
			else
				return waitQ2;
		}

		/**
		 * Follows one queue link; the field read depends on system type, and other types return 0,
		 * which ends processMonitor's walk.
		 */
		public long getNextWaitQ(long monw)
		{   
			switch (DvConsole.theDump.getSystemType())
			{
				case 1:
				{
					return getControlBlockField("sys_thread", "next_waiter", monw, as); 
				}	
				case 2:
				case 3:
				{	
					return getControlBlockField("monitor_waiter", "next", monw, as);
				}	
				case 4:
				{	
					return getControlBlockField("condq", "Next", monw, as); 
				}	
				default:
			}
				
			return 0;
		}

		/**
		 * returns the waiting thread at a particular entry in the wait queue
		 */
		public long getWaitQThread(long monw)
		{	
			switch (DvConsole.theDump.getSystemType())
			{
				case 1:
				{
					//waiter here is the physical thread
					return monw;
				}	
				case 2:
				case 3:
				{	
					return getControlBlockField("monitor_waiter", "waiting_thread", monw, as); 
				}	
				case 4:
				{	
					return getControlBlockField("condq", "thread", monw, as); 
				}	
				default:
			}
			return 0;
		}

		/**
		 * Adds the details of the object requiring this monitor.
		 */
		public  void addObject(long objectAddr, String nameTag)
		{
			this.objectAddr = objectAddr;
			this.nameTag = nameTag;
		}

		public long getObjectAddress()
		{
			return objectAddr;
		}
		
		public String getObjectName(){
			return nameTag;
		}
		
		/**
		 * Sets the name and thread id of the owning thread.
		 */
		public void addOwner(String owner, String ownerid)
		{
			this.ownerName = owner;
			this.ownerThreadID = ownerid;
		}
		
		/**
		 * name of the owning thread, if there is one.
		 */
		public String getOwnerName()
		{
			return ownerName;
		}
		
		/**
		 * thread id of the owning thread, if there is one.
		 */
		public String getOwnerThreadID()
		{
			// Returns "" rather than null so console formatting never prints "null" for an unowned
			// monitor.
			if(null == ownerThreadID)
			{
				return "";	
			}
			else
			{
				return ownerThreadID;	
			}
		}

		/**
		 * Returns the address of the owning thread, if there is one.
		 */
		public long getOwnerAddress()
		{
			return ownerAddr;
		}

		/**
		 * Adds a waiter address to the monitor.
		 */
		 public void addWaiter(long addr)
		{
			//check to see if the system thread exists
			ThreadDetails td = (ThreadDetails) threadsBySysthr.get(Long.toHexString(addr));
				
			if (td != null)
			{
				waiterAddr.add(new Long(addr));
				waiterName.add(td.getThreadName());
				waiterThreadID.add(td.getThreadID());
			}
		}

		/**
		 * Out-of-range indexes give 0 here, while getWaiterName and getWaiterThreadID expect an
		 * index below getWaiterSize.
		 */
		public long getWaiterAddress(int i)
		{
			if (i >= waiterAddr.size())
			{
				return 0;
			}
			return ((Long)waiterAddr.elementAt(i)).longValue();
		}				
		
		public String getWaiterName(int i)
		{
			return (String)waiterName.elementAt(i);
		}				

		public String getWaiterThreadID(int i)
		{
			if (null == waiterThreadID.elementAt(i))
			{
				return "";
			}
			else
			{
				return (String)waiterThreadID.elementAt(i);
			}
		}
		
		public long getWaiterSize()
		{
			return waiterAddr.size();
		}


    	    	/**
		 * Adds an enter (or entrant) address to the monitor.
		 */
		 public void addEnter(long addr)
		{
			//check to see if the system thread exists
			ThreadDetails td = (ThreadDetails) threadsBySysthr.get(Long.toHexString(addr));
				
			if (td != null)
			{
				enterAddr.add(new Long(addr));
				enterName.add(td.getThreadName());
				enterThreadID.add(td.getThreadID());
			}
		}

		public long getEnterAddress(int i)
		{
			if (i >= enterAddr.size())
			{
				return 0;
			}
			return ((Long)enterAddr.elementAt(i)).longValue();
		}				
		
		public String getEnterName(int i)
		{
			return (String)enterName.elementAt(i);
		}				

		public String getEnterThreadID(int i)
		{
			if (null == enterThreadID.elementAt(i))
			{
				return "";
			}
			else
			{
				return (String)enterThreadID.elementAt(i);
			}
		}
		
		public long getEnterSize()
		{
			return enterAddr.size();
		}

		public String toString()
		{
			return 	"inflMonAddr " + Long.toHexString(monAddr) + "\n" +
    				"sysMon " + Long.toHexString(sysMon) + "\n" +
    				"waitQ1 " + Long.toHexString(waitQ1) + "\n" +
    				"waitQ2 " + Long.toHexString(waitQ2) + "\n" +
    				"ownerAddr " + Long.toHexString(ownerAddr) + "\n" +
    				"ownerName " + ownerName + "\n" +	
    				"waiterAddr " + waiterAddr + "\n" +
    				"waiterName " + waiterName  + "\n" +
    				"objectAddress " + Long.toHexString(objectAddr) + "\n" + 
    				"objectName " + nameTag + "\n" +
    				"\n" ;
			
		}

	} // End class MonDetails

	/**
	 * One Java thread as seen by the lock analysis: ident, name, execenv and sys_thr addresses,
	 * the monitor it is entering or waiting on, and the thread blocking it. processed and
	 * deadlocked are working state for processMonitors' cycle walk.
	 */
	private static class ThreadDetails
	{
		private long thread_ident = 0L;
		private String thread_name = null;
		private long execenv = 0L;
		private long sys_thr = 0L;
		private String thread_ID = null;
		private long monEnterAddr = 0;
		private long monWaitAddr = 0;
		private Vector monitorsOwned = new Vector();
		private ThreadDetails blockingThread = null;
		private boolean processed = false;
		// keep track of deadlocking counts
		private int deadlocked = 0;



    	    	/**
		 * This constructor is the most explicit one to be used for the java_thread.
		 */
		public ThreadDetails(long thread_id, String thread_name,
							 long execenv, long sys_thr, String thread_ID)
		{
			// thread_ident is stored already shifted, as passed in by processThreads.
			this.thread_ident = thread_id;
			this.thread_name = thread_name;
			this.execenv = execenv;
			this.sys_thr = sys_thr;
			this.thread_ID = thread_ID;

			// The monitor being entered is read from sys_thread only for system types 1, 2 and 3;
			// other types leave it 0, so only wait links can block such threads.
			switch (DvConsole.theDump.getSystemType())
			{
				case 1:
					// Looking for the latest monitor entered
					if(0 != sys_thr)
					{
						monEnterAddr = getControlBlockField("sys_thread", "enter_monitor",  sys_thr, as);
					}
					break;
					
				case 2:
				case 3:
					if(0 != sys_thr)
					{
						monEnterAddr = getControlBlockField("sys_thread", "mon_enter", sys_thr, as) ;
					}   
					break;
				
				default:

			}  //switch

		} // end ThreadDetails

    	    	/**
		 * This constructor is a brand new thread with a name and an address of a system sysThrAddr
		 */
		public ThreadDetails(long sysThrAddr, String threadName)
		{
			// Builds a thread known only by sys_thr address and name, with no ident, execenv or
			// id.
			this(0,threadName,0,sysThrAddr,null);
		}

		public long getThreadIdent()
		{
			return thread_ident;
		}

		public String getThreadName()
		{
			return thread_name;
		}

		public long getEE()
		{
			return execenv;
		}

		public long getSysThr()
		{
			return sys_thr;
		}

		public long getEnterMon()
		{ 
			return monEnterAddr;
		}

		public long getWaitMon()
		{
			return monWaitAddr;
		}

		public void addWaitMon(long monWaitAddr)
		{
			this.monWaitAddr = monWaitAddr;
		}

		public String getThreadID()
		{
			// A thread without an id borrows it from the entry with the same sys_thr in
			// threadsBySysthr and keeps it.
			if((null == thread_ID)
				&& (0L != sys_thr))
			{
				ThreadDetails other  = (ThreadDetails) threadsBySysthr.get(Long.toHexString(sys_thr));
				if (other!= null)
				{
					thread_ID = other.getThreadID();
					DvUtils.writetoTrace("Exit:1 DvObjectsCommands.ThreadDetails.getThreadID()");
					return thread_ID;
				}
			}
			return thread_ID;
		}

		public void addBlockingThread(ThreadDetails t)
		{
			DvUtils.writetoTrace("DvObjectsCommands.ThreadDetails.addBlockingThread()");
			blockingThread = t;
		}

		public ThreadDetails getBlockingThread()
		{
			DvUtils.writetoTrace("DvObjectsCommands.ThreadDetails.getBlockingThread()");
			return blockingThread;
		}



		public void incDeadlocked()
		{
			DvUtils.writetoTrace("DvObjectsCommands.ThreadDetails.incDeadlocked()");
			deadlocked++;
		}

		public void decDeadlocked()
		{
			DvUtils.writetoTrace("DvObjectsCommands.ThreadDetails.decDeadlocked()");
			deadlocked--;
		}

		public int getDeadlocked()
		{
			DvUtils.writetoTrace("DvObjectsCommands.ThreadDetails.getDeadlocked()");
			return deadlocked;
		}

		public String toString()
		{
			return "thread name " + thread_name + " execenv " + Long.toHexString(execenv);
		}
	}

	/**
	 * Decoded header of one heap object. address holds the methods-field address, one pointer
	 * above the header, while lockedObjects and the index hold header addresses. The lock fields
	 * are set by processData.
	 */
	private static class ObjectDetails
	{
		protected long address = 0;
		protected long methods = 0;
		protected long locknflags = 0;
		protected long obj = 0;
		protected String objectName = null;
		protected String className = null;
		protected String heapName = null;
		protected String type = null;
		protected boolean lock = false;
		protected long shapeBit = 0;
		protected long entryCount = 0;
		protected long threadId = 0;
		protected long monitorIndex = 0;
		protected long inflMon = 0;
		protected boolean lkSharedClassLockFlags = false;
		protected long length = 0L;

		/** constructor taking the address and name of the object */
		public ObjectDetails(long address, String name)
		{
			DvUtils.writetoTrace("DvObjectsCommands.ObjectDetails(long,String)");
			this.address = address;
			this.objectName = name;
		}

		public ObjectDetails()
		{
			
		}

		/**
		 * E.g. "\n @ 0x1008 (java/lang/String)  (heap: MiddleWare)   (LOCKED)".
		 */
		public String toString()
		{
			String output = "";

			output = "\n @ 0x"+ Long.toHexString(address) + " ("+objectName+") ";
			if(null != className)
			{
				output = output + className;	
			}
			output = output + "  (heap: "+heapName+")";
			if (lock) output = output + "   (LOCKED)";
			if (lkSharedClassLockFlags) output = output + "   (LK_SHAREDCLASSLOCKFLAGS)";
			return output;
		}
	}

	public String[] guiPopupSyntax() {
         return null;
	}

    /**
     * Returns the general help lines read from the plugin's properties file.
     */
    public static Object getGenericHelp()
    {
            DvUtils.writetoTrace("Entry:DvObjectCommands.getGenericHelp");
        Vector objCmds =  DvUtils.getMultiplePropertyValues("GeneralHelp","DvObjectsCommands.properties");//get help data from properties file
        DvUtils.writetoTrace("Exit:1 DvObjectCommands.getGenericHelp");
        return objCmds;
    }

	//reads the header of the object at the given address
	private static ObjectDetails getObjectDetails(long address) {
                DvUtils.writetoTrace("Entry:DvObjectsCommands.getObjectDetails(long "+address+")");
		long x = 0;
		long length = 0;
		long classPtr = 0;
		long methods = 0;
		long locknflags = 0;
		long obj = 0;
		ObjectDetails objd = new ObjectDetails();
		try {
			if (is64bit) {
				length = as.readLong(as.createAddress(address)) & 0x3FFFFFFFFFFFFFF8L;
				x = address + 8L;
				classPtr = x;
				methods = as.readLong(as.createAddress(x));
				x += 8L;
			}
			else {
				length = as.readInt(as.createAddress(address)) & 0x3FFFFFF8L;
				x = address + 4L;
				classPtr = x;
				methods = as.readInt(as.createAddress(x));
				x += 4L;
			}
			locknflags = as.readInt(as.createAddress(x)) & 0x00000000_FFFFFFFFL;
			obj = as.readInt(as.createAddress(x+=4));
			objd.methods = methods;
			objd.obj = obj;
			// The heap name is found from rangeArray and the heap bounds, so a traversal must have
			// run first.
			objd.heapName = establishHeapName(classPtr);
 
 			if (null == objd.heapName) { 
				objd.heapName = "??????";
			}
			objd.length = length;
			objd.address = classPtr;
			objd.locknflags = locknflags;
			objd = processData(objd);	
		}
		catch ( DvAddressException e) {
                DvUtils.writetoTrace("Continue:1 DvObjectsCommands.getObjectDetails(long)");
		}
                DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getObjectDetails(long)");
		return objd;
	}

	/**
	 * Opens the class names index named from the "Dump" value, the JVM hint and ".nidx", placed in
	 * WorkDir when one is set. An existing file is opened read-only and marked built, so traversal
	 * will not rewrite names; otherwise a new read-write file is created for the traversal to
	 * fill.
	 */
	private static void openNamesIndexFile() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.openNamesIndexFile()");
		DvThread theApt=(DvThread)DvUtils.getAPT(DvConsole.theDump, "T");
		int jvmIndex = DvUtils.jvmFromThreadId(theApt.id());
		String jvmSuffix = DvUtils.getJVMHint(jvmIndex, "JVM");
                String fn = DvUtils.getValue("Dump")+jvmSuffix+".nidx";
		String workDirSubst = DvUtils.getValue("WorkDir");      
		if (null != workDirSubst) { //caller has subst WorkDir to change path from dump to workdir
			String tmpf = DvUtils.stripToFileName(fn); //file name without its dir prefix
			fn = workDirSubst+tmpf;	//compose new path using WorkDirSubstitute
		}
		try { //open existing file
			namesIndexFile = new DvNamesIndexFile(fn,"r",0,0,0,123456L);
			names_index_built = true;
		}
		catch ( IOException e ) {
			theOutput.add("Invalid or non-existant class names index file\nDump must be scanned (dis os) and index created");
			that.cpr.output(theOutput);
			theOutput.clear(); 
			try {
				namesIndexFile = new DvNamesIndexFile(fn,"rw",1024,100,100,123456L);
			} 
			catch ( IOException f ) {
			}
		}
                DvUtils.writetoTrace("Exit:1 DvObjectsCommands.openNamesIndexFile()");
	}

	/**
	 * Sets ptrLength to 8 for a 64-bit dump architecture and 4 otherwise; needs DvConsole.theDump.
	 */
	private static void initPtrLength()  {
                DvUtils.writetoTrace("Entry:DvObjectsCommands.initPtrLength()");
		if ( null == DvConsole.theDump )
			 System.out.println("theDump is nul!!!!");
		boolean ptrLengthSetCorrect =
			DvUtils.is64BitSystem ( DvConsole.theDump.getArchitecture());
		if (ptrLengthSetCorrect) {
			ptrLength = 8;
		}
		else {
			ptrLength = 4;
		}
                DvUtils.writetoTrace("Exit:1 DvObjectsCommands.initPtrLength()");
	}

	/**
	 * Only writes entry and exit trace lines.
	 */
	public void objectAnalyze() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.objectAnalyze()");
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.objectAnalyze()");
        }

	/**
	 * Allocates the known-object bitmap, one byte per 64 bytes, from the middleware heap base to
	 * the transient heap limit, or to the middleware limit when the transient limit is 0. E.g.
	 * base 0x10000000 and limit 0x10100000 give 16384 bytes. It also resets the four heap bound
	 * fields from the base and limit hints.
	 */
	public static void createEAB(DvAddressSpace as) { //create extendedAllocBits
		DvUtils.writetoTrace("Entry:DvObjectsCommands.createEAB(DvAddressSpace)");
		int size = 0;
		String sMHbase = DvUtils.getJVMHint(as, "MH_HEAPBASE");
		String sMHlimit = DvUtils.getJVMHint(as, "MH_HEAPLIMIT");
		String sTHbase = DvUtils.getJVMHint(as, "TH_HEAPBASE");
		String sTHlimit = DvUtils.getJVMHint(as, "TH_HEAPLIMIT");

		startOfMHeap = Long.parseLong(sMHbase,16);
		endOfMHeap = Long.parseLong(sMHlimit,16);
		startOfTransHeap = Long.parseLong(sTHbase,16);
		endOfTransHeap = Long.parseLong(sTHlimit,16);

		if ( 0 == endOfTransHeap )
			size = (int) ((endOfMHeap-startOfMHeap)/64 ); 
		else {
			size = (int) ((endOfTransHeap-startOfMHeap)/64 ); 
		}
		extendedAllocBits = new byte[size];
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.createEAB(DvAddressSpace) "+
				"Allocated "+size+" bytes for extendedAllocBits");
	}

	//sets the extendedAllocBits bit for the address; false if it was already set
	public static boolean flipEAB(long address) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.flipEAB(long)");
		boolean retCode = true;
		if (extendedAllocBits == null) {
			createEAB(as);
		}
		long x =  address - startOfMHeap ;
		long bytePos = x/64 ;
		int bitPos = (int) (x%64) / 8;
		try {
			if (0 == (extendedAllocBits[(int)bytePos] & allocBitsTestBytes[bitPos])) {
				extendedAllocBits[(int)bytePos] |= allocBitsTestBytes[bitPos] ;
				byte l = extendedAllocBits[(int) bytePos];
				if ( 0 > l )
					l += 256;
			}
			else {
				 DvUtils.trace("Continue:2 DvObjectsCommands.flipEAB(long) "+
					"Found extendedAllocBits inconsistency \n"+
					" !!! for: 0x"+Long.toHexString(address)+
					" bit already on !\n"+
					"This is suggestive of heap corruption and\n"+
					"should be investigated\n",0,true);
				retCode = false;
			}
		}
		catch ( ArrayIndexOutOfBoundsException f ) { 
			DvUtils.trace("Continue:2 DvObjectsCommands.flipEAB(long) "+
		 			"Trying to flip bit outside of array for 0x"+Long.toHexString(address),0,true);
		}
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.flipEAB(long)");
		return retCode;
	}

	//check if known object
	public static boolean checkForKnownObject(long address) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.checkForKnownObject(long)");
		boolean isKnownObject = false;
		if ( 0 != (address + (long)ptrLength) % 8) {
		//doesn't fall on 8 byte boundary so not an object
		}
		else if ( address < startOfMHeap || address > endOfMHeap) {
			//not in MH range so shd be system or acs , else stays false
			Long a = new Long(address);
			if ( systemHeapHashByAddr.contains(a) || acsHeapHashByAddr.contains(a)) { 
				isKnownObject = true;
			}
		}
		else {
			long x = address - startOfMHeap;
			long bytePos = x/64 ;
			int bitPos = (int) (x%64) / 8;
			if (0 != (extendedAllocBits[(int)bytePos] & allocBitsTestBytes[bitPos])) {
				isKnownObject = true;
			}
		}
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.checkForKnownObject(long)");
		return isKnownObject;
	}

             


	/**
	 * Records one found object. While the index is being built its name, or "+IsSwapped+", is
	 * written with the address, banding and length. Middleware objects set their bitmap bit and
	 * others join a hash set. The lock word at header + 2 × ptrLength decides whether the header
	 * joins lockedObjects. Returns flipEAB's answer for middleware objects, true otherwise.
	 */
	private static boolean processFoundObject(long address, boolean isMiddleWare,short length8s,long enumerated, boolean isNameSwapped) {
                DvUtils.writetoTrace("Entry:DvObjectsCommands.processFoundObject: 0x "+Long.toHexString(address)+" : "+isMiddleWare+" : "+enumerated);
		boolean retCode = true;
		String name = "";
		initPtrLength();
		if ( false == names_index_built ) { //create names file
			if ( false == isNameSwapped ) {
				name = processObjectName(address+ptrLength,as);
			}
			else {
				name = "+IsSwapped+";
			}
			namesIndexFile.write(name,address,length8s,enumerated) ;
		}
		if ( true == isMiddleWare ) {//used for extendedAllocBits
			retCode = flipEAB(address);
		}
		else { //isACS.  Remember system ACS object address on a HashSet
			if (length8s == -4) { 
				//system Heap
				systemHeapHashByAddr.add(new Long(address));
			}
			else {
				acsHeapHashByAddr.add(new Long(address));
			}
		}
		long locknflags = 0;
		try {
			locknflags = as.readInt(as.createAddress(address+ptrLength*2)); 
		}
		catch ( DvAddressException e ) {
			DvUtils.writetoTrace("Continue:1 DvObjectsCommands.processFoundObject(long,boolean,short,long) DvAddressException");
		}
		// A word with the upper 24 bits all ones is a shared class lock word and is not counted as
		// locked.
		if ( 0 != locknflags && 0xFFFFFF00L != (locknflags & 0xFFFFFF00L)  ) { //check lock ptr not 'sticky'
			// Only bits 11 to 31 count, e.g. 0x00050300 is counted while 0x00000300 is not.
			if ( 0 != (locknflags & 0xFFFFF800L)) {
				lockedObjects.add(new Long(address));
				totalLockedObjectCount++;
			}
		}
		totalObjectCount++;
                DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processFoundObject(long,boolean,short,long)");
		return retCode;
	}


	/**
	 * Insertion sort over range start addresses that returns range indexes in ascending order,
	 * leaving the vector as it is; a new range goes before existing ones with an equal start. E.g.
	 * starts 30, 10, 20 give 1, 2, 0. An empty vector gives null.
	 */
	private static int[] sortRanges(Vector rangeVect) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.sortRanges()");
		int []orderArray = null;
		if ( 0 != rangeVect.size() ) {
			orderArray = new int[rangeVect.size()]; //indexes of the ranges in order of start address
			long sortedItems[] = new long[rangeVect.size()]; //start addresses sorted so far
			int i,j;
			for (i=0;i<orderArray.length;i++) {
				Range range = (Range) rangeVect.get(i);
				if ( 0 != i ) {
					// need to add to the list first moving up any reqd.
					for ( j = i-1;j>-1;j--) {
						if ( range.start <= sortedItems[j]) {
							//simple move
							orderArray[j+1]=orderArray[j]; //first slide up
							sortedItems[j+1]=sortedItems[j];
							orderArray[j]=i;   //now put in new
							sortedItems[j]=range.start;
						}
						else { //we have reached a smaller one so slot in after it
							orderArray[j+1]=i;   
							sortedItems[j+1]=range.start;
							j=-1; //stop loop
							 
						}
					}
				}
				else { //first time in
					orderArray[0]=0;
					sortedItems[0]=range.start;
				}
			}
		}
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.sortRanges()");
		return orderArray;
	}

	/**
	 * Names the heap holding address. Sorted rangeArray rows are checked with an inclusive end and
	 * the scan stops once a row starts above the address. Then come the transient and middleware
	 * bounds, half-open; anything else is reported as ACS.
	 */
	private static String establishHeapName(long address) {
                DvUtils.writetoTrace("Entry:DvObjectsCommands.establishHeapName(long)");
		String name = null;
		for ( int j = 0; j< rangeArray.length;j++) {
			if ( address >= rangeArray[j][0] && address <= rangeArray[j][1] ) {
				if ( rangeArray[j][2] == -1) {
                                    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.establishHeapName(long)");
					return "System";
				}
				else {
                		    DvProcess dp = (DvProcess)DvUtils.getAPT(DvConsole.theDump, "P");
					DvThread[] threadList = dp.getThreads();
                                        DvUtils.writetoTrace("Exit:2 DvObjectsCommands.establishHeapName(long)");
					// The stored index is a position in the thread array of the dump's APT
					// process, used to print that thread's id.
					return "TLH for thread "+threadList[(int)rangeArray[j][2]].id();
				}
			}
			else if ( address < rangeArray[j][0]) {
				j = rangeArray.length;//jump the queue no point going any further
			}
		}
		//so if we get to here no item in a TLH
		if (address >= startOfTransHeap && address < endOfTransHeap) {
                DvUtils.writetoTrace("Exit:3 DvObjectsCommands.establishHeapName(long)");
			return "Transient";
		}
		else if ( address >= startOfMHeap && address < endOfMHeap) {
			DvUtils.writetoTrace("Exit:4 DvObjectsCommands.establishHeapName(long)");
			return "MiddleWare";
		}
                DvUtils.writetoTrace("Exit:5 DvObjectsCommands.establishHeapName(long)");
		return "ACS (assumed)";
	}

	/**
	 * Describes what an address is: which heap range holds it, whether it is a known object, the
	 * length field of one, or inside one found by searching back, and whether it is a monitor or a
	 * thread id. Returns null for a null address and a hint to run "dis os" when heaps are not
	 * traversed.
	 */
	public String whatIs(DvAddress theDvAddress,String  address,DvDump dv) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.whatIs(DvAddress, String, DvDump)");
		String ret = null;
		if ( null != theDvAddress) {
			if ( false == heapsTraversed ) {
				ret = "  DvObjectsCommands: Unable to establish if "+address
					+" is an object in a heap ..."+"\n"+
				"    as heaps not yet traversed (run \"dis os\" and retry)";
			}
			else {
				boolean stuffFound = false;
				long theAddressLong = 0;
				String retn = "";
				theAddressLong = theDvAddress.getAddressAsLong();
				if (theAddressLong >= startOfMHeap && 
					theAddressLong <= endOfMHeap && 
					theAddressLong != 0 ) {
						stuffFound = true;
						retn+= "  \""+address+"\" is in the middleware heap range";
				}
				if ( theAddressLong >= startOfTransHeap && 
					theAddressLong <= endOfTransHeap && 
					theAddressLong != 0 ) {
						stuffFound = true;
						retn+= "  \""+address+"\" is in the transient heap range";
				}
				
				if ( null != this.rangeArray ) { //array will be null if "dis os" not run
					int rangeL = rangeArray.length;
					for ( int i = 0; i< rangeL;i++) {
						if ( theAddressLong >= rangeArray[i][0] && 
						     theAddressLong <= rangeArray[i][1] &&
						     theAddressLong != 0 ) {
						   stuffFound = true;
						   if ( -1 == rangeArray[i][2]) {
							retn+="\n Its within a System Heap";
						   }
						   else  {
							DvProcess dp =
							(DvProcess)DvUtils.getAPT(dv, "P");
							DvThread[] threads=dp.getThreads();
							retn+="\n Its in TLH for thread "+
							threads[(int)rangeArray[i][2]].id();
						   }
						}
					}
				}			
				if ( true == stuffFound ) {
					int knownFlag=0;
					int addressIsKnownObjectLengthFieldFlag=0;
					int checkInLong = 0;
					if ( 0 == theAddressLong % 8 ) {
						// Treats the address as a user object address, so the header one pointer
						// below is tested.
						if ( DvObjectsCommands.checkForKnownObject(theAddressLong-ptrLength)) {
							retn+="\n Its a known object (use \"dis obj "+
							address+"\" to view it)";
							knownFlag=1;
						}
						// Also tests the address itself as a header, pointing the user to the
						// object one pointer above.
						if ( DvObjectsCommands.checkForKnownObject(theAddressLong)) {
							retn+="\n It addresses length field of known object (use \"dis obj "+
							"0x"+Long.toHexString(theAddressLong+ptrLength)+"\" to view it)";
							addressIsKnownObjectLengthFieldFlag=1;
						}
					}
					else if (0 == theAddressLong % 4 && false ==
						DvUtils.is64BitSystem(dv.getArchitecture())) {
						// For a 4-aligned address on 32-bit, addr + 4 - ptrLength equals addr, so
						// this again asks whether addr is a header.
						if ( DvObjectsCommands.checkForKnownObject(theAddressLong+4-ptrLength)) {
							retn+="\n It addresses length field of known object (use \"dis obj "+
							" 0x"+Long.toHexString(theAddressLong+4)+"\" to view it)";
							addressIsKnownObjectLengthFieldFlag=1;
						}
					}
					if ( 0 == addressIsKnownObjectLengthFieldFlag && 0 == knownFlag ) {
							long startHere = theAddressLong;
							startHere = startHere - startHere%8;
							boolean found = false;
							//search backwards for the nearest known object
							for ( int i = 0; i < 4096 && false == found; i++) {
								if ( DvObjectsCommands.checkForKnownObject(startHere-ptrLength)) {
									found=true;
								}
								else {
									startHere-=8;
								}
							}
							if ( true == found ) {
								ObjectDetails dets = DvObjectsCommands.getObjectDetails(startHere-ptrLength);
								if ( ( startHere-ptrLength+dets.length) > theAddressLong ) {
									retn+="\n found object ("+ dets.objectName+") at "+
										Long.toHexString(startHere)+
										" (length:"+dets.length+")"+
										"\n\t....that covers this address (offset 0x"+
										Long.toHexString(theAddressLong-startHere)+")";
								}
								else {
									retn+="\n nearest object ("+ dets.objectName+") at "+
										Long.toHexString(startHere)+
										" (length:"+dets.length+")"+
										"\n\t....but it does not cover this address";
								}
							}
							else {
								retn+="\n Couldn't find an object covering \""+address+"\"";
							}
					}

				}
                if(0 != regMonList.size())
                    {
                        for (int i=0;i < regMonList.size() ;i++ )
                        {
                            MonDetails monDetails = (MonDetails) regMonList.elementAt(i);
                                if(theDvAddress.getAddressAsLong() == monDetails.getAddress())
                                {
                                    retn +="\n Its an registered Monitor"+"\n";
                                    retn +="    "+"name    "+monDetails.getName()+"\n";
                                    retn +="    "+"to view registered monitor use \"dis lr 0x"+Long.toHexString(monDetails.getAddress())+"\""+"\n";
                                    retn +="    "+"to view sys_mon use \"for 0x"+Long.toHexString(monDetails.getSysMon())+" as sys_mon\""+"\n";
                                    if(0 != monDetails.getOwnerAddress())
                                    {
                                        retn +="    "+"locked by thread \""+monDetails.getOwnerName()+"\""+"\n";
                                    }
                                    if(0 < (monDetails.getWaiterSize()))
                                    {
                                        retn +="    "+"Waiting to be notified:"+"\n";
                                        for (int k=0; k < monDetails.getWaiterSize();k++)
                                        {
                                            retn +="         \""+monDetails.getWaiterName(k)+"\""+"\n";
                                        }
                                    }
                                }
                        }
                    }
                if(0 != inflMonList.size())
                    {
                        for (int i=0;i < inflMonList.size() ;i++ )
                        {
                            MonDetails monDetails = (MonDetails) inflMonList.elementAt(i);
                            if(theDvAddress.getAddressAsLong() == monDetails.getAddress())
                            {
                                retn +="\n Its an inflated Monitor"+"\n";
                                retn +="    "+"object    "+monDetails.getObjectName()+"\n";
                                retn +="    "+"to view infl_mon use \"for 0x"+Long.toHexString(monDetails.getAddress())+" as infl_mon\""+"\n";
                                retn +="    "+"to view sys_mon use \"for 0x"+Long.toHexString(monDetails.getSysMon())+" as sys_mon\""+"\n";
                                if(0 != monDetails.getOwnerAddress())
                                {
                                    retn +="    "+"inflated locked by thread \""+monDetails.getOwnerName()+"\""+"\n";
                                }
                                else
                                {
                                    retn +="    "+"WARNING will not show flat locks!! because it is a inflated monitor"+"\n";
                                }
                                if(0 < (monDetails.getWaiterSize()))
                                {
                                    retn +="    "+"Waiting to be notified:"+"\n";
                                    for (int k=0; k < monDetails.getWaiterSize();k++)
                                    {
                                        retn +="         \""+monDetails.getWaiterName(k)+"\""+"\n";
                                    }
                                }
                            }
                        }
                    }
                if(0 != threadList.size())
                    {
                        for (int i=0;i < threadList.size();i++ )
                        {
                            ThreadDetails threadDetails = (ThreadDetails) threadList.elementAt(i);
                            // Thread ids are compared with the address as lower-case hex without
                            // "0x".
                            if(threadDetails.getThreadID().equals(Long.toHexString(theDvAddress.getAddressAsLong())))
                            {
                                retn +="\n Its a thread"+"\n";
                                retn +="    "+"name    "+threadDetails.getThreadName()+"\n";
                                retn +="    "+"to view thread use \"dis thread "+threadDetails.getThreadID()+"\""+"\n";
                            }
                        }
                    }
				ret=retn;
			}
		}
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.whatIs(DvAddress, String, DvDump)");
		return ret;
	}

  /**
   * Builds the Objects and Locks menus. Each item carries a title and the name of a method of this
   * class; the three lock listing items all name displayLockedThreads, which picks its mode from
   * the title.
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

    if (-1 != thisName.indexOf("tree"))
      tree = true;

    if (true == tree)
    {
      final JInternalFrame frame = Dumpviewer.getInternalFrame(thisName, Dumpviewer.theIFM.getDefaultProperties(), 0, thisName);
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
            if(-1 != line.indexOf(" (="))
              objectNames.add(line);
          }
        }
      }

      // fill tree
      try
      {
        String[] noname = new String[1];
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

      String objectName = tokens.nextToken();
      if(true == objectName.startsWith("["))
        continue;

      int index;
      String text = "";
      String text1 = "";
      if (objectName.equals(lastObject))  // allocation
      {
        if (-1 != (index = nodeNames[i].indexOf(":")))
        {
          // Cuts the text two characters before the colon and puts what follows the colon into the
          // leaf.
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
    if(event.getSource() instanceof JTree )
    {
      JTree  tree = (JTree)event.getSource();
      int x = event.getX();
      int y = event.getY();
      int selRow = tree.getClosestRowForLocation(x, y);

      if(-1 != selRow)
      {
        if (tree.isCollapsed(selRow))       // instance level
        {
          String  instance = tree.getLastSelectedPathComponent().toString();

          // find address
          int locAt = 4;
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

    // Captured output arrives as a vector of lines; registered monitor blocks appear as nested
    // Vectors because displayLockedReg adds showReg's result whole.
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

        // A thread header contains ` "` before the name; an object header starts with "    (0x".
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
                 nodeElement--;     //backup to previous ready for next major outer loop
                 // Rewinds i so the outer loop's increment continues at or before the next header.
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

               if((-1 != ((String)threadEl).indexOf(" \"")) &&  // not owner of own waiting lock (must be new thread)
                                                                // this check may be redudant because of outer loop
                   (-1 == ((String)threadEl).indexOf("locked by")) && (0 == first))
               {
                 lockConditions.add(threadEl);
               }
            }
            nodeElement++;
          }

          // Threads or objects with no lock lines get no node.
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

      // Each registered monitor block starts with a line beginning "("; only that header line
      // becomes a node.
      if((regMonitorLocks) && (thread instanceof Vector))
      {
        // registered monitor section in verbose response
        // Possible forms:(start fm regular or enhanced, extended displays)
        //     (0x00000FFFFE0EE440: com/ibm/dte/util/misc/Lock@0x287bd168[Thin Lock: 0 (2774178)])
        //     (0x00000FFFFFF1D3A8: java/util/jar/JarFile@0x287a3c58/JarFile.unlockFile)
        //     (0x00000FFFFE0DD9B0: java/util/jar/JarFile@0x287a3c58/JarFile.unlockFile)
        int subI = 0;
        int regMoSize = ((Vector)thread).size();
        while(subI < regMoSize)
        {
          Object rmObject = ((Vector)thread).get(subI);
          String common = (String)rmObject;
          Vector activeLocks = new Vector();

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
    String spaceString = "                                       ";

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
        if (-1 != (index = classInfo.indexOf("  : ")))
          classInfo = classInfo.substring(0,index);

        Vector classes = new Vector();
        DvClassCommands.that.getClasses(classes);
        if(null != ((Integer)DvClassCommands.classHashByName.get(classInfo.toUpperCase())) ||
          -1 != classInfo.indexOf("array "))
        {
          DvUtils.writetoTrace("   ... popup menu displayed");

          if(null == disObjects)
          {
            disObjects = new JMenuItem("Display objects for ");
            disObjects.addActionListener(that);
          }

          if(null == disClass)
          {
            if(-1 == classInfo.indexOf("array "))
            {
              disClass = new JMenuItem("Display class details for ");
              disClass.addActionListener(that);
            }
          }
          disObjects.setText("Display objects for "+classInfo);
          if(-1 == classInfo.indexOf("array "))
            disClass.setText("Display class details for "+classInfo);

          JPopupMenu popup = new JPopupMenu(classInfo);
          popup.add(disObjects);
          if(-1 == classInfo.indexOf("array "))
            popup.add(disClass);
          popup.setVisible(true);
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
    long length = 0;
    try
    {
      if (is64bit)
      {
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
}
