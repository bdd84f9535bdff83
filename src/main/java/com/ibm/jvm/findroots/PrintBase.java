/*
 * Reads a heapdump file named by the last command-line argument. Each dumped record goes into a
 * ReachabilityGraph and into parallel arrays of id, type-string index, kind and size, and the
 * objects are then grouped by display name. start drives the order: option parsing, opening the
 * file, printInfo, parseStart, then the Heapdump parser calling back stringDump and the four dump
 * methods, then parseEnd. Exclusion options drop records before they reach the graph or the
 * arrays. printTree walks a given graph and prints one indented line per vertex, with names
 * resolved through the string pool and a kind code.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.SortListener;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base for the commands that read a heapdump into a reachability graph and
 * print its roots.
 */
public class PrintBase extends Base implements HeapdumpListener, PrintClient {

    Heapdump dump = new Heapdump();

    /**
     * String pool whose positions are the indexes that dump records use to name their type, so a
     * string must be dumped before any record that cites it.
     */
    Vector strings = new Vector();

    ReachabilityGraph graph = new ReachabilityGraph();

    SimpleGraph printGraph; // used only for print trees.

    /**
     * ids, indexes, types and sizes are parallel: position i in each describes the same object,
     * which parseEnd relies on when it sorts them together.
     */
    IntegerArray ids = new IntegerArray();

    IntegerArray indexes = new IntegerArray();

    /**
     * Kind codes are 1 for an object, 2 for a class, 3 for a primitive array and 4 for an object
     * array; the dump callbacks set them and getName reads them.
     */
    IntegerArray types = new IntegerArray();

    IntegerArray sizes = new IntegerArray();

    IntegerArray excludeObjects = new IntegerArray();

    Vector excludeClasses = new Vector();

    /**
     * Maps a display name from getName to the VertexClass that collects every object with that
     * name.
     */
    Hashtable classTable = new Hashtable();

    /**
     * Filled by parseEnd; entry i is the group of the object at sorted position i.
     */
    VertexClass[] classes;

    String filename;

    int totalSize = 0;

    int totalCount = 0;

    String className;

    String className() {
        return className;
    }

    void printInfo() {
        System.out.println("For more information on FindRoots visit "
                + "http://findroots.example/findroots.html");
        System.out.println("");

        System.out.println("Properties:");
        System.out.println("findroots.maxroots = " + graph.maxroots);
        System.out.println("findroots.depth = " + graph.maxdepth);
        System.out.println("findroots.prune = " + graph.prune);
        System.out.println("findroots.sizematters = " + graph.sizeMatters);
        System.out.println("findroots.exact = " + graph.exact);
        System.out.println("findroots.uselessmemory = " + graph.uselessmemory);
        System.out.println("findroots.calculate.reachability = "
                + graph.calculateReachability);
        System.out.println("");
    }

    public ReachabilityGraph getReachabilityGraph() {
        return graph;
    }

    public void setReachabilityGraph(ReachabilityGraph graph) {
        this.graph = graph;
    }

