/*
 * Remembers the result of resolving a class, so that matches can decide whether a new look-up
 * would resolve to the same class. Classes and loaders are held through weak references, so a
 * record stops matching once they are collected. Null values are replaced by private markers held
 * strongly, which keeps "was null" apart from "was collected". isCompatible applies similar
 * loader-ancestry rules to a live class without any stored record.
 */
package com.ibm.rmi.util;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Records a class together with the codebase, repository ID and class
 * loaders it was resolved under, so that a later look-up can tell whether
 * it would resolve to the same class.
 */
public final class ClassInfo
{
    ////////////////////////////////////////////////////////////////////////////
    // Globals
    ////////////////////////////////////////////////////////////////////////////

    private static final ClassLoader NULL_CL = NULL_CL_CLASS.getInstance();
    /**
     * Shared strong reference for a null loader, so a stored null loader reads back as NULL_CL and
     * never as null.
     */
    private static final Reference   NULL_CL_REF = new StrongReference(NULL_CL);
    /**
     * Marker for a class that could not be found; it is the private NULL_CLASS_TYPE, so no real
     * look-up result equals it.
     */
    static final Class NULL_CLASS;

    /**
     * A missing class here surfaces as NoClassDefFoundError during class initialization.
     */
    static
    {
        if (null == ClassInfo.classLiteralNullClassType)
            ClassInfo.classLiteralNullClassType = lookupClass("com.ibm.rmi.util.ClassInfo$NULL_CLASS_TYPE");

        NULL_CLASS = ClassInfo.classLiteralNullClassType;
    }

    /**
     * Must come after the static block above, because static initializers run in text order and
     * NULL_CLASS is still null before that block.
     */
    static final Reference NULL_CLASS_REF = new StrongReference(NULL_CLASS);
    
    static final String thisClassName = "com.ibm.rmi.util.ClassInfo";

    /**
     * Set once at class initialization under doPrivileged; latestUserDefinedLoader asks it again
     * on every call.
     */
    private static JDKClassLoader.LoaderRetriever latestLoaderRetriever;

    static
    {
        latestLoaderRetriever = (JDKClassLoader.LoaderRetriever) AccessController.doPrivileged(JDKClassLoader.getLatestLoaderRetrieverAction);
    }   

    ////////////////////////////////////////////////////////////////////////////
    // Instance data
    ////////////////////////////////////////////////////////////////////////////

    private Reference actualTypeRef;
    /**
     * A null expected type is stored as NULL_CLASS, so matches compares it with a given type that
     * has been substituted the same way.
     */
    private Reference expectedTypeRef;
    private String    codebase;
    private String    repID;

    // A context loader is just a user defined loader which was the value of
    // the Thread.getContextClassLoader call, so having both is slightly
    // redundant, but it doesn't hurt to have it.
    private Reference preferredLoaderRef;
    private Reference userLoaderRef;
    private Reference contextLoaderRef;
    /**
     * Taken from actualType's defining loader; a bootstrap-defined class or a null actualType both
     * store NULL_CL here.
     */
    private Reference actualLoaderRef;

    ////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////

    public ClassInfo
    (
        Class       actualType,
        Class       expectedType,
        String      codebase,
        String      repID,
        ClassLoader preferredLoader
    )
    {
        setActualType(actualType);
        setExpectedType(expectedType);
        this.codebase  = codebase;
        this.repID     = repID;
        setPreferredLoader(preferredLoader);
        // The latest user-defined loader and the context loader are captured from the constructing
        // thread, and matches compares them with the values current at its own call.
        setLatestUserDefinedLoader(latestUserDefinedLoader());
        setContextLoader(Thread.currentThread().getContextClassLoader());

        // The actual loader is taken from the actual class, if there is one.
        setActualLoader((actualType == null) ? 
                        null : actualType.getClassLoader());
    }

    /**
     * False only when the constructor got a null actual type; a collected class reads back as
     * null, which is not NULL_CLASS, so it still counts as findable.
     */
    public boolean isActualClassFindable()
    {
        return (getActualType() != NULL_CLASS);
    }

