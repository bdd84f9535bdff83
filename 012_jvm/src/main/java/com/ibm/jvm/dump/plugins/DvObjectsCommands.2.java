package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvUtils;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Formats lock state from a dump: inflated and registered monitors, thread identifiers and
 * deadlock cycles. All state is static, shared by every instance and kept after the first
 * processing.
 */
public class DvObjectsCommands extends CommandPlugin implements ActionListener {

	private static int ptrLength;
	private static boolean monitorsProcessed = false;
	private static Vector inflMonList = new Vector();
	private static Vector regMonList = new Vector();
	private static Vector threadList = new Vector();
	private static Vector deadlocks = new Vector();
	private static Hashtable threadsBySysthr;    // key - hex String of the sys thread, element - ThreadDetails
	private static Hashtable threadsById;        // key - hex String of the thread id, element - ThreadDetails
	private static Hashtable monitorsByAddr;     // key - hex String of the monitor address, element - MonDetails
	private static Hashtable monitorsBySysmon;   // key - hex String of the sys_mon, element - MonDetails
	private static Hashtable lockedObjectsByAddr; //key - Long object address, element - ObjectDetails
	private static DvAddressSpace as;



	/**
	 * option is "javacore", "dis ls" or "dis lo". "dis lo" lists only the monitor whose object is
	 * objectKnown. objectKnown is read only for that option, so it may be null otherwise.
	 */
	private Vector displayMonitorPoolDump(String option,ObjectDetails objectKnown)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayMonitorPoolDump(String, ObjectDetails)");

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
			// The hint must be a hex string; anything else makes Long.parseLong throw
			// NumberFormatException, which is not caught here.
			lkgldata = Long.parseLong(hex, 16);

			long micbAddr = getControlBlockField("_lkgldata", "micb", lkgldata, as);

