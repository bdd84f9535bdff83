/*
 * Stores ints in a backing array, with size counting the used slots. get and put check only the
 * upper bound, so a negative index is left to the backing array's own check. indexOf is a binary
 * search, so it gives right answers only once the array is sorted. sort is an in-place heapsort
 * that reports every swap, which lets a second array be reordered in step.
 */
package com.ibm.jvm.util;

import java.io.Serializable;

/**
 * A growable array of ints. The searches assume the array is sorted in ascending order.
 */
public class IntegerArray implements Serializable {
    int[] data = new int[16];
    int size;

    public void add(int value) {
        if (size == data.length) {
            // Doubling keeps adds cheap on average: 16 slots grow to 32, then 64; size is never 0
            // here, because the array starts with 16 slots.
            int[] bigger = new int[size * 2];
            System.arraycopy(data, 0, bigger, 0, size);
            data = bigger;
        }
        data[size++] = value;
    }

    public void add(Integer value) {
        add(value.intValue());
    }

    public int get(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return data[index];
    }

    public void put(int index, int value) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        data[index] = value;
    }

    public int size() {
        return size;
    }

    public int indexOf(int value) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            // The unsigned shift halves the sum correctly even when low + high passes
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            if (data[mid] < value) {
                low = mid + 1;
            } else if (data[mid] > value) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // An empty array also gives -1, because high starts at -1 and the loop never runs.
        return -1;
    }

    /**
     * As indexOf(value), trying the hinted position first.
     */
    public int indexOf(int value, int hint) {
        if (hint >= 0 && hint < size && data[hint] == value) {
            return hint;
        }
        return indexOf(value);
    }

    public void swap(int i, int j) {
        int t = data[i];
        data[i] = data[j];
        data[j] = t;
    }

    /**
     * Sorts ascending, making the same swaps in parallel.
     */
    public void sort(final IntegerArray parallel) {
        sort(new SortListener() {
            public void swap(int i, int j) {
                parallel.swap(i, j);
            }
        });
    }

    /**
     * Sorts ascending by heapsort, telling the listener of every swap.
     */
    public void sort(SortListener listener) {
        // Builds a max-heap, starting from the last parent and working down; for example, size 10
        // starts at index 4, whose children are 8 and 9.
        for (int i = size / 2 - 1; i >= 0; i--) {
            siftDown(i, size, listener);
        }
        // Moves the largest value to the end, then re-heaps the shrinking front, so the array ends
        // in ascending order.
        for (int end = size - 1; end > 0; end--) {
            swap(0, end, listener);
            siftDown(0, end, listener);
        }
    }

    private void siftDown(int root, int end, SortListener listener) {
        for (int child; (child = 2 * root + 1) < end; root = child) {
            // Picks the larger child, so the parent is still the largest after the swap.
            if (child + 1 < end && data[child + 1] > data[child]) {
                child++;
            }
            // Equal values stop the sift, so ties are not swapped.
            if (data[root] >= data[child]) {
                return;
            }
            swap(root, child, listener);
        }
    }

    private void swap(int i, int j, SortListener listener) {
        swap(i, j);
        listener.swap(i, j);
    }

    public int[] toArray() {
        int[] array = new int[size];
        System.arraycopy(data, 0, array, 0, size);
        return array;
    }
}
