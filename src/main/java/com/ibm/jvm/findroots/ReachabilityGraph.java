package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntEnumeration;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.IntegerStack;
import com.ibm.jvm.util.SvcdumpProperties;
import com.ibm.jvm.util.TreeBitSet;

import java.util.BitSet;
import java.util.Vector;

/**
 * Represents a reachability graph: a directed graph where each reference in
 * the heapdump is represented by an edge ( x -> y if x refers to y ). Adds
 * methods to find and print the vertices with the highest reach.
 */
public final class ReachabilityGraph extends SimpleGraph {

    /** Maps vertex index from a SimpleGraph to a vertex index from a dag */
    int[] dagIndex;

    /**
     * The reachability of a node is calculated as the number of distinct
     * vertexes that can be reached from the specified vertex.
     */
    int[] reach;

    /** Holds the strong components graph after findStrongComponents() */
    StrongComponentsGraph dag;

    /**
     * Created on first use and then passed to every later reachFrom(int) call.
     */
    BitSet visited;

    int maxdepth = 50;

    int maxroots = 20;

    int prune = 100; // don't search if reach < prune

    boolean exact = false;

    boolean uselessmemory = false;

    boolean calculateReachability = true;

    public ReachabilityGraph() {
        // Field initializers run first and are replaced here. The default for prune depends on
        // sizeMatters as it stands when this constructor body runs.
        maxdepth = SvcdumpProperties.getIntProperty(
                "findroots.depth", 1000);
        prune = SvcdumpProperties.getIntProperty("findroots.prune",
                sizeMatters ? 10000 : 1000);
        maxroots = SvcdumpProperties.getIntProperty(
                "findroots.maxroots", 20);
        exact = SvcdumpProperties.getBooleanProperty(
                "findroots.exact", false);
        uselessmemory = SvcdumpProperties
                .getBooleanProperty("findroots.uselessmemory", false);
        calculateReachability = SvcdumpProperties.getBooleanProperty(
                "findroots.calculate.reachability", true);
    }

    String className() {
        return "ReachabilityGraph";
    }

    public int reachFrom(int id) {
        if (visited == null) {
            visited = new BitSet();
        }
        return reachFrom(id, visited);
    }

    public int reachFrom(Vertex v) {
        return reachFrom(v.id());
    }

    /**
     * Counts entered vertices and stops searching once the count exceeds nodes. With nodes 3, the
     * answer is true as soon as a fourth vertex is entered.
     */
    public boolean reachGreaterThan(Vertex v, final int nodes) {

        complete();

        class ReachVisitor extends Visitor {
            int n = 0;

            boolean greater;

            int target;

            ReachVisitor(int target) {
                this.target = target;
            }

            public boolean continueSearch(int vertex, int level) {
                return !greater;
            }

            public void enterNode(int index, int level) {
                n++;
                if (n > target) {
                    greater = true;
                }
            }

            public Object result() {
                return new Boolean(greater);
            }
        }

        Visitor rv = new ReachVisitor(nodes);

        Boolean b = (Boolean) dfs(rv, v.index);
        return b.booleanValue();
    }

    public int reachableVertices(int id) {
        Assert(false);

        return 0;
    }

    public int reachableSize(int id) {
        Assert(false);

        return 0;
    }

    void printNode(int index, int level, boolean firstVisit) {
        int id = vertexIds.get(index);

        for (int i = 0; i < level; i++) {
            System.out.print("   ");
        }

        // reach is null until a closure has run, for example in print(client, rootId) with
        // calculateReachability off. In that case no count is printed.
        if (reach == null) {
            System.out.println("0x" + hex(id) + " " + client.getName(id)
                    + (firstVisit ? "" : " (already visited)"));
        }
        else {
            System.out.println(reach[index] + " 0x" + hex(id) + " "
                    + client.getName(id) + (firstVisit ? "" : " (already visited)"));
        }
    }

