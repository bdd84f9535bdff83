package com.ibm.rmi.util;

/**
 * Implementation of the Store interface using a tree for quick
 * storage and retrieval.  Locations must be added in non-decreasing
 * order.
 * <p>
 * The tree is sized on creation.  All entries have that size.
 * <p>
 * This implementation is not synchronized.
 */
public class TreeStore implements Store {
    
    //
    // Private node classes
    //
    
    /** Private base class for entries in the trees */
    private static abstract class Entry {
        
        /**
         * Locations held by this entry, in ascending order.  The first one
         * is the lowest location in this entry's subtree.
         */
        protected final int[] locations;
        
        /**
         * Height of this entry above the leaf nodes (leaves are 0).
         */
        public final int depth;
        
        /**
         * Number of slots in use in this entry
         */
        protected int index;
        
        /**
         * Constructor
         * 
         * @param location Lowest location held by this entry.
         * @param depth Height of this entry above the leaf nodes
         * @param size Size of the Entry
         */
        Entry(int location, int depth, int size) {
            // Every entry starts with one slot in use, and slot 0 holds the lowest location of its
            // subtree.
            locations = new int[size];
            locations[0] = location;
            this.depth = depth;
            index = 1;
        }
        
        /**
         * Add the specified location, and its associated object, to this
         * (sub)tree.  If the (sub)tree overflows from the add, expand out
         * the tree.
         * 
         * @param location Offset of the location from the head.
         * @param object Object to associate with the location.
         * 
         * @return this entry, or the root of the new tree if it had
         *   to be expanded.
         */
        abstract Entry add(int location, Object object);
        
        /**
         * @param location Location of the object to return.
         * @return The record closest associated with the specified location.
         * 
         * @throws NoSuchElementException If no record is stored for the
         *     specified location.
         */
        abstract Object get(int location);
        
        /**
         * @param depth Depth of the parent entry
         * @return true If the current entry is filled up, and the depth
         *     is that of its direct parent.
         */
        abstract boolean isFull(int depth);
        
        
        /**
         * Linear search over the used slots of the locations.
         * 
         * @param location Location for which to search.
         * @return Index of the location, or the negated index of the first
         *     larger location if the location is not present.
         */
        protected final int getLocationIndex(int location) {
            int i = 0;
            
            // As soon as we hit a value greater than our
            // location, we are finished.
            //
            // Only the used slots ("index") are searched, not the
            // whole array.
            while (i < index && location > locations[i])
                ++i;
            
            // A miss before slot i returns -i. Since -0 is 0, a location below locations[0] also
            // yields 0.
            return (i < index && location == locations[i] ? i : -i);
        }
    }
    
    /** Branch node in the tree */
    private static final class Branch extends Entry {
        
        /** Child entries, one per location */
        public final Entry[] entries;
        
        /**
         * Create the branch node from an entry that needs more
         * room in the tree.  The old entry becomes the first child
         * and a new leaf node holding the object becomes the second.
         * 
         * @param node The node that needs more room for additions.
         * @param location Offset of the location.
         * @param object Object to add.
         */
        public Branch(Entry node, int location, Object object) {
            // The new branch keeps the old entry's lowest location, sits one level higher, and has
            // the same slot count.
            super(node.locations[0], node.depth + 1, node.locations.length);
            entries = new Entry[locations.length];
            entries[0] = node;
            // The new leaf is a sibling of the old entry even when that entry is deeper, so
            // children of one branch can differ in depth.
            addNode(location, object);
        }
        
        @Override
        public Entry add(int location, Object object) {
            // Add to the last child unless it is full.
            int index = this.index - 1;
            // The child is asked whether it is full relative to this branch's depth.
            if (entries[index].isFull(this.depth))
                if (locations.length == this.index)
                    // We need more room at this disposal:
                    // expand the tree.
                    return new Branch(this, location, object);
                else
                    // We have room left here; create a new
                    // entry and place it here.
                    addNode(location, object);
            else
                // We do not overflow the child node; all is good!
                entries[index] = entries[index].add(location, object);
            // The branch itself is returned unless it overflowed, in which case the new root was
            // returned above.
            return this;
        }
        
        /** Adds a new entry node at the tail of the array */
        private void addNode(int location, Object object) {
            locations[index] = location;
            // New leaves take the branch's slot count, so every entry in the tree has the same
            // size.
            entries[index] = new Node(location, object, locations.length);
            ++index;
        }
        
        @Override
        public Object get(int location) {
            int index = getLocationIndex(location);
            if (index < 0)
                // Flipping this number back and stepping down one
                // gives the next lower entry, which is the node
                // we want to search.
                index = -index - 1;
            // For example, with locations {1, 5, 9}, get(7) yields -2, which becomes 1, so the
            // search continues in the child that starts at 5.
            return entries[index].get(location);
        }
        
