/*
 * Loads ORB plugin classes by name, creates and initialises each one with the ORB, and indexes the
 * instances by the interface names their class hierarchy declares. The three prerequisite loaders
 * each take from the shared name list only the classes assignable to their interfaces and remove
 * them from it, so a later pass such as loadPlugins sees only the names that are left. After each
 * pass a matching ensure method creates a built-in implementation for any required interface still
 * missing from the name index. Lookups read two tables keyed by interface name: nameTable holds
 * the registered class names and instanceTable holds the instances.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.SubcontractInitImpl;
import com.ibm.rmi.iiop.ThreadPoolImpl;
import com.ibm.rmi.transport.ReaderPoolImpl;
import com.ibm.rmi.transport.TCPTransport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class PluginRegistry {
   private ORB orb;
   /**
    * Interface name mapped to the plugin class names registered for it, joined by single spaces in
    * the order they were added.
    */
   private Hashtable nameTable;
   /**
    * Interface name mapped to a Vector of Plugin instances; the first element is what getElement
    * returns.
    */
   private Hashtable instanceTable;
   /**
    * Set once in the static initializer from the cached SubcontractInit class, so group two does
    * not need the lazy check for it.
    */
   private static final Class subcontractClass;
   /**
    * Each of these cached Class fields starts null, is filled by classForName the first time a
    * check needs it, and is then reused.
    */
   static Class subcontractInitClass;
   static Class pmiPluginClass;
   static Class propertyManagerClass;
   static Class threadPoolClass;
   static Class readerPoolClass;
   static Class transportClass;

   public PluginRegistry(ORB orb) {
      this.nameTable = new Hashtable();
      this.instanceTable = new Hashtable();
      this.orb = orb;
   }

   /**
    * Names of classes assignable to neither PMIPlugin nor PropertyManager are left in the list
    * untouched. A failure on one name is logged and the loop moves on to the next.
    */
   protected void loadPrereqPluginsGroupOne(List list) {
      try {
         Iterator iterator = list.iterator();

         while(iterator.hasNext()) {
            String className = (String)iterator.next();

            try {
               Class pluginClass = Util.loadClass(className, (String)null, (ClassLoader)null);
               // Each ternary loads the interface class on first use and stores it in the static
               // cache, so later iterations skip the lookup.
               boolean matches = (pmiPluginClass == null ? (pmiPluginClass = classForName("com.ibm.CORBA.iiop.PMIPlugin")) : pmiPluginClass).isAssignableFrom(pluginClass) || (propertyManagerClass == null ? (propertyManagerClass = classForName("com.ibm.CORBA.iiop.PropertyManager")) : propertyManagerClass).isAssignableFrom(pluginClass);
               if (matches) {
                  Plugin plugin = (Plugin)pluginClass.newInstance();
                  plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
                  // Removing through the iterator keeps later passes over the same list from
                  // creating this class a second time.
                  iterator.remove();
                  this.addToTables(plugin);
               }
            } catch (ClassNotFoundException e) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(4112L, this, "loadPrereqPluginsGroupOne:120", e.toString());
               }
            } catch (InstantiationException e) {
               ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupOne:125", e);
            } catch (IllegalAccessException e) {
               ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupOne:130", e);
            } catch (Throwable e) {
               if (e instanceof ThreadDeath) {
                  throw (ThreadDeath)e;
               }

               ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupOne:137", e.toString(), e);
            }
         }
      } catch (Throwable e) {
         if (e instanceof ThreadDeath) {
            throw (ThreadDeath)e;
         }

         ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupOne:146", e.toString(), e);
      }

      // Runs however the loop ended, including after the outer catch.
      this.ensureDefaultPrereqsGroupOne();
   }

   protected void loadPrereqPluginsGroupTwo(List list) {
      try {
         Iterator iterator = list.iterator();

         while(iterator.hasNext()) {
            String className = (String)iterator.next();

            try {
               Class pluginClass = Util.loadClass(className, (String)null, (ClassLoader)null);
               // Matches any class assignable to SubcontractInit, ThreadPool or ReaderPool; these
               // are the three interfaces ensureDefaultPrereqsGroupTwo fills in.
               boolean matches = subcontractClass.isAssignableFrom(pluginClass) || (threadPoolClass == null ? (threadPoolClass = classForName("com.ibm.CORBA.iiop.ThreadPool")) : threadPoolClass).isAssignableFrom(pluginClass) || (readerPoolClass == null ? (readerPoolClass = classForName("com.ibm.CORBA.transport.ReaderPool")) : readerPoolClass).isAssignableFrom(pluginClass);
               if (matches) {
                  Plugin plugin = (Plugin)pluginClass.newInstance();
                  plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
                  iterator.remove();
                  this.addToTables(plugin);
               }
            } catch (ClassNotFoundException e) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(4112L, this, "loadPrereqPluginsGroupTwo:178", e.toString());
               }
            } catch (InstantiationException e) {
               ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupTwo:183", e);
            } catch (IllegalAccessException e) {
               ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupTwo:188", e);
            } catch (Throwable e) {
               if (e instanceof ThreadDeath) {
                  throw (ThreadDeath)e;
               }

               ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupTwo:195", e.toString(), e);
            }
         }
      } catch (Throwable e) {
         if (e instanceof ThreadDeath) {
            throw (ThreadDeath)e;
         }

         ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupTwo:204", e.toString(), e);
      }

      this.ensureDefaultPrereqsGroupTwo();
   }

   protected void loadPrereqPluginsGroupThree(List list) {
      try {
         Iterator iterator = list.iterator();

         while(iterator.hasNext()) {
            String className = (String)iterator.next();

            try {
               Class pluginClass = Util.loadClass(className, (String)null, (ClassLoader)null);
               // Only Transport implementations are taken here; ensureDefaultPrereqsGroupThree
               // adds TCPTransport when none was registered.
               if ((transportClass == null ? (transportClass = classForName("com.ibm.CORBA.transport.Transport")) : transportClass).isAssignableFrom(pluginClass)) {
                  Plugin plugin = (Plugin)pluginClass.newInstance();
                  plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
                  iterator.remove();
                  this.addToTables(plugin);
               }
            } catch (ClassNotFoundException e) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(4112L, this, "loadPrereqPluginsGroupThree:234", e.toString());
               }
            } catch (InstantiationException e) {
               ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupThree:239", e);
            } catch (IllegalAccessException e) {
               ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupThree:244", e);
            } catch (Throwable e) {
               if (e instanceof ThreadDeath) {
                  throw (ThreadDeath)e;
               }

               ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupThree:251", e.toString(), e);
            }
         }
      } catch (Throwable e) {
         if (e instanceof ThreadDeath) {
            throw (ThreadDeath)e;
         }

         ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupThree:260", e.toString(), e);
      }

      this.ensureDefaultPrereqsGroupThree();
   }

   /**
    * Unlike the prerequisite passes, every remaining name is loaded with no type filter. Any
    * failure other than the three checked reflection exceptions stops the whole pass with
    * INITIALIZE.
    */
   protected void loadPlugins(List list) {
      try {
         Iterator iterator = list.iterator();

         while(iterator.hasNext()) {
            String className = (String)iterator.next();

            try {
               // A loaded class that is not a Plugin fails this cast with ClassCastException,
               // which reaches the Throwable catch and so ends the pass with INITIALIZE.
               Plugin plugin = (Plugin)Util.loadClass(className, (String)null, (ClassLoader)null).newInstance();
               plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
               iterator.remove();
               this.addToTables(plugin);
            } catch (ClassNotFoundException e) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.trace(4112L, this, "loadPlugins:288", e.toString());
               }
            } catch (InstantiationException e) {
               ORBRas.orbTrcLogger.exception(4104L, this, "loadPlugins:293", e);
            } catch (IllegalAccessException e) {
               ORBRas.orbTrcLogger.exception(4104L, this, "loadPlugins:298", e);
            } catch (Throwable e) {
               if (e instanceof ThreadDeath) {
                  throw (ThreadDeath)e;
               }

               ORBRas.orbTrcLogger.trace(4104L, this, "loadPlugins:305", e.toString(), e);
               // This INITIALIZE passes through the outer catch to the caller. Any names after
               // the failing one are not attempted, and ensureDefaults does not run.
               throw new INITIALIZE("Unable to load plugins", 1229124868, CompletionStatus.COMPLETED_NO);
            }
         }
      } catch (Throwable e) {
         if (e instanceof ThreadDeath) {
            throw (ThreadDeath)e;
         }

         // Without this check the INITIALIZE thrown inside the loop would be caught here, only
         // traced, and loading would carry on to ensureDefaults.
         if (e instanceof INITIALIZE) {
            throw (INITIALIZE)e;
         }

         ORBRas.orbTrcLogger.trace(4104L, this, "loadPlugins:318", e.toString(), e);
      }

      this.ensureDefaults();
   }

   // Registers the plugin under the name of every interface directly implemented by its class hierarchy.
   private void addToTables(Plugin plugin) {
      Class currentClass = plugin.getClass();
      String pluginName = currentClass.getName();
      // Keys collect interface names across the whole hierarchy, so an interface declared by both
      // a class and its superclass registers the plugin only once. For example, if X extends Y
      // implements A and Y implements A and B, the keys are A and B.
      Hashtable interfaceTable = new Hashtable();

      while(currentClass != null) {
         // getInterfaces returns only the interfaces each class declares itself, not their
         // superinterfaces, so a plugin is not indexed under an interface it reaches only through
         // another interface.
         Class[] interfaces = currentClass.getInterfaces();

         for(int i = 0; i < interfaces.length; ++i) {
            interfaceTable.put(interfaces[i].getName(), currentClass);
         }

         // The walk ends after java.lang.Object, whose superclass is null.
         currentClass = currentClass.getSuperclass();
      }

      Enumeration keys = interfaceTable.keys();

      while(keys.hasMoreElements()) {
         String interfaceName = (String)keys.nextElement();
         String existingNames = (String)this.nameTable.get(interfaceName);
         if (existingNames == null) {
            this.nameTable.put(interfaceName, pluginName);
            Vector instances = new Vector();
            instances.addElement(plugin);
            this.instanceTable.put(interfaceName, instances);
         } else {
            // With p.One already registered, adding p.Two stores "p.One p.Two" for that interface.
            this.nameTable.put(interfaceName, existingNames + ' ' + pluginName);
            Vector instances = (Vector)this.instanceTable.get(interfaceName);
            if (instances != null) {
               instances.addElement(plugin);
            }
         }
      }

   }

   /**
    * Returns the registry's own table, so a caller's changes to it affect the later default
    * checks, which read this table.
    */
   public Hashtable pluginTable() {
      return this.nameTable;
   }

   /**
    * Returns the first instance registered for the interface name, or null when none is
    * registered.
    */
   public Plugin getElement(String name) {
      Plugin plugin = null;

      try {
         Vector instances = (Vector)this.instanceTable.get(name);
         if (instances != null) {
            plugin = (Plugin)instances.firstElement();
         }
      } catch (Throwable e) {
         if (e instanceof ThreadDeath) {
            throw (ThreadDeath)e;
         }

         ORBRas.orbTrcLogger.trace(4104L, this, "getElement:409", e.toString(), e);
      }

      return plugin;
   }

   /**
    * Never returns null. An empty Vector made here is not stored, while an existing one is
    * returned as the same object the registry keeps.
    */
   protected Vector getVector(String name) {
      Vector instances = null;

      try {
         instances = (Vector)this.instanceTable.get(name);
      } catch (Throwable e) {
         if (e instanceof ThreadDeath) {
            throw (ThreadDeath)e;
         }

         ORBRas.orbTrcLogger.trace(4104L, this, "getVector:427", e.toString(), e);
      }

      if (instances == null) {
         instances = new Vector();
      }

      return instances;
   }

   /**
    * Empty, so no built-in PMIPlugin or PropertyManager is ever added.
    */
   private void ensureDefaultPrereqsGroupOne() {
   }

   /**
    * Each required interface is checked by name in nameTable. If the list supplied only a
    * ThreadPool, SubcontractInitImpl and ReaderPoolImpl are added here. The first default that
    * fails to build or initialise throws INITIALIZE, and the defaults after it are not tried.
    */
   public void ensureDefaultPrereqsGroupTwo() {
      if (this.nameTable.get("com.ibm.CORBA.iiop.SubcontractInit") == null) {
         try {
            Plugin plugin = new SubcontractInitImpl();
            plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
            this.addToTables(plugin);
         } catch (Throwable e) {
            if (e instanceof ThreadDeath) {
               throw (ThreadDeath)e;
            }

            ORBRas.orbTrcLogger.trace(4104L, this, "ensureDefaultPrereqsGroupTwo:462", e.toString(), e);
            throw new INITIALIZE("Default Prereq Plugins (2) Subcontract error", 1229124868, CompletionStatus.COMPLETED_NO);
         }
      }

      if (this.nameTable.get("com.ibm.CORBA.iiop.ThreadPool") == null) {
         try {
            Plugin plugin = new ThreadPoolImpl();
            plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
            this.addToTables(plugin);
         } catch (Throwable e) {
            if (e instanceof ThreadDeath) {
               throw (ThreadDeath)e;
            }

            ORBRas.orbTrcLogger.trace(4104L, this, "ensureDefaultPrereqsGroupTwo:480", e.toString(), e);
            throw new INITIALIZE("Default Prereq Plugins (2) ThreadPool error", 1229124868, CompletionStatus.COMPLETED_NO);
         }
      }

      if (this.nameTable.get("com.ibm.CORBA.transport.ReaderPool") == null) {
         try {
            Plugin plugin = new ReaderPoolImpl();
            plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
            this.addToTables(plugin);
         } catch (Throwable e) {
            if (e instanceof ThreadDeath) {
               throw (ThreadDeath)e;
            }

            ORBRas.orbTrcLogger.trace(4104L, this, "ensureDefaultPrereqsGroupTwo:499", e.toString(), e);
            throw new INITIALIZE("Default Prereq Plugins (2) ReaderPool error", 1229124868, CompletionStatus.COMPLETED_NO);
         }
      }

   }

   /**
    * Adds the TCP transport when no Transport was registered; a failure is traced and rethrown as
    * INITIALIZE.
    */
   public void ensureDefaultPrereqsGroupThree() {
      if (this.nameTable.get("com.ibm.CORBA.transport.Transport") == null) {
         try {
            Plugin plugin = new TCPTransport();
            plugin.init((com.ibm.CORBA.iiop.ORB)this.orb);
            this.addToTables(plugin);
         } catch (Throwable e) {
            if (e instanceof ThreadDeath) {
               throw (ThreadDeath)e;
            }

            ORBRas.orbTrcLogger.trace(4104L, this, "ensureDefaultPrereqsGroupThree:528", e.toString(), e);
            throw new INITIALIZE("Default Prereq Plugins (3) TCPTransport error", 1229124868, CompletionStatus.COMPLETED_NO);
         }
      }

   }

   /**
    * Empty, so loadPlugins adds nothing after its loop.
    */
   private void ensureDefaults() {
   }

   /**
    * Turns the checked ClassNotFoundException into NoClassDefFoundError so it can be called inside
    * expressions and the static initializer. In the loader loops that error is caught by the
    * Throwable handlers.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static {
      // If SubcontractInit cannot be found, initialising this class fails, so the registry cannot
      // be used at all.
      subcontractClass = subcontractInitClass == null ? (subcontractInitClass = classForName("com.ibm.CORBA.iiop.SubcontractInit")) : subcontractInitClass;
   }
}
