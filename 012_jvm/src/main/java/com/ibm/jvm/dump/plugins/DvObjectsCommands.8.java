package com.ibm.jvm.dump.plugins;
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
import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;

public class DvObjectsCommands extends CommandPlugin implements ActionListener {

	 //holding area for diagnose Erros
	 private static java.util.Vector theOutput = new java.util.Vector();
	 private static boolean heapsTraversed = false;
	 private static int totalObjectCount; //incremented for each object enum found
	 private static int totalLockedObjectCount;
	 private static long[][] rangeArray; //heap ranges: start, end, thread index (-1 for System)
	 private static int ptrLength; // length of a pointer ( 4 bytes, or 8 bytes)
	 private static boolean is64bit;
	
	 /**
	  * Masks for the eight 8-byte slots covered by one bitmap byte, most significant bit first;
	  * -128 is the 0x80 bit as a signed byte.
	  */
	 private static final byte[] allocBitsTestBytes = {
                                 -128,
                                 64 ,
                                 32 ,
                                 16 ,
                                 8  ,
                                 4  ,
                                 2  ,
                                 1 };
	 public static DvNamesIndexFile namesIndexFile;//object system names indexing file
	 private static boolean names_index_built = false;


	 //all of the below will be set against the dump 
	 private static byte[] extendedAllocBits  = null;	 
	 private static long   startOfMHeap = 0;
	 private static long   endOfMHeap   = 0;
	 private static long   startOfTransHeap  = 0;
	 private static long   endOfTransHeap    = 0;
	 private static HashSet systemHeapHashByAddr = new HashSet();
	 private static HashSet acsHeapHashByAddr = new HashSet();
	 private static Vector lockedObjects = new Vector();

     private static Vector inflMonList = new Vector();
     private static Vector regMonList  = new Vector();
     private static Vector threadList  = new Vector();

	public static DvObjectsCommands that; //holds the instance of the generator
	private static DvAddressSpace as;

	private static class Range { //used to record valid object address ranges
		 protected long start; //start address
		 protected long end;   //end address
		 protected long index;
		 protected Range(long start,long end,long index) {
			 this.start=start;
			 this.end=end;
			 this.index=index;
		 }
	}

	public String[] guiPopupSyntax() {
         return null;
	}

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
			// Header layout from address: the length word (pointer size), the methods pointer, a
			// 4-byte lock and flags word, then the 4-byte word kept in obj. classPtr is one
			// pointer past address; it is the object reference used for the heap name and stored
			// as objd.address.
			if (is64bit) {
				// Only the size is kept: the low three bits and the top two bits of the length
				// word are masked off (0x3FFFFFF8 for 32-bit).
				length = as.readLong(as.createAddress(address)) & (long)0x3FFFFFFFFFFFFFF8L;
				x = address + 8L;
				classPtr = x;
				methods = as.readLong(as.createAddress(x));
				x += 8L;
			}
			else {
				length = as.readInt(as.createAddress(address)) & (long)0x3FFFFFF8L;
				x = address + 4L;
				classPtr = x;
				methods = as.readInt(as.createAddress(x));
				x += 4L;
			}
			// Masked to unsigned 32 bits, so a set high bit does not sign-extend into the long.
			locknflags = as.readInt(as.createAddress(x)) & (long)0x00000000_FFFFFFFFL;
			obj = as.readInt(as.createAddress(x+=4));
			// objd is filled only after every read succeeds; on DvAddressException it keeps its
			// default fields and processData is not called.
			objd.methods = methods;
			objd.obj = obj;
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