        /** Full when all slots are used and the last child is full too */
        @Override
        final boolean isFull(int depth) {
            // A shallower child reports not full, so it keeps growing in place until it is one
            // level below this branch. With size 2 and adds of 1 through 7, 5 goes into a leaf
            // under a depth-2 root, 6 fills that leaf, and 7 turns it into a depth-1 branch.
            return locations.length == index && depth == this.depth + 1 && entries[index - 1].isFull(this.depth);
        }
    }
    
    /** Leaf nodes in the tree */
    private static final class Node extends Entry {
        
        /** Objects for storage */
        private final Object objects[];
        
        /**
         * Convenience constructor
         * 
         * @param location Offset of the location.
         * @param object Object to place as the first entry
         */
        public Node(int location, Object object, int size) {
            super(location, 0, size);
            objects = new Object[size];
            objects[0] = object;
        }
        
        @Override
        public Entry add(int location, Object object) {
            // The caller replaces its reference with the returned entry, which is now a depth-1
            // branch wrapping this leaf.
            if (locations.length == index)
                // No more room in this node:
                // this is where the expansion occurs.
                return new Branch(this, location, object);
            else {
                // Plenty more room in this node.
                locations[index] = location;
                objects[index] = object;
                ++index;
                return this;
            }
        }
        
        @Override
        public Object get(int location) {
            // Leaves return only exact matches. With duplicate locations, the first one stored
            // wins.
            int index = getLocationIndex(location);
            // Can't return the next lower value, we're the lowest
            // automatically.
            if (index < 0 || location != locations[index])
                throw new NoSuchElementException(location);
            else
                return objects[index];
        }
        
        @Override
        final boolean isFull(int depth) {
            // Depth 0 plus 1 must match the asking parent, so a leaf hanging directly under a
            // deeper branch is never reported full.
            return (locations.length == index && depth == this.depth + 1);
        }
    }
    
    /** Placeholder head used until the first addition creates a leaf node */
    private static final class StartNode extends Entry {
        
        private final int size;
        
        /** Constructor */
        StartNode(int size) {
            // Depth -1 and a single slot are used. Its location 0 is never searched. size is kept
            // for the first real leaf.
            super(0, -1, 1);
            this.size = size;
        }
        
        @Override
        Entry add(int location, Object object) {
            // The first addition replaces this placeholder as the head.
            return new Node(location, object, size);
        }
        
        @Override
        Object get(int location) {
            throw new NoSuchElementException(location);
        }
        
        /** We're never full */
        @Override
        boolean isFull(int depth) { return false; }
    }
    
    /**
     * Exception thrown when an addition is made for a location prior
     * to the last added location.
     */
    public static final class UnsupportedAdditionException 
        extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        
        /**
         * Constructor.
         * 
         * @param location Location which was just added to the tree.
         * @param lastLocation Location which was last added.
         */
        public UnsupportedAdditionException(int location, int lastLocation) {
            super("Attempt to add a record for location 0x" + 
                                Integer.toHexString(location) + 
                                ", which is prior to the location of the last addition, 0x" + 
                                Integer.toHexString(lastLocation));
        }
    }
    
    /** Default size of the nodes in the tree */
    private static final int DEFAULT_SIZE = 16;
    
    
    //
    // Class attributes
    //
    
    /** Node which anchors the tree */
    private Entry head = null;
    
    /**
     * Location of the last addition.  Used to block additions
     * which could not be handled.
     */
    private int lastLocation = Integer.MIN_VALUE;
    
    /** Size of the nodes */
    private final int size;
    
    
    /**
     * Constructor.
     * 
     * @param size Size to give to the nodes.  Raised to 2 if less than 2.
     */
    public TreeStore(int size) {
        // At least 2 slots are needed because a new Branch must hold the old entry and the new
        // leaf. With 1 slot, addNode would index past the array.
        this.size = (size < 2 ? 2 : size);
        this.head = new StartNode(this.size);
    }
    
    /**
     * Constructor for the default case.
     */
    public TreeStore() {
        this.size = DEFAULT_SIZE;
        this.head = new StartNode(this.size);
    }
    
    /**
     * @see com.ibm.rmi.util.Store#add(int, java.lang.Object)
     * 
     * @throws UnsupportedAdditionException If this is called with a
     *   location prior to the last location added.
     */
    @Override
    public void add(int location, Object object) {
        // Equal locations are allowed. Because lastLocation starts at Integer.MIN_VALUE, any first
        // location is accepted.
        if (location < this.lastLocation)
            throw new UnsupportedAdditionException(location, lastLocation);
        else {
            this.lastLocation = location;
            this.head = head.add(location, object);
        }
    }

    /**
     * @see com.ibm.rmi.util.Store#get(int)
     */
    @Override
    public Object get(int location) {
        return this.head.get(location);
    }
}

// End of TreeStore.java
