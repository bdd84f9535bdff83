package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class JDKClassLoader
{
  private final static String thisClass = "com.ibm.rmi.util.JDKClassLoader";

  /** Gives the latest user-defined class loader on the calling thread's stack. */
  public interface LoaderRetriever {
    ClassLoader get();
  }

  /**
   * Run under doPrivileged, it returns a LoaderRetriever backed by LoaderRetrieverFactory's latest
   * retriever.
   */
  public static final PrivilegedAction getLatestLoaderRetrieverAction = new PrivilegedAction() {
    public Object run() {
      final com.ibm.rmi.util.LoaderRetriever latest = LoaderRetrieverFactory.ACCESS_ACTION.run().getLatest();
      return new LoaderRetriever() {
        public ClassLoader get() {
          return latest.getUserDefinedLoader();
        }
      };
    }
  };

  /**
   * Stays null when the method cannot be found, is not static, or the lookup is denied; loading
   * then falls back to the stub's loader or null.
   */
  private static Method latestLoaderMethod = null;

  static {
    // Looked up once; privileged because setAccessible may need permission under a security
    // manager.
    try {
      latestLoaderMethod =
        (Method) AccessController.doPrivileged(
                   new PrivilegedAction() {
                     public Object run() {
                       return getMethodLatestUserDefinedLoader();
                     }
                   }
                 );
    }
    catch (SecurityException se) {
      // latestLoaderMethod stays null, so no user defined loader is looked up
    ORBRas.orbTrcLogger.exception(4104L,
                                  thisClass,
                                  "<clinit>:78",
                                  se);
    }
  }



  public static Method getMethodLatestUserDefinedLoader() {

    Method m = null;

    try {
      Class c = Class.forName("java.io.ObjectInputStream");
      // The null parameter array selects the no-argument overload.
      m = c.getDeclaredMethod("latestUserDefinedLoader",(Class[])null);

      // Validate that the method is static.
      int modifiers = m.getModifiers();
      // invoke below passes no target object, which works only for a static method.
      if (! Modifier.isStatic(modifiers)) {
        m = null;
      } else if ( ! Modifier.isPublic(modifiers) ) {
        // Not public, so access must be allowed...
        m.setAccessible(true);
      }
    }
    catch (ClassNotFoundException nfe) {
      m = null;
    ORBRas.orbTrcLogger.exception(4104L,
                                  thisClass,
                                  "getMethodLatestUserDefinedLoader:113",
                                  nfe);
    }
    catch (NoSuchMethodException nse) {
      m = null;
    ORBRas.orbTrcLogger.exception(4104L,
                                  thisClass,
                                  "getMethodLatestUserDefinedLoader:122",
                                  nse);
    }
    catch (RuntimeException re) {
      // The JDK's java.io is not open to this module (no --add-opens java.base/java.io).
      m = null;
    ORBRas.orbTrcLogger.exception(4104L,
                                  thisClass,
                                  "getMethodLatestUserDefinedLoader:129",
                                  re);
    }

    return m;
  }



  private static ClassLoader latestUserDefinedLoader() {
    // This is the latest user defined class loader, not latest non-null
    ClassLoader cl = null;

    if (latestLoaderMethod != null) {
      try {
        // Null target is valid because only a static method is ever stored.
        cl = (ClassLoader) latestLoaderMethod.invoke(null,(Object[])null);
      }
      // If the invocation fails, the class loader stays null.
      catch (Exception e) {
        cl = null;
      ORBRas.orbTrcLogger.exception(4104L,
                                    thisClass,
                                    "latestUserDefinedLoader:143",
                                    e);
      }
    }

    return cl;
  }


  public static Class loadClass(Class providedStub,
                                String codebaseList,
                                boolean securityChecksPassed)
    throws ClassNotFoundException
  {
    // the third argument is ignored
    return loadClass(providedStub, codebaseList);
  }



  /* Loads the named class through the stub's class loader if a stub is
   * provided, otherwise through the latest user defined class loader.
   */
  public static Class loadClass(Class providedStub, String codebaseList)
    throws ClassNotFoundException
  {
    // codebaseList is used as the class name given to Class.forName.
    if (codebaseList == null)
      throw new NullPointerException("Attempted to load null class");
    
    // An empty name is rejected before any loader is consulted.
    if (codebaseList.length() == 0) {
      throw new ClassNotFoundException("Attempted to load non-existent class");
    }
    
    Class loadedClass = null;
    ClassLoader classLoader = null;

    if (providedStub != null) {
      // A stub from the bootstrap loader yields null here, and Class.forName then searches the
      // bootstrap loader.
      classLoader = providedStub.getClassLoader();
    } else {
      // May be null, which likewise means the bootstrap loader.
      classLoader = latestUserDefinedLoader();
    }
    
    // The class is loaded without being initialized.
    loadedClass = Class.forName(codebaseList, false, classLoader);
    
    return loadedClass;
  }


}