	private static void openNamesIndexFile() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.openNamesIndexFile()");
		DvThread theApt=(DvThread)DvUtils.getAPT(DvConsole.theDump, "T");
		int jvmIndex = DvUtils.jvmFromThreadId(theApt.id());
		String jvmSuffix = DvUtils.getJVMHint(jvmIndex, "JVM");
                // The index file is <Dump><JVM suffix>.nidx. WorkDir, when set, replaces only the
                // directory part and is joined directly, so it must end with its separator.
                String fn = DvUtils.getValue("Dump")+jvmSuffix+".nidx";
		String workDirSubst = DvUtils.getValue("WorkDir");      
		if (null != workDirSubst) { //caller has subst WorkDir to change path from dump to workdir
			String tmpf = DvUtils.stripToFileName(fn); //file name without its dir prefix
			fn = workDirSubst+tmpf;	//compose new path using WorkDirSubstitute
		}
		try { //open existing file
			// An existing index is opened read-only and marks names as built, so
			// processFoundObject writes no names.
			namesIndexFile = new DvNamesIndexFile(fn,"r",0,0,0,123456L);
			names_index_built = true;
		}
		catch ( IOException e ) {
			theOutput.add("Invalid or non-existant class names index file\nDump must be scanned (dis os) and index created");
			// that must already hold the instance, since its cpr prints the message.
			that.cpr.output(theOutput);
			theOutput.clear(); 
			// With no usable index a writable one is created and names_index_built stays false, so
			// the next scan fills it. A second IOException is ignored.
			try {
				namesIndexFile = new DvNamesIndexFile(fn,"rw",1024,100,100,123456L);
			} 
			catch ( IOException f ) {
			}
		}
                DvUtils.writetoTrace("Exit:1 DvObjectsCommands.openNamesIndexFile()");
	}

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

	public void objectAnalyze() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.objectAnalyze()");
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.objectAnalyze()");
        }

	public static void createEAB(DvAddressSpace as) { //create extendedAllocBits
		DvUtils.writetoTrace("Entry:DvObjectsCommands.createEAB(DvAddressSpace)");
		int size = 0;
		String sMHbase = DvUtils.getJVMHint(as, "MH_HEAPBASE");
		String sMHlimit = DvUtils.getJVMHint(as, "MH_HEAPLIMIT");
		String sTHbase = DvUtils.getJVMHint(as, "TH_HEAPBASE");
		String sTHlimit = DvUtils.getJVMHint(as, "TH_HEAPLIMIT");

		// Hints are hex strings; a missing or non-hex hint makes parseLong throw
		// NumberFormatException.
		startOfMHeap = Long.parseLong(sMHbase,16);
		endOfMHeap = Long.parseLong(sMHlimit,16);
		startOfTransHeap = Long.parseLong(sTHbase,16);
		endOfTransHeap = Long.parseLong(sTHlimit,16);

		// One bit per 8 heap bytes, so one byte per 64. With a transient limit of 0 the bitmap
		// covers the middleware heap only. Otherwise it runs from middleware start to transient
		// end, so a 0x10000-byte span needs 1024 bytes.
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
		// With address = startOfMHeap + 0x48, bytePos is 1 and bitPos is 1 (mask 64). Addresses
		// below startOfMHeap give negative indexes and end in the catch.
		long x =  address - startOfMHeap ;
		long bytePos = x/64 ;
		int bitPos = (int) (x%64) / 8;
		try {
			// A bit that is already set means the same address was recorded twice, so the method
			// returns false.
			if (0 == (extendedAllocBits[(int)bytePos] & allocBitsTestBytes[bitPos])) {
				extendedAllocBits[(int)bytePos] |= allocBitsTestBytes[bitPos] ;
				byte l = (byte)extendedAllocBits[(int) bytePos];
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
			// Out-of-range addresses are only logged and still return true.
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
		// Recorded addresses are header addresses, one pointer below the object reference, so
		// header + ptrLength must be 8-byte aligned. That is 0x1004 with 4-byte pointers and
		// 0x1000 with 8-byte ones.
		if ( 0 != (address + (long)ptrLength) % 8) {
		//doesn't fall on 8 byte boundary so not an object
		}
		else if ( address < startOfMHeap || address > endOfMHeap) {
			//not in MH range so shd be system or acs , else stays false
			Long a = new Long(address);
			// Outside the middleware range (limit inclusive here) only the system and ACS sets are
			// consulted. Long keys compare by value.
			if ( systemHeapHashByAddr.contains(a) || acsHeapHashByAddr.contains(a)) { 
				isKnownObject = true;
			}
		}
		else {
			// Same bit position as flipEAB. extendedAllocBits must already exist, because this
			// method does not create it.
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

             


	private static boolean processFoundObject(long address, boolean isMiddleWare,short length8s,long enumerated, boolean isNameSwapped) {
                DvUtils.writetoTrace("Entry:DvObjectsCommands.processFoundObject: 0x "+Long.toHexString(address)+" : "+isMiddleWare+" : "+enumerated);
		boolean retCode = true;
		String name = "";
		initPtrLength();
		// Names go to the index only while it is being built. The name is read at the object
		// reference, one pointer past the header.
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
			// A length8s of -4 marks a system heap object. Any other value for a non-middleware
			// object goes to the ACS set.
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
			// The lock word sits two pointers past the header, as in getObjectDetails. If it
			// cannot be read it stays 0, and the object is counted but never as locked.
			locknflags = as.readInt(as.createAddress(address+ptrLength*2)); 
		}
		catch ( DvAddressException e ) {
			DvUtils.writetoTrace("Continue:1 DvObjectsCommands.processFoundObject(long,boolean,short,long) DvAddressException");
		}
		// readInt sign-extends, but the long masks keep only the low 32 bits. An object counts as
		// locked when the word is nonzero, its top 24 bits are not all set, and some of bits 11-31
		// are set. So 0x00000800 counts, 0x000007FF does not, and 0xFFFFFF12 is sticky and
		// skipped.
		if ( 0 != locknflags && 0xFFFFFF00L != (locknflags & 0xFFFFFF00L)  ) { //check lock ptr not 'sticky'
			if ( 0 != (locknflags & 0xFFFFF800L)) {
				lockedObjects.add(new Long(address));
				totalLockedObjectCount++;
			}
		}
		// Every object is counted, including a duplicate that flipEAB rejected.
		totalObjectCount++;
                DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processFoundObject(long,boolean,short,long)");
		// False only when flipEAB found the bit already set.
		return retCode;
	}


	/**
	 * Insertion sort that returns range indexes in ascending start order without reordering the
	 * vector. An empty vector gives null. Starts 30, 10, 20 give [1, 2, 0], and an equal start is
	 * placed before the earlier one.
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
	 * rangeArray must be non-null and sorted by start, since the loop stops at the first range
	 * starting above the address. Range ends are inclusive, while the heap limits below are
	 * exclusive, and Transient is tested before MiddleWare.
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
					// Column 2 indexes the thread array returned by getThreads.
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
		// Anything outside every known range is taken to be ACS without further checks.
		return "ACS (assumed)";
	}

	public String whatIs(DvAddress theDvAddress,String  address,DvDump dv) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.whatIs(DvAddress, String, DvDump)");
		String ret = null;
		if ( null != theDvAddress) {
			// Returns null when theDvAddress is null.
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
				// These range tests include the limit address, unlike establishHeapName, and both
				// messages can be appended.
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
					// Every matching range is reported, not only the first.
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
					// An 8-aligned address is first tried as an object reference (header one
					// pointer below), then as a header. The second test can only match with 8-byte
					// pointers, because checkForKnownObject needs header + ptrLength to be
					// 8-aligned.
					if ( 0 == theAddressLong % 8 ) {
						if ( DvObjectsCommands.checkForKnownObject(theAddressLong-ptrLength)) {
							retn+="\n Its a known object (use \"dis obj "+
							address+"\" to view it)";
							knownFlag=1;
						}
						if ( DvObjectsCommands.checkForKnownObject(theAddressLong)) {
							retn+="\n It addresses length field of known object (use \"dis obj "+
							"0x"+Long.toHexString(theAddressLong+ptrLength)+"\" to view it)";
							addressIsKnownObjectLengthFieldFlag=1;
						}
					}
					else if (0 == theAddressLong % 4 && false ==
						DvUtils.is64BitSystem(dv.getArchitecture())) {
						// On 32-bit, an address that is 4-aligned but not 8-aligned is tried as a
						// header, so 0x100C is the header of the object at 0x1010.
						if ( DvObjectsCommands.checkForKnownObject(theAddressLong+4-ptrLength)) {
							retn+="\n It addresses length field of known object (use \"dis obj "+
							" 0x"+Long.toHexString(theAddressLong+4)+"\" to view it)";
							addressIsKnownObjectLengthFieldFlag=1;
						}
					}
					if ( 0 == addressIsKnownObjectLengthFieldFlag && 0 == knownFlag ) {
							// Scans back at most 4096 steps of 8 bytes (32 KiB) from the 8-aligned
							// address.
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
								// The length counts from the header, so the object covers
								// addresses up to header + length - 1.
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
                // Monitor and thread matches are added whether or not the address lay in a heap.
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
                            // Thread ids are compared as lowercase hex with no 0x prefix.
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

}
