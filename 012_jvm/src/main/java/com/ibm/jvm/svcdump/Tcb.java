/*
 * Models one thread found in a dump's address space, reading every value through space.readInt at
 * fixed offsets and swallowing most read failures. The constructor first looks for a nonzero tid;
 * for such a Java thread findEE locates ee and registers a Jvm with the space. It then runs a
 * chain of layout probes, and the first probe that matches sets type, caa and topDsaAddress. When
 * the resulting DSA chain has fewer than three previous frames, findBestDsa picks a better top
 * from all known layouts. The native and Java stacks, the alloc cache values and the failing
 * registers are derived from these fields on demand, and most of them are cached after the first
 * call.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvJavaStack;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvNativeStack;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvRegister;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.util.html.Row;
import com.ibm.jvm.util.html.Table;

import java.util.Hashtable;
import java.util.Vector;

public class Tcb extends DvThread {
    AddressSpace space;
    /**
     * Scratch address written by whichever layout probe succeeds; the constructor turns it into
     * topDsa and may replace it with findBestDsa's result.
     */
    int topDsaAddress;
    Dsa topDsa;
    Dsa[] stack;
    int tcbid;
    int tid;
    int ee;
    int state;
    /**
     * Every isValidCaa call overwrites this, failing calls included, so it holds the result of the
     * latest check and not necessarily a successful one.
     */
    Caa caa;
    String type;
    boolean isKnownType, scannedTid;
    /**
     * Maps a trace address, held as an Integer, to the number of times addTraceEntry saw it; null
     * until the first entry.
     */
    Hashtable traceTable;
    Function[] traceFunctions;

    public DvProcess getProcess() {
        // Takes the first process of the address space; an empty array would throw.
        return space.getProcesses()[0];
    }

    public String id() {
        return hexId();
    }

    public boolean isJava() {
        // A nonzero tid marks a Java thread. It comes from the constructor's pointer chain or is
        // given to the second constructor.
        return tid != 0;
    }

    public DvAddress eeAddress() {
        return new Address(ee);
    }

    public DvNativeFrame[] getNativeFrames() {
        // Walks from topDsa through previous() until null and wraps each Dsa, newest first. A new
        // array is built on every call, and it is empty when topDsa is null.
        Vector v = new Vector();
        Dsa dsa = topDsa;

        while (dsa != null) {
            v.add(new NativeFrame(dsa));
            dsa = dsa.previous();
        }

        return (DvNativeFrame[])v.toArray(new DvNativeFrame[0]);
    }

    public DvJavaFrame[] getJavaFrames() {
        throw new Error("unimplemented method");
    }

    public DvAddress getPSW() {
        throw new Error("unimplemented method");
    }

    public DvRegister[] getRegisters() {
        return null;
    }

    /**
     * Cached result of getJavaStack; it stays null when that method returns early, so those calls
     * repeat the reads.
     */
    JavaStack javaStack;
    public DvJavaStack getJavaStack() {
        if (null == javaStack) {
            Vector v = new Vector();
            JavaFrame jf;

            // The JIT frame address lies at ee plus the sum of two field offsets that CType looks
            // up by structure and field name.
            try {
                // last jit frame, if there is one
                int last_frame = space.readInt(ee+CType.offsetof("execenv", "jit_ee", 408)+CType.offsetof("jit_execenv", "last_frame", 4));
                // A nonzero JIT last frame wins over the interpreter's current frame, and its Dsa
                // decides whether the frame is typed MMI or JIT.
                if (0 != last_frame) {
                    Dsa dsa = new Dsa(this, last_frame);
                    if (dsa.isMmiFrame()) {
                        jf = new JavaFrame(dsa, DvJavaFrame.FRAME_TYPE_MMI);
                    } else {
                        jf = new JavaFrame(dsa, DvJavaFrame.FRAME_TYPE_JIT);
                    }
                } else {
                    // we are not in a jit dsa -- look at the current frame on the vmthread
                    int current_frame = space.readInt(ee+CType.offsetof("execenv", "current_frame", 8));
                    // Otherwise the walk starts from the word at ee plus the offset CType gives
                    // for execenv.current_frame.
                    jf = new JavaFrame(current_frame, this);
                }

                // Returns null without caching, so printJavaStack prints nothing for such a
                // thread.
                if ((jf.mb() == null) && (jf.previous() == null)) {
                    // vmt with no mb and no previous JavaFrame, there's no point including it
                    return null;
                }

                // Follows previous() to the oldest frame. An exception anywhere in the try keeps
                // the frames already collected and goes on to the trimming step.
                while (null != jf) {
                    v.add(jf);
                    jf = jf.previous();
                }
            } catch (Exception ee) {}

            // remove frames from end with null mb -- they are VM frames
            for (int i = v.size()-1; i >= 0; --i) {
                // Walks backward and drops trailing frames whose mb() is null, stopping at the
                // first non-null one or on an exception. Example: [A, B, C] with only A's mb()
                // non-null becomes [A]; a null frame in the middle is kept.
                jf = (JavaFrame)v.elementAt(i);
                try {
                    if (jf.mb() != null) {
                        break;
                    } else {
                        // remove frame
                        v.remove(i);
                    }
                } catch (Exception e) {
                    break;
                }
            }


            DvJavaFrame[] javaframes = (DvJavaFrame[])v.toArray(new DvJavaFrame[0]);
            // Cached even when empty, so later calls return the same stack.
            javaStack = new JavaStack(javaframes);
        }
        return javaStack;
    }

    NativeStack nativeStack;
    public DvNativeStack getNativeStack() {
        if (null == nativeStack) {
            // Built once from getNativeFrames and reused on later calls.
            nativeStack = new NativeStack(getNativeFrames());
        }
        return nativeStack;
    }

    /**
     * Zero in these three fields means not yet read, so a real zero value or a failed read is
     * retried on each call.
     */
    int cacheBlock = 0;
    int cacheSize = 0;
    int cacheOrigSize = 0;

    /**
     * Reads the block pointer at ee+40 and keeps it only if a read at that address also succeeds.
     * Returns 0 when ee is 0 or when either read fails.
     */
    public int cacheBlock() {
        if (0 != cacheBlock) {
            return cacheBlock;
        }
        if (0 == ee) {
            return 0;
        }
        try {
            int cache_p = space.readInt(ee+40);
            // make sure the block is readable
            space.readInt(cache_p);
            cacheBlock = cache_p;
        } catch (Exception e) {}
        return cacheBlock;
    }
    public int cacheSize() {
        // Reads the size at ee+36 only once cacheBlock() is nonzero; a failed read leaves 0.
        if ((0 == cacheSize) && (0 != cacheBlock())) {
            if (0 == ee) {
                return 0;
            }
            try {
                cacheSize = space.readInt(ee+36);
            } catch (Exception e) {}
            return cacheSize;
        }
        return cacheSize;
    }
    public int cacheOrigSize() {
        if ((0 == cacheOrigSize) && (0 != cacheBlock())) {
            if (0 == ee) {
                return 0;
            }
            try {
                // The original size sits at ee+44, next to the block pointer at ee+40.
                cacheOrigSize = space.readInt(ee+44);
            } catch (Exception e) {}
            return cacheOrigSize;
        }
        return cacheOrigSize;
    }
    public boolean inAllocCache(int address) {
        try {
            // True only for an address from cacheBlock+cacheSize to cacheBlock+cacheOrigSize, with
            // both ends included. Example: block 0x1000, size 0x100 and original size 0x400 give
            // 0x1100 to 0x1400.
            if (address<(cacheBlock()+cacheSize()) || (address>(cacheBlock()+cacheOrigSize()))) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    public boolean hasPendingException() {
        // Looks at the word at ee+16 only when ee is set and findEE took its is131 path. Any
        // nonzero value counts, and a read failure gives false.
        if (0 != ee && is131) {
            try {
                int ee_exception_name_size  = 16;

                if(space.readInt(ee+ee_exception_name_size) != 0) {
                    return true;
                }
            } catch (Exception e) {}
        }
        return false;
    }

    public void printException() {
        Document doc = new Document();
        doc.setPlainText(Dump.isFromJFormat());

        printException(doc);
    }
    /**
     * Reads the exception pointer at ee+20 and the pending word at ee+16. When the pointer is
     * nonzero, it prints the name from jvm.getName and the string object that the word at
     * pointer+12 refers to. The line is labelled pending if the ee+16 word is nonzero and old
     * otherwise.
     */
    public void printException(Document doc) {
        if (0 != ee && is131) {
            try {
                int ee_exception_name_size  = 16;
                int ee_exception_name_ptr   = 20;

                String exceptionName = null;
                int exceptionClassPtr = space.readInt(ee+ee_exception_name_ptr);
                int pending = space.readInt(ee+ee_exception_name_size);
                String msg = null;

                if (exceptionClassPtr != 0) {
                    doc.println("");
                    // A null jvm, left by a failed addJvm in findEE, throws here, and the catch
                    // ends the print silently.
                    exceptionName = jvm.getName(exceptionClassPtr);
                    msg = space.readStringObject(space.readInt(exceptionClassPtr + 12)); //msg is 3rd field in Throwable
                    String type = (pending==0) ? "old" : "pending";
                    doc.println("found "+type+" exception: "+exceptionName+": "+msg);
                }

            } catch (Exception e) {}
        }
    }

    public void printJavaStack(Document doc) {
        DvJavaStack stack = getJavaStack();

        // getJavaStack returns null for a lone frame with no mb() and no predecessor; in that case
        // not even the heading is printed.
        if (stack == null) {
            return;
        }

        doc.println("");
        doc.println("Java stack:");
        doc.println("");

        Table table = new Table("Method", "Location");

        for (int i=0; i<stack.getNumFrames(); i++) {
            // The cast holds because getJavaStack fills its stack only with JavaFrame objects.
            JavaFrame jf = (JavaFrame)stack.getFrame(i);
            table.addRow(jf.fullname(), jf.description());
        }

        doc.addElement(table);
    }

    public void printAllocCache() {
        Document doc = new Document();
        doc.setPlainText(Dump.isFromJFormat());

        printAllocCache(doc);
    }
    public void printAllocCache(Document doc) {
        // Only this method reads these two ee offsets; the block, size and original size come
        // through the cached accessors.
        int ee_max_cache_size      = 68;
        int cache_busy             = 32;

        if (0 != ee && is131) {
            try {
                doc.println("");
                doc.println("alloc cache info:");
                int cache_busy_val    = space.readInt(ee+cache_busy);
                int max_cache_size_val= space.readInt(ee+ee_max_cache_size);
                doc.println("cache_busy = 0x"+hex(cache_busy_val));
                doc.println("cache_block = 0x"+hex(cacheBlock()));
                doc.println("cache_size = 0x"+hex(cacheSize())+" -> 0x"+hex(cacheBlock()+cacheSize()));
                doc.println("cache_orig_size = 0x"+hex(cacheOrigSize())+" -> 0x"+hex(cacheBlock()+cacheOrigSize()));
                doc.println("target_size = 0x"+hex(max_cache_size_val));

                int free_block = 0;
                // Entries lie between the tail, which is the block plus the current size, and the
                // end, which is the block plus the original size. The walk needs both the block
                // and the size to be nonzero.
                if (cacheBlock()!=0 && cacheSize()!=0) {
                    int len = cacheOrigSize()-cacheSize();
                    int tail = cacheBlock()+cacheSize();
                    int end = tail+len;

                    // The three words just before the block start are printed as its link size,
                    // object size and flags.
                    int cache_free_link_val = space.readInt(cacheBlock()-12);
                    int cache_free_entry_val = space.readInt(cacheBlock()-8);
                    int cache_entry_flags_val = space.readInt(cacheBlock()-4);
                    doc.println("cache link size = 0x"+hex(cache_free_link_val));
                    doc.println("cache obj size = 0x"+hex(cache_free_entry_val));
                    doc.println("cache flags = 0x"+hex(cache_entry_flags_val));

                    doc.println("");
                    Table table = new Table(new String[] { "address", "length", "methods", "flags", "class name" });

                    int next = tail;
                    while (next<end) {
                        Row row = new Row();
                        int flen = space.readInt(next);
                        // Each entry's first word holds its length. The mask clears the top two
                        // bits and the low three, so the length is a multiple of 8. Example:
                        // 0x8000001C gives 0x18, and the next entry starts 0x18 bytes later.
                        int len_val = (int)(flen) & 0x3ffffff8;
                        row.addCell(hex(next));
                        row.addCell(hex(len_val));
                        int methptr = space.readInt(next+4);
                        int flags = space.readInt(next+8);
                        row.addCell(hex(methptr));
                        row.addCell(hex(flags));
                        if (methptr != 0) {
                            // The name is looked up from the entry's second-word address, next+4,
                            // not from the methods value read from it.
                            String eo = jvm.getName(next+4);
                            row.addCell(eo);
                        } else {
                            row.addCell("");
                        }

                        table.addRow(row);
                        // A length of zero, or one larger than the original size, cannot be
                        // followed. The entry's row is still added, its address is kept in
                        // free_block and the walk stops.
                        if (0<len_val&&len_val<=cacheOrigSize()) {
                            next += len_val;
                        } else {
                            free_block = next;
                            break;
                        }
                    }

                    doc.addElement(table);

                }

                // free_block stays 0 when the walk ends normally. Otherwise every word from the
                // block start to 256 bytes past the bad entry is printed, 4 bytes per line.
                if (free_block!=0) {
                    // we have a potentially dodgy alloc cache -- dump it
                    doc.println("*** dodgy alloc cache? dump follows ***");
                    int next = cacheBlock();
                    int end = free_block+256;
                    while (next<end) {
                        int val = space.readInt(next);
                        doc.println("0x"+hex(next)+": "+hex(val));
                        next += 4;
                    }
                }
            } catch(Exception e) {
                // Unlike most methods here, this one writes a read failure into the document
                // instead of ignoring it.
                doc.println("problem reading ee "+hex(ee)+" exception: "+e);
            }
        }
    }

    /**
     * Requires the word at jnienv+4 to be zero and the thread pointer at ee+12 to be nonzero; any
     * failed read throws. When the first word of the thread's method table equals a fixed
     * eyecatcher, isPostRas is set.
     */
    void checkEE() throws Exception {
        if (verbose) {
            System.out.println("asid = " + space.hexId() + " ee = "+hex(ee));
        }
        int jnienv = space.readInt(ee);
        if (verbose) {
            System.out.println("jnienv = "+hex(jnienv));
        }
        int reserved1 = space.readInt(jnienv+4);
        if (verbose) {
            System.out.println("reserved1 = "+hex(reserved1));
        }
        if (reserved1 != 0) throw new Exception("reserved1 is not zero! "+reserved1);
        int thread = space.readInt(ee+12);
        if (verbose) {
            System.out.println("thread = "+hex(thread));
        }
        if (thread == 0) throw new Exception("thread pointer in ee is zero");
        int methodtable = space.readInt(thread);
        if (verbose) {
            System.out.println("methodtable = "+hex(methodtable));
        }
        int eyecatcher = space.readInt(methodtable);
        if (verbose) {
            System.out.println("eyecatcher = "+hex(eyecatcher));
        }
        if (eyecatcher == 0x434C4D54) {
            isPostRas = true;
        }
    }

    /**
     * Only findEE's fallback path sets is131, and it gates most ee-based printing and threadIndex.
     */
    boolean is131 = false;
    boolean verbose = false;
    boolean isPostRas = false;
    /**
     * Eighteen register words, of which failingDsa uses index 13 and failingPsw index 17. isRtwa
     * fills them, or failingRegisters() does lazily.
     */
    int[] failingRegisters;
    /**
     * Set by findEE through space.addJvm; it stays null if that call fails.
     */
    Jvm jvm;
    boolean dodgy = false;
    void findEE() throws Exception {
        // The word at tid+40 must be below 65536 for the lookup to go on; ee is then derived from
        // tid itself and is131 is set. A larger word throws, and ee keeps that value.
        ee = space.readInt(tid+40);

        if (ee < 65536) {
            ee = tid - 512;
            is131 = true;

            // An eyecatcher 24 or 40 bytes below the derived ee moves ee down by 16 or 32 and sets
            // isPostRas. Example: tid 0x10000 gives ee 0xFE00, and a match at 0xFDE8 moves ee to
            // 0xFDF0.
            if (space.readInt(ee-24) == 0x584D4545) {
                ee -= 16;
                isPostRas = true;
            } else if (space.readInt(ee-40) == 0x584D4545) {
                ee -= 32;
                isPostRas = true;
            }
            int jvmptptr = 452;
            int jvmptr = space.readInt(ee+jvmptptr);
            if (verbose) {
                System.out.println("adding jvm "+hex(jvmptr));
            }

            // The jvm pointer is read from ee+452. A failure is reported only in debug mode and
            // leaves jvm null.
            try {
                jvm = space.addJvm(jvmptr, isPostRas);
            } catch (Throwable t) {
                if (Dump.debug) {
                    System.out.println("could not create jvm at "+hex(jvmptr)+" because "+t);
                    t.printStackTrace(System.out);
                }
            }
        } else {
            throw new Exception("bad ee "+hex(ee));
        }
    }

    /**
     * Reads the last DSA pointer from ee+412 in the is131 layout, or from ee+64 otherwise, and
     * lets Dsa.findTop locate the top from it. Only a nonzero pointer followed by a successful
     * findTop sets topDsa and isKnownType.
     */
    void findDsaFromLastFrame() {
        if (verbose) {
            System.out.println("findDsaFromLastFrame begin");
        }
        try {
            int lastDsa = 0;

            if (is131) {
                lastDsa = space.readInt(ee+412);
            } else {
                lastDsa = space.readInt(ee+64);
            }

            if (lastDsa != 0) {
                topDsa = Dsa.findTop(this, lastDsa);
                isKnownType = true;
            }
        } catch (Exception e) {
            if (verbose) {
                e.printStackTrace(System.out);
            }
         }
        if (verbose) {
            System.out.println("findDsaFromLastFrame end");
        }
    }

    /**
     * The steps run in a fixed order: CAA lookup, then tid and ee discovery, then the layout
     * probes. verbose is set first because every later step logs through it.
     */
    Tcb(AddressSpace space, int tcbid) {
        verbose = Dump.debug;

        if (verbose) {
            System.out.println("creating tcb "+hex(tcbid));
        }
        this.space = space;
        this.tcbid = tcbid;

        try {
            // Tries two candidate CAA addresses reached from tcbid+324. The outcome only affects
            // logging, but isValidCaa leaves caa set from the last candidate it tried.
            int caaptr = space.readInt(space.readInt(tcbid+324)+0x0);
            if (!isValidCaa(space.readInt(space.readInt(caaptr+8)+0)) && !isValidCaa(space.readInt(caaptr+32))) {
                if (verbose) {
                    System.out.println("could not find caa for this tcb");
                }
            }
        } catch (Exception e) {
            if (verbose) {
                System.out.println("could not find caa for this tcb");
            }
        }

        try {
            // Follows the STCB, OTCB, THLI and TID offsets. A zero tid or a failed read leaves tid
            // at 0, so the thread counts as non-Java.
            tid = space.readInt(space.readInt(space.readInt(space.readInt(tcbid+STCB)+OTCB)+THLI)+TID);

            if (tid != 0) {
                space.mapTid(tid, this);
                findEE();
            }
        } catch (Exception e) {}

        // Probes run left to right and stop at the first true, so the first matching layout fixes
        // type and topDsaAddress. Each probe except isCics calls isValidCaa, which overwrites caa
        // even when the check fails.
        if (isLE() || isRtwa() || isLinkage() || isLinkage2() || isIrb() || isCics() || isUsta()) {
            isKnownType = true;

            if (verbose) {
                System.out.println("is known type: "+type);
            }

            try {
                topDsa = new Dsa(this, topDsaAddress);
            } catch (Exception e) {
                if (verbose) {
                    System.out.println("could not create Dsa: "+e);
                }
            }

            // check that we have a sensible dsa - at least three callframes.
            // if not, look for a better one.
            if ((topDsa == null) || topDsa.prevCount() < 3) {
                // A chain with fewer than three previous frames, or a null one, marks the thread
                // as dodgy even if findBestDsa then fails and topDsa keeps the short chain.
                type = "dodgy";
                dodgy = true;

                try {
                    // findBestDsa dereferences caa. If caa is null the exception is caught here
                    // and topDsa is left as it was.
                    topDsaAddress = findBestDsa();
                    topDsa = new Dsa(this, topDsaAddress);
                } catch (Exception e) {
                    if (verbose) {
                        System.out.println("could not create dodgy Dsa: "+e);
                    }
                }
            }
        } else {
            // Without a known layout, the DSA chain is looked for from the Java ee instead.
            type = "unknown";
            findDsaFromLastFrame();
            findCaa();
        }

        if (verbose) {
            System.out.println("finished creating tcb "+hex(tcbid));
        }
    }

    /**
     * Used for a tid that has no TCB. tcbid stays 0, so hexId gives "0", and verbose stays false
     * whatever Dump.debug holds. findDsaFromLastFrame runs even when findEE failed and reads
     * relative to whatever ee holds.
     */
    Tcb(AddressSpace space, int unused, int tid) {
        this.space = space;
        this.tid = tid;

        try {
            findEE();
        } catch (Exception e) {}

        type = "Java thread with no TCB";
        findDsaFromLastFrame();

        findCaa();
    }

    void findCaa() {
    }

    /**
     * Counts hits per address and ignores the first argument. Example: addresses 0x100, 0x100 and
     * 0x200 give counts of 2 and 1.
     */
    public void addTraceEntry(int unused, int address) {
        if (traceTable == null) {
            traceTable = new Hashtable();
        }

        Integer pc = new Integer(address);
        Integer count = (Integer)traceTable.get(pc);
        traceTable.put(pc, new Integer(count == null ? 1 : count.intValue()+1));
    }

    public Function[] traceFunctions() {
        // Resolved from the table once; entries added after the first call are not reflected. The
        // result stays null while no entry exists.
        if (traceFunctions == null && traceTable != null) {
            traceFunctions = space.traceFunctions(traceTable);
        }
        return traceFunctions;
    }

    public Dsa topDsa() {
        return topDsa;
    }

    public Dsa[] stack() {
        // Same walk as getNativeFrames, but it keeps the Dsa objects themselves and caches the
        // array on the first call.
        if (stack == null) {
            Vector v = new Vector();

            Dsa dsa = topDsa();
            while (dsa != null) {
                v.add(dsa);
                dsa = dsa.previous();
            }
            stack = (Dsa[])v.toArray(new Dsa[0]);
        }

        return stack;
    }

    public String where() {
        try {
            // Any exception, a null topDsa included, yields an empty string.
            return topDsa.function();
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isValidCaa(int ptr) {
        // Stores the Caa.create result in caa whether or not it is null. Callers rely on this side
        // effect to have caa set after a successful check.
        Caa caa = Caa.create(space, ptr);
        this.caa = caa;
        return caa != null;
    }

    public int caa() {
        // Returns 0 when no CAA is recorded.
        return caa == null ? 0 : caa.caa;
    }

    public boolean isLE() {
        try {
            // The CAA is at tcbid+96 and the top DSA at tcbid+100. Unlike the other probes, this
            // one prints the stack trace on failure regardless of verbose.
            if (isValidCaa(space.readInt(tcbid+96))) {
                topDsaAddress = space.readInt(tcbid+100);
                type = "LE";
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return false;
    }

    /**
     * Compares DSA chains from several control-block layouts and returns the stack pointer of the
     * chain with the most previous frames; on a tie the earlier candidate stays. Example: counts
     * of 2, 5 and 5 pick the second. Each later candidate has its own try, so a bad read skips
     * only that candidate. The first candidate, from caa.dummyDsa(), throws to the caller.
     */
    int findBestDsa() throws Exception {
        if (verbose) {
            System.out.println("findBestDsa begin");
        }
        int tcb = tcbid;
        int dummyDsa = caa.dummyDsa();

        // The starting candidate is the chain found from the word at the dummy DSA plus 76.
        Dsa og = Dsa.findTop(this, space.readInt(dummyDsa+76));
        int best_psw = og.stackPointer();
        int best_count = og.prevCount();

        int top_dsa=0;

        // Same top-DSA location as isLE.
        top_dsa = space.readInt(tcb+100);
        try {
            Dsa d = new Dsa(this, top_dsa);
            if (d.prevCount() > best_count) {
                best_psw = d.stackPointer();
                best_count = d.prevCount();
            }
        } catch (Exception e) {}

        try {
            // Same offsets as the chain in isUsta; the local tid shadows the field.
            int stcb_otcb  = 216;
            int otcb_thli  = 56;
            int thli_tid   = 4;
            int tid_top_dsa = 76;

            int stcb = space.readInt(tcb+STCB);
            int otcb = space.readInt(stcb+stcb_otcb);
            int thli = space.readInt(otcb+otcb_thli);
            int tid = space.readInt(thli+thli_tid);
            top_dsa = space.readInt(tid+tid_top_dsa);
            Dsa d = new Dsa(this, top_dsa);
            if (d.prevCount() > best_count) {
                best_psw = d.stackPointer();
                best_count = d.prevCount();
            }
        } catch (Exception e) {}

        try {
            // Same pointer and offset as isRtwa.
            int stcb_tid = 224; // the tid itself
            int tid_top_dsa = 112;

            int stcb = space.readInt(tcb+stcb_tid);
            top_dsa = space.readInt(stcb+tid_top_dsa);
            Dsa d = new Dsa(this, top_dsa);
            if (d.prevCount() > best_count) {
                best_psw = d.stackPointer();
                best_count = d.prevCount();
            }
        } catch (Exception e) {}

        try {
                // Same newest linkage block and top-DSA offset as isLinkage.
                int stcb = space.readInt(tcb+312);
                int linkage_head = space.readInt(stcb+116);
                int linkage_tail = space.readInt(stcb+128);
                if (linkage_head != linkage_tail) {

                    int linkage_top_dsa = 52;

                    // get the newest linkage block
                    top_dsa = space.readInt(linkage_tail+8 + linkage_top_dsa);
                    Dsa d = new Dsa(this, top_dsa);
                    if (d.prevCount() > best_count) {
                        best_psw = d.stackPointer();
                        best_count = d.prevCount();
                    }
                }
        } catch (Exception e) {}

        try{
                // Same top-DSA offset as isIrb.
                int default_appl_self_off    = 84;

                int irb = space.readInt(tcb);
                top_dsa = space.readInt(irb + default_appl_self_off);
                Dsa d = new Dsa(this, top_dsa);
                if (d.prevCount() > best_count) {
                        best_psw = d.stackPointer();
                        best_count = d.prevCount();
                }
        } catch (Exception e) {}

        try{
                // Same back-pointer check and block offset as isCics.
                int ostc                     = 72; //  0x0048

                int current_context_pointer    = 112; //  0x0070 Current context pointer
                int default_application_offset = 132; //  0x0084    (usta) offset of application block

                int ostc_tcb = space.readInt(tcb + ostc);

                if(space.readInt(ostc_tcb + current_context_pointer) == tcb) {

                    top_dsa = space.readInt(ostc_tcb + default_application_offset);

                    Dsa d = new Dsa(this, top_dsa);
                    if (d.prevCount() > best_count) {
                        best_psw = d.stackPointer();
                        best_count = d.prevCount();
                    }
                }
        } catch (Exception e) {}

        try{
                int task_frame               = 20;  //0x0014

                int stcb = space.readInt(tcb+312);
                int linkage_head = space.readInt(stcb+116);
                int linkage_tail = space.readInt(stcb+128);
                if (linkage_head != linkage_tail) {
                    // try task_frame
                    try {
                        // Tries the task frame pointer first. If that read or the Dsa fails, it
                        // uses the pointer at offset 44 of the same block, and a failure there
                        // ends this candidate.
                        int linkage = space.readInt(linkage_tail+8+task_frame);
                        top_dsa = space.readInt(linkage+84);
                        Dsa d = new Dsa(this, top_dsa);
                        if (d.prevCount() > best_count) {
                            best_psw = d.stackPointer();
                            best_count = d.prevCount();
                        }
                    } catch (Exception e2) {
                        // assume we have rtwa -- the linkage above won't exist
                        int linkage = space.readInt(linkage_tail+8+44);
                        top_dsa = space.readInt(linkage+84);
                        Dsa d = new Dsa(this, top_dsa);
                        if (d.prevCount() > best_count) {
                            best_psw = d.stackPointer();
                            best_count = d.prevCount();
                        }
                    }
                }
        } catch (Exception e) {}

        if (verbose) {
            System.out.println("findBestDsa end: "+hex(best_psw));
        }
        // Returns the stack pointer, not the DSA address; the constructor and isUsta use it as the
        // top DSA address.
        return best_psw;
    }

    public boolean isUsta() {
        try {
            // Follows the same STCB, OTCB and THLI chain as findBestDsa's second candidate and
            // expects the CAA at tid+72; the local tid leaves the field unchanged. On success
            // findBestDsa supplies the top, and the isValidCaa call just made has set caa to a
            // non-null value.
            int stcb = space.readInt(tcbid+312);
            int otcb = space.readInt(stcb+216);
            int thli = space.readInt(otcb+56);
            int tid = space.readInt(thli+4);
            if (isValidCaa(space.readInt(tid+72))) {
                topDsaAddress = findBestDsa();
                type = "Usta";
                return true;
            }
        } catch (Exception e) {
            if (verbose) {
                e.printStackTrace(System.out);
            }
        }
        return false;
    }

    public boolean isLinkage() {
        try {
            int stcb = space.readInt(tcbid+312);
            int linkage_head = space.readInt(stcb+116);
            int linkage_tail = space.readInt(stcb+128);
            // Equal head and tail words leave no linkage block to inspect. Otherwise the CAA is at
            // tail+8+48 and the top DSA at tail+8+52.
            if (linkage_head != linkage_tail) {
                if (isValidCaa(space.readInt(linkage_tail+8+48))) {
                    topDsaAddress = space.readInt(linkage_tail+8+52);
                    type = "Linkage";
                    return true;
                }
            }
        } catch (Exception e) {
            if (verbose) {
                e.printStackTrace(System.out);
            }
        }
        return false;
    }

    public boolean isLinkage2() {
        try {
            int top_tcb_block_parm_pointer = 8;
            int tcb_caa = 72; // 0x48
            int tcb_top_dsa = 76; // 0x4c

            int stcb = space.readInt(tcbid+312);
            int linkage_head = space.readInt(stcb+116);
            int linkage_tail = space.readInt(stcb+128);
            // The newest block is reached through the pointer at tail+8+8. It counts only if its
            // first word equals a fixed eyecatcher and the word at +72 passes isValidCaa; the top
            // DSA is then read from +76.
            if (linkage_head != linkage_tail) {

                // get the newest linkage block
                int newest_linkage = space.readInt(linkage_tail+8+top_tcb_block_parm_pointer);

                // check its eyecatcher and caa
                if (space.readInt(newest_linkage) == 0xE4E2E3C1 && isValidCaa(space.readInt(newest_linkage + tcb_caa))) {

                    topDsaAddress = space.readInt(newest_linkage + tcb_top_dsa);

                    type = "Linkage 2";

                    return true;
                }
            }
        } catch (Exception e) {
            if (verbose) {
                e.printStackTrace(System.out);
            }
        }
        return false;
    }

    public boolean isRtwa() {
        try {
            int tcb_tid_pointer = 224;
            int tid_top_dsa = 112;
            int tid_registers = 60;
            int tid_caa = 108;

            // A nonzero pointer at tcbid+224 marks a failing thread; its CAA is at +108 and its
            // top DSA at +112.
            int failing = space.readInt(tcbid+tcb_tid_pointer);
            if (failing != 0) {
                // failing tcb - read the caa, top dsa and register set

                if (isValidCaa(space.readInt(failing+tid_caa))) {

                    topDsaAddress = space.readInt(failing+tid_top_dsa);

                    type = "Failing";

                    failingRegisters = new int[18];
                    // Reads 18 consecutive 4-byte words starting at +60 and caches them for
                    // failingRegisters(), failingDsa and failingPsw.
                    for (int i=0; i<failingRegisters.length; ++i) {
                        failingRegisters[i] = space.readInt(failing+tid_registers+(i<<2));
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            if (verbose) {
                e.printStackTrace(System.out);
            }
        }
        return false;
    }

    public boolean isIrb() {
        try {
            int irb_caa_pointer = 80;
            int irb_top_dsa = 84;

            int irb = space.readInt(tcbid);
            if (isValidCaa(space.readInt(irb+irb_caa_pointer))) {
                topDsaAddress = space.readInt(irb+irb_top_dsa);
                type = "IRB";
                return true;
            }
        } catch (Exception e) {
            if (verbose) {
                e.printStackTrace(System.out);
            }
        }
        return false;
    }

    public boolean isCics() {
        try {
            int CicsTCBBlock = 4;
            int tcb = tcbid;

            int ostc = 72;            // 0x48
            int cmp_tcb_o=112;        // 0x70 cmp tcb
            int cmp_block_o=132;      // 0x84 offset of cmp block

            // This probe has no CAA check, so caa stays as the previous probe left it. The block
            // at tcbid+72 must point back to this TCB at +112, and the top DSA then comes from
            // +132. Two further reads beyond it must succeed for the probe to return true.
            int ostc_tcb = space.readInt(tcb+ostc);
            int cmp_tcb = space.readInt(ostc_tcb+cmp_tcb_o);
            if (cmp_tcb == tcb) {
                topDsaAddress = space.readInt(ostc_tcb+cmp_block_o);
                int cics_block = space.readInt(topDsaAddress+CicsTCBBlock);
                // make sure the block is readable
                space.readInt(cics_block+4);

                type = "Cics";
                return true;
            }
        } catch (Exception e) {
            if (verbose) {
                e.printStackTrace(System.out);
            }
        }
        return false;
    }

    public boolean isKnownType() {
        return isKnownType;
    }

    public String type() {
        return type;
    }

    public int tid() {
        return tid;
    }

    public int ee() {
        return ee;
    }

    public int threadIndex() {
        // Reads the word at ee+340, only for a Java thread in the is131 layout; returns 0
        // otherwise or on a failed read.
        if (isJava() && is131) {
            try {
                int eeIndex = 340;
                return space.readInt(ee+eeIndex);
            } catch (Exception e) {}
        }
        return 0;
    }

    public int failingDsa() {
        int[] regs = failingRegisters();
        // Register 13 of the saved set is taken as the failing DSA; 0 when no set is available.
        return (regs == null) ? 0 : regs[13];
    }

    public int failingPsw() {
        int[] regs = failingRegisters();
        // The mask clears the top bit. Example: 0x80123456 gives 0x00123456.
        return (regs == null) ? 0 : (regs[17] & 0x7fffffff);
    }

    /**
     * Returns the set saved by isRtwa when there is one. Otherwise it goes through caa.cib(): the
     * word at cib+36 must point to a block whose first word is a fixed eyecatcher, and 18 words
     * are copied from +8. A null result is not cached, so the lookup repeats on each call.
     */
    public int[] failingRegisters() {
        if (failingRegisters != null) {
            return failingRegisters;
        }
        try {
            int cib = caa.cib();
            int dump = space.readInt(cib+36);
            if (space.readInt(dump) != 0xE9D4C3C8) {
                return null;
            }
            failingRegisters = new int[18];
            for (int i=0; i<failingRegisters.length; ++i) {
                failingRegisters[i] = space.readInt(dump+8+(i<<2));
            }
            return failingRegisters;
        } catch (Exception e) {
            return null;
        }
    }

    public int tid_type() {
        // This accessor and the two after it return -1 on a failed read, which cannot be told
        // apart from a stored -1.
        try {
            int tid_type = 36;
            return space.readInt(tid+tid_type);
        } catch (Exception e) {
            return -1;
        }
    }

    public int tid_state() {
        try {
            int tid_state = 40;
            return space.readInt(tid+tid_state);
        } catch (Exception e) {
            return -1;
        }
    }

    public int tid_singled() {
        try {
            int tid_singled = 60;
            return space.readInt(tid+tid_singled);
        } catch (Exception e) {
            return -1;
        }
    }

    public String hexId() {
        // Lower-case hex with no prefix or leading zeros, also used by id() and toString().
        return Integer.toHexString(tcbid);
    }

    public String toString() {
        return hexId();
    }

    static String hex(int i) {
        return Integer.toHexString(i);
    }

    /**
     * Offsets of the constructor's tid chain. findBestDsa also uses STCB, while other methods
     * write the same 312 as a literal.
     */
    static final int STCB = 312;
    static final int OTCB = 216;
    static final int THLI = 188;
    static final int TID = 52;
}
