/*
 * Reads a text dump of an indented object tree, rebuilds it as a sized graph and shows it in a
 * Swing JTree window. The constructor parses the file line by line, registering each object and an
 * edge from its parent. It then completes the graph and hands it to GraphTreeModel, with this
 * object as print client. getName supplies each tree node's label from the stored size, id and
 * name. Exit codes are 1 for a missing argument, 2 when the file cannot be opened and 3 for a read
 * failure.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;

public class TreeViewer extends PrintBase {
    int rootId = 1;
    JFrame frame = new JFrame("TreeViewer");

    public static void main(String args[]) {
        new TreeViewer(args);
    }

    TreeViewer(String args[]) {
        if(args.length < 1) {
            System.err.println("Usage: java com.ibm.jvm.findroots.TreeViewer <filename>");
            System.exit(1);
        }
        BufferedReader r = null;
        File file = null;
        try {
            file = new File(args[0]);
            r = new BufferedReader(new FileReader(file));
        }
        catch(Exception e) {
            System.err.println("Error: could not open " + args[0] +
                               " because: " + e);
            System.exit(2);
        }
        long totalSize = file.length();
        long sizeDone = 0;

        // use the object sizes read from the file
        graph.sizeMatters = true;

        try {
            String line;
            boolean started = false;
            Hashtable stringIndices = new Hashtable();
            IntegerArray lastDepthArray = new IntegerArray();
            double printPercent = .1;
            while((line = r.readLine()) != null) {
                // Each line terminator is counted as one character, so progress is an estimate
                // measured against the file length.
                sizeDone += line.length() + 1;
                try {
                int w = 0;
                for(; w < line.length() && line.charAt(w) == ' '; w++) ;
                // Each depth level is three spaces of indentation, so 6 spaces gives depth 2;
                // indents that are not a multiple of three are skipped.
                if(w % 3 != 0) continue;
                int w2 = w;
                for(; w2 < line.length() && line.charAt(w2) != ' '; w2++);
                if(w2 >= line.length()) continue;
                int sz = Integer.parseInt(line.substring(w,w2));
                // The size token is followed by a space and a 0x prefix, then eight hex digits of
                // id, a space and the name.
                if(line.charAt(w2+1) != '0') continue;
                int id = (int)Long.parseLong(line.substring(w2+3,w2+11),16);
                String name = line.substring(w2+12);
                int depth = w / 3;

                // A second depth-0 line ends the read, so only the first top-level tree is loaded.
                if(depth == 0 && started) {
                    // we are done... 
                    break;
                }

                // Repeated names share one string index.
                Integer index1 = (Integer)stringIndices.get(name);
                if(index1 == null) {
                    index1 = new Integer(strings.size());
                    stringIndices.put(name, index1);
                    stringDump(name);
                }
                addObject(id, index1.intValue(), sz, 1);
                // The vertex number is ids.size() after the object is added, and getName maps it
                // back with node-1.
                graph.addVertex(ids.size(), sz);
                if(depth > 0) {
                    // lastDepthArray keeps the newest vertex at each depth, so a depth-2 line
                    // links to the last depth-1 line before it.
                    graph.addEdge(lastDepthArray.get(depth-1), ids.size());
                }
                if(depth >= lastDepthArray.size()) {
                    lastDepthArray.add(ids.size());
                } else {
                    lastDepthArray.put(depth, ids.size());
                }
                started = true;
                if(sizeDone / (double)totalSize > printPercent) {
                    System.out.println("done " + 100 * printPercent + "%");
                    printPercent += .1;
                }
            }
                catch(Exception e) {
                    // A malformed line is skipped before the tree starts, but once it has started
                    // it ends the read.
                    if(started) {
                        // Done!
                        break;
                    }
                }
            }
            r.close();
        }
        catch(Exception e) {
            System.err.println("Error: unexpected exception: " + e);
            System.exit(3);
        }

        // The graph is completed and given this print client before GraphTreeModel reads from it.
        graph.complete();
        graph.setPrintClient(this);

        GraphTreeModel treemodel = new GraphTreeModel(this);
                
        UIManager.put("Tree.font", new Font("Courier", 0, 12));
        JTree tree = new JTree();
        tree.setModel(treemodel);

        JScrollPane scrollpane = new JScrollPane(tree);  

        frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    frame.dispose();
                    System.exit(0);
                }
            });
        frame.getContentPane().add(scrollpane, BorderLayout.CENTER);
        frame.setSize(400, 600);
        frame.setVisible(true);
    }

    String className() { return "TreeViewer"; }

    public String getName(int node) {
        // Node numbers are one above the positions in ids and indexes, matching how vertices were
        // numbered while loading.
        int id = ids.get(node-1);
        return (graph.getSize(node) + " 0x" + Base.hex(id) + " " +
                getString(indexes.get(node-1)));
    }
}
