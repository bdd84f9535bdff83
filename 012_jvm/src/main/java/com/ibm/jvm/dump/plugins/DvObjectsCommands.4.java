package com.ibm.jvm.dump.plugins;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvUtils;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JTextArea;

public class DvObjectsCommands extends CommandPlugin implements ActionListener {
	private static Vector theOutput = new Vector();
  private static boolean heapsTraversed = false;	//flag to indicate Heap traversal done
  private static int totalObjectCount;					  // total Number of objects on the Heaps
	private static int totalSwappedObjectCount;				//total Number of swapped objects on the Heaps
	private static long totalSwappedObjectLength;			//total length of swapped objects on the Heaps
  private static int totalLockedObjectCount;		    // total number of objects with locks on
	private static int middlewareH;				          // middleware heap identifier in names index file
	private static int transientH;								  // transient heap identifier in names index file
	private static boolean is64bit;       						// Is the dump 64 bit?
	private static boolean isBigEndian; 							  // Is the dump BigEndian?
  public static DvNamesIndexFile namesIndexFile; 			// Names index file handler -- Basic Indexing Engine

	private static boolean address_index_built = false;
	private static boolean names_index_built = false;
	private static boolean monitorsProcessed = false;
	private static long startOfMHeap = 0;	 	// address of the start of Middleware Heap
	private static long endOfMHeap = 0; 	  // address of the end of Middleware Heap
	private static long startOfTransHeap = 0;	// address of the start of transient Heap
	private static long endOfTransHeap = 0; 	// address of the end of transient Heap 
	private static Vector  lockedObjects   = new Vector();
	private static Vector  inflMonList 	   = new Vector(); 	// Inflate Monitor pool
	private static Vector  regMonList     = new Vector();   // Registered Monitor pool
  private static Vector  threadList 		 = new Vector(); 	// thread list
  private static Vector  deadlocks 			 = new Vector(); 	// deadlocked thread list	
  private static Hashtable  threadsById 			= null; 	// thread Hashtable
  private static Hashtable  monitorsByAddr 		= null; 	// monitor Hashtable
  private static Hashtable  monitorsBySysmon		= null; 	// monitor Hashtable
	private static Hashtable  lockedObjectsByAddr = null;   // hashtable of locked objects
	/**
	 * Static instance used by the static traversal methods to reach cpr.
	 */
	public static DvObjectsCommands that;
	
	private static DvAddressSpace as;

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
		
		// Every command refuses to run until a dump has been opened.
		if (null == DvConsole.theDump) {			// no dump read yet
			theOutput.add("Unable to comply as no Dump opened yet" + "\n"); 
			returnControl();  
	  	DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayReg");
		    return; 
		}
		initPtrLength();

		// The architecture flags are refreshed on each call, because a different dump may have
		// been opened since the last one.
		is64bit = DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(DvConsole.theDump.getArchitecture());

   	as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

   	// Without a parameter, every registered monitor is listed.
   	if (null == paramString) {
   	
			// The monitor and thread lists are built only while monitorsProcessed is false. Later
			// commands reuse them.
			if (!monitorsProcessed) {
				processMonitors();
   		}
				
   		for (int i = 0; i < regMonList.size(); i++) {
   	
				MonDetails monitor = (MonDetails)regMonList.elementAt(i); 
				theOutput.add(showReg(monitor));
				theOutput.add("");
   		}
   	
			theOutput.add("Finished..");

			returnControl();  
			
			DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayReg");
			return;
		}

