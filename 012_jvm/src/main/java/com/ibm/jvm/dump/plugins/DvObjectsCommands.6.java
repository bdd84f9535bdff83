package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import java.awt.event.ActionListener;
import java.util.Vector;
import javax.swing.JTextArea;

/**
 * Walks the MH and TH thread local heaps of Java threads in a dump, counts the objects found and
 * decodes their lock words. All state is static, so totals from separate calls add up.
 */
public class DvObjectsCommands extends CommandPlugin implements ActionListener {

	// Plugin vector
	private static Vector theOutput = new Vector();

	private static int totalObjectCount = 0;
	private static int totalSwappedObjectCount = 0;
	private static long totalSwappedObjectLength = 0;
	private static int ptrLength = 0;

	private static boolean verboseTLH = false;
	private static int javaThreadsWithoutTLH = 0;
	private static int javaThreadsWithTLH = 0;
	private static int javaThreadsWithoutTHTLH = 0;
	private static int javaThreadsWithTHTLH = 0;

    /**
     * Used only when dvTextArea is null, to write theOutput through cpr, so it must be set before
     * any such call.
     */
    public static DvObjectsCommands that;

	/**
	 * A simple class to track start and end of TLH ranges
	 */
	private static class Range {
		protected long start;
		protected long end;
		protected long index;

		protected Range(long aStart, long anEnd, long anIndex) {
			start = aStart;
			end = anEnd;
			index = anIndex;
		}
	}

    /**
     * Fetched again from the dump at the start of each traversal and each inflated monitor lookup.
     */
    private static DvAddressSpace as = null;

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
			// Clears the top two and the low three bits of a word. On 32-bit, 0x40001005 masked
			// gives 0x00001000. Same masks as in traverseOneTLHCacheBlock.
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

        // Pass 0 handles the MH cache and pass 1 the TH cache. Both passes share the cacheBlk,
        // cacheSz and cacheOrigSz locals.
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
						// A null pointer read is handled like a zero cache_block. The continue
						// skips range recording and walking for this cache only; the other cache
						// is still processed.
						if (0L == cacheBlk) {
							// if the cache has no objects, it will be 0
							// do some maintenance and move onto the next cache
							if (i==0) {
								javaThreadsWithoutTLH++;
							} else {
								javaThreadsWithoutTHTLH++;
							}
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
						// The recorded range covers the whole block, up to cacheBlk + cacheOrigSz,
						// not just the part holding objects.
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

					// Equal sizes mean no bytes of the block are in use, so nothing is walked.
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
						// Objects lie between cacheBlk + cacheSz and cacheBlk + cacheOrigSz. With
						// cacheBlk 0x1000, cacheSz 0x300 and cacheOrigSz 0x800, they run from
						// 0x1300 up to 0x1800.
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
						// A zero first word is taken as an allocation in progress, so the block is
						// reported instead of walked.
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
					// A header word precedes each object and holds its length with flag bits in
					// the low bits; the object itself starts one pointer later.
					len = (as.readPointer(as.createAddress(addr))
						.getAddressAsLong());
					// The low bit marks a swapped object and is cleared from len next. For header
					// 0x19, tst is true and len becomes 0x18.
					if (1L == (len & mask)) {
						tst = true;
					}

					len &= addressMask;
					object = new CTypeObject("Hjava_lang_Object",
						as.createAddress(addr + ptrLength), as);
					CTypeObject tmpObj = object.getField("locknflags");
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
				// Bit 1 (value 2) of locknflags marks an array.
				if ((locknflags & 2L) != 0L) {
					isArray = true;
				}

				// If a read failed before object was created, object.getAddr() below throws and
				// the outer catch ends the walk of this block.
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

				// Passes the header address addr, not the object address addr + ptrLength shown in
				// messages.
				processFoundObject(addr, true, (short) 0, len, tst);

				processed++;

				if (tst) {
					// The swapped totals are static and add up across all blocks and threads
					// walked.
					totalSwappedObjectCount++;
					totalSwappedObjectLength += len;
				}

				// The masked length is the distance to the next header; the walk stops once addr
				// reaches top. A header at 0x1300 with len 0x18 puts the next one at 0x1318.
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

		// Keeps bits 8-31 of the lock word, which the caller has already cut to 32 bits. For
		// 0xFFFFFF42 this gives 0xFFFFFF00, so the word counts as a shared class lock and no lock
		// fields are decoded.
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
				// processInflMon indexes its table with object.monitorIndex, so this assignment
				// has to come first.
				object.monitorIndex = processMonitorIndex(object);

				object.inflMon = processInflMon(object);
			}

