package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.ConcurrentCache;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.DataValueReader;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.iiop.IDRInputStream;
import com.ibm.rmi.iiop.IDROutputStream;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.ClassCache;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.JDKClassLoader;
import com.ibm.rmi.util.MPIdentityHashMap;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.Utility;

import java.io.NotSerializableException;
import java.lang.reflect.Field;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

/**
 * UtilDelegate for RMI-IIOP. It maps CORBA system exceptions to RMI exceptions, reads and writes
 * anys and remote objects, loads classes, and tracks exported servants. A keep-alive thread runs
 * while any servant is exported.
 */
public class UtilDelegateImpl implements javax.rmi.CORBA.UtilDelegate
{
    private static final String CLASS = UtilDelegateImpl.class.getName();

    // State for the KeepAlive thread which makes sure the exported
    // servants are kept activated.  See class KeepAlive for details.
    static volatile boolean keepAliveActive = false;
    private static KeepAlive keepAlive = null;
    /**
     * Identity map from exported target to its tie. Access is always under the per-target lock
     * from getLockObject.
     */
    private static MPIdentityHashMap exportedServants = new MPIdentityHashMap(31);
    private static int exportedServantsCount = 0;

    // Cache for java.lang.Class to codebase mappings. Permit at most
    // one JDKBridge.getCodebase() call per class.
    private static final ConcurrentCache codeBaseCache =
        CacheFactories.CONCURRENT_PLAIN.create(MapFactories.CONCURRENT_WEAK);
    /**
     * Sentinel for null codebases. storedValueToValue compares by reference, so only this constant
     * maps back to null.
     */
    private static final String NULL_VALUE = "NULL_VALUE";

    /**
     * Each construction replaces the static delegate used by doPassByReference, so the newest
     * instance wins.
     */
    public UtilDelegateImpl() {
        utilDelegate = this;
    }

