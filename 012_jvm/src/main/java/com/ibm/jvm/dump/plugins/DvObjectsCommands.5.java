package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import java.awt.event.ActionListener;
import java.util.Vector;
import javax.swing.JTextArea;

/**
 * Command plugin that walks the system heaps, the ACS class list and the thread local heaps of a
 * dump, counting objects and recording heap address ranges.
 */
public class DvObjectsCommands extends CommandPlugin implements ActionListener {
    /**
     * Pending output lines. They are sent through that.cpr.output and then cleared, so that must
     * be set before any method here flushes them.
     */
    private static Vector theOutput = new Vector();

    /**
     * Swap totals are added to by every traversal and are not reset in these methods, so repeated
     * runs keep adding to them.
     */
    private static int totalSwappedObjectCount;
    private static long totalSwappedObjectLength;

    //filled up in traverseSystemHeaps() and traverseEveryTLH()
    private static long[][] rangeArray = null;      //start, end and index of each traversed range

    private static int systemH = 0;        //number of objects in system heaps
    private static int acsH = 0;           //number of objects in ACS heap
    // package protected, filled up in traverseEveryTLH()
    static int threadLocalH = 0;      //number of objects in thread local heaps

    private static boolean is64bit = false;
    private static boolean verboseTLH = false;      //when true, information will be printed about why threads do not use TLH
    private static int javaThreadsWithoutTLH = 0;
    private static int javaThreadsWithTLH = 0;
    private static int javaThreadsWithoutTHTLH = 0;
    private static int javaThreadsWithTHTLH = 0;

    private static DvAddressSpace as = null;