    void printTree(int root) {

        complete();

        log("begin printTree");

        printNode(root, 0, true);

        Visitor v = new Visitor() {
            int count = 0;

            public void visitChild(int parent, int child, boolean firstVisit,
                    int level) {
                if (reach != null && reach[child] < prune) { return; }
                printNode(child, level, firstVisit);
            }

            public boolean continueSearch(int index, int level) {
                // Without reach only the depth limit stops the search. A node with reach equal to
                // prune is printed but not expanded.
                return level < maxdepth
                        && (reach == null ? true : reach[index] > prune);
            }

            public int getCount(int index) {
                return reach == null ? 0 : reach[index];
            }

            public boolean sort() {
                return true; // sort by highest reach
            }
        };

        dfs(v, root);

        log("end printTree");
    }

    ReachabilityGraph findDominators(int root) {

        calculateImmediateDominators(root);

        ReachabilityGraph domGraph = new ReachabilityGraph();

        // register the vertices in the same order so that they get the same
        // indexes in the dominator graph as in this graph
        for (int i = 0; i < size; i++) {
            domGraph.idToIndex(vertexIds.get(i));
        }

        int rootIndex = idToIndex(root);

        for (int i = 0; i < size; i++) {
            if (i != rootIndex) {
                domGraph.addEdge(vertexIds.get(idom[i]), vertexIds.get(i));
                // Only non-root vertices get a size copied. This put relies on index i naming the
                // same vertex in both graphs.
                domGraph.vertexSizes.put(i, vertexSizes.get(i));
            }
        }

        domGraph.complete();

        return domGraph;
    }

    /**
     * Path-based strong components. stack holds visited vertices not yet assigned to a component,
     * and path holds candidate component roots in preorder.
     */
    StrongComponentsGraph findStrongComponents() {

        log("begin findStrongComponents");

        Visitor v = new Visitor() {
            IntegerStack stack = new IntegerStack();

            IntegerStack path = new IntegerStack();

            int[] pre = new int[size];

            int[] component = new int[size];

            int preCount = 0;

            // Component numbers start at 1 so that id 0 stays free for the artificial dag root.
            int componentCount = 1;

            public void init() {
                for (int i = 0; i < size; i++) {
                    // -1 marks a vertex not yet assigned to a component.
                    component[i] = -1;
                }
            }

            public void enterNode(int index, int level) {
                pre[index] = preCount++;
                stack.push(index);
                path.push(index);
            }

            public void visitChild(int parent, int child, boolean firstVisit,
                    int level) {
                // Only an edge to an already visited, unassigned vertex matters. It merges every
                // path entry entered after that vertex into its component.
                if (firstVisit || component[child] != -1) { return; }

                while (pre[path.peek()] > pre[child]) {
                    path.pop();
                }
            }

            public void exitNode(int index) {
                // A vertex still on top of path when it exits is the root of its component, and
                // everything above it on stack belongs to that component.
                if (path.peek() != index) { return; }

                path.pop();

                int vertex;
                do {
                    vertex = stack.pop();
                    component[vertex] = componentCount;
                } while (vertex != index);

                componentCount++;
            }

            public Object result() {
                return component;
            }
        };

        int[] components = (int[]) dfs(v);

        log("create dag");

        // Now create a new dag where each vertex represents the component.

        dag = new StrongComponentsGraph();

        dagIndex = new int[size];

        // dag vertex 0 is an artificial root above all the real roots
        dag.idToIndex(0);
        dag.isNotRoot.set(0);

        for (int i = 0; i < size; i++) {
            if (deleted.get(i)) {
                continue; // skip deleted vertices
            }

            IntEnumeration elements;
            int edgeSet = edges.get(i);

            // map the vertex to the dag vertex of its component
            int id = components[i];
            int index = dag.idToIndex(id);
            dagIndex[i] = index;
            // Component size is the sum of its members' sizes; dagSizes counts its members.
            dag.vertexSizes.put(index, dag.vertexSizes.get(index) + vertexSizes.get(i));
            dag.dagSizes.put(index, dag.dagSizes.get(index) + 1);

            if (edgeSet == 0) {
                continue;
            }

            elements = TreeBitSet.elements(edgeSet);

            while (elements.hasMoreElements()) {
                int child = elements.nextInt();

                // Registers the child's component now, so its dag index is known before isNotRoot
                // is set below.
                dagIndex[child] = dag.idToIndex(components[child]);

                // edges inside one component are not part of the dag
                if (components[i] == components[child]) {
                    continue;
                }

                dag.addEdge(components[i], components[child]);
                // A component with an edge from another component is not a root.
                dag.isNotRoot.set(dagIndex[child]);
            }
        }

        for (int i = 1; i < dag.size; i++) {
            // every vertex except the artificial root loses one from its size;
            // components nothing refers to are hung off the artificial root
            dag.vertexSizes.put(i, dag.vertexSizes.get(i) - 1);
            if (!dag.isNotRoot.get(i)) {
                dag.addEdgeByIndex(0, i);
            }
        }

        dag.complete();

        log("end findStrongComponents");
        return dag;
    }

