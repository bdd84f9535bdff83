package com.ibm.jvm.dump.plugins;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvUtils;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of the objects plugins for the DE Java plugin interface
 */
public class DvObjectsCommands extends CommandPlugin implements ActionListener
{
	/**
	 * Shared output buffer, cleared after each flush to cpr.
	 */
	private static Vector theOutput = new Vector();

	/**
	 * Variable which indicates if a full heap traversal has already been done
	 * on the required dump, and the traversal has been cached - each dump is
	 * only traversed once, the traversal info is cached.
	 */
	private static boolean heapsTraversed = false;


	/**
	 * Set once an unknown system type has been traced, so the error is not repeated.
	 */
	private static boolean unknownSystem = false;
	
	/**
	 * Pointer size in bytes, set by initPtrLength before use.
	 */
	private static int ptrLength;
	/**
	 * Variable used for caching the address of the allocation bits.
	 * 0 until it has been read from the ALLOCBITS hint.
	 */
	private static long allocBitsAddress = 0x00;

	/**
	 * Indexed by bit position within an alloc byte, index 0 being the most significant bit.
	 */
	private static final byte allocBitsTestBytes[] =
	{ (byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x08,
		(byte) 0x04, (byte) 0x02, (byte) 0x01 };

	/**
	 * Cleared to null when heaps need retraversal.
	 */
	public static DvNamesIndexFile namesIndexFile;
	/**
	 * Cached copies of the extended alloc bits and locked alloc bits, if we need to
	 * read them.
	 */
	private static byte[] extendedAllocBits = null;
	private static byte[] lockedAllocBits = null;
	
	/**
	 * Cached values for the key points of the minimum heap memory structure.
	 */
	private static long startOfMHeap = 0;
	private static long endOfMHeap = 0;
	private static long startOfTransHeap = 0;
	private static long endOfTransHeap = 0;

	/**
	 * Heap address sets and thread and monitor lists, all cleared by heapsNeedRetraversal.
	 */
	private static HashSet systemHeapHashByAddr = new HashSet();
	private static HashSet acsHeapHashByAddr = new HashSet();
	private static Vector lockedObjects = new Vector();
	private static Vector inflMonList = new Vector();
	private static Vector regMonList = new Vector();
	private static Vector threadList = new Vector();
	private static Vector deadlocks = new Vector();
	/**
	 * Thread and monitor maps are keyed by the hex string of an address, as built by
	 * Long.toHexString.
	 */
	private static Hashtable threadsBySysthr;
	private static Hashtable threadsById;
	private static Hashtable monitorsByAddr;
	private static Hashtable monitorsBySysmon;

	private static String processTypes(long data)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processTypes(long)");
		String temp = "";

		// The low three bits give a prefix and bits 3 to 7 give the type, so 0x52 gives "array "
		// plus code 10, "int". A low value of 3 or any unlisted code adds nothing, so the result
		// can be empty.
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

		// Zero means the hint has not been read yet; if the hint itself yields 0 it is re-read on
		// every call.
		if (0x00 == allocBitsAddress)
		{
			//read and cache the allocation bits location from the hint
			allocBitsAddress = DvUtils.hexToLong(DvUtils.getJVMHint(as, "ALLOCBITS"));
		}

		if (0x00 != allocBitsAddress)
		{
			try
			{
				// If this read fails, allocByte stays 0 and the address is reported as not
				// allocated.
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

		// Picks the bit inside that byte: 4168 % 64 = 8, 8 / 8 = 1, so mask 0x40 on big-endian and
		// index 6 (mask 0x02) on little-endian.
		index = (int) (addr % 64)/8;

		// On little-endian dumps the bit order within the byte is reversed, so index 0 selects the
		// lowest bit.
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
	  * Resets every cache so the next lookup traverses again; clearing allocBitsAddress forces the
	  * ALLOCBITS hint to be read again.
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

	protected String getObjectNameAtAddress(long address)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getObjectNameAtAddress(long)");
		// Traversal is lazy: the first name lookup triggers a full traversal of all heaps, and the
		// message is flushed so it appears before that work starts.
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
		// The address is treated as a java/lang/Class object to get the class name.
		ObjectDetails objDets = new ObjectDetails();
		objDets.address = address;
		objDets.objectName = "java/lang/Class";
		
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getClassNameAtAddress(long)");
		return DvObjectsCommands.processClassName(objDets);
	}

	/**
	 * Flushes pending output, then resets unknownSystem so the next command can trace an unknown
	 * system again.
	 */
	private void returnControl()
	{
		cpr.output(theOutput);
		theOutput.clear();
		unknownSystem = false;
		forcedEnd = true;
	}

	/**
	 * Class detailing the start and end addresses of a single range within the heap
	 */
	private static class Range
	{
		protected long	start;
		protected long	end;
		protected long	index;

		/**
		 * Constructor requiring all values
		 */
		protected Range(long start, long end, long index)
		{
			this.start = start;
			this.end = end;
			this.index = index;
		}
	}

	/**
	 * Details of inflated monitors are contained in these objects, the Attributes include:
	 * The monitor address and system monitor address of the monitor itself,
	 * the thread ID of the owning thread and the names of owner and waiter threads.
	 */
	private static class MonDetails
	{
		private long monAddr = 0;
		private long sysMon = 0;
		private long ownerAddr = 0;
		private long waitQ1 = 0;
		private long waitQ2 = 0;
		private String ownerThreadID = null;
		private String ownerName = null;
		private Vector waiterAddr = new Vector();
		private Vector waiterThreadID = new Vector();
		private Vector waiterName = new Vector();
		private Vector enterAddr = new Vector();
		private Vector enterThreadID = new Vector();
		private Vector enterName = new Vector();
		private long objectAddr = 0;
		/**
		 * Holds either the object name of an inflated monitor or the name of a registered monitor.
		 */
		private String nameTag = null;

		/**
		 * Most explicit constructor for reporting
		 */

		public MonDetails(long monAddr, boolean inflated)
		{
			DvUtils.writetoTrace("DvObjectsCommands.MonDetails(long "+monAddr+")");
		long pad = 0;
		// be sure the ptrLength variable has been set properly
		DvObjectsCommands.initPtrLength();
		
		// Owner and entrant lookups below search threadList, so threads are loaded before the
		// first monitor is built.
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
				// The known-object check uses the address one pointer length below the monitor's
				// object, so ptrLength must be set first.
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
					// Reads a fixed 256 bytes for the name; if the read fails, nameTag stays null.
					this.nameTag = DvUtils.getStringFromBytes(as.readBytes(as.createAddress(nameAddr),256));
				}
				catch (DvAddressException dae)
				{
					 DvUtils.writetoTrace("Exit:2 DvObjectsCommands.MonDetails DvAddressException nameTag");
				}
			}

			// Registered by address before the sysMon check, so a monitor with a zero sysMon is
			// still found by address but never by sysmon.
			DvObjectsCommands.monitorsByAddr.put(Long.toHexString(monAddr),this);
			
			//process only if it is a valid address
			if (0x00 == sysMon)
			{
				return;
			}

			int systemType = DvConsole.theDump.getSystemType();
			
			switch (DvConsole.theDump.getSystemType())
			{
				case -1:
					// unknownSystem makes the error trace once per command; returnControl clears
					// it.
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
		
			// Entrants are only collected when there is an owner. The loop does not stop at a
			// match, so the last thread with the owner's address wins and ownerName stays null if
			// none matches.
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

			// Only monitors with a nonzero sysMon reach this map.
			DvObjectsCommands.monitorsBySysmon.put(Long.toHexString(sysMon),this);
					 
		}

		/**
		 * Predicate to say if there is any tangible information stored in this monitor
		 */
		public boolean isOwnedOrWaitedOn()
		{
			// True if any of owner, first queue or second queue is nonzero.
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
		 * Returns 0 for system types not listed, which ends a walk of the wait queue.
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
				// For this system type the queue entry is itself the system thread.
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
			// A missing owner ID is reported as an empty string, never null.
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
		 * Returns 0 past the end, while the name and ID getters throw for an index of
		 * getWaiterSize() or more.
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

		/**
		 * Returns 0 past the end, while the name and ID getters throw for an index of
		 * getEnterSize() or more.
		 */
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
		/**
		 * Count of deadlocks this thread takes part in.
		 */
		private boolean processed = false;
		// keep track of deadlocking counts
		private int deadlocked = 0;



    	    	/**
		 * This constructor is the most explicit one to be used for the java_thread.
		 */
		public ThreadDetails(long thread_id, String thread_name,
							 long execenv, long sys_thr, String thread_ID)
		{
			this.thread_ident = thread_id;
			this.thread_name = thread_name;
			this.execenv = execenv;
			this.sys_thr = sys_thr;
			this.thread_ID = thread_ID;

			// monEnterAddr is only read for system types 1 to 3 and a nonzero sys_thr; otherwise
			// it stays 0.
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
			// Thread ID starts null and is resolved later through getThreadID.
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

		/**
		 * A missing ID is copied from the thread registered under the same sys_thr and kept for
		 * later calls; without a match, null is returned.
		 */
		public String getThreadID()
		{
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



		/**
		 * Counter of deadlock involvement, raised and lowered by callers; it starts at 0.
		 */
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
		 * Class name and LOCKED flags are only added when set.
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

	/**
	 * Static instance returned by getCurrentInstance.
	 */
	public static DvObjectsCommands that = null;
	/**
	 * Address space read by all static methods and nested classes.
	 */
	private static DvAddressSpace as = null;

} // End class DvObjectsCommands
