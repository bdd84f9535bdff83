/*
 * Computes, for every vertex of the graph, how much is reachable from it, and stores the result in
 * reach. transitiveClosure picks one of two strategies from the findroots.uselessmemory property
 * read in the constructor: a shared depth-first pass that builds a TreeBitSet closure for each
 * vertex, or a fresh depth-first search from each vertex. When exact or sizeMatters is set, reach
 * holds summed vertex sizes that include the vertex itself; otherwise it holds a count of
 * reachable vertices. Overriding ignoreNode leaves a vertex's reach at 0.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntPairEnumeration;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.IntegerStack;
import com.ibm.jvm.util.SvcdumpProperties;
import com.ibm.jvm.util.TreeBitSet;

import java.util.BitSet;
import java.util.Stack;

import org.apache.commons.collections4.map.ReferenceMap;

final public class StrongComponentsGraph extends SimpleGraph {
    IntegerArray dagSizes = new IntegerArray();
    int[] reach;
    PrintClient client;
    BitSet isNotRoot = new BitSet();

    boolean exact = false;

    boolean uselessmemory = false;

    public StrongComponentsGraph() {
        super();
        exact = SvcdumpProperties.getBooleanProperty("findroots.exact", false);
        uselessmemory = SvcdumpProperties.getBooleanProperty("findroots.uselessmemory", false);
    }

    String className() { return "StrongComponentsGraph"; }

    void createSlot() {
        super.createSlot();
        // Keeps dagSizes at one entry per slot, in step with the slots the superclass creates.
        dagSizes.add(0);
    }

    boolean ignoreNode(int node) {
        return false;
    }

    void transitiveClosureFast() {
        // The visitor builds each vertex's closure as a TreeBitSet handle in tc, where 0 means the
        // empty set: direct children are added as they are visited, and each finished child's
        // closure is merged in before the parent is closed.
        Visitor visitor = new Visitor() {
                int[] tc = new int[size];

                public boolean ignoreDownEdges() {
                    return true;
                }

                public void exitNode(int node) {
                    tc[node] = TreeBitSet.close(tc[node]);
                }

                public void visitChild(int node, int child, boolean edge, int index) {
                    tc[node] = TreeBitSet.set(tc[node], child);
                }

                public void visitChildAtExit(int node, int child) {
                    if (tc[child] != 0)
                        tc[node] = TreeBitSet.or(tc[node], tc[child]);
                }

                public Object result() {
                    return tc;
                }
            };

        Stack stack = new Stack();
        IntegerStack istack = new IntegerStack();
        BitSet visited = new BitSet();
        visitor.init();

        // The same visitor, stacks and visited set are passed to every start, so all closures end
        // up in one tc array.
        for(int i = 0; i < size; i++) {
            dfs(visitor, stack, istack, visited, i);
        }
        int[] tc = (int[])visitor.result();

        log("calculate reachability");
        reach = new int[size];
        ReferenceMap cache = new ReferenceMap();
        long cacheHit = 0;
        long cacheMiss = 0;
        for(int i = 0; i < size; i++) {
            if(ignoreNode(i)) continue;
            // In size mode reach starts with the vertex's own size, so a vertex of size 16
            // reaching vertices of sizes 8 and 24 ends with 48.
            if (exact || sizeMatters) { //count the object itself
                reach[i] = vertexSizes.get(i);
            }
            if(tc[i] == 0) {
                // nothing is reachable from this node
                continue;
            }
            if(exact || sizeMatters) {
                for(IntPairEnumeration e =
                        TreeBitSet.intPairs(tc[i]); e.hasMoreElements(); ) {
                    // Each pair packs an inclusive range of vertex numbers, with the low end in
                    // the upper 32 bits and the high end in the lower 32 bits.
                    long pair = e.nextIntPair();
                    int pair0 = (int)(pair >> 32);
                    int pair1 = (int)pair;
                    Base.Assert(pair1 >= pair0);

                    // Ranges of up to 10 vertices are summed in place. For example, 5..14 is
                    // summed directly, while 5..15 goes through the cache keyed by the packed
                    // pair.
                    if(pair1 < pair0 + 10) {
                        // small, so just add directly
                        int sum = 0;
                        for(int j = pair0; j <= pair1; j++) {
                            sum += vertexSizes.get(j);
                        }
                        reach[i] += sum;
                        cacheMiss += pair1 - pair0 + 1;
                    } else {
                        // drop into a map since this range might duplicate another
                        // range (and we want to not duplicate the work)
                        Long key = new Long(pair);
                        // Its values are soft references and can be dropped under memory pressure, so a null here
                        // only means the sum must be recomputed.
                        Integer sz = (Integer) cache.get(key);
                        if(sz == null) {
                            int sum = 0;
                            for(int j = pair0; j <= pair1; j++) {
                                sum += vertexSizes.get(j);
                            }
                            sz = new Integer(sum);
                            cache.put(key, sz);
                            cacheMiss += pair1 - pair0 + 1;
                        } else {
                            cacheHit += pair1 - pair0 + 1;
                        }
                        reach[i] += sz.intValue();
                    }
                }
            } else {
                // we don't care about sizes, just reachability
                reach[i] = TreeBitSet.numberOfElements(tc[i]);
            }
        }

        //clean up
        for(int i = 0; i < size; i++) {
            // Closures were built for every vertex, including ignored ones, so every handle is
            // released.
            TreeBitSet.free(tc[i]);
        }
    }


    void transitiveClosureSlow() {
        reach = new int[size];
        for(int i = 0; i < size; i++) {
            if(ignoreNode(i)) continue;

            // Each start gets a fresh visitor and search, and enterNode also runs for i itself,
            // which is why count mode subtracts one below.
            Integer ret = (Integer)dfs(new Visitor() {
                    int count = 0;

                    public void enterNode(int node, int depth) {
                        if(exact || sizeMatters) {
                            count += vertexSizes.get(node);
                        } else {
                            count++;
                        }
                    }

                    public Object result() {
                        return new Integer(count);
                    }
                }, i);

            // In count mode the start vertex is removed: a vertex reaching three others counts 4
            // and gets a reach of 3.
            reach[i] = (exact || sizeMatters) ? ret.intValue() : ret.intValue() - 1;
        }
    }

    void transitiveClosure() {
        log("begin transitiveClosure");
        // Setting findroots.uselessmemory selects the per-vertex search, which never holds a
        // closure array for all vertices at once.
        if(uselessmemory) {
            transitiveClosureSlow();
        } else {
            transitiveClosureFast();
        }
        log("end transitiveClosure");
    }
}
