package com.ibm.jvm.findroots;

/**
 * A vertex of a graph, by its index.
 */
public class Vertex {
    SimpleGraph graph;
    int index;

    Vertex(SimpleGraph graph, int index) {
        this.graph = graph;
        this.index = index;
    }

    public int id() {
        return graph.id(index);
    }
}
