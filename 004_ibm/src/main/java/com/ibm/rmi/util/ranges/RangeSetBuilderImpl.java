/*
 * Builds a sorted list of int version bounds through a fluent chain: and() gives a FreeRange,
 * from() opens a range and gives an OpenRange, and to() closes it or onwards() leaves it open.
 * Each step returns to this builder, which holds all the bounds in one array. getRangeSet() copies
 * them out.
 */
package com.ibm.rmi.util.ranges;

import java.util.Arrays;

final
class RangeSetBuilderImpl
        implements RangeSetBuilder
{
    /**
     * The array starts with this many slots and grows by this many each time it is full.
     */
    private static final int EXTENT = 10;

    /**
     * Even indices hold lower bounds and odd indices hold upper bounds. Unused slots stay at
     * Integer.MAX_VALUE, so an open final range reads as unbounded above.
     */
    private int[] rangeBoundaries = new int[EXTENT];

    private int count = 0;

    RangeSetBuilderImpl()
    {
        Arrays.fill(rangeBoundaries, Integer.MAX_VALUE);
    }

    public int[] getRangeSet()
    {
        // Returns the used boundaries; an open last range takes one padding slot as its upper bound.
        int size = unbounded() ? count + 1 : count;
        int[] result = new int[size];
        System.arraycopy(rangeBoundaries, 0, result, 0, size);
        return result;
    }

    public FreeRange and() { return new FreeRangeImpl(); }

    @Override
    public String toString() {
        return Ranges.stringifyRangeSet(rangeBoundaries, count);
    }

    /**
     * An upper bound is accepted only while a range is open, and it may equal its lower bound.
     */
    void endRange(int major, int minor) {
        if (!unbounded()) {
            throw new Error("Attempt to add upper bound " +
                    Ranges.stringifyBound(major, minor) +
                    " without a corresponding lower bound.");
        }
        if (last() > Ranges.compose(major, minor)) {
            throw new Error("attempt to add bound out of sequence: " +
                    Ranges.stringifyBound(major, minor));
        }
        add(Ranges.compose(major, minor));
    }

    void startRange(int major, int minor) {
        int bound = Ranges.compose(major, minor);
        if (count != 0) {
            // A new lower bound must be strictly greater than every stored bound, so an equal
            // value is rejected.
            if (last() >= Ranges.compose(major, minor)) {
                throw new Error("attempt to add bound out of sequence: " +
                                Ranges.stringifyBound(major, minor));
            }
            if (unbounded()) {
                // close the still open range just below the new major version
                // before the new lower bound is added
                int higher = (major<<16) - 1;
                if (higher < last()) {
                    throw new Error("cannot insert new lower bound " +
                            Ranges.stringifyBound(major, minor) +
                            " because there is an existing " +
                            "unmatched lower bound at " + "that major version");
                }
                add(higher);
            }
        }
        add(bound);
    }

    private void add(int value)
    {
        // Refilling the new slots with MAX_VALUE keeps the padding that getRangeSet relies on.
        if ((rangeBoundaries.length - count) < 1) {
            int[] newArray = new int[rangeBoundaries.length+EXTENT];
            Arrays.fill(newArray, Integer.MAX_VALUE);
            System.arraycopy(rangeBoundaries, 0, newArray, 0, rangeBoundaries.length);
            rangeBoundaries = newArray;
        }
        rangeBoundaries[count++] = value;
    }

    private int last()
    {
        // Callers reach this only when count is nonzero.
        return rangeBoundaries[count-1];
    }

    private boolean unbounded() { return ((count % 2) == 1); }

    private final class OpenRangeImpl
            implements OpenRange
    {
        private OpenRangeImpl() { }

        public RangeSetBuilder onwards()               { return RangeSetBuilderImpl.this;           }
        /**
         * Closes the open range, then hands back the builder, just as onwards() does for a range
         * left open.
         */
        public RangeSetBuilder to(int major, int minor)  { endRange( major, minor ); return onwards(); }

    }   // end inner class OpenRangeImpl

    private class FreeRangeImpl
            implements FreeRange
    {
        private FreeRangeImpl() { }
        public OpenRange from( int major, int minor ) { startRange(major, minor); return new OpenRangeImpl(); }
    }   // end inner class FreeRangeImpl
}