    /**
     * Codebase and repository ID must be equal, with null matching only null. After that, the
     * recorded class must pass the type test, and its loader must be bootstrap or an ancestor of
     * the given preferred loader. Failing that, the user-defined and context loaders are tried in
     * turn, each only while the earlier loaders match the recorded ones. A collected class or
     * loader never matches.
     */
    public boolean matches
    (
        Class       givenActualType,
        String      givenCodebase,
        String      givenRepID,
        ClassLoader givenPreferredLoader
    )
    {
        // First do the codebases and RepositoryIDs involved.  They must
        // match exactly, or it isn't a match.
        if( ((codebase != null) && (!codebase.equals(givenCodebase))) ||
            ((codebase == null) &&  (givenCodebase != null))          )
            return false;

        if( ((repID != null) && (!repID.equals(givenRepID))) ||
            ((repID == null) && (givenRepID != null))          )
            return false;   

        // Substitute null classes and loaders with markers so that they
        // can be compared.
        givenActualType = substituteIfNull(givenActualType);
        givenPreferredLoader = substituteIfNull(givenPreferredLoader);

        ClassLoader latestUserDefinedClassLoader =
            substituteIfNull(latestUserDefinedLoader());
        ClassLoader contextClassLoader = 
            substituteIfNull(Thread.currentThread().getContextClassLoader());

        Class            actualClass   = getActualType();         
        Class            expectedClass = getExpectedType();
        ClassLoader      preferred     = getPreferredLoader();
        ClassLoader      user          = getUserLoader();
        ClassLoader      context       = getContextLoader();
        ClassLoader      actual        = getActualLoader();

        // The actual class has been garbage collected.
        if (actualClass == null)
        {
            return false;
        }
        // An unfindable class only matches a look-up made under the same
        // loaders and for the same expected type.
        else if (actualClass == NULL_CLASS)
        {
            // Example: a failed look-up recorded with expected type Foo is reused only when a
            // later look-up passes Foo as the given type under the same three loaders.
            if ((preferred == givenPreferredLoader) &&
                (user == latestUserDefinedClassLoader)     &&
                (context == contextClassLoader)          &&
                (expectedClass == givenActualType))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if ((givenActualType != NULL_CLASS) && (!givenActualType.isAssignableFrom(actualClass)))
        {
            return false;
        }
        // The actual loader has been garbage collected.
        else if (actual == null)
        {
            return false;
        }
        // The actual class came from the bootstrap loader.
        else if (actual == NULL_CL)
        {
            return true;
        }
        else if (isAncestor(actual, givenPreferredLoader))
        {
            return true;
        }
        else if (givenPreferredLoader == preferred)
        {
            if (isAncestor(actual, latestUserDefinedClassLoader))
            {
                return true;
            }
            if (latestUserDefinedClassLoader == user)
            {
                if (isAncestor(actual, contextClassLoader))
                {
                    return true;
                }
                if (contextClassLoader == context)
                {
                    return true;
                }
            }
        }

        return false;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Helpers
    ////////////////////////////////////////////////////////////////////////////

    private static ClassLoader substituteIfNull(ClassLoader loader) {
        return ((loader == null) ? NULL_CL : loader);
    }
    
    /**
     * Null maps to the shared NULL_CL reference; any other loader is held weakly, so a collected
     * loader later reads back as null.
     */
    private static Reference createClassLoaderRef(ClassLoader loader) {
        return ((loader == null) ? NULL_CL_REF : new WeakReference(loader));
    }

    private static Class substituteIfNull(Class aClass)
    {
        return ((aClass == null) ? NULL_CLASS : aClass);
    }

    private static Reference createClassRef(Class aClass) {
        return ((aClass == null) ? NULL_CLASS_REF : new WeakReference(aClass));
    }
    
    /**
     * Checks a live class against the current loaders: a null expectedClass skips the type test,
     * and the loader test tries preferred, then context, then the latest user-defined loader.
     * possessorClass must not be null.
     */
    public static boolean isCompatible(Class possessorClass, Class expectedClass, ClassLoader preferredLoader)
    {
        // the possessor must be assignable to the expected class, if any

        if(expectedClass != null) 
            if (!expectedClass.isAssignableFrom(possessorClass))
            return false;

        // a class from the bootstrap loader is always compatible
        ClassLoader possessorLoader = possessorClass.getClassLoader();
        if (possessorLoader == null) return true;

        // otherwise its loader must be an ancestor of the preferred,
        // context or latest user defined loader
        if(isAncestor(possessorLoader, preferredLoader))
        {
            return true;
        }

        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

        if(isAncestor(possessorLoader, contextClassLoader))
        {
            return true;
        }

        ClassLoader userClassLoader = latestUserDefinedLoader();

        if(isAncestor(possessorLoader, userClassLoader))
        {
            return true;
        }
        return false;
    }

    public Class getActualClass()
    {
        Class result = getActualType();
        return (result == NULL_CLASS) ? null : result;
    }

    /**
     * True when parent is child or appears on child's getParent chain; the walk stops at null or
     * NULL_CL, and the final test catches both being null or both NULL_CL. Example: child C has
     * parent P, which has the bootstrap parent; isAncestor(P, C) is true, but isAncestor(NULL_CL,
     * C) is false, since getParent yields null, not NULL_CL.
     */
    private static boolean isAncestor(ClassLoader parent, ClassLoader child)
    {
        // Walk up from the child until the parent or the end of the chain
        // is reached.  NULL_CL is only compared directly.
        while ((child != NULL_CL) && (child != null)) 
        {
             
            if (child == parent)
            {
                return true;
            }
            else
            {
                child = child.getParent();
            }
        }

        if (parent == child)
        {
            return true;
        }
        else return false;
    }

    /**
     * Queried afresh on each call; nothing is cached in this class.
     */
    private static ClassLoader latestUserDefinedLoader()
    {
        return latestLoaderRetriever.get();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Accessors
    ////////////////////////////////////////////////////////////////////////////

    private void setActualLoader(ClassLoader loader)
    {
        actualLoaderRef = createClassLoaderRef(loader);
    }

    /**
     * Null here means the weakly held loader was collected; a loader that was null when recorded
     * reads back as NULL_CL.
     */
    private ClassLoader getActualLoader()
    {
        return (ClassLoader)(actualLoaderRef.get());
    }

    private void setPreferredLoader(ClassLoader loader)
    {
        preferredLoaderRef = createClassLoaderRef(loader);
    }

    private ClassLoader getPreferredLoader()
    {
        return (ClassLoader)(preferredLoaderRef.get());
    }

    private void setLatestUserDefinedLoader(ClassLoader loader)
    {
        userLoaderRef = createClassLoaderRef(loader);
    }

    private ClassLoader getUserLoader()
    {
        return (ClassLoader)(userLoaderRef.get());
    }

    private void setContextLoader(ClassLoader loader)
    {
        contextLoaderRef = createClassLoaderRef(loader);
    }

    private ClassLoader getContextLoader()
    {
        return (ClassLoader)(contextLoaderRef.get());
    }

    private void setActualType(Class type)
    {
        actualTypeRef = createClassRef(type);
    }

    /**
     * Null means the class was collected; NULL_CLASS means it was null when recorded.
     */
    private Class getActualType()
    {
        return (Class)(actualTypeRef.get());
    }

    private void setExpectedType(Class type)
    {
        expectedTypeRef = createClassRef(type);
    }

    private Class getExpectedType()
    {
        return (Class)(expectedTypeRef.get());       
    }

    /**
     * Same conversion as ClassCache.lookupClass, used by the static block that sets NULL_CLASS.
     */
    static Class lookupClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Filled by the first static block with the Class of NULL_CLASS_TYPE.
     */
    static Class classLiteralNullClassType;

    /**
     * Never instantiated; only its Class object is used, as NULL_CLASS.
     */
    private static final class NULL_CLASS_TYPE
    {
    }

    /**
     * Its single instance stands for the null loader; it is created in doPrivileged because, under
     * a security manager, the ClassLoader constructor checks the createClassLoader permission.
     */
    private static final class NULL_CL_CLASS extends ClassLoader
    {
        private static final ClassLoader instance = (ClassLoader)AccessController.doPrivileged(
            new PrivilegedAction()
            {
                public Object run()
                {
                    return new NULL_CL_CLASS();
                }
            });

        private static ClassLoader getInstance()
        {
            return instance;
        }
    }

    /**
     * Passes null to WeakReference and keeps the referent in its own strong field, so get never
     * returns null for the markers and garbage collection never clears them.
     */
    private static final class StrongReference extends WeakReference {

        StrongReference(Object referent) {
            super(null);
            this.referent = referent;
        }

        public Object get() {
            return referent;
        }

        private Object referent;
    }
}
