/*
 * Keeps the stack in an IntegerArray with the top at the last index, and pop shrinks size
 * directly. On an empty stack, peek and pop reach get(-1), and the backing array throws.
 */
package com.ibm.jvm.util;

/**
 * A stack of ints.
 */
public class IntegerStack {
    private IntegerArray items = new IntegerArray();

    public void push(int value) {
        items.add(value);
    }

    public int pop() {
        int value = peek();
        items.size--;
        return value;
    }

    public int peek() {
        return items.get(items.size - 1);
    }

    public int depth() {
        return items.size;
    }

    public boolean empty() {
        return items.size == 0;
    }
}
