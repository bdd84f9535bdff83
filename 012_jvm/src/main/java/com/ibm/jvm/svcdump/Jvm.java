/*
 * Reads JVM state out of an address space captured in a dump. init follows jvmp to the global
 * storage block, checking eyecatchers and probing offsets to pick the layout variant, then records
 * the heap bounds, the alloc bits, the free list and the loaded-class chains. analyze walks the
 * heap in one of two ways. It either steps through chunks of the main and transient heaps plus the
 * thread alloc caches, or slices the regions marked with a HANC eyecatcher into blocks. Each
 * object goes to processObject, which reports instances, classes and arrays with their in-heap
 * references to the current HeapdumpContentHandler. Public entry points such as findRoots,
 * analyzeHeap, scanHeap, dumpClasses and dumpProperties set up the handler or counting tables,
 * then call analyze; class blocks and names are cached by address.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.findroots.Graph;
import com.ibm.jvm.findroots.HeapdumpContentHandler;
import com.ibm.jvm.findroots.NullHandler;
import com.ibm.jvm.findroots.PrintClient;
import com.ibm.jvm.util.IntHashtable;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.SortListener;
import com.ibm.jvm.util.SvcdumpProperties;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.util.html.Table;

import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;

public final
class Jvm extends Base {
    /**
     * Every dump read goes through this address space.
     */
    AddressSpace space;

    // which class block layout is in use?
    //
    boolean checkedVersion = false;
    /**
     * Set to true by init; the first cbName call may switch it off, and analyze uses it to choose
     * between the chunk walk and the block scan.
     */
    boolean is131 = false;
    
    // do we print out array of char that look like strings?
    //
    boolean printstrings;

    // class names and classes, keyed by address
    //
    IntHashtable names = new IntHashtable();
    /**
     * One HeapClass per class block address, filled by getClass; analyze131Heap, dumpClasses and
     * dumpProperties enumerate it.
     */
    IntHashtable classes = new IntHashtable();

    // counts for heap scan
    //
    Hashtable livecounts;
    /**
     * livecounts stays null until analyzeHeap creates it, and processObject counts class names
     * only while it is non-null.
     */
    Hashtable deadcounts = new Hashtable();

    /**
     * Address of the block that must carry the MAIN eyecatcher; toString prints it.
     */
    public int jvmp;
    /**
     * Set by init to jvmp + 340, plus 8 in the post-RAS layout, plus 8 more if the first STOR
     * check fails there.
     */
    int st;

    // heap boundaries
    //
    int	mh_heapbase, mh_heaplimit, th_heapbase, th_heaplimit;
    /**
     * Both are read from the global block by init and are stored only; nothing in this class uses
     * them again.
     */
    int freeObjectCtr, totalObjectCtr;

    // the free list and alloc bits
    //
    int	freeList;
    /**
     * Base of the bit array that isLiveChunk reads, with one bit per 8 bytes of heap measured from
     * mh_heapbase.
     */
    int	allocbits;
    /**
     * The address of the most recent object given to processObject; processChunks prints it when a
     * chunk length looks too large.
     */
    int lastaddress;

    // receives the results of a heap scan
    //
    HeapdumpContentHandler handler;

    int limit = 10;

    // heap scan totals
    //
    int totalLength = 0;
    /**
     * Nothing here resets these totals, so running analyze again adds to the earlier figures.
     */
    int totalObjects = 0;

    static DateFormat df = DateFormat.getTimeInstance();

    /**
     * Supplied by the creator; it shifts st and stglobal in init and moves the class pointer in
     * methodsToClass from +0 to +8.
     */
    boolean isPostRas;
    int	stglobal;
    /**
     * Read from stglobal + 12; verifysubpools uses it as the base of the subpool table.
     */
    int	st_jab;

    int longestTidChain;

    /**
     * Head of the chain checked by checkTidChain; zero skips the check.
     */
    int rootTid;

    /**
     * Set by scanHeap. When true, chunks without an alloc bit are processed as well, and
     * processObject stops printing stack traces before it throws.
     */
    boolean includeDead;

    boolean	isDebugBuild;
    /**
     * Both are set by the build probe in init and decide the extra 4-byte shifts applied to later
     * stglobal offsets.
     */
    boolean	isPostMarkStack;

    /**
     * Range found lazily by isMmiFrame; a mmiLow of zero means no search has succeeded yet.
     */
    int mmiLow, mmiHigh;

    /**
     * Makes init run its reads only once, however many entry points call it.
     */
    boolean doneInit;

    /**
     * Created on the first getHeap call and reused afterwards.
     */
    Heap heap;
    
    /**
     * Reference arrays of each length are reused for every object with that count, so a handler
     * that keeps one will see it overwritten by a later object.
     */
    IntHashtable refArrays = new IntHashtable();
    
    /**
     * When false (the default), instances whose class is a Reference subclass are dropped from
     * handler output entirely.
     */
    static boolean includeReferences = SvcdumpProperties.getBooleanProperty("findroots.include.references", false);

    Jvm(AddressSpace space) {
        this.space = space;
        Base.Assert(false);
    }
    
    /**
     * Stores the arguments only; no dump memory is read until init runs.
     */
    Jvm(AddressSpace space, int jvmp, boolean isPostRas) {
        this.space = space;
        this.jvmp = jvmp;
        this.isPostRas = isPostRas;
    }

    /**
     * Each read below depends on the adjustments already made to stglobal, so the order of reads
     * and shifts must stay as it is.
     */
    public void init() throws Exception {
        if (doneInit)
            return;
        
        doneInit = true;
        
        // The RAS eyecatcher is compared in ASCII, and only when the address space recorded an
        // address for it.
        if (space.jvmRasAddress != 0) {
            expect(space.jvmRasAddress, "JVMR", true);
            if (Dump.verbose)
                System.out.println("found jvm ras eyecatcher");
        }
        
        is131 = true;
        
        if (Dump.verbose)
            System.out.println("asid = " + space + " jvmp = " + hex(jvmp));
        
        // The MAIN check is in EBCDIC; on a mismatch expect throws an Error, so a wrong jvmp stops
        // initialisation here.
        expect(jvmp, "MAIN", false);
        
        if (this.isPostRas) {
            // Example: with jvmp = 0x1000, st is 0x115C in the post-RAS layout and 0x1154
            // otherwise.
            st = jvmp + 340 + 8;
            if (Dump.verbose)
                System.out.println("is post ras");
        }
        else
            st = jvmp + 340;
     
        if (Dump.verbose)
            System.out.println("st = " + hex(st));
        
        if (this.isPostRas) {

            // what exactly did this extra eyecatcher get added for?
            //
            try {
                expect(st, "STOR", false);	
            }
            catch (Error e) {
                // If the first STOR check fails, the eyecatcher is looked for 8 bytes further on;
                // a second failure lets the Error propagate.
                st += 8;
                expect(st, "STOR", false);
            }
            
            // stglobal stuff
            //
            stglobal = space.readInt(st + 404 + 8);	
        }
        else {
            stglobal = space.readInt(st + 404);
        }

        if (Dump.verbose)
            System.out.println("stglobal = " + hex(stglobal));

        if (this.isPostRas)
            expect(stglobal, "STDA", false);

        // After STDA has been verified, 16 bytes of header are skipped so the offsets below start
        // past it.
        if (isPostRas)
            stglobal += 16;
            
        st_jab = space.readInt(stglobal + 12);	

        if (Dump.verbose)
            System.out.println("st_jab = " + hex(st_jab));

        // The real heap values are only printed; the bounds kept for scanning are the mh_ and th_
        // fields below.
        int real_heapbase = space.readInt(stglobal + 20);
        if (Dump.verbose)
            System.out.println("real_heapbase = " + hex(real_heapbase));
        int real_heaptop = space.readInt(stglobal + 24);
        if (Dump.verbose)
            System.out.println("real_heaptop = " + hex(real_heaptop));
        int real_TH_limit = space.readInt(stglobal + 32);
        if (Dump.verbose)
            System.out.println("real_TH_limit = " + hex(real_TH_limit));

        // These bounds drive processChunks, isLiveChunk, stIsValidHandle and searchHeap.
        mh_heapbase = space.readInt(stglobal + 36);
        if (Dump.verbose)
            System.out.println("mh_heapbase = " + hex(mh_heapbase));
        mh_heaplimit = space.readInt(stglobal + 40);
        if (Dump.verbose)
            System.out.println("mh_heaplimit = " + hex(mh_heaplimit));
        th_heapbase = space.readInt(stglobal + 44);
        if (Dump.verbose)
            System.out.println("th_heapbase = " + hex(th_heapbase));
        th_heaplimit = space.readInt(stglobal + 48);
        if (Dump.verbose)
            System.out.println("th_heaplimit = " + hex(th_heaplimit));
        
        allocbits = space.readInt(stglobal + 100);
        if (Dump.verbose)
            System.out.println("allocbits = " + hex(allocbits));

        // probe for the build variant: the word at +132 is expected to be 512
        //
        if (space.readInt(stglobal + 132) != 512) {
            // The probe tries the word at +132 with stglobal moved by +16 (post mark stack), then
            // +20 (post mark stack debug), then +4 (debug). If none of these holds 512, init
            // throws, and stglobal is left at the shift that matched.
            stglobal += 16;
            if (space.readInt(stglobal + 132) == 512) {
                isPostMarkStack = true;
                if (Dump.verbose)
                    System.out.println("found post mark stack build");
            }
            else {
                stglobal += 4;
                if (space.readInt(stglobal + 132) == 512) {
                    isPostMarkStack = true;
                    isDebugBuild = true;
                    if (Dump.verbose)
                        System.out.println("found post mark stack debug build");
                }
                else {
                    stglobal -= 16;
                    if (space.readInt(stglobal + 132) != 512) {
                        throw new Exception("Bad jvmp!");
                    }
                    isDebugBuild = true;
                    if (Dump.verbose)
                        System.out.println("found debug build");
                }
            }
        }

        // The extra 8 covers the two 4-byte shifts applied below for post mark stack builds, so
        // this probe reads the same word as the gcctr read further down.
        int gcctrProbe = space.readInt(stglobal + 168 + (isPostMarkStack ? 8 : 0));
        if (Dump.verbose)
            System.out.println("gcctr = " + gcctrProbe);

        // an implausibly large gc counter means the following fields are shifted by 8
        //
        if (gcctrProbe > 100000) {
            if (Dump.verbose)
                System.out.println("found post 53299.1 build");
            // This 8-byte move applies to every later offset, including the class chain heads.
            stglobal += 8;
        }
	
        int loadedSystemClasses = space.readInt(stglobal + 136);
        if (Dump.verbose)
            System.out.println("loadedSystemClasses = " + hex(loadedSystemClasses));
       
        // Class chain heads of zero are skipped; the system chain head must also lie above 0x1000.
        if (loadedSystemClasses != 0) {
            Base.Assert(loadedSystemClasses > 0x1000);
            addClassChain(loadedSystemClasses);
        }
	
        // Each post mark stack shift inserts 4 bytes before the next field, so the two shifts here
        // add up to 8.
        if (isPostMarkStack)
            stglobal += 4;
	
        int loadedACSClasses = space.readInt(stglobal + 140);
        if (Dump.verbose)
            System.out.println("loadedACSClasses = " + hex(loadedACSClasses));
	
        if (loadedACSClasses != 0) {
            addClassChain(loadedACSClasses);
        }
	
        if (isPostMarkStack)
            stglobal += 4;
	
        // loadedClasses is only printed; unlike the two chains above, it is not walked.
        int loadedClasses = space.readInt(stglobal + 144);
        if (Dump.verbose)
            System.out.println("loadedClasses = " + hex(loadedClasses));

        int gcctr = space.readInt(stglobal + 168);
        if (Dump.verbose)
            System.out.println("gcctr = " + gcctr);
	
        // The overflowctr word exists only in post mark stack layouts, so later reads skip it.
        if (this.isPostMarkStack) {
            int overflowctr = space.readInt(stglobal + 172);
            if (Dump.verbose)
                System.out.println("overflowctr = " + overflowctr);
            stglobal += 4;
        }
	
        int last_compactgc = space.readInt(stglobal + 172);
        if (Dump.verbose)
            System.out.println("last_compactgc = " + last_compactgc);
	
        int last_icompactgc = space.readInt(stglobal + 176);
        if (Dump.verbose)
            System.out.println("last_icompactgc = " + last_icompactgc);
	
        int last_fullgc = space.readInt(stglobal + 180);
        if (Dump.verbose)
            System.out.println("last_fullgc = " + last_fullgc);
	
        int onlineCPUs = space.readInt(stglobal + 184);
        if (Dump.verbose)
            System.out.println("onlineCPUs = " + onlineCPUs);
	
        int maxedOutTLHs = space.readInt(stglobal + 188);
        if (Dump.verbose)
            System.out.println("maxedOutTLHs = " + maxedOutTLHs);
	
        int maxTLHSize = space.readInt(stglobal + 192);
        if (Dump.verbose)
            System.out.println("maxTLHSize = " + hex(maxTLHSize));
	
        int num_hints = space.readInt(stglobal + 960);
        if (Dump.verbose)
            System.out.println("num_hints = " + hex(num_hints));
	
        int hint_first = space.readInt(stglobal + 964);
        if (Dump.verbose)
            System.out.println("hint_first = " + hex(hint_first));
	
        int hint_free = space.readInt(stglobal + 968);
        if (Dump.verbose)
            System.out.println("hint_free = " + hex(hint_free));

        int hint = hint_free;
	
        // The walk prints one line per hint node and ends when the pointer read from the node is
        // zero.
        while (hint != 0) {
            int hint_len = space.readInt(hint);
            int hint_addr = space.readInt(hint+4);
            int hint_lru = space.readInt(hint+8);
	    
            if (Dump.verbose)
                System.out.println("hint chunk: " + hex(hint_addr) + 
                                   " len: " + hex(hint_len) + 
                                   " lru: " + hex(hint_lru));
	    
            hint = space.readInt(hint+8);
        }

        // In the post-RAS layout the free-list counters sit 4 bytes further on.
        if (this.isPostRas)
            stglobal += 4;

        space.readInt(stglobal + 996);
        int freeObjectCtr = space.readInt(stglobal + 1016);
        this.freeObjectCtr = freeObjectCtr;
        if (Dump.verbose)
            System.out.println("freeObjectCtr = " + freeObjectCtr);

        int totalObjectCtr = space.readInt(stglobal + 1020);
        this.totalObjectCtr = totalObjectCtr;
        if (Dump.verbose)
            System.out.println("totalObjectCtr = " + totalObjectCtr);

        // Head of the free list; each free chunk holds its size at +0 and the next chunk at +4, as
        // analyzeHeap reads them.
        freeList = space.readInt(stglobal + 1036);
        if (Dump.verbose)
            System.out.println("freeList = " + hex(freeList));

        int freeTail = space.readInt(stglobal + 1040);
        if (Dump.verbose)
            System.out.println("freeTail = " + hex(freeTail));

        int deferredList = space.readInt(stglobal + 1044);
        if (Dump.verbose)
            System.out.println("deferredList = " + hex(deferredList));

        if (Dump.verbose)
            System.out.println("");
    }

    /**
     * Follows the next pointers at +0 from rootTid and checks that each node's prev pointer at +4
     * names the node visited just before it, so the first node must have prev zero. If a read
     * fails, the walk ends with a message naming the node being read.
     */
    void checkTidChain(Document d) {
        boolean warned = false;

        if (rootTid != 0) {
            int tid = 0;
            int prev_tid = 0;
 
            try { 
                for (tid = rootTid; tid != 0; tid = space.readInt(tid)) {
                    int prev = space.readInt(tid + 4);
                    if (prev != prev_tid) {
                        d.println("Warning! in tid " + hex(tid) +
                                  " prev pointer does not match!" + 
                                  " expected " + hex(prev_tid) +
                                  " found " + hex(prev));
                        warned = true;
                    }
                    prev_tid = tid;
                }
            }
            catch (Exception e) {
                d.println("*** uh oh " + hex(tid));
            }
        }

        // A blank line separates any warnings from whatever the document prints next.
        if (warned)
            d.println("");
    }

    /**
     * The first call fixes the class block layout. If the word at +28 points back to the block,
     * is131 becomes false; otherwise it becomes true. Later calls throw an Error if a block
     * disagrees. The name pointer is then read at +64 (is131) or +12, and the bytes are read up to
     * a zero byte, one char per byte.
     */
    String cbName(int cb) throws Exception {
        init();

        if (this.space.readInt(cb + 28) == cb) {
            if (this.checkedVersion == false) {
                this.is131 = false;
            }
            else {
                // Once the layout is fixed as is131, a self-pointing +28 word is accepted only if
                // the word at +12 also points back to the block.
                if (this.is131) {
                    if (this.space.readInt(cb + 12) != cb) {
                        throw new Error("Blooming heck!");
                    }
                }
            }
        }
        else {
            if (this.checkedVersion == false) {
                this.is131 = true;
            }
            else {
                if (this.is131)
                    ;
                else {
                    throw new Error("Blooming heck!");
                }
            }
        }

        this.checkedVersion = true;

        int name_addr;

        if (this.is131)
            name_addr = this.space.readInt(cb + 64);
        else
            name_addr = this.space.readInt(cb + 12);

        // Names are cached by the address of the name bytes. A failed read returns an error text
        // without caching it, so the next lookup tries again.
        String rc = (String) this.names.get(name_addr);

        if (rc == null) {
            int ch;
            int p = name_addr;
            StringBuffer b = new StringBuffer();

            try {
                while ((ch = this.space.readUnsignedByte(p++)) != 0)
                    b.append((char)ch);
            } catch (Exception e) {
                return "(error reading " + hex(p) + ")";
            }

            rc = b.toString();
            this.names.put(name_addr, rc);
        }

        return rc;
    }

    /**
     * The eyecatcher text is encoded as ISO 8859-1 or as EBCDIC (Cp500), and the int Dump.getInt
     * builds from those bytes is compared with the word at addr. A mismatch throws an Error rather
     * than an Exception, so callers that catch only Exception do not swallow it.
     */
    void expect(int addr, String s, boolean ascii)
        throws Exception {
        byte[] bytes;

        if (ascii)
            bytes = s.getBytes("8859_1");
        else
            bytes = s.getBytes("Cp500");

        int expect = Dump.getInt(bytes, 0);
        int found = this.space.readInt(addr);

        if (found != expect)
            throw new Error("did not find expected eyecatcher!" +
                            " found " + hex(found) +
                            " expected " + hex(expect));
    }

    /**
     * cbName runs before anything is stored, so a class block whose name cannot be resolved by a
     * throwing read is not cached.
     */
    HeapClass getClass(int cb)
        throws Exception {
        HeapClass hc = (HeapClass) classes.get(cb);

        if (hc == null) {
            hc = new HeapClass(this, cb, cbName(cb));
            classes.put(cb, hc);
        }

        return hc;
    }

    /**
     * Classes are linked through the word at +32. A failing block ends the whole chain walk, but
     * the classes added before it stay in the table.
     */
    void addClassChain(int firstClass) {
        int ptr = firstClass;

        try {
            while (ptr != 0) {
                getClass(ptr);
                ptr = space.readInt(ptr + 32);
            }
        }
        catch (Exception e) {
            if (Dump.debug)
                System.out.println("Warning: dodgy cb in class chain: 0x"
                                   + hex(ptr));
        }
    }

    boolean isLive(int address) {
        Tcb[] tcbs = space.tcbs();
        
        int ii;
        for (ii=0; ii<tcbs.length; ii++) {
            if (tcbs[ii].inAllocCache(address)) {
                System.out.println("yes! " + hex(address));
                System.exit(1);
                return true;
            }
        }

        return false;
    }
        
    /**
     * The offset from mh_heapbase selects a 32-bit word (off >> 8, since each word covers 256
     * bytes) and a bit within it, counted from the top. Example: chunk = mh_heapbase + 0x128 gives
     * word 1 (allocbits + 4), bit 5, mask 0x04000000. Any read failure counts as not live.
     */
    boolean isLiveChunk(int chunk) {
        try {
            int off = (chunk - mh_heapbase);
            int abit = (off>>8);
            int bbit = (off>>>3);
            int bbiti = bbit & 0x1F;
            int mask = (0x80000000 >>> bbiti);

            int alloc = space.readInt(allocbits + (abit << 2));
    
            return ((alloc & mask) != 0);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * The header word masked with 0x3FFFFFF8 gives the chunk length including the 4-byte header,
     * and the object starts 4 bytes past the header. Example: header 0x40000021 gives length 0x20,
     * so an object of 28 bytes at chunk + 4.
     */
    void processChunks(int base, int limit)
        throws Exception {
        int n = 0;
        int chunk = base;
                
        while (chunk < limit) {
            boolean isLiveChunk = isLiveChunk(chunk);
            int chunklength = space.readInt(chunk) & 0x3FFFFFF8;

            // Oversized lengths are only reported; the walk still advances by them.
            if (chunklength > 0x10000000) {
                System.out.println("bad chunk at " + hex(chunk) +
                                   " chunk[0] = " + hex(space.readInt(chunk)));
                System.out.println("last address = " + hex(lastaddress));
            }

            if (isLiveChunk) {
                // Failures in live chunks propagate to the caller, while failures in dead chunks
                // below are swallowed.
                processObject(chunk + 4, chunklength - 4);
            }
            else if (includeDead) {
                try {
                    processObject(chunk + 4, chunklength - 4);
                }
                catch (Throwable t) {
                    // ignore this junk
                }
            }

            // Progress is logged once every 131072 chunks, or for every chunk when verbose.
            if (verbose() || (n % (128 * 1024) == 0)) {
                if (handler != null) {
                    handler.log("analyzing heap at " + hex(chunk) +
                                " total objects so far = " + totalObjects);
                }
            }

            chunk += chunklength;
            
            if (chunklength == 0 || chunk < 0 || chunk > limit + 16) {
                System.out.println("found bad length? " + hex(chunklength));
            }
            
            // A zero length would never advance the walk, so it ends the scan of this range.
            if (chunklength == 0)
                break;
            
            n++;
        }       
    }

    public Heap getHeap() {
        if (heap == null)
            heap = new Heap(this);
        return heap;
    }
    
    /**
     * Only the classes already in the table when this starts are reported here, with a nominal
     * size of 256. Classes found later through objects reach the handler as java/lang/Class
     * instances in processObject.
     */
    void analyze131Heap()
        throws Exception {
        {
            Enumeration e = classes.elements();
            while (e.hasMoreElements()) {
                HeapClass hc = (HeapClass) e.nextElement();
                if (handler != null)
                    handler.classDump(hc.getAddress(),
                                      hc.getName(),
                                      hc.staticReferences(),
                                      256);
            }
        }

        processChunks(mh_heapbase, mh_heaplimit); 
        processChunks(th_heapbase, th_heaplimit); 

        // analyze objects in the tcb alloc caches as well
        //
        Tcb[] tcbs = space.tcbs();
        for (int ii=0; ii<tcbs.length; ii++) {
            if (tcbs[ii].jvm != this)
                continue;
            
            // Only the bytes from cache + free up to cache + original size are walked. Alloc bits
            // are not checked there, and an error abandons just that cache.
            int cache = tcbs[ii].cacheBlock();
            int free = tcbs[ii].cacheSize();
            int real = tcbs[ii].cacheOrigSize();
            
            if (cache != 0 && free != 0 && real != 0) {
                try {
                    int chunk = cache + free;
                    int chunklength;
                    
                    while (chunk < cache + real) {
                        chunklength = space.readInt(chunk) & 0x3FFFFFF8;
                        
                        processObject(chunk + 4, chunklength - 4);
                        
                        chunk += chunklength;
                        
                        if (chunklength == 0 || chunk < 0) {
                            System.out.println("found bad length? " + hex(chunklength));
                        }
                        
                        if (chunklength == 0)
                            break;
                    }       
                }
                catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * An object's first word points to its methods block, and the class block pointer sits at +8
     * in the post-RAS layout and at +0 otherwise.
     */
    int methodsToClass(int methods)
        throws Exception {
        if (this.isPostRas)
            return space.readInt(methods + 8);
        else
            return space.readInt(methods);
    }
    
    /**
     * Searches the main heap only, comparing each word from 12 bytes past the chunk header (past
     * the object's two header words) to the chunk end. For each match it prints the enclosing
     * object, classified as an array by flag bit 2, as a named class via its methods pointer, or
     * as unknown.
     */
    void searchHeap(int val)
        throws Exception {
        System.out.println("searchHeap: value = " + hex(val) +
                           " base = " + hex(mh_heapbase) +
                           " limit = " + hex(mh_heaplimit));
        int base = mh_heapbase;
        int limit = mh_heaplimit;
        
        while (base < limit) {
            int chunklength = space.readInt(base) & 0x3FFFFFF8;
            int ii;
            
            if (chunklength == 0)
                break;
            
            for (ii = base+12; ii < (base+chunklength); ii+=4) {
                if (space.readInt(ii) == val) {
                    System.out.println("found it at " +hex(base+4));
                    int methods = space.readInt(base + 4);
                    int flags = space.readInt(base + 8);
                    
                    if ((flags & 2) == 2) {
                        System.out.println("found ref to " + hex(val) + " in array at " + hex(base + 4));
                    }
                    else if (methods != 0) {
                        String mc;
                        mc = cbName(methodsToClass(methods));
                        System.out.println("found ref to " + hex(val) + " in object " + mc + " at " + hex(base + 4));
                    }
                    else {
                        System.out.println("found ref to " + hex(val) + " in unknown at " + hex(base + 4));
                    }
                }
            }
            
            base += chunklength;
        }       
    }
    
    
    /**
     * Looks at each address listed in space.addresses. Where the HANC eyecatcher sits, the word at
     * +24 is taken as the region length, and only regions whose length exceeds 0x6000000 are
     * scanned. The scan starts 4096 bytes in and steps by the sizes processBlock returns.
     */
    void analyzeHaifaHeap()
        throws Exception {
        IntegerArray addresses = space.addresses;
        
        for(int k = 0; k < addresses.size(); k++) {
            int address = addresses.get(k);
            // "HANC" eyecatcher in EBCDIC
            if (space.readInt(address) == 0xc8c1d5c3) {
                int safeAddress = space.readInt(address + 24);
                
                if (verbose())
                    System.out.println("found HANC at " +
                                       hex(address) +
                                       " length = " + hex(safeAddress) +
                                       " in asid " + space.hexId());
                
                if (safeAddress > 0x6000000) {
                    if (handler != null)
                        handler.log("found Haifa Java heap of size 0x" + 
                                    hex(safeAddress));
                    
                    int p = address + 4096;
                    
                    while (p < address + safeAddress) {
                        try {
                            // Reading the two header words first means an unreadable block is
                            // caught here and skipped 4096 bytes at a time.
                            space.readInt(p);
                            space.readInt(p + 4);
                            
                            p += processBlock(p);
                        } 
                        catch (Exception e) {
                            if (verbose())
                                System.out.println("*** error reading " +
                                                   hex(p) + " ***");
                            p += 4096;
                        }
                    }
                }
            }
        }
    }

    /**
     * The graph is kept in a field because the anonymous handler reaches it. Instances of
     * java/lang/ref/Finalizer are left out when graph.nofinal is set. Classes get weight 300,
     * object arrays 4 bytes per reference kept, and primitive arrays their size. The handler's
     * error and addEdge assert.
     */
    public void
    findRoots(Graph g)
        throws Exception {
        graph = g;
        
        analyze(new HeapdumpContentHandler() {
                public void instanceDump(int address, String className,
                                         int[] references, int size) {
                    if (!graph.nofinal || 
                        !className.equals("java/lang/ref/Finalizer")) {
                        graph.addVertex(address, references, size);
                    }
                }
                
                public void classDump(int address, String className,
                                         int[] references, int size) {
                    graph.addVertex(address, references, 300);
                }

                public void objectArrayDump(int address, String className,
                                            int[] references, int size) {
                    graph.addVertex(address, references, references.length << 2);
                }
                
                public void primitiveArrayDump(int address, int type, int size) {
                    graph.addVertex(address, size);
                }
                
                public void error(String message) {
                    Base.Assert(false);
                }
                
                public void addEdge(int from, int to) {
                    Base.Assert(false);
                }
                
                public void log(String message) {
                    Graph.log(message);
                }
            });
        
        Graph.log("");
        Graph.log("end heap analysis");
        
        // Vertices are printed with names from getName, which re-reads each object's header from
        // the dump.
        graph.print(new PrintClient() {
                public String getName(int address) {
                    return xgetName(address);
                }
            });
    }
    
    Graph graph;
    
    /**
     * Any path into the heap passes through here, so init always runs first. A null handler is
     * allowed: objects are still counted and their classes still land in the classes table.
     */
    void analyze(HeapdumpContentHandler h)
        throws Exception {
        init();
        
        this.handler = h;

        if (h != null)
            h.log("begin heap analysis");

        if (is131)
            analyze131Heap();
        else
            analyzeHaifaHeap();
    }

    /**
     * The handler must not be null, because log is called on it after the scan.
     */
    public void scanHeap(HeapdumpContentHandler handler, boolean includeDead)
        throws Exception {
        this.includeDead = includeDead;
        
        analyze(handler);
        
        handler.log("");
        handler.log("end heap analysis, cache misses = " + space.cacheMisses);
    }

    public void analyzeHeap() {
        Document d = new Document();
        // Plain-text output is chosen when the dump was loaded through JFormat; failures are only
        // printed.
        d.setPlainText(Dump.isFromJFormat());

        try {
            analyzeHeap(d, new NullHandler());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void analyzeHeap(Document d, HeapdumpContentHandler handler) 
        throws Exception {
        init();
        
        // A fresh livecounts makes processObject count objects by name during this analysis; the
        // table is left in place afterwards, so later analyses keep counting into it.
        this.livecounts = new Hashtable();
        
        analyze(handler);
            
        d.println("");
        d.println("*** dump of live objects in the heap ***");
        d.println("");

        printCounts(d, livecounts);

        d.println("");
        d.println("end heap analysis, cache misses = " +
                          this.space.cacheMisses);

        d.println("total objects = " + totalObjects + 
                  " total length = " + totalLength);

        // In verbose mode with the chunk layout, the free list is walked by adding up the first
        // word of each chunk and following the pointer at +4; a read error ends the method.
        if (this.is131 && verbose()) {
            d.println("*** dump of free list: ***");
            int chunk = this.freeList;
            int total = 0;
            while (chunk != 0) {
                try {
                    total += this.space.readInt(chunk);
                    d.println("chunk = " + hex(chunk) + 
                              " free total = " + total);
                    chunk = this.space.readInt(chunk + 4);
                } 
                catch (Exception e) {
                    d.println("*** problem reading chunk " + hex(chunk));
                    return;
                }
            }
        }
    }

    /**
     * With justnatives, only native methods are printed, prefixed by the class; otherwise a
     * header, every method and every field are printed. Verbose mode adds each method's local
     * variable count, and all output goes to standard out.
     */
    public void dumpClass(Document d, 
                          HeapClass hc, 
                          boolean justnatives)
        throws Exception {
        HeapClass hcSuper = hc.cbSuperclass();

        if (!justnatives) {
            System.out.println("class " + hc + " (" + hex(hc.getAddress()) + ")" +
                               " extends " + hcSuper + " (" + hex(hcSuper.getAddress()) + ")");
            System.out.println("methods:");
        }

        HeapMethod methods[] = hc.getMethods();
        
        for (int ii=0; ii<methods.length; ii++) {
            HeapMethod m = methods[ii];
            
            if (justnatives) {
                if (m.mbIsNative()) {
                    System.out.println(hc + "." + m);
                }
            }
            else {
                System.out.println("    method " + m);
            }

            if (Dump.verbose) {
                int lvc = m.mbLocalVariableCount();
                System.out.println("        local variable count " + lvc);
            }
        }
        
        if (!justnatives) {
            System.out.println("fields:");

            HeapField fields[] = hc.getFields();
            
            for (int ii=0; ii<fields.length; ii++) {
                HeapField f = fields[ii];
                System.out.println("    field " + f);
            }
        } 
    }

    /**
     * The word at methodAddress is the method block, and the table pointer sits at +12. The table
     * holds a count, then 8-byte pairs of code address and chain pointer; each chain node holds a
     * method block at +0 and the next node at +4. Example: entry 2 reads its address at table + 20
     * and its chain at table + 24.
     */
    public void dumpMdata(Document d, int methodAddress)
        throws Exception {
        int mdata = space.readInt(methodAddress);
        
        HeapMethod hm = new HeapMethod(this, mdata);

        System.out.println("Dump of mdata at 0x" + hex(methodAddress));
        System.out.println("");

        System.out.println("Method: " + hm.fullname());   
        System.out.println("");
        
        int table = space.readInt(methodAddress + 12);

        if (table != 0) {
            int count = space.readInt(table);
            System.out.println("Found " + count + " inlined methods");
            System.out.println("");
            
            int ii;
            for (ii=0; ii<count; ii++) {
                int address = space.readInt(table + 4 + (ii << 3));
                int ptr = space.readInt(table + 8 + (ii << 3));

                System.out.print("0x" + hex(address) + ": ");

                boolean firstTime = true;
                
                while (ptr != 0) {
                    int arr = space.readInt(ptr);
                    hm = new HeapMethod(this, arr);
                    System.out.print((firstTime ? "" : " <- ") + hm.fullname());
                    firstTime = false;
                    
                    ptr = space.readInt(ptr + 4);
                }

                System.out.println("");
            }
        } 
    }
     
    /**
     * Running analyze with no handler registers every class reachable from heap objects before the
     * table is printed; a failure on one class skips only that class.
     */
    void dumpClasses(Document d, HeapdumpContentHandler handler, boolean justnatives)
        throws Exception {
        System.out.println("Scanning heap, please wait...");
        
        analyze(null);

        System.out.println("");

        if (justnatives)
            System.out.println("*** dump of all native methods in the heap ***");
        else
            System.out.println("*** dump of classes in the heap ***");
            
        System.out.println("");
        
        // first dump out class info
        //
        Enumeration e = classes.elements();
        while (e.hasMoreElements()) {
            HeapClass c = (HeapClass) e.nextElement();
            
            try {
                dumpClass(d, c, justnatives);
            }
            catch (Throwable t) {
                // ignore it
                System.out.println("Error while dumping " + hex(c.getAddress()) + 
                                   " possible corrupt heap");
            }
        }
    }

    public void dumpClasses(Document d, HeapdumpContentHandler handler)
        throws Exception {
        dumpClasses(d, handler, false);
    }

    public void dumpNative(Document d, HeapdumpContentHandler handler)
        throws Exception {
        dumpClasses(d, handler, true);
    }

    /**
     * Slots 1 to 7 of the subpool table each take 8 bytes, holding a token and a header pointer;
     * slots with either value zero are skipped. A token's low four bits must equal its slot
     * number, and each header must carry the STSM eyecatcher before its extents, linked through
     * their first word, are listed.
     */
    public void verifysubpools()
        throws Exception {
        init();

        int first = CType.offsetof("StorageJab", 
                                   "subpool_id_table", 96);
        int next = CType.offsetof("SubpoolHdr",
                                  "current_extent", 12);

        System.out.println("offset = " + first);

        int ii;
        
        for (ii=1; ii<8; ii++) {
            int token = space.readInt(st_jab + first + (ii << 3));
            int subpool = space.readInt(st_jab + first + (ii << 3) + 4);

            System.out.println("token = " + hex(token));
            System.out.println("header = " + hex(subpool));
            
            if (token == 0 || subpool == 0)
                continue;
               
            Base.Assert((token & 0xF) == ii);

            expect(subpool, "STSM", false);

            for (int extent = space.readInt(subpool + next);
                 extent != 0;
                 extent = space.readInt(extent)) {
                System.out.println("    extent = " + hex(extent));
            }
        }
    }

    /**
     * Reads a Properties object laid out as a hashtable. The bucket array sits at +8, its length
     * at its first word and bucket pointers from +8; each entry has key +12, value +16 and next
     * +20. Example: bucket 3 is read at array + 20. Defaults at +40 are appended by recursion
     * after the object's own rows.
     */
    void appendProperties(Table t, int properties)
        throws Exception {        
        Base.Assert(properties > 0);
        
        Base.Assert(getName(properties).equals("java/util/Properties"));

        int array = space.readInt(properties + 8);
        int count = space.readInt(array);
        
        for (int ii=0; ii<count; ii++) {
            int entry = space.readInt(array + 8 + (ii<<2));

            while (entry != 0) {
                // hashEntry.key
                //
                int key = space.readInt(entry + 12);

                // hashEntry.value
                //
                int value = space.readInt(entry + 16);

                t.addRow(space.readStringObject(key),
                         space.readStringObject(value));
                
                // hashEntry.next
                //
                entry = space.readInt(entry + 20);
            }
        }

        int defaults = space.readInt(properties + 40);

        if (defaults != 0) {
            appendProperties(t, defaults);
        }
    }

    public void dumpProperties(Document d, HeapdumpContentHandler handler)
        throws Exception {
        System.out.println("Scanning heap, please wait...");
        
        analyze(null);

        d.println("");
        d.println("*** dump of system properties ***");
        d.println("");
        
        Table t = new Table("key", "value");
        
        // Only the first class named java/lang/System is used; if none is found, the table stays
        // empty.
        Enumeration e = classes.elements();
        while (e.hasMoreElements()) {
            HeapClass c = (HeapClass) e.nextElement();
            if ("java/lang/System".equals(c.toString())) {
                appendProperties(t, c.getStaticField("props"));
                break;
            }
        }

        d.addElement(t);
    }
    
    /**
     * Names and counts are kept in parallel, and reverseSort calls swap for each exchange so names
     * follow their counts. Example: counts {A:2, B:5} become rows 5 B, then 2 A.
     */
    void printCounts(Document d, Hashtable h) {
        String names[] = new String[h.size()];
        IntegerArray list = new IntegerArray();
        
        int ii = 0;
            
        Enumeration e = h.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            int count = ((Integer) h.get(name)).intValue();
            names[ii++] = name;
            list.add(count);
        }
            
        list.reverseSort(new SortListener() {
                public void swap(int one, int two) {
                    String tmp = names[one];
                    names[one] = names[two];
                    names[two] = tmp;
                }
            });
        
        Table t = new Table(new String[] { "count", "class" });
        
        for (ii=0; ii<h.size(); ii++) {
            t.addRow(new String[] { "" + list.get(ii), names[ii] });
        }
        
        d.addElement(t);
    }
    
    /**
     * The element size is 1 << ((flags >> 3) & 3), multiplied by the element count, plus the
     * 8-byte header. Example: flags 0x1A and 10 elements give 8 * 10 + 8 = 88 bytes.
     */
    final int arrayLength(int flags, int lengthDiv) {
        int len = (1 << ((flags >> 3) & 3));
        len *= lengthDiv;
        len += 8;
        return len;
    }
    
    /**
     * An array of 2048 bytes or more is processed alone, and the step is its size rounded up to
     * 4096 (5000 gives 8192). Otherwise slot sizes are tried from the first object's size, rounded
     * up to 4, to 2044. A size is accepted when every later slot in the 4096-byte block looks like
     * an object header, and the block is then processed slot by slot. Other cases return 4096.
     */
    int processBlock(int base) 
        throws Exception {
        int v1 = space.readInt(base);
        int v2 = space.readInt(base + 4);
        int size = 0;
        
        if ((v2 & 2) == 2 && v2 <= 0x007A) {
            size = arrayLength(v2, v1);
            if (size >= 2048) {
                processObject(base, size);
                return (size + 4095) & ~0xFFF;
            }
        }
        else if (v2 == 0) {
            size = 8;
        }
        else {
            if (verbose())
                System.out.println("unknown block flags at " + hex(base));
            return 4096;
        }
        
        // ok now we need to stab in the dark a bit. we look at block of
        // 4096 and try to find an object size for which every slot in the
        // block looks like a valid object header
        //
        int ii;
        boolean isGood = true;
        
        // look in each possible four byte field
        //
        for (ii = (size+3) & ~0x3; ii<2048; ii+=4) {
            int p;

            isGood = true;

            for (p = base+ii; p<base+4096; p+=ii) {
                int len = space.readInt(p);
                
                int flags = space.readInt(p+4);
                if ((flags & 2) == 2 && flags <= 0x007A) {
                    if (arrayLength(flags, len) <= ii)
                        continue;
                    else {
                        isGood = false;
                        break;
                    }
                }
                else if (flags == 0) {
                    // A slot with zero flags must have a first word that is zero, or at least
                    // 0x10000000 and a multiple of 4. A non-zero value must also point to a
                    // readable word whose own target is readable 12 bytes on.
                    if (len != 0 && len < 0x10000000) {
                        isGood = false;
                        break;
                    }
                    
                    // is this a valid length?
                    //
                    if ((len & 3) != 0) {
                        isGood = false;
                        break;
                    }

                    if (len != 0) {
                        try {
                            int JO__values = space.readInt(len);
                            int JO__wait = space.readInt(JO__values + 12);
                            continue;
                        }
                        catch (Exception e) {
                            isGood = false;
                            break;
                        }
                    }
                    continue;
                }
                    
                isGood = false;
                break;
            }

            if (isGood)
                break;
        }
        
        if (isGood) {
            int p;
            
            for (p = base; p < base + 4096; p += ii) {
                processObject(p, ii);
            }
            
            return 4096;
        }
        else {
            if (verbose())
                System.out.println("couldn't figure out " + hex(base));
        }

        return 4096;
    }

    /**
     * Ranges are half-open, so a pointer equal to a heap limit is rejected.
     */
    boolean stIsValidHandle(int ptr) {
        return (ptr >= mh_heapbase && ptr < mh_heaplimit) || (ptr >= th_heapbase && ptr < th_heaplimit);
    }

    /**
     * Counts are keyed by getName, so arrays group by element type (or by character text when
     * printstrings is set), and unreadable objects group under "error".
     */
    void addCount(int address)  {
        String name = getName(address);
        Integer size = (Integer) this.livecounts.get(name);
        
        if (size == null)
            this.livecounts.put(name, new Integer(1));
        else
            this.livecounts.put(name, new Integer(size.intValue() + 1));
    }

    boolean is_normal_object(int flags) {
        return ((flags & 2) == 0);
    }

    /**
     * For an object array (flags 18), the element class pointer sits right after the last element,
     * at 8 + 4 * length; a length of 3 puts it at address + 20. Other array kinds map (flags >> 3)
     * & 0xF to a primitive array class. Flags with bit 2 set that are not in 1..0x7A throw.
     */
    HeapClass getObjectClass(int address)  
        throws Exception {
        HeapClass hc = null;
        int methodsOrSize = space.readInt(address);
        int flags = space.readInt(address + 4);
        
        if (is_normal_object(flags)) {
            hc = getClass(methodsToClass(methodsOrSize));
        }
        else if (flags > 0 && flags <= 0x07A) {
            if (flags == 18) {
                hc = getClass(space.readInt(address + 8 + (methodsOrSize << 2)));
                hc = hc.getArrayClass();
            }
            else {
                hc = HeapClass.getPrimitiveArrayClass((flags >> 3) & 0x0F);
            } 
        }
        else {
            throw new Exception("Unknown flags: " + hex(flags));
        }
        
        return hc;
    }
    
    /**
     * Arrays are cached by length and returned shared, not copied.
     */
    int[] getRefArray(int length) {
        int[] rc = (int[]) refArrays.get(length);
        
        if (rc == null) {
            rc = new int[length];
            refArrays.put(length, rc);
        }
            
        return rc;
    }
    
    void processObject(int address, int size)
        throws Exception  {
        int index;

        // The totals and lastaddress change before any filtering, so skipped Reference instances
        // still count.
        this.totalLength += size;
        this.totalObjects++;

        this.lastaddress = address;

        int methodsOrSize = space.readInt(address);
        int flags = space.readInt(address + 4);

        if (this.livecounts != null)
            addCount(address);
          
        if (is_normal_object(flags)) {
            try {
                int classAddress = 0;

                try {
                    classAddress = methodsToClass(methodsOrSize);
                }
                catch (Exception e) {
                    throw new Exception("Problem reading object at " + hex(address) + " with methods " + hex(methodsOrSize) + ": " + e);
                }

                HeapClass hc = getClass(classAddress);

                // A java/lang/Class instance is reported as a class, treating the object's own
                // address as its class block for the name and the static references.
                if (hc.isJavaLangClass()) {
                    HeapClass correspondingClass = getClass(address);
                    if (handler != null) {
                        handler.classDump(address, cbName(address),
                                          correspondingClass.staticReferences(), size);
                    }

                } else if (handler != null) {
                    if (!includeReferences && hc.isInstanceOfReference()) {
                        if (Dump.verbose) {
                            System.out.println("exclude reference " + hex(address) + " " + hc);
                        }
                        return;
                    }
                    int ref_address = hc.cbObjectOffsets();
                    
                    int[] ref_array;
                    
                    // The first pass counts the non-zero, in-heap references so the shared array
                    // has exactly that length; the second pass fills it. Both passes must use the
                    // same filter, or the array would overflow or keep stale slots. Example:
                    // offset 1 reads the word at address + 8, right after the two header words.
                    if (ref_address != 0) {
                        int length = 0;

                        // first pass counts the valid references, second pass collects them
                        while (true) {
                            int offset = space.readShort(ref_address);

                            if (offset == 0)
                                break;

                            Base.Assert(offset > 0);
                            Base.Assert(offset < size);

                            // offsets are stored odd; adding 7 gives the field position
                            Base.Assert((offset & 0x1) != 0);

                            int ref = space.readInt(address + 7 + offset);

                            if (ref != 0 && this.stIsValidHandle(ref))
                                length++;

                            ref_address += 2;
                        }

                        ref_array = getRefArray(length);
                        
                        index = 0;

                        ref_address = hc.cbObjectOffsets();

                        while (true) {
                            int offset = space.readShort(ref_address);

                            if (offset == 0)
                                break;

                            int ref = space.readInt(address + 7 + offset);

                            if (ref != 0 && this.stIsValidHandle(ref)) {
                                ref_array[index++] = ref;
                            }

                            ref_address += 2;
                        }
                    } else {
                        ref_array = getRefArray(0);
                    }

                    handler.instanceDump(address, cbName(classAddress),
                                         ref_array, size);
                }
            } catch (Exception e) {
                // Any failure in a plain object is rethrown as an Error, so it passes through
                // callers that catch only Exception; the stack trace is printed unless includeDead
                // is set.
                if (!this.includeDead)
                    e.printStackTrace();
                throw new Error("yuk");
            }
        } else if (flags > 0 && flags <= 0x007A) {
            if (handler != null) {
                if (flags == 18) {
                    IntegerArray refs = null;

                    for (index = 0; index < methodsOrSize; ++index) {
                        int ref = space.readInt(address + 8 + (index<<2));

                        if (ref != 0 && this.stIsValidHandle(ref)) {
                            if (refs == null)
                                refs = new IntegerArray();
                            refs.add(ref);
                        }
                    }

                    int elementClass = space.readInt(address + 8 + (methodsOrSize<<2));

                    // Object arrays get a new array each time, not a shared one from getRefArray.
                    int[] ref_array = (refs == null) ? new int[0] : refs.toArray();

                    handler.objectArrayDump(address, cbName(elementClass), 
                                            ref_array, size);
                } 
                else {
                    handler.primitiveArrayDump(address, (flags >> 3) & 0x0F, size);
                }
            }
        }
    }

    /**
     * Indexed by (flags >> 3) & 0xF, so each of the 16 possible values has an entry.
     */
    String arrayName[] = new String[] {"unknown array type",
                                      "unknown array type",
                                      "array of references",
                                      "unknown array type",
                                      "array of boolean",
                                      "array of char",
                                      "array of float",
                                      "array of double",

                                      "array of byte",
                                      "array of short",
                                      "array of int",
                                      "array of long",
                                      "array of unsigned byte",
                                      "array of unsigned char",
                                      "array of unsigned int",
                                      "array of unsigned long"};

    public String xgetName(int address) {
        return getName(address);
    }

    int finalClass;
    boolean foundFinalClass;

    /**
     * Arrays are named by element type. With printstrings set, a char array yields up to its first
     * 40 chars, interned because the result keys the counts table. Other objects are named by
     * their class. Any failure gives "error".
     */
    public String getName(int address) {
        try {
            int flags = space.readInt(address + 4);
            
            if ((flags & 2) == 2) {
                int index = (flags >> 3) & 0x0F;

                if (index == 5 && this.printstrings) {
                    
                    int size = space.readInt(address);
                   
                    if (size > 40)
                        size = 40;
                    
                    char chars[] = new char[size];
                    
                    int ii;
                    for (ii=0; ii<size; ii++)
                        chars[ii] = (char) 
                            space.readShort(address + 8 + (ii << 1));
                        
                    String s = new String(chars);

                    return ("array of char: " + s).intern();
                }
                        
                return arrayName[index];
            }

            int methodsOrSize = space.readInt(address);
            int classAddress = methodsToClass(methodsOrSize);
            return cbName(classAddress);

        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * Lower-case hex with no padding or prefix; callers add "0x" where they need it.
     */
    static String hex(int i) {
        return Integer.toHexString(i);
    }

    public int asid() {
        return space.id;
    }

    /**
     * On the first call, this walks back from the thread's top frame to the first EXECJAVA frame
     * and takes its entry point as the start of a 60000-byte range, shared by every thread
     * afterwards. If no such frame is found, mmiLow stays 0, the search repeats on the next call,
     * and the empty range makes the result false.
     */
    boolean isMmiFrame(Dsa dsa) {
        if (mmiLow == 0) {
            Dsa search = dsa.tcb.topDsa;
            
            while (search != null) {
                if (search.simpleFunction().equals("EXECJAVA")) {
                    mmiLow = search.entryPoint();
                    mmiHigh = mmiLow + 60000;
                    break;
                }
                    
                search = search.previous();
            }
        }

        return dsa.entryPoint() >= mmiLow && dsa.entryPoint() < mmiHigh;
    }

    public String toString() {
        return "0x" + hex(jvmp);
    }
}