    public final RemoteException mapSystemException(SystemException ex) {
        if (ex instanceof UnknownException) {
            UnknownException uex = (UnknownException)ex;
            Throwable cause = uex.originalEx;
            if (cause instanceof Error)
                return new ServerError("Error occurred in server thread", (Error) cause);
            else if (cause instanceof RemoteException)
                return new ServerException("RemoteException occurred in server thread", (Exception) cause);
            else if (cause instanceof RuntimeException) {
                // RuntimeExceptions are not always declared in the throws clauses in Java - for
                // example a method throwing an unexpected unchecked exception on the server can 
                // cause a RuntimeException with a CORBA UnknownException as its root cause to 
                // be sent back over the wire.  This exception needs to be un-wrapped and thrown
                // directly so it can be seen by the client code
            	cause.fillInStackTrace();
            	// fillInStackTrace replaces the server-side frames in cause with this thread's
            	// stack before it is rethrown, so the trace shows where the client saw it. This
            	// branch throws rather than returns.
            	throw (RuntimeException) cause;
            }
            else if (cause instanceof Exception)
                return new UnexpectedException("Exception occurred in server thread", (Exception) cause);
            else
                return new RemoteException("Throwable occurred in server thread", cause);
        } else {
            String name = ex.getClass().getName();
            // For example, "org.omg.CORBA.MARSHAL" gives "MARSHAL". With no dot, lastIndexOf
            // returns -1 and the whole name is kept.
            String shortName = name.substring(name.lastIndexOf('.') + 1);

            String completedName = "";
            // The default also covers COMPLETED_MAYBE and any unknown status value.
            switch (ex.completed.value()) {
                case org.omg.CORBA.CompletionStatus._COMPLETED_YES:
                    completedName = "Yes";
                    break;

                case org.omg.CORBA.CompletionStatus._COMPLETED_NO:
                    completedName = "No";
                    break;

                default:
                    completedName = "Maybe";
                    break;
            }
            // For example, a COMM_FAILURE with minor 255 and COMPLETED_NO gives "CORBA
            // COMM_FAILURE 0xff No". A negative minor prints as eight hex digits.
            String message =
                "CORBA " + shortName + " 0x" + Integer.toHexString(ex.minor) + " "
                    + completedName;

            if (ex instanceof COMM_FAILURE)
                return new java.rmi.MarshalException(message, ex);
            else if (ex instanceof INV_OBJREF) {
                // NoSuchObjectException takes only a message, so the CORBA exception is attached
                // through detail.
                RemoteException rex = new NoSuchObjectException(message);
                rex.detail = ex;
                return rex;
            } else if (ex instanceof NO_PERMISSION)
                return new java.rmi.AccessException(message, ex);
            else if (ex instanceof MARSHAL)
                return new java.rmi.MarshalException(message, ex);
            else if (ex instanceof OBJECT_NOT_EXIST) {
                RemoteException rex = new NoSuchObjectException(message);
                rex.detail = ex;
                return rex;
            } else if (ex instanceof TRANSACTION_REQUIRED) {
                RemoteException rex = new javax.transaction.TransactionRequiredException(message);
                rex.detail = ex;
                return rex;
            } else if (ex instanceof TRANSACTION_ROLLEDBACK) {
                RemoteException rex = new javax.transaction.TransactionRolledbackException(message);
                rex.detail = ex;
                return rex;
            } else if (ex instanceof INVALID_TRANSACTION) {
                RemoteException rex = new javax.transaction.InvalidTransactionException(message);
                rex.detail = ex;
                return rex;
            } else if (ex instanceof BAD_PARAM) {
                // A value that is not serializable should be signaled
                // as NotSerializableException
                Exception e = ex;

                // Only this one BAD_PARAM minor code becomes a NotSerializableException cause.
                // Every other BAD_PARAM is wrapped as it is.
                if (ex.minor == 1330446342)
                    e = new NotSerializableException(ex.getMessage());

                return new java.rmi.MarshalException(message, e);
            } else {
                RemoteException ree = null;
                try {
                    // Subclass hook for optional exception types. Any failure in it is logged and
                    // falls back to a plain RemoteException. Only ThreadDeath is rethrown; other
                    // Errors are logged too.
                    ree = mapSystemExceptionExtra(message, ex);
                } catch (Throwable t) {
                    // Ignore exceptions on failure to detect optional
                    // exceptions, but avoid suppressing non-Exception
                    // throwables such as ThreadDeath
                    if (t instanceof ThreadDeath) {
                        throw (ThreadDeath) t;
                    } else if (t instanceof Exception) {
                        Trc.ffdc((Exception) t, CLASS, "mapSystemException:324");
                    } else {
                        Trc.ffdc(t.getMessage()+t, CLASS, "mapSystemException:326");
                    }
                }

                if (ree == null)
                    ree = new RemoteException(message, ex);
                else 
                	ree.detail = ex;

                return ree;
            }
        }
    }

    /**
     * Returns null here, which selects the generic RemoteException.
     */
    protected RemoteException mapSystemExceptionExtra(String message, SystemException ex) {
        return null;
    }

    // javax.rmi.CORBA.UtilDelegate Methods

