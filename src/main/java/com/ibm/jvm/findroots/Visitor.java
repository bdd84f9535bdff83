package com.ibm.jvm.findroots;

/**
 * Called back by SimpleGraph's depth-first searches. By default it visits everything and does
 * nothing.
 */
public abstract class Visitor {

    public void init() {
    }

    public void enterNode(int index, int level) {
    }

    public void exitNode(int index) {
    }

    public void visitChild(int parent, int child, boolean firstVisit, int level) {
    }

    public void visitChildAtExit(int parent, int child) {
    }

    public boolean continueSearch(int index, int level) {
        return true;
    }

    /** The count that sort() orders the children by, highest first. */
    public int getCount(int index) {
        return 0;
    }

    public boolean sort() {
        return false;
    }

    public Object result() {
        return null;
    }
}
