package com.ibm.jvm.findroots;

import java.util.HashMap;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Shows the graph of a PrintBase as a tree: each node is a vertex, its children the vertices it
 * has edges to, its text the client's name for it. TreeViewer's tree starts at its rootId, any
 * other at the first vertex loaded.
 */
public class GraphTreeModel implements javax.swing.tree.TreeModel {
    PrintBase base;
    SimpleGraph graph;
    Node root;
    HashMap children = new HashMap();

    public GraphTreeModel(PrintBase base) {
        this.base = base;
        graph = base.getReachabilityGraph();
        root = new Node(base instanceof TreeViewer ? ((TreeViewer) base).rootId : graph.id(0));
    }

    class Node {
        int id;

        Node(int id) {
            this.id = id;
        }

        public String toString() {
            return base.getName(id);
        }

        public boolean equals(Object o) {
            return o instanceof Node && ((Node) o).id == id;
        }

        public int hashCode() {
            return id;
        }
    }

    int[] children(Object node) {
        Integer id = new Integer(((Node) node).id);
        int[] refs = (int[]) children.get(id);
        if (refs == null) {
            refs = graph.getReferences(id.intValue());
            children.put(id, refs);
        }
        return refs;
    }

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        return new Node(children(parent)[index]);
    }

    public int getChildCount(Object parent) {
        return children(parent).length;
    }

    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    public int getIndexOfChild(Object parent, Object child) {
        if (parent == null || child == null) {
            return -1;
        }
        int[] refs = children(parent);
        for (int i = 0; i < refs.length; i++) {
            if (refs[i] == ((Node) child).id) {
                return i;
            }
        }
        return -1;
    }

    /** The tree cannot be edited. */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    /** The graph does not change once shown, so there is nothing to tell listeners. */
    public void addTreeModelListener(TreeModelListener l) {
    }

    public void removeTreeModelListener(TreeModelListener l) {
    }
}
