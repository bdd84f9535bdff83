package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.ConcurrentCache;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.jtc.orb.map.ObjectFactory;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 *
 * Cache of loaded classes.
 * 
 */
public final class ClassCache implements Cache {
    
    /**
     * The single ClassCache instance, which is never garbage collected.
     */
    private static final ClassCache INSTANCE = new ClassCache();
    
    /**
     * Instance indicating that a previous call to Class.forName failed
     * to load the class. 
     */
    private static final Object MISS = CacheMiss.INSTANCE;
    
    /**
     * name for trace purposes
     */
    private static final String CLASS = ClassCache.class.getName();
    
    /**
     * CacheMiss can never be garbage collected.
     */
    private static final class CacheMiss {
        static final Object INSTANCE = new CacheMiss();
    }
    
    /**
     * A ClassCacheKey identifies the class loader from which a class is to
     * be loaded.  The ClassCacheKey maintains only a WeakReference to
     * the class loader so that the class loader can be garbage collected
     * no matter how many classes are loaded by it.
     */
    private static final class ClassCacheKey extends WeakReference {
        /** Name of the class loader's class */
        private final String classLoaderName;
        /** To be cached for performance reasons*/
        private int hashCode;
        
        ClassCacheKey(ClassLoader classLoader) {
            // Registering the key with the queue lets the GC enqueue it once its class loader has
            // been collected.
            super(classLoader, queue);   
            classLoaderName = classLoader.getClass().getName();
            // The hash is computed once, so it stays the same after the loader is cleared and
            // get() returns null.
            hashCode = System.identityHashCode(classLoader) + classLoaderName.hashCode();
        }
        
        public int hashCode() {
            return hashCode;
        }
        
        public boolean equals(Object object) {
            ClassLoader cl1 = (ClassLoader)get();
            // The argument is assumed to be another ClassCacheKey; any other type throws
            // ClassCastException.
            ClassLoader cl2 = (ClassLoader)((ClassCacheKey)object).get();
            // Two keys are equal only while both loaders are still reachable and are the same
            // instance. A cleared key is equal to nothing, not even itself.
            if ((cl1 == null) || (cl2 == null) || (cl1 != cl2)) {
                return false;
            }
            return true;
        }
    }
    
    /**
     * Keys are added to the ReferenceQueue by the GC
     */
    private static final ReferenceQueue queue = new ReferenceQueue();
    
    /**
     * Removes any ClassCacheKeys from the cache of class loaders which
     * are now eligible for garbage collection.
     */
    private void clearQueue() {
        ClassCacheKey ref = (ClassCacheKey)queue.poll();
        while (null != ref) {
            cacheCache.remove(ref);      
            ref = (ClassCacheKey)queue.poll();
        }
    }   
    
    /** 
     * Check for an added SecurityManager.
     * 
     * @throws SecurityException if the test fails.
     */
    private static void checkAccess(String className) {
        SecurityManager s = System.getSecurityManager();
        if (s != null) {
            // Look for the last '.', as in:
            //     a.b.c.Foo => a.b.c
            // If there is no '.' then the class is in the default
            // package, and there is no package access set for the
            // default package.
            int dot = className.lastIndexOf('.');
            // A name with no '.' is in the default package and is not checked.
            if (dot != -1) {
                s.checkPackageAccess(className.substring(0, dot));
            }
        }  
    }
    
    /**
     * Access to the ClassCache singleton for use with a given class loader.
     * 
     * <p>If the classLoader argument is not null, no package access check is made.
     * 
     * @param classLoader  class loader to use when loading the class, or null
     * 
     * @throws SecurityException if the SecurityManager does not allow access to
     * the package argument.
     */
    public static Class get(String className, ClassLoader classLoader) {
        // Only a null loader gets the package check here. Class.forName with a null loader uses
        // the bootstrap loader.
        if (null == classLoader) {
            checkAccess(className);
        }
        return INSTANCE.getClass(className, classLoader);
    }
    
    /**
     * 
     * Access to the singleton without the package access check. 
     */
    static Class _get(String className, ClassLoader classLoader) {
        // No package check is made, even for a null loader; callers in this package must check for
        // themselves.
        return INSTANCE.getClass(className, classLoader);
    }
    