			v.add("     Information is from a table of inflated monitors:");
			v.add("         " + "monitor_index_cb_t 0x" + Long.toHexString(micbAddr));
			v.add("");
		}

		boolean createTable = false;

		// The locked-object table is filled only by the first call that finds it null, and later
		// calls read from it. Every call walks the same inflMonList, so each known object is
		// already present.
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

			ecve = inflMon.getObjectAddress();

			// The monitor records an address one pointer width past where the object's details are
			// read. With 8-byte pointers, 0x1008 is read at 0x1000.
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
					// The second address is always the first plus 8, whatever ptrLength is.
					temp = "    " + inflMon.getObjectName() + "@" + Long.toHexString(inflMon.getObjectAddress()) + "/" + Long.toHexString(inflMon.getObjectAddress() + 8) + ":";
				}
				//either generate entry for all objects, or output a common entry only when we know exactly which object is locked
				if (option.equals(new String ("dis ls")) || (option.equals(new String ("dis lo")) && (objectKnown.address == lockedObject.address)))
				{
					v.add("    (0x" + Long.toHexString(inflMon.getObjectAddress()) + ") " + inflMon.getObjectName());
					temp = "";
				}

				// An owner is reported only when its address is non-zero and inside the dump.
				// Failing that, a flat lock on the object (lock set, shapeBit 0) is tried, and
				// failing both the object is shown as unowned.
				if (DvUtils.checkAddressInDump(as.createAddress(inflMon.getOwnerAddress()), as) && 0 != inflMon.getOwnerAddress())
				{
					long entryCount;
					// System type 4 keeps the count in monitor_usecount, and other types use
					// entry_count.
					if (4 == DvConsole.theDump.getSystemType())
					{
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
						temp = temp + " flat locked by thread ident " +r(Long.toString(lockedObject.threadId),8)+" " +
						r("(0x"+Long.toHexString(lockedObject.threadId)+")",12)+
						", entry count " + lockedObject.entryCount + " ";
					}

					if (option.equals(new String ("dis ls")) || (option.equals(new String ("dis lo")) && (objectKnown.address == lockedObject.address)))
					{
						// Threads are read the first time a flat owner has to be named. A thread
						// id missing from threadsById adds nothing to the line.
						if (0 == threadList.size())
						{
							processThreads();
						}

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

					waitAndEnterQ(option,inflMon,v);
				}

				String objName = "";

			}
			else
			{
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
				Vector w = showReg(regMon);
				v.addAll(w);
			}
			ownerTidAddr = regMon.getOwnerAddress();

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

			// For "dis ls" the queues are not listed here, and showReg's lines are all this
			// monitor gets.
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
	 * Adds the enter queue, then the notify queue, for "javacore", "dis ls" and "dis lo"; any
	 * other text adds nothing. An empty queue adds no heading.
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

	private Vector displayThreadIdent(String option)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayThreadIdent");

		// Threads are processed on first use. If the list stays empty, every call runs
		// processThreads again.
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
	 * Runs once, guarded by the static monitorsProcessed flag. The lists it fills are static and
	 * never cleared, so a second run would add every monitor again. Thread lookups need threadList
	 * and threadsBySysthr filled first, and a null threadsBySysthr throws in processMonitor.
	 */
	private static void processMonitors()
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitors");
		// Capacity 1000 with load factor 1000 lets each table hold up to 1,000,000 entries before
		// it rehashes.
		monitorsByAddr = new Hashtable(1000,1000);
		monitorsBySysmon = new Hashtable(1000,1000);

		processInflatedMonitors();
		processRegisteredMonitors();

		// First pass links each thread to the thread holding the monitor it wants. An entering
		// thread's monitor is looked up by sys_mon address, and a waiting thread's by monitor
		// address, both as unpadded lower-case hex strings. A miss in either table leaves no link.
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

		// Second pass finds deadlocks along the blocking links set above. From each unsettled
		// thread it follows getBlockingThread(), bumping each thread's counter, until the chain
		// ends, reaches a thread already marked processed, or reaches one whose counter is already
		// 3, which is what cuts off a walk round a cycle.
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

				// A null end means the chain holds no cycle, so every thread on it is settled and
				// its counter lowered once.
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
					td2.decDeadlocked();
					// The walk ran into a chain settled earlier, so only the threads from td up to
					// that point are marked, and nothing is reported.
					if (td2.processed == true) {
						ThreadDetails t = td;
						do {
							t.processed = true;
							t = t.getBlockingThread();
						} while (!t.processed);
					} else {
						// Mark the cycle and record its first thread as a deadlock
						ThreadDetails t2 = td2;
						// The loop ends on coming back to td2, which it marked first, so each
						// cycle goes into deadlocks once.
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

		// ptrLength has to be set before it is used as the table stride below.
		initPtrLength();

		try {
			first =
					as.readPointer(as.createAddress(tableAddrReg)).getAddressAsLong();
		} catch (DvAddressException dae) {
			DvUtils.writetoTrace("Continue:1 processInflatedMonitors DvAddressException");
			return;
		}
		tableAddr = tableAddrReg + ptrLength;

        // Entry 0 of the index table is expected to be zero. Any other value ends the walk with no
        // inflated monitors listed.
        if (first != 0 ) {
            DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflatedMonitors(String, ObjectDetails)");
            return;
        }
		// Reads entries 1 to count-1, one pointer apart. With count 5 and 8-byte pointers, they
		// sit at table+8 through table+32.
		while ((count - i) > 0) {
			try {
				first =
						as.readPointer(as.createAddress(tableAddr)).getAddressAsLong();
			} catch (DvAddressException dae) {
				DvUtils.writetoTrace("Continue:3 DvObjectsCommands.processInflatedMonitors DvAddressException");
			}

			MonDetails address = new MonDetails(first,true);

			// Only monitors with an owner or waiters are kept.
			if (address.isOwnedOrWaitedOn()) {
				processMonitor(address);
				inflMonList.add(address);
			} else {
				DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflSub(long)");
			}
			i = i + j; tableAddr = tableAddr + ptrLength;
		}
	}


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

		// Follows reg_mon.next until a zero link or an address outside the dump.
		while ((value != 0) && DvUtils.checkAddressInDump(as.createAddress(value), as))
		{
			MonDetails value2 = new MonDetails(value,false);
			processMonitor(value2);
			regMonList.add(value2);
			value = getControlBlockField("reg_mon", "next", value, as);
		}

		DvUtils.writetoTrace("Exit:5 DvObjectsCommands.processRegisteredMonitors");
	}

	private static void processMonitor(MonDetails mon)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitor(MonDetails monitor)");
		// A monitor has two wait queue heads. The walk covers queue 0 and then queue 1, starting
		// at queue 1 when queue 0 is empty; qOffset makes the switch happen only once.
		long waitQ = mon.getWaitQ(0);
		long nextWaitQ = mon.getWaitQ(1);
		int qOffset = 0;

		if (waitQ == 0) {
			waitQ = nextWaitQ;
			qOffset = 1;
		}

		while (waitQ != 0) {
			long tAddr = mon.getWaitQThread(waitQ);
			mon.addWaiter(tAddr);
			ThreadDetails thread = (ThreadDetails) threadsBySysthr.get(Long.toHexString(tAddr));
			// A placeholder thread takes the wait monitor so the walk can go on. It is not put in
			// threadsBySysthr, so later lookups by this address still miss.
			if (null == thread) {
				thread = new ThreadDetails(tAddr,"Dummy!!!",0,0,"Dummy!!!");
				DvUtils.trace("*** Unexpected event in DvObjectsCommands.processMonitor() \n" + "\"One or more of our threads may have gone astray ......\"" +
					"\n waitQ thread identified by  " + "\"" + Long.toHexString(tAddr) + "\"" +  "\n is specified in monitor with address 0x" +
					Long.toHexString(mon.monAddr) + "\n and couldn't be located in threadsBySysthr" + "\n" + "Further investigation suggested",0,true);
			}
			thread.addWaitMon(mon.getAddress());
			waitQ = mon.getNextWaitQ(waitQ);
			if ((waitQ == 0) && (qOffset == 0)) {
				waitQ = nextWaitQ;
				qOffset = 1;
			}
		}

	}

}