			// When the shape bit is set, threadId and entryCount are not assigned here, so only
			// monitorIndex can mark the object locked. processLock applies the same three-field
			// test.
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

		// Bit 31 selects the lock shape. For locknflags 0x80001200 the shape bit is 1; for
		// 0x00050300 it is 0.
		shapeBit = (object.locknflags >> 31) & 1;
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processShapeBit(ObjectDetails) 32bit");
		return shapeBit;
	}

	private static long processEntryCount(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processEntryCount(ObjectDetails)");
		// Bits 8-15 of a thin lock word. For 0x00050300 this gives 3.
		long entryCount = (object.locknflags >> 8) & 255;

		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processEntryCount(ObjectDetails)");
		return entryCount;
	}

	private static long processThreadId(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processThreadId(ObjectDetails)");

		// Bits 16-30, 15 bits wide. For 0x00050300 this gives 5.
		long threadId = (object.locknflags >> 16) & 32767;

		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processThreadId(ObjectDetails)");
		return threadId;
	}

	private static long processMonitorIndex(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitorIndex(ObjectDetails)");
		// Bits 8-30, 23 bits wide. For 0x80001200 this gives 0x12, i.e. 18.
		long inflatedMonitorIndex = (object.locknflags >> 8) & 8388607;
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processMonitorIndex(ObjectDetails)");
		return inflatedMonitorIndex;
	}

	private static long processInflMon(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processInflMon(ObjectDetails)");
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
		long inflMonVal = 0;
		long inflReferenceAddr = 0;
		initPtrLength();
		// Both hints are parsed as hex. When the lock global pointer equals the DG one, no
		// inflated monitor is looked up and 0 is returned.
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
			// Messages are only added to theOutput here; nothing in this method writes the buffer
			// out.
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

	private static String processObjectName(ObjectDetails object) {
        DvUtils.writetoTrace("Entry:DvObjectsCommands.processObjectName(ObjectDetails)");
        String objectName = "";

        // The object's address, not a methods pointer, is passed on; the callee reads the methods
        // field itself.
        long methods = object.address;

        DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processObjectName(ObjectDetails)");
        return objectName = processObjectName(methods, (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A"));
	}

	private static String processObjectName(long methodsAddress,
		DvAddressSpace space) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.processObjectName(long, DvAddressSpace)");
		String objectName = "";
		boolean bNormalReadSuceeded = true; //Set to false on exception

        long methodsPtr = 0;
        initPtrLength(); //for use in cross 32/64 compatible pointer references

        long tmpReadData ;
        try {
			// Reads the 32-bit word one pointer past the given address.
			tmpReadData = as.readInt(as.createAddress(methodsAddress+(long)ptrLength)) ;
		} catch (DvAddressException e) {
			theOutput.add("DvAddressException in processObjectName ");
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processObjectName(long, DvAddressSpace) DvAddressException");
        	return objectName ;
		}

		// Bits 3-7 hold a basic type code and bit 1 the array flag. Only when both are clear is
		// the class name read through the method table. Word 0x0A has bit 1 set and code 1, so it
		// goes to processTypes instead.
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

				// At most 256 bytes of the name are read.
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

	private static String processClassName(ObjectDetails object) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processClassName(ObjectDetails)");
		String className = null;
		// Only objects whose name matches java/lang/Class, ignoring case, get a class name; all
		// others get null, as does a failed read.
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
        // The whole locknflags word is passed on to the long overload.
        return processTypes(type);
	}
}