    /**
     * Writes an object as a CORBA any to an output stream.
     */
    public final void writeAny(OutputStream out, Object any) {
        // Fast path for the ORB's own encoder streams with a CDR or IDR writer. Any other stream
        // goes through a portable Any.
        if ((out instanceof EncoderOutputStream)
            && ((((EncoderOutputStream) out).getWriter() instanceof com.ibm.rmi.iiop.CDROutputStream) || (((EncoderOutputStream) out)
                .getWriter() instanceof IDROutputStream))) {
            /*
             * *****writeAnyOpt will write any any. It will determine what to write and when to write data value (useValueTag)*****
             */
            ((EncoderOutputStream) out).writeAnyOpt(any);
        } else {
            org.omg.CORBA.ORB orb = out.orb();
            org.omg.CORBA.Any a = orb.create_any();
            Object connected = Utility.autoConnect(any, orb, false);
            // Null is written as an Any carrying only the abstract_interface TypeCode and no
            // value.
            if (connected == null)
                a.type(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind._tk_abstract_interface));
            else if (connected instanceof org.omg.CORBA.Object)
                a.insert_Object((org.omg.CORBA.Object) connected);
            else if (connected instanceof java.io.Serializable)
                a.insert_Value((java.io.Serializable) connected);
            else
                // At this point of execution we know the object is not serializable
                Utility.throwNotSerializableForCorba(any.getClass().getName());
            out.write_any(a);
        }
    }

    /**
     * Reads an object written as a CORBA any from an input stream.
     */
    public final Object readAny(InputStream in) {
        if ((in instanceof EncoderInputStream)
            && ((((EncoderInputStream) in).getReader() instanceof com.ibm.rmi.iiop.CDRInputStream) || (((EncoderInputStream) in)
                .getReader() instanceof IDRInputStream))) {
            return ((EncoderInputStream) in).readAnyOpt();
        } else {
            org.omg.CORBA.Any any = in.read_any();
            // Only object references come back as CORBA objects. Every other kind, including the
            // abstract_interface written for null, goes through extract_Value.
            if (any.type().kind().value() == org.omg.CORBA.TCKind._tk_objref)
                return any.extract_Object();
            else
                return any.extract_Value();
        }
    }

    /**
     * Writes a remote object to an output stream.
     * 
     * @param out
     *            stream in which to write.
     * @param object
     *            The remote object to be written out.
     */
    public void writeRemoteObject(OutputStream out, java.lang.Object object) {
        if( Trc.enabled() )
            Trc.begin1( Trc.FINER, object, CLASS, "writeRemoteObject:456" );

        Object auto = Utility.autoConnect( object, out.orb(), false );
        // The cast fails with ClassCastException if autoConnect returns something that is not a
        // CORBA object.
        out.write_Object( (org.omg.CORBA.Object) auto );

        if( Trc.enabled() )
            Trc.complete( Trc.FINER, auto, CLASS, "writeRemoteObject:462" );
    }

    /**
     * Writes an object as an abstract interface. Exported remote objects are
     * connected first; anything else is written as it is.
     */
    public final void writeAbstractObject(OutputStream out, Object obj) {
        try {
            // On INV_OBJREF the assignment never happens, so the original object is written
            // unchanged as a value.
            obj = Utility.autoConnect(obj, out.orb(), false);
        } catch (INV_OBJREF ex) {
            // Not a remote or CORBA object. It is assumed to be a local Java object
            // and will get the Value treatment below.
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "write object is not an exported RMI/IDL implementation", CLASS,
                    "writeAbstractObject:485");
            }
        }
        ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(obj);
    }

    /**
     * Register a servant with the orb.
     * 
     * @param tie
     *            The tie
     * @param target
     *            The remote object
     */
    public final void registerTarget(Tie tie, Remote target) {
        if(Trc.enabled()) Trc.begin2( Trc.FINEST,
                                      Trc.clz(tie), Trc.clz(target),
                                      CLASS, "registerTarget:504" );
        // Registration is per target under that target's lock, and the first tie wins. A later
        // call for the same target neither replaces the stored tie nor calls setTarget on the new
        // one.
        boolean stored = false;
        synchronized (exportedServants.getLockObject(target)) {
            Tie prevTie = (Tie) exportedServants.get(target);            
            if (null == prevTie) {
               tie.setTarget(target);
               exportedServants.put( target, tie );
               stored = true;
            }
        }
        // The count is kept under the class lock, not the per-target lock. A transition from 0 to
        // 1 starts the keep-alive thread.
        if (stored)
            incrementExportedServantsCount();
        if(Trc.enabled()) Trc.complete( Trc.FINEST, CLASS, "registerTarget:515" );
    }

    // Null values are stored in the codebase cache as NULL_VALUE.
    private static final Object valueToStoredValue(Object value) {
        return value == null ? NULL_VALUE : value;
    }

    private static final Object storedValueToValue(Object storedValue) {
        return storedValue == NULL_VALUE ? null : storedValue;
    }

    /**
     * This is the reverse of exportObject.
     * 
     * @param target
     *            the remote object
     */
    public final void unexportObject(Remote target) throws NoSuchObjectException {

        if( Trc.enabled() ) Trc.begin1(Trc.FINEST,
                                       target == null ? null : target.getClass(), CLASS, "unexportObject:538");

        Tie tie = null;
        try {        	
            // Removal and deactivate happen under the same lock getTie uses. The four listed
            // exceptions from deactivate are only logged: the tie is already removed, so the
            // object still counts as unexported.
            synchronized( exportedServants.getLockObject( target ) ) {
            	tie = (Tie) exportedServants.remove(target);
            	if( null != tie )
                    tie.deactivate();
            }
        } catch( BAD_OPERATION    ex ) { Trc.warn( ex, CLASS, "unexportObject:549" );
        } catch( BAD_INV_ORDER    ex ) { Trc.warn( ex, CLASS, "unexportObject:552" );
        } catch( OBJ_ADAPTER      ex ) { Trc.warn( ex, CLASS, "unexportObject:555" );
        } catch( OBJECT_NOT_EXIST ex ) { Trc.warn( ex, CLASS, "unexportObject:558" );
        }
        if( null == tie ) {
            // throw an error if the object wasn't previously exported
        	String msg = "Tried to unexport an non-exported object: "
                + target.getClass() + "@" + System.identityHashCode( target );
            Trc.ffdc( msg, CLASS, "unexportObject:563" );
            throw new NoSuchObjectException( msg );        	
        }
        // Reached only when a tie was actually removed, so a failed unexport never lowers the
        // count.
        decrementExportedServantsCount();
        if(Trc.enabled()) Trc.complete( Trc.FINEST, CLASS, "unexportObject:569" );
    }

    private void incrementExportedServantsCount() {
        // Serialising on the class makes keep-alive start and stop follow the count exactly. The
        // thread runs only while at least one servant is exported.
        synchronized( UtilDelegateImpl.class ) {
            ++exportedServantsCount;
            if( exportedServantsCount == 1 )
                startKeepAliveThread();
        }
    }

    private void decrementExportedServantsCount() {
        synchronized( UtilDelegateImpl.class ) {
            --exportedServantsCount;
            if( exportedServantsCount == 0 )
                 stopKeepAliveThread();
        }
    }

    public Tie getTie(Remote target) {
        Tie tie;
        synchronized( exportedServants.getLockObject( target ) ) {
            tie = (Tie)exportedServants.get( target );
        }
        return tie;
    }

    public final ValueHandler createValueHandler() {
        return ValueHandlerPool.createValueHandler();
    }

    /**
     * A null class returns null without touching the cache. A cached entry is either the stored
     * value or a FutureEntry still to be filled.
     */
    public String getCodebase(java.lang.Class clz) {
        Object codebase = null;
        if (clz != null) {
            Object codebaseCacheEntry = codeBaseCache.get(clz);
            if( codebaseCacheEntry instanceof Cache.FutureEntry ) {
                Cache.FutureEntry futureEntry = (Cache.FutureEntry)codebaseCacheEntry;
                // Computing under the entry's lock gives at most one JDKBridge.getCodebase call
                // per class. Threads that wait on the lock then find a non-null value and skip the
                // call.
                synchronized( futureEntry ) {
                    codebaseCacheEntry = futureEntry.get();
                    if( codebaseCacheEntry == null ) {
                        // A null codebase is stored as NULL_VALUE because a null entry means "not
                        // yet computed". Without the sentinel, classes with no codebase would call
                        // JDKBridge again on every lookup.
                        String codebaseValue = JDKBridge.getCodebase(clz);
                        codebaseCacheEntry = futureEntry.get(valueToStoredValue(codebaseValue));
                    }
                }
            }
            codebase = storedValueToValue(codebaseCacheEntry);
        }
        if(Trc.enabled())
            Trc.info( Trc.FINEST, "codebase for ", clz, ": ", codebase, CLASS, "getCodebase:644" );
        return (String) codebase;
    }

    /**
     * Load a class using some codebase rules.
     * 
     * java.lang.String className the name of the class to load java.lang.String remoteCodebase a space-delimited string
     * of URLs java.lang.ClassLoader loader the classloader that has been used for local/default loading
     */
    public Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException {

        if( Trc.enabled() ) Trc.begin2( Trc.FINEST,
                                        className,
                                        remoteCodebase,
                                        CLASS, "loadClass:665" );

        // Map these JMX stub names to their org.omg.stub counterparts
        if ("javax.management.remote.rmi._RMIServer_Stub".equals(className)
            || "javax.management.remote.rmi._RMIConnection_Stub".equals(className))
            className = "org.omg.stub." + className;

        // The loaders are tried in this order:
        // 1) The current LUDCL pushed to DataValueReader (if any)
        // 2) The latest user-defined loader
        // 3) The remote codebase (unless only the codebase property is used)
        // 4) The given loader

        Class clazz = null;
        @SuppressWarnings("unused")
        ClassNotFoundException currentEx = null;

        // May be null. The chain below then starts from the latest user-defined loader.
        ClassLoader currentLoader = DataValueReader.peekLUDCLNoIncrement();

        // LUDCL already pushed to DataValueReader
        // NOTE: sometimes both loader and currentLoader will be NULL.
        // This can happen if we're loading a remote class by going straight
        // to another process so there really isn't a current loader.
        //
        // The loader may be null sometimes as well when the request
        // comes in thru JRMP. the loader is always set to null if the
        // classloader is set to jrmpCallLoader

        if (null == currentLoader) {
            clazz = ClassCache.get(className, DataValueReader.latestUserDefinedLoader());
        } else {
            clazz = ClassCache.get(className, currentLoader);
            if (clazz == null) {
                // Just to be safe
                clazz = ClassCache.get(className, DataValueReader.latestUserDefinedLoader());
            }
        }

        if (null == clazz) {

            // With useCodebaseOnly, null is passed in place of remoteCodebase, so the codebase
            // sent by the peer is ignored.
            clazz = ClassCache.get(className, JDKBridge.useCodebaseOnly() ? null : remoteCodebase);

            // In case lastest ClassLoader is ever different than 'loader' we check as well
            if( null == clazz && null != loader ) {
                clazz = ClassCache.get( className, loader );
            }
            // The exception carries only the class name, not which loaders were tried.
            if( null == clazz)
                throw new ClassNotFoundException(className);

        }
        if (Trc.enabled())
            Trc.complete( Trc.FINEST, clazz, CLASS, "loadClass:695");
        return clazz;

    }

    // Cached retriever for the latest user-defined loader
    private static JDKClassLoader.LoaderRetriever latestLoaderRetriever = ( JDKClassLoader.LoaderRetriever )AccessController
            .doPrivileged(JDKClassLoader.getLatestLoaderRetrieverAction);

    private static ClassLoader latestUserDefinedLoader(){
        return latestLoaderRetriever.get();
    }

    public final boolean isLocal(Stub stub) throws RemoteException {
        if( Trc.enabled() ) Trc.begin1(Trc.FINEST,
                                       stub == null ? null : stub.getClass(), CLASS, "isLocal:728");
        try {
            // Stubs of the JMX proxy class are compared by identity and always reported as not
            // local, so calls on them go through the ORB. If the reflective lookup failed, this is
            // the private placeholder class, which no stub has, so the check never matches.
            if(  stub.getClass() == JMX_CLASSLOADER_HACK ) {
                if( Trc.enabled() )
                    Trc.info( Trc.FINEST, "Disabling local stub for jmx hack", CLASS, "isLocal:735" );
                return false;
            } else {
                boolean rc = stub._is_local();
                if( Trc.enabled() )
                    Trc.complete( Trc.FINEST, String.valueOf( rc ), CLASS, "isLocal:743" );
                return rc;
            }
        } catch (SystemException ex) {
            Trc.ffdc(ex, CLASS, "isLocal:748");
            // Goes through Util, so the mapping of the installed delegate applies.
            throw Util.mapSystemException(ex);
        }
    }

    /**
     * RuntimeExceptions are rethrown, not returned. Other non-RMI Throwables lose their cause:
     * only their toString text is kept.
     */
    public final RemoteException wrapException(Throwable orig) {
        if (orig instanceof SystemException)
            return mapSystemException((SystemException) orig);
        else if (orig instanceof Error)
            return new ServerError("Error occurred in server thread", (Error) orig);
        else if (orig instanceof RemoteException)
            return new ServerException("RemoteException occurred in server thread", (Exception) orig);
        else if (orig instanceof RuntimeException)
            throw (RuntimeException) orig;
        else {
            return new UnexpectedException(orig.toString());
        }
    }
    
    // Objects of a colocated call are not copied here when the ORB's
    // current proxy servant invocation reports a type mismatch.
    private boolean isCopyByProxy( org.omg.CORBA.ORB orb ){
        boolean proxyTypeMismatch = false;

        if( orb instanceof com.ibm.rmi.corba.ORB ){
            ServantObject servantTarget =
                ( ( com.ibm.rmi.corba.ORB )orb ).getProxyServantInvoke();
            if( servantTarget != null )
                proxyTypeMismatch = servantTarget.typeMismatch;
        }
        
        return proxyTypeMismatch;
    }
    
    
    public final java.lang.Object[] copyObjects( java.lang.Object[] orig, 
                                                 org.omg.CORBA.ORB orb)  throws RemoteException {
    	if (Trc.enabled())
            Trc.begin(Trc.FINE, CLASS, "copyObjects:819");
    	// Both arguments are required here. copyObject below accepts a null orig.
    	if (orig == null || orb == null)
    		throw new NullPointerException("Null reference encountered in copyObjects (1)");
        
        // When copying is skipped, the caller's own array and objects are returned as they are.
        Object[] copy = orig;
        if (! isCopyByProxy(orb))
            copy = ProxyUtil.copyObjects(orig, orb, null, null, null);
        
        if (Trc.enabled())
            Trc.complete(Trc.FINE, CLASS, "copyObjects:831");
    	return copy;
    }
    
    public final java.lang.Object copyObject(java.lang.Object orig, org.omg.CORBA.ORB orb) throws RemoteException {
        if (Trc.enabled())
            Trc.begin1(Trc.FINE, 
                       (orig == null ? null : orig.getClass()), CLASS, "copyObject:856");
        if (orb == null)
        	throw new NullPointerException("Null reference encountered in copyObjects (2)");
        
        Object copy = orig;
        if (! isCopyByProxy(orb)) {
            copy = ProxyUtil.copyObject(orig, orb, null, null);
        }

        if (Trc.enabled())
            Trc.complete(Trc.FINE, CLASS, "copyObject:868");
    	return copy;
    }
    
    /**
     * Overridable hook. ORBs other than com.ibm.rmi.corba.ORB never pass by reference.
     */
    protected boolean passByReference(Object obj, org.omg.CORBA.ORB orb) {
        if (orb instanceof com.ibm.rmi.corba.ORB)
            return ((com.ibm.rmi.corba.ORB) orb).noLocalCopies();
        else
            return false;
    }

    protected void
    startKeepAliveThread()
    {
        // Runs with the class lock held. A non-null thread here is logged and left running rather
        // than replaced.
        if( keepAlive == null ) {
            // doPrivileged lets the thread be created with this code's permissions rather than the
            // caller's.
            keepAlive = (KeepAlive) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return new KeepAlive();
                }
            });
            keepAlive.start();
        } else {
            Trc.ffdc("Keep alive thread already (unexpectedly) active", CLASS, "startKeepAliveThread:923");
        }
    }
    
    protected void
    stopKeepAliveThread()
    {
        // A missing thread is only logged, so stopping twice is harmless.
        if( keepAlive == null ) {
            Trc.ffdc("No active keep alive thread found", CLASS, "stopKeepAliveThread:937");
        } else {
            keepAlive.quit();
            keepAlive = null;
        }
    }
    
    // Most recently constructed delegate, used by doPassByReference
    private static UtilDelegateImpl utilDelegate = null;
    
    /**
     * Returns false until some delegate has been constructed. Otherwise it uses the newest
     * instance, including any subclass override.
     */
    public static boolean doPassByReference(Object obj, org.omg.CORBA.ORB orb) {
        if (utilDelegate != null)
            return utilDelegate.passByReference(obj, orb);
        else
            return false;
    }
    
    private static class JMX_CLASSLOADER_HACK_UNAVAILABLE {}
    /**
     * Reads the private static RMIConnector.proxyStubClass reflectively under doPrivileged. Any
     * failure is logged and replaced by a placeholder class, so class initialisation never fails
     * on it.
     */
    private static final Class JMX_CLASSLOADER_HACK = (Class) AccessController
            .doPrivileged(new java.security.PrivilegedAction() {

                public Object run() {
                    try {
                        Class c = javax.management.remote.rmi.RMIConnector.class;
                        Field f = c.getDeclaredField("proxyStubClass");
                        f.setAccessible(true);
                        return f.get(null);
                    } catch (Exception ex) {
                        Trc.ffdc(ex, CLASS, "static initializer" );
                        return JMX_CLASSLOADER_HACK_UNAVAILABLE.class;
                    }
                }

            });
   
}