    /**
     * Simpler access using an IIOP style class load defined by 
     * <code>javax.rmi.CORBA.Util.loadClass(String name, String codebase)</code>
     * 
     * <p>The class is loaded through the RMIClassLoader.
     * 
     * @param className name of class to load.
     * @param codebase  if the classname is not on the system classpath, a code
     * base (one or more URLs separated by spaces) from which the class may be 
     * loaded.
     * 
     * @throws SecurityException if the SecurityManager does not allow access to
     * the package argument.
     */
    public static Class get(String className, String codebase) {
        checkAccess(className);
        return INSTANCE.getClass(className, codebase);
    }
    
    /**
     * Private; use the static accessors.
     */
    private ClassCache() { }   
   
    /**
     * Empties the cache, which is currently not allowed.
     * 
     * @throws UnsupportedOperationException
     */
    public void clear() {
        // The shared instance lives for the life of the JVM and cannot be emptied.
        throw new UnsupportedOperationException();  
    }
    
    /**
     * Handy accessor:  key[0] is the class name, key[1] is String codebase or class loader.
     */
    public Object get(Object key) {
        Object[] k = (Object[])key;
        // A null k[1] is not a String, so it takes the class loader path and uses nullCache.
        if (k[1] instanceof String) {
            return getClass((String)k[0], (String)k[1]);
        } else {
            return getClass((String)k[0], (ClassLoader)k[1]);
        }
    }
    
    public boolean isEmpty() {
        return cacheCache.isEmpty() && nullCache.isEmpty();
    }
    
    /**
     * Returns the class loadable using simple Class.forName("name") class loading
     * rules, or null if the class is not loadable.
     * 
     * <p>Method returns null only by catching exceptions thrown by Class.forName().
     */
    final Class getClass(String className, ClassLoader classLoader) {
        // Each loader has its own cache, so the same name can map to different classes under
        // different loaders.
        ConcurrentCache loaderCache = getLoaderCache(classLoader);
        Object cacheEntry = loaderCache.get(className);
        
        /* if class was ever there, then it was or is being added */
        if (cacheEntry instanceof Cache.FutureEntry) {
            Cache.FutureEntry entry = (Cache.FutureEntry)cacheEntry;
            // Locking the entry means only one thread loads a given name for a given loader.
            // Threads that arrive later wait here, then find the value already set and skip
            // loading.
            synchronized(entry) {
                cacheEntry = entry.get();
                /* was class in fact added by original finder */
                if (null == cacheEntry) {
                   /* not so, do the class loading with newly acquired lock */
                    cacheEntry = entry.get(loadClass(className, classLoader));
                    
                    /* first thread to get lock passes the result on to the parent caches */
                    if (null != classLoader) {
                        if (MISS == cacheEntry) {
                            // A name this loader cannot find is recorded as a miss in each
                            // ancestor's cache, from the parent up.
                            addMiss(className, classLoader.getParent());
                        } else {
                            ClassLoader loader = ((Class)cacheEntry).getClassLoader();
                        
                            /* redundant to bother if entry is in this cache */
                            if (loader != classLoader) {
                                // The class was defined by an ancestor, so the hit is recorded
                                // from the parent up to and including that defining loader.
                                addHit(className, cacheEntry, loader, classLoader.getParent());
                            }
                        }
                    }
                }                
            }
        } 
        
        // Callers never see MISS; an unloadable class comes back as null.
        if (MISS == cacheEntry) {
            cacheEntry = null;
        }
        
        return (Class)cacheEntry;      
    }
    
    /**
     * Get class provided code base 
     */
    final Class getClass(final String className, final String codebase)  {
        Class returnClass = null;
        // The caller's context limits the load, so a codebase is used only as far as the caller may.
        final AccessControlContext acc = AccessController.getContext();
        return (Class)AccessController.doPrivileged( 
            new PrivilegedAction() {

                private Class cl = null;
            
                public Object run()  {
                    try {
                        cl = RMIClassLoader.loadClass(codebase, className);
                    } catch (MalformedURLException mux) {
                        Trc.ffdc(mux, CLASS,"getClass:205");
                    } catch (NullPointerException npe) {
                        Trc.ffdc(npe, CLASS,"getClass:207");
                    } catch (ClassNotFoundException cnfx) {    
                        Trc.info(CLASS, "ClassNotFoundException in RMIClassLoader.loadClass");
                    }
                    return cl;
                }

            }, acc
        );
    }

