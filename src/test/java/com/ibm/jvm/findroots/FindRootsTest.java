/*
 * Tests a heap reachability analysis and its viewer. ReachabilityGraph takes vertices with an id,
 * out-edges and a size, finds strong components, computes a transitive closure on the resulting
 * dag, and prints each root with the tree it reaches. TreeViewer reads that printed listing back
 * into a Swing tree. Tests that capture printing swap System.out and restore it in a finally
 * block. Tests that open TreeViewer are skipped without a display and dispose the frame
 * afterwards.
 */
package com.ibm.jvm.findroots;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Arrays;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.Assume;
import org.junit.Test;

public class FindRootsTest {

    /** The self-test of ReachabilityGraph.main, once: fast and slow closures agree. */
    @Test
    public void fastClosureMatchesSlow() {
        ReachabilityGraph g = new ReachabilityGraph();
        // One random graph feeds both closures below, so any difference between them comes from
        // the closure path and not from the input.
        g.random(3, 2000, 3000);
        // Components are found first, since both closures below run on g.dag.
        g.findStrongComponents();
        g.dag.exact = true;
        g.dag.transitiveClosure();
        // Keeps the result of the first closure before a second one runs on the same dag.
        int[] fast = g.dag.reach;
        // With uselessmemory set, the second closure is the slow path that the doc comment names,
        // and its reach must equal the fast one.
        g.dag.uselessmemory = true;
        g.dag.transitiveClosure();
        assertArrayEquals(g.dag.reach, fast);
    }

    /** Roots by reach, printed in the listing that TreeViewer reads. */
    @Test
    public void printsRootsByReach() {
        // The property is set only around the constructor and cleared in finally, so it shapes
        // just this graph and cannot leak into other tests, even if construction throws.
        System.setProperty("findroots.prune", "0");
        ReachabilityGraph g;
        try {
            g = new ReachabilityGraph();
        } finally {
            System.clearProperty("findroots.prune");
        }
        // 0x20 and 0x30 form a cycle, 0x40 is shared by 0x20 and 0x50, and only 0x10 and 0x50 have
        // no incoming edge, so those two are the roots.
        g.addVertex(0x10, new int[] {0x20}, 8);
        g.addVertex(0x20, new int[] {0x30, 0x40}, 8);
        g.addVertex(0x30, new int[] {0x20}, 8);
        g.addVertex(0x40, 8);
        g.addVertex(0x50, new int[] {0x40}, 8);
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The auto-flushing stream sends every printed line into bytes before System.out is
        // restored.
        System.setOut(new PrintStream(bytes, true));
        try {
            g.print(new PrintClient() {
                public String getName(int id) {
                    return "n" + Integer.toHexString(id);
                }
            });
        } finally {
            System.setOut(out);
        }
        // Splitting on an optional carriage return accepts either line separator.
        String[] lines = bytes.toString().split("\r?\n");
        // Each depth indents by three spaces, and the back edge of the 0x20/0x30 cycle is printed
        // once as already visited and not expanded.
        assertEquals(Arrays.asList("*** doing root 0 ***", "",
                "2 0x00000010 n10",
                "   1 0x00000020 n20",
                "      1 0x00000030 n30",
                "         1 0x00000020 n20 (already visited)",
                "      0 0x00000040 n40", "",
                "*** doing root 1 ***", ""),
                Arrays.asList(lines).subList(0, 10));
        // Only the suffix is pinned for the second root; its leading count is not checked.
        assertTrue(lines[10].endsWith(" 0x00000050 n50"));
        // no third root: deleted vertices are not picked again
        assertEquals(Arrays.asList("", "*** doing root 2 ***"),
                Arrays.asList(lines).subList(11, lines.length));
    }

    /** A root registered first is a root like the others. */
    @Test
    public void firstVertexIsARoot() {
        ReachabilityGraph g = new ReachabilityGraph();
        g.addVertex(0x10, new int[] {0x20}, 8);
        g.addVertex(0x20, 8);
        // 0x20 is reached from 0x10, so only 0x10 comes back.
        Vertex[] roots = g.getRoots();
        assertEquals(1, roots.length);
        assertEquals(0x10, roots[0].id());
    }

    /** TreeViewer needs a display (run the tests under xvfb-run); skipped without one. */
    @Test
    public void treeViewerLoadsListing() throws Exception {
        // Assume marks the test as skipped, not failed, on a headless machine.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File file = File.createTempFile("reach", ".txt");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        // Same layout as print's output: count, hex id and name, three spaces per depth, with the
        // header and blank line around them.
        w.write("*** doing root 0 ***\n\n"
                + "5000 0x00001000 java/util/HashMap\n"
                + "   300 0x00002000 [Ljava/lang/Object;\n"
                + "      10 0x00003000 java/lang/String\n"
                + "   200 0x00004000 java/util/HashMap$Entry\n"
                + "400 0x00005000 java/util/Vector\n");
        w.close();
        TreeViewer viewer = new TreeViewer(new String[] {file.getPath()});
        try {
            // The casts rely on the frame's first content component being a scroll pane around the
            // JTree.
            JScrollPane pane = (JScrollPane) viewer.frame.getContentPane().getComponent(0);
            TreeModel model = ((JTree) pane.getViewport().getView()).getModel();
            Object root = model.getRoot();
            // The header and blank line produce no nodes, so the first listed vertex becomes the
            // tree root.
            assertEquals("5000 0x00001000 java/util/HashMap", root.toString());
            // The depth-zero 0x5000 line does not become a third child of the root.
            assertEquals(2, model.getChildCount(root));
            Object array = model.getChild(root, 0);
            assertEquals("300 0x00002000 [Ljava/lang/Object;", array.toString());
            assertEquals("10 0x00003000 java/lang/String", model.getChild(array, 0).toString());
            // The 0x4000 entry has no deeper lines under it, so it loads as a leaf.
            assertTrue(model.isLeaf(model.getChild(root, 1)));
        } finally {
            viewer.frame.dispose();
        }
    }

    /** Ids of 0x80000000 and above, as heap addresses often are, load like the others. */
    @Test
    public void treeViewerLoadsHighIds() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File file = File.createTempFile("reach", ".txt");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        // 0x80002000 is above Integer.MAX_VALUE as an unsigned 32-bit value, which is the case
        // this listing exercises.
        w.write("5000 0x00001000 java/util/HashMap\n"
                + "   300 0x80002000 [Ljava/lang/Object;\n"
                + "   200 0x00004000 java/util/HashMap$Entry\n");
        w.close();
        TreeViewer viewer = new TreeViewer(new String[] {file.getPath()});
        try {
            JScrollPane pane = (JScrollPane) viewer.frame.getContentPane().getComponent(0);
            TreeModel model = ((JTree) pane.getViewport().getView()).getModel();
            Object root = model.getRoot();
            assertEquals(2, model.getChildCount(root));
            assertEquals("300 0x80002000 [Ljava/lang/Object;", model.getChild(root, 0).toString());
        } finally {
            viewer.frame.dispose();
        }
    }
}
