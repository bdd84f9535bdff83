package com.ibm.rmi.util.list;

/**
 * A doubly linked list whose elements are themselves the links: each element is an
 * <code>Item</code> and belongs to at most one list at a time.
 */
public class LinkedList {
    private Item first;
    private Item last;
    private int size;

    /** An element of a <code>LinkedList</code>. */
    public static class Item {
        Item next;
        Item prev;
        LinkedList list;

        public Item getNext() {
            return next;
        }
    }

    public Item getFirst() {
        return first;
    }

    public Item getLast() {
        return last;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void addLast(Item item) {
        if (item.list != null)
            item.list.remove(item);
        item.list = this;
        item.next = null;
        item.prev = last;
        if (last == null)
            first = item;
        else
            last.next = item;
        last = item;
        size++;
    }

    public void remove(Item item) {
        if (item.list != this)
            return;
        if (item.prev == null)
            first = item.next;
        else
            item.prev.next = item.next;
        if (item.next == null)
            last = item.prev;
        else
            item.next.prev = item.prev;
        item.next = item.prev = null;
        item.list = null;
        size--;
    }

    /** Removes every item ahead of the given one, which becomes the first. */
    public void clearBeforeItem(Item item) {
        if (item == null || item.list != this)
            return;
        while (first != item)
            remove(first);
    }

    public void clear() {
        while (first != null)
            remove(first);
    }
}