    /**
     * Shared instance whose cpr receives the output. It is dereferenced even when a text area is
     * passed, because traverseHeap always flushes theOutput through it.
     */
    public static DvObjectsCommands that = null;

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
            // Ranges already in rangeArray, such as those stored by traverseEveryTLH, are carried
            // over so they are sorted together with the system extents. Running the TLH walk
            // afterwards would replace the combined array with TLH ranges alone.
            for (int i = 0; i < rangeArray.length; i++) {
                rangeVector.add(new Range(rangeArray[i][0], rangeArray[i][1], rangeArray[i][2]));
            }
        }
        // Get the address space for the thread and the JVM control block pointer
        DvAddressSpace as = (DvAddressSpace) (DvUtils.getAPT(DvConsole.theDump, "A"));
        // This local as hides the static field, so the address space stored by traverseEveryTLH is
        // not used here.
        DvAddress jvmControlBlockAddr = as.createAddress(DvUtils.hexToLong(DvUtils.getJVMHint(as, "STGLOBALPTR")));

        DvAddress nullAddr = as.createAddress(0L);

        long mh_heapbase = DvUtils.hexToLong(DvUtils.getJVMHint(as, "MH_HEAPBASE"));
        long storageJab = getControlBlockField("STGlobal", "st_jab", jvmControlBlockAddr.getAddressAsLong(), as);
        DvAddress savedHeapExtent = as.createAddress(getControlBlockField("StorageJab", "system_heap_this_extent", storageJab, as));

        // Traverse the saved heap extent.
        if ((0L != savedHeapExtent.getAddressAsLong()) && (DvUtils.checkAddressInDump(savedHeapExtent, as))) {
            long min = getControlBlockField("heap_extent_info", "base", savedHeapExtent.getAddressAsLong(), as);
            // The current extent is only filled up to system_heap_next, so that pointer is its
            // upper bound rather than the extent's limit.
            long max = getControlBlockField("StorageJab", "system_heap_next", storageJab, as);
            rangeVector.add(new Range(min, max, -1));
            // Each extent gets its own band: the first is -4, the next -5, and so on. ACS objects
            // use -2.
            count += traverseHeap(min, max, mh_heapbase, "Sys " + extentIndex, (short) (-4 - extentIndex), lastctl);
            extentIndex = extentIndex + 1;
        }

        // traverse the rest of the linked list looking for more extents
        DvAddress nextHeapExtent = as.createAddress(getControlBlockField("heap_extent_info", "prev", savedHeapExtent.getAddressAsLong(), as));

        // Older extents are reached through prev links. The walk ends at a zero link or at one
        // that points outside the dump.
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

        // When sortRanges returns null, rangeArray keeps its earlier contents.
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
                        return;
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
                            // The mask drops the three flag bits, swapped bit 0 among them, and
                            // the top two bits, so len is a non-negative multiple of 8. For
                            // example, a header of 0x41 gives len 0x40 and marks the object as
                            // swapped.
                            len = (objectLength & 0x3ffffffffffffff8L);
                        } else {
                            long objectLength = as.readInt(as.createAddress(objectStart));
                            // bit 0 is 1 if the object is swapped out
                            if (1L == (objectLength & 0x1)) {
                                isSwapped = true;
                            }
                            // readInt sign-extends into the long. The mask clears those upper
                            // bits, so a negative int still gives a non-negative length.
                            len = (objectLength & 0x3ffffff8L);
                        }
                    } catch (DvAddressException e) {
                        DvUtils.trace("DvAddressException during traverseACSHeap (objLength calculation)\n" + "ACS Heap Traversal terminated.", 0, true);
                        return;
                    }
                    processFoundObject(objectStart, false, (short) -2, len, isSwapped);
                    if (isSwapped) {
                        totalSwappedObjectCount++;
                        totalSwappedObjectLength += len;
                    }
                    count++;

                    // move on to the next class in the list
                    contents = DvUtils.getPtrFromPtr(theDump, as, DvUtils.getFieldAddress(theClass, new String[]{"MirroredClassData", "memory_table"}, as));
                    // The next class handle becomes current_start, so the next object header is
                    // again read one pointer before it. The loop ends when either the handle or
                    // its obj field is zero.
                    current_start = contents;
                    if (0x0L != contents) {
                        contents = DvUtils.getFieldAddress(contents, new String[]{"Hjava_lang_Class", "obj"}, as);
                    }
                }
            } catch (DvAddressException e) {
                DvUtils.trace("DvAddressException during traverseACSHeap\n" + "current_start: 0x" + Long.toHexString(current_start) + "\n" + "ACS Heap Traversal terminated", 0, true);
                return;
            }

            acsH = count;
            DvUtils.writetoTrace("Exit: DvObjectsCommands.traverseACSHeap() :" + count);
            return;
        }
        DvUtils.trace("Unable to find hint for LOADEDACSCLASSES\n" + "Possible error in control block analysis\n" + "ACS Heap Traversal terminated", 0, true);
    }//traverseACSHeap

    private static int traverseHeap(long min, long max, long mhHeapBase, String type, short banding, JTextArea lastctl) {
        DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseHeap() - " + type);
        int count = 0;
        int lastPrintAt = 0;
        String theString;
        DvConsole.theDump.getArchitecture();
        long len = 0;
        DvAddressSpace as = (DvAddressSpace) (DvUtils.getAPT(DvConsole.theDump, "A"));
        boolean doAllocbitCheck = false;
        // Only min has to lie in the dump, and the range must not be empty. A max outside the dump
        // is only traced. Because min != max, the percentage below never divides by zero.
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

            // Objects lie back to back, and each header holds the full length that takes the walk
            // to the next object.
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
                        if (!retCode) {
                            // len is positive here, so adding it to max puts pageEnding past max
                            // and the loop ends.
                            pageEnding = max; // stop the traversal
                        }
                    }
                    if (count >= lastPrintAt + 5000) {
                        // For example, min 0x1000, max 0x3000 and pageEnding 0x2000 give 50%.
                        // Progress is reported at most once for every 5000 processed objects.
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
                    // Because of the mask, len can only be 0 here. pageEnding then stays at max
                    // and the walk stops instead of looping on the same address.
                    pageEnding = max;
                }
                pageEnding = pageEnding + len;
            } // while
            // Error text that was added to theOutput earlier in this walk is sent out here.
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
        // These counters are reset for every run and are added to per thread while each TLH is
        // processed.
        javaThreadsWithoutTLH = 0;
        javaThreadsWithTLH = 0;
        javaThreadsWithoutTHTLH = 0;
        javaThreadsWithTHTLH = 0;

        // Without a dump there are no threads to walk. The message is queued but not flushed here.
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

                    // Non-Java threads have no TLH and are skipped. They are only reported when
                    // verboseTLH is set.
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
                    // Threads of other JVMs in the same address space are ignored. The thread's
                    // position j within its process is passed on as its index.
                    boolean test = DvUtils.threadWithinCurrentJVM(t);
                    if (test == true) {
                        count += traverseOneTLH(t, j, rangeVector, lastctl);
                    }
                } // j Threads loop
            } // i Processes loop
        }//try
        catch (Exception e) {
            // Any exception ends the walk of all remaining threads. The ranges and counts gathered
            // before it are still stored and reported below.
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
        // A non-empty result replaces rangeArray with the TLH ranges, unsorted. An empty result
        // leaves the previous array in place.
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
     * Address range of one traversed heap area. System extents use index -1.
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
}