    public void start(String[] args, String className) {

        this.className = className;

        if (args.length == 0) {
            usage();
        }

        parseOptions(args);

        BufferedInputStream stream = null;
        // The options are parsed from the same array, so the file name must come after them.
        filename = args[args.length - 1]; // the heapdump is the last argument

        try {
            stream = new BufferedInputStream(new FileInputStream(filename));
        }
        catch (Exception e) {
            System.err.println("Could not open: " + filename);
            usage();
        }

        printInfo();

        // parseStart and parseEnd bracket the parse; here parseStart does nothing.
        parseStart();

        try {
            // The parser calls back into this object for each record, and the finally block closes
            // the stream even if parsing throws.
            dump.parse(stream, this);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                }
            }
        }

        parseEnd();
    }

    /**
     * Returns true only when it consumed the option. The value of -excludeobject is read as hex,
     * so "1f" becomes 31. The value of -excludeclass is compared exactly with an object's type
     * string.
     */
    public boolean parseOption(String option, String value) {
        if ("-excludeobject".equals(option)) {
            try {
                int n = Integer.parseInt(value, 16);
                excludeObjects.add(n);
            }
            catch (Exception e) {
                System.err.println(value + " is not a valid number");
                usage();
            }
            return true;
        }
        else if ("-excludeclass".equals(option)) {
            excludeClasses.add(value);
            return true;
        }

        return false;
    }

    protected void parseStart() {
    }

    protected void parseEnd() {
        // keep the parallel arrays in step with the sorted ids
        ids.sort(new SortListener() {
            public void swap(int i, int j) {
                indexes.swap(i, j);
                types.swap(i, j);
                sizes.swap(i, j);
            }
        });

        graph.complete();

        classes = new VertexClass[ids.size()];

        for (int i = 0; i < ids.size(); i++) {
            int type = types.get(i);
            int id = ids.get(i);
            int size = sizes.get(i);

            String name = getName(id);
            VertexClass vc = (VertexClass) classTable.get(name);
            // The first object with a new name creates the group from that object's kind and size;
            // later objects with the same name only add to it.
            if (vc == null) {
                vc = new VertexClass(name, type, size);
                classTable.put(name, vc);
            }

            vc.add(id, size);
            classes[i] = vc;
        }
    }

    String getString(int i) {
        return ((String) strings.elementAt(i));
    }

    void addObject(int id, int index, int size, int type) {
        ids.add(id);
        indexes.add(index);
        types.add(type);
        sizes.add(size);

        totalSize += size;
        totalCount++;
        // Logs progress once every 262144 (256 * 1024) objects.
        if ((totalCount % (256 * 1024)) == 0) {
            log("done " + totalCount + " objects");
        }
    }

    /**
     * Linear scan over the excluded ids; a match prints a message before returning true.
     */
    boolean excludeObject(int id) {
        for (int i = 0; i < excludeObjects.size(); i++) {
            if (excludeObjects.get(i) == id) {
                System.out
                        .println("exclude object match found for " + hex(id));
                return true;
            }
        }

        return false;
    }

    /**
     * Called only from objectDump, so classes and arrays are never dropped by class name.
     */
    boolean excludeClass(int id, String name) {
        for (int i = 0; i < excludeClasses.size(); i++) {
            if (((String) excludeClasses.elementAt(i)).equals(name)) {
                System.out.println("exclude class match found for " + hex(id));
                return true;
            }
        }
        return false;
    }

    int maxroots() {
        return graph.maxroots;
    }

    int maxdepth() {
        return graph.maxdepth;
    }

    int prune() {
        return graph.prune;
    }

    /**
     * Returns 0 for every index. printNode prints this value, and the visitor in printTree
     * compares it with prune and uses it as the sort count.
     */
    int reachability(int index) {
        return 0;
    }

    void printNode(int index, int level, boolean firstVisit) {
        // printGraph is set by printTree, so printTree must run before printNode is called.
        int id = printGraph.vertexIds.get(index);
        int r = reachability(index);

        for (int i = 0; i < level; i++) {
            System.out.print("   ");
        }

        System.out.println(r + " " + getName(id)
                + (firstVisit ? "" : " (already visited)"));
    }

    void printTree(SimpleGraph printGraph, int root) {

        this.printGraph = printGraph;

        // The graph is completed before the first printNode and before the dfs walks it.
        printGraph.complete();

        log("begin printTree");

        printNode(root, 0, true);

        Visitor v = new Visitor() {
            int count = 0;

            public void visitChild(int parent, int child, boolean firstVisit,
                    int level) {
                // Children whose reachability is below prune are not printed. continueSearch
                // descends only while level is under maxdepth and reachability exceeds prune.
                if (reachability(child) < prune()) { return; }
                printNode(child, level, firstVisit);
            }

            public boolean continueSearch(int index, int level) {
                return level < maxdepth() && reachability(index) > prune();
            }

            public int getCount(int index) {
                return reachability(index);
            }

            // sort by reach (biggest node first)
            public boolean sort() {
                return true;
            }
        };

        printGraph.dfs(v, root);

        log("end printTree");
    }

    public void stringDump(String value) {
        strings.add(value);
    }

    public void objectDump(int id, int objectType, int sizeOnHeap, int size,
            int[] refs) {
        if (excludeObject(id)) { return; }
        if (excludeClass(id, getString(objectType))) { return; }

        graph.addVertex(id, refs, size);
        // objectType is a string-pool index here; it is stored as the object's index, with kind 1.
        addObject(id, objectType, size, 1);
    }

    public void classDump(int id, int typeIndex, int sizeOnHeap, int classSize,
            int[] refs) {
        if (excludeObject(id)) { return; }

        graph.addVertex(id, refs, classSize);
        addObject(id, typeIndex, classSize, 2);
    }

    public void primitiveArrayDump(int id, int typeIndex, int sizeOnHeap,
            int size) {
        if (excludeObject(id)) { return; }

        // A primitive array holds no references, so its vertex is added with a size and no edges.
        graph.addVertex(id, size);
        addObject(id, typeIndex, size, 3);
    }

    public void objectArrayDump(int id, int typeIndex, int sizeOnHeap, int size,
            int[] refs) {
        if (excludeObject(id)) { return; }

        graph.addVertex(id, refs, size);
        addObject(id, typeIndex, size, 4);
    }

    public int classId(int index) {
        // Packs the string index and kind code into one int, with the kind in the low three bits.
        // For example, index 5 with kind 4 gives 5<<3|4 = 44, and getClassName reverses it: 44>>3
        // = 5 and 44&7 = 4.
        return (indexes.get(index) << 3) | types.get(index);
    }

    public String getClassName(int id) {
        return getName(id >> 3, id & 0x7);
    }

    public String getName(int id) {
        int i = ids.indexOf(id);
        // Ids that were never recorded, such as excluded ones, get a placeholder that shows the id
        // in hex.
        if (i == -1) { return "(unknown id " + hex(id) + ")"; }

        return getName(indexes.get(i), types.get(i));
    }

    public String getName(int index, int type) {
        switch (type) {
        case 1: // object
            return getString(index);

        case 2: // class
            return "class " + getString(index);

        case 3: // primitive array
            // For primitive arrays the index selects from arrayName rather than the string pool,
            // so it must lie between 0 and 15.
            return arrayName[index];

        case 4: // object array
            return "array of " + getString(index);

        default:
            Base.Assert(false);
            return null;
        }
    }

    /**
     * Sixteen names indexed by the primitive array type code; codes without a name map to "unknown
     * array type".
     */
    String[] arrayName = { "unknown array type", // 0
            "primitive array", // 1
            "array of references", // 2
            "unknown array type", // 3
            "array of boolean", // 4
            "array of char", // 5
            "array of float", // 6
            "array of double", // 7
            "array of byte", // 8
            "array of short", // 9
            "array of int", // 10
            "array of long", // 11
            "unknown array type", // 12
            "unknown array type", // 13
            "unknown array type", // 14
            "unknown array type" // 15
    };
}
