package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.MPIdentityHashtable;
import com.ibm.rmi.util.Utility;

import java.io.NotSerializableException;
import java.lang.reflect.Constructor;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;
import javax.transaction.InvalidTransactionException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

public class UtilDelegateImpl implements javax.rmi.CORBA.UtilDelegate {

    static final String thisClassName = "com.ibm.CORBA.iiop.UtilDelegateImpl";

    private static KeepAlive keepAlive = null;

    private static MPIdentityHashtable exportedServants = new MPIdentityHashtable(31);

    private static ValueHandlerImpl valueHandlerSingleton = new ValueHandlerImpl();

    /**
     * Used by copyObject(s) methods to determine if pass by reference is the default
     */
    private static boolean haveDelegate = false;
    private static UtilDelegate utilDelegate = null;

    public UtilDelegateImpl() {
    } // ctor

    /**
     * mapSystemException - Maps a SystemException to it's exact RemoteException
     * 
     * @param ex
     *            The giving SystemException to be mapped.
     * 
     * @return The RemoteException that maps to it, or a RemoteException if the exception can't be mapped.
     *         UnexpectedException if an unexpected exception occurred.
     */
    public final RemoteException mapSystemException(SystemException ex) {
        // First, handle the only case that requires checking the nested exception.
        if (ex instanceof UnknownException) {
            // UnknownException is the only mapping that looks at the nested exception instead of
            // the CORBA type.
            Throwable novelException = ((UnknownException) ex).originalEx;

            if (novelException instanceof Error) {
                return new ServerError("Error occurred in server thread", (Error) novelException);
            }

            // Must precede the Exception test, since RemoteException is an Exception.
            if (novelException instanceof RemoteException) {
                return new ServerException("RemoteException occurred in server thread", (Exception) novelException);
            }

            // fillInStackTrace replaces the original stack trace with the current one. The
            // exception is thrown to the caller, not returned.
            if (novelException instanceof RuntimeException) {
                novelException.fillInStackTrace();
                throw (RuntimeException) novelException;
            }

            if (novelException instanceof Exception) {
                return new UnexpectedException("Exception occurred in server thread", (Exception) novelException);
            }

            return new RemoteException("Throwable occurred in server thread", novelException);
        } // endif

        // Get the simple name (dropping the package) of the system exception.
        String fullname = ex.getClass().getName();
        // For example, org.omg.CORBA.MARSHAL gives "MARSHAL".
        String shortname = fullname.substring(fullname.lastIndexOf('.') + 1);

        String completionStatus;
        // Any value other than yes or no maps to "Maybe".
        switch (ex.completed.value()) {
        case CompletionStatus._COMPLETED_YES:
            completionStatus = "Yes";
            break;

        case CompletionStatus._COMPLETED_NO:
            completionStatus = "No";
            break;

        default:
            completionStatus = "Maybe";
            break;
        } // endswitch

        // For example, COMM_FAILURE with minor 16 and completed NO gives "CORBA COMM_FAILURE 0x10
        // No". A negative minor prints as eight two's-complement hex digits, so -1 gives
        // "ffffffff".
        String message = new StringBuffer().append("CORBA ").append(shortname).append(" 0x").append(Integer.toHexString(ex.minor))
                        .append(" ").append(completionStatus).toString();

        if (ex instanceof TRANSACTION_ROLLEDBACK) {
            // This exception type is built from the message alone, so the original is attached
            // through detail.
            RemoteException result = new TransactionRolledbackException(message);
            result.detail = ex;
            return result;
        } // endif

        if (ex instanceof COMM_FAILURE) {
            return new MarshalException(message, ex);
        } // endif

        if (ex instanceof INV_OBJREF) {
            RemoteException result = new NoSuchObjectException(message);
            result.detail = ex;
            return result;
        } // endif

        if (ex instanceof NO_PERMISSION) {
            return new AccessException(message, ex);
        } // endif

        if (ex instanceof MARSHAL) {
            return new MarshalException(message, ex);
        } // endif

        if (ex instanceof OBJECT_NOT_EXIST) {
            RemoteException result = new NoSuchObjectException(message);
            result.detail = ex;
            return result;
        } // endif

        if (ex instanceof TRANSACTION_REQUIRED) {
            RemoteException result = new TransactionRequiredException(message);
            result.detail = ex;
            return result;
        } // endif

        if (ex instanceof INVALID_TRANSACTION) {
            RemoteException result = new InvalidTransactionException(message);
            result.detail = ex;
            return result;
        } // endif

        // Only BAD_PARAM with this minor code is reported as a NotSerializableException carrying
        // ex's message. Both cases become MarshalException.
        if (ex instanceof BAD_PARAM) {
            Exception t = ex;
            // OMG minor code for an object that is not Java serializable
            if (ex.minor == 1330446342) {
                t = new java.io.NotSerializableException(ex.getMessage());
            }

            return new MarshalException(message, t);
        }

        // Every type not listed above falls through to the subclass hook. Any throwable from the
        // hook except ThreadDeath is logged and swallowed, leaving the generic RemoteException.
        RemoteException remoteEx = null;
        try {
            remoteEx = mapSystemExceptionExtra(message, ex);
        } catch (Throwable t) {
            if (t instanceof ThreadDeath) {
                throw (ThreadDeath) t;
            }
            if (t instanceof Exception) {
                ORBRas.orbTrcLogger.exception(4104L, this, "mapSystemException:232", (Exception) t);
            } else {
                ORBRas.orbTrcLogger.trace(4104L, this, "mapSystemException:236", t.getMessage(), t);
            }
        }

        if (remoteEx == null) {
            remoteEx = new RemoteException(message, ex);
        } else {
            // detail is always overwritten with the original SystemException, whatever the hook
            // set.
            remoteEx.detail = ex;
        }

        return remoteEx;
    } // mapSystemException

