package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TCKind;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * Each thread keeps its own stack of slot entries. Once a thread's stack is created it holds one
 * bottom entry, so the top entry always exists until more pops than pushes have been made.
 */
public class CurrentImpl extends LocalObjectImpl implements Current {

	static class StackEntry {
		Any[] table;
		Map iors; // map of target iors
	}
	private ThreadLocal slotStack = new ThreadLocal();
	private boolean initComplete = false;
	private int slotCount = 0;
	
	// implementation

	public CurrentImpl (ORB orb) {
		super(orb);
	}

	/**
	 * Gets the slot data.
	 * @param id The slot id to get.
	 */
	public Any get_slot(int id) throws InvalidSlot {
			
		// Slot access is refused until setSlotCount has run. Before then slotCount is 0, so every
		// id would fail the range check anyway.
		if (!initComplete) {
			throw new BAD_INV_ORDER (0x4F4E000E,CompletionStatus.COMPLETED_NO);
		}
		if (id < 0 || id >= slotCount) {
			throw new InvalidSlot();
		}
		
		Any[] table = getCurrentTable();
		Any current = table[id];
		// A slot that was never set reads as an Any of TypeCode tk_null. That Any is stored, so
		// later gets return the same object.
		if (current == null) {
			current = orb.create_any();		
			current.type(orb.get_primitive_tc(TCKind.tk_null));
			table[id] = current;
		}
		return current;
	}

	/**
	 * Sets the slot data.
	 * @param id The slot id to set.
	 * @param data The slot data
	 */
	public void set_slot(int id,Any data) throws InvalidSlot {

		if (!initComplete) {
			throw new BAD_INV_ORDER(0x4F4E000E,CompletionStatus.COMPLETED_NO);
		}
		if (id < 0 || id >= slotCount) {
			throw new InvalidSlot();
		}

		Any[] table = getCurrentTable();
		table[id] = data;
	}

	/**
	 * Returns the current Any[] table of slot data
	 * @return <code>Any[]</code>
	 */
	private Any[] getCurrentTable () {
			
		StackEntry entry = getCurrentTop();
		if (entry.table == null) {
			entry.table = new Any[slotCount];
		}
		return entry.table;
	}
	
	/**
	 * Returns the current top of the stack.
	 * @return <code>StackEntry</code>
	 */
	private StackEntry getCurrentTop () {
		List stack = getCurrentStack(true);
		StackEntry top = (StackEntry) stack.get(stack.size()-1);
		// Entries are pushed as null placeholders, and the StackEntry is only built on first use.
		if (top == null) {
			top = new StackEntry();
			stack.set(stack.size() - 1,top);
		}
		
		return top;
	}
	
	/**
	 * Returns the current stack for the calling thread.
	 * @param create If true, then the stack is created if not found
	 * @return <code>List</code>
	 */
	private List getCurrentStack (boolean create) {
			
		List stack = (List) slotStack.get();
		if (stack == null && create) {
			stack = new ArrayList();
			// A null bottom entry is added so a new stack has a top at once. Popping that entry
			// leaves an empty list, on which getCurrentTop throws IndexOutOfBoundsException.
			stack.add(0,null);
			slotStack.set(stack);
		}
		return stack;
	}
	
	/**
	 * Sets the slot count for the ORB and marks the ORB as ready for use.
	 * @param count The number of slots allocated 
	 */
	public void setSlotCount (int count) {
		slotCount = count;
		initComplete = true;
	}

	/**
	 * Pushes a new table of slots.
	 */
	public void push() {
		// insert to the end of the stack a new entry
		List stack = getCurrentStack(true);
		stack.add(stack.size(),null);
	}

	/**
	 * Removes the current slot context.
	 */
	public void pop() {
		
		// remove the last entry from the stack
		List stack = getCurrentStack(true);
		stack.remove(stack.size()-1);
	}

	/**
	 * Peeks at the current table of slot values.
	 */
	public Any[] peek() {
		return getCurrentTable();
	}
	
	/**
	 * Returns the current stack depth.
	 */
	public int depth() {

		List stack = getCurrentStack(false);
		// A thread with no stack yet reports depth 1, matching the single bottom entry that
		// creation adds.
		return (stack == null) ? 1 : stack.size();
	}

	/**
	 * Sets a new table at the top of the stack.
	 * @param table<code>Any[]</code> The new table to use.
	 */
	public void set (Any[] table) {
		StackEntry entry = getCurrentTop();
		// Passing null here makes the next getCurrentTable allocate a fresh empty table.
		entry.table = table;
	}

	/**
	 * Returns a new empty table of slots.
	 * @return <code>Any[]</code>
	 */
	public Any[] empty() {
		// The size is 0 if setSlotCount has not run yet.
		return new Any[slotCount];
	}
	
	/**
	 * Sets the IOR used for the current call.
	 * @param key<code>ClientDelegate</code> The client delegate to which the IOR is mapped
	 * @param ior <code>IOR</code> The actual IOR
	 */
	public void setIOR(ClientDelegate key, IOR ior) {
		StackEntry entry = getCurrentTop();
		if (entry.iors == null) {
			
			// we expect 1 or 2 iors at most for a request
			entry.iors = new HashMap(2);
		}
		
		// just overwrite the new entry
		entry.iors.put(key,ior);
	}
	
	/**
	 * Returns the IOR mapped to the client delegate.
	 * @param key <code>ClientDelegate</code> The client delegate mapped to the IOR
	 * @return The IOR, or null if it does not exist.
	 */
	public IOR getIOR(ClientDelegate key) {
		IOR ior = null;
		StackEntry entry = getCurrentTop();
		if (entry.iors != null) {
			// IORs are kept per stack entry, so after push() this returns null until setIOR is
			// called again.
			ior = (IOR) entry.iors.get(key);
		}
		return ior;
	}
}
