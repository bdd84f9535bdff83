/*
 * Models one address space of a dump, whose pages are stored as blocks in a Dump file. Pages are
 * registered with add, which maps each page address to a block offset. sort orders them and merges
 * them into contiguous MemRange runs. getBlock and readInt load page contents on demand, and every
 * other reader builds on readInt. Higher layers walk the TCB chain found through the static
 * ascbasxb, initialise the JVMs registered through addJvm, and collect trace entries with function
 * names for an HTML trace report. Serialization keeps only the page tables and two ints, and
 * rebuilds the caches as empty.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvMemRanges;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.io.RandomAccessStream;
import com.ibm.jvm.util.IntHashtable;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.util.html.Table;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public final class AddressSpace extends DvAddressSpace implements Serializable, RandomAccessStream
{

    /**
     * Page-aligned addresses, parallel with blocks: the entry at index i of each describes the
     * same page, so the two must always be changed together.
     */
    IntegerArray addresses = new IntegerArray();
    /**
     * Offset of each page's block in the dump, passed to dump.seek by getBlock.
     */
    IntegerArray blocks = new IntegerArray();
    /**
     * Cache of loaded blocks indexed by page number (address >> 12). It is allocated lazily in
     * getBlock; 1024*512 slots cover page numbers up to 0x7FFFF, the largest left by the
     * 0x7FFFF000 mask.
     */
    SoftReference blockPointers[];

    int id;
    Dump dump;
    /**
     * Maps an Integer trace address to an Integer hit count; filled by addTraceEntry and summed
     * per function by traceFunctions.
     */
    Hashtable traceTable = new Hashtable();
    IntHashtable strings = new IntHashtable();
    /**
     * Caches resolved names under both the queried address and the function entry address found by
     * the backward scan.
     */
    Hashtable functionNames = new Hashtable();
    /**
     * Computed once by traceFunctions() and not refreshed when later trace entries arrive.
     */
    Function  traceFunctions [];
    Tcb tcbs[];
    /**
     * The TCB matched by the previous addTraceEntry call, so runs of entries from one TCB skip the
     * linear search.
     */
    Tcb lastTcb;
    HashMap tcbMap = new HashMap();
    private Jvm jvms [];
    /**
     * Set by the first jvms() call, so JVM initialisation runs only once.
     */
    boolean checkedJvms;
    /**
     * Position used by the sequential readInt() and readUnsignedByte(), set by seek.
     */
    int currentOffset;
    /**
     * Written by validTCBs as a side effect and read by tcbs() as the start of the chain.
     */
    int firsttcb = 0;
    int lastAddress;
    /**
     * Page numbers already passed to add, used to reject duplicates.
     */
    BitSet pages = new BitSet();
    MemRange memRanges[];
    Process[] processes;
    int cacheMisses;
    ArrayList traceEntries = new ArrayList(); // <TraceEntry>
    int jvmRasAddress;

    /**
     * Null until sort has run.
     */
    public DvMemRanges[] getMemRanges() {
        return memRanges;
    }

    public DvProcess[] getProcesses() {
        // A single Process is created lazily to represent the whole address space.
        if (processes == null) {
            processes = new Process[1];
            processes[0] = new Process(this);
        }
        return processes;
    }

    public DvProcess getCurrentProcess() {
        throw new Error("unimplemented method");
    }

    public DvAddress createAddress(long address) {
        // Narrowed to int because addresses here are 4 bytes wide (see pointerSize).
        return new Address((int)address);
    }

    /**
     * Reads byte by byte. A failure on the first byte throws, but a later failure returns the
     * full-length array with the unread tail left zero. For example, with length 8 and a failure
     * at i=5, the last three bytes are 0.
     */
    public byte[] readBytes(DvAddress addressObject, long length) throws DvAddressException {
        int address = (int)addressObject.getAddressAsLong();
        byte b[] = new byte[((int)length)];
        for (int i = 0; i < length; i++) {
            try {
                b[i] = readByte(address + i);
            }
            catch (IOException ioe) {
                if (i == 0) {
                    throw new DvAddressException("Could not read: " + hex(address + i));
                }
                else {
                    return b;
                }
            }
        }
        return b;
    }

    public byte readByte(DvAddress addressObject) throws DvAddressException {
        int address = (int)addressObject.getAddressAsLong();
        try {
            return readByte(address);
        }
        catch(IOException ioe) {
            throw new DvAddressException("Could not read: " + hex(address));
        }
    }

    public short readShort(DvAddress addressObject) throws DvAddressException {
        int address = (int)addressObject.getAddressAsLong();
        try {
            // readShort(int) returns the 16 bits unsigned in an int, so the cast restores the
            // sign.
            return (short)readShort(address);
        }
        catch(IOException ioe) {
            throw new DvAddressException("Could not read: " + hex(address));
        }
    }

    public int readInt(DvAddress addressObject) throws DvAddressException {
        int address = (int)addressObject.getAddressAsLong();
        try {
            return readInt(address);
        }
        catch(IOException ioe) {
            throw new DvAddressException("Could not read: " + hex(address));
        }
    }

    public long readLong(DvAddress addressObject) throws DvAddressException {
        int address = (int)addressObject.getAddressAsLong();
        long result = 0;
        try {
            // High word first, matching the big-endian order readInt produces.
            result = (long)readInt(address);
            result <<= 32;
            // mask low word to unsigned
            result |= readInt(address + 4) & 0xffffffffL;
        }
        catch(IOException ioe) {
            throw new DvAddressException("Could not read: " + hex(address));
        }
        return result;
    }

    public String id() {
        return Integer.toHexString(id);
    }

    public DvAddress readPointer(DvAddress addressObject) throws DvAddressException
    {
        int address = (int)addressObject.getAddressAsLong();
        int pointer = 0;
        try {
            pointer = readInt(address);
        }
        catch(IOException ioe) {
            throw new DvAddressException("Could not read: " + hex(address));
        }
        return new Address(pointer);
    }

    /**
     * Returns the existing Jvm if one with the same jvmp is already registered. Otherwise the
     * array grows by one copy, and the Jvm is built before jvms is reassigned, so a throwing
     * constructor leaves the list unchanged.
     */
    public Jvm addJvm(int jvmp, boolean ras) throws Exception {

        if (Dump.debug) System.out.println("add jvm " + hex(jvmp));

        if (jvms == null) {
            jvms = new Jvm[0];
        }

        // already added this jvm?
        for (int i = 0; i < jvms.length; i++) {
            if (jvms[i].jvmp == jvmp) {
                return jvms[i];
            }
        }

        Jvm j[] = new Jvm[jvms.length + 1];
        System.arraycopy(jvms, 0, j, 0, jvms.length);
        Jvm jvm = new Jvm(this, jvmp, ras);
        jvms = j;
        jvms[jvms.length - 1] = jvm;
        return jvm;
    }

    /**
     * Runs once: it takes the pending list, clears jvms, and for each entry initialises the old
     * object, re-registers it through addJvm (which builds a fresh Jvm, since the list was
     * cleared) and initialises that one too. Any failure drops that JVM, so the result is null if
     * none were registered or all failed.
     */
    public Jvm [] jvms() {
        if (checkedJvms) {
            return jvms;
        }
        checkedJvms = true;
        if (jvms != null) {
            Jvm j[] = jvms;
            jvms = null;
            for (int i = 0; i < j.length; i++) {
                try {
                    Jvm jvm = j[i];
                    if (Dump.debug) System.out.println("about to init jvm " + jvm);
                    jvm.init();
                    addJvm(jvm.jvmp, jvm.isPostRas).init();
                }
                catch(Throwable t) {
                    if (Dump.debug) System.out.println("failed to init jvm: " + t);
                }
            }
        }
        return jvms;
    }

    /**
     * The cache key is the address alone, so a later call at the same address returns the first
     * cached string whatever length is passed. Each byte costs one readInt.
     */
    public String getString(int address, int length) throws Exception {
        String answer = (String)strings.get(address);
        if (answer == null) {
            byte b[] = new byte[length];
            for (int i = 0; i < length; i++) {
                b[i] = (byte)readUnsignedByte(address + i);
            }
            answer = Dump.getEbcdicString(b);
            strings.put(address, answer);
            return answer;
        }
        return answer;
    }

    public boolean isJava() {
        // tcbs() runs first because jvms() initialises only once; anything the TCB build registers
        // has to exist before that single pass.
        tcbs();
        return jvms() != null;
    }

    public void mapTid(int tid, Tcb tcb) {
        tcbMap.put(new Integer(tid), tcb);
    }

    /**
     * Counts leading entries whose address is 0. Pages added through add are de-duplicated by page
     * number, so this is at most 1 unless the arrays came from readObject.
     */
    public int zeroBlocks() {
        int i = 0;
        // count zero blocks at start
        for (i = 0; i < addresses.size(); i++) {
            if (!(addresses.get(i) == 0)) {
                break;
            }
        }
        return i;
    }

    /**
     * The 613608 hours are 25567 days: 70 years of 365 days plus 17 leap days.
     */
    long milli(long mvsclock) {
        // shift to get microsecs, divide to get millisecs, then remove the 1900-1970 offset in msecs
        return ((mvsclock >>> 12) / 1000) - (613608L * 3600 * 1000);
    }

    public Date mvsClockToDate(long mvsclock) {
        return new Date(milli(mvsclock));
    }

    public void printFullTrace(Document d)  {

        if (traceEntries.size() == 0) {
            return;
        }

        // Sorts a copy, so traceEntries keeps its insertion order.
        TraceEntry traceArray[] = (TraceEntry[])traceEntries.toArray(new TraceEntry[0]);

        // sort
        Arrays.sort(traceArray, new Comparator() {
            public int compare(Object first, Object second) {
                TraceEntry firstTraceEntry = (TraceEntry)first;
                TraceEntry secondTraceEntry = (TraceEntry)second;
                // Compares with < and > rather than subtracting, since a long difference cast to
                // int could change sign.
                if (firstTraceEntry.tod>secondTraceEntry.tod) return 1;
                if (firstTraceEntry.tod<secondTraceEntry.tod) return -1;
                return 0;
            }
        });

        TraceEntry entry = traceArray[0];
        // The header time comes from the earliest entry after sorting; rows use the default time
        // zone of SimpleDateFormat.
        Date date = new Date(milli(entry.tod));

        d.printHeader("Trace for asid " + hexId() + " started at " + date);
        d.println("");
        String titles[] = new String[]{"Time", "Tcb", "Psw", "Type", "Function"};
        Table table = new Table(titles);
        DateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
        for (int i = 0; i < traceArray.length; i++) {
            entry = traceArray[i];
            String time = df.format(new Date(milli(entry.tod)));
            table.addRow(new String[]{time, hex(entry.tcb), hex(entry.psw), entry.typeString, entry.functionName});
        }
        d.addElement(table);
    }

    /**
     * Counts hits per address, passes the entry to the owning Tcb, then resolves a function name,
     * which may scan memory, and stores a TraceEntry.
     */
    public void addTraceEntry(int psw, String typeString, int address, int tcbid, long tod) {
        Integer add = new Integer(address);
        Integer count = (Integer)traceTable.get(add);
        traceTable.put(add, new Integer(count == null ? 1 : count.intValue() + 1));

        if (lastTcb != null && lastTcb.tcbid == tcbid) {
            lastTcb.addTraceEntry(psw, address);
        }
        else {
            // Entries with tcbid 0 are not passed to any Tcb. When no TCB matches, lastTcb is left
            // at the last one examined.
            if (tcbs() != null && tcbid != 0) {
                for (int i = 0; i < tcbs.length; i++) {
                    lastTcb = tcbs[i];
                    if (lastTcb.tcbid == tcbid) {
                        lastTcb.addTraceEntry(psw, address);
                        break;
                    }
                }
            }
        }

        String functionName = functionName(new Integer(address));
        traceEntries.add(new TraceEntry(functionName, typeString, address, tcbid, tod));
    }

    /**
     * Masking drops the top address bit and the low two bits. The scan then reads words downward,
     * starting one word above the masked address, for at most 4096 words, looking for either
     * eyecatcher value. For example, 0x80012346 masks to 0x12344, and reads run from 0x12348 down
     * to 0xE34C. A read error stops the scan.
     */
    String functionName(Integer address) {
        String name = (String)functionNames.get(address);
        if (name != null) {
            return name;
        }
        int addressInt = address.intValue();
        boolean print = Dump.debug;
        addressInt &= 0x7FFFFFFC;
        int addressBase = addressInt;
        int i = 0;
        addressInt+=4;
        // scan backwards for a function entry eyecatcher
        for (i = 0; i < 1024*4 ; i++) {
            try {
                int eyecatcher = readInt(addressInt);
                if (eyecatcher == 0xC3C5C5 || eyecatcher == 0x1C3C5C5) {
                    // found it
                    Integer functionAddress = new Integer(addressInt - 4);
                    name = (String)functionNames.get(functionAddress);
                    if (name == null) {
                        try {
                            name = Dsa.function(this, addressInt - 4);
                            functionNames.put(functionAddress, name);
                        }
                        catch (Exception e) {
                            if (print) System.out.println("problem creating function at " + hex(addressInt));
                        }
                    }
                    break;
                }
            }
            catch (Exception e) {
                if (print) System.out.println("problem reading " + hex(addressInt));
                break;
            }
            addressInt -= 4;
        }
        if (name == null) {
            name = "unknown function (0x" + hex(addressBase) + ")";
        }
        // Cached under the original, unmasked key, including the fallback name.
        functionNames.put(address, name);
        return name;
    }

    /**
     * Several addresses that resolve to the same function name are merged and their counts summed.
     * The result is sorted by entryCount, highest first.
     */
    public Function [] traceFunctions(Hashtable traceTable) {

        Hashtable functionTable = new Hashtable();
        boolean print = Dump.debug;
        Enumeration keys = traceTable.keys();
        while (keys.hasMoreElements()) {
            Integer address = (Integer)keys.nextElement();
            String name = functionName(address);
            if (print) System.out.println("address " + hex(address.intValue()) + " maps to " + name);
            int count = ((Integer)traceTable.get(address)).intValue();
            Function function = (Function)functionTable.get(name);

            if (function == null) {
                function = new Function(name, count);
            }
            else {
                function.addCount(count);
            }
            functionTable.put(name, function);
        }
        Function functions[] = (Function[])functionTable.values().toArray(new Function[0]);
        Arrays.sort(functions, new Comparator() {
            public int compare(Object first, Object second) {
                Function firstFunction = (Function)first;
                Function secondFunction = (Function)second;
                return secondFunction.entryCount-firstFunction.entryCount;
            }
        });
        return functions;
    }

    public Function [] traceFunctions() {
        if (traceFunctions == null) {
            traceFunctions = traceFunctions(traceTable);
        }
        return traceFunctions;
    }

    public boolean isTrace() {
        // Checks whether the first page (the lowest address once sort has run) starts with a fixed
        // eyecatcher value.
        int address = addresses.get(0);

        int eye = 0;
        try {
            eye = readInt(address);
            if (Dump.debug) {
                System.out.println("asid " + this + ": block1 = " + hex(address) + ": eyecatcher = " + hex(eye));
            }
            return eye == 0xE3E3C3C8;
        }
        catch (Exception e) {
            if (Dump.debug) {
                System.out.println("asid " + this + ": problem reading " + hex(address) + ": " + e);
            }
            return false;
        }
    }

    /**
     * Package-private; the owning Dump creates instances and supplies the address space id.
     */
    AddressSpace(Dump dump, int id) {
        this.dump = dump;
        this.id = id;
    }

    static String hex(int i) {
        return Integer.toHexString(i);
    }

    public String hexId() {
        return Integer.toHexString(id);
    }

    public String toString() {
        return hexId();
    }

    /**
     * Tests for an eyecatcher at offset 0x100 and never throws. A true value for last only
     * suppresses the debug output, which matters for lastDitch, which probes every word in a
     * megabyte.
     */
    public boolean validTCB(int address, boolean last) {
        boolean nohurry = last == true;
        boolean ok = false;
        // check eye
        int eye = 0;
        try {
            eye = readInt(address + 0x100);
            if (eye == 0xE3C3C240) {
                ok = true;
            }
            else if (!nohurry && Dump.debug) {
                System.out.println("bad eyecatcher: " + hex(eye));
            }
        }
        catch (Exception e) {
            if (!nohurry && Dump.debug) {
                System.out.println("could not read " + hex(address + 0x100));
            }
        }
        return ok;
    }

    /**
     * Forward link of the TCB chain, at offset 0x74.
     */
    public int nextTcb(int address) throws Exception {
        return readInt(address + 0x74);
    }

    /**
     * Backward link at offset 0xdc.
     */
    public int prevTcb(int address) throws Exception {
        return readInt(address + 0xdc);
    }

    /**
     * Reads the first and last TCB pointers at ascbasxb+4 and +8 and counts the chain between
     * them. A return of 0 means the chain is unusable, and tcbs() then falls back to lastDitch.
     */
    public int validTCBs() {

        int firsttcb_tmp = 0;
        int lasttcb = 0;
        int tcbs = 0;

        // traverse tcb chain
        try {
            firsttcb_tmp = readInt(ascbasxb + 0x04);
            firsttcb = firsttcb_tmp;
        }
        catch (Exception e) {
            if (Dump.debug) {
                System.out.println("asid " + hexId() + ": could not read first tcb at " + hex(ascbasxb + 0x4));
            }
            return 0;
        }

        try {
            lasttcb = readInt(ascbasxb + 0x08);
        }
        catch (Exception e) {
            if (Dump.debug) {
                System.out.println("asid " + hexId() + ": could not read last tcb at " + hex(ascbasxb + 0x8));
            }
            return 0;
        }

        // Equal pointers are re-read from the static root space; a null root throws inside the
        // try, which also yields 0. Note that a chain whose first and last pointers still match is
        // not accepted.
        if (firsttcb == lasttcb) {
            if (Dump.debug) {
                System.out.println("first and last tcb the same! " + hex(firsttcb));
            }
            try {
                firsttcb = root.readInt(ascbasxb + 0x04);
                lasttcb = root.readInt(ascbasxb + 0x08);
            }
            catch (Exception e) {
                if (Dump.debug) System.out.println("nice try");
                return 0;
            }
            if (firsttcb == lasttcb) {
                if (Dump.debug) {
                    System.out.println("first and last tcb STILL the same! " + hex(firsttcb));
                }
                return 0;
            }
        }

        try {
            // One invalid TCB or unreadable link rejects the whole chain. The walk ends at lasttcb
            // or at a zero link.
            for (int tcb = firsttcb; tcb != 0; tcb = nextTcb(tcb)) {
                if (Dump.debug) {
                    System.out.println("asid " + hexId() + ": process tcb at " + hex(tcb));
                }
                if (validTCB(tcb, false)) {
                    tcbs++;
                }
                else {
                    if (Dump.debug) {
                        System.out.println("asid " + hexId() + ": invalid tcb at " + hex(tcb));
                    }
                    return 0;
                }
                if (tcb == lasttcb) break;
            }
        }
        catch (Exception e) {
            if (Dump.debug) {
                System.out.println("asid " + hexId() + ": error processing a tcb");
            }
            return 0;
        }

        if (Dump.debug) {
            System.out.println("asid " + hexId() + ": processed all tcbs from " + hex(this.firsttcb) + " to " + hex(lasttcb));
        }

        // all tcbs check out...
        return tcbs;

    }

    /**
     * Rounds the first TCB pointer down to a 1 MiB boundary and probes every word in that megabyte
     * (262144 probes). For example, 0x00A3C5D0 gives 0x00A00000 to 0x00B00000. Unreadable words
     * only fail validTCB; an exception elsewhere leaves an empty array.
     */
    void lastDitch() {

        try {

            int start = readInt(ascbasxb + 0x04) & 0xfff00000;
            int addr = start;
            int end = start + 0x100000;
            Vector tcbv = new Vector();
            while (addr < end) {
                if (validTCB(addr, true)) {
                    tcbv.add(new Tcb(this, addr));
                }
                addr+=4;
            }
            tcbs = (Tcb[])tcbv.toArray(new Tcb[0]);
        }
        catch (Exception e) {
            if (Dump.debug) System.out.println("could not recover tcbs");
            tcbs = new Tcb[0];
        }

    }

    /**
     * Requires tcbs to be non-null, and copies the whole array on each call.
     */
    void addTcb(Tcb tcb) {
        Tcb tmp[] = new Tcb[tcbs.length + 1];
        System.arraycopy(tcbs, 0, tmp, 0, tcbs.length);
        tmp[tcbs.length] = tcb;
        tcbs = tmp;
        if (Dump.debug) System.out.println("added tcb " + tcb + " new size " + tcbs.length);
    }

    /**
     * The result is cached once it is non-null. If building a Tcb throws, null is returned and the
     * next call tries again.
     */
    public Tcb [] tcbs() {
        if (tcbs != null) {
            return tcbs;
        }

        int tcbCount = validTCBs();

        if (tcbCount != 0) {
            // readable tcb chain!
            try {
                // Walks the same chain validTCBs counted, stopping after tcbCount nodes.
                tcbs = new Tcb[tcbCount];
                int currenttcb = firsttcb;
                for (int i = 0; i < tcbCount; i++) {
                    tcbs[i] = new Tcb(this, currenttcb);
                    if (Dump.debug) System.out.println("created tcb " + hex(currenttcb) + " at index " + i);
                    currenttcb = nextTcb(currenttcb);
                }
            }
            catch (Exception e) {
                tcbs = null;
                if (Dump.debug) System.out.println("in asid " + hexId() + " problem creating tcbs:");
                if (Dump.debug) e.printStackTrace(System.out);
                return null;
            }
        }
        else {
            // corrupt tcb chain!
            if (Dump.debug) System.out.println("in asid " + hexId() + " corrupt tcb chain...");
            lastDitch();
        }

        if (tcbs == null) {
            return null;
        }

        // go through tid's in tcb and find untracked tcbs...
        for (int i = 0; i < tcbs.length; i++) {
            Tcb tcb = tcbs[i];
            if (!tcb.scannedTid) {
                // A non-zero tid is taken as the address of a link pair: the word at tid is the
                // forward link and the word at tid+4 the backward link.
                int currenttid = tcb.tid();
                if (currenttid != 0) {
                    // we have a tid
                    try {
                        // check forward chain
                        int tcbp2 = readInt(currenttid);
                        Tcb newtcb = null;
                        // Each node is created and mapped once, but added as a TCB only if
                        // isKnownType. A walk stops at a zero link or at a node already scanned,
                        // which bounds it on cycles through scanned nodes.
                        while (tcbp2 != 0) {
                            // found a new one...
                            newtcb = (Tcb)tcbMap.get(new Integer(tcbp2));
                            if (newtcb == null) {
                                // so create it
                                newtcb = new Tcb(this, 0, tcbp2);
                                mapTid(tcbp2, newtcb);
                                if (newtcb.isKnownType()) {
                                    addTcb(newtcb);
                                }
                            }
                            else if (newtcb.scannedTid) {
                                break;
                            }
                            newtcb.scannedTid = true;
                            tcbp2 = readInt(tcbp2);
                        }
                        // check backward chain
                        tcbp2 = readInt(currenttid + 4);
                        newtcb = null;
                        while (tcbp2 != 0) {
                            // found a new one...
                            newtcb = (Tcb)tcbMap.get(new Integer(tcbp2));
                            if (newtcb == null) {
                                // so create it
                                newtcb = new Tcb(this, 0, tcbp2);
                                mapTid(tcbp2, newtcb);
                                if (newtcb.isKnownType()) {
                                    addTcb(newtcb);
                                }
                            }
                            else if (newtcb.scannedTid) {
                                break;
                            }
                            newtcb.scannedTid = true;
                            tcbp2 = readInt(tcbp2 + 4);
                        }
                    }
                    catch (Exception e) {
                        // ignore.  obviously bad tid
                    }
                }
            }
        }

        return tcbs;
    }

    /**
     * A misaligned address is warned about on every build but still stored. Because the page
     * number uses >>> 12, such an address shares the duplicate bit of its page.
     */
    public void add(int address, int block) {
        if ((address & 0xFFF) != 0) {
            System.out.println("Warning: in asid " + hexId() + " address " + hex(address) + " is not page aligned!");
        }
        int page = address >>> 12;
        if (pages.get(page)) {
            if (Dump.debug) {
                System.out.println("duplicate address " + hex(address) + " for asid " + hexId());
            }
            return;
        }
        pages.set(page);
        addresses.add(address);
        blocks.add(block);
    }

    public void sort() {
        // The blocks array is passed along with the sort; the range building below relies on
        // addresses being in ascending order and needs at least one entry.
        addresses.sort(blocks);
        // create mem ranges
        Vector memRangesVector = new Vector();
        int start = addresses.get(0);
        int last = start;
        for (int i = 1; i < addresses.size(); i++) {
            int address = addresses.get(i);
            // A gap starts a new range. For example, pages 0x1000, 0x2000 and 0x5000 give ranges
            // (0x1000, 0x2000) and (0x5000, 0x1000).
            if (address != last + 0x1000) {
                MemRange range = new MemRange(start, last + 0x1000 - start);
                memRangesVector.addElement(range);
                start = address;
            }
            last = address;
        }
        // close the final range
        MemRange range = new MemRange(start, last + 0x1000 - start);
        memRangesVector.addElement(range);
        MemRange [] tempMemRanges = (MemRange[])memRangesVector.toArray(new MemRange[0]);
        memRanges = tempMemRanges;
    }

    public final void seek(long address) throws IOException {
        currentOffset = (int)address;
    }

    public void search(int value) {
        for (int i = 0; i < addresses.size(); i++) {
            int address = (int)addresses.get(i);
            for (int j = 0; j < 0x1000; j++) {
            }
        }
    }

    /**
     * Lookup order is the one-block cache, then the soft-reference table, then the dump file. The
     * mask drops the top bit and the offset within the page.
     */
    int [] getBlock(int address) throws IOException {

        int[] block;

        int requested = address;
        address &= 0x7FFFF000;

        if (address == lastBlockAddress) return lastBlock;

        // The assignment inside the condition does the work, so the body is empty.
        if (blockPointers!=null && blockPointers[address >> 12]!=null && ((block=(int[])(blockPointers[address>>12].get()))!=null)) {
        }
        else {
            int index = addresses.indexOf(address);
            if (index == -1) {
                throw new IOException("cannot read " + Integer.toHexString(requested));
            }
            int offset = blocks.get(index);

            dump.seek(offset);

            block = dump.readBlock();

            if (blockPointers!=null) blockPointers[address>>12] = new SoftReference(block);

            // The post-increment compares the old count, so the table is allocated on the 12th
            // miss, and the 13th miss is the first block stored in it.
            if (cacheMisses++ > 10 && blockPointers==null) {
                blockPointers = new SoftReference[1024*512];
            }
        }

        lastBlock = block;
        lastBlockAddress = address;
        return block;
    }

    /**
     * Rejects address 0 and any address with the top bit set. Blocks hold 1024 big-endian words
     * per 4 KiB page.
     */
    public final int readInt(long in) throws IOException {

        int address = (int)in;

        if (address == 0 || (address & 0x80000000) != 0) {
            throw new IOException("cannot read " + Integer.toHexString(address));
        }

        int block[] = getBlock(address);

        int value = 0;
        int index = (address & 0xFFF) >> 2; // (address & 0xFFF) / 4;
        switch (address & 3) {
            // aligned
        case 0:
            value = block[index];
            break;
            // mis-aligned
        case 1:
            // Misaligned reads join the tail of this word with the head of the next, read
            // recursively, and that may load the following page. For example, at 0x1002 the result
            // is block[0] << 16 combined with the next word >>> 16.
            value = ((block[index] << 8) | (readInt((address & ~3) + 4) >>> 24));
            break;
        case 2:
            value = ((block[index] << 16) | (readInt((address & ~3) + 4) >>> 16));
            break;
        case 3:
            value = ((block[index] << 24) | (readInt((address & ~3) + 4) >>> 8));
            break;
        }
        return value;
    }

    public final int readInt() throws IOException {
        int i = readInt(currentOffset);
        currentOffset+=4;
        return i;
    }

    /**
     * Returns the high byte of the word at the offset. That word also covers the next three bytes,
     * so a byte near the end of the last readable page can fail when the following page is absent
     * (e.g. 0x1FFD needs the word at 0x2000).
     */
    public final int readUnsignedByte() throws IOException {
        int i = readInt(currentOffset) >>> 24;
        currentOffset++;
        return i;
    }

    public final int readUnsignedByte(long offset) throws IOException {
        return readInt(offset) >>> 24;
    }

    public final byte readByte(long offset) throws IOException {
        return (byte)readUnsignedByte(offset);
    }

    public final byte readByte() throws IOException {
        return (byte)readUnsignedByte();
    }

    public int readShort(int address) throws IOException {
        return readInt(address) >>> 16;
    }

    public final long readLong(int address) throws IOException {
        long l = (long)readInt(address);
        l<<=32;
        // mask low word to unsigned
        l |= (long)readInt(address+4) & 0xffffffffL;
        return l;
    }

    /**
     * Reads up to a zero byte and casts each byte straight to char, without the EBCDIC decoding
     * that getString uses.
     */
    public String readString(int address) throws IOException {
        StringBuffer b = new StringBuffer();
        int i;
        while ((i = readUnsignedByte(address++)) != 0) {
            b.append((char)i);
        }
        return b.toString();
    }

    /**
     * Reads a string object: the value pointer at +8, the offset at +12 and the count at +16.
     * Chars are 2-byte values starting 8 bytes into value, plus the offset. For example, count 3
     * with value 0x5000 and offset 0 reads 0x5008, 0x500A and 0x500C. Newline characters are
     * dropped.
     */
    public String readStringObject(int stringp) throws IOException
    {
        StringBuffer b = new StringBuffer();
        int value = readInt(stringp+8);
        int offset = readInt(stringp+12);
        int count = readInt(stringp+16);
        for (int i = 0 ; i < count ; i++) {
            char c = (char) readShort(value+8+offset+(i<<1));
            if (c != '\n') {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Only these four values are written; dump, pages, memRanges, tcbs and jvms are not restored.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeInt(id);
        oos.writeInt(jvmRasAddress);
        oos.writeObject(addresses);
        oos.writeObject(blocks);
    }

    private void readObject(ObjectInputStream ois) throws IOException,ClassNotFoundException {
        id = ois.readInt();
        jvmRasAddress = ois.readInt();
        addresses = (IntegerArray)ois.readObject();
        blocks = (IntegerArray)ois.readObject();
        // Field initialisers do not run when a Serializable class is deserialized, so each
        // collection must be rebuilt here.
        traceTable = new Hashtable();
        strings = new IntHashtable();
        functionNames = new Hashtable();
        traceEntries = new ArrayList();
        tcbMap = new HashMap();
        // The default 0 would match page 0 in getBlock and return a null lastBlock for addresses 1
        // to 0xFFF.
        lastBlockAddress = -1;
    }

    /**
     * Static, so shared by every address space; validTCBs and lastDitch read it as the base for
     * the TCB pointers.
     */
    static int ascbasxb = 0;
    static AddressSpace root;
    public int pointerSize()
    {
        return 4;
    }

    public void setJvmRasAddress(int jvmAddress) {
        jvmRasAddress = jvmAddress;
    }

    /**
     * Iterates addresses in their current order and creates a new Page for each element.
     */
    public Enumeration getPages() {
        return new Enumeration() {
            int p = 0;
            public boolean hasMoreElements() {
                return p < addresses.size();
            }
            public Object nextElement() {
                return new Page(AddressSpace.this, addresses.get(p++));
            }
        };
    }

    public boolean isValidAddress(int address) {
        // Uses the same mask as getBlock, so the top address bit is ignored.
        return addresses.indexOf(address & 0x7FFFF000) != -1;
    }

    public int getId() {
        return id;
    }

    public int ascb() throws IOException {
        // Reads the word at fixed address 0x224 of this space.
        return readInt(0x224);
    }

    int lastBlock [];
    /**
     * -1 can never equal a masked page address, so the first getBlock call always misses.
     */
    int lastBlockAddress = -1;

}