    /**
     * This is an extra method to mapSystemException specific to a derived ORB. This is called after it tries its best to map the exception in
     * mapSystemException so that no code is duplicated.
     * 
     */
    protected RemoteException mapSystemExceptionExtra(String message, SystemException ex) {
        return null;
    }

    /**
     * writeAny - Narrow an object down to it's rpc.Remote derivative and write it into a org.omg.CORBA.portable.OutputStream. null is written
     * if obj is null.
     * 
     * @param out
     *            The stream to write the object in.
     * @param obj
     *            The object to be narrowed and written.
     */
    public final void writeAny(org.omg.CORBA.portable.OutputStream out, Object obj) {
        // CDROutputStream has its own path; any other stream gets a generic Any built from the
        // ORB.
        if (out instanceof com.ibm.rmi.iiop.CDROutputStream) {
            ((com.ibm.rmi.iiop.CDROutputStream) out).writeAnyOpt(obj);
        } else {
            org.omg.CORBA.ORB orb = out.orb();
            Any any = orb.create_any();

            obj = Utility.autoConnect(obj, orb, false);
            if (obj == null) {
                // A null object is sent as an Any carrying only the abstract base TypeCode.
                any.type(com.ibm.rmi.iiop.CDROutputStream.abstractBaseTC);
            } else if (obj instanceof org.omg.CORBA.Object) {
                any.insert_Object((org.omg.CORBA.Object) obj);
            } else {
                // Objects that are neither CORBA objects nor Serializable fail here with
                // ClassCastException.
                any.insert_Value((java.io.Serializable) obj);
            }

            out.write_any(any);
        } // endif
    } // writeAny

    /**
     * readAny - Read an object from a org.omg.CORBA.portable.InputStream.
     * 
     * @param in
     *            The stream to read the object from.
     */
    public final Object readAny(org.omg.CORBA.portable.InputStream in) {
        if (in instanceof com.ibm.rmi.iiop.CDRInputStream) {
            return ((com.ibm.rmi.iiop.CDRInputStream) in).readAnyOpt();
        } else {
            Any any = in.read_any();

            // Only tk_objref is taken as an object reference; every other kind is extracted as a
            // value.
            return any.type().kind().value() == TCKind._tk_objref ? (Object) any.extract_Object() : (Object) any.extract_Value();
        } // endif
    } // readAny

    /**
     * writeRemoteObject - Narrow an object down to it's rpc.Remote derivative and write it into a org.omg.CORBA.portable.OutputStream. null is
     * written if obj is null.
     * 
     * @param out
     *            The stream to write the object in.
     * @param obj
     *            The object to be narrowed and written.
     */
    public final void writeRemoteObject(org.omg.CORBA.portable.OutputStream out, Object obj) {
        // Fails with ClassCastException if autoConnect does not yield a CORBA Object.
        out.write_Object((org.omg.CORBA.Object) Utility.autoConnect(obj, out.orb(), false));
    } // writeRemoteObject

