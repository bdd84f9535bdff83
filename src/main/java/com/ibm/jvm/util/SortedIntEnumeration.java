package com.ibm.jvm.util;

/**
 * Enumerates the values added to it, highest count first once sorted.
 */
public class SortedIntEnumeration implements IntEnumeration {
    private IntegerArray values = new IntegerArray();
    private IntegerArray counts = new IntegerArray();
    private int next;

    public void add(int value, int count) {
        values.add(value);
        counts.add(count);
    }

    public void sort() {
        counts.sort(values);
        // ascending by count, so reverse for the highest first
        for (int i = 0, j = counts.size() - 1; i < j; i++, j--) {
            counts.swap(i, j);
            values.swap(i, j);
        }
        next = 0;
    }

    public boolean hasMoreElements() {
        return next < values.size();
    }

    public Object nextElement() {
        return new Integer(nextInt());
    }

    public int nextInt() {
        return values.get(next++);
    }

    public void reset() {
        next = 0;
    }
}
