package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ReflectPermission;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;

/**
 * Creates the LoaderRetriever used to find the latest user-defined class loader.
 *
 */
public final class LoaderRetrieverFactory {
    
  private static final String CLASS = LoaderRetrieverFactory.class.getName();
  
    /**
     * The instance is built inside doPrivileged, so setAccessible in createLatest runs with this
     * class's own permissions.
     */
    private static final LoaderRetrieverFactory INSTANCE =
        (LoaderRetrieverFactory)(AccessController.doPrivileged(new CreateAction()));
    
    /**
     * 
     * Use PrivilegedAction to create the instance.
     *
     */
    private static final class CreateAction implements PrivilegedAction {
        
        CreateAction() { }

        /* (non-Javadoc)
         * @see java.security.PrivilegedAction#run()
         */
        public Object run() {
            return new LoaderRetrieverFactory();
        }
        
    }
    
    /**
     * Checks the suppressAccessChecks permission and returns the singleton.
     */
    public static final PrivilegedAction<LoaderRetrieverFactory> ACCESS_ACTION = new AccessAction();

    private static final class AccessAction implements PrivilegedAction<LoaderRetrieverFactory> {
        /**
         * The retriever can hold a Method made accessible with setAccessible, so callers must
         * themselves hold suppressAccessChecks.
         */
        private static final Permission accessPermission = new ReflectPermission("suppressAccessChecks");

        AccessAction() { }

        public LoaderRetrieverFactory run() {
            SecurityManager securityManager = System.getSecurityManager();
            if (null != securityManager) {
                securityManager.checkPermission(accessPermission);
            }
            return INSTANCE;
        }
    }

  /**
   * A null parameter array selects the no-argument method.
   */
  private static final Class[] PARAMS = null;

    
    /**
     * 
     * LoaderRetrieverFactory is a singleton created inside a PrivilegedAction;
     * access to it is guarded by a permission check in ACCESS_ACTION.
     * 
     * The latest LoaderRetriever is chosen as follows:
     * 1.  Use the static method com.ibm.oti.vm.ORBVMHelpers.LatestUserDefinedLoader if available.
     * 2.  Otherwise use java.io.ObjectInputStream.latestUserDefinedLoader.
     * 3.  If neither method can be retrieved, use the slower LoaderRetriever that walks up
     *     the call stack and returns the first class loader it finds.
     * 4.  The resulting LoaderRetriever will be returned to any client that calls getLatest()  
     */
    private LoaderRetrieverFactory() {
        latestLoaderRetriever = createLatest();
    }
    
    /**
     * Return a static Method with setAccessible() called if necessary,
     * or null if none can be used.
     *
     */
    private final Method getAccessibleLoaderMethod(String className, String loaderMethod) {
        Method result = null;
        try {
            Class clazz = Class.forName(className);
            result = clazz.getDeclaredMethod(loaderMethod, PARAMS);
            
            int mod = result.getModifiers();
            // A non-static method is rejected because it is always invoked with a null target.
            if (!Modifier.isStatic(mod)) {
                result = null;
            } else if (!Modifier.isPublic(mod)) {
                // A static method that is not public is used only after setAccessible(true).
                result.setAccessible(true);
            }
        } catch (Exception x) {
            // Any failure (class absent, no such method, or a security check) yields null, so the
            // next choice is tried.
            result = null;
            Trc.warn(x, CLASS, "getAccessibleLoaderMethod:73");
        }
        return result;
    }
    
    private final LoaderRetriever createLatest() {
        Method m = getAccessibleLoaderMethod("com.ibm.oti.vm.ORBVMHelpers", "LatestUserDefinedLoader"); 
        if (null == m) {
            m = getAccessibleLoaderMethod("java.io.ObjectInputStream", "latestUserDefinedLoader");
        }
        if (null == m) {
            return new SlowLatestUserDefinedLoaderRetriever();
        }
        return new UserDefinedLoaderByMethodRetriever(m);
    }
    
    /**
     * A null class gives the shared latest retriever. Otherwise a new retriever is made that
     * searches the stack from that class's frame.
     */
    final LoaderRetriever create(Class specifiedPosition) {
        LoaderRetriever result = latestLoaderRetriever;
        if (null != specifiedPosition) {
            result = new UserDefinedLoaderFromClassRetriever(specifiedPosition);
        } 
        return result;
    }
    
