package com.ibm.rmi.util;

/**
 * Append-only store of values keyed by int location, kept as a tree whose nodes each have size
 * slots. Locations must arrive in non-decreasing order, and lookups scan each node linearly.
 */
public class TreeStore implements Store
{
	/**
	 * The root tree node.
	 */
	private Entry head = null;

	/**
	 * The default size of each node.
	 */
	private static final int DEFAULT_SIZE = 16;

	/**
	 * MIN_VALUE lets any first location pass the order check.
	 */
	private int lastLocation = Integer.MIN_VALUE;

	private final int size;

	/**
	 * Construct a treestore with the specified node size.
	 */
	public TreeStore(int size)
	{
		// With one slot a new Branch would have no room for its second entry, so sizes below 2 are
		// raised to 2.
		if (size < 2)
		{
			size = 2;
		}
		this.size = size;
		this.head = new StartNode(size);
	}

	/**
	 * Construct a treestore with the default node size.
	 */
	public TreeStore()
	{
		this.size = DEFAULT_SIZE;
		this.head = new StartNode(this.size);
	}

	/**
	 * @see com.ibm.rmi.util.Store#add(int, java.lang.Object)
	 */
	public void add(int location, Object value)
	{
		// An equal location is accepted; only a smaller one is rejected.
		if (location < lastLocation)
		{
			throw new UnsupportedAdditionException(location, lastLocation);
		}
		lastLocation = location;
		// The root is replaced when the first value arrives and whenever the tree grows a level.
		head = head.add(location, value);
	}

	/**
	 * @see com.ibm.rmi.util.Store#get(int)
	 */
	public Object get(int location)
	{
		return head.get(location);
	}

	/**
	 * A branch node holding child entries.
	 */
	private static final class Branch extends Entry
	{
		public final Entry[] entries;

		public Branch(Entry child, int location, Object value)
		{
			super(child.locations[0], child.depth + 1, child.locations.length);
			entries = new Entry[locations.length];
			entries[0] = child;
			addNode(location, value);
		}

		public Entry add(int location, Object value)
		{
			int last = index - 1;
			// A child counts as full only when its slots are used and it sits exactly one level
			// below. A shallower child is grown in place instead.
			if (entries[last].isFull(depth))
			{
				if (locations.length == index)
				{
					// need to push up an additional level in the tree
					return new Branch(this, location, value);
				}

				// create a new branch page for the element at the next index
				addNode(location, value);
			}
			else
			{
				// add the data to the current page
				entries[last] = entries[last].add(location, value);
			}
			return this;
		}

		private void addNode(int location, Object value)
		{
			locations[index] = location;
			entries[index] = new Node(location, value, locations.length);
			index++;
		}

		public Object get(int location)
		{
			int index = getLocationIndex(location);
			if (index < 0)
			{
				// A miss returns the negated insertion point, so this picks the child before it.
				// Example: child starts [0, 16, 32] and location 20 give -2, so child 1.
				index = -index - 1;
			}
			return entries[index].get(location);
		}

		final boolean isFull(int depth)
		{
			return locations.length == index && depth == this.depth + 1 && entries[index - 1].isFull(this.depth);
		}
	}

	/**
	 * A generic entry in a node. Note that because nodes contain arrays of Entry, we don't
	 * provides leaf nodes, rather leaves are pairs of location/Object.
	 */
	private abstract static class Entry
	{
		protected final int[] locations;
		public final int depth;
		protected int index;

		Entry(int location, int depth, int size)
		{
			locations = new int[size];
			locations[0] = location;
			this.depth = depth;
			index = 1;
		}

		abstract boolean isFull(int depth);
		
		abstract Entry add(int location, Object value);

		abstract Object get(int location);

		protected final int getLocationIndex(int location)
		{
			int lb = 0;
			while (lb < index && location > locations[lb])
			{
				lb++;
			}
			if (lb < index && location == locations[lb])
			{
				return lb;
			}
			// 0 is returned both for an exact match at slot 0 and for locations below the first.
			return -lb;
		}
	}

	/**
	 * A leaf node storing values by location.
	 */
	private static final class Node extends Entry
	{
		private final Object[] data;

		public Node(int location, Object value, int size)
		{
			super(location, 0, size);
			data = new Object[size];
			data[0] = value;
		}
		
		public Entry add(int location, Object value)
		{
			// A full leaf returns a new Branch above itself; the caller stores the result in its
			// place.
			if (locations.length == index)
			{
				return new Branch(this, location, value);
			}

			locations[index] = location;
			data[index] = value;
			index++;
			return this;
		}

		public Object get(int location)
		{
			int index = getLocationIndex(location);
			// a result of 0 is also returned for locations before the first one
			if (index < 0 || locations[index] != location)
			{
				throw new NoSuchElementException(location);
			}
			return data[index];
		}

		final boolean isFull(int depth)
		{
			return locations.length == index && depth == this.depth + 1;
		}

	}

	private static final class StartNode extends Entry
	{
		private final int size;

		StartNode(int sz)
		{
			// Depth -1 and a single slot. It holds no value, and the first add replaces it with a
			// Node.
			super(0, -1, 1);
			this.size = sz;
		}

		Entry add(int location, Object value)
		{
			return new Node(location, value, size);
		}

		Object get(int location)
		{
			throw new NoSuchElementException(location);
		}

		boolean isFull(int depth)
		{
			return false;
		}
	}

	/**
	 * Thrown when a location is added that is prior to the last added location.
	 */
	public final static class UnsupportedAdditionException extends RuntimeException
	{
		private static final long serialVersionUID = 1L; 

		public UnsupportedAdditionException(int location, int lastLocation)
		{
			super("Attempt to add a record for location 0x" + Integer.toHexString(location)
					+ ", which is prior to the location of the last addition, " + "0x"
					+ Integer.toHexString(lastLocation));
		}

	}

}
