package com.ibm.jvm.findroots;

/**
 * Visits two searches side by side and tells whether each pair of nodes matches.
 */
public abstract class CompareVisitor extends Visitor {

    public abstract boolean compare(int index1, int index2);
}