    // A dag id names a component, not a vertex of the original graph, so
    // dagIdToId and dagIdToIds map it back to the ids of the vertices in it.
    int dagIdToId(int id) {
        // Returns the first member in index order. A dag id with no members makes ids[0] throw.
        int[] ids = dagIdToIds(id);
        return ids[0];
    }

    int[] dagIdToIds(int id) {

        IntegerArray ids = new IntegerArray();

        // Needs dag from the latest findStrongComponents call. print sets dag to null, so this
        // method and isRoot fail after print until components are found again.
        int index = dag.idToIndex(id);

        for (int i = 0; i < size; i++) {
            if (deleted.get(i)) {
                continue; // skip deleted vertices
            }
            if (dagIndex[i] == index) {
                ids.add(vertexIds.get(i));
            }
        }

        return ids.toArray();
    }

    // This routine relies on findStrongComponents() setting up the dagIndex array.
    boolean isRoot(int index) {
        return !dag.isNotRoot.get(dagIndex[index]);
    }

    public void print(PrintClient client) {
        complete();

        log("begin analysis");
        this.client = client;

        log("number of vertexes = " + vertexIds.size());

        // Each round recomputes components and reach because deleteTree removed the previous
        // root's tree. There are at most maxroots rounds, ending early once no vertex has positive
        // reach.
        for (int i = 0; i < maxroots; i++) {

            int max = 0;
            int maxIndex = 0; // maxIndex is index in vertexIds

            if (i > 0) {
                System.out.println("");
            }

            System.out.println("*** doing root " + i + " ***");
            System.out.println("");

            // routine called to break down into strong components.
            //
            // After this method is called the dagIndex array is setup which
            // provides a mapping between an original graph node and a
            // dag node.
            //
            findStrongComponents();

            dag.transitiveClosure(); // gives the reach of every component

            reach = new int[size];

            // Could store reachability in the dag instead of replicated it
            // for the original graph nodes.
            for (int j = 0; j < size; j++) {
                // Map original graph nodes to the dag array
                reach[j] = dag.reach[dagIndex[j]];
            }

            dag = null; // clear it out to release memory

            log("after trans closure");

            for (int j = 0; j < vertexIds.size(); j++) {
                // a vertex deleted with an earlier root has no component of its own
                if (deleted.get(j)) {
                    continue;
                }
                int r = reach[j];

                // Strictly greater, so ties go to the lowest index.
                if (r > max) {
                    max = r;
                    maxIndex = j;
                }
            }

            if (max == 0) {
                log("no more roots!");
                break;
            }

            int maxId = vertexIds.get(maxIndex);

            log("max reach = " + max + " for vertex " + hex(maxId) + " "
                    + client.getName(maxId));

            printTree(maxIndex);

            deleteTree(maxIndex);
        }
    }