    /**
     * This is the returned LoaderRetriever.
     */
    private final LoaderRetriever latestLoaderRetriever;
    
    public final LoaderRetriever getLatest() { 
        return latestLoaderRetriever;
    }
    
    /**
     * A LoaderRetriever that calls a static method returning the user defined loader.
     *
     */
    private static final class UserDefinedLoaderByMethodRetriever implements LoaderRetriever {
        private static final String CLASS = UserDefinedLoaderByMethodRetriever.class.getName();
        /**
         * Static method returning the loader, made accessible if necessary. 
         */
        private final Method method;
        
        /**
         * The loader method takes no arguments.
         */

          private static final Object[] ARGS = null;
        
          public UserDefinedLoaderByMethodRetriever(Method method) {
              this.method = method;
          }

        /* (non-Javadoc)
         * @see com.ibm.rmi.util.LoaderRetriever#getUserDefinedLoader()
         */

          public ClassLoader getUserDefinedLoader() {
              ClassLoader result = null;
              try {
                  // The null argument array calls the method with no arguments.
                  Object obj = method.invoke(null, ARGS);
                  result = (ClassLoader)obj;
              } catch (Exception x) {
                  // Any failure, including a result that is not a ClassLoader, is logged and
                  // returns null.
                  Trc.ffdc(x, CLASS, "getUserDefinedLoader:222");
              }
              return result;
          }    
    }
    
    private static abstract class AbstractSlowLoaderByContextRetriever implements LoaderRetriever {
        
        protected abstract int getStartingDepth(Class[] classes);
        
        /* (non-Javadoc)
         * @see com.ibm.rmi.util.LoaderRetriever#getUserDefinedLoader()
         */
        public final ClassLoader getUserDefinedLoader() {
            // Index 0 of the class context is ContextRetriever itself; later entries are callers,
            // nearest first.
            Class[] context = ContextRetriever.INSTANCE.getContext();
            ClassLoader result = null;
            
            /* search for a loader starting at this position from the top of the stack
             */
            int startingPosition = getStartingDepth(context);
            
            /* return the first one found
             */
            for (int i=startingPosition; i<context.length; ++i) {
                // A null loader stands for the bootstrap loader and is skipped. If no class has a
                // loader, the result is null.
                result = context[i].getClassLoader();
                if (null != result) {
                    break;
                }
            }
            return result;
        }
        
        private static final class ContextRetriever extends SecurityManager {
            /**
             * Constructing a SecurityManager subclass can require the createSecurityManager
             * permission, so it is done in doPrivileged.
             */
            final static ContextRetriever INSTANCE = (ContextRetriever)AccessController.doPrivileged(new CreateAction());

            private static final class CreateAction implements PrivilegedAction {
    
                CreateAction() { }
    
                /* (non-Javadoc)
                 * @see java.security.PrivilegedAction#run()
                 */

                  public Object run() {
                      return new ContextRetriever();
                  }

            }
    
            Class[] getContext() {
                return super.getClassContext();
            }
        }

    }
    
    private static final class UserDefinedLoaderFromClassRetriever 
    extends AbstractSlowLoaderByContextRetriever {
        private final Class startingClass;
        
        UserDefinedLoaderFromClassRetriever(Class startingClass) {
            this.startingClass = startingClass;
        }
        
        protected int getStartingDepth(Class[] classes) {
            // The search starts at 1 to skip ContextRetriever. If startingClass is not found,
            // length is returned, the search loop never runs, and the result is null.
            for (int i=1; i<classes.length; ++i) {
                if (startingClass == classes[i]) {
                    return i;
                }
            }
            return classes.length;
        }
    }

    private static final class SlowLatestUserDefinedLoaderRetriever 
    extends AbstractSlowLoaderByContextRetriever {
        
       

        SlowLatestUserDefinedLoaderRetriever() { }
        
        /**
         * Skips the first entry of the class context and searches from there.
         */
        protected final int getStartingDepth(Class[] classes) {
            // Skipping index 0 leaves ContextRetriever out of the search.
            return 1;
        }
    }
}
