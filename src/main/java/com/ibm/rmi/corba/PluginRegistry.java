/*
 * Keeps the ORB's plugins: plugin classes are loaded by name, built with their no-arg
 * constructors, initialized against the ORB and registered under the names of the interfaces their
 * class hierarchy declares. There are two paths. On the first, the group loaders and loadPlugins
 * load, initialize and register in one step, and remove each loaded name from the caller's list.
 * On the second, instantiatePlugins parks new instances in unloadedTable, and initPlugin or
 * initPlugins initialize and register them later. Within this class nameTable and instanceTable
 * are filled only by addToTables, and all lookups read them. When a needed interface has no
 * plugin, the ensure methods and initPlugin register the ORB's own default, and a failing default
 * stops initialization with INITIALIZE.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.channel.IIOPChannelPluginImpl;
import com.ibm.rmi.channel.giop.GIOPChannelPluginImpl;
import com.ibm.rmi.iiop.ThreadPoolImpl;
import com.ibm.rmi.transport.ReaderPoolImpl;
import com.ibm.rmi.transport.TCPTransport;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class PluginRegistry
{
	/**
	 * Passed to every plugin's init and cast to com.ibm.CORBA.iiop.ORB each time, so it must be an
	 * instance of that class or every init fails with ClassCastException.
	 */
	private ORB orb;
	/**
	 * Maps an interface name to the class names registered under it, joined by single spaces in
	 * registration order; for example plugins A and B both implementing
	 * com.ibm.CORBA.iiop.ThreadPool give "A B". The ensure methods and initPlugin test it for null
	 * to see whether any plugin implements an interface.
	 */
	private Hashtable nameTable;
	/**
	 * Maps an interface name to a Vector of initialized plugin instances, in the same order as the
	 * names in nameTable; a plugin with several interfaces sits in several Vectors.
	 */
	private Hashtable instanceTable;
	/**
	 * The plugins made by instantiatePlugins and not yet initialized, keyed like instanceTable by
	 * the names of the interfaces they implement.
	 */
	private Hashtable unloadedTable = new Hashtable();
	/**
	 * Resolved when PluginRegistry itself is initialized; if SubcontractInit cannot be found,
	 * classForName throws NoClassDefFoundError and the class fails to initialize.
	 */
	private static final Class subcontractClass = PluginRegistry.subcontractInitClass == null ? (PluginRegistry.subcontractInitClass = classForName("com.ibm.CORBA.iiop.SubcontractInit")) : PluginRegistry.subcontractInitClass;
	public static final String LSD_PLUGIN = "com.ibm.CORBA.iiop.LSDPlugin";
	public static final String PMI_PLUGIN = "com.ibm.CORBA.iiop.PMIPlugin";
	public static final String WLM_PLUGIN = "com.ibm.CORBA.iiop.WLMPlugin";
	/**
	 * Lazily filled Class caches for the types the group loaders test against; each is set by
	 * classForName the first time it is read as null.
	 */
	static Class subcontractInitClass;
	static Class pmiPluginClass;
	static Class propertyManagerClass;
	static Class threadPoolClass;
	static Class readerPoolClass;
	static Class transportClass;

	public PluginRegistry(final ORB orb) {
		super();
		this.nameTable = new Hashtable();
		this.instanceTable = new Hashtable();
		this.orb = orb;
	}

	/**
	 * Loads only names whose class is assignable to PMIPlugin or PropertyManager, initializes and
	 * registers them, and removes them from the caller's list so later loaders on the same list
	 * skip them. Other names, and names that fail, stay in the list. Failures are traced, never
	 * thrown, except ThreadDeath.
	 */
	protected void loadPrereqPluginsGroupOne(final List pluginClassNames) {
		try {
			final Iterator iter = pluginClassNames.iterator();
			String pluginName;
			Plugin plugin;
			while (iter.hasNext()) {
				pluginName = (String)iter.next();
				try {
					final Class pluginClass = Util.loadClass(pluginName, null, null);
					// Skip unless assignable to either type; a class implementing only ThreadPool,
					// for example, is left for the second group.
					if (!((pmiPluginClass == null) ? pmiPluginClass = classForName("com.ibm.CORBA.iiop.PMIPlugin") : pmiPluginClass).isAssignableFrom(pluginClass) && !((propertyManagerClass == null) ? propertyManagerClass = classForName("com.ibm.CORBA.iiop.PropertyManager") : propertyManagerClass).isAssignableFrom(pluginClass)) {
						continue;
					}
					// init runs before the name is removed and the plugin registered, so a plugin
					// whose init throws is neither registered nor removed from the list.
					plugin = (Plugin)pluginClass.newInstance();
					plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
					iter.remove();
					this.addToTables(plugin);
				}
				catch (ClassNotFoundException cnfex) {
					// A missing class is expected here and is traced only when trace logging is
					// on.
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(4112L, this, "loadPrereqPluginsGroupOne:127", cnfex.toString());
					}
				}
				catch (InstantiationException iex) {
					ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupOne:132", iex);
				}
				catch (IllegalAccessException iaex) {
					ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupOne:137", iaex);
				}
				catch (Throwable ex) {
					// ThreadDeath is rethrown so a stopped thread really stops; any other
					// throwable ends only this one name.
					if (ex instanceof ThreadDeath) {
						throw (ThreadDeath)ex;
					}
					ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupOne:144", ex.toString(), ex);
				}
			}
		}
		catch (Throwable ex2) {
			// Catches failures outside the per-name try, such as a non-String element making the
			// cast throw, which ends the whole loop; the default step below still runs.
			if (ex2 instanceof ThreadDeath) {
				throw (ThreadDeath)ex2;
			}
			ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupOne:153", ex2.toString(), ex2);
		}
		// Runs whether or not the loop finished; for group one it adds nothing.
		this.ensureDefaultPrereqsGroupOne();
	}

	/**
	 * Same pattern as group one, but it selects classes assignable to SubcontractInit, ThreadPool
	 * or ReaderPool. Afterwards a default ThreadPool and ReaderPool are added if none was
	 * registered, and a failing default throws INITIALIZE.
	 */
	protected void loadPrereqPluginsGroupTwo(final List pluginClassNames) {
		try {
			final Iterator iter = pluginClassNames.iterator();
			String pluginName;
			Plugin plugin;
			while (iter.hasNext()) {
				pluginName = (String)iter.next();
				try {
					final Class pluginClass = Util.loadClass(pluginName, null, null);
					if (PluginRegistry.subcontractClass.isAssignableFrom(pluginClass) || ((threadPoolClass == null) ? (PluginRegistry.threadPoolClass = classForName("com.ibm.CORBA.iiop.ThreadPool")) : PluginRegistry.threadPoolClass).isAssignableFrom(pluginClass) || ((readerPoolClass == null) ? (PluginRegistry.readerPoolClass = classForName("com.ibm.CORBA.transport.ReaderPool")) : PluginRegistry.readerPoolClass).isAssignableFrom(pluginClass)) {
						plugin = (Plugin)pluginClass.newInstance();
						plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
						iter.remove();
						this.addToTables(plugin);
					}
				}
				catch (ClassNotFoundException cnfex) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(4112L, this, "loadPrereqPluginsGroupTwo:185", cnfex.toString());
					}
				}
				catch (InstantiationException iex) {
					ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupTwo:190", iex);
				}
				catch (IllegalAccessException iaex) {
					ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupTwo:195", iaex);
				}
				catch (Throwable ex) {
					if (ex instanceof ThreadDeath) {
						throw (ThreadDeath)ex;
					}
					ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupTwo:202", ex.toString(), ex);
				}
			}
		}
		catch (Throwable ex2) {
			if (ex2 instanceof ThreadDeath) {
				throw (ThreadDeath)ex2;
			}
			ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupTwo:211", ex2.toString(), ex2);
		}
		this.ensureDefaultPrereqsGroupTwo();
	}

	/**
	 * Same pattern for Transport implementations, falling back to TCPTransport when none
	 * registers.
	 */
	protected void loadPrereqPluginsGroupThree(final List pluginClassNames) {
		try {
			final Iterator iter = pluginClassNames.iterator();
			String pluginName;
			Plugin plugin;
			while (iter.hasNext()) {
				pluginName = (String)iter.next();
				try {
					final Class pluginClass = Util.loadClass(pluginName, null, null);
					if (((PluginRegistry.transportClass == null) ? (PluginRegistry.transportClass = classForName("com.ibm.CORBA.transport.Transport")) : PluginRegistry.transportClass).isAssignableFrom(pluginClass)) {
						plugin = (Plugin)pluginClass.newInstance();
						plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
						iter.remove();
						this.addToTables(plugin);
					}
				}
				catch (ClassNotFoundException cnfex) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(4112L, this, "loadPrereqPluginsGroupThree:241", cnfex.toString());
					}
				}
				catch (InstantiationException iex) {
					ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupThree:246", iex);
				}
				catch (IllegalAccessException iaex) {
					ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupThree:251", iaex);
				}
				catch (Throwable ex) {
					if (ex instanceof ThreadDeath) {
						throw (ThreadDeath)ex;
					}
					ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupThree:258", ex.toString(), ex);
				}
			}
		}
		catch (Throwable ex2) {
			if (ex2 instanceof ThreadDeath) {
				throw (ThreadDeath)ex2;
			}
			ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupThree:267", ex2.toString(), ex2);
		}
		this.ensureDefaultPrereqsGroupThree();
	}

	/**
	 * Loads every name still in the list with no type filter; if the group loaders ran first on
	 * the same list, only the names they left reach here. Missing classes and instantiation or
	 * access failures are only traced, while any other failure, including one thrown by a plugin's
	 * init, becomes INITIALIZE.
	 */
	protected void loadPlugins(final List pluginClassNames) {
		try {
			final Iterator iter = pluginClassNames.iterator();
			String pluginName;
			Plugin plugin;
			while (iter.hasNext()) {
				pluginName = (String)iter.next();
				try {
					final Class pluginClass = Util.loadClass(pluginName, null, null);
					plugin = (Plugin)pluginClass.newInstance();
					plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
					iter.remove();
					this.addToTables(plugin);
				}
				catch (ClassNotFoundException cnfex) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(4112L, this, "loadPlugins:295", cnfex.toString());
					}
				}
				catch (InstantiationException iex) {
					ORBRas.orbTrcLogger.exception(4104L, this, "loadPlugins:300", iex);
				}
				catch (IllegalAccessException iaex) {
					ORBRas.orbTrcLogger.exception(4104L, this, "loadPlugins:305", iaex);
				}
				catch (Throwable ex) {
					if (ex instanceof ThreadDeath) {
						throw (ThreadDeath)ex;
					}
					ORBRas.orbTrcLogger.trace(4104L, this, "loadPlugins:312", ex.toString(), ex);
					// The outer catch below passes this INITIALIZE on, so the loop stops at the
					// first such failure and the ORB's initialization fails.
					throw new INITIALIZE("Unable to load plugins", 1229124868, CompletionStatus.COMPLETED_NO);
				}
			}
		}
		catch (Throwable ex2) {
			if (ex2 instanceof ThreadDeath) {
				throw (ThreadDeath)ex2;
			}
			if (ex2 instanceof INITIALIZE) {
				throw (INITIALIZE)ex2;
			}
			ORBRas.orbTrcLogger.trace(4104L, this, "loadPlugins:325", ex2.toString(), ex2);
		}
		// Reached only when no INITIALIZE was thrown; ensureDefaults adds nothing.
		this.ensureDefaults();
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(8208L, this, "loadPlugins:333", "All plugins:", this.nameTable.toString());
		}
	}

	// Registers the plugin under the name of every interface implemented along its class hierarchy.
	private void addToTables(final Plugin plugin) {
		final Class cl = plugin.getClass();
		final String className = cl.getName();
		final Hashtable interf = new Hashtable();
		Class superCl = cl;
		while (superCl != null) {
			final Class[] interfaces = superCl.getInterfaces();
			for (int i = 0; i < interfaces.length; ++i) {
				interf.put(interfaces[i].getName(), superCl);
			}
			superCl = superCl.getSuperclass();
		}
		final Enumeration anEnum = interf.keys();
		while (anEnum.hasMoreElements()) {
			final String key = (String)anEnum.nextElement();
			final String value = (String)this.nameTable.get(key);
			// The first plugin for an interface starts entries in both tables; later ones append,
			// keeping names and instances in matching order.
			if (value == null) {
				this.nameTable.put(key, className);
				final Vector vec = new Vector();
				vec.addElement(plugin);
				this.instanceTable.put(key, vec);
			}
			else {
				// For example value "A" plus class B gives "A B"; the same class registered twice
				// appears twice.
				this.nameTable.put(key, value + ' ' + className);
				final Vector vec = (Vector)this.instanceTable.get(key);
				if (vec == null) {
					continue;
				}
				vec.addElement(plugin);
			}
		}
	}

	/**
	 * Returns the live nameTable, not a copy, so callers see later registrations.
	 */
	public Hashtable pluginTable() {
		return this.nameTable;
	}

	/**
	 * Returns the first plugin registered for the interface name, which getPlugin and getInstance
	 * also return, or null when the name has no entry. A null key makes Hashtable.get throw
	 * NullPointerException, which is traced and likewise yields null.
	 */
	public Plugin getElement(final String key) {
		Plugin result = null;
		try {
			final Vector vec = (Vector)this.instanceTable.get(key);
			if (vec != null) {
				result = (Plugin)vec.firstElement();
			}
		}
		catch (Throwable ex) {
			if (ex instanceof ThreadDeath) {
				throw (ThreadDeath)ex;
			}
			ORBRas.orbTrcLogger.trace(4104L, this, "getElement:424", ex.toString(), ex);
		}
		return result;
	}

	/**
	 * Returns the registry's own Vector when present, so changing it changes the registry; an
	 * unknown name gets a fresh empty Vector instead of null.
	 */
	protected Vector getVector(final String key) {
		Vector vec = null;
		try {
			vec = (Vector)this.instanceTable.get(key);
		}
		catch (Throwable ex) {
			if (ex instanceof ThreadDeath) {
				throw (ThreadDeath)ex;
			}
			ORBRas.orbTrcLogger.trace(4104L, this, "getVector:442", ex.toString(), ex);
		}
		if (vec == null) {
			vec = new Vector();
		}
		return vec;
	}

	private void ensureDefaultPrereqsGroupOne() {
	}

	/**
	 * Being public, it may also run outside loadPrereqPluginsGroupTwo. Each default is added only
	 * when nothing is registered under that interface name, and a failing default throws
	 * INITIALIZE rather than leaving the ORB without one.
	 */
	public void ensureDefaultPrereqsGroupTwo() {
		if (this.nameTable.get("com.ibm.CORBA.iiop.ThreadPool") == null) {
			try {
				final Plugin plugin = new ThreadPoolImpl();
				plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
				this.addToTables(plugin);
			}
			catch (Throwable ex) {
				if (ex instanceof ThreadDeath) {
					throw (ThreadDeath)ex;
				}
				ORBRas.orbTrcLogger.trace(4104L, this, "ensureDefaultPrereqsGroupTwo:476", ex.toString(), ex);
				throw new INITIALIZE("Default Prereq Plugins (2) ThreadPool error", 1229124868, CompletionStatus.COMPLETED_NO);
			}
		}
		if (this.nameTable.get("com.ibm.CORBA.transport.ReaderPool") == null) {
			try {
				final Plugin plugin = new ReaderPoolImpl();
				plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
				this.addToTables(plugin);
			}
			catch (Throwable ex) {
				if (ex instanceof ThreadDeath) {
					throw (ThreadDeath)ex;
				}
				ORBRas.orbTrcLogger.trace(4104L, this, "ensureDefaultPrereqsGroupTwo:495", ex.toString(), ex);
				throw new INITIALIZE("Default Prereq Plugins (2) ReaderPool error", 1229124868, CompletionStatus.COMPLETED_NO);
			}
		}
	}

	/**
	 * Same rule as group two for Transport, with TCPTransport as the default.
	 */
	public void ensureDefaultPrereqsGroupThree() {
		if (this.nameTable.get("com.ibm.CORBA.transport.Transport") == null) {
			try {
				final Plugin plugin = new TCPTransport();
				plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
				this.addToTables(plugin);
			}
			catch (Throwable ex) {
				if (ex instanceof ThreadDeath) {
					throw (ThreadDeath)ex;
				}
				ORBRas.orbTrcLogger.trace(4104L, this, "ensureDefaultPrereqsGroupThree:524", ex.toString(), ex);
				throw new INITIALIZE("Default Prereq Plugins (3) TCPTransport error", 1229124868, CompletionStatus.COMPLETED_NO);
			}
		}
	}

	private void ensureDefaults() {
	}

	public Plugin getPlugin(final String key) {
		return this.getElement(key);
	}

	/**
	 * Copies into a new array, so changing the array leaves the registry alone; an unknown name
	 * gives an empty array.
	 */
	public Plugin[] getPlugins(final String key) {
		final Vector vec = this.getVector(key);
		final int size = vec.size();
		final Plugin[] plugins = new Plugin[size];
		for (int i = 0; i < size; ++i) {
			plugins[i] = (Plugin)vec.elementAt(i);
		}
		return plugins;
	}

	public Plugin[] getPlugins() {
		// The set collapses a plugin registered under several interface names into one entry; the
		// array follows HashSet order, not registration order.
		final HashSet set = new HashSet();
		final Iterator iter = this.instanceTable.values().iterator();
		while (iter.hasNext()) {
			final Vector vec = (Vector)iter.next();
			set.addAll(vec);
		}
		return (Plugin[])set.toArray(new Plugin[0]);
	}

	/**
	 * Makes an instance of each named plugin class (no-arg constructor) without initializing it;
	 * initPlugin or initPlugins initializes it later. A class that cannot be found is traced and
	 * skipped; any other failure stops the ORB's initialization.
	 */
	public void instantiatePlugins(final List pluginClassNames) {
		final Iterator iter = pluginClassNames.iterator();
		while (iter.hasNext()) {
			final String pluginName = (String)iter.next();
			try {
				final Plugin plugin = (Plugin)Util.loadClass(pluginName, null, null).newInstance();
				// Uses the same keys addToTables will use once the plugin is initialized, so a
				// lookup by interface name finds the plugin before and after initialization.
				final Iterator keys = interfaceNames(plugin.getClass()).iterator();
				while (keys.hasNext()) {
					final String key = (String)keys.next();
					Vector vec = (Vector)this.unloadedTable.get(key);
					if (vec == null) {
						vec = new Vector();
						this.unloadedTable.put(key, vec);
					}
					vec.addElement(plugin);
				}
			}
			catch (ClassNotFoundException cnfex) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(4112L, this, "instantiatePlugins", cnfex.toString());
				}
			}
			catch (Throwable ex) {
				if (ex instanceof ThreadDeath) {
					throw (ThreadDeath)ex;
				}
				ORBRas.orbTrcLogger.trace(4104L, this, "instantiatePlugins", ex.toString(), ex);
				throw new INITIALIZE("Unable to load plugin " + pluginName, 1229124868, CompletionStatus.COMPLETED_NO);
			}
		}
	}

	/**
	 * The plugins instantiated for the interface name and not yet initialized, or null when none
	 * is.
	 */
	public List getUnloadedInstanceList(final String key) {
		final Vector vec = (Vector)this.unloadedTable.get(key);
		// Returns a copy so that initUnloaded, which removes the plugin from unloadedTable, does
		// not shift the list initPlugin loops over; empty Vectors left by initUnloaded count as
		// none.
		return (vec == null || vec.isEmpty()) ? null : new Vector(vec);
	}

	/**
	 * Initializes the instantiated plugins that implement the interface name. When none is
	 * registered under the name afterwards, the default plugin for it (ThreadPool, ReaderPool,
	 * Transport, GIOP and IIOP channel) is made and initialized.
	 */
	public void initPlugin(final String key) {
		final List list = getUnloadedInstanceList(key);
		if (list != null) {
			for (int i = 0; i < list.size(); ++i) {
				initUnloaded((Plugin)list.get(i));
			}
		}
		// Tested after the unloaded plugins are registered, so a default is made only when none of
		// them registered under the key; any key other than the five listed returns with nothing
		// added.
		if (this.nameTable.get(key) == null) {
			final Plugin plugin;
			if ("com.ibm.CORBA.iiop.ThreadPool".equals(key)) {
				plugin = new ThreadPoolImpl();
			}
			else if ("com.ibm.CORBA.transport.ReaderPool".equals(key)) {
				plugin = new ReaderPoolImpl();
			}
			else if ("com.ibm.CORBA.transport.Transport".equals(key)) {
				plugin = new TCPTransport();
			}
			// The channel framework mode (com.ibm.CORBA.TransportMode=CFW) with no channel plugin
			// listed runs over the ORB's own GIOP and IIOP channel plugins.
			else if ("com.ibm.CORBA.channel.giop.GIOPChannelPlugin".equals(key)) {
				plugin = new GIOPChannelPluginImpl();
			}
			else if ("com.ibm.CORBA.channel.IIOPChannelPlugin".equals(key)) {
				plugin = new IIOPChannelPluginImpl();
			}
			else {
				return;
			}
			try {
				plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
			}
			catch (Throwable ex) {
				if (ex instanceof ThreadDeath) {
					throw (ThreadDeath)ex;
				}
				ORBRas.orbTrcLogger.trace(4104L, this, "initPlugin", ex.toString(), ex);
				throw new INITIALIZE("Default plugin " + key + " error", 1229124868, CompletionStatus.COMPLETED_NO);
			}
			this.addToTables(plugin);
		}
	}

	/**
	 * Initializes every instantiated plugin that is not yet initialized.
	 */
	public void initPlugins() {
		// A HashSet, so a plugin listed under several interface names is initialized once.
		// Collecting first avoids changing unloadedTable's Vectors while iterating over them,
		// because initUnloaded removes from them.
		final HashSet all = new HashSet();
		final Iterator iter = this.unloadedTable.values().iterator();
		while (iter.hasNext()) {
			all.addAll((Vector)iter.next());
		}
		final Iterator plugins = all.iterator();
		while (plugins.hasNext()) {
			initUnloaded((Plugin)plugins.next());
		}
	}

	// Takes the plugin off the unloaded lists, initializes it and registers it.
	private void initUnloaded(final Plugin plugin) {
		// The plugin is removed from every unloaded list before init, so if init throws it is no
		// longer counted as unloaded and is not registered either.
		final Iterator iter = this.unloadedTable.values().iterator();
		while (iter.hasNext()) {
			((Vector)iter.next()).removeElement(plugin);
		}
		try {
			plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
		}
		catch (Throwable ex) {
			if (ex instanceof ThreadDeath) {
				throw (ThreadDeath)ex;
			}
			ORBRas.orbTrcLogger.trace(4104L, this, "initPlugin", ex.toString(), ex);
			throw new INITIALIZE("Unable to initialize plugin " + plugin.getClass().getName(), 1229124868, CompletionStatus.COMPLETED_NO);
		}
		this.addToTables(plugin);
	}

	/**
	 * The first initialized plugin registered under the interface name, or null.
	 */
	public Plugin getInstance(final String key) {
		return this.getElement(key);
	}

	public Plugin[] getInstances(final String key) {
		return this.getPlugins(key);
	}

	public Plugin[] getInstances() {
		return this.getPlugins();
	}

	// The interface names addToTables registers a plugin class under.
	private static List interfaceNames(final Class cl) {
		final List names = new Vector();
		for (Class superCl = cl; superCl != null; superCl = superCl.getSuperclass()) {
			final Class[] interfaces = superCl.getInterfaces();
			for (int i = 0; i < interfaces.length; ++i) {
				// contains keeps each name once, even when a class and its superclass both declare
				// it.
				if (!names.contains(interfaces[i].getName())) {
					names.add(interfaces[i].getName());
				}
			}
		}
		return names;
	}

	public String toString() {
		final Hashtable unloaded = new Hashtable();
		final Enumeration keys = this.unloadedTable.keys();
		while (keys.hasMoreElements()) {
			final Object key = keys.nextElement();
			// Drops the empty Vectors left by initUnloaded so only plugins still awaiting init are
			// shown.
			if (!((Vector)this.unloadedTable.get(key)).isEmpty()) {
				unloaded.put(key, this.unloadedTable.get(key));
			}
		}
		return "PluginRegistry plugins=" + this.nameTable + " not initialized=" + unloaded;
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError so the method can be
	 * called in field initializers and conditional expressions; inside the group loaders that
	 * error reaches the catch-all Throwable and is traced.
	 */
	static Class classForName(final String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
