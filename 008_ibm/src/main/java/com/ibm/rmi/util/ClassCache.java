/*
 * Caches loaded Class objects per class loader, so that repeated look-ups of the same name under
 * the same loader skip Class.forName. Each loader has its own plain hash cache of entries, held in
 * a soft cache over a weak map keyed by loader, while the null loader uses a separate fixed cache.
 * The first thread to resolve a name fills that loader's entry under the entry's lock, and also
 * records the outcome along the parent chain. Look-ups by codebase go through RMIClassLoader and
 * are not cached.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.jtc.orb.map.ObjectFactory;

import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Cache of Class objects keyed by class name and loader. 
 * Classes are added lazily on demand. The loader caches are held
 * in a weak map keyed by the class loader.
 */
public final class ClassCache implements Cache {

    private static final ClassCache INSTANCE = new ClassCache();

    /**
     * Stored in an entry to record that loading failed, so the name is not tried again for that
     * loader; getClass turns it into null.
     */
    private static final Object MISS = CacheMiss.INSTANCE;

    /**
     * Name of this class, appended to the trace when a LinkageError is logged.
     */
    private static final String CLASS =
        ((null == ClassCache.classLiteralClassCache) ? (ClassCache.classLiteralClassCache = lookupClass("com.ibm.rmi.util.ClassCache")) : ClassCache.classLiteralClassCache)
            .getName();

    /**
     * Requires the getClassLoader runtime permission when a security manager is installed; with
     * none installed, it does nothing.
     */
    private static void checkAccess() {
    	SecurityManager sm = System.getSecurityManager();
    	if (null != sm)
    	    sm.checkPermission(new RuntimePermission("getClassLoader"));
    }
    
    /**
     * Returns null rather than throwing when the class cannot be loaded, including a cached
     * earlier failure.
     */
    public static Class get(String className, final ClassLoader clsLoader) {
        if (null == clsLoader) // null loader: check permission
        	checkAccess();
        return INSTANCE.getClass(className, clsLoader);
    }
    
    // entry into the cache by loader, without the permission check
    static Class _get(String className, final ClassLoader clsLoader) {
        return INSTANCE.getClass(className, clsLoader);
    }
    
    // entry into the cache by codebase string
    public static Class get(String className, String codebase) {
        // Not cached: each call asks RMIClassLoader again, and a failed load returns null.
        return INSTANCE.getClass(className, codebase);
    }
    
    private ClassCache() {
        // A null loader uses this cache instead of an entry in cacheCache.
        nullCache = (Cache)PlainCacheFactory.INSTANCE.create();
        cacheCache = CacheFactories.SOFT.create(MapFactories.WEAK, PlainCacheFactory.INSTANCE);
    }
    
    /**
     * Clearing is not supported; callers going through the Cache interface get an exception.
     */
    public void clear() {
        throw new UnsupportedOperationException();
    }
    
    // Cache.get(Object key) takes an array of { className, codebase or loader }
    public Object get(Object key) {
        Object objs[] = (Object[])key;
        if (objs[1] instanceof String )
        	return getClass( (String)objs[0], (String)objs[1]);
        else 
        	return getClass( (String)objs[0], (ClassLoader)objs[1]);
    }
    
    public boolean isEmpty() {
        return cacheCache.isEmpty() && nullCache.isEmpty();
    }
    
    /**
     * Loads each entry once: the entry's lock makes concurrent callers wait, and later callers
     * find the stored value. Example: requester C has parent P, P defines the class, and P's
     * parent is S. C and P get the Class, and S and every ancestor up to the null-loader cache get
     * MISS.
     */
    final Class getClass(final String className, final ClassLoader clsLoader) {
        Object o = getLoaderCache(clsLoader).get(className);
        if(o instanceof FutureEntry) {
            FutureEntry lc = (FutureEntry)o;
            // force 1 thread at a time thru this entry
            synchronized(lc) {
                o = lc.get();
                if(null == o) {
                    o = lc.get(loadClass(className, clsLoader));
                    if(null != clsLoader) {
                        if(MISS == o) {
                            addMiss(className, clsLoader.getParent());
                        } else {
                            ClassLoader cl = ((Class)o).getClassLoader();
                            if(cl != clsLoader)
                                addHit(className, o, cl, clsLoader.getParent());
                            if(null != cl)
                                addMiss(className, cl.getParent());
                        }
                    } 
                }
            }
        }
        // Callers see a cached miss as null.
        if(MISS == o)
            o = null;
        return (Class)o;
    }