    /**
     * writeAbstractObject - Narrow an object down to (org.omg.CORBA.Object or rpc.Remote) derivative and write it into an
     * org.omg.CORBA_2_3portable.OutputStream. null is written if obj is null.
     * 
     * @param out
     *            The stream to write the object in.
     * @param obj
     *            The object to be narrowed and written.
     */
    public final void writeAbstractObject(OutputStream out, Object obj) {
        // out must be a CORBA_2_3 OutputStream, or the cast below fails.
        obj = Utility.autoConnect(obj, out.orb(), false);
        ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(obj);
    } // writeAbstractObject

    /**
     * registerTarget - Register a Tie with it's Remote target.
     */
    public final void registerTarget(javax.rmi.CORBA.Tie tie, Remote target) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "registerTarget:399", (tie == null) ? null : tie.getClass(),
                      (target == null) ? null : target.getClass());
        }

        // Locking is per target, so concurrent calls for different targets proceed independently.
        exportedServants.lock(target);
        try {
            // A target that is already registered keeps its first Tie; the new tie is not stored and
            // gets no target.
            if (lookupTie(target) == null) {
                exportedServants.put(target, tie);
                tie.setTarget(target);
                // The keep-alive thread runs only while at least one servant is exported.
                synchronized (UtilDelegateImpl.class) {
                    if (keepAlive == null) {
                        startKeepAliveThread();
                    }
                }
            } // endif
        } finally {
            exportedServants.unlock(target);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "registerTarget:428");
        }

    } // registerTarget

    /**
     * unexportObject - Deactivate a Tie from it's ORB and its target Remote server object, and remove it from our exportedServants hash table.
     */
    public final void unexportObject(Remote target) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "unexportObject:446", (target == null) ? null : target.getClass());
        }

        exportedServants.lock(target);

        Tie tie = lookupTie(target);
        if (tie != null) {
            // The entry is removed before the Tie is purged and deactivated, so lookups under this
            // lock no longer find it.
            exportedServants.remove(target);
            Utility.purgeStubForTie(tie);
            Utility.purgeTieAndServant(tie);
            // BAD_OPERATION from setTarget or deactivate is ignored, so cleanup still reaches the
            // keep-alive check.
            try {
                tie.setTarget(null);
                tie.deactivate();
            } catch (BAD_OPERATION ex) {
            } // ignored
            // The last unexport stops the keep-alive thread; an unknown target changes nothing.
            if (exportedServants.isEmpty()) {
                stopKeepAliveThread();
            }
        } // endif
        exportedServants.unlock(target);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "unexportObject:473");
        }

    } // unexportObject

    /**
     * Get the tie registered for the given target.
     */
    public final Tie getTie(Remote target) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "getTie:488", (target == null) ? null : target.getClass());
        }

        exportedServants.lock(target);
        try {
            return lookupTie(target);
        } finally {
            exportedServants.unlock(target);
        }
    }

    /**
     * Callers hold the lock on target.
     */
    private Tie lookupTie(Remote target) {

        Tie tie = (Tie) exportedServants.get(target);
        // A Tie may itself be registered as the Remote target.
        if (tie == null && target instanceof Tie && exportedServants.contains(target)) {
            tie = (Tie) target;
        } // endif

        return tie;
    }

    /**
     * createValueHandler - Create a ValueHandler.
     */
    public final ValueHandler createValueHandler() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "createValueHandler:529");
        }

        // The singleton is shared by all instances and is rebound to whichever delegate called
        // last; doPassByReference reads it back.
        valueHandlerSingleton.setUtilDelegate(this);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "createValueHandler:536");
        }

        return valueHandlerSingleton;
    } // createValueHandler

    /**
     * getCodebase - Obtain the codebase location from which this stub class can be obtained.
     * 
     * @param stubClass
     *            The class to obtain its location.
     * 
     * @return The location of the class.
     */

    public final String getCodebase(Class stubClass) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "createValueHandler:554", stubClass);
        }

        String cb = JDKBridge.getCodebase(stubClass);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "createValueHandler:561", cb);
        }

        return cb;

    } // getCodebase

    /**
     * loadClass - Load the class indicated by className from codebase.
     * 
     * @param className
     *            The name of the class to load.
     * @param codebase
     *            The location (codebase) of the class to load.
     * @param classLoader
     *            The ClassLoader of the class. This is only used if the codebase is null. In which case the class is loaded as if that
     *            ClassLoader caused the load. null means to try the bootstrap ClassLoader and if the class can't be loaded, then proceed as
     *            if supplied classLoader was specified.
     * 
     * @return The class to load.
     * 
     * @exception ClassNotFoundException
     *                If the class can not be loaded.
     */

    public Class loadClass(String className, String codebase, ClassLoader classLoader) throws ClassNotFoundException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "loadClass:587", className, codebase);
        }

        return JDKBridge.loadClass(className, codebase, classLoader);

    } // loadClass

    /**
     * isLocal - Determines if the object is being served by an object in the same process/address space.
     * 
     * @param stub
     *            The stub to check against.
     * 
     * @return true if the stub is running in the same process, and false otherwise.
     * 
     * @exception RemoteException
     *                The object could not be contacted for the locality check.
     */

    public final boolean isLocal(javax.rmi.CORBA.Stub stub) throws RemoteException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "isLocal:611", (stub == null) ? null : stub.getClass());
        }

        try {
            boolean isLocal = stub._is_local();

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "isLocal:620", String.valueOf(isLocal));
            }

            return isLocal;
        } catch (SystemException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "isLocal:628", ex);

            throw Util.mapSystemException(ex);
        }
    } // isLocal

    /**
     * wrapException - Wraps a Throwable into what it's remote exception.
     * 
     * @param originalEx
     *            The exception to wrap.
     * 
     * @return The appropriate wrapping.
     */

    public final RemoteException wrapException(Throwable originalEx) {
        // Must come first, because SystemException is a RuntimeException and would otherwise be
        // thrown by the test below.
        if (originalEx instanceof SystemException) {
            return mapSystemException((SystemException) originalEx);
        } // endif

        if (originalEx instanceof Error) {
            return new ServerError("Error occurred in server thread", (Error) originalEx);

        } // endif

        if (originalEx instanceof RemoteException) {
            return new ServerException("RemoteException occurred in server thread", (Exception) originalEx);

        } // endif

        // Unchecked exceptions are thrown to the caller, not returned.
        if (originalEx instanceof RuntimeException) {
            throw (RuntimeException) originalEx;

        } // endif

        // Only the toString text survives; the original is not attached as a cause.
        return new UnexpectedException(originalEx.toString());
    } // wrapException

    /**
     * copyObjects - copies an array of objects. Array as well as objects in the array are copied through ORB marshal streams.
     * 
     * @param obj
     *            The objects to copy.
     * @param orb
     *            The ORBImpl used for a marshal stream.
     * 
     * @exception RemoteException
     *                the copy exception.
     * 
     * @return a copy of the array.
     */
    public final Object[] copyObjects(Object obj[], org.omg.CORBA.ORB orb) throws RemoteException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "copyObjects:686");
        }

        // A null array or ORB is rejected here, while copyObjectsByProxy returns a null array
        // unchanged.
        if (obj == null || orb == null) {
            throw new NullPointerException("Null reference encountered in copyObjects (1)");

        } // endif

        boolean copyByProxy = false;
        if (orb instanceof com.ibm.rmi.corba.ORB) {
            copyByProxy = ((com.ibm.rmi.corba.ORB) orb).getCopyObjectProxyFlag();
        } // endif

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "copyObjects:699", "copyByProxy=" + copyByProxy);
        }

        // With the ORB's copy-object proxy flag set, the caller gets the same array, uncopied.
        if (copyByProxy) {
            return obj;
        }

        else { // normal, non-proxy based marshalling
               // Handle with inefficient stream-based copy.
            return copyObjectsByProxy(obj, orb, null);

        } // endif
    } // copyObjects

    /**
     * copyObject - copies an object through ORB marshal streams.
     * 
     * @param obj
     *            The objects to copy.
     * @param orb
     *            The ORBImpl used for a marshal stream.
     * 
     * @return a copy of the object.
     * 
     * @exception RemoteException
     */
    public final Object copyObject(Object obj, org.omg.CORBA.ORB orb) throws RemoteException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "copyObject:729", (obj == null) ? null : obj.getClass());
        }

        // A null obj is allowed and comes back as null; only a null ORB is rejected.
        if (orb == null) {
            throw new java.lang.NullPointerException("Null reference encountered in copyObjects (2)");

        } // endif

        boolean copyByProxy = false;
        if (orb instanceof com.ibm.rmi.corba.ORB) {
            copyByProxy = ((com.ibm.rmi.corba.ORB) orb).getCopyObjectProxyFlag();
        } // endif

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "copyObject:743", "copyByProxy=" + copyByProxy);
        }

        // With the flag set, the same object is returned uncopied.
        if (copyByProxy) {
            return obj;
        } else { // normal, non-proxy based marshalling
                 // Handle with inefficient stream-based copy.
            return copyObjectByProxy(obj, orb, null, null);
        } // endif
    } // copyObject

    /**
     * Method to be overriden in a derived class which implements pass by reference. Called by UtilDelegateImpl.copyObjects(Object obj[],
     * org.omg.CORBA.ORB orb). Called to determine if pass by reference is the default. Here it is far from it.
     * 
     * @return False.
     */

    protected boolean passByReference(Object obj, org.omg.CORBA.ORB orb) {
        // Always false here, so every eligible value is copied.
        return false;
    } // passByReference

    /**
     * Start the keep alive thread.
     */
    protected void startKeepAliveThread() {
        // Created inside doPrivileged, so thread creation is not limited by the permissions of the
        // code that exported the servant.
        keepAlive = (KeepAlive) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new KeepAlive();
            }
        });

        keepAlive.start();

    } // startKeepAliveThread

    /**
     * Quit and destroy the keep alive thread.
     */
    protected void stopKeepAliveThread() {
        // keepAlive must be non-null here; it is cleared so the next export starts a new thread.
        keepAlive.quit();
        keepAlive = null;
    } // stopKeepAliveThread

    /**
     * Finds the delegate once, through the ValueHandler that createValueHandler bound to it, and
     * caches the result. Later changes to the installed delegate are not seen. Without a delegate,
     * everything is copied.
     */
    private static boolean doPassByReference(Object obj, org.omg.CORBA.ORB orb) {
        boolean passByRef;
        if (!haveDelegate) {
            ValueHandler vh = Util.createValueHandler();
            if (vh instanceof ValueHandlerImpl) {
                utilDelegate = ((ValueHandlerImpl) vh).getUtilDelegate();
            } // endif

            haveDelegate = true;
        } // endif

        if (utilDelegate != null) {
            // Assumes the delegate held by the ValueHandlerImpl extends this class, whose
            // passByReference subclasses override.
            passByRef = ((UtilDelegateImpl) utilDelegate).passByReference(obj, orb);
        } else {
            passByRef = false;
        } // endif

        return passByRef;
    } // doPassByReference

    /**
     * Reads the public field "value" reflectively. A class without such a field makes this throw,
     * and callers turn that into a MarshalException. The result decides whether both _write and
     * _read are skipped, so the write and read sides must ask the same object.
     */
    private static boolean hasNullValue(final Object obj) throws Exception {

        // a non serializable instance of Streamable may contain a null value;
        // when this occurs, the nested stream write and read operations
        // must be skipped and base streamable/tie hook read/write
        // operations must be used instead;
        // the null write case is handled by _write() in most cases
        // (in which no write should be done);
        // the null read case must be detected explicitly by skipping
        // the nested stream read operation
        return AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                return obj.getClass().getField("value").get(obj);
            }
        }) == null;
    }

    /**
     * copyObjectsByProxy - copies an array of objects. Array as well as objects in the array are copied through ORB marshal streams.
     * 
     * @param obj
     *            The objects to copy.
     * @param orb
     *            The ORBImpl used for a marshal stream.
     * @param loader
     *            The ClassLoader to use when copying. If null, underlying call stack will be used.
     * 
     * @exception RemoteException
     *                the copy exception.
     * 
     * @return a copy of the array.
     */
    public static Object[] copyObjectsByProxy(Object obj[], org.omg.CORBA.ORB orb, ClassLoader loader) throws RemoteException {
        // No reuse array, so Streamable copies are always fresh instances.
        return copyObjectsByProxy(obj, orb, loader, null);
    } // copyObjectsByProxy

    /**
     * copyObjectsByProxy - copies an array of objects. Array as well as objects in the array are copied through ORB marshal streams.
     * 
     * @param obj
     *            The objects to copy.
     * @param orb
     *            The ORBImpl used for a marshal stream.
     * @param loader
     *            The ClassLoader to use when copying. If null, underlying call stack will be used.
     * @param reuse
     *            Optional non-null array of objects to reuse during the copy.
     * 
     * @exception RemoteException
     *                the copy exception.
     * 
     * @return a copy of the array.
     */
    public static Object[] copyObjectsByProxy(Object obj[], org.omg.CORBA.ORB orb, ClassLoader loader, Object[] reuse)
                throws RemoteException {
        // A null array comes back as null; an empty Object[] comes back as the same array.
        if (obj == null) {
            return obj;
        } // endif

        boolean hasStrings = false;
        org.omg.CORBA_2_3.portable.OutputStream out = null;
        try {
            // Elements are written back into obj with values of other types, so an array whose
            // component type is not Object is first swapped for one made through
            // ExtendedSystem.newArray with Object as the element class. An Object[] argument is
            // modified in place and returned.
            if (obj.getClass().getComponentType() != objectClass) {
                Object copy[] = obj;
                obj = (Object[]) ExtendedSystem.newArray(objectClass, copy.length, copy);
                System.arraycopy(copy, 0, obj, 0, obj.length);
            } // endif
              // First part of copying involves marshalling all Serializable objects
              // and streamable-based Remote objects.
            for (int i = 0; i < obj.length; i++) {
                Object tmp = obj[i];

                if (tmp == null) {
                    // If the array element is null then don't process it.
                } else if (tmp instanceof SystemException) {
                    if (tmp instanceof UnknownException) {
                        Throwable originalEx = ((UnknownException) tmp).originalEx;
                        // Rebuilt around the same originalEx instance; the nested throwable itself
                        // is not copied.
                        obj[i] = new UnknownException(originalEx);
                    } else {
                        // The copy needs a public constructor taking a String. Only the message,
                        // minor code and completion status carry over.
                        try {
                            SystemException tmpse = (SystemException) tmp;
                            Class exception_classs[] = { stringClass };
                            Constructor exc_constructor = tmpse.getClass().getConstructor(exception_classs);
                            Object arglist2[] = { tmpse.getMessage() };
                            SystemException ecopy = (SystemException) exc_constructor.newInstance(arglist2);
                            ecopy.minor = tmpse.minor;
                            ecopy.completed = tmpse.completed;
                            obj[i] = ecopy;
                        } catch (Exception ex) {
                            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "copyObjectsByProxy:916", ex);

                            throw new UnexpectedException(obj.toString());
                        }
                    } // endif
                } else if (tmp instanceof Remote) {
                    // Remote elements are replaced in the array by the autoConnect result and are
                    // not marshalled.
                    obj[i] = Utility.autoConnect(tmp, orb, true);

                } else if (tmp instanceof String) {
                    // Strings are marshalled separately after the other values.
                    hasStrings = true;

                } else if (tmp instanceof org.omg.CORBA.Object) {
                    // Not going to impact marshalling mechanism so just copy reference.
                    continue;

                } else if (loader != null || !doPassByReference(tmp, orb)) {
                    // Marshal unless the object is passed by reference.
                    if (out == null) {
                        out = (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
                    } // endif

                    if (obj[i] instanceof java.io.Serializable) {
                        out.write_value((java.io.Serializable) obj[i]);

                    } else if (!hasNullValue(tmp)) {
                        ((org.omg.CORBA.portable.Streamable) obj[i])._write(out);

                    } // endif
                } // endif
            } // endfor

            // Second phase of copying--read the marshalled objects back
            // in the order they were written.
            if (out != null) {
                // Strings are written only after every other marshalled value, and only when some
                // other element already opened the stream. An array holding only Strings, nulls
                // and references comes back with the same String instances.
                if (hasStrings) {
                    for (int i = 0; i < obj.length; i++) {
                        // All the String elements get serialized back to back.
                        if (obj[i] instanceof String) {
                            out.write_value((String) obj[i]);
                        } // endif
                    } // endfor
                } // endif

                org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream();

                for (int i = 0; i < obj.length; i++) {
                    Object tmp = obj[i];

                    // This test must skip exactly the elements the first loop skipped, because the
                    // read phase consumes values in the order they were written. If the two
                    // differ, the stream falls out of step; that includes doPassByReference giving
                    // a different answer on its second call. Elements the first loop replaced
                    // (SystemException copies, autoConnect results) are skipped here by their
                    // type.
                    if (!(tmp == null || tmp instanceof SystemException || tmp instanceof Remote || tmp instanceof String
                          || tmp instanceof org.omg.CORBA.Object || (loader == null && doPassByReference(tmp, orb)))) {

                        Object ref = null;
                        Class classObj = null;
                        if (loader != null) {
                            // Resolves the same class name in the given loader without
                            // initializing it, so the copy is an instance of the loader's class
                            // rather than the original's.
                            classObj = Class.forName(tmp.getClass().getName(), false, loader);
                        } // endif
                        if (obj[i] instanceof java.io.Serializable) {
                            if (classObj != null)
                                ref = in.read_value(classObj);
                            else
                                ref = in.read_value();
                        } else {
                            // A non-null reuse slot at the same index receives the data and
                            // becomes the copy, so reuse must line up index for index with obj. It
                            // is consulted only for Streamable elements.
                            if (reuse != null && i < reuse.length && reuse[i] != null) {
                                // If the Streamable's value is null, nothing was written for it,
                                // so nothing is read. With a reuse slot the element becomes null.
                                if (!hasNullValue(tmp)) {
                                    ((org.omg.CORBA.portable.Streamable) reuse[i])._read(in);
                                    ref = reuse[i];
                                } // endif
                            } else {
                                if (classObj == null) {
                                    classObj = obj[i].getClass();
                                } // endif
                                // newInstance needs an accessible no-argument constructor; if it
                                // fails, the element is reported as a MarshalException.
                                ref = classObj.newInstance();
                                // With no reuse slot, a null-valued Streamable is copied as a
                                // fresh instance that is left unread.
                                if (!hasNullValue(tmp)) {
                                    ((org.omg.CORBA.portable.Streamable) ref)._read(in);
                                } // endif
                            }
                        } // endif

                        obj[i] = ref;
                    } // endif
                } // endfor

                // The trailing Strings are read back in the same index order in which they were
                // written.
                if (hasStrings) {
                    for (int i = 0; i < obj.length; i++) {
                        // Reextract all the String elements in serialized order.
                        if (obj[i] instanceof String) {
                            obj[i] = in.read_value();
                        } // endif
                    } // endfor
                } // endif
            } // endif
        } catch (SystemException ex) {
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "copyObjectsByProxy:1026", ex);

            throw Util.mapSystemException(ex);
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "copyObjectsByProxy:1033", ex);

            // Every other failure, including ClassCastException for an element that is neither
            // Serializable nor Streamable, becomes this MarshalException. The real cause appears
            // only in the trace log.
            throw new MarshalException("Exception occurred in server thread", new NotSerializableException());
        }

        return obj;
    } // copyObjectsByProxy

    /**
     * Resolved at class initialization; copyObjectByProxy compares classes against these by
     * identity.
     */
    static Class objectClass = classForName("java.lang.Object");
    static Class stringClass = classForName("java.lang.String");
    static Class integerClass = classForName("java.lang.Integer");
    static Class longClass = classForName("java.lang.Long");
    static Class booleanClass = classForName("java.lang.Boolean");
    static Class byteClass = classForName("java.lang.Byte");
    static Class characterClass = classForName("java.lang.Character");
    static Class floatClass = classForName("java.lang.Float");
    static Class doubleClass = classForName("java.lang.Double");
    static Class shortClass = classForName("java.lang.Short");

    /**
     * copyObjectByProxy - copies an object through ORB marshal streams.
     * 
     * @param obj
     *            The objects to copy.
     * @param orb
     *            The ORBImpl used for a marshal stream.
     * @param loader
     *            The ClassLoader to use when copying. If null, underlying call stack will be used.
     * 
     * @return a copy of the object.
     * 
     * @exception RemoteException
     */
    public static Object copyObjectByProxy(Object obj, org.omg.CORBA.ORB orb, ClassLoader loader,
                                           org.omg.CORBA.portable.Streamable streamObj) throws RemoteException {
                
        if (obj == null) {
            return obj;
        } // endif

        if (obj instanceof SystemException) {
            if (obj instanceof UnknownException) {
                Throwable originalEx = ((UnknownException) obj).originalEx;
                return new UnknownException(originalEx);
            } else {
                try {
                    SystemException tmpse = (SystemException) obj;
                    Class exception_classs[] = { stringClass };
                    Constructor exc_constructor = tmpse.getClass().getConstructor(exception_classs);
                    Object arglist2[] = { tmpse.getMessage() };
                    SystemException ecopy = (SystemException) exc_constructor.newInstance(arglist2);
                    ecopy.minor = tmpse.minor;
                    ecopy.completed = tmpse.completed;
                    return ecopy;
                } catch (Exception ex) {
                    ORBRas.orbTrcLogger.exception(4104L, thisClassName, "copyObjectByProxy:1088", ex);

                    throw new UnexpectedException(obj.toString());
                }
            } // endif
        } // endif
        // Exact class match; these wrapper types and String are returned as the same instance.
        Class cls = obj.getClass();
        if (cls == stringClass || cls == integerClass || cls == longClass || cls == booleanClass || cls == byteClass
            || cls == characterClass || cls == floatClass || cls == doubleClass || cls == shortClass) {
            return obj;
        }
        if (obj instanceof Remote) {
            return Utility.autoConnect(obj, orb, true);
        } // endif

        if (obj instanceof org.omg.CORBA.Object) {
            return obj;

        }
        // A non-null loader forces a copy, even when the pass-by-reference hook would say
        // otherwise.
        if (loader != null || !doPassByReference(obj, orb)) {
            Class clazz = cls.getComponentType();
            // Primitive arrays are cloned instead of marshalled, but only when a copy is required
            // at all.
            if (clazz != null && clazz.isPrimitive()) {
                if (clazz == Boolean.TYPE) {
                    boolean[] booleans = (boolean[]) obj;
                    return booleans.clone();
                }

                if (clazz == Byte.TYPE) {
                    byte[] bytes = (byte[]) obj;
                    return bytes.clone();
                }

                if (clazz == Character.TYPE) {
                    char[] chars = (char[]) obj;
                    return chars.clone();
                }

                if (clazz == Short.TYPE) {
                    short[] shorts = (short[]) obj;
                    return shorts.clone();
                }

                if (clazz == Integer.TYPE) {
                    int[] ints = (int[]) obj;
                    return ints.clone();
                }

                if (clazz == Long.TYPE) {
                    long[] longs = (long[]) obj;
                    return longs.clone();
                }

                if (clazz == Float.TYPE) {
                    float[] floats = (float[]) obj;
                    return floats.clone();
                }

                if (clazz == Double.TYPE) {
                    double[] doubles = (double[]) obj;
                    return doubles.clone();
                }
            }
            try {
                // First part of copying involves marshalling object.
                org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();

                boolean nullFound = false;
                if (obj instanceof java.io.Serializable) {
                    out.write_value((java.io.Serializable) obj);
                } else {
                    // Checked before writing so the read side below can skip _read for the same
                    // object.
                    nullFound = hasNullValue((org.omg.CORBA.portable.Streamable) obj);
                    if (!nullFound)
                        ((org.omg.CORBA.portable.Streamable) obj)._write(out);
                } // endif
                org.omg.CORBA_2_3.portable.InputStream in;

                in = (org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream();

                Object ref = null;
                Class classObj = null;
                if (loader != null) {
                    classObj = Class.forName(obj.getClass().getName(), false, loader);
                } // endif
                if (obj instanceof java.io.Serializable) {
                    if (classObj != null)
                        ref = in.read_value(classObj);
                    else
                        ref = in.read_value();
                } else if (streamObj != null) {

                    if (!nullFound) {
                        streamObj._read(in);
                        ref = streamObj;
                    } // endif
                } else {
                    if (classObj == null) {
                        classObj = obj.getClass();
                    } // endif
                    ref = classObj.newInstance();
                    if (!nullFound) {
                        ((org.omg.CORBA.portable.Streamable) ref)._read(in);
                    } // endif
                } // endif

                return ref;
            } catch (SystemException ex) {
                ORBRas.orbTrcLogger.exception(4104L, thisClassName, "copyObjectByProxy:1208", ex);

                throw Util.mapSystemException(ex);

            } catch (Exception ex) {

                ORBRas.orbTrcLogger.exception(4104L, thisClassName, "copyObjectByProxy:1215", ex);
                throw new MarshalException("Exception occurred in server thread", new NotSerializableException());

            }
        } // endif

        // Reached only when pass by reference applies; the caller gets the same object.
        return obj;
    } // copyObjectByProxy

    static Class classForName(String className) {
        try {

            return Class.forName(className);

        } catch (ClassNotFoundException e)

        {
            // A missing core class surfaces as an Error during class initialization rather than as
            // a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        } // endtry
    }

} // UtilDelegateImpl
