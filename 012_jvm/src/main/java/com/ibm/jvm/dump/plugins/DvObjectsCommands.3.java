package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * All state is static and shared by every instance. Thread, lock and monitor lists are filled on
 * first use and kept for later commands; the methods shown only add to them.
 */
public class DvObjectsCommands extends CommandPlugin implements ActionListener {
	private static int ptrLength;

	private static boolean is64bit;

	private static boolean isBigEndian;

	public static DvNamesIndexFile namesIndexFile;

	// buffer for output
	private static Vector theOutput = new Vector();

	private static boolean monitorsProcessed = false;

	/**
	 * Elements are Long addresses.
	 */
	private static Vector lockedObjects = new Vector(); // addresses of locked objects

	private static Vector inflMonList = new Vector();

	private static Vector threadList = new Vector();

	/**
	 * Keys are Long.toHexString of the sys_thr field address: lowercase, with no 0x.
	 */
	private static Hashtable threadsBySysthr; //keys are address of sys_thr

												// field of thread

	private static Hashtable threadsById; //keys are thread idents in hex

	private static Hashtable lockedObjectsByAddr; //keys are address of object,

													// values are ObjectDetails

	private static DvAddressSpace as;

	/***************************************************************************
	 * processThreads
	 **************************************************************************/
	private static void processThreads() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processThreads");

		DvAddress controlField = null;
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.getCurrentDump(), "A");

		DvAddress systemThread = null;
		DvProcess[] processes = as.getProcesses();

		for (int procIndex = 0; procIndex < processes.length; procIndex++) {

			DvThread[] threads = processes[procIndex].getThreads();

			// Both tables are rebuilt for each process, so after the loop they hold only the last
			// process's threads. threadList keeps the threads of every process.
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

				// A zero execenv address ends the whole scan, including later processes. The
				// tables keep only the threads added so far.
				if (threads[thrIndex].eeAddress().getAddressAsLong() == 0) {
					DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processThreads");
					return;
				}

				// systemThread outlives the loop, so it is reset here. Without the reset, a failed
				// readPointer would reuse the previous thread's value.
				systemThread = null;

				CTypeObject temp = theThreadObject.getField("lk_thread_local.lk.flc");

				temp = temp.getField("thread_ident");

				if (temp == null) {
					DvUtils.writetoTrace("Continue:1 DvObjectsCommands.processThreads unexpected NULL variable");
					continue;
				}

				// If the read fails, systemThread stays null, so the thread is traced and then
				// skipped by the zero check.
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

				// Threads whose ident is 0, including those whose read failed above, go into
				// neither threadList nor the lookup tables.
				if (thrIdent == 0) {
					continue;
				}

				// The name stays empty when it cannot be read from the dump.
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

				threadsBySysthr.put(Long.toHexString(keyValue), aThreadDetails);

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

		// Any other comm value adds no lines, but the loop still fills lockedObjectsByAddr.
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

		boolean tableAlreadyExists = false;

		// tableAlreadyExists is true only when the table is created in this call. In that case
		// every object's details are read fresh and cached; otherwise a cached entry is reused and
		// read only if it is missing.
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
			
			if (null == theOneToBePrinted) {

				theOneToBePrinted = getObjectDetails(objectAddr);

				lockedObjectsByAddr.put(temp, theOneToBePrinted);
			}

			// A shapeBit of 0 is reported as a flat lock held by a thread. Any other value is
			// reported as an inflated monitor.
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
					// Threads are read only while threadList is empty. If the dump has no Java
					// threads, every call reads them again.
					if (0 == threadList.size()) {
						//populate the ThreadList
						processThreads();
					}

					ThreadDetails lockingThread = (ThreadDetails) threadsById.get(Long.toHexString(theOneToBePrinted.threadId));

					// Flat locks whose thread id is not in threadsById print no owner line, though
					// waiters are still listed.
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

					// monitorsProcessed is not set here; this only tests it before filling
					// inflMonList.
					if (!monitorsProcessed) {
						//populate the inflMonList
						processMonitors();
					}

					MonDetails temp1;

					// Every inflated monitor is scanned for each flat object, matching on the
					// object address.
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
					// An inflated object on the console is shown through the monitor pool listing
					// in its "dis lo" form.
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
			// A failed read returns 0 and appends a message to theOutput, so 0 does not always
			// mean the field holds zero.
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

		// The result is 0 when the field is missing or its pointer cannot be read. Either case is
		// traced.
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
		// The result is 0 when the nested pointer cannot be read.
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

		// The object is looked up one pointer length before the given address, e.g. 0x1008 becomes
		// 0x1000 when ptrLength is 8. ptrLength is not set here; it keeps the value from the last
		// initPtrLength call.
		if (true == checkForKnownObject(rawAddrOfTheObject - ptrLength)) {
			showObjects(getObjectDetails(rawAddrOfTheObject - ptrLength));
		} else {
			theOutput.add("@ 0x" + Long.toHexString(rawAddrOfTheObject) + " not the start of an object in the heap");
		}
		DvUtils.writetoTrace("Exit:3 DvObjectsCommands.displayObject(long)");
		// This overload always returns false; results go to theOutput.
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

		// Returns false when the index has no instances for the class.
		if (null != addresses) {

			for (int i = 0; i < addresses.length; i++) {
				showObjects(getObjectDetails(addresses[i]));
				DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayObject(String)");
				return true;
			}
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

		// A missing parameter becomes "*", so the wildcard branch lists every locked object.
		if (null == paramString) {
			paramString = "*";
		}

		if (null != paramString) {
			try {
				// An empty or one-character parameter makes charAt throw. The
				// StringIndexOutOfBoundsException catch below reports it as an invalid address.
				if (paramString.charAt(0) == '0'
						&& (paramString.charAt(1) == 'x' || paramString
								.charAt(1) == 'X')) {
					//convert hexNumber to decimal 
					long decNumber = 0;
					// A bare "0x", non-hex digits, or a value above 0x7fffffffffffffff makes
					// parseLong throw NumberFormatException, which is caught below.
					decNumber = Long.parseLong(paramString.substring(2), 16);
					if (!DvUtils.checkAddressInDump(as.createAddress(decNumber), as)) {
						theOutput.add("Not a valid address");
						returnControl();
						DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayLockedObjects()");
						return;
					}

					// As in displayObject, the object is looked up one pointer length before the
					// typed address. The message below shows the address as typed.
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
				// One wildcard token, leading or trailing "*" or leading "!", sends all tokens
				// through DvUtils.filtrate instead of exact name matching.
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
					// Details are read from the dump each time; the lockedObjectsByAddr cache is
					// not used here.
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

		// With no parameter, every thread is shown and followed by "Finished..".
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
						// A thread is shown if either its name or its hex id passes the filter.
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

} // end of class DvObjectsCommands