    /**
     * Loads with the caller's access control context, so the privileged block grants no more than
     * the caller already has. A malformed codebase, a NullPointerException and a missing class are
     * each traced and yield null.
     */
    final Class getClass(final String className, final String rmiCodebase) {
        Object o = null;
        final AccessControlContext acc = AccessController.getContext();
        return (Class) AccessController.doPrivileged(
            new PrivilegedAction() {
                Class cl = null;
                public Object run() {
                    try {
                        cl = RMIClassLoader.loadClass(rmiCodebase,className);
                    } catch(MalformedURLException e) {
                        ORBRas.orbTrcLogger.exception(4104L, this,
                                "getClass:137", e);
                    } catch(java.lang.NullPointerException e) {
                        ORBRas.orbTrcLogger.exception(4104L, this,
                                "getClass:142", e);
                    } catch(java.lang.ClassNotFoundException e) {
                        ORBRas.orbTrcLogger.exception(4104L, this,
                                "getClass:147", e);
                    } 
                    return cl;
                }}, acc);
    }
    
    /**
     * Calls forName without initializing the class, so static initializers do not run when the
     * cache is filled. Not found, NullPointerException and LinkageError all yield MISS, which
     * getClass then caches for that loader.
     */
    private Object loadClass(String className, ClassLoader clsLoader) {
        Object o = MISS;
        try {
            o = Class.forName(className, false, clsLoader);
        } catch(ClassNotFoundException e) {
            // nothing
        } catch(NullPointerException e) {
        	if(ORBRas.isTrcLogging)
        		ORBRas.orbTrcLogger.trace(4112L,
        								  this, "loadClass:166", className+"cannot be found");
        } catch(LinkageError e) {
        	// Only the error message is logged, not the stack trace
        	String javaLangError = e.toString();
        	ORBRas.orbTrcLogger.trace(8200L, this, "loadClass:172", javaLangError+CLASS);
        }
        return o;
    }
    
    private Cache getLoaderCache(ClassLoader clsLoader) { 
    	// get loader cache 
        return (null == clsLoader) ? nullCache : (Cache) cacheCache.get(clsLoader);
    }

    /**
     * Marks the name as a miss from this loader upward; the recursion stops at the first entry
     * that already holds a value, or after the null-loader cache.
     */
    private void addMiss(String key, final ClassLoader clsLoader) {
        Object o = getLoaderCache(clsLoader).get(key);
        if(o instanceof FutureEntry) {
            FutureEntry lc = (FutureEntry)o;
            synchronized(lc) {
                if(null == lc.get()) { // no result present
                    lc.get(MISS);
                    if (null != clsLoader)
                        addMiss(key, clsLoader.getParent());
                }
            }
        }
    }
    
    /**
     * Stores the found class in each loader's entry from clsLoader upward, until it reaches cl,
     * the defining loader, or the null-loader cache; an entry that already holds a value also
     * stops the walk.
     */
    private void addHit(final String className, final Object o, final ClassLoader cl, final ClassLoader clsLoader) {
        Object o2 = getLoaderCache(clsLoader).get(className);
        if(o2 instanceof FutureEntry) {
            FutureEntry lc = (FutureEntry)o2;
            synchronized(lc) {
                if(null == lc.get()) { 
                    lc.get(o);
                    if (cl != clsLoader && null != clsLoader)
                        addHit(className, o, cl, clsLoader.getParent());
                }
            }
        }
    }
    
    
    /**
     * Holds the Class of ClassCache once it has been looked up by name for CLASS.
     */
    static Class classLiteralClassCache;

    /**
     * Turns a checked ClassNotFoundException into NoClassDefFoundError, which lets static
     * initializers call it without a catch.
     */
    static Class lookupClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    private final Cache nullCache;
    private final Cache cacheCache;
    
    /**
     * A private type, so MISS can never equal a Class returned by any loader.
     */
    private static final class CacheMiss {
        static final Object INSTANCE = new CacheMiss();
    }
    /**
     * Makes the per-loader caches, each a plain cache over a hash map.
     */
    private static final class PlainCacheFactory implements ObjectFactory {
        public static final PlainCacheFactory INSTANCE = new PlainCacheFactory();
        public final Object create() {
            return CacheFactories.PLAIN.create(MapFactories.HASH);
        }
    }
}