    private Object loadClass(String className, ClassLoader loader) {
        Object result = MISS;
        try {
            // Passing false means static initializers are not run during lookup.
            result = Class.forName(className, false, loader);
        } catch (ClassNotFoundException x) {
            /* ignore and return MISS */
        } catch (NullPointerException x) {
            // class name is null
            Trc.info(className, "cannot be found", CLASS, "loadClass:230");
        } catch (LinkageError x) {
            // A class that fails to link is cached as MISS, just like one that is not found.
            Trc.ffdc(x.toString(), CLASS, "loadClass:234");
        }
        return result;
    }
    /**
     * @param classLoader  class loader in use, possibly null
     * @return hash table for use with given class loader
     */
    private ConcurrentCache getLoaderCache(ClassLoader classLoader) {
       return (null == classLoader) ?
                nullCache : 
                (ConcurrentCache)cacheCache.get(new ClassCacheKey(classLoader));
    }
    
    /**
     * Add MISS entry to cache, and for all cases where there is a parent that recognizes
     * the class name, add MISS there as well, all the way up the chain.
     */
    private void addMiss(String className, ClassLoader missLoader) {
        ConcurrentCache loader = getLoaderCache(missLoader);
        Object casheEntry = loader.get(className);
        
        /* added if and only if an entry already exists */
        if (casheEntry instanceof Cache.FutureEntry) {
            Cache.FutureEntry entry = (Cache.FutureEntry)casheEntry;
            synchronized(entry) {
            /* only if no value is there already */;
               if (null == entry.get()) {
                   /* insert a miss */;
                   entry.get(MISS);
                   // The recursion ends after the null-loader cache has been filled.
                   if (null != missLoader) { 
                       /* keep going up the chain */
                       addMiss(className, missLoader.getParent());
                   }
               }
            }
        }
    }
    
    /**
     * Add entry at name to all class loaders starting with one that did not hit and
     * continuing up the chain until the loader that loaded the class is reached.
     */
    private void addHit(String className, Object entry, ClassLoader loader, ClassLoader child) {
        ConcurrentCache childCache = getLoaderCache(child);
        Object casheEntry = childCache.get(className);
        
        /* added if and only if an entry already exists */
        if (casheEntry instanceof Cache.FutureEntry) {
            Cache.FutureEntry cacheEntry = (Cache.FutureEntry)casheEntry;
            synchronized(cacheEntry) {
              /* only if no value is there already */;
               if (null == cacheEntry.get()) {
                   /* insert the hit */;
                   cacheEntry.get(entry);
                   
                   /* keep going while the loader that loaded the class has not been reached */
                   if (loader != child && null != child) { 
                       /* keep going up the chain */
                       addHit(className, entry, loader, child.getParent());
                   }
               }
            }
        }

    }
    /**
     * Class cache used when no class loader is supplied.
     */
    private final ConcurrentCache nullCache = PlainCacheFactory.INSTANCE.create();
    
    /**
     * Each user loader is a key in this cache, mapping to that loader's class cache.
     */
    private final ConcurrentCache cacheCache = CacheFactories.CONCURRENT_SOFT.create(
            MapFactories.CONCURRENT_HASH, PlainCacheFactory.INSTANCE);
    
    /**
     * Builds the plain per-loader class caches: one for nullCache, and one for each loader key in
     * cacheCache.
     */
    private static final class PlainCacheFactory implements ObjectFactory {
        public static final PlainCacheFactory INSTANCE = new PlainCacheFactory();
        
        public final ConcurrentCache create() {
            return CacheFactories.CONCURRENT_PLAIN.create(MapFactories.CONCURRENT_HASH);
        }
        
    }
}
