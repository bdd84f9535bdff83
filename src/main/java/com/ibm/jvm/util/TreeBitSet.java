/*
 * Keeps every set made through the static methods in one static list, where a handle is the set's
 * position plus one. Freed handles go on a stack and are reused before the list grows. Handle 0
 * has no storage, so set, setAll, or and clone can return a different handle than the one passed
 * in; callers must keep the returned value. TreeBitSet instances hold their own BitSet and are not
 * in the list.
 */
package com.ibm.jvm.util;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Sets of ints. The static methods work on handles: an int standing for a set, 0 being the
 * empty set. A method given a handle to change returns the handle to use from then on; the
 * other handles passed in are left as they are.
 */
public class TreeBitSet {

    /**
     * Slot handle-1 holds the set; a freed slot holds null until its handle is reused.
     */
    private static ArrayList sets = new ArrayList();
    /**
     * Holds the freed handles; allocate takes the most recently freed one first.
     */
    private static ArrayList freeHandles = new ArrayList();

    private BitSet bits = new BitSet();

    public void set(int i) {
        bits.set(i);
    }

    public IntEnumeration elements() {
        return new Elements(bits);
    }

    public boolean equals(Object o) {
        return o instanceof TreeBitSet && ((TreeBitSet) o).bits.equals(bits);
    }

    public int hashCode() {
        return bits.hashCode();
    }

    private static BitSet get(int handle) {
        return (BitSet) sets.get(handle - 1);
    }

    private static int allocate(BitSet bits) {
        if (freeHandles.isEmpty()) {
            sets.add(bits);
            // A new slot's handle is the list size, so the first set gets handle 1 and 0 stays
            // free to mean empty.
            return sets.size();
        }
        int handle = ((Integer) freeHandles.remove(freeHandles.size() - 1)).intValue();
        sets.set(handle - 1, bits);
        return handle;
    }

    public static int set(int handle, int i) {
        if (handle == 0) {
            handle = allocate(new BitSet());
        }
        get(handle).set(i);
        return handle;
    }

    /** Adds 0 to n-1. */
    public static int setAll(int handle, int n) {
        if (handle == 0) {
            handle = allocate(new BitSet(n));
        }
        get(handle).set(0, n);
        return handle;
    }

    public static int and(int a, int b) {
        if (a == 0) {
            return 0;
        }
        // Intersecting with the empty set gives the empty set, so a's storage is freed and 0 is
        // returned.
        if (b == 0) {
            free(a);
            return 0;
        }
        get(a).and(get(b));
        return a;
    }

    public static int or(int a, int b) {
        if (b == 0) {
            return a;
        }
        if (a == 0) {
            // Since a is empty, the union is a copy of b, so b's handle is never shared.
            return clone(b);
        }
        get(a).or(get(b));
        return a;
    }

    /** The set will not grow any more: its storage is cut to its size. */
    public static int close(int handle) {
        if (handle != 0) {
            // Puts a clone in place of the stored BitSet; the handle itself does not change.
            sets.set(handle - 1, get(handle).clone());
        }
        return handle;
    }

    public static int clone(int handle) {
        return handle == 0 ? 0 : allocate((BitSet) get(handle).clone());
    }

    public static boolean equals(int a, int b) {
        if (a == 0 || b == 0) {
            // When either handle is 0, the sets are equal only if both have no elements.
            return numberOfElements(a) == numberOfElements(b);
        }
        return get(a).equals(get(b));
    }

    public static void free(int handle) {
        if (handle != 0) {
            sets.set(handle - 1, null);
            freeHandles.add(new Integer(handle));
        }
    }

    public static IntEnumeration elements(int handle) {
        // Handle 0 enumerates a fresh empty BitSet, so hasMoreElements is false at once.
        return new Elements(handle == 0 ? new BitSet() : get(handle));
    }

    public static IntPairEnumeration intPairs(int handle) {
        final BitSet bits = handle == 0 ? new BitSet() : get(handle);
        return new IntPairEnumeration() {
            int next = bits.nextSetBit(0);

            public boolean hasMoreElements() {
                return next >= 0;
            }

            public long nextIntPair() {
                // last ends the run of set bits that starts at next; for example, bits 3,4,5,9
                // give the pairs (3,5) and then (9,9).
                int last = bits.nextClearBit(next) - 1;
                // The mask stops a negative last from sign-extending over the high half.
                long pair = ((long) next << 32) | (last & 0xffffffffL);
                next = bits.nextSetBit(last + 1);
                return pair;
            }
        };
    }

    public static int numberOfElements(int handle) {
        return handle == 0 ? 0 : get(handle).cardinality();
    }

    private static class Elements implements IntEnumeration {
        BitSet bits;
        int next;

        Elements(BitSet bits) {
            this.bits = bits;
            next = bits.nextSetBit(0);
        }

        public boolean hasMoreElements() {
            return next >= 0;
        }

        public Object nextElement() {
            return new Integer(nextInt());
        }

        public int nextInt() {
            int value = next;
            // nextSetBit returns -1 after the highest set bit, which ends the enumeration.
            next = bits.nextSetBit(next + 1);
            return value;
        }

        public void reset() {
            next = bits.nextSetBit(0);
        }
    }
}