   	if (null != paramString) {
			
			// Filters are comma separated and trimmed. A parameter made only of commas or spaces
			// gives no filters, so no monitors are listed.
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
		      // A monitor is shown when a filter matches either its name or its "0x"-prefixed
		      // lowercase hex address.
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
				// A thread waiting to be notified is reported that way. Only when its wait monitor
				// is 0 is the enter monitor used instead.
				if ((monitorAddr = nextDeadlockThread.getWaitMon()) != 0) {
					theOutput.add(someBlanks + moreBlanks + "is waiting to be notified for: ");			
				} else {
					monitorAddr = nextDeadlockThread.getEnterMon();	
					theOutput.add(someBlanks + moreBlanks + "is waiting to enter: ");
				}

				// Both monitor tables are keyed by Long.toHexString of the address, with no "0x"
				// prefix. The monitor is looked up by its own address first, then by its system
				// monitor address.
				monDet = (MonDetails) monitorsByAddr.get(Long.toHexString(monitorAddr));
				if (monDet == null) {
					monDet = (MonDetails) monitorsBySysmon.get(Long.toHexString(monitorAddr));
				}

				long objAddr = monDet.getObjectAddress();
				// A monitor with no object address (0) is shown by its own address.
				if(objAddr == 0) {
					objAddr = monDet.getAddress();
				}
				theOutput.add(someBlanks + "    (0x" + Long.toHexString(objAddr) + 
					") \"" + monDet.getObjectName() + "\"" );
				theOutput.add(someBlanks + "     which is owned by:\n");
				// Each link in the chain is indented two more spaces. "which " is added to the
				// inner indent once, after the first thread.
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

      // The javacore sections are appended in a fixed order: pool info, pool dump, system
      // monitors, thread identifiers, object monitors.
      lkDumpVector.addAll(dvObjects.displayMonitorPoolInfo("javacore"));

      // The monitor pool and system monitor sections are included only when checkLKGLOBALPTR
      // returns 1. Otherwise only a trace line is written.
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
		// Output is flushed and cleared once per object, so theOutput holds only this object's
		// lines.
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
 	 				
 	 				// Threads are loaded on demand only if none are loaded yet, so the owner of a
 	 				// flat lock can be looked up by its hex id.
 	 				if (0 == threadList.size()) {
 	 					processThreads();
             }

             ThreadDetails ownerThrd = (ThreadDetails) threadsById.get(Long.toHexString(object.threadId));
 
 				// If the owning thread is not found, the owner line is left out, but waiters are
 				// still listed.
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
				// Waiters on a flat locked object are found through the inflated monitor whose
				// object address equals this object.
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
 	 			// Inflated locks are formatted by the monitor pool dump for this single object.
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

   	for (int iMon = 0; iMon < inflMonList.size(); iMon++) {
   		
			MonDetails monitor = (MonDetails)inflMonList.elementAt(iMon); 
        
      
			if (0 < monitor.getWaiterSize()) {					
 				for (int iWaiter = 0; iWaiter < monitor.getWaiterSize(); iWaiter++) {
         	// Waiters are matched by system thread address, not by thread id.
         	if (monitor.getWaiterAddress(iWaiter) == thread.getSysThr()) {
 					  theOutput.add( "    waiting on: (0x" + Long.toHexString(monitor.getObjectAddress()) 
 					  	+  ") " + monitor.getObjectName());
							skipNewline = true;
         	}
        }
      }
   	}

   	// Reset so the "Owns Objects:" header appears before the first owned inflated or flat lock.
   	first = false;
   	
   	for (int iMon = 0; iMon < inflMonList.size(); iMon++) {
   		
			MonDetails monitor = (MonDetails)inflMonList.elementAt(iMon); 
        
     	long entryCount;
      if (monitor.getOwnerAddress() == thread.getSysThr()) {				
 				entryCount = 0;
				// The entry count is read from a differently named sys_mon field when the system
				// type is 4.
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
    	threadId = thread.getThreadIdent();
	  
	  	boolean createObjectHashTbl = false;
      // The cache is filled only in the call that creates it. Later calls take every address in
      // lockedObjects from the cache, so each one must already be present.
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
 	 	   		// A flat lock is matched to the thread by getThreadIdent, while inflated and
 	 	   		// registered monitors are matched by getSysThr.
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

  // Flat and inflated locks share one "Owns Objects:" header. This reset gives registered monitors
  // their own header, printed once.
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
         
 			  // A blank line separates registered monitors from the lines above only when
 			  // something was already listed.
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

		// These totals are cumulative across every heap, so they are zeroed before the first
		// traversal rather than per heap.
		totalObjectCount = 0;					// Initialize cummulative Objects on Heaps count	
		totalLockedObjectCount = 0;		// Initialize cummulative Objects on Heaps with locks count
		totalSwappedObjectCount = 0;	// Initialize cummulative Objects on Heaps  which are swapped count	
		totalSwappedObjectLength = 0;	// Initialize cummulative Objects on Heaps  which are swapped - total length

		DvConsole.bHeapTraversalInprogress = true;

  	// Order of traversal: thread local heaps, middleware, transient, system heaps, then the ACS
  	// heap.
  	traverseEveryTLH(textOut);
   	traverseMiddlewareHeap(textOut);
   	traverseTransientHeap(textOut);       
   	traverseSystemHeaps(textOut);
		traverseACSHeap(textOut);
    
    heapsTraversed = true;
    
  	// The magic is written only after all five traversals return, so an exception in any of them
  	// leaves the file unmarked.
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
      
      // With no text area, the message goes through theOutput and is flushed at once via the
      // static instance, which must already be set.
      if (null == textOut)  {
        theOutput.add(finale);
		    that.cpr.output(theOutput);
        theOutput.clear();
      } else {
        textOut.append(finale);
      } 

      
      // The heap hints are hexadecimal strings without prefix. A hint that is not valid hex throws
      // NumberFormatException.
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
      
  	// Transient bounds come from its own base and limit hints, but the middleware base is still
  	// passed as the base address.
  	startOfTransHeap = DvUtils.hexToLong(DvUtils.getJVMHint(as,"TH_HEAPBASE"));
  	endOfTransHeap   = DvUtils.hexToLong(DvUtils.getJVMHint(as,"TH_HEAPLIMIT"));
    
  	transientH = traverseHeap(startOfTransHeap, endOfTransHeap
  														,DvUtils.hexToLong(DvUtils.getJVMHint(as,"MH_HEAPBASE")), "Tra"
  														,(short)-3,  textOut);
  
    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseTransientHeap()");
    return;
	}

}