    public void print(PrintClient client, int rootId) {

        complete();
        this.client = client;

        log("number of vertexes = " + vertexIds.size());

        // With calculateReachability off, reach keeps whatever the last computation left, possibly
        // null, and printTree then limits only by depth.
        if (calculateReachability) {
            findStrongComponents();

            dag.transitiveClosure(); // gives the reach of every component

            reach = new int[size];

            // Could store reachability in the dag instead of replicated it
            // for the original graph nodes.
            for (int j = 0; j < size; j++) {
                // Map original graph nodes to the dag array
                reach[j] = dag.reach[dagIndex[j]];
            }

            dag = null; // clear it out to release memory since it is only
            // needed to calculate reachability
        }

        printTree(idToIndex(rootId));
    }

    public Vertex[] getRoots() {

        complete();

        findStrongComponents();

        dag.transitiveClosure(); // gives the reach of every component

        // Unlike print, reach here is indexed by dag index, not by original vertex index. dag is
        // kept because isRoot reads it.
        reach = dag.reach;

        Vector v = new Vector();

        for (int i = 0; i < size; i++) {
            if (isRoot(i)) {
                v.add(new Vertex(this, i));
            }
        }

        return (Vertex[]) v.toArray(new Vertex[0]);
    }

    int getBiggestRoot() {
        findStrongComponents();

        dag.transitiveClosure(); // gives the reach of every component

        int max = 0;
        int biggestRoot = -1;

        // Ties keep the first vertex, and -1 comes back when no vertex has positive reach. This
        // method does not call complete() itself.
        for (int i = 0; i < size; i++) {
            int reach = dag.reach[dagIndex[i]];

            if (reach > max) {
                max = reach;
                biggestRoot = i;
            }
        }

        if (biggestRoot == -1) { return -1; }

        return id(biggestRoot);
    }

    public static void main(String[] arg) {

        for (int i = 1; i < 1; i++) {
            ReachabilityGraph g = new ReachabilityGraph();

            g.setRecordParents(true);
            g.random(i, 100, 150);

            final int biggest = g.getBiggestRoot();
            if (biggest == -1) {
                continue;
            }

            ReachabilityGraph g2 = (ReachabilityGraph) g.getSubgraph(biggest);

            // only really interested in the deepest node.
            int index = g2.idToIndex(biggest);
            Integer j = (Integer) g2.dfs(new Visitor() {
                int n = -1;

                public void enterNode(int index, int level) {
                    n = index;
                }

                public Object result() {
                    return new Integer(n);
                }
            }, index);

            int target = g2.vertexIds.get(j.intValue());

            TreeBitSet b = g2.findDominators(biggest, target);

            TreeBitSet c = g2.getDominators(biggest, target);

            IntEnumeration enum1;

            enum1 = b.elements();
            while (enum1.hasMoreElements()) {
                index = enum1.nextInt();
                int id = g2.vertexIds.get(index);
            }

            enum1 = c.elements();
            while (enum1.hasMoreElements()) {
                index = enum1.nextInt();
                int id = g2.vertexIds.get(index);
            }

            if (!b.equals(c)) { throw new Error("no match!"); }

            System.out.println("done " + i);
        }

        // Runs forever on growing random graphs. It checks that transitiveClosure gives the same
        // reach with uselessmemory off and on, timing both; any mismatch throws.
        for (int i = 1; true; i++) {
            ReachabilityGraph g = new ReachabilityGraph();

            g.random(i, 10000, 15000);

            g.findStrongComponents();

            g.dag.uselessmemory = false;
            g.dag.exact = true;

            long start = System.currentTimeMillis();
            g.dag.transitiveClosure();

            long millis = System.currentTimeMillis();
            long millis1 = millis - start;

            int[] reach = g.dag.reach;

            g.dag.uselessmemory = true;

            g.dag.transitiveClosure();

            long millis2 = System.currentTimeMillis() - millis;

            int[] uselessreach = g.dag.reach;

            for (int j = 0; j < g.dag.size; j++) {
                // Vertices the dag ignores are left out of the comparison.
                if (g.dag.ignoreNode(j)) {
                    continue;
                }
                if (reach[j] != uselessreach[j]) { throw new Error("mismatch at "
                        + j + "! " + reach[j] + " compared with "
                        + uselessreach[j]); }
            }

            System.out.println("done " + i + " fast took " + millis1
                    + " millis, slow took " + millis2);
        }
    }
}
